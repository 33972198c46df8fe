package com.sollebex.app.db;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;

public class MyObjectBox {

    /**
     * Both entity infos must be registered here or the store cannot open boxes for them.
     */
    public static BoxStoreBuilder builder() {
        BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
        builder.entity(Msg_.__INSTANCE);
        builder.entity(Session_.__INSTANCE);
        return builder;
    }

    /**
     * Serialized schema; entity and property ids and their uid numbers must stay unchanged for
     * existing data to keep matching.
     */
    private static byte[] getModel() {
        ModelBuilder modelBuilder = new ModelBuilder();

        // Last entity id is 2, the Session entity, and its uid repeats Session's; a new entity
        // takes id 3.
        modelBuilder.lastEntityId(2, 2277915009113834172L);
        modelBuilder.lastIndexId(0, 0L);
        modelBuilder.lastRelationId(0, 0L);

        // 各实体及其属性
        ModelBuilder.EntityBuilder msgBuilder = modelBuilder.entity("Msg");//【创建 Msg 】
        // lastPropertyId 10 matches msg_type, the highest property id, and repeats its uid; a new
        // property takes 11.
        msgBuilder.id(1, 4800272842250810554L).lastPropertyId(10, 7627453965968823053L);
        msgBuilder.flags(1);
        // Flag 1 marks the id property; 4 on primitives and none on strings, which may be null.
        msgBuilder.property("id", 6).id(1, 6183989293830861663L).flags(1);//【id】【id 1】【type 6】【是ID】
        msgBuilder.property("msgLocalID", 5).id(2, 6023634850765788985L).flags(4); //【msgLocalID】【id 2】【type 5】
        msgBuilder.property("secret", 1).id(3, 4090206700984130215L).flags(4);//【secret】【id 3】【type 1】
        msgBuilder.property("plainContent", 9).id(4, 7256451370982577313L);//【plainContent】【id 4】【type 9】
        msgBuilder.property("sender", 6).id(5, 8576041096642009027L).flags(4);//【sender】【id 5】【type 6】
        msgBuilder.property("receiver", 6).id(6, 792936842892574021L).flags(4);//【receiver】【id 6】【type 6】
        msgBuilder.property("timestamp", 5).id(7, 5610614503268909666L).flags(4);//【timestamp】【id 7】【type 5】
        msgBuilder.property("content", 9).id(8, 8105060612994143284L);//【content】【id 8】【type 9】
        msgBuilder.property("isSend", 1).id(9, 5887266535275057443L).flags(4);//【isSend】【id 9】【type 1】
        msgBuilder.property("msg_type", 5).id(10, 7627453965968823053L).flags(4);//【msg_type】【id 10】【type 5】
        msgBuilder.entityDone();

        ModelBuilder.EntityBuilder sessionBuilder = modelBuilder.entity("Session");//【创建 Session 】
        // lastPropertyId 9 matches msgUid and repeats its uid.
        sessionBuilder.id(2, 2277915009113834172L).lastPropertyId(9, 5459136985729363382L);
        sessionBuilder.flags(1);
        sessionBuilder.property("id", 6).id(1, 1403804326728189751L).flags(1);//【id】【id 1】【type 6】【是ID】
        sessionBuilder.property("belong", 6).id(2, 6761684331932554451L).flags(4);//【belong】【id 2】【type 6】
        sessionBuilder.property("uid", 6).id(3, 678467481669513289L).flags(4);//【uid】【id 3】【type 6】
        sessionBuilder.property("name", 9).id(4, 7186252020671004997L);//【name】【id 4】【type 9】
        sessionBuilder.property("avator", 9).id(5, 8117086472141044580L);//【avator】【id 5】【type 9】
        sessionBuilder.property("msg", 9).id(6, 3528255916516729446L);//【msg】【id 6】【type 9】
        sessionBuilder.property("msg_time", 6).id(7, 5408269690049297404L).flags(4);//【msg_time】【id 7】【type 6】
        sessionBuilder.property("msg_count", 5).id(8, 2057549722344481705L).flags(4);//【msg_count】【id 8】【type 5】
        sessionBuilder.property("msgUid", 9).id(9, 5459136985729363382L);//【msgUid】【id 9】【type 9】
        sessionBuilder.entityDone();
        return modelBuilder.build();
    }
}
