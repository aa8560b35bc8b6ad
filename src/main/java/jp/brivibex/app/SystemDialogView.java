/*
 * Shows an alert dialog with a title, a message and a single OK button, and reports an OK press to
 * native code together with the pointer given at construction. initialize must be called before
 * addSystemDialog, because the static activity and handler stay null until then. The dialog is
 * built in a Runnable posted to that handler, so addSystemDialog returns before the dialog
 * appears.
 */
package jp.brivibex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;

public class SystemDialogView {

    private static Activity s_activity = null;
    private static Handler s_handler = null;
    /**
     * An opaque value passed back unchanged to okButtonPushed. The Java side never reads it.
     */
    private int m_nativePtr = 0;

    public SystemDialogView(int nativePtr) {
        m_nativePtr = nativePtr;
    }

    public static void initialize(Activity activity) {

        s_activity = activity;
        // The handler is bound to the thread calling initialize, which is where every dialog is
        // then built and shown.
        s_handler = new Handler();
    }

    public void addSystemDialog(final String title, final String msg) {

        s_handler.post(
                new Runnable() {

                    @Override
                    public void run() {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(s_activity);

                        // ダイアログの設定
                        alertDialog.setTitle(title);    //タイトル
                        alertDialog.setMessage(msg);

                        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Native code hears only about OK presses. Closing the dialog
                                // another way, such as with the back key, calls nothing.
                                okButtonPushed(m_nativePtr);
                            }
                        });


                        // ダイアログ表示
                        alertDialog.create();
                        alertDialog.show();
                    }
                }
        );
    }

    private native void okButtonPushed(int ptr);

    private static native boolean nativeClassInit();

    // クラスロード時にネイティブ側を初期化する
    static {
        // If native initialization returns false, class loading fails, and no dialog object can be
        // created.
        if (!nativeClassInit()) {
            throw new RuntimeException(
                    "SystemDialogView#nativeClassInit failed");
        }
    }
}
