/*
 * Shows a paged, two-column list of "P" entries fetched through the MainActivity's json_post.List,
 * with two sort tabs ("T" and "P"), pull-to-refresh, and loading of further pages when the user
 * scrolls to the bottom. InitView and onRefresh fetch page 1 on a plain thread and post the result
 * to the UI thread through mHandler, replacing json_array. LoadDataTask fetches the next page and
 * appends it. The state in json_array, json_object, total, page, sort and mIsLoadingMore is shared
 * by all three paths, and the adapter reads json_array directly. The host activity must be a
 * MainActivity, since it is cast to one throughout.
 */
package com.norbevia.todaysaying;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrayerLayout extends RelativeLayout implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
	LayoutInflater mInflater;	
	Activity mActivity;
	
	RelativeLayout sort_layout_01, sort_layout_02;
	ImageView sort_img_01, sort_img_02;
	ListView list_View;
	ListAdapter adapter;
	
	/**
	 * Every entry loaded so far, in order; list row r shows entries 2r and 2r+1.
	 */
	JSONArray json_array;
	/**
	 * Last scroll state reported, so load-more only fires while the list is being scrolled, not on
	 * onScroll calls made while idle.
	 */
	int mCurrentScrollState;
	Handler mHandler = new Handler();
	
	JSONObject json_object;
	SwipeRefreshLayout swipe_refresh_layout;
	/**
	 * Guards against starting a second LoadDataTask; it is also left true once all entries are
	 * loaded, which blocks further loads until InitView or onRefresh resets it.
	 */
	boolean mIsLoadingMore = false;
	/**
	 * Current tab key, "T" or "P", sent to List by refresh and load-more.
	 */
	String sort = "T";
	/**
	 * Server "Count" from the latest response; load-more stops once json_array holds this many
	 * entries.
	 */
	int total = 0;
	/**
	 * 1-based number of the last page fetched.
	 */
	int page = 1;
	
	SharedPreferences preference, preference_inapp;
	SharedPreferences.Editor editor;
	
	/**
	 * Set from the screen size class: large and xlarge give true, which makes rows inflate item2
	 * instead of item.
	 */
	boolean tablat = false;
	
	public PrayerLayout(Activity activity) {
		super(activity);		
		mActivity = activity;		
		mInflater = LayoutInflater.from(activity);
		mInflater.inflate(R.layout.p_main_item, this, true);
		
		preference = mActivity.getSharedPreferences("SaveLast", Context.MODE_PRIVATE);
		preference_inapp = mActivity.getSharedPreferences("InApp", Context.MODE_PRIVATE);
		
		// Keeps only the size bits of screenLayout so the switch below can match the size
		// constants.
		int screenLayout = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		
        switch(screenLayout){
        	case Configuration.SCREENLAYOUT_SIZE_SMALL: tablat = false; break;
        	case Configuration.SCREENLAYOUT_SIZE_NORMAL: tablat = false; break;
        	case Configuration.SCREENLAYOUT_SIZE_LARGE: tablat = true; break;
        	case Configuration.SCREENLAYOUT_SIZE_XLARGE: tablat = true; break;
            default: tablat = false;
        }
		
		sort_layout_01 = (RelativeLayout)findViewById(R.id.sort_layout_01);
		sort_layout_02 = (RelativeLayout)findViewById(R.id.sort_layout_02);
		sort_img_01 = (ImageView)findViewById(R.id.sort_img_01);
		sort_img_02 = (ImageView)findViewById(R.id.sort_img_02);
		
		sort_layout_01.setOnClickListener(this);
		sort_layout_02.setOnClickListener(this);
		
		json_array = new JSONArray();
		
		swipe_refresh_layout = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh_layout);
		swipe_refresh_layout.setOnRefreshListener(this);
		
		list_View = (ListView)findViewById(R.id.list_View);
		list_View.setCacheColorHint(Color.alpha(Color.TRANSPARENT));		
		list_View.setSelector(android.R.color.transparent);
		list_View.setDividerHeight(0);
		
		adapter = new ListAdapter();
		list_View.setAdapter(adapter);		
		list_View.setOnScrollListener(new AbsListView.OnScrollListener() {			

			@Override
			public void onScrollStateChanged(AbsListView view, int state) {
				mCurrentScrollState = state;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
				// Top edge of the first visible row; an empty list counts as 0, so refresh stays
				// enabled.
				int topRowVerticalPosition =  (list_View == null || list_View.getChildCount() == 0) ? 
		                0 : list_View.getChildAt(0).getTop();
				
				// Pull-to-refresh works only at the very top of the list; elsewhere a downward
				// drag scrolls the list.
				swipe_refresh_layout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);

				// True once the last row is on screen, e.g. first 3 + visible 4 >= total 7.
				boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;

				if((json_array.length() != 0) && (!mIsLoadingMore) && loadMore && mCurrentScrollState != SCROLL_STATE_IDLE) {

					// Set before the task starts so further onScroll calls in the same gesture do
					// not start another load.
					mIsLoadingMore = true;
					((MainActivity)mActivity).json_post.LoadDialog_start("Loading..");
					
					new LoadDataTask().execute();
				}				
			}
			
		});
	}
		
	/**
	 * Resets paging and reloads page 1 for the given sort; a null response leaves the current list
	 * untouched.
	 */
	public void InitView(final String sort) {
		total = 0;
		page = 1;
		mIsLoadingMore = false;
		
		list_View.setSelection(0);
		
		Thread thread = new Thread(new Runnable() {
			 
			@Override
			public void run() {				
				// Network call runs off the UI thread; its result goes through the shared
				// json_object field to the posted runnable.
				json_object = ((MainActivity)mActivity).json_post.List("P", page, sort);
				
				// mHandler was created on the thread that constructed this layout, so the list
				// update runs on that thread.
				mHandler.post(new Runnable() {
					public void run() {
						try {
							if(json_object == null) {
								return;
							}
							
							total = json_object.getInt("Count");
							json_array = json_object.getJSONArray("List");
							
							// Only the "T" sort saves the first entry's "creation" under "prayer"
							// in SaveLast.
							if((json_array.length() > 0) && (sort.equals("T"))){
								editor = preference.edit();
								editor.putString("prayer", json_array.getJSONObject(0).getString("creation"));
								editor.commit();
							}
							
							adapter.notifyDataSetChanged();
							swipe_refresh_layout.setRefreshing(false);
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				
			}
		});
		
		thread.start();
	}
		
	@Override
	public void onClick(View v) {
		// Each tab highlights itself, swaps both icons, stores its sort key and reloads from page
		// 1.
		switch(v.getId()) {
			case R.id.sort_layout_01:
				sort_layout_01.setBackgroundResource(R.drawable.item_tab_select_l);
				sort_layout_02.setBackgroundResource(0);
				sort_img_01.setImageResource(R.drawable.item_tab01);
				sort_img_02.setImageResource(R.drawable.item_tab02_no);
				sort = "T";
				InitView("T");
				break;
			case R.id.sort_layout_02:
				sort_layout_01.setBackgroundResource(0);
				sort_layout_02.setBackgroundResource(R.drawable.item_tab_select_r);
				sort_img_01.setImageResource(R.drawable.item_tab01_no);
				sort_img_02.setImageResource(R.drawable.item_tab02);
				sort = "P";
				InitView("P");
				break;
		}
	}

	@Override
	public void onRefresh() {		
		// Same reset as InitView, but it reloads the stored sort; the loading dialog appears only
		// for an empty list, because otherwise the swipe spinner already shows progress.
		total = 0;
		page = 1;
		mIsLoadingMore = false;
		if(json_array.length() == 0) {
			((MainActivity)mActivity).json_post.LoadDialog_start("Loading..");
		}
		Thread thread = new Thread(new Runnable() {
			 
			@Override
			public void run() {				
				json_object = ((MainActivity)mActivity).json_post.List("P", page, sort);
				
				mHandler.post(new Runnable() {
					public void run() {
						// Tested before json_array is replaced below, so a refresh that began on
						// an empty list stops the dialog it started.
						if(json_array.length() == 0) {
							((MainActivity)mActivity).json_post.LoadDialog_stop();
						}
						// Stopped before the null check so a failed fetch still ends the spinner.
						swipe_refresh_layout.setRefreshing(false);
						
						try {							
							if(json_object == null) {
								return;
							}
							
							total = json_object.getInt("Count");
							json_array = json_object.getJSONArray("List");
							
							if((json_array.length() > 0) && (sort.equals("T"))){
								editor = preference.edit();
								editor.putString("prayer", json_array.getJSONObject(0).getString("creation"));
								editor.commit();
							}
							
							adapter.notifyDataSetChanged();
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				
			}
		});
		
		thread.start();
	}

	
	/**
	 * Updates the like and share counts of every entry whose stored "index" equals the argument by
	 * equals(), so the stored value must be an equal String; the counts are stored as strings.
	 */
	public void ItemRefresh(String index, String creation, String like_count, String is_like, String share_count) {
		for(int i=0; i<json_array.length(); i++) {
			try {
				if(json_array.getJSONObject(i).get("index").equals(index)) {
					json_array.getJSONObject(i).put("like_count", like_count);				
					json_array.getJSONObject(i).put("share_count", share_count);	
					adapter.notifyDataSetChanged();					
				}				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	// 다음 페이지 목록 로드 AsyncTask
		private class LoadDataTask extends AsyncTask<Void, Void, Void> {
			/**
			 * Stays null when no page was fetched, so onPostExecute then appends nothing.
			 */
			JSONArray json_add_array;
						
			protected Void doInBackground(final Void... unused) {

				// Fetches only if something is loaded and more remains, e.g. 20 loaded of a total
				// of 45.
				if((json_array.length() != 0) && (json_array.length() < total)) {				
					try {
						// Waits one second before the request.
						Thread.sleep(1000);
						
						// Advanced before the request and rolled back on a null response or an
						// exception, so the next attempt asks for the same page.
						page++;
						json_object = ((MainActivity)mActivity).json_post.List("P", page, sort);
						if(json_object == null) {
							page--;
							return null;
						}
						// Kept for onPostExecute, which appends it on the UI thread.
						json_add_array = json_object.getJSONArray("List");
						
						// The total is re-read from every page response.
						total = json_object.getInt("Count");
						
					} catch (InterruptedException e) {
						page--;
						((MainActivity)mActivity).json_post.LoadDialog_stop();
						e.printStackTrace();						
					} catch (JSONException e) {
						page--;
						((MainActivity)mActivity).json_post.LoadDialog_stop();
						e.printStackTrace();
					}

				}
				
				return null;
			}

			protected void onPostExecute(Void unused) {				
				super.onPostExecute(unused);
				((MainActivity)mActivity).json_post.LoadDialog_stop();
				// Cleared so scrolling can load again, unless the check below finds everything
				// loaded.
				mIsLoadingMore = false;
				try {
					if(json_add_array != null) {
						adapter.Add_list(json_add_array);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				adapter.notifyDataSetChanged();
				
				// E.g. total 45 with 45 entries now loaded: the flag stays true and no further
				// task starts until a reset.
				if((json_array.length() != 0) && (json_array.length() >= total)) {
					mIsLoadingMore = true;
				}
			}

		}
		
	/**
	 * Presents json_array as rows of two entries; the row count is half the entry count rounded
	 * up, e.g. 5 entries give ceil(2.5) = 3 rows, the last with only a left item.
	 */
	private class ListAdapter extends BaseAdapter {

	    private LayoutInflater inflater; 

	    public ListAdapter() {
	        this.inflater = (LayoutInflater) mActivity.getApplicationContext().getSystemService(
	                Context.LAYOUT_INFLATER_SERVICE);
	    }

	    /**
	     * Reassigned on every getView call, so they hold only the views of the row being bound.
	     */
	    private ImageView item_img_01;
	    private ImageView item_img_02;
	    private TextView item_text_01;
	    private TextView item_text_02;
	    private TextView like_count_1;
	    private TextView like_count_2;
	    private TextView re_count_1;
	    private TextView re_count_2;
	    private LinearLayout item_01;
	    private LinearLayout item_02;
	    
	    /**
	     * Appends in order to json_array itself, which the adapter reads directly.
	     */
	    public void Add_list(JSONArray list_array) throws JSONException {
	    	for(int i=0; i<list_array.length(); i++) {
	    		json_array.put(list_array.get(i));
	    	}
	    }

	    public int getCount() {
	        return (int) Math.ceil(json_array.length() / (double)2);
	    }

	    public Object getItem(int position) {
	        return position;
	    }

	    public long getItemId(int position) {
	        return position;
	    }

	    public View getView(final int position, View convertView, ViewGroup parent) {
	        View v = convertView;	        
	        // A recycled row is reused as is; tablat picks the layout only when a new row is
	        // inflated.
	        if (v == null) {
	        	if(tablat) {
	        		v = inflater.inflate(R.layout.item2, parent, false);
	        	} else {
	        		v = inflater.inflate(R.layout.item, parent, false);
	        	}	        	
	        }
	        	       
	        item_img_01 = (ImageView)v.findViewById(R.id.item_img_01);
	        item_img_02 = (ImageView)v.findViewById(R.id.item_img_02);
	        item_text_01 = (TextView)v.findViewById(R.id.item_text_01);
	        item_text_02 = (TextView)v.findViewById(R.id.item_text_02);
	        item_01 = (LinearLayout)v.findViewById(R.id.item_01);
	        item_02 = (LinearLayout)v.findViewById(R.id.item_02);
	        like_count_1 = (TextView)v.findViewById(R.id.like_count_1);
	        like_count_2 = (TextView)v.findViewById(R.id.like_count_2);
	        re_count_1 = (TextView)v.findViewById(R.id.re_count_1);
	        re_count_2 = (TextView)v.findViewById(R.id.re_count_2);
	        
	        try {
	        	// The left item is entry position*2; its tag holds the "index" the click handler
	        	// passes on.
	        	item_01.setTag(json_array.getJSONObject(position*2).getString("index"));
	        	// Image URL is json_post.domain_url followed by the entry's "img" value.
	        	Picasso.with(mActivity).load(((MainActivity)mActivity).json_post.domain_url + json_array.getJSONObject(position*2).getString("img")).into(item_img_01);
	            item_text_01.setText(json_array.getJSONObject(position*2).getString("title"));
	            like_count_1.setText(json_array.getJSONObject(position*2).getString("like_count"));
	            re_count_1.setText(json_array.getJSONObject(position*2).getString("share_count"));
	            
	            // isNull is also true past the end of the array, e.g. row 2 of 5 entries has no
	            // index 5, so the right item is hidden.
	            if(!json_array.isNull(position*2+1)) {
	            	item_02.setVisibility(View.VISIBLE);
	            	item_02.setTag(json_array.getJSONObject(position*2+1).getString("index"));
		            Picasso.with(mActivity).load(((MainActivity)mActivity).json_post.domain_url + json_array.getJSONObject(position*2+1).getString("img")).into(item_img_02);
		            item_text_02.setText(json_array.getJSONObject(position*2+1).getString("title"));
		            like_count_2.setText(json_array.getJSONObject(position*2+1).getString("like_count"));
		            re_count_2.setText(json_array.getJSONObject(position*2+1).getString("share_count"));
	            } else {
	            	// INVISIBLE rather than GONE, so the right item keeps its space in the row.
	            	item_02.setVisibility(View.INVISIBLE);
	            }
	        } catch (JSONException e) {
				e.printStackTrace();
			}

	        // Opens the entry's detail view, using the tag as its index.
	        item_01.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					((MainActivity)mActivity).DetailView(v.getTag().toString(), "P", false);
				}
			});
	        
	        if(!json_array.isNull(position*2+1)) {
	        	item_02.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						((MainActivity)mActivity).DetailView(v.getTag().toString(), "P", false);
					}
				});
	        } else {
	        	// Cleared so a recycled row cannot open the entry it showed before.
	        	item_02.setOnClickListener(null);
	        }

	        return v;
	    }
	}
}
