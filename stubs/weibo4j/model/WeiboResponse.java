// Stands in for the weibo4j client library of the Sina micro-blog web API (called members only; talks HTTP to the base URL of config.properties).
package weibo4j.model;

import weibo4j.org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shared readers of the model objects.
 */
abstract class WeiboResponse {

	/**
	 * Unparseable dates give null here; weibo4j throws WeiboException.
	 */
	static Date parseDate(String _sDate) {
		if (_sDate == null || _sDate.length() == 0) return null;
		try {
			return new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH).parse(_sDate);
		} catch (Exception e) {
			return null;
		}
	}

	static String str(JSONObject _oJson, String _sKey) {
		return _oJson.has(_sKey) ? _oJson.optString(_sKey) : null;
	}
}
