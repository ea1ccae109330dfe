/*
 * Collects the device_unpaired_popup layout's message text, OK button and title image, all under a
 * LinearLayout root, into a binding object. The root also appears as pseudoPopupRoot, the same
 * object getRoot() returns. bind fails with NullPointerException naming the first missing child
 * id.
 */
package com.evdazo.android.mcllauncher.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdazo.android.mcllauncher.R;

public final class DeviceUnpairedPopupBinding implements ViewBinding {
	@NonNull
	private final LinearLayout rootView;

	@NonNull
	public final TextView message;

	@NonNull
	public final Button okButton;

	@NonNull
	public final ImageView popupTitle;

	@NonNull
	public final LinearLayout pseudoPopupRoot;

	private DeviceUnpairedPopupBinding(@NonNull LinearLayout rootView, @NonNull TextView message,
			@NonNull Button okButton, @NonNull ImageView popupTitle,
			@NonNull LinearLayout pseudoPopupRoot) {
		this.rootView = rootView;
		this.message = message;
		this.okButton = okButton;
		this.popupTitle = popupTitle;
		this.pseudoPopupRoot = pseudoPopupRoot;
	}

	@Override
	@NonNull
	public LinearLayout getRoot() {
		return rootView;
	}

	@NonNull
	public static DeviceUnpairedPopupBinding inflate(@NonNull LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	@NonNull
	public static DeviceUnpairedPopupBinding inflate(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup parent, boolean attachToParent) {
		// The view is added to parent by hand rather than by the inflater, so the binding always
		// wraps the inflated root; a null parent with attachToParent true throws at addView.
		View root = inflater.inflate(R.layout.device_unpaired_popup, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static DeviceUnpairedPopupBinding bind(@NonNull View rootView) {
		int id;
		missingId: {
			id = R.id.message;
			TextView message = ViewBindings.findChildViewById(rootView, id);
			if (message == null) {
				break missingId;
			}

			id = R.id.ok_button;
			Button okButton = ViewBindings.findChildViewById(rootView, id);
			if (okButton == null) {
				break missingId;
			}

			id = R.id.popupTitle;
			ImageView popupTitle = ViewBindings.findChildViewById(rootView, id);
			if (popupTitle == null) {
				break missingId;
			}

			// Cast only after all three lookups succeed, then reused as both the root and
			// pseudoPopupRoot.
			LinearLayout pseudoPopupRoot = (LinearLayout) rootView;

			return new DeviceUnpairedPopupBinding((LinearLayout) rootView, message, okButton,
					popupTitle, pseudoPopupRoot);
		}
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
