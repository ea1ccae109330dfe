package com.evdazo.util;

import android.content.Intent;

import androidx.activity.result.ActivityResult;

/**
 * An Activity that starts another activity for the caller and blocks until its result is back
 * (the browser flows of OpenID).
 */
public interface ExternalActivityStarter {
	ActivityResult startActivityAndWaitForResult(Intent intent);
}
