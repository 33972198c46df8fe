package com.sollebex.app.pages.friends;

import com.kymjs.rxvolley.RxVolley;
import com.kymjs.rxvolley.client.HttpCallback;
import com.kymjs.rxvolley.client.HttpParams;
import com.sollebex.app.base.Datas;

/**
 * 好友列表请求（单例）
 */
public class FriendPresenter {

    private static final FriendPresenter ourInstance = new FriendPresenter();

    public static FriendPresenter getInstance() {
        return ourInstance;
    }

    private FriendPresenter() {
    }

    /**
     * Friend list of the logged-in user; token and uid come from Datas.
     */
    public void getFriends(HttpCallback callback) {
        request(callback, Datas.getUserInfo().getData().getToken(), Datas.getUserInfo().getData().getUid() + "");
    }

    /**
     * Friend list for a token and uid handed in by the caller (the Flutter contact view).
     */
    public void getFriendsParam(HttpCallback callback, String token, int uid) {
        request(callback, token, uid + "");
    }

    private void request(HttpCallback callback, String token, String uid) {
        HttpParams params = new HttpParams();
        params.putHeaders("x-token", token);
        params.put("uid", uid);
        new RxVolley.Builder()
                .url("https://api.messenger.example/api/v1/friend/list.json")
                .httpMethod(RxVolley.Method.POST)
                .contentType(RxVolley.ContentType.FORM)
                .params(params)
                .shouldCache(false)
                .callback(callback)
                .encoding("UTF-8")
                .doTask();
    }
}
