/*
 * Base activity that reports an app start to push on creation, keeps the instant-messaging service
 * running while the user is logged in, and logs out on a LogoutEvent. Each resume tells the IM
 * client it is in the foreground and starts MsgService if it has stopped and a token is stored.
 * Logout sends a server logout request when user info exists, clears local data, stops MsgService
 * and finishes the activity.
 */
package com.sollebex.app.base;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import anet.channel.util.Utils;

import com.beetle.im.IMService;
import com.kymjs.rxvolley.RxVolley;
import com.kymjs.rxvolley.client.HttpCallback;
import com.kymjs.rxvolley.client.HttpParams;
import com.kymjs.rxvolley.http.VolleyError;
import com.umeng.message.PushAgent;
import com.sollebex.app.event.LogoutEvent;
import com.sollebex.app.im.MsgService;
import com.sollebex.app.util.ServiceUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class BaseActivity extends AppCompatActivity {

    String TAG = "BaseActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow();

        PushAgent mPushAgent = PushAgent.getInstance(Utils.context);
        // Reports an app start to the Umeng push SDK for each activity built on this base.
        mPushAgent.onAppStart();

        // Each subclass instance is registered until onDestroy, so a LogoutEvent runs logout in
        // every live activity.
        EventBus.getDefault().register(this);
    }
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
    @Override
    protected void onResume() {
        super.onResume();
        IMService.getInstance()._enterForeground();
        // The service is found by class name, and it is restarted only when user info, its data
        // and a token are all present, so a logged-out user does not get the IM connection back.
        boolean IMServiceRunning = ServiceUtil.isServiceRunning(BaseActivity.this, "com.sollebex.app.im.MsgService");
        if (!IMServiceRunning) {
            if(Datas.getUserInfo()!=null){
                if(Datas.getUserInfo().getData()!=null){

                    if(Datas.getUserInfo().getData().getToken()!=null){
                        Intent intent = new Intent(BaseActivity.this, MsgService.class);
                        startService(intent);
                        Log.e("im", "onResume: im service is not run !");
                    }
                }
            }
        } else {
            Log.e("im", "onResume: im service is running !");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Subscriber for LogoutEvent; by default EventBus calls it on the thread that posts the event.
     */
    @Subscribe
    public void update(LogoutEvent event) {
        logout();
    }

    public void logout() {
        HttpCallback httpCallback = new HttpCallback() {
            @Override
            public void onSuccess(String t) {
                Log.e(TAG, "onSuccess: " + t);
            }

            @Override
            public void onFailure(VolleyError error) {
                Log.e(TAG, "onFailure: " + error.getMessage());
            }
        };
        if (Datas.getUserInfo() != null) {
            HttpParams httpParams = new HttpParams();
            // The token is read before clearData, because clearing removes it; once an earlier
            // logout has cleared it, no request is sent.
            httpParams.putHeaders("x-token", Datas.getUserInfo().getData().getToken());

            new RxVolley.Builder()
                    .url("https://imapi.chatservice.example/api/v1/user/logout.json")
                    .httpMethod(RxVolley.Method.POST)
                    .contentType(RxVolley.ContentType.FORM)
                            //设置请求参数
                    .params(httpParams)
                    .shouldCache(false)
                    .callback(httpCallback)
                    .encoding("UTF-8")
                    .doTask();
        }



        // Local data is cleared and the service is stopped straight away, without waiting for the
        // asynchronous logout request, whose result is only logged.
        Datas.clearData();
        Intent intent = new Intent(this, MsgService.class);
        stopService(intent);
        // Only this activity is finished here; other registered activities finish through their
        // own subscriptions.
        finish();
    }
}
