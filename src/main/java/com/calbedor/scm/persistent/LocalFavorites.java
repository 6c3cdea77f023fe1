/*
 * Holds a list of LocalFavorite rows, bound to the same table and key column through
 * LocalFavorite's constants. getElementClass tells the inherited loader which type to build for
 * each element. The static helpers all start from createNewInstance, so every collection they
 * return is tied to the user passed in.
 */
package com.calbedor.scm.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class LocalFavorites extends CMSBaseObjs
{
	public LocalFavorites(User user)
	{
		super(user);
	}

	public LocalFavorites(User user, int beginPosition, int length)
	{
		super(user, beginPosition, length);
	}

	protected String getDbTableName()
	{
		return LocalFavorite.DB_TABLE_NAME;
	}

	public String getIdFieldName()
	{
		return LocalFavorite.DB_ID_NAME;
	}

	public Class getElementClass()
	{
		return LocalFavorite.class;
	}

	/**
	 * A null or empty sIds gives back an empty collection. Otherwise the whole string is passed to
	 * addElement as one value.
	 */
	public static final LocalFavorites findByIds(User user, String sIds)
	{
		LocalFavorites objs = createNewInstance(user);
		if (sIds != null && sIds.length() > 0)
		{
			objs.addElement(sIds);
			return objs;
		}
		return objs;
	}

	/**
	 * open runs the filter right away, so the returned collection is already loaded.
	 */
	public static final LocalFavorites openWCMObjs(User _currUser, WCMFilter _filter) throws WCMException
	{
		LocalFavorites objects = createNewInstance(_currUser);
		objects.open(_filter);
		return objects;
	}

	public static LocalFavorites createNewInstance(User _currUser)
	{
		LocalFavorites obj = new LocalFavorites(_currUser);
		return obj;
	}

	/**
	 * The copy keeps the same currUser as this collection.
	 */
	public BaseObjs newInstance() throws Exception
	{
		return new LocalFavorites(currUser);
	}
}
