package com.calbedor.components.common.calendar;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 日程共享集合类 <br>
 * is Base CRUD operation.<br>
 */
public class EventShares extends CMSBaseObjs {
	/**
	 * 构造函数
	 * @param currUser 当前用户
	 */
	public EventShares(User currUser) {
		super(currUser);
	}

	/**
	 * 分页构造函数
	 * @param currUser 当前用户
	 * @param pageSize 页大小
	 * @param pageIndex 第几页
	 */
	public EventShares(User currUser, int pageSize, int pageIndex) {
		super(currUser, pageSize, pageIndex);
	}

	/**
	 * 获取数据库表名
	 * @return 数据库表名
	 */
	@Override
	protected String getDbTableName() {
		return EventShare.DB_TABLE_NAME;
	}

	/**
	 * 获取主键名称
	 * @return 主键的名称
	 */
	@Override
	public String getIdFieldName() {
		return EventShare.DB_ID_NAME;
	}

	/**
	 * 取得集合中实例类的Class
	 * @return 共享类的class类型
	 */
	@Override
	public Class getElementClass() {
		return EventShare.class;
	}

	/**
	 * 创建一个属于该类的实例
	 * @return 共享对象集
	 * @throws Exception 当产生异常时
	 */
	@Override
	public BaseObjs newInstance() throws Exception {
		// Keeps the same current user, so new collections open records with the same rights.
		return new EventShares(currUser);
	}

	//根据ID找出实例
	/**
	 * 根据共享记录Id序列获取共享对象
	 * @param currUser 当前用户
	 * @param idList 所要寻找的共享对象的id
	 * @return 日程共享对象集
	 * @throws WCMException 根据id发生错误时会被抛出
	 */
	public static final EventShares findByIds(User currUser, String idList)
			throws WCMException {
		// Empty text fails with code 10; a null idList would throw NullPointerException here
		// instead.
		if (idList.length() <= 0)
			throw new WCMException(
					10,
					I18NMessage.get(EventShares.class, "EventShares.label1",
									"\u6307\u5b9a\u5bf9\u8c61ID\u5e8f\u5217\u65e0\u6548\uff01"));//"指定对象ID序列无效！"
		return (EventShares) CMSBaseObjs.findWCMObjsByIds(currUser,
				EventShares.class, idList);
	}

	/**
	 * 根据条件打开相应的共享信息<br>
	 * filter用来过滤所要取的记录,即对WCMEVENTSHARE的记录集合进行过滤
	 * @param currUser 当期用户
	 * @param filter 查询条件
	 * @return 日程共享对象实例
	 * @throws WCMException 当查询发生错误时,抛出异常
	 */
	public static final EventShares openWCMObjs(User currUser, WCMFilter filter)
			throws WCMException {
		return (EventShares) CMSBaseObjs.openWCMObjs(currUser,
				EventShares.class, filter);
	}

	/**
	 * 创建一个空的实例<br>
	 * empty object.<br>
	 * @param currUser 当前用户
	 * @return 共享对象实例
	 * @throws WCMException 产生异常
	 */
	public static EventShares creatNewInstance(User currUser)
			throws WCMException {
		return (EventShares) CMSBaseObjs
				.createInstance(currUser, EventShares.class);
	}
}
