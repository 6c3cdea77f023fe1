/*
 * Implements SessionAccessor by keeping the current HttpSession in a per-thread Object array held
 * by a static ThreadLocal, so code running on the request thread can read it through the static
 * getSession. The array has INDEX_LIMIT slots, with slot INDEX_SESSION holding the session.
 * setSession and clearSession create the array on demand, while getSession and clearTLS never
 * create it. Clearing nulls the slots but leaves the array attached to the thread.
 */
package com.calbedor.infra.session.util;

import com.calbedor.infra.session.SessionAccessor;

import javax.servlet.http.HttpSession;

/**
 * 称之为线程上下文（TLS,Thread Local Storage)<br>
 * 可以看作为一个基本的会话容器和实例隔离者<br>
 * 能够分隔多会话的数据和其他服务数据(将在其他扩展对象实例上进行体现).<br>
 * 原理归属于线程独立隔离(能够很好的兼容线程池的管理环境)<br>
 * <b>注意:在获取<i>TLS</i>指定存放的会话时尽可能的和系统自行获取的session进行对照。</b>
 */
public class ThreadContext implements SessionAccessor {
	/**
	 * TLS数组访问序号
	 * 
	 * @see #getTLS()
	 */
	public static final int INDEX_SESSION = 0x0;

	/**
	 * TLS数组元素上限
	 * 
	 * @see #getTLS()
	 */
	public static final int INDEX_LIMIT = INDEX_SESSION + 1;

	/**
	 * TLS实例<br>
	 * 存放格式为Object[session]
	 */
	private static final ThreadLocal TLS = new ThreadLocal();

	/**
	 * 获取TLS缓存数组
	 */
	public static final Object[] getTLS() {
		// 获取
		Object[] values = (Object[]) TLS.get();
		// The first access on a thread allocates an INDEX_LIMIT-sized array and stores it, so
		// later calls on that thread return the same array.
		if (values == null) {
			// 创建TLS存储数组实例
			values = new Object[INDEX_LIMIT];

			// 应用
			TLS.set(values);
		}

		return values;
	}

	/**
	 * 清除TLS数组中的元素
	 */
	public static final void clearTLS() {
		// 获取
		Object[] values = (Object[]) TLS.get();
		// 变量声明
		int length;
		// 逻辑判断
		if (values != null && (length = values.length) > 0) {
			// 遍历赋值
			for (int i = 0; i < length;) {
				// Nulls every slot in place; the array stays registered with the ThreadLocal.
				values[i++] = null;
			}
		}

	}

	/**
	 * 本线程中可用session
	 */
	public static final HttpSession getSession() {
		// 数据准备
		Object[] values = (Object[]) TLS.get();
		// A thread that never stored anything gets null without an array being allocated.
		if (values == null)
			return null;

		return (HttpSession) values[INDEX_SESSION];
	}

	/**
	 * 本线程中可用session
	 */
	public void setSession(HttpSession _session) {
		// 值设置
		getTLS()[INDEX_SESSION] = _session;
	}

	/**
	 * 清除session
	 */
	public void clearSession() {
		// 值设置
		getTLS()[INDEX_SESSION] = null;
	}
}
