package com.norbevia.todaysaying;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Drives the app under Robolectric: lets it run until a condition holds, and reads the backend stand-in. */
final class TestApp {
    private TestApp() {
    }

    /** Runs the main looper, its clock going on, until the app's worker threads have posted what is awaited. */
    static void until(BooleanSupplier condition) {
        long end = System.nanoTime() + 20_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The intent that LoadingActivity, started with this one, opens once the subscription check answered. */
    static Intent launch(Intent launch) {
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, launch).setup().get();
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(loading).getNextStartedActivity()) != null);
        return next[0];
    }

    /** MainActivity opened with these extras, once its start ad answered and the Word rows are drawn. */
    static MainActivity main(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        until(() -> main.loading_layout.getVisibility() == View.GONE);
        return main;
    }

    static MainActivity main() {
        MainActivity main = main(new Intent());
        until(() -> main.word_view.list_View.getChildCount() > 0);
        return main;
    }

    /** DetailActivity opened from a list at this item, once its data is shown. */
    static DetailActivity detail(String type, String index) {
        Intent intent = new Intent().putExtra("type", type).putExtra("index", index).putExtra("start", false);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        until(() -> detail.like_btn.getTag() != null);
        return detail;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Scrolls the list by hand to its last row and lets go, as the user does, so its scroll listener sees it. */
    static void scrollToEnd(ListView list) {
        AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        int rows = list.getAdapter().getCount();
        listener.onScroll(list, rows - 1, 1, rows);
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    static String deviceId() {
        String id = Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** What the backend stand-in kept of this device's push registration. */
    static JSONObject registration() {
        try (InputStream in = new URL("https://push.example/todaysaying/app/push_set.php?device_id=" + deviceId()).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
