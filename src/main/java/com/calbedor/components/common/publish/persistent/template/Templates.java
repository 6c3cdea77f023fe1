package com.calbedor.components.common.publish.persistent.template;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 模板（Template）的集合
 */
public class Templates extends CMSBaseObjs
{
	/**
	 * Creates the collection and loads the rows matching the filter in one call.
	 */
	public static final Templates openWCMObjs(User _currUser, WCMFilter _filter) throws WCMException
	{
		Templates objs = Templates.createNewInstance(_currUser);
		objs.open(_filter);
		return objs;
	}

	public static Templates createNewInstance(User _currUser)
	{
		return new Templates(_currUser);
	}

	/**
	 * 按逗号分隔的ID串构造集合，ID串为空时返回空集合
	 */
	public static final Templates findByIds(User _currUser, String _sIds)
	{
		Templates objs = Templates.createNewInstance(_currUser);
		if (_sIds == null || _sIds.length() <= 0)
			return objs;

		objs.addElement(_sIds);
		return objs;
	}

	public Templates(User _currUser)
	{
		super(_currUser);
	}

	public Templates(User _currUser, int _nPageSize, int _nPageNo)
	{
		super(_currUser, _nPageSize, _nPageNo);
	}

	protected String getDbTableName()
	{
		return Template.DB_TABLE_NAME;
	}

	public String getIdFieldName()
	{
		return Template.DB_ID_NAME;
	}

	public Class getElementClass()
	{
		return Template.class;
	}

	/**
	 * 在集合中按模板名称查找模板（不区分大小写），找不到时返回null
	 */
	public Template findByName(String _sTemplateName)
	{
		if (_sTemplateName == null)
			return null;

		for (int i = 0, nSize = size(); i < nSize; i++)
		{
			Template oTemplate = (Template) getAt(i);
			if (oTemplate != null && _sTemplateName.equalsIgnoreCase(oTemplate.getName()))
				return oTemplate;
		}
		return null;
	}

	/**
	 * The new collection keeps the current user but drops the page size and page number.
	 */
	public BaseObjs newInstance() throws Exception
	{
		return new Templates(currUser);
	}
}
