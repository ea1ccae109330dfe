package com.evdazo.android.common.util.mst;

import com.evdazo.MclEngineProxy;
import com.evdazo.MclVariant;
import com.evdazo.android.MclAndroidApplication;

/**
 * Exposes the mobility-platform values to the engine as the named variables MST_EMP_LAST_CONTACT
 * and MST_EMP_MESSAGE.
 */
public class MstNamedVariableProvider {

	private static final MstNamedVariableProvider INSTANCE = new MstNamedVariableProvider();

	public static MstNamedVariableProvider getInstance() {
		return INSTANCE;
	}

	public void performRegistration() {
		// Null setters make both variables read-only for scripts.
		MclEngineProxy.RegisterNamedVariable("MST_EMP_LAST_CONTACT", this, "getMstEmpLastContact", null);
		MclEngineProxy.RegisterNamedVariable("MST_EMP_MESSAGE", this, "getMstEmpMessage", null);
	}

	public boolean getMstEmpLastContact(MclVariant v) {
		return get("MST_EMP_LAST_CONTACT", v);
	}

	public boolean getMstEmpMessage(MclVariant v) {
		return get("MST_EMP_MESSAGE", v);
	}

	private boolean get(String name, MclVariant v) {
		// Read from the provider on every access, not cached.
		String value = MstUtils.getMstVariableFromContentProvider(MclAndroidApplication.getAppContext(), name);
		// A missing value returns false and leaves v unset.
		return value != null && v.Set(value);
	}
}
