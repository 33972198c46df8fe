package com.sollebex.app.base;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.kymjs.rxvolley.RxVolley;
import com.kymjs.rxvolley.client.HttpCallback;
import com.kymjs.rxvolley.client.HttpParams;
import com.sollebex.app.im.MsgService;

/**
 * Logout for screens that are not a BaseActivity; unlike BaseActivity.logout it finishes nothing.
 */
public class MainPresenter {

    private static final String TAG = "MainPresenter";

    private static final MainPresenter ourInstance = new MainPresenter();

    public static MainPresenter getInstance() {
        return ourInstance;
    }

    private MainPresenter() {
    }

    /**
     * Tells the server, then clears local data at once without waiting for the reply.
     */
    public void logout(Activity activity) {
        HttpParams httpParams = new HttpParams();
        httpParams.putHeaders("x-token", Datas.getUserInfo().getData().getToken());
        new RxVolley.Builder()
                .url("https://imapi.chatservice.example/api/v1/user/logout.json")
                .httpMethod(RxVolley.Method.POST)
                .contentType(RxVolley.ContentType.FORM)
                .params(httpParams)
                .shouldCache(false)
                .callback(new HttpCallback() {
                    @Override
                    public void onSuccess(String t) {
                        Log.e(TAG, "onSuccess: " + t);
                    }
                })
                .encoding("UTF-8")
                .doTask();
        forceLogout(activity);
    }

    /**
     * Clears local data and stops the IM service without a server call (the session was already
     * ended elsewhere).
     */
    public void forceLogout(Activity activity) {
        Datas.clearData();
        activity.stopService(new Intent(activity, MsgService.class));
    }
}
