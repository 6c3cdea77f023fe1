/*
 * Pairs each warning kind with an operation label (oper) and a failure-type label (type) that log
 * calls pass on.
 */
package com.calbedor.gov.common.log.enums;

public enum SystemWarn {
    RESPONSE("返回数据处理","返回数据处理失败"),
    INITPROPERTY("初始化","初始化失败"),
    REQUESTHTTP("请求外部接口","请求失败"),
    MQMESSAGE("请求消息队列","请求失败");

    public final String oper;
    public final String type;

    SystemWarn(String oper,String type) {
        this.oper = oper;
        this.type = type;
    }

}
