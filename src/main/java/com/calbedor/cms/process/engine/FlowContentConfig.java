/*
 * Persistent record in WCMFLOWCONTENTCONFIG that maps a numeric content type to the name of a
 * class implementing IFlowContent, plus a description. The three values are stored as named
 * properties on the base object. isValid checks the required properties on add. insert and update
 * keep FlowContentHelper's in-memory type-to-class registry in step with what is written, so the
 * stored class must resolve.
 */
package com.calbedor.cms.process.engine;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.process.IFlowContent;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * 流程内容配置对象，标识内容类型与实现该内容的Class之间的对应关系
 */
public class FlowContentConfig extends CMSObj {
	public static final int OBJ_TYPE = 2069049653;
	public static final String DB_TABLE_NAME = "WCMFLOWCONTENTCONFIG";
	public static final String DB_ID_NAME = "FLOWCONTENTCONFIGID";

	/**
	 * 默认构造函数
	 */
	public FlowContentConfig() {
		super();
	}

	/**
	 * 构造函数
	 * 
	 * @param objType
	 *            用于标识的objType
	 * @param objClass
	 *            具体实现该对象的类
	 * @param objDesc
	 *            类型描述
	 * @throws WCMException
	 */
	public FlowContentConfig(int objType, String objClass, String objDesc)
			throws WCMException {
		super();
		setObjType(objType);
		setObjClass(objClass);
		setObjDesc(objDesc);
	}

	/**
	 * 映射到的数据库表名
	 * 
	 * @return WCMFLOWCONTENTCONFIG
	 */
	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	/**
	 * 映射到数据库中ID的列
	 * 
	 * @return FLOWCONTENTCONFIGID
	 */
	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	/**
	 * 该对象的WCM类型是
	 * 
	 * @return OBJ_TYPE
	 */
	public int getWCMType() {
		return OBJ_TYPE;
	}

	public int getObjType() {
		// Returns 0 when the OBJTYPE property is unset.
		return getPropertyAsInt("OBJTYPE", 0);
	}

	/**
	 * 设置被管理内容要用到的类型标识
	 * 
	 * @param objType
	 *            具体的Type值
	 * @return 是否设置成功
	 * @throws WCMException
	 */
	public boolean setObjType(int objType) throws WCMException {
		return setProperty("OBJTYPE", objType);
	}

	public String getObjClassName() {
		return getPropertyAsString("OBJCLASS");
	}

	public Class getObjClass() throws WCMException {
		try {
			// Resolves the stored name through Class.forName, so the class must be loadable; a
			// missing class becomes a WCMException that names it.
			return Class.forName(getObjClassName());
		} catch (ClassNotFoundException ex) {
			throw new WCMException(I18NMessage.get(FlowContentConfig.class,
					"FlowContentConfig.label1", "指定的Class[")
					+ getObjClassName() + I18NMessage.get(FlowContentConfig.class,
					"FlowContentConfig.label2", "]无效！"), ex);
		}
	}

	public IFlowContent getFlowContent() throws WCMException {
		Object oObj = null;
		try {
			// Each call creates a new instance through the no-argument constructor, so the class
			// needs an accessible one.
			oObj = getObjClass().newInstance();
		} catch (InstantiationException ex) {
			throw new WCMException(I18NMessage.get(FlowContentConfig.class,
					"FlowContentConfig.label1", "指定的Class[")
					+ getObjClassName() + I18NMessage.get(FlowContentConfig.class,
					"FlowContentConfig.label3", "]无法实例化！"), ex);
		} catch (IllegalAccessException ex) {
			throw new WCMException(I18NMessage.get(FlowContentConfig.class,
					"FlowContentConfig.label1", "指定的Class[")
					+ getObjClassName() + I18NMessage.get(FlowContentConfig.class,
					"FlowContentConfig.label4", "]实例化为非法！"), ex);
		}
		// A class that loads and instantiates but does not implement IFlowContent is rejected here
		// instead of being returned.
		if (oObj instanceof IFlowContent) {
			return (IFlowContent) oObj;
		}
		throw new WCMException(I18NMessage.get(FlowContentConfig.class,
				"FlowContentConfig.label1", "指定的Class[")
				+ getObjClassName() + I18NMessage.get(FlowContentConfig.class,
				"FlowContentConfig.label5", "]不是IFlowContent的实现！"));
	}

	/**
	 * 设置被管理内容的类名
	 * 
	 * @param objClassName
	 *            类名
	 * @return 是否设置成功
	 * @throws WCMException
	 */
	public boolean setObjClass(String objClassName) throws WCMException {
		return setProperty("OBJCLASS", objClassName);
	}

	public String getObjDesc() {
		return getPropertyAsString("OBJDESC");
	}

	/**
	 * 设置当前被管理内容的类型描述
	 * 
	 * @param objDesc
	 *            类型描述
	 * @return 是否设置成功
	 * @throws WCMException
	 */
	public boolean setObjDesc(String objDesc) throws WCMException {
		return setProperty("OBJDESC", objDesc);
	}

	/**
	 * 判断当前对象的属性设置是否合法
	 * 
	 * @return 是否合法
	 * @throws WCMException
	 */
	public boolean isValid() throws WCMException {
		// In add mode all three properties are required and the class name must resolve. In edit
		// mode the only check is that something changed, so validating an unmodified object
		// throws.
		if (isAddMode()) {
			if (getProperty("OBJTYPE") == null) {
				throw new WCMException(
						1106,
						I18NMessage.get(FlowContentConfig.class,
								"FlowContentConfig.label6", "属性ObjType没有设置(FlowContentConfig.isValid)"));
			}
			if (getProperty("OBJCLASS") == null) {
				throw new WCMException(
						1106,
						I18NMessage.get(FlowContentConfig.class,
								"FlowContentConfig.label7", "属性ObjClass没有设置(FlowContentConfig.isValid)"));
			}
			// 校验类名是否有效，无效时抛出异常
			getObjClass();
			if (getProperty("OBJDESC") == null) {
				throw new WCMException(
						1106,
						I18NMessage.get(FlowContentConfig.class,
								"FlowContentConfig.label8", "属性ObjDesc没有设置(FlowContentConfig.isValid)"));
			}
		} else {
			if (isModified() == false) {
				throw new WCMException(
						1107,
						I18NMessage.get(FlowContentConfig.class,
								"FlowContentConfig.label9", "对象属性没有更改(FlowContentConfig.isValid)"));
			}
		}
		return true;
	}

	/**
	 * 向数据库中新增当前对象
	 * 
	 * @param currUser
	 *            当前用户对象实例
	 * @throws WCMException
	 * @see FlowContentHelper
	 */
	public void insert(User currUser) throws WCMException {
		// Only a new object with changes is written, otherwise nothing happens; registration in
		// FlowContentHelper follows the write and uses the stored type as key.
		if (isAddMode() && isModified()) {
			super.insert(currUser);
			FlowContentHelper.registerContent(getObjType(), getObjClass());
		}
	}

	public static final FlowContentConfig findById(int id) throws WCMException {
		// Non-positive ids count as absent and return null without a lookup.
		if (id <= 0)
			return null;
		return (FlowContentConfig) BaseObj.findById(FlowContentConfig.class, id);
	}

	public static final FlowContentConfig createNewInstance() throws WCMException {
		return (FlowContentConfig) BaseObj.createNewInstance(FlowContentConfig.class);
	}

	public static final FlowContentConfig findByKey(Object oKey) throws WCMException {
		return (FlowContentConfig) BaseObj.findByKey(FlowContentConfig.class, oKey);
	}

	/**
	 * 更新对象内容至数据库
	 * 
	 * @param currUser
	 *            当前用户对象示例
	 * @throws WCMException
	 */
	public synchronized void update(User currUser) throws WCMException {
		// Change flags and the type value are read before super.update. If the type changed, the
		// registry entry under that earlier-read type is removed. If the type or class changed,
		// the current type is registered with the resolved class, so a class-only change
		// overwrites the entry for the same type.
		boolean bTypeChange = isChangeProperty("OBJTYPE");
		int iOrigObjType = getObjType();
		boolean bClassChange = isChangeProperty("OBJCLASS");
		super.update(currUser);
		if (bTypeChange) {
			FlowContentHelper.removeContent(iOrigObjType);
		}
		if (bTypeChange || bClassChange) {
			FlowContentHelper.registerContent(getObjType(), getObjClass());
		}
	}
}
