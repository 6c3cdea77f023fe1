/*
 * Shared constants for the gateway client. Most strings are property keys, not values: a caller
 * stores its settings in a Properties object under these keys, and GWManager.getConnection reads
 * the host, port, user name and password entries from it. The client version string and its major
 * and minor numbers, 1 and 0, are the starting client fields of GWMetaDataImpl. The int codes 0 to
 * 3 name run modes: run at once, run at an interval, run at a set time, and run weekly at a set
 * time. The jdbc strings are URL prefixes for each database kind, followed by a schema name and a
 * suffix that marks incremental task names.
 */
package com.calbedor.gateway.client;

/**
 * 常量定义
 *
 */
public interface GWConstants {

    /**
     * 标签
     */
    public static final String GW_TAG = "gw";

    /**
     * 客户端版本
     */
    public static final String CLIENTVESION = "TRS Gateway Client 1.0";
    /**
     * 客户端主版本
     */
    public static final int CLIENTMAJORVERSION = 1;
    /**
     * 客户端子版本
     */
    public static final int CLIENTMINORVERSION = 0;
    /**
     * 网关服务器地址
     */
    public static final String GW_HOST = "property_gw_host";
    /**
     * 网关服务器端口
     */
    public static final String GW_PORT = "property_gw_port";
    /**
     * 网关服务器用户
     */
    public static final String GW_USERNAME = "property_gw_username";
    /**
     * 网关服务器密码
     */
    public static final String GW_PASSWORD = "property_gw_password";

    /**
     * RDB URL
     */
    public static final String GW_RDB_URL = "property_rdb_url";

    /**
     * RDB 用户名
     */
    public static final String GW_RDB_USERNAME = "property_rdb_username";

    /**
     * RDB 密码
     */
    public static final String GW_RDB_PASSWORD = "property_rdb_password";

    /**
     * RDB 数据库名称
     */
    public static final String GW_RDB_DBNAME = "property_rdb_dbname";

    /**
     * RDB Schema名称
     */
    public static final String GW_RDB_SCHEMA = "property_rdb_schema";

    /**
     * RDB 视图名称
     */
    public static final String GW_RDB_VIEWNAME = "property_rdb_viewname";

    /**
     * RDB 表名称
     */
    public static final String GW_RDB_TABLENAME = "property_rdb_tablename";

    /**
     * RDB 视图主键名称
     */
    public static final String GW_RDB_VIEW_PRIMARYKEY = "property_rdb_view_primarykey";

    /**
     * RDB 主键名称
     */
    public static final String GW_RDB_PRIMARYKEY = "property_rdb_primarykey";

    /**
     * RDB Where条件
     */
    public static final String GW_RDB_WHERE = "property_rdb_where";

    /**
     * RDB服务端字符集
     */
    public static final String GW_RDB_SERVER_CHARSET = "property_rdb_server_charset";

    /**
     * RDB客户端端字符集
     */
    public static final String GW_RDB_CLIENT_CHARSET = "property_rdb_client_charset";
    
    /**
     * RDB全量同步索引
     */
    public static final String GW_RDB_ALL_TYPE = "property_rdb_all_type";

    /**
     * TRS URL
     */
    public static final String GW_TRS_HOST = "property_trs_host";

    /**
     * TRS PORT
     */
    public static final String GW_TRS_PORT = "property_trs_port";

    /**
     * TRS Username
     */
    public static final String GW_TRS_USERNAME = "property_trs_username";

    /**
     * TRS Password
     */
    public static final String GW_TRS_PASSWORD = "property_trs_password";

    /**
     * TRS Database
     */
    public static final String GW_TRS_DATABASE = "property_trs_database";

    /**
     * TRS Charset
     */
    public static final String GW_TRS_CHARSET = "property_trs_charset";
    
    /**
     * TRS Prefix
     */
    public static final String GW_TRS_PREFIX = "property_trs_prefix";

    /**
     * TRS Control
     */
    public static final String GW_TRS_CONTROL = "property_trs_control";

    /**
     * 增量抽取开始时间
     */
    public static final String GW_TIME_START = "property_time_start";

    /**
     * 增量抽取结束时间
     */
    public static final String GW_TIME_END = "property_time_end";

    /**
     * 增量抽取时间间隔
     */
    public static final String GW_TIME_INTERVAL = "property_time_interval";
    
    /**
     * 增量更新产品名称
     */
    public static final String GW_PRODUCT_NAME = "property_product_name";

    /**
     * 立即执行
     */
    public static final int GW_RUN_NONE = 0;

    /**
     * 按照间隔时间执行
     */
    public static final int GW_RUN_INTERVAL = 1;

    /**
     * 指定时间点执行
     */
    public static final int GW_RUN_DATETIME = 2;

    /**
     * 每周指定时间点执行
     */
    public static final int GW_RUN_WEEKDAY = 3;

    /**
     * SQL JDBC URL
     */
    public static final String GW_RDB_SQL_URL = "jdbc:microsoft:sqlserver";
    
    public static final String GW_RDB_SQL_URL2 = "jdbc:jtds:sqlserver";
    
    /**
     * jdbc:sqlserver is not a prefix of jdbc:microsoft:sqlserver, because microsoft: sits between
     * jdbc: and sqlserver, so a startsWith test on this constant does not match that scheme.
     */
    public static final String GW_RDB_SQL_URL3 = "jdbc:sqlserver";

    /**
     * Oracle JDBC URL
     */
    public static final String GW_RDB_ORACLE_URL = "jdbc:oracle";

    /**
     * MySQL JDBC URL
     */
    public static final String GW_RDB_MYSQL_URL = "jdbc:mysql";

    /**
     * DB2 JDBC URL
     */
    public static final String GW_RDB_DB2_URL = "jdbc:db2";

    /**
     * Sybase JDBC URL
     */
    public static final String GW_RDB_SYBASE_URL = "jdbc:sybase";

    /**
     * SQL dbo
     */
    public static final String GW_RDB_SQL_DBOTAG = "dbo";
    
    /**
     * 增量任务名
     */
    public static final String GW_TASK_INC_SUFIX = "_INC";
}
