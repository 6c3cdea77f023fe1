package com.calbedor.components.wcm.filter;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * Collection of Filter objects stored in XWCMFILTER keyed by FILTERID.
 */
public class Filters extends CMSBaseObjs {
	/**
	 * @param _currUser
	 *            User
	 */
	public Filters(User _currUser) {
		super(_currUser);
	}

	public Filters(User _currUser, int _initCapacity, int _incCapacity) {
		super(_currUser, _initCapacity, _incCapacity);
	}

	/**
	 * @return 存储的数据库表的名称
	 */
	protected String getDbTableName() {
		return "XWCMFILTER";
	}

	/**
	 * @return 数组中存储的元素的ID字段的名称
	 */
	public String getIdFieldName() {
		return "FILTERID";
	}

	/**
	 * @see BaseObjs#getElementClass()
	 * @return 元素类名
	 */
	public Class getElementClass() {
		return Filter.class;
	}

	/**
	 * 根据用户权限和ID字符串创建对象集合
	 * 
	 * @param _currUser
	 *            User 生成的集合对象中元素中所有者
	 * @param _sIds
	 *            String [可选] 要生成的对象列表
	 * @return Filters 对象集合
	 */
	public static final Filters findByIds(User _currUser, String _sIds) {
		Filters currFilters = createNewInstance(_currUser);
		// Null or empty id string yields an empty collection rather than null.
		if ((_sIds != null) && (_sIds.length() > 0)) {
			currFilters.addElement(_sIds);
			return currFilters;
		}
		return currFilters;
	}

	/**
	 * 根据过滤条件生成对象集合
	 * 
	 * @param _currUser
	 *            User 生成的集合对象中元素中所有者
	 * @param _filter
	 *            WCMFilter [可选] 要生成的对象列表的过滤条件
	 * @throws WCMException
	 *             集合对象生成错误时抛出
	 * @return Filters 对象集合
	 */
	public static final Filters openWCMObjs(User _currUser, WCMFilter _filter)
			throws WCMException {
		Filters currFilters = createNewInstance(_currUser);
		currFilters.open(_filter);
		return currFilters;
	}

	/**
	 * 根据用户权限创建对象集对象
	 * 
	 * @param _currUser
	 *            User 生成的集合对象中元素中所有者
	 * @return Filters 对象集合
	 */
	public static Filters createNewInstance(User _currUser) {
		return new Filters(_currUser);
	}

	/**
	 * @see CMSBaseObjs#newInstance()
	 * @throws Exception
	 *             创建对象时抛出
	 * @return BaseObjs 对象集合
	 */
	@SuppressWarnings("unchecked")
	public BaseObjs newInstance() throws Exception {
		// Keeps the owning user so copies built by the base class share it.
		return new Filters(currUser);
	}
}
