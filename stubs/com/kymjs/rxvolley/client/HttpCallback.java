// Stand-in for RxVolley's com.kymjs.rxvolley.client.HttpCallback: called on the main looper.
package com.kymjs.rxvolley.client;

import com.kymjs.rxvolley.http.NetworkResponse;
import com.kymjs.rxvolley.http.VolleyError;

import java.nio.charset.StandardCharsets;

public class HttpCallback {

    /** A 2xx reply's body. */
    public void onSuccess(String t) {
    }

    /** No reply or a non-2xx one; by default hands the status (-1 without a reply) and the reply body or error text on. */
    public void onFailure(VolleyError error) {
        NetworkResponse r = error.networkResponse;
        if (r == null) {
            onFailure(-1, error.getMessage());
        } else {
            onFailure(r.statusCode, new String(r.data, StandardCharsets.UTF_8));
        }
    }

    public void onFailure(int errorNo, String strMsg) {
    }
}
