/*
 * Stores a server's connection settings (IP address, name, user name, password, port and table
 * name) as properties of a row in XWCMTRSSERVER, keyed by TRSSERVERID. SearchTask.getTRSServer
 * loads objects of this class through findById. Before a new server is saved, isValid requires
 * five of these properties, and insert only writes new objects that have been modified.
 */
package com.calbedor.wcm.trsserver.task.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

public class TRSServer extends CMSObj
{
	/*--------------------------------------------------------------------------
	  							 CONSTANTS
	----------------------------------------------------------------------------*/
	public final static int OBJ_TYPE	= 573664705;
	public final static String DB_TABLE_NAME	= "XWCMTRSSERVER";
	public final static String DB_ID_NAME		= "TRSSERVERID";

	public String getDbTableName(){ return DB_TABLE_NAME; }
	public String getIdFieldName(){ return DB_ID_NAME; }
	public int getWCMType(){ return OBJ_TYPE; }

	/*--------------------------------------------------------------------------
	  							  PROPERTIES
	----------------------------------------------------------------------------*/
	public String getIP(){
		return getPropertyAsString("IP");
	}

	public boolean setIP( String _sIP) throws WCMException{
		return setProperty( "IP",_sIP);
	}
	public String getSName(){
		return getPropertyAsString("SNAME");
	}
	/**
	 * Writes SNAME, the property that getSName reads.
	 */
	public boolean setName( String _sSName) throws WCMException{
		return setProperty( "SNAME",_sSName);
	}

	public String getUserName(){
		return getPropertyAsString("SUSERNAME");
	}
	public boolean setUserName( String _sUserName) throws WCMException{
		return setProperty( "SUSERNAME",_sUserName);
	}

	public String getPassword(){
		return getPropertyAsString("SPASSWORD");
	}
	public boolean setPassword( String _sPassword) throws WCMException{
		return setProperty( "SPASSWORD",_sPassword);
	}

	public int getPort(){
		// A server with no SPORT reports port 0.
		return getPropertyAsInt("SPORT",0);
	}
	public boolean setPort( int _nPort) throws WCMException{
		return setProperty( "SPORT",_nPort);
	}
	public String getTableName(){
		return getPropertyAsString("TABLENAME");
	}
	public boolean setTableName( String _sStringName) throws WCMException{
		return setProperty( "TABLENAME",_sStringName);
	}
	/*--------------------------------------------------------------------------
	  						 INSTANCE METHODS
	----------------------------------------------------------------------------*/
	public boolean isValid() throws WCMException
	{
		// TABLENAME is not among the required properties, so a new server can be saved without it.
		// The checks stop at the first null property with code 1106; if IP and SPORT are both
		// missing, IP is reported.
		if ( isAddMode())
		{
			if( getProperty("IP")==null)
						throw new WCMException( 1106,
									"属性IP没有设置(TRSServer.isValid)");
			if( getProperty("SNAME")==null)
						throw new WCMException( 1106,
									"属性SName没有设置(TRSServer.isValid)");
			if( getProperty("SUSERNAME")==null)
						throw new WCMException( 1106,
									"属性UserName没有设置(TRSServer.isValid)");
			if( getProperty("SPASSWORD")==null)
						throw new WCMException( 1106,
									"属性Password没有设置(TRSServer.isValid)");
			if( getProperty("SPORT")==null)
						throw new WCMException( 1106,
									"属性Port没有设置(TRSServer.isValid)");
		}
		else
		{
			// When an existing server has no pending changes, this throws code 1107.
			if ( !isModified() )
				throw new WCMException(1107,
									"对象属性没有更改(TRSServer.isValid)");
		}
		return true;
	}

	public void insert(User _currUser) throws WCMException
	{
		// Skips the save for a loaded server, or for a new one with nothing set.
		if (!isAddMode() || !isModified())
			return;

		super.insert(_currUser);

	}

	/*--------------------------------------------------------------------------
	  					STATIC METHODS
	----------------------------------------------------------------------------*/
	public static final TRSServer findById(int _nId) throws WCMException
	{
		// Returns null for any id of zero or below without a lookup. SearchTask.getTRSServer
		// relies on this when TRSERVERID is unset.
		if (_nId <= 0)
			return null;

		return (TRSServer) BaseObj.findById(TRSServer.class,_nId);
	}

	public static final TRSServer createNewInstance() throws WCMException
	{

		return (TRSServer) BaseObj.createNewInstance(TRSServer.class);
	}

	public static final TRSServer findByKey(Object _oKey) throws WCMException
	{
		return (TRSServer) BaseObj.findByKey(TRSServer.class,_oKey);
	}
}
