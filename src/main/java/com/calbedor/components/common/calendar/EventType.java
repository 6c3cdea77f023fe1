package com.calbedor.components.common.calendar;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.CMyString;

/**
 * 日程事件类型 <br>
 */
public class EventType extends CMSObj {
	public static final int OBJ_TYPE = 313;
	/**
	 * 数据库表名
	 */
	public static final String DB_TABLE_NAME = "WCMEVENTTYPE";
	/**
	 * 数据库主键
	 */
	public static final String DB_ID_NAME = "EVENTTYPEID";
	/**
	 * 流程事件类型
	 */
	public static final int TYPE_FLOW_EVENT = 9;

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
	 * 获取WCMType
	 * @return WCMType
	 */
	@Override
	public int getWCMType() {
		return OBJ_TYPE;
	}

	/**
	 * 获取EventType的名称
	 * @return 事件类型名称
	 */
	public String getName() {
		return (String) getProperty("TYPENAME");
	}

	/**
	 * 更新EventType的名称
	 * @param param 事件类型名称
	 * @return 设置成功否
	 * @throws WCMException 赋值不成功或者有异常时
	 */
	public boolean setName(String param) throws WCMException {
		return setProperty("TYPENAME", param);
	}

	/**
	 * 获取EventType的描述字段内容
	 * @return 事件类型描述
	 */
	public String getDesc() {
		return (String) getProperty("TYPEDESC");
	}

	/**
	 * 设置EventType的描述字段内容
	 * @param param 事件类型描述
	 * @return 设置成功否
	 * @throws WCMException 赋值不成功或者有异常时
	 */
	public boolean setDesc(String param) throws WCMException {
		return setProperty("TYPEDESC", param);
	}

	/**
	 * 判断事件类型是否合法<br>
	 * 目前来说有两个判断需要检测<br>
	 * 1. 检查内容是否有空内容<br>
	 * 2. 名称不能与已有记录重复<br>
	 * @return true合法
	 * @throws WCMException 当不合法时抛出
	 */
	@Override
	public boolean isValid() throws WCMException {
		String value = null;

		if (isAddMode()) {

			value = (String) getAllProperty().get("TYPENAME");
			if (value == null)
				throw new WCMException(1106,
						I18NMessage.get(EventType.class, "EventType.label1", "\u5c5e\u6027Name\u6ca1\u6709\u8bbe\u7f6e(EventType.isValid)"));//"属性Name没有设置(EventType.isValid)"

		} else if (!isModified())
			throw new WCMException(1107,
					I18NMessage.get(EventType.class, "EventType.label2", "\u5bf9\u8c61\u5c5e\u6027\u6ca1\u6709\u66f4\u6539(EventType.isValid)"));//"对象属性没有更改(EventType.isValid)"
		else
			value = (String) getNewProperty("TYPENAME");

		// Skipped on an update that does not change TYPENAME, so renaming is the only update that
		// checks for a duplicate name.
		if (value != null) {
			// filterForSQL is needed because the name is placed inside quotes in the SQL text.
			String condition = " TypeName='" + CMyString.filterForSQL(value) + "'";
			// On update, the record's own id is excluded; otherwise saving it with its current
			// name would count as a duplicate.
			if (!isAddMode())
				condition = condition + " and " + getIdFieldName() + "<>"
						+ getId();

			// A name already in use fails with 1108 on both insert and rename.
			if (checkExists(condition))
				throw new WCMException(1108,
						I18NMessage.get(EventType.class, "EventType.label3", "\u540d\u79f0\u5df2\u7ecf\u5b58\u5728\uff08EventType.isValid\uff09"));//"名称已经存在（EventType.isValid）"
		}
		return true;
	}

	/**
	 * 保存有效的事件类型对象
	 * @param crUser 操作者对象
	 * @throws WCMException 如果保存有异常
	 */
	@Override
	public void insert(User crUser) throws WCMException {
		if (!isAddMode())
			return; // not new record
		if (getAllProperty() == null)
			return; // readonly doesn't save

		// The creation time is set only on a real insert; the early returns above skip it.
		setCrTime();

		super.insert(crUser);
	}

	/**
	 * 查找指定id的事件类型并返回实例<br>
	 * finds an Event Type Object by ID.
	 * @param id 事件类型对象id
	 * @return 事件类型对象
	 * @throws WCMException 检索不到的时候会产生此异常
	 */
	public static final EventType findById(int id) throws WCMException {
		// Ids of 0 or below return null without a database lookup.
		if (id <= 0)
			return null;

		return (EventType) BaseObj.findById(EventType.class, id);
	}

	/**
	 * 创建一个空的事件类型实例
	 * @return 事件类型
	 * @throws WCMException 创建错误时会抛出此异常
	 */
	public static final EventType createNewInstance() throws WCMException {
		return (EventType) BaseObj.createNewInstance(EventType.class);
	}

	/**
	 * 通过主键查找事件类型
	 * @param key 主键
	 * @return 事件类型
	 * @throws WCMException 当无法找到的时候抛出
	 */
	public static final EventType findByKey(Object key) throws WCMException {
		return (EventType) BaseObj.findByKey(EventType.class, key);
	}
}
