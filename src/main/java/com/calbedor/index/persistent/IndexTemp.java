/*
 * Maps one row of the index temporary table to an object holding two integer properties, RECID and
 * OPERATOR, on top of the inherited CMSObj persistence. The overridden accessors give the
 * inherited code the table name, key column and type code. The static finders and the factory load
 * or build instances through BaseObj, passing this class. insert writes a row only for a new
 * object that has been changed, and isValid accepts the same two states but throws instead of
 * returning false.
 */
package com.calbedor.index.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * 生成索引的临时表.
 */
public class IndexTemp extends CMSObj {
	public static final int OBJ_TYPE = 1058178705;

	public static final String DB_TABLE_NAME = "XWCMINDEXTEMP";

	public static final String DB_ID_NAME = "INDEXTEMPID";
	
	public String getDbTableName()
	{
	    return DB_TABLE_NAME;
	}
	
	public String getIdFieldName()
	{
	    return DB_ID_NAME;
	}
	
	public int getWCMType()
	{
	    return OBJ_TYPE;
	}
	
	/**
	 * 索引ID.
	 * 
	 * @return
	 */
	public int getRecID() {
		// Returns 0 when RECID has been neither set nor loaded.
		return getPropertyAsInt("RECID", 0);
	}

	/**
	 * 索引下标.
	 * 
	 * @param lRecID
	 *            索引下标.
	 * @throws WCMException
	 */
	public boolean setRecID(int lRecID) throws WCMException {
		return setProperty("RECID", lRecID);
	}

	/**
	 * 操作类型
	 * 
	 * @return
	 */
	public int getOperator() {
		// Also returns 0 when OPERATOR is absent, so an unset operator cannot be told apart from
		// an explicit 0.
		return getPropertyAsInt("OPERATOR", 0);
	}

	/**
	 * 操作类型
	 * 
	 * @param operator
	 *            操作类型
	 * @throws WCMException
	 */
	public boolean setOperator(int operator) throws WCMException {
		return setProperty("OPERATOR", operator);
	}
	
    /**
     * 该方法用于检查对象的属性是否合理.
     * 
     * @return 处于添加模式或属性已修改时, 返回true.
     * @throws WCMException
     *             属性没有更改时抛出.
     */
    public boolean isValid() throws WCMException{
        // 属性已修改或处于添加模式, 则认为合法.
        if (isAddMode() || isModified()){
            return true;
        }
        
		// An already stored object whose properties are unchanged is rejected with code 1107, so
		// this method never returns false.
		throw new WCMException(1107,
				"\u5bf9\u8c61\u5c5e\u6027\u6ca1\u6709\u66f4\u6539(IndexTemp.isValid)");
    }
    
    /**
     * 该方法负责将对象插入到数据库中, 仅在对象处于添加模式且已被修改时插入.
     * 
     * @param user
     *            插入时作为创建者的用户.
     * @throws WCMException
     * 
     * @see com.calbedor.infra.persistent.BaseObj#insert()
     */
    public void insert(User user) throws WCMException{
        // Both conditions are required: an object loaded from the table, or a new one with no
        // properties set, is skipped silently with no error.
        if (this.isAddMode() && this.isModified()){
            super.insert(user);
        }
    }
    
	/**
	 * 按照数据库主键映射到对象
	 * 
	 * @param id
	 * @return IndexTemp
	 * @throws WCMException
	 */
	public final static IndexTemp findById(int id) throws WCMException
	{
	    // Zero and negative ids return null without a database lookup.
	    if(id<=0){
            return null;
        }
	    return (IndexTemp)BaseObj.findById(IndexTemp.class, id);
	}
    
    /**
	 * 创建对象
	 * 
	 */
	public static final IndexTemp createNewInstance() throws WCMException
	{
		return (IndexTemp)BaseObj.createNewInstance(IndexTemp.class);
	}

	/**
	 * 根据key查找对象。
	 * 
	 * @param key
	 * @return
	 * @throws WCMException
	 */
	public static final IndexTemp findByKey(Object key) throws WCMException{
		return (IndexTemp)BaseObj.findByKey(IndexTemp.class, key);
	}
}
