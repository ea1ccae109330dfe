// Stand-in for the native engine's script variable written asynchronously by a reader thread.
package com.evdazo;

public class MclDynamicVariable {

    private final String name;
    private boolean released;

    public MclDynamicVariable(String name) {
        this.name = name;
    }

    public void Set(String value) {
        if (!released) {
            MclEnvironment.setVariable(name, value);
        }
    }

    public void Release() {
        released = true;
    }
}
