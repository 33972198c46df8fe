/*
 * Describes the Msg entity to ObjectBox: its names, numeric entity id, the ten Property objects,
 * the cursor factory and the id getter. MsgCursor reads property ids from here, and the store
 * reaches MsgCursor through getCursorFactory.
 */
package com.sollebex.app.db;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * 辅助方法可以查询不同类型的属性。
 */
public final class Msg_ implements EntityInfo<Msg> {

    public static final String __DB_NAME = "Msg";
    public static final int __ENTITY_ID = 1;
    public static final String __ENTITY_NAME = "Msg";
    public final static Class<Msg> __ENTITY_CLASS = Msg.class;
    public final static CursorFactory<Msg> __CURSOR_FACTORY = new MsgCursor.Factory(); //创建Cursor的工厂
    static final MsgIdGetter __ID_GETTER = new MsgIdGetter();
    /**
     * Must stay declared above the Property fields. Static fields initialise in order, so moving
     * it lower would hand each Property a null entity.
     */
    public final static Msg_ __INSTANCE = new Msg_();

    /**
     * For each property the second argument equals its index in __ALL_PROPERTIES and the third is
     * one higher. Only id also passes true and a column name.
     */
    public final static Property<Msg> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
    public final static Property<Msg> msgLocalID = new Property<>(__INSTANCE, 1, 2, int.class, "msgLocalID");
    public final static Property<Msg> secret = new Property<>(__INSTANCE, 2, 3, boolean.class, "secret");
    public final static Property<Msg> plainContent = new Property<>(__INSTANCE, 3, 4, String.class, "plainContent");
    public final static Property<Msg> sender = new Property<>(__INSTANCE, 4, 5, long.class, "sender");
    public final static Property<Msg> receiver = new Property<>(__INSTANCE, 5, 6, long.class, "receiver");
    public final static Property<Msg> timestamp = new Property<>(__INSTANCE, 6, 7, int.class, "timestamp");
    public final static Property<Msg> content = new Property<>(__INSTANCE, 7, 8, String.class, "content");
    public final static Property<Msg> isSend = new Property<>(__INSTANCE, 8, 9, boolean.class, "isSend");
    public final static Property<Msg> msg_type = new Property<>(__INSTANCE, 9, 10, int.class, "msg_type");

    /**
     * Order must match each Property's second constructor argument, from 0 for id to 9 for
     * msg_type.
     */
    @SuppressWarnings("unchecked")
    public final static Property<Msg>[] __ALL_PROPERTIES = new Property[]{
            id,msgLocalID,secret,plainContent,sender,receiver,timestamp,content,isSend,msg_type
    };
    public final static Property<Msg> __ID_PROPERTY = id;

    @Override
    public Class<Msg> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getEntityName() {
        // Literal copy of __ENTITY_NAME, as getEntityId repeats __ENTITY_ID and getDbName repeats
        // __DB_NAME, so a change to any of those constants must be repeated here.
        return "Msg";
    }

    @Override
    public int getEntityId() {
        return 1;
    }

    @Override
    public Property<Msg>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Msg> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public CursorFactory<Msg> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public IdGetter<Msg> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public String getDbName() {
        return "Msg";
    }

    static final class MsgIdGetter implements IdGetter<Msg> {
        @Override
        public long getId(Msg object) {
            // Reads the field directly; a Msg built by imMsg2Msg yields 0 until a put writes its
            // id back.
            return object.id;
        }
    }
}
