/*
 * Serves authorization requests over HTTP POST. init creates an actor from the class named by the
 * "Actor" init parameter and registers four processors under numeric command codes, all sharing
 * that actor. doPost picks a processor by the "command" parameter, hands it the "data" parameter,
 * and writes the returned string as UTF-8 XML. Failures are only logged, so the client then gets
 * an empty body.
 */
package com.calbedor.idm.client.servlet;

import com.calbedor.idm.client.actor.ActorException;
import com.calbedor.idm.client.authorization.IAuthorizationActor;
import com.calbedor.idm.client.authorization.processor.GetUGAProcessor;
import com.calbedor.idm.client.authorization.processor.GetURAProcessor;
import com.calbedor.idm.client.authorization.processor.IAuthorizationProcessor;
import com.calbedor.idm.client.authorization.processor.UpdUGAProcessor;
import com.calbedor.idm.client.authorization.processor.UpdURAProcessor;
import com.calbedor.idm.util.StringHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 
 * IDS系统出口类，负责服务的初始化、服务接口转发
 * 
 *
 */
public class AuthorizationServiceServlet extends HttpServlet{
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(AuthorizationServiceServlet.class);
	private IAuthorizationActor actor;
	/**
	 * Maps command code strings to IAuthorizationProcessor instances. It stays null when init
	 * fails, just as actor does.
	 */
	private Map processors;
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		String actorClassName = config.getInitParameter("Actor");
		if(StringHelper.isEmpty(actorClassName)){
			logger.error("AuthorizationServiceServlet configure error,need init-param:Actor");
			return;
		}
		Object objActor = null;
		try {
			// The named class needs an accessible no-argument constructor. If it does not
			// implement IAuthorizationActor, the cast below throws.
			objActor = Class.forName(actorClassName).newInstance();
		} catch (Exception e) {
			logger.error("create actor failed,Actor Class Name :"+actorClassName,e);
		}
		if(objActor == null){
			logger.error("Authorization Service started failed!");
			return;
		}
		actor = (IAuthorizationActor)objActor;
		processors = new HashMap();
		processors.put("112", new GetUGAProcessor(actor));
		processors.put("113", new GetURAProcessor(actor));
		processors.put("212", new UpdUGAProcessor(actor));
		processors.put("213", new UpdURAProcessor(actor));
		logger.info("Authorization Service started successfully!");
	}
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// A null actor means init did not complete and processors was never built. Every request
		// then returns an empty response without touching the map.
		if(actor == null){
			return;
		} 
		resp.setContentType("text/xml; charset=UTF-8");
		String command = req.getParameter("command");
		
		if (logger.isDebugEnabled())
			logger.debug(new StringBuilder().append("command : ").append(command).toString());
		// A missing or unregistered command, such as "999", gets an empty response after the
		// content type has been set.
		Object objProcessor = processors.get(command);
		if(objProcessor == null){
			logger.error("unknown command:"+command);
			return;
		}
		IAuthorizationProcessor  processor = (IAuthorizationProcessor)objProcessor;
		String data = req.getParameter("data");
		String result = null;
		try {
			// Only ActorException is caught here. When it is thrown, result stays null and nothing
			// is written.
			result = processor.process(data);
		} catch (ActorException e) {
			logger.error("process request failed,command="+command+",data="+data,e);
		}
		if(!StringHelper.isEmpty(result)){
			resp.getWriter().print(result);
		}
	}
}
