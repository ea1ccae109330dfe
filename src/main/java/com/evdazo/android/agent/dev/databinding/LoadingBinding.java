/*
 * Binds the loading layout to typed fields for its RelativeLayout root and seven children: an
 * error TextView, exit, relocate and retry Buttons, an ImageView, a ProgressBar and a second
 * TextView. A binding comes either from inflate, which inflates the layout and optionally adds it
 * to a parent, or from bind on an existing tree. bind looks the children up in a fixed order and
 * stops at the first missing one, so the exception names only that id even if later ones are also
 * absent.
 */
package com.evdazo.android.agent.dev.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdazo.android.agent.dev.R;

public final class LoadingBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView errorTextView;

  @NonNull
  public final Button exitbutton;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final Button relocate;

  @NonNull
  public final Button retry;

  @NonNull
  public final TextView textView;

  private LoadingBinding(@NonNull RelativeLayout rootView, @NonNull TextView errorTextView,
      @NonNull Button exitbutton, @NonNull ImageView imageView, @NonNull ProgressBar progressBar,
      @NonNull Button relocate, @NonNull Button retry, @NonNull TextView textView) {
    this.rootView = rootView;
    this.errorTextView = errorTextView;
    this.exitbutton = exitbutton;
    this.imageView = imageView;
    this.progressBar = progressBar;
    this.relocate = relocate;
    this.retry = retry;
    this.textView = textView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoadingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching the view itself. parent still provides
    // layout params, and addView below requires it to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.loading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoadingBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.errorTextView;
      // findChildViewById searches the root's children for the id and returns null when none
      // matches. That null sends control to the error path.
      TextView errorTextView = ViewBindings.findChildViewById(rootView, id);
      if (errorTextView == null) {
        break missingId;
      }

      id = R.id.exitbutton;
      Button exitbutton = ViewBindings.findChildViewById(rootView, id);
      if (exitbutton == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.relocate;
      Button relocate = ViewBindings.findChildViewById(rootView, id);
      if (relocate == null) {
        break missingId;
      }

      id = R.id.retry;
      Button retry = ViewBindings.findChildViewById(rootView, id);
      if (retry == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      // All seven lookups succeeded; the root must be a RelativeLayout or the cast throws.
      return new LoadingBinding((RelativeLayout) rootView, errorTextView, exitbutton, imageView,
          progressBar, relocate, retry, textView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
