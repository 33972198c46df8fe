/*
 * Runs account removal. A tap on del opens a centred confirm dialog, and its ok button calls
 * delUser. delUser POSTs the current token and uid from Datas as a form, and the callback decides
 * from the JSON "code" whether to sign out. Codes 0 and 100 both end by clearing Datas, opening
 * TelActivity and finishing, and 0 also stops MsgService. Any other code, a JSON error or a
 * network failure leaves the user signed in on this screen.
 */
package com.sollebex.app.pages.setting.del;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.kymjs.rxvolley.RxVolley;
import com.kymjs.rxvolley.client.HttpCallback;
import com.kymjs.rxvolley.client.HttpParams;
import com.kymjs.rxvolley.http.VolleyError;
import com.lanraria.app.R;
import com.sollebex.app.base.BaseActivity;
import com.sollebex.app.base.Datas;
import com.sollebex.app.im.MsgService;
import com.sollebex.app.login.TelActivity;
import com.sollebex.app.util.SizeUtil;
import com.sollebex.app.util.StatusBarUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account deletion: explains it, asks again in the pop_del_user dialog, then deletes the account
 * on the server, clears local data, stops the IM service and goes to the login landing.
 */
public class DelUserActivity extends BaseActivity {

    String TAG = "DelUserActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_del_user);
        StatusBarUtil.setAndroidNativeLightStatusBar(this, true);
        findViewById(R.id.appbar).setPadding(0, SizeUtil.getStatusBarHeight(this), 0, 0);
        findViewById(R.id.back).setOnClickListener(view -> finish());

        findViewById(R.id.del).setOnClickListener(view -> {
            // pop_del_user carries the account-deletion wording by default.
            View dview = LayoutInflater.from(this).inflate(R.layout.pop_del_user, null);
            // The dialog uses a custom view, so its own cancel and ok buttons do the dismissing.
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setView(dview).create();
            // The rounded white background and a wrap-content, centred window are set before the
            // dialog is shown.
            Window window = dialog.getWindow();
            window.setBackgroundDrawableResource(R.drawable.circle_white_10);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;
            dview.findViewById(R.id.cancel).setOnClickListener(v -> dialog.dismiss());
            dview.findViewById(R.id.ok).setOnClickListener(v -> {
                // The dialog closes before the request starts; the outcome is reported only
                // through toasts.
                dialog.dismiss();
                delUser();
            });
            dialog.show();
        });
    }

    private void delUser() {
        HttpCallback httpCallback = new HttpCallback() {
            @Override
            public void onSuccess(String t) {
                Log.e(TAG, "onSuccess: " + t);
                try {
                    // A body without an int "code" throws JSONException and lands in the catch,
                    // which only logs, so nothing changes for the user.
                    int code = new JSONObject(t).getInt("code");
                    if (code == 0) {
                        // The application context is used because this activity is finished a few
                        // lines below.
                        Toast.makeText(getApplicationContext(), "账号已注销", Toast.LENGTH_LONG).show();
                        stopService(new Intent(DelUserActivity.this, MsgService.class));
                    } else if (code == 100) {
                        Toast.makeText(DelUserActivity.this, "登录失效，请重新登录！", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(DelUserActivity.this, "注销失败", Toast.LENGTH_LONG).show();
                        // Only this branch returns early, so it keeps local data and the session.
                        return;
                    }
                    // Reached only for codes 0 and 100.
                    Datas.clearData();
                    startActivity(new Intent(DelUserActivity.this, TelActivity.class));
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(VolleyError error) {
                Log.e(TAG, "onFailure: " + error.getMessage());
                // On a network or HTTP failure, local data is kept and the screen stays open.
                Toast.makeText(DelUserActivity.this, "注销失败", Toast.LENGTH_LONG).show();
            }
        };
        HttpParams httpParams = new HttpParams();
        // Datas.getUserInfo() must hold a logged-in user; the token goes in the x-token header and
        // the uid as a form field, the same way the friend-list request sends them.
        httpParams.putHeaders("x-token", Datas.getUserInfo().getData().getToken());
        httpParams.put("uid", Datas.getUserInfo().getData().getUid() + "");
        // shouldCache(false) stops the delete request from being answered from RxVolley's cache.
        new RxVolley.Builder()
                .url("https://api.messenger.example/api/v1/user/delete.json")
                .httpMethod(RxVolley.Method.POST)
                .contentType(RxVolley.ContentType.FORM)
                .params(httpParams)
                .shouldCache(false)
                .callback(httpCallback)
                .encoding("UTF-8")
                .doTask();
    }
}
