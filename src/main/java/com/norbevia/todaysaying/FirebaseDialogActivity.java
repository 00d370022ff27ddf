/*
 * Shows a push message as a dialog that cannot be dismissed with Back and appears over the lock
 * screen; the messaging service starts it with title, msg, push_img, board_type and board_index
 * extras. Confirming opens MainActivity for that board item and clears all notifications, while
 * cancelling only closes the dialog. When push_img is non-empty, a worker thread first calls
 * JSON_POST.NoViewCount with the saved word, divide and prayer values from "SaveLast". It then
 * shows the dialog and broadcasts the returned Count as the launcher badge, falling back to 1.
 */
package com.norbevia.todaysaying;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseDialogActivity extends Activity {
    JSON_POST json_post;
    Intent intent_noti;
    /**
     * Static and set in onCreate; FirebaseMessagingService reads it to finish an open dialog
     * before starting another.
     */
    public static Context mContext;
    String push_img;
    String domain = "http://app.example/todaysaying/";
    Bitmap push_img_bitmap;
    Handler mHandler = new Handler();
    String board_type, board_index;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContext = this;
        json_post = new JSON_POST(this);
        push_img = getIntent().getStringExtra("push_img");
        board_type = getIntent().getStringExtra("board_type");
        board_index = getIntent().getStringExtra("board_index");

        //#백그라운드 시 화면을 안 켜지게//
        Window window = getWindow();
        // Lets the dialog appear and be used on top of the lock screen.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        //화면 켜기 기능
        if (!getIntent().getBooleanExtra("screen_off", false)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        intent_noti = new Intent();
        // Built here but started only by the dialog's positive button; CLEAR_TOP with NEW_TASK
        // brings an existing MainActivity to the top with these extras.
        intent_noti.setClassName("com.norbevia.todaysaying", "com.norbevia.todaysaying.MainActivity");
        intent_noti.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent_noti.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent_noti.putExtra("board_type", board_type);
        intent_noti.putExtra("board_index", board_index);

        //노티 클릭시 푸시 카운트
        if (push_img.length() != 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences preference = getSharedPreferences("SaveLast", Context.MODE_PRIVATE);
                    final JSONObject json_object = json_post.NoViewCount(preference.getString("word", ""), preference.getString("divide", ""), preference.getString("prayer", ""));
                    // Posted to the UI thread because Alert builds and shows the dialog.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Alert(intent_noti);

                            // A null response or a missing "Count" both give a badge of 1.
                            if (json_object == null) {
                                BadgeSet(1);
                            } else {
                                try {
                                    BadgeSet(json_object.getInt("Count"));
                                } catch (JSONException e) {
                                    BadgeSet(1);
                                    e.printStackTrace();
                                }
                            }

                        }
                    });
                }
            }).start();
        } else {
            Alert(intent_noti);
        }

    }

    //BadgeSet
    public void BadgeSet(int count) {
        // Launchers that listen for this action read the count together with the package and class
        // of the activity the badge belongs to.
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", "com.norbevia.todaysaying");
        intent.putExtra("badge_count_class_name", "com.norbevia.todaysaying.LoadingActivity");

        // FLAG_INCLUDE_STOPPED_PACKAGES, available after API 11, lets the broadcast reach
        // receivers in apps that are in the stopped state.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        sendBroadcast(intent);
    }

    public void Alert(final Intent intent_noti) {

        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(getIntent().getStringExtra("title"));
        builder.setMessage(getIntent().getStringExtra("msg"));

        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The dialog activity finishes first and MainActivity is then opened in its own
                // task for the pushed board_type and board_index.
                finish();
                startActivity(intent_noti);

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancelAll();

            }
        });

        builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        });

        AlertDialog alert = builder.create();
        // With setCancelable(false), Back and outside taps are ignored, so only the two buttons
        // close the activity.
        alert.setCancelable(false);
        alert.show();
    }

}
