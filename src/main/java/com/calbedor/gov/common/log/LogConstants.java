/*
 * Names of log record fields, plus the Elasticsearch response keys and message marker that
 * GovLogMgr uses to build queries and parse search hits.
 */
package com.calbedor.gov.common.log;

/**
 * 日志现有常量
 *    
 */
public class LogConstants {

    /**
     * 日志各字段名称
     */
    public static class FieldName
    {
        public static final String LOGUSERGROUP = "LOGUSERGROUP";
        public static final String OPERTYPEDESC = "OPERTYPEDESC";
        public static final String OBJNAME = "OBJNAME";
    }
    //ES日志字段及标识
    public static final String TIMESTAMP_ES = "@timestamp";
    public static final String HITS_ES = "hits";
    public static final String SOURCE_ES = "_source";
    public static final String MESSAGE_ES = "message";
    /**
     * Marks where the serialized log body starts and ends inside the message text. GovLogMgr cuts
     * between its first and last occurrence.
     */
    public static final String ENDPOINT_FOR_LOG = "@@";
    public static final String TOTAL_ES = "total";
}
