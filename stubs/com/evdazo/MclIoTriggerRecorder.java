// Stand-in for the native engine's side of an IO trigger: the listener a script's trigger statement
// hands to a provider. It keeps every event it receives and confirms its delivery, as the engine
// does once the script's handler ran, unless told not to.
package com.evdazo;

import java.util.ArrayList;
import java.util.List;

public class MclIoTriggerRecorder implements IMclIoTriggerListener {

    private final List<String> events = new ArrayList<>();
    private final List<List<String>> parameters = new ArrayList<>();
    private volatile boolean confirm = true;

    @Override
    public boolean OnIoTrigger(String event, MclVariantVectorMutable params, IMclEventCallback callback) {
        List<String> values = new ArrayList<>();
        for (long i = 0; params != null && i < params.Count(); i++) {
            values.add(params.Get(i).GetAsIMclString());
        }
        synchronized (this) {
            events.add(event);
            parameters.add(values);
            notifyAll();
        }
        if (callback != null && confirm) {
            callback.OnEventDone(true);
        }
        return true;
    }

    @Override
    public boolean areSame(IMclIoTriggerListener other) {
        return other == this;
    }

    public void SetConfirm(boolean value) {
        confirm = value;
    }

    public synchronized List<String> GetEvents() {
        return new ArrayList<>(events);
    }

    public synchronized List<String> GetParameters(int eventIndex) {
        return parameters.get(eventIndex);
    }

    /** Waits until at least count events came in, or the time is up. */
    public synchronized boolean AwaitEvents(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (events.size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return events.size() >= count;
    }
}
