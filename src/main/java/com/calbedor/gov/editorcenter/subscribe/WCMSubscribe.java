/*
 * Persistent record of one subscription in table WCMSUBSCRIBE, keyed by SUBSCRIBEID, holding the
 * subscribed object's type and id as properties. The static finders and createNewInstance delegate
 * to BaseObj with this class, and isValid limits saving to new or changed records.
 */
package com.calbedor.gov.editorcenter.subscribe;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.ObjTypeLookupHelper;

public class WCMSubscribe extends CMSObj{

	private static final long serialVersionUID = -7736694350130389905L;

	/**
	 * Resolved once at class load by looking up this class's name; getWCMType returns it.
	 */
	public final static int OBJ_TYPE = ObjTypeLookupHelper.lookupByClassName(WCMSubscribe.class.getName());
	public static final String DB_TABLE_NAME = "WCMSUBSCRIBE";
	public static final String DB_ID_NAME = "SUBSCRIBEID";

	@Override
	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	@Override
	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	@Override
	public int getWCMType() {
		return OBJ_TYPE;
	}

	/**
	 * @return obtain Property [ObjectType] 对象类型，字典Object
	 */
	public int getObjectType() {
		// Yields 0 when the property is unset, as getObjectId does.
		return getPropertyAsInt("ObjectType",0);
	}

	/**
	 * 设置属性[ObjectType] 对象类型，字典Object
	 */
	public boolean setObjectType(int _nObjectType) throws WCMException {
		 return setProperty("ObjectType", _nObjectType);
	}

	/**
	 * @return obtain Property [ObjectId] 对象ID
	 */
	public int getObjectId() {
		return getPropertyAsInt("ObjectId",0);
	}

	/**
	 * 设置属性[ObjectId] 对象ID
	 */
	public boolean setObjectId(int _nObjectId) throws WCMException {
		 return setProperty("ObjectId", _nObjectId);
	}

	@Override
	public boolean isValid() throws WCMException {
		// A loaded record with no changed property fails with error 1107 instead of returning
		// false.
		if (isAddMode() || isModified()) {
    		return true;
    	} else {
    		throw new WCMException(1107, "对象属性没有更改(Brand.isValid)");
    	}
	}
	
	public static final WCMSubscribe findById(int _nId) throws WCMException {
		// Ids of zero or below return null without a lookup.
		if (_nId <= 0) {
			return null;
		} else {
			return (WCMSubscribe) BaseObj.findById(WCMSubscribe.class, _nId);
		}
	}

	public static final WCMSubscribe createNewInstance() throws WCMException {
		return (WCMSubscribe) BaseObj.createNewInstance(WCMSubscribe.class);
	}

	public static final WCMSubscribe findByKey(Object _oKey)
			throws WCMException {
		return (WCMSubscribe) BaseObj.findByKey(WCMSubscribe.class, _oKey);
	}
}
