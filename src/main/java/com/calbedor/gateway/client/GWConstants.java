/*
 * Shared constants for the gateway client: the client version string with its major and minor
 * numbers, the property keys that hold a sync task's settings (gateway login, remote relational
 * database, TRS target, schedule, product name and task type), run-mode codes, JDBC URL markers
 * for several database drivers, and task-name and task-type markers. Because they are interface
 * fields, all are implicitly public static final compile-time constants, so classes that use them
 * get the values inlined when compiled, and changing a value requires recompiling those classes.
 */
package com.calbedor.gateway.client;

public interface GWConstants {

    public static final String GW_TAG = "gw";
    
    /**
     * 客户端版本
     */
    public static final String CLIENTVESION = "TRS Gateway Client 1.0"; // 客户端版本号
    /**
     * The major and minor numbers are kept separately from the version string and are not derived
     * from it, so a version change must update all three together.
     */
    public static final int CLIENTMAJORVERSION = 1; // 客户端主版本
    public static final int CLIENTMINORVERSION = 0; // 客户端副版本

    /**
     * 同步网关任务Property
     */
    public static final String GW_HOST = "property_gw_host"; // 网关主机
    public static final String GW_PORT = "property_gw_port"; // 网关端口
    /**
     * Every key is "property_" plus a group word (gw, rdb, trs, time, product, task), which keeps
     * same-named settings apart, e.g. property_gw_username, property_rdb_username and
     * property_trs_username.
     */
    public static final String GW_USERNAME = "property_gw_username"; // 用户名
    public static final String GW_PASSWORD = "property_gw_password"; // 密码

    public static final String GW_RDB_URL = "property_rdb_url"; // 远程数据库URL
    public static final String GW_RDB_SRV_NAME = "property_rdb_srv_name"; // 服务名（Oracle）  
    public static final String GW_RDB_USERNAME = "property_rdb_username"; // 用户名
    public static final String GW_RDB_PASSWORD = "property_rdb_password"; // 密码
    public static final String GW_RDB_DBNAME = "property_rdb_dbname"; // 数据库名
    public static final String GW_RDB_SCHEMA = "property_rdb_schema"; // 远程数据库Schema（Oracle）
    public static final String GW_RDB_VIEWNAME = "property_rdb_viewname"; // 视图名
    public static final String GW_RDB_TABLENAME = "property_rdb_tablename"; // 表名（如配置视图名，则不用配）
    public static final String GW_RDB_VIEW_PRIMARYKEY = "property_rdb_view_primarykey"; // 视图主键
    public static final String GW_RDB_PRIMARYKEY = "property_rdb_primarykey"; // 表主键（如配置视图主键，则不用配）
    public static final String GW_RDB_WHERE = "property_rdb_where"; // 远程数据库Where字句
    public static final String GW_RDB_SERVER_CHARSET = "property_rdb_server_charset"; // 远程数据库字符集
    public static final String GW_RDB_CLIENT_CHARSET = "property_rdb_client_charset"; // 客户端字符集
    public static final String GW_RDB_ALL_TYPE = "property_rdb_all_type"; // 是否支持全文

    public static final String GW_TRS_HOST = "property_trs_host"; // TRS主机
    public static final String GW_TRS_PORT = "property_trs_port"; // TRS端口
    public static final String GW_TRS_USERNAME = "property_trs_username"; // 用户名
    public static final String GW_TRS_PASSWORD = "property_trs_password"; // 密码
    public static final String GW_TRS_DATABASE = "property_trs_database"; // 数据库名
    public static final String GW_TRS_CHARSET = "property_trs_charset"; // TRS字符集
    public static final String GW_TRS_PREFIX = "property_trs_prefix"; // 主键前缀
    public static final String GW_TRS_CONTROL = "property_trs_control"; // 控制组

    public static final String GW_TIME_START = "property_time_start"; // 开始时间
    public static final String GW_TIME_END = "property_time_end"; // 结束时间
    public static final String GW_TIME_INTERVAL = "property_time_interval"; // 间隔时间
    public static final String GW_PRODUCT_NAME = "property_product_name"; // 产品名称

    /**
     * 任务运行方式
     */
    public static final int GW_RUN_NONE = 0;
    /**
     * The run-mode codes 0 to 3 are distinct, with 0 meaning no run mode, so any new mode needs an
     * unused value.
     */
    public static final int GW_RUN_INTERVAL = 1;
    public static final int GW_RUN_DATETIME = 2;
    public static final int GW_RUN_WEEKDAY = 3;

    /**
     * 网关数据库驱动标志字符串
     */
    public static final String GW_RDB_SQL_URL = "jdbc:microsoft:sqlserver"; // SqlServer URL标志字符
    /**
     * No SQL Server marker is a prefix of another, since they differ after "jdbc:", so a URL
     * starts with at most one of them.
     */
    public static final String GW_RDB_SQL_URL2 = "jdbc:jtds:sqlserver"; // SqlServer URL标志字符
    public static final String GW_RDB_SQL_URL3 = "jdbc:sqlserver"; // SqlServer URL标志字符
    public static final String GW_RDB_ORACLE_URL = "jdbc:oracle"; // Oracle URL标志字符
    public static final String GW_RDB_MYSQL_URL = "jdbc:mysql"; // MySQL URL标志字符
    public static final String GW_RDB_DB2_URL = "jdbc:db2";
    /**
     * This marker has a capital-T "Tds" and a trailing colon, so a case-sensitive comparison only
     * matches URLs written exactly that way.
     */
    public static final String GW_RDB_SYBASE_URL = "jdbc:sybase:Tds:";
    public static final String GW_RDB_SYBASE_URL2 = "jdbc:jtds:sybase";

    /**
     * "dbo" is SQL Server's default schema name.
     */
    public static final String GW_RDB_SQL_DBOTAG = "dbo"; // SqlServer Schema标志字符

    /**
     * 任务名标志字符
     */
    public static final String GW_TASK_INC_SUFIX = "_INC"; // 增量后缀

    /**
     * 任务类型标志
     */
    public static final String GW_TASK_TYPE = "property_task_type"; // 类型
    /**
     * The task-type values are upper case, and INC equals the GW_TASK_INC_SUFIX marker without its
     * underscore.
     */
    public static final String GW_TASK_TYPE_ALL = "ALL"; // 全量
    public static final String GW_TASK_TYPE_INC = "INC"; // 增量
}
