/*
 * Records, per request, the session id the client submitted and whether it came from a cookie or
 * the URL. The two source getters return false whenever no id is set, whatever their flags hold,
 * so set the id first. The validity flag has no such check and is returned as stored.
 */
package com.calbedor.infra.session;

/**
 * 当前请求相关的Session信息
 */
public final class RequestSessionInfo {

	/**
	 * 本次请求提交的Session编号
	 */
	private String requestedSessionId;

	/**
	 * 本次请求提交的Session编号是否来自于Cookie
	 */
	private boolean requestedSessionIdFromCookie;

	/**
	 * 本次请求提交的Session编号是否来自于URL
	 */
	private boolean requestedSessionIdFromURL;

	/**
	 * 本次请求提交的Session编号是否已判定过有效性
	 */
	private boolean requestedSessionIdValid;

	/**
	 * 获取本次请求提交的Session编号
	 */
	public final String getRequestedSessionId() {
		return requestedSessionId;
	}

	/**
	 * 设置本次请求提交的Session编号
	 */
	public final void setRequestedSessionId(String id) {
		requestedSessionId = id;
	}

	/**
	 * 获取本次请求提交的Session编号是否来自于Cookie
	 */
	public final boolean isRequestedSessionIdFromCookie() {
		// For example, if the cookie flag is set to true while the id is null, this returns false.
		// After an id is set, it returns true.
		if (requestedSessionId != null) {
			return requestedSessionIdFromCookie;
		} else {
			return false;
		}
	}

	/**
	 * 设置本次请求提交的Session编号是否来自于Cookie
	 */
	public final void setRequestedSessionIdFromCookie(boolean flag) {
		requestedSessionIdFromCookie = flag;
	}

	/**
	 * 获取本次请求提交的Session编号是否来自于URL
	 */
	public final boolean isRequestedSessionIdFromURL() {
		if (requestedSessionId != null) {
			return requestedSessionIdFromURL;
		} else {
			return false;
		}
	}

	/**
	 * 设置本次请求提交的Session编号是否来自于URL
	 */
	public final void setRequestedSessionIdFromURL(boolean flag) {
		requestedSessionIdFromURL = flag;
	}

	/**
	 * 获取本次请求提交的Session编号是否已判定过有效性
	 */
	public final boolean isRequestedSessionIdValid() {
		return requestedSessionIdValid;
	}

	/**
	 * 设置本次请求提交的Session编号是否已判定过有效性
	 */
	public final void setRequestedSessionIdValid(boolean flag) {
		requestedSessionIdValid = flag;
	}
}
