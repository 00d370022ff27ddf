/*
 * Checks DetailActivity: opening an item from a board, showing and refreshing its title, content,
 * like and share counts, liking and unliking, sharing through a chooser, limited retries of a
 * failed load, keeping counts while the server is unreachable, and opening an item straight from
 * MainActivity's board_type and board_index extras. Drawables are checked by the resource id they
 * were created from, and error dialogs are counted as shown dialogs other than ProgressDialog.
 */
package com.norbevia.todaysaying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {

    private static int icon(ImageView image) {
        // Resource id the image's drawable was created from, so icons compare as ids.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tappingAnItemOpensItsDetailAndPullToRefreshReloadsIt() throws Exception {
        MainActivity main = TestApp.main();
        // The right cell of row 0 is array item 1, and its index travels in the intent.
        main.word_view.list_View.getChildAt(0).findViewById(R.id.item_02).performClick();
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DetailActivity.class.getName(), open.intent.getComponent().getClassName());
        assertEquals(main.word_view.json_array.getJSONObject(1).getString("index"), open.intent.getStringExtra("index"));

        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, open.intent).setup().get();
        // The like button's tag is set from the loaded item, so a non-null tag means the first
        // load is done.
        TestApp.until(() -> detail.like_btn.getTag() != null);
        JSONObject item = detail.json_post.ListDetail("W", open.intent.getStringExtra("index"));
        assertEquals(item.getString("title"), detail.item_title.getText().toString());
        assertEquals(item.getString("content"), detail.item_content.getText().toString());
        assertEquals(item.getString("like_count"), detail.like_count.getText().toString());
        assertEquals(item.getString("share_count"), detail.sh_count.getText().toString());
        // The word board (W) shows the top_title_3 icon.
        assertEquals(R.drawable.top_title_3, icon(detail.title_img));

        // Shares through the server directly, so only the refresh can show the count one higher.
        detail.json_post.Share("W", open.intent.getStringExtra("index"));
        String shared = String.valueOf(item.getInt("share_count") + 1);
        detail.onRefresh();
        TestApp.until(() -> detail.sh_count.getText().toString().equals(shared));
    }

    @Test
    public void likeSwitchesTheIconAndCountThroughTheServerAndBack() {
        DetailActivity detail = TestApp.detail("P", "1");
        int count = Integer.parseInt(detail.like_count.getText().toString());
        assertEquals("N", detail.like_btn.getTag());
        assertEquals(R.drawable.like_icon, icon(detail.like_img));

        // The icon switches at once, while the count follows the server's reply.
        detail.like_btn.performClick();
        assertEquals(R.drawable.like_icon_y, icon(detail.like_img));
        TestApp.until(() -> detail.like_count.getText().toString().equals(String.valueOf(count + 1)));
        assertEquals("Y", detail.like_btn.getTag());

        // A second click unlikes: the icon and tag go back to N and the count goes back to where
        // it began.
        detail.like_btn.performClick();
        assertEquals(R.drawable.like_icon, icon(detail.like_img));
        TestApp.until(() -> detail.like_count.getText().toString().equals(String.valueOf(count)));
        assertEquals("N", detail.like_btn.getTag());
    }

    @Test
    public void shareStartsAChooserWithTheLinkAndCountsTheShare() {
        DetailActivity detail = TestApp.detail("D", "2");
        String shared = String.valueOf(Integer.parseInt(detail.sh_count.getText().toString()) + 1);
        // Sharing starts a chooser around an ACTION_SEND whose text holds the title and a link
        // with idx and type for the item.
        detail.sh_btn.performClick();

        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(detail.item_title.getText().toString()));
        assertTrue(text, text.contains("idx=2&type=D"));
        TestApp.until(() -> detail.sh_count.getText().toString().equals(shared));
    }

    @Test
    public void aFailedLoadIsRetriedAtMostTwice() {
        // An index the server has no item for, so every load fails.
        Intent intent = new Intent().putExtra("type", "W").putExtra("index", "no-such-item");
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        TestApp.until(() -> networkDialogs() == 3);
        TestApp.until(() -> !detail.json_post.isLoadDialog());
        // Gives any further retry time to show up.
        for (int i = 0; i < 50; i++) {
            TestApp.until(() -> true);
        }
        // Three error dialogs are the first attempt plus two retries, and none come later;
        // init_count counts the retries.
        assertEquals(3, networkDialogs());
        assertEquals(2, detail.init_count);
    }

    @Test
    public void anUnreachableServerOnRefreshOrLikeKeepsTheItemAndItsCountsForTheList() {
        DetailActivity detail = TestApp.detail("W", "3");
        String title = detail.item_title.getText().toString();
        String likes = detail.like_count.getText().toString();
        detail.json_post.base_url = "http://127.0.0.1:9/";

        // Set by hand because onRefresh is called directly.
        detail.swipe_refresh_layout.setRefreshing(true);
        detail.onRefresh();
        TestApp.until(() -> !detail.swipe_refresh_layout.isRefreshing());
        assertEquals(title, detail.item_title.getText().toString());
        detail.like_btn.performClick();
        // The failed refresh and the failed like each leave one error dialog.
        TestApp.until(() -> networkDialogs() == 2);
        assertEquals(likes, detail.like_count.getText().toString());

        detail.onBackPressed();
        // The result still carries the like count shown before the failures.
        assertEquals(likes, shadowOf(detail).getResultIntent().getStringExtra("like"));
    }

    private static long networkDialogs() {
        // ProgressDialog is left out so only error dialogs are counted.
        return ShadowDialog.getShownDialogs().stream().filter(d -> !(d instanceof ProgressDialog)).count();
    }

    @Test
    public void openedAtAnItemItSelectsTheBoardAndDetailWaitsForTheStartAd() throws Exception {
        Intent intent = new Intent().putExtra("board_type", "P").putExtra("board_index", "2");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // board_type P selects the prayer board and its tab background.
        assertSame(main.prayer_view, main.main_view.getChildAt(0));
        assertEquals(R.drawable.tab_02, shadowOf(main.tab_02.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.tab_01_no, shadowOf(main.tab_01.getBackground()).getCreatedFromResId());
        ListView prayers = main.prayer_view.list_View;
        TestApp.until(() -> prayers.getChildCount() > 0);

        // Once the list has items, board_index opens that item's detail with start set.
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("2", open.intent.getStringExtra("index"));
        assertEquals("P", open.intent.getStringExtra("type"));
        assertTrue(open.intent.getBooleanExtra("start", false));

        // Only created, so the start-ad wait can be watched before the activity resumes.
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, open.intent).create().get();
        assertEquals(View.VISIBLE, detail.loading_layout.getVisibility());
        shadowOf(detail.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The loading layout stays up past 100 ms of looper time and is gone later, without the
        // activity finishing.
        assertEquals(View.VISIBLE, detail.loading_layout.getVisibility());
        TestApp.until(() -> detail.loading_layout.getVisibility() == View.GONE);
        assertFalse(detail.isFinishing());
    }
}
