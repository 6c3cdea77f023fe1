package com.calbedor.gateway.client;

/**
 * 元数据
 */
public interface GWMetaData {
    /**
     * 获取客户端版本号
     * @return 客户端版本号
     */
    String getClientVersion();

    /**
     * 获取客户端主版本号
     * @return 客户端主版本号
     */
    int getClientMajorVersion();

    /**
     * 获取客户端副版本号
     * @return 客户端副版本号
     */
    int getClientMinorVersion();

    /**
     * 获取服务器版本
     * @return 服务器版本
     */
    String getServerVersion();

    /**
     * Server version parts are reported separately from the server version string.
     */
    int getServerMajorVersion();

    int getServerMinorVersion();

    int getServerBuildVersion();

    /**
     * Reports which source database types the connected server can handle.
     */
    boolean supportsDB2();

    boolean supportsMySQL();

    boolean supportsOracle();

    boolean supportsSybase();

    boolean supportsSQLServer();
}
