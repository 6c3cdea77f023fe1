/*
 * Collects TRSServer objects for a user from TRSServer's table and key column. Its factories
 * return an empty collection, one seeded from an id string, or one opened with a WCMFilter.
 */
package com.calbedor.wcm.trsserver.task.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class TRSServers extends CMSBaseObjs
{
	public TRSServers(User _currUser)
	{
		super(_currUser);
	}

	public TRSServers(User _currUser,int _initCapacity,int _incCapacity)
	{
		super(_currUser,_initCapacity,_incCapacity);
	}

	protected String getDbTableName(){
		return TRSServer.DB_TABLE_NAME;
	}
	public String getIdFieldName(){
		return TRSServer.DB_ID_NAME;
	}

	public Class getElementClass(){
		return TRSServer.class;
	}

	public static final TRSServers findByIds(User _currUser,String _sIds)
	{

		TRSServers currTRSServers =  createNewInstance(_currUser);

		// A null or empty id string returns an empty collection. Any other string is passed whole
		// to addElement.
		if (_sIds!=null && _sIds.length()>0)
		{
			currTRSServers.addElement(_sIds);
			return currTRSServers;
		}
		return currTRSServers;
	}


	public static final TRSServers openWCMObjs(User _currUser,WCMFilter _filter) throws WCMException
	{
		TRSServers currTRSServers = createNewInstance(_currUser);
		// open is called right after construction, so the collection returned is already filled by
		// the filter.
		currTRSServers.open(_filter);
		return currTRSServers;
	}

	public static TRSServers createNewInstance(User _currUser)
	{
		return (new TRSServers(_currUser));
	}

	public BaseObjs newInstance() throws Exception
	{
      return new TRSServers(currUser);
	}
}
