/*
 * Checks system commands and the MsgService lifecycle against the in-process test server. A "down"
 * command naming an old token is ignored, while a second device logging in closes every open
 * screen and clears the user. On resume, MsgService restarts the IM client only when it has
 * stopped, and the restarted client fetches only messages after the saved syncKey. A restarted
 * service does not send twice, and the SMS receiver logs only body lengths. Helpers wrap a second
 * IM client (Peer), message lookups in the store and log scans; tearDown stops that client after
 * each test.
 */
package com.sollebex.app.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.widget.EditText;

import com.beetle.im.IMService;
import com.lanraria.app.MainActivity;
import com.lanraria.app.R;
import com.lanraria.app.TestSupport;
import com.lanraria.app.TestSupport.Peer;
import com.sollebex.app.base.Datas;
import com.sollebex.app.db.DataManager;
import com.sollebex.app.db.Msg_;
import com.sollebex.app.pages.chat.ChatActivity;
import com.sollebex.app.pages.friends.del.FeedbackActivity;
import com.sollebex.app.pages.setting.ChangeUsernameActivity;
import com.sollebex.app.pages.setting.QrCodeActivity;
import com.sollebex.app.util.PreferenceUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.flutter.plugin.common.MethodCall;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SystemAndServiceTest {
    private StandInServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by connectOther, and stopped in tearDown so its IM connection does not run into the
     * next test.
     */
    private Peer other;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.fresh();
    }

    @After
    public void tearDown() {
        if (other != null) {
            other.im.stop();
        }
    }

    /** Another user, or this user's second device, on the IM server. */
    private void connectOther(long uid, String token) {
        other = new Peer(uid, token);
    }

    /**
     * The ack count is read before sending, so only an ack for this message ends the wait. The ack
     * shows the server accepted the text, which carries the uuid that stored() looks for.
     */
    private void sendFromOther(String uuid) {
        int before = other.acks.size();
        other.send(1001, "{\"text\":\"hi\",\"uuid\":\"" + uuid + "\"}", 0);
        TestSupport.waitFor(() -> other.acks.size() > before);
    }

    /**
     * Matches on a substring of the stored content, so a uuid that is part of another would also
     * match.
     */
    private static boolean stored(String uuid) {
        return DataManager.getInstance().getMsgBox().query().contains(Msg_.content, uuid).build().findFirst() != null;
    }

    /**
     * The MsgHandler log is the only sign checked that a system command was processed.
     */
    private static boolean handled(String text) {
        return ShadowLog.getLogsForTag("MsgHandler").stream().anyMatch(l -> l.msg.contains(text));
    }

    /**
     * Counts live threads named "im_service", one per running IM client loop, to see whether a
     * resume started another client.
     */
    private static int imThreads() {
        return (int) Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("im_service")).count();
    }

    /**
     * Returns the next recorded startService target, or null when nothing more was started.
     */
    private static String nextService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void downForMyTokenLogsOutEveryScreen() throws InterruptedException {
        MainActivity main = TestSupport.login(1001, "token-1001", "Alice");
        // A screen taken through destroy must have left EventBus, so a later logout event cannot
        // reach it.
        QrCodeActivity closed = Robolectric.buildActivity(QrCodeActivity.class).setup().pause().stop().destroy().get();
        assertFalse(EventBus.getDefault().isRegistered(closed));
        ChangeUsernameActivity screen = Robolectric.buildActivity(ChangeUsernameActivity.class).setup().get();
        FeedbackActivity second = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // The command names "token-old", not the logged-in "token-1001", so the checks after 2 s
        // expect no toast, no finished screen and user info still set.
        server.getImServer().sendSystem(1001, "{\"cmd\":\"down\",\"data\":{\"token\":\"token-old\",\"content\":\"old\"}}");
        TestSupport.waitFor(() -> handled("token token-old"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertNotNull(Datas.getUserInfo());

        // The same user connects from a second device, and the logout checks below follow from
        // that.
        connectOther(1001, "token-1001-tablet");
        long end = System.currentTimeMillis() + 10000;
        // Polls with plain sleeps rather than waitFor, so the main looper is not run before the
        // delayed Dart call is checked.
        while (!(screen.isFinishing() && second.isFinishing()) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(screen.isFinishing());
        assertTrue(second.isFinishing());
        assertTrue(ShadowLog.getLogsForTag("EventBus").stream().noneMatch(l -> l.throwable != null));
        assertEquals("您的账号已在其他设备登录", ShadowToast.getTextOfLatestToast());
        assertNull(Datas.getUserInfo());
        // MsgService is stopped once at logout, and a second stop is recorded after the delayed
        // clearFlutterAppInfo(0) below.
        assertEquals(MsgService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idle();
        // idle() runs only tasks that are already due. clearFlutterAppInfo(0) shows up only after
        // another second of looper time.
        assertFalse(calls(main).contains("clearFlutterAppInfo(0)"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(calls(main).contains("clearFlutterAppInfo(0)"));
        assertEquals(MsgService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /**
     * Formats each login_channel call Dart received as "method(arguments)" for contains checks.
     */
    private static List<String> calls(MainActivity main) {
        List<String> names = new ArrayList<>();
        for (MethodCall call : main.getFlutterEngine().getDartExecutor().getDartCalls("login_channel")) {
            names.add(call.method + "(" + call.arguments + ")");
        }
        return names;
    }

    @Test
    public void msgServiceRestartsWhenDownAndResumesFromSyncKey() {
        ActivityController<MainActivity> main = TestSupport.loginController(1001, "token-1001", "Alice");
        ActivityController<ChangeUsernameActivity> screen = Robolectric.buildActivity(ChangeUsernameActivity.class).setup();
        connectOther(1002, "token-1002");
        sendFromOther("sync-1");
        // A nonzero syncKey shows the client has recorded how far it has synced.
        TestSupport.waitFor(() -> stored("sync-1") && PreferenceUtil.getLong("syncKey", 0) > 0);

        // Resuming while the client is still connected runs the service again without adding an IM
        // thread.
        int threads = imThreads();
        main.pause().resume();
        TestSupport.runStartedService();
        assertEquals(threads, imThreads());
        assertEquals(IMService.ConnectState.STATE_CONNECTED, IMService.getInstance().getConnectState());

        // While the client is stopped, sync-2 is sent and sync-1 is removed locally. After the
        // restart, sync-2 arrives but sync-1 stays gone, so the sync resumed from the saved key
        // rather than from zero.
        IMService.getInstance().stop();
        sendFromOther("sync-2");
        DataManager.getInstance().getMsgBox().query().contains(Msg_.content, "sync-1").build().remove();
        screen.pause().resume();
        TestSupport.runStartedService();
        assertEquals(threads + 1, imThreads());
        TestSupport.waitFor(() -> stored("sync-2"));
        assertFalse(stored("sync-1"));

        // Logging out through Dart stops MsgService; after that, resuming either screen starts no
        // service.
        main.get().getFlutterEngine().getDartExecutor().invokeNative("login_channel", "IM_Login_Out", null, new TestSupport.Answer());
        assertEquals(MsgService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        screen.pause().resume();
        main.pause().resume();
        assertNull(nextService());
    }

    @Test
    public void restartedMsgServiceSendsAndSavesOnce() {
        // Logs in without TestSupport.login, so the first service can be run and destroyed by
        // hand. Opening the chat then starts it again, and that start is run below.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getFlutterEngine().getDartExecutor().invokeNative("login_channel", "IM_Login", TestSupport.loginArgs(1001, "token-1001", "Alice"), new TestSupport.Answer());
        TestSupport.runStartedService().destroy();
        TestSupport.contactView(main, 1001, "token-1001");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra("uid", 1002L)).setup().get();
        TestSupport.runStartedService();
        TestSupport.waitFor(() -> IMService.getInstance().getConnectState() == IMService.ConnectState.STATE_CONNECTED);
        connectOther(1002, "token-1002");
        other.connected();
        // Two texts are sent in order through the chat screen.
        for (String text : new String[] {"once", "after"}) {
            ((EditText) chat.findViewById(R.id.et_msg)).setText(text);
            chat.findViewById(R.id.send).performClick();
        }
        // Waiting for "after" gives "once" time to arrive before counting. The peer must get one
        // copy, and the store must hold exactly two messages.
        other.await("after");
        assertEquals(1, other.got.stream().filter(m -> m.content.contains("once")).count());
        assertEquals(2, DataManager.getInstance().getMsgBox().count());
    }

    @Test
    public void smsReceiverLogsEachBodyLengthOnly() {
        byte[] pdu = {0x00, 0x04, 0x0B, (byte) 0x91, 0x31, 0x08, 0x00, 0x10, 0x00, (byte) 0xF2, 0x00, 0x00,
                0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00, 0x05, (byte) 0xE8, 0x32, (byte) 0x9B, (byte) 0xFD, 0x06};
        // One broadcast carries the same PDU twice, so two log lines "onReceive: 5" are expected,
        // with no error from the receiver and no line containing the checked text.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {pdu, pdu}));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowLog.getLogsForTag("SMSReceiver").stream().filter(l -> l.msg.equals("onReceive: 5")).count());
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains("hello") || l.tag.equals("SMSReceiver") && l.type == Log.ERROR));
    }
}
