/*
 * Records a document save as a create or an edit, chosen by the context's object ID. For ID 0, a
 * Document built here that carries only the submitted DOCTITLE becomes the log object. Otherwise
 * the stored document is loaded, and a missing one is logged as an error. The text is the
 * localized action label followed by the document.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.DefaultSaveLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

import org.apache.log4j.Logger;

/**
 * 文档的保存日志
 */
public class DocSaveLogger extends DefaultSaveLogger {
	private static final Logger LOG = Logger.getLogger(DocSaveLogger.class);

	public int startLog(MethodConfig _methodConf, MethodContext _methodContext) {
		try {
			Document logobj = null; // 日志对象
			int nId = _methodContext.getObjectId();
			String sLogDesc = null;
			if (nId == 0) // 创建
			{
				// 创建log文档，并设置标题作为日志描述的一部分
				sLogDesc = I18NMessage.get(DocSaveLogger.class,
						"DocSaveLogger.label1", "新建");
				logobj = new Document();
				String title = _methodContext.getValue("DOCTITLE");
				logobj.setTitle(CMyString.showEmpty(title));// 只给logobj设定属性值

			} else // 修改
			{
				sLogDesc = I18NMessage.get(DocSaveLogger.class,
						"DocSaveLogger.label2", "修改");
				logobj = Document.findById(nId);
				if (logobj == null) {
					LOG.error("log fail,object not found[DocId=" + nId + "]");
					return 0;
				}

			}// if
			sLogDesc += logobj;

			return log(_methodConf, sLogDesc, logobj);
		} catch (Exception e) {
			// Any exception is logged and 0 is returned, so a logging failure does not propagate
			// to the caller.
			LOG.error("execute log fail", e);
			return 0;
		}
	}// startLog

	@Override
	public String getClassDesc() {
		return "文档保存";
	}
}
