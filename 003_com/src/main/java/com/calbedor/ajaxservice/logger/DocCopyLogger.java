/*
 * Logs copying all documents from the FromChannelId channel to each channel listed in
 * ToChannelIds.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

public class DocCopyLogger extends AbstractLogger{

	public int startLog(MethodConfig mc, MethodContext ctx) {
		try {
			Channel fromChnl = Channel.findById(ctx.getValue("FromChannelId", 0));
			// Without a source channel nothing is logged, because the source is the log object.
			if (fromChnl == null){
				return 0;
			}
			
			User loginUser = ContextHelper.getLoginUser();
			StringBuffer buff = new StringBuffer();
			// The text opens with the login user's name, and each found target channel is appended
			// after a space.
			buff.append(loginUser.getName() +"从 "+ fromChnl + " 复制所有文档到");
			
			Channels toChnls = Channels.findByIds(null, ctx
					.getValue("ToChannelIds"));
			int size = toChnls.size();
			for (int i = 0; i < size; i++) {
				Channel chnl = (Channel) toChnls.getAt(i);
				if (chnl != null) {
					buff.append(" ").append(chnl);
				}
			}
			
			return log(mc, buff.toString(), fromChnl);
		} catch (Exception e) {
			// On any exception the stack trace is printed and 0 is returned, so the copy itself is
			// not affected.
			e.printStackTrace();
			return 0;
		}
	}

	@Override
	public String getClassDesc() {
		return "文档复制";
	}

}
