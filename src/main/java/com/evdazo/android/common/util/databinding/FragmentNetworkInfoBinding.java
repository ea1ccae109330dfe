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
 * A view binding for network information.
 */
public final class FragmentNetworkInfoBinding implements ViewBinding {
	/**
	 * The root from the view that was inflated.
	 */
	@NonNull
    private final ConstraintLayout rootView;

	/**
	 * The connection type.
	 */
	@NonNull
    public final TextView connectivityType;

	/**
	 * The IP address for the device.
	 */
	@NonNull
    public final TextView ipAddress;

	/**
	 * The IP address label for the view.
	 */
	@NonNull
    public final TextView ipAddressLabel;

	/**
	 * The network name label for the view.
	 */
	@NonNull
    public final TextView networkNameLabel;

	/**
	 * The network name visual base for the view.
	 */
	@NonNull
    public final TextView networkNameValue;

	/**
	 * The network type label for the view.
	 */
	@NonNull
    public final TextView networkTypeLabel;

	/**
	 * The signal label for the view.
	 */
	@NonNull
    public final TextView signalLabel;

	/**
	 * The signal level in DBM.
	 */
	@NonNull
    public final TextView signalLevelDbm;

	/**
	 * The signal icon visual base for the view.
	 */
	@NonNull
    public final ImageView signalLevelIcon;

	/**
	 * Constructor for a normal instance of this class.
	 * @param rootView The root from the view inflated.
	 * @param connectivityType The connection type.
	 * @param ipAddress The IP address.
	 * @param ipAddressLabel The IP address label.
	 * @param networkNameLabel The network name label.
	 * @param networkNameValue The network name base value.
	 * @param networkTypeLabel The network type label.
	 * @param signalLabel the signal label.
	 * @param signalLevelDbm The signal level in DBM.
	 * @param signalLevelIcon The signal strength icon.
	 */
    private FragmentNetworkInfoBinding(@NonNull ConstraintLayout rootView,
        @NonNull TextView connectivityType, @NonNull TextView ipAddress,
        @NonNull TextView ipAddressLabel, @NonNull TextView networkNameLabel,
        @NonNull TextView networkNameValue, @NonNull TextView networkTypeLabel,
        @NonNull TextView signalLabel, @NonNull TextView signalLevelDbm,
        @NonNull ImageView signalLevelIcon) {
        // Fields are final and assigned only here, so a binding always points at the views found
        // in one bind() call.
        this.rootView = rootView;
        this.connectivityType = connectivityType;
        this.ipAddress = ipAddress;
        this.ipAddressLabel = ipAddressLabel;
        this.networkNameLabel = networkNameLabel;
        this.networkNameValue = networkNameValue;
        this.networkTypeLabel = networkTypeLabel;
        this.signalLabel = signalLabel;
        this.signalLevelDbm = signalLevelDbm;
        this.signalLevelIcon = signalLevelIcon;
    }

	/**
	 * Gets the root from the view that was inflated.
	 * @return The root from the view that was inflated.
	 */
	@Override
    @NonNull
    public ConstraintLayout getRoot() {
        // This returns the ConstraintLayout that bind() cast from its argument, not a new view.
        return rootView;
    }

	/**
	 * Inflates a view without a parent root.
	 * @param inflater The method for inflation of the view.
	 * @return A view with the network information in it.
	 */
	@NonNull
    public static FragmentNetworkInfoBinding inflate(@NonNull LayoutInflater inflater) {
        // The null parent means the layout root's layout parameters come from no container, so the
        // caller sets them when adding the view.
        return inflate(inflater, null, false);
    }

	/**
	 * Inflates a view with a parent root.
	 * @param inflater The method to inflate the view.
	 * @param parent The parent for the view for hierarchy.
	 * @param attachToParent Should this instance of the view be a part of the parent or not.
	 * @return The inflated instance of the view.
	 */
	@NonNull
    public static FragmentNetworkInfoBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
        // The third argument stays false so the inflater returns the inflated root itself;
        // attaching is handled separately by the check that follows.
        View root = inflater.inflate(R.layout.fragment_network_info, parent, false);
        if (attachToParent) {
          // With attachToParent true, parent must not be null, or this call throws.
          parent.addView(root);
        }
        return bind(root);
    }

	/**
	 * Binds a previously created view to a new instance of this class.
	 * @param rootView The root from the initial view created.
	 * @return A new instance of this class with its views bound to the initially created view.
	 */
	@NonNull
    public static FragmentNetworkInfoBinding bind(@NonNull View rootView) {
        // Breaks out with the ID of the first missing view.
        int id;
        // Breaking out of this block keeps id set to the view that could not be found, which the
        // code after the block turns into a message.
        missingId: {
            id = R.id.connectivityType;
            TextView connectivityType = ViewBindings.findChildViewById(rootView, id);
            if (connectivityType == null) {
                break missingId;
            }

            id = R.id.ipAddress;
            TextView ipAddress = ViewBindings.findChildViewById(rootView, id);
            if (ipAddress == null) {
                break missingId;
            }

            id = R.id.ipAddressLabel;
            TextView ipAddressLabel = ViewBindings.findChildViewById(rootView, id);
            if (ipAddressLabel == null) {
                break missingId;
            }

            id = R.id.networkNameLabel;
            TextView networkNameLabel = ViewBindings.findChildViewById(rootView, id);
            if (networkNameLabel == null) {
                break missingId;
            }

            id = R.id.networkNameValue;
            TextView networkNameValue = ViewBindings.findChildViewById(rootView, id);
            if (networkNameValue == null) {
                break missingId;
            }

            id = R.id.networkTypeLabel;
            TextView networkTypeLabel = ViewBindings.findChildViewById(rootView, id);
            if (networkTypeLabel == null) {
                break missingId;
            }

            id = R.id.signalLabel;
            TextView signalLabel = ViewBindings.findChildViewById(rootView, id);
            if (signalLabel == null) {
                break missingId;
            }

            id = R.id.signalLevelDbm;
            TextView signalLevelDbm = ViewBindings.findChildViewById(rootView, id);
            if (signalLevelDbm == null) {
                break missingId;
            }

            id = R.id.signalLevelIcon;
            ImageView signalLevelIcon = ViewBindings.findChildViewById(rootView, id);
            if (signalLevelIcon == null) {
                break missingId;
            }

            // The cast needs the layout root to be a ConstraintLayout; a different root type fails
            // here with ClassCastException.
            return new FragmentNetworkInfoBinding((ConstraintLayout) rootView, connectivityType,
                ipAddress, ipAddressLabel, networkNameLabel, networkNameValue, networkTypeLabel,
                signalLabel, signalLevelDbm, signalLevelIcon);
        }
        // getResourceName gives the full package, type and entry name of the first missing view,
        // which makes the message point at one element of the layout.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
