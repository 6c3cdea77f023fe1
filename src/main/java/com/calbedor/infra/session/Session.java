package com.calbedor.infra.session;

import java.util.Iterator;

import javax.servlet.http.HttpSession;

/**
 * 会话有效性判定接口
 */
public interface Session {

	/**** Session State Constants ****/

	/**
	 * 完全状态
	 */
	public static final int STATE_NORMAL = 0;

	/**
	 * 超时状态
	 */
	public static final int STATE_PREDESTROYING = 1;

	/**
	 * 发送静止状态
	 */
	public static final int STATE_EXPIRED = 2;

	/**
	 * 发送无效化状态
	 */
	public static final int STATE_INVALIDATED = 4; // (1 << 2)

	/**
	 * 完全无效状态
	 */
	public static final int STATE_DESTROYED = 8; // (1 << 3)

	/**** Session Level Constants ****/

	/**
	 * 不允许级别
	 */
	public static final int LEVEL_FORBIDDEN = -1;

	/**
	 * 一般级别
	 */
	public static final int LEVEL_GENERAL = 0;

	/**
	 * 特权级别
	 */
	public static final int LEVEL_PRIVILEGED = 1;

	/**
	 * 获取所有Session上下文的属性与方法
	 */
	public SessionContext getSessionContext();

	/**
	 * 获取当前Session的编号
	 */
	public String getSessionID();

	/**
	 * 获取HttpSession的实例
	 */
	public HttpSession getHttpSession();

	/**
	 * 获取是否新的Session（同HttpSession，会话周期值经过判定会设为false）
	 */
	public boolean isNew();

	/**
	 * 设置是否新的Session（同HttpSession，会话周期值经过判定会设为false）
	 */
	public void setNew(boolean isNew);

	/**
	 * 获取Session当前的有效性
	 */
	public boolean isValid();

	/**
	 * 获取Session是否已过期
	 */
	public boolean isExpired();

	/**
	 * 获取Session当前的状态
	 */
	public int getState();

	/**
	 * 获取Session当前的权限级别
	 */
	public int getLevel();

	/**
	 * 设置Session当前的权限级别
	 */
	public void setLevel(int level);

	/**
	 * 获取Session当前绑定的用户名
	 */
	public String getUserName();

	/**
	 * 设置Session当前绑定的用户名
	 */
	public void setUserName(String userName);

	/**
	 * 获取最大时间间隔
	 */
	public int getMaxInactiveInterval();

	/**
	 * 设置最大时间间隔
	 */
	public void setMaxInactiveInterval(int intervalSecond);

	/**
	 * 获取是否存在属性
	 */
	public boolean hasAttribute();

	/**
	 * 获取属性名称列表(数组)
	 */
	public String[] getAttributeNamesArray();

	/**
	 * 获取属性名称列表(迭代)
	 */
	public Iterator getAttributeNames();

	/**
	 * 获取某一属性
	 */
	public Object getAttribute(String name);

	/**
	 * 设置某一属性(可带检查事件)
	 */
	public void setAttribute(String name, Object value);

	/**
	 * 删除某一属性(可带检查事件)
	 */
	public void removeAttribute(String name);

	/**
	 * 获取创建时间点(自从1970年1月1日 到 当前时间的时间数)
	 */
	public long getCreateTime();

	/**
	 * 获取创建时的访问URI
	 */
	public String getCreateURI();

	/**
	 * 获取创建时被记录的客户端IP
	 */
	public String getClientAddress();

	/**
	 * 获取创建时被记录的客户端浏览器
	 */
	public String getClientBrowser();

	/**
	 * 获取创建时被记录的途径服务器信息
	 */
	public String getRoutedProxies();

	/**
	 * 获给本次的点击时间(时间数)
	 */
	public long getThisAccessTime();

	/**
	 * 获取本次点击的访问URI
	 */
	public String getThisAccessURI();

	/**
	 * 获给上一次的点击时间(时间数)
	 */
	public long getLastAccessTime();

	/**
	 * 获取上一次点击的访问URI
	 */
	public String getLastAccessURI();

	/**
	 * 获访问点击总次数
	 */
	public int getTotalAccessCount();

	/**
	 * 获访问点击总周期
	 */
	public long getTotalAccessCycle();

	/**
	 * 获访问点击总花费时间
	 */
	public long getTotalAccessSpend();

	/**
	 * 开始准备处理访问
	 */
	public void accessStart();

	/**
	 * 结束访问处理
	 */
	public void accessEnd();

	/**
	 * 设置Session过期
	 */
	public void expire();

	/**
	 * 设置Session无效化
	 */
	public void invalidate();

}
