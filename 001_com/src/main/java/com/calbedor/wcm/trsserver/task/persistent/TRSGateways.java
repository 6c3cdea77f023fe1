/*
 * Collects TRSGateway objects for a user from TRSGateway's table and key column. Static factories
 * return an empty collection, one filled from an id string, or one opened with a WCMFilter.
 */
package com.calbedor.wcm.trsserver.task.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class TRSGateways extends CMSBaseObjs
{
	public TRSGateways(User _currUser)
	{
		super(_currUser);
	}

	public TRSGateways(User _currUser,int _initCapacity,int _incCapacity)
	{
		super(_currUser,_initCapacity,_incCapacity);
	}

	protected String getDbTableName(){
		return TRSGateway.DB_TABLE_NAME;
	}
	public String getIdFieldName(){
		return TRSGateway.DB_ID_NAME;
	}

	public Class getElementClass(){
		return TRSGateway.class;
	}

	public static final TRSGateways findByIds(User _currUser,String _sIds)
	{

		TRSGateways currTRSGateways =  createNewInstance(_currUser);

		// If the id string is null or empty, the collection comes back empty. Otherwise the whole
		// string is passed to addElement.
		if (_sIds!=null && _sIds.length()>0)
		{
			currTRSGateways.addElement(_sIds);
			return currTRSGateways;
		}
		return currTRSGateways;
	}


	public static final TRSGateways openWCMObjs(User _currUser,WCMFilter _filter) throws WCMException
	{
		TRSGateways currTRSGateways = createNewInstance(_currUser);
		currTRSGateways.open(_filter);
		return currTRSGateways;
	}

	public static TRSGateways createNewInstance(User _currUser)
	{
		return (new TRSGateways(_currUser));
	}

	public BaseObjs newInstance() throws Exception
	{
      // Builds a new collection for the user held in the inherited currUser field.
      return new TRSGateways(currUser);
	}
}
