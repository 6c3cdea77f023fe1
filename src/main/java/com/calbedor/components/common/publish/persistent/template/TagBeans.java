package com.calbedor.components.common.publish.persistent.template;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 标签Bean（TagBean）的集合
 */
public class TagBeans extends CMSBaseObjs
{
	public static final TagBeans openWCMObjs(User _currUser, WCMFilter _filter) throws WCMException
	{
		TagBeans objs = TagBeans.createNewInstance(_currUser);
		objs.open(_filter);
		return objs;
	}

	public static TagBeans createNewInstance(User _currUser)
	{
		return new TagBeans(_currUser);
	}

	/**
	 * 按逗号分隔的ID串构造集合，ID串为空时返回空集合
	 */
	public static final TagBeans findByIds(User _currUser, String _sIds)
	{
		TagBeans objs = TagBeans.createNewInstance(_currUser);
		if (_sIds == null || _sIds.length() <= 0)
			return objs;

		// A non-empty ID string is handed to addElement in one piece.
		objs.addElement(_sIds);
		return objs;
	}

	public TagBeans(User _currUser)
	{
		super(_currUser);
	}

	public TagBeans(User _currUser, int _nPageSize, int _nPageNo)
	{
		super(_currUser, _nPageSize, _nPageNo);
	}

	protected String getDbTableName()
	{
		// The table and ID field come from TagBean, so the collection and its elements stay on the
		// same table.
		return TagBean.DB_TABLE_NAME;
	}

	public String getIdFieldName()
	{
		return TagBean.DB_ID_NAME;
	}

	public Class getElementClass()
	{
		return TagBean.class;
	}

	public BaseObjs newInstance() throws Exception
	{
		// Carries over only the current user, not any page size or page number.
		return new TagBeans(currUser);
	}
}
