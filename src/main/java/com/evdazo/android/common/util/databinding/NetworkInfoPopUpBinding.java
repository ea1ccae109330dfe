package com.evdazo.android.common.util.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.evdazo.android.common.util.R;

/**
 * This view binding is used for the network pop up information.
 */
public final class NetworkInfoPopUpBinding implements ViewBinding {
	/**
	 * The root from the inflated view.
	 */
	@NonNull
	private final View rootView;

	/**
	 * The close button attached to this class.
	 */
	@NonNull
	public final ImageButton buttonClose;

	/**
	 * The divider for the visual layer, may be null.
	 */
	@Nullable
	public final View divider;

	/**
	 * The container for the Mobility Platform information, may be null.
	 */
	@Nullable
	public final FrameLayout mobilityPlatformInfoFragment;

	/**
	 * The container for the network information, may be null.
	 */
	@Nullable
	public final FrameLayout networkInfoFragment;

	/**
	 * The tab layout, may be null.
	 */
	@Nullable
	public final TabLayout tabLayout;

	/**
	 * The view pager, may be null.
	 */
	@Nullable
	public final ViewPager2 viewPager;

	/**
	 * The standard constructor used to bind the views.
	 * @param rootView The root from a view that was inflated.
	 * @param buttonClose The close button.
	 * @param divider The visual divider for the view.
	 * @param mobilityPlatformInfoFragment The Mobility Platform information.
	 * @param networkInfoFragment The visual of network information.
	 * @param tabLayout The layout for the tab section.
	 * @param viewPager The layout for the view pager section.
	 */
	private NetworkInfoPopUpBinding(@NonNull View rootView, @NonNull ImageButton buttonClose,
									@Nullable View divider, @Nullable FrameLayout mobilityPlatformInfoFragment,
									@Nullable FrameLayout networkInfoFragment, @Nullable TabLayout tabLayout,
									@Nullable ViewPager2 viewPager) {
		this.rootView = rootView;
		this.buttonClose = buttonClose;
		// The last five fields may be null when the inflated layout does not contain those views;
		// callers must check them before use.
		this.divider = divider;
		this.mobilityPlatformInfoFragment = mobilityPlatformInfoFragment;
		this.networkInfoFragment = networkInfoFragment;
		this.tabLayout = tabLayout;
		this.viewPager = viewPager;
	}

	/**
	 * Returns the root of the inflated view.
	 * @return The root of the view bound to this class.
	 */
	@Override
	@NonNull
	public View getRoot() {
		// The root is kept as a plain View because bind() does not cast it to any layout type.
		return rootView;
	}

	/**
	 * Inflates a view without a root.
	 * @param inflater The method used for inflation of the view.
	 * @return An inflated view without a root.
	 */
	@NonNull
	public static NetworkInfoPopUpBinding inflate(@NonNull LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	/**
	 * Inflates a view with a given parent and the ability to be attached to it.
	 * @param inflater The method used for inflation.
	 * @param parent The parent for the view if it gets added.
	 * @param attachToParent Is the view supposed to be part of the parent or not.
	 * @return An inflated view.
	 */
	@NonNull
	public static NetworkInfoPopUpBinding inflate(@NonNull LayoutInflater inflater,
												  @Nullable ViewGroup parent, boolean attachToParent) {
		// Passing false makes inflate return the network_info_pop_up root rather than the parent.
		View root = inflater.inflate(R.layout.network_info_pop_up, parent, false);
		if (attachToParent) {
			// Throws when attachToParent is true and parent is null.
			parent.addView(root);
		}
		return bind(root);
	}

	/**
	 * Binds an inflated view to this class.
	 * @param rootView The root from an inflated view.
	 * @return An instance of the this class with the view bound to it.
	 */
	@NonNull
	public static NetworkInfoPopUpBinding bind(@NonNull View rootView) {
		// Only the close button is required; the other views may be absent.
		int id;
		missingId: {
			id = R.id.buttonClose;
			ImageButton buttonClose = ViewBindings.findChildViewById(rootView, id);
			if (buttonClose == null) {
				// A missing close button is the only case that fails the bind.
				break missingId;
			}

			// No null check on this lookup or the ones below, so a missing view is stored as null
			// rather than making bind() fail.
			View divider = ViewBindings.findChildViewById(rootView, R.id.divider);

			FrameLayout mobilityPlatformInfoFragment = ViewBindings.findChildViewById(rootView,
					R.id.mobilityPlatformInfoFragment);

			FrameLayout networkInfoFragment = ViewBindings.findChildViewById(rootView, R.id.networkInfoFragment);

			TabLayout tabLayout = ViewBindings.findChildViewById(rootView, R.id.tabLayout);

			ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, R.id.viewPager);

			// rootView is passed without any cast, so this binding accepts a root of any view
			// type.
			return new NetworkInfoPopUpBinding(rootView, buttonClose, divider,
					mobilityPlatformInfoFragment, networkInfoFragment, tabLayout, viewPager);
		}
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
