/*
 * Holds a serializable server response with a numeric code, a message and a list of groups; each
 * group carries a gtype and user entries with uid, phone, nickname, avatar, friend flag and mark
 * name.
 */
package com.sollebex.app.models;

import java.io.Serializable;
import java.util.List;

public class SearchUserModel implements Serializable {

    public Integer code;
    public String msg;
    public List<DataBean> data;

    /**
     * Nested classes are Serializable too, so the whole response tree can be serialized together
     * with the outer object.
     */
    public static class DataBean implements Serializable{

        public String gtype;
        public List<UsersBean> users;

        public static class UsersBean implements Serializable {

            public Integer uid;
            public String phone;
            public String gtype;
            public String nick_name;
            public String avatar;

            public boolean is_friend;

            public String mark_name;
        }
    }
}
