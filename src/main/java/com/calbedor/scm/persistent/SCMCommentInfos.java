/*
 * Holds a list of SCMCommentInfo rows, bound to the same table and key column through
 * SCMCommentInfo's constants. getElementClass tells the inherited loader to build SCMCommentInfo
 * elements. Every static helper starts from createNewInstance, so each returned collection carries
 * the caller's user.
 */
package com.calbedor.scm.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class SCMCommentInfos extends CMSBaseObjs
{
	public SCMCommentInfos(User user)
	{
		super(user);
	}

	public SCMCommentInfos(User user, int beginPosition, int length)
	{
		super(user, beginPosition, length);
	}

	protected String getDbTableName()
	{
		return SCMCommentInfo.DB_TABLE_NAME;
	}

	public String getIdFieldName()
	{
		return SCMCommentInfo.DB_ID_NAME;
	}

	public Class getElementClass()
	{
		return SCMCommentInfo.class;
	}

	/**
	 * A null or empty sIds returns an empty collection. Otherwise the full string goes to
	 * addElement unchanged as one value.
	 */
	public static final SCMCommentInfos findByIds(User user, String sIds)
	{
		SCMCommentInfos objs = createNewInstance(user);
		if (sIds != null && sIds.length() > 0)
		{
			objs.addElement(sIds);
			return objs;
		}
		return objs;
	}

	/**
	 * The filter is applied immediately through open, so the result is already loaded.
	 */
	public static final SCMCommentInfos openWCMObjs(User _currUser, WCMFilter _filter) throws WCMException
	{
		SCMCommentInfos objects = createNewInstance(_currUser);
		objects.open(_filter);
		return objects;
	}

	public static SCMCommentInfos createNewInstance(User _currUser)
	{
		SCMCommentInfos obj = new SCMCommentInfos(_currUser);
		return obj;
	}

	/**
	 * The copy inherits this collection's currUser.
	 */
	public BaseObjs newInstance() throws Exception
	{
		return new SCMCommentInfos(currUser);
	}

}
