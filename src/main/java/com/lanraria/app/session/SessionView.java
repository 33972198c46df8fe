/*
 * Provides a native Android list of chat sessions that Flutter embeds as a platform view, with one
 * method channel per view instance. On creation it loads the current user's sessions from the
 * local database into a list that backs an adapter, then wires the list and notification-row
 * clicks. Dart can replace the list contents or update the notification text over the channel. A
 * tap on the notification row calls back into Dart with the user's uid, and a tap on a session
 * opens the native chat screen.
 */
package com.lanraria.app.session;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.kymjs.rxvolley.RxVolley;
import com.kymjs.rxvolley.client.HttpCallback;
import com.kymjs.rxvolley.client.HttpParams;
import com.lanraria.app.R;
import com.lanraria.app.util.PackageUtils;
import com.lanraria.app.util.RomUtil;
import com.sollebex.app.base.Datas;
import com.sollebex.app.db.DataManager;
import com.sollebex.app.db.Session;
import com.sollebex.app.db.Session_;
import com.sollebex.app.pages.chat.ChatActivity;
import com.sollebex.app.pages.friends.UserBean;
import com.sollebex.app.pages.session.SessionAdapter;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SessionView implements PlatformView, MethodChannel.MethodCallHandler {

    MethodChannel methodChannel;
    private View contentView;
    private String TAG = "SessionsView";
    private ListView listview;
    private int request_code = 88;
    /**
     * Each SessionView has its own list; the adapter holds this same reference.
     */
    public List<Session> sessions = new ArrayList<>();
    /**
     * Created in initData over the queried list; initList sets it on the ListView, so initData
     * must run first.
     */
    public SessionAdapter sessionAdapter;

    Context context;

    /**
     * The channel name ends with the platform view id, so several SessionViews can coexist without
     * their handlers colliding.
     */
    public SessionView(Context context, BinaryMessenger messenger, int id, Map<String, Object> params) {
        methodChannel = new MethodChannel(messenger,
                "com.lanraria.app/SessionView_" + id);
        methodChannel.setMethodCallHandler(this);
        this.context = context;
        contentView = LayoutInflater.from(context).inflate(R.layout.fragment_session_mini, null);
        initData();
        initList();


    }

    @Override
    public View getView() {
        return contentView;
    }


    @Override
    public void dispose() {
        // Detaching the handler stops Dart calls from reaching a view that has been torn down.
        methodChannel.setMethodCallHandler(null);
    }

    public void goToNotifyFlutter(long uid) {
        // The reply from Dart is ignored; all three callbacks are empty.
        methodChannel.invokeMethod("goToNotify",uid, new MethodChannel.Result() {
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

    private void initData() {
        // Replaces the initial empty list with the stored sessions whose belong field equals the
        // logged-in user's uid.
        sessions = DataManager.getInstance().getSessionBox().query().equal(Session_.belong,
                Datas.getUserInfo().getData().getUid()).build().find();
        Log.e(TAG, "initData: sessions " + new Gson().toJson(sessions));
        // Guards against a null query result so the adapter receives a list.
        if (sessions == null) {
            sessions = new ArrayList<>();
        }
        sessionAdapter = new SessionAdapter(sessions, context);
    }

    private void initList() {
        contentView.findViewById(R.id.rl_notify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToNotifyFlutter(Datas.getUserInfo().getData().getUid());
            }
        });
        listview = contentView.findViewById(R.id.listview);
        listview.setAdapter(sessionAdapter);
        listview.setOnItemClickListener((adapterView, view, i, l) -> {
            // A session whose message is the new-friend placeholder is marked read, redrawn and
            // written back to the database before the chat opens.
            if (sessionAdapter.getItem(i).getMsg().equals("[新好友]")) {
                sessionAdapter.getItem(i).setMsg("新好友已读");
                sessionAdapter.notifyDataSetChanged();

                DataManager.getInstance().getSessionBox().put(sessionAdapter.getItem(i));
            }
            Intent intent = new Intent(context,
                    ChatActivity.class);
            intent.putExtra("uid", sessionAdapter.getItem(i).getUid());
            // The context passed in may not be an Activity, and starting an activity from a
            // non-Activity context requires a new task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        });
    }

    /**
     * Darkens the two text views of a notification row, but only on MIUI running Android 10 or
     * later while the system dark theme is on; for a null view or any other case it does nothing.
     */
    public void setNightColorNotifyItem(View view) {
        if (view == null) {
            return;
        }
        if (!RomUtil.isMiui()){
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }
        boolean systemDarkTheme = PackageUtils.isSystemDarkTheme(context);
        if (systemDarkTheme) {
            ((TextView) view.findViewById(R.id.kefu_text)).setTextColor(Color.DKGRAY);
            ((TextView) view.findViewById(R.id.tv_content)).setTextColor(Color.DKGRAY);
        }
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        Log.e("SessionView", "收到消息");

        if ("updateSessionUI".equals(methodCall.method)) {
            Gson gson = new Gson();
            String argument = (String) methodCall.arguments;
            // The argument is expected as "type!json"; a string with no "!" throws on index 1, and
            // only the first "!" splits, so one inside the JSON stays in the payload.
            String type_update = argument.split("!", 2)[0];
            String sessions_msg = argument.split("!", 2)[1];
            Log.e(TAG, TAG + "onMethodCall收到" + type_update);
            // Only RefreshSessionAdapterType changes anything; other types are logged and still
            // answered with success. For example, "RefreshSessionAdapterType![{...}]" gives the
            // type RefreshSessionAdapterType and the payload "[{...}]".
            switch (type_update) {
                case "RefreshSessionAdapterType":
                    List<Session> sessions_temp = gson.fromJson(sessions_msg,
                            new TypeToken<List<Session>>() {
                            }.getType());
                    // Clearing and refilling the existing list, rather than assigning a new one,
                    // keeps the adapter reading the same object it was built with.
                    sessions.clear();
                    sessions.addAll(sessions_temp);
                    sessionAdapter.notifyDataSetChanged();
                    break;
            }
        } else if ("refreshNotify".equals(methodCall.method)) {
            String msg = (String) methodCall.arguments;
            // An empty string hides the notification text instead of showing a blank line.
            if(msg.isEmpty()){
                contentView.findViewById(R.id.tv_content).setVisibility(View.GONE);
            }else {
                contentView.findViewById(R.id.tv_content).setVisibility(View.VISIBLE);
                ((TextView) (contentView.findViewById(R.id.tv_content))).setText(msg);
            }

        } else {
            result.notImplemented();
            return;
        }
        result.success(null);

    }

    /**
     * Looks the peer up in the cached contacts and names them by mark name when it is non-empty,
     * otherwise by nick name. If no contact matches, it starts a friend-info request whose answer
     * goes to the callback and returns null at once.
     */
    private UserBean getUserInfo(long peerUid, HttpCallback callback) {
        if (Datas.getContacts() != null && Datas.getContacts().getData() != null) {
            for (int i = 0; i < Datas.getContacts().getData().size(); i++) {
                if (peerUid == Datas.getContacts().getData().get(i).getUid()) {
                    String name;
                    if (Datas.getContacts().getData().get(i).getMark_name() != null && !Datas.getContacts().getData().get(i).getMark_name().equals("")) {
                        name = Datas.getContacts().getData().get(i).getMark_name();
                    } else {
                        name = Datas.getContacts().getData().get(i).getNick_name();
                    }
                    return new UserBean(peerUid, name, Datas.getContacts().getData().get(i).getAvatar());
                }
            }
        }
        getFriendInfo(peerUid, callback);
        return null;
    }

    private void getFriendInfo(long peerUid, HttpCallback callback) {
        HttpParams httpParams = new HttpParams();
        // The request carries the user's token as a header and both uids as form fields, and
        // bypasses the cache.
        httpParams.putHeaders("x-token", Datas.getUserInfo().getData().getToken());
        httpParams.put("uid", "" + Datas.getUserInfo().getData().getUid());
        httpParams.put("peer_uid", "" + peerUid);
        new RxVolley.Builder()
                .url("https://imapi.chatservice.example/api/v1/friend/info.json")
                .httpMethod(RxVolley.Method.POST)
                .contentType(RxVolley.ContentType.FORM)
                        //设置请求参数
                .params(httpParams)
                .shouldCache(false)
                .callback(callback)
                .encoding("UTF-8")
                .doTask();
    }
}
