/*
 * Keeps one account's login state in a private SharedPreferences store. The three keys hold the
 * saved state string, the login time in epoch milliseconds and the configuration hash. Writes lock
 * on this instance and are handed to apply(), which commits them in the background. saveLoginState
 * writes all three keys in one editor, so they change together. clearLoginState removes every key.
 * After that, getLoginTime returns 0 and the other getters return null.
 */
package com.evdazo.android.comm.openid;

import android.content.Context;
import android.content.SharedPreferences;

public class AuthStateManager {

    private static final String STORE_NAME = ".authstate";

    private static final String KEY_LOGIN_TIME = "login_time";
    private static final String KEY_STATE = "state";
    private static final String KEY_CONFIG_HASH = "config_hash";

    private final SharedPreferences mPrefs;

    public AuthStateManager(final Context context, final String accountId) {
        // Each accountId gets its own file, for example "abc.authstate", so accounts never share
        // keys.
        mPrefs = context.getSharedPreferences(accountId + STORE_NAME, Context.MODE_PRIVATE);
    }

    String getState() {
        return mPrefs.getString(KEY_STATE, null);
    }

    public long getLoginTime() {
        return mPrefs.getLong(KEY_LOGIN_TIME, 0L);
    }

    public String getConfigHash() {
        return mPrefs.getString(KEY_CONFIG_HASH, null);
    }

    public void saveState(String state) {
        synchronized (this) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString(KEY_STATE, state);
            editor.apply();
        }
    }

    public void saveLoginState(String state, String hash) {
        synchronized (this) {
            SharedPreferences.Editor editor = mPrefs.edit();

            // The time is taken when the state is saved, not when the login actually happened.
            editor.putLong(KEY_LOGIN_TIME, System.currentTimeMillis());
            editor.putString(KEY_STATE, state);
            editor.putString(KEY_CONFIG_HASH, hash);

            editor.apply();
        }
    }

    public void clearLoginState() {
        synchronized (this) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.clear();
            editor.apply();
        }
    }
}
