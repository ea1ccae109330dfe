/*
 * Wraps the device_info layout's menu button, title text, title bar and MclToolBar1 toolbar in
 * typed fields. The root RelativeLayout is exposed twice, through getRoot() and as launcherroot:
 * bind casts it once and passes the same object for both. Construction goes only through inflate
 * or bind, which throw if any child is absent.
 */
package com.evdazo.android.mcllauncher.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdazo.android.mcllauncher.R;
import com.evdazo.gui.MclToolBar1;

public final class DeviceInfoBinding implements ViewBinding {
	@NonNull
	private final RelativeLayout rootView;

	@NonNull
	public final RelativeLayout launcherroot;

	@NonNull
	public final Button menubutton;

	@NonNull
	public final TextView title;

	@NonNull
	public final RelativeLayout titleBar;

	@NonNull
	public final MclToolBar1 toolbar;

	private DeviceInfoBinding(@NonNull RelativeLayout rootView,
			@NonNull RelativeLayout launcherroot, @NonNull Button menubutton,
			@NonNull TextView title, @NonNull RelativeLayout titleBar,
			@NonNull MclToolBar1 toolbar) {
		this.rootView = rootView;
		this.launcherroot = launcherroot;
		this.menubutton = menubutton;
		this.title = title;
		this.titleBar = titleBar;
		this.toolbar = toolbar;
	}

	@Override
	@NonNull
	public RelativeLayout getRoot() {
		return rootView;
	}

	@NonNull
	public static DeviceInfoBinding inflate(@NonNull LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	@NonNull
	public static DeviceInfoBinding inflate(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup parent, boolean attachToParent) {
		View root = inflater.inflate(R.layout.device_info, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static DeviceInfoBinding bind(@NonNull View rootView) {
		// The cast comes before any lookup, so a root that is not a RelativeLayout fails with
		// ClassCastException even when all children exist.
		RelativeLayout launcherroot = (RelativeLayout) rootView;

		// At the first child not found, control leaves the labeled block with id still holding
		// that child's id, which becomes the resource name in the NullPointerException message.
		int id;
		missingId: {
			id = R.id.menubutton;
			Button menubutton = ViewBindings.findChildViewById(rootView, id);
			if (menubutton == null) {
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

			id = R.id.toolbar;
			MclToolBar1 toolbar = ViewBindings.findChildViewById(rootView, id);
			if (toolbar == null) {
				break missingId;
			}

			return new DeviceInfoBinding(launcherroot, launcherroot, menubutton, title, titleBar,
					toolbar);
		}
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
