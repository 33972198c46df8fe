/*
 * Shows one friend's profile, built from a JSON extra, and routes its four buttons to other
 * screens, each of which receives the friend's uid. onCreate decodes the friend, fills in the
 * name, ID and avatar, and stores uid in a field. Both start and delFriend read that field, so it
 * must be set before any button or event can act. delFriend is an EventBus subscriber that runs on
 * the main thread.
 */
package com.sollebex.app.pages.friends;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.lanraria.app.R;
import com.sollebex.app.base.BaseActivity;
import com.sollebex.app.event.user.Event_Del_Friend;
import com.sollebex.app.models.FriendModel;
import com.sollebex.app.pages.chat.ChatActivity;
import com.sollebex.app.pages.friends.del.DelActivity;
import com.sollebex.app.pages.friends.watch.WatchInfoActivity;
import com.sollebex.app.pages.select.SelectedShareActivity;
import com.sollebex.app.util.GlideRoundTransform;
import com.sollebex.app.util.SizeUtil;
import com.sollebex.app.util.StatusBarUtil;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A friend's card from the Gson FriendModel.DataBean in the "data" extra, with chat, recommend,
 * details and delete; closes once that friend is deleted.
 */
public class UserInfoActivity extends BaseActivity {
    String TAG = "UserInfoActivity";
    long uid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        StatusBarUtil.setAndroidNativeLightStatusBar(this, true);
        findViewById(R.id.appbar).setPadding(0, SizeUtil.getStatusBarHeight(this), 0, 0);
        findViewById(R.id.back).setOnClickListener(v -> finish());

        // The "data" extra is required: Gson returns null for a missing extra, and the next line
        // would then throw.
        FriendModel.DataBean friend = new Gson().fromJson(getIntent().getStringExtra("data"), FriendModel.DataBean.class);
        // Kept in a field because the click handlers, start and delFriend read it after onCreate
        // has returned.
        uid = friend.getUid();
        TextView name = findViewById(R.id.name);
        name.setText(friend.getMark_name() == null || friend.getMark_name().equals("")
                ? friend.getNick_name() : friend.getMark_name());
        TextView tv_uid = findViewById(R.id.uid);
        tv_uid.setText("用户ID:" + uid);
        ImageView icon = findViewById(R.id.icon);
        // RESOURCE keeps only the transformed, rounded bitmap in the disk cache, while the contact
        // rows use ALL.
        RequestOptions requestOptions = new RequestOptions()
                .error(R.drawable.ava)
                .transform(new GlideRoundTransform(this, 4))
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE);
        Glide.with(this).load(friend.getAvatar()).apply(requestOptions).into(icon);

        findViewById(R.id.send_msg).setOnClickListener(v -> start(ChatActivity.class));
        // Recommend goes through SelectedShareActivity.open instead of start(), so that class
        // decides how the uid is passed on.
        findViewById(R.id.recommend).setOnClickListener(v -> SelectedShareActivity.open(this, uid));
        findViewById(R.id.watch).setOnClickListener(v -> start(WatchInfoActivity.class));
        findViewById(R.id.del).setOnClickListener(v -> start(DelActivity.class));
    }

    /**
     * Opens a screen with this friend's uid as a long "uid" extra.
     */
    private void start(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        // uid is a long, so receiving screens must read it with getLongExtra; getIntExtra would
        // return its default instead.
        intent.putExtra("uid", uid);
        startActivity(intent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void delFriend(Event_Del_Friend event) {
        // Events for any other uid are ignored, so deleting a different friend leaves this screen
        // open.
        if (event.uid == uid) {
            finish();
        }
    }
}
