/*
 * Settings screen with a back button, a push on/off toggle, a link to NoticActivity and an email
 * inquiry, plus the app's version name. The push state lives as "push_yn" in the PUSH preferences
 * and is mirrored in push_btn's tag as "Y" or "N". Each toggle writes the preference and then
 * calls json_post.AppPushSet on a background thread.
 */
package com.norbevia.todaysaying;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SettingActivity extends Activity implements View.OnClickListener {
	LinearLayout setting_btn_01, setting_btn_02;
	SharedPreferences preference;
	TextView ver_text;
	ImageView push_btn;
	JSON_POST json_post;
	CustomButton back_btn;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		
		json_post = new JSON_POST(this);
		preference = getSharedPreferences("PUSH", Activity.MODE_PRIVATE);
		
		back_btn = (CustomButton)findViewById(R.id.back_btn);
		back_btn.setOnClickListener(this);
		setting_btn_01 = (LinearLayout)findViewById(R.id.setting_btn_01);
		setting_btn_02 = (LinearLayout)findViewById(R.id.setting_btn_02);
		setting_btn_01.setOnClickListener(this);
		setting_btn_02.setOnClickListener(this);
		ver_text = (TextView)findViewById(R.id.ver_text);
		
		push_btn = (ImageView)findViewById(R.id.push_btn);
		push_btn.setOnClickListener(this);
		
		// Push counts as on when nothing is stored yet; the tag records the state for onPushSet.
		if(preference.getBoolean("push_yn", true) == true) { // Push 허용
			push_btn.setTag("Y");
			push_btn.setImageResource(R.drawable.push_on);
		} else {
			push_btn.setTag("N");
			push_btn.setImageResource(R.drawable.push_off);
		}		
		
		InitView();
	}
	
	public void InitView() {
		try {
			// Reads this app's own package info for its versionName.
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			ver_text.setText("현재 : " + pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.back_btn:
				onBackPressed();
				break;
			case R.id.push_btn:
				onPushSet(push_btn.getTag().toString());
				break;
			case R.id.setting_btn_01:
				Intent intent = new Intent(SettingActivity.this, NoticActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				// Slides the notice screen in while this one stays put.
				overridePendingTransition(R.anim.activity_in_r, R.anim.activity_no_change);
				break;
			case R.id.setting_btn_02:
				EmailSend();
				break;
		}
	}
	
	public void EmailSend() {
		try {
     	    // Starting ACTION_SEND without a handler throws ActivityNotFoundException; that and
     	    // any other failure here show the dialog instead.
     	    Intent it = new Intent(Intent.ACTION_SEND);
     	   
     	    String[] tos = {"contact@mail.example"};
     	    it.setType("text/plain");
     	    it.putExtra(Intent.EXTRA_EMAIL, tos);
     	    it.putExtra(Intent.EXTRA_SUBJECT, "[오늘의좋은글 앱 문의]");
     	    startActivity(it);
       	} catch (Exception e) {
       		Dialog("Email 사용이 불가능한 기기입니다.");
       	}
	}
	
	public void onPushSet(String tag) {
		// Flips the state: the tag, icon and stored preference all change together.
		if(tag.equals("Y")) {
			push_btn.setTag("N");
			push_btn.setImageResource(R.drawable.push_off);
			SharedPreferences.Editor editor = preference.edit();
			editor.putBoolean("push_yn", false);
			// commit writes synchronously, so the preference is stored before the background call
			// starts.
			editor.commit();
			PushSet();
		} else {
			push_btn.setTag("Y");
			push_btn.setImageResource(R.drawable.push_on);
			SharedPreferences.Editor editor = preference.edit();
			editor.putBoolean("push_yn", true);
			editor.commit();
			PushSet();
		}
	}
	
	public void PushSet() {		
		// The request runs off the main thread, and its result is not read here.
		Thread thread = new Thread(new Runnable() {			 
			@Override
			public void run() {		
				json_post.AppPushSet();			
			}
		});
		
		thread.start();
	}
	
	@Override
	public void onBackPressed() {
		finish();
		// The closing animation must be set right after finish to apply to this exit.
		overridePendingTransition(R.anim.activity_no_change, R.anim.activity_out_l);
	}

	
	public void Dialog(String message) {		
		 // API 14 and later get the Holo light dialog theme; older versions use the default
		 // builder.
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			 new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
		           .setMessage(message)
		           .setPositiveButton("확인", null)
		           .show();
	        } else {
	            new AlertDialog.Builder(this)
	            	.setMessage(message)
	        	    .setPositiveButton("확인", null)
	        	    .show();
	        }
	}
}
