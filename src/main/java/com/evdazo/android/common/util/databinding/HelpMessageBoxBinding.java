package com.evdazo.android.common.util.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdazo.android.common.util.R;

/**
 * The view used for showing help information to the user of the app.
 */
public final class HelpMessageBoxBinding implements ViewBinding {
	/**
	 * The root from the inflated view.
	 */
	@NonNull
    private final LinearLayout rootView;

	/**
     * The body of the message displayed in the view.
     */
    @NonNull
    public final TextView body;

    /**
     * The container for the buttons of the view.
     */
    @NonNull
    public final LinearLayout buttons;

    /**
     * The image displayed for the view.
     */
    @NonNull
    public final ImageView image;

    /**
     * The title displayed in the view.
     */
    @NonNull
    public final TextView title;

	/**
	 * Constructor for an instance of this class bound to the visuals within.
	 * @param rootView The root from the view previously inflated.
	 * @param body The body of the message for the user.
	 * @param buttons The button selections for the user.
	 * @param image The image for the view.
	 * @param title The title for the message displayed within the view.
	 */
    private HelpMessageBoxBinding(@NonNull LinearLayout rootView, @NonNull TextView body,
        @NonNull LinearLayout buttons, @NonNull ImageView image, @NonNull TextView title) {
        // Every field is final and non-null once construction finishes, since bind() only reaches
        // here after all four lookups succeed.
        this.rootView = rootView;
        this.body = body;
        this.buttons = buttons;
        this.image = image;
        this.title = title;
    }

	/**
	 * Gets the root from the view previously inflated.
	 * @return The root from the view previously inflated.
	 */
	@Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

	/**
	 * Inflates the view with no parent root.
	 * @param inflater The method for inflating this view, must not be null.
	 * @return The inflated view.
	 */
	@NonNull
    public static HelpMessageBoxBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and without attaching, so the caller owns where the returned
        // root is placed.
        return inflate(inflater, null, false);
    }

    /**
     * The method used to inflate the view that this class binds.
     * @param inflater The method of inflation.
     * @param parent The parent of this view being inflated.
     * @param attachToParent Indicator of if the view should be part of the parent or not.
     * @return An instance of this class bound to the inflated layout with the parent supplied.
     */
    @NonNull
    public static HelpMessageBoxBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
        // False here always makes inflate return the root of help_message_box rather than the
        // parent container.
        View root = inflater.inflate(R.layout.help_message_box, parent, false);
        if (attachToParent) {
          // A null parent combined with attachToParent set to true throws at this call.
          parent.addView(root);
        }
        return bind(root);
    }

    /**
     * A method used to bind the visual components of this class to the inflated view.
     * @param rootView The results of initially creating the view.
     * @return An instance of this class bound to the inflated layout.
     */
    @NonNull
    public static HelpMessageBoxBinding bind(@NonNull View rootView) {
        // Breaks out with the ID of the first missing view.
        int id;
        // Each lookup sets id before searching, so a break reports exactly the view that was
        // missing.
        missingId: {
            id = R.id.body;
            TextView body = ViewBindings.findChildViewById(rootView, id);
            if (body == null) {
                break missingId;
            }

            id = R.id.buttons;
            LinearLayout buttons = ViewBindings.findChildViewById(rootView, id);
            if (buttons == null) {
                break missingId;
            }

            id = R.id.image;
            ImageView image = ViewBindings.findChildViewById(rootView, id);
            if (image == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            // The cast assumes the layout root is a LinearLayout; a different root type throws
            // ClassCastException.
            return new HelpMessageBoxBinding((LinearLayout) rootView, body, buttons, image, title);
        }
        // Only the first absent view, in the order body, buttons, image, title, is named in the
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
