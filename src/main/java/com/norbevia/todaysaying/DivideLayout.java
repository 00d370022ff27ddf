/*
 * Shows a paged, two-per-row list of "D" board posts in a swipe-to-refresh ListView, with two sort
 * tabs that send the codes "T" and "P". InitView and onRefresh reset paging and fetch page 1 on a
 * worker thread. They then post back through mHandler to replace json_array and redraw. When the
 * user scrolls to the bottom, the scroll listener starts LoadDataTask, which fetches the next page
 * and appends it. json_array, json_object, total, page and mIsLoadingMore are shared by all these
 * paths, and ListAdapter reads json_array directly, so every change to it must be followed by
 * notifyDataSetChanged.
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

public class DivideLayout extends RelativeLayout implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    RelativeLayout sort_layout_01, sort_layout_02;
    ImageView sort_img_01, sort_img_02;
    SharedPreferences preference, preference_inapp;
    JSONArray json_array;
    JSONObject json_object;
    SharedPreferences.Editor editor;
    ListAdapter adapter;
    ListView list_View;
    Activity mActivity;
    LayoutInflater mInflater;
    /**
     * Starts as "T" to match tab 01, which is the tab onClick marks as selected for that code;
     * onRefresh and LoadDataTask reuse whatever this holds.
     */
    String sort = "T";
    SwipeRefreshLayout swipe_refresh_layout;
    Handler mHandler = new Handler();
    /**
     * Blocks new load-more tasks while one is running, and stays true once every post is loaded,
     * until InitView or onRefresh clear it.
     */
    boolean mIsLoadingMore = false;
    /**
     * mCurrentScrollState is the last state from onScrollStateChanged, total is the server's
     * "Count", and page is the 1-based number of the last page requested.
     */
    int mCurrentScrollState, total = 0, page = 1;
    /**
     * True on large and xlarge screens, where getView inflates R.layout.item2 instead of
     * R.layout.item.
     */
    boolean tablat = false;

    public DivideLayout(Activity activity) {
        super(activity);

        this.mActivity = activity;
        mInflater = LayoutInflater.from(activity);
        mInflater.inflate(R.layout.d_main_item, this, true);
        preference = mActivity.getSharedPreferences("SaveLast", Context.MODE_PRIVATE);
        preference_inapp = mActivity.getSharedPreferences("InApp", Context.MODE_PRIVATE);
        // The mask keeps only the size bits of screenLayout, so the comparisons below see one of
        // the SCREENLAYOUT_SIZE_* values.
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            tablat = true;
        } else if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            tablat = true;
        }

        sort_layout_01 = (RelativeLayout) this.findViewById(R.id.sort_layout_01);
        sort_layout_02 = (RelativeLayout) this.findViewById(R.id.sort_layout_02);
        sort_img_01 = (ImageView) this.findViewById(R.id.sort_img_01);
        sort_img_02 = (ImageView) this.findViewById(R.id.sort_img_02);

        sort_layout_01.setOnClickListener(this);
        sort_layout_02.setOnClickListener(this);

        json_array = new JSONArray();
        swipe_refresh_layout = (SwipeRefreshLayout) this.findViewById(R.id.swipe_refresh_layout);
        swipe_refresh_layout.setOnRefreshListener(this);
        list_View = (ListView) this.findViewById(R.id.list_View);
        list_View.setCacheColorHint(Color.alpha(Color.TRANSPARENT));
        list_View.setSelector(android.R.color.transparent);
        list_View.setDividerHeight(0);
        adapter = new ListAdapter();
        list_View.setAdapter(adapter);

        //스크롤
        list_View.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView arg0, int scrollState) {
                mCurrentScrollState = scrollState;
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                //Swipe refresh layout (새로고침 바) 사용가능 여부 판별
                int topRowVerticalPosition =
                        (list_View == null || list_View.getChildCount() == 0) ? 0 : list_View.getChildAt(0).getTop();
                // The pull-to-refresh gesture is allowed only when row 0 is visible and its top is
                // not scrolled above the list; for example, firstVisibleItem 0 with top -30
                // disables it, so a pull in mid-list scrolls instead of refreshing.
                swipe_refresh_layout.setEnabled((topRowVerticalPosition >= 0) && (firstVisibleItem == 0));

                // 화면에서 보이는 첫번째 아이템의 번호(firstVisibleItem) + 현재 화면에 보이는 아이템의 개수(visibleItemCount)가
                // 전체 아이템의 개수(totalItemCount)보다 크거나 같을 때
                boolean loadMore = (firstVisibleItem + visibleItemCount) >= totalItemCount;

                // Needs loaded data, no load in flight, the bottom reached and a non-idle scroll
                // state, so a callback that arrives while the list is at rest does not start a
                // load.
                if (json_array.length() != 0 && !mIsLoadingMore && loadMore && mCurrentScrollState != SCROLL_STATE_IDLE) {

                    // 로딩중
                    mIsLoadingMore = true;
                    ((MainActivity) mActivity).json_post.LoadDialog_start("Loading..");

                    //쓰레드 실행
                    new LoadDataTask().execute();

                }
            }
        });
    }

    //시작 뷰 셋팅 (정렬 필터 + 뷰 셋팅)
    public void InitView(String sort) {
        // Resetting page to 1 makes the next load-more request page 2 of the newly chosen sort.
        total = 0;
        page = 1;
        mIsLoadingMore = false;
        list_View.setSelection(0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The network call runs off the UI thread; its result goes into the shared
                // json_object field, which the posted Runnable then reads.
                json_object = ((MainActivity) mActivity).json_post.List("D", page, sort);
                // mHandler was created when this view was constructed, so the Runnable runs on
                // that thread's looper, where touching the adapter and views is allowed.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A null response returns before the list, totals or refresh indicator
                            // are touched, so the previous list stays on screen.
                            if (json_object == null)
                                return;

                            total = json_object.getInt("Count");
                            // Replaces the whole array rather than appending, so a sort change
                            // drops all rows from the previous sort.
                            json_array = json_object.getJSONArray("List");

                            // Only a non-empty "T" result stores its first post's creation value
                            // under "divide"; FirebaseDialogActivity later reads that key from the
                            // same "SaveLast" file.
                            if (json_array.length() > 0 && sort.equals("T")) {
                                //하루의 첫글-보유 재시작을 위한 저장
                                editor = preference.edit();
                                editor.putString("divide", json_array.getJSONObject(0).getString("creation"));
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
        }).start();
    }

    //클릭 이벤트
    @Override
    public void onClick(View v) {
        // Each tab swaps the backgrounds and icons of both tabs, stores its sort code in the
        // field, and reloads from page 1 with that code.
        switch (v.getId()) {
            case R.id.sort_layout_01:
                sort_layout_01.setBackgroundResource(R.drawable.item_tab_select_l);
                sort_layout_02.setBackgroundResource(0);
                sort_img_01.setImageResource(R.drawable.item_tab01);
                sort_img_02.setImageResource(R.drawable.item_tab02_no);
                sort = "T";
                InitView(sort);
                break;
            case R.id.sort_layout_02:
                sort_layout_01.setBackgroundResource(0);
                sort_layout_02.setBackgroundResource(R.drawable.item_tab_select_r);
                sort_img_01.setImageResource(R.drawable.item_tab01_no);
                sort_img_02.setImageResource(R.drawable.item_tab02);
                sort = "P";
                InitView(sort);
                break;
            default:
                break;
        }
    }

    //스크롤 새로고침
    @Override
    public void onRefresh() {

        // Same reset as InitView, but it keeps the current sort and does not scroll to the top.
        total = 0;
        page = 1;
        mIsLoadingMore = false;

        // The dialog is needed only when the list is empty; otherwise the swipe spinner already
        // shows progress.
        if (json_array.length() == 0)
            ((MainActivity) mActivity).json_post.LoadDialog_start("Loading..");

        new Thread(new Runnable() {
            @Override
            public void run() {
                json_object = ((MainActivity) mActivity).json_post.List("D", page, sort);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // json_array has not been replaced yet at this point, so this check
                        // matches the one that opened the dialog.
                        if (json_array.length() == 0)
                            ((MainActivity) mActivity).json_post.LoadDialog_stop();
                        // Unlike InitView, this stops the spinner before the null check, so it
                        // also stops when the request returns nothing.
                        swipe_refresh_layout.setRefreshing(false);

                        try {
                            if (json_object == null)
                                return;

                            total = json_object.getInt("Count");
                            json_array = json_object.getJSONArray("List");

                            if (json_array.length() > 0 && sort.equals("T")) {
                                editor = preference.edit();
                                editor.putString("divide", json_array.getJSONObject(0).getString("creation"));
                                editor.commit();
                            }

                            adapter.notifyDataSetChanged();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }).start();
    }


    //한 줄에 두 개씩 보여주는 리스트 어댑터
    private class ListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        /**
         * These row views are looked up again from convertView on every getView call and held only
         * until that call ends.
         */
        private ImageView item_img_01;
        private ImageView item_img_02;
        private LinearLayout item_01;
        private LinearLayout item_02;
        private TextView item_text_01;
        private TextView item_text_02;
        private TextView like_count_1;
        private TextView like_count_2;
        private TextView re_count_1;
        private TextView re_count_2;

        public ListAdapter() {
            super();
            inflater = (LayoutInflater) mActivity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        //무한스크롤 시 리스트 추가하여 갱신.
        public void Add_list(JSONArray json_add_array) throws JSONException {
            // Appends into the shared json_array in place; the caller must call
            // notifyDataSetChanged afterwards.
            for (int i = 0; i < json_add_array.length(); i++) {
                json_array.put(json_add_array.get(i));
            }
        }

        @Override
        public int getCount() {
            // Two posts share a row, so an odd count rounds up: 5 posts give ceil(2.5) = 3 rows,
            // the last holding one post, and 0 posts give 0 rows.
            return (int) Math.ceil(json_array.length() / 2.0);
        }

        @Override
        public Object getItem(int position) {
            // Rows are located by position alone; the data is read from json_array at position*2
            // in getView.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // tablat is fixed for the life of this view, so any recycled row already uses the
            // right layout.
            if (convertView == null) {
                if (tablat) {
                    convertView = inflater.inflate(R.layout.item2, parent, false);
                } else {
                    convertView = inflater.inflate(R.layout.item, parent, false);
                }
            }

            item_img_01 = (ImageView) convertView.findViewById(R.id.item_img_01);
            item_img_02 = (ImageView) convertView.findViewById(R.id.item_img_02);
            item_text_01 = (TextView) convertView.findViewById(R.id.item_text_01);
            item_text_02 = (TextView) convertView.findViewById(R.id.item_text_02);
            item_01 = (LinearLayout) convertView.findViewById(R.id.item_01);
            item_02 = (LinearLayout) convertView.findViewById(R.id.item_02);
            like_count_1 = (TextView) convertView.findViewById(R.id.like_count_1);
            like_count_2 = (TextView) convertView.findViewById(R.id.like_count_2);
            re_count_1 = (TextView) convertView.findViewById(R.id.re_count_1);
            re_count_2 = (TextView) convertView.findViewById(R.id.re_count_2);

            //데이터 셋팅 시작
            try {
                // Row p shows posts 2p and 2p+1; for example, row 2 shows posts 4 and 5. The
                // "index" tag is what the click listener sends to DetailView.
                item_01.setTag(json_array.getJSONObject(position * 2).getString("index"));
                // The image address is json_post.domain_url followed by the post's "img" path.
                Picasso.with(mActivity).load(((MainActivity) mActivity).json_post.domain_url + json_array.getJSONObject(position * 2).getString("img")).into(item_img_01);
                item_text_01.setText(json_array.getJSONObject(position * 2).getString("title"));
                like_count_1.setText(json_array.getJSONObject(position * 2).getString("like_count"));
                re_count_1.setText(json_array.getJSONObject(position * 2).getString("share_count"));

                // isNull is true past the end of the array: with 5 posts, row 2 has no post 5.
                // INVISIBLE rather than GONE keeps the slot's space in the row.
                if (!json_array.isNull(position * 2 + 1)) {
                    item_02.setVisibility(View.VISIBLE);
                    item_02.setTag(json_array.getJSONObject(position * 2 + 1).getString("index"));
                    Picasso.with(mActivity).load(((MainActivity) mActivity).json_post.domain_url + json_array.getJSONObject(position * 2 + 1).getString("img")).into(item_img_02);
                    item_text_02.setText(json_array.getJSONObject(position * 2 + 1).getString("title"));
                    like_count_2.setText(json_array.getJSONObject(position * 2 + 1).getString("like_count"));
                    re_count_2.setText(json_array.getJSONObject(position * 2 + 1).getString("share_count"));
                } else {
                    item_02.setVisibility(View.INVISIBLE);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            //콘텐츠 클릭시 상세 화면
            item_01.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) mActivity).DetailView(v.getTag().toString(), "D", false);
                }
            });

            //값이 없을 시 리스너 안 통하게
            if (!json_array.isNull(position * 2 + 1)) {
                item_02.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity) mActivity).DetailView(v.getTag().toString(), "D", false);
                    }
                });
            } else {
                // A recycled row may still carry a listener from an earlier position, so clearing
                // it stops taps on the hidden slot.
                item_02.setOnClickListener(null);
            }
            //데이터 셋팅 끝
            return convertView;
        }
    }


    //스크롤시 나오는 로딩
    private class LoadDataTask extends AsyncTask<Void, Void, Void> {
        /**
         * Carries the next page's "List" from doInBackground to onPostExecute; it stays null when
         * no request was made or the request failed.
         */
        JSONArray json_add_array;

        @Override
        protected Void doInBackground(Void... voids) {

            if (json_array.length() == 0)
                return null;

            // Fetches only while fewer posts are loaded than the server's Count; for example, 40
            // loaded of 45 requests one more page.
            if (json_array.length() < total) {
                try {
                    // Pauses one second before the request while the loading dialog stays up.
                    Thread.sleep(1000);
                    // page is advanced before the call and decremented on a null result or an
                    // exception, so the next scroll asks for the same page again.
                    page++;
                    json_object = ((MainActivity) mActivity).json_post.List("D", page, sort);
                    if (json_object == null) {
                        page--;
                        return null;
                    }
                    // Kept for onPostExecute, which appends it on the UI thread.
                    json_add_array = json_object.getJSONArray("List");
                    total = json_object.getInt("Count");

                } catch (InterruptedException e) {
                    page--;
                    ((MainActivity) mActivity).json_post.LoadDialog_stop();
                    e.printStackTrace();
                } catch (JSONException e) {
                    page--;
                    ((MainActivity) mActivity).json_post.LoadDialog_stop();
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The dialog is stopped and the flag cleared whatever the fetch returned, so a failed
            // fetch can be retried by scrolling again.
            super.onPostExecute(result);

            ((MainActivity) mActivity).json_post.LoadDialog_stop();
            mIsLoadingMore = false;
            try {
                if (json_add_array != null)
                    adapter.Add_list(json_add_array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            adapter.notifyDataSetChanged();

            //더불러 올게 없을 시
            if (json_array.length() != 0 && json_array.length() >= total) {
                mIsLoadingMore = true;
            }
        }
    }

    //상세에서 좋아요, 공유 변경 시 값 적용
    public void ItemRefresh(String index, String creation, String like_count, String is_like, String share_count) {
        // Scans every loaded post; get returns the stored object, so a post matches only when its
        // "index" value is a String equal to index.
        for (int i = 0; i < json_array.length(); i++) {
            try {
                if (json_array.getJSONObject(i).get("index").equals(index)) {
                    // Only the counts in the cached JSON change, and the redraw shows the new
                    // values in the matching row.
                    json_array.getJSONObject(i).put("like_count", like_count);
                    json_array.getJSONObject(i).put("share_count", share_count);
                    adapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

}
