/*
 * Profile page for a scanned user who is not yet a contact. onCreate reads the uid, nickname and
 * avatar from the JSON in the "data" extra and fills the views. The send button posts a friend
 * request for that uid. The reply is handled as in AddFriendActivity's add flow: a success toast,
 * a sticky event when req_id is 0, and re-login on code 100.
 */
package com.sollebex.app.pages.friends;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.kymjs.rxvolley.RxVolley;
import com.kymjs.rxvolley.client.HttpCallback;
import com.kymjs.rxvolley.client.HttpParams;
import com.kymjs.rxvolley.http.VolleyError;
import com.lanraria.app.R;
import com.umeng.analytics.MobclickAgent;
import com.sollebex.app.base.BaseActivity;
import com.sollebex.app.base.Datas;
import com.sollebex.app.event.user.Event_Agree_Friend;
import com.sollebex.app.login.TelActivity;
import com.sollebex.app.util.GlideRoundTransform;
import com.sollebex.app.util.SizeUtil;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class AddUserInfoActivity extends BaseActivity {
    /**
     * Set from the data extra in onCreate and read again when send is tapped; it stays null if
     * parsing fails before it is assigned.
     */
    String uid;
    String nick_name;
    String TAG = "AddUserInfoActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_user_info);
        View bg = findViewById(R.id.appBarLayout);
        bg.setPadding(0, SizeUtil.getStatusBarHeight(this), 0, 0);
        Intent intent = getIntent();
        // The extra must be a JSON object with uid, nick_name and avatar. Bad JSON or a missing
        // key jumps to the catch and leaves the remaining views as laid out.
        String data = intent.getStringExtra("data");
        Log.e(TAG, "onCreate: " + data);
        try {
            JSONObject jsonObject = new JSONObject(data);
            // getString also returns the text of a numeric uid, so peer_uid is posted as a string
            // either way.
            uid = jsonObject.getString("uid");
            nick_name = jsonObject.getString("nick_name");
            TextView msg = findViewById(R.id.msg);
            msg.setText(nick_name);
            TextView tv_uid = findViewById(R.id.id);
            tv_uid.setText("用户ID:" + uid);
            ImageView icon = findViewById(R.id.icon);
            RequestOptions requestOptions;
            // Same avatar options as the QR dialog: a default drawable on error, rounded corners,
            // and the transformed resource cached on disk.
            requestOptions = new RequestOptions()
                    .error(R.drawable.ava)
                    .transform(new GlideRoundTransform(this, 4))
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE);
            // 加载头像
            Glide.with(this)
                    .load(jsonObject.getString("avatar"))
                    .apply(requestOptions)
                    .into(icon);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built on each tap, so the token is read from the current login data at send
                // time.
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
                            // Code 0 toasts the server's msg. A req_id of 0 also posts a sticky
                            // Event_Agree_Friend with this page's TAG and the peer uid parsed as a
                            // long, and the page closes in both cases.
                            if (code == 0) {
                                JSONObject data = jsonObject.getJSONObject("data");
                                int reqId = data.getInt("req_id");
                                Toast.makeText(getApplicationContext(), jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
                                if (reqId == 0) {
                                    EventBus.getDefault().postSticky(new Event_Agree_Friend(TAG, Long.parseLong(uid)));
                                    finish();
                                } else {
                                    finish();
                                }
                            } else {
                                // Code 100 clears the saved login and opens TelActivity. The
                                // failure toast follows for it, as for every other nonzero code.
                                if (code == 100) {
                                    Toast.makeText(AddUserInfoActivity.this, "登录失效，请重新登录！", Toast.LENGTH_LONG).show();
                                    Datas.clearData();
                                    startActivity(new Intent(AddUserInfoActivity.this, TelActivity.class));
                                    finish();
                                }
                                Toast.makeText(AddUserInfoActivity.this, "添加好友失败", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            // A reply without the expected fields is only logged, and the page
                            // stays open.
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
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the onPause report so the analytics agent tracks time spent on this page.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
