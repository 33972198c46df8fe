// Stand-in for RxVolley (com.kymjs.rxvolley), which no registry here serves: a real HTTP client
// on HttpURLConnection, run on a small background pool, with callbacks posted on the main looper.
package com.kymjs.rxvolley;

import android.os.Handler;
import android.os.Looper;

import com.kymjs.rxvolley.client.HttpCallback;
import com.kymjs.rxvolley.client.HttpParams;
import com.kymjs.rxvolley.client.RequestConfig;
import com.kymjs.rxvolley.http.NetworkResponse;
import com.kymjs.rxvolley.http.Request;
import com.kymjs.rxvolley.http.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RxVolley {

    public interface Method {
        int POST = 1;
    }

    public interface ContentType {
        int FORM = 0;
    }

    private static final ExecutorService POOL = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "rxvolley");
        t.setDaemon(true);
        return t;
    });

    public static class Builder {
        private final RequestConfig config = new RequestConfig();
        private HttpParams params = new HttpParams();
        private HttpCallback callback;
        private String encoding = "UTF-8";
        private Request<?> request;

        public Builder url(String url) {
            config.mUrl = url;
            return this;
        }

        public Builder httpMethod(int method) {
            config.mMethod = method;
            return this;
        }

        /** Only form bodies are sent. */
        public Builder contentType(int contentType) {
            return this;
        }

        public Builder params(HttpParams params) {
            this.params = params;
            return this;
        }

        /** Nothing is cached. */
        public Builder shouldCache(boolean shouldCache) {
            return this;
        }

        public Builder callback(HttpCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder encoding(String encoding) {
            this.encoding = encoding;
            return this;
        }

        public Builder setRequest(Request<?> request) {
            this.request = request;
            return this;
        }

        public void doTask() {
            Request<?> r = request;
            if (r == null) {
                final HttpParams p = params;
                final String charset = encoding;
                r = new Request<String>(config, callback) {
                    @Override
                    public Map<String, String> getHeaders() {
                        return p.getHeaders();
                    }

                    @Override
                    public String getBodyContentType() {
                        return "application/x-www-form-urlencoded; charset=" + charset;
                    }

                    @Override
                    public byte[] getBody() {
                        try {
                            StringBuilder sb = new StringBuilder();
                            for (Map.Entry<String, String> e : p.getUrlParams().entrySet()) {
                                if (sb.length() > 0) sb.append('&');
                                sb.append(URLEncoder.encode(e.getKey(), charset)).append('=')
                                        .append(URLEncoder.encode(e.getValue(), charset));
                            }
                            return sb.toString().getBytes(charset);
                        } catch (IOException e) {
                            throw new IllegalArgumentException(e);
                        }
                    }
                };
            }
            final Request<?> task = r;
            POOL.execute(() -> perform(task));
        }
    }

    private static void perform(Request<?> r) {
        final HttpCallback cb = r.getCallback();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(r.getUrl()).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            for (Map.Entry<String, String> h : r.getHeaders().entrySet()) {
                c.setRequestProperty(h.getKey(), h.getValue());
            }
            // Only POST writes a body. Any other method code goes out as a GET with no body, so
            // the form fields are not sent at all, unlike RxVolley, which carries a GET's params
            // in the URL.
            if (r.getMethod() == Method.POST) {
                byte[] body = r.getBody();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", r.getBodyContentType());
                try (OutputStream out = c.getOutputStream()) {
                    if (body != null) out.write(body);
                }
            }
            final int status = c.getResponseCode();
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                byte[] chunk = new byte[8192];
                for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
                in.close();
            }
            c.disconnect();
            final byte[] data = buf.toByteArray();
            if (status >= 200 && status < 300) {
                deliver(cb, () -> cb.onSuccess(new String(data, StandardCharsets.UTF_8)));
            } else {
                deliver(cb, () -> cb.onFailure(new VolleyError("HTTP " + status, new NetworkResponse(status, data))));
            }
        } catch (IOException | RuntimeException e) {
            deliver(cb, () -> cb.onFailure(new VolleyError(e)));
        }
    }

    private static void deliver(HttpCallback cb, Runnable call) {
        if (cb != null) new Handler(Looper.getMainLooper()).post(call);
    }
}
