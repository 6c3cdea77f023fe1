/*
 * Stores a gateway's connection settings (name, IP address, user name, password and port) as
 * properties of a row in XWCMTRSGATEWAY, keyed by TRSGATEWAYID. SearchTask.getTRSGateway loads
 * objects of this class through findById. New objects pass isValid only when all five properties
 * are set, and insert only writes new objects that have been modified.
 */
package com.calbedor.wcm.trsserver.task.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

public class TRSGateway extends CMSObj
{
	/*--------------------------------------------------------------------------
	  							 CONSTANTS
	----------------------------------------------------------------------------*/
	public final static int OBJ_TYPE	= 861016440;
	public final static String DB_TABLE_NAME	= "XWCMTRSGATEWAY";
	public final static String DB_ID_NAME		= "TRSGATEWAYID";

	public String getDbTableName(){ return DB_TABLE_NAME; }
	public String getIdFieldName(){ return DB_ID_NAME; }
	public int getWCMType(){ return OBJ_TYPE; }

	/*--------------------------------------------------------------------------
	  							  PROPERTIES
	----------------------------------------------------------------------------*/
	public String getGName()
	{
		return getPropertyAsString("GNAME");
	}

	/**
	 * Writes GNAME, the same property that getGName reads.
	 */
	public boolean setName( String _sGName) throws WCMException
	{
		return setProperty( "GNAME",_sGName);
	}

	public String getIP(){
		return getPropertyAsString("GIP");
	}
	public boolean setIP( String _sIP) throws WCMException{
		return setProperty( "GIP",_sIP);
	}
	public String getUserName(){
		return getPropertyAsString("GUSERNAME");
	}
	public boolean setUserName( String _sUserName) throws WCMException{
		return setProperty( "GUSERNAME",_sUserName);
	}
	public String getPassword(){
		return getPropertyAsString("GPASSWORD");
	}
	public boolean setPassword( String _sPassword) throws WCMException{
		return setProperty( "GPASSWORD",_sPassword);
	}
	public int getPort(){
		// A gateway with no GPORT reports port 0.
		return getPropertyAsInt("GPORT", 0);
	}
	public boolean setPort( int _nPort) throws WCMException{
		return setProperty( "GPORT",_nPort);
	}

	/*--------------------------------------------------------------------------
	  						 INSTANCE METHODS
	----------------------------------------------------------------------------*/
	public boolean isValid() throws WCMException
	{
		// In add mode the five properties are checked in the order written. The first null one
		// throws code 1106, so GNAME is reported before GIP when both are missing.
		if (isAddMode())
		{
			if( getProperty("GNAME")==null)
				throw new WCMException( 1106,
							"属性GName没有设置(TRSGateway.isValid)");
			if( getProperty("GIP")==null)
						throw new WCMException( 1106,
									"属性IP没有设置(TRSGateway.isValid)");
			if( getProperty("GUSERNAME")==null)
						throw new WCMException( 1106,
									"属性UserName没有设置(TRSGateway.isValid)");
			if( getProperty("GPASSWORD")==null)
						throw new WCMException( 1106,
									"属性Password没有设置(TRSGateway.isValid)");
			if( getProperty("GPORT")==null)
						throw new WCMException( 1106,
									"属性Port没有设置(TRSGateway.isValid)");
		}
		else
		{
			// When an existing gateway is unchanged, this throws code 1107.
			if ( !isModified() )
				throw new WCMException(1107,
									"对象属性没有更改(TRSGateway.isValid)");
		}
		return true;
	}

	public void insert(User _currUser) throws WCMException
	{
		// Returns quietly for a loaded gateway or an unmodified new one, so the inherited insert
		// runs only for new data.
		if (!isAddMode() || !isModified())
			return;

		super.insert(_currUser);
	}

	/*--------------------------------------------------------------------------
	  					STATIC METHODS
	----------------------------------------------------------------------------*/
	public static final TRSGateway findById(int _nId) throws WCMException
	{
		// Non-positive ids, including the 0 that SearchTask reads for an unset TRSGWID, give null
		// without a lookup.
		if (_nId <= 0)
			return null;

		return (TRSGateway) BaseObj.findById(TRSGateway.class,_nId);
	}

	public static final TRSGateway createNewInstance() throws WCMException
	{

		return (TRSGateway) BaseObj.createNewInstance(TRSGateway.class);
	}

	public static final TRSGateway findByKey(Object _oKey) throws WCMException
	{
		return (TRSGateway) BaseObj.findByKey(TRSGateway.class,_oKey);
	}
}
