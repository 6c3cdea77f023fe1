/*
 * Records a document publish or withdraw operation directly through LogServer, not through the
 * base class's log call. startLog gets a log type name from getLogType, which also registers that
 * type if it is missing. It then lists up to MAX_DOCSIZE documents from the context's object ids
 * and records the entry against the first document found.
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

public class DocPublishTaskLogger extends AbstractLogger 
{
	private static final Logger LOG = Logger.getLogger(DocPublishTaskLogger.class);
	/**
	 * Beyond this many documents, they are not listed one by one; the raw id string is appended
	 * instead.
	 */
	private static final int MAX_DOCSIZE = 20;

	//<覆盖了基类的方法>
	public int startLog(MethodConfig pConfig, MethodContext pContext) 
	{
		User oLoginUser = ContextHelper.getLoginUser();
		int nPublishType = pContext.getValue("PublishType", 0);
		boolean bWithdrawAll = pContext.getValue("withdrawall", false);
		String szLogType = getLogType(nPublishType,bWithdrawAll);
		if(szLogType == null) szLogType = "UNKNOWN_OPERTYPE";
		Document doc = null;
		try
		{
			StringBuffer sbLog = new StringBuffer(256);
			// 7: 撤销发布
			if(nPublishType == 7)
			{
				sbLog.append(szLogType).append(", ").append("被撤销发布的对象为: ");
			}else
			{
				sbLog.append(szLogType).append(", ").append("被发布的对象为: ");
			}
			String szDocIds = pContext.getObjectIds();
			ChnlDocs oCurrDocs = ChnlDocs.findByIds(oLoginUser, szDocIds);
			if(oCurrDocs.isEmpty())
			{
				return 0;
			}
			// The cap counts positions, not documents found, so null entries among the first 20
			// still use up slots.
			for(int i=0, size = oCurrDocs.size(); i < size && i < MAX_DOCSIZE; i++)
			{
				ChnlDoc oCurrDoc = (ChnlDoc)oCurrDocs.getAt(i);
				if(oCurrDoc == null) continue;
				Document oCurrDoc2 =oCurrDoc.getDocument(); 
				if(oCurrDoc2==null) continue;
				if (doc == null) doc = oCurrDoc2;
				sbLog.append(oCurrDoc2);
				sbLog.append(", ");
			}
			// For example, with 25 ids the first 20 positions are listed, then the note and the
			// full id string.
			if(oCurrDocs.size() > MAX_DOCSIZE)
			{
				sbLog.append(" ...(略). ID序列为:").append(szDocIds);
				sbLog.append(", ");
			}
			// If no listed position resolved to a document, there is nothing to attach the entry
			// to, so it is skipped with a warning.
			if(doc == null)
			{
				LOG.warn("No need to log a pubish operate: no object found.");
				return 0;
			}
			// The substring drops the trailing ", " left by the last item appended; every path
			// that reaches here has appended one.
			return (int) LogServer.startRecord(oLoginUser.getName(), 
					szLogType, sbLog.substring(0, sbLog.length()-2), doc);
		}catch(WCMException wcm)
		{
			LOG.error("Failed to log a publish operate.",wcm);
			return 0;
		}
	}

	/**
	 * 根据发布类型和是否是撤销发布返回一个日志类型
	 * @param nPublishType 发布类型
	 * @param bWithdrawAll 是否直接撤销发布
	 * @return 日志类型
	 */
	protected String getLogType(int nPublishType,boolean bWithdrawAll)
	{
		String szPrefix = "文档的";
		String szLogType;
		// A bWithdrawAll value of true overrides the publish type; otherwise the name comes from
		// PublishConstants, with a fallback label for unknown types.
		if(bWithdrawAll)
		{
			szLogType = szPrefix+"直接撤销发布";
		}else
		{
			szLogType = szPrefix+PublishConstants.getPublishTypeName(nPublishType,"未知发布类型");
		}
		// Checking for or creating the log type is best effort: an Exception is logged only at
		// debug level, any other Throwable as an error, and the name is still returned.
		try
		{
			if(!LogServer.existsLogType(szLogType))
			{
				createLogTypeIfNeed(szLogType,szLogType);
			}
		}catch(Exception ep)
		{
			if(LOG.isDebugEnabled())
			{
				LOG.debug("get logtype fail",ep);
			}
		}catch(Throwable thr)
		{
			LOG.error("get logtype fail",thr);
		}
		return szLogType;
	}
}
