package com.evdazo.android.common.util.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdazo.android.common.util.R;

/**
 * A view binding class for Mobility Platform Information.
 */
public final class FragmentMobilityPlatformInfoBinding implements ViewBinding {
	/**
	 * The root object in the view bound to.
	 */
	@NonNull
    private final ConstraintLayout rootView;

	/**
	 * The account label for the view.
	 */
	@NonNull
    public final TextView accountLabel;

	/**
	 * The account value for the view.
	 */
	@NonNull
    public final TextView accountValue;

	/**
	 * The icon image for the last contact time.
	 */
	@NonNull
    public final ImageView iconLastContact;

	/**
	 * The last contact date.
	 */
	@NonNull
    public final TextView lastContactDate;

	/**
	 * The elapsed last contact time visual.
	 */
	@NonNull
    public final TextView lastContactElapsedTime;

	/**
	 * The last contact label for the view.
	 */
	@NonNull
    public final TextView lastContactLabel;

	/**
	 * The visual for last contact time.
	 */
	@NonNull
    public final TextView lastContactTime;

	/**
	 * The Mobility Platform label for the view.
	 */
	@NonNull
    public final TextView mobilityPlatformLabel;

	/**
	 * The visual for the Mobility Platform message.
	 */
	@NonNull
    public final TextView mpMessage;

	/**
	 * Constructor for an instance just of this class.
	 * @param rootView The root from the inflated view.
	 * @param accountLabel The account label for the view.
	 * @param accountValue The account value for the view.
	 * @param iconLastContact The icon for last contact time.
	 * @param lastContactDate The last contact date.
	 * @param lastContactElapsedTime The elapsed time since last contact time.
	 * @param lastContactLabel The last contact label for the view.
	 * @param lastContactTime The last contact time for the view.
	 * @param mobilityPlatformLabel The Mobility Platform label for the view.
	 * @param mpMessage The Mobility Platform message for the view.
	 */
    private FragmentMobilityPlatformInfoBinding(@NonNull ConstraintLayout rootView,
        @NonNull TextView accountLabel, @NonNull TextView accountValue,
        @NonNull ImageView iconLastContact, @NonNull TextView lastContactDate,
        @NonNull TextView lastContactElapsedTime, @NonNull TextView lastContactLabel,
        @NonNull TextView lastContactTime, @NonNull TextView mobilityPlatformLabel,
        @NonNull TextView mpMessage) {
        // Each field refers to a view inside the tree that rootView roots; the binding keeps no
        // separate copy of the views.
        this.rootView = rootView;
        this.accountLabel = accountLabel;
        this.accountValue = accountValue;
        this.iconLastContact = iconLastContact;
        this.lastContactDate = lastContactDate;
        this.lastContactElapsedTime = lastContactElapsedTime;
        this.lastContactLabel = lastContactLabel;
        this.lastContactTime = lastContactTime;
        this.mobilityPlatformLabel = mobilityPlatformLabel;
        this.mpMessage = mpMessage;
    }

	/**
	 * Gets the root from the view that was inflated.
	 * @return The root from the view that was inflated.
	 */
	@Override
    @NonNull
    public ConstraintLayout getRoot() {
        // This is the same view object that bind() received, cast to ConstraintLayout, so callers
        // can hand it straight to setContentView or return it from onCreateView.
        return rootView;
    }

	/**
	 * Inflates a view with no parent root.
	 * @param inflater The method for inflation.
	 * @return The inflated view.
	 */
	@NonNull
    public static FragmentMobilityPlatformInfoBinding inflate(
        @NonNull LayoutInflater inflater) {
        // With a null parent the inflater has no container from which to resolve the root's layout
        // parameters, so layout attributes on the root may be ignored until the caller attaches
        // the view itself.
        return inflate(inflater, null, false);
    }

	/**
	 * Inflates a view with a parent.
	 * @param inflater The inflation method.
	 * @param parent The parent that this view should be a part of.
	 * @param attachToParent Indicator of if this view should attach to the parent or not.
	 * @return The inflated view.
	 */
	@NonNull
    public static FragmentMobilityPlatformInfoBinding inflate(
        @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflation always passes false for attaching so the inflater returns the layout root
        // rather than the parent; attaching is then done by hand below.
        View root = inflater.inflate(R.layout.fragment_mobility_platform_info, parent, false);
        if (attachToParent) {
          // Passing true with a null parent throws a NullPointerException here, because nothing
          // checks parent before the call.
          parent.addView(root);
        }
        // A layout that lacks any expected child makes bind() throw, so a failed lookup never
        // leaves a partly built binding.
        return bind(root);
    }

	/**
	 * Binds a previously created view to a new instance of this class with all the parts set up.
	 * @param rootView The root from the view previously bound.
	 * @return A new instance of this class with its views bound to the previous instance.
	 */
	@NonNull
    public static FragmentMobilityPlatformInfoBinding bind(@NonNull View rootView) {
        // Breaks out with the ID of the first missing view.
        int id;
        // The labeled block lets each failed lookup leave with id still holding the resource that
        // was not found, so one error path serves all nine views.
        missingId: {
            id = R.id.accountLabel;
            TextView accountLabel = ViewBindings.findChildViewById(rootView, id);
            if (accountLabel == null) {
                break missingId;
            }

            id = R.id.accountValue;
            TextView accountValue = ViewBindings.findChildViewById(rootView, id);
            if (accountValue == null) {
                break missingId;
            }

            id = R.id.iconLastContact;
            ImageView iconLastContact = ViewBindings.findChildViewById(rootView, id);
            if (iconLastContact == null) {
                break missingId;
            }

            id = R.id.lastContactDate;
            TextView lastContactDate = ViewBindings.findChildViewById(rootView, id);
            if (lastContactDate == null) {
                break missingId;
            }

            id = R.id.lastContactElapsedTime;
            TextView lastContactElapsedTime = ViewBindings.findChildViewById(rootView, id);
            if (lastContactElapsedTime == null) {
                break missingId;
            }

            id = R.id.lastContactLabel;
            TextView lastContactLabel = ViewBindings.findChildViewById(rootView, id);
            if (lastContactLabel == null) {
                break missingId;
            }

            id = R.id.lastContactTime;
            TextView lastContactTime = ViewBindings.findChildViewById(rootView, id);
            if (lastContactTime == null) {
                break missingId;
            }

            id = R.id.mobilityPlatformLabel;
            TextView mobilityPlatformLabel = ViewBindings.findChildViewById(rootView, id);
            if (mobilityPlatformLabel == null) {
                break missingId;
            }

            id = R.id.mpMessage;
            TextView mpMessage = ViewBindings.findChildViewById(rootView, id);
            if (mpMessage == null) {
                break missingId;
            }

            // The cast requires the layout root to be a ConstraintLayout; any other root type
            // throws ClassCastException even when every child is found.
            return new FragmentMobilityPlatformInfoBinding((ConstraintLayout) rootView, accountLabel,
                accountValue, iconLastContact, lastContactDate, lastContactElapsedTime,
                lastContactLabel, lastContactTime, mobilityPlatformLabel, mpMessage);
        }
        // Only the first missing ID is reported, in the order of the lookups above, even if
        // several views are absent.
        String missingId = rootView.getResources().getResourceName(id);
        // The failure is thrown as a NullPointerException, so callers that catch by type need to
        // catch that class.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
