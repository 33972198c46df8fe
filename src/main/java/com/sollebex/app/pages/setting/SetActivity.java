/*
 * Settings screen with two notification switches for the signed-in user. The new-message switch
 * follows a server flag: initData fetches it from my_info.json, caches it in PreferenceUtil under
 * "notify_msg" plus the uid, and checks the switch, falling back to that cache on a non-zero code
 * or a network failure. User changes go to msg_notify, which posts the new value and caches it
 * only when the server answers code 0. The new-friend switch is local only, stored under
 * "notify_friend" plus the uid. onCreate runs initSet before initData, so the switch field and its
 * listener exist before the fetch sets the switch.
 */
package com.sollebex.app.pages.setting;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.kymjs.rxvolley.RxVolley;
import com.kymjs.rxvolley.client.HttpCallback;
import com.kymjs.rxvolley.client.HttpParams;
import com.lanraria.app.R;
import com.umeng.analytics.MobclickAgent;
import com.sollebex.app.base.Datas;
import com.sollebex.app.util.PreferenceUtil;
import com.sollebex.app.util.SizeUtil;
import com.sollebex.app.util.StatusBarUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SetActivity extends AppCompatActivity {

    private static String TAG = "SetActivity";
    /**
     * Kept as a field because the HTTP callbacks in initData and the listener in initSet both use
     * it after onCreate returns.
     */
    Switch new_msg_open;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set);
        initToolBar();
        initSet();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng page session tracking, paired with MobclickAgent.onPause in onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Posts the session token as the x-token header and the uid as a form field; the callback runs
     * later and decides the new-message switch state.
     */
    private void initData() {

        HttpCallback httpCallback = new HttpCallback() {
            @Override
            public void onSuccess(String o) {
                Log.e(TAG,"onSuccess: " + o);
                try {
                    JSONObject jsonObject = new JSONObject(o);
                    // getInt throws JSONException if "code" is missing; the catch only prints it
                    // and leaves the switch as it was.
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        boolean isNotify = data.getBoolean("notification");
                        PreferenceUtil.commitBoolean("notify_msg" +  Datas.getUserInfo().getData().getUid(), isNotify);
                        // setChecked fires the checked-change listener when the state changes.
                        // That listener posts only a value that differs from the cache, so the
                        // value just cached is not sent back.
                        new_msg_open.setChecked(isNotify);
                    } else {
                        // For a non-zero code the cached flag decides the switch, or false if none
                        // was ever stored.
                        boolean notify = PreferenceUtil.getBoolean("notify_msg" + Datas.getUserInfo().getData().getUid(), false);
                        new_msg_open.setChecked(notify);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                Log.e(TAG,"onFailure: " + errorNo + strMsg);
                // A network failure falls back to the same cached flag, default false.
                boolean notify = PreferenceUtil.getBoolean("notify_msg" + Datas.getUserInfo().getData().getUid(), false);
                new_msg_open.setChecked(notify);

            }
        };
        HttpParams httpParams = new HttpParams();
        httpParams.putHeaders("x-token", Datas.getUserInfo().getData().getToken());
        httpParams.put("uid", "" + Datas.getUserInfo().getData().getUid());
        // shouldCache(false) makes each opening of the screen ask the server again instead of
        // reusing a cached response.
        new RxVolley.Builder()
                .url("https://imapi.messenger.example/api/v1/user/my_info.json")
                .httpMethod(RxVolley.Method.POST)
                .contentType(RxVolley.ContentType.FORM)
                .params(httpParams)
                .shouldCache(false)
                .callback(httpCallback)
                .encoding("UTF-8")
                .doTask();

    }

    /**
     * Clears the title, sets a back arrow as the navigation icon and pads the app bar by the
     * status bar height before making the toolbar the action bar.
     */
    private void initToolBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        AppBarLayout appBarLayout = findViewById(R.id.appbar);
        toolbar.setNavigationIcon(R.drawable.ic_navigate_before_white_24dp);
        appBarLayout.setPadding(0, SizeUtil.getStatusBarHeight(this), 0,0);
        setSupportActionBar(toolbar);
        StatusBarUtil.setAndroidNativeLightStatusBar(this,true);
    }


    /**
     * Registers both switch listeners before any state is set, so the first setChecked calls also
     * update the labels.
     */
    private void initSet() {
        new_msg_open = findViewById(R.id.new_msg_open);
        Switch new_friend_open = findViewById(R.id.new_friend_open);

        // Every change away from the cached flag sends a request, so loading the flag never posts
        // it back. The label is updated right away, whether or not the server accepts the change.
        new_msg_open.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked != PreferenceUtil.getBoolean("notify_msg" + Datas.getUserInfo().getData().getUid(), false)) {
                    msg_notify(isChecked);
                }
                if (isChecked) {
                    new_msg_open.setText("新消息通知 (已开启)");
                } else {
                    new_msg_open.setText("新消息通知 (已关闭)");
                }
            }
        });

        // This preference is keyed per uid, like "notify_msg", and is stored only here; the switch
        // starts from it, on by default as for its readers.
        new_friend_open.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    PreferenceUtil.commitBoolean("notify_friend" + Datas.getUserInfo().getData().getUid(), true);
                    new_friend_open.setText("新朋友通知 (已开启)");
                } else {
                    PreferenceUtil.commitBoolean("notify_friend" + Datas.getUserInfo().getData().getUid(), false);
                    new_friend_open.setText("新朋友通知 (已关闭)");
                }
            }
        });
        // The stored flag, default true, sets the starting state; if this changes the state, the
        // listener stores the same value again and sets the label.
        new_friend_open.setChecked(PreferenceUtil.getBoolean("notify_friend" + Datas.getUserInfo().getData().getUid(), true));

    }

    /**
     * Sends the chosen state to the server; the cache changes only on code 0, so it keeps the last
     * value the server accepted.
     */
    private void msg_notify(boolean isNotify) {

        HttpCallback httpCallback = new HttpCallback() {
            @Override
            public void onSuccess(String o) {
                Log.e(TAG,"onSuccess: isNotify " + o);
                try {
                    JSONObject jsonObject = new JSONObject(o);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        PreferenceUtil.commitBoolean("notify_msg" +  Datas.getUserInfo().getData().getUid(), isNotify);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                Log.e(TAG,"onFailure: isNotify " + errorNo + strMsg);
            }
        };
        HttpParams httpParams = new HttpParams();
        httpParams.putHeaders("x-token", Datas.getUserInfo().getData().getToken());
        httpParams.put("uid", "" + Datas.getUserInfo().getData().getUid());
        // Concatenating the boolean with an empty string sends the text "true" or "false".
        httpParams.put("notification", "" + isNotify);
        new RxVolley.Builder()
                .url("https://imapi.messenger.example/api/v1/user/update/notification.json")
                .httpMethod(RxVolley.Method.POST)
                .contentType(RxVolley.ContentType.FORM)
                .params(httpParams)
                .shouldCache(false)
                .callback(httpCallback)
                .encoding("UTF-8")
                .doTask();
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the toolbar's navigation arrow delivered as the home item,
        // finishes the activity.
        finish();
        return true;
    }
}
