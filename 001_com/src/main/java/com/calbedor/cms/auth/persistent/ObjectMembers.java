/*
 * Collection type over the XWCMOBJECTMEMBER table whose elements are ObjectMember records keyed by
 * OBJECTMEMBERID. Each static factory goes through createNewInstance, then either adds an id
 * string to the new collection or opens it with a WCMFilter query.
 */
package com.calbedor.cms.auth.persistent;

import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 对象成员集合
 * 
 */
public class ObjectMembers extends CMSBaseObjs {
	public ObjectMembers(User _currUser){
		super(_currUser);
	}
	
	public ObjectMembers(User _currUser, int _initCapacity, int _incCapacity)
	{
		super(_currUser, _initCapacity, _incCapacity);
	}

	protected String getDbTableName()
	{
		return "XWCMOBJECTMEMBER";
	}
	
	public String getIdFieldName()
	{
		return "OBJECTMEMBERID";
	}
	
	public Class getElementClass()
	{
		return ObjectMember.class;
	}
	
	public static final ObjectMembers findByIds(User _currUser, String _sIds)
	{
		ObjectMembers currObjectMembers = createNewInstance(_currUser);
		// A null or empty id string returns an empty collection without calling addElement.
		if(_sIds != null && _sIds.length() > 0)
			currObjectMembers.addElement(_sIds);
		return currObjectMembers;
	}
	
	public static final ObjectMembers openWCMObjs(User _currUser, WCMFilter _filter) throws WCMException
	{
		ObjectMembers currObjectMembers = createNewInstance(_currUser);
		currObjectMembers.open(_filter);
		return currObjectMembers;
	}
	
	public static ObjectMembers createNewInstance(User _currUser)
	{
		return new ObjectMembers(_currUser);
	}
	
	/**
	 * Returns a fresh empty collection bound to the same current user as this one.
	 */
	public BaseObjs newInstance() throws Exception
	{
		return new ObjectMembers(currUser);
	}
}
