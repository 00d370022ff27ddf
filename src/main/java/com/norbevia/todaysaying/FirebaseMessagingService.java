/*
 * Handles push data messages. Each message clears existing notifications and posts a new one that
 * opens MainActivity with the message's board_type and board_index. Unless push_type is "B", the
 * message is also shown in a FirebaseDialogActivity dialog. The text arrives URL-encoded and is
 * decoded as EUC-KR for both the notification and the dialog. The dialog is started from this
 * service in a new task when isApplicationInBackground is true or Application.mContext is null;
 * otherwise it is started through Application.mContext.
 */
package com.norbevia.todaysaying;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {

            // Cancelling first leaves only the notification for the newest message.
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancelAll();

            Log.i("---------", "onMessageReceived");
            // The data map must contain message, board_type and board_index, because toString is
            // called on each value.
            Noti(getText(R.string.app_name).toString(), URLDecoder.decode(remoteMessage.getData().get("message").toString(), "EUC-KR"),
                    remoteMessage.getData().get("board_type").toString(), remoteMessage.getData().get("board_index").toString());

            //포그라운드 여부에 따라
            if (FirebaseDialogActivity.mContext != null) {
                ((FirebaseDialogActivity) FirebaseDialogActivity.mContext).finish();
            }

            // push_type "B" stops after the notification, so no dialog is shown.
            if (remoteMessage.getData().containsKey("push_type"))
                if (remoteMessage.getData().get("push_type").equals("B"))
                    return;

            //어플이 백그라운드이거나 액티비티가 실행되지 않을때
            if (isApplicationInBackground(FirebaseMessagingService.this) || Application.mContext == null) {
                // A service has no activity task of its own, so NEW_TASK is required; CLEAR_TASK
                // also removes any activities already in that task.
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.setComponent(new ComponentName("com.norbevia.todaysaying", "com.norbevia.todaysaying.FirebaseDialogActivity"));
                intent.putExtra("title", getText(R.string.app_name));
                intent.putExtra("msg", URLDecoder.decode(remoteMessage.getData().get("message").toString(), "EUC-KR"));
                intent.putExtra("push_img", remoteMessage.getData().get("push_img").toString());
                intent.putExtra("board_type", remoteMessage.getData().get("board_type").toString());
                intent.putExtra("board_index", remoteMessage.getData().get("board_index").toString());
                // The "backgroud" key is spelled as it stands here; this branch sends "Y" and the
                // other branch sends "N".
                intent.putExtra("backgroud", "Y");

                startActivity(intent);

            } else {
                // Application이 보유한 context  사용 방식을 이용하여 액티비티 실행
                Intent intent = new Intent(Application.mContext, FirebaseDialogActivity.class);
                intent.putExtra("title", getText(R.string.app_name));
                intent.putExtra("msg", URLDecoder.decode(remoteMessage.getData().get("message").toString(), "EUC-KR"));
                intent.putExtra("push_img", remoteMessage.getData().get("push_img").toString());
                intent.putExtra("board_type", remoteMessage.getData().get("board_type").toString());
                intent.putExtra("board_index", remoteMessage.getData().get("board_index").toString());
                intent.putExtra("backgroud", "N");
                Application.mContext.startActivity(intent);
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    public static boolean isApplicationInBackground(final Context context) {
        // Returns true only when the top activity of the top task belongs to another package; an
        // empty task list counts as foreground.
        ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    public void Noti(String title, String msg, String type, String index) {

        Intent intent = new Intent();
        intent.setClassName("com.norbevia.todaysaying", "com.norbevia.todaysaying.MainActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //클리어 탑은 중복 실행 방지
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("board_type", type);
        intent.putExtra("board_index", index);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.addLine(msg);

        // Android O and later need a channel before notifying; creating it on every message keeps
        // any existing channel with the same id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "todaysaying_Noti";
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, "오늘의좋은글", NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableVibration(true);
            mChannel.setLightColor(Color.BLUE);
            mChannel.enableLights(true);
            mChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(mChannel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "todaysaying_Noti")
                .setVibrate(new long[]{0, 100}) //진동은 0.1초 동안만
                .setPriority(Notification.PRIORITY_MAX)
                .setLights(Color.BLUE, 3000, 3000)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setSmallIcon(R.drawable.ic_launcher_s)
                .setStyle(inboxStyle)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                .setContentText(msg);

        // FLAG_IMMUTABLE is added only from API 23, where it exists; FLAG_CANCEL_CURRENT replaces
        // any earlier PendingIntent with request code 0, so the new extras are delivered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT));
        } else {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
        }

        Notification mNoti;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("todaysaying_Noti");
        }
        mNoti = builder.build();

        // The fixed tag and id 1 make each message replace the previous notification instead of
        // adding another.
        notificationManager.notify("todaysaying_Noti", 1, mNoti);

    }

}
