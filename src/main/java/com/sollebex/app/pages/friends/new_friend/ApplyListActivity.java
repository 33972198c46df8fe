/*
 * Opens the list of friend requests, clears the new-friend marker and fills an ApplyAdapter from
 * the server. onCreate reads the token and uid from the intent, posts a sticky
 * Event_new_friend(false) and stores -1 under new_friend_id, then starts the request and binds the
 * list view. The data list is the shared state: a successful reply replaces it and hands it to the
 * adapter's public data field before notifyDataSetChanged redraws the rows.
 */
package com.sollebex.app.pages.friends.new_friend;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.kymjs.rxvolley.RxVolley;
import com.kymjs.rxvolley.client.HttpCallback;
import com.kymjs.rxvolley.client.HttpParams;
import com.lanraria.app.R;
import com.sollebex.app.base.BaseActivity;
import com.sollebex.app.event.sys.Event_new_friend;
import com.sollebex.app.models.ApplyModel;
import com.sollebex.app.util.PreferenceUtil;
import com.sollebex.app.util.SizeUtil;
import com.sollebex.app.util.StatusBarUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplyListActivity extends BaseActivity {
    ListView listView;
    ApplyAdapter applyAdapter;
    private String TAG = "ApplyListActivity";
    /**
     * Starts empty so the adapter reports zero rows until the reply arrives.
     */
    private List<ApplyModel.DataBean> data = new ArrayList<>();
    /**
     * Sent as the page parameter and raised by one after each successful load; initData runs once
     * from onCreate, so the request asks for page 1.
     */
    int page = 1;///当前页数
    int limit;//一页多少
    int uid;
    String im_token = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_list);
        im_token = getIntent().getStringExtra("im_token_key");
        // A missing uid extra leaves uid at 0; a missing token extra leaves im_token null, since
        // getStringExtra returns null when the key is absent.
        uid = getIntent().getIntExtra("uid_key", 0);
        // 更新new_friend状态
        EventBus.getDefault().postSticky(new Event_new_friend(false));
        PreferenceUtil.commitLong("new_friend_id", -1);
        StatusBarUtil.setAndroidNativeLightStatusBar(this, true);
        initData();
        View appbar = findViewById(R.id.appBarLayout);
        appbar.setPadding(0, SizeUtil.getStatusBarHeight(this), 0, 0);
        View back = findViewById(R.id.back);
        back.setOnClickListener(view -> finish());

        listView = findViewById(R.id.listview);
        applyAdapter = new ApplyAdapter(ApplyListActivity.this, data);
        listView.setAdapter(applyAdapter);

    }

    private void initData() {
        HttpCallback httpCallback = new HttpCallback() {

            @Override
            public void onSuccess(String t) {
                Log.e(TAG, "onSuccess: " + t);
                try {
                    JSONObject json = new JSONObject(t);
                    if (json.getInt("code") == 0) {
                        Gson gson = new Gson();
                        ApplyModel applyModel = gson.fromJson(t, ApplyModel.class);
                        // The parsed list replaces the old one rather than being appended to it,
                        // and the adapter's field must be set too because the adapter holds its
                        // own reference to the list.
                        data = applyModel.getData();
                        applyAdapter.data = data;
                        applyAdapter.notifyDataSetChanged();
                        page++;
                    }
                } catch (JSONException e) {
                    // An unparsable reply, like a non-zero code or a network failure, is only
                    // logged and leaves the list empty as it was.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                Log.e(TAG, "onFailure: " + errorNo + strMsg);
            }
        };

        HttpParams httpParams = new HttpParams();
        httpParams.putHeaders("x-token", im_token);
        httpParams.put("uid", "" + uid);
        httpParams.put("page", page);
        // Asks for up to 100 requests in one page.
        httpParams.put("limit", 100);

        new RxVolley.Builder()
                .url("https://api.messenger.example/api/v1/friend/request_list.json")
                .httpMethod(RxVolley.Method.POST)//default GET or POST/PUT/DELETE/HEAD
                .contentType(RxVolley.ContentType.FORM)
                .params(httpParams)
                .shouldCache(false)
                .callback(httpCallback)
                .encoding("UTF-8")
                .doTask();
    }


}
