package com.calbedor.ajaxservice;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.domain.IObjectMemberMgr;
import com.calbedor.cms.auth.persistent.RightValue;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.infra.common.WCMException;
import com.calbedor.webframework.context.MethodContext;

/***********************************************************
 * 模板权限相关操作
 * 
 */

public class TemplateAuthHelper {

	public static RightValue makeHostRightValue(MethodContext ctx,
			User loginUser, IPublishFolder host) throws WCMException {
		// The cache lives per request context. makeTemplateRightValue stores its combined
		// values under a separate key format.
		String key = "HostRighValue." + host.getType() + "." + host.getId();
		RightValue rightValue = (RightValue) ctx.getContextCacheData(key);
		if (rightValue == null) {
			IObjectMemberMgr memberMgr = (IObjectMemberMgr)DreamFactory.createObjectById("IObjectMemberMgr");
			// A user who cannot operate the host gets an empty RightValue, meaning no rights, and
			// that result is cached as well.
			if (memberMgr.canOperate(loginUser, host.getType(), host.getId())) {
				rightValue = AuthServer.getRightValue(host.getSubstance(),
						loginUser);
			} else {
				rightValue = new RightValue();
			}
			ctx.putContextCacheData(key, rightValue);
		}
		return rightValue;
	}//Of makeHostRightValue

	public static RightValue makeTemplateRightValue(MethodContext ctx,
			User loginUser, Template template, IPublishFolder host)
			throws WCMException {
		String key = "TemplateRightValue." + template.getFolderType() + "."
				+ template.getFolderId()
				+ (host == null ? "" : "." + host.getType() + "." + host.getId());
		// Templates in the same folder share one cached value per host. The host passed
		// is folded in, and a call with a different host gets its own value.
		RightValue rightVal = (RightValue) ctx.getContextCacheData(key);
		if (rightVal == null) {
			IPublishFolder folder = template.getFolder();
			if (folder == null) {
				rightVal = new RightValue(0L);
			} else {
				rightVal = AuthServer.getRightValue(folder.getSubstance(),
						loginUser);
				if (host != null) {
					// The folder rights are widened with the host rights through an in-place or.
					rightVal.or(makeHostRightValue(ctx, loginUser, host));
				}
			}
			ctx.putContextCacheData(key, rightVal);
		}
		return rightVal;
	}

}
