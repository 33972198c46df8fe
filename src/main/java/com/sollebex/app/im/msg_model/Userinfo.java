/*
 * Gson maps the content of a friend-share message in both directions: friend_share carries the
 * shared user's uid, nick_name and avatar, and uuid is the message's own id.
 */
package com.sollebex.app.im.msg_model;

/**
 * Content of a friend-share message: {"friend_share":{"uid","nick_name","avatar"},"uuid"}.
 */
public class Userinfo {

    public User friend_share;
    /**
     * uuid identifies this message itself, like the uuid ChatActivity puts in every content it
     * sends; the setter lets a sender fill it before serializing.
     */
    public String uuid;

    public User getFriend_share() {
        return friend_share;
    }

    public void setFriend_share(User friend_share) {
        this.friend_share = friend_share;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public static class User {
        public long uid;
        public String nick_name;
        public String avatar;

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
    }
}
