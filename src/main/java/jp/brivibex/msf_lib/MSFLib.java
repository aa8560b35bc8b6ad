/*
 * Exposes one native start method taking the main activity; it is never instantiated.
 */
package jp.brivibex.msf_lib;

import android.app.Activity;

public class MSFLib {
    private MSFLib() {}

    public static native void start(Activity mainActivity);
}
