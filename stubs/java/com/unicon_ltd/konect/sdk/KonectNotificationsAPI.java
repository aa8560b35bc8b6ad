// Stand-in for the Konect push notification SDK (the SDK and its server cannot be had here).
// It keeps the enabled flag and the callback, reports ready at once, and logs each tag
// (tag "Konect") in place of sending it to the server.
package com.unicon_ltd.konect.sdk;

import android.content.Context;
import android.util.Log;

public class KonectNotificationsAPI {
    private static boolean s_enabled = true;
    private static IKonectNotificationsCallback s_callback;

    public static void initialize(Context context, IKonectNotificationsCallback callback) {
        s_callback = callback;
        s_callback.onReady();
    }

    public static void setNotificationsEnabled(boolean enabled) {
        s_enabled = enabled;
    }

    public static boolean isNotificationsEnabled() {
        return s_enabled;
    }

    public static void setTag(String name, int value) {
        Log.i("Konect", "setTag " + name + "=" + value);
    }
}
