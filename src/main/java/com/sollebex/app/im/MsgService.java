/*
 * Runs the background IM connection. It sets up the shared IMService client with a host, port,
 * device id, token and its own looper thread, plugs in the MsgHandler callbacks and starts the
 * client. Outgoing messages arrive as SendMsgEvent posts on EventBus; update turns each into an
 * IMMessage, sends it, stores it, and for chat types creates a Session for the peer if the current
 * user has none. The peer's name and avatar come from the cached contacts or from an HTTP call
 * whose callback fills the Session later. initIM must run before initHandler, because initHandler
 * uses the client that initIM sets.
 */
package com.sollebex.app.im;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.HandlerThread;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.beetle.im.IMMessage;
import com.beetle.im.IMService;
import com.google.gson.Gson;
import com.kymjs.rxvolley.RxVolley;
import com.kymjs.rxvolley.client.HttpCallback;
import com.kymjs.rxvolley.client.HttpParams;
import com.sollebex.app.base.Datas;
import com.sollebex.app.db.DataManager;
import com.sollebex.app.db.Msg;
import com.sollebex.app.db.Session;
import com.sollebex.app.db.Session_;
import com.sollebex.app.pages.friends.UserBean;
import com.sollebex.app.pages.session.UpdateSessionEvent;
import com.sollebex.app.util.PreferenceUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgService extends Service {
    private static String TAG = "MsgServiceMsgService";
    /**
     * Static so sendMsg can reach the client without a service instance; it stays null until the
     * first onStartCommand runs initIM.
     */
    static IMService mIMService;
    /**
     * Thread whose looper is handed to the IM client; initIM replaces it on every rebuild.
     */
    private HandlerThread imThread;


    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate: 启动IM服务！");
        // Registration lets update receive SendMsgEvent posts; onDestroy undoes it.
        EventBus.getDefault().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null client means this process has not set up IM yet, so a full setup runs.
        if (mIMService == null) {
            initIM();
            initHandler();
            // The client is started only after initIM and initHandler have given it the looper,
            // token, handlers and sync key.
            mIMService.start();
            mIMService.addSystemObserver(MsgHandler.getInstance().getSystemHandler());
        } else {
            IMService.ConnectState state = mIMService.getConnectState();
            Log.e(TAG, "onStartCommand: " + state);
            if (state == null || state == IMService.ConnectState.STATE_UNCONNECTED
                    || state == IMService.ConnectState.STATE_CONNECTFAIL) {
                // Each rebuild quits the earlier HandlerThread, creates another and adds the system
                // observer again.
                initIM();
                initHandler();
                mIMService.start();
                mIMService.addSystemObserver(MsgHandler.getInstance().getSystemHandler());
            }
        }

        Log.e(TAG, "onStartCommand: " + mIMService.getConnectState());
        // Returns whatever start mode the base Service class gives.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy: 关闭IM服务！");
        EventBus.getDefault().unregister(this);
        // The alarm and connection are stopped before the looper thread the client runs on is
        // quit.
        mIMService.stopAlarm(this);
        mIMService._enterBackground();
        mIMService.stop();
        Log.e(TAG, "onDestroy: status " + mIMService.getConnectState());
        if (imThread != null) imThread.quitSafely();
        super.onDestroy();
    }

    private void initIM() {
        // quitSafely lets messages already due on the old looper finish before that thread ends.
        if (imThread != null) imThread.quitSafely();
        imThread = new HandlerThread("im_service");
        // The thread must be started here because getLooper further down waits for a started
        // thread's looper.
        imThread.start();
        mIMService = IMService.getInstance();
        mIMService.setHost("im.messenger.example");
        mIMService.setPort(8080);
        mIMService.setKeepAlive(true);
        mIMService.startAlarm(MsgService.this);
        String androidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Falls back to a stored id when ANDROID_ID is null or empty, and generates one only once, so
        // the device id stays stable across restarts.
        if (TextUtils.isEmpty(androidID)) {
            androidID = PreferenceUtil.getString("deviceId", "");
            if (androidID.equals("")) {
                // Math.random() is in [0, 1), so the suffix is 1 to 65536; for example 0.5 gives
                // 32769 and the id "d_32769".
                androidID = "d_" + (int) ((Math.random() * 65536) + 1);
                PreferenceUtil.commitString("deviceId", androidID);
            }
        }
        Log.i(TAG, "onCreate: deviceId " + androidID);
        mIMService.setDeviceID(androidID);
        mIMService.setLooper(imThread.getLooper());
        Log.e(TAG, "initIM: userId " + Datas.getUserInfo().getData().getUid());
        Log.e(TAG, "initIM: username " + Datas.getUserInfo().getData().getNick_name());
        // Only whether the token is empty is logged, not its value.
        Log.e(TAG, "initIM: token " + (TextUtils.isEmpty(Datas.getUserInfo().getData().getToken()) ? "empty" : "set"));
        mIMService.setToken(Datas.getUserInfo().getData().getToken());
        IMService.getInstance().registerConnectivityChangeReceiver(getApplicationContext());
        // The DNS lookup runs on an AsyncTask so the network call stays off the calling thread.
        refreshHost();
    }

    private void initHandler() {
        MsgHandler.getInstance().initHandler(getApplicationContext());
        mIMService.setPeerMessageHandler(MsgHandler.getInstance().getPeerHandler());
        mIMService.setGroupMessageHandler(MsgHandler.getInstance().getGroupHandler());
        mIMService.setCustomerMessageHandler(MsgHandler.getInstance().getCustomHandler());
        // The saved sync key is set before start so the client resumes from the last stored sync
        // point.
        IMService.getInstance().setSyncKey(MsgHandler.getInstance().loadSyncKey());
        mIMService.setSyncKeyHandler(MsgHandler.getInstance());

    }

    /**
     * Works only after onStartCommand has set mIMService.
     */
    public static void sendMsg(IMMessage msg) {
        mIMService.sendPeerMessageAsync(msg);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; callers start the service and talk to it through EventBus.
        return null;
    }

    private void refreshHost() {
        AsyncTask<Void, Integer, Integer> task = new AsyncTask<Void, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                // Retry resolving the IM host for up to 10 seconds
                for (int i = 0; i < 10; i++) {
                    String host = lookupHost("im.messenger.example");
                    if (!TextUtils.isEmpty(host)) {
                        break;
                    }

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        ;
                    }
                }

                return 0;
            }

            private String lookupHost(String hostname) {
                InetAddress inetAddress;
                try {
                    inetAddress = InetAddress.getByName(hostname);
                    Log.i("beetle", "host name:" + inetAddress.getHostName() + " " +
                            inetAddress.getHostAddress());
                    // Any resolved address is non-empty; the empty string from the catch tells the
                    // loop to wait and retry.
                    return inetAddress.getHostAddress();
                } catch (UnknownHostException ex) {
                    ex.printStackTrace();
                    return "";
                }
            }
        };
        task.execute();
    }





    /**
     * With no thread mode given, EventBus calls this on the thread that posted the event, so the
     * send, the database writes and the request setup all run there.
     */
    @Subscribe
    public void update(SendMsgEvent sendMsgEvent) {
        Msg m = sendMsgEvent.getMsg();
        IMMessage mesInfo = Msg.msg2IMmessage(m);
        Log.e(TAG, "sendPeerMsg: " + new Gson().toJson(mesInfo));
        // If conversion gives null, nothing is sent or saved, but the session step below still
        // runs.
        if (mesInfo != null) {
            sendMsg(mesInfo);
            // saveMsg stores only chat types, so read receipts are sent but never stored.
            MsgUtil.saveMsg(sendMsgEvent.getMsg());
        } else {
            Log.e(TAG, "sendMsg: sendPeerMsg msg is null !");
        }
        Log.e(TAG, "update msgtype: " + MsgUtil.getMsgType(m));

        // Read receipts and unknown (-1) content never create a session.
        if (MsgUtil.getMsgType(m) == MsgEvent.MSG_TEXT || MsgUtil.getMsgType(m) == MsgEvent.MSG_AUDIO || MsgUtil.getMsgType(m) == MsgEvent.MSG_USER || MsgUtil.getMsgType(m) == MsgEvent.MSG_IMG || MsgUtil.getMsgType(m) == MsgEvent.MSG_MAP) {

            updateLatestChannelType(m);
        }

    }




    /**
     * Works out the peer id. With the current uid 5: sender 5 and receiver 9 gives 9; sender 9 and
     * receiver 5 gives 9; sender 7 and receiver 8 gives -1.
     */
    private void updateLatestChannelType(Msg m) {
        long otherId = m.sender;//对方id
        long r = m.receiver;
        if (otherId == Datas.getUserInfo().getData().getUid()) {
            otherId = r;
        } else if (r != Datas.getUserInfo().getData().getUid()) {
            otherId = -1;
        }
        // Finds this user's existing session with the peer; when one exists, nothing is changed.
        final Session s = DataManager.getInstance().getSessionBox().query().equal(Session_.uid, otherId).equal(Session_.belong, Datas.getUserInfo().getData().getUid()).build().findFirst();
        if (s == null) {
            //更新发送的消息到会话
            Log.e(TAG, "update: 测试会话 会话为空新建会话");
            final Session session = new Session();
            int type = MsgUtil.getMsgType(m);
            Log.e(TAG, "update: type" + type);
            if (type == MsgEvent.MSG_AUDIO || type == MsgEvent.MSG_TEXT || type == MsgEvent.MSG_USER || MsgUtil.getMsgType(m) == MsgEvent.MSG_IMG || MsgUtil.getMsgType(m) == MsgEvent.MSG_MAP) {
                // A new Session's count is increased once, to mark this single message.
                int unRead = session.getMsg_count();
                session.setMsg_count(++unRead);//未读消息+1
                session.setMsg_time(m.timestamp);
                session.setBelong(Datas.getUserInfo().getData().getUid());
                session.setUid(otherId);
                session.setMsgUid(MsgUtil.getUuId(m));
                if (m.sender == Datas.getUserInfo().getData().getUid()) {
                    session.setMsg("[已发未读]");
                } else {
                    session.setMsg("[未读消息]");
                }
                // Stored at once with a blank name and avatar; the later puts save this same
                // object again once those fields are set.
                DataManager.getInstance().getSessionBox().put(session);
                // Returns a UserBean at once when the peer is in the cached contacts; otherwise
                // returns null and the callback fills the session later.
                UserBean user = getUserInfo(otherId, new HttpCallback() {
                    @Override
                    public void onSuccess(String t) {
                        Log.e(TAG, "测试会话: " + t);
                        try {
                            JSONObject json = new JSONObject(t);
                            int code = json.getInt("code");
                            if (code == 0) {
                                JSONObject data = json.getJSONObject("data");
                                String name = data.getString("mark_name");
                                // A non-empty mark_name wins; if it is empty, nick_name is used. A
                                // missing key throws JSONException, which is caught below.
                                if (name.equals("")) {
                                    name = data.getString("nick_name");
                                }
                                session.setName(name);
                                session.setAvator(data.getString("avatar"));
                            } else {
                                session.setName("");
                                session.setAvator("");
                            }

                            // findSessionByUserId ignores sessions whose name or avatar is empty,
                            // so the blank one stored above does not count; this keeps the event
                            // from being posted twice once a named session exists.
                            if (MsgUtil.findSessionByUserId(session.getUid()) == null) {

                                Log.e(TAG, "update: 测试会话 UpdateSessionEvent net");
                                DataManager.getInstance().getSessionBox().put(session);

                                UpdateSessionEvent event = new UpdateSessionEvent();
                                event.setSession(session);
                                // Posted as sticky so a subscriber that registers later still gets
                                // the newest session.
                                EventBus.getDefault().postSticky(event);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(int errorNo, String strMsg) {
                        // On failure the session gets a placeholder name and is stored, but no
                        // UpdateSessionEvent is posted.
                        session.setName("未知联系人");
                        session.setAvator("");
                        if (MsgUtil.findSessionByUserId(session.getUid()) == null) {

                            DataManager.getInstance().getSessionBox().put(session);
                        }
                    }
                });
                // Contact-cache path: fills the session right away instead of waiting for a
                // callback.
                if (user != null) {
                    session.setName(user.getName());
                    session.setAvator(user.getAvatar());
                    if (MsgUtil.findSessionByUserId(session.getUid()) == null) {

                        Log.e(TAG, "update: 测试会话 UpdateSessionEvent local" + new Gson().toJson(session));
                        DataManager.getInstance().getSessionBox().put(session);
                        UpdateSessionEvent event = new UpdateSessionEvent();
                        event.setSession(session);
                        EventBus.getDefault().postSticky(event);
                    }
                }
            }
        } else {
            Log.e(TAG, "update: 会话不为空 " + new Gson().toJson(s));
        }
    }






    /**
     * Scans the cached contacts one by one, preferring a non-empty mark name over the nickname;
     * only when no contact matches does it fall back to the request.
     */
    private UserBean getUserInfo(long uid, HttpCallback callback) {
        for (int i = 0; i < Datas.getContacts().getData().size(); i++) {
            if (uid == Datas.getContacts().getData().get(i).getUid()) {
                String name = "";
                if (!Datas.getContacts().getData().get(i).getMark_name().equals("")) {
                    name = Datas.getContacts().getData().get(i).getMark_name();
                } else {
                    name = Datas.getContacts().getData().get(i).getNick_name();
                }
                return new UserBean(uid, name, Datas.getContacts().getData().get(i).getAvatar());
            }
        }
        HttpParams p = new HttpParams();
        // The token goes in the x-token header; the own uid and the peer uid are sent as form
        // fields.
        p.putHeaders("x-token", Datas.getUserInfo().getData().getToken());
        p.put("uid", Datas.getUserInfo().getData().getUid() + "");
        p.put("peer_uid", uid + "");
        new RxVolley.Builder()
                .url("https://im.messenger.example/api/v1/friend/info.json")
                .httpMethod(RxVolley.Method.POST)
                .contentType(RxVolley.ContentType.FORM)
                .params(p)
                .shouldCache(false)
                .callback(callback)
                .encoding("UTF-8")
                .doTask();
        // null tells the caller the result will come through the callback.
        return null;
    }
}
