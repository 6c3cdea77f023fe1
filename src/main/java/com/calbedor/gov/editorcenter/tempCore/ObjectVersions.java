/*
 * A collection of ObjectVersion records held in table XWCMOBJECTVERSION with key OBJECTVERSIONID.
 * Instances are tied to a user and are filled either by opening a WCMFilter query or from an id
 * string.
 */
package com.calbedor.gov.editorcenter.tempCore;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 对象版本集合
 *
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class ObjectVersions extends CMSBaseObjs {

	public ObjectVersions(User _currUser){
		super(_currUser);
	}
	
	public ObjectVersions(User _currUser, int _initCapacity, int _incCapacity){
		super(_currUser, _initCapacity, _incCapacity);
	}

	@Override
	protected String getDbTableName() {
		return "XWCMOBJECTVERSION";
	}

	@Override
	public String getIdFieldName() {
		return "OBJECTVERSIONID";
	}

	@Override
	public Class getElementClass() {
		return ObjectVersion.class;
	}
	/**
	 * 根据ID串构造对象版本集合
	 * @param _currUser
	 * @param _sIds
	 * @return
	 */
	public static final ObjectVersions findByIds(User _currUser, String _sIds){
		// A null or empty id string returns an empty collection; otherwise the whole string is
		// passed to addElement as a single value.
		ObjectVersions currObjectVersions = createNewInstance(_currUser);
		if(_sIds!=null && _sIds.length()>0){
			currObjectVersions.addElement(_sIds);
			return currObjectVersions;
		}
		return currObjectVersions;
	}
	
	/**
	 * openWCMObjs
	 * @param _currUser
	 * @param _filter
	 * @return
	 * @throws WCMException
	 */
	public static final ObjectVersions openWCMObjs(User _currUser, WCMFilter _filter) throws WCMException {
		ObjectVersions currObjectVersions = createNewInstance(_currUser);
		// Opens the collection with the caller's filter; ObjectVersionMgr uses it for the type and
		// id queries.
		currObjectVersions.open(_filter);
		return currObjectVersions;
	}
	
	/**
	 * Create new objs
	 * @param _currUser
	 * @return
	 */
	public static ObjectVersions createNewInstance(User _currUser) {
		return new ObjectVersions(_currUser);
	}

	@Override
	public BaseObjs newInstance() throws Exception {
		// The new empty collection uses the same user as this one.
		return new ObjectVersions(this.currUser);
	}
}
