/*
 * Add-friend screen offering three ways to reach another user: searching by ID or phone number,
 * showing the user's own encrypted QR code, and scanning someone else's. Search results fill
 * userList, which SearchAdapter displays, and the adapter calls back into addFriend or toChat. A
 * scanned code is decrypted locally to check its prefix, then the raw scanned text goes to the
 * scan endpoint, and the reply decides whether the known contact's profile or the add-user page
 * opens. Search and add replies treat code 100 as an expired login and return to the phone login
 * screen.
 */
package com.sollebex.app.pages.friends;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.bertsir.zbar.QrConfig;
import cn.bertsir.zbar.QrManager;
import cn.bertsir.zbar.utils.QRUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.kymjs.rxvolley.RxVolley;
import com.kymjs.rxvolley.client.HttpCallback;
import com.kymjs.rxvolley.client.HttpParams;
import com.kymjs.rxvolley.http.VolleyError;
import com.lanraria.app.R;
import com.umeng.analytics.MobclickAgent;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.sollebex.app.base.BaseActivity;
import com.sollebex.app.base.Datas;
import com.sollebex.app.event.user.Event_Agree_Friend;
import com.sollebex.app.login.TelActivity;
import com.sollebex.app.models.FriendModel;
import com.sollebex.app.models.SearchUserModel;
import com.sollebex.app.pages.chat.ChatActivity;
import com.sollebex.app.pages.friends.Adapter.SearchAdapter;
import com.sollebex.app.util.AESTool;
import com.sollebex.app.util.GlideRoundTransform;
import com.sollebex.app.util.PreferenceUtil;
import com.sollebex.app.util.SizeUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加好友
 */
public class AddFriendActivity extends BaseActivity implements SearchAdapter.AddFriendListener {
    String TAG = "AddFriendActivity";
    /**
     * Public, and refilled in place by search, so the list object passed to SearchAdapter in
     * initRecyView is the one changed before notifyDataSetChanged.
     */
    public List<SearchUserModel.DataBean> userList = new ArrayList<>();
    SearchAdapter searchAdapter;
    EditText search;
    RecyclerView rl_search;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friend);
        rl_search = findViewById(R.id.rl_search_list);
        // 状态栏深色字
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            // Lets the window paint behind the status bar; the light-status-bar flag, available
            // from API 23, switches the status bar icons to dark.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        View bg = findViewById(R.id.appBarLayout);
        // Pads the app bar by the status bar height so its content starts below the status bar.
        bg.setPadding(0, SizeUtil.getStatusBarHeight(this), 0, 0);
        findViewById(R.id.back).setOnClickListener(view -> finish());
        search = findViewById(R.id.search);
        TextView id = findViewById(R.id.mid);
        // Reads the uid from the login data, which must already be present when this screen opens.
        id.setText("我的一昙ID：" + Datas.getUserInfo().getData().getUid());
        ImageView qr = findViewById(R.id.qr);
        qr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                qrCreate();
            }
        });
        // qrScan runs only from the granted callback. A denial shows a toast instead, and the user
        // must tap again to be asked again.
        findViewById(R.id.set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AndPermission.with(AddFriendActivity.this)
                        .runtime()
                        .permission("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA")
                        .onGranted(new Action<List<String>>() {
                            @Override
                            public void onAction(List<String> permissions) {
                                qrScan();
                            }
                        })
                        .onDenied(new Action<List<String>>() {
                            @Override
                            public void onAction(List<String> permissions) {
                                Toast.makeText(AddFriendActivity.this, "请授权", Toast.LENGTH_LONG).show();
                            }
                        })
                        .start();
            }
        });
        // Any editor action triggers this handler. Both branches return true, so the key event is
        // consumed either way.
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
                // The emptiness check trims the text, but the untrimmed text is what gets sent, so
                // leading or trailing spaces reach the server.
                if (search.getText().toString().trim().length() == 0) {
                    Toast.makeText(AddFriendActivity.this, "请输入用户ID或者手机号", Toast.LENGTH_LONG).show();
                    return true;
                }
                search(search.getText().toString());
                return true;
            }
        });
        initRecyView();
    }

    /**
     * Called once from onCreate after rl_search is bound. It registers this activity as the
     * adapter's listener, so the adapter's callbacks reach addFriend and toChat.
     */
    public void initRecyView() {
        searchAdapter = new SearchAdapter(userList);
        searchAdapter.setAddFriendListener(this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        rl_search.setLayoutManager(linearLayoutManager);
        rl_search.setAdapter(searchAdapter);
    }

    /**
     * Posts the search text and the caller's uid as an uncached form to the friend-search
     * endpoint. The result list is replaced only on a code-0 reply.
     */
    public void search(String searchStr) {
        HttpCallback httpcallback = new HttpCallback() {
            @Override
            public void onSuccess(String t) {
                Log.i("searchUser", "---onSuccess: " + t);
                try {
                    JSONObject jsonObject = new JSONObject(t);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        Gson gson = new Gson();
                        SearchUserModel searchUserModel = gson.fromJson(t, SearchUserModel.class);
                        // clear followed by addAll keeps the same list object; a code-0 reply with
                        // no users leaves the shown list empty.
                        userList.clear();
                        userList.addAll(searchUserModel.data);
                        searchAdapter.notifyDataSetChanged();
                    } else {
                        // Every nonzero code shows the not-found toast first. Code 100
                        // additionally shows the expired-login toast, clears the saved login data,
                        // opens TelActivity and finishes this screen.
                        Toast.makeText(AddFriendActivity.this, "未找到联系人", Toast.LENGTH_LONG).show();
                        if (code == 100) {
                            Toast.makeText(AddFriendActivity.this, "登录失效，请重新登录！", Toast.LENGTH_LONG).show();
                            Datas.clearData();
                            startActivity(new Intent(AddFriendActivity.this, TelActivity.class));
                            finish();
                        }
                    }
                } catch (JSONException e) {
                    // A reply that is not JSON or has no int code is only logged, and the list
                    // keeps its previous contents.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(VolleyError error) {
                Log.i("addFriend", "onFailure: " + error.getMessage());
            }
        };
        HttpParams httpParams = new HttpParams();
        httpParams.putHeaders("x-token", Datas.getUserInfo().getData().getToken());
        httpParams.put("uid", Datas.getUserInfo().getData().getUid() + "");
        httpParams.put("search_str", searchStr);
        Log.e("------------------", Datas.getUserInfo().getData().getUid() + "");
        Log.e("------------------", searchStr);
        new RxVolley
                .Builder()
                .url("https://im-api.example/api/v1/friend/jqsearch.json")
                .httpMethod(RxVolley.Method.POST)
                .contentType(RxVolley.ContentType.FORM)
                .params(httpParams)
                .shouldCache(false)
                .callback(httpcallback)
                .encoding("UTF-8")
                .doTask();
    }

    /**
     * 键盘弹出(强制)
     */
    public static void showSoftInputFromWindow(Activity activity, EditText editText) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Resume and pause are reported to the analytics agent as a pair.
        MobclickAgent.onResume(this);
        showSoftInputFromWindow(AddFriendActivity.this, search);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Builds the user's own add-friend code and shows it in a dialog with the user's avatar,
     * nickname and uid. The payload is the add_friend prefix plus the saved user_code, encrypted
     * with the same key qrScan decrypts with.
     */
    private void qrCreate() {
        String userCode = PreferenceUtil.getString("user_code", "");
        // For a user_code of abc the payload is sannew:add_friend:abc, which qrScan later splits
        // on ':' into three parts.
        String string = "sannew:add_friend:" + userCode;
        Log.e(TAG, "qrCreate: " + string);
        // Encoded with Base64.DEFAULT, the same flag qrScan uses when decoding.
        String enBase64 = Base64.encodeToString(AESTool.encrypt(string, "YOUR_AES_KEY_16B"), Base64.DEFAULT);
        Log.e(TAG, "qrCreate: " + enBase64);
        // The dialog is built only when the encoding produced text to put into the code.
        if (enBase64 != null && !enBase64.equals("")) {
            Bitmap qrcodeBitmap = QRUtils.getInstance().createQRCode(enBase64, 1024, 1024);
            View inflate = LayoutInflater.from(this).inflate(R.layout.pop_show_qrcode, null);
            ((ImageView) inflate.findViewById(R.id.img)).setImageBitmap(qrcodeBitmap);
            ImageView portrait = inflate.findViewById(R.id.icon); // 头像
            TextView mName = inflate.findViewById(R.id.name); // 昵称
            TextView mId = inflate.findViewById(R.id.mid);  // id
            RequestOptions requestOptions;
            // The avatar falls back to the default drawable on error and gets rounded corners, and
            // the transformed resource is cached on disk.
            requestOptions = new RequestOptions()
                    .error(R.drawable.ava)
                    .transform(new GlideRoundTransform(this, 4))
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE);
            // 加载头像
            Glide.with(this)
                    .load(Datas.getUserInfo().getData().getAvatar())
                    .apply(requestOptions)
                    .into(portrait);
            mName.setText(Datas.getUserInfo().getData().getNick_name()); // 名称
            mId.setText("用户ID：" + Datas.getUserInfo().getData().getUid());
            // The window attributes are set before show(), so the dialog wraps its content and is
            // centered.
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setView(inflate)
                    .create();
            Window window = alertDialog.getWindow();
            window.setBackgroundDrawableResource(R.drawable.circle_white_10);
            //弹窗宽高自适应内容并居中
            if (alertDialog != null && window != null) {
                WindowManager.LayoutParams wlParams = window.getAttributes();
                if (wlParams != null) {
                    wlParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    wlParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    wlParams.gravity = Gravity.CENTER;
                }
            }
            alertDialog.show();
        }
    }


    /**
     * Configures and launches the scanner. A scan result is Base64-decoded and decrypted with the
     * key qrCreate uses, checked for the add_friend prefix, and then resolved through the scan
     * endpoint.
     */
    private void qrScan() {
        QrConfig qrConfig = new QrConfig.Builder()
                .setDesText("(识别二维码)")//扫描框下文字
                .setShowDes(false)//是否显示扫描框下面文字
                .setShowLight(true)//显示手电筒按钮
                .setShowTitle(true)//显示Title
                .setShowAlbum(true)//显示从相册选择按钮
                .setCornerColor(Color.WHITE)//设置扫描框颜色
                .setLineColor(Color.WHITE)//设置扫描线颜色
                .setLineSpeed(3000)//设置扫描线速度
                .setScanType(1)//设置扫码类型（二维码，条形码，全部，自定义，默认为二维码）
                .setScanViewType(1)//设置扫描框类型（二维码还是条形码，默认为二维码）
                .setCustombarcodeformat(25)//此项只有在扫码类型为TYPE_CUSTOM时才有效
                .setPlaySound(true)//是否扫描成功后bi~的声音
                .setNeedCrop(true)//从相册选择二维码之后再次截取二维码
                .setIsOnlyCenter(true)//是否只识别框中内容(默认为全屏识别)
                .setTitleText("扫描二维码")//设置Tilte文字
                .setTitleBackgroudColor(Color.TRANSPARENT)//设置状态栏颜色
                .setTitleTextColor(Color.WHITE)//设置Title文字颜色
                .create();
        QrManager
                .getInstance()
                .init(qrConfig)
                .startScan(this, new QrManager.OnScanResultCallback() {
                    @Override
                    public void onScanSuccess(String result) {
                        // The scanned text is expected to match what qrCreate renders, namely
                        // Base64 of the encrypted payload.
                        byte[] decode = Base64.decode(result.getBytes(), Base64.DEFAULT);
                        byte[] decrypt = AESTool.decrypt(decode, "YOUR_AES_KEY_16B");
                        String dec = new String(decrypt);
                        Log.e(TAG, "onScanSuccess: 扫描二维码 strBase64 " + dec);
                        // For a decrypted sannew:add_friend:abc the split yields sannew,
                        // add_friend and abc. Fewer than three parts ends the handler silently,
                        // and codes with any other prefix are ignored.
                        String[] split = dec.split(":");
                        if (split == null || split.length < 3) {
                            return;
                        }
                        Log.e(TAG, "onScanSuccess: " + split[0]);
                        Log.e(TAG, "onScanSuccess: " + split[1]);
                        Log.e(TAG, "onScanSuccess: " + split[2]);
                        if (split[0].equals("sannew") && split[1].equals("add_friend")) {
                            HttpCallback httpcallback = new HttpCallback() {
                                @Override
                                public void onSuccess(String t) {
                                    Log.e(TAG, "onSuccess: 扫描二维码" + t);
                                    try {
                                        JSONObject jsonObject = new JSONObject(t);
                                        int code = jsonObject.getInt("code");
                                        // The handler acts only on a code-0 reply whose cmd is
                                        // add_friend; other codes or commands, including 100, do
                                        // nothing here.
                                        if (code == 0) {
                                            String cmd = jsonObject.getString("cmd");
                                            if (cmd.equals("add_friend")) {
                                                JSONObject data = jsonObject.getJSONObject("data");
                                                long uid = data.getLong("uid");
                                                // With no cached contact list, the scanned user is
                                                // treated as a stranger, and the server's data
                                                // object is passed as a JSON string to
                                                // AddUserInfoActivity.
                                                if (Datas.getContacts() == null || Datas.getContacts().getData() == null || Datas.getContacts().getData().size() <= 0) {
                                                    //无list 直接进
                                                    Intent intent = new Intent(AddFriendActivity.this, AddUserInfoActivity.class);
                                                    intent.putExtra("data", jsonObject.getString("data"));
                                                    startActivity(intent);
                                                } else {
                                                    //有list，查对应数据
                                                    boolean isInList = false;
                                                    // Linear scan of the cached contacts by uid. The
                                                    // first match opens UserInfoActivity with that
                                                    // contact serialized by Gson, and the loop stops
                                                    // there.
                                                    for (int j = 0; j < Datas.getContacts().getData().size(); j++) {
                                                        long u = Datas.getContacts().getData().get(j).getUid();
                                                        if (u == uid) {
                                                            //在好友
                                                            isInList = true;
                                                            Intent intent = new Intent(AddFriendActivity.this, UserInfoActivity.class);
                                                            intent.putExtra("data", new Gson().toJson(Datas.getContacts().getData().get(j)));
                                                            AddFriendActivity.this.startActivity(intent);
                                                            break;
                                                        }
                                                    }
                                                    // No match means the user is not yet a friend, so
                                                    // the same add-user page opens as in the empty-list
                                                    // case.
                                                    if (!isInList) {
                                                        Intent intent = new Intent(AddFriendActivity.this, AddUserInfoActivity.class);
                                                        intent.putExtra("data", jsonObject.getString("data"));
                                                        startActivity(intent);
                                                    }

                                                }
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // This callback uses the (int, String) failure variant; failures
                                // are only logged.
                                @Override
                                public void onFailure(int errorNo, String strMsg) {
                                    Log.e(TAG, "onFailure: 扫描二维码" + errorNo + "," + strMsg);
                                }
                            };
                            HttpParams httpParams = new HttpParams();
                            httpParams.putHeaders("x-token", Datas.getUserInfo().getData().getToken());
                            httpParams.put("uid", Datas.getUserInfo().getData().getUid() + "");
                            // The raw scanned text, still encrypted, is sent as code, and the
                            // reply supplies the cmd and the user's data.
                            httpParams.put("code", result);
                            new RxVolley
                                    .Builder()
                                    .url("https://im-api.example/api/v1/scan.json")
                                    .httpMethod(RxVolley.Method.POST)
                                    .contentType(RxVolley.ContentType.FORM)
                                    .params(httpParams)
                                    .shouldCache(false)
                                    .callback(httpcallback)
                                    .encoding("UTF-8")
                                    .doTask();
                        }
                    }
                });
    }

    /**
     * SearchAdapter callback: converts the int uid to text and sends a friend request.
     */
    @Override
    public void addFriend(int uid) {
        addFriendAction(uid + "");
    }

    /**
     * 添加好友
     */
    public void addFriendAction(String uid) {
        HttpParams httpParams = new HttpParams();
        httpParams.putHeaders("x-token", Datas.getUserInfo().getData().getToken());
        httpParams.put("uid", Datas.getUserInfo().getData().getUid() + "");
        httpParams.put("peer_uid", uid + "");
        HttpCallback httpcallback = new HttpCallback() {

            @Override
            public void onSuccess(String t) {
                Log.i(TAG, " onSuccess: " + t);
                try {
                    JSONObject jsonObject = new JSONObject(t);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        int reqId = data.getInt("req_id");
                        Toast.makeText(getApplicationContext(), jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
                        // A req_id of 0 posts a sticky Event_Agree_Friend for the peer, so a
                        // subscriber that registers later still receives it. The screen closes in
                        // both branches.
                        if (reqId == 0) {
                            EventBus.getDefault().postSticky(new Event_Agree_Friend(TAG, Long.parseLong(uid)));
                            finish();
                        } else {
                            finish();
                        }
                    } else {
                        // Code 100 clears the login and opens TelActivity. The failure toast below
                        // still shows for it, as it does for every other nonzero code.
                        if (code == 100) {
                            Toast.makeText(AddFriendActivity.this, "登录失效，请重新登录！", Toast.LENGTH_LONG).show();
                            Datas.clearData();
                            startActivity(new Intent(AddFriendActivity.this, TelActivity.class));
                            finish();
                        }
                        Toast.makeText(AddFriendActivity.this, "添加好友失败", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // Malformed replies are only logged, and the screen stays open.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(VolleyError error) {
                Log.i(TAG, "onFailure: " + error.getMessage());
            }
        };
        new RxVolley
                .Builder()
                .url("https://im-api.example/api/v1/friend/add.json")
                .httpMethod(RxVolley.Method.POST)
                .contentType(RxVolley.ContentType.FORM)
                .params(httpParams)
                .shouldCache(false)
                .callback(httpcallback)
                .encoding("UTF-8")
                .doTask();
    }

    @Override
    public void toChat(int uid) {
        Intent intent = new Intent(AddFriendActivity.this, ChatActivity.class);
        intent.putExtra("uid", uid);
        startActivity(intent);
        AddFriendActivity.this.finish();
    }
}
