/*
 * Uploads files or byte arrays to Qiniu storage through one shared UploadManager, and runs the
 * avatar-change flow built on it. getInstance hands out a lazily built singleton, and upload fills
 * in logging defaults when no completion handler or options are given. The default options carry a
 * cancellation signal tied to the flag that cancel sets. Each getToken first POSTs the user's uid
 * and x-token to the server for an upload token, then calls upload. The File variant then
 * registers the stored key as the new avatar. Both variants react to server code 100 by clearing
 * stored data and opening TelActivity.
 */
package com.sollebex.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.kymjs.rxvolley.RxVolley;
import com.kymjs.rxvolley.client.HttpCallback;
import com.kymjs.rxvolley.client.HttpParams;
import com.kymjs.rxvolley.http.VolleyError;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.sollebex.app.base.Datas;
import com.sollebex.app.event.user.Event_Update_Avatar;
import com.sollebex.app.login.TelActivity;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class QiNiuUtil {

    private static final String TAG = "QiNiuUtil";
    // 上传 Manager
    UploadManager uploadManager;
    // QiNiuUtil 对象引用
    private static QiNiuUtil instance;
    // 取消变量
    private volatile  boolean isCancelled = false;

    /**
     * Private, so callers can reach an object only through getInstance, which also makes sure the
     * upload manager exists.
     */
    private QiNiuUtil() {
    }

    /**
     * 获取 QiNiuUtil 对象
     *
     * @return
     */
    public static QiNiuUtil getInstance() {
        // Created on the first call; later calls return the same object and share its cancel flag
        // and manager.
        if (instance == null) {
            instance = new QiNiuUtil();
        }
        // init is run only while the manager is missing, so in practice the manager is built once,
        // right after the first construction.
        if (instance.uploadManager == null) {
            instance.init();
        }
        return instance;
    }

    private void init() {
        // Uploads larger than 1 MB go in 512 KB chunks, so a 3 MB file is sent as 6 pieces, while
        // smaller ones go in a single request. Both timeouts are in seconds.
        Configuration config = new Configuration.Builder()
                .chunkSize(512 * 1024)  //分片上传时，每片的大小
                .putThreshhold(1024 * 1024)  //启用分片上传阀值
                .connectTimeout(10) //链接超时（秒）
                .responseTimeout(60) //服务器响应超时（秒）
                .zone(FixedZone.zone2)
                .build();
// 重用uploadManager。一般地，只需要创建一个uploadManager对象
        uploadManager = new UploadManager(config);
    }

    /**
     * 七牛云上传
     * */
    public void upload(String token,File data,String key,UpCompletionHandler completionHandler,UploadOptions options) {
        // With no handler from the caller, the outcome is only written to the log, so the caller
        // gets no notice of success or failure.
        if(completionHandler == null){
            completionHandler = new UpCompletionHandler() {
                @Override
                public void complete(String key, ResponseInfo info, JSONObject response) {
                    if (info.isOK()) {
                        Log.i(TAG, "Upload Success");
                    } else {
                        Log.i(TAG, "Upload Fail");
                        //如果失败，这里可以把info信息上报给自己的服务器，便于后面分析上传错误原因
                    }
                    Log.i(TAG, key + ",\r\n " + info + ",\r\n " + response);
                }
            };
        }

        // The SDK reads the field each time it polls the signal, so a cancel() made after the
        // upload has started still takes effect.
        UpCancellationSignal c = new UpCancellationSignal() {
            @Override
            public boolean isCancelled() {
                return isCancelled;
            }
        };

        // The defaults log progress per key and attach the cancellation signal. Options passed by
        // the caller are used as given, so cancel() does not reach those uploads.
        if(options == null){
            options = new UploadOptions(null, null, false,
                    new UpProgressHandler() {
                        public void progress(String key, double percent) {
                            Log.i(TAG, key + ": " + percent);
                        }
                    },c);
        }

        // put is asynchronous: it returns at once and the result arrives later through the
        // completion handler.
        uploadManager.put(data, key, token, completionHandler, options);
    }
    /**
     * Same defaults and flow as the File version, but the content is an in-memory byte array.
     */
    public void upload(String token,byte[] data,String key,UpCompletionHandler completionHandler,UploadOptions options) {
        if(completionHandler == null){
            completionHandler = new UpCompletionHandler() {
                @Override
                public void complete(String key, ResponseInfo info, JSONObject response) {
                    if (info.isOK()) {
                        Log.i(TAG, "Upload Success");
                    } else {
                        Log.i(TAG, "Upload Fail");
                        //如果失败，这里可以把info信息上报给自己的服务器，便于后面分析上传错误原因
                    }
                    Log.i(TAG, key + ",\r\n " + info + ",\r\n " + response);
                }
            };
        }

        UpCancellationSignal c = new UpCancellationSignal() {
            @Override
            public boolean isCancelled() {
                return isCancelled;
            }
        };

        if(options == null){
            options = new UploadOptions(null, null, false,
                    new UpProgressHandler() {
                        public void progress(String key, double percent) {
                            Log.i(TAG, key + ": " + percent);
                        }
                    },c);
        }

        uploadManager.put(data, key, token, completionHandler, options);
    }
    /**
     * Sets the flag read by every default cancellation signal from this instance. No method here
     * sets it back to false, so uploads started afterwards with default options also see it as
     * cancelled.
     */
    public void cancel(){
        isCancelled = true;
    }

    /**
     * A three-step chain: fetch an upload token, upload the file under the given key, then tell
     * the server that key is the new avatar. Each step starts only from the success callback of
     * the one before it. tag is passed through to the final event so subscribers can tell which
     * request it answers.
     */
    public void getToken(final String tag,final File file,final String key,final Context context){
        HttpCallback tokenCallback = new HttpCallback() {
            @Override
            public void onSuccess(String t) {
                Log.i("QiNiuUtil", "get7Token: onSuccess "+t);
                try {
                    JSONObject jsonObject = new JSONObject(t);
                    int code = jsonObject.getInt("code");
                    // Code 0 carries the token under data.token, and code 100 means the login has
                    // expired. Any other code ends the flow silently.
                    if(code==0){
                        String uploadToken = jsonObject.getJSONObject("data").getString("token");
                        UpCompletionHandler completionHandler = new UpCompletionHandler() {
                            @Override
                            public void complete(String k, ResponseInfo info, JSONObject response) {
                                Log.i("QiNiuUtil", "complete: key "+k);
                                Log.i("QiNiuUtil", "complete: info "+info);
                                Log.i("QiNiuUtil", "complete: response "+response);
                                // Only a stored file becomes the avatar. A cancelled upload
                                // ends on the SDK's own thread, so the toast goes to the main one.
                                if (!info.isOK()) {
                                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context,"上传头像失败！",Toast.LENGTH_LONG).show());
                                    return;
                                }
                                // The avatar request sends the key the storage reported back (k),
                                // with the same uid and x-token credentials as the token request.
                                HttpParams params = new HttpParams();
                                params.putHeaders("x-token", Datas.getUserInfo().getData().getToken());
                                params.put("uid",Datas.getUserInfo().getData().getUid()+"");
                                params.put("avatar",k);
                                HttpCallback httpCallback = new HttpCallback() {
                                    @Override
                                    public void onSuccess(String t) {
                                        Log.i("QiNiuUtil", "AVATAR onSuccess: " + t);
                                        try {
                                            JSONObject jsonObject = new JSONObject(t);
                                            int code = jsonObject.getInt("code");
                                            // The avatar URL returned by the server is stored in
                                            // memory, then persisted, and only then announced, so
                                            // subscribers reading Datas see the new value.
                                            if(code==0){
                                                Datas.getUserInfo().getData().setAvatar(jsonObject.getJSONObject("data").getString("avatar"));
                                                Datas.updateUserInfo();
                                                // A sticky post is kept by EventBus, so a subscriber
                                                // that registers after this point still receives the
                                                // latest avatar event.
                                                EventBus.getDefault().postSticky(new Event_Update_Avatar(tag,jsonObject.getJSONObject("data").getString("avatar")));
                                            }else if (code==100){
                                                Toast.makeText(context,"登录失效，请重新登录！",Toast.LENGTH_LONG).show();
                                                Datas.clearData();
                                                Intent intent = new Intent(context, TelActivity.class);
                                                context.startActivity(intent);
                                                if(context instanceof Activity){
                                                    ((Activity)context).finish();
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    @Override
                                    public void onFailure(VolleyError error) {
                                        Log.i("QiNiuUtil", "AVATAR onFailure: " + error);
                                        // A network failure of the avatar call shows the same
                                        // message as a failed upload, while a reply with an
                                        // unexpected code shows nothing.
                                        Toast.makeText(context,"上传头像失败！",Toast.LENGTH_LONG).show();
                                    }
                                };
                                // A form POST in UTF-8 with caching off, so each avatar change
                                // reaches the server.
                                new RxVolley
                                        .Builder()
                                        .url("https://imapi.example/api/v1/user/update/avatar.json")
                                        .httpMethod(RxVolley.Method.POST)
                                        .contentType(RxVolley.ContentType.FORM)
                                        .params(params)
                                        .shouldCache(false)
                                        .callback(httpCallback)
                                        .encoding("UTF-8")
                                        .doTask();
                            }
                        };
                        // Passing null options selects the defaults, so this upload honours
                        // cancel().
                        upload(uploadToken,file,key,completionHandler, null);
                    }else if (code==100){
                        Toast.makeText(context,"登录失效，请重新登录！",Toast.LENGTH_LONG).show();
                        Datas.clearData();
                        Intent intent = new Intent(context, TelActivity.class);
                        context.startActivity(intent);
                        if(context instanceof Activity){
                            ((Activity)context).finish();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(VolleyError error) {
                // A failed token request is only logged: the user sees no message and no upload
                // starts.
                Log.i("QiNiuUtil", "get7Token: onSuccess "+error.getMessage());
            }
        };
        // The token request identifies the user by uid in the form body and x-token in a header,
        // both read from Datas at call time.
        HttpParams params = new HttpParams();
        Log.i(TAG, "getToken: uid" +Datas.getUserInfo().getData().getUid());
        params.put("uid",Datas.getUserInfo().getData().getUid()+"");
        params.putHeaders("x-token",Datas.getUserInfo().getData().getToken());
        new RxVolley
                .Builder()
                .url("https://imapi.example/api/v1/user/qiniu/token.json")
                .httpMethod(RxVolley.Method.POST)
                .contentType(RxVolley.ContentType.FORM)
                .params(params)
                .shouldCache(false)
                .callback(tokenCallback)
                .encoding("UTF-8")
                .doTask();
    }
    /**
     * Same token fetch as above, but the bytes are stored under a key built from the user id, and
     * the completion handler only logs. For example, uid 42 gives the key "u_42".
     */
    public void getToken(final byte[] data,final Context context){
        HttpCallback tokenCallback = new HttpCallback() {
            @Override
            public void onSuccess(String t) {
                Log.i("QiNiuUtil", "get7Token: onSuccess "+t);
                try {
                    JSONObject jsonObject = new JSONObject(t);
                    int code = jsonObject.getInt("code");
                    if(code==0){
                        String uploadToken = jsonObject.getJSONObject("data").getString("token");
                        UpCompletionHandler completionHandler = new UpCompletionHandler() {
                            @Override
                            public void complete(String k, ResponseInfo info, JSONObject response) {
                                Log.i("QiNiuUtil", "complete: key "+k);
                                Log.i("QiNiuUtil", "complete: info "+info);
                                Log.i("QiNiuUtil", "complete: response "+response);
                            }
                        };
                        // No avatar update follows this upload, and a failed upload shows nothing
                        // to the user.
                        upload(uploadToken,data,"u_"+Datas.getUserInfo().getData().getUid(),completionHandler, null);
                    }else if (code==100){
                        Toast.makeText(context,"登录失效，请重新登录！",Toast.LENGTH_LONG).show();
                        Datas.clearData();
                        Intent intent = new Intent(context, TelActivity.class);
                        context.startActivity(intent);
                        if(context instanceof Activity){
                            ((Activity)context).finish();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(VolleyError error) {
                Log.i("QiNiuUtil", "get7Token: onSuccess "+error.getMessage());
            }
        };
        HttpParams params = new HttpParams();
        Log.i(TAG, "getToken: uid" +Datas.getUserInfo().getData().getUid());
        params.put("uid",Datas.getUserInfo().getData().getUid()+"");
        params.putHeaders("x-token",Datas.getUserInfo().getData().getToken());
        new RxVolley
                .Builder()
                .url("https://imapi.example/api/v1/user/qiniu/token.json")
                .httpMethod(RxVolley.Method.POST)
                .contentType(RxVolley.ContentType.FORM)
                .params(params)
                .shouldCache(false)
                .callback(tokenCallback)
                .encoding("UTF-8")
                .doTask();
    }

}
