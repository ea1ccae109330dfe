package com.evdazo.android.service;

import android.content.Context;

import com.evdazo.IMclTerminalService;

/**
 * The terminal services handed to the native engine: it gives the engine the application context.
 */
public class MclTerminalService implements IMclTerminalService {

	private final Context context;

	public MclTerminalService(Context context) {
		// Keeps the application context rather than the caller's, so holding it never keeps an
		// Activity alive.
		this.context = context.getApplicationContext();
	}

	public Context getContext() {
		return context;
	}
}
