/*
 * Shows one friend's profile (display name, phone, birthday, remark and sex) fetched from the
 * friend info endpoint. onCreate reads the friend's uid from the intent, binds the views and wires
 * the edit button, which opens EditFriendInfoActivity with the same uid. requestData runs in every
 * onResume, so the fields are reloaded each time the screen returns to the front, including after
 * the edit screen closes. onResume and onPause also report the page to MobclickAgent for
 * analytics.
 */
package com.sollebex.app.pages.friends.watch;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.kymjs.rxvolley.RxVolley;
import com.kymjs.rxvolley.client.HttpCallback;
import com.kymjs.rxvolley.client.HttpParams;
import com.lanraria.app.R;
import com.umeng.analytics.MobclickAgent;
import com.sollebex.app.base.BaseActivity;
import com.sollebex.app.base.Datas;
import com.sollebex.app.pages.friends.edit.EditFriendInfoActivity;
import com.sollebex.app.util.SizeUtil;
import com.sollebex.app.util.TimeUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class WatchInfoActivity extends BaseActivity {

    TextView tv_name;
    TextView tv_sex;
    TextView tv_phone;
    TextView tv_birthday;
    TextView tv_remark;
    String TAG = "WatchInfoActivity";
    Button btn_edit;
    /**
     * The friend's uid, or -1 when the intent has no long "uid" extra; it is sent as peer_uid and
     * forwarded to the edit screen.
     */
    long uid;

    void initView() {
        tv_name = findViewById(R.id.tv_username);
        tv_sex = findViewById(R.id.tv_sex);
        tv_phone = findViewById(R.id.tv_phone);
        tv_birthday = findViewById(R.id.tv_birthday);
        tv_remark = findViewById(R.id.tv_remark_content);
        btn_edit = findViewById(R.id.btn_edit);
    }

    void addListener() {
        btn_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(WatchInfoActivity.this, EditFriendInfoActivity.class);
                // Passed as a long under the same "uid" key this activity reads with getLongExtra.
                intent.putExtra("uid", uid);
                startActivity(intent);
            }
        });
    }

    void requestData() {
        HttpCallback httpCallback = new HttpCallback() {
            @Override
            public void onSuccess(String t) {

                Log.e(TAG, "Friend_info: " + t);
                try {
                    JSONObject json = new JSONObject(t);
                    // Fields are filled only when the reply code is 0; any other code leaves the
                    // views showing what they had.
                    if (json.getInt("code") == 0) {
                        JSONObject jsonObject = json.getJSONObject("data");

                        // Remark name takes priority over nickname. getString throws JSONException
                        // if a key is missing, which skips every field after it; a JSON null remark
                        // name, which getString would read as "null", falls back to the nickname.
                        if (!jsonObject.isNull("mark_name") && jsonObject.getString("mark_name").length() > 0) {
                            tv_name.setText(jsonObject.getString("mark_name"));
                        } else if (jsonObject.getString("nick_name") != null && jsonObject.getString("nick_name").length() > 0) {
                            tv_name.setText(jsonObject.getString("nick_name"));
                        } else {
                            tv_name.setText("");
                        }
                        if (jsonObject.getString("phone") != null && jsonObject.getString("phone").length() > 0) {
                            tv_phone.setText(jsonObject.getString("phone"));
                        } else {
                            tv_phone.setText("");
                        }
                        // A birthday of 0 or less counts as unset and shows blank; positive values
                        // are formatted by TimeUtil.getSDateToString.
                        if (jsonObject.getLong("birth_day") > 0) {
                            tv_birthday.setText(TimeUtil.getSDateToString(jsonObject.getLong("birth_day")));
                        } else {
                            tv_birthday.setText("");
                        }
                        if (jsonObject.getString("mark_content") != null && jsonObject.getString("mark_content").length() > 0) {
                            tv_remark.setText(jsonObject.getString("mark_content"));
                        } else {
                            tv_remark.setText("");
                        }
                        /**
                         * 0未知
                         * 1男
                         * 2女
                         */
                        if (jsonObject.getInt("sex") == 1) {
                            tv_sex.setText("男");
                            Log.e("kk", jsonObject.getInt("sex") + "-------------------------------------------------------------------------------");
                        } else if (jsonObject.getInt("sex") == 2) {
                            tv_sex.setText("女");
                            Log.e("kk", jsonObject.getInt("sex") + "---------------------------------------------------------------------------------------");
                        } else {
                            tv_sex.setText("");
                            Log.e("kk", jsonObject.getInt("sex") + "---------------------------------------------------------------------------------------------");

                        }
                    }
                } catch (JSONException e) {
                    // A missing key stops filling at that field, so views after it keep their
                    // earlier text.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                // A network failure is only logged; the screen keeps whatever it last showed.
                Log.e(TAG, "Friend_info: " + errorNo + "," + strMsg);
            }
        };
        HttpParams httpParams = new HttpParams();
        // The signed-in user's token and uid identify the caller, and peer_uid names the friend
        // whose details are returned.
        httpParams.putHeaders("x-token", Datas.getUserInfo().getData().getToken());
        httpParams.put("uid", "" + Datas.getUserInfo().getData().getUid());
        httpParams.put("peer_uid", "" + uid);
        new RxVolley.Builder()
                .url("https://api.messenger.example/api/v1/friend/info.json")
                .httpMethod(RxVolley.Method.POST)//default GET or POST/PUT/DELETE/HEAD
                .contentType(RxVolley.ContentType.FORM)
                .params(httpParams)
                .shouldCache(false)
                .callback(httpCallback)
                .encoding("UTF-8")
                .doTask();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.watch_friend_info);

        // On API 23 and later the window draws its own status bar background with dark icons;
        // older versions keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        uid = getIntent().getLongExtra("uid", -1);
        View appbar = findViewById(R.id.appbar);
        // The app bar is pushed down by the status bar height so its content sits below the status
        // bar.
        appbar.setPadding(0, SizeUtil.getStatusBarHeight(this), 0, 0);

        findViewById(R.id.back).setOnClickListener(v -> finish());

        initView();
        addListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Runs only after onCreate has bound the views, which matters because the callback writes
        // straight into them.
        requestData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);

    }
}
