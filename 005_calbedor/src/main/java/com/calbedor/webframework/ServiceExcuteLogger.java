package com.calbedor.webframework;

import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

/**
 * 
 * 方法执行日志记录器接口
 */
public interface ServiceExcuteLogger {
	/**
	 * 调用具体的日志服务进行记录
	 * @param currMethod
	 * @param currMethodContext
	 */
 int startLog(MethodConfig currMethod,
			            MethodContext currMethodContext);
  /**
        * 成功结束一个Log
   * @param logId
   */
  public void endLog(int logId);
  /**
   * 失败结束一个Log
   * @param logId
   * @param t 失败信息
   */
  public void endLogWithFaliure(int logId, Throwable t);
}
