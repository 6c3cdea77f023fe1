package com.calbedor.components.wcm.content.persistent;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.cache.ICacheMgr;

/**
 * 按站点和栏目名查找栏目（缓存）
 */
public interface IChannelNameMgr extends ICacheMgr {
	/**
	 * Finds the channel named _sChnlName within site _nSiteId.
	 */
	public Channel findByName(int _nSiteId, String _sChnlName) throws WCMException;
}
