/*
 * Exposes publish and preview entry points on top of the inherited PublishServiceProvider.
 * Publishing goes straight to the parent. Preview takes the parent's preview map and turns each
 * relative URL in its "Data" entries into an absolute one by prefixing the domain host. It then
 * writes an editor-center operation log for each requested site or channel and wraps the rewritten
 * data in an ApiResult.
 */
package com.calbedor.gov.sysmgmt.chnlmgmt;

import com.calbedor.ajaxservice.PublishServiceProvider;
import com.calbedor.ajaxservice.jsonconvertors.ApiResult;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.WCMServiceHelper;
import com.calbedor.infra.common.ParameterError;
import com.calbedor.infra.util.Reports;
import com.calbedor.mlf.log.LogUserUtil;
import com.calbedor.mlf.simplelog.LogConstant;
import com.calbedor.mlf.simplelog.SimpleLogServer;
import com.calbedor.webframework.context.MethodContext;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class GovPublishServiceProvider extends PublishServiceProvider
{
	private static Logger logger = Logger.getLogger(GovPublishServiceProvider.class);
	public GovPublishServiceProvider()
	{
	}
	
	public Reports govPublish(MethodContext _methodContext) throws Throwable
	{
		// Adds nothing to the inherited publish; the Reports returned are the parent's own.
		return super.publish(_methodContext);
	}

	/**
	 * 预览接口
	 */
	public ApiResult govPreview(MethodContext _methodContext) throws Throwable
	{
		// ObjectType defaults to 0 when absent and is passed with every id to BaseChannel.findById
		// below.
		int typeId = _methodContext.getValue("ObjectType", 0);
		String sObjectIds = _methodContext.getObjectIds();		
		HashMap previewResult = super.getPreviewResult(_methodContext);
		
		Object[] dataArr = (Object[])previewResult.get("Data");
		String wcmUrl = WCMServiceHelper.getDomainHost();
		boolean isSuccess = false;
		// Each Data entry is a map whose "URLs" array is rewritten in place, so for host H the URL
		// "/c/index.html" becomes "H/c/index.html". isSuccess becomes true only if some entry has
		// at least one URL, so an empty Data array, or one whose URL arrays are all empty, yields
		// a failed result.
		for(Object data : dataArr) {
			String[] urls = (String[])((HashMap) data).get("URLs");
			for(int i=0; i < urls.length; i++) {
				urls[i] = wcmUrl + urls[i];
				isSuccess = true;
			}
			((HashMap) data).put("URLs", urls);
		}
		
		// The ids are checked only after the preview is built, so when ObjectIds is absent the
		// rewritten preview is discarded and a ParameterError is thrown. Each comma-separated
		// piece must parse as an integer, or NumberFormatException is thrown.
		if(null != sObjectIds)
		{
			String[] objIds = sObjectIds.split(",");
			for(String objId : objIds)
			{
				BaseChannel baseChannel = (BaseChannel) BaseChannel.findById(typeId,
						Integer.parseInt(objId));
				// An id that findById returns null for, or whose object has an id of 0 or less, is
				// skipped silently with no log and no error.
				if(baseChannel != null && baseChannel.getId() > 0)
				{
					// A site is logged with its name as the target. Anything else is cast to
					// Channel so that its navigation path can serve as the target.
					if(baseChannel.isSite())
						SimpleLogServer
								.operation(
										LogConstant.Module.EDITORCENTER.desc,
										LogUserUtil.getLogUser(),
										"预览站点",
										"预览了站点["
												+ baseChannel.getName()
												+ "][站点ID="
												+ baseChannel.getId()
												+ "]",
										baseChannel.getName());
					else
						SimpleLogServer
								.operation(
										LogConstant.Module.EDITORCENTER.desc,
										LogUserUtil.getLogUser(),
										"预览栏目",
										"预览了栏目["
												+ baseChannel.getDesc()
												+ "][栏目ID="
												+ baseChannel.getId()
												+ "]",
										((Channel)baseChannel).queryChnlNav());
				}
			}
		}else {
			throw new ParameterError("传入的站点/栏目ID有误");
		}
		
		ApiResult apiResult = new ApiResult().data(dataArr);
		apiResult.setIsSuccess(isSuccess);
		return apiResult;		
	}
}
