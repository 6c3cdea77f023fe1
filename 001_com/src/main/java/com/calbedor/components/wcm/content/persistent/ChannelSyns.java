/*
 * Holds a collection of ChannelSyn rows and tells the CMSBaseObjs base which table, id column and
 * element class to use, so loading and creating elements happens in the base class. openWCMObjs
 * hands a filter to the base loader. findByIds passes a comma-separated id string to addElement in
 * a single call.
 */
package com.calbedor.components.wcm.content.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 与频道关联的频道分发对象集合。将此关联指定的源频道的最新发布文档(WCMDOCUMENT)分发(镜像/快捷方式)到指定的目标频道。<br>
 * 频道可以指定多个Channel作为自己的目标分发频道。当向频道发布文档时，系统先向其自己发布，然后再定义的目标分发频道中进行分发。
 */
public class ChannelSyns extends CMSBaseObjs {
	public ChannelSyns(User _currUser) {
		super(_currUser);
	}

	public ChannelSyns(User _currUser, int _initCapacity, int _incCapacity) {
		super(_currUser, _initCapacity, _incCapacity);
	}

	/**
	 * 获取对应表名，即ChannelSyn.DB_TABLE_NAME
	 */
	@Override
	protected String getDbTableName() {
		return ChannelSyn.DB_TABLE_NAME;
	}

	/**
	 * 返回ChannelSyn对应表的关键字名CHANNELSYNID，与ChannelSyn.DB_ID_NAME的定义值相同
	 */
	@Override
	public String getIdFieldName() {
		return ChannelSyn.DB_ID_NAME;
	}

	/**
	 * 得到ChannelSyn类对象
	 */
	@Override
	public Class getElementClass() {
		return ChannelSyn.class;
	}

	/**
	 * 新建集合，参数为此对象含有的用户
	 */
	@Override
	public BaseObjs newInstance() throws Exception {
		// The copy carries the same user as this collection.
		return new ChannelSyns(currUser);
	}

	/**
	 * 从数据库中搜索符合条件的ChannelSyn对象集合
	 * 
	 * @param _currUser
	 *            当前用户对象
	 * @param _filter
	 *            找对象集合的条件
	 * @return 符合条件ChannelSyn对象的集合
	 */
	public static ChannelSyns openWCMObjs(User _currUser, WCMFilter _filter) throws WCMException {
		return (ChannelSyns) CMSBaseObjs.openWCMObjs(_currUser, ChannelSyns.class, _filter);
	}

	/**
	 * 根据标识串创建ChannelSyn对象集合。
	 * 
	 * @param _currUser
	 *            当前用户对象
	 * @param _sIds
	 *            由","分隔的标识集合
	 * @return 对象集合，标识串为空时返回空集合。
	 */
	public static ChannelSyns findByIds(User _currUser, String _sIds) {
		ChannelSyns currChannelSyns = createNewInstance(_currUser);
		// A null or empty id string gives an empty collection without calling addElement.
		if ((_sIds == null) || (_sIds.length() <= 0))
			return currChannelSyns;

		// The whole comma-separated string, e.g. "3,7,9", goes to addElement as one argument.
		currChannelSyns.addElement(_sIds);

		return currChannelSyns;
	}

	/**
	 * 创建ChannelSyns对象
	 * 
	 * @param _currUser
	 *            当前用户
	 * @return 新建的ChannelSyns对象
	 */
	public static ChannelSyns createNewInstance(User _currUser) {
		return new ChannelSyns(_currUser);
	}

}
