package com.calbedor.components.common.calendar;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * Collection of Event rows from table WCMEVENT keyed by EVENTID.
 */
public class Events extends CMSBaseObjs {
	/**
	 * Constructor of Events.
	 */
	public Events(User user) {
		super(user);
	}

	/**
	 * Constructor of Events.
	 */
	public Events(User user, int cursor, int pageSize) {
		super(user, cursor, pageSize);
	}

	protected String getDbTableName() {
		/* DbTableName */
		return "WCMEVENT";
	}

	public String getIdFieldName() {
		/* id Field Name */
		return "EVENTID";
	}

	public Class getElementClass() {
		/* Element Class */
		return Event.class;
	}

	public BaseObjs newInstance() throws Exception {
		// Only the user is carried over; a paged collection yields an unpaged copy.
		return new Events(currUser);
	}

	/**
	 * 按照id序列检索Events集合对象
	 * 
	 * @param user
	 *            所属用户
	 * @param strIds
	 *            id序列
	 * @return Events 对象集合
	 */
	public static final Events findByIds(User user, String strIds)
			throws WCMException {
		// A null or empty id list fails with error 10 instead of returning an empty collection,
		// unlike EntryConfigs.findByIds.
		if (strIds != null && strIds.length() > 0) {
			return (Events) findWCMObjsByIds(user, Events.class, strIds);
		} else {
			throw new WCMException(10,
					I18NMessage.get(Events.class, "Events.label1", "指定对象ID序列无效！"));
		}
	}

	/**
	 * 根据过滤器打开Events对象集合
	 * 
	 * @param user
	 *            所属用户
	 * @param filter
	 *            过滤器
	 * @return 对象集合
	 */
	public static final Events openWCMObjs(User user, WCMFilter filter)
			throws WCMException {
		// Resolves to the inherited three-argument overload, so this does not call itself.
		return (Events) openWCMObjs(user, Events.class, filter);
	}

	/**
	 * 创建一个新的Events对象
	 * 
	 * @param user
	 *            所属用户
	 * @return 新建对象
	 */
	public static Events createNewInstance(User user) throws WCMException {
		return (Events) createInstance(user, Events.class);
	}
}
