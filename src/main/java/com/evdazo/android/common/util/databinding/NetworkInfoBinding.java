package com.evdazo.android.common.util.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdazo.android.common.util.R;

/**
 * A class to store and display networking information.
 */
public final class NetworkInfoBinding implements ViewBinding {
	/**
	 * The view construct base for this set of visual element.
	 */
	@NonNull
    private final ConstraintLayout rootView;

	/**
	 * The label used for the connection type string.
	 */
	@NonNull
    public final TextView connectionTypeLabel;

	/**
	 * The visual for the connection type on the device.
	 */
	@NonNull
    public final TextView connectionTypeValue;

	/**
	 * The visual label for the IP address.
	 */
	@NonNull
    public final TextView ipLabel;

	/**
	 * The visual for the IP address.
	 */
	@NonNull
    public final TextView ipValue;

	/**
	 * The label for Wi-Fi SSID or network name.
	 */
	@NonNull
    public final TextView wifiSSIDLabel;

	/**
	 * The visual for the Wi-Fi SSID or network name.
	 */
	@NonNull
    public final TextView wifiSSIDValue;

	/**
	 * Constructor for a base instance of this class.
	 * @param rootView The root from the view inflated.
	 * @param connectionTypeLabel The connection type label.
	 * @param connectionTypeValue The connection type value.
	 * @param ipLabel The IP address label.
	 * @param ipValue The IP address value.
	 * @param wifiSSIDLabel The Wi-Fi SSID label.
	 * @param wifiSSIDValue The Wi-Fi SSID value.
	 */
    private NetworkInfoBinding(@NonNull ConstraintLayout rootView,
        @NonNull TextView connectionTypeLabel, @NonNull TextView connectionTypeValue,
        @NonNull TextView ipLabel, @NonNull TextView ipValue, @NonNull TextView wifiSSIDLabel,
        @NonNull TextView wifiSSIDValue) {
        // Fields are final; bind() is the only caller and passes only non-null views.
        this.rootView = rootView;
        this.connectionTypeLabel = connectionTypeLabel;
        this.connectionTypeValue = connectionTypeValue;
        this.ipLabel = ipLabel;
        this.ipValue = ipValue;
        this.wifiSSIDLabel = wifiSSIDLabel;
        this.wifiSSIDValue = wifiSSIDValue;
    }

	/**
	 * Gets the root construct base that is part of the view inflated.
	 * @return The root construct base that is part of the view inflated.
	 */
	@Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

	/**
	 * Method to inflate a layout.
	 * @param inflater The method performing the work.
	 * @return An instance of this class bound to the inflated view.
	 */
	@NonNull
    public static NetworkInfoBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates detached; the caller must attach the returned root itself.
        return inflate(inflater, null, false);
    }

	/**
	 * Inflates a layout using an inflater, and may attached it to a parent view.
	 * @param inflater The method for inflation.
	 * @param parent The parent the view may or may not be attached to.
	 * @param attachToParent Indicator if the view should be attached to the parent.
	 * @return An instance of this class using the inflated layout.
	 */
	@NonNull
    public static NetworkInfoBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater never attaches the view itself, so the returned root is the network_info
        // root and not the parent.
        View root = inflater.inflate(R.layout.network_info, parent, false);
        if (attachToParent) {
          // The parent is not checked for null before use, so attachToParent set to true requires
          // a parent.
          parent.addView(root);
        }
        return bind(root);
    }

	/**
	 * Binds an inflated view to this class.
	 * @param rootView The inflated view passed in.
	 * @return An instance of this class bound to the inflated view.
	 */
	@NonNull
    public static NetworkInfoBinding bind(@NonNull View rootView) {
        // Breaks out with the ID of the first missing view.
        int id;
        // Each check stores its ID before the lookup, so the code after the block can name
        // whichever of the six views is missing.
        missingId: {
            id = R.id.connectionTypeLabel;
            TextView connectionTypeLabel = ViewBindings.findChildViewById(rootView, id);
            if (connectionTypeLabel == null) {
                break missingId;
            }

            id = R.id.connectionTypeValue;
            TextView connectionTypeValue = ViewBindings.findChildViewById(rootView, id);
            if (connectionTypeValue == null) {
                break missingId;
            }

            id = R.id.ipLabel;
            TextView ipLabel = ViewBindings.findChildViewById(rootView, id);
            if (ipLabel == null) {
                break missingId;
            }

            id = R.id.ipValue;
            TextView ipValue = ViewBindings.findChildViewById(rootView, id);
            if (ipValue == null) {
                break missingId;
            }

            id = R.id.wifiSSIDLabel;
            TextView wifiSSIDLabel = ViewBindings.findChildViewById(rootView, id);
            if (wifiSSIDLabel == null) {
                break missingId;
            }

            id = R.id.wifiSSIDValue;
            TextView wifiSSIDValue = ViewBindings.findChildViewById(rootView, id);
            if (wifiSSIDValue == null) {
                break missingId;
            }

            // The layout root has to be a ConstraintLayout or this cast throws ClassCastException.
            return new NetworkInfoBinding((ConstraintLayout) rootView, connectionTypeLabel,
                connectionTypeValue, ipLabel, ipValue, wifiSSIDLabel, wifiSSIDValue);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
