/*
 * Shows a high-priority notification that reopens the app's launcher activity, carrying data and
 * jumpLink as extras. A per-user preference can suppress it. On API 26 and up, a channel with
 * lights and a bundled raw sound is registered before posting.
 */
package com.sollebex.app.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.lanraria.app.R;
import com.sollebex.app.base.Datas;

public class NotificationUtil {
    public static void sendSimpleNotification(Context mContext, String title, String content, String jumpLink,String data) {
        // The preference key joins "notify_msg" with the current uid, so each user has their own
        // switch. A missing value counts as enabled.
        boolean notify_msg = PreferenceUtil.getBoolean("notify_msg" + Datas.getUserInfo().getData().getUid(), true);
        if (!notify_msg) {
            return;
        }
        Log.e("NotificationUtil", "sendSimpleNotification: 发送通知 ！" );
        Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        launchIntent.putExtra("data", data);
        launchIntent.putExtra("jump_link", jumpLink);
        // CLEAR_TOP brings the launcher activity back to the top of an existing task, so tapping
        // does not stack a second copy.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras. An older notification tapped later therefore delivers the newest data and
        // jump_link.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext,
                1, // 请求码。作为PendingIntent的唯一标识，该标识用于临时关闭(cancel)它
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);


        String CHANNEL_ONE_ID = "礼加";//自己起通道 id
        String CHANNEL_ONE_NAME = "app1";//自己起通道名称
        NotificationChannel notificationChannel = null;
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationChannel = new
                    NotificationChannel(
                    CHANNEL_ONE_ID,//参数1：通道 ID
                    CHANNEL_ONE_NAME,//参数2：通道名
                    NotificationManager.IMPORTANCE_HIGH);//参数3：通道优先级

            // 配置通知渠道的属性
            // 设置通知出现时的闪灯（如果 android 设备支持的话）
            notificationChannel.enableLights(true);

            // The sound is applied only when the channel is first created. Android keeps a
            // channel's sound and lights once it exists, so later changes here do not reach
            // installed apps.
            Uri uri = Uri.parse("android.resource://" + mContext.getPackageName() + "/raw/notification");
            notificationChannel.setSound(uri, null);

            notificationManager.createNotificationChannel(notificationChannel);

        }

        // Below API 26 the channel id is ignored, and setPriority governs how prominently the
        // notification is shown.
        Notification notification = new NotificationCompat.Builder(mContext, CHANNEL_ONE_ID)
                .setContentTitle(title)
                .setContentText(content)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.logo512)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)//高优先级
                .build();
        // Notification id 1 is reused, so each new notification replaces the one still showing.
        notificationManager.notify(1, notification);
    }

}
