/*
 * Holds one tag_id string behind a getter and setter.
 */
package com.lanraria.app.model;

public class TagIdModel {
    String tag_id;

    public String getTag_id() {
        return tag_id;
    }

    public void setTag_id(String tag_id) {
        this.tag_id = tag_id;
    }
}
