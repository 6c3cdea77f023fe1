/*
 * Queries log entries stored in Elasticsearch and turns the hits into a paged LogBodys. The module
 * name, optional level and optional search text become match clauses on the message field. An
 * optional date window becomes a timestamp range. The JSON body is posted to the configured URL.
 * The response's hits are then cut out of each message between "@@" markers and parsed into
 * LogBody objects.
 */
package com.calbedor.gov.common.log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.calbedor.infra.common.BizError;
import com.calbedor.mlf.log.LogUserUtil;
import com.calbedor.mlf.simplelog.LogBody;
import com.calbedor.mlf.simplelog.LogBodys;
import com.calbedor.mlf.simplelog.LogConstant;
import com.calbedor.mlf.simplelog.SimpleLogServer;
import com.calbedor.support.CMyHttpClient;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GovLogMgr implements IGovLogMgr {

    @Override
    public LogBodys queryLogs(String module, String logLevel, String dateStart, String dateEnd, String fieldValue,
                              int pageSize, int pageNo) throws BizError {
        JSONArray must = new JSONArray();
        //开始和结束日期都不为空
        if (dateStart != null && dateEnd != null) {
            // Both bounds start as the current time. If the start fails to parse, the range covers
            // only this instant. If only the end fails, it runs from the parsed start to now.
            long startTime = new Date().getTime();
            long endTime = startTime;
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                startTime = simpleDateFormat.parse(dateStart).getTime();
                endTime = simpleDateFormat.parse(dateEnd).getTime();
            } catch (Exception e) {
                // A parse failure is logged as a warning and the query still runs with the
                // fallback bounds.
                SimpleLogServer.warn(LogConstant.Module.OPERATIONCENTER.desc, LogUserUtil.getLogUser(), "日志查询日期转换", "转换失败", "日期范围查询失败，日期转换失败", e);
            }
            must.add(ElasticSearchHelper.range(LogConstants.TIMESTAMP_ES, startTime, endTime));
        }
        // The module is matched as text inside the message field, not as a separate field. Every
        // clause goes into must, so all of them have to hold.
        must.add(ElasticSearchHelper.match(LogConstants.MESSAGE_ES, module));
        // 当日志的级别不为空的时候
        if (logLevel != null && !logLevel.isEmpty()) {
            must.add(ElasticSearchHelper.match(LogConstants.MESSAGE_ES, logLevel));
        }
        //当搜索内容不为空的时候
        if (fieldValue != null && !fieldValue.isEmpty()) {
            must.add(ElasticSearchHelper.match(LogConstants.MESSAGE_ES, fieldValue));
        }
        JSONObject sort = new JSONObject();
        //搜索内容为空的时候，默认按时间倒序
        if (fieldValue == null || fieldValue.isEmpty()) {
            sort = ElasticSearchHelper.sort(LogConstants.TIMESTAMP_ES, ElasticSearchHelper.DESC_SORT);
        }
        JSONObject query = ElasticSearchHelper.query(must, sort, pageSize, pageNo);
        String result = "";
        try {
            result = CMyHttpClient.getRequestURLContent(ElasticSearchHelper.URL, "post", query.toJSONString());
        } catch (Throwable e) {
            // Any failure of the HTTP call, Errors included, becomes this BizError, and the
            // original cause is not attached.
            throw new BizError("日志服务器连接异常！请稍后重试，或者联系管理员!");
        }
        return parseJson(result, pageSize, pageNo);

    }

    private LogBodys parseJson(String result, int pageSize, int pageNo) throws JSONException, BizError {
        // Expects a response shaped like {"hits":{"total":n,"hits":[...]}}.
        JSONObject tempJson = JSON.parseObject(result).getJSONObject(LogConstants.HITS_ES);
        JSONArray resultJson = tempJson.getJSONArray(LogConstants.HITS_ES);
        int total = Integer.parseInt(tempJson.get(LogConstants.TOTAL_ES).toString());
        // The item count is capped at 10000. For example, 25000 matches are reported as 10000
        // items, which is 500 pages of 20.
        if (total >= 10000) {
            total = 10000;
        }
        int totalPage = 0;
        // Ceiling division: 45 items at 20 per page gives 2 + 1 = 3 pages, while 40 items gives
        // exactly 2.
        if (total % pageSize != 0) {
            totalPage = total / pageSize + 1;
        } else {
            totalPage = total / pageSize;
        }
        LogBodys govLogBodys = new LogBodys();
        govLogBodys.getPager().setCurrPage(pageNo);
        govLogBodys.getPager().setPageCount(totalPage);
        govLogBodys.getPager().setItemCount(total);
        govLogBodys.getPager().setPageSize(pageSize);

        for (int i = 0; i < resultJson.size(); i++) {
            JSONObject jsonObject = resultJson.getJSONObject(i);
            // 获取日志json字段的_source
            String info = jsonObject.getJSONObject(LogConstants.SOURCE_ES).get(LogConstants.MESSAGE_ES).toString();
            // 根据日志开始标识——@@获取日志开始位置
            int startIndex = info.indexOf(LogConstants.ENDPOINT_FOR_LOG);
            // The payload sits between the first and last "@@". The substring starts three
            // characters after the first marker, skipping the marker and the one character after
            // it.
            int  endIndex = info.lastIndexOf(LogConstants.ENDPOINT_FOR_LOG);
            if (endIndex > startIndex) {
                String myInfo = info.substring(startIndex + 3, endIndex);
                LogBody govLogBody = LogBody.toObject(myInfo);
                govLogBodys.getData().add(govLogBody);
            } else {
                //对丢弃的日志进行记录
                LogBody govLogBody = new LogBody(-1);
                govLogBody.setClassInfo(info);
                govLogBodys.getData().add(govLogBody);
            }
        }
        return govLogBodys;
    }

}
