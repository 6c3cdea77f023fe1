/*
 * Records a document publish or withdraw operation through LogServer directly instead of the
 * inherited log call. getLogType builds the operation type name from PublishType and the
 * withdrawall flag, and registers that type if it is not yet known. startLog then lists up to
 * MAX_DOCSIZE documents resolved from the context's object IDs and attaches the entry to the first
 * one. With no documents found it logs nothing and returns 0.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.PublishConstants;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.ChnlDocs;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.support.log.LogServer;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

import org.apache.log4j.Logger;

/**
 * 文档发布记录
 */
public class DocPublishTaskLogger extends AbstractLogger {
	private static final Logger LOG = Logger.getLogger(DocPublishTaskLogger.class);

	/**
	 * Only the first 20 entries are listed; a larger list also gets the full ID string appended.
	 */
	private static final int MAX_DOCSIZE = 20;//摘要描述中最多记录发布文档个数

	public int	startLog(MethodConfig conf, MethodContext context)
	{
		final User loginUser = ContextHelper.getLoginUser();

		//此次操作的类型
		final int nPublishTtype = context.getValue("PublishType", 0);
		String sLogType = getLogType(nPublishTtype,
				context.getValue("withdrawall",false));
		if (sLogType == null)
		{
			sLogType = "UNKNOWN_OPERTYPE";
		}	
	
		try
		{		
			final StringBuffer desc = new StringBuffer(256);
			// When PublishType is 7 the text labels the objects as withdrawn; every other type
			// labels them as published.
			if (nPublishTtype == 7)
			{
				desc.append(sLogType).append(", 被撤销发布的对象为: ");
			}
			else
			{
				desc.append(sLogType).append(", 被发布的对象为: ");
			}
			final String sIds = context.getObjectIds();
			final ChnlDocs chnldocs = ChnlDocs.findByIds(loginUser, sIds);
			if (chnldocs.isEmpty())
			{
				return 0;
			}

			//构建描述信息.
			BaseObj logobj = null;//日志的操作对象
			ChnlDoc chnldoc = null;
			Document doc = null;
			int size=chnldocs.size();
			for (int i=0; i<size && i<MAX_DOCSIZE; i++)
			{
				chnldoc = (ChnlDoc)chnldocs.getAt(i);
				if (chnldoc == null)
				{
					continue;
				}
				doc = chnldoc.getDocument();
				if (doc != null)
				{
					if (logobj == null)
					{
						logobj = doc;
					}
					desc.append(doc);
					desc.append(", ");
				}
			}//for
			if (chnldocs.size() > MAX_DOCSIZE)
			{
				desc.append(" ...(略). ID序列为:").append(sIds);
				// This separator is appended so that the final two-character cut removes it rather
				// than part of the ID text.
				desc.append(", ");				
			}
			if (logobj == null)
			{
				LOG.warn("No need to log a pubish operate: no object found.");
				return 0;
			}

			// Only WCMException is caught below, so other exceptions from this try block reach the
			// caller.
			return (int) LogServer.startRecord(loginUser.getName(),
					sLogType, desc.substring(0, desc.length() - 2), logobj);//去掉最后一个", "
		}//try
		catch (WCMException ex)
		{
			LOG.error("Failed to log a publish operate.", ex);
		}//catch
		return 0;
	}//startLog

	/**
	 * 取得日志的操作类型.
	 * @param nPublishType 此次操作的发布类型
	 * @param bAll 是否是全部撤销发布
	 */
	protected String getLogType(int nPublishType, boolean bAll)
	{
		String sLogType = "文档的";
		//如果是全部撤销，则日志为“直接撤销发布;
		if (bAll)
		{
			sLogType += "直接撤销发布";
		}
		else//否则为该任务的发布类型.
		{
			sLogType += PublishConstants.getPublishTypeName(nPublishType,
					"未知发布类型");//若未知的发布类型，发布类型名称则为"未知发布类型"
		}
		try
		{
			// The type is registered before startLog records under it. A failure here is only
			// logged, Exception at debug level and other Throwables at error, and the name is
			// still returned.
			if (!LogServer.existsLogType(sLogType))
			{
				createLogTypeIfNeed(sLogType, sLogType);
			}
		}
		catch (Exception e)
		{
			if (LOG.isDebugEnabled()) LOG.debug("get logtype fail",e);
		}
		catch (Throwable e)
		{
			LOG.error("get logtype fail", e);
		}
		return sLogType;//返回类型名称
	}

	public String getClassDesc()
	{
		return "文档发布";
	}
}
