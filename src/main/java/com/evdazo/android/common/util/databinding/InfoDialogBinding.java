package com.evdazo.android.common.util.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdazo.android.common.util.R;

/**
 * A view binding for the info dialog.
 */
public final class InfoDialogBinding implements ViewBinding {
	/**
	 * The root from a view that has been bound.
	 */
	@NonNull
	private final LinearLayout rootView;

	/**
	 * The root layout of the dialog, the same view as the root.
	 */
	@NonNull
	public final LinearLayout infoDialogRoot;
	/**
	 * The info image for the dialog.
	 */
	@NonNull
	public final ImageView infoImageView;

	/**
	 * The popup title for the dialog.
	 */
	@NonNull
	public final TextView popupTitle;

	/**
	 * A constructor for the class.
	 * @param rootView The root from the inflated view passed in.
	 * @param infoDialogRoot The root layout of the dialog.
	 * @param infoImageView The info image for the popup.
	 * @param popupTitle The title for the popup.
	 */
	private InfoDialogBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout infoDialogRoot, @NonNull ImageView infoImageView,
							  @NonNull TextView popupTitle) {
		this.rootView = rootView;
		// infoDialogRoot and rootView are the same object, so changing one changes the other.
		this.infoDialogRoot = infoDialogRoot;
		this.infoImageView = infoImageView;
		this.popupTitle = popupTitle;
	}

	/**
	 * Gets the root of the bound view.
	 * @return The root from the view that was bound to this instance of this class.
	 */
	@Override
	@NonNull
	public LinearLayout getRoot() {
		return rootView;
	}

	/**
	 * Inflates a view without a root.
	 * @param inflater The method used for inflation.
	 * @return The inflated view as an instance of this class.
	 */
	@NonNull
	public static InfoDialogBinding inflate(@NonNull LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	/**
	 * Inflates a view with the supplied root.
	 * @param inflater The method used for inflation.
	 * @param parent The parent for the view.
	 * @param attachToParent Should this view be a part of the parent's hierarchy.
	 * @return An inflated view as a part of an instance of this class.
	 */
	@NonNull
	public static InfoDialogBinding inflate(@NonNull LayoutInflater inflater,
											@Nullable ViewGroup parent, boolean attachToParent) {
		// Passing false always returns the info_dialog root itself; attaching it to a parent is
		// done separately below.
		View root = inflater.inflate(R.layout.info_dialog, parent, false);
		if (attachToParent) {
			// Throws when attachToParent is true and parent is null.
			parent.addView(root);
		}
		return bind(root);
	}

	/**
	 * Binds a previously created view to this class.
	 * @param rootView An inflated layout view.
	 * @return An instance of this class with the view bound to it.
	 */
	@NonNull
	public static InfoDialogBinding bind(@NonNull View rootView) {
		// Breaks out with the ID of the first missing view.
		int id;
		missingId: {

			// The root is used directly rather than looked up by ID, so this step cannot fail as a
			// missing view; a root that is not a LinearLayout throws ClassCastException here
			// instead.
			LinearLayout infoDialogRoot = (LinearLayout) rootView;

			id = R.id.infoImageView;
			ImageView infoImageView = ViewBindings.findChildViewById(rootView, id);
			if (infoImageView == null) {
				break missingId;
			}

			id = R.id.popupTitle;
			TextView popupTitle = ViewBindings.findChildViewById(rootView, id);
			if (popupTitle == null) {
				break missingId;
			}

			return new InfoDialogBinding((LinearLayout) rootView, infoDialogRoot, infoImageView, popupTitle);
		}
		// Reached only through a break, so id is always one of the two child IDs that were looked
		// up.
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
