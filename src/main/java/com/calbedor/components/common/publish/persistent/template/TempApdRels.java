package com.calbedor.components.common.publish.persistent.template;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 模板与附件关联（TempApdRel）的集合
 */
public class TempApdRels extends CMSBaseObjs
{
	/**
	 * Creates the collection and loads the rows matching the filter in one call.
	 */
	public static final TempApdRels openWCMObjs(User _currUser, WCMFilter _filter) throws WCMException
	{
		TempApdRels objs = TempApdRels.createNewInstance(_currUser);
		objs.open(_filter);
		return objs;
	}

	public static TempApdRels createNewInstance(User _currUser)
	{
		return new TempApdRels(_currUser);
	}

	/**
	 * 按逗号分隔的ID串构造集合，ID串为空时返回空集合
	 */
	public static final TempApdRels findByIds(User _currUser, String _sIds)
	{
		TempApdRels objs = TempApdRels.createNewInstance(_currUser);
		if (_sIds == null || _sIds.length() <= 0)
			return objs;

		// The whole id string goes into a single addElement call; no ids are parsed here.
		objs.addElement(_sIds);
		return objs;
	}

	public TempApdRels(User _currUser)
	{
		super(_currUser);
	}

	public TempApdRels(User _currUser, int _nPageSize, int _nPageNo)
	{
		super(_currUser, _nPageSize, _nPageNo);
	}

	protected String getDbTableName()
	{
		return TempApdRel.DB_TABLE_NAME;
	}

	public String getIdFieldName()
	{
		return TempApdRel.DB_ID_NAME;
	}

	public Class getElementClass()
	{
		return TempApdRel.class;
	}

	/**
	 * The new collection keeps the current user but not the page size or page number of this one.
	 */
	public BaseObjs newInstance() throws Exception
	{
		return new TempApdRels(currUser);
	}
}
