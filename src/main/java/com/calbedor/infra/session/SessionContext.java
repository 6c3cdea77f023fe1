/*
 * Declares how the sessions of one web application are managed. It covers the servlet context
 * binding, listener registration, the cookie name, domain and path, the balancer route and
 * separator, and timeout and count limits. It also covers statistics, listings of live sessions,
 * start and close, and lookups from a request or an id to a session. The demo filter gets an
 * instance from the cluster's session manager and sets the servlet context on it. The listing
 * methods return raw Iterators, and getListeners returns an Object array, so callers must cast the
 * elements.
 */
package com.calbedor.infra.session;

import java.util.Iterator;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionListener;

/**
 * 会话管理上下文接口 一个会话管理上下文接口通常相关于一个Web工程
 */
public interface SessionContext {

	/**
	 * 获取当前的Servlet上下文结构
	 */
	public ServletContext getServletContext();

	/**
	 * 设置当前的Servlet上下文结构
	 */
	public void setServletContext(ServletContext context);

	// ------------------- 监听机制注册 -------------------//

	public void addListener(HttpSessionAttributeListener oListener);

	/**
	 * Overloads the attribute-listener form, and Java picks the overload from the argument's
	 * static type. An object whose declared type implements both listener interfaces makes the
	 * call ambiguous at compile time. It needs a cast to one interface, and one call per
	 * interface, to be registered as both.
	 */
	public void addListener(HttpSessionListener oListener);

	/**
	 * The Class argument selects which kind of listener to return. The result is typed Object[],
	 * so each element must be cast to the requested listener type. The final modifier on this
	 * parameter has no effect in an interface declaration, so implementations are not bound by it.
	 */
	public Object[] getListeners(final Class clazz);

	// ------------------- Cookie -------------------//

	/**
	 * 获取Cookie的有效域<br>
	 * 如果设置当前Web本地独占，则无法与其它Web共享Session
	 */
	public String getCookieDomain();

	/**
	 * 设置Cookie的有效域<br>
	 * 如果设置当前Web本地独占，则无法与其它Web共享Session
	 */
	public void setCookieDomain(String domain);

	/**
	 * 获取Cookie的当前名称
	 */
	public String getCookieName();

	/**
	 * 设置Cookie的当前名称
	 */
	public void setCookieName(String name);

	/**
	 * 获取Cookie的路径
	 */
	public String getCookiePath();

	/**
	 * 设置Cookie的路径
	 */
	public void setCookiePath(String path);

	/**
	 * 获取Cookie用于Set的最低域名级别
	 * ，即在Cookie输出且没有Cookie的Domain设置时，自动抽取最右域名级别最低级别位置之间的全部。
	 */
	public int getCookieTLD();

	/**
	 * 设置Cookie用于Set的最低域名级别
	 */
	public void setCookieTLD(int level);

	// ------------------- URL -------------------//

	/**
	 * 获取Cookie路由方式,
	 * 将该数字Id与Session在字符串结尾处连接起来进行分配
	 */
	public String getBalancerRoute();

	/**
	 * 设置Cookie路由方式,
	 * 将该数字Id与Session在字符串结尾处连接起来进行分配
	 */
	public void setBalancerRoute(String route);

	/**
	 * 获取Cookie路由方式,将该分割符与Session在字符串结尾处连接起来进行分配
	 */
	public String getBalancerSeparator();

	/**
	 * 设置Cookie路由方式,将该分割符与Session在字符串结尾处连接起来进行分配
	 */
	public void setBalancerSeparator(String separator);

	// ------------------- 超时 -------------------//

	/**
	 * 获取当前的超时时间秒
	 */
	int getSessionTimeout();

	/**
	 * 设置当前的超时时间秒
	 */
	void setSessionTimeout(int timeout);

	// ------------------- Session数量控制 -------------------//

	/**
	 * 获取当前允许最大Session数量限制
	 */
	public int getSessionLimit();

	/**
	 * 设置当前允许最大Session数量限制
	 */
	public void setSessionLimit(int limit);

	/**
	 * 获取每一客户端建立的最大Session数量限制
	 */
	public int getAddressLimit();

	/**
	 * 设置每一客户端建立的最大Session数量限制
	 */
	public void setAddressLimit(int limit);

	/**
	 * 获取指定客户端建立的最大Session数量限制
	 */
	public int getAddressLimit(String address);

	/**
	 * 设置指定客户端建立的最大Session数量限制
	 */
	public void setAddressLimit(String address, int limit);

	/**
	 * 设置特定客户端不受Session限制
	 */
	public void setAddressLimit(String address);

	/**
	 * 获取例外URI
	 */
	public String getNoLimitURI();

	/**
	 * 设置例外URI
	 */
	public void setNoLimitURI(String uri);

	/**
	 * 获取当前客户端地址的个数
	 */
	public int getAddressCount();

	/**
	 * 获取当前客户端地址的枚举
	 */
	public Iterator getAddresses();

	/**
	 * 获取至今的总创建SESSION数(只增不减)
	 */
	public int getCreatedCount();

	/**
	 * 获取当前所有有效SESSION的总数
	 */
	public int getSessionCount();

	/**
	 * 获取当前所有有效SESSION的枚举
	 */
	public Iterator getSessions();

	/**
	 * 获取当前所有有效SESSION中，某一IP段SESSION的总数
	 */
	public int getSessionCountFrom(String address);

	/**
	 * 获取当前所有有效SESSION中，某一IP段SESSION的枚举
	 */
	public Iterator getSessionsFrom(String address);

	/**
	 * 获取当前所有有效SESSION中，某一用户名下的SESSION的总数
	 */
	public int getSessionCountName(String usrName);

	/**
	 * 获取当前所有有效SESSION中，某一用户名下的SESSION的枚举
	 */
	public Iterator getSessionsName(String usrName);

	/**
	 * 获取当前所有有效SESSION中的用户名的个数
	 */
	public int getUserNameCount();

	/**
	 * 获取当前所有有效SESSION中的用户名的枚举
	 */
	public Iterator getUserNames();

	// ------------------- 工作用方法 -------------------//

	/**
	 * 启动会话上下文
	 */
	public void start();

	/**
	 * 关闭会话上下文
	 */
	public void close();

	/**
	 * 根据一个请求对象获取到一个SESSION对象
	 */
	public Session getSession(HttpServletRequest request);

	/**
	 * 获取SESSION对象（根据SESSION编号）
	 */
	public Session getSession(String requestedSessionId);

	/**
	 * 获取由客户端传输的SESSIONID
	 */
	public String loadSessionId(HttpServletRequest request);

	/**
	 * <b>判定Session在客户端Request中的合法性</b><br>
	 * 根据客户端的请求信息，判定是否有创建或继续相应SESSION的权限<br>
	 * 返回已建立SESSION，交予上一层对SESSION可用性的判断
	 */
	public Session loadSession(HttpServletRequest request,
			HttpServletResponse response);

	/**
	 * 详细获取请求中的SESSION信息
	 */
	public RequestSessionInfo loadSessionInfo(HttpServletRequest request);

	/**
	 * <b>获取某一请求的SESSION上下文</b><br>
	 * 根据客户端的请求信息换取SESSION<br>
	 * 获取到的SESSION可用性必须经过Session#isValid()判定
	 */
	public Session makeSession(HttpServletRequest request,
			HttpServletResponse response);

	/**
	 * <b>获取某一请求的SESSION上下文</b><br>
	 * 根据客户端的请求信息换取SESSION，<br>
	 * 如果参数create为<span color="red">true</span>,<br>
	 * 则强制建立SESSION记录；否则只是搜索，不会建立SESSION<br>
	 * 获取到的SESSION可用性必须经过Session#isValid()判定
	 */
	public Session makeSession(HttpServletRequest request,
			HttpServletResponse response, boolean create);
}
