/*
 * Serves publish-task listing and cancellation through an IPublishService, which is obtained from
 * DreamFactory when the provider is constructed. Listing builds a WCMPUBLISHTASK filter from the
 * request and returns either all tasks or only the caller's own. Cancellation hands the raw id
 * string to the service.
 */
package com.calbedor.gov.sysmgmt.chnlmgmt;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.jsonconvertors.ApiResult;
import com.calbedor.ajaxservice.jsonconvertors.WCMJSONHelper;
import com.calbedor.cms.ContextHelper;
import com.calbedor.components.common.publish.persistent.taskdispatch.PublishTasks;
import com.calbedor.infra.WCMServiceHelper;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.service.IPublishService;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import org.apache.log4j.Logger;

/**
 * 
 * <p>
 * Title: 发布任务- 政务系统接口类
 * </p>
 * 
 */
public class GovPublishTaskServiceProvider implements ISelfDefinedServiceProvider
{
	private static Logger logger = Logger
			.getLogger(GovPublishTaskServiceProvider.class);

	public GovPublishTaskServiceProvider()
	{
	}

	IPublishService publishService = (IPublishService) DreamFactory
			.createObjectById("IPublishService");

	/**
	 * <p>
	 * 返回发布任务列表
	 * </p>
	 * 
	 * @param _methodContext
	 * @return ApiResult
	 * @throws Exception
	 */
	public ApiResult queryTasks(MethodContext _methodContext) throws Exception
	{
		boolean isListAll = _methodContext
				.getValue("ListAll", false);
		int status = _methodContext.getValue(
				"TASKSTATUS", -1);

		WCMFilter filter = new WCMFilter("WCMPUBLISHTASK", "", "");
		// Only a positive TASKSTATUS filters by status, so both the default -1 and 0 list tasks of
		// every status.
		if(status > 0)
		{
			filter.setWhere("TASKSTATUS = ?");
			filter.addSearchValues(status);
		}
		filter.mergeWith(WCMServiceHelper.makeExtraWCMFilter(_methodContext,
				"WCMPUBLISHTASK"));

		PublishTasks publishTasks = null;
		// 管理员且要求列出全部时返回全部任务
		if(ContextHelper.getLoginUser().isAdministrator() && isListAll)
		{
			publishTasks = publishService.getAllTasks(filter);
		} else
		{
			// 否则只能查询自己的任务
			publishTasks = publishService.getMyTasks(filter);
		}

		// The OBJNAME flag is registered as a JSON special with the string "true" before the task
		// list is wrapped in the ApiResult.
		WCMJSONHelper.setJSONSpecial(PublishTaskConstants.FieldName.OBJNAME, Boolean.TRUE.toString()); // 返回对象名称
		return new ApiResult().data(publishTasks);
	}

	/**
	 * <p>
	 * 取消发布任务
	 * </p>
	 * 
	 * @param _methodContext
	 * @return ApiResult
	 * @throws Exception
	 */
	public ApiResult cancelTasks(MethodContext _methodContext) throws Exception
	{
		// 要停止的任务ID
		String taskIds = _methodContext.getValue("TaskIds");
		// 取消指定的任务
		publishService.cancelTasks(taskIds);
		// Returns an empty ApiResult. The TaskIds string reaches the service unparsed, so its
		// format is whatever IPublishService.cancelTasks accepts.
		return new ApiResult();
	}
}
