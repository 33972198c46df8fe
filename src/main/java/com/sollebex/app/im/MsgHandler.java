/*
 * Singleton that turns traffic from the com.beetle.im client into stored Msg records, preferences
 * and sticky EventBus events, and stores that client's sync keys. initHandler must run first,
 * because the Context it stores is later used for notifications, toasts and the foreground check.
 * handle and handlerAck only pass on transport-level peer messages. handlePeerMsg runs inside
 * ThreadUtil.startThread. It drops duplicates, saves new content messages and posts MsgEvent, and
 * it turns read receipts into ChatStatusEvent. handlePeerAck marks stored messages as sent.
 * handleSystemHandler acts on JSON system commands such as forced logout, friend requests and
 * acceptances, and non-friend notices.
 */
package com.sollebex.app.im;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.beetle.im.CustomerMessageHandler;
import com.beetle.im.GroupMessageHandler;
import com.beetle.im.PeerMessageHandler;
import com.beetle.im.SyncKeyHandler;
import com.google.gson.Gson;
import com.lanraria.app.model.PositionModel;
import com.sollebex.app.base.Datas;
import com.sollebex.app.db.DataManager;
import com.sollebex.app.db.Msg;
import com.sollebex.app.db.Msg_;
import com.sollebex.app.event.LogoutEvent;
import com.sollebex.app.event.sys.Event_new_friend;
import com.sollebex.app.event.user.Event_Agree_Friend;
import com.sollebex.app.pages.chat.ChatStatusEvent;
import com.sollebex.app.util.NotificationUtil;
import com.sollebex.app.util.PreferenceUtil;
import com.sollebex.app.util.ThreadUtil;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgHandler implements SyncKeyHandler {


    private Context context;
    private PeerMessageHandler peerHandler;
    private GroupMessageHandler groupHandler;
    private CustomerMessageHandler customHandler;
    private SystemMsgHandler systemHandler;


    /**
     * Created eagerly and reached through getInstance only, since the constructor is private;
     * every field stays null until initHandler is called.
     */
    private static final MsgHandler ourInstance = new MsgHandler();

    public static MsgHandler getInstance() {
        return ourInstance;
    }

    private MsgHandler() {
    }

    private String TAG = "MsgHandler";

    /**
     * Call this before any message handling: isOnForeground calls context.getSystemService, so a
     * null context would fail there.
     */
    public void initHandler(Context context) {
        this.context = context;
        peerHandler = MyPeerHandler.getInstance();
        groupHandler = MyGroupHandler.getInstance();
        customHandler = MyCustomerHandler.getInstance();
        systemHandler = SystemMsgHandler.getInstance();
    }

    /**
     * Only MSG_TYPE_PEER at the transport level is routed, and the real content type is decided
     * later from the content.
     */
    public void handle(Msg msg) {
        if (msg.getMsg_type() == Msg.MSG_TYPE_PEER) {
            handlePeerMsg(msg);
        }
    }

    /**
     * Uses the same peer-only routing as handle, but logs the whole message as JSON first.
     */
    public void handlerAck(Msg msg) {
        Log.e(TAG, "handlerAck: " + new Gson().toJson(msg));
        if (msg.getMsg_type() == Msg.MSG_TYPE_PEER) {
            handlePeerAck(msg);
        }
    }

    /**
     * Everything in this method runs in the work passed to ThreadUtil.startThread, so handle
     * returns before the message is stored or any event is posted.
     */
    private void handlePeerMsg(Msg msg) {
        ThreadUtil.startThread(() -> {
            Log.e(TAG, "handlePeerMsg: peer " + new Gson().toJson(msg));
            String uuId = MsgUtil.getUuId(msg);
            Log.e(TAG, "handlePeerMsg: peer uuuid" + uuId);
            // The duplicate check is a substring match of the uuid against stored content. Any hit
            // means nothing is saved, notified or posted for this message.
            Msg existMsg = DataManager.getInstance().getMsgBox().query()
                    .contains(Msg_.content, uuId).build().findFirst();
            if (existMsg == null) {
                // Only these five content types are stored and announced. MSG_READ is handled
                // separately below, and any other type is dropped.
                if (MsgUtil.getMsgType(msg) == MsgEvent.MSG_TEXT ||
                        MsgUtil.getMsgType(msg) == MsgEvent.MSG_AUDIO ||
                        MsgUtil.getMsgType(msg) == MsgEvent.MSG_USER ||
                        MsgUtil.getMsgType(msg) == MsgEvent.MSG_IMG ||
                        MsgUtil.getMsgType(msg) == MsgEvent.MSG_MAP) {

                    // A notification is sent only when the app process is not in the foreground
                    // and the per-user switch is not off. The switch defaults to true, so for uid
                    // 42 it reads key "notify_msg42".
                    if (!isOnForeground(context)) {
                        if (PreferenceUtil.getBoolean("notify_msg" + Datas.getUserInfo().getData().getUid(), true)) {
                            // The notification payload is the JSON form of a PositionModel whose
                            // position is "3".
                            PositionModel model = new PositionModel();
                            model.setPosition("3");
                            Gson gson = new Gson();

                            NotificationUtil.sendSimpleNotification(context, "新消息提醒", "您收到一条新的消息", "CUSTOM_NOTIFY_FRIEND_MESSAGE", gson.toJson(model));
                        }
                    }

                    MsgEvent event = new MsgEvent();
                    event.msg_type = MsgUtil.getMsgType(msg);
                    event.msg = msg;
                    event.tag = TAG;
                    // isSend is true only when the logged-in user's uid is the message sender.
                    if (msg.getSender() == Datas.getUserInfo().getData().getUid()) {
                        event.isSend = true;
                    } else {
                        event.isSend = false;
                    }
                    // The message is saved before the event is posted. postSticky keeps this
                    // latest MsgEvent so that subscribers registering later still receive it.
                    MsgUtil.saveMsg(msg);
                    EventBus.getDefault().postSticky(event);
                }
            }

            // This check runs even when the duplicate test above found a stored message. The
            // content must hold {"read":{"msgid":...}}, and the receipt time is stored under the
            // msgid itself as the preference key.
            if (MsgUtil.getMsgType(msg) == MsgEvent.MSG_READ) {
                Log.e(TAG, "handlePeerMsg: Read Msg !");
                try {
                    JSONObject jsonObject = new JSONObject(msg.content);
                    JSONObject read = jsonObject.getJSONObject("read");
                    String msgid = read.getString("msgid");
                    Log.e(TAG, "handlePeerMsg: read uuid " + msgid);

                    PreferenceUtil.commitLong(msgid, System.currentTimeMillis());
                    ChatStatusEvent statusEvent = new ChatStatusEvent();
                    // userId is the other party in the chat. If the logged-in uid is 10, then
                    // sender 10 and receiver 20 give userId 20 with status 4, while sender 20
                    // gives userId 20 with status 7.
                    long userId = msg.sender;
                    if (userId == Datas.getUserInfo().getData().getUid()) userId = msg.receiver;
                    Log.e(TAG, "handlePeerMsg: ChatStatusEvent userId " + userId);
                    statusEvent.setUserId(userId);
                    if (msg.sender == Datas.getUserInfo().getData().getUid()) {
                        statusEvent.setStatus(4);
                    } else {
                        statusEvent.setStatus(7);
                    }

                    statusEvent.setMsgUid(msgid);
                    EventBus.getDefault().postSticky(statusEvent);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        });

    }


    /**
     * Unlike handlePeerMsg this runs on the caller's thread.
     */
    private void handlePeerAck(Msg msg) {
        int msgType = MsgUtil.getMsgType(msg);
        if (msgType == MsgEvent.MSG_AUDIO || msgType == MsgEvent.MSG_TEXT ||
                msgType == MsgEvent.MSG_USER || msgType == MsgEvent.MSG_IMG || msgType == MsgEvent.MSG_MAP) {

            if (msgType == MsgEvent.MSG_AUDIO) {
                Log.e(TAG, "handlePeerAck: " + new Gson().toJson(msg));
            }
            String uuId = MsgUtil.getUuId(msg);
            // The stored message is found by the same uuid substring match used in handlePeerMsg.
            Msg sendout = DataManager.getInstance().getMsgBox().query()
                    .contains(Msg_.content, uuId).build().findFirst();
            if (sendout != null) {
                sendout.setSend(true);
                Log.e(TAG, "handlePeerAck: " + new Gson().toJson(sendout));
                DataManager.getInstance().getMsgBox().put(sendout);
            } else {
                // If no stored message matches, the ack itself is stored with sender and receiver
                // swapped. For example, sender 20 and receiver 10 are saved as sender 10 and
                // receiver 20.
                long sender = msg.receiver;
                msg.receiver = msg.sender;
                msg.sender = sender;
                DataManager.getInstance().getMsgBox().put(msg);
            }
            // MsgAckEvent is posted on both branches, whether an existing message was updated or
            // the ack was stored.
            EventBus.getDefault().postSticky(new MsgAckEvent(uuId));
        }
        // A read ack only records the current time under the msgid key; no event is posted.
        if (msgType == MsgEvent.MSG_READ) {
            try {
                JSONObject jsonObject = new JSONObject(msg.content);
                JSONObject read = jsonObject.getJSONObject("read");
                String msgid = read.getString("msgid");
                Log.e(TAG, "handlePeerAck: msgid " + msgid);
                PreferenceUtil.commitLong(msgid, System.currentTimeMillis());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Expects {"cmd":...,"data":{...}}; a missing cmd or data throws, and the whole message is
     * then ignored. Each command has its own independent if, and unknown commands do nothing.
     */
    public void handleSystemHandler(String s) {
        Log.e(TAG, "handleSystemHandler: System msg" + s);
        try {
            JSONObject jsonObject = new JSONObject(s);
            String cmd = jsonObject.getString("cmd");
            JSONObject data = jsonObject.getJSONObject("data");
            if (cmd.equals("down")) {
                Log.e(TAG, "handleSystemHandler: 单点登录消息");
                String token = data.getString("token");
                String content = data.getString("content");
                Log.e(TAG, "handleSystemHandler: token " + token);
                // The logout event is posted only when the token matches the current session
                // token; a notice for any other token is ignored.
                if (token.equals(Datas.getUserInfo().getData().getToken())) {
                    Toast.makeText(context, content, Toast.LENGTH_LONG).show();
                    EventBus.getDefault().postSticky(new LogoutEvent());
                }
            }
            if (cmd.equals("add")) {
                // The notification depends on the "notify_friend"+uid switch, which defaults to
                // true. The stored id and the event below do not depend on it, but a missing uid
                // throws after the notification has already been sent.
                if (PreferenceUtil.getBoolean("notify_friend" + Datas.getUserInfo().getData().getUid(), true)) {
                    String nickname = data.optString("nickname");
                    NotificationUtil.sendSimpleNotification(context, "新好友提醒", nickname + "请求添加您为好友", "CUSTOM_NOTIFY_NEW_FRIEND", "");
                }
                PreferenceUtil.commitLong("new_friend_id", data.getLong("uid"));
                EventBus.getDefault().postSticky(new Event_new_friend(true));
            }

            if (cmd.equals("agree")) {
                if (PreferenceUtil.getBoolean("notify_friend" + Datas.getUserInfo().getData().getUid(), true)) {
                    String nickname = data.optString("nickname");
                    NotificationUtil.sendSimpleNotification(context, "对方同意好友申请", nickname + "已同意您的好友申请，赶快聊起来吧！", "CUSTOM_NOTIFY_NEW_FRIEND_AGREE", "");
                }
                // The accepting user's uid comes from data; if it is missing a JSONException is
                // thrown and no event is posted.
                Event_Agree_Friend event_agree_friend = new Event_Agree_Friend(TAG, data.getLong("uid"));
                EventBus.getDefault().postSticky(event_agree_friend);
            }
            // The stored message is retyped to MSG_TYPE_STRANGER, and the event is sent only when
            // that message exists locally.
            if (cmd.equals("not_friend")) {
                Log.e(TAG, "handleSystemHandler: 不是好友关系！" + s);
                // If uid, msg_id or status is missing, a JSONException is thrown before any stored
                // message changes.
                long uid = data.getLong("uid");
                String msgid = data.getString("msg_id");
                int status = data.getInt("status");
                // The message is matched by its msg_id as a substring of stored content, as for
                // peer messages.
                Msg existMsg = DataManager.getInstance().getMsgBox().query()
                        .contains(Msg_.content, msgid).build().findFirst();
                if (existMsg != null) {
                    existMsg.setMsg_type(Msg.MSG_TYPE_STRANGER);
                    Log.e(TAG, "handlePeerAck: " + new Gson().toJson(existMsg));
                    DataManager.getInstance().getMsgBox().put(existMsg);
                    FriendEvent event = new FriendEvent(TAG, uid, msgid, status);
                    EventBus.getDefault().postSticky(event);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public PeerMessageHandler getPeerHandler() {
        return peerHandler;
    }

    public GroupMessageHandler getGroupHandler() {
        return groupHandler;
    }

    public CustomerMessageHandler getCustomHandler() {
        return customHandler;
    }

    public SystemMsgHandler getSystemHandler() {
        return systemHandler;
    }

    /**
     * Returns 0 when no key has been stored yet.
     */
    public long loadSyncKey() {
        return PreferenceUtil.getLong("syncKey", 0L);
    }

    @Override
    public boolean saveSyncKey(long l) {
        PreferenceUtil.commitLong("syncKey", l);
        return true;
    }

    @Override
    public boolean saveGroupSyncKey(long groupId, long l1) {
        // Only one group is remembered: a call for another group overwrites both the stored key
        // and the stored groupId.
        PreferenceUtil.commitLong("groupSyncKsy", l1);
        PreferenceUtil.commitLong("groupId", groupId);
        return true;
    }



    /**
     * Returns true only if a running process named after this app's package has
     * IMPORTANCE_FOREGROUND. A null process list counts as background, so a notification is then
     * sent.
     */
    private boolean isOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }
}
