/*
 * Stores, per row of XWCMDEFAULTFORMAT, a setting attached to another object identified by an
 * OBJTYPE and OBJID pair, with STATUS and INHERIT flags and a free ATTRIBUTE string. Validation
 * only demands that the object be new or changed, and insert is skipped unless both hold. The
 * static getObjectId runs the pair through DefaultFormats as the logged-in user and returns the id
 * of the matching row.
 */
package com.calbedor.components.wcm.content.persistent;

import com.calbedor.ajaxservice.DefaultFormatServiceProvider;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 默认格式对象
 * 拥有属性OBJTYPE、OBJID、STATUS、INHERIT、ATTRIBUTE
 */

public class DefaultFormat extends CMSObj
{

	/* 对象类型和数据库表信息 */
	public final static int OBJ_TYPE = 897202453;
	public final static String DB_TABLE_NAME = "XWCMDEFAULTFORMAT";
	public final static String DB_ID_NAME = "DEFAULTFORMATID";

	/* -------- 方法 -------- */
	/**
	 * 获得对象在数据库中对应的表名（不考虑分布式名称）
	 * 
	 * @return 返回表名称
	 */
	public String getDbTableName()
	{
		return DB_TABLE_NAME;
	}

	/**
	 * 获得数据表的记录id字段名称 子类中必须覆盖本函数，如果实际的id字段名称与数据对象中定义的不符。
	 * 
	 * @return <int> 返回Obj的数据表中记录id字段的名称
	 */
	public String getIdFieldName()
	{
		return DB_ID_NAME;
	}

	/**
	 * 获得对象的类型
	 * 
	 * @return int 返回对象类型值
	 */
	public int getWCMType()
	{
		return OBJ_TYPE;
	}

	/* -------- 属性方法 -------- */

	/**
	 * 获得属性ObjType
	 */
	public int getObjType()
	{
		// Returns 0 when OBJTYPE is unset, as getObjId does for OBJID, so a stored 0 cannot be
		// told apart from a missing value.
		return getPropertyAsInt("OBJTYPE", 0);
	}

	/**
	 * 设置属性ObjType
	 */
	public boolean setObjType(int objType) throws WCMException
	{
		return setProperty("OBJTYPE", objType);
	}

	/**
	 * 获得属性ObjID
	 */
	public int getObjId()
	{
		return getPropertyAsInt("OBJID", 0);
	}

	/**
	 * 设置属性ObjID
	 */
	public boolean setObjId(int objId) throws WCMException
	{
		return setProperty("OBJID", objId);
	}
	/**
	 * 获得属性status
	 */
	public boolean isStatus()
	{
		// Both flags read false when the property is absent.
		return getPropertyAsBoolean("STATUS", false);
	}
	

	/**
	 * 设置属性status
	 */
	public boolean setStatus(boolean status) throws WCMException
	{
		return setProperty("STATUS", status);
	}
	/**
	 * 获得属性inherit
	 */
	public boolean isInherit()
	{
		return getPropertyAsBoolean("INHERIT", false);
	}
	
	/**
	 * 设置属性inherit
	 */
	public boolean setInherit(boolean inherit) throws WCMException
	{
		return setProperty("INHERIT", inherit);
	}
	
	/**
	 * 获得属性Attribue
	 */
	public String getAttribute()
	{
		return getPropertyAsString("ATTRIBUTE");
	}
	
	/**
	 * 设置属性Attribue
	 */
	public boolean setAttribute(String attribute) throws WCMException
	{
		return setProperty("ATTRIBUTE", attribute);
	}
	/**
	 * 验证对象属性数据完整性。
	 * @return bool 返回检查结构
	 */	
	@Override
	public boolean isValid() throws WCMException
	{
		// No field is required here, so a new object with no properties set passes validation.
		if(!(isAddMode() || isModified()))//既非新增也未修改的对象视为无效
			throw new WCMException(1107, "对象属性没有更改(DefaultFormat.isValid)");
		return true;
	}	

	
	@Override
	public void insert(User user) throws WCMException
	{
		// A new object with no properties set passes isValid but is not inserted here.
		if(isAddMode() && isModified())
		{
			super.insert(user);
		}
	}

	/** 通过编号(id)查找对象，对象的编号在数据库中是唯一的
	 * 
	 * @return DefaultFormat 对象不存在时返回null，否则返回DefaultFormat对象实例。
	 * @exception WCMException 对象不合法时抛出，和数据操作相关的方法都可能会抛出本异常。
	 * @param int 对象编号
	 */
	public final static DefaultFormat findById(int id) throws WCMException
	{
		if(id <= 0)
			return null;
		return (DefaultFormat) BaseObj.findById(DefaultFormat.class, id);
	}

	/** （静态方法）创建DefaultFormat类的新实例，并确保分配一个新的id
	 * 
	 * @return 返回null表示数据操作失败
	 */
	public final static DefaultFormat createNewInstance() throws WCMException
	{
		// Goes through the generic factory with the class rather than calling the constructor.
		DefaultFormat inst = (DefaultFormat)DefaultFormat.createNewInstance(DefaultFormat.class);
		return inst;			
	}

	/** 根据主键获得DefaultFormat对象实例
	 * 
	 * @param kv DefaultFormat的主键值，可以直接使用int或String类型
	 * @return DefaultFormat 对象不存在时返回null，否则返回DefaultFormat对象实例。
	 * @exception WCMException 对象不合法时抛出，和数据操作相关的方法都可能会抛出本异常。
	 */
	public final static DefaultFormat findByKey(Object kv) throws WCMException
	{
		return (DefaultFormat) BaseObj.findByKey(DefaultFormat.class, kv);
	}
	public static int getObjectId(int objType,int objId){
		// Both values are bound as parameters rather than concatenated into the condition.
		WCMFilter wc = new WCMFilter("","ObjId=?","");
		wc.addSearchValues(objId);
		WCMFilter tempWc = new WCMFilter("","ObjType=?","");
		tempWc.addSearchValues(objType);
		// Folds the ObjType condition into the ObjId filter so the query carries both.
		wc.mergeWith(tempWc);
		int res = 0;
		try{
			if(wc == null)
				throw new WCMException(20,I18NMessage.get(DefaultFormatServiceProvider.class,"DefaultFormatServiceProvider.label9" ,"条件不能为空！"));
			DefaultFormats dfs = DefaultFormats.openWCMObjs(ContextHelper.getLoginUser(), wc);
			// When several rows share the pair, only the first one returned is used.
			if(dfs.size()>0){
				DefaultFormat df = (DefaultFormat)dfs.getAt(0);
				res = df.getPropertyAsInt("DEFAULTFORMATID",0);
			}
		}catch(Exception e){
			System.out.println(e);
		}
		// Stays 0 when no row matches or when the lookup throws, so callers cannot tell the two
		// apart; a pair with no stored row yields 0.
		return res;
	}
  
}
