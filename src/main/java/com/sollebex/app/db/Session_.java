/*
 * Tells ObjectBox how the Session entity is laid out: its names, entity id 2, nine Property
 * objects, the cursor factory and an id getter. SessionCursor takes its property ids from these
 * Property fields, and the store reaches SessionCursor through getCursorFactory.
 */
package com.sollebex.app.db;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * 辅助方法可以查询不同类型的属性。
 */
public final class Session_ implements EntityInfo<Session> {

    public static final String __DB_NAME = "Session";
    public static final int __ENTITY_ID = 2;
    public static final String __ENTITY_NAME = "Session";
    public final static Class<Session> __ENTITY_CLASS = Session.class;
    public final static CursorFactory<Session> __CURSOR_FACTORY = new SessionCursor.Factory(); //创建Cursor的工厂
    static final SessionIdGetter __ID_GETTER = new SessionIdGetter();
    /**
     * Kept above the Property fields because static fields initialise top to bottom; below them,
     * every Property would get a null entity.
     */
    public final static Session_ __INSTANCE = new Session_();

    /**
     * The second argument is the index in __ALL_PROPERTIES and the third is one more; avator, for
     * example, is 4 and 5. Only id also passes true and a column name.
     */
    public final static Property<Session> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
    public final static Property<Session> belong = new Property<>(__INSTANCE, 1, 2, long.class, "belong");
    public final static Property<Session> uid = new Property<>(__INSTANCE, 2, 3, long.class, "uid");
    public final static Property<Session> name = new Property<>(__INSTANCE, 3, 4, String.class, "name");
    public final static Property<Session> avator = new Property<>(__INSTANCE, 4, 5, String.class, "avator");
    public final static Property<Session> msg = new Property<>(__INSTANCE, 5, 6, String.class, "msg");
    public final static Property<Session> msg_time = new Property<>(__INSTANCE, 6, 7, long.class, "msg_time");
    public final static Property<Session> msg_count = new Property<>(__INSTANCE, 7, 8, int.class, "msg_count");
    public final static Property<Session> msgUid = new Property<>(__INSTANCE, 8, 9, String.class, "msgUid");

    /**
     * Order must follow those indexes, from id at 0 to msgUid at 8.
     */
    @SuppressWarnings("unchecked")
    public final static Property<Session>[] __ALL_PROPERTIES = new Property[]{
            id,belong,uid,name,avator,msg,msg_time,msg_count,msgUid
    };
    public final static Property<Session> __ID_PROPERTY = id;

    @Override
    public Class<Session> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getEntityName() {
        // Repeats __ENTITY_NAME as a literal, as getEntityId repeats __ENTITY_ID and getDbName
        // repeats __DB_NAME, so keep each pair equal when changing one.
        return "Session";
    }

    @Override
    public int getEntityId() {
        return 2;
    }

    @Override
    public Property<Session>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Session> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public CursorFactory<Session> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public IdGetter<Session> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public String getDbName() {
        return "Session";
    }

    static final class SessionIdGetter implements IdGetter<Session> {
        @Override
        public long getId(Session object) {
            // Reads the raw field, which keeps its default 0 until SessionCursor.put writes back
            // the stored id.
            return object.id;
        }
    }

}
