/*
 * Gson reads the stored JSON into this shape and writes it back. Datas keeps one cached instance
 * and saves it again after edits. Callers reach the user fields only through getData(), which
 * returns the data last parsed or set.
 */
package com.sollebex.app.base;

/**
 * The logged-in user, saved as JSON under "userinfo".
 */
public class UserInfo {

    private int code;
    private String msg;
    /**
     * MainPresenter sends data's token as the x-token header on logout, and ChatActivity stamps
     * data's uid as the sender of every outgoing message.
     */
    private DataBean data;

    public void setCode(int code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {
        private int id;
        /**
         * uid is a long, separate from the int id, and is the value put in Msg.sender for messages
         * this user sends.
         */
        private long uid;
        private String nick_name;
        private String avatar;
        private int sex;
        private String token;
        private String phone;

        public void setId(int id) {
            this.id = id;
        }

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

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public void setSex(int sex) {
            this.sex = sex;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }
    }
}
