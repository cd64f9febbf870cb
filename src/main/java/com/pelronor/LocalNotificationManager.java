/*
 * Posts local notifications that reopen MDMainActivity with the caller's extra string when tapped.
 * One instance is tied to the application context. It owns the notification channel and a counter
 * that hands out ids. send builds the intent, the pending intent and the notification, and cancel
 * removes one notification or all of them by those ids.
 */
package com.pelronor;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;

import java.util.Map;

/**
 * 本地通知：点击后打开 MDMainActivity，由它把 extra 以 notifyclicked 事件发给页面
 */
public class LocalNotificationManager {
    /**
     * The channel id and the channel name are both this constant. Android O and later require a
     * channel, so the constructor creates it once per instance.
     */
    private static final String CHANNEL_ID = "localNotification";
    private static LocalNotificationManager instance;

    private final Context context;
    private final NotificationManager notificationManager;
    /**
     * Holds the last id handed out. It starts at 0, so the first send returns 1. A new instance
     * starts again from 0, so ids can repeat after the application context changes.
     */
    private int lastId;

    private LocalNotificationManager(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /**
     * 应用（Application）变了时重新创建
     */
    public static synchronized LocalNotificationManager getInstance(Context context) {
        // The comparison uses the application context, not the passed one, so activities of one
        // application share the instance.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new LocalNotificationManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * 参数 {"title": 标题, "content": 内容, "extra": 点击时传给页面的数据}，返回通知id（从1开始）
     */
    public synchronized int send(String param, Context context) {
        Map<String, String> map = MDGsonUtil.jsonToMap(param);
        // The pre-increment runs under the method's lock, so each call gets its own id. The id is
        // also the PendingIntent request code, so FLAG_UPDATE_CURRENT cannot overwrite an earlier
        // notification's extra.
        int id = ++lastId;
        Intent intent = new Intent(context, MDMainActivity.class);
        intent.setAction(MDConstants.ACTON_SENDLOACALNOTIFICATION);
        intent.putExtra("extra", map.get("extra"));
        // NEW_TASK lets the intent start from a context that is not an activity. SINGLE_TOP hands
        // the intent to an MDMainActivity already on top instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(map.get("title"))
                .setContentText(map.get("content"))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        notificationManager.notify(id, builder.build());
        return id;
    }

    /**
     * 取消id的通知，id 为0时取消全部
     */
    public void cancel(int id) {
        // send never returns 0, so 0 is free to mean every notification of this app.
        if (id == 0) {
            notificationManager.cancelAll();
        } else {
            notificationManager.cancel(id);
        }
    }
}
