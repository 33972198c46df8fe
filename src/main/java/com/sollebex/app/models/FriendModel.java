/*
 * Maps the friend list JSON, with data holding one entry per friend. ChatActivity scans these
 * entries by uid to title a chat, taking the remark name or, when that is null or empty, the
 * nickname.
 */
package com.sollebex.app.models;

import java.util.List;

/**
 * Response of friend/list.json; also saved raw under "contacts" and restored by Datas.
 */
public class FriendModel {

    public int code;
    public String msg;
    public List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        /**
         * uid is a long and ChatActivity matches it with == against the chat's long uid.
         */
        private long uid;
        private String nick_name;
        /**
         * ChatActivity and SearchAdapter treat both null and an empty string as no remark and fall
         * back to nick_name.
         */
        private String mark_name;
        private String avatar;
        private long appid;
        private int sex;
        private String sign;

        public long getUid() {
            return uid;
        }

        public void setUid(long uid) {
            this.uid = uid;
        }

        public String getNick_name() {
            return nick_name;
        }

        public void setNick_name(String nick_name) {
            this.nick_name = nick_name;
        }

        public String getMark_name() {
            return mark_name;
        }

        public void setMark_name(String mark_name) {
            this.mark_name = mark_name;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public void setAppid(long appid) {
            this.appid = appid;
        }

        public void setSex(int sex) {
            this.sex = sex;
        }

        public void setSign(String sign) {
            this.sign = sign;
        }
    }
}
