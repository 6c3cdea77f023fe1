package com.calbedor.components.metadata.center;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 元数据视图使用者（MetaViewEmployer）的集合
 */
public class MetaViewEmployers extends CMSBaseObjs
{
	public MetaViewEmployers(User _currUser)
	{
		super(_currUser);
	}

	protected String getDbTableName()
	{
		return MetaViewEmployer.DB_TABLE_NAME;
	}

	public String getIdFieldName()
	{
		return MetaViewEmployer.DB_ID_NAME;
	}

	public Class getElementClass()
	{
		return MetaViewEmployer.class;
	}

	/**
	 * 打开符合过滤条件的全部关联
	 * @param _filter 过滤条件，可以为null
	 * @return 关联集合
	 * @throws WCMException
	 */
	public static final MetaViewEmployers openWCMObjs(WCMFilter _filter)
			throws WCMException
	{
		// Created with a null current user, which newInstance passes on to copies.
		MetaViewEmployers oEmployers = new MetaViewEmployers(null);
		oEmployers.open(_filter);
		return oEmployers;
	}

	public BaseObjs newInstance() throws Exception
	{
		// Copies carry over this collection's user.
		return new MetaViewEmployers(currUser);
	}
}
