/*
 * Writes a browser-supplied message into the log4j logger at a level chosen by the LogType
 * parameter, then logs the caller's address, host, login user name, user-agent and remote user at
 * debug level. recordBrowserLog reads request details only when a request exists, and getLoginUser
 * supplies the logged-in user from ContextHelper.
 */
package com.selverix;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import org.apache.log4j.Logger;

public class LogServiceProvider implements ISelfDefinedServiceProvider {

    private static Logger logger = Logger.getLogger(LogServiceProvider.class);

    /**
     *
     * @param _methodContext 参数<code>LogType</code>表示日志类型，如果未传递该类型，则默认为1。<br>
     * 如果是0，则记录在日志中{通过Fatal日志类型};<br>
     * 如果是1，则记录在日志中{通过Error日志类型};<br>
     * 如果是2，则记录在日志中{通过Warn日志类型};<br>
     * 如果是3，则记录在日志中{通过Info日志类型};<br>
     * 如果是4，则记录在日志中{通过Debug日志类型};<br>
     * <p>参数<code>LogInfo</code>表示日志内容</p>
     * @throws Throwable
     */
    public void recordBrowserLog(MethodContext _methodContext) throws Throwable {
        //获取操作用户
        User oUser = getLoginUser();

        //获取用户基本信息
        String sClientUserInfo = "";
        String sRemoteIp = "";
        String sRemoteHost = "";
        String sRemoteUser = "";
        // Without a request, the four values stay empty strings and still appear in the debug
        // line.
        if (_methodContext.getServiceContext().getRequest() != null) {
            //获取请求头部信息
            sClientUserInfo = _methodContext.getServiceContext().getRequest().getHeader("user-agent");
            //获取用户IP
            sRemoteIp = _methodContext.getServiceContext().getRequest().getRemoteAddr();
            //获取用户主机名
            sRemoteHost = _methodContext.getServiceContext().getRequest().getRemoteHost();
            //获取用户名称
            sRemoteUser = _methodContext.getServiceContext().getRequest().getRemoteUser();
        }

        // When LogType is missing it falls back to 1, so the message is logged at error level.
        int nLogType = _methodContext.getValue("LogType", 1);

        // Values outside 0 to 4 match no case, so the message itself is not logged, though the
        // client line below still is.
        switch (nLogType) {
            case 0:
                logger.fatal(_methodContext.getValue("LogInfo"));
                break;
            case 1:
                logger.error(_methodContext.getValue("LogInfo"));
                break;
            case 2:
                logger.warn(_methodContext.getValue("LogInfo"));
                break;
            case 3:
                logger.info(_methodContext.getValue("LogInfo"));
                break;
            case 4:
                logger.debug(_methodContext.getValue("LogInfo"));
                break;
        }

        //记录操作用户在客户端计算机上信息
        logger.debug("Client User Info:");
        // Called unconditionally, so a null from ContextHelper.getLoginUser() (no logged-in user)
        // is written as an empty user name.
        logger.debug(sRemoteIp + "[" + sRemoteHost + "]" + "--" + (oUser == null ? "" : oUser.getName()) + "--" + sClientUserInfo + "--" + sRemoteUser);

    }

    /**
     * Returns whatever ContextHelper holds for the current context, and the caller handles a null
     * result.
     */
    private User getLoginUser() {
        return ContextHelper.getLoginUser();
    }

}
