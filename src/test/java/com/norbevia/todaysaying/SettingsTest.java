package com.norbevia.todaysaying;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static SettingActivity settings() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    @Test
    public void showsTheVersionAndTurnsPushOffAndOnAgain() {
        SettingActivity settings = settings();
        assertEquals("현재 : 1.0", settings.ver_text.getText().toString());
        assertEquals(R.drawable.push_on, shadowOf(settings.push_btn.getDrawable()).getCreatedFromResId());

        settings.push_btn.performClick();
        assertEquals(R.drawable.push_off, shadowOf(settings.push_btn.getDrawable()).getCreatedFromResId());
        assertFalse(settings.preference.getBoolean("push_yn", true));
        TestApp.until(() -> "N".equals(TestApp.registration().optString("push_yn")));

        SettingActivity reopened = settings();
        assertEquals(R.drawable.push_off, shadowOf(reopened.push_btn.getDrawable()).getCreatedFromResId());
        reopened.push_btn.performClick();
        assertEquals(R.drawable.push_on, shadowOf(reopened.push_btn.getDrawable()).getCreatedFromResId());
        assertTrue(reopened.preference.getBoolean("push_yn", false));
        TestApp.until(() -> "Y".equals(TestApp.registration().optString("push_yn")));
    }

    @Test
    public void opensTheNoticesAndAMailToTheContactAddress() {
        SettingActivity settings = settings();
        settings.setting_btn_01.performClick();
        assertEquals(NoticActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        settings.setting_btn_02.performClick();
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"contact@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void noticesListFromTheServerAndATitleTogglesItsContent() throws Exception {
        NoticActivity notices = Robolectric.buildActivity(NoticActivity.class).setup().get();
        ListView list = notices.list_View;
        TestApp.until(() -> list.getChildCount() > 0);
        JSONArray expected = notices.json_post.NoticeList().getJSONArray("List");
        assertEquals(expected.length(), list.getAdapter().getCount());
        View row = list.getChildAt(0);
        assertEquals(expected.getJSONObject(0).getString("title"), TestApp.text(row, R.id.title_text));
        assertEquals(expected.getJSONObject(0).getString("creation"), TestApp.text(row, R.id.date_text));

        View content = row.findViewById(R.id.content_layout);
        ImageView arrow = row.findViewById(R.id.arrow_img);
        assertEquals(View.GONE, content.getVisibility());
        row.findViewById(R.id.title_layout).performClick();
        assertEquals(View.VISIBLE, content.getVisibility());
        assertEquals(expected.getJSONObject(0).getString("content"), TestApp.text(row, R.id.content_text));
        assertEquals(R.drawable.arrow_up, shadowOf(arrow.getDrawable()).getCreatedFromResId());
        row.findViewById(R.id.title_layout).performClick();
        assertEquals(View.GONE, content.getVisibility());
        assertEquals(R.drawable.arrow_down, shadowOf(arrow.getDrawable()).getCreatedFromResId());
    }
}
