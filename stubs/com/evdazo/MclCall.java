// Stand-in for the native engine's handle on a script label or statement.
package com.evdazo;

public class MclCall {

    private final String name;
    private boolean released;

    public MclCall(String name) {
        this.name = name;
    }

    public String GetName() {
        return name;
    }

    public int GetType() {
        return 0;
    }

    public int GetLineNumber() {
        return 0;
    }

    public String GetSourceCode() {
        return "";
    }

    public void Release() {
        released = true;
    }
}
