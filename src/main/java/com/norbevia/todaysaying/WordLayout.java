/*
 * Shows a two-column, paged list of "W" entries fetched through the host MainActivity's json_post,
 * with two sort tabs ("T" and "P"), pull-to-refresh and load-more on scroll. InitView and
 * onRefresh fetch page 1 on a plain thread, post the result to the UI thread through mHandler and
 * replace json_array. When the user scrolls to the end, LoadDataTask fetches the next page and
 * appends it to the same array. The fields json_array, total, page, sort and mIsLoadingMore are
 * shared by these paths. The adapter reads the flat array two entries per row, and the host
 * Activity must be a MainActivity because it is cast to one throughout.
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

/**
 * The view is its own click listener for the two sort tabs and its own refresh listener for the
 * swipe layout.
 */
public class WordLayout extends RelativeLayout  implements View.OnClickListener,  SwipeRefreshLayout.OnRefreshListener {

    Activity mActivity;
    LayoutInflater mInflater;

    ListAdapter adapter;
    ListView list_View;
    /**
     * Holds the last state from onScrollStateChanged, so onScroll can tell a user scroll from a
     * layout pass while the list is idle.
     */
    int mCurrentScrollState;

    Handler mHandler = new Handler();
    JSONObject json_object;
    /**
     * Keeps a second LoadDataTask from starting while one runs, and is left true once every entry
     * has been loaded. InitView and onRefresh reset it.
     */
    boolean mIsLoadingMore = false;
    SwipeRefreshLayout swipe_refresh_layout;
    RelativeLayout sort_layout_01, sort_layout_02;
    ImageView sort_img_01, sort_img_02;
    /**
     * Holds the current tab, "T" or "P". LoadDataTask and onRefresh read it to request pages in
     * the same order.
     */
    String sort = "T";
    /**
     * Holds the server's "Count", the number of entries available. page is the 1-based number of
     * the last page fetched.
     */
    int total = 0;
    int page = 1;
    /**
     * This flag is true only for large and xlarge screen layouts, and it makes getView inflate
     * item2 instead of item.
     */
    boolean tablat = false;
    /**
     * Holds the flat list of entries that the adapter shows in pairs. InitView and onRefresh
     * replace it, and Add_list appends to it.
     */
    JSONArray json_array;
    SharedPreferences preference, preference_inapp;
    SharedPreferences.Editor editor;
    public WordLayout(Activity activity) {
        super(activity);

        mActivity = activity;
        mInflater = LayoutInflater.from(mActivity);
        mInflater.inflate(R.layout.w_main_item, this, true);
        // Under "word", "SaveLast" keeps the "creation" value of the first entry of the "T" list.
        preference = mActivity.getSharedPreferences("SaveLast", activity.MODE_PRIVATE);
        preference_inapp = mActivity.getSharedPreferences("InApp", activity.MODE_PRIVATE);
        // Masking leaves only the size bucket, and small or normal screens leave tablat false.
        int screenSize = getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;
        switch(screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                tablat = true;
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                tablat = true;
                break;
        }

        sort_layout_01 = (RelativeLayout)findViewById(R.id.sort_layout_01);
        sort_layout_02 = (RelativeLayout)findViewById(R.id.sort_layout_02);

        sort_img_01 = (ImageView)findViewById(R.id.sort_img_01);
        sort_img_02 = (ImageView)findViewById(R.id.sort_img_02);

        sort_layout_01.setOnClickListener(this);
        sort_layout_02.setOnClickListener(this);

        json_array = new JSONArray();

        // 리프레시
        swipe_refresh_layout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipe_refresh_layout.setOnRefreshListener(this);

        //활동하는 리스트 뷰 id 찾기
        list_View = (ListView) findViewById(R.id.list_View);

        //캐시 비활성화
        list_View.setCacheColorHint(Color.alpha(Color.TRANSPARENT));

        //선택 효과 투명
        list_View.setSelector(android.R.color.transparent);

        //아이템 간격 비활성화
        list_View.setDividerHeight(0);

        //어댑터 생성
        adapter = new ListAdapter();

        //어댑터 실행
        list_View.setAdapter(adapter);

        list_View.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mCurrentScrollState = scrollState;
            }

            @Override
            public void onScroll(final AbsListView view, final int first,
                                 final int count, final int total) {
                // Gives the top edge of the first visible child, which turns negative once that
                // row is partly scrolled off.
                int topRowVerticalPosition =
                        (list_View == null || list_View.getChildCount() == 0) ?
                                0 : list_View.getChildAt(0).getTop();
                // Pull-to-refresh is enabled only when the list sits at its very top, so pulling
                // down mid-list scrolls instead of refreshing.
                swipe_refresh_layout.setEnabled((first == 0) && (topRowVerticalPosition >= 0));

                // Here total is the callback's own row count, which hides the field. For example,
                // with first=8, count=4 and 12 rows, 12 >= 12 means the last row is in view.
                boolean loadMore = first + count >= total;

                // A load needs some data already present, no load in progress, the end in view and
                // a scroll state that is not idle, so layout passes alone start nothing.
                if (json_array.length() != 0 && !mIsLoadingMore && loadMore
                        && mCurrentScrollState != SCROLL_STATE_IDLE)
                {
                    mIsLoadingMore = true;
                    ((MainActivity) mActivity).json_post.LoadDialog_start("Loading..");

                    new LoadDataTask().execute();
                }
            }
        });
     }


    /**
     * Resets paging and reloads page 1 for the given sort. The parameter hides the field, so
     * onClick sets the field first for later page loads.
     */
    public void InitView (final String sort) {
        total = 0;
        page = 1;
        mIsLoadingMore = false;
        list_View.setSelection(0);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs the request off the UI thread and stores it in the shared json_object
                // field, which the posted runnable then reads.
                json_object = ((MainActivity) mActivity).json_post.List("W", page , sort);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // On a null result the current list is kept as it is.
                            if (json_object == null) {
                                return;
                            }
                            total = json_object.getInt("Count");
                            json_array = json_object.getJSONArray("List");

                            // Only the "T" list saves the "creation" of its first entry to the
                            // preferences.
                            if (json_array.length() > 0 && sort.equals("T")) {
                                editor = preference.edit();
                                editor.putString("word", json_array.getJSONObject(0).getString("creation"));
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

    /**
     * Each tab swaps the highlighted background and icons, stores its sort key and reloads from
     * page 1.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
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

    /**
     * Each row shows two entries. Row n takes entries 2n and 2n+1 of the outer json_array.
     */
    private class ListAdapter extends BaseAdapter {
        private ImageView item_img_01, item_img_02;
        private TextView item_text_01,item_text_02, like_count_1, like_count_2
                , re_count_1, re_count_2;
        LinearLayout item_01, item_02;
        private LayoutInflater inflater;

        public ListAdapter() {
            // 레이아웃을 입혀주기 위한 작업
            inflater = (LayoutInflater) mActivity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Appends every element of the given array to the outer json_array, not to the parameter
         * that hides it.
         */
        public void Add_list(JSONArray json_array) throws JSONException {
           for (int i = 0; i < json_array.length(); i ++) {
               WordLayout.this.json_array.put(json_array.get(i));
           }
        }

        /**
         * The row count is half the entries rounded up. For example, 5 entries give ceil(2.5) = 3
         * rows, and 0 entries give 0 rows.
         */
        public int getCount() {
            double count =  (json_array.length()) / 2.0;

            return (int) Math.ceil(count);
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * A recycled convertView keeps the layout it was inflated with. The cached view fields are
         * looked up again on each call and point at the current row.
         */
        public View getView(final int position, View convertView, ViewGroup parents) {
            View v = convertView;

            if (v == null) {
                if (tablat) {
                    v = inflater.inflate(R.layout.item2, parents, false);
                } else {
                    v = inflater.inflate(R.layout.item, parents, false);
                }
            }

            item_img_01 = (ImageView) v.findViewById(R.id.item_img_01);
            item_img_02 = (ImageView) v.findViewById(R.id.item_img_02);

            item_text_01 = (TextView) v.findViewById(R.id.item_text_01);
            item_text_02 = (TextView) v.findViewById(R.id.item_text_02);

            item_01 = (LinearLayout) v.findViewById(R.id.item_01);
            item_02 = (LinearLayout) v.findViewById(R.id.item_02);


            like_count_1 = (TextView) v.findViewById(R.id.like_count_1);
            like_count_2 = (TextView) v.findViewById(R.id.like_count_2);

            re_count_1 = (TextView) v.findViewById(R.id.re_count_1);
            re_count_2 = (TextView) v.findViewById(R.id.re_count_2);

            try {
                // The left cell shows entry position*2, and its tag holds that entry's "index" for
                // the click handler.
                item_01.setTag(json_array.getJSONObject(position * 2).getString("index"));

                // The image URL is the json_post domain_url followed by the entry's "img" path.
                Picasso.with(mActivity)
                        .load(((MainActivity) mActivity).json_post.domain_url + json_array.getJSONObject(position * 2).getString("img"))
                        .into(item_img_01);
                item_text_01.setText(json_array.getJSONObject(position * 2).getString("title"));
                like_count_1.setText(json_array.getJSONObject(position * 2).getString("like_count"));
                re_count_1.setText(json_array.getJSONObject(position * 2).getString("share_count"));


                // JSONArray.isNull is also true past the end. With 5 entries, row 2 asks for index
                // 5, so the right cell is made INVISIBLE and keeps its space.
                if (!json_array.isNull(position * 2 + 1)) {
                    item_02.setVisibility(View.VISIBLE);

                    item_02.setTag(json_array.getJSONObject(position * 2 + 1).getString("index"));

                    Picasso.with(mActivity)
                            .load(((MainActivity) mActivity).json_post.domain_url + json_array.getJSONObject(position * 2 + 1).getString("img"))
                            .into(item_img_02);
                    item_text_02.setText(json_array.getJSONObject(position * 2 + 1).getString("title"));
                    like_count_2.setText(json_array.getJSONObject(position * 2 + 1).getString("like_count"));
                    re_count_2.setText(json_array.getJSONObject(position * 2 + 1).getString("share_count"));
                } else {
                    item_02.setVisibility(View.INVISIBLE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A click opens the detail view for the entry whose "index" was stored in the cell's
            // tag.
            item_01.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity)mActivity).DetailView(v.getTag().toString(), "W", false);
                }
            });

            if (!json_array.isNull(position * 2 + 1)) {
                item_02.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity) mActivity).DetailView(v.getTag().toString(), "W", false);
                    }
                });
            } else {
                // Clearing the listener keeps a recycled row from opening the entry it showed
                // before.
                item_02.setOnClickListener(null);
            }

            return v;
        }
    }


    /**
     * Fetches the next page in the background, and onPostExecute appends it on the UI thread.
     */
    private class LoadDataTask extends AsyncTask<Void, Void, Void> {
        JSONArray json_add_array;

        @Override
        protected Void doInBackground(final Void... args) {
            // Nothing is fetched until a first page exists, or once every counted entry is loaded.
            if (json_array.length() != 0 && json_array.length() < total) {
                try {
                    // Waits one second before requesting the next page.
                    Thread.sleep(1000);

                    // page is moved back on a null result or an exception, so the next attempt
                    // asks for the same page again.
                    page ++;
                    json_object = ((MainActivity) mActivity).json_post.List("W", page , sort);
                    if (json_object == null) {
                        page --;
                        return null;
                    }
                    // New entries are kept here and appended to the shared array only in
                    // onPostExecute, on the UI thread, where the adapter is told about them.
                    json_add_array = json_object.getJSONArray("List");
                    // total is refreshed from the server's "Count" on each page, so the stop check
                    // below uses the latest value.
                    total = json_object.getInt("Count");
                } catch (InterruptedException e) {
                    page --;
                    ((MainActivity) mActivity).json_post.LoadDialog_stop();
                    e.printStackTrace();
                } catch (JSONException e) {
                    page --;
                    ((MainActivity) mActivity).json_post.LoadDialog_stop();
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            // The dialog is closed and the flag cleared before appending, so a failed load still
            // lets scrolling start another one.
            super.onPostExecute(result);
            ((MainActivity) mActivity).json_post.LoadDialog_stop();
            mIsLoadingMore = false;
            try {
                if (json_add_array != null) {
                    adapter.Add_list(json_add_array);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            adapter.notifyDataSetChanged();
            // Once every entry is loaded, the flag stays set to stop further loads. For example,
            // with total 30 and 30 entries loaded, nothing more is requested until InitView or
            // onRefresh.
            if (json_array.length() != 0 && json_array.length() >= total ) {
                mIsLoadingMore = true;
            }
        }
    }

    /**
     * Handles the swipe gesture. It resets paging like InitView but uses the stored sort, and
     * shows the dialog only when the list is empty.
     */
    public void onRefresh() {
        total = 0;
        page = 1;
        mIsLoadingMore = false;

        if (json_array.length() == 0) {
            ((MainActivity) mActivity).json_post.LoadDialog_start("Loading..");
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                json_object = ((MainActivity) mActivity).json_post.List("W", page , sort);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Closes the dialog under the same empty-list condition that opened it,
                        // before the list is replaced below.
                        if (json_array.length() == 0) {
                            ((MainActivity) mActivity).json_post.LoadDialog_stop();
                        }
                        swipe_refresh_layout.setRefreshing(false);
                        try {
                            if (json_object == null) {
                                return;
                            }
                            total = json_object.getInt("Count");
                            json_array = json_object.getJSONArray("List");

                           if (json_array.length() > 0 && sort.equals("T")) {
                                editor = preference.edit();

                                editor.putString("word", json_array.getJSONObject(0).getString("creation"));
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
         * Finds entries whose "index" equals the given value and overwrites only their like_count
         * and share_count. The adapter is not notified, so rows show the new counts the next time
         * getView draws them.
         */
        public void ItemRefresh (String index, String creation, String like_count, String is_like, String share_count) {

            for (int i = 0; i < json_array.length(); i ++) {
                try {
                    if (json_array.getJSONObject(i).get("index").equals(index)) {
                        json_array.getJSONObject(i).put("like_count", like_count);
                        json_array.getJSONObject(i).put("share_count", share_count);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
}
