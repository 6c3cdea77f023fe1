package com.calbedor.cluster.ext.wcm;

import com.calbedor.infra.ServerControl;

import org.apache.log4j.Logger;

/**
 * 集群成员的看门狗：成员启动后报告其服务地址；收到其他成员授权的重启请求（AutoRestartServlet）时，
 * 依次关闭并重新启动本成员的各服务器（ServerControl）。
 */
public class ClusterWatchDog {

	private static Logger s_logger = Logger.getLogger(ClusterWatchDog.class);

	private String m_sHost = null;

	public ClusterWatchDog() {
	}

	/**
	 * The host is used only in log messages.
	 */
	public ClusterWatchDog(String _sHost) {
		m_sHost = _sHost;
	}

	/**
	 * 成员启动完成
	 * @param _nPort 对外服务的端口
	 */
	public void barkOnStarted(int _nPort) {
		s_logger.info("cluster member started, serving at " + m_sHost + ":" + _nPort);
	}

	/**
	 * 重启本成员的服务器
	 */
	public void barkOnRestart() {
		s_logger.warn("cluster member restarting" + (m_sHost == null ? "" : " (" + m_sHost + ")"));
		// Shutdown and startup run on the same instance. The last log line only reports isStarted
		// and does not retry.
		ServerControl oControl = ServerControl.createInstance();
		oControl.shutdown();
		oControl.startup();
		s_logger.warn("cluster member restarted: " + (oControl.isStarted() ? "ok" : "failed"));
	}
}
