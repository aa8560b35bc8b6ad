/*
 * Receives the alarm broadcast scheduled by PushManager and posts a notification showing the
 * broadcast's "MESSAGE" text under a fixed title. Tapping the notification starts AppActivity.
 */
package jp.brivibex.rpg;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import jp.brivibex.bravekapoku.R;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // 通知に表示するテキストを取得
        String message = intent.getStringExtra("MESSAGE");

        Intent startMainActivityIntent = new Intent(context.getApplicationContext(), AppActivity.class);

        // Because the request code is fixed, every notification reuses one PendingIntent, which
        // always opens the same AppActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 1541, startMainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext());
        builder.setContentIntent(contentIntent);
        builder.setTicker("");
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentTitle("ブレファン");
        builder.setContentText(message);
        builder.setLargeIcon(largeIcon);
        builder.setWhen(System.currentTimeMillis());
        // Uses the device's default vibration, sound and light pattern.
        builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
        // The notification is removed once it is tapped.
        builder.setAutoCancel(true);

        NotificationManager notiPublisher = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // With a fixed id of 0, each new notification replaces the one already shown, so only the
        // latest stays visible.
        notiPublisher.notify(0, builder.build());
    }
}
