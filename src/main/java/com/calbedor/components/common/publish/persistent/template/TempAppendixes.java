package com.calbedor.components.common.publish.persistent.template;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 模板附件（TempAppendix）的集合
 */
public class TempAppendixes extends CMSBaseObjs
{
	/**
	 * Creates the collection and loads the rows matching the filter in one call.
	 */
	public static final TempAppendixes openWCMObjs(User _currUser, WCMFilter _filter) throws WCMException
	{
		TempAppendixes objs = TempAppendixes.createNewInstance(_currUser);
		objs.open(_filter);
		return objs;
	}

	public static TempAppendixes createNewInstance(User _currUser)
	{
		return new TempAppendixes(_currUser);
	}

	/**
	 * 按逗号分隔的ID串构造集合，ID串为空时返回空集合
	 */
	public static final TempAppendixes findByIds(User _currUser, String _sIds)
	{
		TempAppendixes objs = TempAppendixes.createNewInstance(_currUser);
		if (_sIds == null || _sIds.length() <= 0)
			return objs;

		// The whole id string goes into a single addElement call; no ids are parsed here.
		objs.addElement(_sIds);
		return objs;
	}

	public TempAppendixes(User _currUser)
	{
		super(_currUser);
	}

	public TempAppendixes(User _currUser, int _nPageSize, int _nPageNo)
	{
		super(_currUser, _nPageSize, _nPageNo);
	}

	protected String getDbTableName()
	{
		return TempAppendix.DB_TABLE_NAME;
	}

	public String getIdFieldName()
	{
		return TempAppendix.DB_ID_NAME;
	}

	public Class getElementClass()
	{
		return TempAppendix.class;
	}

	/**
	 * The new collection keeps the current user but drops the page size and page number.
	 */
	public BaseObjs newInstance() throws Exception
	{
		return new TempAppendixes(currUser);
	}
}
