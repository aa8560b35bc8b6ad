/*
 * Turns an activity's keep-screen-on window flag on or off. The activity and a Handler are stored
 * statically by initialize, which must run before setTimerDisabled. The flag change is posted to
 * that handler, so it runs on the thread that called initialize. The constructor keeps no state.
 * Loading the class runs native initialization, and a false result aborts loading.
 */
package jp.brivibex.msf_lib;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.WindowManager;

public class BaseController {

    private static Activity s_activity = null;
    private static Handler s_handler = null;

    public static void initialize(Activity activity) {

        s_activity = activity;
        s_handler = new Handler();
    }

    public BaseController(Context context){

    }

    public void setTimerDisabled(boolean timerDisabled) {

        // The posted Runnable captures this final copy of the argument.
        final boolean fTimerDisabled = timerDisabled;

        s_handler.post(
                new Runnable() {
                    @Override
                    public void run() {

                        // True keeps the screen on, so the screen-off timeout no longer applies.
                        // False clears the flag and lets the system's timeout apply again.
                        if (fTimerDisabled) {

                            s_activity.getWindow().addFlags(
                                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        } else {
                            s_activity.getWindow().clearFlags(
                                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    }
                }
        );
    }

    private static native boolean nativeClassInit();

    // クラスロード時にネイティブ側を初期化する
    static {
        if (!nativeClassInit()) {
            throw new RuntimeException(
                    "BaseController#nativeClassInit failed");
        }
    }
}
