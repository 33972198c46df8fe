package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.Function;

/**
 * Stands in for the IM server (TCP, one JSON object per line; the client is
 * stubs/com/beetle/im/IMService.java). Keeps every user's messages in memory (a sent message also
 * for its sender), numbered 1, 2, ... per user; that number is the sync key a client sends back
 * when it connects.
 */
public class ImServer {
    private final int port;
    private final Function<String, Long> uidOfToken;
    private final BiPredicate<Long, Long> areFriends;
    private ServerSocket server;
    private final Map<Long, List<Conn>> online = new HashMap<>();
    private final Map<Long, List<JsonObject>> mailbox = new HashMap<>();
    private final Map<Long, List<String>> heldSystem = new HashMap<>();

    public ImServer(int port, Function<String, Long> uidOfToken, BiPredicate<Long, Long> areFriends) {
        this.port = port;
        this.uidOfToken = uidOfToken;
        this.areFriends = areFriends;
    }

    public void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("im.messenger.example"), port));
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    Thread c = new Thread(() -> serve(s), "im_conn");
                    c.setDaemon(true);
                    c.start();
                }
            } catch (IOException e) {
                // server socket closed by stop()
            }
        }, "im_accept");
        t.setDaemon(true);
        t.start();
    }

    public synchronized void stop() {
        try {
            if (server != null) server.close();
        } catch (IOException e) {
            // already closed
        }
        for (List<Conn> conns : online.values()) {
            for (Conn c : conns) c.close();
        }
        online.clear();
    }

    /** Forgets every queued message (a fresh server). */
    public synchronized void reset() {
        mailbox.clear();
        heldSystem.clear();
    }

    /** Sends a system message to the user's connections, or holds it until the user connects. */
    public synchronized void sendSystem(long uid, String json) {
        List<Conn> conns = online.get(uid);
        if (conns == null || conns.isEmpty()) {
            heldSystem.computeIfAbsent(uid, k -> new ArrayList<>()).add(json);
            return;
        }
        for (Conn c : conns) c.send(system(json));
    }

    private void serve(Socket s) {
        Conn conn = null;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            conn = new Conn(s);
            String line = in.readLine();
            if (line == null) return;
            JsonObject auth = JsonParser.parseString(line).getAsJsonObject();
            String token = auth.get("token").isJsonNull() ? null : auth.get("token").getAsString();
            Long uid = token == null ? null : uidOfToken.apply(token);
            JsonObject reply = new JsonObject();
            reply.addProperty("type", "auth");
            reply.addProperty("ok", uid != null);
            if (uid == null) {
                conn.send(reply);
                return;
            }
            conn.uid = uid;
            conn.token = token;
            login(conn, reply, auth.get("sync_key").getAsLong());
            while ((line = in.readLine()) != null) {
                JsonObject o = JsonParser.parseString(line).getAsJsonObject();
                if (o.get("type").getAsString().equals("msg")) route(conn, o);
            }
        } catch (IOException | RuntimeException e) {
            // connection dropped or sent something unreadable
        } finally {
            synchronized (this) {
                if (conn != null && online.containsKey(conn.uid)) online.get(conn.uid).remove(conn);
            }
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private synchronized void login(Conn conn, JsonObject reply, long syncKey) {
        List<Conn> conns = online.computeIfAbsent(conn.uid, k -> new ArrayList<>());
        for (Conn old : conns) {
            if (!old.token.equals(conn.token)) {
                JsonObject data = new JsonObject();
                data.addProperty("token", old.token);
                data.addProperty("content", "您的账号已在其他设备登录");
                JsonObject down = new JsonObject();
                down.addProperty("cmd", "down");
                down.add("data", data);
                old.send(system(down.toString()));
            }
        }
        conns.add(conn);
        conn.send(reply);
        List<JsonObject> box = mailbox.getOrDefault(conn.uid, new ArrayList<>());
        for (int i = (int) Math.max(syncKey, 0); i < box.size(); i++) conn.send(box.get(i));
        List<String> held = heldSystem.remove(conn.uid);
        if (held != null) {
            for (String json : held) conn.send(system(json));
        }
    }

    private synchronized void route(Conn from, JsonObject o) {
        long receiver = o.get("receiver").getAsLong();
        JsonObject answer = new JsonObject();
        answer.add("seq", o.get("seq"));
        if (!areFriends.test(from.uid, receiver)) {
            JsonObject data = new JsonObject();
            data.addProperty("uid", receiver);
            data.addProperty("msg_id", uuidOf(o));
            data.addProperty("status", 1);
            JsonObject notFriend = new JsonObject();
            notFriend.addProperty("cmd", "not_friend");
            notFriend.add("data", data);
            from.send(system(notFriend.toString()));
            answer.addProperty("type", "fail");
            from.send(answer);
            return;
        }
        // the sender's own devices get a copy too (sync), as the app expects of its own receipts
        for (long to : receiver == from.uid ? new long[]{receiver} : new long[]{receiver, from.uid}) {
            List<JsonObject> box = mailbox.computeIfAbsent(to, k -> new ArrayList<>());
            JsonObject m = new JsonObject();
            m.addProperty("type", "msg");
            m.addProperty("key", box.size() + 1);
            m.addProperty("sender", from.uid);
            m.addProperty("receiver", receiver);
            m.add("timestamp", o.get("timestamp"));
            m.add("content", o.get("content"));
            box.add(m);
            for (Conn c : online.getOrDefault(to, new ArrayList<>())) c.send(m);
        }
        answer.addProperty("type", "ack");
        from.send(answer);
    }

    private static String uuidOf(JsonObject msg) {
        try {
            return JsonParser.parseString(msg.get("content").getAsString()).getAsJsonObject().get("uuid").getAsString();
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static JsonObject system(String json) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "system");
        o.addProperty("content", json);
        return o;
    }

    private static class Conn {
        final Socket socket;
        final Writer out;
        long uid;
        String token;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        synchronized void send(JsonObject o) {
            try {
                out.write(o + "\n");
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
