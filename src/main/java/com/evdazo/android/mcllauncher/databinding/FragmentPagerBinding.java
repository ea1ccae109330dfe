/*
 * Binds the four required child views of the fragment_pager layout to final fields, so a fragment
 * can use them directly. inflate builds the layout and hands its root to bind. bind looks up each
 * child in a fixed order and throws, naming the first one it cannot find; otherwise it returns a
 * binding whose fields are never null.
 */
package com.evdazo.android.mcllauncher.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.evdazo.android.mcllauncher.R;
import com.evdazo.android.mcllauncher.pairing.DotsLayout;
import com.evdazo.gui.MclToolBar1;

public final class FragmentPagerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final DotsLayout dotslayout;

  @NonNull
  public final RelativeLayout modal;

  @NonNull
  public final ViewPager pager;

  @NonNull
  public final MclToolBar1 toolbar;

  private FragmentPagerBinding(@NonNull RelativeLayout rootView, @NonNull DotsLayout dotslayout,
      @NonNull RelativeLayout modal, @NonNull ViewPager pager, @NonNull MclToolBar1 toolbar) {
    this.rootView = rootView;
    this.dotslayout = dotslayout;
    this.modal = modal;
    this.pager = pager;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPagerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the root has no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false so the root itself is returned for bind. When attaching is asked for, addView
    // below does it, and that needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_pager, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPagerBinding bind(@NonNull View rootView) {
    int id;
    // On the first null lookup, control leaves this block with id still set to that view's ID.
    missingId: {
      id = R.id.dotslayout;
      // Returns null if no view below the root carries the ID. A view of a different class throws
      // ClassCastException here.
      DotsLayout dotslayout = ViewBindings.findChildViewById(rootView, id);
      if (dotslayout == null) {
        break missingId;
      }

      id = R.id.modal;
      RelativeLayout modal = ViewBindings.findChildViewById(rootView, id);
      if (modal == null) {
        break missingId;
      }

      id = R.id.pager;
      ViewPager pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MclToolBar1 toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout only after all four children are found. A root of
      // another type therefore throws ClassCastException here, not earlier.
      return new FragmentPagerBinding((RelativeLayout) rootView, dotslayout, modal, pager, toolbar);
    }
    // Example: if pager is absent, id is R.id.pager and the message ends with its resource name,
    // id/pager.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
