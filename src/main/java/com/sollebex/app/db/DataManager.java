/*
 * Holds one shared pair of ObjectBox boxes, for Session and Msg, taken from the application's
 * BoxStore. Callers must run init once before using the getters, which return null until then. The
 * setters let a caller replace either box.
 */
package com.sollebex.app.db;

import com.sollebex.app.base.BaseApplication;

import io.objectbox.Box;
import io.objectbox.BoxStore;

/**
 * 数据库管理类
 */
public class DataManager {

    private static final DataManager ourInstance = new DataManager();

    private BoxStore boxStore;

    private Box<Session> sessionBox;
    private Box<Msg> msgBox;

    public static DataManager getInstance() {
        return ourInstance;
    }

    private DataManager() {
    }

    /**
     * Takes the store from BaseApplication's static getter and opens both boxes from it; calling
     * it again reopens them from that store.
     */
    public void init(BaseApplication application){
        boxStore = BaseApplication.getBoxStore();
        initDatas();
    }

    private void initDatas(){
        sessionBox = boxStore.boxFor(Session.class);
        msgBox = boxStore.boxFor(Msg.class);
    }

    public Box<Session> getSessionBox() {
        return sessionBox;
    }

    public void setSessionBox(Box<Session> sessionBox) {
        this.sessionBox = sessionBox;
    }

    public Box<Msg> getMsgBox() {
        return msgBox;
    }

    public void setMsgBox(Box<Msg> msgBox) {
        this.msgBox = msgBox;
    }

}
