// Stands in for the weibo4j client library of the Sina micro-blog web API (called members only; talks HTTP to the base URL of config.properties).
package weibo4j.model;

import weibo4j.http.Response;
import weibo4j.org.json.JSONArray;
import weibo4j.org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of statuses ("statuses" or "reposts") and the total_number of the answer.
 */
public class StatusWapper {

	private final List<Status> m_oStatuses = new ArrayList<Status>();
	private long m_lTotalNumber;

	public StatusWapper(Response _oRes) throws WeiboException {
		try {
			JSONObject oJson = _oRes.asJSONObject();
			String sKey = oJson.has("statuses") ? "statuses" : "reposts";
			if (oJson.has(sKey)) {
				JSONArray oArr = oJson.getJSONArray(sKey);
				for (int i = 0; i < oArr.length(); i++) {
					m_oStatuses.add(new Status(oArr.getJSONObject(i)));
				}
			}
			m_lTotalNumber = oJson.optLong("total_number");
		} catch (WeiboException e) {
			throw e;
		} catch (Exception e) {
			throw new WeiboException(e);
		}
	}

	public List<Status> getStatuses() { return m_oStatuses; }
	public long getTotalNumber() { return m_lTotalNumber; }
}
