/*
 * Keeps one client per instance. Each start or reconnect opens a link served by its own daemon
 * reading thread, tagged with a generation number that stop and every connect raise, so work from
 * an older link is dropped or reported as failed instead of touching the current one. Messages
 * sent while connecting wait in a list and go out once auth succeeds. Sent ones wait in a map
 * keyed by sequence number until the server answers ack or fail. Callbacks go through the looper
 * set by setLooper, or run inline on the posting thread when none is set.
 */
package com.beetle.im;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the com.beetle.im IM client library: a TCP client that speaks one JSON object per
 * line with the IM server stand-in (stubs/standin/ImServer.java). Callbacks run on the looper
 * given to setLooper.
 */
public class IMService {

    public enum ConnectState {
        STATE_UNCONNECTED, STATE_CONNECTING, STATE_CONNECTED, STATE_CONNECTFAIL
    }

    private static final IMService instance = new IMService();

    public static IMService getInstance() {
        return instance;
    }

    private String host;
    private int port;
    private String token;
    private String deviceID;
    private boolean keepAlive;
    private volatile long syncKey;
    private volatile Looper looper;
    private volatile PeerMessageHandler peerHandler;
    private GroupMessageHandler groupHandler;
    private CustomerMessageHandler customerHandler;
    private volatile SyncKeyHandler syncKeyHandler;
    private final List<SystemMessageObserver> observers = new CopyOnWriteArrayList<>();

    private volatile ConnectState state = ConnectState.STATE_UNCONNECTED;
    private boolean started;
    private int generation;
    private Socket socket;
    private Writer out;
    private int seq;
    private final List<IMMessage> waiting = new ArrayList<>();
    private final Map<Integer, IMMessage> unacked = new HashMap<>();

    /** The app uses getInstance(); a test may build a second client for another user. */
    public IMService() {
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public void startAlarm(Context context) {
    }

    public void stopAlarm(Context context) {
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public void setLooper(Looper looper) {
        this.looper = looper;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Empty in this stub, so a change of network never causes a reconnect by itself, whereas the
     * library registers a receiver for connectivity changes here. Here a dropped link comes back
     * only through start or _enterForeground.
     */
    public void registerConnectivityChangeReceiver(Context context) {
    }

    public void setPeerMessageHandler(PeerMessageHandler handler) {
        this.peerHandler = handler;
    }

    public void setGroupMessageHandler(GroupMessageHandler handler) {
        this.groupHandler = handler;
    }

    public void setCustomerMessageHandler(CustomerMessageHandler handler) {
        this.customerHandler = handler;
    }

    public void setSyncKey(long syncKey) {
        this.syncKey = syncKey;
    }

    public void setSyncKeyHandler(SyncKeyHandler handler) {
        this.syncKeyHandler = handler;
    }

    public void addSystemObserver(SystemMessageObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public ConnectState getConnectState() {
        return state;
    }

    public synchronized void start() {
        started = true;
        if (state != ConnectState.STATE_CONNECTING && state != ConnectState.STATE_CONNECTED) {
            connect();
        }
    }

    public synchronized void stop() {
        started = false;
        generation++;
        closeSocket();
        state = ConnectState.STATE_UNCONNECTED;
        failPending();
    }

    /** Reconnects a started client whose link has dropped; does nothing before start. */
    public synchronized void _enterForeground() {
        if (started && (state == ConnectState.STATE_UNCONNECTED || state == ConnectState.STATE_CONNECTFAIL)) {
            connect();
        }
    }

    public void _enterBackground() {
    }

    /**
     * Returns at once: the message goes out on the client's looper only after the calling thread's
     * current work, as over a real network no answer comes back before that. Then it is sent when
     * connected, queued while connecting, else reported as a failure; a stop or new link in between
     * fails it too, as a real client's send queue goes with its link.
     */
    public void sendPeerMessageAsync(IMMessage msg) {
        int gen;
        synchronized (this) {
            gen = generation;
        }
        Looper caller = Looper.myLooper();
        if (caller == null) {
            post(() -> sendNow(msg, gen));
        } else {
            new Handler(caller).post(() -> post(() -> sendNow(msg, gen)));
        }
    }

    private synchronized void sendNow(IMMessage msg, int gen) {
        if (gen == generation && state == ConnectState.STATE_CONNECTED) {
            send(msg);
        } else if (gen == generation && state == ConnectState.STATE_CONNECTING) {
            waiting.add(msg);
        } else {
            post(() -> {
                if (peerHandler != null) peerHandler.handleMessageFailure(msg);
            });
        }
    }

    private void connect() {
        state = ConnectState.STATE_CONNECTING;
        int gen = ++generation;
        String h = host;
        int p = port;
        String t = token;
        long key = syncKey;
        Thread thread = new Thread(() -> run(gen, h, p, t, key), "im_client");
        thread.setDaemon(true);
        thread.start();
    }

    private void run(int gen, String h, int p, String t, long key) {
        boolean connected = false;
        try (Socket s = new Socket(InetAddress.getByName(h), p)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            Writer w = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            JsonObject auth = new JsonObject();
            auth.addProperty("type", "auth");
            auth.addProperty("token", t);
            auth.addProperty("sync_key", key);
            w.write(auth + "\n");
            w.flush();
            String line = in.readLine();
            if (line == null || !JsonParser.parseString(line).getAsJsonObject().get("ok").getAsBoolean()) {
                throw new IOException("IM login refused");
            }
            synchronized (this) {
                if (gen != generation) return;
                socket = s;
                out = w;
                state = ConnectState.STATE_CONNECTED;
                connected = true;
                for (IMMessage m : waiting) send(m);
                waiting.clear();
            }
            while ((line = in.readLine()) != null) {
                dispatch(JsonParser.parseString(line).getAsJsonObject());
            }
        } catch (IOException | RuntimeException e) {
            // the link failed or closed; state is set below
        }
        synchronized (this) {
            if (gen != generation) return;
            closeSocket();
            state = connected ? ConnectState.STATE_UNCONNECTED : ConnectState.STATE_CONNECTFAIL;
            failPending();
        }
    }

    private void dispatch(JsonObject o) {
        String type = o.get("type").getAsString();
        if (type.equals("msg")) {
            IMMessage m = new IMMessage();
            m.sender = o.get("sender").getAsLong();
            m.receiver = o.get("receiver").getAsLong();
            m.timestamp = o.get("timestamp").getAsInt();
            m.content = o.get("content").isJsonNull() ? null : o.get("content").getAsString();
            long key = o.get("key").getAsLong();
            syncKey = key;
            post(() -> {
                if (peerHandler != null) peerHandler.handleMessage(m);
                if (syncKeyHandler != null) syncKeyHandler.saveSyncKey(key);
            });
        } else if (type.equals("ack") || type.equals("fail")) {
            IMMessage m;
            synchronized (this) {
                m = unacked.remove(o.get("seq").getAsInt());
            }
            if (m != null) {
                post(() -> {
                    if (peerHandler == null) return;
                    if (type.equals("ack")) peerHandler.handleMessageACK(m);
                    else peerHandler.handleMessageFailure(m);
                });
            }
        } else if (type.equals("system")) {
            String content = o.get("content").getAsString();
            post(() -> {
                for (SystemMessageObserver observer : observers) observer.onSystemMessage(content);
            });
        }
    }

    private void send(IMMessage msg) {
        int id = ++seq;
        unacked.put(id, msg);
        JsonObject o = new JsonObject();
        o.addProperty("type", "msg");
        o.addProperty("seq", id);
        o.addProperty("sender", msg.sender);
        o.addProperty("receiver", msg.receiver);
        o.addProperty("timestamp", msg.timestamp);
        o.addProperty("content", msg.content);
        try {
            out.write(o + "\n");
            out.flush();
        } catch (IOException e) {
            // closing ends the reading thread, which fails the pending messages
            closeSocket();
        }
    }

    private void failPending() {
        List<IMMessage> failed = new ArrayList<>(waiting);
        failed.addAll(unacked.values());
        waiting.clear();
        unacked.clear();
        for (IMMessage m : failed) {
            post(() -> {
                if (peerHandler != null) peerHandler.handleMessageFailure(m);
            });
        }
    }

    private void closeSocket() {
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            // already closed
        }
        socket = null;
        out = null;
    }

    private void post(Runnable r) {
        Looper l = looper;
        if (l == null) {
            r.run();
        } else {
            new Handler(l).post(r);
        }
    }
}
