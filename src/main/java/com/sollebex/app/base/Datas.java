package com.sollebex.app.base;

import com.google.gson.Gson;
import com.sollebex.app.models.FriendModel;
import com.sollebex.app.util.PreferenceUtil;

/**
 * Data shared by all screens: the logged-in user, the friend list and the push token. The getters
 * restore a missing value from the saved JSON, and may still return null.
 */
public class Datas {

    public static UserInfo userInfo;
    public static FriendModel contacts;
    public static String device_token;

    public static UserInfo getUserInfo() {
        if (userInfo == null) {
            userInfo = new Gson().fromJson(PreferenceUtil.getString("userinfo", ""), UserInfo.class);
        }
        return userInfo;
    }

    public static FriendModel getContacts() {
        if (contacts == null) {
            contacts = new Gson().fromJson(PreferenceUtil.getString("contacts", ""), FriendModel.class);
        }
        return contacts;
    }

    /**
     * Saves the current user info, e.g. after a new nickname or avatar.
     */
    public static void updateUserInfo() {
        PreferenceUtil.commitString("userinfo", new Gson().toJson(userInfo));
    }

    public static void clearData() {
        userInfo = null;
        contacts = null;
        PreferenceUtil.commitString("userinfo", "");
        PreferenceUtil.commitString("contacts", "");
    }
}
