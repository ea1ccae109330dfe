/*
 * Turns the rfid_connection_status_dialog layout into an object whose final fields hold its
 * buttons, progress bar, reader list and text views, so callers reach each view without further
 * lookups. Both inflate overloads build the view tree, optionally attach it to a parent, and pass
 * the root to bind. bind looks up every required child by resource id in a fixed order and throws
 * a NullPointerException naming the first one absent; otherwise it hands all views to the private
 * constructor. The root LinearLayout is stored twice, as rootView for getRoot and as
 * voicePanelDialog.
 */
package com.evdazo.android.common.util.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdazo.android.common.util.R;

/**
 * Instances come only from bind, called directly or through inflate, so each field is assigned
 * once from a lookup that bind has already checked for null.
 */
public final class RfidConnectionStatusDialogBinding implements ViewBinding {
  /**
   * Returned by getRoot and the same object as voicePanelDialog, since bind passes the cast root
   * for both.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton buttonClose;

  @NonNull
  public final Button buttonDisconnect;

  @NonNull
  public final Button buttonReconnect;

  @NonNull
  public final Button buttonScanBt;

  @NonNull
  public final Button buttonScanQr;

  @NonNull
  public final View divider;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * Only looked up here; this class sets no adapter or layout manager, so the caller has to supply
   * them before any items can show.
   */
  @NonNull
  public final RecyclerView recyclerViewScannedReader;

  @NonNull
  public final TextView textViewBtName;

  @NonNull
  public final TextView textViewMacAddress;

  @NonNull
  public final TextView textViewRfidAddonConnectionStatus;

  @NonNull
  public final TextView textViewRfidAddonVersion;

  @NonNull
  public final TextView textViewRfidReaderBatteryLabel;

  @NonNull
  public final TextView textViewRfidReaderBatteryValue;

  @NonNull
  public final TextView textViewRfidReaderLabel;

  @NonNull
  public final TextView textViewRfidReaderMacAddressLabel;

  @NonNull
  public final TextView textViewRfidReaderMacAddressValue;

  @NonNull
  public final TextView textViewRfidReaderStatus;

  /**
   * Unlike the other fields this is not found by id: bind assigns the root view itself, so it
   * refers to the same LinearLayout as rootView.
   */
  @NonNull
  public final LinearLayout voicePanelDialog;

  @NonNull
  public final AppCompatTextView voicePanelDialogTitle;

  /**
   * Private and free of checks: it only stores the references it is given and relies on bind to
   * have resolved and null-checked each child first.
   */
  private RfidConnectionStatusDialogBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton buttonClose, @NonNull Button buttonDisconnect,
      @NonNull Button buttonReconnect, @NonNull Button buttonScanBt, @NonNull Button buttonScanQr,
      @NonNull View divider, @NonNull ProgressBar progressBar,
      @NonNull RecyclerView recyclerViewScannedReader, @NonNull TextView textViewBtName,
      @NonNull TextView textViewMacAddress, @NonNull TextView textViewRfidAddonConnectionStatus,
      @NonNull TextView textViewRfidAddonVersion, @NonNull TextView textViewRfidReaderBatteryLabel,
      @NonNull TextView textViewRfidReaderBatteryValue, @NonNull TextView textViewRfidReaderLabel,
      @NonNull TextView textViewRfidReaderMacAddressLabel,
      @NonNull TextView textViewRfidReaderMacAddressValue,
      @NonNull TextView textViewRfidReaderStatus, @NonNull LinearLayout voicePanelDialog,
      @NonNull AppCompatTextView voicePanelDialogTitle) {
    this.rootView = rootView;
    this.buttonClose = buttonClose;
    this.buttonDisconnect = buttonDisconnect;
    this.buttonReconnect = buttonReconnect;
    this.buttonScanBt = buttonScanBt;
    this.buttonScanQr = buttonScanQr;
    this.divider = divider;
    this.progressBar = progressBar;
    this.recyclerViewScannedReader = recyclerViewScannedReader;
    this.textViewBtName = textViewBtName;
    this.textViewMacAddress = textViewMacAddress;
    this.textViewRfidAddonConnectionStatus = textViewRfidAddonConnectionStatus;
    this.textViewRfidAddonVersion = textViewRfidAddonVersion;
    this.textViewRfidReaderBatteryLabel = textViewRfidReaderBatteryLabel;
    this.textViewRfidReaderBatteryValue = textViewRfidReaderBatteryValue;
    this.textViewRfidReaderLabel = textViewRfidReaderLabel;
    this.textViewRfidReaderMacAddressLabel = textViewRfidReaderMacAddressLabel;
    this.textViewRfidReaderMacAddressValue = textViewRfidReaderMacAddressValue;
    this.textViewRfidReaderStatus = textViewRfidReaderStatus;
    this.voicePanelDialog = voicePanelDialog;
    this.voicePanelDialogTitle = voicePanelDialogTitle;
  }

  /**
   * Gives the top-level LinearLayout, which is what a dialog or parent should display or attach;
   * every child field was found beneath it.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching, so the root gets no layout params from a container;
   * use the three-argument form when those matter.
   */
  @NonNull
  public static RfidConnectionStatusDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RfidConnectionStatusDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params that match it; false keeps
    // the inflater from attaching, which happens below instead.
    View root = inflater.inflate(R.layout.rfid_connection_status_dialog, parent, false);
    // When attachToParent is true the parent must be non-null, because addView is called on it
    // directly; with false a null parent is fine.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RfidConnectionStatusDialogBinding bind(@NonNull View rootView) {
    // A missing child view breaks out of the block with its id kept for the error below.
    int id;
    // Each step stores the id before its lookup so that, if the lookup returns null, break leaves
    // id naming that view; because the checks run in a fixed order, with both buttonClose and
    // divider absent only buttonClose is reported.
    missingId: {
      id = R.id.buttonClose;
      ImageButton buttonClose = ViewBindings.findChildViewById(rootView, id);
      if (buttonClose == null) {
        break missingId;
      }

      id = R.id.buttonDisconnect;
      Button buttonDisconnect = ViewBindings.findChildViewById(rootView, id);
      if (buttonDisconnect == null) {
        break missingId;
      }

      id = R.id.buttonReconnect;
      Button buttonReconnect = ViewBindings.findChildViewById(rootView, id);
      if (buttonReconnect == null) {
        break missingId;
      }

      id = R.id.buttonScanBt;
      Button buttonScanBt = ViewBindings.findChildViewById(rootView, id);
      if (buttonScanBt == null) {
        break missingId;
      }

      id = R.id.buttonScanQr;
      Button buttonScanQr = ViewBindings.findChildViewById(rootView, id);
      if (buttonScanQr == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.recyclerViewScannedReader;
      RecyclerView recyclerViewScannedReader = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewScannedReader == null) {
        break missingId;
      }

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

      id = R.id.textViewRfidAddonConnectionStatus;
      TextView textViewRfidAddonConnectionStatus = ViewBindings.findChildViewById(rootView, id);
      if (textViewRfidAddonConnectionStatus == null) {
        break missingId;
      }

      id = R.id.textViewRfidAddonVersion;
      TextView textViewRfidAddonVersion = ViewBindings.findChildViewById(rootView, id);
      if (textViewRfidAddonVersion == null) {
        break missingId;
      }

      id = R.id.textViewRfidReaderBatteryLabel;
      TextView textViewRfidReaderBatteryLabel = ViewBindings.findChildViewById(rootView, id);
      if (textViewRfidReaderBatteryLabel == null) {
        break missingId;
      }

      id = R.id.textViewRfidReaderBatteryValue;
      TextView textViewRfidReaderBatteryValue = ViewBindings.findChildViewById(rootView, id);
      if (textViewRfidReaderBatteryValue == null) {
        break missingId;
      }

      id = R.id.textViewRfidReaderLabel;
      TextView textViewRfidReaderLabel = ViewBindings.findChildViewById(rootView, id);
      if (textViewRfidReaderLabel == null) {
        break missingId;
      }

      id = R.id.textViewRfidReaderMacAddressLabel;
      TextView textViewRfidReaderMacAddressLabel = ViewBindings.findChildViewById(rootView, id);
      if (textViewRfidReaderMacAddressLabel == null) {
        break missingId;
      }

      id = R.id.textViewRfidReaderMacAddressValue;
      TextView textViewRfidReaderMacAddressValue = ViewBindings.findChildViewById(rootView, id);
      if (textViewRfidReaderMacAddressValue == null) {
        break missingId;
      }

      id = R.id.textViewRfidReaderStatus;
      TextView textViewRfidReaderStatus = ViewBindings.findChildViewById(rootView, id);
      if (textViewRfidReaderStatus == null) {
        break missingId;
      }

      // The root is cast rather than searched for, so bind needs a LinearLayout root; any other
      // view type ends in a ClassCastException here.
      LinearLayout voicePanelDialog = (LinearLayout) rootView;

      id = R.id.voicePanelDialogTitle;
      AppCompatTextView voicePanelDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (voicePanelDialogTitle == null) {
        break missingId;
      }

      // Reached only when all nineteen lookups have found their views; the same cast root is
      // passed as both rootView and voicePanelDialog.
      return new RfidConnectionStatusDialogBinding((LinearLayout) rootView, buttonClose,
          buttonDisconnect, buttonReconnect, buttonScanBt, buttonScanQr, divider, progressBar,
          recyclerViewScannedReader, textViewBtName, textViewMacAddress,
          textViewRfidAddonConnectionStatus, textViewRfidAddonVersion,
          textViewRfidReaderBatteryLabel, textViewRfidReaderBatteryValue, textViewRfidReaderLabel,
          textViewRfidReaderMacAddressLabel, textViewRfidReaderMacAddressValue,
          textViewRfidReaderStatus, voicePanelDialog, voicePanelDialogTitle);
    }
    // Only reached after a break: getResourceName turns the stored id into its full resource name,
    // of the form package:id/name, so the message shows which view the layout lacks, for example
    // one ending in id/progressBar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
