/*
 * Holds typed, final references to the twenty required views of the launcher layout, including
 * DesktopActivity.CustomGridView and MclToolBar1 instances. inflate builds the layout and hands
 * its root to bind. bind finds nineteen views by ID and takes launcherroot from the root itself.
 * Lookups run in a fixed order, and the first missing ID stops bind with an exception naming it,
 * so a returned binding never has a null field. rootView and launcherroot are the same object.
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

import com.evdazo.android.mcllauncher.DesktopActivity;
import com.evdazo.android.mcllauncher.R;
import com.evdazo.gui.MclToolBar1;

public final class LauncherBinding implements ViewBinding {
  /**
   * The same object as launcherroot, since bind casts the root view for both fields.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView bottomscroll;

  @NonNull
  public final RelativeLayout enableAdmin;

  @NonNull
  public final TextView engineVersion;

  /**
   * Typed as the nested DesktopActivity.CustomGridView. The lookup in bind assigns to this type,
   * so a view of another class at this ID throws ClassCastException.
   */
  @NonNull
  public final DesktopActivity.CustomGridView gridview;

  @NonNull
  public final RelativeLayout launcherroot;

  @NonNull
  public final ImageView lockImage;

  @NonNull
  public final TextView lockReason;

  @NonNull
  public final Button loginbutton;

  @NonNull
  public final Button menubutton;

  @NonNull
  public final RelativeLayout modal;

  @NonNull
  public final RelativeLayout setTimezone;

  @NonNull
  public final TextView title;

  @NonNull
  public final RelativeLayout titleBar;

  @NonNull
  public final MclToolBar1 toolbar;

  @NonNull
  public final ImageView topscroll;

  @NonNull
  public final RelativeLayout userBlocked;

  @NonNull
  public final TextView userBlockedMessage;

  @NonNull
  public final ImageView warningImage;

  @NonNull
  public final ImageView warningImage2;

  @NonNull
  public final ImageView warningImageTimezone;

  /**
   * Private: bind is the only caller, and every argument it passes has already been checked for
   * null.
   */
  private LauncherBinding(@NonNull RelativeLayout rootView, @NonNull ImageView bottomscroll,
      @NonNull RelativeLayout enableAdmin, @NonNull TextView engineVersion,
      @NonNull DesktopActivity.CustomGridView gridview, @NonNull RelativeLayout launcherroot,
      @NonNull ImageView lockImage, @NonNull TextView lockReason, @NonNull Button loginbutton,
      @NonNull Button menubutton, @NonNull RelativeLayout modal, @NonNull RelativeLayout setTimezone,
      @NonNull TextView title, @NonNull RelativeLayout titleBar, @NonNull MclToolBar1 toolbar,
      @NonNull ImageView topscroll, @NonNull RelativeLayout userBlocked,
      @NonNull TextView userBlockedMessage, @NonNull ImageView warningImage,
      @NonNull ImageView warningImage2, @NonNull ImageView warningImageTimezone) {
    this.rootView = rootView;
    this.bottomscroll = bottomscroll;
    this.enableAdmin = enableAdmin;
    this.engineVersion = engineVersion;
    this.gridview = gridview;
    this.launcherroot = launcherroot;
    this.lockImage = lockImage;
    this.lockReason = lockReason;
    this.loginbutton = loginbutton;
    this.menubutton = menubutton;
    this.modal = modal;
    this.setTimezone = setTimezone;
    this.title = title;
    this.titleBar = titleBar;
    this.toolbar = toolbar;
    this.topscroll = topscroll;
    this.userBlocked = userBlocked;
    this.userBlockedMessage = userBlockedMessage;
    this.warningImage = warningImage;
    this.warningImage2 = warningImage2;
    this.warningImageTimezone = warningImageTimezone;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LauncherBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so no parent layout params are applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LauncherBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false so the root view is returned for bind. A non-null parent
    // still supplies layout params.
    View root = inflater.inflate(R.layout.launcher, parent, false);
    // Attaching needs a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LauncherBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id before searching. On a null result, control leaves this block and id
    // holds that view's ID for the error message.
    missingId: {
      id = R.id.bottomscroll;
      // findChildViewById searches below the root and returns null when the ID is absent. A view
      // of another class throws ClassCastException instead of being reported as missing.
      ImageView bottomscroll = ViewBindings.findChildViewById(rootView, id);
      if (bottomscroll == null) {
        break missingId;
      }

      id = R.id.enableAdmin;
      RelativeLayout enableAdmin = ViewBindings.findChildViewById(rootView, id);
      if (enableAdmin == null) {
        break missingId;
      }

      id = R.id.engineVersion;
      TextView engineVersion = ViewBindings.findChildViewById(rootView, id);
      if (engineVersion == null) {
        break missingId;
      }

      id = R.id.gridview;
      DesktopActivity.CustomGridView gridview = ViewBindings.findChildViewById(rootView, id);
      if (gridview == null) {
        break missingId;
      }

      // No lookup here: the root itself serves as launcherroot. This cast runs only after the four
      // lookups above succeed, so a missing bottomscroll, enableAdmin, engineVersion or gridview
      // is reported before a non-RelativeLayout root is noticed.
      RelativeLayout launcherroot = (RelativeLayout) rootView;

      id = R.id.lock_image;
      ImageView lockImage = ViewBindings.findChildViewById(rootView, id);
      if (lockImage == null) {
        break missingId;
      }

      id = R.id.lock_reason;
      TextView lockReason = ViewBindings.findChildViewById(rootView, id);
      if (lockReason == null) {
        break missingId;
      }

      id = R.id.loginbutton;
      Button loginbutton = ViewBindings.findChildViewById(rootView, id);
      if (loginbutton == null) {
        break missingId;
      }

      id = R.id.menubutton;
      Button menubutton = ViewBindings.findChildViewById(rootView, id);
      if (menubutton == null) {
        break missingId;
      }

      id = R.id.modal;
      RelativeLayout modal = ViewBindings.findChildViewById(rootView, id);
      if (modal == null) {
        break missingId;
      }

      id = R.id.setTimezone;
      RelativeLayout setTimezone = ViewBindings.findChildViewById(rootView, id);
      if (setTimezone == null) {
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

      id = R.id.topscroll;
      ImageView topscroll = ViewBindings.findChildViewById(rootView, id);
      if (topscroll == null) {
        break missingId;
      }

      id = R.id.userBlocked;
      RelativeLayout userBlocked = ViewBindings.findChildViewById(rootView, id);
      if (userBlocked == null) {
        break missingId;
      }

      id = R.id.userBlockedMessage;
      TextView userBlockedMessage = ViewBindings.findChildViewById(rootView, id);
      if (userBlockedMessage == null) {
        break missingId;
      }

      id = R.id.warning_image;
      ImageView warningImage = ViewBindings.findChildViewById(rootView, id);
      if (warningImage == null) {
        break missingId;
      }

      id = R.id.warning_image2;
      ImageView warningImage2 = ViewBindings.findChildViewById(rootView, id);
      if (warningImage2 == null) {
        break missingId;
      }

      id = R.id.warning_image_timezone;
      ImageView warningImageTimezone = ViewBindings.findChildViewById(rootView, id);
      if (warningImageTimezone == null) {
        break missingId;
      }

      // Reached only when all nineteen lookups returned non-null views. The root is cast again
      // here for rootView, and the cast at the launcherroot step has already run.
      return new LauncherBinding((RelativeLayout) rootView, bottomscroll, enableAdmin, engineVersion,
          gridview, launcherroot, lockImage, lockReason, loginbutton, menubutton, modal,
          setTimezone, title, titleBar, toolbar, topscroll, userBlocked, userBlockedMessage,
          warningImage, warningImage2, warningImageTimezone);
    }
    // getResourceName gives the package:type/entry name of the failed ID. For example, if
    // warning_image2 is the first view absent, the message ends with id/warning_image2.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
