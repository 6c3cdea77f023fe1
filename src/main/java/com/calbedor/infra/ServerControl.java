package com.calbedor.infra;

import com.calbedor.DreamFactory;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.config.XMLConfigServer;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Starts the program's servers in the order of the ServerConfig list of the domain config files
 * (each server a bean made by DreamFactory) and stops the started ones in reverse order. A server
 * that does not start stops the start: the ones already started are stopped again and a
 * WCMException tells which one failed; an optional one (an engine switched off) is only logged.
 */
public class ServerControl extends BaseServer {
	private static Logger s_logger = Logger.getLogger(ServerControl.class);

	private static final ServerControl s_oInstance = new ServerControl();

	private List m_lstStarted = new ArrayList();

	/**
	 * Private: createInstance always returns the one instance.
	 */
	private ServerControl() {
	}

	public static ServerControl createInstance() {
		return s_oInstance;
	}

	protected synchronized boolean doStart() throws WCMException {
		List configs = XMLConfigServer.getInstance().getConfigObjects(ServerConfig.class);
		for (int i = 0; i < configs.size(); i++) {
			ServerConfig config = (ServerConfig) configs.get(i);
			Object bean = DreamFactory.createObjectById(config.getBeanId());
			if (bean == null) {
				// a server made by a factory method that starts it (DBManager) gives none when it fails
				doShutdown();
				throw new WCMException(10, I18NMessage.get(ServerControl.class, "ServerControl.label3", "服务器启动失败：") + config);
			}
			if (!(bean instanceof IServer)) {
				doShutdown();
				throw new WCMException(10, I18NMessage.get(ServerControl.class, "ServerControl.label1", "服务器配置无效：") + config);
			}
			IServer server = (IServer) bean;
			s_logger.info(I18NMessage.get(ServerControl.class, "ServerControl.label2", "启动服务器") + (i + 1) + ":" + config);
			server.startup();
			// An optional server that did not start is not added to the list, so doShutdown never
			// stops it.
			if (!server.isStarted() && config.isOptional()) {
				s_logger.warn(I18NMessage.get(ServerControl.class, "ServerControl.label4", "可选服务器未启动：") + config);
				continue;
			}
			if (!server.isStarted()) {
				doShutdown();
				throw new WCMException(10, I18NMessage.get(ServerControl.class, "ServerControl.label3", "服务器启动失败：") + config);
			}
			m_lstStarted.add(server);
		}
		return true;
	}

	protected synchronized void doShutdown() {
		// Reverse order, so a server stops before the ones started ahead of it; the list is
		// cleared so a second call stops nothing twice.
		for (int i = m_lstStarted.size() - 1; i >= 0; i--) {
			((IServer) m_lstStarted.get(i)).shutdown();
		}
		m_lstStarted.clear();
	}

	/** The servers started, in start order. */
	public synchronized List getStartedServers() {
		return new ArrayList(m_lstStarted);
	}
}
