/*
 * On GET, redirects the browser to the application URL kept in the session attribute "tmpAppUrl",
 * after passing it through RequestUtil.addQryParam with agMode=1. The init override only logs
 * startup.
 */
package com.calbedor.idm.client.servlet;

import com.calbedor.idm.util.RequestUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 根据IDS返回的短地址，从session中获取到完整的app的url<br/>
 *
 */
public class GetLongUrlServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = Logger.getLogger(GetLongUrlServlet.class);

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {

        // getSession() creates a session if none exists. In that case the attribute is absent and
        // sUrl is null.
        String sUrl = (String) request.getSession().getAttribute("tmpAppUrl");
        if(LOG.isDebugEnabled()){
            LOG.debug("bind coSession with GlobalSession, so return from IDS， the actural redirect url is : "+sUrl);
        }
        
        sUrl = RequestUtil.addQryParam(sUrl,"agMode=1");
        response.sendRedirect(sUrl);
    }

    public void init() throws ServletException {
        super.init();
        LOG.info("getLongUrlServlet init()");
    }

}
