// Stand-in for RxVolley's com.kymjs.rxvolley.http.NetworkResponse: status and body of a reply.
package com.kymjs.rxvolley.http;

public class NetworkResponse {
    public final int statusCode;
    public final byte[] data;

    public NetworkResponse(int statusCode, byte[] data) {
        this.statusCode = statusCode;
        this.data = data;
    }
}
