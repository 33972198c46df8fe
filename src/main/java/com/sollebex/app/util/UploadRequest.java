/*
 * Builds a multipart/form-data request body that carries one file, for an RxVolley request.
 * getBody reads the whole file into memory and places it between an opening boundary with its part
 * headers and the closing boundary. getBodyContentType sends the same fixed boundary to the
 * receiver. getHeaders hands over whatever headers the HttpParams carry.
 */
package com.sollebex.app.util;

import com.kymjs.rxvolley.client.HttpCallback;
import com.kymjs.rxvolley.client.HttpParams;
import com.kymjs.rxvolley.client.RequestConfig;
import com.kymjs.rxvolley.http.Request;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Multipart upload of one file in the form field "file"; the headers (x-token) come from the
 * params.
 */
public class UploadRequest extends Request<byte[]> {

    /**
     * This value must be identical in getBodyContentType and getBody, because the receiver splits
     * the body on it.
     */
    private static final String BOUNDARY = "----UploadBoundary7MA4YWxkTrZu0gW";

    private final File file;
    private final HttpParams params;

    public UploadRequest(RequestConfig config, HttpCallback callback, File file, HttpParams params) {
        super(config, callback);
        this.file = file;
        this.params = params;
    }

    @Override
    public Map<String, String> getHeaders() {
        return params.getHeaders();
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + BOUNDARY;
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The part header is the boundary line, then a disposition that uses the file's own name
        // as filename, then a generic binary content type, then the blank line that ends the part
        // headers.
        String head = "--" + BOUNDARY + "\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n";
        // The file is read again on each call. Any read failure is rethrown unchecked, because
        // this override declares no checked exception.
        try (InputStream in = new FileInputStream(file)) {
            out.write(head.getBytes(StandardCharsets.UTF_8));
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The CRLF ends the file data, and the trailing "--" marks this part as the last one.
            out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
        return out.toByteArray();
    }
}
