/*
 * Binds the fragment_configure layout's info text, menu button, SurfaceView preview, QR icon
 * image, DrawableRelativeLayout sub container, title text and title bar. The root RelativeLayout
 * is returned by getRoot() and also held as configureContainer; bind casts it once and passes it
 * for both. bind looks children up by id in order and builds the binding only when all seven are
 * present, otherwise throwing NullPointerException with the missing id's resource name.
 */
package com.evdazo.android.mcllauncher.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdazo.android.mcllauncher.R;
import com.evdazo.android.mcllauncher.configure.DrawableRelativeLayout;

public final class FragmentConfigureBinding implements ViewBinding {
	@NonNull
	private final RelativeLayout rootView;

	@NonNull
	public final RelativeLayout configureContainer;

	@NonNull
	public final TextView infoText;

	@NonNull
	public final Button menubutton;

	@NonNull
	public final SurfaceView preview;

	@NonNull
	public final ImageView stagingQrIcon;

	@NonNull
	public final DrawableRelativeLayout subContainer;

	@NonNull
	public final TextView title;

	@NonNull
	public final RelativeLayout titleBar;

	/**
	 * Private, so instances come only from bind after every lookup has succeeded.
	 */
	private FragmentConfigureBinding(@NonNull RelativeLayout rootView,
			@NonNull RelativeLayout configureContainer, @NonNull TextView infoText,
			@NonNull Button menubutton, @NonNull SurfaceView preview,
			@NonNull ImageView stagingQrIcon, @NonNull DrawableRelativeLayout subContainer,
			@NonNull TextView title, @NonNull RelativeLayout titleBar) {
		this.rootView = rootView;
		this.configureContainer = configureContainer;
		this.infoText = infoText;
		this.menubutton = menubutton;
		this.preview = preview;
		this.stagingQrIcon = stagingQrIcon;
		this.subContainer = subContainer;
		this.title = title;
		this.titleBar = titleBar;
	}

	@Override
	@NonNull
	public RelativeLayout getRoot() {
		return rootView;
	}

	@NonNull
	public static FragmentConfigureBinding inflate(@NonNull LayoutInflater inflater) {
		// No parent and no attaching; layout parameters are left to whoever adds getRoot() to a
		// container.
		return inflate(inflater, null, false);
	}

	@NonNull
	public static FragmentConfigureBinding inflate(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup parent, boolean attachToParent) {
		// attachToParent is applied with addView rather than passed to the inflater, so the
		// returned binding wraps the inflated root; a null parent with attachToParent true throws
		// at addView.
		View root = inflater.inflate(R.layout.fragment_configure, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static FragmentConfigureBinding bind(@NonNull View rootView) {
		// The cast comes before the lookups, so a layout whose root is not a RelativeLayout fails
		// with ClassCastException before any missing-child check.
		RelativeLayout configureContainer = (RelativeLayout) rootView;

		int id;
		missingId: {
			id = R.id.infoText;
			TextView infoText = ViewBindings.findChildViewById(rootView, id);
			if (infoText == null) {
				break missingId;
			}

			id = R.id.menubutton;
			Button menubutton = ViewBindings.findChildViewById(rootView, id);
			if (menubutton == null) {
				break missingId;
			}

			id = R.id.preview;
			SurfaceView preview = ViewBindings.findChildViewById(rootView, id);
			if (preview == null) {
				break missingId;
			}

			id = R.id.staging_qr_icon;
			ImageView stagingQrIcon = ViewBindings.findChildViewById(rootView, id);
			if (stagingQrIcon == null) {
				break missingId;
			}

			id = R.id.sub_container;
			DrawableRelativeLayout subContainer = ViewBindings.findChildViewById(rootView, id);
			if (subContainer == null) {
				break missingId;
			}

			id = R.id.title;
			TextView title = ViewBindings.findChildViewById(rootView, id);
			if (title == null) {
				break missingId;
			}

			id = R.id.titleBar;
			RelativeLayout titleBar = ViewBindings.findChildViewById(rootView, id);
			if (titleBar == null) {
				break missingId;
			}

			return new FragmentConfigureBinding(configureContainer, configureContainer, infoText,
					menubutton, preview, stagingQrIcon, subContainer, title, titleBar);
		}
		// Reached only through a break, with id holding the last id tried.
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
