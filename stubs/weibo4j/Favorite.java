// Stands in for the weibo4j client library of the Sina micro-blog web API (called members only; talks HTTP to the base URL of config.properties).
package weibo4j;

import weibo4j.model.Favorites;
import weibo4j.model.PostParameter;
import weibo4j.model.WeiboException;

/**
 * Marking and unmarking favorites.
 */
public class Favorite extends Weibo {

	public Favorites createFavorites(String _sId) throws WeiboException {
		return new Favorites(client.post(url("favorites/create.json"), new PostParameter[] { p("id", _sId) }));
	}

	public Favorites destroyFavorites(String _sId) throws WeiboException {
		return new Favorites(client.post(url("favorites/destroy.json"), new PostParameter[] { p("id", _sId) }));
	}
}
