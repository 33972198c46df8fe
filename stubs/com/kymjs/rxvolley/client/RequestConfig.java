// Stand-in for RxVolley's com.kymjs.rxvolley.client.RequestConfig: where and how a request goes.
package com.kymjs.rxvolley.client;

public class RequestConfig {
    public String mUrl;
    public Object mTag;
    /** RxVolley.Method: 0 GET, 1 POST. */
    public int mMethod;
}
