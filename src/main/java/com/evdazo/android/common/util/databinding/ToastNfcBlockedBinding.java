/*
 * Binds the toast_nfc_blocked layout, whose only bound view is its LinearLayout root, exposed both
 * through getRoot and as toastNfcBlockedLayout; bind does no id lookups at all.
 */
package com.evdazo.android.common.util.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.evdazo.android.common.util.R;

public final class ToastNfcBlockedBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout toastNfcBlockedLayout;

  private ToastNfcBlockedBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout toastNfcBlockedLayout) {
    this.rootView = rootView;
    this.toastNfcBlockedLayout = toastNfcBlockedLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ToastNfcBlockedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToastNfcBlockedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.toast_nfc_blocked, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToastNfcBlockedBinding bind(@NonNull View rootView) {
    // With no child to search, nothing else would reject a null root here, so it is caught
    // explicitly with a NullPointerException whose message is rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root itself serves as toastNfcBlockedLayout, so both fields refer to one object; a root
    // that is not a LinearLayout throws a ClassCastException here.
    LinearLayout toastNfcBlockedLayout = (LinearLayout) rootView;

    return new ToastNfcBlockedBinding((LinearLayout) rootView, toastNfcBlockedLayout);
  }
}
