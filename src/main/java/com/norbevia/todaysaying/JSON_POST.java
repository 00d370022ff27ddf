/*
 * Wraps the app's HTTP form-POST calls to the server under base_url and the progress and error
 * dialogs shown around them. Each request method builds URL-encoded UTF-8 form fields, runs the
 * POST synchronously and, for the JSON methods, parses the whole response body into a JSONObject.
 * The JSON methods return null on any failure after queuing a retry alert through TimeoutDialog.
 * One HttpClient and one Handler are shared by all calls of an instance. The progress dialog is
 * shown by LoadDialog_start, dismissed through LoadDialog_stop, and also checked by TimeoutDialog.
 */
package com.norbevia.todaysaying;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class JSON_POST
{
	Activity mActivity;
	/**
	 * Shared by every request method except AppPushSet. Its params are changed in place before
	 * each call, so those settings also apply to later requests.
	 */
	HttpClient client;
	public String domain_url, base_url;

	public JSON_POST(Activity activity)
	{
		this.mActivity = activity;
		client = new DefaultHttpClient();
		domain_url = "https://server.example/todaysaying/";
		// All endpoint URLs below are built from this prefix, e.g. base_url + "list.php".
		base_url = domain_url+"app/"; 
		
	}

	public void AppPushSet()
	{
		try
		{
			// Uses a private client instead of the shared field and shuts its connection manager
			// down afterwards, so nothing stays open for this one-off call.
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(base_url+"push_set.php");
			SharedPreferences push_pref = mActivity.getSharedPreferences("PUSH", Activity.MODE_PRIVATE);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// ANDROID_ID identifies the device to the server here and in ListDetail and LikeClick.
			String device_id = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
			Log.i("-------", "onRegistered: device_id=" + device_id);
			// Push is reported as enabled ("Y") unless "push_yn" has been stored as false, because
			// the preference defaults to true.
			if(push_pref.getBoolean("push_yn", true) == true)
				nameValuePairs.add(new BasicNameValuePair("push_yn", "Y"));
			else
				nameValuePairs.add(new BasicNameValuePair("push_yn", "N"));
			nameValuePairs.add(new BasicNameValuePair("device_id", device_id));
			// Falls back to the literal "no_registrationId" when no registration id has been saved
			// yet.
			nameValuePairs.add(new BasicNameValuePair("push_id", push_pref.getString("registrationId", "no_registrationId")));
			nameValuePairs.add(new BasicNameValuePair("package", "com.norbevia.todaysaying"));

			httppost.setEntity( new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
			// The response is neither read nor checked, and any exception is only printed, so the
			// caller gets no signal of success.
			httpclient.execute(httppost);
			httpclient.getConnectionManager().shutdown();
		}
		catch (Exception e) { e.printStackTrace(); }
	}
	
	public void Share(String type, String board_index)
	{
		try
		{
			HttpPost httppost = new HttpPost(base_url+"share_send.php");
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			param.add(new BasicNameValuePair("type", type));
			param.add(new BasicNameValuePair("board_index", board_index));
			httppost.setEntity( new UrlEncodedFormEntity(param,"UTF-8"));
			HttpParams params = client.getParams();
			// Forces HTTP/1.1 and 50 000 ms connect and read timeouts on the shared client before
			// sending. The same three lines appear in every JSON method below.
			params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1); 
			HttpConnectionParams.setConnectionTimeout(params, 50000);
			HttpConnectionParams.setSoTimeout(params, 50000);
			HttpResponse response = client.execute(httppost);
			// The body is consumed without being read so that the connection is released and the
			// shared client can be used for the next request. Failures here are swallowed
			// silently, with no alert.
			response.getEntity().consumeContent();
		}
		catch (Exception e) {}
	}
	
	/**
	 * Blocks the calling thread until the response arrives, so callers must run it off the UI
	 * thread. Returns null after a network error, a timeout or a non-JSON body, and TimeoutDialog
	 * has then already been scheduled.
	 */
	public JSONObject List(String type, int page, String sort)
	{
		try
		{
			HttpPost httppost = new HttpPost(base_url+"list.php");
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			param.add(new BasicNameValuePair("type", type));
			// The page number is sent as its decimal string, e.g. 2 becomes "2".
			param.add(new BasicNameValuePair("page", String.valueOf(page)));
			param.add(new BasicNameValuePair("sort", sort));
			httppost.setEntity( new UrlEncodedFormEntity(param,"UTF-8"));
			HttpParams params = client.getParams();
			params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1); 
			HttpConnectionParams.setConnectionTimeout(params, 50000);
			HttpConnectionParams.setSoTimeout(params, 50000);
			HttpResponse response = client.execute(httppost);
			HttpEntity entityResponse = response.getEntity();
			// EntityUtils.toString reads the entire body, and the JSONObject constructor throws
			// JSONException if it is not a JSON object. That case takes the same null path as a
			// network failure.
			return new JSONObject(EntityUtils.toString(entityResponse));
		}
		catch (Exception e)
		{
			Log.i("JSON_POST", "Exception : "+e.getMessage());
		}
		// Reached only after an exception, because the success path has already returned.
		TimeoutDialog();
		return null;
	}

	public JSONObject ListDetail(String type, String index)
	{
		try
		{
			HttpPost httppost = new HttpPost(base_url+"list_detail.php");
			String device_id = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			param.add(new BasicNameValuePair("type", type));
			param.add(new BasicNameValuePair("index", index));
			param.add(new BasicNameValuePair("device_id", device_id));
			httppost.setEntity( new UrlEncodedFormEntity(param,"UTF-8"));
			HttpParams params = client.getParams();
			params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1); 
			HttpConnectionParams.setConnectionTimeout(params, 50000);
			HttpConnectionParams.setSoTimeout(params, 50000);
			HttpResponse response = client.execute(httppost);
			HttpEntity entityResponse = response.getEntity();
			return new JSONObject(EntityUtils.toString(entityResponse));
		}
		catch (Exception e)
		{
			Log.i("JSON_POST", "Exception : "+e.getMessage());
		}
		TimeoutDialog();
		return null;
	}

	public JSONObject LikeClick(String type, String index, String like_yn)
	{
		try
		{
			HttpPost httppost = new HttpPost(base_url+"like_click.php");
			String device_id = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			param.add(new BasicNameValuePair("type", type));
			param.add(new BasicNameValuePair("index", index));
			param.add(new BasicNameValuePair("device_id", device_id));
			param.add(new BasicNameValuePair("like_yn", like_yn));
			httppost.setEntity( new UrlEncodedFormEntity(param,"UTF-8"));
			HttpParams params = client.getParams();
			params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1); 
			HttpConnectionParams.setConnectionTimeout(params, 50000);
			HttpConnectionParams.setSoTimeout(params, 50000);
			HttpResponse response = client.execute(httppost);
			HttpEntity entityResponse = response.getEntity();
			return new JSONObject(EntityUtils.toString(entityResponse));
		}
		catch (Exception e)
		{
			Log.i("JSON_POST", "Exception : "+e.getMessage());
		}
		TimeoutDialog();
		return null;
	}

	public JSONObject NoticeList()
	{
		try
		{
			HttpPost httppost = new HttpPost(base_url+"notice_list.php");
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			// Sends an empty form because this endpoint takes no parameters. RecommendAppList
			// below does the same.
			httppost.setEntity( new UrlEncodedFormEntity(param,"UTF-8"));
			HttpParams params = client.getParams();
			params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1); 
			HttpConnectionParams.setConnectionTimeout(params, 50000);
			HttpConnectionParams.setSoTimeout(params, 50000);
			HttpResponse response = client.execute(httppost);
			HttpEntity entityResponse = response.getEntity();
			return new JSONObject(EntityUtils.toString(entityResponse));
		}
		catch (Exception e)
		{
			Log.i("JSON_POST", "Exception : "+e.getMessage());
		}
		TimeoutDialog();
		return null;
	}
	
	public JSONObject RecommendAppList()
	{
		try
		{
			HttpPost httppost = new HttpPost(base_url+"recommend_app_list2.php");
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			httppost.setEntity( new UrlEncodedFormEntity(param,"UTF-8"));
			HttpParams params = client.getParams();
			params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1); 
			HttpConnectionParams.setConnectionTimeout(params, 50000);
			HttpConnectionParams.setSoTimeout(params, 50000);
			HttpResponse response = client.execute(httppost);
			HttpEntity entityResponse = response.getEntity();
			return new JSONObject(EntityUtils.toString(entityResponse));
		}
		catch (Exception e)
		{
			Log.i("JSON_POST", "Exception : "+e.getMessage());
		}
		TimeoutDialog();
		return null;
	}

	public JSONObject NoViewCount(String word, String divide, String prayer)
	{
		try
		{
			HttpPost httppost = new HttpPost(base_url+"noview_count.php");
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			param.add(new BasicNameValuePair("word", word));
			param.add(new BasicNameValuePair("divide", divide));
			param.add(new BasicNameValuePair("prayer", prayer));
			httppost.setEntity( new UrlEncodedFormEntity(param,"UTF-8"));
			HttpParams params = client.getParams();
			params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1); 
			HttpConnectionParams.setConnectionTimeout(params, 50000);
			HttpConnectionParams.setSoTimeout(params, 50000);
			HttpResponse response = client.execute(httppost);
			HttpEntity entityResponse = response.getEntity();
			return new JSONObject(EntityUtils.toString(entityResponse));
		}
		catch (Exception e)
		{
			Log.i("JSON_POST", "Exception : "+e.getMessage());
		}
		TimeoutDialog();
		return null;
	}

	/**
	 * Can be called from any thread: the alert is built inside a Runnable on mHandler, which is
	 * bound to the thread that created this object. In NoticActivity that is the UI thread.
	 */
	public void TimeoutDialog()
	{
		if(mProgressDialog != null && mProgressDialog.isShowing())
		{
			// While a progress dialog is up, the alert waits 250 ms. In NoticActivity's flow, the
			// dismissal posted through LoadDialog_stop is queued within that window, so it runs
			// before the alert appears.
			mHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// Showing a dialog on an activity that is finishing would fail, so the alert
					// is skipped.
					if (mActivity.isFinishing())
						return;
					// The themed Builder constructor needs API 14. Older devices fall back to the
					// default theme with the same message and OK button.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					{
						new AlertDialog.Builder(mActivity, AlertDialog.THEME_HOLO_LIGHT)
								.setMessage("네크워크 상황이 좋지 않습니다.\n잠시후 다시 시도해 주세요.")
								.setPositiveButton("확인", null)
								.show();
					}
					else {
						new AlertDialog.Builder(mActivity)
								.setMessage("네크워크 상황이 좋지 않습니다.\n잠시후 다시 시도해 주세요.")
								.setPositiveButton("확인", null)
								.show();
					}
				}
			}, 250);
		}
		else
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (mActivity.isFinishing())
						return;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					{
						new AlertDialog.Builder(mActivity, AlertDialog.THEME_HOLO_LIGHT)
								.setMessage("네크워크 상황이 좋지 않습니다.\n잠시후 다시 시도해 주세요.")
								.setPositiveButton("확인", null)
								.show();
					}
					else {
						new AlertDialog.Builder(mActivity)
								.setMessage("네크워크 상황이 좋지 않습니다.\n잠시후 다시 시도해 주세요.")
								.setPositiveButton("확인", null)
								.show();
					}
				}
			});
		}
	}

	/**
	 * Lazily created by LoadDialog_start and reset to null by LoadDialog_stop. A null value means
	 * no dialog is active.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Created during construction, so it posts to that thread's Looper. JSON_POST must therefore
	 * be constructed on the UI thread.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Shows the dialog directly rather than through mHandler, so it must be called on the UI
	 * thread. A second call while a dialog exists re-shows it and keeps its original message.
	 */
	@SuppressLint("NewApi")
	public void LoadDialog_start(final String msg)
	{
		if (mProgressDialog == null)
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				// On API 11+ the dialog gets the Holo Light dialog theme through a
				// ContextThemeWrapper around the activity.
				mProgressDialog = new ProgressDialog(new ContextThemeWrapper(mActivity, android.R.style.Theme_Holo_Light_Dialog));
			}
			else
				mProgressDialog = new ProgressDialog(mActivity);

			mProgressDialog.setMessage(msg);
			// Only outside taps are blocked. The back key can still cancel the dialog, and the
			// field is not cleared when that happens.
			mProgressDialog.setCanceledOnTouchOutside(false);
			// Checked after building, so the dialog is kept for later reuse even when it is not
			// shown.
			if (mActivity.isFinishing()) return;
			mProgressDialog.show();
		}

		else
		{
			if (mActivity.isFinishing()) return;
			mProgressDialog.show();
		}

	}

	/**
	 * Safe to call from a worker thread because the dismissal is posted to mHandler. It only acts
	 * if the dialog is still showing at that moment.
	 */
	public void LoadDialog_stop()
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				try
				{
					if ( mProgressDialog != null && mProgressDialog.isShowing() )
					{
						mProgressDialog.dismiss();
						// Clearing the field makes the next LoadDialog_start build a fresh dialog
						// with its new message.
						mProgressDialog = null;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * Reports whether a progress dialog exists and is currently visible, and false when none has
	 * been created.
	 */
	public boolean isLoadDialog()
	{
		if ( mProgressDialog == null)
			return false;

		return mProgressDialog.isShowing();
	}

}
