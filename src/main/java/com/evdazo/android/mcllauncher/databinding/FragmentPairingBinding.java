/*
 * Gives the pairing screen typed, final references to the fifteen required views of the
 * fragment_pairing layout, among them two EditText fields and three buttons. The inflate methods
 * create the layout and pass its root to bind. bind finds each view by ID in a fixed order and
 * builds the binding only when all are present. A missing view makes bind throw with the resource
 * name of the first absent ID, so fields on a built instance are never null.
 */
package com.evdazo.android.mcllauncher.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdazo.android.mcllauncher.R;

public final class FragmentPairingBinding implements ViewBinding {
  /**
   * Root of the tree. Unlike the other fields, it is not looked up; it is the view given to bind,
   * cast to RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final EditText accountCode;

  @NonNull
  public final EditText accountDomain;

  @NonNull
  public final LinearLayout accountDomainContainer;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final TextView errorMessage;

  @NonNull
  public final TextView hideAdvancedLink;

  @NonNull
  public final TextView infoText;

  @NonNull
  public final Button manualPairing;

  @NonNull
  public final Button menubutton;

  @NonNull
  public final RelativeLayout pairingUi;

  @NonNull
  public final TextView pinCodeText;

  @NonNull
  public final TextView remaingTime;

  @NonNull
  public final TextView showAdvancedLink;

  @NonNull
  public final TextView title;

  @NonNull
  public final RelativeLayout titleBar;

  /**
   * Private: bind is the only caller, and it has already null-checked every view.
   */
  private FragmentPairingBinding(@NonNull RelativeLayout rootView,
      @NonNull EditText accountCode, @NonNull EditText accountDomain,
      @NonNull LinearLayout accountDomainContainer, @NonNull Button cancelButton,
      @NonNull TextView errorMessage, @NonNull TextView hideAdvancedLink,
      @NonNull TextView infoText, @NonNull Button manualPairing, @NonNull Button menubutton,
      @NonNull RelativeLayout pairingUi, @NonNull TextView pinCodeText,
      @NonNull TextView remaingTime, @NonNull TextView showAdvancedLink, @NonNull TextView title,
      @NonNull RelativeLayout titleBar) {
    this.rootView = rootView;
    this.accountCode = accountCode;
    this.accountDomain = accountDomain;
    this.accountDomainContainer = accountDomainContainer;
    this.cancelButton = cancelButton;
    this.errorMessage = errorMessage;
    this.hideAdvancedLink = hideAdvancedLink;
    this.infoText = infoText;
    this.manualPairing = manualPairing;
    this.menubutton = menubutton;
    this.pairingUi = pairingUi;
    this.pinCodeText = pinCodeText;
    this.remaingTime = remaingTime;
    this.showAdvancedLink = showAdvancedLink;
    this.title = title;
    this.titleBar = titleBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPairingBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflating with no parent and no attaching, so the root carries no
    // parent-supplied layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPairingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToParent false so the root view is returned for bind. A non-null
    // parent still shapes its layout params.
    View root = inflater.inflate(R.layout.fragment_pairing, parent, false);
    // Attaching is done here by hand and needs a non-null parent, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPairingBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID in id before searching. A null result breaks out of this block,
    // and id then names exactly the view that was not found.
    missingId: {
      id = R.id.account_code;
      // findChildViewById searches below rootView and returns null when the ID is absent. A view
      // of another class throws ClassCastException rather than being reported as missing.
      EditText accountCode = ViewBindings.findChildViewById(rootView, id);
      if (accountCode == null) {
        break missingId;
      }

      id = R.id.account_domain;
      EditText accountDomain = ViewBindings.findChildViewById(rootView, id);
      if (accountDomain == null) {
        break missingId;
      }

      id = R.id.account_domain_container;
      LinearLayout accountDomainContainer = ViewBindings.findChildViewById(rootView, id);
      if (accountDomainContainer == null) {
        break missingId;
      }

      id = R.id.cancelButton;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.errorMessage;
      TextView errorMessage = ViewBindings.findChildViewById(rootView, id);
      if (errorMessage == null) {
        break missingId;
      }

      id = R.id.hide_advanced_link;
      TextView hideAdvancedLink = ViewBindings.findChildViewById(rootView, id);
      if (hideAdvancedLink == null) {
        break missingId;
      }

      id = R.id.infoText;
      TextView infoText = ViewBindings.findChildViewById(rootView, id);
      if (infoText == null) {
        break missingId;
      }

      id = R.id.manualPairing;
      Button manualPairing = ViewBindings.findChildViewById(rootView, id);
      if (manualPairing == null) {
        break missingId;
      }

      id = R.id.menubutton;
      Button menubutton = ViewBindings.findChildViewById(rootView, id);
      if (menubutton == null) {
        break missingId;
      }

      id = R.id.pairingUi;
      RelativeLayout pairingUi = ViewBindings.findChildViewById(rootView, id);
      if (pairingUi == null) {
        break missingId;
      }

      id = R.id.pinCodeText;
      TextView pinCodeText = ViewBindings.findChildViewById(rootView, id);
      if (pinCodeText == null) {
        break missingId;
      }

      id = R.id.remaingTime;
      TextView remaingTime = ViewBindings.findChildViewById(rootView, id);
      if (remaingTime == null) {
        break missingId;
      }

      id = R.id.show_advanced_link;
      TextView showAdvancedLink = ViewBindings.findChildViewById(rootView, id);
      if (showAdvancedLink == null) {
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

      // The root is cast only after all fifteen lookups succeed. A root that is not a
      // RelativeLayout therefore fails here with ClassCastException, not at the start.
      return new FragmentPairingBinding((RelativeLayout) rootView, accountCode, accountDomain,
          accountDomainContainer, cancelButton, errorMessage, hideAdvancedLink, infoText,
          manualPairing, menubutton, pairingUi, pinCodeText, remaingTime, showAdvancedLink, title,
          titleBar);
    }
    // Example: if remaingTime is absent, the lookups before it succeed, id is R.id.remaingTime,
    // and the message ends with id/remaingTime.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
