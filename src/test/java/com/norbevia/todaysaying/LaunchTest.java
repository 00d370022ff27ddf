package com.norbevia.todaysaying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherChecksBillingUnpaidAndOpensWordBoard() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(LoadingActivity.class.getName(), launch.getComponent().getClassName());

        Intent next = TestApp.launch(launch);
        assertFalse(context.getSharedPreferences("InApp", 0).getBoolean("InApp", true));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // With no board_type, the Word board shows its first page.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TestApp.until(() -> main.word_view.json_array.length() > 0);
        assertSame(main.word_view, main.main_view.getChildAt(0));
        JSONArray page = new JSON_POST(main).List("W", 1, "T").getJSONArray("List");
        assertEquals(page.toString(), main.word_view.json_array.toString());
    }

    @Test
    public void boardAndIndexAreHandedOnFromExtrasOrDataUri() {
        Intent extras = new Intent().putExtra("board_type", "P").putExtra("board_index", "2");
        Intent next = TestApp.launch(extras);
        assertEquals("P", next.getStringExtra("board_type"));
        assertEquals("2", next.getStringExtra("board_index"));

        next = TestApp.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("todaysaying://open?board_type=D&board_index=3")));
        assertEquals("D", next.getStringExtra("board_type"));
        assertEquals("3", next.getStringExtra("board_index"));
    }
}
