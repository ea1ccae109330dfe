/*
 * Copies content from a broadcast intent's data URI into local files, handling two actions. A
 * deploy action writes into the install alias directory under the URI's last path segment, after
 * checking that segment is a plain file name. A settings action writes a fixed system file whose
 * name comes from the URI or the "type" extra. Both resolve the target through
 * MclEngineProxyHelper, read through the ContentResolver and copy with FileUtils, and they only
 * log a failure.
 */
package com.evdazo.android.mcllauncher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.evdazo.MclEngineProxyHelper;
import com.evdazo.android.common.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class DeployReceiver extends BroadcastReceiver {

	public static String TAG = "MCL-DeployService";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.evdazo.DEPLOY_PDK")){
			Uri uri = intent.getData();
			String name = uri.getLastPathSegment();
			// Rejects a null segment, any separator and "." or "..", so "../x" or "a/b" cannot
			// write outside the install directory.
			if (!isPlainFileName(name)) {
				Log.e(TAG, "Fail to deploy file " + uri.toString() + ": invalid file name");
				return;
			}
			String path = MclEngineProxyHelper.resolvePathOrAlias("<INSTALL>/" + name);

			// Try-with-resources closes the stream, and an IOException is only logged, so the
			// sender gets no result either way.
			try (InputStream is = context.getContentResolver().openInputStream(uri)) {
				FileUtils.copyStreamToFile(is, new File(path));
				Log.i(TAG, "File " + uri.toString() + " successfully deployed to " + path);
			} catch (IOException e) {
				Log.e(TAG, "Fail to deploy file " + uri.toString(), e);
			}
		} else if (intent.getAction().equals("com.evdazo.UPDATE_SETTINGS")){
			Uri uri = intent.getData();
			String fname = null;
			String type = uri.getLastPathSegment();
			// The URI's last segment wins when it names a settings file, e.g. "_.CPF" gives "cpf";
			// any other segment falls back to the "type" extra.
			if ("_.dpf".equalsIgnoreCase(type)) {
				type = "dpf";
			} else if ("_.cpf".equalsIgnoreCase(type)) {
				type = "cpf";
			} else {
				type = null;
			}
			if (type == null) {
				type = intent.getStringExtra("type");
			}
			// A type of "cpf" gives "_.cpf", a missing or unknown extra gives "_.dpf", and the
			// extra's case is kept, so "CPF" gives "_.CPF".
			fname = "_." + (("dpf".equalsIgnoreCase(type) || "cpf".equalsIgnoreCase(type)) ? type : "dpf");
			String path = MclEngineProxyHelper.resolvePathOrAlias("<MCL>/system/" + fname);

			try (InputStream is = context.getContentResolver().openInputStream(uri)) {
				FileUtils.copyStreamToFile(is, new File(path));
				Log.i(TAG, "File " + uri.toString() + " successfully deployed to " + path);
			} catch (IOException e) {
				Log.e(TAG, "Fail to deploy file " + uri.toString(), e);
			}
		}
	}

	private static boolean isPlainFileName(String name) {
		if (name == null) {
			return false;
		}
		return name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& !name.equals(".") && !name.equals("..");
	}

}
