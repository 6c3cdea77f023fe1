package com.calbedor.infra.config;

import com.calbedor.infra.I18NMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The config tree (trsconfig/ under the application root) and the config servers started on it.
 */
public class TRSConfigServer {
	private static Logger s_logger = Logger.getLogger(TRSConfigServer.class);

	private static Map s_hmConfigServers = new HashMap();

	/** Reads the config tree again. */
	public static void start() {
		// The tree is read at once rather than at the first lookup, so read errors and the object
		// count appear in the log at start. Every object is an Object, so the count covers all of
		// them.
		XMLConfigServer.getInstance().clear();
		int nCount = XMLConfigServer.getInstance().getConfigObjects(Object.class).size();
		s_logger.info(I18NMessage.get(TRSConfigServer.class, "TRSConfigServer.label1", "配置树装载完成，配置对象数：") + nCount);
	}

	public static String getConfigRootPath() {
		return ConfigConstants.getConfigRootPath();
	}

	public static String getAppRootPath() {
		return ConfigConstants.DIR_APPROOT;
	}

	public static synchronized BaseConfigServer findConfigServerById(String _sId) {
		// Names are lower-cased both here and on register, so lookup ignores case. A null id
		// returns null.
		return _sId == null ? null : (BaseConfigServer) s_hmConfigServers.get(_sId.toLowerCase());
	}

	static synchronized void register(BaseConfigServer _oServer) {
		// A server without an app name is never registered. A second server with the same name
		// replaces the first.
		if (_oServer.getAppName() != null)
			s_hmConfigServers.put(_oServer.getAppName().toLowerCase(), _oServer);
	}

	static synchronized void unregister(BaseConfigServer _oServer) {
		// This removes the entry under the name, whichever server put it there.
		if (_oServer.getAppName() != null)
			s_hmConfigServers.remove(_oServer.getAppName().toLowerCase());
	}
}
