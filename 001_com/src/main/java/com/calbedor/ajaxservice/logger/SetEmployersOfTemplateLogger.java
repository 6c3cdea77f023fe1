/*
 * Logs the assignment of a template to channels, naming the current user, the template from
 * TemplateId and the raw ChannelIds value from the context. The template itself is the logged
 * object. A missing template gives 0, and so does any exception, which is printed.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

/**
 * 模板分配到栏目时的日志处理
 */
public class SetEmployersOfTemplateLogger extends AbstractLogger {

	public int startLog(MethodConfig _oConf, MethodContext _oContext) {
		try {
			int nTemplateId = _oContext.getValue("TemplateId", 0);
			Template template = Template.findById(nTemplateId);
			if (template == null) {
				return 0;
			}
			BaseObj logObj = template;
			User currUser = ContextHelper.getLoginUser();
			StringBuffer sbLogDesc = new StringBuffer();
			// ChannelIds is copied verbatim into the text, so the entry shows whatever id list the
			// request sent.
			sbLogDesc.append(currUser.getName() + " 分配 "
					+ template + " 到这些栏目：" + _oContext.getValue("ChannelIds"));
			return log(_oConf, sbLogDesc.toString(), logObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public String getClassDesc() {
		return "模板分配";
	}

}
