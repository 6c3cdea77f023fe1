/*
 * Logs a save of metadata view data, and picks a create or an edit wording by whether the context
 * carries an object id. For a new record it builds a blank MetaViewData tied to the channel from
 * ChannelId. If the IMetaViewEmployerMgr service finds a view for that channel, the record is also
 * tied to the view, so the entry has a describable object before anything is stored. For an edit
 * it loads the existing record and returns 0 when the record is gone. Errors are logged and yield
 * 0.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.DreamFactory;
import com.calbedor.components.metadata.center.IMetaViewEmployerMgr;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.I18NMessage;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

import org.apache.log4j.Logger;

/**
 * 保存元数据时的日志处理
 * 
 */
public class MetaViewDataSaveLogger extends AbstractLogger {
	private static final Logger LOG = Logger.getLogger(MetaViewDataSaveLogger.class);
	public int startLog(MethodConfig _methodConf, MethodContext _methodContext) {
		try {
			int nId = _methodContext.getObjectId();
			MetaViewData logobj = null;
			String sLogDesc = null;
			// An id of 0 marks a create; both label lookups reuse DocSaveLogger's message keys.
			if (nId == 0)
			{
				sLogDesc = I18NMessage.get(DocSaveLogger.class,
						"DocSaveLogger.label1", "新建");
				logobj = new MetaViewData();
				MetaView view = null;
				int nChnlId = _methodContext.getValue("ChannelId", 0);
				Channel channel = Channel.findById(nChnlId);
				if (channel != null) {
					logobj.setProperty("channelId", String.valueOf(nChnlId), false);
					IMetaViewEmployerMgr viewEmployerMgr = (IMetaViewEmployerMgr)DreamFactory.createObjectById("IMetaViewEmployerMgr");
					view = viewEmployerMgr.getViewOfEmployer(channel);
					if (view != null) {
						logobj.setView(view);
					}
				}
				
			} else {
				sLogDesc = I18NMessage.get(DocSaveLogger.class,
						"DocSaveLogger.label2", "修改");
				logobj = MetaViewData.findById(nId);
				if (logobj == null) {
					LOG.error("log fail,object not found[DocId=" + nId + "]");
					return 0;
				}
				
			}
			// The stored description is the create or edit label followed by the object's string
			// form.
			sLogDesc += logobj;
			return log(_methodConf, sLogDesc, logobj);
		}catch(Exception e) {
			LOG.error("execute log fail",e);
			return 0;
		}
	}

	@Override
	public String getClassDesc() {
		return "保存元数据";
	}
}
