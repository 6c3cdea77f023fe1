/*
 * Builds Elasticsearch query-DSL fragments as fastjson objects and assembles them into a search
 * body. match, term, range and sort each return a small clause. bool wraps lists of clauses. query
 * combines a must list, a sort and paging into the full request body. The search endpoint URL is
 * composed once from application properties when the class loads.
 */
package com.calbedor.gov.common.log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calbedor.support.ApplicationProperties;

public class ElasticSearchHelper {
    //查询场景
    public static final String MATCH_ATOM = "match";
    public static final String TERM_ATOM = "term";
    public static final String RANGE_ATOM = "range";
    public static final String GREAT_THAN_AND_EQUAL_RANGE = "gte";
    public static final String LESS_THAN_AND_EQUAL_RANGE = "lte";

    //bool连接符
    public static final String MUST_BOOL = "must";
    public static final String MUST_NOT_BOOL = "must_not";
    public static final String SHOUlD_BOOL = "should";
    public static final String FILTER_BOOL = "filter";

    //请求体,默认为bool查询
    public static final String BOOL_QUERY = "bool";

    //请求peak
    public static final String QUERY_PEAK = "query";
    public static final String SORT_PEAK = "sort";
    public static final String ORDER_SORT = "order";
    public static final String DESC_SORT = "desc";
    public static final String ASC_SORT = "asc";
    public static final String PAGE_SIZE = "size";
    public static final String PAGE_FROM = "from";

    //配置文件
    private static final String ES_HOST = ApplicationProperties.get("elasticsearch.host");
    private static final String ES_PORT = ApplicationProperties.get("elasticsearch.port");
    private static final String ES_INDEX = ApplicationProperties.get("elasticsearch.index");
    private static final String ES_TYPE = ApplicationProperties.get("elasticsearch.type");
    private static final String OPERATE = ApplicationProperties.get("elasticsearch.operation.search");
    /**
     * The five property values are concatenated with no separators added, so any slashes or colon
     * the endpoint needs must already be part of the configured values.
     */
    public static final String URL = ES_HOST + ES_PORT + ES_INDEX + ES_TYPE + OPERATE;

    private ElasticSearchHelper() {
    }

    /**
     * Produces {"match":{field:{"query":value,"operator":"and"}}}, which requires every term of
     * value to occur in the field rather than any one of them.
     */
    public static JSONObject match(String field, String value) {
        JSONObject jsonObject = new JSONObject();
        JSONObject jsonCondition = new JSONObject();
        JSONObject jsonObjectAnd = new JSONObject();
        jsonObjectAnd.put(QUERY_PEAK, value);
        jsonObjectAnd.put("operator", "and");
        jsonCondition.put(field, jsonObjectAnd);
        jsonObject.put(MATCH_ATOM, jsonCondition);
        return jsonObject;
    }

    /**
     * Produces {"term":{field:value}}, an exact-value condition.
     */
    public static JSONObject term(String field, String value) {
        JSONObject jsonObject = new JSONObject();
        JSONObject jsonCondition = new JSONObject();
        jsonCondition.put(field, value);
        jsonObject.put(TERM_ATOM, jsonCondition);
        return jsonObject;
    }

    public static JSONObject range(String field, long start, long end) {
        JSONObject jsonObject = new JSONObject();
        JSONObject jsonCondition = new JSONObject();
        JSONObject jsonEndPoint = new JSONObject();
        jsonEndPoint.put(GREAT_THAN_AND_EQUAL_RANGE, start);
        jsonEndPoint.put(LESS_THAN_AND_EQUAL_RANGE, end);
        jsonCondition.put(field, jsonEndPoint);
        jsonObject.put(RANGE_ATOM, jsonCondition);
        return jsonObject;
    }

    public static JSONObject bool(JSONArray must) {
        return bool(must, null, null, null);
    }

    /**
     * Null or empty arrays are left out of the clause, so with all four empty the result is
     * {"bool":{}}.
     */
    public static JSONObject bool(JSONArray must, JSONArray mustNot, JSONArray should, JSONArray filter) {
        JSONObject jsonObject = new JSONObject();
        JSONObject jsonCondition = new JSONObject();
        if (must != null && !must.isEmpty()) {
            jsonCondition.put(MUST_BOOL, must);
        }
        if (mustNot != null && !mustNot.isEmpty()) {
            jsonCondition.put(MUST_NOT_BOOL, mustNot);
        }
        if (should != null && !should.isEmpty()) {
            jsonCondition.put(SHOUlD_BOOL, should);
        }
        if (filter != null && !filter.isEmpty()) {
            jsonCondition.put(FILTER_BOOL, filter);
        }
        jsonObject.put(BOOL_QUERY, jsonCondition);
        return jsonObject;
    }

    /**
     * Defaults to 20 hits per page and the first page.
     */
    public static JSONObject query(JSONArray must, JSONObject sort) {
        return query(must, sort, 20, 1);
    }

    public static JSONObject query(JSONArray must, JSONObject sort, int pageSize, int pageNo) {
        JSONObject jsonBool = bool(must);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(QUERY_PEAK, jsonBool);
        // The sort object is placed as given. An empty object yields "sort":{}.
        jsonObject.put(SORT_PEAK, sort);
        jsonObject.put(PAGE_SIZE, pageSize);
        // Page numbers are 1-based. For example, pageSize 20 and pageNo 3 give from = 20 * 2 = 40.
        int pageFrom = pageSize * (pageNo - 1);
        jsonObject.put(PAGE_FROM, pageFrom);
        return jsonObject;
    }

    public static JSONObject sort(String filed, String Type) {
        JSONObject jsonObject = new JSONObject();
        JSONObject jsonCondition = new JSONObject();
        jsonCondition.put(ORDER_SORT, Type);
        jsonObject.put(filed, jsonCondition);
        return jsonObject;
    }
}
