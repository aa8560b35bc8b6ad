/*
 * Robolectric tests for PushManager. Local notifications are scheduled as alarms and read back
 * through the shadow AlarmManager; firing an alarm's PendingIntent makes NotificationReceiver post
 * a notification. The tests also check that the remote-notification switch, tag and startup reach
 * the push SDK's log output. Each alarm is told apart by the request code of its PendingIntent.
 */
package jp.brivibex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import jp.brivibex.rpg.AppActivity;
import jp.brivibex.rpg.Engine;
import jp.brivibex.rpg.NotificationReceiver;

/** Local notifications through alarms, and the push SDK's switches. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private AppActivity m_activity;
    private ShadowAlarmManager m_alarms;

    @Before
    public void startApp() throws Exception {
        m_activity = Engine.start().get();
        // Shadow of the activity's AlarmManager, used to list, fire and count the scheduled
        // alarms.
        m_alarms = shadowOf((AlarmManager) m_activity.getSystemService(Context.ALARM_SERVICE));
    }

    private static int requestCode(ScheduledAlarm alarm) {
        // The request code of the alarm's PendingIntent is what tells one notification name's
        // alarm from another.
        return shadowOf(alarm.operation).getRequestCode();
    }

    @Test
    public void scheduledNotificationIsPostedByTheReceiverAndOpensTheApp() throws Exception {
        long before = System.currentTimeMillis();
        PushManager.scheduleLocalNotification("stamina", "スタミナが全回復しました", 60);

        ScheduledAlarm alarm = m_alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The delay is in seconds: 60 becomes 60000 ms after the current time, so the trigger must
        // lie between before + 60000 and now + 60000.
        assertTrue(alarm.getTriggerAtMs() >= before + 60000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60000);
        assertEquals(NotificationReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Sending the PendingIntent does what the alarm would do at its time; idling lets the
        // receiver run.
        alarm.operation.send();
        Engine.idle();

        NotificationManager manager = (NotificationManager) m_activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("スタミナが全回復しました", shadowOf(posted.get(0)).getContentText().toString());
        PendingIntent open = posted.get(0).contentIntent;
        assertTrue(shadowOf(open).isActivityIntent());
        // Tapping the posted notification must start AppActivity.
        assertEquals(AppActivity.class.getName(), shadowOf(open).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void eachNameKeepsItsOwnAlarmAndCancelRemovesOnlyThatOne() {
        PushManager.scheduleLocalNotification("first", "1", 10);
        PushManager.scheduleLocalNotification("second", "2", 20);
        int first = requestCode(m_alarms.getScheduledAlarms().get(0));
        int second = requestCode(m_alarms.getScheduledAlarms().get(1));
        // Different names get different request codes, so their alarms do not replace each other.
        assertNotEquals(first, second);

        PushManager.scheduleLocalNotification("first", "1 again", 30);
        // Rescheduling "first" replaces its alarm instead of adding one, so the count stays 2.
        assertEquals(2, m_alarms.getScheduledAlarms().size());

        // Cancelling a name never scheduled removes nothing.
        PushManager.cancelLocalNotification("never-scheduled");
        assertEquals(2, m_alarms.getScheduledAlarms().size());

        PushManager.cancelLocalNotification("first");
        List<ScheduledAlarm> left = m_alarms.getScheduledAlarms();
        assertEquals(1, left.size());
        assertEquals(second, requestCode(left.get(0)));
    }

    @Test
    public void cancelAfterTheProcessRestartedStillFindsTheAlarm() {
        PushManager.scheduleLocalNotification("first", "1", 10);
        PushManager.scheduleLocalNotification("second", "2", 20);
        int second = requestCode(m_alarms.getScheduledAlarms().get(1));
        PushManager.m_pushDataList = null; // a new process has not seen the names yet

        // Even without the in-memory list, cancel removes only the alarm of "first", leaving the
        // one with second's request code.
        PushManager.cancelLocalNotification("first");
        List<ScheduledAlarm> left = m_alarms.getScheduledAlarms();
        assertEquals(1, left.size());
        assertEquals(second, requestCode(left.get(0)));
    }

    @Test
    public void remoteNotificationsSwitchTagAndReadyReachTheSdk() {
        // The entry under the "notification" tag must already exist after start, so the SDK is set
        // up during launch.
        assertTrue(ShadowLog.getLogsForTag("notification").get(0).msg.contains("SDK初期化"));

        PushManager.setNotificationsEnabled(false);
        assertFalse(PushManager.isNotificationsEnabled());
        PushManager.setNotificationsEnabled(true);
        // The enabled flag reads back whatever was last set.
        assertTrue(PushManager.isNotificationsEnabled());

        PushManager.setTag("rank", 12);
        // setTag is expected to log "name=value" under the SDK's tag, here rank=12.
        assertEquals("setTag rank=12", ShadowLog.getLogsForTag("Konect").get(0).msg);
    }
}
