/*
 * Collection type for DocLevel rows, binding the inherited CMSBaseObjs loading to XWCMDOCLEVEL and
 * DOCLEVELID through DocLevel's constants. Its static helpers create and fill instances for a
 * given operator.
 */
package com.calbedor.components.wcm.resource;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class DocLevels
		extends CMSBaseObjs {
	public DocLevels(User operator) {
		super(operator);
	}

	public DocLevels(User operator, int iPageSize, int iPageIndex) {
		super(operator, iPageSize, iPageIndex);
	}

	protected String getDbTableName()
	{
		return DocLevel.DB_TABLE_NAME;
	}

	public String getIdFieldName()
	{
		return DocLevel.DB_ID_NAME;
	}

	public Class getElementClass()
	{
		return DocLevel.class;
	}


   
	/**
	 * Null or blank input returns an empty collection rather than null; otherwise the whole id
	 * string is passed to addElement in one call.
	 */
	public static final DocLevels findByIds(User operator, String sObjIds)
	{
		DocLevels obj = createNewInstance(operator);
		if (sObjIds == null || sObjIds.length() <= 0)
		{
			return (obj);
		}
		obj.addElement(sObjIds);
		return (obj);
	}


	/**
	 * Creates a fresh collection and opens it with the filter, so each call returns an independent
	 * result set; errors from open propagate unchanged.
	 */
	public static final DocLevels openWCMObjs(User operator, WCMFilter filter) throws WCMException
	{
		DocLevels objs = createNewInstance(operator);
		objs.open(filter);

		return objs;
	}


	public static DocLevels createNewInstance(User operator)
	{
		return (new DocLevels(operator));
	}

	public BaseObjs newInstance() throws Exception
	{
		return new DocLevels(currUser);
	}

}
