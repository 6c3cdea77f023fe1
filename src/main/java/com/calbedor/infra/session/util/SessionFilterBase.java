/*
 * Servlet filter that, on each request, loads or creates a session through a SessionContext
 * supplied by subclass hooks, refuses requests whose session level is -1 or lower, and wraps the
 * request in HttpServletRequestFacade when HttpSession compatibility is on. Configuration is
 * loaded lazily on the first doFilter rather than in init, which only stores the FilterConfig that
 * the load hooks later read. Around the rest of the chain, the session is published to the
 * optional SessionAccessor and bracketed by accessStart and accessEnd, with the cleanup in a
 * finally block. Requests matching an ignore prefix or suffix, and all requests when no context
 * loads, pass through untouched.
 */
package com.calbedor.infra.session.util;

import com.calbedor.infra.session.Session;
import com.calbedor.infra.session.SessionAccessor;
import com.calbedor.infra.session.SessionContext;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * session过滤器的基本功能抽象实现 <br>
 * 该实现的功能为: <b>过滤所有HTTP的请求,按照session访问权限分别处理负责的请求,如果被访问的session不存在则 创建新的session,
 * 会话控制器、第三方会话访问器及忽略URI等配置通过子类实现的<i>load...</i>方法加载</b> <br>
 * 兼容HttpSession时,请求会被包装为<i>HttpServletRequestFacade</i>后再传递给filter链<br>
 */
public abstract class SessionFilterBase implements Filter {
    /**
     * 日志操作器
     */
    private static final Logger s_logger = Logger.getLogger(SessionFilterBase.class);

    /** 初始化配置项 */
    private FilterConfig filterConfig = null;
    /** 初始化操作标记 */
    private boolean filterInitialized = false;
    /** 会话上下文实例 */
    private SessionContext sessionContext = null;
    /** 第三方会话控制访问器实例 */
    private SessionAccessor sessionAccessor = null;
    /** 请求中忽略的URI前缀部分 */
    private String[] ignoreURIPrefix = null;
    /** 请求中忽略的URI后缀部分 */
    private String[] ignoreURISurfix = null;
    /** 是否兼容HttpSession类的对象实例 */
    private boolean httpSessionCompatible = false;

    /**
     * 基础过滤实现,加载或创建session后调用后续的FilterChain
     */
    public void doFilter(ServletRequest _request, ServletResponse _response, FilterChain _filterChain)
            throws IOException, ServletException {
        // 实例化验证
        if (!filterInitialized) {
            // filterInitialize re-checks the flag under a lock, so concurrent first requests still
            // load the configuration only once.
            filterInitialize();
        }

        // 有效性验证
        if (sessionContext == null) {
            // CASE > 上下文为NULL
            // 调用forward并返回
            _filterChain.doFilter(_request, _response);
            // Without a context, the request goes on unchanged and no session handling happens.
            return;
        }

        // The casts assume an HTTP request and response; any other kind throws ClassCastException
        // here.
        HttpServletRequest httpRequest = (HttpServletRequest) _request;
        // 类型转换
        HttpServletResponse httpResponse = (HttpServletResponse) _response;

        // 忽略HTTP请求功能
        if (isIgnoreHttpRequest(httpRequest)) {
            // 调用forward并返回
            _filterChain.doFilter(httpRequest, httpResponse);
            return;
        }

        // 数据准备
        SessionContext context = sessionContext;
        // A null result means no existing session was found for this request, which leads to one
        // of the creation branches below.
        Session session = context.loadSession(httpRequest, httpResponse);
        // In compatible mode the local session stays null, so creation is left to the facade's
        // getSession(true), and the accessor and accessStart steps below are skipped for this
        // request.
        if (session == null) {
            // 过新创建session

            if (httpSessionCompatible) {
                // CASE > 作为HttpSession的补充实现

                // 外置HttpServletRequestFacade进行后续填充
                httpRequest = new HttpServletRequestFacade(httpRequest, context, httpResponse);
            } else {
                // CASE > 直接创建新的session
                session = context.makeSession(httpRequest, httpResponse);
                // If the context cannot make a session, the client gets 406 and the rest of the
                // chain is never called.
                if (session == null) {
                    httpResponse.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
                    return;
                }
            }
        } else {
            // CASE > Session已经存在

            if (session.getLevel() <= -1) {
                // CASE > 当前Session访问被拒绝,返回异常
                httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
                // A level of -1 or lower marks the session as refused: the client gets 403 and the
                // chain is not invoked.
                return;
            }

            if (httpSessionCompatible) {
                // CASE > 作为HttpSession的补充实现

                // 外置HttpServletRequestFacade进行后续填充
                httpRequest = new HttpServletRequestFacade(httpRequest, context, session);
            }
        }

        // 第三方接续类的使用
        SessionAccessor accessor = sessionAccessor;

        // The finally block clears the accessor and signals accessEnd even when the chain throws,
        // so a thread-bound accessor such as ThreadContext does not carry this session into the
        // next request on a pooled thread.
        try {
            // 寄存器设置
            if (session != null) {
                if (accessor != null) {
                    // Downstream code can then reach the session through the accessor without the
                    // request object.
                    accessor.setSession(session.getHttpSession());
                }

                // 通知session处理开始事件
                session.accessStart();
            }

            // 呼叫下一个FilterChain
            _filterChain.doFilter(httpRequest, httpResponse);
        } finally {
            // Tests the same local session as the try block, so end events only follow requests
            // that took the start path.
            if (session != null) {
                if (accessor != null) {
                    accessor.clearSession();
                }

                // 通知session处理结束事件
                session.accessEnd();
            }
        }
    }

    /**
     * 判断请求页面是否为忽略的<br>
     * 此方法为内部辅助实现
     */
    private boolean isIgnoreHttpRequest(HttpServletRequest request) {
        // 变量声明
        String sServletPath = null;
        // Reads the field into a local once so the loop uses one consistent array.
        String[] sIgnorePrefix = ignoreURIPrefix;

        // 逻辑判断
        if (sIgnorePrefix != null) {
            // The servlet path is fetched only when a prefix list exists and is reused by the
            // suffix check below.
            sServletPath = request.getServletPath();
            if (sServletPath == null) {
                return false;
            }

            // Order does not change the result, since any match returns true; for example prefix
            // "/static" with path "/static/a.css" ignores the request.
            for (int i = sIgnorePrefix.length - 1; i >= 0; --i) {
                String prefix = sIgnorePrefix[i];

                // 匹配判断
                if (sServletPath.startsWith(prefix)) {
                    return true;
                }
            }
        }

        // 数据准备
        String[] sIgnoreSurfix = ignoreURISurfix;

        // 逻辑判断
        if (sIgnoreSurfix != null) {
            // Fetched here only if the prefix list was null and no path has been read yet.
            if (sServletPath == null) {
                sServletPath = request.getServletPath();
            }
            if (sServletPath == null) {
                return false;
            }

            // For example, suffix ".jsp" with path "/a/test.jsp" ignores the request; with no
            // suffix match the result is false.
            for (int i = sIgnoreSurfix.length - 1; i >= 0; --i) {
                String surfix = sIgnoreSurfix[i];

                // 匹配判断
                if (sServletPath.endsWith(surfix)) {
                    return true;
                }
            }

            return false;
        }

        // 默认逻辑返回
        return false;
    }

    /**
     * 实例化方法
     */
    private final void filterInitialize() {
        // 实例化获取
        synchronized (this) {
            // A second thread that waited on the lock finds the flag set and returns without
            // reloading.
            if (filterInitialized)
                return;

            // 会话控制器装入
            sessionContext = loadSeesionContext(filterConfig);
            // A null context still marks the filter initialized, so later requests pass straight
            // through instead of retrying the load, and the other settings keep their defaults.
            if (sessionContext == null) {
                if (s_logger.isDebugEnabled())
                    s_logger.debug("In filterInitialize(), sessionContext is null");

                filterInitialized = true;
                return;
            }

            // 设置会话控制器的ServletContext
            sessionContext.setServletContext(filterConfig.getServletContext());

            // 第三方会话实施者控制器
            sessionAccessor = loadSessionAccessor(filterConfig);
            // 默认放行页面装入
            ignoreURIPrefix = loadIgnoreURIPrefix(filterConfig);
            // 默认放行页面装入
            ignoreURISurfix = loadIgnoreURISurfix(filterConfig);
            // HttpSession兼容设置
            httpSessionCompatible = loadHttpSessionCompatible(filterConfig);

            // The flag is set last, after every setting has been loaded.
            filterInitialized = true;
        }

        // 初始化变量信息打印
        s_logger.info(new StringBuffer("In filterInitialize(), sessionContext:").append(sessionContext).toString());
        // Logging runs outside the lock, after the settings are fixed.
        s_logger.info(new StringBuffer("In filterInitialize(), sessionAccessor:").append(sessionAccessor).toString());

        if (ignoreURIPrefix != null) {
            // Appending the array itself logs only its identity string, so each element is then
            // logged on its own line.
            s_logger.info(new StringBuffer("In filterInitialize(), ignoreURIPrefix").append(ignoreURIPrefix).toString());

            for (int i = 0; i < ignoreURIPrefix.length; ++i) {
                s_logger.info(new StringBuffer("\t[").append(i).append("]:")
                        .append(ignoreURIPrefix[i]).toString());
            }
        } else {
            s_logger.info("In filterInitialize(), ignoreURIPrefix:null");
        }

        if (ignoreURISurfix != null) {
            s_logger.info(new StringBuffer("In filterInitialize(), ignoreURISurfix:").append(ignoreURISurfix).toString());

            for (int i = 0; i < ignoreURISurfix.length; ++i) {
                s_logger.info(new StringBuffer("\t[").append(i).append("]:")
                        .append(ignoreURISurfix[i]).toString());
            }
        } else {
            s_logger.info("In filterInitialize(), ignoreURISurfix:null");
        }

        s_logger.info(new StringBuffer("In filterInitialize(), httpSessionCompatible:").append(
                httpSessionCompatible).toString());
    }

    /**
     * 会话控制器装入方法
     *
     * @param filterConfig
     *            过滤器配置
     * @return 会话控制器实例
     */
    protected abstract SessionContext loadSeesionContext(FilterConfig filterConfig);

    /**
     * 第三方会话实施者载入方法
     *
     * @param filterConfig
     *            过滤器配置
     * @return 第三方实施者载入方法
     */
    protected abstract SessionAccessor loadSessionAccessor(FilterConfig filterConfig);

    /**
     * 允许页面的加载
     *
     * @param filterConfig
     *            过滤器配置
     * @return 允许方法URI前缀数组
     */
    protected abstract String[] loadIgnoreURIPrefix(FilterConfig filterConfig);

    /**
     * 允许页面的加载
     *
     * @param filterConfig
     *            过滤器配置
     * @return 允许方法URI后缀数组
     */
    protected abstract String[] loadIgnoreURISurfix(FilterConfig filterConfig);

    /**
     * HttpSession兼容方法数据的载入
     *
     * @param filterConfig
     *            过滤器配置
     * @return 加载结果
     */
    protected abstract boolean loadHttpSessionCompatible(FilterConfig filterConfig);

    /**
     * 过滤器初始化方法
     */
    public void init(FilterConfig _filterConfig) throws ServletException {
        // Only the config is stored; the load hooks run on the first request, not here.
        filterConfig = _filterConfig;
    }

    /**
     * 释放当前实例所有的引用
     */
    public void destroy() {
        // 过滤器配置
        filterConfig = null;
        // 过滤器是否初始化
        filterInitialized = false;
        // 当前的session上下文
        sessionContext = null;
        // 第三方会话实施者
        sessionAccessor = null;
        // 忽略URI的前缀
        ignoreURIPrefix = null;
        // 忽略URI的后缀
        ignoreURISurfix = null;
        // HttpSession兼容模型创建
        httpSessionCompatible = false;
    }
}
