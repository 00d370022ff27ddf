/*
 * Shows one saying fetched from the server by the type and index in the launching intent, lets the
 * user like and share it, and sells ad-removal subscriptions. Server calls go through JSON_POST on
 * background threads, and each result is posted to mHandler so views change only on the main
 * thread. json_object holds the latest server response and supplies the counts returned from
 * onBackPressed. The boolean "InApp" key in the "InApp" preferences gates the ads and the ad-block
 * button and is written by the billing callbacks. Billing runs as a chain of billingHandler
 * messages: a button sends INIT, initBilling connects, GET_CONTENTS queries both subscriptions,
 * and showBilling starts the flow whose outcome reaches purchasesUpdatedListener.
 */
package com.norbevia.todaysaying;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity extends Activity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener{
	
	/**
	 * Message codes carried in the what field of billingHandler messages. INIT and INIT2 start the
	 * same connection; which subscription is offered is decided later from the visibility of
	 * detail_month_sort_layout.
	 */
	public static class BillingCom {
		public static final int HANDLER_BILLING_INIT = 0 ;
		public static final int HANDLER_BILLING_INIT2 = 1 ;
		public static final int HANDLER_BILLING_GET_CONTENTS = 2 ;
		public static final int HANDLER_BILLING_SHOW_PURCHASE = 3 ;
		public static final int HANDLER_BILLING_HISTORY_PURCHASE = 4 ;
		public static final int HANDLER_BILLING_CONNECTION_FAIL = 5 ;
	}
	
	/**
	 * Set in onCreate and onRestart and cleared in onDestroy only if it still points at this
	 * instance, so destroying an older instance does not wipe a newer one's reference. initBilling
	 * and checkPurchaseHttpConection build their BillingClient from it.
	 */
	public static Context mContext;
	
	/**
	 * Created during field initialisation on the main thread, so runnables that worker threads
	 * post here update views on the main thread.
	 */
	Handler mHandler = new Handler() ;
	CustomButton back_btn;
	ImageView title_img;
	SwipeRefreshLayout swipe_refresh_layout;
	LinearLayout like_btn;
	LinearLayout sh_btn;
	LinearLayout banner2_layout;
	
	/**
	 * Holds the "InApp" flag: true once a subscription purchase has been acknowledged, false after
	 * a cancelled, failed or pending purchase.
	 */
	SharedPreferences preference;
	
	//유료아이템(월) || 유료아이템(년)
	private String itemName = "ad_remove_all_1" ;
	/**
	 * Product ids queried in getContentsList and matched in checkPurchaseHttpConection; itemName
	 * is offered when the monthly layout is visible, itemName2 otherwise.
	 */
	private String itemName2 = "ad_remove_all_12" ;
	private SkuDetails user1SkuDetails ;
	private SkuDetails user12SkuDetails ;
	private BillingClient billingClient ;
	
	RelativeLayout loading_layout ;
	
	ImageView item_img; 
	TextView item_title;
	TextView item_content ;
	
	ImageView like_img; 
	CustomTextView like_count;
	CustomTextView sh_count; 
	
	JSON_POST json_post;
	
	String _index;
	String _type;
	String _title;
	String _content;
	
	//광고부분 
	CustomButton detail_ad_block_btn ;
	RelativeLayout detail_ad_block_layout ;
	CustomButton detail_ad_block_layout_block_btn ;
	CustomButton detail_ad_block_layout_block2_btn ;
	CustomButton detail_ad_block_layout_close_btn ;
	
	public void set_title(String title) {
		_title = title;
	}
	
	public void set_content(String content) {
		_content = content;
	}
	
	@Override
	public void onRestart() {
    	// Refreshes the item on return unless a share is in flight; in that case Share_Send
    	// refreshes by itself once the server call ends, so the detail is not fetched twice.
    	super.onRestart();
    	mContext = this ;
    	if(!share_boole)
    		onRefresh();
    }
	
	JSONObject json_object ;
	
	RelativeLayout detail_month_sort_layout ;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        
        // Read before any ad is requested, so a subscriber never sees the ad-block button, the
        // banner or the start interstitial.
        preference = getSharedPreferences("InApp", Activity.MODE_PRIVATE);
        
        loading_layout = (RelativeLayout)findViewById(R.id.loading_layout) ;
        detail_month_sort_layout = (RelativeLayout)findViewById(R.id.detail_month_sort_layout) ;
        mContext = this ;
        
        //광고부분
        detail_ad_block_btn = (CustomButton)findViewById(R.id.detail_ad_block_btn) ;
        detail_ad_block_btn.setOnClickListener(this);
        
        detail_ad_block_layout = (RelativeLayout)findViewById(R.id.detail_ad_block_layout) ;
        detail_ad_block_layout_block_btn = (CustomButton)findViewById(R.id.detail_ad_block_layout_block_btn) ;
        detail_ad_block_layout_block2_btn = (CustomButton)findViewById(R.id.detail_ad_block_layout_block2_btn) ;
    	detail_ad_block_layout_close_btn = (CustomButton)findViewById(R.id.detail_ad_block_layout_close_btn) ;
        detail_ad_block_layout_block_btn.setOnClickListener(this);
        detail_ad_block_layout_block2_btn.setOnClickListener(this);
        detail_ad_block_layout_close_btn.setOnClickListener(this);
        
        if(!preference.getBoolean("InApp", false))
        	detail_ad_block_btn.setVisibility(View.VISIBLE);
        else
        	detail_ad_block_btn.setVisibility(View.GONE);
        
        // The "start" extra asks for the start interstitial; the loading overlay stays up until
        // that ad loads or fails, and onBackPressed ignores back while it is visible.
        if(getIntent().getBooleanExtra("start", false)) {
        	//프로그래스바 노출
        	loading_layout.setVisibility(View.VISIBLE);
        	onAdLoad();
        }
        
    	initAd();
        
        // Broadcast that sets the launcher badge of LoadingActivity to 0; above API 10
        // FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in stopped packages get it too.
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");  
        intent.putExtra("badge_count", 0) ;
        intent.putExtra("badge_count_package_name", "com.norbevia.todaysaying");
        intent.putExtra("badge_count_class_name", "com.norbevia.todaysaying.LoadingActivity");
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
        	intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        
        sendBroadcast(intent); 
        
        // Removes every notification this app has posted, since the user has now opened an item.
        NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		
		json_post = new JSON_POST(DetailActivity.this) ;
		// The intent must carry "type": the equals calls below throw on a null _type. Types other
		// than W, P and D keep the title image from the layout.
		_index = getIntent().getStringExtra("index");
		_type = getIntent().getStringExtra("type");
		
		title_img = (ImageView)findViewById(R.id.title_img) ;
		back_btn = (CustomButton)findViewById(R.id.back_btn) ;
		back_btn.setOnClickListener(this);
		
		if(_type.equals("W"))
			title_img.setImageResource(R.drawable.top_title_3);
		else if(_type.equals("P"))
			title_img.setImageResource(R.drawable.top_title_4);
		else if(_type.equals("D"))
			title_img.setImageResource(R.drawable.top_title_5);
		
		swipe_refresh_layout = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh_layout);
		swipe_refresh_layout.setOnRefreshListener(this);

		item_img = (ImageView)findViewById(R.id.item_img);
		item_title = (TextView)findViewById(R.id.item_title);
		item_content = (TextView)findViewById(R.id.item_content);
		
		like_btn = (LinearLayout)findViewById(R.id.like_btn) ;
		sh_btn = (LinearLayout)findViewById(R.id.sh_btn) ;
		like_btn.setOnClickListener(this);
		sh_btn.setOnClickListener(this);
		
		like_count = (CustomTextView)findViewById(R.id.like_count);
		sh_count = (CustomTextView)findViewById(R.id.sh_count);
		
		like_img = (ImageView)findViewById(R.id.like_img);
		
		InitView();
	}
	
	//시작광고 
    public void onAdLoad() { 
    	// Subscribers skip the interstitial and the overlay is hidden at once.
    	if(preference.getBoolean("InApp", false)) {
    		loading_layout.setVisibility(View.GONE);
    		return;
    	}
    		
    	AdRequest adRequest = new AdRequest.Builder().build();
    	InterstitialAd.load(this, getResources().getString(R.string.start_banner_id), adRequest, new InterstitialAdLoadCallback() {

			@Override
			public void onAdLoaded(InterstitialAd interstitialAd) {
				Log.i("--------", "onAdLoaded") ;
				// The ad is shown only while Application reports the app in the foreground; either
				// way the overlay is hidden 500 ms later, giving the ad time to cover the screen.
				if(Application.getAppStatus() == Application.AppStatus.FOREGROUND){
					interstitialAd.show(DetailActivity.this);
				}
					
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						loading_layout.setVisibility(View.GONE);
					}
				}, 500) ;	
			}
			
        	@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {	
				Log.i("--------", "onAdFailedToLoad") ;
				loading_layout.setVisibility(View.GONE);
			}

        });
	}
	
	/**
	 * Shows a loading dialog, fetches the detail on a worker thread and fills the views on the
	 * main thread. A null result is retried after 500 ms while init_count is below 2: the first
	 * call fails with 0 and schedules a second with 1, that fails and schedules a third with 2,
	 * and a third failure stops, so at most three attempts are made. A success resets init_count
	 * to 0.
	 */
	public void InitView() {
		json_post.LoadDialog_start("Loading..") ;
		
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{

				json_object = json_post.ListDetail(_type, _index) ;
		
				mHandler.post(new Runnable()
				{
					public void run()
					{
						json_post.LoadDialog_stop() ;
						
						if(json_object == null)
						{
							if(init_count < 2)
							{		
								mHandler.postDelayed(new Runnable()
								{
									@Override
									public void run() {
										init_count++ ;
										InitView() ;
									}
							    }, 500);
							}
						}
						else
						{
							init_count = 0 ;
							try
							{
								// The image path from the response is appended to
								// json_post.domain_url to form the URL Picasso loads.
								Picasso.with(DetailActivity.this).load(json_post.domain_url + json_object.getString("img")).into(item_img) ;
								item_title.setText(json_object.getString("title")) ;
								item_content.setText(json_object.getString("content"));
								like_count.setText(json_object.getString("like_count")) ;
								sh_count.setText(json_object.getString("share_count")) ;
								
								// like_yn 0 means not liked. The "N"/"Y" tag set here is what
								// onClick reads to decide which way a tap toggles.
								if(json_object.getInt("like_yn") == 0)
								{
									like_img.setImageResource(R.drawable.like_icon) ;
									like_btn.setTag("N");
								}
								else
								{
									like_img.setImageResource(R.drawable.like_icon_y) ;
									like_btn.setTag("Y");
								}
								
								swipe_refresh_layout.setRefreshing(false);	
							}
							catch(JSONException e1)
							{
								e1.printStackTrace();
							}
						}
					}
				});
			}
		}).start();
	}
	
	/**
	 * Retry counter for InitView; only a successful load resets it.
	 */
	int init_count = 0 ;
	
	@Override
	public void onClick(View view) {	
		switch(view.getId()) {
			case R.id.detail_ad_block_btn:
				detail_ad_block_layout.setVisibility(View.VISIBLE);
				break;	
			// The monthly button makes detail_month_sort_layout visible and the yearly one hides
			// it; getContentsList reads that visibility to pick which subscription to launch.
			case R.id.detail_ad_block_layout_block_btn:
				detail_ad_block_layout.setVisibility(View.GONE);
				detail_month_sort_layout.setVisibility(View.VISIBLE);
				billingHandler.sendEmptyMessage(BillingCom.HANDLER_BILLING_INIT) ;
				break;
			
			case R.id.detail_ad_block_layout_block2_btn:
				detail_ad_block_layout.setVisibility(View.GONE);
				detail_month_sort_layout.setVisibility(View.GONE);
				billingHandler.sendEmptyMessage(BillingCom.HANDLER_BILLING_INIT2) ;
				break;
			case R.id.detail_ad_block_layout_close_btn:
				detail_ad_block_layout.setVisibility(View.GONE);
				
				break;
			
			case R.id.back_btn:
				onBackPressed();
				break;
			
			case R.id.like_btn:
				// The icon and tag flip right away and onLike then sends the new state; the server
				// reply overwrites counts and icon, and if the reply is null the flipped state
				// stays.
				if(like_btn.getTag().toString().equals("Y"))
				{
					like_img.setImageResource(R.drawable.like_icon) ;
					like_btn.setTag("N");
					onLike("N");
				}
				else
				{
					like_img.setImageResource(R.drawable.like_icon_y) ;
					like_btn.setTag("Y");
					onLike("Y");
				}
				break;
		
			case R.id.sh_btn:
				// Captures what is on screen so the share text uses the loaded title; the link
				// carries _index and _type.
				set_title(item_title.getText().toString());
				set_content(item_content.getText().toString());
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(Intent.EXTRA_SUBJECT, "[오늘의좋은글]");
				//link
				intent.putExtra(Intent.EXTRA_TEXT, "\n" + _title + "\n\n▼내용 자세히보기▼\nhttp://share.example/todaysaying/TodaySaying.php?idx=" + _index + "&type=" + _type);
				//subject
				intent.putExtra(Intent.EXTRA_TITLE, "오늘의좋은글");
				intent.setType("text/plain");
				startActivity(Intent.createChooser(intent,"기타 공유"));
				// The share is counted on the server as soon as the chooser opens, whether or not
				// the user picks a target.
				Share_Send();
				break;	
		}
	}
	
	/**
	 * Sends the like state ("Y" or "N") for this item and shows the counts and like state the
	 * server returns.
	 */
	public void onLike(final String _YN)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{

				final JSONObject like_object = json_post.LikeClick(_type, _index, _YN) ;
	
				mHandler.post(new Runnable()
				{
					public void run()
					{								
						if(like_object == null)
							return ;
						// Replacing json_object makes onBackPressed return the new counts to the
						// caller.
						json_object = like_object ;
						try
						{
							like_count.setText(json_object.getString("like_count")) ;
							sh_count.setText(json_object.getString("share_count")) ;
							
							if(json_object.getInt("like_yn") == 0)
							{
								like_img.setImageResource(R.drawable.like_icon) ;
								like_btn.setTag("N");
							}
							else
							{
								like_img.setImageResource(R.drawable.like_icon_y) ;
								like_btn.setTag("Y");
							}
						}
						catch(JSONException e1)
						{
							e1.printStackTrace();
						}
					}
				});
			}
		}).start();
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes the ad-block panel and is ignored while the loading overlay is up.
		if(detail_ad_block_layout.getVisibility() == View.VISIBLE) {
			detail_ad_block_layout.setVisibility(View.GONE);
			return ;
		}
		
		if(loading_layout.getVisibility() == View.VISIBLE)
			return ;
		
		// A result is set only if some response has loaded; the caller receives index, type and
		// the current like and share counts.
		if(json_object != null) {
			try {
				Intent intent = new Intent(); 
				intent.putExtra("index", _index);
				intent.putExtra("type", _type);
				
				intent.putExtra("like", json_object.getString("like_count")) ;
				intent.putExtra("sh", json_object.getString("share_count")) ;
				setResult(RESULT_OK, intent); 
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		finish();
		// Must follow finish so the exit animation replaces the default transition.
		overridePendingTransition(R.anim.activity_no_change, R.anim.activity_out_l);
	}
	
	@Override
	public void onRefresh() {
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{

				final JSONObject detail_object = json_post.ListDetail(_type, _index) ;
			
				mHandler.post(new Runnable()
				{
					public void run()
					{
						swipe_refresh_layout.setRefreshing(false);
						if(detail_object == null)
							return ;
						json_object = detail_object ;
						try
						{
							Picasso.with(DetailActivity.this).load(json_post.domain_url + json_object.getString("img")).into(item_img) ;
							item_title.setText(json_object.getString("title")) ;
							item_content.setText(json_object.getString("content"));
							like_count.setText(json_object.getString("like_count")) ;
							sh_count.setText(json_object.getString("share_count")) ;
							
							if(json_object.getInt("like_yn") == 0)
							{
								like_img.setImageResource(R.drawable.like_icon) ;
								like_btn.setTag("N");
							}
							else
							{
								like_img.setImageResource(R.drawable.like_icon_y) ;
								like_btn.setTag("Y");
							}
						}
						catch(JSONException e1)
						{
							e1.printStackTrace();
						}
					}
				});
			}
		}).start();
	}
	
	/**
	 * True from the start of Share_Send until its server call returns; onRestart checks it.
	 */
	boolean share_boole=false;
	public void Share_Send()
	{
		// Set before the thread starts so an onRestart after the chooser closes skips its own
		// refresh.
		share_boole = true;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{

				json_post.Share(_type, _index) ;
				
				mHandler.post(new Runnable()
				{
					public void run()
					{
						share_boole = false ;
						// Reloads the item so the share count includes this share.
						onRefresh() ;
					}
				});
			}
		}).start();
	}
	
	
	private FrameLayout adContainerView2;
	private AdView adView2;
	/**
	 * Adds an adaptive anchored banner to ad_view_container2 for users without the subscription;
	 * subscribers get no AdView at all.
	 */
	private void initAd()
	{
		if(preference.getBoolean("InApp", false)) return;
		
		adContainerView2 = findViewById(R.id.ad_view_container2);
		
		adView2 = new AdView(this);
		adView2.setAdUnitId(getString(R.string.list2_banner_id));
		adContainerView2.addView(adView2);
		
		AdRequest adRequest = new AdRequest.Builder().build();
		
		AdSize adSize = getAdSize();
		adView2.setAdSize(adSize);
		adView2.loadAd(adRequest);
	}
	
	private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Width in dp for the adaptive size: 1080 px at density 2.75 gives 392.7, truncated to
        // 392.
        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mContext == this)
			mContext = null ;
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }
	
	//빌링
	private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            // Only the first purchase in the list is confirmed. A cancelled flow and any other
            // error both store false.
            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
            {
                confirmPerchase(purchases.get(0)) ;
            }
            else if (BillingClient.BillingResponseCode.USER_CANCELED == billingResult.getResponseCode())
            {
                // Handle an error caused by a user cancelling the purchase flow.
            	final SharedPreferences.Editor editor = preference.edit();
    			editor.putBoolean("InApp", false);
    			editor.commit();
            }
            else
            {
                // Handle any other error codes.
            	final SharedPreferences.Editor editor = preference.edit();
    			editor.putBoolean("InApp", false);
    			editor.commit();
            }
        }
    };
    
    /**
     * Only a PURCHASED purchase that is not yet acknowledged is acknowledged, and the flag is set
     * to true in the acknowledgement callback without checking its result code. An already
     * acknowledged purchase writes nothing; pending or any other state stores false.
     */
    public void confirmPerchase(Purchase purchase)
    {
        Log.i("------", purchase.getOriginalJson()) ;
        if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
        {
            if(!purchase.isAcknowledged())
            {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build() ;
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener()
                {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult)
                    {
                        Log.i("------", "구매확정콜백") ;
                        
                      //정기결제 유료등록
            			final SharedPreferences.Editor editor = preference.edit();
            			editor.putBoolean("InApp", true);
            			editor.commit();
            			// Hides the ad-block button as soon as the subscription is recorded.
            			detail_ad_block_btn.setVisibility(View.GONE);
            			
                    }
                });
            }
        }
        else if(purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)
        {
        	final SharedPreferences.Editor editor = preference.edit();
			editor.putBoolean("InApp", false);
			editor.commit();
        }
        else
        {
        	final SharedPreferences.Editor editor = preference.edit();
			editor.putBoolean("InApp", false);
			editor.commit();
        }
    }
    
    /**
     * Builds a new BillingClient for each attempt, with pending purchases enabled and
     * purchasesUpdatedListener receiving flow results. A successful setup sends GET_CONTENTS; a
     * failed setup sends CONNECTION_FAIL; a lost connection shows the timeout dialog directly.
     */
    public void initBilling()
    {
        billingClient = BillingClient.newBuilder(mContext)
        		.enablePendingPurchases()
                .setListener(purchasesUpdatedListener)
                .build() ;

        billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult)
            {
            	if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK)
    			{
    				billingHandler.sendEmptyMessage(BillingCom.HANDLER_BILLING_GET_CONTENTS) ;
    			}
            	else
            	{
            		billingHandler.sendEmptyMessage(BillingCom.HANDLER_BILLING_CONNECTION_FAIL) ;
            	}
            }

            @Override
            public void onBillingServiceDisconnected()
            {
        		json_post.TimeoutDialog(); 
            }
        });
    }
    
    /**
     * Queries the two subscription ids. A non-OK result, a null list or any exception while
     * handling the list shows the timeout dialog. An id absent from the reply leaves its
     * SkuDetails field unchanged, and that value is what showBilling receives.
     */
    public void getContentsList()
    {
        List<String > skuList = new ArrayList<>();
        skuList.add(itemName) ;
        skuList.add(itemName2) ;
       
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
        
        SkuDetailsResponseListener skuDetailsResponseListener = new SkuDetailsResponseListener()
		{
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
			{
				if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
				{
					json_post.TimeoutDialog(); 
		            return ;
				}
				if (skuDetailsList == null)
		        {
					json_post.TimeoutDialog(); 
					return ;
		        }
		
				try
				{
					for (SkuDetails skuDetails : skuDetailsList)
					{
						Log.i("----", skuDetails.getTitle()) ;
						if(itemName.equals(skuDetails.getSku()))
						user1SkuDetails = skuDetails ;
						else if(itemName2.equals(skuDetails.getSku()))
						user12SkuDetails = skuDetails ;
					}
					
					// Visible layout means the monthly button was pressed, so itemName's details
					// are launched; otherwise itemName2's.
					if(detail_month_sort_layout.getVisibility() == View.VISIBLE) 
						showBilling(user1SkuDetails);									//유료아이템
					else
						showBilling(user12SkuDetails);									//유료아이템
				}
				catch (Exception e)
				{
					Log.i("----", "## 리스트 가져오기 오류" + e.toString()) ;
					json_post.TimeoutDialog(); 
				}
			}
		};
        
        billingClient.querySkuDetailsAsync(params.build(), skuDetailsResponseListener);
    }
    
  //유료아이템
    private void showBilling(SkuDetails skuDetails)
    {
        // Starts the purchase screen for the chosen subscription; its outcome arrives in
        // purchasesUpdatedListener.
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build() ;
        billingClient.launchBillingFlow(this, billingFlowParams) ;
    }
  	
  	/**
  	 * Created during field initialisation on the main thread, so each billing step runs on the
  	 * main thread regardless of which callback sent the message. SHOW_PURCHASE and unknown codes
  	 * fall through to default and do nothing.
  	 */
  	public Handler billingHandler = new Handler() 
    {      
    	@Override
    	public void handleMessage(Message msg) 
    	{
    		super.handleMessage(msg);
    		switch(msg.what) 
    		{
    			case BillingCom.HANDLER_BILLING_INIT:
    				initBilling() ;
    				break ;
    			
    			case BillingCom.HANDLER_BILLING_INIT2:
    				initBilling() ;
    				break ;
    				
    			case BillingCom.HANDLER_BILLING_GET_CONTENTS:
    	   		 	getContentsList() ;
    				break ;
    				
    			case BillingCom.HANDLER_BILLING_HISTORY_PURCHASE:
    	   		 	checkPurchaseHttpConection();
    	   		 	break;
    	   		 	
    	   		case BillingCom.HANDLER_BILLING_CONNECTION_FAIL:
    	   			json_post.TimeoutDialog(); 
    	   			break;
    	   			
    			default:
    				break ;	
    		}
    	}
  	};
  	
  	/**
  	 * Connects a fresh BillingClient and reads the cached subscription purchases. For purchases
  	 * matching either id it only logs state, acknowledgement and auto-renewal; with no purchases
  	 * it shows the ad-block button. The "InApp" flag is not written here.
  	 */
  	public void checkPurchaseHttpConection()
  	{
          billingClient = BillingClient.newBuilder(mContext)
          		.enablePendingPurchases()
                  .setListener(purchasesUpdatedListener)
                  .build() ;

          billingClient.startConnection(new BillingClientStateListener() 
          {
              @Override
              public void onBillingSetupFinished(BillingResult billingResult)
              {
              	if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK)
      			{
              		Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
              		 
              		if (purchasesResult.getPurchasesList().size() > 0)
              		{
              			for (Purchase purchase : purchasesResult.getPurchasesList())
              	    	{
              				for (String sku : purchase.getSkus())
              			    { 
              			        if (itemName.equals(sku) || itemName2.equals(sku))
              			        {
              			            //구독중
              			            Log.i("------", "구매") ;
              			            
              			            if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
              			            {
              			            	Log.i("------", "PURCHASED") ;
              			            }
              			            else if(purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)
              			            {
              			            	Log.i("------", "PENDING") ;
              			            }
              			            
              			            if(purchase.isAcknowledged())
              			            	Log.i("------", "isAcknowledged") ;
              			            else
              			            	Log.i("------", "isAcknowledged 1") ;
              			            
              			            if(purchase.isAutoRenewing())
              			            	Log.i("------", "isAutoRenewing") ;
              			            else
              			            	Log.i("------", "isAutoRenewing 1") ;
              			        }
              			    }
              	    	}
              		}
              		else{
              			//구독안함
              			Log.i("------", "미 구매") ;
              			detail_ad_block_btn.setVisibility(View.VISIBLE);
              		}
      			}
              	else
              	{
             		 json_post.TimeoutDialog(); 
              	}
              }

			@Override
			public void onBillingServiceDisconnected()
			{
				// A lost connection here shows the same timeout dialog as a failed setup.
				json_post.TimeoutDialog(); 
			}
          });
  	}
}
