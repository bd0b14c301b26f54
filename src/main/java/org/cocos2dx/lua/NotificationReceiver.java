/*
 * Turns three broadcast actions into local notifications. A broadcast arrives in onReceive, its
 * action is looked up in the static objectMap, and a matching NotificationObject is passed to
 * showNotification. showNotification builds a notification that reopens AppActivity with the
 * action as an extra. Actions not in the map are ignored. On Android 8.0 and later the object's
 * channel is created on first use before posting, and the channel string's hash serves as both the
 * PendingIntent request code and the notification id.
 */
package org.cocos2dx.lua;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.HashMap;
import java.util.Map;

import xyz.seriousfun.diceroyale.R;

public class NotificationReceiver extends BroadcastReceiver {

    /**
     * These action strings double as the lookup keys in objectMap, so a broadcast must carry
     * exactly one of them to produce a notification.
     */
    public static final String ACTION_ROLL_FULL = "xyz.seriousfun.diceroyale.ROLL_FULL";
    public static final String ACTION_OFFLINE_24H = "xyz.seriousfun.diceroyale.OFFLINE_24H";
    public static final String ACTION_OFFLINE_48H = "xyz.seriousfun.diceroyale.OFFLINE_48H";

    /**
     * Filled once in the static block and only read afterwards; each entry's NotificationObject
     * supplies the channel, action, title and text that showNotification reads through its
     * getters.
     */
    static final Map<String, NotificationObject> objectMap = new HashMap<String,NotificationObject>();
    static {
        objectMap.put(ACTION_ROLL_FULL, new NotificationObject("roll_full",
                ACTION_ROLL_FULL,
                "1111", "22222"));

        objectMap.put(ACTION_OFFLINE_24H, new NotificationObject("offline_24h",
                ACTION_OFFLINE_24H,
                "3333", "44444"));

        objectMap.put(ACTION_OFFLINE_48H, new NotificationObject("offline_48h",
                ACTION_OFFLINE_48H,
                "5555", "66666"));

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without an action gives null here; HashMap accepts a null key and returns null
        // for it, so nothing is shown.
        String action = intent.getAction();
        System.out.println("==onReceive==" + action);
        NotificationObject object = objectMap.get(action);
        if (object != null){
            showNotification(context, object);
        }

    }

    private void showNotification(Context context, NotificationObject object){
        Intent notificationIntent = new Intent(context, AppActivity.class);
        // Carries the reminder's action to AppActivity when the notification is tapped; a request
        // code per reminder keeps each one's own extras.
        notificationIntent.putExtra("local_action", object.getAction());
        PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context, object.getChannel().hashCode(),
                notificationIntent, 0);
        Notification notification;

        NotificationManager  manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        //适配Android 8.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //8.0及以上需要通知渠道，渠道不存在时先创建
            if (manager.getNotificationChannel(object.getChannel()) == null) {
                //设置重要程度为高
                NotificationChannel notificationChannel = new NotificationChannel(object.getChannel(),
                        object.getChannel(), NotificationManager.IMPORTANCE_HIGH);
                // These settings take effect only when the channel is created here; creation is
                // skipped once the channel exists, so changing them later does not alter a channel
                // already on the device.
                notificationChannel.setBypassDnd(true);//设置可以绕过，请勿打扰模式
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);//锁屏界面上不显示通知
                notificationChannel.setLightColor(Color.GREEN);//设置闪灯
                notificationChannel.setShowBadge(true);//显示角标
                notificationChannel.enableVibration(true);//设置震动
                manager.createNotificationChannel(notificationChannel);
            }
            notification = new NotificationCompat.Builder(context, object.getChannel())
                    .setContentTitle(object.getTitle())
                    .setContentText(object.getContent())
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                    .setContentIntent(pendingNotificationIntent)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .build();

            // Because the id is the channel's hash, a second broadcast of the same kind replaces
            // the visible notification instead of adding another, and setAutoCancel removes it
            // once tapped.
            manager.notify(object.getChannel().hashCode(), notification);

        } else {
            // Before 8.0 there are no channels, so the builder without a channel id is used; the
            // content otherwise matches the branch above.
            notification = new NotificationCompat.Builder(context)
                    .setContentTitle(object.getTitle())
                    .setContentText(object.getContent())
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                    .setContentIntent(pendingNotificationIntent)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .build();
            manager.notify(object.getChannel().hashCode(), notification);
        }
    }
}
