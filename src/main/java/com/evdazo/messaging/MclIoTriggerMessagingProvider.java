package com.evdazo.messaging;

import android.util.Log;

import com.evdazo.IMclIoTriggerListener;
import com.evdazo.IMclIoTriggerProvider;

/**
 * IO trigger provider of the messaging topics (EMPMSG:&lt;topic&gt;). The topic listeners are not
 * available in this build yet: a script that listens to a topic gets no listener.
 */
public class MclIoTriggerMessagingProvider implements IMclIoTriggerProvider {

	private static final String PREFIX = "EMPMSG";

	public String GetPrefix() {
		return PREFIX;
	}

	@Override
	public boolean Setup(long id, String name, String config) {
		return true;
	}

	@Override
	public void OnInterpreterDetach(long id) {
	}

	@Override
	public boolean StartListener(String setting, IMclIoTriggerListener listener) {
		Log.w("MclDroidJava", PREFIX + ":" + setting + " is not available in this build");
		return false;
	}

	@Override
	public boolean StopListener(IMclIoTriggerListener listener) {
		return false;
	}
}
