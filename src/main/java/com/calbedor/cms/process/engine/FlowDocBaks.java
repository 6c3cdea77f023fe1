package com.calbedor.cms.process.engine;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.persistent.BaseObjs;

/**
 * 流转历史记录（表WCMFLOWDOCBAK，以FLOWDOCID为键）的集合，元素是FlowDocBak对象。
 */
public class FlowDocBaks extends FlowDocs
{
	public FlowDocBaks(User _oUser)
	{
		super(_oUser);
	}

	/**
	 * 获得数据库表名称
	 * 
	 * @return String 表名称
	 */
	protected String getDbTableName()
	{
		return FlowDocBak.DB_TABLE_NAME;
	}

	public java.lang.Class getElementClass()
	{
		return FlowDocBak.class;
	}

	/**
	 * Returns FlowDocBaks, so derived collections keep reading the history table, not WCMFLOWDOC.
	 */
	public BaseObjs newInstance() throws Exception
	{
		return new FlowDocBaks(currUser);
	}
}
