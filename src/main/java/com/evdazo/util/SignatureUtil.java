package com.evdazo.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

/**
 * Keeps the signatures this app is signed with.
 */
public class SignatureUtil {

	private static Signature[] ownSignatures;

	@SuppressWarnings("deprecation")
	public static void init(Context context) {
		try {
			ownSignatures = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("MclDroidJava", "Cannot read own signatures", e);
		}
	}

}
