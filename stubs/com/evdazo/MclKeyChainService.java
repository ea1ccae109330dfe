// Stand-in for the native engine's key chain: stored credentials by type (e.g. "HTTP") and key.
package com.evdazo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MclKeyChainService {

    private final Map<String, String> keys = new ConcurrentHashMap<>();

    void clear() {
        keys.clear();
    }

    public boolean DeleteKey(String type, String key) {
        return keys.remove(type + "|" + key) != null;
    }

    public void SetKey(String type, String key, String value) {
        keys.put(type + "|" + key, value);
    }

    public String GetKey(String type, String key) {
        return keys.get(type + "|" + key);
    }
}
