package com.calbedor.cms.process.engine;

import com.calbedor.infra.common.WCMException;

import java.sql.Connection;

/**
 * 流转历史记录（表WCMFLOWDOCBAK）：与FlowDoc的属性相同，保存已经经过的流转步骤。
 * <p>
 * 流入结束节点的流转只写入此表（标记18），不进入流转表和缓冲区；
 * 流转表中的记录离开流转时，此表中对应记录的标记由FlowServer更新。
 * 历史记录与流转记录共用FLOWDOCID的编号序列，按FLOWDOCID排序即按流转的先后排序。
 */
public class FlowDocBak extends FlowDoc
{
	public static final String DB_TABLE_NAME = "WCMFLOWDOCBAK";

	public FlowDocBak()
	{
		super();
	}

	/**
	 * Only the table changes. The ID field name and all properties come from FlowDoc, so both
	 * tables share one layout.
	 */
	public String getDbTableName()
	{
		return DB_TABLE_NAME;
	}

	/**
	 * 从流转表（WCMFLOWDOC）的编号序列中取得ID，使历史记录与流转记录的ID不重复
	 */
	protected synchronized int getNextId(Connection _oConn) throws WCMException
	{
		return getNextId(_oConn, FlowDoc.DB_TABLE_NAME, FlowDoc.DB_ID_NAME);
	}
}
