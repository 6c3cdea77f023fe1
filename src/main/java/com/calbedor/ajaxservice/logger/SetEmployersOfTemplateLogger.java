/*
 * Logs the assignment of a template to channels, loading the template from TemplateId and quoting
 * the ChannelIds request value verbatim after the login user's name and the template. A missing
 * template or any exception returns 0, the exception case after printing the stack trace.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

/**
 * 
 * 分配模板日志
 * 
 */
public class SetEmployersOfTemplateLogger extends AbstractLogger {

	public int startLog(MethodConfig methodConfig,MethodContext context) {
		try {
			Template tpl  = Template.findById(context.getValue("TemplateId",0));
			if(tpl == null){
				return 0;
			}
			Template cmsobj = tpl;
			User u = ContextHelper.getLoginUser();
			StringBuffer sb = new StringBuffer();
			sb.append(u.getName()+ " 分配 "+tpl+" 到这些栏目："+context.getValue("ChannelIds"));
			return log(methodConfig,sb.toString(),cmsobj);
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
		
	}

    @Override
    public String getClassDesc() {
        return "模板分配";
    }
}
