package com.calbedor.components.wcm.content.domain;

import com.calbedor.infra.util.CMyDateTime;

/**
 * 栏目、站点文档列表的起始时间（只列出此时间之后创建的文档）。
 * 实现类由DreamFactory以"IDocumentsTimeRangeMgr"创建。
 */
public interface IDocumentsTimeRangeMgr {
	/**
	 * 栏目文档列表的起始时间
	 * 
	 * @param _nChannelId 栏目Id
	 * @return 起始时间，不限制时为null
	 */
	public CMyDateTime getStartDateTime(int _nChannelId);

	/**
	 * 对象（栏目101或站点103）文档列表的起始时间
	 * 
	 * @param _nObjId 对象Id
	 * @param _nObjType 对象类型
	 * @return 起始时间，不限制时为null
	 */
	public CMyDateTime getStartDateTime(int _nObjId, int _nObjType);
}
