package com.calbedor.components.wcm.publish;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.cache.ICacheMgr;

/**
 * 栏目/站点的可发布文档状态（WCMPubStatusConfig）的缓存管理器。
 * 由DreamFactory以"IFolderPubStatusCacheMgr"创建。
 */
public interface IFolderPubStatusCacheMgr extends ICacheMgr
{
	/**
	 * 根据栏目类型和栏目Id，获取可发布的文档状态Id数组，未配置时返回null
	 */
	public int[] findStatusesCanDoPub(int _nFolderType, int _nFolderId) throws WCMException;

	/**
	 * 根据栏目类型和栏目Id，获取可增量发布的文档状态Id数组，未配置时返回null
	 */
	public int[] findStatusesCanDoIncreasePub(int _nFolderType, int _nFolderId) throws WCMException;
}
