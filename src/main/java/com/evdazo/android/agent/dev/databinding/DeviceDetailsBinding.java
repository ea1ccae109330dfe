/*
 * Binds the device_details layout to typed fields for its LinearLayout root, four TextViews and
 * the openAccountPopup Button. inflate builds the tree from the layout and passes it to bind,
 * which searches the tree for each id in turn. The first id not found ends the search and is
 * reported by resource name in a NullPointerException, so a binding is only built when all five
 * views exist.
 */
package com.evdazo.android.agent.dev.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdazo.android.agent.dev.R;

public final class DeviceDetailsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView deviceModel;

  @NonNull
  public final TextView deviceSsn;

  @NonNull
  public final Button openAccountPopup;

  @NonNull
  public final TextView textView;

  @NonNull
  public final TextView textView2;

  private DeviceDetailsBinding(@NonNull LinearLayout rootView, @NonNull TextView deviceModel,
      @NonNull TextView deviceSsn, @NonNull Button openAccountPopup, @NonNull TextView textView,
      @NonNull TextView textView2) {
    this.rootView = rootView;
    this.deviceModel = deviceModel;
    this.deviceSsn = deviceSsn;
    this.openAccountPopup = openAccountPopup;
    this.textView = textView;
    this.textView2 = textView2;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DeviceDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeviceDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets attachToParent false and only uses parent for layout params. The view is
    // added below instead, so attachToParent true with a null parent fails on addView.
    View root = inflater.inflate(R.layout.device_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeviceDetailsBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block lets any failed lookup jump straight to the error path while id still
    // holds the id being searched.
    missingId: {
      id = R.id.device_model;
      TextView deviceModel = ViewBindings.findChildViewById(rootView, id);
      if (deviceModel == null) {
        break missingId;
      }

      id = R.id.device_ssn;
      TextView deviceSsn = ViewBindings.findChildViewById(rootView, id);
      if (deviceSsn == null) {
        break missingId;
      }

      id = R.id.openAccountPopup;
      Button openAccountPopup = ViewBindings.findChildViewById(rootView, id);
      if (openAccountPopup == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.textView2;
      TextView textView2 = ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so bind on a view of another type fails with
      // ClassCastException.
      return new DeviceDetailsBinding((LinearLayout) rootView, deviceModel, deviceSsn,
          openAccountPopup, textView, textView2);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
