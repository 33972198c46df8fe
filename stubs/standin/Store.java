// Stand-in for the app's API server state and endpoints: users seeded from
// users.json, friendships, friend requests, remarks, settings and stored files, all in memory.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiConsumer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Keeps an in-memory API server state of users, login tokens, two-way friendships, friend
 * requests, per-friend remarks, stored files and feedback, and rebuilds it from the seed JSON on
 * construction and on each reset. Each call locks the store, checks that the x-token maps to a
 * user and that any uid field matches that user, and then dispatches on the path to a handler that
 * reads or changes this state. Handlers queue IM system messages in the outbox, and call sends
 * them through the push callback only after the lock is released. Replies are ordered maps holding
 * code, msg and data.
 */
public class Store {

    /** AddFriendActivity's QR key and prefix. */
    static final String AES_KEY = "YOUR_AES_KEY_16B";
    static final String QR_PREFIX = "sannew";

    public static class User {
        public long uid;
        public String token = "", nick_name = "", avatar = "", phone = "", sign = "";
        public int sex;
        public boolean notification = true;
        public String device_token = "";
    }

    public static class Req {
        public long id, uid, peer_uid;
        public String req_info = "";
        /** 1 pending, 2 agreed. */
        public int status = 1;
    }

    /** What a user keeps about one friend. */
    public static class Remark {
        public String mark_name = "", mark_content = "", phone = "";
        public long birth_day;
        public int sex;
    }

    private final Path seedFile;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    /** Sends an IM system message (uid, json). */
    private final BiConsumer<Long, String> push;
    private final Map<Long, User> users = new TreeMap<>();
    private final Map<Long, List<String>> tokens = new HashMap<>();
    private final Map<Long, Set<Long>> friends = new HashMap<>();
    private final Map<String, Remark> remarks = new HashMap<>();
    private final List<Req> requests = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    /** System messages (uid, json) waiting to be sent. */
    private final List<Object[]> outbox = new ArrayList<>();
    public final List<String> feedback = new ArrayList<>();
    private long nextReqId;

    public Store(Path seedFile, BiConsumer<Long, String> push) throws IOException {
        this.seedFile = seedFile;
        this.push = push;
        reset();
    }

    /** Forgets everything and loads the seed file again. */
    public synchronized void reset() throws IOException {
        users.clear();
        tokens.clear();
        friends.clear();
        remarks.clear();
        requests.clear();
        files.clear();
        feedback.clear();
        nextReqId = 1;
        JsonObject seed = gson.fromJson(Files.readString(seedFile), JsonObject.class);
        for (JsonElement row : seed.getAsJsonArray("users")) {
            User u = gson.fromJson(row, User.class);
            tokens.computeIfAbsent(u.uid, k -> new ArrayList<>()).add(u.token);
            if (!users.containsKey(u.uid)) {
                users.put(u.uid, u);
                if (!u.avatar.isEmpty()) files.put(URI.create(u.avatar).getPath(), placeholder(u.uid));
            }
        }
        for (JsonElement pair : seed.getAsJsonArray("friends")) {
            JsonArray a = pair.getAsJsonArray();
            befriend(a.get(0).getAsLong(), a.get(1).getAsLong());
        }
        for (JsonElement pair : seed.getAsJsonArray("requests")) {
            JsonArray a = pair.getAsJsonArray();
            newRequest(a.get(0).getAsLong(), a.get(1).getAsLong());
        }
    }

    /** A seeded user's avatar: one solid square, its colour from the uid. */
    private static byte[] placeholder(long uid) throws IOException {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((uid * 0.17f) % 1f, 0.5f, 0.8f);
        for (int y = 0; y < 96; y++) {
            for (int x = 0; x < 96; x++) img.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- used by the IM server and tests ----

    public synchronized Long uidOfToken(String token) {
        for (Map.Entry<Long, List<String>> e : tokens.entrySet()) {
            if (token != null && e.getValue().contains(token)) return e.getKey();
        }
        return null;
    }

    public synchronized boolean areFriends(Long a, Long b) {
        return a != null && b != null && friends.getOrDefault(a, Set.of()).contains(b);
    }

    public synchronized User user(long uid) {
        return users.get(uid);
    }

    public synchronized List<Req> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized byte[] file(String path) {
        return files.get(path);
    }

    public synchronized void putFile(String path, byte[] data) {
        files.put(path, data);
    }

    // ---- the API ----

    /**
     * Answers one API call: path, form fields, x-token. Null for an unknown path. The IM system
     * messages it makes go out after the store is unlocked, as the IM server locks itself first.
     */
    public Map<String, Object> call(String path, Map<String, String> p, String token) {
        Map<String, Object> reply;
        List<Object[]> out;
        synchronized (this) {
            reply = answer(path, p, token);
            out = new ArrayList<>(outbox);
            outbox.clear();
        }
        for (Object[] m : out) push.accept((Long) m[0], (String) m[1]);
        return reply;
    }

    private Map<String, Object> answer(String path, Map<String, String> p, String token) {
        Long me = uidOfToken(token);
        if (me == null || (p.containsKey("uid") && !p.get("uid").equals(me.toString()))) {
            return reply(100, "登录失效", Map.of());
        }
        User self = users.get(me);
        long peer = num(p.get("peer_uid"));
        switch (path) {
            case "/api/v1/user/upload/device_token.json":
                self.device_token = p.getOrDefault("device_token", "");
                return ok(Map.of());
            case "/api/v1/user/logout.json":
                self.device_token = ""; // a logged-out device gets no more pushes
                return ok(Map.of());
            case "/api/v1/tool/feedback.json":
                if (p.containsKey("content")) feedback.add(p.get("content"));
                return ok(Map.of());
            case "/api/v1/user/delete.json":
                deleteUser(me);
                return ok(Map.of());
            case "/api/v1/user/qiniu/token.json":
                return ok(Map.of("token", Qiniu.token()));
            case "/api/v1/user/update/avatar.json":
                String key = p.getOrDefault("avatar", "");
                self.avatar = key.startsWith("https://") ? key : "https://imapi.example/" + key;
                return ok(Map.of("avatar", self.avatar));
            case "/api/v1/user/update/nickname.json":
                self.nick_name = p.getOrDefault("nick_name", "");
                return ok(Map.of("nick_name", self.nick_name));
            case "/api/v1/user/my_info.json":
                return ok(map("uid", me, "nick_name", self.nick_name, "avatar", self.avatar, "phone", self.phone,
                        "sex", self.sex, "sign", self.sign, "notification", self.notification));
            case "/api/v1/user/update/notification.json":
                self.notification = Boolean.parseBoolean(p.get("notification"));
                return ok(Map.of());
            case "/api/v1/tool/common_info.json":
                return ok(Map.of("share_url", "https://im-web.example/share?uid=" + me));
            case "/api/v1/friend/list.json":
                List<Object> list = new ArrayList<>();
                for (long f : new TreeSet<>(friends.getOrDefault(me, Set.of()))) {
                    User u = users.get(f);
                    list.add(map("uid", f, "nick_name", u.nick_name, "mark_name", remark(me, f).mark_name,
                            "avatar", u.avatar, "appid", 0L, "sex", u.sex, "sign", u.sign));
                }
                return list.isEmpty() ? reply(2, "暂无好友", list) : ok(list);
            case "/api/v1/friend/info.json":
                User u = users.get(peer);
                if (u == null) return reply(1, "用户不存在", Map.of());
                Remark r = remark(me, peer);
                return ok(map("uid", peer, "nick_name", u.nick_name, "mark_name", r.mark_name, "avatar", u.avatar,
                        "sex", r.sex, "sign", u.sign, "phone", r.phone, "birth_day", r.birth_day,
                        "mark_content", r.mark_content));
            case "/api/v1/friend/update/info.json":
                if (!users.containsKey(peer)) return reply(1, "用户不存在", Map.of());
                Remark m = new Remark();
                m.mark_name = p.getOrDefault("mark_name", "");
                m.mark_content = p.getOrDefault("mark_content", "");
                m.phone = p.getOrDefault("phone", "");
                m.birth_day = num(p.get("birth_day"));
                m.sex = (int) num(p.get("sex"));
                remarks.put(me + ":" + peer, m);
                return ok(Map.of());
            case "/api/v1/friend/search.json":
                User found = find(p.get("search_str"));
                if (found == null) return reply(1, "未找到", Map.of());
                return ok(map("uid", found.uid, "nick_name", found.nick_name, "avatar", found.avatar));
            case "/api/v1/friend/jqsearch.json":
                return jqsearch(me, p.getOrDefault("search_str", ""));
            case "/api/v1/scan.json":
                User scanned = users.get(num(scan(p.get("code"))));
                if (scanned == null) return map("code", 1, "msg", "无效的二维码", "cmd", "", "data", Map.of());
                return map("code", 0, "msg", "ok", "cmd", "add_friend",
                        "data", map("uid", scanned.uid, "nick_name", scanned.nick_name, "avatar", scanned.avatar));
            case "/api/v1/friend/add.json":
                return add(me, peer);
            case "/api/v1/friend/request_list.json":
                List<Object> reqs = new ArrayList<>();
                for (int i = requests.size() - 1; i >= 0; i--) {
                    Req q = requests.get(i);
                    if (q.uid != me && q.peer_uid != me) continue;
                    User other = users.get(q.uid == me ? q.peer_uid : q.uid);
                    reqs.add(map("id", q.id, "uid", q.uid, "peer_uid", q.peer_uid, "nick_name", other.nick_name,
                            "avatar", other.avatar, "req_info", q.req_info, "status", q.status));
                }
                return ok(reqs);
            case "/api/v1/friend/agree.json":
                long id = num(p.get("req_id"));
                for (Req q : requests) {
                    if (q.id == id && q.peer_uid == me) {
                        agree(q);
                        return ok(Map.of());
                    }
                }
                return reply(1, "申请不存在", Map.of());
            case "/api/v1/friend/delete.json":
                friends.getOrDefault(me, new HashSet<>()).remove(peer);
                friends.getOrDefault(peer, new HashSet<>()).remove(me);
                remarks.remove(me + ":" + peer);
                remarks.remove(peer + ":" + me);
                return ok(Map.of());
            default:
                return null;
        }
    }

    private Map<String, Object> add(long me, long peer) {
        User other = users.get(peer);
        if (other == null || peer == me) return reply(1, "用户不存在", Map.of());
        if (areFriends(me, peer)) return reply(0, "已经是好友", Map.of("req_id", 0));
        for (Req q : requests) {
            if (q.status == 1 && q.uid == peer && q.peer_uid == me) {
                agree(q);
                return reply(0, "已成为好友", Map.of("req_id", 0));
            }
        }
        Req q = null;
        for (Req old : requests) {
            if (old.status == 1 && old.uid == me && old.peer_uid == peer) q = old;
        }
        if (q == null) q = newRequest(me, peer);
        outbox.add(new Object[]{peer, gson.toJson(map("cmd", "add", "data", map("uid", me, "nickname", users.get(me).nick_name)))});
        return reply(0, "好友申请已发送", Map.of("req_id", q.id));
    }

    /** The requester's peer agrees: friends both ways, and the requester hears of it. */
    private void agree(Req q) {
        q.status = 2;
        befriend(q.uid, q.peer_uid);
        outbox.add(new Object[]{q.uid, gson.toJson(map("cmd", "agree",
                "data", map("uid", q.peer_uid, "nickname", users.get(q.peer_uid).nick_name)))});
    }

    private Map<String, Object> jqsearch(long me, String text) {
        Map<String, List<Object>> groups = new LinkedHashMap<>();
        groups.put("好友", new ArrayList<>());
        groups.put("陌生人", new ArrayList<>());
        for (User u : users.values()) {
            if (u.uid == me || !(text.equals(String.valueOf(u.uid)) || text.equals(u.phone))) continue;
            boolean friend = areFriends(me, u.uid);
            String gtype = friend ? "好友" : "陌生人";
            groups.get(gtype).add(map("uid", u.uid, "phone", u.phone, "gtype", gtype, "nick_name", u.nick_name,
                    "avatar", u.avatar, "is_friend", friend, "mark_name", remark(me, u.uid).mark_name));
        }
        List<Object> data = new ArrayList<>();
        for (Map.Entry<String, List<Object>> g : groups.entrySet()) {
            if (!g.getValue().isEmpty()) data.add(map("gtype", g.getKey(), "users", g.getValue()));
        }
        return data.isEmpty() ? reply(1, "未找到联系人", data) : ok(data);
    }

    /** The user code of a scanned QR text (Base64, AES with the app's key, "sannew:add_friend:<code>"), or "". */
    static String scan(String code) {
        try {
            Cipher aes = Cipher.getInstance("AES");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            String text = new String(aes.doFinal(Base64.getMimeDecoder().decode(code)), StandardCharsets.UTF_8);
            String[] f = text.split(":");
            return f.length >= 3 && f[0].equals(QR_PREFIX) && f[1].equals("add_friend") ? f[2] : "";
        } catch (Exception e) {
            return "";
        }
    }

    private Req newRequest(long from, long to) {
        Req q = new Req();
        q.id = nextReqId++;
        q.uid = from;
        q.peer_uid = to;
        requests.add(q);
        return q;
    }

    private void befriend(long a, long b) {
        friends.computeIfAbsent(a, k -> new HashSet<>()).add(b);
        friends.computeIfAbsent(b, k -> new HashSet<>()).add(a);
    }

    private void deleteUser(long uid) {
        for (long f : friends.getOrDefault(uid, Set.of())) friends.get(f).remove(uid);
        friends.remove(uid);
        users.remove(uid);
        tokens.remove(uid);
        requests.removeIf(q -> q.uid == uid || q.peer_uid == uid);
        remarks.keySet().removeIf(k -> Arrays.asList(k.split(":")).contains(String.valueOf(uid)));
    }

    /** What me keeps about peer; before any edit, the peer's own phone and sex. */
    private Remark remark(long me, long peer) {
        Remark r = remarks.get(me + ":" + peer);
        if (r != null) return r;
        r = new Remark();
        User u = users.get(peer);
        r.phone = u.phone;
        r.sex = u.sex;
        return r;
    }

    private User find(String text) {
        for (User u : users.values()) {
            if (String.valueOf(u.uid).equals(text) || u.phone.equals(text)) return u;
        }
        return null;
    }

    private static long num(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> ok(Object data) {
        return reply(0, "ok", data);
    }

    private static Map<String, Object> reply(int code, String msg, Object data) {
        return map("code", code, "msg", msg, "data", data);
    }
}
