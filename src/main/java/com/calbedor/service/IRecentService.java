package com.calbedor.service;

import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.ChnlDocs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 当前登录用户最近操作的文档和栏目。由ServiceHelper.createRecentService()创建（实现类RecentService）
 */
public interface IRecentService {
	/**
	 * 当前用户最近更新的文档（栏目-文档关系），按操作时间倒序
	 * @param _filter 查询条件，最大记录数限制返回的条数
	 */
	public ChnlDocs getChnlDocs(WCMFilter _filter) throws WCMException;

	/**
	 * 当前用户最近更新过文档的栏目，按最近一次操作的时间倒序
	 * @param _filter 查询条件，最大记录数限制返回的栏目数
	 */
	public Channels getChannels(WCMFilter _filter) throws WCMException;
}
