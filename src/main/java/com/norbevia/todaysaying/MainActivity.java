/*
 * Runs the app's main screen. Three tab buttons swap one of three list layouts into main_view, and
 * opening an entry starts DetailActivity, whose returned like and share counts are written back
 * into the matching list. Unless the "InApp" preference flag is true, the screen loads an adaptive
 * banner and an interstitial. The interstitial is shown on the first counted detail view and
 * afterwards at a rate set by the server-supplied "AdPercent" value. The ad-removal buttons drive
 * a subscription purchase through billingHandler messages, and an acknowledged purchase sets the
 * flag and reloads the current list. At start the screen also sends the push token and device
 * details to a server, and a back press without the flag shows a recommended-app dialog before
 * exiting.
 */
package com.norbevia.todaysaying;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 *
 * 메인화면
 *
 */

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Preference file "InApp". Its "InApp" boolean decides whether ads and the ad-removal button
     * appear, and its "AdPercent" int sets how often DetailView shows an interstitial. Both are
     * read here and written by the billing callbacks and SetPushTokenPost.
     */
    SharedPreferences preference;

    /**
     * Tab buttons. onSetTab gives exactly one of them its selected drawable and the other two
     * their "_no" drawables.
     */
    CustomButton tab_01, tab_02, tab_03;
    CustomButton setting_btn;

    // 광고 차단 버튼
    CustomButton ad_block_btn;

    // 광고 차단 레이아웃
    RelativeLayout ad_block_layout;

    // 광고 차단 버튼들
    CustomButton ad_block_layout_block_btn, ad_block_layout_block2_btn, ad_block_layout_close_btn;

    /**
     * Container for the list of the current tab. Each tab switch empties it through
     * RemoveRootLayout before adding a layout, so it holds one list at a time.
     */
    LinearLayout main_view;
    /**
     * The three layouts are built once in onCreate and reattached on every tab switch, so each
     * keeps its json_array and sort between switches.
     */
    WordLayout word_view;
    PrayerLayout prayer_view;
    DivideLayout divide_view;

    /**
     * Helper used for the loading and timeout dialogs, the recommended-app request, and
     * domain_url, which prefixes icon paths.
     */
    JSON_POST json_post;

    /**
     * The launcher is registered as a field initializer because the activity result API must be
     * set up before the activity is started. The callback ignores the result, so a denial changes
     * nothing on this screen.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            });

    /**
     * Counts detail openings since the last interstitial chance. DetailView raises it and resets
     * it to zero once the percentage threshold is reached.
     */
    private int ad_count = 0;

    /**
     * Besides being shown, this layout's visibility records which ad-removal button was pressed.
     * getContentsList reads it to choose the subscription product.
     */
    RelativeLayout month_sort_layout;

    LinearLayout banner1_layout;
    /**
     * Covers the screen until the interstitial loads or fails to load. While it is visible,
     * onBackPressed does nothing.
     */
    RelativeLayout loading_layout;
    private AdView adView;
    private FrameLayout adContainerView;
    /**
     * Holds a loaded interstitial, or null when none is ready. Every show clears it and
     * immediately calls onAdLoad, so each loaded ad is shown at most once.
     */
    private InterstitialAd mInterstitialAd;

    /**
     * On returning to the activity, resets the static mContext and broadcasts a badge count of 0
     * naming the launcher activity, so launchers that listen for this action clear the icon badge.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        mContext = this;

        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", 0); // ... 뱃지 개수
        intent.putExtra("badge_count_package_name", "com.norbevia.todaysaying"); // ... 현재 실행 중인 패키지
        intent.putExtra("badge_count_class_name", "com.norbevia.todaysaying.LoadingActivity"); // ... 런처 액티비티

        // Lets receivers in packages that are in the stopped state still get the broadcast.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }

        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the static reference makes the ad-showing paths in onAdLoad and DetailView skip
        // the show once this activity is destroyed.
        mContext = null;
    }

    /**
     * Index of the current tab: 0 is word_view ("W"), 1 is prayer_view ("P") and 2 is divide_view
     * ("D"). confirmPerchase passes it to onDataReSet so the visible list is rebuilt.
     */
    int page = 0;

    /**
     * The order of steps matters: every view, including loading_layout and ad_block_btn, is looked
     * up before initAd and onAdLoad touch them. mContext is set before any billing or adapter code
     * reads it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Only API 33 and later need the runtime POST_NOTIFICATIONS grant; older versions skip the
        // whole block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // 33 이상이면

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // When the system says a rationale should be shown, only a toast pointing to the
                // phone's settings appears. Otherwise the explanatory dialog is shown and the
                // system prompt is launched straight after it, so both appear together.
                if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    // 사용자가 거부만 안누르면
                    // 이 부분이 항상 false 로 리턴됨
                    // 권한 요청을 여러번 거부하면 더이상 창이 뜨지 않으며 이때는 true를 반환함

                    Toast.makeText(this, "휴대폰 설정메뉴에서 앱알림을 허용하시면 매일 좋은글이 배달됩니다!", Toast.LENGTH_LONG).show();
                } else {
                    // 요청 최초 실행부분
                    AlertDialog.Builder builder = new AlertDialog.Builder(this,
                            0);
                    builder.setMessage("\n\n\n알림을 [허용] 하시면\n\n매일 좋은글을\n받으실 수 있습니다!\n\n\n\n")
                            .setTitle("알림을 [허용] 하세요!")
                            .setNegativeButton("확인", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    builder.create().show();

                    // 퍼미션 확인
                    // 인자값으로 안드로이드 매니패스트에 추가한 권한값을 넣어줌
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                }
            }
        }

        preference = getSharedPreferences("InApp", Context.MODE_PRIVATE);

        // Must be set before json_post is built and before any billing call, since
        // BillingClient.newBuilder and ArrayAdapterFinish read MainActivity.mContext.
        mContext = this;
        json_post = new JSON_POST(this);
        setting_btn = (CustomButton) findViewById(R.id.setting_btn);

        tab_01 = (CustomButton) findViewById(R.id.tab_01);
        tab_02 = (CustomButton) findViewById(R.id.tab_02);
        tab_03 = (CustomButton) findViewById(R.id.tab_03);

        setting_btn.setOnClickListener(this);

        tab_01.setOnClickListener(this);
        tab_02.setOnClickListener(this);
        tab_03.setOnClickListener(this);

        month_sort_layout = findViewById(R.id.month_sort_layout);

        // 광고 차단 버튼
        ad_block_btn = findViewById(R.id.ad_block_btn);
        ad_block_btn.setOnClickListener(this);

        // 광고 차단 클릭 시 나타나는 레이아웃
        ad_block_layout = findViewById(R.id.ad_block_layout);

        // 광고 차단 클릭 시 나타나는 레이아웃 - 광고 차단하기 버튼
        ad_block_layout_block_btn = findViewById(R.id.ad_block_layout_block_btn);

        // 광고 차단 클릭 시 나타나는 레이아웃 - 광고 차단하기2(월간 유료 정기 결제) 버튼
        ad_block_layout_block2_btn = findViewById(R.id.ad_block_layout_block2_btn);

        // 광고 차단 클릭 시 나타나는 레이아웃 - 닫기 버튼
        ad_block_layout_close_btn = findViewById(R.id.ad_block_layout_close_btn);

        ad_block_layout_block_btn.setOnClickListener(this);
        ad_block_layout_block2_btn.setOnClickListener(this);
        ad_block_layout_close_btn.setOnClickListener(this);

        // loading_layout = 전면 광고 로드가 끝나기 전까지 보여지는 레이아웃
        loading_layout = findViewById(R.id.loading_layout);

        main_view = (LinearLayout) findViewById(R.id.main_view);

        // All three layouts are created up front, even though only one is attached at a time.
        word_view = new WordLayout(MainActivity.this);

        prayer_view = new PrayerLayout(MainActivity.this);

        divide_view = new DivideLayout(MainActivity.this);

        // The ad-removal entry button is shown only while no purchase has been recorded.
        if (!preference.getBoolean("InApp", false)) {
            // false 광고
            ad_block_btn.setVisibility(View.VISIBLE);
        } else {
            ad_block_btn.setVisibility(View.GONE);
        }

        // With no "board_type" extra, or an empty one, the word list is shown without a detail
        // screen. "W", "P" or "D" selects tab 0, 1 or 2, loads that list and opens the entry named
        // by "board_index" with start set to true, so this opening is not counted for ads. Any
        // other value attaches no list.
        String type = getIntent().getStringExtra("board_type");
        if (type == null || type.length() == 0) {

            main_view.addView(word_view);
            word_view.InitView(word_view.sort);

        } else {

            if (type.equals("W")) {
                page = 0;
                onSetTab(0);

                RemoveRootLayout();
                main_view.addView(word_view);
                word_view.InitView(word_view.sort);

                DetailView(getIntent().getStringExtra("board_index"), "W", true);

            } else if (type.equals("P")) {
                page = 1;
                onSetTab(1);

                RemoveRootLayout();
                main_view.addView(prayer_view);
                prayer_view.InitView(prayer_view.sort);

                DetailView(getIntent().getStringExtra("board_index"), "P", true);

            } else if (type.equals("D")) {
                page = 2;
                onSetTab(2);

                RemoveRootLayout();
                main_view.addView(divide_view);
                divide_view.InitView(divide_view.sort);

                DetailView(getIntent().getStringExtra("board_index"), "D", true);
            }

        }

        // 푸시 토큰을 알아내서 서버로 전송
        SetPushTokenPost();

        // With the flag set there is no interstitial to wait for, so the overlay is hidden at
        // once. Otherwise onAdLoad's callbacks hide it.
        if (preference.getBoolean("InApp", false)) {
            loading_layout.setVisibility(View.GONE);
        } else {
            // false 광고
            initAd();
        }
    }

    /**
     * Initializes the ads SDK, adds a banner sized to the screen width and loads it, then starts
     * the first interstitial load through onAdLoad. The initialization callback is empty, so
     * loading does not wait for it to finish.
     */
    private void initAd() {
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        adContainerView = findViewById(R.id.ad_view_container);
        adView = new AdView(this);
        adView.setAdUnitId(this.getString(R.string.list_banner_id));

        adContainerView.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();

        // The size must be set before loadAd. getAdSize derives it from the current display width.
        AdSize adSize = getAdSize();
        // Set the adaptive ad size on the ad view.
        adView.setAdSize(adSize);
        // Start loading the ad in the background.
        adView.loadAd(adRequest);

        onAdLoad();
    }

    /**
     * Requests one interstitial. It is called again after each show to keep one ad preloaded, and
     * it rechecks the flag so that no more ads load after a purchase.
     */
    public void onAdLoad() {
        if (preference.getBoolean("InApp", false)) {
            loading_layout.setVisibility(View.GONE);
        } else {
            mInterstitialAd = null;

            AdRequest adRequest = new AdRequest.Builder().build();

            InterstitialAd.load(this, MainActivity.this.getResources().getString(R.string.start_banner_id), adRequest,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                            // The mInterstitialAd reference will be null until
                            // an ad is loaded.

                            Log.i("--------", "onAdLoaded");

                            mInterstitialAd = interstitialAd;

                            loading_layout.setVisibility(View.GONE);

                            // ad_load_start is set by DetailView when the first counted detail
                            // opened before any ad was ready. The late ad is shown here once, and
                            // only if the activity is alive and Application reports the app in the
                            // foreground.
                            if (ad_load_start == true) {
                                ad_load_start = false;

                                if (mContext != null) {
                                    if (Application.getAppStatus() == Application.AppStatus.FOREGROUND) {
                                        mInterstitialAd.show(MainActivity.this);
                                        // Clearing the reference before reloading ensures the same
                                        // ad object is never shown twice.
                                        mInterstitialAd = null;

                                        onAdLoad();
                                    }
                                }
                            }

                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            // Handle the error
                            Log.i("--------", "onAdFailedToLoad");

                            // On failure the overlay is still hidden so the screen becomes usable.
                            // There is no retry here, so no interstitial is ready until onAdLoad
                            // runs again.
                            mInterstitialAd = null;

                            loading_layout.setVisibility(View.GONE);
                        }
                    });
        }
    }

    /**
     * Converts the display width from pixels to dp for the anchored adaptive banner. For example,
     * 1080 px at density 2.625 gives 411.43, which is truncated to 411 dp.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.setting_btn:
                Intent intent = new Intent(MainActivity.this, SettingActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_in_r, R.anim.activity_no_change);
                break;

            // Each tab records page, highlights its button, then reattaches its layout. onDataSet
            // reloads the layout only if it has no items yet.
            case R.id.tab_01:
                page = 0;
                onSetTab(0);
                onDataSet(page);
                break;
            case R.id.tab_02:
                page = 1;
                onSetTab(1);
                onDataSet(page);
                break;
            case R.id.tab_03:
                page = 2;
                onSetTab(2);
                onDataSet(page);
                break;

            // Only opens the panel. Purchasing starts from the panel's own buttons.
            case R.id.ad_block_btn:
                // 광고 차단 버튼 눌렀을 경우 = 광고 차단 레이아웃 보여줌
                ad_block_layout.setVisibility(View.VISIBLE);
                break;
            case R.id.ad_block_layout_block_btn:
                // 광고 차단 레이아웃 - 광고 차단하기 버튼

                ad_block_layout.setVisibility(View.GONE);

                // VISIBLE here marks the "ad_remove_all_1" product for getContentsList, and the
                // second button sets GONE to mark "ad_remove_all_12". Both messages lead to the
                // same initBilling call.
                month_sort_layout.setVisibility(View.VISIBLE);

                // Sent through billingHandler, so billing setup runs on the main thread after this
                // click handler returns.
                billingHandler.sendEmptyMessage(BillingCom.HANDLER_BILLING_INIT);
                break;
            case R.id.ad_block_layout_block2_btn:
                // 광고 차단 레이아웃 - 광고 차단하기2(월간 유료 정기 결제) 버튼

                ad_block_layout.setVisibility(View.GONE);

                month_sort_layout.setVisibility(View.GONE);

                billingHandler.sendEmptyMessage(BillingCom.HANDLER_BILLING_INIT2);
                break;
            // Closing only hides the panel; month_sort_layout keeps whatever visibility it had.
            case R.id.ad_block_layout_close_btn:
                // 광고 차단 레이아웃 - 닫기 버튼

                ad_block_layout.setVisibility(View.GONE);
                break;
        }

    }

    /**
     * Sets tab n's drawable to selected and the other two to "_no". An index outside 0 to 2 leaves
     * all three unchanged.
     */
    public void onSetTab(int n) {
        switch (n) {
            case 0:
                tab_01.setBackgroundResource(R.drawable.tab_01);
                tab_02.setBackgroundResource(R.drawable.tab_02_no);
                tab_03.setBackgroundResource(R.drawable.tab_03_no);

                break;
            case 1:
                tab_01.setBackgroundResource(R.drawable.tab_01_no);
                tab_02.setBackgroundResource(R.drawable.tab_02);
                tab_03.setBackgroundResource(R.drawable.tab_03_no);

                break;
            case 2:
                tab_01.setBackgroundResource(R.drawable.tab_01_no);
                tab_02.setBackgroundResource(R.drawable.tab_02_no);
                tab_03.setBackgroundResource(R.drawable.tab_03);

                break;
        }
    }

    /**
     * Reattaches the layout for tab n and calls InitView only when its json_array is empty.
     * Returning to a tab that already loaded items keeps them without reloading.
     */
    public void onDataSet(int n) {
        switch (n) {
            case 0:
                RemoveRootLayout();
                main_view.addView(word_view);
                if (word_view.json_array.length() == 0) {
                    word_view.InitView(word_view.sort);
                }

                break;
            case 1:
                RemoveRootLayout();
                main_view.addView(prayer_view);
                if (prayer_view.json_array.length() == 0) {
                    prayer_view.InitView(prayer_view.sort);
                }

                break;
            case 2:
                RemoveRootLayout();
                main_view.addView(divide_view);
                if (divide_view.json_array.length() == 0) {
                    divide_view.InitView(divide_view.sort);
                }

                break;
        }
    }

    /**
     * Same as onDataSet, except InitView is always called with the layout's current sort. This
     * forces a fresh load, which confirmPerchase relies on after a purchase.
     */
    public void onDataReSet(int n) {
        switch (n) {
            case 0:
                RemoveRootLayout();
                main_view.addView(word_view);
                word_view.InitView(word_view.sort);

                break;
            case 1:
                RemoveRootLayout();
                main_view.addView(prayer_view);
                prayer_view.InitView(prayer_view.sort);

                break;
            case 2:
                RemoveRootLayout();
                main_view.addView(divide_view);
                divide_view.InitView(divide_view.sort);

                break;
        }
    }

    /**
     * Empties main_view so the next addView leaves exactly one list attached.
     */
    public void RemoveRootLayout() {
        if (main_view.getChildCount() != 0) {
            main_view.removeAllViews();
        }
    }

    /**
     * Opens DetailActivity with request code 99999 and then decides whether to show an
     * interstitial. start true (a launch from onCreate's extras) never shows one. The first later
     * call shows a ready ad or sets ad_load_start so onAdLoad shows it when it arrives. Calls
     * after that use the ad_count threshold.
     */
    public void DetailView(String index, String type, boolean start) {
        Intent intent = new Intent(MainActivity.this, DetailActivity.class);
        intent.putExtra("index", index);
        intent.putExtra("type", type);
        intent.putExtra("start", start);
        startActivityForResult(intent, 99999);
        overridePendingTransition(R.anim.activity_in_r, R.anim.activity_no_change);
        if (start == true) {
            // 처음 상세보기 띄울때 = 알림과 같은 곳에서 시작할때
        } else {
            // app_first_start is cleared on the first counted opening whether or not an ad was
            // shown, so this branch runs only once per activity instance.
            if (app_first_start == true) {
                app_first_start = false;

                if (mInterstitialAd != null) {
                    if (mContext != null) {
                        if (Application.getAppStatus() == Application.AppStatus.FOREGROUND) {
                            mInterstitialAd.show(this);
                            mInterstitialAd = null;

                            onAdLoad();
                        }
                    }
                } else {
                    ad_load_start = true;
                }

            } else {
                ad_count++;

                // 광고 퍼센트
                int count = ad_count * preference.getInt("AdPercent", 20) / 100;
                if (count > 0) {
                    // The counter resets even when no ad is ready or the app is in the background,
                    // so a missed chance waits for a full new cycle.
                    ad_count = 0;

                    if (mInterstitialAd != null) {
                        if (mContext != null) {
                            if (Application.getAppStatus() == Application.AppStatus.FOREGROUND) {
                                mInterstitialAd.show(this);
                                mInterstitialAd = null;

                                onAdLoad();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only results from DetailActivity (request 99999) that returned RESULT_OK are applied. In
     * that case data is read without a null check. The "type" extra picks which layout's
     * ItemRefresh gets the new "like" and "sh" strings, with null for its second and fourth
     * arguments.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 상세에서 바뀐 좋아요, 공유 수를 목록에 적용
        if (requestCode == 99999 && resultCode == RESULT_OK) {
            String type = data.getStringExtra("type");
            String index = data.getStringExtra("index");
            if ("W".equals(type)) {
                word_view.ItemRefresh(index, null, data.getStringExtra("like"), null, data.getStringExtra("sh"));
            } else if ("P".equals(type)) {
                prayer_view.ItemRefresh(index, null, data.getStringExtra("like"), null, data.getStringExtra("sh"));
            } else if ("D".equals(type)) {
                divide_view.ItemRefresh(index, null, data.getStringExtra("like"), null, data.getStringExtra("sh"));
            }
        }
    }

    /**
     * Created during field initialization on the main thread, so Runnables posted from worker
     * threads and token retries run on the UI thread.
     */
    Handler mHandler = new Handler();

    /**
     * Set when the first counted detail opens before an interstitial is ready. onAdLoaded consumes
     * it once.
     */
    boolean ad_load_start = false;

    /**
     * True until DetailView handles its first counted opening.
     */
    boolean app_first_start = true;

    /**
     * The checks run in priority order: the loading overlay swallows the press; an open ad-removal
     * panel is closed; with a purchase, a second press within FINSH_INTERVAL_TIME exits; without a
     * purchase, the recommended-app dialog offers the exit.
     */
    @Override
    public void onBackPressed() {
        if (loading_layout.getVisibility() == View.VISIBLE) {

        } else {
            if (ad_block_layout.getVisibility() == View.VISIBLE) {

                ad_block_layout.setVisibility(View.GONE);

            } else {

                if (preference.getBoolean("InApp", false)) {
                    long tempTime = System.currentTimeMillis();
                    long intervalTime = tempTime - backPressedTime;

                    // backPressedTime starts at 0, so the first press gives a huge interval and
                    // only shows the toast. A second press 1500 ms later exits. One 2500 ms later
                    // shows the toast again and restarts the window.
                    if (0 <= intervalTime && FINSH_INTERVAL_TIME >= intervalTime) {
                        super.onBackPressed();
                    } else {
                        backPressedTime = tempTime;
                        Toast.makeText(getApplicationContext(), "뒤로 버튼을 한번 더 누르시면 앱이 종료됩니다.", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    // 종료 시 추천 앱 목록 표시
                    json_post.LoadDialog_start("Loading..");
                    // The request runs on a worker thread and the result goes back to the UI
                    // thread through mHandler. If the response is null, the loading dialog is
                    // closed and nothing else happens, so that back press neither exits nor shows
                    // a dialog.
                    new Thread(new Runnable() {
                        public void run() {
                            final JSONObject finish_object = json_post.RecommendAppList();

                            mHandler.post(new Runnable() {
                                public void run() {
                                    json_post.LoadDialog_stop();
                                    if (finish_object == null) {
                                        return;
                                    }

                                    try {
                                        // Expects a "List" array whose objects carry "app_icon"
                                        // for the row image and "app_url" for the click target.
                                        final JSONArray finish_array = finish_object.getJSONArray("List");

                                        ArrayAdapterFinish finish = new ArrayAdapterFinish(mContext, finish_array);
                                        AlertDialog.Builder builder = null;

                                        // A Holo light dialog theme is used on API 14 and later;
                                        // older versions use the default theme.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                            builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT);
                                        } else {
                                            builder = new AlertDialog.Builder(mContext);
                                        }

                                        builder.setAdapter(finish, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int item) {
                                                try {
                                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                                    // The dialog row index equals the array index
                                                    // because the adapter maps each position to one
                                                    // array element.
                                                    intent.setData(Uri.parse(finish_array.getJSONObject(item).getString("app_url")));
                                                    startActivity(intent);

                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        })
                                                .setPositiveButton("앱 종료", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // This button is the only place in this path where
                                                        // the activity is finished; tapping an app row opens
                                                        // its URL and leaves the dialog handling to the
                                                        // platform.
                                                        finish();
                                                    }
                                                }).show();

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }).start();
                }

            }

        }
    }

    /**
     * Static reference to the live MainActivity. It is set in onCreate and onRestart and cleared
     * in onDestroy, and the adapter, the billing builders and the ad-show guards all read it.
     */
    public static Context mContext;

    /**
     * Adapter for the recommended-app dialog: one row per element of the JSON array. getItem and
     * getItemId both return the position.
     */
    public class ArrayAdapterFinish extends BaseAdapter {
        private JSONArray finish_array;

        public ArrayAdapterFinish(Context context, JSONArray make_array) {
            finish_array = make_array;
        }

        public int getCount() {
            return finish_array.length();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A layout is inflated only when no recycled row is supplied. Otherwise convertView is
            // reused and only its icon is reloaded.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) MainActivity.mContext.getApplicationContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.recommend_app_item, parent, false);
            }

            ImageView app_icon = (ImageView) convertView.findViewById(R.id.app_icon);

            try {
                // The icon URL is json_post.domain_url followed by the element's "app_icon" path.
                // If that field cannot be read, the exception is printed and the row is returned
                // without a new image request.
                Picasso.with(mContext).load(json_post.domain_url + finish_array.getJSONObject(position).getString("app_icon")).into(app_icon);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }

    //종료 이벤트 처리
    private final long FINSH_INTERVAL_TIME = 2000;
    /**
     * Time of the last back press that showed the exit toast; used only on the purchased path.
     */
    private long backPressedTime = 0;

    /**
     * The outer thread only starts the asynchronous token request. The completion listener either
     * retries or hands the upload to another thread. The server's reply supplies the "AdPercent"
     * value that DetailView uses.
     */
    public void SetPushTokenPost() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // By default the Tasks API runs completion listeners on the main thread, which
                    // is why the HTTP work below is moved to its own thread.
                    FirebaseMessaging.getInstance().getToken()
                            .addOnCompleteListener(new OnCompleteListener<String>() {
                                @Override
                                public void onComplete(@NonNull Task<String> task) {
                                    if (!task.isSuccessful()) {
                                        Log.w("TAG", "Fetching FCM registration token failed", task.getException());
                                        return;
                                    }

                                    // Get new FCM registration token
                                    final String token = task.getResult();

                                    // An empty or null token schedules the whole method again
                                    // after 500 ms. The shown code sets no limit on the number of
                                    // retries.
                                    if (token == null || token.length() == 0) {

                                        // 토큰이 없으면 잠시 후 다시 시도
                                        mHandler.postDelayed(new Runnable() {

                                            @Override
                                            public void run() {
                                                SetPushTokenPost();
                                            }
                                        }, 500L);

                                    } else {

                                        new Thread(new Runnable() {
                                            public void run() {

                                                HttpClient client = new DefaultHttpClient();

                                                HttpPost post = new HttpPost("https://push.example/todaysaying/app/push_set.php");
                                                // The token is saved under "registrationId" in the
                                                // "PUSH" file before the upload, so it is stored
                                                // even if the request fails.
                                                SharedPreferences sharedPreferences = getSharedPreferences("PUSH", Context.MODE_PRIVATE);
                                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                                editor.putString("registrationId", token);
                                                editor.commit();

                                                List<NameValuePair> list = new ArrayList<NameValuePair>();

                                                final String deviceId = Settings.Secure.getString(MainActivity.this.getContentResolver(),
                                                        Settings.Secure.ANDROID_ID);

                                                // "push_yn" defaults to true, so a device that never
                                                // changed the setting reports "Y".
                                                if (sharedPreferences.getBoolean("push_yn", true)) {
                                                    list.add(new BasicNameValuePair("push_yn", "Y"));
                                                } else {
                                                    list.add(new BasicNameValuePair("push_yn", "N"));
                                                }
                                                list.add(new BasicNameValuePair("device_id", deviceId));
                                                Log.i("Main_Activity", "onRegistered: registrationId=" + token);

                                                Log.i("Main_Activity", "onRegistered: device_id=" + deviceId);

                                                list.add(new BasicNameValuePair("push_id", token));
                                                list.add(new BasicNameValuePair("package", "com.norbevia.todaysaying"));

                                                PackageInfo pi = null;
                                                try {
                                                    pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                                                } catch (PackageManager.NameNotFoundException e) {
                                                    e.printStackTrace();
                                                }

                                                list.add(new BasicNameValuePair("version", pi.versionName));

                                                final SharedPreferences preference = getSharedPreferences("InApp", Context.MODE_PRIVATE);
                                                // Reports the purchase flag so the server knows
                                                // whether this device has ads removed.
                                                if (preference.getBoolean("InApp", false)) {
                                                    list.add(new BasicNameValuePair("inapp", "true"));
                                                } else {
                                                    list.add(new BasicNameValuePair("inapp", "false"));
                                                }

                                                try {
                                                    post.setEntity(new UrlEncodedFormEntity(list, "UTF-8"));
                                                    HttpResponse response = client.execute(post);
                                                    HttpEntity entity = response.getEntity();
                                                    // The body must be a JSON object with an integer
                                                    // "ad_percent". If an IOException or JSONException
                                                    // is caught, the stored "AdPercent" keeps its
                                                    // previous value, or DetailView's default of 20.
                                                    JSONObject obj = new JSONObject(EntityUtils.toString(entity));

                                                    SharedPreferences.Editor editor1 = getSharedPreferences("InApp", Context.MODE_PRIVATE).edit();
                                                    editor1.putInt("AdPercent", obj.getInt("ad_percent"));
                                                    editor1.commit();

                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                // Runs after success or after either caught
                                                // exception and releases the client's connections.
                                                client.getConnectionManager().shutdown();
                                            }
                                        }).start();
                                    }
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * Built during field initialization on the main thread, so it is tied to the main looper and
     * billing callbacks use it to move each step onto the UI thread. Both INIT codes call
     * initBilling; the product choice comes from month_sort_layout's visibility.
     */
    public Handler billingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case BillingCom.HANDLER_BILLING_INIT:
                    // 광고 차단하기
                    initBilling();
                    break;
                case BillingCom.HANDLER_BILLING_INIT2:
                    // 광고 차단하기2(월간 정기결제)
                    initBilling();
                    break;
                case BillingCom.HANDLER_BILLING_GET_CONTENTS:
                    getContentsList();
                    break;
                case BillingCom.HANDLER_BILLING_HISTORY_PURCHASE:
                    // 구매 여부 확인
                    checkPurchaseHttpConection();
                    break;
                case BillingCom.HANDLER_BILLING_CONNECTION_FAIL:
                    // 빌링 서버 접근 실패
                    json_post.TimeoutDialog();
                    break;
            }
        }
    };

    /**
     * Message codes for billingHandler's msg.what values.
     */
    public static class BillingCom {
        public static final int HANDLER_BILLING_INIT = 0;
        public static final int HANDLER_BILLING_INIT2 = 1;
        public static final int HANDLER_BILLING_GET_CONTENTS = 2;
        public static final int HANDLER_BILLING_SHOW_PURCHASE = 3;
        public static final int HANDLER_BILLING_HISTORY_PURCHASE = 4;
        public static final int HANDLER_BILLING_CONNECTION_FAIL = 5;
    }

    /**
     * Replaced by a new client on every initBilling and checkPurchaseHttpConection call.
     */
    private BillingClient billingClient;

    /**
     * A PURCHASED purchase that is not yet acknowledged is acknowledged. When that callback fires,
     * it sets the flag, hides the ad-removal button and rebuilds the current tab. An already
     * acknowledged purchase changes nothing here. PENDING and any other state store false.
     */
    public void confirmPerchase(final Purchase purchase) {
        // purchase = 구매가 완료되었을 때 가져오는 객체

        // purchaseState // 구매 상태 : PURCHASED(구매 완료), PENDING(보류 중), UNSPECIFIED_STATE(구매 상태가 없는 경우) 중 하나입니다.

        // purchaseToken // 구매 완료후 Google Play 에서 제공하는 토큰을 의미
        // originalJson // 구매 정보를 담은 JSON 입니다.

        Log.i("------", purchase.getOriginalJson());

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) { // 구매 완료시
            if (purchase.isAcknowledged() == false) {
                AcknowledgePurchaseParams acknowledgePurchaseParams;

                acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken()).build();

                billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                        new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(final BillingResult billingResult) {
                                // 구매확정 콜백
                                Log.i("------", "구매확정콜백");

                                // commit writes synchronously, so reads of "InApp" right after
                                // this, such as onAdLoad's check, already see true.
                                SharedPreferences.Editor editor = preference.edit();
                                editor.putBoolean("InApp", true);
                                editor.commit();

                                ad_block_btn.setVisibility(View.GONE);

                                onDataReSet(page);
                            }
                        });
            }
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) { // 구매 보류 중(결제 대기)

            SharedPreferences.Editor editor = preference.edit();
            editor.putBoolean("InApp", false);
            editor.commit();

        } else {
            // purchaseState = UNSPECIFIED_STATE 일때 ( 구매 상태가 없는 경우 )

            SharedPreferences.Editor editor = preference.edit();
            editor.putBoolean("InApp", false);
            editor.commit();
        }
    }

    /**
     * Subscription product ids. itemName is bought when month_sort_layout is visible and itemName2
     * when it is gone; checkPurchaseHttpConection accepts either one.
     */
    private String itemName = "ad_remove_all_1";
    private String itemName2 = "ad_remove_all_12";

    /**
     * Builds a client that reports purchases to purchasesUpdatedListener and connects. An OK setup
     * posts GET_CONTENTS, which leads to getContentsList. Any other setup code posts
     * CONNECTION_FAIL, and a disconnect shows the timeout dialog directly.
     */
    public void initBilling() {
        billingClient = BillingClient.newBuilder(mContext)
                .enablePendingPurchases() // 대기 중인 구매 활성화 설정 기본 설정
                .setListener(purchasesUpdatedListener) // purchasesUpdatedListener 설정 purchasesUpdatedListener 객체는 구매 완료 된 정보를
                // 가져오는 객체
                .build();

        billingClient.startConnection(new BillingClientStateListener() { // Google Play에 연결 설정
            @Override
            public void onBillingSetupFinished(final BillingResult billingResult) {
                // 응답 코드가 OK 일때
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    billingHandler.sendEmptyMessage(BillingCom.HANDLER_BILLING_GET_CONTENTS);
                } else { // 응답오류
                    billingHandler.sendEmptyMessage(BillingCom.HANDLER_BILLING_CONNECTION_FAIL);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // 연결 실패
                json_post.TimeoutDialog();
            }
        });
    }

    /**
     * On OK with a non-null list, only the first Purchase is passed to confirmPerchase. A user
     * cancel or any other result code stores false for the flag.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(final BillingResult billingResult, final List<Purchase> list) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                confirmPerchase(list.get(0));
            } else if (BillingClient.BillingResponseCode.USER_CANCELED == billingResult.getResponseCode()) {
                // 사용자가 결제창에서 취소한 경우

                SharedPreferences.Editor editor = preference.edit();
                editor.putBoolean("InApp", false);
                editor.commit();
            } else {

                SharedPreferences.Editor editor = preference.edit();
                editor.putBoolean("InApp", false);
                editor.commit();
            }
        }
    };

    /**
     * Product details from the last query. These fields keep earlier values when a later query
     * does not return a given id.
     */
    private SkuDetails user12SkuDetails, user1SkuDetails;

    /**
     * Queries both ids as subscriptions. A non-OK code, a null list or an exception while handling
     * the list shows the timeout dialog. Otherwise each result is stored by matching id and the
     * purchase sheet opens for the product chosen by month_sort_layout.
     */
    public void getContentsList() {
        List<String> skuList = new ArrayList<String>(); // 내가 설정한 결제 아이템의 목록

        skuList.add(itemName); // product Id 1 넣음
        skuList.add(itemName2); // product Id 2 넣음

        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        builder.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

        SkuDetailsResponseListener skuDetailsResponseListener = new SkuDetailsResponseListener() {

            // SKU 실행후 결과값 가져옴
            @Override
            public void onSkuDetailsResponse(final BillingResult billingResult, final List<SkuDetails> list) {
                // 받을 값
                // billingResult = 요청 결과 호출 객체
                // list = 요청한 결과에 대한 제품 상세 정보

                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) { // 이 함수 통신에 대한 응답코드 값이 성공하지 않았다면
                    json_post.TimeoutDialog();

                    return;
                }
                if (list == null) { // 응답은 받았으나 아이템에 대한 정보가 없다면
                    json_post.TimeoutDialog();

                    return;
                }
                // 성공코드고 요청한 아이템에 대한 응답을 받았다면 선택한 상품의 결제창을 띄움
                try {
                    for (final SkuDetails item : list) {
                        Log.i("----", item.getTitle());
                        if (itemName.equals(item.getSku())) {
                            user1SkuDetails = item;
                        } else if (itemName2.equals(item.getSku())) {
                            user12SkuDetails = item;
                        }
                    }

                    // The first ad-removal button left the layout VISIBLE, which selects
                    // user1SkuDetails ("ad_remove_all_1"). The second left it GONE, which selects
                    // user12SkuDetails ("ad_remove_all_12").
                    if (month_sort_layout.getVisibility() == View.VISIBLE) {
                        showBilling(user1SkuDetails);
                    } else {
                        showBilling(user12SkuDetails);
                    }

                } catch (final Exception e) {
                    Log.i("----", "## 리스트 가저오기 오류" + e.toString());
                    json_post.TimeoutDialog();
                }
            }
        };

        billingClient.querySkuDetailsAsync(builder.build(), skuDetailsResponseListener);
    }

    /**
     * Opens the purchase sheet for the given product on this activity. The outcome arrives in
     * purchasesUpdatedListener and not as a return value.
     */
    private void showBilling(SkuDetails skuDetails) {
        BillingFlowParams purchaseParams = BillingFlowParams
                .newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        billingClient.launchBillingFlow(this, purchaseParams);
    }

    /**
     * Builds a new client and, once setup is OK, queries owned subscriptions synchronously. With
     * none, the ad-removal button is shown. With some, each purchase containing either product id
     * has its state, acknowledgement and auto-renew status written to the log, and the "InApp"
     * preference is not changed. A failed setup or a disconnect shows the timeout dialog.
     */
    public void checkPurchaseHttpConection() {
        // 구매여부 확인

        // BillingClient initialization

        billingClient = BillingClient.newBuilder(MainActivity.mContext)
                .enablePendingPurchases()
                .setListener(purchasesUpdatedListener)
                .build();

        // Billing APIs are set up

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(final BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Purchase.PurchasesResult subscriptionPurchaseResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);

                    if (subscriptionPurchaseResult.getPurchasesList().size() > 0) {
                        // 구매한 경우

                        for (final Purchase purchase : subscriptionPurchaseResult.getPurchasesList()) {
                            // A purchase can hold several product ids, so each id is checked
                            // against both of this app's subscription ids.
                            for (final String productId : purchase.getSkus()) {
                                // 확인할 아이템 마다 작업은 수행
                                if (itemName.equals(productId) || itemName2.equals(productId)) {
                                    // 현재 검사하는 구매 목록이 확인중인 productID가 포함된다면!

                                    Log.i("------", "구매");

                                    final Purchase finalPurchase = purchase;

                                    if (finalPurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                        Log.i("------", "PURCHASED");

                                    } else if (finalPurchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                                        Log.i("------", "PENDING");

                                    }

                                    if (finalPurchase.isAcknowledged()) {
                                        Log.i("------", "isAcknowledged");

                                    } else {
                                        Log.i("------", "isAcknowledged 1");
                                    }

                                    if (finalPurchase.isAutoRenewing()) {
                                        Log.i("------", "isAutoRenewing");

                                    } else {
                                        Log.i("------", "isAutoRenewing 1");
                                    }

                                }
                            }
                        }

                    } else {
                        // 구매 안한 경우
                        Log.i("------", "미 구매");

                        // No owned subscription means the ad-removal entry point is offered again.
                        ad_block_btn.setVisibility(View.VISIBLE);
                    }

                } else {

                    json_post.TimeoutDialog();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // 구글플레이 결제 서비스 접속 실패

                json_post.TimeoutDialog();
            }
        });
    }

}
