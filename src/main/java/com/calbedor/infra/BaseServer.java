package com.calbedor.infra;

import com.calbedor.infra.common.WCMException;

import org.apache.log4j.Logger;

/**
 * Base of the program's servers. startup() runs doStart() once and keeps whether it succeeded;
 * an error in doStart is logged and leaves the server not started, so callers check isStarted().
 * shutdown() runs doShutdown() of a started server.
 */
public abstract class BaseServer implements IServer {
	private static Logger s_logger = Logger.getLogger(BaseServer.class);

	private String m_sServerName = null;

	private boolean m_bStarted = false;

	private boolean m_bStarting = false;

	private String m_sErrors = null;

	protected abstract boolean doStart() throws WCMException;

	protected abstract void doShutdown();

	public void startup() {
		// The flags are set under the lock but doStart runs outside it, so isStarting and
		// isStarted stay readable during a long start and a second caller returns at once.
		synchronized (this) {
			if (m_bStarted || m_bStarting)
				return;
			m_bStarting = true;
			m_sErrors = null;
		}
		boolean bStarted = false;
		try {
			s_logger.info(I18NMessage.get(BaseServer.class, "BaseServer.label1", "正在启动") + "[" + getName() + "]...");
			bStarted = doStart();
		} catch (Throwable t) {
			s_logger.error(I18NMessage.get(BaseServer.class, "BaseServer.label2", "启动失败") + "[" + getName() + "]", t);
			m_sErrors = t.toString();
			// The finally block still runs after this return and records the server as not
			// started.
			return;
		} finally {
			synchronized (this) {
				m_bStarted = bStarted;
				m_bStarting = false;
			}
		}
		// A false from doStart is logged but leaves getErrors null unless doStart called addError.
		if (!bStarted) {
			s_logger.error(I18NMessage.get(BaseServer.class, "BaseServer.label2", "启动失败") + "[" + getName() + "]");
		}
	}

	public void shutdown() {
		synchronized (this) {
			if (!m_bStarted)
				return;
			// Cleared before doShutdown, so a second call does nothing and a failing shutdown
			// still leaves the server marked stopped.
			m_bStarted = false;
		}
		try {
			doShutdown();
			s_logger.info(I18NMessage.get(BaseServer.class, "BaseServer.label3", "已停止") + "[" + getName() + "]");
		} catch (Throwable t) {
			s_logger.error(I18NMessage.get(BaseServer.class, "BaseServer.label4", "停止时出错") + "[" + getName() + "]", t);
		}
	}

	public synchronized boolean isStarted() {
		return m_bStarted;
	}

	/**
	 * Why the last start failed (its exception), or null.
	 */
	public synchronized String getErrors() {
		return m_sErrors;
	}

	/**
	 * Records an error of the server (logged; kept with the others, read by getErrors).
	 */
	protected synchronized void addError(String _sMessage, Throwable _ex) {
		s_logger.error("[" + getName() + "] " + _sMessage, _ex);
		String sError = _ex == null ? _sMessage : _sMessage + " " + _ex;
		m_sErrors = m_sErrors == null ? sError : m_sErrors + "\n" + sError;
	}

	public synchronized boolean isStarting() {
		return m_bStarting;
	}

	public void setServerName(String _sServerName) {
		m_sServerName = _sServerName;
	}

	public String getName() {
		return m_sServerName != null ? m_sServerName : getClass().getSimpleName();
	}
}
