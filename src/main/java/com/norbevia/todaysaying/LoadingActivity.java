/*
 * Runs at launch as a loading screen, then hands off to MainActivity. It clears the launcher badge
 * and all notifications, and takes board_type and board_index from the intent or its data URI. It
 * then asks the Play Billing library for active subscriptions and stores the result as the boolean
 * "InApp" in the "InApp" preferences. Once billing setup reports back or disconnects, it starts
 * MainActivity with the two board values. The activity finishes itself as soon as it stops.
 */
package com.norbevia.todaysaying;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;


public class LoadingActivity extends Activity
{

    String board_type,board_index;
    SharedPreferences preference;
    /**
     * Subscription product ids that count as an ad-removal purchase. A subscription matching
     * either one sets "InApp" to true.
     */
    private String itemName = "ad_remove_all_1";
    private String itemName2 = "ad_remove_all_12";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        // Reset the launcher badge count
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", 0);
        intent.putExtra("badge_count_package_name", "com.norbevia.todaysaying");
        intent.putExtra("badge_count_class_name", "com.norbevia.todaysaying.LoadingActivity");
        // FLAG_INCLUDE_STOPPED_PACKAGES also lets launcher receivers in stopped apps get the badge
        // reset. It is only applied above API 10.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) { intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES); }
        sendBroadcast(intent);
        board_type = getIntent().getStringExtra("board_type");
        board_index = getIntent().getStringExtra("board_index");

        if (getIntent() != null) {
            Uri data = getIntent().getData();
            // When the activity is opened through a URI, its query parameters replace the extras.
            // A parameter missing from the URI becomes null even if the extra had a value.
            if (data != null) {
                board_type = data.getQueryParameter("board_type");
                board_index = data.getQueryParameter("board_index");
            }
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();


            // Must be set before the billing callbacks run, because each of them writes to it. The
            // posted Runnable below guarantees that order.
            preference = getSharedPreferences("InApp", Activity.MODE_PRIVATE);

        // Posting defers the billing connection until after onCreate has returned on the UI
        // thread.
        new Handler().post(new Runnable()
        {
            @Override
            public void run()
            {
                checkPurchaseHttpConection();

            }
        });




    }

    public void checkPurchaseHttpConection(){
        BillingClient billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(new PurchasesUpdatedListener() {
                    // Left empty because this screen only reads existing purchases and never
                    // starts a purchase flow.
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

                    }
                })
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // Synchronous query of subscriptions only, using the list the billing client
                    // has cached.
                    Purchase.PurchasesResult purchasesResultNative = billingClient.queryPurchases(BillingClient.SkuType.SUBS);

                    // An empty list always stores false. With a non-empty list, true is stored
                    // only if some SKU matches. With one unrelated subscription nothing is
                    // written, so the previous "InApp" value is kept.
                    if(purchasesResultNative.getPurchasesList().size() > 0){
                        for (Purchase purchase : purchasesResultNative.getPurchasesList()) {
                            for (String sku :  purchase.getSkus()) {
                                if (itemName.equals(sku) || itemName2.equals(sku)) {
                                    Log.i("------","Loading Check 구매");
                                    SharedPreferences.Editor editor = preference.edit();
                                    editor.putBoolean("InApp", true);
                                    editor.commit();
                                    // Leaves only the SKU loop of the current purchase. Later
                                    // purchases are still checked, which at most writes true
                                    // again.
                                    break;
                                }
                            }
                        }
                    }else{
                        Log.i("------","Loading Check 미 구매");
                        SharedPreferences.Editor editor = preference.edit();
                        editor.putBoolean("InApp", false);
                        editor.commit();
                    }

                }else{
                    SharedPreferences.Editor editor = preference.edit();
                    editor.putBoolean("InApp", false);
                    editor.commit();
                }

                Log.i("------","StartMainActivity");
                // Runs for every setup result, OK or not, so MainActivity opens even when billing
                // is unavailable.
                StartMainActivity();

            }

            @Override
            public void onBillingServiceDisconnected() {
                SharedPreferences.Editor editor = preference.edit();
                editor.putBoolean("InApp", false);
                editor.commit();
                StartMainActivity();

            }

        });

    }

    public void StartMainActivity()
    {
        Intent it = new Intent(this, MainActivity.class);
        // CLEAR_TOP and NEW_TASK reuse any existing MainActivity task instead of stacking a second
        // copy. NO_ANIMATION suppresses the transition out of the loading screen.
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Null board values are passed through as they are, because MainActivity receives them
        // unchanged.
        it.putExtra("board_type", board_type);
        it.putExtra("board_index", board_index);
        startActivity(it);

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on stop removes this screen once MainActivity covers it, so pressing back
        // there does not return here.
        finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

}
