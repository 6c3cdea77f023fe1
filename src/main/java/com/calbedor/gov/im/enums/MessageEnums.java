/*
 * Lists the system message sources, each tied to a negative code and a description.
 */
package com.calbedor.gov.im.enums;

/**
 * 系统消息类型, 以负数标识消息来源.
 *
 */
public enum MessageEnums {
    /**
     * 平台消息
     */
    PLATMESSAGE(-1,"平台消息"),
    
    /**
     * 安全消息
     */
    SAFEMESSAGE(-2,"安全消息"),
    
    /**
     * 工单消息
     */
    WORKORDERMESSAGE(-3,"工单消息");
    
    public final int value;
    public final String desc;
    
    private MessageEnums(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }
    
    /**
     * Finds the description by scanning the codes in order; any code not listed, such as 0 or -4,
     * yields 未知.
     */
    public static String getDesc(int val) {
        for (MessageEnums messageEnums : MessageEnums.values()) {
            if(messageEnums.value == val){
                return messageEnums.desc;
            }
        }
        return "未知";
    }
}
