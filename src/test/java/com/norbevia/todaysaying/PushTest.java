package com.norbevia.todaysaying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void mainRegistersItsTokenAndKeepsTheAnsweredAdPercent() throws Exception {
        MainActivity main = TestApp.main(new Intent());
        SharedPreferences inApp = main.getSharedPreferences("InApp", 0);
        TestApp.until(() -> inApp.contains("AdPercent"));
        assertEquals(50, inApp.getInt("AdPercent", 0)); // ad_percent in stubs/backend/data.tsv

        String token = main.getSharedPreferences("PUSH", 0).getString("registrationId", null);
        assertNotNull(token);
        JSONObject kept = TestApp.registration();
        assertEquals(token, kept.getString("push_id"));
        assertEquals("Y", kept.getString("push_yn"));
        assertEquals("1.0", kept.getString("version"));
        assertEquals("false", kept.getString("inapp"));
    }

    private Map<String, String> message(String pushType) throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("message", URLEncoder.encode("새 글이 올라왔어요", "EUC-KR"));
        data.put("board_type", "P");
        data.put("board_index", "2");
        data.put("push_img", "img/P2.png");
        if (pushType != null) {
            data.put("push_type", pushType);
        }
        return data;
    }

    @Test
    public void messagePostsTheDecodedNotificationAndOpensTheDialog() throws Exception {
        Application.mContext = null;
        FirebaseMessagingService service = Robolectric.setupService(FirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage(message(null)));

        Notification notification = shadowOf(notifications).getNotification("todaysaying_Noti", 1);
        assertEquals("새 글이 올라왔어요", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("P", tap.getStringExtra("board_type"));

        Intent dialog = shadowOf(service).getNextStartedActivity();
        assertEquals(FirebaseDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals("새 글이 올라왔어요", dialog.getStringExtra("msg"));
        assertEquals("P", dialog.getStringExtra("board_type"));
        assertEquals("2", dialog.getStringExtra("board_index"));
        assertEquals("img/P2.png", dialog.getStringExtra("push_img"));
    }

    @Test
    public void pushTypeBPostsTheNotificationOnly() throws Exception {
        FirebaseMessagingService service = Robolectric.setupService(FirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage(message("B")));
        assertNotNull(shadowOf(notifications).getNotification("todaysaying_Noti", 1));
        assertNull(shadowOf(service).getNextStartedActivity());
    }

    private FirebaseDialogActivity dialog(String pushImg) {
        Intent intent = new Intent().putExtra("title", "오늘의좋은글").putExtra("msg", "새 글")
                .putExtra("push_img", pushImg).putExtra("board_type", "W").putExtra("board_index", "5");
        return Robolectric.buildActivity(FirebaseDialogActivity.class, intent).setup().get();
    }

    private AlertDialog shownAlert() {
        TestApp.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "새 글".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private List<Integer> badges() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction()))
                .map(i -> i.getIntExtra("badge_count", -1)).collect(Collectors.toList());
    }

    @Test
    public void dialogBadgesTheUnseenCountAndOkOpensTheItem() throws Exception {
        app.getSharedPreferences("SaveLast", 0).edit().putString("word", "2026-11-20 08:00:00")
                .putString("divide", "2026-12-01 00:00:00").commit();
        FirebaseDialogActivity activity = dialog("img/W5.png");
        AlertDialog alert = shownAlert();
        int unseen = new JSON_POST(activity).NoViewCount("2026-11-20 08:00:00", "2026-12-01 00:00:00", "").getInt("Count");
        assertEquals(List.of(unseen), badges());

        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.until(() -> activity.isFinishing());
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("W", open.getStringExtra("board_type"));
        assertEquals("5", open.getStringExtra("board_index"));
    }

    @Test
    public void withoutPushImgTheCountIsSkippedAndCancelOnlyCloses() {
        FirebaseDialogActivity activity = dialog("");
        AlertDialog alert = shownAlert();
        assertTrue(badges().isEmpty());
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestApp.until(() -> activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aFailedCountBadgesOne() {
        app.getSharedPreferences("SaveLast", 0).edit().putString("word", "not a date").commit();
        dialog("img/W5.png");
        TestApp.until(() -> !badges().isEmpty());
        assertEquals(List.of(1), badges());
    }
}
