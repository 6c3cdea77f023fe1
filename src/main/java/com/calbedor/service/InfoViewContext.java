package com.calbedor.service;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.common.WCMException;

/**
 * 表单的运行上下文：当前表单、所在栏目和当前用户，供表单初始化和枚举脚本生成使用
 */
public class InfoViewContext {
	private User m_oUser = null;

	private int m_nChannelId = 0;

	private int m_nInfoViewId = 0;

	private Channel m_oChannel = null;

	/**
	 * @param _oUser 当前用户（可为null）
	 * @param _nChannelId 表单所在栏目的ID
	 * @param _nInfoViewId 表单ID
	 */
	public InfoViewContext(User _oUser, int _nChannelId, int _nInfoViewId) {
		m_oUser = _oUser;
		m_nChannelId = _nChannelId;
		m_nInfoViewId = _nInfoViewId;
	}

	public User getUser() {
		return m_oUser;
	}

	public int getChannelId() {
		return m_nChannelId;
	}

	public int getInfoViewId() {
		return m_nInfoViewId;
	}

	/**
	 * 表单所在的栏目，第一次调用时按ID读取
	 * @throws WCMException 栏目不存在时
	 */
	public Channel getChannel() throws WCMException {
		// The channel is looked up only on the first call and then cached. A failed lookup throws
		// and leaves the cache empty, so a later call tries the lookup again.
		if (m_oChannel == null) {
			m_oChannel = Channel.findById(m_nChannelId);
			if (m_oChannel == null)
				throw new WCMException("Channel[" + m_nChannelId + "] not found for InfoView[" + m_nInfoViewId + "]");
		}
		return m_oChannel;
	}
}
