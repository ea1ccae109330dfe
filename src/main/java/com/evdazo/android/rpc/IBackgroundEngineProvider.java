package com.evdazo.android.rpc;

import android.content.Context;

import com.evdazo.android.agent.IBackgroundEngine;
import com.evdazo.intent.Const;

/**
 * Client of the agent's background engine service.
 */
public class IBackgroundEngineProvider {

	private static final ServiceConnector connector = new ServiceConnector(Const.BG_ENGINE_SERVICE_ACTION, Const.MCL_ADMIN_SERVICE_CLASSNAME);

	/**
	 * @return the background engine, or null while it is not connected.
	 */
	public static IBackgroundEngine getIBackgroundEngine(Context context) {
		// No install check here: an absent agent package makes the bind fail, and asInterface of a
		// null binder gives null.
		return IBackgroundEngine.Stub.asInterface(connector.getBinder(context, Const.getAgentPackageName()));
	}
}
