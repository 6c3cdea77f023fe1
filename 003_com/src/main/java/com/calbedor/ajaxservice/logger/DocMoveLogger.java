/*
 * Logs a document move and chooses the object the entry belongs to.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.ChnlDocs;
import com.calbedor.infra.I18NMessage;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

public class DocMoveLogger extends AbstractLogger {

	/**
	 * A newline is inserted after every eleventh listed document, because the counter is compared
	 * with > rather than >=.
	 */
	private static final int NEWLINE_COUNT = 10; // 文档记录后加换行符,最大数量

	/**
	 * The text is the method's description, label1 and the target channel. The log object is the
	 * FromChannelId channel when that id is positive. Otherwise it is the channel of the first
	 * found document among the request's object ids, falling back to the target channel when none
	 * is found.
	 */
	public int startLog(MethodConfig mc, MethodContext ctx) {
		try {
			StringBuffer descBuff = new StringBuffer();
			descBuff.append(mc.getDesc());
			Channel toChnl = Channel.findById(ctx.getValue("ToChannelId", 0));
			descBuff.append(I18NMessage.get(DocMoveLogger.class, "DocMoveLogger.label1", ",移动目标:"));
			descBuff.append(toChnl);
			Channel oChnl = null;
			int fromChnl = ctx.getValue("FromChannelId",0);
			if(fromChnl > 0){
				oChnl = Channel.findById(fromChnl);
			}else{
				ChnlDocs oChnlDocs = ChnlDocs.findByIds(null, ctx.getObjectIds());
				ChnlDoc chnlDoc = null;
				int lineCount = 0;
				int size = oChnlDocs.size();
				for (int i = 0; i < size; i++) {
					chnlDoc = (ChnlDoc) oChnlDocs.getAt(i);
					if (chnlDoc != null) {
					    //将当前记录的文档添加到字符串中,供记录使用
						descBuff.append(chnlDoc);
						descBuff.append(';');
		                //当前处理的字符串数量大于最大值时,添加一个换行
						if (++lineCount > NEWLINE_COUNT) {
						    descBuff.append("\n");
		                    lineCount = 0; // 记录数量重新计数
		                }
						if(oChnl == null){
							oChnl = chnlDoc.getChannel();
						}
					}
				}//end of for
				if(oChnl == null){
					oChnl = toChnl;
				}
			}
			return log(mc, descBuff.toString(),oChnl );
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public String getClassDesc() {
		return "文档移动";
	}

}
