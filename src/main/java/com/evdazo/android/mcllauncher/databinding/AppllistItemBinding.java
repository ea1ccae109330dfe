/*
 * Binds the appllist_item layout, a RelativeLayout root with an icon ImageView and a name
 * TextView, into one object giving typed references without per-view lookups. Instances come only
 * from the static inflate and bind methods, which first check that both child views exist.
 */
package com.evdazo.android.mcllauncher.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdazo.android.mcllauncher.R;

public final class AppllistItemBinding implements ViewBinding {
	@NonNull
	private final RelativeLayout rootView;

	@NonNull
	public final ImageView appIcon;

	@NonNull
	public final TextView appName;

	private AppllistItemBinding(@NonNull RelativeLayout rootView,
			@NonNull ImageView appIcon, @NonNull TextView appName) {
		this.rootView = rootView;
		this.appIcon = appIcon;
		this.appName = appName;
	}

	@Override
	@NonNull
	public RelativeLayout getRoot() {
		return rootView;
	}

	@NonNull
	public static AppllistItemBinding inflate(@NonNull LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	@NonNull
	public static AppllistItemBinding inflate(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup parent, boolean attachToParent) {
		// Inflating unattached and adding afterwards keeps the returned root the inflated layout;
		// parent must be non-null when attachToParent is true.
		View root = inflater.inflate(R.layout.appllist_item, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static AppllistItemBinding bind(@NonNull View rootView) {
		int id;
		// id is set before each lookup so a break reports the missing view by its resource name.
		missingId: {
			id = R.id.appIcon;
			ImageView appIcon = ViewBindings.findChildViewById(rootView, id);
			if (appIcon == null) {
				break missingId;
			}

			id = R.id.appName;
			TextView appName = ViewBindings.findChildViewById(rootView, id);
			if (appName == null) {
				break missingId;
			}

			return new AppllistItemBinding((RelativeLayout) rootView, appIcon, appName);
		}
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
