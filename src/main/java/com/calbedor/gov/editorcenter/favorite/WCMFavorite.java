/*
 * Persistent favorite record that links one stored object, identified by its type number and id,
 * to an ordering value, and maps to the WCMFAVORITE table that the favorite manager queries.
 * Instances come from the static factories, which pass this class to the inherited generic
 * versions.
 */
package com.calbedor.gov.editorcenter.favorite;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.ObjTypeLookupHelper;

public class WCMFavorite extends CMSObj {
	private static final long serialVersionUID = -7736694350130389905L;
	/**
	 * Resolved once, at class load, by looking up this class's name.
	 */
	public static final int OBJ_TYPE = ObjTypeLookupHelper.lookupByClassName(WCMFavorite.class.getName());
	public static final String DB_TABLE_NAME = "WCMFAVORITE";
	public static final String DB_ID_NAME = "FAVORITEID";

	/**
	 * 返回本对象对应的数据库表名，XML结构中对应的标签
	 * @return String 本对象对应的表名
	 */
	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	/**
	 * 返回本对象对应的ID字段名，XML结构中对应的标签属性
	 * @return String 本对象的id字段名称
	 */
	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	/**
	 * 获取当前对象的类型值。
	 * @return 当前对象的类型值
	 */
	public int getWCMType() {
		return OBJ_TYPE;
	}

	public WCMFavorite() {
	}

	public int getObjectType() {
		// Unset properties read as 0, so 0 means no object type has been recorded.
		return getPropertyAsInt("ObjectType", 0);
	}

	public boolean setObjectType(int _nObjectType) throws WCMException {
		return setProperty("ObjectType", _nObjectType);
	}

	public int getObjectId() {
		return getPropertyAsInt("ObjectId", 0);
	}

	public boolean setObjectId(int _nObjectId) throws WCMException {
		return setProperty("ObjectId", _nObjectId);
	}

	public int getFavoriteOrder() {
		// addFavorite sets this to the record's own id, so a favorite with id 57 gets order 57.
		return getPropertyAsInt("FavoriteOrder", 0);
	}

	public boolean setFavoriteOrder(int _nFavoriteOrder) throws WCMException {
		return setProperty("FavoriteOrder", _nFavoriteOrder);
	}

	/**
	 * 当更新的时候，验证当前对象的属性是否合法。
	 * @return 新增或已修改时返回true
	 * @throws WCMException
	 *             如果对象属性没有更改
	 */
	public boolean isValid() throws WCMException {
		// A record that is neither new nor changed is rejected with error code 1107 instead of
		// returning false.
		if (isAddMode() || isModified()) {
			return true;
		}
		throw new WCMException(1107, "\u5bf9\u8c61\u5c5e\u6027\u6ca1\u6709\u66f4\u6539(Brand.isValid)");
	}

	/**
	 * 装载一个现有WCMFavorite对象，采用id（主键）方式进行查询，返回查询到的对象实例，查询成功后，对象为编辑状态
	 * 
	 * 
	 * @return
	 * @param _nId
	 *            : int 采用id进行查询
	 * @exception WCMException
	 *                装载对象的时候出现异常 查询不到会返回null，而不是抛异常
	 */
	public final static WCMFavorite findById(int _nId) throws WCMException {
		// Zero and negative ids return null without touching the database.
		if (_nId <= 0)
			return null;
		return (WCMFavorite) findById(WCMFavorite.class, _nId);
	}

	/**
	 * 创建WCMFavorite对象，采用默认的方式创建，返回被创建的对象实例
	 * 
	 * 
	 * @return 返回一个新创建的对象
	 * @exception WCMException
	 *                装载对象的时候出现异常
	 */
	public final static WCMFavorite createNewInstance() throws WCMException {
		return (WCMFavorite) createNewInstance(WCMFavorite.class);
	}
	
	/**
	 * 装载一个现有数据对象，根据当前对象所对应的表的主键值，查询当前对象的实例
	 * @param _oKey : Object 查询键
	 * @return 如果查询到返回当前对象的实例，否则返回空值
	 * @exception WCMException
	 *                当query出现错误的时候，或者在根据keys进行查询时，输入了其不支持的参数类型
	 */	
	public final static WCMFavorite findByKey(Object _oKey)
			throws WCMException {
		// Which key types are accepted is decided by the inherited findByKey.
		return (WCMFavorite) findByKey(WCMFavorite.class, _oKey);
	}
}
