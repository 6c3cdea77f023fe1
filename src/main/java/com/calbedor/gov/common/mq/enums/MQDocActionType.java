/*
 * Lists the document operation types carried in MQ messages, each pairing a numeric code with a
 * Chinese label. Codes are grouped by tens: 1x create and modify, 2x reference, copy and transfer,
 * 3x review, 4x send back, 5x publish, 7x removal.
 */
package com.calbedor.gov.common.mq.enums;

/**
 * MQ中DOCACTIONTYPE对应的是文档操作类型
 */
public enum  MQDocActionType {

    DOCCREATE(11, "新建"),
    DOCMODIFY(12, "修改"),

    DOCQUOTETO(21, "链接引用"),
    DOCMIRRORTO(22, "镜像引用"),
    DOCCOPYTO(23, "复制"),
    DOCDISTRIBUTETO(25, "下达"),
    DOCPUSHTO(24, "上报"),


    DOCAUDIT(31, "送审"),
    DOCSIGN(32, "送签"),
    
    DOCUNTREADNEW(41, "打回到待编"),
    DOCUNTREADVERIFY(42, "打回到待审"),
    
    DOCPUBLISH(51, "发布"),
    DOCREPUBLISH(52, "重新发布"),
    DOCCANCELPUBLISH(53, "取消发布"),
    
    DOCREMOVE(71, "删除"),
    DOCRESTORE(72, "还原"),
    DOCERASE(73, "彻底删除");

    /**
     * Explicit code, not the ordinal, so DOCPUSHTO keeps 24 even though it is declared after
     * DOCDISTRIBUTETO (25).
     */
    public final int value;
    public final String desc;
    MQDocActionType(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }
}
