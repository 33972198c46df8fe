/*
 * Shows the friend list natively inside a Flutter screen as a platform view. The constructor
 * inflates the layout and builds the list header and footer, reads the token, uid, avatar and
 * nickname from the creation parameters, and then starts initData. initData's HTTP callback fills
 * the friends list, the global Datas.contacts and the adapter. Dart calls on the per-view
 * MethodChannel search, refresh or apply friend events, and each event edits friends and
 * Datas.contacts together. Taps and badge changes go back to Dart through invokeMethod on the same
 * channel, and those replies are ignored.
 */
package com.lanraria.app.GoodFriends;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.kymjs.rxvolley.RxVolley;
import com.kymjs.rxvolley.client.HttpCallback;
import com.kymjs.rxvolley.client.HttpParams;
import com.kymjs.rxvolley.http.VolleyError;
import com.lanraria.app.R;
import com.lanraria.app.util.PackageUtils;
import com.lanraria.app.util.RomUtil;
import com.sollebex.app.base.Datas;
import com.sollebex.app.event.sys.Event_new_friend;
import com.sollebex.app.event.user.Event_Agree_Friend;
import com.sollebex.app.event.user.Event_Del_Friend;
import com.sollebex.app.event.user.Event_Update_Backname;
import com.sollebex.app.models.FriendModel;
import com.sollebex.app.pages.friends.AddFriendActivity;
import com.sollebex.app.pages.friends.FriendPresenter;
import com.sollebex.app.pages.friends.FriendsAdapter;
import com.sollebex.app.pages.friends.new_friend.ApplyListActivity;
import com.sollebex.app.pages.web.KefuWebActivity;
import com.sollebex.app.util.GlideRoundTransform;
import com.sollebex.app.util.PreferenceUtil;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactView implements PlatformView, MethodChannel.MethodCallHandler, FriendsAdapter.TabWishIconListener, FriendsAdapter.TabItemListener {

    private static String TAG = "ContactView";

    private View contentView;

    ListView listview;
    FriendsAdapter adapter;

    public ImageView red_circle;

    EditText et_search;
    ImageView tv_addFriends;
    TextView footer;
    List<FriendModel.DataBean> friends = new ArrayList<>();
    String im_token = "";
    MethodChannel methodChannel;
    Context context;
    int uid;

    String _avatar;
    String _userName;

    public ContactView(Context context, BinaryMessenger binaryMessenger, int id, Map<String, Object> createParams) {
        // The channel name carries the view id, so each ContactView instance gets its own channel.
        // The channel must exist before initView runs, because initView already invokes
        // updateFriendTabIcon.
        methodChannel = new MethodChannel(binaryMessenger, "com.lanraria.app/ContactView_" + id);
        methodChannel.setMethodCallHandler(this);
        this.context = context;
        contentView = LayoutInflater.from(this.context).inflate(R.layout.fragment_friends_mini, null);
        initView(LayoutInflater.from(context));

        //如果args有数据就进行获取赋值
        if (createParams != null && !createParams.isEmpty()) {
            if (createParams.containsKey("im_token_key")) {
                im_token = (String) createParams.get("im_token_key");
            }
            if (createParams.containsKey("uid_key")) {
                // Unboxing the Object to int needs an Integer here; a Long or any other type
                // throws ClassCastException.
                uid = (int) createParams.get("uid_key");
            }
            if (createParams.containsKey("avatar_key")) {
                _avatar = (String) createParams.get("avatar_key");
            }
            if (createParams.containsKey("nick_name_key")) {
                _userName = (String) createParams.get("nick_name_key");
            }
            // The load only starts when parameters were given. Without them adapter stays null, so
            // searchFriends and refreshFriendsList return early.
            initData(im_token, uid);
        }
    }

    @Override
    public View getView() {
        return contentView;
    }

    @Override
    public void dispose() {
        // Only the Dart-to-native handler is detached here.
        methodChannel.setMethodCallHandler(null);
    }


    public void goToWebNative() {

        // The avatar and nickname are URL-encoded, so values containing '&' or spaces keep the
        // query string intact.
        String rootUrl = "https://support.messenger.example/api/mobileweb/home?channel_id=YOUR_CHANNEL_ID&channel_key=YOUR_CHANNEL_KEY&wechatapp_id=YOUR_WECHATAPP_ID&key=YOUR_KEY";
        // The openid is always added, even when uid was never set and keeps its default of 0.
        // Empty avatar and nickname values are left out. For example, uid 42, no avatar and
        // nickname "A B" give "&openid=42&nickName=A%20B".
        String openid = "&openid=" + uid;
        String avatar_url = "";
        String user_name = "";
        String ret_url = "";

        if (_avatar != null && _avatar.length() > 0) {
            avatar_url = "&avatarUrl=" + Uri.encode(_avatar);
        }
        if (_userName != null && _userName.length() > 0) {
            user_name = "&nickName=" + Uri.encode(_userName);
        }

        ret_url = rootUrl + openid + avatar_url + user_name;

        Intent intent = new Intent();
        intent.putExtra("URL", ret_url);
        intent.setClass(context, KefuWebActivity.class);
        // The context may not be an Activity, and Android needs FLAG_ACTIVITY_NEW_TASK to start an
        // activity from a non-Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void goToKefuFlutter(){

        // The argument is a fixed string literal, not a map, and the Dart reply is ignored.
        methodChannel.invokeMethod("goToKefu", "{'arg1':'来自Native'}", new MethodChannel.Result() {
            @Override
            public void success(Object result) {

            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {

            }

            @Override
            public void notImplemented() {

            }
        });
    }

    public void checkWishListIsOpen(int _uid, String friendName){

        // Dart receives a map with the keys "uid" and "friendName". Nothing happens on the native
        // side after the call.
        Map<String, Object> args = new HashMap<>();
        args.put("uid",_uid);
        args.put("friendName",friendName);

        methodChannel.invokeMethod("checkWishListIsOpen", args, new MethodChannel.Result() {
            @Override
            public void success(Object result) {

            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {

            }

            @Override
            public void notImplemented() {

            }
        });
    }

    //跳转到他人个人页面
    public void jumpPersonalPage(int _uid){

        // Reached from tapItem when the adapter reports a tap on a friend row.
        Map<String, Object> args = new HashMap<>();
        args.put("uid",_uid);

        methodChannel.invokeMethod("jumpFriendPersonalInfoPage", args, new MethodChannel.Result() {
            @Override
            public void success(Object result) {

            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {

            }

            @Override
            public void notImplemented() {

            }
        });
    }

    //更新好友tab角标 0隐藏 1显示
    public void updateFriendTabIconFlutter(int isOpen){
        Log.e(TAG, isOpen + "-----------updateFriendTabIcon----------------");
        // The int goes to Dart as it is, so Dart must read 0 or 1 and not a bool.
        methodChannel.invokeMethod("updateFriendTabIcon", isOpen,new MethodChannel.Result() {
            @Override
            public void success(Object result) {

            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {

            }

            @Override
            public void notImplemented() {

            }
        });
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        // Every handled method replies success(null) after it runs. An unknown method replies
        // notImplemented and returns early, so the result is answered only once.
        if (methodCall.method.equals("searchFriends")){

            String query = (String) methodCall.arguments;
            searchFriends(query);

        }else if (methodCall.method.equals("addFriends")){

            jumpToAddFriend();

        }else if (methodCall.method.equals("refreshFriendsList")){

            refreshFriendsList();

        }else if (methodCall.method.equals("updateContactUI")){
            Gson gson = new Gson();
            String argument = (String) methodCall.arguments;
            // The argument must hold "name!json"; without a "!" the index 1 lookup throws, and only
            // the first "!" splits, so one inside the JSON stays in the model text.
            String evtName = argument.split("!", 2)[0];
            // For example, "Event_Del_Friend!{\"uid\":5}" gives evtName "Event_Del_Friend" and
            // modelStr "{\"uid\":5}".
            String modelStr = argument.split("!", 2)[1];

            Log.e(TAG, TAG + "onMethodCall收到" + evtName);

            // Unknown event names keep type -1 and fall through both switches, so the call does
            // nothing.
            int type = -1;
            switch (evtName) {
                case "RequestFriendListEventType":
                    type = 0;
                    break;
                case "Event_Update_Backname":
                    type = 1;
                    break;
                case "Event_Del_Friend":
                    type = 2;
                    break;
                case "Event_new_friendType":
                    type = 3;
                    break;
                case "Event_Agree_Friend":
                    type = 4;
                    break;
            }
            switch (type) {
                case 0:
                    // The list is emptied before the reload. If the reload then returns an empty
                    // data array or an error code, friends stays empty.
                    if (adapter != null) adapter.clearData();
                    friends.clear();
                    initData(im_token, uid);
                    break;
                case 1:
                    updateMarkname(gson.fromJson(modelStr, Event_Update_Backname.class));
                    break;
                case 2:
                    delFriend(gson.fromJson(modelStr, Event_Del_Friend.class));
                    break;
                case 3:
                    newFriend(gson.fromJson(modelStr, Event_new_friend.class));
                    break;
                case 4:
                    update(gson.fromJson(modelStr, Event_Agree_Friend.class));
                    break;
            }


        } else {
            result.notImplemented();
            return;
        }
        result.success(null);
    }

    /**
     * Runs from the constructor before the creation parameters are read. The click handlers
     * therefore read im_token and uid from the fields when clicked, not when they are set up.
     */
    private void initView(LayoutInflater inflater) {

        listview = contentView.findViewById(R.id.listview);

        et_search = contentView.findViewById(R.id.et_search);

        tv_addFriends = contentView.findViewById(R.id.tv_addFriend);

        View view = inflater.inflate(R.layout.friend_footer, null);
        footer = view.findViewById(R.id.footer);
        footer.setGravity(Gravity.CENTER);
        footer.setOnClickListener(null);
        // The footer and header are added here, before initData calls setAdapter, and the footer
        // text later shows the contact count.
        listview.addFooterView(view);



        View view_wish = inflater.inflate(R.layout.new_friend_item, null);
        red_circle = view_wish.findViewById(R.id.red_circle);
        ImageView wish_icon = view_wish.findViewById(R.id.header_icon);
        RequestOptions options =
                new RequestOptions()
                        .error(R.drawable.logo)
                        .transform(new GlideRoundTransform(context, 4))
                        .diskCacheStrategy(DiskCacheStrategy.ALL);
        Glide.with(context).load(
                R.drawable.new_friend
        ).apply(
                options
        ).into(
                wish_icon
        );


        //初始化红点显示状态
        long friend_id = PreferenceUtil.getLong("new_friend_id", -1);
        // A stored "new_friend_id" of -1, which is also the default when nothing is stored, means
        // no pending friend request. Any other value shows the red dot and the tab badge.
        if (friend_id == -1) {
            //不需要显示红点
            red_circle.setVisibility(View.GONE);
            updateFriendTabIconFlutter(0);
        } else {
            red_circle.setVisibility(View.VISIBLE);
            updateFriendTabIconFlutter(1);
        }
        // The apply list gets im_token and uid under the same keys this view reads from its
        // creation parameters.
        view_wish.findViewById(R.id.ll_new_friend).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("im_token_key", im_token);
                intent.putExtra("uid_key", uid);
                intent.setClass(context, ApplyListActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });

        view_wish.findViewById(R.id.ll_kefu).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                goToWebNative();

            }
        });

        listview.addHeaderView(view_wish);


        contentView.findViewById(R.id.add_friends).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(context, AddFriendActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);

            }
        });

        tv_addFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(context, AddFriendActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });

        //搜索
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void setHeaderNightColor(View v) {
        if (v == null) return;
        // The dark gray text is applied only on MIUI, Android 10 or later, with the system dark
        // theme on. v must contain msg_text and kefu_text views.
        if (RomUtil.isMiui() &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                PackageUtils.isSystemDarkTheme(context)) {
            ((TextView) v.findViewById(R.id.msg_text)).setTextColor(Color.DKGRAY);
            ((TextView) v.findViewById(R.id.kefu_text)).setTextColor(Color.DKGRAY);
        }
    }

    /*
     * 根据关键词搜索联系人
     */
    void searchFriends(String query){
        if (adapter == null) return;
        // An empty query returns without restoring the full list. Dart must call
        // refreshFriendsList to show all contacts again.
        if (query.length() == 0) {
            return;
        }
        List<FriendModel.DataBean> list = new ArrayList<>();
        for (int i = 0; i < friends.size(); i++) {

            // The match is a case-sensitive substring test on either the remark name or the
            // nickname, and a null name is skipped. Only the adapter is filtered; friends keeps
            // the full list.
            if ((friends.get(i).getMark_name() != null && friends.get(i).getMark_name().contains(query))
                    || (friends.get(i).getNick_name() != null && friends.get(i).getNick_name().contains(query))) {
                list.add(friends.get(i));
            }

        }
        // For example, three matches set the footer to "3位联系人".
        footer.setText(list.size() + "位联系人");
        adapter.clearData();
        adapter.update(list);
        adapter.notifyDataSetChanged();
    }

    /*
    * 刷新联系人列表
    * */
    void refreshFriendsList(){
        if (adapter == null) return;
        // This rebuilds the adapter from the full friends list and undoes any search filter.
        footer.setText(friends.size() + "位联系人");
        adapter.clearData();
        adapter.update(friends);
        adapter.notifyDataSetChanged();
    }

    /*
     * 跳转加好友页面
     */
    void jumpToAddFriend(){
        Intent intent = new Intent();
        intent.setClass(context, AddFriendActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }






    /**
     * The result arrives asynchronously through the callback. Code 0 fills the list, code 2 shows
     * an empty list with a no-friends footer, code 100 shows a re-login toast, and any other code
     * changes nothing.
     */
    private void initData(String token, int uid) {
        HttpCallback callback = new HttpCallback() {
            @Override
            public void onSuccess(String t) {
                Log.i(TAG, "onSuccess: " + t);
                try {
                    JSONObject object = new JSONObject(t);
                    int code = object.getInt("code");
                    if (code == 0) {
                        JSONArray array = object.getJSONArray("data");
                        // An empty data array leaves adapter unset and the previous list
                        // untouched.
                        if (array.length() == 0) {
                            Log.e(TAG, " 联系人列表为空 ！ ");
                        } else {
                            // The raw response is stored under "contacts" and also parsed into the
                            // global Datas.contacts. Later edits to friends are mirrored into
                            // Datas.contacts.
                            PreferenceUtil.commitString("contacts", t);
                            Gson gson = new Gson();
                            Datas.contacts = gson.fromJson(t, FriendModel.class);
                            // friends becomes a new list copied from Datas.contacts. The two lists
                            // share their entry objects, so each edit handler updates both lists.
                            List<FriendModel.DataBean> list = new ArrayList<>(Datas.getContacts().getData());
                            adapter = new FriendsAdapter(friends, context);
                            adapter.setTabWishIconListener(ContactView.this);
                            adapter.setTabItemListener(ContactView.this);
                            friends = list;
                            adapter.update(list);
                            listview.setAdapter(adapter);
                            if (adapter != null) {
                            } else {
                                Log.e(TAG, "onSuccess: 测试 adapter is null !");
                            }
                            Log.e(TAG, "onSuccess:好友列表 " + new Gson().toJson(friends));
                            footer.setText(friends.size() + "位联系人");
                        }
                    } else {
                        if (code == 100){
                            Toast.makeText(context, "登录失效，请重新登录！", Toast.LENGTH_LONG).show();

                        }
                        if (code == 2) {
                            Log.e(TAG, "onSuccess: 没有好友");
                            adapter = new FriendsAdapter(friends, context);
                            adapter.setTabWishIconListener(ContactView.this);
                            adapter.setTabItemListener(ContactView.this);
                            listview.setAdapter(adapter);
                            if (adapter != null) {
                            } else {
                                Log.e(TAG, "onSuccess: 测试 adapter is null !");
                            }
                            Log.e(TAG, "onSuccess:好友列表 " + new Gson().toJson(friends));
                            footer.setText("您还没有好友哦！");
                        }
                    }
                } catch (JSONException e) {
                    // A malformed response or a missing "code" field is only printed, and the view
                    // stays as it was.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(VolleyError error) {
                Log.i(TAG, "onFailure: " + error.getMessage());
                Log.i(TAG, "onFailure: " + error.getLocalizedMessage());
            }
        };
        // The request itself is built by FriendPresenter; only the token and uid are passed on.
        FriendPresenter.getInstance().getFriendsParam(callback, token, uid);
    }


    @Subscribe
    public void updateMarkname(Event_Update_Backname event) {

        // Every entry with the uid is renamed, so duplicates stay in step.
        for (int pos = 0; pos < friends.size(); pos++) {
            if (friends.get(pos).getUid() == event.uid) {
                friends.get(pos).setMark_name(event.backname);

            }
        }
        // Datas.contacts is checked for null on every pass, so this loop is skipped before any
        // list has loaded.
        for (int i = 0; Datas.contacts != null && Datas.contacts.getData() != null && i < Datas.contacts.getData().size(); i++) {
            if (Datas.contacts.getData().get(i).getUid() == event.uid) {
                Datas.contacts.getData().get(i).setMark_name(event.backname);
            }
        }
        // The adapter gets the event itself and applies the rename to its own rows.
        if (adapter != null) adapter.update(event);
    }


    @Subscribe
    public void delFriend(Event_Del_Friend event) {
        // Entries matching the uid are removed both from this view's list and from the global
        // contacts, so a later refresh does not bring them back.
        for (int pos = 0; pos < friends.size(); pos++) {
            if (friends.get(pos).getUid() == event.uid) {
                friends.remove(pos);
            }
        }
        if (Datas.contacts != null && Datas.contacts.getData() != null){
            for (int i = 0; i < Datas.contacts.getData().size(); i++) {
                if (Datas.contacts.getData().get(i).getUid() == event.uid) {
                    Datas.contacts.getData().remove(i);
                }
            }
        }
        // adapter is only set once a friend list has loaded or a friend was added.
        if (adapter != null) adapter.del(event.uid);

        //删除好友，更新联系人数
        footer.setText(friends.size() + "位联系人");
    }

    //监听新朋友
    @Subscribe
    public void newFriend(Event_new_friend event_new_friend) {

        // The red dot and the Flutter tab badge always change together, as in the start-up check
        // in initView.
        if (event_new_friend.isnew) {
            red_circle.setVisibility(View.VISIBLE);
            updateFriendTabIconFlutter(1);
        } else {
            red_circle.setVisibility(View.GONE);
            updateFriendTabIconFlutter(0);
        }
    }

    //同意添加好友
    @Subscribe
    public void update(Event_Agree_Friend event) {
        // A friend already in the list stops the method here, so no request is sent for a
        // duplicate.
        boolean isSave = false;
        for (int i = 0; i < friends.size(); i++) {
            if (friends.get(i).getUid() == event.userId) {
                isSave = true;
                return;
            }
        }

        if (isSave) {
            return;
        } else {
            HttpCallback callback = new HttpCallback() {
                @Override
                public void onSuccess(String t) {
                    Log.e(TAG, "Event_Agree_Friend: " + t);
                    try {
                        JSONObject object = new JSONObject(t);
                        int code = object.getInt("code");
                        if (code == 0) {
                            // Any missing field makes getLong, getString or getInt throw
                            // JSONException, and the friend is then not added.
                            JSONObject dataJson = object.getJSONObject("data");
                            FriendModel.DataBean data = new FriendModel.DataBean();
                            // The new entry always gets appid 1. Only uid, nickname, avatar, sex
                            // and sign are copied from the response.
                            data.setAppid(1);
                            data.setUid(dataJson.getLong("uid"));
                            data.setNick_name(dataJson.getString("nick_name"));
                            data.setAvatar(dataJson.getString("avatar"));
                            data.setSex(dataJson.getInt("sex"));
                            data.setSign(dataJson.getString("sign"));
                            if (friends !=null){
                                friends.add(data);
                            }
                            if (Datas.contacts != null && Datas.contacts.getData() != null){
                                Datas.contacts.getData().add(data);
                            }

                            // The first friend added to a list that never loaded creates the
                            // adapter here. Otherwise the new row is passed to the existing
                            // adapter.
                            if (adapter == null) {
                                adapter = new FriendsAdapter(friends, context);
                                adapter.setTabWishIconListener(ContactView.this);
                                adapter.setTabItemListener(ContactView.this);
                                listview.setAdapter(adapter);
                            } else {
                                adapter.update(data);
                            }
                            footer.setText(friends.size() + "位联系人");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int errorNo, String strMsg) {
                    // A failed request is only logged, so the new friend appears after the next
                    // full reload.
                    Log.e(TAG, "Event_Agree_Friend: " + errorNo + "," + strMsg);
                }
            };
            HttpParams params = new HttpParams();
            // Datas.getUserInfo() must already hold the logged-in user. The request sends that
            // user's token as the "x-token" header and both uids as form fields.
            params.putHeaders("x-token", Datas.getUserInfo().getData().getToken());
            params.put("uid", Datas.getUserInfo().getData().getUid() + "");
            params.put("peer_uid", event.userId + "");
            new RxVolley.Builder()
                    .url("https://imapi.messenger.example/api/v1/friend/info.json")
                    .httpMethod(RxVolley.Method.POST)
                    .contentType(RxVolley.ContentType.FORM)
                    .params(params)
                    .shouldCache(false)
                    .callback(callback)
                    .encoding("UTF-8")
                    .doTask();
        }
    }

    /**
     * This adapter callback forwards the tapped friend's uid and name to Dart.
     */
    @Override
    public void tapWishIcon(int uid, String friendName) {
        checkWishListIsOpen(uid, friendName);
    }

    /**
     * This adapter callback forwards the tapped row's uid to Dart, which opens that friend's page.
     */
    @Override
    public void tapItem(int uid) {
        jumpPersonalPage(uid);
    }
}
