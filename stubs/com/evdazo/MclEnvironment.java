// Stand-in for the native engine's per-instruction interpreter context: the error an instruction
// sets, the system variables, the PIN (instruction) timeout and abort, labels, and the script
// variables, which this stand-in keeps for the whole engine.
package com.evdazo;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MclEnvironment {

    private static final Map<String, Object> variables = new ConcurrentHashMap<>();

    private long errorCode;
    private String errorMessage;
    private long pinTimeout;
    private boolean pinTimedOut;
    private IMclAbortable abortable;
    private final Map<Long, String> systemVariables = new HashMap<>();

    public MclEnvironment() {
    }

    public MclEnvironment(long pinTimeoutMs) {
        this.pinTimeout = pinTimeoutMs;
    }

    static void setVariable(String name, Object value) {
        variables.put(name, value);
    }

    static void clearVariables() {
        variables.clear();
    }

    public synchronized void SetError(long code, String message) {
        errorCode = code;
        errorMessage = message;
    }

    public synchronized void SetSystemVariableValue(long index, String value) {
        systemVariables.put(index, value);
    }

    public long GetPINTimeout() {
        return pinTimeout;
    }

    public synchronized void OnPINTimeout() {
        pinTimedOut = true;
    }

    public synchronized void StartPIN(IMclAbortable task) {
        abortable = task;
    }

    public synchronized void StopPIN(IMclAbortable task) {
        if (abortable == task) {
            abortable = null;
        }
    }

    public MclCall GetInterpreterCall(String label) {
        return label == null || label.isEmpty() ? null : new MclCall(label);
    }

    /** The value of a script variable, or null when the script has none of that name. */
    public String GetVariableValue(String name) {
        Object value = variables.get(name);
        if (value instanceof byte[]) {
            return new String((byte[]) value, StandardCharsets.ISO_8859_1);
        }
        return (String) value;
    }

    // ---- The host's part ----

    /** Sets a script variable as a script assignment does. */
    public static void SetVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public static byte[] GetVariableBytes(String name) {
        Object value = variables.get(name);
        return value instanceof byte[] ? (byte[]) value : value == null ? null : ((String) value).getBytes(StandardCharsets.UTF_8);
    }

    public synchronized long GetErrorCode() {
        return errorCode;
    }

    public synchronized String GetErrorMessage() {
        return errorMessage;
    }

    public synchronized String GetSystemVariableValue(long index) {
        return systemVariables.get(index);
    }

    public synchronized boolean IsPINTimedOut() {
        return pinTimedOut;
    }

    /** Aborts the running instruction as the user's abort key does; false when none is abortable. */
    public boolean Abort() {
        IMclAbortable task;
        synchronized (this) {
            task = abortable;
        }
        return task != null && task.Abort();
    }
}
