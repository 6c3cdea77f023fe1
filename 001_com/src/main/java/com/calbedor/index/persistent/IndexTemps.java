/*
 * Collection of IndexTemp records bound to the current user, reading the same table and id column
 * as IndexTemp. The static helpers create an instance through createNewInstance and then either
 * add ids or open it with a WCMFilter. newInstance lets the base class create copies of the same
 * type.
 */
package com.calbedor.index.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class IndexTemps extends CMSBaseObjs {
	public IndexTemps(User _currUser){
		super(_currUser);
	}

	public IndexTemps(User _currUser, int _initCapacity, int _incCapacity){
		super(_currUser,_initCapacity,_incCapacity);
	}

	protected String getDbTableName(){
		return IndexTemp.DB_TABLE_NAME;
	}

	public String getIdFieldName(){
		return IndexTemp.DB_ID_NAME;
	}

	public Class getElementClass()
	{
		return IndexTemp.class;
	}

	/**
	 * A null or empty id string returns an empty collection. Otherwise the whole string is passed
	 * to addElement as one call.
	 */
	public static final IndexTemps findByIds(User _currUser, String _sIds)
	{
		IndexTemps currIndexTemps = createNewInstance(_currUser);

		if (_sIds != null && _sIds.length() > 0)
		{
			currIndexTemps.addElement(_sIds);
			return currIndexTemps;
		}

		return currIndexTemps;
	}

	/**
	 * open runs the filter query. Its WCMException reaches the caller, and no partly opened
	 * collection is returned.
	 */
	public static final IndexTemps openWCMObjs(User _currUser,WCMFilter _filter) throws WCMException
	{
		IndexTemps currIndexTemps = createNewInstance(_currUser);
		currIndexTemps.open(_filter);
		return currIndexTemps;
	}

	public static IndexTemps createNewInstance(User _currUser)
	{
		return new IndexTemps(_currUser);
	}

	/**
	 * Builds the copy for the user held by this collection.
	 */
	public BaseObjs newInstance() throws Exception 
	{
		return (IndexTemps)createNewInstance(currUser);
	}
}
