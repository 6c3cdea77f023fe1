/*
 * Collects ObjectMember rows for a given login user, telling the base collection which table, id
 * column and element class to load. openWCMObjs creates an empty collection and opens it with a
 * filter. findByIds only registers an id string without loading. newInstance lets the base class
 * create fresh collections bound to the same user.
 */
package com.calbedor.cms.auth.persistent;

import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * <p><b>Description:</b> WCM Object-Member object collection</p>
 */
public class ObjectMembers extends CMSBaseObjs
{
	//======================================================================
	//			constructor函数
	//======================================================================
	public ObjectMembers(User oLogin)
	{
		super(oLogin);		
	}

	public ObjectMembers(User oLogin,int nStart, int nSize)
	{
		super(oLogin,nStart,nSize);
	}

    //======================================================================
	//			Abstract function Implements
	//======================================================================
	protected String getDbTableName(){	return ObjectMember.DB_TABLE_NAME;}
	public String getIdFieldName(){	return ObjectMember.DB_ID_NAME; }
 
	public Class getElementClass()
	{		
		return ObjectMember.class;
	}
 


   //======================================================================
	//		给定对象的ID集合，创建对象集合（不加载）
	//======================================================================
	public static final ObjectMembers findByIds(User oLogin, String strIds)
	{
		ObjectMembers tmpObjectMembers = createNewInstance(oLogin);
		// A null or empty id string yields an empty collection, never null.
		if(strIds == null || strIds.length() <= 0)
			return tmpObjectMembers;
		tmpObjectMembers.addElement(strIds);
		return tmpObjectMembers;
	}

	public static final ObjectMembers openWCMObjs(User oLogin,
		WCMFilter objFilter) throws WCMException
	{
		ObjectMembers tmpObjectMembers = ObjectMembers.createNewInstance(oLogin);
		// Any error from open propagates to the caller, and no partly opened collection is
		// returned.
		tmpObjectMembers.open(objFilter);
		return tmpObjectMembers;
	}

    //======================================================================
	//		创建注册用户的一个空的实例
	//======================================================================
	public static ObjectMembers createNewInstance(User oLogin)
	{
		return new ObjectMembers(oLogin);
	}  

	public BaseObjs newInstance()throws Exception 
	{
		// Reuses the inherited current user, so collections made by the base class keep the
		// original login context.
		return new ObjectMembers(currUser);
	}

}
