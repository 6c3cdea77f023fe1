/*
 * Collection of region records bound to the XWCMREGIONINFO table, its id column and the RegionInfo
 * element class. The finders build a filter on channel or website id, sorted by REGIONINFOID
 * descending so the newest region comes first, merge in any extra caller filter, and open the
 * result with a null user.
 */
package com.calbedor.components.wcm.publish.region;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class RegionInfos extends CMSBaseObjs {

	public RegionInfos(User user) {
		super(user);
	}
	public RegionInfos(User user, int pageSize, int pageIndex) {
		super(user,pageSize, pageIndex);
	}
	protected String getDbTableName() {
		return RegionInfo.DB_TABLE_NAME;
	}
	public String getIdFieldName() {
		return RegionInfo.DB_ID_NAME;
	}
	public Class getElementClass() {
		return RegionInfo.class;
	}
	/**
	 * A null or empty id string gives an empty collection without calling addElement.
	 */
	public static final RegionInfos findByIds(User user, String ids) {
		RegionInfos objs = createNewInstance(user);
		if (ids != null && ids.length() > 0)
			objs.addElement(ids);
		return objs;
	}
	/**
	 * The user may be null; the finders in this class pass null.
	 */
	public static final RegionInfos openWCMObjs(User user, WCMFilter filter)
			throws WCMException {
		RegionInfos objs = createNewInstance(user);
		objs.open(filter);
		return objs;
	}
	public static RegionInfos createNewInstance(User user) {
		return new RegionInfos(user);
	}
	
	/**
	 * A copy made here keeps the same current user.
	 */
	public BaseObjs newInstance() throws Exception {
		return new RegionInfos(this.currUser);
	}

	/**
	 * 根据频道id查找信任区基本信息
	 * @param channelId 频道id
	 * @return
	 * @throws WCMException
	 */
	public static final RegionInfos findByChannelId(int channelId)
			throws WCMException {
		// Passing null as the extra filter asks for every region of the channel.
		return findByChannelId(channelId, null);
	}
	
	/**
	 * 根据频道id查找信任区基本信息
	 * @param channelId 频道id
	 * @param filter 过滤条件
	 * @return RegionInfos
	 * @throws WCMException
	 */
	public static final RegionInfos findByChannelId(int channelId, WCMFilter filter)
			throws WCMException {
		// Sorted descending, unlike RegionInfo.findByChannelId, which sorts ascending, so index 0
		// means different records in the two.
		WCMFilter wcmFilter = new WCMFilter("", "ChannelId=?",RegionInfo.DB_ID_NAME + " desc");
		wcmFilter.addSearchValues(channelId);
		// The caller's optional filter is merged after channelId has been bound.
		wcmFilter.mergeWith(filter);
		return openWCMObjs(null,wcmFilter);
	}
	
	/**
	 * 根据网站id查找信任区基本信息
	 * @param siteId 网站id
	 * @param filter 过滤条件
	 * @return
	 * @throws WCMException
	 */
	public static final RegionInfos findBySiteId(int siteId, WCMFilter filter)
			throws WCMException {
		// Same pattern as the channel finder, but matching on WebSiteId.
		WCMFilter wcmFilter = new WCMFilter("", "WebSiteId=?",RegionInfo.DB_ID_NAME + " desc");
		wcmFilter.addSearchValues(siteId);
		wcmFilter.mergeWith(filter);
		return openWCMObjs(null,wcmFilter);
	}
}
