package com.lanraria.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;


import com.beetle.im.IMMessage;
import com.beetle.im.IMService;
import com.beetle.im.PeerMessageHandler;
import com.kymjs.rxvolley.RxVolley;
import com.sollebex.app.base.Datas;
import com.sollebex.app.db.DataManager;
import com.sollebex.app.im.MsgService;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import standin.StandInServer;

/** Shared by the tests: the in-process server stand-in, a clean app state, waiting for async work, the Dart side's login. */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Starts the server stand-in once per JVM and loads its seed data again; clears what earlier tests left in static
     * state, ends their IM threads and empties the store of anything those delivered late.
     */
    public static StandInServer fresh() throws Exception {
        StandInServer server = StandInServer.start();
        server.reset();
        IMService.getInstance().stop();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && thread.getName().equals("im_service")) {
                ((HandlerThread) thread).quit();
                thread.join(1000);
            }
        }
        DataManager.getInstance().getMsgBox().removeAll();
        DataManager.getInstance().getSessionBox().removeAll();
        setStatic(MsgService.class, "mIMService", null);
        setStatic(EventBus.class, "defaultInstance", null);
        Datas.userInfo = null;
        Datas.contacts = null;
        MainActivity.sessions.clear();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        return server;
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Waits until no RxVolley request is in flight and its callback has run, so none reaches the next test. */
    public static void settle() throws Exception {
        Field field = RxVolley.class.getDeclaredField("POOL");
        field.setAccessible(true);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(null);
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the Dart side sends with IM_Login for a seeded user. */
    public static Map<String, Object> loginArgs(int uid, String token, String nick) {
        Map<String, Object> args = new HashMap<>();
        args.put("im_token_key", token);
        args.put("uid_key", uid);
        args.put("nick_name_key", nick);
        args.put("avatar_key", "");
        args.put("phone_key", "");
        args.put("sex_key", 1);
        return args;
    }

    /** Starts MainActivity, logs in through login_channel as the Dart side does and runs the MsgService it asked for until the IM client is connected. */
    public static MainActivity login(int uid, String token, String nick) {
        return loginController(uid, token, nick).get();
    }

    /** login, keeping the controller to drive MainActivity's lifecycle. */
    public static ActivityController<MainActivity> loginController(int uid, String token, String nick) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.getFlutterEngine().getDartExecutor().invokeNative("login_channel", "IM_Login", loginArgs(uid, token, nick), new Answer());
        runStartedService();
        waitFor(() -> IMService.getInstance().getConnectState() == IMService.ConnectState.STATE_CONNECTED);
        return controller;
    }

    /** Creates ContactView as the Dart side does and waits until it has loaded the contacts. */
    public static PlatformView contactView(MainActivity activity, int uid, String token) {
        Map<String, Object> params = new HashMap<>();
        params.put("im_token_key", token);
        params.put("uid_key", uid);
        params.put("avatar_key", "");
        params.put("nick_name_key", "");
        PlatformView view = activity.getFlutterEngine().getPlatformViewsController().getRegistry()
                .createView("com.lanraria.app/ContactView", 1, params);
        waitFor(() -> Datas.contacts != null);
        return view;
    }

    /** Records how native code answered a Dart call. */
    public static class Answer implements MethodChannel.Result {
        public String kind;
        public Object value;

        @Override
        public void success(Object o) {
            kind = "success";
            value = o;
        }

        @Override
        public void error(String code, String message, Object details) {
            kind = "error";
            value = code;
        }

        @Override
        public void notImplemented() {
            kind = "notImplemented";
        }
    }

    /** Robolectric only records startService: this runs the last MsgService start for real. */
    public static ServiceController<MsgService> runStartedService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        Intent last = null;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            last = intent;
        }
        assertTrue("MsgService was not started", last != null);
        return Robolectric.buildService(MsgService.class, last).create().startCommand(0, 1);
    }

    /** Another user's IM client, or the same user's second device; keeps what the server delivers and acks. */
    public static class Peer implements PeerMessageHandler {
        public final long uid;
        public final IMService im = new IMService();
        public final List<IMMessage> got = new CopyOnWriteArrayList<>();
        public final List<IMMessage> acks = new CopyOnWriteArrayList<>();

        public Peer(long uid, String token) {
            this.uid = uid;
            im.setHost("im.messenger.example");
            im.setPort(StandInServer.IM_PORT);
            im.setToken(token);
            im.setPeerMessageHandler(this);
            im.start();
        }

        public Peer connected() {
            waitFor(() -> im.getConnectState() == IMService.ConnectState.STATE_CONNECTED);
            return this;
        }

        public void send(long to, String content, int timestamp) {
            IMMessage m = new IMMessage();
            m.sender = uid;
            m.receiver = to;
            m.timestamp = timestamp == 0 ? (int) (System.currentTimeMillis() / 1000) : timestamp;
            m.content = content;
            im.sendPeerMessageAsync(m);
        }

        public IMMessage find(String part) {
            for (IMMessage m : got) {
                if (m.sender != uid && m.content.contains(part)) {
                    return m;
                }
            }
            return null;
        }

        public IMMessage await(String part) {
            waitFor(() -> find(part) != null);
            return find(part);
        }

        @Override
        public boolean handleMessage(IMMessage message) {
            got.add(message);
            return true;
        }

        @Override
        public boolean handleMessageACK(IMMessage message) {
            return acks.add(message);
        }

        @Override
        public boolean handleMessageFailure(IMMessage message) {
            return true;
        }
    }
}
