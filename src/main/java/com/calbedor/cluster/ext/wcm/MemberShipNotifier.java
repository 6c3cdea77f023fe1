package com.calbedor.cluster.ext.wcm;

import com.calbedor.infra.cluster.Member;
import com.calbedor.infra.cluster.MemberListener;

import org.apache.log4j.Logger;

/**
 * 记录其他集群成员的加入、离开和失效（本成员由构造时给出）。
 */
public class MemberShipNotifier implements MemberListener {

	private static Logger s_logger = Logger.getLogger(MemberShipNotifier.class);

	private Member m_oLocal = null;

	public MemberShipNotifier(Member _oLocal) {
		m_oLocal = _oLocal;
	}

	public void memberJoined(Member _oNode) {
		s_logger.info("cluster member joined: " + describe(_oNode) + " (local " + describe(m_oLocal) + ")");
	}

	public void memberLeft(Member _oNode) {
		s_logger.info("cluster member left: " + describe(_oNode) + " (local " + describe(m_oLocal) + ")");
	}

	public void memberFailed(Member _oNode) {
		s_logger.warn("cluster member failed: " + describe(_oNode) + " (local " + describe(m_oLocal) + ")");
	}

	/**
	 * Appends the MemberInfo attribute through its toString when present, giving name@host
	 * [host:port].
	 */
	private static String describe(Member _oNode) {
		if (_oNode == null)
			return "unknown";
		Object oInfo = _oNode.getAttribute("cluster.extra.MemberInfo");
		return _oNode.getName() + "@" + _oNode.getHost() + (oInfo == null ? "" : " [" + oInfo + "]");
	}
}
