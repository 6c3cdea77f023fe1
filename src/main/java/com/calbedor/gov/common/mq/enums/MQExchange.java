/*
 * Binds each document-event kind to a RabbitMQ exchange and routing key, read from application
 * properties when the enum class is initialized. Both constants share one exchange name and differ
 * only in routing key.
 */
package com.calbedor.gov.common.mq.enums;

import com.calbedor.support.ApplicationProperties;

/**
 * mq消息交换机路由定义
 */
public enum MQExchange {

    /** 新建和修改 **/
    CREATEORMODIFY(ApplicationProperties.get("rabbitmq.exchangename"),ApplicationProperties.get("rabbitmq.createormodify")),

    /** 送审 取消 退回 删除 等操作 **/
    DOCSTATUSCHANGE(ApplicationProperties.get("rabbitmq.exchangename"),ApplicationProperties.get("rabbitmq.docstatuschange"));

    public final String exchange;
    public final String routingkey;
    MQExchange(String exchange,String routingkey){
        this.exchange = exchange;
        this.routingkey = routingkey;
    }

}
