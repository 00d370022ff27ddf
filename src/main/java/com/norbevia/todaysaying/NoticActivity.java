/*
 * Shows the server's notice list as rows that expand to reveal each notice's content when the
 * title is tapped. NoticeList is fetched on a worker thread both on creation, behind a progress
 * dialog, and on a swipe-to-refresh. Each result is applied on the UI thread through mHandler. The
 * fetched "List" array replaces json_array, which the adapter reads for its row count and text. A
 * failed fetch leaves the current rows untouched.
 */
package com.norbevia.todaysaying;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticActivity extends Activity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener
{
	CustomButton back_btn;
	Activity mActivity;
	JSON_POST json_post;
	JSONObject json_object;
	/**
	 * Read by the adapter on the UI thread. It is only ever replaced inside Runnables posted to
	 * mHandler, never modified in place.
	 */
	JSONArray json_array;
	ListAdapter adapter;
	ListView list_View;
	Handler mHandler = new Handler();
	SwipeRefreshLayout swipe_refresh_layout;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice);
		mActivity = this;
		// Constructed on the UI thread, so JSON_POST's own Handler also posts to the UI thread.
		json_post = new JSON_POST(this);
		back_btn = (CustomButton) findViewById(R.id.back_btn);
		back_btn.setOnClickListener(this);
		// Starts empty so that getCount returns 0 until the first fetch completes.
		json_array = new JSONArray();
		swipe_refresh_layout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
		swipe_refresh_layout.setOnRefreshListener(this);
		list_View = (ListView) findViewById(R.id.list_View);
		list_View.setCacheColorHint(Color.alpha(Color.TRANSPARENT));
		list_View.setSelector(android.R.color.transparent);
		adapter = new ListAdapter();
		list_View.setAdapter(adapter);

		list_View.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				// Swipe-to-refresh is enabled only when the list is scrolled fully to the top. For
				// example, with item 0 visible but its top at -12 px the gesture stays disabled,
				// and at 0 px it is enabled.
				int topRowVerticalPosition = (list_View == null || list_View.getChildCount() == 0) ? 0 : list_View.getChildAt(0).getTop();
				swipe_refresh_layout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
			}
		});
		InitView();
	}

	public void InitView()
	{
		// Shown here on the UI thread before the worker starts, because LoadDialog_start does not
		// post to a Handler.
		json_post.LoadDialog_start("Loading..");
		new Thread(new Runnable()
		{
			public void run()
			{
				// Blocking network call on the worker thread. The result is passed to the UI
				// thread through the json_object field.
				json_object = json_post.NoticeList();

				mHandler.post(new Runnable()
				{
					public void run()
					{
						// Dismissed first in every case. On a null result NoticeList has already
						// queued its alert, which is delayed while this dialog is showing.
						json_post.LoadDialog_stop();
						if (json_object == null)
						{
							swipe_refresh_layout.setRefreshing(false);
							return;
						}
						try
						{
							// A response without a "List" array throws JSONException, which leaves
							// the old rows in place and is only printed.
							json_array = json_object.getJSONArray("List");
							adapter.notifyDataSetChanged();
							swipe_refresh_layout.setRefreshing(false);
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
				});
			};
		}).start();
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.back_btn)
		{
			onBackPressed();
		}
	}

	@Override
	public void onBackPressed()
	{
		finish();
		overridePendingTransition(R.anim.activity_no_change, R.anim.activity_out_l);
	}

	@Override
	public void onRefresh()
	{
		// Unlike InitView, no progress dialog is shown, because the refresh spinner already
		// indicates loading. Every branch below turns the spinner off.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				json_object = json_post.NoticeList();

				mHandler.post(new Runnable()
				{
					public void run()
					{
						if (json_object == null)
						{
							swipe_refresh_layout.setRefreshing(false);
							return;
						}
						try
						{
							json_array = json_object.getJSONArray("List");
							adapter.notifyDataSetChanged();
							swipe_refresh_layout.setRefreshing(false);
						}
						catch (JSONException e)
						{
							e.printStackTrace();
							swipe_refresh_layout.setRefreshing(false);
						}
					}
				});
			};
		}).start();
	}

	private class ListAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;
		private TextView title_text, date_text, content_text;
		private LinearLayout title_layout, content_layout;
		private ImageView arrow_img;

		public ListAdapter()
		{
			inflater = (LayoutInflater) mActivity.getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			return json_array.length();
		}

		@Override
		public Object getItem(int position)
		{
			// Returns the position itself rather than the JSON entry, because rows read their data
			// straight from json_array.
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			if (view == null)
				view = inflater.inflate(R.layout.notice_item, parent, false);
			// Views are looked up on every call, with no holder cache, and stored in adapter
			// fields that the click listener below also overwrites.
			title_text = (TextView) view.findViewById(R.id.title_text);
			date_text = (TextView) view.findViewById(R.id.date_text);
			content_text = (TextView) view.findViewById(R.id.content_text);
			title_layout = (LinearLayout) view.findViewById(R.id.title_layout);
			content_layout = (LinearLayout) view.findViewById(R.id.content_layout);
			arrow_img = (ImageView) view.findViewById(R.id.arrow_img);
			// Tags link a row's parts by position. For row 3 the title is tagged "3", the content
			// "content_3" and the arrow "arrow_3", so the click handler can rebuild the other two
			// tags from the title's tag.
			title_layout.setTag(String.valueOf(position));
			content_layout.setTag("content_" + String.valueOf(position));
			arrow_img.setTag("arrow_" + String.valueOf(position));
			// A recycled row starts closed, whatever the notice it showed before.
			content_layout.setVisibility(View.GONE);
			arrow_img.setImageResource(R.drawable.arrow_down);
			try
			{
				title_text.setText(json_array.getJSONObject(position).getString("title"));
				date_text.setText(json_array.getJSONObject(position).getString("creation"));
				content_text.setText(json_array.getJSONObject(position).getString("content"));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			// Toggle the content section of the tapped item
			title_layout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The content view is searched across the whole ListView, but the arrow is
					// searched only inside the tapped title layout. The arrow must therefore stay
					// a descendant of title_layout in notice_item.
					content_layout = (LinearLayout) list_View.findViewWithTag("content_" + v.getTag().toString());
					arrow_img = (ImageView) v.findViewWithTag("arrow_" + v.getTag().toString());
					// Expansion is toggled on the visible views only and is not stored anywhere,
					// so getView closes the row again once it is rebound.
					if (content_layout.getVisibility() == View.GONE)
					{
						arrow_img.setImageResource(R.drawable.arrow_up);
						content_layout.setVisibility(View.VISIBLE);
					}
					else
					{
						arrow_img.setImageResource(R.drawable.arrow_down);
						content_layout.setVisibility(View.GONE);
					}
				}

			});
			return view;
		}
	}
}
