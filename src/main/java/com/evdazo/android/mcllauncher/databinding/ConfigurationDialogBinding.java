/*
 * Gives typed access to the configuration_dialog layout's cancel and close buttons, progress bar
 * and two text views under a RelativeLayout root. inflate creates the view tree and passes it to
 * bind, which finds each child by id in turn and builds the binding only when all five are found,
 * so every public field is non-null once constructed.
 */
package com.evdazo.android.mcllauncher.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdazo.android.mcllauncher.R;

public final class ConfigurationDialogBinding implements ViewBinding {
	@NonNull
	private final RelativeLayout rootView;

	@NonNull
	public final Button cancelConfig;

	@NonNull
	public final Button closeButton;

	@NonNull
	public final ProgressBar configurationProgress;

	@NonNull
	public final TextView popupTitle;

	@NonNull
	public final TextView stepText;

	private ConfigurationDialogBinding(@NonNull RelativeLayout rootView,
			@NonNull Button cancelConfig, @NonNull Button closeButton,
			@NonNull ProgressBar configurationProgress, @NonNull TextView popupTitle,
			@NonNull TextView stepText) {
		this.rootView = rootView;
		this.cancelConfig = cancelConfig;
		this.closeButton = closeButton;
		this.configurationProgress = configurationProgress;
		this.popupTitle = popupTitle;
		this.stepText = stepText;
	}

	@Override
	@NonNull
	public RelativeLayout getRoot() {
		return rootView;
	}

	@NonNull
	public static ConfigurationDialogBinding inflate(@NonNull LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	@NonNull
	public static ConfigurationDialogBinding inflate(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup parent, boolean attachToParent) {
		// Passing false and calling addView separately keeps the returned root the inflated view;
		// attachToParent true with a null parent fails at addView.
		View root = inflater.inflate(R.layout.configuration_dialog, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static ConfigurationDialogBinding bind(@NonNull View rootView) {
		int id;
		// Lookups run in a fixed order and stop at the first missing view; the last value written
		// to id names that view in the exception.
		missingId: {
			id = R.id.cancelConfig;
			Button cancelConfig = ViewBindings.findChildViewById(rootView, id);
			if (cancelConfig == null) {
				break missingId;
			}

			id = R.id.close_button;
			Button closeButton = ViewBindings.findChildViewById(rootView, id);
			if (closeButton == null) {
				break missingId;
			}

			id = R.id.configurationProgress;
			ProgressBar configurationProgress = ViewBindings.findChildViewById(rootView, id);
			if (configurationProgress == null) {
				break missingId;
			}

			id = R.id.popupTitle;
			TextView popupTitle = ViewBindings.findChildViewById(rootView, id);
			if (popupTitle == null) {
				break missingId;
			}

			id = R.id.stepText;
			TextView stepText = ViewBindings.findChildViewById(rootView, id);
			if (stepText == null) {
				break missingId;
			}

			// The root cast throws ClassCastException if the layout's root is not a
			// RelativeLayout.
			return new ConfigurationDialogBinding((RelativeLayout) rootView, cancelConfig,
					closeButton, configurationProgress, popupTitle, stepText);
		}
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
