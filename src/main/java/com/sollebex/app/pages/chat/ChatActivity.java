package com.sollebex.app.pages.chat;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.kymjs.rxvolley.client.HttpCallback;
import com.kymjs.rxvolley.http.VolleyError;
import com.lanraria.app.R;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.sollebex.app.base.BaseActivity;
import com.sollebex.app.base.Datas;
import com.sollebex.app.db.DataManager;
import com.sollebex.app.db.Msg;
import com.sollebex.app.db.Msg_;
import com.sollebex.app.db.Session;
import com.sollebex.app.im.FriendEvent;
import com.sollebex.app.im.MsgAckEvent;
import com.sollebex.app.im.MsgEvent;
import com.sollebex.app.im.MsgUtil;
import com.sollebex.app.im.SendMsgEvent;
import com.sollebex.app.login.TelActivity;
import com.sollebex.app.models.FriendModel;
import com.sollebex.app.util.AudioUtil;
import com.sollebex.app.util.GlideUtil;
import com.sollebex.app.util.IOUtil;
import com.sollebex.app.util.PreferenceUtil;
import com.sollebex.app.util.SizeUtil;
import com.sollebex.app.util.StatusBarUtil;
import com.sollebex.app.util.UuIdUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One chat thread with the user in the "uid" extra (a long, or an int from AddFriendActivity).
 * Messages are read from the box and redrawn every second so the read countdowns in ChatAdapter
 * move; sending goes through a sticky SendMsgEvent that MsgService sends and stores.
 */
public class ChatActivity extends BaseActivity {
    String TAG = "ChatActivity";
    private static final int REQUEST_CODE_CHOOSE = 23;
    /**
     * Player shared with the rows of ChatAdapter; made in onCreate, so it is set while a chat is
     * shown.
     */
    public static AudioUtil audioUtil;
    /**
     * Uuids of incoming messages a read receipt was already sent for, so each gets only one.
     */
    static Set<String> readSent = new HashSet<>();
    long uid;
    ListView listview;
    EditText et_msg;
    ChatAdapter adapter;
    Handler handler = new Handler(Looper.getMainLooper());
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refresh();
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        StatusBarUtil.setAndroidNativeLightStatusBar(this, true);
        findViewById(R.id.appbar).setPadding(0, SizeUtil.getStatusBarHeight(this), 0, 0);
        // SessionView and UserInfoActivity pass a long, AddFriendActivity an int.
        uid = getIntent().getLongExtra("uid", -1);
        if (uid == -1) {
            uid = getIntent().getIntExtra("uid", -1);
        }
        audioUtil = new AudioUtil();
        TextView title = findViewById(R.id.title);
        title.setText(getPeerName());
        findViewById(R.id.back).setOnClickListener(v -> finish());

        listview = findViewById(R.id.listview);
        adapter = new ChatAdapter(this, new ArrayList<>());
        listview.setAdapter(adapter);

        et_msg = findViewById(R.id.et_msg);
        findViewById(R.id.send).setOnClickListener(v -> {
            String text = et_msg.getText().toString();
            if (text.trim().length() == 0) {
                return;
            }
            Map<String, Object> content = new HashMap<>();
            content.put("text", text);
            content.put("uuid", UuIdUtil.getUuid().toString());
            send(uid, new Gson().toJson(content));
            et_msg.setText("");
            refresh();
        });
        findViewById(R.id.pick_img).setOnClickListener(v -> Matisse.from(ChatActivity.this)
                .choose(MimeType.ofImage())
                .countable(false)
                .maxSelectable(1)
                .showSingleMediaType(true)
                .imageEngine(new GlideUtil())
                .forResult(REQUEST_CODE_CHOOSE));
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.post(refreshTask);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(refreshTask);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(refreshTask);
        if (audioUtil != null && audioUtil.isPlaying()) {
            audioUtil.stopPlay();
        }
        adapter.onDestroy();
        super.onDestroy();
    }

    /**
     * Remark name, else nickname from the contacts; else the session's name; else the uid.
     */
    private String getPeerName() {
        if (Datas.getContacts() != null && Datas.getContacts().getData() != null) {
            for (FriendModel.DataBean f : Datas.getContacts().getData()) {
                if (f.getUid() == uid) {
                    return f.getMark_name() == null || f.getMark_name().equals("") ? f.getNick_name() : f.getMark_name();
                }
            }
        }
        Session session = MsgUtil.findSessionByUserId(uid);
        return session != null ? session.getName() : uid + "";
    }

    /**
     * Reloads the thread in id order and sends the receipts still owed for shown messages.
     */
    private void refresh() {
        List<Msg> msgs = DataManager.getInstance().getMsgBox().query()
                .equal(Msg_.sender, uid).or().equal(Msg_.receiver, uid)
                .order(Msg_.id)
                .build().find();
        adapter.update(msgs);
        for (Msg m : msgs) {
            // Audio is receipted only when played, through readAudio.
            int type = MsgUtil.getMsgType(m);
            if (m.getSender() == uid && type >= 0 && type != MsgEvent.MSG_AUDIO) {
                sendRead(m);
            }
        }
    }

    /**
     * Called by ChatAdapter when an audio row is tapped; an incoming audio gets its receipt.
     */
    public static void readAudio(Msg msg) {
        if (!MsgUtil.isSelf(msg)) {
            sendRead(msg);
        }
    }

    /**
     * Sends {"read":{"msgid":uuid},"uuid":new} to the sender, unless the message is already read
     * (its read time is stored under its uuid) or a receipt went out before.
     */
    private static void sendRead(Msg msg) {
        String uuid = MsgUtil.getUuId(msg);
        if (uuid.equals("") || uuid.equals("-1") || PreferenceUtil.getLong(uuid, -1L) != -1L
                || !readSent.add(uuid)) {
            return;
        }
        Map<String, Object> read = new HashMap<>();
        read.put("msgid", uuid);
        Map<String, Object> content = new HashMap<>();
        content.put("read", read);
        content.put("uuid", UuIdUtil.getUuid().toString());
        send(msg.getSender(), new Gson().toJson(content));
    }

    /**
     * Posts a peer message from the current user; MsgService sends it, stores it and makes the
     * session when none exists.
     */
    private static void send(long receiver, String content) {
        Msg msg = new Msg();
        msg.setSender(Datas.getUserInfo().getData().getUid());
        msg.setReceiver(receiver);
        msg.setMsg_type(Msg.MSG_TYPE_PEER);
        msg.setTimestamp((int) (System.currentTimeMillis() / 1000));
        msg.setContent(content);
        msg.setSecret(false);
        msg.setSend(false);
        SendMsgEvent sendMsgEvent = new SendMsgEvent();
        sendMsgEvent.setMsg(msg);
        EventBus.getDefault().postSticky(sendMsgEvent);
    }

    /**
     * The picked image is copied to a cache file, uploaded, and its URL sent as an image message.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CODE_CHOOSE || resultCode != RESULT_OK) {
            return;
        }
        List<Uri> uris = Matisse.obtainResult(data);
        if (uris == null || uris.size() == 0) {
            return;
        }
        File file = new File(getCacheDir(), "chat_img_" + System.currentTimeMillis());
        try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uris.get(0), "r")) {
            IOUtil.copy(pfd, file);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        final long peer = uid;
        ChatPresenter.getInstance().uploadImg(new HttpCallback() {
            @Override
            public void onSuccess(String t) {
                Log.e(TAG, "uploadImg onSuccess: " + t);
                try {
                    JSONObject jo = new JSONObject(t);
                    int code = jo.getInt("code");
                    if (code == 0) {
                        Map<String, Object> content = new HashMap<>();
                        content.put("image", jo.getJSONObject("data").getString("url"));
                        content.put("uuid", UuIdUtil.getUuid().toString());
                        send(peer, new Gson().toJson(content));
                        refresh();
                    } else if (code == 100) {
                        Toast.makeText(ChatActivity.this, "登录失效，请重新登录！", Toast.LENGTH_LONG).show();
                        Datas.clearData();
                        startActivity(new Intent(ChatActivity.this, TelActivity.class));
                        finish();
                    } else {
                        Toast.makeText(ChatActivity.this, "图片发送失败", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                file.delete();
            }

            @Override
            public void onFailure(VolleyError error) {
                Log.e(TAG, "uploadImg onFailure: " + error.getMessage());
                Toast.makeText(ChatActivity.this, "图片发送失败", Toast.LENGTH_LONG).show();
                file.delete();
            }
        }, file);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void update(MsgEvent event) {
        refresh();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void update(MsgAckEvent event) {
        refresh();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void update(ChatStatusEvent event) {
        refresh();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void update(FriendEvent event) {
        refresh();
    }
}
