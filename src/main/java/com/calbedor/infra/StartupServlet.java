/*
 * Servlet used only for server startup and shutdown. init starts the server control, checks that
 * the configured WCM_PATH matches the web application's real directory, runs the rights update and
 * starts the information collector. A failure at any of these steps stops startup with a
 * ServletException. Every HTTP request it receives gets 404, and destroy shuts the server control
 * down before the servlet itself.
 */
package com.calbedor.infra;

import com.calbedor.cms.ContextHelper;
import com.calbedor.components.collector.InformationCollector;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;
import com.quanetor.RightUpdaterForWCM52;

import java.io.File;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 服务器的启动类
 */
public class StartupServlet extends HttpServlet {

    private Logger logger = Logger.getLogger(StartupServlet.class);

    /**
     * Answers every request with 404 and writes no body, since the servlet is used only for its
     * init and destroy steps.
     */
    protected void service(HttpServletRequest _request,
            HttpServletResponse res){
    	res.setStatus(HttpServletResponse.SC_NOT_FOUND);
    }

    public void init(ServletConfig _servletConfig) throws ServletException {
        super.init(_servletConfig);
		try {
			// Runs before any configuration is read; a start failure aborts init with a localised
			// message.
			ServerControl.createInstance().doStart();
		} catch (WCMException ex) {
			throw new ServletException(I18NMessage.get(StartupServlet.class, "StartupServlet.label1", "启动服务器失败！"), ex);
		}

		// 检测与设置WCM的应用路径
		ConfigServer aConfigServer = ConfigServer.createInstance();
		// 读取配置文件中的WCM应用路径
		String sWCMPath = aConfigServer.getInitProperty("WCM_PATH");
		if(logger.isDebugEnabled()) logger.info("WCM_PATH:" + sWCMPath);
		// 本应用的路径
		String sAppPath = _servletConfig.getServletContext().getRealPath("/"); // {tomcat}/webapps/wcm/
		if (logger.isDebugEnabled()) logger.info("sAppPath:" + sAppPath);
		
		// 如果配置文件中不存在路径，则新加这个路径。如果存在，则应确保文件的路径与当前应用路径一致
		if (CMyString.isEmpty(sWCMPath)) {
			// When no path is configured, the real application path, made to end with the file
			// separator, is saved as WCM_PATH so that later starts find it set.
			sWCMPath = CMyString.setStrEndWith(sAppPath, File.separatorChar);	
			try {
				aConfigServer.setInitProperties("WCM_PATH", sWCMPath);
				if(logger.isDebugEnabled()) logger.info("New WCM_PATH:" + sWCMPath);
			} catch (WCMException e) {
				throw new ServletException("初始化WCM_PATH出错！", e);
			}
		}
		
		// 读取配置文件中的WCM应用路径，与真实路径对比。如果不同，请检查配置文件
		FileStore wcmDir = new FileService(sWCMPath);
		// The configured path must exist as a directory and resolve to the same absolute path as
		// the running application; either mismatch stops startup.
		if (!wcmDir.exists() || !wcmDir.isDirectory()) {
			throw new ServletException("配置的WCM应用路径无效！[" + sWCMPath
					+ "]请修改WEB-INF/classes/TRSWCMApp.ini文件,"
					+ "加入类似配置: WCM_PATH=d:/TRS/TRSWCMV65/Tomcat/webapps/wcm/");
		}
		else{
			FileStore appDir = new FileService(sAppPath);
			if (!appDir.getAbsolutePath().equals(wcmDir.getAbsolutePath())) {
				throw new ServletException("配置的WCM应用路径和实际应用路径不一致！[" + sWCMPath
					+ "]请修改WEB-INF/classes/TRSWCMApp.ini文件,"
					+ "加入类似配置: WCM_PATH=d:/TRS/TRSWCMV65/Tomcat/webapps/wcm/");
			}
		}
		try{
			// Any Throwable here, including errors, becomes a ServletException, so the container
			// does not put the servlet into service.
			RightUpdaterForWCM52.update();
		}catch(Throwable ex){
			throw new ServletException("Faile to startup wcm server! Cause to upgrade right!", ex);
		}
        // the monthly installation report (008_collector): a thread that checks the month weekly
        new InformationCollector().send();
        ContextHelper.clear();
    }

    public void destroy() {
        ServerControl.createInstance().doShutdown();
        super.destroy();
    }

}
