// Stands in for the weibo4j client library of the Sina micro-blog web API (called members only; talks HTTP to the base URL of config.properties).
package weibo4j.model;

import weibo4j.http.Response;
import weibo4j.org.json.JSONArray;
import weibo4j.org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A favorite: the status and the time it was marked.
 */
public class Favorites extends WeiboResponse {

	private final Status m_oStatus;
	private final Date m_dtFavoritedTime;

	public Favorites(Response _oRes) throws WeiboException {
		this(_oRes.asJSONObject());
	}

	Favorites(JSONObject _oJson) throws WeiboException {
		try {
			m_oStatus = _oJson.has("status") ? new Status(_oJson.getJSONObject("status")) : null;
		} catch (Exception e) {
			throw new WeiboException(e);
		}
		m_dtFavoritedTime = parseDate(str(_oJson, "favorited_time"));
	}

	public static List<Favorites> constructFavorites(Response _oRes) throws WeiboException {
		List<Favorites> oList = new ArrayList<Favorites>();
		try {
			JSONObject oJson = _oRes.asJSONObject();
			if (oJson.has("favorites")) {
				JSONArray oArr = oJson.getJSONArray("favorites");
				for (int i = 0; i < oArr.length(); i++) {
					oList.add(new Favorites(oArr.getJSONObject(i)));
				}
			}
		} catch (WeiboException e) {
			throw e;
		} catch (Exception e) {
			throw new WeiboException(e);
		}
		return oList;
	}

	public Status getStatus() { return m_oStatus; }
	public Date getFavoritedTime() { return m_dtFavoritedTime; }
}
