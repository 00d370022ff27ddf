/*
 * Checks ads and ad-removal billing in Robolectric. Unpaid screens show banners and interstitials.
 * A recorded PURCHASED subscription makes the app store InApp true and hide its ad controls, while
 * a missing or pending one makes it store false. Each test sets the purchase the billing client
 * reports with BillingClient.recordPurchase, drives the screens through TestApp, and reads the
 * InApp flag in the InApp preferences. Interstitial loads are counted from log lines, and the
 * network-error and recommended-app dialogs are read through ShadowAlertDialog.
 */
package com.norbevia.todaysaying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdsBillingTest {

    @After
    public void noPurchase() {
        // Clears the recorded purchase after each test so the next one starts with none.
        BillingClient.recordPurchase(null);
    }

    /** Presets the paid state, only where a test watches the app write false over it. */
    private static void paid() {
        // commit() writes synchronously, so the true value is stored before the click that should
        // overwrite it.
        RuntimeEnvironment.getApplication().getSharedPreferences("InApp", 0).edit().putBoolean("InApp", true).commit();
    }

    /** MainActivity as LoadingActivity opens it, once the subscription check found a yearly purchase. */
    private static MainActivity subscribed() {
        BillingClient.recordPurchase(new Purchase("ad_remove_all_12", Purchase.PurchaseState.PURCHASED));
        // The intent passed on to MainActivity; the assertion shows the subscription check stored
        // InApp true before that screen is built.
        Intent next = TestApp.launch(new Intent());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("InApp", 0).getBoolean("InApp", false));
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    private static long interstitialLoads() {
        // Counts log entries under the tag whose message is exactly onAdLoaded; tests compare
        // counts before and after a click, since earlier loads stay in the log.
        return ShadowLog.getLogsForTag("--------").stream().filter(l -> "onAdLoaded".equals(l.msg)).count();
    }

    private static View banner(android.app.Activity activity, int container) {
        // First child of the ad container, or null when the container is empty, which fails the
        // instanceof checks.
        return ((ViewGroup) activity.findViewById(container)).getChildAt(0);
    }

    @Test
    public void unpaidShowsBannersAndAnInterstitialOnFirstDetailThenByAdPercent() {
        MainActivity main = TestApp.main();
        assertTrue(banner(main, R.id.ad_view_container) instanceof AdView);
        TestApp.until(() -> main.preference.contains("AdPercent"));
        // Worked example: AdPercent 25 gives 4, so the first click loads an interstitial, the next
        // three load none, and the fifth loads the second.
        int opensPerAd = 100 / main.preference.getInt("AdPercent", 0);
        View item = main.word_view.list_View.getChildAt(0).findViewById(R.id.item_01);

        long loads = interstitialLoads();
        item.performClick();
        // The first detail open loads an interstitial.
        TestApp.until(() -> interstitialLoads() == loads + 1);
        for (int open = 1; open < opensPerAd; open++) {
            item.performClick();
            TestApp.until(() -> true);
            assertEquals(loads + 1, interstitialLoads());
        }
        item.performClick();
        TestApp.until(() -> interstitialLoads() == loads + 2);

        DetailActivity detail = TestApp.detail("W", "1");
        assertTrue(banner(detail, R.id.ad_view_container2) instanceof AdView);
    }

    @Test
    public void paidShowsNoAds() {
        MainActivity main = subscribed();
        assertEquals(View.GONE, main.loading_layout.getVisibility());
        assertEquals(View.GONE, main.ad_block_btn.getVisibility());
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.ad_view_container)).getChildCount());
        TestApp.until(() -> main.word_view.json_array.length() > 0);
        assertEquals(0, interstitialLoads());
    }

    @Test
    public void adRemovalAsksForTheMonthlyOrYearlySubscription() {
        MainActivity main = TestApp.main();
        main.ad_block_btn.performClick();
        assertEquals(View.VISIBLE, main.ad_block_layout.getVisibility());
        paid();
        // With no purchase recorded, the first removal button writes false over the preset and
        // leaves the ad-block button showing.
        main.ad_block_layout_block_btn.performClick();
        assertEquals(View.GONE, main.ad_block_layout.getVisibility());
        TestApp.until(() -> !main.preference.getBoolean("InApp", true));
        assertEquals(View.VISIBLE, main.ad_block_btn.getVisibility());

        Purchase yearly = new Purchase("ad_remove_all_12", Purchase.PurchaseState.PURCHASED);
        BillingClient.recordPurchase(yearly);
        paid();
        // With only the yearly product recorded, the first (monthly) button still finds nothing
        // and writes false.
        main.ad_block_layout_block_btn.performClick();
        TestApp.until(() -> !main.preference.getBoolean("InApp", true));

        JSONArray before = main.word_view.json_array;
        // The second button asks for the yearly product: it acknowledges the purchase, stores
        // true, hides the ad-block button and reloads the word list, seen as a new array instance.
        main.ad_block_layout_block2_btn.performClick();
        TestApp.until(() -> main.preference.getBoolean("InApp", false));
        assertTrue(yearly.isAcknowledged());
        assertEquals(View.GONE, main.ad_block_btn.getVisibility());
        TestApp.until(() -> main.word_view.json_array != before);

        Purchase monthly = new Purchase("ad_remove_all_1", Purchase.PurchaseState.PURCHASED);
        BillingClient.recordPurchase(monthly);
        // Resets the flag so DetailActivity opens unpaid and offers its own removal button, which
        // asks for the monthly product.
        main.preference.edit().putBoolean("InApp", false).commit();
        DetailActivity detail = TestApp.detail("W", "1");
        detail.detail_ad_block_btn.performClick();
        assertEquals(View.VISIBLE, detail.detail_ad_block_layout.getVisibility());
        detail.detail_ad_block_layout_block_btn.performClick();
        TestApp.until(() -> detail.preference.getBoolean("InApp", false));
        assertTrue(monthly.isAcknowledged());
        assertEquals(View.GONE, detail.detail_ad_block_btn.getVisibility());
    }

    @Test
    public void aPendingPurchaseLeavesAdsOn() {
        MainActivity main = TestApp.main();
        Purchase pending = new Purchase("ad_remove_all_1", Purchase.PurchaseState.PENDING);
        BillingClient.recordPurchase(pending);
        paid();
        main.ad_block_btn.performClick();
        // A PENDING purchase is neither acknowledged nor counted as paid.
        main.ad_block_layout_block_btn.performClick();
        TestApp.until(() -> !main.preference.getBoolean("InApp", true));
        assertFalse(pending.isAcknowledged());
        assertEquals(View.VISIBLE, main.ad_block_btn.getVisibility());
    }

    @Test
    public void paidBackAsksOnceThenCloses() {
        MainActivity main = subscribed();
        // Paid users get only the back-press toast; a second press finishes the activity.
        main.onBackPressed();
        assertEquals("뒤로 버튼을 한번 더 누르시면 앱이 종료됩니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void unpaidBackOffersTheRecommendedApps() throws Exception {
        MainActivity main = TestApp.main();
        String server = main.json_post.base_url;
        // Points requests at a local address where no server is expected, so the first back press
        // shows the network-error dialog instead of the app list and keeps the activity open.
        main.json_post.base_url = "http://127.0.0.1:9/";
        main.onBackPressed();
        TestApp.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("네크워크"));
        assertFalse(main.isFinishing());

        AlertDialog network = ShadowAlertDialog.getLatestAlertDialog();
        main.json_post.base_url = server;
        main.onBackPressed();
        // Waits for the loading dialog to close and for a dialog other than the network one to
        // become the latest.
        TestApp.until(() -> !main.json_post.isLoadDialog() && ShadowAlertDialog.getLatestAlertDialog() != network);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fetches the recommended apps directly to compare with the dialog's item count and with
        // the URL of item 1.
        JSONArray apps = new JSON_POST(main).RecommendAppList().getJSONArray("List");
        assertEquals(apps.length(), shadowOf(dialog).getAdapter().getCount());

        shadowOf(dialog).clickOnItem(1);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(apps.getJSONObject(1).getString("app_url")), view.getData());
        assertFalse(main.isFinishing());

        // The positive button is what finishes the activity; picking an app does not.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.until(() -> main.isFinishing());
    }
}
