// Stands in for the weibo4j client library of the Sina micro-blog web API (called members only; talks HTTP to the base URL of config.properties).
package weibo4j.util;

import java.io.InputStream;
import java.util.Properties;

/**
 * Settings of the client, read once from config.properties on the class path; baseURL defaults
 * to a stand-in on the loopback address.
 */
public class WeiboConfig {

	private static Properties s_oProps = null;

	public static synchronized String getValue(String _sKey) {
		if (s_oProps == null) {
			Properties oProps = new Properties();
			oProps.setProperty("baseURL", "http://127.0.0.1:8091/2/");
			try (InputStream in = WeiboConfig.class.getClassLoader().getResourceAsStream("config.properties")) {
				if (in != null) {
					oProps.load(in);
				}
			} catch (Exception e) {
				// keep the defaults
			}
			s_oProps = oProps;
		}
		return s_oProps.getProperty(_sKey);
	}
}
