/*
 * Collection of ContentExtField rows for a given user, reading the same table and id column as
 * ContentExtField itself. findByIds fills it from a comma-separated id string, and openWCMObjs
 * fills it through a WCMFilter. newInstance builds an empty copy bound to the same currUser.
 */
package com.calbedor.components.wcm.content.persistent;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;

public class ContentExtFields extends com.calbedor.cms.content.CMSBaseObjs
{
	public ContentExtFields( com.calbedor.cms.auth.persistent.User _currUser )
	{
		super( _currUser );
	}

	public ContentExtFields( com.calbedor.cms.auth.persistent.User _currUser, int _initCapacity,
			int _incCapacity )
	{
		super( _currUser, _initCapacity, _incCapacity );
	}

	protected String getDbTableName()
	{
		return ContentExtField.DB_TABLE_NAME;
	}

	public String getIdFieldName()
	{
		return ContentExtField.DB_ID_NAME;
	}

	public Class getElementClass()
	{
		return ContentExtField.class;
	}

	/**
	 * 根据指定的对象ID序列构造内容容器。
	 * 
	 * @param _currUser
	 *            操作当前集合的用户。
	 * @param _sIds
	 *            包含ID序列的字符串，各ID间以','隔开。如： 101,102,120。
	 * @return 根据指定对象ID序列构造的内容扩展字段集合。
	 */
	public final static ContentExtFields findByIds( com.calbedor.cms.auth.persistent.User _currUser,
			String _sIds )
	{
		ContentExtFields currContentExtFields = createNewInstance( _currUser );
		// A null or empty id string yields an empty collection rather than an error.
		if( _sIds != null && _sIds.length() > 0 )
			currContentExtFields.addElement( _sIds );
		return currContentExtFields;
	}

	/**
	 * 创建新的容器对象。
	 * 
	 * @param _currUser
	 *            - 操作当前集合的用户
	 * @param _filter
	 *            - 数据集的操作过滤器
	 * @return 新创建集合内容
	 * @exception WCMException
	 *                处理过程中的异常
	 */
	public final static ContentExtFields openWCMObjs( com.calbedor.cms.auth.persistent.User _currUser,
			com.calbedor.infra.persistent.WCMFilter _filter ) throws WCMException
	{
		ContentExtFields currContentExtFields = createNewInstance( _currUser );
		// The collection is opened at once, so the caller receives it already filled from the
		// filter.
		currContentExtFields.open( _filter );
		return currContentExtFields;
	}

	/**
	 * 创建新的容器对象。
	 * 
	 * @param _currUser
	 *            操作当前集合的用户。
	 * @return 新的容器对象。
	 */
	public static ContentExtFields createNewInstance( com.calbedor.cms.auth.persistent.User _currUser )
	{
		return new ContentExtFields( _currUser );
	}

	public BaseObjs newInstance() throws Exception
	{
		return new ContentExtFields( currUser );
	}
}
