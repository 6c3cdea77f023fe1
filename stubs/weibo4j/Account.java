// Stands in for the weibo4j client library of the Sina micro-blog web API (called members only; talks HTTP to the base URL of config.properties).
package weibo4j;

import weibo4j.model.WeiboException;
import weibo4j.org.json.JSONObject;

/**
 * The account the token belongs to.
 */
public class Account extends Weibo {

	public JSONObject getUid() throws WeiboException {
		return client.get(url("account/get_uid.json"), null).asJSONObject();
	}
}
