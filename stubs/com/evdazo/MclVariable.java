// Stand-in for the native engine's output parameter of an instruction: a script variable.
package com.evdazo;

public class MclVariable {

    private final String name;

    MclVariable(String name) {
        this.name = name;
    }

    public void Set(String value) {
        MclEnvironment.setVariable(name, value);
    }

    public void Set() {
        MclEnvironment.setVariable(name, "");
    }

    public void Set(boolean value) {
        MclEnvironment.setVariable(name, value ? "Y" : "N");
    }

    public void Set(long value) {
        MclEnvironment.setVariable(name, Long.toString(value));
    }

    public void Set(int value) {
        MclEnvironment.setVariable(name, Integer.toString(value));
    }

    public void Set(MclRawData value) {
        MclEnvironment.setVariable(name, value == null ? new byte[0] : value.Get());
    }
}
