// Stands in for the Tencent micro-blog web API client (com.tencent.weibo; called members only; talks HTTP to the baseURL of tencent.properties).
package com.tencent.weibo.utils;

import org.apache.http.NameValuePair;

import java.util.ArrayList;

/**
 * A list of request parameters.
 */
public class QArrayList extends ArrayList<NameValuePair> {
}
