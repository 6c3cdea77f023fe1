// Stands in for the weibo4j client library of the Sina micro-blog web API (called members only; talks HTTP to the base URL of config.properties).
package weibo4j;

import weibo4j.model.PostParameter;
import weibo4j.model.User;
import weibo4j.model.WeiboException;

/**
 * Reading users.
 */
public class Users extends Weibo {

	public User showUserById(String _sUid) throws WeiboException {
		return new User(client.get(url("users/show.json"), new PostParameter[] { p("uid", _sUid) }));
	}

	public User showUserByScreenName(String _sScreenName) throws WeiboException {
		return new User(client.get(url("users/show.json"), new PostParameter[] { p("screen_name", _sScreenName) }));
	}
}
