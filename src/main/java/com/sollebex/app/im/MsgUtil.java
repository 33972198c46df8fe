/*
 * Static helpers that read a Msg whose content is a JSON string. They work out the message type,
 * uuid, text, audio URL and duration, and the shared contact, and they decide who sent the message
 * and whether to store it. getMsgType checks keys in a fixed order (text, audio, read,
 * friend_share, image, location_share), and the first non-empty value decides the type. The two
 * deleted-message placeholder strings count as text and have uuid "-1". Parse failures are logged
 * and give -1, "" or 0 instead of being thrown, except in getUser.
 */
package com.sollebex.app.im;

import android.util.Log;

import com.google.gson.Gson;
import com.sollebex.app.base.Datas;
import com.sollebex.app.db.DataManager;
import com.sollebex.app.db.Msg;
import com.sollebex.app.db.Session;
import com.sollebex.app.db.Session_;
import com.sollebex.app.im.msg_model.Userinfo;

import org.json.JSONException;
import org.json.JSONObject;

public class MsgUtil {
    static String TAG = "MsgUtil";

    /**
     * 判断是否是自己发的消息
     */
    public static boolean isSelf(Msg c) {
        // Compares against the logged-in user's uid.
        if (c.getSender() == Datas.getUserInfo().getData().getUid()) {
            return true;
        }
        return false;
    }


    /**
     * Types read and -1 fall through without storing, so only the five chat types reach the
     * message box.
     */
    public static void saveMsg(Msg m) {
        int type = getMsgType(m);
        switch (type) {
            case MsgEvent.MSG_MAP:
                DataManager.getInstance().getMsgBox().put(m);
                break;
            case MsgEvent.MSG_TEXT:
                DataManager.getInstance().getMsgBox().put(m);
                break;
            case MsgEvent.MSG_AUDIO:
                DataManager.getInstance().getMsgBox().put(m);
                break;
            case MsgEvent.MSG_READ:
                break;
            case MsgEvent.MSG_USER:
                DataManager.getInstance().getMsgBox().put(m);
                break;
            case MsgEvent.MSG_IMG:
                DataManager.getInstance().getMsgBox().put(m);
                break;
        }
    }

    /**
     * Tries the "uuid" key first, then "msgid", and returns "" if neither parses.
     */
    public static String getUuId(Msg m) {
        if (m.content != null) {
            if (m.content.equals("发送消息已删除") || m.content.equals("收到消息已删除")) {
                return "-1";
            }
        }
        JSONObject js = null;
        String msg = m.getContent();
        try {
            js = new JSONObject(msg);
            return js.getString("uuid");
        } catch (JSONException e) {
            e.printStackTrace();
            try {
                return new JSONObject(msg).getString("msgid");
            } catch (JSONException e1) {
                e1.printStackTrace();
                return "";
            }
        }
    }

    public static int getMsgType(Msg m) {
        if (m.content != null) {
            if (m.content.equals("发送消息已删除") || m.content.equals("收到消息已删除")) {
                return MsgEvent.MSG_TEXT;
            }
        }
        JSONObject js = null;
        String msg = m.getContent();
        // Empty content gives -1 before any JSON parsing.
        if (msg.isEmpty()) return -1;
        try {
            js = new JSONObject(msg);
            // optString returns "" for a missing key, so a present but empty value also falls
            // through. For example, {"text":"","audio":{...}} skips text, and the audio object
            // gives non-empty text, so the result is MSG_AUDIO.
            String s = js.optString("text");
            if (!s.isEmpty()) {
                return MsgEvent.MSG_TEXT;
            }
            s = js.optString("audio");
            if (!s.isEmpty()) {
                return MsgEvent.MSG_AUDIO;
            }
            s = js.optString("read");
            if (!s.isEmpty()) {
                return MsgEvent.MSG_READ;
            }
            s = js.optString("friend_share");
            if (!s.isEmpty()) {
                return MsgEvent.MSG_USER;
            }
            s = js.optString("image");
            if (!s.isEmpty()) {
                return MsgEvent.MSG_IMG;
            }
            s = js.optString("location_share");
            if (!s.isEmpty()) {
                return MsgEvent.MSG_MAP;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static String getText(Msg msg) {
        String s = msg.getContent();

        try {
            JSONObject js = new JSONObject(s);
            String m = js.getString("text");
            // Empty text returns "", the same as a parse failure.
            if (!m.equals("")) {
                return m;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "getText: " + e.getMessage());
        }
        return "";
    }

    public static String getAudioUrl(Msg msg) {
        String s = msg.getContent();

        try {
            JSONObject js = new JSONObject(s);
            JSONObject audio = js.getJSONObject("audio");
            String url = audio.getString("url");
            if (url.length() != 0) {
                return url;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static long getAudioDuration(Msg msg) {
        String s = msg.getContent();
        // Stays 0 when the audio object or duration is missing.
        long duration = 0;
        try {
            JSONObject js = new JSONObject(s);
            JSONObject audio = js.getJSONObject("audio");
            duration = audio.getLong("duration");
            Log.e(TAG, "getAudioDuration: " + duration);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "getAudioDuration: " + e.getMessage());
        }

        return duration;
    }

    public static Session findSessionByUserId(long userId) {
        // Sessions with an empty avatar or name do not match, so sessions still waiting for their
        // profile are treated as absent.
        return DataManager.getInstance().getSessionBox().query().equal(Session_.uid, userId).equal(Session_.belong, Datas.getUserInfo().getData().getUid()).notEqual(Session_.avator, "").notEqual(Session_.name, "").build().findFirst();
    }


    /**
     * 返回联系人信息
     */
    public static Userinfo.User getUser(Msg m){
        String msg = m.getContent();
        Gson gson = new Gson();
        // Gson maps the whole content onto Userinfo; unlike the JSON helpers above, a parse error
        // here is not caught.
        Userinfo userinfo = gson.fromJson(msg, Userinfo.class);
        return userinfo.getFriend_share();
    }

}
