/*
 * Tests MainActivity's native side: the login_channel methods, notification intents, the static
 * session list, the read-message timer and the teardown on destroy. The session list is kept up to
 * date from EventBus events and sent to Flutter. The helpers call login_channel as Dart would, and
 * read back what native code invoked on it. They also print MainActivity.sessions as "uid name
 * msg;" entries and build Session and Msg records. Each test starts from TestSupport.fresh() and
 * uses its server object and DataManager's ObjectBox boxes.
 */
package com.lanraria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.beetle.im.IMService;
import com.google.gson.Gson;
import com.lanraria.app.Event.RequestFriendListEvent;
import com.sollebex.app.base.Datas;
import com.sollebex.app.db.DataManager;
import com.sollebex.app.db.Msg;
import com.sollebex.app.db.Session;
import com.sollebex.app.db.Session_;
import com.sollebex.app.event.sys.Event_new_friend;
import com.sollebex.app.event.user.Event_Agree_Friend;
import com.sollebex.app.event.user.Event_Del_Friend;
import com.sollebex.app.event.user.Event_Update_Backname;
import com.sollebex.app.im.MsgEvent;
import com.sollebex.app.im.MsgService;
import com.sollebex.app.pages.chat.ChatStatusEvent;
import com.sollebex.app.pages.friends.new_friend.ApplyListActivity;
import com.sollebex.app.pages.session.UpdateSessionEvent;
import com.sollebex.app.pages.web.KefuWebActivity;
import com.sollebex.app.util.PreferenceUtil;

import org.greenrobot.eventbus.EventBus;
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
import java.util.Map;
import java.util.TimerTask;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.objectbox.Box;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.fresh();
    }

    /**
     * Returns the reply kind that TestSupport.Answer recorded, e.g. "notImplemented" for an
     * unknown method.
     */
    static String call(MainActivity a, String method, Object args) {
        TestSupport.Answer answer = new TestSupport.Answer();
        a.getFlutterEngine().getDartExecutor().invokeNative("login_channel", method, args, answer);
        return answer.kind;
    }

    /** Arguments of each call of {@code method} that native code made on login_channel. */
    static List<String> calls(MainActivity a, String method) {
        List<String> out = new ArrayList<>();
        // Arguments are turned into strings, so an int 2 and a string "2" read the same.
        for (MethodCall c : a.getFlutterEngine().getDartExecutor().getDartCalls("login_channel")) {
            if (c.method.equals(method)) {
                out.add(String.valueOf(c.arguments));
            }
        }
        return out;
    }

    static String last(List<String> list) {
        return list.get(list.size() - 1);
    }

    static String sessions() {
        StringBuilder sb = new StringBuilder();
        // Keeps the list's order, so assertions also check the order in which the sessions appear.
        for (Session s : MainActivity.sessions) {
            sb.append(s.getUid()).append(' ').append(s.getName()).append(' ').append(s.getMsg()).append(';');
        }
        return sb.toString();
    }

    static Session session(long uid, String label) {
        Session s = new Session();
        // Every session built here belongs to user 1001, the user the tests log in as.
        s.setBelong(1001);
        s.setUid(uid);
        s.setName("u" + uid);
        s.setMsg(label);
        return s;
    }

    static Msg msg(long sender, long receiver, String content) {
        // Fields are set directly. The id stays unset until the box assigns one on put, which
        // later lookups by m[i].id rely on.
        Msg m = new Msg();
        m.sender = sender;
        m.receiver = receiver;
        m.content = content;
        return m;
    }

    @Test
    public void imLoginStoresUserConnectsAndUploadsDeviceToken() {
        // A device token stored before login must reach the server for 1001; waitFor covers the
        // delayed upload.
        PreferenceUtil.commitString("deviceToken", "push-1");
        TestSupport.login(1001, "token-1001", "Alice");
        assertEquals(IMService.ConnectState.STATE_CONNECTED, IMService.getInstance().getConnectState());
        assertTrue(PreferenceUtil.getString("userinfo", "").contains("\"token\":\"token-1001\""));
        assertEquals("1001", PreferenceUtil.getString("user_code", ""));
        TestSupport.waitFor(() -> "push-1".equals(server.getStore().user(1001).device_token));
    }

    @Test
    public void imLoginOutLogsOutOnServerAndClearsUser() {
        PreferenceUtil.commitString("deviceToken", "push-1");
        MainActivity a = TestSupport.login(1001, "token-1001", "Alice");
        TestSupport.contactView(a, 1001, "token-1001");
        TestSupport.waitFor(() -> "push-1".equals(server.getStore().user(1001).device_token));
        // Logout must clear the user and contacts in memory and stop MsgService. It must also
        // blank the device token on the server. Both preferences must read as empty strings: had
        // they been removed, the "x" defaults would give "xx" instead of "".
        call(a, "IM_Login_Out", null);
        assertNull(Datas.getUserInfo());
        assertNull(Datas.getContacts());
        assertEquals("", PreferenceUtil.getString("userinfo", "x") + PreferenceUtil.getString("contacts", "x"));
        assertEquals(MsgService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        TestSupport.waitFor(() -> server.getStore().user(1001).device_token.isEmpty());
    }

    /**
     * A minimal ResolveInfo, so that the package manager reports an activity for the given intent.
     */
    static ResolveInfo viewer(String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".View";
        return info;
    }

    @Test
    public void loginChannelOpensPagesAndAgreesToRules() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        call(a, "Jump_Kefu", Map.of("_webUrl", "https://support.messenger.example/help"));
        Intent kefu = shadowOf(a).getNextStartedActivity();
        assertEquals(KefuWebActivity.class.getName(), kefu.getComponent().getClassName());
        assertEquals("https://support.messenger.example/help", kefu.getStringExtra("URL"));

        Uri web = Uri.parse("https://a.app.qq.com/o/simple.jsp?pkgname=com.lanraria.app");
        Uri store = Uri.parse("market://details?id=com.lanraria.app");
        // When no app can handle either link, nothing is started.
        call(a, "downLoadApp", null);
        assertNull(shadowOf(a).getNextStartedActivity());
        // Once only a browser resolves the web link, that link is opened.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), viewer("browser"));
        call(a, "downLoadApp", null);
        assertEquals(web, shadowOf(a).getNextStartedActivity().getData());
        // When the store link also resolves, it is opened instead of the web link.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, store), viewer("store"));
        call(a, "downLoadApp", null);
        assertEquals(store, shadowOf(a).getNextStartedActivity().getData());

        // Refusing leaves ISAGREE false and no device token stored. idle() first runs the work
        // posted to the main thread.
        call(a, "agreeRule", Map.of("agreePara", false));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PreferenceUtil.getBoolean("ISAGREE", false));
        assertEquals("-1", PreferenceUtil.getString("deviceToken", "-1"));
        // Agreeing sets ISAGREE, and a device token gets stored; the token is only checked against
        // the -1 default.
        call(a, "agreeRule", Map.of("agreePara", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PreferenceUtil.getBoolean("ISAGREE", false));
        assertNotEquals("-1", PreferenceUtil.getString("deviceToken", "-1"));
        assertEquals("notImplemented", call(a, "noSuchMethod", null));
    }

    @Test
    public void notificationLinksJumpOnce() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        call(a, "IM_Login", TestSupport.loginArgs(1001, "token-1001", "Alice"));
        // Each pair is a jump_link and its data. The gift and birthday links carry JSON, and the
        // other three are an unknown link, an empty link and a new-friend link.
        String[][] links = {{"CUSTOM_NOTIFY_GIFT_DELIVERY", "{\"position\":\"2\"}"}, {"CUSTOM_NOTIFY_FRIEND_BIRTHDAY", "{\"tag_id\":\"7\"}"},
                {"CUSTOM_NOTIFY_SOMETHING", ""}, {"", ""}, {"CUSTOM_NOTIFY_NEW_FRIEND", ""}};
        for (String[] link : links) {
            // Each intent goes through two pause/resume cycles. The checks below show that each
            // link acts once, not once per resume.
            c.newIntent(new Intent().putExtra("jump_link", link[0]).putExtra("data", link[1])).pause().resume().pause().resume();
            // Moves the main looper forward by 2 seconds, so delayed jump work runs before the
            // next intent.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        // The gift link's position gives "2", a second home-tab jump sends "0", and the birthday
        // tag_id "7" goes to the brand page.
        assertEquals(List.of("2", "0"), calls(a, "jumpFlutterHomeTab"));
        assertEquals(List.of("7"), calls(a, "jumpFlutterBrand"));
        // Across all the links, exactly one activity starts: the apply page, with the token and
        // uid from the login.
        Intent apply = shadowOf(a).getNextStartedActivity();
        assertEquals(ApplyListActivity.class.getName(), apply.getComponent().getClassName());
        assertEquals("token-1001", apply.getStringExtra("im_token_key"));
        assertEquals(1001, apply.getIntExtra("uid_key", 0));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void sessionListFollowsEventsAndGoesToFlutter() {
        MainActivity a = TestSupport.login(1001, "token-1001", "Alice");
        List<Object> sent = new ArrayList<>();
        List<Object> friendEvents = new ArrayList<>();
        DartExecutor dart = a.getFlutterEngine().getDartExecutor();
        // Records everything native code sends on both event channels; sent collects the
        // session-list refreshes.
        dart.listen("EventChannelName", null, sent::add);
        dart.listen("FriendEventChannelName", null, friendEvents::add);
        TestSupport.contactView(a, 1001, "token-1001");
        EventBus bus = EventBus.getDefault();
        MsgEvent fromBob = new MsgEvent();
        fromBob.msg = msg(1002, 1001, "{\"text\":\"hi\",\"uuid\":\"u1\"}");
        // A message from 1002 creates a session named from the contacts and shows the unread label
        // at once.
        bus.post(fromBob);
        assertEquals("1002 Bob [未读消息];", sessions());
        MsgEvent fromCarol = new MsgEvent();
        fromCarol.msg = msg(1003, 1001, "{\"text\":\"hi\",\"uuid\":\"u2\"}");
        bus.post(fromCarol);
        // The session for 1003 appears only after a delay, so the test polls the list size.
        TestSupport.waitFor(() -> MainActivity.sessions.size() == 2);
        MsgEvent toBob = new MsgEvent();
        toBob.msg = msg(1001, 1002, "{\"text\":\"yo\",\"uuid\":\"u3\"}");
        toBob.isSend = true;
        // A message sent to 1002 changes that session's label to sent-unread.
        bus.post(toBob);
        assertEquals("1002 Bob [已发未读];1003 Carol [未读消息];", sessions());
        // The first friend-channel event is the incoming message, as "MsgEvent", '!' and its JSON.
        assertTrue(friendEvents.get(0).toString().startsWith("MsgEvent!{"));

        UpdateSessionEvent update = new UpdateSessionEvent();
        // Takes 1003's stored session from ObjectBox, renames it and posts it; the list then shows
        // the new name.
        update.setSession(DataManager.getInstance().getSessionBox().query().equal(Session_.uid, 1003).build().findFirst());
        update.session.setName("Caz");
        bus.post(update);
        // Labels in ChatStatusEvent status order: status 0 gives the first label, status 8 the
        // last.
        String[] labels = {"[已发未读]", "[发送消息已删除]", "[未读消息]", "[收到消息已删除]", "[已读消息]", "[发送失败]", "[非好友]", "[已发已读]", "[分享消息]"};
        for (int status = 0; status < labels.length; status++) {
            ChatStatusEvent e = new ChatStatusEvent();
            e.setUserId(1003);
            e.setStatus(status);
            bus.post(e);
            assertEquals("1002 Bob [已发未读];1003 Caz " + labels[status] + ";", sessions());
        }
        // A remark change renames 1002's session. Deleting friend 1003 removes its session from
        // both the list and the box.
        bus.post(new Event_Update_Backname("t", 1002, "Bobby"));
        bus.post(new Event_Del_Friend("t", 1003));
        assertEquals("1002 Bobby [已发未读];", sessions());
        assertEquals(0, DataManager.getInstance().getSessionBox().query().equal(Session_.uid, 1003).build().count());
        // Agreeing with 1004 adds a new-friend session at the front once its data arrives, so the
        // test polls.
        bus.post(new Event_Agree_Friend("t", 1004));
        TestSupport.waitFor(() -> MainActivity.sessions.size() == 2);
        assertEquals("1004 Dave [新好友];1002 Bobby [已发未读];", sessions());
        // The last refresh is the type name, '!' and the Gson JSON of the whole list. The events
        // above produced 16 refreshes in all.
        assertEquals("RefreshSessionAdapterType!" + new Gson().toJson(MainActivity.sessions), sent.get(sent.size() - 1));
        assertEquals(16, sent.size());

        bus.post(new RequestFriendListEvent("t"));
        bus.post(new Event_new_friend(true));
        // The reload and new-friend events are forwarded to Flutter as type!payload strings, and
        // the new-friend flag sets the tab icon to 1.
        assertTrue(friendEvents.contains("RequestFriendListEventType!event"));
        assertTrue(friendEvents.contains("Event_new_friendType!{\"isnew\":true}"));
        assertEquals("1", last(calls(a, "updateFriendTabIcon")));
    }

    @Test
    public void timerExpiresReadMessagesAndSetsChatIcon() {
        MainActivity a = TestSupport.login(1001, "token-1001", "Alice");
        Box<Msg> msgs = DataManager.getInstance().getMsgBox();
        // Texts sent by 1001 (r0, r3), a received text (r1) and received audio (r2). Each read
        // time is stored under the message's uuid, which equals "r" plus its index.
        Msg[] m = {msg(1001, 1002, "{\"text\":\"a\",\"uuid\":\"r0\"}"), msg(1003, 1001, "{\"text\":\"b\",\"uuid\":\"r1\"}"),
                msg(1004, 1001, "{\"audio\":{\"url\":\"https://im-api.example/a.amr\",\"duration\":30},\"uuid\":\"r2\"}"),
                msg(1001, 1005, "{\"text\":\"d\",\"uuid\":\"r3\"}")};
        // The first three were read 20 s ago and have expired by the timer run; the fourth, read 1
        // s ago, has not.
        long[] readAgo = {20000, 20000, 20000, 1000};
        for (int i = 0; i < m.length; i++) {
            msgs.put(m[i]);
            PreferenceUtil.commitLong("r" + i, System.currentTimeMillis() - readAgo[i]);
            // Session 1002+i is the peer of message i, and all four are labelled sent-unread; 1006
            // is added as unread.
            DataManager.getInstance().getSessionBox().put(session(1002 + i, "[已发未读]"));
        }
        DataManager.getInstance().getSessionBox().put(session(1006, "[未读消息]"));
        // Loads the sessions into MainActivity.sessions. Handler message 1 runs the timer check,
        // which happens when idle() drains the main looper.
        a.getSessions();
        a.handler.sendEmptyMessage(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The expired sent and received texts get the deleted labels and the deleted texts as
        // content. The expired audio only becomes read, and its content is kept. The recently read
        // message becomes sent-read, and 1006 is unchanged.
        assertEquals("1002 u1002 [发送消息已删除];1003 u1003 [收到消息已删除];1004 u1004 [已读消息];1005 u1005 [已发已读];1006 u1006 [未读消息];", sessions());
        assertEquals("发送消息已删除", msgs.get(m[0].id).getContent());
        assertEquals("收到消息已删除", msgs.get(m[1].id).getContent());
        assertEquals(m[2].content, msgs.get(m[2].id).getContent());
        // The unread session 1006 is still there, so the chat icon gets 1; once it is relabelled
        // read, the next run sends 0.
        assertEquals("1", last(calls(a, "updateChatIcon")));
        MainActivity.sessions.get(4).setMsg("[已读消息]");
        a.handler.sendEmptyMessage(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", last(calls(a, "updateChatIcon")));

        // An unread session ahead of an expired message no longer stops the check.
        MainActivity.sessions.get(0).setMsg("[未读消息]");
        // A new received message from 1005 expires, while session 1002, which comes earlier in the
        // list, is unread.
        msgs.put(msg(1005, 1001, "{\"text\":\"e\",\"uuid\":\"r4\"}"));
        PreferenceUtil.commitLong("r4", System.currentTimeMillis() - 20000);
        a.handler.sendEmptyMessage(1);
        shadowOf(Looper.getMainLooper()).idle();
        // 1005 is expired despite the unread 1002 session, and the unread 1002 session sets the
        // icon to 1 again.
        assertEquals("1002 u1002 [未读消息];1003 u1003 [收到消息已删除];1004 u1004 [已读消息];1005 u1005 [收到消息已删除];1006 u1006 [已读消息];", sessions());
        assertEquals("1", last(calls(a, "updateChatIcon")));
    }

    @Test
    public void destroyedActivityStopsHandlingEventsAndTimer() {
        ActivityController<MainActivity> c = TestSupport.loginController(1001, "token-1001", "Alice");
        // After destroy, posted events must leave the session list unchanged, and the timer must
        // already be cancelled, which makes schedule throw.
        c.pause().stop().destroy();
        // Added straight to the static list, since no live activity loads it.
        MainActivity.sessions.add(session(1002, "[未读消息]"));
        ChatStatusEvent e = new ChatStatusEvent();
        e.setUserId(1002);
        e.setStatus(4);
        EventBus.getDefault().post(e);
        assertEquals("1002 u1002 [未读消息];", sessions());
        assertThrows(IllegalStateException.class, () -> c.get().timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }
}
