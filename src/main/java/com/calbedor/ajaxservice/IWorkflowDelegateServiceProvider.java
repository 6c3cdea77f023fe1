package com.calbedor.ajaxservice;

import com.calbedor.cms.process.engine.WorkflowDelegate;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IGlueServiceProvider;

/**
 * 工作流委托服务：用户把自己的工作流任务委托给其他用户处理（委托人、是否启用）。
 */
public interface IWorkflowDelegateServiceProvider extends IGlueServiceProvider {
	/**
	 * 取得委托信息（ObjectId）对应的被委托用户
	 */
	public Object getDelegateUsers(MethodContext methodContext) throws Throwable;

	/**
	 * 启用或停用委托，返回委托信息的ID
	 */
	public int setEnableDelegate(MethodContext methodContext) throws Throwable;

	/**
	 * 保存被委托的用户，返回委托信息的ID
	 */
	public int saveDelegateUsers(MethodContext methodContext) throws Throwable;

	/**
	 * 保存委托信息，返回委托信息的ID
	 */
	public int saveDelegate(MethodContext methodContext) throws Throwable;

	/**
	 * 取得指定用户（CurrUserId）的委托信息
	 */
	public WorkflowDelegate getDelegateByUser(MethodContext methodContext) throws Throwable;
}
