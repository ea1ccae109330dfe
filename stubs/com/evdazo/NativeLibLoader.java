// Stand-in for the loader of the native engine's libraries: the engine is this folder's Java
// stand-in, so there is no native library to load.
package com.evdazo;

import android.content.Context;

public class NativeLibLoader {

    public static void loadNativeLibs(Context context) {
    }
}
