package com.calbedor.cluster.ext.wcm;

import com.calbedor.infra.cluster.TokenEvent;
import com.calbedor.infra.cluster.TokenListener;
import com.calbedor.infra.cluster.locks.tokenevent.TokenDuplicatedEvent;
import com.calbedor.infra.cluster.locks.tokenevent.TokenOwnedEvent;
import com.calbedor.infra.cluster.locks.tokenevent.TokenReceivedEvent;
import com.calbedor.infra.cluster.locks.tokenevent.TokenSuspectEvent;

import org.apache.log4j.Logger;

/**
 * 集群状态（令牌）变化监听器的适配器：按事件的种类分派到doOwned、doReceived、doDuplicated、
 * doSuspect，子类只覆盖关心的方法；缺省什么也不做。不阻止令牌的传递（actionPerformed返回true）。
 */
public abstract class ClusterStateChangeListenerAdapter implements TokenListener {

	private static Logger s_logger = Logger.getLogger(ClusterStateChangeListenerAdapter.class);

	public boolean actionPerformed(TokenEvent _oEvent) {
		// A null event is ignored but still lets the token pass.
		if (_oEvent == null) {
			return true;
		}
		// Handler exceptions are logged and swallowed, so a failing subclass cannot stop token
		// passing. Unknown event types get no handler.
		try {
			if (_oEvent instanceof TokenOwnedEvent) {
				doOwned((TokenOwnedEvent) _oEvent);
			} else if (_oEvent instanceof TokenReceivedEvent) {
				doReceived((TokenReceivedEvent) _oEvent);
			} else if (_oEvent instanceof TokenDuplicatedEvent) {
				doDuplicated((TokenDuplicatedEvent) _oEvent);
			} else if (_oEvent instanceof TokenSuspectEvent) {
				doSuspect((TokenSuspectEvent) _oEvent);
			}
		} catch (Exception ex) {
			s_logger.error("[" + getClass().getName() + "] failed on " + _oEvent, ex);
		}
		return true;
	}

	/** 令牌被当前结点拥有 */
	public void doOwned(TokenOwnedEvent _oEvent) {
	}

	/** 当前结点收到令牌 */
	public void doReceived(TokenReceivedEvent _oEvent) {
	}

	/** 发现令牌重复 */
	public void doDuplicated(TokenDuplicatedEvent _oEvent) {
	}

	/** 令牌的持有者可疑（可能已失效） */
	public void doSuspect(TokenSuspectEvent _oEvent) {
	}
}
