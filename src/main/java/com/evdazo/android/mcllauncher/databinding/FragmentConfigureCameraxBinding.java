/*
 * Holds typed references to the views of the fragment_configure_camerax layout, so callers reach
 * them without repeated lookups. Either inflate method builds the layout and passes its root to
 * bind, which finds each required child by ID and fails as soon as one is absent. bind can also
 * wrap a view tree that was inflated elsewhere. Every field is final and non-null once an instance
 * exists, and configureContainer is the same object as the root.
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
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdazo.android.mcllauncher.R;
import com.evdazo.android.mcllauncher.configure.DrawableRelativeLayout;

public final class FragmentConfigureCameraxBinding implements ViewBinding {
  /**
   * Returned by getRoot, and also exposed as configureContainer, because bind casts the same root
   * view for both.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout configureContainer;

  @NonNull
  public final TextView infoText;

  @NonNull
  public final Button menubutton;

  @NonNull
  public final PreviewView preview;

  @NonNull
  public final ImageView stagingQrIcon;

  @NonNull
  public final DrawableRelativeLayout subContainer;

  @NonNull
  public final TextView title;

  @NonNull
  public final RelativeLayout titleBar;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null.
   */
  private FragmentConfigureCameraxBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout configureContainer, @NonNull TextView infoText,
      @NonNull Button menubutton, @NonNull PreviewView preview, @NonNull ImageView stagingQrIcon,
      @NonNull DrawableRelativeLayout subContainer, @NonNull TextView title,
      @NonNull RelativeLayout titleBar) {
    this.rootView = rootView;
    this.configureContainer = configureContainer;
    this.infoText = infoText;
    this.menubutton = menubutton;
    this.preview = preview;
    this.stagingQrIcon = stagingQrIcon;
    this.subContainer = subContainer;
    this.title = title;
    this.titleBar = titleBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentConfigureCameraxBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the root gets no parent-supplied layout params
    // until it is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentConfigureCameraxBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attaching is wanted, so the call returns the inflated root rather
    // than the parent, and that root can go to bind. A given parent still supplies layout params.
    View root = inflater.inflate(R.layout.fragment_configure_camerax, parent, false);
    // Attaching requires a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentConfigureCameraxBinding bind(@NonNull View rootView) {
    int id;
    // Any failed lookup breaks out of this block to the error path below. id still holds the ID of
    // the last lookup tried, which is the missing one.
    missingId: {
      // The root is used as configureContainer without a lookup. The layout root must therefore be
      // a RelativeLayout, or this cast throws ClassCastException before any child is checked.
      RelativeLayout configureContainer = (RelativeLayout) rootView;
      id = R.id.infoText;
      // findChildViewById returns null when no view below the root has this ID. A view of another
      // class throws ClassCastException at the assignment instead.
      TextView infoText = ViewBindings.findChildViewById(rootView, id);
      if (infoText == null) {
        break missingId;
      }

      id = R.id.menubutton;
      Button menubutton = ViewBindings.findChildViewById(rootView, id);
      if (menubutton == null) {
        break missingId;
      }

      id = R.id.preview;
      PreviewView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.staging_qr_icon;
      ImageView stagingQrIcon = ViewBindings.findChildViewById(rootView, id);
      if (stagingQrIcon == null) {
        break missingId;
      }

      id = R.id.sub_container;
      DrawableRelativeLayout subContainer = ViewBindings.findChildViewById(rootView, id);
      if (subContainer == null) {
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

      return new FragmentConfigureCameraxBinding((RelativeLayout) rootView, configureContainer,
          infoText, menubutton, preview, stagingQrIcon, subContainer, title, titleBar);
    }
    // getResourceName turns the numeric ID into its package:type/entry form. For example, a
    // missing infoText yields a name ending in id/infoText, so the message names the first absent
    // view in lookup order.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
