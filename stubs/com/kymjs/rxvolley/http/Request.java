// Stand-in for RxVolley's com.kymjs.rxvolley.http.Request: one request, sent by RxVolley.Builder.doTask
// to the config's URL with its method; subclasses give the headers and body.
package com.kymjs.rxvolley.http;

import com.kymjs.rxvolley.client.HttpCallback;
import com.kymjs.rxvolley.client.RequestConfig;

import java.util.HashMap;
import java.util.Map;

public class Request<T> {
    private final RequestConfig config;
    private final HttpCallback callback;

    public Request(RequestConfig config, HttpCallback callback) {
        this.config = config;
        this.callback = callback;
    }

    public String getUrl() {
        return config.mUrl;
    }

    public int getMethod() {
        return config.mMethod;
    }

    public HttpCallback getCallback() {
        return callback;
    }

    public Map<String, String> getHeaders() {
        return new HashMap<>();
    }

    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    public byte[] getBody() {
        return null;
    }
}
