// Stand-in for the native engine's list of the keys of a parameter section.
package com.evdazo;

import java.util.List;

public class MclParameterMap {

    private final List<String> keys;

    MclParameterMap(List<String> keys) {
        this.keys = keys;
    }

    public long Count() {
        return keys.size();
    }

    public String GetKeyName(long index) {
        return keys.get((int) index);
    }
}
