/*
 * Binds the views of the voice_panel_dialog_main layout to typed, final fields so callers can
 * reach them without their own ID lookups. Callers either inflate the layout through one of the
 * two inflate methods, which both end in bind, or pass an already inflated root straight to bind.
 * bind looks up twenty child views by ID in a fixed order and hands them, with the root, to the
 * private constructor, which only stores them. Since bind is the only path to an instance, every
 * field of a returned binding is non-null and fixed for its life.
 */
package com.evdazo.android.common.util.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdazo.android.common.util.R;
import com.evdazo.gui.voicepanel.seekbar.SeekBarHint;

public final class VoicePanelDialogMainBinding implements ViewBinding {
  /**
   * Root of the inflated tree; the same object is also exposed as voicePanelDialog.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton buttonCalibration;

  @NonNull
  public final Button buttonCancelCalibration;

  @NonNull
  public final ImageButton buttonInfoScreen;

  @NonNull
  public final ImageButton buttonPitchDown;

  @NonNull
  public final ImageButton buttonPitchUp;

  @NonNull
  public final Button buttonSpeechTest;

  @NonNull
  public final ImageButton buttonSpeedDown;

  @NonNull
  public final ImageButton buttonSpeedUp;

  @NonNull
  public final ImageButton buttonVolumeDown;

  @NonNull
  public final ImageButton buttonVolumeUp;

  @NonNull
  public final AppCompatTextView calibrationMessage;

  @NonNull
  public final ImageView microphoneIcon;

  @NonNull
  public final TextView operatorName;

  @NonNull
  public final ProgressBar progressBarVuMeterEnergy;

  @NonNull
  public final ProgressBar progressBarVuMeterThreshold;

  /**
   * Typed as SeekBarHint, like seekBarSpeed and seekBarVolume, while seekBarThreshold below is
   * declared as a plain SeekBar.
   */
  @NonNull
  public final SeekBarHint seekBarPitch;

  @NonNull
  public final SeekBarHint seekBarSpeed;

  @NonNull
  public final SeekBar seekBarThreshold;

  @NonNull
  public final SeekBarHint seekBarVolume;

  @NonNull
  public final LinearLayout speechGauges;

  /**
   * Points at the same LinearLayout as rootView, not at a child; bind fills it by casting the
   * root.
   */
  @NonNull
  public final LinearLayout voicePanelDialog;

  /**
   * Only bind calls this; it stores the arguments unchanged, and bind passes none of them as null.
   */
  private VoicePanelDialogMainBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton buttonCalibration, @NonNull Button buttonCancelCalibration,
      @NonNull ImageButton buttonInfoScreen, @NonNull ImageButton buttonPitchDown,
      @NonNull ImageButton buttonPitchUp, @NonNull Button buttonSpeechTest,
      @NonNull ImageButton buttonSpeedDown, @NonNull ImageButton buttonSpeedUp,
      @NonNull ImageButton buttonVolumeDown, @NonNull ImageButton buttonVolumeUp,
      @NonNull AppCompatTextView calibrationMessage, @NonNull ImageView microphoneIcon,
      @NonNull TextView operatorName, @NonNull ProgressBar progressBarVuMeterEnergy,
      @NonNull ProgressBar progressBarVuMeterThreshold, @NonNull SeekBarHint seekBarPitch,
      @NonNull SeekBarHint seekBarSpeed, @NonNull SeekBar seekBarThreshold,
      @NonNull SeekBarHint seekBarVolume, @NonNull LinearLayout speechGauges,
      @NonNull LinearLayout voicePanelDialog) {
    this.rootView = rootView;
    this.buttonCalibration = buttonCalibration;
    this.buttonCancelCalibration = buttonCancelCalibration;
    this.buttonInfoScreen = buttonInfoScreen;
    this.buttonPitchDown = buttonPitchDown;
    this.buttonPitchUp = buttonPitchUp;
    this.buttonSpeechTest = buttonSpeechTest;
    this.buttonSpeedDown = buttonSpeedDown;
    this.buttonSpeedUp = buttonSpeedUp;
    this.buttonVolumeDown = buttonVolumeDown;
    this.buttonVolumeUp = buttonVolumeUp;
    this.calibrationMessage = calibrationMessage;
    this.microphoneIcon = microphoneIcon;
    this.operatorName = operatorName;
    this.progressBarVuMeterEnergy = progressBarVuMeterEnergy;
    this.progressBarVuMeterThreshold = progressBarVuMeterThreshold;
    this.seekBarPitch = seekBarPitch;
    this.seekBarSpeed = seekBarSpeed;
    this.seekBarThreshold = seekBarThreshold;
    this.seekBarVolume = seekBarVolume;
    this.speechGauges = speechGauges;
    this.voicePanelDialog = voicePanelDialog;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout parameters from a container and is left
   * detached; the caller must attach getRoot() itself.
   */
  @NonNull
  public static VoicePanelDialogMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VoicePanelDialogMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so the parent only supplies layout parameters and
    // the returned view is the layout's own root; attaching, if asked, is done by hand next so
    // bind never receives the parent instead.
    View root = inflater.inflate(R.layout.voice_panel_dialog_main, parent, false);
    // A true attachToParent needs a non-null parent, else addView is called on null and throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any root this layout produced, including one inflated elsewhere; each lookup is typed
   * by its target variable, so a view with the right ID but an incompatible class fails with
   * ClassCastException rather than the missing-view error.
   */
  @NonNull
  public static VoicePanelDialogMainBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing is reported by its ID.
    int id;
    // The labeled block turns each failed lookup into a jump past the return to the throw below;
    // id always holds the ID of the lookup in progress, so after a break it names the view that
    // was not found.
    missingId: {
      // Lookups run in field order and stop at the first gap, e.g. with buttonCalibration present
      // and buttonCancelCalibration absent the error names buttonCancelCalibration even if later
      // views are also gone.
      id = R.id.buttonCalibration;
      ImageButton buttonCalibration = ViewBindings.findChildViewById(rootView, id);
      if (buttonCalibration == null) {
        break missingId;
      }

      id = R.id.buttonCancelCalibration;
      Button buttonCancelCalibration = ViewBindings.findChildViewById(rootView, id);
      if (buttonCancelCalibration == null) {
        break missingId;
      }

      id = R.id.buttonInfoScreen;
      ImageButton buttonInfoScreen = ViewBindings.findChildViewById(rootView, id);
      if (buttonInfoScreen == null) {
        break missingId;
      }

      id = R.id.buttonPitchDown;
      ImageButton buttonPitchDown = ViewBindings.findChildViewById(rootView, id);
      if (buttonPitchDown == null) {
        break missingId;
      }

      id = R.id.buttonPitchUp;
      ImageButton buttonPitchUp = ViewBindings.findChildViewById(rootView, id);
      if (buttonPitchUp == null) {
        break missingId;
      }

      id = R.id.buttonSpeechTest;
      Button buttonSpeechTest = ViewBindings.findChildViewById(rootView, id);
      if (buttonSpeechTest == null) {
        break missingId;
      }

      id = R.id.buttonSpeedDown;
      ImageButton buttonSpeedDown = ViewBindings.findChildViewById(rootView, id);
      if (buttonSpeedDown == null) {
        break missingId;
      }

      id = R.id.buttonSpeedUp;
      ImageButton buttonSpeedUp = ViewBindings.findChildViewById(rootView, id);
      if (buttonSpeedUp == null) {
        break missingId;
      }

      id = R.id.buttonVolumeDown;
      ImageButton buttonVolumeDown = ViewBindings.findChildViewById(rootView, id);
      if (buttonVolumeDown == null) {
        break missingId;
      }

      id = R.id.buttonVolumeUp;
      ImageButton buttonVolumeUp = ViewBindings.findChildViewById(rootView, id);
      if (buttonVolumeUp == null) {
        break missingId;
      }

      id = R.id.calibrationMessage;
      AppCompatTextView calibrationMessage = ViewBindings.findChildViewById(rootView, id);
      if (calibrationMessage == null) {
        break missingId;
      }

      id = R.id.microphoneIcon;
      ImageView microphoneIcon = ViewBindings.findChildViewById(rootView, id);
      if (microphoneIcon == null) {
        break missingId;
      }

      // The resource ID is operator_name in snake case, unlike the camelCase IDs around it, while
      // the field keeps the name operatorName; a rename must change the ID here, not the field
      // name.
      id = R.id.operator_name;
      TextView operatorName = ViewBindings.findChildViewById(rootView, id);
      if (operatorName == null) {
        break missingId;
      }

      id = R.id.progressBarVuMeterEnergy;
      ProgressBar progressBarVuMeterEnergy = ViewBindings.findChildViewById(rootView, id);
      if (progressBarVuMeterEnergy == null) {
        break missingId;
      }

      id = R.id.progressBarVuMeterThreshold;
      ProgressBar progressBarVuMeterThreshold = ViewBindings.findChildViewById(rootView, id);
      if (progressBarVuMeterThreshold == null) {
        break missingId;
      }

      id = R.id.seekBarPitch;
      SeekBarHint seekBarPitch = ViewBindings.findChildViewById(rootView, id);
      if (seekBarPitch == null) {
        break missingId;
      }

      id = R.id.seekBarSpeed;
      SeekBarHint seekBarSpeed = ViewBindings.findChildViewById(rootView, id);
      if (seekBarSpeed == null) {
        break missingId;
      }

      id = R.id.seekBarThreshold;
      SeekBar seekBarThreshold = ViewBindings.findChildViewById(rootView, id);
      if (seekBarThreshold == null) {
        break missingId;
      }

      id = R.id.seekBarVolume;
      SeekBarHint seekBarVolume = ViewBindings.findChildViewById(rootView, id);
      if (seekBarVolume == null) {
        break missingId;
      }

      id = R.id.speechGauges;
      LinearLayout speechGauges = ViewBindings.findChildViewById(rootView, id);
      if (speechGauges == null) {
        break missingId;
      }

      // No lookup here: the root itself is this view, and the cast throws ClassCastException if
      // the root is not a LinearLayout.
      LinearLayout voicePanelDialog = (LinearLayout) rootView;

      return new VoicePanelDialogMainBinding((LinearLayout) rootView, buttonCalibration,
          buttonCancelCalibration, buttonInfoScreen, buttonPitchDown, buttonPitchUp, buttonSpeechTest,
          buttonSpeedDown, buttonSpeedUp, buttonVolumeDown, buttonVolumeUp, calibrationMessage,
          microphoneIcon, operatorName, progressBarVuMeterEnergy, progressBarVuMeterThreshold,
          seekBarPitch, seekBarSpeed, seekBarThreshold, seekBarVolume, speechGauges, voicePanelDialog);
    }
    // Reached only after a break; getResourceName gives the full name in package:type/entry form,
    // so a missing speechGauges yields a message ending in id/speechGauges.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
