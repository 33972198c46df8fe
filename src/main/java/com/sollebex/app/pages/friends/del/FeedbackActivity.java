/*
 * Sends free-text feedback from the signed-in user to the server when the keyboard action fires on
 * the input field. The request carries the auth token, the user's uid, a device string built from
 * the SDK level, and the typed text. The field is cleared and the screen closed only when the
 * reply's JSON code is 0. Any other reply, or a transport failure, shows a toast and keeps the
 * text so it can be sent again.
 */
package com.sollebex.app.pages.friends.del;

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
import com.sollebex.app.util.SizeUtil;
import com.sollebex.app.util.StatusBarUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity {
    /**
     * Tag for the log lines written by both callbacks.
     */
    String TAG = "ChageMarkActivity";

    long uid;

    /**
     * The feedback input; its view id is R.id.username.
     */
    EditText content;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        // On API 23 and up, the window draws its own system bar background and asks for dark
        // status bar icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        StatusBarUtil.setAndroidNativeLightStatusBar(this, true);
        // Pushes the app bar below the status bar by that bar's height.
        findViewById(R.id.appbar).setPadding(0, SizeUtil.getStatusBarHeight(this),0,0);
        content = findViewById(R.id.username);

        findViewById(R.id.back).setOnClickListener(view -> {
            finish();
        });

        // Empties the field without sending anything.
        findViewById(R.id.clear).setOnClickListener(view -> {
            content.setText("");
        });

        // Submitting from the keyboard sends the feedback
        content.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // A hardware Enter calls this on key down and again on key up; only the down sends.
                if (keyEvent != null && keyEvent.getAction() != KeyEvent.ACTION_DOWN) return true;
                // Text is read when the action fires and sent as typed; it is not trimmed and not
                // checked for emptiness.
                String contentStr = content.getText().toString();
                HttpCallback httpCallback = new HttpCallback() {
                    @Override
                    public void onSuccess(String o) {
                        Log.i(TAG,"onSuccess: "+o);
                        // Clears the field and closes only after the server took it (code 0).
                        int code = -1;
                        try {
                            // A body that is not JSON, or that has no integer "code", leaves code
                            // at -1 and is treated as a failure; for example, {"code":3} also
                            // fails.
                            code = new JSONObject(o).getInt("code");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (code != 0) {
                            Toast.makeText(FeedbackActivity.this,"意见返回失败！请稍后重试！",Toast.LENGTH_LONG).show();
                            return;
                        }
                        Toast.makeText(FeedbackActivity.this,"意见返回成功！我们会尽快处理！",Toast.LENGTH_LONG).show();
                        // textView is the same field as content, since the listener is only
                        // attached to content.
                        textView.setText("");
                        finish();
                    }

                    @Override
                    public void onFailure(VolleyError error) {
                        // The failure is shown, the screen stays open and details are logged.
                        Toast.makeText(FeedbackActivity.this,"意见返回失败！请稍后重试！",Toast.LENGTH_LONG).show();
                        Log.i(TAG,"message: "+error.getMessage());
                        // networkResponse is null when no HTTP reply arrived, for example on a
                        // timeout, so only the message is logged then.
                        if (error.networkResponse != null) {
                            Log.i(TAG,"statusCode: "+error.networkResponse.statusCode);
                            // The error body bytes are decoded with the platform default charset.
                            Log.i(TAG,"data: "+new String(error.networkResponse.data));
                        }
                    }
                };

                HttpParams httpParams = new HttpParams();
                httpParams.putHeaders("x-token", Datas.getUserInfo().getData().getToken());
                httpParams.put("uid", Datas.getUserInfo().getData().getUid()+"");
                // The device string is "android_" plus the SDK level, for example "android_33" on
                // API 33.
                httpParams.put("device_info", "android_"+Build.VERSION.SDK_INT);
                httpParams.put("content", contentStr);
                new RxVolley.Builder()
                        .url("https://api.messenger.example/api/v1/tool/feedback.json")
                        .httpMethod(RxVolley.Method.POST)
                        .contentType(RxVolley.ContentType.FORM)
                        .params(httpParams)
                        .shouldCache(false)
                        .callback(httpCallback)
                        .encoding("UTF-8")
                        .doTask();
                // Returns true for every action id, so the system takes no default action such as
                // moving focus.
                return true;

            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
