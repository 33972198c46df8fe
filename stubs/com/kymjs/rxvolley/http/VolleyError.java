// Stand-in for RxVolley's com.kymjs.rxvolley.http.VolleyError: a failed request.
package com.kymjs.rxvolley.http;

public class VolleyError extends Exception {
    /** The server's reply, or null when none came. */
    public final NetworkResponse networkResponse;

    public VolleyError(String message, NetworkResponse response) {
        super(message);
        networkResponse = response;
    }

    public VolleyError(Throwable cause) {
        super(cause);
        networkResponse = null;
    }
}
