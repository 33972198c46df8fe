/*
 * Lets the user pick contacts and send each of them a card for one friend. open stores that
 * friend's uid in a static field before starting the activity. onCreate then builds the toolbar, a
 * horizontal strip of chosen avatars, the full contact list and the send button, in that order.
 * The static update method refreshes the strip from a list of uids, and send posts one message
 * event per chosen receiver before closing the screen.
 */
package com.sollebex.app.pages.select;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fondesa.recyclerviewdivider.RecyclerViewDivider;
import com.google.gson.Gson;
import com.lanraria.app.R;
import com.sollebex.app.base.Datas;
import com.sollebex.app.db.Msg;
import com.sollebex.app.im.SendMsgEvent;
import com.sollebex.app.im.msg_model.Userinfo;
import com.sollebex.app.models.FriendModel;
import com.sollebex.app.pages.friends.FriendsAdapter1;
import com.sollebex.app.util.SizeUtil;
import com.sollebex.app.util.StatusBarUtil;
import com.sollebex.app.util.TimeUtil;
import com.sollebex.app.util.UuIdUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SelectedShareActivity extends AppCompatActivity {
    /**
     * Uid of the friend being shared; it is set only by open and read when sending, so open must
     * run before the activity starts.
     */
    static long uid;
    /**
     * Static so that update can reach the strip without an instance; initHeader gives it a new
     * list on every create and binds the adapter to that same object.
     */
    static List<FriendModel.DataBean> item_selected = new ArrayList<>();
    static SelectAdapter adapter;
    RecyclerView selected_list;
    String TAG = "SelectedShareActivity";
    ListView listview;
    List<FriendModel.DataBean> friends = new ArrayList<>();
    List<Boolean> checks = new ArrayList<>();
    FriendsAdapter1 adapter1;
    public static TextView send;

    public static void open(Context context, long uid) {
        SelectedShareActivity.uid = uid;
        context.startActivity(new Intent(context, SelectedShareActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selected_share);
        initToolBar();
        initHeader();
        initList();
        initSend();


    }

    @Override
    protected void onDestroy() {
        // The statics let go of this screen's views, unless a newer screen has set them.
        if (send == findViewById(R.id.send)) {
            send = null;
            adapter = null;
        }
        super.onDestroy();
    }


    private void initToolBar() {
        // Top padding equal to the status bar height pushes the content below the status bar.
        findViewById(R.id.container).setPadding(0, SizeUtil.getStatusBarHeight(this), 0, 0);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        StatusBarUtil.setAndroidNativeLightStatusBar(SelectedShareActivity.this, true);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initHeader() {
        // A new list on every create drops selections left by an earlier instance; update later
        // clears and refills this same object, which the adapter below holds.
        item_selected = new ArrayList<>();
        selected_list = findViewById(R.id.selected_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        selected_list.setLayoutManager(linearLayoutManager);
        int dimension = SizeUtil.dip2px(this, 6);
        // 6 dp, converted to pixels, is used as empty space between neighbouring avatars.
        RecyclerViewDivider.with(this).size(dimension).asSpace().build().addTo(selected_list);
        adapter = new SelectAdapter(R.layout.item_selected, item_selected);
        selected_list.setAdapter(adapter);

    }

    /**
     * Rebuilds the strip from uids in their given order. Each uid adds the first contact with that
     * uid, uids with no contact are skipped, and a repeated uid adds its contact twice. For
     * example, uids [5, 9] with only contact 5 present show one avatar. adapter is set only in
     * initHeader, so this needs onCreate to have run first.
     */
    public static void update(List<Long> data) {
        item_selected.clear();
        for (int i = 0; i < data.size(); i++) {
            for (int j = 0; j < Datas.getContacts().getData().size(); j++) {

                if (Datas.getContacts().getData().get(j).getUid() == data.get(i)) {
                    item_selected.add(Datas.getContacts().getData().get(j));
                    // Stop at the first contact with this uid so it is added only once per
                    // requested uid.
                    break;
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void initList() {
        listview = findViewById(R.id.listview);
        friends = Datas.getContacts().getData();
        for (int i = 0; i < friends.size(); i++) {
            checks.add(false);
        }

        adapter1 = new FriendsAdapter1(friends, SelectedShareActivity.this);
        listview.setAdapter(adapter1);
    }

    private void initSend() {
        send = findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send();
            }
        });
    }

    /**
     * If the shared uid is not among the contacts, nothing is sent but the screen still closes.
     * Each entry of adapter1.getChecks() is used as one receiver id.
     */
    private void send() {
        FriendModel.DataBean friend = getFriend(uid);
        if (friend != null) {
            for (int i = 0; i < adapter1.getChecks().size(); i++) {
                send(adapter1.getChecks().get(i), friend);
            }

        }
        finish();
    }

    /**
     * Builds one message from the current user to id with type 0; its content is the JSON of a
     * Userinfo whose friend_share holds the shared friend's avatar, nick name and uid, plus a
     * fresh uuid.
     */
    private void send(long id, FriendModel.DataBean friend) {
        SendMsgEvent sendMsgEvent = new SendMsgEvent();
        Msg msg = new Msg();
        msg.setSender(Datas.getUserInfo().getData().getUid());
        msg.setReceiver(id);
        msg.setMsg_type(Msg.MSG_TYPE_PEER);
        Userinfo userinfo = new Userinfo();
        Userinfo.User user = new Userinfo.User();
        user.setAvatar(friend.getAvatar());
        user.setNick_name(friend.getNick_name());
        // The static uid equals friend's uid here, because getFriend found friend by matching on
        // it.
        user.setUid(uid);
        userinfo.setFriend_share(user);
        userinfo.setUuid(UuIdUtil.getUuid().toString());
        msg.setContent(new Gson().toJson(userinfo));


        //获取毫秒的当前时间戳
        long time = System.currentTimeMillis();
        // Stored in whole seconds, for example 12345678 ms becomes 12345, dropping the 678 ms.
        msg.setTimestamp((int) (time / 1000));

        msg.setSecret(false);
        msg.setSend(false);


        sendMsgEvent.setMsg(msg);

        Log.e(TAG, "onEditorAction: " + time + "," + msg.getTimestamp());

        // The 1000l literal keeps the multiplication in long; 12345 gives back 12345000 ms, and
        // the logs print this beside the original time.
        long timestamp_long = msg.getTimestamp() * 1000l;

        Log.e(TAG, "onEditorAction: " + time + "," + timestamp_long);

        Log.e(TAG, "onEditorAction: 消息发送时间" + TimeUtil.getDataToString(timestamp_long));


        Log.e(TAG, "onEditorAction: 消息发送时间" + TimeUtil.getDataToString(time));

        // postSticky delivers the event to current subscribers and also keeps it as the latest
        // sticky SendMsgEvent for subscribers that register later.
        EventBus.getDefault().postSticky(sendMsgEvent);
    }

    /**
     * Linear search over the contacts; returns the first match or null when none has this uid.
     */
    private FriendModel.DataBean getFriend(long uid) {
        for (int i = 0; i < Datas.getContacts().getData().size(); i++) {
            if (Datas.getContacts().getData().get(i).getUid() == uid) {
                return Datas.getContacts().getData().get(i);
            }
        }
        return null;
    }

}
