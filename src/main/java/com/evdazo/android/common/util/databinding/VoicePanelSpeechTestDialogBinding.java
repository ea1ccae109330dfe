/*
 * Binds the voice_panel_speech_test_dialog layout, a ConstraintLayout root with four star images,
 * an icon, an operator name and a result text, to final fields. bind requires seven of the eight
 * children and throws a NullPointerException naming the first one absent; linearLayout alone may
 * be missing and is then left null. The inflate methods build the tree and always pass the
 * layout's own root to bind.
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
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdazo.android.common.util.R;

public final class VoicePanelSpeechTestDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imageViewSpeechStar1;

  @NonNull
  public final ImageView imageViewSpeechStar2;

  @NonNull
  public final ImageView imageViewSpeechStar3;

  @NonNull
  public final ImageView imageViewSpeechStar4;

  @Nullable
  public final LinearLayout linearLayout;

  @NonNull
  public final TextView operatorName;

  @NonNull
  public final ImageView speechTestIcon;

  @NonNull
  public final AppCompatTextView voiceTestResult;

  /**
   * Only stores what bind passes; linearLayout is the one argument that may be null.
   */
  private VoicePanelSpeechTestDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView imageViewSpeechStar1, @NonNull ImageView imageViewSpeechStar2,
      @NonNull ImageView imageViewSpeechStar3, @NonNull ImageView imageViewSpeechStar4,
      @Nullable LinearLayout linearLayout, @NonNull TextView operatorName,
      @NonNull ImageView speechTestIcon, @NonNull AppCompatTextView voiceTestResult) {
    this.rootView = rootView;
    this.imageViewSpeechStar1 = imageViewSpeechStar1;
    this.imageViewSpeechStar2 = imageViewSpeechStar2;
    this.imageViewSpeechStar3 = imageViewSpeechStar3;
    this.imageViewSpeechStar4 = imageViewSpeechStar4;
    this.linearLayout = linearLayout;
    this.operatorName = operatorName;
    this.speechTestIcon = speechTestIcon;
    this.voiceTestResult = voiceTestResult;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VoicePanelSpeechTestDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VoicePanelSpeechTestDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so bind gets the layout root; attaching is done afterwards and
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.voice_panel_speech_test_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VoicePanelSpeechTestDialogBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing is reported by its ID.
    int id;
    missingId: {
      // Each required lookup assigns id first so a break reports it; e.g. with only
      // imageViewSpeechStar3 absent the error names imageViewSpeechStar3.
      id = R.id.imageViewSpeechStar1;
      ImageView imageViewSpeechStar1 = ViewBindings.findChildViewById(rootView, id);
      if (imageViewSpeechStar1 == null) {
        break missingId;
      }

      id = R.id.imageViewSpeechStar2;
      ImageView imageViewSpeechStar2 = ViewBindings.findChildViewById(rootView, id);
      if (imageViewSpeechStar2 == null) {
        break missingId;
      }

      id = R.id.imageViewSpeechStar3;
      ImageView imageViewSpeechStar3 = ViewBindings.findChildViewById(rootView, id);
      if (imageViewSpeechStar3 == null) {
        break missingId;
      }

      id = R.id.imageViewSpeechStar4;
      ImageView imageViewSpeechStar4 = ViewBindings.findChildViewById(rootView, id);
      if (imageViewSpeechStar4 == null) {
        break missingId;
      }

      // Optional: not present in every layout variant.
      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, R.id.linearLayout);

      // The optional lookup above passes R.id.linearLayout directly, leaves id untouched and has
      // no break, so its absence never throws and never alters which ID a later failure reports.
      id = R.id.operator_name;
      TextView operatorName = ViewBindings.findChildViewById(rootView, id);
      if (operatorName == null) {
        break missingId;
      }

      id = R.id.speechTestIcon;
      ImageView speechTestIcon = ViewBindings.findChildViewById(rootView, id);
      if (speechTestIcon == null) {
        break missingId;
      }

      id = R.id.voiceTestResult;
      AppCompatTextView voiceTestResult = ViewBindings.findChildViewById(rootView, id);
      if (voiceTestResult == null) {
        break missingId;
      }

      // The ConstraintLayout cast comes last, after every lookup, so a root of another ViewGroup
      // type fails here with ClassCastException.
      return new VoicePanelSpeechTestDialogBinding((ConstraintLayout) rootView, imageViewSpeechStar1,
          imageViewSpeechStar2, imageViewSpeechStar3, imageViewSpeechStar4, linearLayout,
          operatorName, speechTestIcon, voiceTestResult);
    }
    // id holds the last required ID tried, never R.id.linearLayout, since that lookup does not set
    // it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
