/*
 * Started service that posts the reminder notification scheduled by HDActivity's alarm, using the
 * title and text from the intent extras. Tapping the notification opens HDActivity and removes it.
 */
package com.ElsaLix.MineLegendary;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class RemindActionService extends Service {
    private NotificationManager notificationManager;
    private Notification notification;
    private Notification.Builder mBuilder;
    private Context mContext;


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes this a start-only service; nothing can bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        notificationManager = (NotificationManager) mContext
                .getSystemService(NOTIFICATION_SERVICE);

        // One builder is created here and reused, so each start overwrites the fields set by the
        // previous one.
        mBuilder = new Notification.Builder(mContext);

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Intent mIntent = new Intent();
        mIntent.setClass(this, HDActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, mIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        notification = mBuilder
                .setContentTitle(intent.getStringExtra("title"))//标题
                .setContentText(intent.getStringExtra("contentText"))//内容
                .setSmallIcon(R.drawable.app_icon)//小图标
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.app_icon))  // 下拉菜单中图标
                .setContentIntent(contentIntent)
                .setDefaults(Notification.DEFAULT_SOUND)//默认使用声音
                .build();

        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // The fixed id 0 makes a new reminder replace the one already shown instead of stacking.
        notificationManager.notify(0, notification);//发出通知

        // If the process is killed, the system restarts the service and redelivers this intent,
        // which reposts the notification.
        return START_REDELIVER_INTENT;
    }

}
