package com.sollebex.app.pages.friends;

/**
 * Name (mark name, else nick name) and avatar of a friend, found in the contacts.
 */
public class UserBean {
    private long uid;
    private String name;
    private String avatar;

    public UserBean(long uid, String name, String avatar) {
        this.uid = uid;
        this.name = name;
        this.avatar = avatar;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }
}
