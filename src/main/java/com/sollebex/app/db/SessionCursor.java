/*
 * Writes Session entities into ObjectBox, reading values through Session's getters and property
 * ids from Session_. Factory lets the store build one cursor per transaction.
 */
package com.sollebex.app.db;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class SessionCursor extends Cursor<Session> {
    static final class Factory implements CursorFactory<Session> {
        @Override
        public Cursor<Session> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new SessionCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }

    /**
     * Ids are copied from Session_ at class load, so they track the ids declared there.
     */
    private static final Session_.SessionIdGetter ID_GETTER = Session_.__ID_GETTER;

    private final static int __ID_belong = Session_.belong.id;
    private final static int __ID_uid = Session_.uid.id;
    private final static int __ID_name = Session_.name.id;
    private final static int __ID_avator = Session_.avator.id;
    private final static int __ID_msg = Session_.msg.id;
    private final static int __ID_msg_time = Session_.msg_time.id;
    private final static int __ID_msg_count = Session_.msg_count.id;
    private final static int __ID_msgUid = Session_.msgUid.id;

    public SessionCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Session_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(Session entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * 写入实体（为null的字符串属性不写入），并把得到的ID设回实体
     *
     * @param entity
     * @return 主键ID
     */
    @Override
    public final long put(Session entity) {
        String name = entity.getName();
        // Each of the four strings sends property id 0 when null. For example, a null avator
        // passes 0 alongside it instead of __ID_avator.
        int __id4 = name != null ? __ID_name : 0;
        String avatar = entity.getAvator();
        int __id5 = avatar != null ? __ID_avator : 0;
        String msg = entity.getMsg();
        int __id6 = msg != null ? __ID_msg : 0;
        String msgUid = entity.getMsgUid();
        int __id9 = msgUid != null ? __ID_msgUid : 0;

        // All four string slots are used in this first call, which passes 0 in the place where the
        // second call passes entity.id.
        collect400000(cursor, 0, 1, __id4, name, __id5, avatar, __id6, msg, __id9, msgUid);

        // The second call carries entity.id and the four numeric fields: belong, uid, msg_time and
        // msg_count. It returns the id that is then written back to the entity, and only this
        // return value is used.
        long __insertedId = collect004000(cursor, entity.id, 2,
                __ID_belong, entity.getBelong(), __ID_uid, entity.getUid(),
                __ID_msg_time, entity.getMsg_time(), __ID_msg_count,entity.getMsg_count());
        entity.id = __insertedId;

        return __insertedId;//返回主键ID
    }
}
