package com.calbedor.gateway.client;

/**
 * 元数据
 *
 */
public interface GWMetaData {

    /**
     * 获取网关客户端版本号
     *
     * @return
     */
    public String getClientVersion();

    /**
     * 获取网关客户端主版本号
     *
     * @return
     */
    public int getClientMajorVersion();

    /**
     * 获取网关客户端子版本号
     *
     * @return
     */
    public int getClientMinorVersion();

    /**
     * 获取网关服务端版本号
     *
     * @return
     */
    public String getServerVersion();

    /**
     * 获取网关服务端主版本号
     *
     * @return
     */
    public int getServerMajorVersion();

    /**
     * 获取网关服务端子版本号
     *
     * @return
     */
    public int getServerMinorVersion();

}
