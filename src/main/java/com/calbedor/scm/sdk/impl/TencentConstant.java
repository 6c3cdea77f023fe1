/*
 * Constants shared by the Tencent managers: the cache lifetime in milliseconds (1000 * 60 * 2 =
 * 120000), response format names, JSON field names and paging markers.
 */
package com.calbedor.scm.sdk.impl;

public class TencentConstant {
    // 存放评论、转发信息的时长
    public static final int REFRESH_INTERVAL = 1000 * 60 * 2;

    // 数据返回格式
    public static final String FORMAT_JSON = "json";
    public static final String FORMAT_XML = "xml";

    // 微博内容类型
    public final static int TYPE_ORIGINAL = 0x0001;
    public final static int TYPE_REPOST = 0x0002;

    // 没有更多记录
    public static final int HAS_NO_MORE_RECORD = 1;

    // 页码参数
    public static final String FIRST_PAGE_FLAG = "0";
    public static final String NEXT_PAGE_FLAG = "1";

    // 返回结果标识
    public static final String RETURN_FLAG = "ret";
    public static final String MSG_FLAG = "msg";
    public static final String ERRORCODE_FLAG = "errcode";
    public static final String DATA_FLAG = "data";
    public static final String INFO_FLAG = "info";

    // 不包含总数
    public static final int EXCLUDE_TOTALNUM = -1;

    // 转发数、评论数
    public static final String COUNT_TYPE_COMMENT = "1";
    public static final String COUNT_TYPE_REPOST = "0";
    public static final String COUNT_TYPE_BOTH = "2";
}
