package com.calbedor.components.infoview.mad;

import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.context.MethodContext;

import org.apache.log4j.Logger;

/**
 * 自定义表单（InfoView）文档的查询入口：工作流查询服务通过DiscoveryFactoryBuddy取得它的实例。
 * 表单文档的流水号（POSITIONCODE）存放在文档的RANDOMSERIAL字段中。
 */
public class InfoViewQueryHelper
{
	private static final Logger s_logger = Logger.getLogger(InfoViewQueryHelper.class);

	/** 表单文档统计时读取的字段 */
	private static final String DOCUMENT_FIELDS = "DocId,DocChannel,DocStatus,FlowOperationMark";

	public InfoViewQueryHelper()
	{
	}

	/**
	 * 按流水号（参数SNO）找到表单文档，有多篇时取最新的一篇（不含回收站中的文档）
	 * @param _oContext 方法环境，SNO为表单的流水号
	 * @return 文档ID，流水号为空或没有对应的文档时为0
	 */
	public int findCurrDocIdBySNO(MethodContext _oContext) throws WCMException
	{
		String sSNO = _oContext.getValue("SNO");
		if (CMyString.isEmpty(sSNO))
			return 0;
		// DocChannel>0 keeps documents in the recycle bin out. Ordering by DocId descending and
		// taking one row returns the newest match.
		WCMFilter oFilter = new WCMFilter("", "RandomSerial=? and DocChannel>0", "DocId desc", "DocId");
		// The serial is trimmed before matching, so spaces around SNO are ignored.
		oFilter.addSearchValues(sSNO.trim());
		oFilter.setMaxRowNumber(1);
		Documents oDocuments = Documents.openWCMObjs(null, oFilter);
		if (oDocuments == null || oDocuments.isEmpty())
		{
			if (s_logger.isDebugEnabled())
				s_logger.debug("No document with the serial number [" + sSNO + "]");
			return 0;
		}
		Document oDocument = (Document) oDocuments.getAt(0);
		return oDocument == null ? 0 : oDocument.getId();
	}

	/**
	 * 取表单栏目中的全部表单文档（不含回收站中的文档）
	 * @param _oChannel 表单栏目
	 * @param _oContext 方法环境
	 * @return 文档集合，含文档ID、栏目、状态和流程环节标识（FLOWOPERATIONMARK）
	 */
	public Documents getDocuments(Channel _oChannel, MethodContext _oContext) throws WCMException
	{
		// Newest documents come first, and only the columns in DOCUMENT_FIELDS are selected.
		WCMFilter oFilter = new WCMFilter("", "DocChannel=?", "DocId desc", DOCUMENT_FIELDS);
		oFilter.addSearchValues(_oChannel.getId());
		return Documents.openWCMObjs(null, oFilter);
	}
}
