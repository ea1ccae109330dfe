/*
 * Provides typed fields for the nine child views of the fragment_clone layout under a
 * RelativeLayout root: clone button and text, error text, menu button, NFC logo, progress bar, QR
 * bitmap image, title text and title bar. inflate builds the layout and hands it to bind, which
 * finds each child by id in a fixed order and throws at the first absent one, so a binding exists
 * only with all nine fields set. Callers reach the views through these fields and getRoot()
 * instead of calling findViewById.
 */
package com.evdazo.android.mcllauncher.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdazo.android.mcllauncher.R;

public final class FragmentCloneBinding implements ViewBinding {
	@NonNull
	private final RelativeLayout rootView;

	@NonNull
	public final ImageView cloneButton;

	@NonNull
	public final TextView cloneText;

	@NonNull
	public final TextView errorView;

	@NonNull
	public final Button menubutton;

	@NonNull
	public final ImageView nfcLogo;

	@NonNull
	public final ProgressBar progressBar;

	@NonNull
	public final ImageView qrbitmap;

	@NonNull
	public final TextView title;

	@NonNull
	public final RelativeLayout titleBar;

	/**
	 * Private so that every instance passes through bind's checks.
	 */
	private FragmentCloneBinding(@NonNull RelativeLayout rootView, @NonNull ImageView cloneButton,
			@NonNull TextView cloneText, @NonNull TextView errorView, @NonNull Button menubutton,
			@NonNull ImageView nfcLogo, @NonNull ProgressBar progressBar,
			@NonNull ImageView qrbitmap, @NonNull TextView title,
			@NonNull RelativeLayout titleBar) {
		this.rootView = rootView;
		this.cloneButton = cloneButton;
		this.cloneText = cloneText;
		this.errorView = errorView;
		this.menubutton = menubutton;
		this.nfcLogo = nfcLogo;
		this.progressBar = progressBar;
		this.qrbitmap = qrbitmap;
		this.title = title;
		this.titleBar = titleBar;
	}

	@Override
	@NonNull
	public RelativeLayout getRoot() {
		return rootView;
	}

	@NonNull
	public static FragmentCloneBinding inflate(@NonNull LayoutInflater inflater) {
		// Inflates without a parent and does not attach; the caller adds getRoot() to a container
		// itself.
		return inflate(inflater, null, false);
	}

	@NonNull
	public static FragmentCloneBinding inflate(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup parent, boolean attachToParent) {
		// Attaching is done with addView after inflating so the return value stays the layout
		// root, not the parent; parent must not be null when attachToParent is true.
		View root = inflater.inflate(R.layout.fragment_clone, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static FragmentCloneBinding bind(@NonNull View rootView) {
		int id;
		// Each step writes id before its lookup; break leaves the block with id naming the missing
		// child, which the code after the block turns into a resource name for the exception
		// message.
		missingId: {
			id = R.id.clone_button;
			ImageView cloneButton = ViewBindings.findChildViewById(rootView, id);
			if (cloneButton == null) {
				break missingId;
			}

			id = R.id.cloneText;
			TextView cloneText = ViewBindings.findChildViewById(rootView, id);
			if (cloneText == null) {
				break missingId;
			}

			id = R.id.errorView;
			TextView errorView = ViewBindings.findChildViewById(rootView, id);
			if (errorView == null) {
				break missingId;
			}

			id = R.id.menubutton;
			Button menubutton = ViewBindings.findChildViewById(rootView, id);
			if (menubutton == null) {
				break missingId;
			}

			id = R.id.nfc_logo;
			ImageView nfcLogo = ViewBindings.findChildViewById(rootView, id);
			if (nfcLogo == null) {
				break missingId;
			}

			id = R.id.progressBar;
			ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
			if (progressBar == null) {
				break missingId;
			}

			id = R.id.qrbitmap;
			ImageView qrbitmap = ViewBindings.findChildViewById(rootView, id);
			if (qrbitmap == null) {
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

			// A root that is not a RelativeLayout throws ClassCastException here, after all
			// lookups have passed.
			return new FragmentCloneBinding((RelativeLayout) rootView, cloneButton, cloneText,
					errorView, menubutton, nfcLogo, progressBar, qrbitmap, title, titleBar);
		}
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
