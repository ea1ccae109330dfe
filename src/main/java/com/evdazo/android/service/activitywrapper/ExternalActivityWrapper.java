package com.evdazo.android.service.activitywrapper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.evdazo.android.common.util.FileUtils;

/**
 * A transparent activity that starts an external activity (such as the system installer) for a
 * waiting thread and hands it the result: 1 when the external activity reported success.
 */
public class ExternalActivityWrapper extends Activity {

	private static final String EXTRA_TARGET = "target";
	private static final int REQUEST_CODE = 4711;
	private static final Object MONITOR = new Object();
	/**
	 * Guarded by MONITOR. Null means the external activity has not finished yet.
	 */
	private static Integer result;

	/**
	 * Starts the action on data (a package name for ACTION_DELETE, else a file) and blocks until the
	 * external activity finishes; must not be called on the main thread.
	 *
	 * @return 1 on success, 0 otherwise.
	 */
	public static int startExternalActivityAndWait(Context context, String data, String action, String mimeType, Bundle extras, boolean returnResult) {
		final Intent target = new Intent(action);
		if (Intent.ACTION_DELETE.equals(action)) {
			target.setData(Uri.fromParts("package", data, null));
		} else {
			target.setDataAndType(FileUtils.getSharableUri(data), mimeType);
			target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		if (extras != null) {
			target.putExtras(extras);
		}
		target.putExtra(Intent.EXTRA_RETURN_RESULT, returnResult);

		synchronized (MONITOR) {
			// Cleared under the lock before the wrapper is started, so a value left by an earlier
			// call cannot end this wait.
			result = null;
			context.startActivity(new Intent(context, ExternalActivityWrapper.class)
					.putExtra(EXTRA_TARGET, target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			// Loops because wait() can return without a notify. An interrupt restores the flag and
			// reports failure (0).
			while (result == null) {
				try {
					MONITOR.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return 0;
				}
			}
			return result;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on the first creation. After a recreation the target is already running, and its
		// result still arrives in onActivityResult.
		if (savedInstanceState == null) {
			try {
				startActivityForResult((Intent) getIntent().getParcelableExtra(EXTRA_TARGET), REQUEST_CODE);
			} catch (ActivityNotFoundException e) {
				Log.e("MclDroidJava", "No activity for " + getIntent().getParcelableExtra(EXTRA_TARGET), e);
				finishWith(0);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every other result code counts as failure, including RESULT_CANCELED when the user backs
		// out.
		finishWith(resultCode == RESULT_OK ? 1 : 0);
	}

	private void finishWith(int value) {
		synchronized (MONITOR) {
			result = value;
			MONITOR.notifyAll();
		}
		finish();
	}
}
