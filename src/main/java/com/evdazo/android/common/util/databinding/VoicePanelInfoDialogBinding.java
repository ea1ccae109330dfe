/*
 * Binds the voice_panel_info_dialog layout, whose root is a ConstraintLayout, to three divider
 * views and ten text views held in final fields. inflate builds the tree and passes the root to
 * bind; bind fetches each child by ID in field order and stops at the first one absent with a
 * NullPointerException naming it. The binding only holds references: it sets no text, so filling
 * the labels and values is left to the code that holds the binding.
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

public final class VoicePanelInfoDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Declared as plain View, so no subclass is required of the three dividers; any view with the ID
   * passes the lookup in bind.
   */
  @NonNull
  public final View divider;

  @NonNull
  public final View divider2;

  @NonNull
  public final View divider3;

  /**
   * Each of the text fields must be a TextView or a subclass of it, or the typed lookup in bind
   * fails with ClassCastException.
   */
  @NonNull
  public final TextView textViewASRLabel;

  @NonNull
  public final TextView textViewASRLanguages;

  @NonNull
  public final TextView textViewBTHeadsetBatteryLvl;

  @NonNull
  public final TextView textViewHeadsetBTname;

  @NonNull
  public final TextView textViewHeadsetLabel;

  @NonNull
  public final TextView textViewHeadsetMacAddress;

  @NonNull
  public final TextView textViewTTSLabel;

  @NonNull
  public final TextView textViewTTSLanguages;

  @NonNull
  public final TextView textViewVoiceEngineLabel;

  @NonNull
  public final TextView textViewVoiceEngineVersion;

  /**
   * Takes the root and the thirteen children bind found, in field order, and only stores them.
   */
  private VoicePanelInfoDialogBinding(@NonNull ConstraintLayout rootView, @NonNull View divider,
      @NonNull View divider2, @NonNull View divider3, @NonNull TextView textViewASRLabel,
      @NonNull TextView textViewASRLanguages, @NonNull TextView textViewBTHeadsetBatteryLvl,
      @NonNull TextView textViewHeadsetBTname, @NonNull TextView textViewHeadsetLabel,
      @NonNull TextView textViewHeadsetMacAddress, @NonNull TextView textViewTTSLabel,
      @NonNull TextView textViewTTSLanguages, @NonNull TextView textViewVoiceEngineLabel,
      @NonNull TextView textViewVoiceEngineVersion) {
    this.rootView = rootView;
    this.divider = divider;
    this.divider2 = divider2;
    this.divider3 = divider3;
    this.textViewASRLabel = textViewASRLabel;
    this.textViewASRLanguages = textViewASRLanguages;
    this.textViewBTHeadsetBatteryLvl = textViewBTHeadsetBatteryLvl;
    this.textViewHeadsetBTname = textViewHeadsetBTname;
    this.textViewHeadsetLabel = textViewHeadsetLabel;
    this.textViewHeadsetMacAddress = textViewHeadsetMacAddress;
    this.textViewTTSLabel = textViewTTSLabel;
    this.textViewTTSLanguages = textViewTTSLanguages;
    this.textViewVoiceEngineLabel = textViewVoiceEngineLabel;
    this.textViewVoiceEngineVersion = textViewVoiceEngineVersion;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VoicePanelInfoDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VoicePanelInfoDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never passed to the inflater, so the returned view is always the layout
    // root; when it is true the root is added to parent afterwards, which needs parent to be
    // non-null.
    View root = inflater.inflate(R.layout.voice_panel_info_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VoicePanelInfoDialogBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing is reported by its ID.
    int id;
    // A break from this block skips the return and lands on the throw with id set to the view that
    // was not found.
    missingId: {
      // The three dividers are required like the text views, so a layout without divider2 fails
      // with a message naming divider2, and divider3 is then never checked.
      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.divider2;
      View divider2 = ViewBindings.findChildViewById(rootView, id);
      if (divider2 == null) {
        break missingId;
      }

      id = R.id.divider3;
      View divider3 = ViewBindings.findChildViewById(rootView, id);
      if (divider3 == null) {
        break missingId;
      }

      id = R.id.textViewASRLabel;
      TextView textViewASRLabel = ViewBindings.findChildViewById(rootView, id);
      if (textViewASRLabel == null) {
        break missingId;
      }

      id = R.id.textViewASRLanguages;
      TextView textViewASRLanguages = ViewBindings.findChildViewById(rootView, id);
      if (textViewASRLanguages == null) {
        break missingId;
      }

      id = R.id.textViewBTHeadsetBatteryLvl;
      TextView textViewBTHeadsetBatteryLvl = ViewBindings.findChildViewById(rootView, id);
      if (textViewBTHeadsetBatteryLvl == null) {
        break missingId;
      }

      id = R.id.textViewHeadsetBTname;
      TextView textViewHeadsetBTname = ViewBindings.findChildViewById(rootView, id);
      if (textViewHeadsetBTname == null) {
        break missingId;
      }

      id = R.id.textViewHeadsetLabel;
      TextView textViewHeadsetLabel = ViewBindings.findChildViewById(rootView, id);
      if (textViewHeadsetLabel == null) {
        break missingId;
      }

      id = R.id.textViewHeadsetMacAddress;
      TextView textViewHeadsetMacAddress = ViewBindings.findChildViewById(rootView, id);
      if (textViewHeadsetMacAddress == null) {
        break missingId;
      }

      id = R.id.textViewTTSLabel;
      TextView textViewTTSLabel = ViewBindings.findChildViewById(rootView, id);
      if (textViewTTSLabel == null) {
        break missingId;
      }

      id = R.id.textViewTTSLanguages;
      TextView textViewTTSLanguages = ViewBindings.findChildViewById(rootView, id);
      if (textViewTTSLanguages == null) {
        break missingId;
      }

      id = R.id.textViewVoiceEngineLabel;
      TextView textViewVoiceEngineLabel = ViewBindings.findChildViewById(rootView, id);
      if (textViewVoiceEngineLabel == null) {
        break missingId;
      }

      id = R.id.textViewVoiceEngineVersion;
      TextView textViewVoiceEngineVersion = ViewBindings.findChildViewById(rootView, id);
      if (textViewVoiceEngineVersion == null) {
        break missingId;
      }

      // The root cast happens only here, after all thirteen lookups, so a root that is a ViewGroup
      // but not a ConstraintLayout passes every lookup and then fails with ClassCastException.
      return new VoicePanelInfoDialogBinding((ConstraintLayout) rootView, divider, divider2, divider3,
          textViewASRLabel, textViewASRLanguages, textViewBTHeadsetBatteryLvl, textViewHeadsetBTname,
          textViewHeadsetLabel, textViewHeadsetMacAddress, textViewTTSLabel, textViewTTSLanguages,
          textViewVoiceEngineLabel, textViewVoiceEngineVersion);
    }
    // getResourceName turns the int ID back into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
