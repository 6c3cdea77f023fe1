package com.calbedor.cluster.ext.wcm;

import com.calbedor.infra.cluster.Member;
import com.calbedor.infra.cluster.TokenEvent;
import com.calbedor.infra.cluster.TokenListener;

import org.apache.log4j.Logger;

/**
 * 主节点令牌（cluster.token.MasterNode）的监听：记录令牌的持有者，不阻止令牌的传递。
 */
public class MasterTokenListener implements TokenListener {

	private static Logger s_logger = Logger.getLogger(MasterTokenListener.class);

	public boolean actionPerformed(TokenEvent _oEvent) {
		// The source can be null and is then logged as "unknown". The method always returns true,
		// so the token moves on.
		Member oSource = _oEvent.getSource();
		s_logger.info("cluster master token [" + _oEvent.getToken().getName() + "] held by "
				+ (oSource == null ? "unknown" : oSource.getName() + "@" + oSource.getHost()));
		return true;
	}
}
