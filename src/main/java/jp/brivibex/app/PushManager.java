/*
 * Wraps a push SDK's on/off switch and device tags, and schedules or cancels local notifications
 * through AlarmManager. Each local notification is known by name, and PushData.getCode turns that
 * name into the PendingIntent request code. The codes are kept in the static m_pushDataList, which
 * createPushData creates lazily. The alarm fires a broadcast to NotificationReceiver carrying the
 * text in the "MESSAGE" extra. Cancel rebuilds an equal PendingIntent from the same name, so
 * AlarmManager can find and drop the matching alarm. Every Android call goes through the context
 * held in AppActivity.m_instanse.
 */
package jp.brivibex.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.unicon_ltd.konect.sdk.KonectNotificationsAPI;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.brivibex.rpg.AppActivity;
import jp.brivibex.rpg.NotificationReceiver;

public class PushManager {

    /**
     * Lives only as long as the process. It is not saved, which works because each code is
     * recomputed from its name.
     */
    static public List<PushData> m_pushDataList;

    //----------------------------------------------
    /// [通知の有効化・無効化] 通知の有効化・無効化の設定を行います。
    ///----------------------------------------------
    public static boolean setNotificationsEnabled(boolean enable) {
        KonectNotificationsAPI.setNotificationsEnabled(enable);
        // Always returns true, whatever the SDK call did.
        return true;
    }

    //----------------------------------------------
    /// [通知の有効化状態取得] 通知の有効化状態を返します。
    ///----------------------------------------------
    public static boolean isNotificationsEnabled() {
        return KonectNotificationsAPI.isNotificationsEnabled();
    }

    //----------------------------------------------
    /// [ローカルプッシュ通知登録]ローカルプッシュ通知をアラームで予約します。
    /// @param name   通知に付けるID
    /// @param text   通知に記述するメッセージテキスト
    /// @param second 通知までの秒数
    ///----------------------------------------------
    public static void scheduleLocalNotification(String name, String text, float second) {
        createPushData();

        // The same name always yields the same code. Scheduling a name again therefore builds an
        // equal PendingIntent, and AlarmManager replaces the earlier alarm instead of adding a
        // second one.
        int requestCode = PushData.getCode(name, m_pushDataList, true);

        Intent intent = new Intent(AppActivity.m_instanse.get(), NotificationReceiver.class);
        // 上記で作成したintentへ通知表示内容をMESSAGEとして設定
        intent.putExtra("MESSAGE", text);
        // PendingIntentとして生成
        PendingIntent sender = PendingIntent.getBroadcast(AppActivity.m_instanse.get(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // 経過時間後の時間を取得して、その時間でアラームをセット
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The cast drops the fraction, so 90.7 seconds schedules 90 seconds ahead. Zero or
        // negative values give a time already past, which AlarmManager fires at once.
        calendar.add(Calendar.SECOND, (int)second);

        // アラーム設定
        AlarmManager am = (AlarmManager) AppActivity.m_instanse.get().getSystemService(AppActivity.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device at that wall-clock time. On newer Android versions set may
        // deliver the alarm somewhat late.
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
    }

    //----------------------------------------------
    /// [ローカルプッシュ通知解除]予約したローカルプッシュ通知を解除します。
    /// @param name  解除する通知に付けたIDを指定します。
    ///----------------------------------------------
    public static void cancelLocalNotification(String name) {
        createPushData();

        // Passes true so a name scheduled by an earlier process gets its code back.
        int requestCode = PushData.getCode(name, m_pushDataList, true);

        Intent intent = new Intent(AppActivity.m_instanse.get(), NotificationReceiver.class);
        // 上記で作成したintentとrequestCodeからPendingIntentを作成
        PendingIntent sender = PendingIntent.getBroadcast(AppActivity.m_instanse.get(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // アラームを解除
        AlarmManager am = (AlarmManager) AppActivity.m_instanse.get().getSystemService(AppActivity.ALARM_SERVICE);
        am.cancel(sender);
    }

    //----------------------------------------------
    /// [デバイスタグ設定] デバイスに値を持つタグを指定します。
    ///----------------------------------------------
    public static void setTag(String name, int value) {
        KonectNotificationsAPI.setTag(name, value);
    }

    /**
     * Must run before getCode, which calls size() on the list and would fail on null.
     */
    public static void createPushData() {
        if (m_pushDataList == null) {
            m_pushDataList = new ArrayList<PushData>();
        }

    }
}
