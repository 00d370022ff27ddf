/*
 * Checks MainActivity's three boards: word (W), prayer (P) and divide (D), each holding
 * json_array, page and total. Expected pages are fetched straight from the server through
 * main.json_post.List and compared as JSON text with what each board shows. Reloads are detected
 * by reference, since a board replaces json_array with a new array on each load. Failed loads are
 * made by pointing base_url at a local address where no server is expected, after which the board
 * must keep its array, its page and its spinner state.
 */
package com.norbevia.todaysaying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.IntSupplier;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class BoardsTest {
    private MainActivity main;

    @Before
    public void start() {
        main = TestApp.main();
    }

    private JSONArray page(String type, int page, String sort) throws Exception {
        // Sort T is by date and P by likes, as the sort tests assert.
        return main.json_post.List(type, page, sort).getJSONArray("List");
    }

    @Test
    public void tabsShowEachBoardTwoItemsARowLoadedOnce() throws Exception {
        JSONArray words = page("W", 1, "T");
        View row = main.word_view.list_View.getChildAt(0);
        assertEquals(words.getJSONObject(0).getString("title"), TestApp.text(row, R.id.item_text_01));
        assertEquals(words.getJSONObject(1).getString("title"), TestApp.text(row, R.id.item_text_02));
        // Two items per row, so rows round up: seven items give (7 + 1) / 2 = 4 rows.
        assertEquals((words.length() + 1) / 2, main.word_view.list_View.getAdapter().getCount());

        main.tab_02.performClick();
        // A tab loads its board on first click, so the test waits for its data.
        TestApp.until(() -> main.prayer_view.json_array.length() > 0);
        // main_view holds only the chosen board's view.
        assertSame(main.prayer_view, main.main_view.getChildAt(0));
        assertEquals(1, main.main_view.getChildCount());
        assertEquals(page("P", 1, "T").toString(), main.prayer_view.json_array.toString());
        main.tab_03.performClick();
        TestApp.until(() -> main.divide_view.json_array.length() > 0);
        assertSame(main.divide_view, main.main_view.getChildAt(0));
        assertEquals(page("D", 1, "T").toString(), main.divide_view.json_array.toString());

        JSONArray prayers = main.prayer_view.json_array;
        main.tab_02.performClick();
        TestApp.until(() -> true);
        // Returning to a loaded tab keeps the same array, so it was not fetched again.
        assertSame(prayers, main.prayer_view.json_array);
        assertSame(main.prayer_view, main.main_view.getChildAt(0));
    }

    @Test
    public void sortTabsReloadByLikesThenByDateAndSaveTheNewestCreation() throws Exception {
        SharedPreferences last = main.getSharedPreferences("SaveLast", 0);
        main.tab_02.performClick();
        TestApp.until(() -> main.prayer_view.json_array.length() > 0);
        main.tab_03.performClick();
        TestApp.until(() -> main.divide_view.json_array.length() > 0);
        // Cleared after all three boards have loaded by date, so the null check below sees only
        // what sorting by likes writes.
        last.edit().clear().commit();

        sorts("W", "word", main.word_view.sort_layout_01, main.word_view.sort_layout_02, () -> main.word_view.json_array);
        sorts("P", "prayer", main.prayer_view.sort_layout_01, main.prayer_view.sort_layout_02, () -> main.prayer_view.json_array);
        sorts("D", "divide", main.divide_view.sort_layout_01, main.divide_view.sort_layout_02, () -> main.divide_view.json_array);
    }

    private void sorts(String type, String key, View byDate, View byLikes, Supplier<JSONArray> list) throws Exception {
        SharedPreferences last = main.getSharedPreferences("SaveLast", 0);
        JSONArray before = list.get();
        byLikes.performClick();
        TestApp.until(() -> list.get() != before);
        assertEquals(page(type, 1, "P").toString(), list.get().toString());
        for (int i = 1; i < list.get().length(); i++) {
            // Each item has at least as many likes as the next.
            assertTrue(list.get().getJSONObject(i - 1).getInt("like_count") >= list.get().getJSONObject(i).getInt("like_count"));
        }
        // Sorting by likes stores nothing under the board's key.
        assertNull(last.getString(key, null));

        JSONArray byLikesList = list.get();
        byDate.performClick();
        TestApp.until(() -> list.get() != byLikesList);
        assertEquals(page(type, 1, "T").toString(), list.get().toString());
        // Sorting by date stores the first (newest) item's creation value under the board's key.
        assertEquals(list.get().getJSONObject(0).getString("creation"), last.getString(key, null));
    }

    @Test
    public void pullToRefreshReloadsPageOneOfTheCurrentSort() throws Exception {
        JSONArray before = main.word_view.json_array;
        main.word_view.sort_layout_02.performClick();
        TestApp.until(() -> main.word_view.json_array != before);
        // Set to 2 so the refresh must reset it to 1.
        main.word_view.page = 2;

        JSONArray sorted = main.word_view.json_array;
        main.word_view.onRefresh();
        TestApp.until(() -> main.word_view.json_array != sorted);
        assertEquals(1, main.word_view.page);
        assertEquals(page("W", 1, "P").toString(), main.word_view.json_array.toString());
    }

    @Test
    public void scrollingToTheEndAppendsTheNextPageUntilCount() throws Exception {
        WordLayout words = main.word_view;
        int count = main.json_post.List("W", 1, "T").getInt("Count");
        JSONArray first = page("W", 1, "T");
        JSONArray second = page("W", 2, "T");

        // json_object is replaced when the next page's response arrives, before the main thread
        // appends its items.
        JSONObject asked = words.json_object;
        TestApp.scrollToEnd(words.list_View);
        // Ten-second deadline, in nanoseconds.
        long end = System.nanoTime() + 10_000_000_000L;
        while (words.json_object == asked && System.nanoTime() < end) {
            Thread.sleep(20);
        }
        // The main looper does not run during these sleeps, so the items must not be appended yet.
        Thread.sleep(200);
        assertEquals("appended only on the main thread", first.length(), words.json_array.length());
        TestApp.until(() -> !main.json_post.isLoadDialog());
        // Count equals the first two pages together, so after page 2 the board holds everything.
        assertEquals(count, words.json_array.length());
        assertEquals(2, words.page);
        assertEquals(first.getJSONObject(0).toString(), words.json_array.getJSONObject(0).toString());
        assertEquals(second.getJSONObject(0).toString(), words.json_array.getJSONObject(first.length()).toString());

        // With every item loaded, scrolling again starts no load and keeps page 2.
        TestApp.scrollToEnd(words.list_View);
        assertFalse(main.json_post.isLoadDialog());
        assertEquals(2, words.page);
    }

    @Test
    public void oddCountLeavesLastRightCellInvisibleWithoutClickListener() {
        main.tab_02.performClick();
        // The prayer board holds three items, so its second row has only a left cell.
        TestApp.until(() -> main.prayer_view.json_array.length() == 3);
        ListView list = main.prayer_view.list_View;
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(row.findViewById(R.id.item_02).hasOnClickListeners());

        // The row built for position 0, whose right cell had a listener, is passed back as
        // convertView, so the adapter must hide that cell and drop its listener.
        row = list.getAdapter().getView(1, row, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_01).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.item_02).getVisibility());
        assertFalse(row.findViewById(R.id.item_02).hasOnClickListeners());
    }

    @Test
    public void unreachableServerLeavesTheListAndShowsTheNetworkDialog() {
        JSONArray before = main.word_view.json_array;
        main.json_post.base_url = "http://127.0.0.1:9/";
        main.word_view.sort_layout_02.performClick();
        TestApp.until(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && String.valueOf(shadowOf(dialog).getMessage()).startsWith("네크워크");
        });
        // A failed load leaves the very same array in place.
        assertSame(before, main.word_view.json_array);
    }

    @Test
    public void unreachableServerOnRefreshOrNextPageStopsTheSpinnerAndDialogAndKeepsThePage() {
        // Opens the other two tabs first so every board is loaded before the server address is
        // broken.
        main.tab_02.performClick();
        TestApp.until(() -> main.prayer_view.json_array.length() > 0);
        main.tab_03.performClick();
        TestApp.until(() -> main.divide_view.json_array.length() > 0);
        main.json_post.base_url = "http://127.0.0.1:9/";

        failsToLoad(main.word_view.swipe_refresh_layout, main.word_view, main.word_view.list_View,
                () -> main.word_view.json_array, () -> main.word_view.page, () -> main.word_view.total = 100);
        failsToLoad(main.prayer_view.swipe_refresh_layout, main.prayer_view, main.prayer_view.list_View,
                () -> main.prayer_view.json_array, () -> main.prayer_view.page, () -> main.prayer_view.total = 100);
        failsToLoad(main.divide_view.swipe_refresh_layout, main.divide_view, main.divide_view.list_View,
                () -> main.divide_view.json_array, () -> main.divide_view.page, () -> main.divide_view.total = 100);
    }

    private void failsToLoad(SwipeRefreshLayout spinner, SwipeRefreshLayout.OnRefreshListener board, ListView list,
                             Supplier<JSONArray> items, IntSupplier page, Runnable moreOnServer) {
        JSONArray before = items.get();
        // The spinner is set by hand because onRefresh is called directly; a failed load must turn
        // it off.
        spinner.setRefreshing(true);
        board.onRefresh();
        TestApp.until(() -> !spinner.isRefreshing());
        assertSame(before, items.get());

        // Raises total so reaching the end of the list asks for another page.
        moreOnServer.run();
        TestApp.scrollToEnd(list);
        TestApp.until(() -> !main.json_post.isLoadDialog());
        // The failed next page neither advances page nor adds items.
        assertEquals(1, page.getAsInt());
        assertEquals(before.length(), items.get().length());
    }

    @Test
    public void backFromDetailHandsItsCountsToTheList() throws Exception {
        main.tab_02.performClick();
        ListView list = main.prayer_view.list_View;
        TestApp.until(() -> list.getChildCount() > 0);
        list.getChildAt(0).findViewById(R.id.item_01).performClick();
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        String index = open.intent.getStringExtra("index");

        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, open.intent).setup().get();
        TestApp.until(() -> detail.like_btn.getTag() != null);
        // Expected like count after one like, as text.
        String liked = String.valueOf(Integer.parseInt(detail.like_count.getText().toString()) + 1);
        detail.like_btn.performClick();
        TestApp.until(() -> detail.like_count.getText().toString().equals(liked));
        detail.onBackPressed();
        // Back returns RESULT_OK with the detail's counts in the result intent.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());

        // Delivers that result to MainActivity as the answer to the detail it started.
        shadowOf(main).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        TestApp.until(() -> TestApp.text(list.getChildAt(0), R.id.like_count_1).equals(liked));
        JSONObject item = main.prayer_view.json_array.getJSONObject(0);
        assertEquals(index, item.getString("index"));
        assertEquals(liked, item.getString("like_count"));
        // Undoes the like on the server so its count is back where it began; N is the tag for not
        // liked.
        main.json_post.LikeClick("P", index, "N");
    }
}
