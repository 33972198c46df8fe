/*
 * Holds one position string behind a getter and setter.
 */
package com.lanraria.app.model;

public class PositionModel {
    String position;

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }
}
