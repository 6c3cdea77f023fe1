/*
 * Collection counterpart of DefaultObj: it holds the table and id column names and passes them to
 * every element it creates, so the elements read from the same table as the collection. The static
 * factories build a collection for the given names. They then either add an id string or open the
 * collection with a WCMFilter, after which the base class fills it through createElementInstance.
 */
package com.calbedor.cms.content;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 默认的CMSObjs对象实现类。
 * 系统可使用本类，直接或继承，操作任意的数据库表对象。
 * 
 */
public class DefaultObjs extends CMSBaseObjs {
	private String m_sDbTableName = null;
	private String m_sIdFieldName = null;
	
	/**
    * 创建一个BaseObjs的实例
    * @param   _currUser 当前用户对象
    */
	public DefaultObjs(User _currUser) {
		super(_currUser);
	}
	
	public DefaultObjs(User _currUser, String _sDbTableName, String _sIdFieldName) {
		super(_currUser);
		m_sDbTableName = _sDbTableName;
		m_sIdFieldName = _sIdFieldName;
	}
	
   public DefaultObjs(User _currUser, int _initCapacity, int _incCapacity){
       super(_currUser, _initCapacity, _incCapacity);
   }
	
	protected String getDbTableName() {
		return m_sDbTableName;
	}
	
	public String getIdFieldName() {
		return m_sIdFieldName;
	}
	
	public Class getElementClass() {
		return DefaultObj.class;
	}
	
	public BaseObjs newInstance() throws Exception {
		return new DefaultObjs(null);
	}
	
	public void setDbTableName(String dbTableName) {
		m_sDbTableName = dbTableName;
	}

	public void setIdFieldName(String idFieldName) {
		m_sIdFieldName = idFieldName;
	}
	
	public static final DefaultObjs findByIds(User _currUser, String _sIds, 
			String _sDbTableName, String _sIdFieldName) {
		DefaultObjs currDefaultObjs = new DefaultObjs(_currUser, _sDbTableName, _sIdFieldName);
		
		// A null or empty id string yields an empty collection that still carries the table and id
		// names.
		if (_sIds == null || _sIds.length() <= 0)
			return currDefaultObjs;
		
		// The whole id string goes to addElement in one call.
		currDefaultObjs.addElement(_sIds);
		return currDefaultObjs;
	}
	
	public static final DefaultObjs openWCMObjs(User _currUser, WCMFilter _filter,
			String _sDbTableName, String _sIdFieldName) throws WCMException {
		DefaultObjs currDefaultObjs = new DefaultObjs(_currUser, _sDbTableName, _sIdFieldName);
        currDefaultObjs.open( _filter);
        return currDefaultObjs;
	}
	
	protected BaseObj createElementInstance() {
		// Each element gets the collection's names as they are at that moment, so setDbTableName
		// or setIdFieldName must run before elements are created to affect them.
		return new DefaultObj(m_sDbTableName, m_sIdFieldName);
	}
	
	/**
     * 创建一个BaseObjs的实例,并将用户对象传递
     * @param   _currUser 当前用户对象
     */
    public static DefaultObjs createNewInstance(User _currUser){
    	return new DefaultObjs(_currUser);
    }
}
