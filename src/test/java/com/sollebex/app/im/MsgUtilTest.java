/*
 * Pins down how MsgUtil reads a Msg's content, both the type code and the message id, including
 * malformed and deleted-text input.
 */
package com.sollebex.app.im;

import static org.junit.Assert.assertEquals;

import com.sollebex.app.db.Msg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The content rules every send, receipt, session and expiry rests on. */
@RunWith(RobolectricTestRunner.class)
public class MsgUtilTest {
    private static Msg msg(String content) {
        Msg m = new Msg();
        m.setContent(content);
        return m;
    }

    @Test
    public void typeIsTheFirstNonEmptyKeyInOrder() {
        // The image key comes first in the JSON yet the type is 0, so the method checks keys in
        // its own order. An empty text is skipped, so the image then gives 4.
        assertEquals(0, MsgUtil.getMsgType(msg("{\"image\":\"u\",\"text\":\"hi\"}")));
        assertEquals(4, MsgUtil.getMsgType(msg("{\"text\":\"\",\"image\":\"u\"}")));
        assertEquals(2, MsgUtil.getMsgType(msg("{\"read\":{\"msgid\":\"a\"},\"friend_share\":{\"uid\":1}}")));
        assertEquals(5, MsgUtil.getMsgType(msg("{\"location_share\":{\"latitude\":1.5,\"longitude\":2}}")));
        // The plain deleted-message text counts as type 0. Empty content, non-JSON and an unknown
        // key all give -1.
        assertEquals(0, MsgUtil.getMsgType(msg("收到消息已删除")));
        assertEquals(-1, MsgUtil.getMsgType(msg("")));
        assertEquals(-1, MsgUtil.getMsgType(msg("not json")));
        assertEquals(-1, MsgUtil.getMsgType(msg("{\"sticker\":\"x\"}")));
    }

    @Test
    public void uuidFallsBackToMsgidAndDeletedTextsGetMinusOne() {
        assertEquals("u1", MsgUtil.getUuId(msg("{\"text\":\"hi\",\"uuid\":\"u1\"}")));
        // With no uuid, msgid is used. The deleted text gives "-1", while JSON without either key,
        // or non-JSON, gives an empty string.
        assertEquals("m1", MsgUtil.getUuId(msg("{\"read\":{},\"msgid\":\"m1\"}")));
        assertEquals("-1", MsgUtil.getUuId(msg("发送消息已删除")));
        assertEquals("", MsgUtil.getUuId(msg("{\"text\":\"hi\"}")));
        assertEquals("", MsgUtil.getUuId(msg("not json")));
    }
}
