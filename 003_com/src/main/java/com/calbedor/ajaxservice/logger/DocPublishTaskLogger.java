/*
 * Records a document publish or withdrawal in the operation log. getLogType derives the log type
 * name from PublishType and withdrawall and registers that type when it does not exist yet.
 * startLog then lists at most 20 of the requested documents and writes the entry through
 * LogServer.startRecord, returning the record id as an int. It returns 0 when no document is found
 * or a WCMException occurs.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.PublishConstants;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.ChnlDocs;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.log.LogServer;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

import org.apache.log4j.Logger;

public class DocPublishTaskLogger extends AbstractLogger {

	private static final Logger LOG = Logger.getLogger(DocPublishTaskLogger.class);

	/** 记录操作时拼接被发布的文档对象字符串的最大限量 */
	private static final int MAX_DOCSIZE = 20;
	

	public int startLog(MethodConfig mc, MethodContext ctx) {
		int oper_logid = 0;
		User loginUser = ContextHelper.getLoginUser();
		int publishType = ctx.getValue("PublishType", 0);
		boolean directWithdraw = ctx.getValue("withdrawall", false);
		String opType = getLogType(publishType, directWithdraw);
		
		// getLogType is protected, so a null from an override is replaced by a fixed marker
		// instead of reaching the log.
		if(opType == null){
			opType = "UNKNOWN_OPERTYPE";
		}
		
		Document doc = null;
		try {
			StringBuffer buff = new StringBuffer(256);
			// PublishType 7 selects the withdrawal wording; every other value uses the publish
			// wording.
			if(publishType == 7)
			{
				buff.append(opType).append(", 被撤销发布的对象为: ");
			}
			else
			{
				buff.append(opType).append(", 被发布的对象为: ");
			}
			String objectIds = ctx.getObjectIds();
			ChnlDocs docs = ChnlDocs.findByIds(loginUser, objectIds);
			if (docs.isEmpty())
				return 0;
			int size = docs.size();
			// Only indices 0 to 19 are visited, and null entries still use up a slot. For example,
			// with 25 ids at most 20 documents are listed.
			for (int i = 0; i < size && i < MAX_DOCSIZE; i++) {
				ChnlDoc chnldoc = (ChnlDoc) docs.getAt(i);
				if (chnldoc == null)
					continue;
				Document curDoc = chnldoc.getDocument();
				if(curDoc == null){
					continue;
				}
				// The first document found is the object the record is attached to.
				if (doc == null)
					doc = curDoc;
				buff.append(curDoc).append(", ");
			}
			// The test uses the full collection size, so with 21 or more entries the omission
			// marker and the whole id string are appended.
			if (docs.size() > MAX_DOCSIZE) {
				buff.append(" ...(略). " + "ID序列为:").append(objectIds).append(", ");
			}
			if (doc == null) {
				LOG.warn("No need to log a pubish operate: no object found.");
				return 0;
			}
			// Every appended item ends with ", ", and at least one was appended because doc is
			// non-null, so cutting the last two characters drops the trailing separator.
			oper_logid = (int) LogServer.startRecord(loginUser.getName(),
					opType, buff.substring(0, buff.length() - 2), doc);
		} catch (WCMException e) {
			LOG.error("Failed to log a publish operate.", e);
		}
		return oper_logid;

	}

	/**
	 * 得到发布类型的说明，该日志类型不存在时创建. <br>
	 */
	protected String getLogType(int publishType, boolean withdrawAll) {
		// withdrawAll takes precedence over publishType. Any failure while checking or creating
		// the type is only logged (plain exceptions at debug level, other throwables at error),
		// and the name is still returned.
		String opType = "文档的";
		if(withdrawAll){
			opType += "直接撤销发布";
		}else{
			opType += PublishConstants.getPublishTypeName(publishType, "未知发布类型");
		}
		try{
			if(!LogServer.existsLogType(opType)){
				this.createLogTypeIfNeed(opType, opType);
			}
		}catch(Exception ex) {
			if(LOG.isDebugEnabled()) {
				LOG.debug("get logtype fail", ex);
			}
		}catch(Throwable ex) {
			LOG.error("get logtype fail", ex);
		}
		return opType;
	}

	@Override
	public String getClassDesc() {
		return "文档发布";
	}
}
