package com.sollebex.app.im.msg_model;

/**
 * Content of an image message: {"image":URL,"uuid"}.
 */
public class Img {

    public String image;

    public String getImage() {
        return image;
    }
}
