/*
 * Binds the voice_panel_dialog_root layout's close button, ViewPager2 and title to typed fields,
 * plus the root LinearLayout under two names. Both inflate methods end in bind, which looks the
 * children up by ID and throws naming the first one absent; the private constructor only stores
 * what bind found.
 */
package com.evdazo.android.common.util.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.evdazo.android.common.util.R;

public final class VoicePanelDialogRootBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton buttonClose;

  /**
   * Only stored here; bind sets no adapter or pages on it.
   */
  @NonNull
  public final ViewPager2 viewPager;

  /**
   * Same object as rootView and getRoot(), taken by cast rather than by lookup.
   */
  @NonNull
  public final LinearLayout voicePanelDialog;

  @NonNull
  public final AppCompatTextView voicePanelDialogTitle;

  private VoicePanelDialogRootBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton buttonClose, @NonNull ViewPager2 viewPager,
      @NonNull LinearLayout voicePanelDialog, @NonNull AppCompatTextView voicePanelDialogTitle) {
    this.rootView = rootView;
    this.buttonClose = buttonClose;
    this.viewPager = viewPager;
    this.voicePanelDialog = voicePanelDialog;
    this.voicePanelDialogTitle = voicePanelDialogTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VoicePanelDialogRootBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VoicePanelDialogRootBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never told to attach, so bind gets the layout root and not the parent; a
    // null parent with attachToParent true throws at addView.
    View root = inflater.inflate(R.layout.voice_panel_dialog_root, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VoicePanelDialogRootBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing is reported by its ID.
    int id;
    missingId: {
      id = R.id.buttonClose;
      ImageButton buttonClose = ViewBindings.findChildViewById(rootView, id);
      if (buttonClose == null) {
        break missingId;
      }

      id = R.id.viewPager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // The cast sits between lookups, so a root that is some other ViewGroup fails with
      // ClassCastException only after the close button and pager were found.
      LinearLayout voicePanelDialog = (LinearLayout) rootView;

      id = R.id.voicePanelDialogTitle;
      AppCompatTextView voicePanelDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (voicePanelDialogTitle == null) {
        break missingId;
      }

      return new VoicePanelDialogRootBinding((LinearLayout) rootView, buttonClose, viewPager,
          voicePanelDialog, voicePanelDialogTitle);
    }
    // id still holds the last ID tried, e.g. R.id.voicePanelDialogTitle when only the title is
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
