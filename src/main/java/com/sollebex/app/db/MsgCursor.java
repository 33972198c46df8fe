/*
 * Writes Msg entities into ObjectBox by handing each field's value and property id to the native
 * collect calls, taking the ids from Msg_. The nested Factory is what Msg_ exposes so the store
 * can build a cursor per transaction.
 */
package com.sollebex.app.db;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class MsgCursor extends Cursor<Msg> {
    static final class Factory implements CursorFactory<Msg> {
        @Override
        public Cursor<Msg> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new MsgCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }

    /**
     * Property ids are copied once at class load from the Msg_ metadata, so they always match the
     * ids declared there.
     */
    private static final Msg_.MsgIdGetter ID_GETTER = Msg_.__ID_GETTER;

    private final static int __ID_msgLocalID = Msg_.msgLocalID.id;
    private final static int __ID_secret = Msg_.secret.id;
    private final static int __ID_plainContent = Msg_.plainContent.id;
    private final static int __ID_sender = Msg_.sender.id;
    private final static int __ID_receiver = Msg_.receiver.id;
    private final static int __ID_timestamp = Msg_.timestamp.id;
    private final static int __ID_content = Msg_.content.id;
    private final static int __ID_isSend = Msg_.isSend.id;
    private final static int __ID_msg_type = Msg_.msg_type.id;

    public MsgCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Msg_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(Msg entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * 写入实体（为null的字符串属性不写入），并把得到的ID设回实体
     *
     * @param entity
     * @return 主键ID
     */
    @Override
    public final long put(Msg entity) {
        String plainContent = entity.plainContent;
        // A null string passes property id 0 in place of its real id. Unused slots in the call
        // below pass 0 and null as padding.
        int __id2 = plainContent != null ? __ID_plainContent : 0;
        String content = entity.content;
        int __id7 = content != null ? __ID_content : 0;

        // Booleans go in as ints, so secret true becomes 1. This call passes 0 where the next
        // passes entity.id, and only the next call's return value is used as the stored id, so the
        // order must stay.
        collect313311(cursor, 0, 1, __id2, plainContent, __id7, content, 0, null, 0, null, __ID_sender, entity.sender,
                __ID_receiver, entity.receiver, __ID_msgLocalID, entity.msgLocalID, __ID_timestamp, entity.timestamp,
                __ID_msg_type, entity.msg_type, __ID_secret, entity.secret ? 1 : 0,0,0,0,0);

        long __insertedId = collect004000(cursor, entity.id, 2,
                __ID_isSend,entity.isSend?1:0, 0 ,0 ,0 ,0, 0, 0);
        entity.id = __insertedId;

        return __insertedId;//返回主键ID
    }
}
