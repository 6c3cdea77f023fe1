package com.calbedor.components.common.calendar;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * 日程共享类<br>
 * this class is to set the Event Share.<br>
 * the EventShare records which user or group an Event is shared to.<br>
 */
public class EventShare extends CMSObj {
	public static final int OBJ_TYPE = 1373899236;
	/**
	 * 数据库表名
	 */
	public static final String DB_TABLE_NAME = "WCMEVENTSHARE";
	/**
	 * 主键名称
	 */
	public static final String DB_ID_NAME = "EVENTSHAREID";

	/**
	 * 获取数据库表名
	 * @return 数据库表名
	 */
	@Override
	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	/**
	 * 获取主键名称
	 * @return 主键名称
	 */
	@Override
	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	/**
	 * 获取WCM类型
	 * @return WCM类型
	 */
	@Override
	public int getWCMType() {
		return OBJ_TYPE;
	}

	/**
	 * 获取所共享的日程对象Id
	 * @return 所共享的日程对象id
	 */
	public int getEventId() {
		return getPropertyAsInt("EVENTID", 0);
	}

	/**
	 * 更新所共享的日程对象Id
	 * @param param 所要设置的如程对象id
	 * @return 设置成功否
	 * @throws WCMException 赋值不成功或者有异常时
	 */
	public boolean setEventId(int param) throws WCMException {
		return setProperty("EVENTID", param);
	}

	/**
	 * 获取EventShare结构的共享指定的用户获用户组的id
	 * @return 用户Id或者用户组Id
	 */
	public int getObjId() {
		return getPropertyAsInt("OBJID", 0);
	}

	/**
	 * 更新共享指定的用户需要用户组的Id
	 * @param param 设置的需要共享日程用户Id或者用户组Id
	 * @return 设置成功否
	 * @throws WCMException 赋值不成功或者有异常时
	 */
	public boolean setObjId(int param) throws WCMException {
		return setProperty("OBJID", param);
	}

	/**
	 * 获取共享的对象类型（可以是用户、用户组）
	 * @return 共享对象类型
	 */
	public int getObjType() {
		return getPropertyAsInt("OBJTYPE", 0);
	}

	/**
	 * 更新共享的对象类型
	 * @param param 要设置的共享对象类型
	 * @return 设置成功否
	 * @throws WCMException 赋值不成功或者有异常时
	 */
	public boolean setObjType(int param) throws WCMException {
		return setProperty("OBJTYPE", param);
	}

	/**
	 * 判断此共享对象是否合法<br>
	 * 新增时EventId、ObjId、ObjType必须设置；修改时必须有属性被更改。
	 * @return 检查成功否
	 * @throws WCMException 当不合法的时候抛出
	 */
	@Override
	public boolean isValid() throws WCMException {
		if (isAddMode()) {
			// In add mode all three keys must be present; a share row missing its event, target id
			// or target type is never inserted.
			if (getAllProperty().get("EVENTID") == null)
				throw new WCMException(1106, I18NMessage.get(EventShare.class, "EventShare.label1", "\u5c5e\u6027EventId\u6ca1\u6709\u8bbe\u7f6e(EventShare.isValid)"));//"属性EventId没有设置(EventShare.isValid)"
			if (getAllProperty().get("OBJID") == null)
				throw new WCMException(1106, I18NMessage.get(EventShare.class, "EventShare.label2", "\u5c5e\u6027ObjId\u6ca1\u6709\u8bbe\u7f6e(EventShare.isValid)"));//"属性ObjId没有设置(EventShare.isValid)"
			if (getAllProperty().get("OBJTYPE") == null)
				throw new WCMException(1106, I18NMessage.get(EventShare.class, "EventShare.label3", "\u5c5e\u6027ObjType\u6ca1\u6709\u8bbe\u7f6e(EventShare.isValid)"));//"属性ObjType没有设置(EventShare.isValid)"
		}
		else if (!isModified())
			throw new WCMException(1107, I18NMessage.get(EventShare.class, "EventShare.label4", "\u5bf9\u8c61\u5c5e\u6027\u6ca1\u6709\u66f4\u6539(EventShare.isValid)"));//"对象属性没有更改(EventShare.isValid)"

		return true;
	}

	/**
	 * 插入新的共享记录<br>
	 * 未设置创建者时使用当前用户作为创建者。
	 * @param crUser current creator
	 * @throws WCMException 有错误抛出
	 */
	@Override
	public void insert(User crUser) throws WCMException {
		// Records that already exist, or read-only objects with no property map, return without
		// writing anything.
		if (!isAddMode()) return;	//not new record
		if(getAllProperty()==null) return;	//readonly doesn't save

		// An existing CRUSER value is kept; the given user is only a default.
		if(getAllProperty().get("CRUSER")==null)
			this.setCrUser(crUser);	// set current creator

		super.insert(crUser);
	}


	/**
	 * 获取此对象实例<br>
	 * finds a EventShare Object by ID.
	 * @param id 共享记录的id
	 * @return 共享类
	 * @throws WCMException 当没查询的时候会产生异常
	 */
	public static final EventShare findById(int id) throws WCMException {
		// Ids of 0 or below return null without a database lookup.
		if (id <= 0)	return null;

		return (EventShare) BaseObj.findById(EventShare.class, id);
	}

	/**
	 * 取得一个EventShare对象的新实例<br>
	 * get a new EventShare Object Instance.
	 * @return 共享类
	 * @throws WCMException 当没查询的时候会产生异常
	 */
	public static final EventShare createNewInstance() throws WCMException {
		return (EventShare) BaseObj.createNewInstance(EventShare.class);
	}

	/**
	 * 查询共享记录<br>
	 * finds a EventShare Object by Key.<br>
	 * 根据key查询 注意key的类型
	 * @param key 共享对象的key
	 * @return 共享对象
	 * @throws WCMException 当没检索到数据时
	 */
	public static final EventShare findByKey(Object key) throws WCMException {
		return (EventShare) BaseObj.findByKey(EventShare.class, key);
	}

}
