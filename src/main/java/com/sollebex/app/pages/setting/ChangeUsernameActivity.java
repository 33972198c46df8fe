/*
 * Lets the user edit their nickname and send it to the server from either the keyboard's editor
 * action or the ok button; both paths build the same form POST carrying the token header, uid and
 * new name. When the server returns code 0, the shared user record in Datas is updated and saved,
 * the new name is passed back to the caller with result code 100, and the screen closes. Server
 * code 100 clears stored data and opens TelActivity. Network failures are only logged, and
 * onResume/onPause report session timing to MobclickAgent.
 */
package com.sollebex.app.pages.setting;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.kymjs.rxvolley.RxVolley;
import com.kymjs.rxvolley.client.HttpCallback;
import com.kymjs.rxvolley.client.HttpParams;
import com.kymjs.rxvolley.http.VolleyError;
import com.lanraria.app.R;
import com.umeng.analytics.MobclickAgent;
import com.sollebex.app.base.BaseActivity;
import com.sollebex.app.base.Datas;
import com.sollebex.app.login.TelActivity;
import com.sollebex.app.util.SizeUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeUsernameActivity extends BaseActivity {
    EditText username;
    String TAG = "ChangeUsernameActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_username);
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists from API 23; setSystemUiVisibility replaces any
        // earlier UI flags with just this one, giving dark icons on a light status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            int flag = WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
            window.addFlags(flag);
            int uiOptions = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            window.getDecorView().setSystemUiVisibility(uiOptions);
        }
        // Pushes the app bar below the status bar, whose background the window now draws itself.
        findViewById(R.id.appbar).setPadding(0, SizeUtil.getStatusBarHeight(this), 0, 0);

        username = findViewById(R.id.username);

        findViewById(R.id.back).setOnClickListener(v -> {
            finish();
        });
        // Clearing only empties the field; nothing is sent until a submit action.
        findViewById(R.id.clear).setOnClickListener(v -> {
                    username.setText("");
                }
        );

        // Each link of the chain is null-checked so the field just starts empty if no user data is
        // loaded; the submit paths below do not repeat these checks and expect the data to be
        // present.
        if (Datas.getUserInfo() != null && Datas.getUserInfo().getData() != null && Datas.getUserInfo().getData().getNick_name() != null) {
            username.setText(Datas.getUserInfo().getData().getNick_name());
        }


        username.setFocusable(true);
        username.requestFocus();
        // Fires for every editor action, since actionId is not checked.
        username.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                //获取输入的昵称
                final String strname = username.getText().toString();
                //昵称为空时不提交
                if (!strname.equals("")) {

                    final HttpCallback callback = new HttpCallback() {
                        @Override
                        public void onSuccess(String t) {

                            Log.i(TAG, "修改用户名 onSuccess: " + t);
                            try {
                                JSONObject jo = new JSONObject(t);
                                // getInt throws if "code" is missing or not numeric; the catch
                                // below only prints the trace, so the user sees no message.
                                int code = jo.getInt("code");
                                if (code == 0) {//修改用户名成功
                                    // The in-memory record is changed first and then
                                    // updateUserInfo is called, so the saved copy holds the new
                                    // name.
                                    Datas.getUserInfo().getData().setNick_name(strname);
                                    Datas.updateUserInfo();
                                    Toast.makeText(getApplicationContext(), "修改用户名成功", Toast.LENGTH_LONG).show();
                                    Intent intent = new Intent();
                                    intent.putExtra("username", strname);
//通过setResult返回数据
                                    setResult(100, intent);
                                    finish();
                                } else {
                                    // After this branch runs, the general failure toast below is
                                    // still shown, so both messages appear before the login
                                    // screen.
                                    if (code == 100) {
                                        //需要登录到登录页面
                                        Toast.makeText(getApplicationContext(), "登录失效，请重新登录！", Toast.LENGTH_LONG).show();
                                        Datas.clearData();
                                        startActivity(new Intent(ChangeUsernameActivity.this, TelActivity.class));
                                        finish();
                                    }
                                    Toast.makeText(ChangeUsernameActivity.this, "修改昵称失败", Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(VolleyError error) {

                            // The user sees nothing and stays on the screen; the response body is
                            // logged only when the error carries one.
                            Log.i(TAG, "修改昵称 onFailure: " + error.getMessage());
                            if (error.networkResponse != null && error.networkResponse.data != null) {
                                Log.i(TAG, "修改昵称 onFailure: " + new String(error.networkResponse.data));
                            }
                            Log.i(TAG, "修改昵称 onFailure: " + error.getLocalizedMessage());
                        }
                    };
                    HttpParams p = new HttpParams();
                    // The token goes in the "x-token" header; the uid is turned into text by
                    // concatenation, for example 42 becomes "42".
                    p.putHeaders("x-token", Datas.getUserInfo().getData().getToken());
                    p.put("uid", "" + Datas.getUserInfo().getData().getUid());
                    p.put("nick_name", strname);
                    // shouldCache(false) makes every submission reach the network, and UTF-8 keeps
                    // non-ASCII nicknames such as Chinese ones intact in the form body.
                    new RxVolley.Builder().url("https://im-api.example/api/v1/user/update/nickname.json")
                            .httpMethod(RxVolley.Method.POST)
                            .contentType(RxVolley.ContentType.FORM)
                            .params(p)
                            .shouldCache(false)
                            .callback(callback)
                            .encoding("UTF-8")
                            .doTask();
                }
                // The action is always consumed, even when the field was empty and nothing was
                // sent.
                return true;
            }
        });
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //获取输入的昵称
                final String strname = username.getText().toString();
                //昵称为空时不提交
                if (!strname.equals("")) {

                    final HttpCallback callback = new HttpCallback() {
                        @Override
                        public void onSuccess(String t) {

                            Log.i(TAG, "修改用户名 onSuccess: " + t);
                            try {
                                JSONObject jo = new JSONObject(t);
                                int code = jo.getInt("code");
                                if (code == 0) {//修改用户名成功
                                    Datas.getUserInfo().getData().setNick_name(strname);
                                    Datas.updateUserInfo();
                                    Toast.makeText(getApplicationContext(), "修改用户名成功", Toast.LENGTH_LONG).show();
                                    Intent intent = new Intent();
                                    intent.putExtra("username", strname);
//通过setResult返回数据
                                    setResult(100, intent);
                                    finish();
                                } else {
                                    if (code == 100) {
                                        //需要登录到登录页面
                                        Toast.makeText(getApplicationContext(), "登录失效，请重新登录！", Toast.LENGTH_LONG).show();
                                        Datas.clearData();
                                        startActivity(new Intent(ChangeUsernameActivity.this, TelActivity.class));
                                        finish();
                                    }
                                    Toast.makeText(ChangeUsernameActivity.this, "修改昵称失败", Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(VolleyError error) {

                            Log.i(TAG, "修改昵称 onFailure: " + error.getMessage());
                            if (error.networkResponse != null && error.networkResponse.data != null) {
                                Log.i(TAG, "修改昵称 onFailure: " + new String(error.networkResponse.data));
                            }
                            Log.i(TAG, "修改昵称 onFailure: " + error.getLocalizedMessage());
                        }
                    };
                    HttpParams p = new HttpParams();
                    p.putHeaders("x-token", Datas.getUserInfo().getData().getToken());
                    p.put("uid", "" + Datas.getUserInfo().getData().getUid());
                    p.put("nick_name", strname);
                    new RxVolley.Builder().url("https://im-api.example/api/v1/user/update/nickname.json")
                            .httpMethod(RxVolley.Method.POST)
                            .contentType(RxVolley.ContentType.FORM)
                            .params(p)
                            .shouldCache(false)
                            .callback(callback)
                            .encoding("UTF-8")
                            .doTask();
                }


            }
        });

    }
    @Override
    protected void onResume() {
        super.onResume();
        // The MobclickAgent onResume/onPause calls are paired so each visible period of this
        // screen is reported as one session.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }



}
