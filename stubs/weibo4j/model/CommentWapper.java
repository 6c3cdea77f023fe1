// Stands in for the weibo4j client library of the Sina micro-blog web API (called members only; talks HTTP to the base URL of config.properties).
package weibo4j.model;

import weibo4j.http.Response;
import weibo4j.org.json.JSONArray;
import weibo4j.org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of comments and the total_number of the answer.
 */
public class CommentWapper {

	private final List<Comment> m_oComments = new ArrayList<Comment>();
	private long m_lTotalNumber;

	public CommentWapper(Response _oRes) throws WeiboException {
		try {
			JSONObject oJson = _oRes.asJSONObject();
			if (oJson.has("comments")) {
				JSONArray oArr = oJson.getJSONArray("comments");
				for (int i = 0; i < oArr.length(); i++) {
					m_oComments.add(new Comment(oArr.getJSONObject(i)));
				}
			}
			m_lTotalNumber = oJson.optLong("total_number");
		} catch (WeiboException e) {
			throw e;
		} catch (Exception e) {
			throw new WeiboException(e);
		}
	}

	public List<Comment> getComments() { return m_oComments; }
	public long getTotalNumber() { return m_lTotalNumber; }
}
