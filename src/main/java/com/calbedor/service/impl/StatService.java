package com.calbedor.service.impl;

import com.calbedor.DreamFactory;
import com.calbedor.components.wcm.stat.StatFieldMaps;
import com.calbedor.components.wcm.stat.StatMgr;
import com.calbedor.infra.common.WCMException;

import org.apache.log4j.Logger;

/**
 * 统计服务（Bean id "IStatService"）：图表等取统计视图数据时使用，实际工作由统计管理者StatMgr完成
 */
public class StatService {
	private static Logger s_logger = Logger.getLogger(StatService.class);

	private StatMgr m_oStatMgr = null;

	/**
	 * The manager is looked up lazily and is not synchronized. Concurrent first calls may each
	 * fetch one, and the last assignment is kept.
	 */
	private StatMgr getStatMgr() {
		if (m_oStatMgr == null)
			m_oStatMgr = (StatMgr) DreamFactory.createObjectById("StatMgr");
		return m_oStatMgr;
	}

	/**
	 * 统计视图的字段映射列表，置顶字段在前，其余按位置排列
	 * @param _nStatViewId 统计视图ID
	 * @throws WCMException 统计视图不存在或读取失败时
	 */
	public StatFieldMaps getStatFieldsByView(int _nStatViewId) throws WCMException {
		if (s_logger.isDebugEnabled())
			s_logger.debug("Fields of stat view[" + _nStatViewId + "]");
		// Exceptions from StatMgr pass through unchanged.
		return getStatMgr().getStatFieldsByView(_nStatViewId);
	}
}
