/*
 * Stores a link in WCMSTATVIEWREL between a main view and an embedded view, both kept as integer
 * ids under MAINVIEWID and EMBEDVIEWID. isValid only checks that there is something to save, and
 * insert writes only new objects with pending changes. The static helpers look objects up by id or
 * key, or create empty ones.
 */
package com.calbedor.components.wcm.stat;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

/**
 * 统计模型关联的统计回显数据模型关系对象
 */
public class StatViewRel extends CMSObj {
	/**
	 * 对象类型
	 */
	public static final int OBJ_TYPE 		= 313468187;

	/**
	 * 数据库表名
	 */
	public static final String DB_TABLE_NAME 	= "WCMSTATVIEWREL";
	
	/**
	 * 数据库ID字段名
	 */
	public static final String DB_ID_NAME	= "STATVIEWRELID";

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
	
	//添加属性字段的方法
	
	public int getMainViewId() {
		// Returns 0 when the property is absent; isValid does not require either id to be set.
		return getPropertyAsInt("MAINVIEWID", 0);
	}
	
	public boolean setMainViewId(int iMainViewId) throws WCMException {
		return setProperty("MAINVIEWID", iMainViewId);
	}
	
	public int getEmbedViewId() {
		return getPropertyAsInt("EMBEDVIEWID", 0);
	}
	
	public boolean setEmbedViewId(int iEmbedViewId) throws WCMException {
		return setProperty("EMBEDVIEWID", iEmbedViewId);
	}
	
	//添加属性字段的方法结束		
	
	/**
	 * 校验当前的属性的正确性
	 * @return true,有效
	 */
	public boolean isValid() throws WCMException {
		//判断属性是否已经修改
		boolean bok = false;
		// Both add mode and a modified existing object pass, while an unmodified one throws 1107,
		// so the method never returns false.
		if(isAddMode()) {
			bok = true;
		} else if(isModified()){
			bok = true;
		} else {
			throw new WCMException(1107, 
					I18NMessage.get(StatViewRel.class, "StatViewRel.label1", "对象属性没有更改(StatViewRel.isValid)"));
		}
		return bok;
	}

	public void insert(User loginUser) throws WCMException {
		// Unless both conditions hold, the call returns silently.
		if(isAddMode()) {
			if(isModified()) {
				super.insert(loginUser);
			}
		}
	}
	
	///////////////////Utility Methods////////////////////////////
	/**
	 * 根据ID查找对应的WCMObj对象
	 * @param id 对象ID
	 * @return 对象，找不到返回null
	 * @throws WCMException
	 */
	public static final StatViewRel findById(int id) throws WCMException {
		// Ids of zero or below return null without a lookup.
		if(id<=0) {
			return null;
		}
		return (StatViewRel)findById(StatViewRel.class, id);
	}
	
	/**
	 * 创建一个新的对象实例
	 * @return 创建的对象
	 * @throws WCMException
	 */
	public static final StatViewRel createNewInstance() throws WCMException {
		return (StatViewRel)createNewInstance(StatViewRel.class);
	} 

	/**
	 * 根据KEY查找对应的WCMObj对象
	 * @param key：查询的对象对应的KEY值
	 * @return 查找到的对象
	 * @throws WCMException
	 */
	public static final StatViewRel findByKey(Object key) throws WCMException {
		return (StatViewRel)findByKey(StatViewRel.class,key);
	}
}
