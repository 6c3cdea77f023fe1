/*
 * Stores a search task as a row in XWCMSEARCHTASK, keyed by SEARCHTASKID, with each setting held
 * as a named property through the inherited getProperty and setProperty calls. The task refers to
 * one TRSServer and one TRSGateway by integer id. getTRSServer and getTRSGateway turn those ids
 * into objects through the other classes' findById methods, and they throw if no object is found.
 * Before a new task is saved, isValid requires ten properties, and insert only hands a new,
 * modified object to the inherited insert.
 */
package com.calbedor.wcm.trsserver.task.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

public class SearchTask extends CMSObj
{
	/*--------------------------------------------------------------------------
	  							 CONSTANTS
	----------------------------------------------------------------------------*/
	public final static int OBJ_TYPE	= 1123194884;
	/**
	 * SearchTasks returns these same constants, so single lookups and list queries use the same
	 * table and key column.
	 */
	public final static String DB_TABLE_NAME	= "XWCMSEARCHTASK";
	public final static String DB_ID_NAME		= "SEARCHTASKID";

	public String getDbTableName(){ return DB_TABLE_NAME; }
	public String getIdFieldName(){ return DB_ID_NAME; }
	public int getWCMType(){ return OBJ_TYPE; }

	/*--------------------------------------------------------------------------
	  							  PROPERTIES
	----------------------------------------------------------------------------*/
	public String getName()
	{
		return getPropertyAsString("TNAME");
	}

	public boolean setName( String _sName) throws WCMException
	{
		return setProperty( "TNAME",_sName);
	}

	public TRSServer getTRSServer() throws WCMException{
		// An unset TRSERVERID reads as 0. TRSServer.findById returns null for any id of 0 or less,
		// so the exception below reports ID=0 without querying.
		TRSServer trsServer = TRSServer.findById(getTRServerId());
		if(trsServer==null){
			throw new WCMException("指定的TRSServer不存在[ID="+getTRServerId()+"]");
		}
		return trsServer;
	}
	public int getTRServerId(){
		// The second argument, 0, is the value passed as the default for a missing property. It
		// matches the findById guard, which treats ids of 0 or less as absent.
		return getPropertyAsInt("TRSERVERID",0);
	}
	public boolean setTRServerId(int _nTRServerId ) throws WCMException{
		return setProperty("TRSERVERID",_nTRServerId);
	}

	public TRSGateway getTRSGateway() throws WCMException{
		// Resolves the gateway the same way getTRSServer resolves the server: an unset or
		// non-positive TRSGWID ends in the exception below.
		TRSGateway trsGateway = TRSGateway.findById(getTRSGWId());
		if(trsGateway==null){
			throw new WCMException("指定的TRSGateway不存在[ID="+getTRSGWId()+"]");
		}
		return trsGateway;
	}
	public int getTRSGWId(){
		return getPropertyAsInt("TRSGWID",0);
	}
	public boolean setTRSGWId(int _nTRSGWId ) throws WCMException{
		return setProperty("TRSGWID",_nTRSGWId);
	}

	public String getTRSGWTaskName(){
		return getPropertyAsString("TRSGWTASKNAME");
	}
	public boolean setTRSGWTaskName(String _sTRSGWTaskName ) throws WCMException{
		return setProperty("TRSGWTASKNAME",_sTRSGWTaskName);
	}

	public String getViewName(){
		return getPropertyAsString("VIEWNAME");
	}
	public boolean setViewName(String _sViewName ) throws WCMException{
		return setProperty("VIEWNAME",_sViewName);
	}
	public String getMainTableName(){
		return getPropertyAsString("MAINTABLENAME");
	}
	public boolean setMainTableName(String _sMainTableName ) throws WCMException{
		return setProperty("MAINTABLENAME",_sMainTableName);
	}
	public String getMainIDName(){
		return getPropertyAsString("MAINIDNAME");
	}
	public boolean setMainIDName(String _sMainIDName ) throws WCMException{
		return setProperty("MAINIDNAME",_sMainIDName);
	}
	public String getViewIDName(){
		return getPropertyAsString("VIEWIDNAME");
	}
	public boolean setViewIDName(String _sViewIDName ) throws WCMException{
		return setProperty("VIEWIDNAME",_sViewIDName);
	}
	public String getFields(){
		return getPropertyAsString("FIELDS");
	}
	public boolean setFields(String _sFields ) throws WCMException{
		return setProperty("FIELDS",_sFields);
	}
	public String getFrom(){
		return getPropertyAsString("SFROM");
	}
	public boolean setFrom(String _sFrom ) throws WCMException{
		return setProperty("SFROM",_sFrom);
	}
	public String getWhere(){
		return getPropertyAsString("SWHERE");
	}
	public boolean setWhere(String _sWhere ) throws WCMException{
		return setProperty("SWHERE",_sWhere);
	}
	public int getViewType(){
		return getPropertyAsInt("VIEWTYPE",0);
	}
	public boolean setViewType(int _nViewType ) throws WCMException{
		return setProperty("VIEWTYPE",_nViewType);
	}
	public String getSiteIds(){
		return getPropertyAsString("SITEIDS");
	}
	public boolean setSiteIds(String _sSiteIds ) throws WCMException{
		return setProperty("SITEIDS",_sSiteIds);
	}

	/*--------------------------------------------------------------------------
	  						 INSTANCE METHODS
	----------------------------------------------------------------------------*/
	public boolean isValid() throws WCMException
	{
		// A new object must have every required property set; an existing object only needs some
		// change. SWHERE and SITEIDS are not checked here, so they may be left unset.
		if ( isAddMode())
		{
			// The checks run in order, and the first missing property throws with code 1106. If
			// both TNAME and VIEWNAME are unset, only TNAME is reported.
			if( getProperty("TNAME")==null)
				throw new WCMException( 1106,
							"属性Name没有设置(SearchTask.isValid)");
			if( getProperty("TRSERVERID")==null)
				throw new WCMException( 1106,
							"属性TRServerId没有设置(SearchTask.isValid)");
			if( getProperty("TRSGWID")==null)
				throw new WCMException( 1106,
							"属性TRSGWId没有设置(SearchTask.isValid)");
			if( getProperty("VIEWNAME")==null)
				throw new WCMException( 1106,
							"属性ViewName没有设置(SearchTask.isValid)");
			if( getProperty("MAINTABLENAME")==null)
				throw new WCMException( 1106,
							"属性MainTableName没有设置(SearchTask.isValid)");
			if( getProperty("MAINIDNAME")==null)
				throw new WCMException( 1106,
							"属性MainIDName没有设置(SearchTask.isValid)");
			if( getProperty("VIEWIDNAME")==null)
				throw new WCMException( 1106,
							"属性ViewIDName没有设置(SearchTask.isValid)");
			if( getProperty("FIELDS")==null)
				throw new WCMException( 1106,
							"属性Fields没有设置(SearchTask.isValid)");
			if( getProperty("SFROM")==null)
				throw new WCMException( 1106,
							"属性From没有设置(SearchTask.isValid)");
			if( getProperty("VIEWTYPE")==null)
				throw new WCMException( 1106,
							"属性ViewType没有设置(SearchTask.isValid)");
		}
		else
		{
			// When an existing object has no changes, this throws error code 1107 rather than
			// returning false.
			if ( !isModified() )
				throw new WCMException(1107,
									"对象属性没有更改(SearchTask.isValid)");
		}
		return true;
	}

	public void insert(User _currUser) throws WCMException
	{
		// An object that is not new, or a new object with no properties set, returns without
		// writing anything. Re-inserting a loaded task therefore does nothing.
		if (!isAddMode() || !isModified())
			return;

		super.insert(_currUser);
	}

	/*--------------------------------------------------------------------------
	  					STATIC METHODS
	----------------------------------------------------------------------------*/

	public static final SearchTask findById(int _nId) throws WCMException
	{
		// Ids of zero or below return null without a lookup, so callers must check for null.
		if (_nId <= 0)
			return null;

		return (SearchTask) BaseObj.findById(SearchTask.class,_nId);
	}

	public static final SearchTask createNewInstance() throws WCMException
	{

		return (SearchTask) BaseObj.createNewInstance(SearchTask.class);
	}

	public static final SearchTask findByKey(Object _oKey) throws WCMException
	{
		return (SearchTask) BaseObj.findByKey(SearchTask.class,_oKey);
	}
	/***
	 * 获取默认的检索名称
	 * @return String 检索名称
	 */
	public String getDefaultSearchName() {
		// Only view type 1 has a default search name. For example, VIEWTYPE 1 gives "DOCCONTENT",
		// while the default VIEWTYPE of 0, or any other value, gives null.
		switch (this.getViewType()) {
			case 1: //文档信息
				return "DOCCONTENT";
			default: return null;
		}
	}
}
