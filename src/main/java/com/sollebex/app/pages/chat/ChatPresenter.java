/*
 * Sends chat voice and image files to the server through one eagerly created shared instance. Each
 * upload method builds headers carrying the logged-in user's token and a POST request config, then
 * wraps both, with the file and the caller's callback, in an UploadRequest. RxVolley runs that
 * request, and the result comes back only through the callback.
 */
package com.sollebex.app.pages.chat;

import com.kymjs.rxvolley.RxVolley;
import com.kymjs.rxvolley.client.HttpCallback;
import com.kymjs.rxvolley.client.HttpParams;
import com.kymjs.rxvolley.client.RequestConfig;
import com.sollebex.app.base.Datas;
import com.sollebex.app.util.UploadRequest;

import java.io.File;

/**
 * 聊天页面的上传请求（单例）
 */
public class ChatPresenter {

    /**
     * Created when the class is initialised, so getInstance never returns null and needs no
     * locking.
     */
    private static final ChatPresenter ourInstance = new ChatPresenter();

    public static ChatPresenter getInstance() {
        return ourInstance;
    }

    /**
     * 聊天上传语音
     */
    public void uploadAudio(HttpCallback back, File file) {
        HttpParams params = new HttpParams();
        // The token is read from the login data on each call, so an upload started after a
        // re-login carries the current token.
        params.putHeaders("x-token", Datas.getUserInfo().getData().getToken());
        RequestConfig config = new RequestConfig();
        config.mUrl = "https://im-api.example/audios";
        config.mTag = "uploadAudio";
        config.mMethod = RxVolley.Method.POST;
        final UploadRequest request = new UploadRequest(config, back, file, params);
        new RxVolley
                .Builder()
                .setRequest(request)
                .doTask();
    }

    /**
     * 聊天上传图片
     */
    public void uploadImg(HttpCallback back, File file) {
        // Built the same way as uploadAudio; only the URL and tag differ.
        HttpParams params = new HttpParams();
        params.putHeaders("x-token", Datas.getUserInfo().getData().getToken());
        RequestConfig config = new RequestConfig();
        config.mUrl = "https://im-api.example/api/v1/tool/images";
        config.mTag = "uploadImg";
        config.mMethod = RxVolley.Method.POST;
        final UploadRequest request = new UploadRequest(config, back, file, params);
        new RxVolley
                .Builder()
                .setRequest(request)
                .doTask();
    }

    /**
     * Private, so getInstance is the only way to obtain the presenter.
     */
    private ChatPresenter() {
    }
}
