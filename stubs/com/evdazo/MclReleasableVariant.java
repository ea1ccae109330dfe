// Stand-in for the native engine's variant owned by Java until released.
package com.evdazo;

public class MclReleasableVariant extends MclVariant {


    public static MclReleasableVariant Create() {
        return new MclReleasableVariant();
    }

    public void Release() {
    }

}
