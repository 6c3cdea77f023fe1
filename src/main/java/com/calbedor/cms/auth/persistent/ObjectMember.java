/*
 * Stores one containment relation, in which an object (type and id) contains a member (type and
 * id), along with a visible flag and a do-operation flag, all held as named properties through the
 * inherited CMSObj property store. Setters write those properties directly. isValid, on a new row,
 * requires the four key properties and fills in false for unset flags before insert writes the
 * row. findByMemberObj builds a parameterized filter and opens an ObjectMembers collection to
 * fetch the row matching all four keys.
 */
package com.calbedor.cms.auth.persistent;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * Object-Member对象附加属性.
 */
public class ObjectMember extends CMSObj
{
	/********************************************************************************************
	 *  Object-Member说明
	 *
	 *	Object-Member的含义是指这样一种关系：某对象(obj)中包含成员(member).
	 *	这样一种关系涉及到4个重要的属性: obj-type,obj-id,member-type,member-id. 
	 *===========================================================================================
	 */

	public static final int OBJ_TYPE = 547868197;
	/**
	 * Table and id column shared with ObjectMembers, so both the single row and the collection
	 * query the same table.
	 */
	public static final String DB_TABLE_NAME = "XWCMOBJECTMEMBER";
	public static final String DB_ID_NAME = "OBJECTMEMBERID";
    
	public String getDbTableName(){ return DB_TABLE_NAME; }
	public String getIdFieldName(){ return DB_ID_NAME; }
	public int getWCMType(){ return OBJ_TYPE; }

    //======================================================================
	//  MemberType：成员类型(子对象)
	//======================================================================
	public int getMemberType()
	{
		// An unset member type reads as 0 rather than failing, so 0 cannot be told apart from "not
		// set" through this getter.
		return getPropertyAsInt("MEMBERTYPE", 0);
	}

	public boolean setMemberType(int nType) throws WCMException
	{
		return setProperty("MEMBERTYPE", nType);
	}

    //======================================================================
	//  MemberId：成员ID
	//======================================================================
	public int getMemberId()
	{
		return getPropertyAsInt("MEMBERID", 0);
	}

	public boolean setMemberId(int nID) throws WCMException
	{
		return setProperty("MEMBERID", nID);
	}

    //======================================================================
	//  groval method
	//======================================================================
	public boolean setMember(int nType, int nID) throws WCMException
	{
		// The && short-circuits, so if storing the type returns false the id is never written and
		// false is returned.
		boolean bRet = setMemberType(nType);
		return bRet && setMemberId(nID);
	}


    //======================================================================
	//  ObjType：父类型(父对象)
	//======================================================================
	public int getObjType()
	{
		return getPropertyAsInt("OBJTYPE", 0);
	}

	public boolean setObjType(int nType) throws WCMException
	{
		return setProperty("OBJTYPE", nType);
	}

    //======================================================================
	//  ObjId: 父对象ID
	//======================================================================
	public int getObjId()
	{
		return getPropertyAsInt("OBJID", 0);
	}

	public boolean setObjId(int nID) throws WCMException
	{
		return setProperty("OBJID", nID);
	}

    //======================================================================
	//  groval method
	//======================================================================
	public boolean setObj(int nType, int nID) throws WCMException
	{
		// The same short-circuit as setMember applies: a false result from setObjType leaves OBJID
		// untouched.
		boolean bRet = setObjType(nType);
		return bRet && setObjId(nID);
	}
 

	//======================================================================
	//  Visible: 可见标志
	//======================================================================
	public boolean isVisible()
	{
		// An unset flag reads as false, which matches the default isValid stores for new rows.
		return getPropertyAsBoolean("VISIBLE",false);
	}
	public boolean setVisible(boolean bSet) throws WCMException
	{
		return setProperty("VISIBLE",bSet);
	}

	//======================================================================
	//  DoOperation： 是否在此关系表中进行相关权限操作标志
	//======================================================================
	public boolean isDoOperation()
	{
		return getPropertyAsBoolean("DOOPERATION",false);
	}
	public boolean setDoOperation(boolean bSet) throws WCMException
	{
		return setProperty("DOOPERATION",bSet);
	}

    //======================================================================
	//	【Property-检查输入有效性】
	//======================================================================
	public boolean isValid() throws WCMException
	{
		// A new row must carry all four keys and gets flag defaults. An existing row must have at
		// least one changed property. Every failure is an exception, so a call that returns always
		// returns true.
		if(isAddMode())
		{
			if ( null == getProperty("MEMBERTYPE") )
				throw new WCMException(1106,
					"属性MemberType没有设置(ObjectMember.isValid)");
			if ( null == getProperty("MEMBERID") )
				throw new WCMException(1106,
					"属性MemberId没有设置(ObjectMember.isValid)");
			if ( null == getProperty("OBJTYPE") )
				throw new WCMException(1106,
					"属性ObjType没有设置(ObjectMember.isValid)");
			if ( null == getProperty("OBJID") )
				throw new WCMException(1106,
					"属性ObjId没有设置(ObjectMember.isValid)");
			// isValid changes the object here, so a new row saved without explicit flags is
			// written with both flags false rather than left empty.
			if ( null == getProperty("VISIBLE") )
				setVisible(false);  //system will default to invisible
			if ( null == getProperty("DOOPERATION") )
				setDoOperation(false);	 //system will default to no do any operation
		}
		else if(isModified() == false)
			throw new WCMException(1107,
				"对象属性没有更改(ObjectMember.isValid)");

		return true;
	}

    //======================================================================
	//	【给用户添加对象成员关系】
	//======================================================================
	public void insert(User oLogin) throws WCMException
	{
		// When the object is not new or has nothing changed, the call returns silently and nothing
		// is written.
		if(isAddMode() && isModified())
			super.insert(oLogin);
	}

 
    //======================================================================
	//	【根据id查找】
	//======================================================================
	public final static ObjectMember findById(int nID) throws WCMException
	{
		// Ids of zero or below return null without a database lookup.
		if(nID <= 0)
			return null;
		return (ObjectMember)BaseObj.findById(ObjectMember.class, nID);
	}

    //======================================================================
	//	【创建一个ObjectMember空的实例】
	//======================================================================
	public final static ObjectMember createNewInstance() throws WCMException
	{
		return (ObjectMember)BaseObj.createNewInstance(ObjectMember.class);
	}

    //======================================================================
	//	【根据key查找】
	//======================================================================
	public final static ObjectMember findByKey(Object propertyValue) throws WCMException
	{
		return (ObjectMember)BaseObj.findByKey(ObjectMember.class, propertyValue);
	}

    //======================================================================
	//	【根据成员及对象关系查找】
	//======================================================================
	public static final ObjectMember findByMemberObj(int nMemberType, 
		int nMemId, int nObjType, int nObjId) throws WCMException
	{
		// The search values below are bound to the ? placeholders in order, so they must be added
		// as member type, member id, object type, object id.
		WCMFilter filter = new WCMFilter("","MemberType=? and MemberId=? and ObjType=? and ObjId=?","");
		// Only one row is fetched, so if several rows share the four values just one of them is
		// returned.
		filter.setMaxRowNumber(1);
		filter.addSearchValues(nMemberType);
		filter.addSearchValues(nMemId);
		filter.addSearchValues(nObjType);
		filter.addSearchValues(nObjId);

		ObjectMembers members = ObjectMembers.openWCMObjs(null,filter);
		// No match gives null rather than an exception.
		if(members.isEmpty())
			return null;
		return (ObjectMember)members.getAt(0);
	}


}
