// Stands in for the weibo4j client library of the Sina micro-blog web API (called members only; talks HTTP to the base URL of config.properties).
package weibo4j.org.json;

/**
 * Checked error of a JSON read.
 */
public class JSONException extends Exception {

	public JSONException(String _sMessage) {
		super(_sMessage);
	}

	public JSONException(Throwable _cause) {
		super(_cause.getMessage(), _cause);
	}
}
