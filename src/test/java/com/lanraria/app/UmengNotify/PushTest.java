/*
 * Checks push handling end to end. MipushTestActivity relays a push body to MainActivity as
 * jump_link and data extras. NotificationUtil posts notifications carrying those extras, and
 * MainActivity turns a tapped one into a single, delayed jumpFlutterHomeTab call to Dart. A
 * per-user preference turns notifications off. Finally, startup with consent obtains a device
 * token that login then sends to the server. setUp resets the server and static state before each
 * test, and the last test reads the server's user store.
 */
package com.lanraria.app.UmengNotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;

import com.lanraria.app.MainActivity;
import com.lanraria.app.TestSupport;
import com.sollebex.app.base.BaseApplication;
import com.sollebex.app.util.NotificationUtil;
import com.sollebex.app.util.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.flutter.plugin.common.MethodCall;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Kept from fresh() so the token test can read what the server stored for user 1001.
     */
    private StandInServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.fresh();
    }

    /**
     * Builds the relay activity with the raw push body, requires it to have set content, finished
     * itself and started MainActivity, and returns that start intent for extras checks.
     */
    private Intent relay(String body) {
        MipushTestActivity activity = Robolectric.buildActivity(MipushTestActivity.class,
                new Intent().putExtra("body", body)).create().get();
        assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() > 0);
        assertTrue(activity.isFinishing());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void clickRelayForwardsJumpLinkAndData() {
        // extra.data is itself a JSON string; the assertions show it is forwarded as the same
        // string, not re-parsed, alongside jump_link.
        Intent main = relay("{\"extra\":{\"jump_link\":\"CUSTOM_NOTIFY_FRIEND_BIRTHDAY\",\"data\":\"{\\\"tag_id\\\":\\\"7\\\"}\"}}");
        assertEquals("CUSTOM_NOTIFY_FRIEND_BIRTHDAY", main.getStringExtra("jump_link"));
        assertEquals("{\"tag_id\":\"7\"}", main.getStringExtra("data"));
        // A body without "extra", and one that is not JSON, still relay to MainActivity but with
        // no extras at all.
        assertNull(relay("{\"msg_id\":\"1\"}").getExtras());
        assertNull(relay("not json").getExtras());
    }

    @Test
    public void notificationTapJumpsToHomeTab() {
        ActivityController<MainActivity> controller = TestSupport.loginController(1001, "token-1001", "Alice");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationUtil.sendSimpleNotification(app, "新消息提醒", "hi", "CUSTOM_NOTIFY_FRIEND_MESSAGE", "{\"position\":\"3\"}");
        // The notification is looked up under id 1; its channel "礼加" must exist in the manager,
        // not just be named.
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("礼加", n.getChannelId());
        assertTrue(nm.getNotificationChannel("礼加") != null);
        // getSavedIntent gives the Intent wrapped by the PendingIntent, that is, what a tap would
        // deliver.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("CUSTOM_NOTIFY_FRIEND_MESSAGE", tap.getStringExtra("jump_link"));
        assertEquals("{\"position\":\"3\"}", tap.getStringExtra("data"));

        // Delivers the tap as a new intent to the running activity, then pauses and resumes it.
        controller.newIntent(tap).pause().resume();
        // The jump is delayed. Nothing has been sent after 900 ms, but by 1100 ms exactly one call
        // carries 3, the integer parsed from position "3" in data.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertTrue(jumps(controller.get()).isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(List.of(3), jumps(controller.get()));
        // A second pause and resume, with 2 s of idling, adds no call, so the tap intent is acted
        // on only once.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, jumps(controller.get()).size());

        // Earlier notifications are cancelled first so the emptiness check below sees only the new
        // send.
        nm.cancelAll();
        // The key is "notify_msg" plus the uid, so false here turns off message notifications for
        // user 1001 alone.
        PreferenceUtil.commitBoolean("notify_msg1001", false);
        NotificationUtil.sendSimpleNotification(app, "新消息提醒", "hi", "CUSTOM_NOTIFY_FRIEND_MESSAGE", "{\"position\":\"3\"}");
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    /**
     * Collects the arguments of every jumpFlutterHomeTab call the activity sent on login_channel,
     * in call order.
     */
    private static List<Object> jumps(MainActivity activity) {
        List<Object> args = new ArrayList<>();
        for (MethodCall call : activity.getFlutterEngine().getDartExecutor().getDartCalls("login_channel")) {
            if (call.method.equals("jumpFlutterHomeTab")) {
                args.add(call.arguments);
            }
        }
        return args;
    }

    @Test
    public void launchWithConsentRegistersPushAndLoginPostsToken() {
        // Consent is saved before onCreate is re-run. The store is closed first because the
        // application already ran onCreate once for this test.
        PreferenceUtil.commitBoolean("ISAGREE", true);
        BaseApplication.getBoxStore().close();
        app.onCreate();
        // "-1" is the default read when no token has been saved, so this waits until registration
        // has stored one.
        TestSupport.waitFor(() -> !PreferenceUtil.getString("deviceToken", "-1").equals("-1"));
        String token = PreferenceUtil.getString("deviceToken", "-1");
        // Clearing ANDROID_ID, which fresh() had set to "test-device", leads login to save a
        // deviceId of the form "d_" plus digits.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        TestSupport.login(1001, "token-1001", "Alice");
        TestSupport.waitFor(() -> token.equals(server.getStore().user(1001).device_token));
        assertTrue(PreferenceUtil.getString("deviceId", "").matches("d_\\d+"));
    }
}
