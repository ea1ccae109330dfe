/*
 * Binds the rfid_reader_item layout, a ConstraintLayout holding three text views, to typed fields
 * so callers can set their text without lookups. inflate builds the view tree, optionally attaches
 * it, and passes it to bind, which resolves the three children by id and throws a
 * NullPointerException naming the first one absent.
 */
package com.evdazo.android.common.util.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdazo.android.common.util.R;

public final class RfidReaderItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView textViewBtName;

  @NonNull
  public final TextView textViewMacAddress;

  @NonNull
  public final TextView textViewRssi;

  private RfidReaderItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView textViewBtName, @NonNull TextView textViewMacAddress,
      @NonNull TextView textViewRssi) {
    this.rootView = rootView;
    this.textViewBtName = textViewBtName;
    this.textViewMacAddress = textViewMacAddress;
    this.textViewRssi = textViewRssi;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RfidReaderItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RfidReaderItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the layout params; attaching happens below and needs a non-null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.rfid_reader_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RfidReaderItemBinding bind(@NonNull View rootView) {
    // A missing child view breaks out of the block with its id kept for the error below.
    int id;
    // Lookups run in the order textViewBtName, textViewMacAddress, textViewRssi; the first null
    // breaks out with id still naming that view.
    missingId: {
      id = R.id.textViewBtName;
      TextView textViewBtName = ViewBindings.findChildViewById(rootView, id);
      if (textViewBtName == null) {
        break missingId;
      }

      id = R.id.textViewMacAddress;
      TextView textViewMacAddress = ViewBindings.findChildViewById(rootView, id);
      if (textViewMacAddress == null) {
        break missingId;
      }

      id = R.id.textViewRssi;
      TextView textViewRssi = ViewBindings.findChildViewById(rootView, id);
      if (textViewRssi == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, otherwise this cast throws a ClassCastException even
      // though all three lookups passed.
      return new RfidReaderItemBinding((ConstraintLayout) rootView, textViewBtName,
          textViewMacAddress, textViewRssi);
    }
    // getResourceName yields the full name of the missing id, for example one ending in
    // id/textViewRssi, for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
