/*
 * Binds the serial_scanner_pairing layout, whose LinearLayout root holds three image views and two
 * text views, to typed fields. inflate builds the view tree and forwards it to bind, which
 * resolves each child by id in a fixed order and throws a NullPointerException naming the first
 * absent one. The private constructor only stores what bind found, and getRoot returns the root
 * for display.
 */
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

public final class SerialScannerPairingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView closeIcon;

  /**
   * Only an ImageView reference; this class puts no image into it, so whatever it shows is set by
   * the caller.
   */
  @NonNull
  public final ImageView code128;

  @NonNull
  public final TextView macNotAvailableWarningMessage;

  @NonNull
  public final ImageView operatorIcon;

  @NonNull
  public final TextView popupTitle;

  private SerialScannerPairingBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView closeIcon, @NonNull ImageView code128,
      @NonNull TextView macNotAvailableWarningMessage, @NonNull ImageView operatorIcon,
      @NonNull TextView popupTitle) {
    this.rootView = rootView;
    this.closeIcon = closeIcon;
    this.code128 = code128;
    this.macNotAvailableWarningMessage = macNotAvailableWarningMessage;
    this.operatorIcon = operatorIcon;
    this.popupTitle = popupTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SerialScannerPairingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SerialScannerPairingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the layout params; with attachToParent true the parent must be
    // non-null for the addView call below.
    View root = inflater.inflate(R.layout.serial_scanner_pairing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SerialScannerPairingBinding bind(@NonNull View rootView) {
    // A missing child view breaks out of the block with its id kept for the error below.
    int id;
    missingId: {
      // Resource ids mix snake_case, as close_icon, with camelCase, as popupTitle, while the
      // fields use camelCase throughout; each lookup has to use the id exactly as the layout
      // declares it.
      id = R.id.close_icon;
      ImageView closeIcon = ViewBindings.findChildViewById(rootView, id);
      if (closeIcon == null) {
        break missingId;
      }

      id = R.id.code128;
      ImageView code128 = ViewBindings.findChildViewById(rootView, id);
      if (code128 == null) {
        break missingId;
      }

      id = R.id.mac_not_available_warning_message;
      TextView macNotAvailableWarningMessage = ViewBindings.findChildViewById(rootView, id);
      if (macNotAvailableWarningMessage == null) {
        break missingId;
      }

      id = R.id.operator_icon;
      ImageView operatorIcon = ViewBindings.findChildViewById(rootView, id);
      if (operatorIcon == null) {
        break missingId;
      }

      id = R.id.popupTitle;
      TextView popupTitle = ViewBindings.findChildViewById(rootView, id);
      if (popupTitle == null) {
        break missingId;
      }

      // Needs a LinearLayout root, and is reached only after all five lookups have succeeded.
      return new SerialScannerPairingBinding((LinearLayout) rootView, closeIcon, code128,
          macNotAvailableWarningMessage, operatorIcon, popupTitle);
    }
    // The stored id becomes its full resource name, for example one ending in id/operator_icon, so
    // the error names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
