/*
 * Persistent record of the XWCMINDEXTEMP table, keyed by INDEXTEMPID, holding a RECID and a Lucene
 * index OPERATOR value. Static finders and the factory go through BaseObj using this class. insert
 * writes a row only for a new object that has had at least one property set.
 */
package com.calbedor.index.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * 高效索引预生成表的BaseObj类
 */
public class IndexTemp extends CMSObj {
	
	/**
	 * Value returned by getWCMType to identify this object type to the persistence layer.
	 */
	public static final int OBJ_TYPE = 1058178705;//对象类型

	public static final String DB_TABLE_NAME = "XWCMINDEXTEMP"; //数据库表名

	public static final String DB_ID_NAME = "INDEXTEMPID";//数据库表主键名

	public String getDbTableName()
	{
		return DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	public int getWCMType() {
		return OBJ_TYPE;
	}

	/**
	 * 对象ID
	 * @return
	 */
	public int getRecID()
	{
		return getPropertyAsInt("RECID", 0);
	}
	public boolean setRecID(int _nRecID) throws WCMException 
	{
		return setProperty("RECID", _nRecID);
	}

	/**
	 * Lucene索引的操作方式
	 * @return
	 */
	public int getOperator()
	{
		return getPropertyAsInt("OPERATOR", 0);
	}
	public boolean setOperator(int _nOperator) throws WCMException 
	{
		return setProperty("OPERATOR", _nOperator);
	}

	/**
	 * Rejects with error 1107 an object that is neither new nor changed, so saving an unchanged
	 * record is refused.
	 */
	public boolean isValid() throws WCMException 
	{
		if( !(isAddMode() || isModified()) )
			throw new WCMException(1107, "对象属性没有更改(IndexTemp.isValid)");

		return true;
	}

	/**
	 * 保存对象
	 * @param _currUser 当前用户
	 * @throws WCMException
	 */
	public void insert(User _currUser) throws WCMException 
	{
		// Both conditions are required, so an existing record or a new one with no properties set
		// is silently not written.
		if(isAddMode() && isModified())
			super.insert(_currUser);
	}

	public static final IndexTemp findById(int _nId) throws WCMException 
	{	
		// Zero and negative ids return null without querying the table.
		if(_nId<=0)
			return null;
		return (IndexTemp)BaseObj.findById(IndexTemp.class, _nId);
	}

	public static final IndexTemp createNewInstance() throws WCMException 
	{	
		return (IndexTemp)BaseObj.createNewInstance(IndexTemp.class);
	}

	public static final IndexTemp findByKey(Object _oKey) throws WCMException 
	{
		return (IndexTemp)BaseObj.findByKey(IndexTemp.class, _oKey);
	}

}
