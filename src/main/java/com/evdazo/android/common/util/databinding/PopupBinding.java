package com.evdazo.android.common.util.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdazo.android.common.util.R;

/**
 * A view binding for the popup layout and its text.
 */
public final class PopupBinding implements ViewBinding {
	/**
	 * The root of the view that has been inflated.
	 */
	@NonNull
    private final LinearLayout rootView;

	/**
	 * The text to be displayed within the view.
	 */
	@NonNull
    public final TextView text;

	/**
	 * The basic constructor for an instance of this class.
	 * @param rootView The view that was inflated via this instance.
	 * @param text The text displayed within the view.
	 */
    private PopupBinding(@NonNull LinearLayout rootView, @NonNull TextView text) {
        // text is final and non-null because bind() only constructs after finding it.
        this.rootView = rootView;
        this.text = text;
    }

	/**
	 * Gets the root view from the inflated view.
	 * @return The root view from the inflated view.
	 */
	@Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

	/**
	 * Inflates the view without a parent.
	 * @param inflater The method used for inflation of the view.
	 * @return An instance of this class with the inflated view.
	 */
	@NonNull
    public static PopupBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and without attaching, so the caller decides where the returned
        // view goes.
        return inflate(inflater, null, false);
    }

	/**
	 * Inflates a view with a given parent.
	 * @param inflater The method of inflation.
	 * @param parent The parent of this view if being added to a hierarchy.
	 * @param attachToParent Indicator if this view is part of the parent.
	 * @return An instance of this class with the view passed in.
	 */
	@NonNull
    public static PopupBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
        boolean attachToParent) {
        // Passing false returns the popup layout root rather than the parent container.
        View root = inflater.inflate(R.layout.popup, parent, false);
        if (attachToParent) {
          // A null parent with attachToParent set to true throws here.
          parent.addView(root);
        }
        return bind(root);
    }

	/**
	 * Binds the text value of the view to within this class.
	 * @param rootView The root from the view that was inflated.
	 * @return A Class bound to the view passed in.
	 */
	@NonNull
    public static PopupBinding bind(@NonNull View rootView) {
        int id;
        // With a single lookup, a break always means R.id.text is the missing view.
        missingId: {
            id = R.id.text;
            TextView text = ViewBindings.findChildViewById(rootView, id);
            if (text == null) {
                break missingId;
            }

            // The layout root must be a LinearLayout or this cast throws ClassCastException.
            return new PopupBinding((LinearLayout) rootView, text);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
