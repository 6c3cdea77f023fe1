package com.calbedor.components.wcm.util;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 分类（Category）的集合，对应表WCMCATEGORY
 */
public class Categorys extends CMSBaseObjs
{
	public Categorys(User _currUser)
	{
		super(_currUser);
	}

	protected String getDbTableName()
	{
		return Category.DB_TABLE_NAME;
	}

	public String getIdFieldName()
	{
		return Category.DB_ID_NAME;
	}

	public Class getElementClass()
	{
		return Category.class;
	}

	public BaseObjs newInstance() throws Exception
	{
		return new Categorys(currUser);
	}

	public static Categorys createNewInstance(User _currUser)
	{
		return new Categorys(_currUser);
	}

	/**
	 * 按ID序列（逗号分隔）构造集合；ID序列为空时返回空集合
	 */
	public static Categorys findByIds(User _currUser, String _sIds)
	{
		Categorys oCategorys = createNewInstance(_currUser);
		// Whitespace-only input also returns an empty collection.
		if (_sIds == null || _sIds.trim().length() <= 0)
			return oCategorys;
		// The comma-separated string is passed whole to addElement.
		oCategorys.addElement(_sIds);
		return oCategorys;
	}

	public static Categorys openWCMObjs(User _currUser, WCMFilter _filter) throws WCMException
	{
		Categorys oCategorys = createNewInstance(_currUser);
		// The records are loaded before returning. A load failure is thrown as WCMException.
		oCategorys.open(_filter);
		return oCategorys;
	}
}
