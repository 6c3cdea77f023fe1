package com.calbedor.infra.cluster.locks.tokenevent;

import com.calbedor.infra.cluster.ClusterContext;
import com.calbedor.infra.cluster.Member;
import com.calbedor.infra.cluster.Token;
import com.calbedor.infra.cluster.TokenEvent;

/**
 * 集群令牌事件基类，实现基本方法
 */
public abstract class TokenEventBase implements TokenEvent {

	/**
	 * 集群上下文
	 */
	protected ClusterContext context;

	
	/**
	 * 构造函数
	 * @param context 集群上下文
	 */
	public TokenEventBase(ClusterContext context) {
		// The context can be replaced later through setContext.
		this.context = context;
	}

	/**
	 * @return the context
	 */
	public final ClusterContext getContext() {
		return context;
	}

	/**
	 * @param context
	 *            the context to set
	 */
	public final void setContext(ClusterContext context) {
		this.context = context;
	}

	/**
	 * @return the source
	 */
	public final Member getSource() {
		return source;
	}

	/**
	 * @param source
	 *            the source to set
	 */
	public final void setSource(Member source) {
		this.source = source;
	}

	/**
	 * @return the token
	 */
	public final Token getToken() {
		return token;
	}

	/**
	 * @param token
	 *            the token to set
	 */
	public final void setToken(Token token) {
		this.token = token;
	}

		
	/**
	 * The constructors never set these, so both stay null until setSource and setToken are called.
	 */
	private Member source;
	private Token token;

}
