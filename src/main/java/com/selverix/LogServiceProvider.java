package com.selverix;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import org.apache.log4j.Logger;

/**
 * Service provider that writes a browser-reported message into this class's log at a caller-chosen
 * level.
 */
public class LogServiceProvider implements ISelfDefinedServiceProvider {
private static Logger logger = Logger.getLogger(LogServiceProvider.class);

	public LogServiceProvider(){
	}

	/**
	 * 记录浏览器端问题
	 * @param _oMethodContext 使用以下KEY值
	 * 1. LogType 日志级别，默认是1 （错误）0:致命 1 ：错误 2：警告 3：信息 4：调试
	 * 2. LogInfo 日志主体
	 * @throws Throwable
	 */
	public void recordBrowserLog(MethodContext _oMethodContext) throws Throwable{
		User oCurrentUser = getLoginUser();

		//客户端信息
		String sAgentStr = "";
		String addr = "";
		String host = "";
		String ruser = "";
		if (_oMethodContext.getServiceContext().getRequest()!=null){
			sAgentStr = _oMethodContext.getServiceContext().getRequest().getHeader("user-agent");
			addr = _oMethodContext.getServiceContext().getRequest().getRemoteAddr();
			host = _oMethodContext.getServiceContext().getRequest().getRemoteHost();
			ruser = _oMethodContext.getServiceContext().getRequest().getRemoteUser();
		}
		
		// A LogType outside 0..4 matches no case, so the message itself is not logged; only the
		// debug client lines below are written.
		int logType = _oMethodContext.getValue("LogType",1);
	    switch(logType){
	    	case 0 :
	    		logger.fatal(_oMethodContext.getValue("LogInfo"));
	    		break;
	    	case 1 :
	    		logger.error(_oMethodContext.getValue("LogInfo"));
	    		break;
	    	case 2 :
	    		logger.warn(_oMethodContext.getValue("LogInfo"));
	    		break;
	    	case 3 :
	    		logger.info(_oMethodContext.getValue("LogInfo"));
	    		break;
	    	case 4 :
	    		logger.debug(_oMethodContext.getValue("LogInfo"));
	    		break;	
	    }
		
		logger.debug("Client User Info:");
		// Without a logged-in user the user name is empty. Without a request, the
		// address, host, agent and user stay empty strings.
		logger.debug(addr + "[" + host + "]" + "--" +
					(oCurrentUser == null ? "" : oCurrentUser.getName()) +"--"+
					sAgentStr +"--"+ruser);
		
	}
	
	
	/**
	* 获取登录用户对象
	*
	* @return User 用户对象
	*/
	private User getLoginUser(){
		return ContextHelper.getLoginUser();
	}

}
