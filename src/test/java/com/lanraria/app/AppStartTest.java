/*
 * Robolectric start-up checks. The first test logs user 1001 in through TestSupport, then checks
 * the Flutter method channel, the ObjectBox store, the cached user and the saved preferences. The
 * second test launches every activity declared in the package, each with the same set of extras.
 * For each one it asserts that the content frame was filled or that the activity is finishing.
 */
package com.lanraria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;


import com.sollebex.app.base.BaseApplication;
import com.sollebex.app.base.Datas;
import com.sollebex.app.util.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Before
    public void setUp() throws Exception {
        // Every test starts from the state that TestSupport.fresh() sets up; its return value is
        // not used here.
        TestSupport.fresh();
    }

    @Test
    public void mainActivityStartsAndLogsIn() {
        MainActivity activity = TestSupport.login(1001, "token-1001", "Alice");
        assertNotNull(activity.methodChannel);
        assertNotNull(BaseApplication.getBoxStore());
        assertEquals(1001, Datas.getUserInfo().getData().getUid());
        assertTrue(PreferenceUtil.getString("userinfo", "").contains("token-1001"));
        assertEquals("1001", PreferenceUtil.getString("user_code", ""));
    }

    @Test
    public void everyActivityOpensWithItsLayout() throws Exception {
        // Logs in and opens the contact view first, so the activities below start with a current
        // user already in place.
        TestSupport.contactView(TestSupport.login(1001, "token-1001", "Alice"), 1001, "token-1001");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityInfo[] activities = pm.getPackageInfo("com.lanraria.app", PackageManager.GET_ACTIVITIES).activities;
        // The loop below must cover more than 20 declared activities for this test to pass.
        assertTrue(activities.length > 20);
        for (ActivityInfo info : activities) {
            if (info.name.equals(MainActivity.class.getName()) || info.name.startsWith("com.yanzhenjie")) {
                continue; // the Flutter UI draws MainActivity's screen; AndPermission's bridge has no layout
            }
            // A new intent is built for each activity, and every intent carries all extras at
            // once. These are peer uid 1002 as a long, own uid 1001 as an int, a blank URL, a
            // friend JSON, the token, a text and an empty JSON body.
            Intent intent = new Intent().putExtra("uid", 1002L).putExtra("URL", "about:blank")
                    .putExtra("data", "{\"uid\":1002,\"nick_name\":\"Bob\",\"mark_name\":\"\",\"avatar\":\"\"}")
                    .putExtra("im_token_key", "token-1001").putExtra("uid_key", 1001).putExtra("text", "hi").putExtra("body", "{}");
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.name);
            // setup() runs create, start, post-create, resume and visible, so an exception in any
            // of these steps fails the test.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            assertNotNull(info.name, activity.getWindow().getDecorView().findViewById(android.R.id.content));
            // An empty content frame is accepted only when the activity is already finishing.
            assertTrue(info.name, ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() > 0 || activity.isFinishing());
        }
        TestSupport.settle();
    }
}
