package com.calbedor.infra.cluster;

/**
 * ClusterMessageHeader
 * 消息头
 */
public final class ClusterMessageHeader{
    /**魔数*/
    int magicNumber;
    /**主版本号*/
    int majorVersion;
    /**次版本号*/
    int minorVersion;
    /**属性掩码*/
    int flag;
    /**消息序号*/
    int sequence;
    /**主消息号*/
    int majorId;
    /**次消息号*/
    int minorId;
    /**对象类型号*/
    StreamType type;
    /**预留1*/
    int reserve1;
    /**预留2*/
    int reserve2;
    /**预留3*/
    int reserve3;
    /**数据长度*/
    int length;
}
