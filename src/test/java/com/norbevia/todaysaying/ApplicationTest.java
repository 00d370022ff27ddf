/*
 * Walks two activities through their lifecycles and checks that the app status and the front
 * activity follow the started count and the last resume.
 */
package com.norbevia.todaysaying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    @Test
    public void statusAndFrontActivityFollowTheScreens() {
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).create();
        // Created but not started, so no screen counts yet.
        assertEquals(Application.AppStatus.BACKGROUND, Application.getAppStatus());
        settings.start().resume();
        assertEquals(Application.AppStatus.FOREGROUND, Application.getAppStatus());
        assertSame(settings.get(), Application.mContext);

        ActivityController<NoticActivity> notices = Robolectric.buildActivity(NoticActivity.class).setup();
        // The notices screen started before settings stops, so the count stays above zero and
        // mContext keeps the newer activity.
        settings.pause().stop();
        assertSame(notices.get(), Application.mContext);
        assertEquals(Application.AppStatus.FOREGROUND, Application.getAppStatus());

        // Stopping the last started screen brings the count to zero and clears mContext.
        notices.pause().stop();
        assertEquals(Application.AppStatus.BACKGROUND, Application.getAppStatus());
        assertNull(Application.mContext);
    }
}
