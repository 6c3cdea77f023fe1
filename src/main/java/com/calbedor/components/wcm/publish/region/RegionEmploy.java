package com.calbedor.components.wcm.publish.region;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * <p>
 * Title: 导读使用
 * </p>
 *
 */
public class RegionEmploy extends CMSObj {
	/** 对象类型 * */
	public static final int OBJ_TYPE = 1209112354;

	public static final String DB_TABLE_NAME = "XWCMREGIONEMPLOY";

	public static final String DB_ID_NAME = "REGIONEMPLOYID";

	public RegionEmploy() {
		super();
	}

	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	public int getWCMType() {
		return OBJ_TYPE;
	}

	/**
	 * 属性RegionEmployId定义 获取属性RegionEmployId,导读使用Id
	 * 
	 * @return int 数据类型
	 */
	public int getRegionEmployId() {
		return getPropertyAsInt("REGIONEMPLOYID", 0);
	}

	/**
	 * 属性RegionEmployId定义 设置属性RegionEmployId，导读使用Id
	 * 
	 * @param regionEmployId
	 *            int 数据类型
	 * @return boolean 成功返回true否则false，保存到内存中，并未写入数据库，需要调用Save()写入数据库
	 */
	public boolean setRegionEmployId(int regionEmployId)
			throws WCMException {
		return setProperty("REGIONEMPLOYID",regionEmployId);
	}

	/**
	 * 属性RegionId定义 获取属性RegionId,导读ID
	 * 
	 * @return int 数据类型
	 */
	public int getRegionId() {
		return getPropertyAsInt("REGIONID", 0);
	}

	/**
	 * 属性RegionId定义 设置属性RegionId，导读ID
	 * 
	 * @param regionId
	 *            int 数据类型
	 * @return boolean 成功返回true否则false，保存到内存中，并未写入数据库，需要调用Save()写入数据库
	 */
	public boolean setRegionId(int regionId) throws WCMException {
		return setProperty("REGIONID",regionId);
	}

	/**
	 * 属性ObjId定义 获取属性ObjId,被使用的对象ID
	 * 
	 * @return int 数据类型
	 */
	public int getObjId() {
		return getPropertyAsInt("OBJID", 0);
	}

	/**
	 * 属性ObjId定义 设置属性ObjId，被使用的对象ID
	 * 
	 * @param objId
	 *            int 数据类型
	 * @return boolean 成功返回true否则false，保存到内存中，并未写入数据库，需要调用Save()写入数据库
	 */
	public boolean setObjId(int objId) throws WCMException {
		return setProperty("OBJID",objId);
	}

	/**
	 * 属性ObjType定义 获取属性ObjType,被使用的对象类型
	 * 
	 * @return int 数据类型
	 */
	public int getObjType() {
		return getPropertyAsInt("OBJTYPE", 0);
	}

	/**
	 * 属性ObjType定义 设置属性ObjType，被使用的对象类型
	 * 
	 * @param objType
	 *            int 数据类型
	 * @return boolean 成功返回true否则false，保存到内存中，并未写入数据库，需要调用Save()写入数据库
	 */
	public boolean setObjType(int objType) throws WCMException {
		return setProperty("OBJTYPE",objType);
	}

	/**
	 * 属性EmployType定义 获取属性EmployType,使用类型
	 * 
	 * @return int 数据类型
	 */
	public int getEmployType() {
		return getPropertyAsInt("EMPLOYTYPE", 0);
	}

	/**
	 * 属性EmployType定义 设置属性EmployType，使用类型
	 * 
	 * @param employType
	 *            int 数据类型
	 * @return boolean 成功返回true否则false，保存到内存中，并未写入数据库，需要调用Save()写入数据库
	 */
	public boolean setEmployType(int employType) throws WCMException {
		return setProperty("EMPLOYTYPE",employType);
	}

	/**
	 * 判断本对象是否合法，在Save数据前，系统会自动调用本方法进行判断，
	 * 如果返回false，会抛出异常拒绝保存。 提醒：如果希望在保存前对数据的合法性进行判断，
	 * 可以主动调用此方法得到对象是否合法的标志。
	 * 
	 * @return boolean 数据是否合法
	 */
	public boolean isValid() throws WCMException {
		// New rows need RegionId, ObjId and ObjType set; EmployType may be absent. Saving an
		// existing row with no changed property fails with code 1107.
		if (isAddMode()) {
			if (getProperty("REGIONID") == null)
				throw new WCMException(1106,
						"属性RegionId没有设置(RegionEmploy.isValid)");
			if (getProperty("OBJID") == null)
				throw new WCMException(1106,
						"属性ObjId没有设置(RegionEmploy.isValid)");
			if (getProperty("OBJTYPE") == null)
				throw new WCMException(1106,
						"属性ObjType没有设置(RegionEmploy.isValid)");
		} else {
			if (!isModified())
				throw new WCMException(
						1107,
						"对象属性没有更改(RegionEmploy.isValid)");
		}
		return true;
	}

	/**
	 * 在数据库中插入本对象代表的记录。 提醒：不可以直接调用本方法来保存对象，而应该调用Save方法。Save方法在保存前会进行许多判断，
	 * 包括自动的权限判断、完整性判断、合法性判断等，如果希望自行进行数据库操作，请派生子类覆盖该方法。
	 * 
	 * @param user
	 *            User 创建用户
	 * @exception WCMException
	 *                操作失败时抛出
	 */
	public void insert(User user) throws WCMException {
		// An unmodified new object is silently not inserted, with no exception.
		if (isAddMode() && isModified()) {
			super.insert(user);
		}
	}

	/**
	 * 通过对象ID查找一个RegionEmploy对象
	 * 
	 * @param regionEmployId
	 *            int 对象ID
	 * @exception WCMException
	 *                操作失败时抛出
	 * @return RegionEmploy 成功时返回RegionEmploy
	 */
	public static final RegionEmploy findById(int regionEmployId)
			throws WCMException {
		// Ids of zero or below return null without a database lookup, so unset ids read as 0 give
		// null.
		if (regionEmployId <= 0)
			return null;
		return (RegionEmploy) BaseObj.findById(RegionEmploy.class,
				regionEmployId);
	}

	/**
	 * 创建一个新的RegionEmploy对象。 警告：本函数不会在数据库中创建记录，对对象的保存需要调用Save
	 * 
	 * @exception WCMException
	 *                操作失败时抛出
	 * @return RegionEmploy 成功时返回RegionEmploy
	 */
	public static final RegionEmploy createNewInstance()
			throws WCMException {
		return (RegionEmploy) BaseObj.createNewInstance(RegionEmploy.class);
	}

	/**
	 * The key goes to BaseObj.findByKey unchanged; no range check is done as in findById.
	 */
	public static final RegionEmploy findByKey(Object obj)
			throws WCMException {
		return (RegionEmploy) BaseObj.findByKey(RegionEmploy.class, obj);
	}
}
