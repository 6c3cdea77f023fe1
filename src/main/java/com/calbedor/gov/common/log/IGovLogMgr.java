package com.calbedor.gov.common.log;

import com.calbedor.mlf.simplelog.LogBodys;

/**
 * Times use yyyy-MM-dd HH:mm:ss, pageNo is 1-based, and null bounds skip the date range.
 */
public interface IGovLogMgr {

    /**
     * 日志查询
     * @param module：模块名
     * @param logLevel：日志级别
     * @param timeStart：查询开始时间
     * @param timeEnd：查询结束日期
     * @param fieldValue：搜索内容
     * @param pageSize：每页条数
     * @param pageNo：页码
     * @return LogBodys
     * @throws Exception
     */
    LogBodys queryLogs(String module, String logLevel, String timeStart, String timeEnd, String fieldValue,
                       int pageSize, int pageNo) throws Exception;

}
