/*
 * Callback contract for being told when something resumes and pauses.
 */
package com.evdazo.listener;

public interface ActivityLifecycleListener {
    void onResume();
    void onPause();
}
