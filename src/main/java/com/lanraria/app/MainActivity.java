/*
 * Hosts the Flutter UI and bridges it to the native chat layer: it exposes a "login_channel"
 * method channel for login, logout, help-page and store requests, and relays EventBus events to
 * Flutter as "name!json" strings over two event channel plugins. It keeps a static in-memory list
 * of the current user's chat sessions, loaded from the session box in onStart, which the event
 * handlers reorder, relabel, persist and push back to Flutter in full. A 5-second timer posts to a
 * main-thread Handler that checks each session's latest message against a stored timestamp,
 * rewrites expired messages and posts ChatStatusEvent objects that loop back into the same session
 * updates. Order matters: configureFlutterEngine runs during super.onCreate, so methodChannel
 * exists before the timer starts, and the event channel plugins are only created when an engine is
 * present.
 */
package com.lanraria.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.beetle.im.IMService;
import com.google.gson.Gson;
import com.kymjs.rxvolley.RxVolley;
import com.kymjs.rxvolley.client.HttpCallback;
import com.kymjs.rxvolley.client.HttpParams;
import com.lanraria.app.Event.EventChannelPlugin;
import com.lanraria.app.Event.FriendEventChannelPlugin;
import com.lanraria.app.Event.RequestFriendListEvent;
import com.lanraria.app.Event.TestEvent;
import com.lanraria.app.GoodFriends.ContactViewFlutterPlugin;
import com.lanraria.app.model.PositionModel;
import com.lanraria.app.model.TagIdModel;
import com.lanraria.app.session.SessionViewFlutterPlugin;
import com.umeng.analytics.MobclickAgent;
import com.umeng.umeng_common_sdk.UmengCommonSdkPlugin;
import com.sollebex.app.base.BaseApplication;
import com.sollebex.app.base.Datas;
import com.sollebex.app.base.MainPresenter;
import com.sollebex.app.base.UserInfo;
import com.sollebex.app.db.DataManager;
import com.sollebex.app.db.Msg;
import com.sollebex.app.db.Msg_;
import com.sollebex.app.db.Session;
import com.sollebex.app.db.Session_;
import com.sollebex.app.event.LogoutEvent;
import com.sollebex.app.event.sys.Event_new_friend;
import com.sollebex.app.event.user.Event_Agree_Friend;
import com.sollebex.app.event.user.Event_Del_Friend;
import com.sollebex.app.event.user.Event_Update_Backname;
import com.sollebex.app.im.MsgEvent;
import com.sollebex.app.im.MsgService;
import com.sollebex.app.im.MsgUtil;
import com.sollebex.app.pages.chat.ChatStatusEvent;
import com.sollebex.app.pages.friends.UserBean;
import com.sollebex.app.pages.friends.new_friend.ApplyListActivity;
import com.sollebex.app.pages.session.UpdateSessionEvent;
import com.sollebex.app.pages.web.KefuWebActivity;
import com.sollebex.app.util.PreferenceUtil;
import com.sollebex.app.util.ServiceUtil;
import com.sollebex.app.util.TimeUtil;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lifecycle callbacks, EventBus subscribers and the timer all read and write the shared sessions
 * list, and most Flutter notifications go through methodChannel or the two event channel plugins
 * set up during creation.
 */
public class MainActivity extends FlutterActivity {
    /**
     * Carries session-list refreshes and TestEvent payloads; it is created in onCreate only when
     * getFlutterEngine() is non-null, and the code that calls send on it directly relies on that.
     */
    private EventChannelPlugin eventChannelPlugin;
    /**
     * Carries friend and chat events to Flutter; every caller except the TestEvent handler checks
     * it for null before sending.
     */
    private FriendEventChannelPlugin friendEventChannelPlugin;
    /**
     * Created in configureFlutterEngine and reused both for incoming login-channel calls and for
     * outgoing calls such as updateChatIcon and jumpFlutterHomeTab.
     */
    MethodChannel methodChannel;

    /**
     * Login values copied from the IM_Login call arguments; transferAndStoreData reads them to
     * build the stored UserInfo.
     */
    String im_token = "";
    /**
     * Filled by unboxing the "uid_key" argument, so an IM_Login call without an integer there
     * throws.
     */
    int uid;
    String nickName = "";
    String avatar = "";
    String phone = "";
    /**
     * Filled by unboxing "sex_key", so that argument must also be present as an integer.
     */
    int sex;
    /**
     * Static, so every instance of this activity shares one list; getSessions replaces it with a
     * fresh query result, and the handlers keep the most recently active session at index 0.
     */
    public static List<Session> sessions = new ArrayList<>();

    /**
     * Created while the activity is being constructed on the main thread, so handleMessage runs on
     * the main thread even though the timer that triggers it runs on its own thread.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            TimeUtil.getCurrentTime();
            // Turns true as soon as one session carries the unread or new-friend label; that session
            // is skipped, and the sessions after it are still checked on this tick.
            boolean hasNoReadMessage = false;
            for (int i = 0; i < sessions.size(); i++) {
                if(sessions.get(i).getMsg().equals("[未读消息]") || sessions.get(i).getMsg().equals("[新好友]")) {
                    hasNoReadMessage = true;
                    continue;
                }
                // Latest message exchanged with this session's peer: either side matches the
                // peer's uid, and ordering by id descending makes findFirst return the newest one.
                Msg lastMsg = DataManager.getInstance().getMsgBox().query().equal(Msg_.sender, sessions.get(i).getUid()).or().
                        equal(Msg_.receiver, sessions.get(i).getUid()).orderDesc(Msg_.id)
                        .build().findFirst();
                if(lastMsg != null) {
                    int type = MsgUtil.getMsgType(lastMsg);
                    // Types 0, 1, 3, 4 and 5 are time-limited messages; any other type only
                    // re-announces a deletion already written into its content.
                    if(type == MsgEvent.MSG_TEXT || type == MsgEvent.MSG_AUDIO || type == MsgEvent.MSG_USER || type == MsgEvent.MSG_IMG || type == MsgEvent.MSG_MAP) {

                        // A millisecond timestamp stored in preferences under the message's uuid;
                        // -1 means none is stored, and then the message is left untouched.
                        long readTime = PreferenceUtil.getLong(MsgUtil.getUuId(lastMsg), -1L);
                        if(readTime != -1) {
                            // A type 1, 3 or 5 message sent by the current user is rewritten as
                            // deleted and reported with status 1 immediately; the expiry check
                            // below still runs for it.
                            if((type == MsgEvent.MSG_AUDIO || type == MsgEvent.MSG_USER || type == MsgEvent.MSG_MAP) && lastMsg.getSender() == Datas.getUserInfo().getData().getUid()) {
                                ChatStatusEvent chatStatusEvent = new ChatStatusEvent();
                                chatStatusEvent.setUserId(lastMsg.sender == Datas.getUserInfo().getData().getUid() ? lastMsg.receiver : lastMsg.sender);
                                lastMsg.setContent("发送消息已删除");
                                DataManager.getInstance().getMsgBox().put(lastMsg);
                                chatStatusEvent.setStatus(1);
                                EventBus.getDefault().postSticky(chatStatusEvent);
                            }
                            int msgType = MsgUtil.getMsgType(lastMsg);
                            // Base lifetime is 10 seconds; for example, a type 1 message with a
                            // 6-second duration gets 10000 + 6 × 1000 = 16000 ms.
                            long time = 10 * 1000;
                            // 语音消息的有效时间加上语音时长
                            if(msgType == MsgEvent.MSG_AUDIO) {
                                time = 10 * 1000 + MsgUtil.getAudioDuration(lastMsg) * 1000L;
                            }
                            // Once the lifetime has passed, the content is overwritten and saved,
                            // and status 1 is posted for the user's own message or 3 for a
                            // received one.
                            if(System.currentTimeMillis() - readTime > time) {
                                ChatStatusEvent chatStatusEvent = new ChatStatusEvent();
                                chatStatusEvent.setUserId(lastMsg.sender == Datas.getUserInfo().getData().getUid() ? lastMsg.receiver : lastMsg.sender);
                                if(lastMsg.getSender() == Datas.getUserInfo().getData().getUid()) {
                                    lastMsg.setContent("发送消息已删除");
                                    DataManager.getInstance().getMsgBox().put(lastMsg);
                                    chatStatusEvent.setStatus(1);
                                    EventBus.getDefault().postSticky(chatStatusEvent);
                                } else {
                                    lastMsg.setContent("收到消息已删除");
                                    DataManager.getInstance().getMsgBox().put(lastMsg);
                                    chatStatusEvent.setStatus(3);
                                    EventBus.getDefault().postSticky(chatStatusEvent);
                                }
                            } else {
                                ChatStatusEvent chatStatusEvent = new ChatStatusEvent();
                                chatStatusEvent.setUserId(lastMsg.sender == Datas.getUserInfo().getData().getUid() ? lastMsg.receiver : lastMsg.sender);
                                if(lastMsg.getSender() == Datas.getUserInfo().getData().getUid()) {
                                    chatStatusEvent.setStatus(7);
                                    EventBus.getDefault().postSticky(chatStatusEvent);
                                } else {
                                    chatStatusEvent.setStatus(4);
                                    EventBus.getDefault().postSticky(chatStatusEvent);
                                }
                            }

                        }
                    } else {
                        // The peer is whichever of sender and receiver is not the current user;
                        // status 1 or 3 is posted only when the content already holds one of the
                        // two deletion texts.
                        ChatStatusEvent chatStatusEvent = new ChatStatusEvent();
                        chatStatusEvent.setUserId(lastMsg.sender == Datas.getUserInfo().getData().getUid() ? lastMsg.receiver : lastMsg.sender);
                        if(lastMsg.getContent().equals("发送消息已删除")) {
                            chatStatusEvent.setStatus(1);
                            EventBus.getDefault().postSticky(chatStatusEvent);
                        }
                        if(lastMsg.getContent().equals("收到消息已删除")) {
                            chatStatusEvent.setStatus(3);
                            EventBus.getDefault().postSticky(chatStatusEvent);
                        }
                    }
                }
            }
            // Flutter receives 1 to show the chat badge or 0 to hide it, based on whether any
            // session was found with an unread or new-friend label.
            if (hasNoReadMessage) {
                updateChatIcon(1);
            } else {
                updateChatIcon(0);
            }
        }
    };
    /**
     * Starts running when onCreate schedules timerTask.
     */
    Timer timer = new Timer();
    /**
     * Runs on the Timer's background thread, so it only posts message 1 to the handler and does
     * the database and UI work there.
     */
    TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            // 定时检查会话的消息状态
            handler.sendEmptyMessage(1);
        }
    };
    /**
     * FlutterActivity calls this while the engine is being set up, so the channel and handlers
     * below exist before onCreate continues past super.onCreate.
     */
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);

        UmengCommonSdkPlugin.setContext(MainActivity.this);
        Log.i("UMLog", "onCreate@MainActivity");
        ContactViewFlutterPlugin.registerWith(flutterEngine);
        SessionViewFlutterPlugin.registerWith(flutterEngine);
        // Each incoming method is dispatched by name; names that are not handled fall through to
        // notImplemented.
        methodChannel = new MethodChannel(flutterEngine.getDartExecutor(), "login_channel");
        methodChannel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                // Login copies the arguments into fields, builds and stores the user info, then
                // starts the message service and uploads the device token only when the stored
                // token is non-empty.
                if(call.method.equals("IM_Login")) {
                    im_token = call.argument("im_token_key");
                    uid = call.argument("uid_key");
                    nickName = call.argument("nick_name_key");
                    avatar = call.argument("avatar_key");
                    phone = call.argument("phone_key");
                    sex = call.argument("sex_key");
                    // This has to run before the check below, because that check reads
                    // Datas.getUserInfo(), which this call sets.
                    transferAndStoreData();

                    if(Datas.getUserInfo() != null && Datas.getUserInfo().getData().getToken() != null && Datas.getUserInfo().getData().getToken().length() > 0) {
                        startService(new Intent(MainActivity.this, MsgService.class));

                        // "-1" is the default when no push token has been saved yet;
                        // initDevicesToken treats it as "skip the upload".
                        Datas.device_token = PreferenceUtil.getString("deviceToken", "-1");
                        initDevicesToken(Datas.device_token);
                    }
                } else if (call.method.equals("IM_Login_Out")) {
                    MainPresenter.getInstance().logout(MainActivity.this);
                } else if (call.method.equals("Jump_Kefu")) {
                    String webUrl = call.argument("_webUrl");
                    Intent intent = new Intent();
                    intent.putExtra("URL", webUrl);
                    intent.setClass(MainActivity.this, KefuWebActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else if (call.method.equals("downLoadApp")) {
                    jumpMarket();
                } else if(call.method.equals("agreeRule")) {
                    // Checking for null first avoids unboxing a missing argument into the boolean
                    // below.
                    if (call.argument("agreePara") != null) {
                        boolean agreePara = call.argument("agreePara");
                        agreeRuleCallBack(agreePara);
                    }
                }
                else {
                    result.notImplemented();
                    return;
                }
                result.success(null);
            }
        });
    }

    /**
     * 统一处理同意/拒绝隐私政策的处理
     *
     * @param isAgree  是否同意
     */
    void agreeRuleCallBack(boolean isAgree) {
        // Only consent is persisted and acted on; when isAgree is false nothing is written and
        // push is not started.
        if (isAgree) {
            PreferenceUtil.commitBoolean("ISAGREE", isAgree);
            //初始化推送
            ((BaseApplication) getApplicationContext()).realInitPush();
        }
    }

    /**
     * Builds a UserInfo with code 0, message "success" and id 1 from the login fields, saves it as
     * JSON under "userinfo" and sets it as the current Datas.userInfo.
     */
    void transferAndStoreData() {
        UserInfo userInfo = new UserInfo();
        userInfo.setCode(0);
        userInfo.setMsg("success");

        UserInfo.DataBean dataBean = new UserInfo.DataBean();
        dataBean.setId(1);
        dataBean.setUid(uid);
        dataBean.setNick_name(nickName);
        dataBean.setAvatar(avatar);
        dataBean.setSex(sex);
        dataBean.setToken(im_token);
        dataBean.setPhone(phone);

        userInfo.setData(dataBean);
        PreferenceUtil.commitString("userinfo", new Gson().toJson(userInfo));
        PreferenceUtil.commitString("user_code", uid + "");
        Datas.userInfo = userInfo;
    }

    /**
     * 向服务器注册/更新设备信息
     * */
    private void initDevicesToken(String deviceToken) {
        // Nothing is uploaded without a logged-in user or while the token is still the "-1"
        // default.
        if (Datas.getUserInfo() ==  null) return;
        if ("-1".equals(deviceToken)) return;

        //初始化回调
        HttpCallback callback =  new HttpCallback() {
            @Override
            public void onSuccess(String t) {
                Log.e(TAG, "onSuccess: "+t );
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                Log.e(TAG, "onFailure: "+errorNo + strMsg );
            }
        };

        // The device id is the system ANDROID_ID; when that is empty, a stored id or a new random
        // one is used instead.
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);;
        if (deviceId.equals("")) {
            //如果获取不到deviceId，则自己给定一个随机数生成
            deviceId = PreferenceUtil.getString("deviceId","");
            if (deviceId.equals("")) {
                // Math.random() × 65536 + 1, truncated, gives a value from 1 to 65536; for example
                // 0.5 gives 32769 and the id "d_32769", which is saved so later uploads reuse it.
                int temp = (int) (Math.random()*65536 + 1);
                deviceId = "d_" +temp+"";
                PreferenceUtil.commitString("deviceId",deviceId);
            }
        }

        String band = android.os.Build.BRAND;

        HttpParams params = new HttpParams();
        // The login token goes in the x-token header, and the uid, device id, platform, brand and
        // push token are sent as form fields.
        params.putHeaders("x-token", Datas.getUserInfo().getData().getToken());
        params.put("uid", Datas.getUserInfo().getData().getUid() + "");
        params.put("did",deviceId);
        params.put("platform","Android");
        params.put("band",band);
        params.put("device_token",deviceToken);

        //构建请求
        new RxVolley.Builder()
                .url("https://imapi.chat.example/api/v1/user/upload/device_token.json")
                .httpMethod(RxVolley.Method.POST)
                .contentType(RxVolley.ContentType.FORM)
                .params(params)
                .shouldCache(false)
                .callback(callback)
                .encoding("UTF-8")
                .doTask();

    }


    /**
     * onCreate runs the engine setup before anything here, then starts the message service if it
     * is needed, creates the event channels, registers for EventBus and starts the timer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The service is started only if it is not already running and the stored token is
        // non-empty.
        if(!ServiceUtil.isServiceRunning(this, MsgService.class.getCanonicalName()) && Datas.getUserInfo() != null && Datas.getUserInfo().getData().getToken() != null &&
                Datas.getUserInfo().getData().getToken().length() > 0) {
            startService(new Intent(this, MsgService.class));
        }

        // Without an engine the two plugins stay null, and the code that sends through them
        // unguarded would then throw.
        if (getFlutterEngine() != null) {
            eventChannelPlugin = EventChannelPlugin.registerWith(getFlutterEngine()
                    .getDartExecutor());
            friendEventChannelPlugin = FriendEventChannelPlugin.registerWith(getFlutterEngine()
                    .getDartExecutor());
        }
        EventBus.getDefault().register(this);
        initBase();

        // The first check runs after 100 ms, then every 5000 ms until the Timer is cancelled.
        timer.schedule(timerTask, 100, 5000);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        timer.cancel();
        super.onDestroy();
    }

    private void initBase() {
    }

    /**
     * Sends 1 or 0 to Flutter to show or hide the chat-tab badge; the reply is ignored.
     */
    public void updateChatIcon(int i) {
        methodChannel.invokeMethod("updateChatIcon", i, new MethodChannel.Result() {
            @Override
            public void success(Object o) {
            }

            @Override
            public void error(String s, String s1, Object o) {
            }

            @Override
            public void notImplemented() {
            }
        });
    }

    /**
     * Sends 1 or 0 to Flutter to show or hide the friend-tab badge; newFriend calls it with the
     * event's isnew flag.
     */
    public void updateFriendTabIcon(int i) {
        Log.e("updateFriendTabIcon", i + "---------------------------");
        methodChannel.invokeMethod("updateFriendTabIcon", i, new MethodChannel.Result() {
            @Override
            public void success(Object o) {
            }

            @Override
            public void error(String s, String s1, Object o) {
            }

            @Override
            public void notImplemented() {
            }
        });
    }


    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        Log.i("UMLog", "onPause@MainActivity");
    }

    /**
     * Replacing the stored intent lets handlePushJump in the following onResume read the jump link
     * carried by a notification that reopened this activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * 跳转到对应的页面
     * @param link 推送的跳转类型
     * @param data 跳转附带的数据
     */
    void jumpPage(String link, String data) {
        // The Flutter-side jumps are delayed by 1000 ms through this handler, which is created on
        // the main thread.
        Handler h = new Handler();
        if (link.isEmpty()) {
            return;
        }
        switch (link) {
            // These two link types are handled by doing nothing.
            case "CUSTOM_NOTIFY_ACCOUNT_OUT_LINE": //账号已在(异地登录)
            case "CUSTOM_NOTIFY_LIBI_CHANGE":
                break;
            case "CUSTOM_NOTIFY_NEW_APP_VERSION": //首页对应的tab
            case "CUSTOM_NOTIFY_GIFT_DELIVERY":
            case "CUSTOM_NOTIFY_GIFT_PACKAGE_RECEIVED":
            case "CUSTOM_NOTIFY_GIFT_OUT_TIME_RETURN":
            case "CUSTOM_NOTIFY_GIFT_RETURN":
            case "CUSTOM_NOTIFY_GITT_FRIEND_RECEIVED":
            case "CUSTOM_NOTIFY_COUPON_EXPIRED":
            case "CUSTOM_NOTIFY_FRIEND_MESSAGE":
            case "CUSTOM_NOTIFY_KOC_MCN_RECYCLED_GIFTS":
            {
                // data must be JSON with a numeric position string; for example {"position":"2"}
                // gives index 2, and a non-numeric value makes parseInt throw.
                int index = Integer.parseInt(new Gson().fromJson(data, PositionModel.class).getPosition());
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        jumpFlutterHomeTab(index);
                    }
                }, 1000);
            }
            break;
            case "CUSTOM_NOTIFY_FRIEND_BIRTHDAY": //跳品牌分类
            {
                // The tag_id field is parsed the same way and passed to jumpFlutterBrand after the
                // same one-second delay.
                int brandID = Integer.parseInt(new Gson().fromJson(data, TagIdModel.class).getTag_id());
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        jumpFlutterBrand(brandID);
                    }
                }, 1000);
            }
            break;
            case "CUSTOM_NOTIFY_NEW_FRIEND": //跳新好友申请页
            case "CUSTOM_NOTIFY_NEW_FRIEND_AGREE": //跳新好友申请页
            {
                // Opens the native friend-request list and passes it the stored token and uid
                // under the same keys the login call uses.
                Intent intent = new Intent();
                intent.putExtra("im_token_key", Datas.getUserInfo().getData().getToken());
                intent.putExtra("uid_key", (int)Datas.getUserInfo().getData().getUid());
                intent.setClass(this, ApplyListActivity.class);
                startActivity(intent);
            }
            break;
            // Any other non-empty link opens the first home tab.
            default:
            {
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        jumpFlutterHomeTab(0);
                    }
                }, 1000);
            }
            break;
        }
    }

    /**
     * Asks Flutter to open the brand page for the given id, and logs the outcome of the call.
     */
    void jumpFlutterBrand(int brandID) {
        Log.e(TAG, "jumpFlutterBrand");
        methodChannel.invokeMethod("jumpFlutterBrand", brandID, new MethodChannel.Result() {
            @Override
            public void success(Object o) {
                Log.e(TAG, "success");
            }

            @Override
            public void error(String s, String s1, Object o) {
                Log.e(TAG, "KK-----" + s1);
            }

            @Override
            public void notImplemented() {
                Log.e(TAG, "KK-----notImplemented");

            }
        });
    }

    /**
     * Asks Flutter to switch to the home tab at the given index; the reply is ignored.
     */
    void jumpFlutterHomeTab(int index) {
        methodChannel.invokeMethod("jumpFlutterHomeTab", index, new MethodChannel.Result() {
            @Override
            public void success(Object o) {
            }

            @Override
            public void error(String s, String s1, Object o) {
            }

            @Override
            public void notImplemented() {
            }
        });
    }

    /**
     * Tells Flutter to clear its stored app state; accountOutLine calls it after a forced logout.
     */
    void clearFlutterAppInfo() {
        methodChannel.invokeMethod("clearFlutterAppInfo", 0, new MethodChannel.Result() {
            @Override
            public void success(Object o) {
            }

            @Override
            public void error(String s, String s1, Object o) {
            }

            @Override
            public void notImplemented() {
            }
        });
    }

    private void handlePushJump() {
        // Extras are fetched before the two jump keys are removed, so the loop below still reads
        // them, while a later onResume on the same intent finds no link and does not jump again.
        Bundle bundle = getIntent().getExtras();
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("jump_link")) {
                getIntent().removeExtra("jump_link");
            }
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("data")) {
                getIntent().removeExtra("data");
            }
        }
        String jumpLink = "";
        String data = "";
        if (bundle != null) {
            // Only string-valued extras are read, and only "jump_link" and "data" are used; if
            // neither is present, jumpLink stays empty and jumpPage returns at once.
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String) {
                    String content = bundle.getString(key);
                    Log.e(TAG, key + "-----" + content);
                    if (key.equals("jump_link")) {
                        jumpLink = content;
                    } else if (key.equals("data")) {
                        data = content;
                    }
                }
            }
        }
        Log.e(TAG, "开始执行");
        jumpPage(jumpLink, data);
    }

    /**
     * Each time the activity comes forward it tells the IM service it is in the foreground,
     * restarts the message service if it has stopped, and handles any pending notification jump.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        Log.i("UMLog", "onResume@MainActivity");

        IMService.getInstance()._enterForeground();
        if(!ServiceUtil.isServiceRunning(this, MsgService.class.getCanonicalName())) {
            // Unlike onCreate, this restart only requires the token to be non-null, not non-empty.
            if(Datas.getUserInfo() != null && Datas.getUserInfo().getData() != null && Datas.getUserInfo().getData().getToken() != null) {
                startService(new Intent(this, MsgService.class));
                Log.e("im", "onResume: im service is not run !");
            }
        } else {
            Log.e("im", "onResume: im service is running !");
        }
        // 读取intent中推送传递的跳转参数并跳转
        handlePushJump();
    }

    /**
     * Has no threadMode, so it runs on the posting thread; the same payload goes to both channels
     * with the prefix "0".
     */
    @Subscribe
    public void update(TestEvent event) {
        Log.e("MainActivity", "MainActivity收到测试事件");
        String jsonString = new Gson().toJson(event);
        // Sent without a null check, so this handler relies on onCreate having created
        // eventChannelPlugin.
        eventChannelPlugin.send("0!" + jsonString);//遵循约定，按自己的规则拼接
        friendEventChannelPlugin.send("0!" + jsonString);//遵循约定，按自己的规则拼接
    }

    /**
     * Runs on the main thread, so the session-list changes in updateMsgEventSession are made
     * there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void update(MsgEvent msgEvent) {
        Log.e("MainActivity", "MainActivity收到MsgEvent");
        String jsonString = new Gson().toJson(msgEvent);
        if (friendEventChannelPlugin != null) {
            friendEventChannelPlugin.send("MsgEvent" + "!" + jsonString);//遵循约定，按自己的规则拼接
        }
        updateMsgEventSession(msgEvent);
    }

    /**
     * Uses the default posting thread, so the list update and the channel send run on whatever
     * thread posted the event.
     */
    @Subscribe
    public void update(UpdateSessionEvent event) {
        Log.e("MainActivity", "MainActivity收到UpdateSessionEvent");
        String jsonString = new Gson().toJson(event);
        if (friendEventChannelPlugin != null) {
            friendEventChannelPlugin.send("UpdateSessionEvent" + "!" + jsonString);//遵循约定，按自己的规则拼接
        }
        updateUpdateSessionEventSession(event);
    }

    /**
     * ChatStatusEvent objects posted by the timer handler arrive here, so each status change
     * reaches both Flutter and the session labels.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void update(ChatStatusEvent chatStatusEvent) {
        Log.e("MainActivity", "MainActivity收到ChatStatusEvent");
        String jsonString = new Gson().toJson(chatStatusEvent);
        if (friendEventChannelPlugin != null) {
            friendEventChannelPlugin.send("ChatStatusEvent" + "!" + jsonString);//遵循约定，按自己的规则拼接
        }
        updateChatStatusEventSession(chatStatusEvent);
    }

    /**
     * Forwards the new remark name to Flutter, then renames the matching sessions in memory.
     */
    @Subscribe
    public void updateMarkname(Event_Update_Backname Update_Backname) {
        Log.e("MainActivity", "MainActivity收到Event_Update_Backname");
        String jsonString = new Gson().toJson(Update_Backname);
        if (friendEventChannelPlugin != null) {
            friendEventChannelPlugin.send("Event_Update_Backname" + "!" + jsonString);//遵循约定，按自己的规则拼接
        }
        updateMarknameEvent_Update_BacknameSession(Update_Backname);
    }

    /**
     * Forwards the deletion to Flutter, then drops that friend's session from the box and the
     * list.
     */
    @Subscribe
    public void delFriend(Event_Del_Friend Del_Friend) {
        Log.e("MainActivity", "MainActivity收到Event_Del_Friend");
        String jsonString = new Gson().toJson(Del_Friend);
        if (friendEventChannelPlugin != null) {
            friendEventChannelPlugin.send("Event_Del_Friend" + "!" + jsonString);//遵循约定，按自己的规则拼接
        }
        delFriendEvent_Del_FriendSession(Del_Friend);
    }

    /**
     * runOnUiThread moves both the send and the session creation onto the main thread, whatever
     * thread posted the event.
     */
    @Subscribe
    public void update(Event_Agree_Friend event_Agree_Friend) {
        Log.e("MainActivity", "MainActivity收到Event_Agree_Friend");
        String jsonString = new Gson().toJson(event_Agree_Friend);
        runOnUiThread(() -> {
            if (friendEventChannelPlugin != null) {
                friendEventChannelPlugin.send("Event_Agree_Friend" + "!" + jsonString);//遵循约定，按自己的规则拼接
            }

            updateEvent_Agree_FriendSession(event_Agree_Friend);
        });

    }

    /**
     * Only the event name is sent; the payload is the fixed word "event" rather than JSON.
     */
    @Subscribe
    public void update(RequestFriendListEvent requestFriendListEvent) {
        Log.e("MainActivity", "MainActivity收到RequestFriendListEventType");
        if (friendEventChannelPlugin != null) {
            friendEventChannelPlugin.send("RequestFriendListEventType" + "!" + "event");//遵循约定，按自己的规则拼接
        }
    }

    /**
     * Forwards the event on the main thread and sets the friend-tab badge from isnew.
     */
    @Subscribe
    public void newFriend(Event_new_friend event_new_friend) {
        Log.e("MainActivity", "MainActivity收到Event_new_friendType");
        String jsonString = new Gson().toJson(event_new_friend);
        runOnUiThread(() -> {
            if (friendEventChannelPlugin != null) {
                friendEventChannelPlugin.send("Event_new_friendType" + "!" + jsonString);//遵循约定，按自己的规则拼接
            }

            updateFriendTabIcon(event_new_friend.isnew ? 1 : 0);
        });
    }

    /**
     * Runs before super.onStart: it reloads the sessions for the current user and uploads the
     * device token again whenever a user is stored.
     */
    @Override
    protected void onStart() {
        if(Datas.getUserInfo() != null){
            getSessions();
        }
        if(Datas.getUserInfo() != null) {
            Datas.device_token = PreferenceUtil.getString("deviceToken", "-1");
            initDevicesToken(Datas.device_token);
        }
        super.onStart();
    }

    /**
     * Loads only the sessions whose belong field equals the current user's uid, and falls back to
     * an empty list if the query returns null.
     */
    public void getSessions() {
        sessions = DataManager.getInstance().getSessionBox().query().equal(Session_.belong, Datas.getUserInfo().getData().getUid()).build().find();
        Log.e(TAG, "initData: sessions " + new Gson().toJson(sessions));
        if(sessions == null) {
            sessions = new ArrayList<>();
        }
    }

    /**
     * Finds the session for the other party of the message; if there is none, it creates one for
     * chat types, otherwise it updates the existing one and moves it to the front, then persists
     * it and notifies Flutter.
     */
    public void updateMsgEventSession(MsgEvent msgEvent) {
        long uid = -1;
        long sender = msgEvent.msg.sender;
        long receiver = msgEvent.msg.receiver;
        // The peer is the receiver when the current user sent the message and the sender
        // otherwise.
        uid = sender == Datas.getUserInfo().getData().getUid() ? receiver : sender;
        if(uid == -1) {
            return;
        }
        int flag = -1;
        for (int i = 0; i < sessions.size(); i++) {
            if(uid == sessions.get(i).getUid()) {
                flag = i;
                break;
            }
        }
        if(flag == -1) { // 会话不存在
            Log.e(TAG, "update: 会话不存在");
            int type = MsgUtil.getMsgType(msgEvent.msg);
            // Types 0, 1, 3, 4 and 5 create a new session.
            if(type == MsgEvent.MSG_TEXT || type == MsgEvent.MSG_AUDIO || type == MsgEvent.MSG_USER || type == MsgEvent.MSG_IMG || type == MsgEvent.MSG_MAP) {
                Log.e(TAG, "update: 聊天消息");
                Session session = new Session();
                // The count starts from the new Session's initial value plus one.
                session.setMsg_count(session.getMsg_count() + 1);
                session.setMsg_time(msgEvent.msg.timestamp);
                session.setBelong(Datas.getUserInfo().getData().getUid());
                session.setUid(uid);
                session.setMsgUid(MsgUtil.getUuId(msgEvent.msg));
                // For types 0 and 1 the label shows sent-unread or unread depending on who sent
                // the message; types 3 and 5 get the share label.
                if(type == MsgEvent.MSG_TEXT || type == MsgEvent.MSG_AUDIO || type == MsgEvent.MSG_IMG) {
                    if(msgEvent.msg.getSender() == Datas.getUserInfo().getData().getUid()) {
                        session.setMsg("[已发未读]");
                    } else {
                        Log.e(TAG, "update: 修改状态为未读消息 3");
                        session.setMsg("[未读消息]");
                    }
                }
                if(type == MsgEvent.MSG_USER)
                    session.setMsg("[分享消息]");
                if(type == MsgEvent.MSG_MAP)
                    session.setMsg("[分享消息]");

                // A contacts-cache hit returns a UserBean at once and the callback is not used; on
                // a miss the request is sent, null is returned, and the session is added from the
                // callback instead.
                UserBean ui = getUserInfo(uid, new HttpCallback() {
                    @Override
                    public void onSuccess(String t) {
                        Log.e(TAG, "onSuccess: 获取用户信息" + t);
                        JSONObject object = null;
                        try {
                            object = new JSONObject(t);
                            if (object.getInt("code") == 0) {
                                JSONObject data = object.getJSONObject("data");
                                // The remark name is preferred and the nickname is used when it is
                                // empty; a response code other than 0 leaves both the name and the
                                // avatar empty.
                                String name = data.getString("mark_name");
                                if (name.equals("")) {
                                    name = data.getString("nick_name");
                                }
                                session.setName(name);
                                session.setAvator(data.getString("avatar"));
                            } else {
                                session.setName("");
                                session.setAvator("");
                            }
                            Log.e(TAG, "onSuccess: 新会话 获取用户信息成功" + new Gson().toJson(session));
                            // Checking again before inserting stops a duplicate session if another
                            // path has already added this peer while the request was running.
                            if (MsgUtil.findSessionByUserId(session.getUid()) == null) {
                                sessions.add(0, session);
                                DataManager.getInstance().getSessionBox().put(session);
                                sendSessionEventChannelNotify(sessions);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int errorNo, String strMsg) {
                        session.setName("未知联系人");
                        session.setAvator("");
                        Log.e(TAG, "onSuccess: 新会话 获取用户信息失败" + new Gson().toJson(session));
                        if (MsgUtil.findSessionByUserId(session.getUid()) == null) {
                            sessions.add(0, session);
                            DataManager.getInstance().getSessionBox().put(session);
                            sendSessionEventChannelNotify(sessions);
                        }
                    }
                });
                if(ui != null) {
                    session.setName(ui.getName());
                    session.setAvator(ui.getAvatar());
                    if(MsgUtil.findSessionByUserId(session.getUid()) == null) {
                        sessions.add(0, session);
                        DataManager.getInstance().getSessionBox().put(session);
                        sendSessionEventChannelNotify(sessions);
                    }
                }
            }
        } else {
            // The existing session's count, time and message uuid are updated before its label is
            // chosen from msg_type; types other than 0, 1, 3, 4 and 5 keep the old label.
            Session session = sessions.get(flag);
            session.setMsg_count(session.getMsg_count() + 1);
            session.setMsg_time(msgEvent.msg.timestamp);
            session.setMsgUid(MsgUtil.getUuId(msgEvent.msg));
            Log.e(TAG, "update: 修改状态为未读消息 2 " + uid + "," + Datas.getUserInfo().getData().getUid());
            if (msgEvent.isSend) {
                switch (msgEvent.msg_type) {
                    case MsgEvent.MSG_TEXT:
                    case MsgEvent.MSG_AUDIO:
                        session.setMsg("[已发未读]");
                        break;
                    case MsgEvent.MSG_USER:
                    case MsgEvent.MSG_MAP:
                        session.setMsg("[分享消息]");
                        break;
                    case MsgEvent.MSG_IMG:
                        session.setMsg("[已发未读]");
                        break;
                }
                // Remove-then-insert moves the session to the front; for example, a session at
                // index 3 ends up at index 0 and the ones before it shift down by one.
                sessions.remove(flag);
                sessions.add(0, session);
                DataManager.getInstance().getSessionBox().put(session);
                sendSessionEventChannelNotify(sessions);
            } else {
                Log.e(TAG, "update: 修改状态为未读消息 2" + new Gson().toJson(msgEvent));
                switch (msgEvent.msg_type) {
                    case MsgEvent.MSG_TEXT:
                    case MsgEvent.MSG_AUDIO:
                        session.setMsg("[未读消息]");
                        break;
                    case MsgEvent.MSG_USER:
                    case MsgEvent.MSG_MAP:
                        session.setMsg("[分享消息]");
                        break;
                    case MsgEvent.MSG_IMG:
                        session.setMsg("[未读消息]");
                        break;
                }
                sessions.remove(flag);
                sessions.add(0, session);
                DataManager.getInstance().getSessionBox().put(session);
                sendSessionEventChannelNotify(sessions);
            }
        }

    }

    /**
     * Replaces the session that belongs to the current user and has the same peer uid, or inserts
     * the event's session at the front; the box is not written here.
     */
    public void updateUpdateSessionEventSession(UpdateSessionEvent event) {
        boolean hasUid = false;
        for (int i = 0; i < sessions.size(); i++) {
            if(sessions.get(i).getBelong() == Datas.getUserInfo().getData().getUid() && sessions.get(i).getUid() == event.session.getUid()) {
                sessions.set(i, event.session);
                sendSessionEventChannelNotify(sessions);
                hasUid = true;
                break;
            }
        }
        if(!hasUid) {
            Log.e(TAG, "update: UpdateSessionEvent" + new Gson().toJson(event));
            sessions.add(0, event.session);
            sendSessionEventChannelNotify(sessions);
        }

    }

    /**
     * Flutter always receives the whole list as JSON behind the "RefreshSessionAdapterType!"
     * prefix, never a single change; eventChannelPlugin must already exist.
     */
    public void sendSessionEventChannelNotify(List<Session> sessions) {
        String jsonString = new Gson().toJson(sessions);
        eventChannelPlugin.send("RefreshSessionAdapterType" + "!" + jsonString);//遵循约定，按自己的规则拼接
    }

    /**
     * Maps a status code to a label on the first session with that peer: 0 sent-unread, 1
     * sent-deleted, 2 unread, 3 received-deleted, 4 read, 5 send failed, 6 not a friend, 7
     * sent-read, 8 share.
     */
    public void updateChatStatusEventSession(ChatStatusEvent chatStatusEvent) {
        Log.e(TAG, "update: 修改消息状态" + chatStatusEvent.getStatus());

        long uid = chatStatusEvent.getUserId();
        for(int i = 0; i < sessions.size();i ++) {
            if(sessions.get(i).getUid() == uid) {
                if(chatStatusEvent.getStatus() == 0) {
                    sessions.get(i).setMsg("[已发未读]");
                }
                if(chatStatusEvent.getStatus() == 1) {
                    sessions.get(i).setMsg("[发送消息已删除]");
                }
                if(chatStatusEvent.getStatus() == 2) {
                    Log.e(TAG, "update: 修改状态为未读消息 1");
                    sessions.get(i).setMsg("[未读消息]");
                }
                if(chatStatusEvent.getStatus() == 3) {
                    sessions.get(i).setMsg("[收到消息已删除]");
                }
                if (chatStatusEvent.getStatus() == 4) {
                    sessions.get(i).setMsg("[已读消息]");
                }
                if (chatStatusEvent.getStatus() == 7) {
                    sessions.get(i).setMsg("[已发已读]");
                }
                if (chatStatusEvent.getStatus() == 5) {
                    sessions.get(i).setMsg("[发送失败]");
                }
                if (chatStatusEvent.getStatus() == 6) {
                    sessions.get(i).setMsg("[非好友]");
                }
                if (chatStatusEvent.getStatus() == 8) {
                    sessions.get(i).setMsg("[分享消息]");
                }
                // The session is saved and the list is sent even when the code matched no label,
                // as long as the peer was found.
                DataManager.getInstance().getSessionBox().put(sessions.get(i));
                sendSessionEventChannelNotify(sessions);
                break;
            }
        }
    }

    /**
     * Renames every session with that uid, writes it to the box and sends the list once per match.
     */
    public void updateMarknameEvent_Update_BacknameSession(Event_Update_Backname event) {
        for(int i = 0; i < sessions.size();i ++) {
            if(sessions.get(i).getUid() == event.uid) {
                sessions.get(i).setName(event.backname);
                DataManager.getInstance().getSessionBox().put(sessions.get(i));
                sendSessionEventChannelNotify(sessions);
            }
        }
    }

    /**
     * Removes only the first session with the deleted friend's uid, from the box first and then
     * from the list, and sends the list only when one was found.
     */
    public void delFriendEvent_Del_FriendSession(Event_Del_Friend event_del_friend) {
        Log.e(TAG, "delFriend: " + event_del_friend.TAG + "," + event_del_friend.uid);
        int flag = -1;
        for (int i = 0; i < sessions.size();i ++) {
            if(sessions.get(i).getUid() == event_del_friend.uid) {
                DataManager.getInstance().getSessionBox().remove(sessions.get(i));
                flag = i;
                break;
            }
        }
        if(flag != -1) {
            sessions.remove(flag);
            sendSessionEventChannelNotify(sessions);
        }
    }

    /**
     * Creates a session with count 1, the current time, an empty message uuid and the new-friend
     * label when none exists for the accepted user; that label also makes the timer show the chat
     * badge.
     */
    public void updateEvent_Agree_FriendSession(Event_Agree_Friend message) {
        boolean hasUid = false;
        for (int i = 0; i < sessions.size();i ++) {
            if(sessions.get(i).getUid() == message.userId) {
                hasUid = true;
                break;
            }
        }
        if(!hasUid) {
            long uid = message.userId;
            Session session = new Session();
            session.setMsg_count(1);
            session.setMsg_time(System.currentTimeMillis());
            session.setBelong(Datas.getUserInfo().getData().getUid());
            session.setUid(uid);
            session.setMsgUid("");
            session.setMsg("[新好友]");
            // Name and avatar come from the same cache-or-request lookup as for new chat sessions.
            UserBean ui = getUserInfo(uid, new HttpCallback() {
                @Override
                public void onSuccess(String t) {
                    Log.e(TAG, "onSuccess: 获取用户信息" + t);
                    JSONObject object = null;
                    try {
                        object = new JSONObject(t);
                        if(object.getInt("code") == 0) {
                            JSONObject data = object.getJSONObject("data");
                            String name = data.getString("mark_name");
                            if(name.equals("")) {
                                name = data.getString("nick_name");
                            }
                            session.setName(name);
                            session.setAvator(data.getString("avatar"));
                        } else {
                            session.setName("");
                            session.setAvator("");
                        }
                        Log.e(TAG, "onSuccess: 新会话 获取用户信息成功" + new Gson().toJson(session));
                        if(MsgUtil.findSessionByUserId(session.getUid()) == null) {
                            sessions.add(0, session);
                            DataManager.getInstance().getSessionBox().put(session);
                        }
                        // On success the list is sent even when an existing session stopped this
                        // one from being added.
                        sendSessionEventChannelNotify(sessions);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int errorNo, String strMsg) {
                    session.setName("未知联系人");
                    session.setAvator("");
                    Log.e(TAG, "onSuccess: 新会话 获取用户信息失败" + new Gson().toJson(session));
                    if(MsgUtil.findSessionByUserId(session.getUid()) == null) {
                        sessions.add(0, session);
                        DataManager.getInstance().getSessionBox().put(session);
                        sendSessionEventChannelNotify(sessions);
                    }
                }
            });
            if(ui != null) {
                session.setName(ui.getName());
                session.setAvator(ui.getAvatar());
                if(MsgUtil.findSessionByUserId(session.getUid()) == null) {
                    sessions.add(0, session);
                    DataManager.getInstance().getSessionBox().put(session);
                    sendSessionEventChannelNotify(sessions);
                }
            }
        }


    }

    /**
     * Searches the cached contacts for the uid, preferring a non-empty remark name; on a miss it
     * sends a friend-info request whose reply goes only to callback.
     */
    private UserBean getUserInfo(long uid, HttpCallback callback){

            if(Datas.getContacts() != null && Datas.getContacts().getData() != null) {
                for (int i = 0; i < Datas.getContacts().getData().size(); i++) {
                    if (uid == Datas.getContacts().getData().get(i).getUid()) {
                        String name = "";
                        if (Datas.getContacts().getData().get(i).getMark_name() != null && !Datas.getContacts().getData().get(i).getMark_name().equals("")) {
                            name = Datas.getContacts().getData().get(i).getMark_name();
                        } else {
                            name = Datas.getContacts().getData().get(i).getNick_name();
                        }
                        return new UserBean(uid, name, Datas.getContacts().getData().get(i).getAvatar());
                    }
                }
            }
            HttpParams params = new HttpParams();
            params.putHeaders("x-token", Datas.getUserInfo().getData().getToken());
            params.put("uid", Datas.getUserInfo().getData().getUid() + "");
            params.put("peer_uid", uid + "");

            //构建请求并进行
            new RxVolley.Builder()
                    .url("https://imapi.chat.example/api/v1/friend/info.json")
                    .httpMethod(RxVolley.Method.POST)
                    .contentType(RxVolley.ContentType.FORM)
                    .params(params)
                    .shouldCache(false)
                    .callback(callback)
                    .encoding("UTF-8")
                    .doTask();

        // Reached only on a cache miss, so a null return means the answer will arrive through the
        // callback.
        return null;
    }

    /**
     * A LogoutEvent triggers the forced logout on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void update(LogoutEvent event) {
        accountOutLine();
    }


    public String TAG = "MainActivity";

    /**
     * Performs the forced logout first, then clears Flutter's stored state after a one-second
     * delay.
     */
    public void accountOutLine() { //执行退出登录操作
        MainPresenter.getInstance().forceLogout(this);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                clearFlutterAppInfo();
            }
        }, 1000);

    }

    /**
     * Tries the store app's details page for this package and then a web page; if neither intent
     * resolves to an activity, nothing is opened.
     */
    private void jumpMarket() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + getPackageName()));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            intent.setData(Uri.parse("https://a.app.qq.com/o/simple.jsp?pkgname=com.lanraria.app"));
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
        }
    }

    View circle;
    View circle1;


}
