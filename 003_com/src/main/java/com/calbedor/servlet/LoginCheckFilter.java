/*
 * Guards every request that reaches this filter: requests under excluded directories, or to
 * excluded page names or paths, go on as the system user, and all other requests must pass a login
 * check first. Before any check the response gets no-cache headers. The three exclusion lists are
 * read from the FilterContentCollector on each request, and that collector is built and loaded
 * once in init. A failed login ends in a redirect to the configured page. A successful login goes
 * on with that user, unless the user is named "system", which gets a 401 and is not passed on.
 */
package com.calbedor.servlet;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.util.CMyString;
import com.calbedor.presentation.util.LoginHelper;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoginCheckFilter implements Filter {

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest oRequest, ServletResponse oResponse, FilterChain oChain)
            throws IOException, ServletException {
        // Resets the context helper before any branch runs. Each branch that forwards the request
        // then sets the login user itself.
        ContextHelper.clear();
        HttpServletRequest oHttpReq = (HttpServletRequest) oRequest;
        HttpServletResponse oHttpRsp = (HttpServletResponse) oResponse;
        // getSession() with no argument creates a session if the request has none, so even
        // excluded requests may start one.
        ServletContext oContext = oHttpReq.getSession().getServletContext();
        String sRequestPath = oHttpReq.getServletPath();// 相对项目根路径的请求目录
        if (oHttpReq.getPathInfo() != null) {
            sRequestPath += oHttpReq.getPathInfo();
        }
        String sWebRootPath = oHttpReq.getContextPath();// 项目根路径

        String sWebAliasSlash = CMyString.setStrEndWith(CMyString.showNull(sWebRootPath, "/wcm"), '/');
        // Takes the path without its leading slash, so the exclusion entries are compared against
        // forms like "app/login/login.jsp" and not "/app/login/login.jsp".
        String sPathAfterWebSlash = sRequestPath.startsWith("/") ? sRequestPath.substring(1) : sRequestPath;
        // Keeps only the part after the last slash. For "app/login/login.jsp" this gives
        // "login.jsp", and a path with no slash is kept whole.
        String sRequestPage = sPathAfterWebSlash.substring(sPathAfterWebSlash.lastIndexOf("/") + 1);// 获取请求jsp名字

        // Added before any branch, so excluded resources and redirects also carry the no-cache
        // headers.
        addNoCacheHeader(oHttpRsp);

        // These fields are overwritten from the collector on every request, not only at init.
        this.aExcludeDirsLoginExclude = this.oFilterContentCollector.getPathExclude();
        this.aJspLoginExclude = this.oFilterContentCollector.getJspExclude();
        this.aJspWithPathLoginExclude = this.oFilterContentCollector.getPathJspExclude();

        // Directory entries match by prefix on the slash-stripped path. Page entries below need an
        // exact, case-sensitive match, either on the bare page name or on the full path.
        if (isExcludeDirs(aExcludeDirsLoginExclude, sPathAfterWebSlash)) {
            ContextHelper.setLoginUser(User.getSystem());
            oChain.doFilter(oRequest, oResponse);
            return;
        }

        if (bArrIncludeStr(aJspLoginExclude, sRequestPage) || bArrIncludeStr(aJspWithPathLoginExclude, sPathAfterWebSlash)) {
            ContextHelper.setLoginUser(User.getSystem());
            oChain.doFilter(oRequest, oResponse);
            return;
        }

        LoginHelper oLoginHelper = new LoginHelper(oHttpReq, oContext);
        boolean bLoginSuccess = oLoginHelper.checkLogin();
        // On a failed login the response gets a marker header and a redirect to the configured
        // page under the web prefix, and the chain is never invoked.
        if (!bLoginSuccess) {
            oHttpRsp.setHeader("TRSNoLogin", "1");
            oHttpRsp.sendRedirect(sWebAliasSlash + this.sRedictPageValue);
            return;
        }
        User oLoginUser = oLoginHelper.getLoginUser();
        // A real login that resolves to the user named "system" is refused with 401. That identity
        // is only handed out by the exclusion branches above.
        if ("system".equals(oLoginUser.getName())) {
            oHttpRsp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        } else {
            ContextHelper.setLoginUser(oLoginUser);
            oChain.doFilter(oRequest, oResponse);
        }
    }

    /**
     * 设置http头，非缓存
     * 
     * @param oHttpRsp
     */
    private void addNoCacheHeader(HttpServletResponse oHttpRsp) {
        // addHeader appends values and does not replace them, so any header of the same name set
        // earlier stays.
        oHttpRsp.addHeader("Cache-Control", "no-cache");
        oHttpRsp.addHeader("Pragma", "no-cache");
        oHttpRsp.addHeader("Expires", "-1");
        oHttpRsp.addHeader("max-age", "0");
    }

    @Override
    public void init(FilterConfig config) throws ServletException {
        this.oFilterContentCollector = new FilterContentCollector();
        this.oFilterContentCollector.loadFilterContent();
        // The redirect target comes from the filter init parameter whose name is held in
        // sRedictPage ("redictPage").
        this.sRedictPageValue = config.getInitParameter(this.sRedictPage);
    }

    private boolean bArrIncludeStr(String[] sArr, String sStr) {
        // Returns false for a null or empty list or an empty string. A null element never matches,
        // because equals is called on sStr.
        if ((sArr == null) || (sArr.length == 0) || CMyString.isEmpty(sStr)) {
            return false;
        }
        for (int i = 0; i < sArr.length; i++) {
            String sArrElem = sArr[i];
            if (sStr.equals(sArrElem)) {
                return true;
            }
        }
        return false;
    }

    private boolean isExcludeDirs(String[] sArr, String sStr) {
        if ((sArr == null) || (sArr.length <= 0))
            return false;
        // With a non-empty list, an empty path (a request to the web root itself) counts as
        // excluded.
        if (CMyString.isEmpty(sStr))
            return true;
        for (int i = 0; i < sArr.length; i++) {
            String sArrElem = sArr[i];
            if (sStr.startsWith(sArrElem))
                return true;
        }
        return false;
    }

    /** 不登录或类似重定向的url */
    private String sRedictPageValue = null;
    /** 不登录或类似重定向的url关键字 */
    private String sRedictPage = "redictPage";

    /** 均为url或jsp，控制动态过来的请求，如果可以直接访问，则不登陆 */
    private String[] aJspLoginExclude;
    private String[] aJspWithPathLoginExclude;
    private String[] aExcludeDirsLoginExclude;

    FilterContentCollector oFilterContentCollector;
}
