/*
 * Receives the push SDK's callbacks for readiness, incoming notifications, launches from a
 * notification or a message, and message-list updates. Each callback only writes a debug log line
 * under the tag "notification". None reads its arguments or changes any state.
 */
package jp.brivibex.rpg;

import android.util.Log;

import com.unicon_ltd.konect.sdk.IKonectNotificationsCallback;

import org.json.JSONObject;

public class NotificationsCallback implements IKonectNotificationsCallback {

    @Override
    public void onReady() {
        // SDKの初期化・ユーザー登録処理が完了すると呼び出されます。
        Log.d("notification", "SDK初期化・ユーザー登録処理が完了");
    }

    /**
     * The id, message, extra data and the remote and background flags are all ignored. Only the
     * fact that the call happened is logged.
     */
    @Override
    public void onNotification(String id,
                               String message,
                               JSONObject extra,
                               boolean isRemoteNotification,
                               boolean isBackground) {
        // 通知を受信した場合、本メソッドが呼ばれます。
        Log.d("notification", "通知を検知");
    }

    @Override
    public void onLaunchFromNotification(String id,
                                         String message,
                                         JSONObject extra) {
        // プッシュ通知からアプリ起動した場合、本メソッドが呼ばれます。
        Log.d("notification", "通知からの起動を検知");
    }

    @Override
    public void onLaunchFromMessage(String id,
                                    String message,
                                    JSONObject extra) {
        // お知らせからアプリ起動した場合、本メソッドが呼ばれます。
        Log.d("notification", "お知らせからの起動を検知");
    }

    @Override
    public void onUpdateMessages() {
        // お知らせ一覧が更新された場合に、本メソッドが呼び出されます。
        Log.d("notification", "お知らせ一覧が更新完了");
    }
}
