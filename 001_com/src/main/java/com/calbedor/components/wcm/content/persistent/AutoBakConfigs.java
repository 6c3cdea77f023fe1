/*
 * Collects AutoBakConfig records for a user. The table, key field and element class all come from
 * AutoBakConfig's constants. The static factories build a bare instance, which callers then fill
 * from an ID string or open with a filter.
 */
package com.calbedor.components.wcm.content.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 自动备份配置集合类。
 */

public class AutoBakConfigs extends CMSBaseObjs{

	public AutoBakConfigs(User _currUser) {
		super(_currUser);
	}
	
	public AutoBakConfigs(User _currUser, int _initCapacity, int _incCapacity) {
		super(_currUser, _initCapacity, _incCapacity);
	}

	/**
	 * 返回表名
	 */
	@Override
	protected String getDbTableName() {
		return AutoBakConfig.DB_TABLE_NAME;
	}

	/**
	 * 返回主键字段名
	 */
	@Override
	public String getIdFieldName() {
		return AutoBakConfig.DB_ID_NAME;
	}

	/**
	 * 返回元素类型
	 */
	@Override
	public Class getElementClass() {
		return AutoBakConfig.class;
	}
	
	/**
	  * 创建一个新的集合对象实例，只是创建语句，不是直接打开记录集。
	  * @return 集合接口
	  */
	@Override
	public BaseObjs newInstance() throws Exception {
		// The new collection is bound to this collection's current user, not to one supplied by
		// the caller.
		return new AutoBakConfigs(this.currUser);
	}
	
	/**
	 * 获取指定ID列表的对象
	 * @param _currUser 当前用户
	 * @param _sIds 用","分隔的ID列表
	 * @return AutoBakConfigs 对象列表
	 */
	public static final AutoBakConfigs findByIds(User _currUser, String _sIds) {
		AutoBakConfigs currAutoBakConfigs = AutoBakConfigs.createNewInstance(_currUser);
		// A null or empty ID list gives back an empty collection instead of throwing.
		if (_sIds == null || _sIds.length() <= 0) {
			return currAutoBakConfigs;
		}
		// The whole comma-separated string, for example "1,2,3", is passed to addElement in one
		// call.
		currAutoBakConfigs.addElement(_sIds);
		return currAutoBakConfigs;
	}
	
	/**
	 * 根据过滤条件打开自动备份配置集合集合。
	 * @param _currUser 当前用户
	 * @param _filter 过滤对象
	 * @return AutoBakConfigs 自动备份配置集合
	 * @throws WCMException
	 */
	public static final AutoBakConfigs openWCMObjs(User _currUser,
			WCMFilter _filter) throws WCMException {
		AutoBakConfigs currAutoBakConfigs = AutoBakConfigs
				.createNewInstance(_currUser);
		// Unlike createNewInstance, this opens the collection with the given filter before
		// returning it.
		currAutoBakConfigs.open(_filter);
		return currAutoBakConfigs;
	}

	/**
	 * 创建一个新的AutoBakConfigs实例对象
	 * @param _currUser 当前用户
	 * @return AutoBakConfigs 自动备份配置集合接口
	 */
	public static AutoBakConfigs createNewInstance(User _currUser) {
		return new AutoBakConfigs(_currUser);
	}

}
