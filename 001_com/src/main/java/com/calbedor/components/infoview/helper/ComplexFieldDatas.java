/*
 * Collection of ComplexFieldData records bound to a user, pointing the CMSBaseObjs machinery at
 * the same table, key column and element class as ComplexFieldData. Callers get one through the
 * static factories: findByIds seeds it from an id string, and openWCMObjs loads whichever records
 * a WCMFilter selects. newInstance lets the base class make further collections of this type for
 * the same user.
 */
package com.calbedor.components.infoview.helper;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class ComplexFieldDatas extends CMSBaseObjs{
	 
	 public ComplexFieldDatas(User _currUser) {
	        super(_currUser);
	    }

	    /**
	     * 构造函数
	     * 
	     * @param _currUser
	     * @param _initCapacity
	     * @param _incCapacity
	     */
	    public ComplexFieldDatas(User _currUser, int _initCapacity,int _incCapacity) {
	        super(_currUser, _initCapacity, _incCapacity);
	    }
	    
	    /**
	     * 获取对应类的表名
	     * 
	     * @return
	     */
	    protected String getDbTableName() {
	        return ComplexFieldData.DB_TABLE_NAME;
	    }
	    
	    /**
	     * 获取主键字段名称
	     * 
	     * @return
	     */
	    public String getIdFieldName() {
	        return ComplexFieldData.DB_ID_NAME;
	    }

	    /**
	     * 获取对应类的类型
	     * 
	     * @return
	     */
	    public Class getElementClass() {
	        return ComplexFieldData.class;
	    }
	    
	    public static final ComplexFieldDatas findByIds(User _currUser,String _sIds) {
	        ComplexFieldDatas currComplexFieldDatas = createNewInstance(_currUser);
	        // A null or zero-length id string leaves the collection with no ids added; otherwise
	        // the whole string goes to addElement, which handles its parsing.
	        if (_sIds != null && _sIds.length() > 0) {
	            currComplexFieldDatas.addElement(_sIds);
	        }
	        return currComplexFieldDatas;
	    }
	    
	    /**
	     * 查询，按条件filter查询相应记录
	     * 
	     * @param _filter
	     * @throws WCMException
	     */
	    public static final ComplexFieldDatas openWCMObjs(User _currUser,WCMFilter _filter) throws WCMException {
	        ComplexFieldDatas currComplexFieldDatas = createNewInstance(_currUser);
	        // A failure in open propagates to the caller as WCMException, and no collection is
	        // returned.
	        currComplexFieldDatas.open(_filter);
	        return currComplexFieldDatas;
	    }
	    
	    public static ComplexFieldDatas createNewInstance(User _currUser) {
	        return new ComplexFieldDatas(_currUser);
	    }
	    
	    /**
	     * 创建新的实例的抽象方法
	     * 
	     * @return
	     * @throws Exception
	     */
	    public BaseObjs newInstance() throws Exception {
	        // currUser is the user field kept by the base class, so the new collection is bound to
	        // the same user.
	        return new ComplexFieldDatas(currUser);
	    }
}
