/*
 * Records a batch document status change. The target Status comes from StatusId, the documents
 * come from the context's object IDs, and the entry attaches to the first document found. The text
 * states the new status, the raw ID list and up to MAX_DOCSIZE documents, and it is prefixed with
 * the channel of the first document. No documents, or none with a Document, returns 0; any
 * exception is logged and returns 0.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.ChnlDocs;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.resource.Status;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

import org.apache.log4j.Logger;

/**
 * 文档状态更改记录
 */
public class DocStatusChangeLogger extends AbstractLogger
{
	private static Logger LOG = Logger.getLogger(DocStatusChangeLogger.class);

	private static final int MAX_DOCSIZE = 20;//摘要描述中最多记录文档个数

	public int startLog(MethodConfig conf, MethodContext context)
	{
		try
		{
			final User loginUser = ContextHelper.getLoginUser();
			//Step 0. 取得目标状态
			final Status status = Status.findById(context.getValue("StatusId", 0));

			//Step 1.取得经过此次操作改变的文档IDS
			final String sObjectIds = context.getObjectIds();
			//Step 2. 构建描述信息.
			final StringBuffer buff = new StringBuffer(1024);
			buff.append("批量改变文档的状态为");
			buff.append(status.getDisp());
			buff.append("\n被修改的对象为: ");
			buff.append(sObjectIds);
			ChnlDocs chnldocs = ChnlDocs.findByIds(loginUser, sObjectIds);
			if (chnldocs.isEmpty())
			{
				return 0;
			}

			//构建描述信息.
			BaseObj logobj = null;//日志的操作对象
			Channel channel = null;
			ChnlDoc chnldoc = null;
			Document doc = null;
			int size=chnldocs.size();
			// The loop stops after 20 entries, counting null ones too, so fewer than 20 documents
			// may end up listed.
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
					}//if
					if (channel == null)
					{
						channel = chnldoc.getChannel();
						// This runs once the channel is non-null, and inserting at 0 places it
						// ahead of the status text built so far.
						buff.insert(0, "在" + channel + "中");
					}
					buff.append(doc);
					buff.append(", ");
				}
			}//for
			// The ID list is already in the text from above; past 20 documents it is appended
			// again after the marker.
			if (chnldocs.size() > MAX_DOCSIZE)
			{
				buff.append(" ...(略). ID序列为:").append(sObjectIds);
			}
			if (logobj == null)
			{
				LOG.warn("No need to log a pubish operate: no object found.");
				return 0;
			}
			return log(conf, buff.toString(), logobj);
		}//try
		catch (Exception ex)
		{
			LOG.error("failed to log a docstatus change log", ex);
		}
		return 0;
	}//startLog

	public String getClassDesc()
	{
		return "修改文档状态";
	}

}
