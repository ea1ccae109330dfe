/*
 * Binds the seven required child views of the fragment_unpairing layout, among them two buttons,
 * an icon and two container layouts, to final fields. The inflate methods build the layout and
 * pass its root to bind. bind looks up each view in a fixed order and either returns a binding
 * with every field non-null or throws naming the first ID it could not find.
 */
package com.evdazo.android.mcllauncher.databinding;

import android.view.LayoutInflater;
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

public final class FragmentUnpairingBinding implements ViewBinding {
  /**
   * The view passed to bind, cast to RelativeLayout and returned by getRoot. It is not looked up
   * like the other fields.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView infoText;

  @NonNull
  public final Button menubutton;

  @NonNull
  public final Button showUnpairDialogButton;

  @NonNull
  public final TextView title;

  @NonNull
  public final RelativeLayout titleBar;

  @NonNull
  public final ImageView unpairingIcon;

  @NonNull
  public final RelativeLayout unpairingUi;

  /**
   * Private, so the only way to build one is through bind after every lookup has succeeded.
   */
  private FragmentUnpairingBinding(@NonNull RelativeLayout rootView, @NonNull TextView infoText,
      @NonNull Button menubutton, @NonNull Button showUnpairDialogButton, @NonNull TextView title,
      @NonNull RelativeLayout titleBar, @NonNull ImageView unpairingIcon,
      @NonNull RelativeLayout unpairingUi) {
    this.rootView = rootView;
    this.infoText = infoText;
    this.menubutton = menubutton;
    this.showUnpairDialogButton = showUnpairDialogButton;
    this.title = title;
    this.titleBar = titleBar;
    this.unpairingIcon = unpairingIcon;
    this.unpairingUi = unpairingUi;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentUnpairingBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentUnpairingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Uses false so the root comes back for bind. A given parent still provides layout params.
    View root = inflater.inflate(R.layout.fragment_unpairing, parent, false);
    // A true attachToParent needs a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentUnpairingBinding bind(@NonNull View rootView) {
    int id;
    // A null lookup jumps past the return. id keeps the ID of that lookup, so the error names the
    // right view.
    missingId: {
      id = R.id.infoText;
      // Null means no view below the root has this ID. A view of another class throws
      // ClassCastException here instead.
      TextView infoText = ViewBindings.findChildViewById(rootView, id);
      if (infoText == null) {
        break missingId;
      }

      id = R.id.menubutton;
      Button menubutton = ViewBindings.findChildViewById(rootView, id);
      if (menubutton == null) {
        break missingId;
      }

      id = R.id.show_unpair_dialog_button;
      Button showUnpairDialogButton = ViewBindings.findChildViewById(rootView, id);
      if (showUnpairDialogButton == null) {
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

      id = R.id.unpairing_icon;
      ImageView unpairingIcon = ViewBindings.findChildViewById(rootView, id);
      if (unpairingIcon == null) {
        break missingId;
      }

      id = R.id.unpairingUi;
      RelativeLayout unpairingUi = ViewBindings.findChildViewById(rootView, id);
      if (unpairingUi == null) {
        break missingId;
      }

      // The cast of the root happens only once all seven lookups have passed, so a
      // non-RelativeLayout root throws ClassCastException here.
      return new FragmentUnpairingBinding((RelativeLayout) rootView, infoText, menubutton,
          showUnpairDialogButton, title, titleBar, unpairingIcon, unpairingUi);
    }
    // Example: if unpairing_icon is absent, id is R.id.unpairing_icon and the message ends with
    // id/unpairing_icon.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
