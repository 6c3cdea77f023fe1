/*
 * Records a copy of all documents from one channel to several. The entry is attached to the source
 * channel FromChannelId. The text names the login user, the source, then each target from
 * ToChannelIds, separated by spaces. A missing source returns 0; any exception prints its stack
 * trace and returns 0.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

/**
 * 文档复制记录
 */
public class DocCopyLogger extends AbstractLogger {
	
	public int	startLog(MethodConfig _oConf, MethodContext _oContext) {
		try {
			// 原始栏目
			int nFromChannelId = _oContext.getValue("FromChannelId", 0); 
			Channel fromChannel = Channel.findById(nFromChannelId);
			if(fromChannel == null)	return 0;
			
			// 以原始栏目作为日志对象
			BaseObj logObj = fromChannel;
			
			User currUser = ContextHelper.getLoginUser();
			
			StringBuffer sbLogDesc = new StringBuffer();
			sbLogDesc.append(currUser.getName() + "从 "+ fromChannel + " 复制所有文档到");
			
			// 获得所有的目标栏目
			String sToChannelIds = _oContext.getValue("ToChannelIds");
			// The target lookup passes null instead of the login user, and null entries in the
			// result are skipped below.
			Channels toChannels = Channels.findByIds(null, sToChannelIds);
			
			Channel toChannel = null;
			int nSize = toChannels.size();
			
			for(int i=0; i<nSize; i++) {
				toChannel = (Channel)toChannels.getAt(i);
				if(toChannel == null) continue;
				
				sbLogDesc.append(" ");
				sbLogDesc.append(toChannel);
			}
			
			return log(_oConf, sbLogDesc.toString(), logObj);
			
		}
		catch(Exception e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	public String getClassDesc() {
		return "文档复制";
	}
}
