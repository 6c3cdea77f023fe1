package com.calbedor.components.metadata.publish;

import com.calbedor.infra.common.WCMException;

/**
 * 发布时分类下数据（已发布文档）数量的缓冲，在一次发布任务中共用，
 * 由DreamFactory以Id"IClassInfoCountCacheForPublish"创建
 */
public interface IClassInfoCountCacheForPublish
{
	/**
	 * 栏目中属于指定分类（含其下级分类）的数据数量
	 */
	public int getClassInfoDataCountOfChannel(int _nChannelId, int _nClassInfoId) throws WCMException;

	/**
	 * 站点中属于指定分类的数据数量
	 */
	public int getClassInfoDataCountOfSite(int _nSiteId, int _nClassInfoId) throws WCMException;

	/**
	 * 站点中属于指定分类的数据数量，按指定栏目统计
	 */
	public int getClassInfoDataCountOfSite(int _nSiteId, int _nClassInfoId, int _nChannelId) throws WCMException;
}
