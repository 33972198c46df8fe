// Stand-in for the app's servers: one HTTPS server on port 443 for every API host,
// Qiniu's upload hosts and file serving (the host names are mapped to this machine by the hosts file
// stubs/hosts), plus the IM server on port 8080. The key store is the file named by
// javax.net.ssl.trustStore (stubs/server.jks), which clients also trust; users come from
// standin/users.json beside it.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    public static final int HTTPS_PORT = 443;
    public static final int IM_PORT = 8080;
    private static StandInServer running;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Qiniu qiniu = new Qiniu();
    private final Store store;
    private final ImServer im;
    private HttpsServer https;
    private int nextReqId;

    private StandInServer() throws IOException {
        Path jks = Path.of(System.getProperty("javax.net.ssl.trustStore", "stubs/server.jks"));
        store = new Store(jks.resolveSibling("standin/users.json"), (uid, json) -> getImServer().sendSystem(uid, json));
        im = new ImServer(IM_PORT, store::uidOfToken, store::areFriends);
    }

    /** Starts both servers once; later calls return the running instance. */
    public static synchronized StandInServer start() throws Exception {
        if (running == null) {
            StandInServer s = new StandInServer();
            s.listen();
            running = s;
        }
        return running;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in server: HTTPS on " + HTTPS_PORT + ", IM on " + IM_PORT);
        Thread.currentThread().join();
    }

    private void listen() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore", "stubs/server.jks")), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("api.messenger.example"), HTTPS_PORT), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-https");
            t.setDaemon(true);
            return t;
        }));
        https.createContext("/", this::handle);
        https.start();
        im.start();
    }

    /** Loads the seed data again: users, friends, requests; drops stored files, remarks and queued IM messages. */
    public void reset() throws IOException {
        store.reset();
        im.reset();
    }

    public Store getStore() {
        return store;
    }

    public ImServer getImServer() {
        return im;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            byte[] body = ex.getRequestBody().readAllBytes();
            if (ex.getRequestMethod().equals("GET")) {
                if (path.equals("/v2/query")) {
                    send(ex, 200, Qiniu.zone());
                    return;
                }
                byte[] file = store.file(path);
                String mime = URLConnection.guessContentTypeFromName(path);
                ex.getResponseHeaders().set("Content-Type", mime == null ? "application/octet-stream" : mime);
                ex.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
                if (file != null) ex.getResponseBody().write(file);
            } else if (path.startsWith("/mkblk/") || path.startsWith("/bput/") || path.startsWith("/mkfile/")) {
                chunked(ex, path, body);
            } else if (path.startsWith("/log/")) {
                send(ex, 200, "{}");
            } else if (type.startsWith("multipart/form-data")) {
                upload(ex, path, multipart(body, type));
            } else {
                Map<String, Object> reply = store.call(path, form(new String(body, StandardCharsets.UTF_8)),
                        ex.getRequestHeaders().getFirst("x-token"));
                send(ex, reply == null ? 404 : 200, gson.toJson(reply == null ? Store.map("code", 404, "msg", "no such path") : reply));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, gson.toJson(Store.map("code", 500, "msg", String.valueOf(e))));
        } finally {
            ex.close();
        }
    }

    /** Qiniu's form upload on "/" (token, key, file) and the app's own uploads (x-token, file). */
    private void upload(HttpExchange ex, String path, Map<String, byte[]> parts) throws IOException {
        byte[] file = parts.get("file");
        if (path.equals("/")) {
            String token = parts.containsKey("token") ? new String(parts.get("token"), StandardCharsets.UTF_8) : null;
            if (!Qiniu.valid(token) || file == null) {
                qiniuReply(ex, 401, Store.map("error", "bad token or no file"));
                return;
            }
            String hash = Qiniu.hash(file);
            String key = parts.containsKey("key") ? new String(parts.get("key"), StandardCharsets.UTF_8) : hash;
            store.putFile("/" + key, file);
            qiniuReply(ex, 200, Store.map("key", key, "hash", hash));
            return;
        }
        if (!path.equals("/audios") && !path.equals("/api/v1/tool/images")) {
            send(ex, 404, gson.toJson(Store.map("code", 404, "msg", "no such path")));
        } else if (store.uidOfToken(ex.getRequestHeaders().getFirst("x-token")) == null) {
            send(ex, 200, gson.toJson(Store.map("code", 100, "msg", "登录失效", "data", Map.of())));
        } else if (file == null) {
            send(ex, 200, gson.toJson(Store.map("code", 1, "msg", "no file", "data", Map.of())));
        } else {
            String name = parts.containsKey("filename") ? new String(parts.get("filename"), StandardCharsets.UTF_8) : "";
            String ext = name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
            String stored = (path.equals("/audios") ? "/audios/" : "/images/") + UUID.randomUUID() + ext;
            store.putFile(stored, file);
            send(ex, 200, gson.toJson(Store.map("code", 0, "msg", "ok", "data", Store.map("url", "https://im-api.example" + stored))));
        }
    }

    /** Qiniu's chunked upload: blocks, then the file made of them. */
    private void chunked(HttpExchange ex, String path, byte[] body) throws IOException {
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        if (!Qiniu.valid(auth.replaceFirst("^UpToken ", ""))) {
            qiniuReply(ex, 401, Store.map("error", "bad token"));
        } else if (!path.startsWith("/mkfile/")) {
            qiniuReply(ex, 200, qiniu.chunk(path, body));
        } else {
            byte[] file = qiniu.join(new String(body, StandardCharsets.UTF_8));
            if (file == null) {
                qiniuReply(ex, 701, Store.map("error", "unknown ctx"));
                return;
            }
            // The joined file is hashed as a single block, so a file over 4 MB gets 0x16 and the
            // SHA-1 of all its bytes. Qiniu's etag for such a file is 0x96 and the SHA-1 of its 4
            // MB blocks' SHA-1s.
            String hash = Qiniu.hash(file);
            String key = Qiniu.keyOf(path) == null ? hash : Qiniu.keyOf(path);
            store.putFile("/" + key, file);
            qiniuReply(ex, 200, Store.map("key", key, "hash", hash));
        }
    }

    private void qiniuReply(HttpExchange ex, int status, Object json) throws IOException {
        ex.getResponseHeaders().set("X-Reqid", "standin" + (++nextReqId));
        send(ex, status, gson.toJson(json));
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> m = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("\\bfilename=\"([^\"]*)\"");

    /** multipart/form-data fields by name; a file part's own name also goes under "filename". */
    static Map<String, byte[]> multipart(byte[] body, String type) {
        Map<String, byte[]> parts = new HashMap<>();
        byte[] delim = ("\r\n--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
        // the first delimiter has no CRLF before it
        int first = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0);
        int pos = first + delim.length - 2;
        while (first >= 0 && pos + 2 <= body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int head = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            int end = indexOf(body, delim, head + 4);
            if (head < 0 || end < 0) break;
            String headers = new String(body, pos, head - pos, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, head + 4, end);
            Matcher name = NAME.matcher(headers);
            if (name.find()) parts.put(name.group(1), content);
            Matcher file = FILENAME.matcher(headers);
            if (file.find()) parts.put("filename", file.group(1).getBytes(StandardCharsets.UTF_8));
            pos = end + delim.length;
        }
        return parts;
    }

    /** Where needle starts in data from from on, or -1. */
    private static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = from; i + needle.length <= data.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (data[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
