/*
 * Records a document move. The text starts with the method config's description and the
 * destination channel ToChannelId. When FromChannelId is positive, the source channel is the log
 * object. Otherwise each document from the context's object IDs is listed and the first one's
 * channel becomes the log object. If neither gives an object, the destination channel is used; any
 * exception returns 0.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.ChnlDocs;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

/**
 * 文档移动记录
 */
public class DocMoveLogger extends AbstractLogger {

	/**
	 * 换行时的最大的文档数
	 */
	private static final int NEWLINE_COUNT = 10;

	public int startLog(MethodConfig _methodConf, MethodContext _methodContext) {
		try {
			final StringBuffer buff = new StringBuffer();
			buff.append(_methodConf.getDesc());
			int nToChnlId = _methodContext.getValue("ToChannelId", 0);
			Channel channel = Channel.findById(nToChnlId);
			buff.append(I18NMessage.get(DocMoveLogger.class, "DocMoveLogger.label1",",移动目标:"));
			buff.append(channel);
			
			BaseObj logobj = null;// 日志对象
			int nFromChnlId = _methodContext.getValue("FromChannelId", 0);// 从哪个栏目移动
			if (nFromChnlId > 0)// 从一个栏目移动
			{
				channel = Channel.findById(nFromChnlId);
				logobj = channel;
			} else {
				String sIds = _methodContext.getObjectIds();
				ChnlDocs docs = ChnlDocs.findByIds(null, sIds);
				ChnlDoc doc = null;
				int nCount = 0;
				for (int i = 0, size = docs.size(); i < size; i++) {
					doc = (ChnlDoc) docs.getAt(i);
					if (doc != null) {
						buff.append(doc);
						buff.append(';');
						// 超过NEWLINE_COUNT篇换一次行
						++nCount;
						// The check comes after the increment and uses >, so a newline follows the
						// 11th document. The count then restarts at 0, and the next newline falls
						// after the 22nd.
						if (nCount > NEWLINE_COUNT) {
							buff.append("\n");
							nCount = 0;
						}
						if (logobj == null) {
							logobj = doc.getChannel();
						}
					}
				}
			}
			if (logobj == null)
			{
				logobj = channel;
			}
			return log(_methodConf, buff.toString(), logobj);
		} catch (Exception e1) {
			// ignore
		}// try
		return 0;
	}// startLog

	public String getClassDesc() {
		return "文档移动";
	}
}
