/*
 * Shows the signed-in user's contacts in a ListView, with a fixed header row that opens the
 * friend-application list and a footer that shows the contact count or a no-friends message. The
 * list is fetched through FriendPresenter when the view is created and again on pull-to-refresh. A
 * code-0 reply with a non-empty data array is saved to preferences under "contacts", parsed into
 * the shared Datas.contacts, and copied into the fragment's own friends list before a
 * FriendsAdapter is attached. EventBus events then patch friends, Datas.contacts and the adapter
 * in place: a mark-name change, a deletion, showing or hiding the red dot, and adding a newly
 * agreed friend fetched from the server. A QR path decrypts a scanned code, checks its fields and
 * posts the scanned text to the server.
 */
package com.sollebex.app.pages.friends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import cn.bertsir.zbar.QrConfig;
import cn.bertsir.zbar.QrManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.kymjs.rxvolley.RxVolley;
import com.kymjs.rxvolley.client.HttpCallback;
import com.kymjs.rxvolley.client.HttpParams;
import com.kymjs.rxvolley.http.VolleyError;
import com.lanraria.app.R;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.sollebex.app.base.Datas;
import com.sollebex.app.base.MainPresenter;
import com.sollebex.app.event.sys.Event_new_friend;
import com.sollebex.app.event.user.Event_Agree_Friend;
import com.sollebex.app.event.user.Event_Del_Friend;
import com.sollebex.app.event.user.Event_Update_Backname;
import com.sollebex.app.models.FriendModel;
import com.sollebex.app.pages.friends.new_friend.ApplyListActivity;
import com.sollebex.app.util.AESTool;
import com.sollebex.app.util.GlideRoundTransform;
import com.sollebex.app.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联系人 fragment
 */
public class FriendsFragment extends Fragment {
    /**
     * Tag shared by every log call in this fragment, including those inside the network callbacks.
     */
    private static String TAG = "FriendsFragment";
    /**
     * Host activity, set in onAttach; later used for logout, the support action bar, runOnUiThread
     * and starting the QR scanner.
     */
    protected Activity mActivity;
    private View contentView;
    // 好友列表
    ListView listview;
    /**
     * Null until the first successful load or agree event creates it; initView attaches this null
     * value at first, and the load paths replace it with a new FriendsAdapter.
     */
    FriendsAdapter adapter;
    // 底部栏
    TextView footer;
    // 好友申请 红点
    public static ImageView red_circle;
    // 好友列表
    List<FriendModel.DataBean> friends = new ArrayList<>();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The context passed to onAttach is the host Activity, so the cast gives the activity the
        // rest of the fragment relies on.
        mActivity = (Activity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Registering with EventBus here lets the @Subscribe methods below receive events while
        // the fragment exists; those handlers use listview, footer and adapter, which are only
        // set once onCreateView and a load have run.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);// 这里必须有，不然不会显示menu
        // 注册订阅者
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // 注销订阅者
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initView runs first because the callbacks started by initData and initRefresh write into
        // listview and footer, which initView assigns.
        contentView = inflater.inflate(R.layout.fragment_friends, container, false);
        // 初始化控件
        initView(inflater);
        // 初始化 Toolbar
        initToolBar();
        // 网络初始化好友列表
        initData();
        // 刷新初始化
        initRefresh();

        return contentView;
    }

    private void initRefresh() {
        // Pull-to-refresh repeats the same friend-list request as initData, but always builds the
        // new adapter directly on the freshly parsed list.
        RefreshLayout refreshLayout = contentView.findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                HttpCallback callback = new HttpCallback() {

                    @Override
                    public void onSuccess(String t) {
                        Log.e(TAG, "onSuccess: " + t);
                        refreshLayout.finishRefresh();
                        try {
                            JSONObject jsonObject = new JSONObject(t);
                            int code = jsonObject.getInt("code");
                            // Code 0 means the data array holds the contacts; other codes are
                            // handled in the else branch below.
                            if (code == 0) {
                                JSONArray arry = jsonObject.getJSONArray("data");
                                // An empty array returns early, so the current list, footer and
                                // stored "contacts" string stay exactly as they were.
                                if (arry.length() == 0) {
                                    Log.e(TAG, " 联系人列表为空 ！ ");
                                    return;
                                } else {
                                    // The raw reply text is stored unchanged under "contacts",
                                    // before it is parsed.
                                    PreferenceUtil.commitString("contacts", t);

                                    // Datas.contacts is replaced with the freshly parsed model, so
                                    // other readers of Datas see the new list.
                                    Datas.contacts = new Gson().fromJson(t, FriendModel.class);
                                    // Copying into a new ArrayList keeps friends and
                                    // Datas.contacts as two separate list objects, which is why
                                    // the event handlers below update both.
                                    List<FriendModel.DataBean> data = new ArrayList<>(Datas.getContacts().getData());
                                    // The adapter receives the same list object that friends is
                                    // assigned on the next line.
                                    adapter = new FriendsAdapter(data, getContext());
                                    friends = data;
                                    listview.setAdapter(adapter);
                                    if (adapter == null) {
                                        Log.e(TAG, "onSuccess: 测试 adapter is null !");
                                    }
                                    Log.e(TAG, "onSuccess:好友列表 " + new Gson().toJson(friends));
                                    // The footer count comes from friends, for example three
                                    // entries give "3位联系人".
                                    String s = friends.size() + "位联系人";
                                    footer.setText(s);
                                }
                            } else {
                                // Code 100 shows a toast and logs out through MainPresenter using
                                // the host activity; codes other than 0, 100 and 2 change nothing
                                // on screen.
                                if (code == 100) {// 登录失效
                                    Toast.makeText(getContext(), "登录失效，请重新登录！", Toast.LENGTH_LONG).show();
                                    MainPresenter.getInstance().logout(mActivity);
                                }
                                // Code 2 builds an adapter on whatever friends already holds and
                                // sets the footer to the no-friends text.
                                if (code == 2) {// 没有好友
                                    Log.e(TAG, "onSuccess: 没有好友");
                                    adapter = new FriendsAdapter(friends, getContext());
                                    listview.setAdapter(adapter);
                                    if (adapter == null) {
                                        Log.e(TAG, "onSuccess: 测试 adapter is null !");
                                    }
                                    Log.e(TAG, "onSuccess:好友列表 " + new Gson().toJson(friends));
                                    footer.setText("您还没有好友哦！");
                                }
                            }
                        } catch (JSONException e) {
                            // A reply that is not JSON, or lacks "code" or "data", ends here with
                            // only a stack trace and no UI change.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(VolleyError error) {
                        // Network failures are only logged; the list keeps its previous contents.
                        Log.e(TAG, "onFailure: " + error.getMessage());
                        refreshLayout.finishRefresh(false);
                    }
                };

                // The request is asynchronous; its result arrives through onSuccess or onFailure
                // of the callback above.
                FriendPresenter.getInstance().getFriends(callback);
            }
        });
    }

    private void initToolBar() {
        Toolbar toolbar = contentView.findViewById(R.id.toolbar);
        // An empty title leaves the toolbar showing only its menu items.
        toolbar.setTitle("");

        // The menu is inflated into the toolbar directly; once the toolbar becomes the support
        // action bar, the activity's options menu also goes through onCreateOptionsMenu below.
        toolbar.inflateMenu(R.menu.friend_menu);
        //导航栏显示和隐藏item的事件需要使用它
        if (mActivity != null) {
            ((AppCompatActivity) mActivity).setSupportActionBar(toolbar);
        }
    }

    // 创建 menu
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Called only because onCreate set setHasOptionsMenu(true); it adds friend_menu to the
        // activity's options menu.
        inflater.inflate(R.menu.friend_menu, menu);
    }

    // 点击 menu
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Only navigation_add is acted on, opening AddFriendActivity.
        if (item.getItemId() == R.id.navigation_add) {
            startActivity(new Intent(getContext(), AddFriendActivity.class));
        }
        // Returns true for every item, so the selection counts as handled even when its id is not
        // navigation_add.
        return true;
    }

    private void initView(LayoutInflater inflater) {
        // 联系人列表
        listview = contentView.findViewById(R.id.listview);
        // On first creation adapter is still null, so the list starts empty until a load
        // finishes.
        listview.setAdapter(adapter);

        // footer
        View footerView = inflater.inflate(R.layout.friend_footer, null);
        // The footer TextView is kept in a field so the load callbacks and event handlers can
        // rewrite the count.
        footer = footerView.findViewById(R.id.footer);
        footer.setGravity(Gravity.CENTER);
        // Setting even a null listener marks the view clickable, so taps on the footer are
        // consumed by it rather than handled as a list item click.
        footer.setOnClickListener(null);
        // Added as a footer view, it stays at the end of the list whatever adapter is attached
        // later.
        listview.addFooterView(footerView);

        // 好友申请
        View apply = inflater.inflate(R.layout.new_friend_item, null);
        // Stored in the static field so the red dot can be shown or hidden later by newFriend.
        red_circle = apply.findViewById(R.id.red_circle);
        ImageView iv_icon = apply.findViewById(R.id.header_icon);
        // The icon falls back to the logo drawable on error, is drawn with rounded corners of
        // radius 4, and is cached on disk.
        RequestOptions options = new RequestOptions()
                .error(R.drawable.logo)
                .transform(new GlideRoundTransform(getContext(), 4))
                .diskCacheStrategy(DiskCacheStrategy.ALL);
        Glide.with(getContext()).load(R.drawable.new_friend).apply(options).into(iv_icon);
        // -1 is the default when no "new_friend_id" is stored; any stored value shows the red dot
        // when the view is built.
        long new_friend_id = PreferenceUtil.getLong("new_friend_id", -1L);
        if (new_friend_id == -1L) {
            red_circle.setVisibility(View.GONE);
        } else {
            red_circle.setVisibility(View.VISIBLE);
        }
        // Tapping the header row opens ApplyListActivity.
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ApplyListActivity.class);
                intent.putExtra("im_token_key", Datas.getUserInfo().getData().getToken());
                intent.putExtra("uid_key", (int) Datas.getUserInfo().getData().getUid());
                startActivity(intent);
            }
        });
        // As a header view this row sits at position 0, so list positions are one higher than the
        // adapter's own indices.
        listview.addHeaderView(apply);
    }

    /**
     * Initial load, with the same reply handling as the refresh callback except for how the
     * adapter is built.
     */
    private void initData() {
        HttpCallback callback = new HttpCallback() {

            @Override
            public void onSuccess(String t) {
                Log.i(TAG, "onSuccess: " + t);
                try {
                    JSONObject jsonObject = new JSONObject(t);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        JSONArray arry = jsonObject.getJSONArray("data");
                        if (arry.length() == 0) {
                            Log.e(TAG, " 联系人列表为空 ！ ");
                            return;
                        } else {
                            PreferenceUtil.commitString("contacts", t);

                            Datas.contacts = new Gson().fromJson(t, FriendModel.class);
                            List<FriendModel.DataBean> data = new ArrayList<>(Datas.getContacts().getData());
                            // Unlike the refresh path, the adapter is built on the previous
                            // friends list and then given the new data through update; friends is
                            // reassigned to the new list in between.
                            adapter = new FriendsAdapter(friends, getContext());
                            friends = data;
                            adapter.update(data);
                            listview.setAdapter(adapter);
                            if (adapter == null) {
                                Log.e(TAG, "onSuccess: 测试 adapter is null !");
                            }
                            Log.e(TAG, "onSuccess:好友列表 " + new Gson().toJson(friends));
                            String s = friends.size() + "位联系人";
                            footer.setText(s);
                        }
                    } else {
                        if (code == 100) {// 登录失效
                            Toast.makeText(getContext(), "登录失效，请重新登录！", Toast.LENGTH_LONG).show();
                            MainPresenter.getInstance().logout(mActivity);
                        }
                        if (code == 2) {// 没有好友
                            Log.e(TAG, "onSuccess: 没有好友");
                            adapter = new FriendsAdapter(friends, getContext());
                            listview.setAdapter(adapter);
                            if (adapter == null) {
                                Log.e(TAG, "onSuccess: 测试 adapter is null !");
                            }
                            Log.e(TAG, "onSuccess:好友列表 " + new Gson().toJson(friends));
                            footer.setText("您还没有好友哦！");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(VolleyError error) {
                // Both the message and the localized message are logged; nothing else happens on
                // failure.
                Log.i(TAG, "onFailure: " + error.getMessage());
                Log.i(TAG, "onFailure: " + error.getLocalizedMessage());
            }
        };

        FriendPresenter.getInstance().getFriends(callback);
    }

    // 使用 EventBus注册
    @Subscribe
    public void updateMarkname(Event_Update_Backname event) {
        // 更新好友列表
        for (int i = 0; i < friends.size(); i++) {
            // Every entry whose uid equals the event's uid gets the new mark name, not just the
            // first one.
            if (friends.get(i).getUid() == event.uid) {
                friends.get(i).setMark_name(event.backname);
            }
        }
        // Datas.contacts is a separate list after a load, so it is updated as well; an entry added
        // by the agree handler sits in both lists and is set twice.
        if (Datas.contacts != null && Datas.contacts.getData() != null) {
            for (int i = 0; i < Datas.contacts.getData().size(); i++) {
                if (Datas.contacts.getData().get(i).getUid() == event.uid) {
                    Datas.contacts.getData().get(i).setMark_name(event.backname);
                }
            }
        }
        // The adapter, once a load or an agree event has made one, is then told about the change
        // through its own update method for this event.
        if (adapter != null) {
            adapter.update(event);
        }
    }

    @Subscribe
    public void delFriend(Event_Del_Friend event) {
        // 更新好友列表
        for (int i = 0; i < friends.size(); i++) {
            // Matching entries are removed from the fragment's list, then from Datas.contacts when
            // that model and its data list exist.
            if (friends.get(i).getUid() == event.uid) {
                friends.remove(i);
            }
        }
        if (Datas.contacts != null && Datas.contacts.getData() != null) {
            for (int i = 0; i < Datas.contacts.getData().size(); i++) {
                if (Datas.contacts.getData().get(i).getUid() == event.uid) {
                    Datas.contacts.getData().remove(i);
                }
            }
        }
        // The adapter, if one was made, drops the friend by uid, and the footer is recounted from
        // friends, for example 5 contacts become "4位联系人".
        if (adapter != null) {
            adapter.del(event.uid);
        }
        String s = friends.size() + "位联系人";
        footer.setText(s);
    }

    // 新好友申请时显示或隐藏小红点
    @Subscribe
    public void newFriend(Event_new_friend event) {
        // UI 更新
        mActivity.runOnUiThread(() -> {
            // EventBus delivers on the posting thread by default, so the visibility change is
            // posted to the UI thread; isnew true shows the dot and false hides it.
            if (event.isnew) {
                red_circle.setVisibility(View.VISIBLE);
            } else {
                red_circle.setVisibility(View.GONE);
            }
        });
    }

    // 同意别人好友申请的通知
    @Subscribe
    public void update(Event_Agree_Friend event) {
        // The list is scanned first so a friend already present is not fetched or added again.
        boolean isInList = false;// 是否已经存在列表中
        for (int i = 0; i < friends.size(); i++) {
            if (friends.get(i).getUid() == event.userId) {// 已经存在
                isInList = true;
                break;
            }
        }
        // Only an absent friend triggers a request for that user's details; the new entry is added
        // when the reply arrives.
        if (!isInList) {// 列表中没有，插入到列表中
            long uid = event.userId;
            HttpCallback callback = new HttpCallback() {
                @Override
                public void onSuccess(String t) {
                    Log.e(TAG, "Event_Agree_Friend: " + t);
                    try {
                        JSONObject jsonObject = new JSONObject(t);
                        int code = jsonObject.getInt("code");
                        if (code == 0) {// 成功
                            JSONObject obj = jsonObject.getJSONObject("data");
                            FriendModel.DataBean dataBean = new FriendModel.DataBean();
                            // The app id is always set to 1 here, and the other fields are copied
                            // from the reply.
                            dataBean.setAppid(1L);
                            dataBean.setUid(obj.getLong("uid"));
                            dataBean.setNick_name(obj.getString("nick_name"));
                            dataBean.setAvatar(obj.getString("avatar"));
                            dataBean.setSex(obj.getInt("sex"));
                            // If any of these keys is missing, getLong, getString or getInt throws
                            // JSONException and nothing is added.
                            dataBean.setSign(obj.getString("sign"));

                            if (friends != null) {
                                // The same DataBean object goes into both friends and
                                // Datas.contacts, so later edits to it show in both.
                                friends.add(dataBean);
                            }
                            if (Datas.contacts != null && Datas.contacts.getData() != null) {
                                Datas.contacts.getData().add(dataBean);
                            }
                            // If no list had been loaded yet, a new adapter is built on friends;
                            // otherwise the single entry is handed to the existing adapter.
                            if (adapter == null) {
                                adapter = new FriendsAdapter(friends, getContext());
                                listview.setAdapter(adapter);
                            } else {
                                adapter.update(dataBean);
                            }

                            // The footer is recounted after the add, for example 2 contacts become
                            // "3位联系人".
                            String s = friends.size() + "位联系人";
                            footer.setText(s);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int i, String s) {
                    // Failures are only logged, so the friend appears only after a later load.
                    Log.e(TAG, "Event_Agree_Friend: " + i + "," + s);
                }
            };

            // The request carries the session token as the x-token header, plus the user's own uid
            // and the new friend's uid as form fields.
            HttpParams params = new HttpParams();
            params.putHeaders("x-token", Datas.getUserInfo().getData().getToken());
            params.put("uid", Datas.getUserInfo().getData().getUid() + "");
            params.put("peer_uid", uid + "");

            // A form-encoded POST with caching off, so every agree event asks the server again.
            RxVolley.Builder builder = new RxVolley.Builder()
                    .url("https://imapi.chatservice.example/api/v1/friend/info.json")
                    .httpMethod(RxVolley.Method.POST)// POST  RxVolley.Method.GET:默认GET请求;
                    .contentType(RxVolley.ContentType.FORM)// 这个属性可以选择参数的形式。post提交是以表单提交
                    .params(params)
                    .shouldCache(false)
                    .callback(callback)
                    .encoding("UTF-8");
            // doTask sends the request; the callback above handles the reply.
            builder.doTask();
        }
    }

    private void qrScan() {
        // Scanner setup: torch, album picker and title shown, the description text hidden, and
        // only the framed area is read.
        QrConfig qrConfig = new QrConfig.Builder()
                .setDesText("(识别二维码)")//扫描框下文字
                .setShowDes(false)//是否显示扫描框下面文字
                .setShowLight(true)//显示手电筒按钮
                .setShowTitle(true)//显示Title
                .setShowAlbum(true)//显示从相册选择按钮
                .setCornerColor(Color.WHITE)//设置扫描框颜色
                .setLineColor(Color.WHITE)//设置扫描线颜色
                .setLineSpeed(3000)//设置扫描线速度
                .setScanType(1)//设置扫码类型
                .setScanViewType(1)//设置扫描框类型
                .setCustombarcodeformat(25)
                .setPlaySound(true)//是否扫描成功后bi~的声音
                .setNeedCrop(true)//从相册选择二维码之后再次截取二维码
                .setIsOnlyCenter(true)//只识别框中内容
                .setTitleText("扫描二维码")//设置Tilte文字
                .setTitleBackgroudColor(Color.TRANSPARENT)//设置状态栏颜色
                .setTitleTextColor(Color.WHITE)//设置Title文字颜色
                .create();
        // Scanning runs in the host activity, and the result comes back through onScanSuccess.
        QrManager.getInstance().init(qrConfig).startScan(mActivity, new QrManager.OnScanResultCallback() {
            @Override
            public void onScanSuccess(String result) {
                //解析转化类容
                byte[] decode = Base64.decode(result.getBytes(), Base64.DEFAULT);
                byte[] decrypt = AESTool.decrypt(decode, "YOUR_AES_KEY_16B");
                Log.e(TAG, "onScanSuccess: 扫描二维码 strBase64 " + new String(decrypt));
                // The plaintext must split on ':' into at least three fields, where the first is
                // "sannew" and the second is "add_friend"; otherwise the scan is dropped silently.
                String[] split = new String(decrypt).split(":");
                if (split == null || split.length < 3) {
                    return;
                }
                Log.e(TAG, "onScanSuccess: " + split[0]);
                Log.e(TAG, "onScanSuccess: " + split[1]);
                Log.e(TAG, "onScanSuccess: " + split[2]);
                if (!split[0].equals("sannew")) return;
                if (!split[1].equals("add_friend")) return;

                // On code 0 with cmd "add_friend", the reply's "data" string is passed unchanged
                // to AddUserInfoActivity.
                HttpCallback callback = new HttpCallback() {
                    @Override
                    public void onSuccess(String t) {
                        Log.e(TAG, "onSuccess: 扫描二维码" + t);
                        try {
                            JSONObject jsonObject = new JSONObject(t);
                            int code = jsonObject.getInt("code");
                            if (code == 0) {// 成功
                                String cmd = jsonObject.getString("cmd");
                                if (cmd.equals("add_friend")) {// 添加好友方式
                                    Intent intent = new Intent(getContext(), AddUserInfoActivity.class);
                                    intent.putExtra("data", jsonObject.getString("data"));
                                    startActivity(intent);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int i, String s) {
                        // A failed scan request is only logged.
                        Log.e(TAG, "onFailure: 扫描二维码" + i + "," + s);
                    }
                };

                HttpParams params = new HttpParams();
                params.putHeaders("x-token", Datas.getUserInfo().getData().getToken());
                params.put("uid", Datas.getUserInfo().getData().getUid() + "");
                // The original scanned text, not the decrypted one, is sent to the server as the
                // "code" field.
                params.put("code", result);

                RxVolley.Builder builder = new RxVolley.Builder()
                        .url("https://imapi.chatservice.example/api/v1/scan.json")
                        .httpMethod(RxVolley.Method.POST)
                        .contentType(RxVolley.ContentType.FORM)
                        .params(params)
                        .shouldCache(false)
                        .callback(callback)
                        .encoding("UTF-8");
                // The scan request is sent the same way as the friend-info request, as a form POST
                // without caching.
                builder.doTask();
            }
        });
    }
}
