package com.calbedor.components.metadata.service;

import org.apache.log4j.Logger;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.metadata.center.IMetaViewEmployerMgr;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.wcm.content.SynChildrenOfChannelExecutorBase;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * 批量设置栏目及其全部子孙栏目使用的元数据视图：对每个栏目，设置为指定的视图，或者
 * （bClear为true时）清除栏目使用的视图。当前用户须对每个栏目都有维护视图的权限（13）。
 */
public class SynChildrenExecutorForViewEmploy extends SynChildrenOfChannelExecutorBase
{
	private static final Logger s_logger = Logger.getLogger(SynChildrenExecutorForViewEmploy.class);

	/** 维护栏目使用视图的权限 */
	private static final int RIGHT_SET_VIEW = 13;

	private MetaView m_oView = null;

	private boolean m_bClear = false;

	private IMetaViewEmployerMgr m_oMetaViewEmployerMgr = null;

	/**
	 * @param _oChannel 起始栏目（本身也要处理）
	 * @param _oView 要设置的视图；_bClear为true时不用
	 * @param _bClear 是否清除栏目使用的视图
	 */
	public SynChildrenExecutorForViewEmploy(Channel _oChannel, MetaView _oView, boolean _bClear)
	{
		super(_oChannel, true);
		m_oView = _oView;
		m_bClear = _bClear;
		// One manager is looked up here and reused for every channel the executor visits.
		m_oMetaViewEmployerMgr = (IMetaViewEmployerMgr) DreamFactory.createObjectById("IMetaViewEmployerMgr");
	}

	protected boolean executeOnlySelf(User _oUser, BaseObj _oObj) throws WCMException
	{
		Channel oChannel = (Channel) _oObj;
		// The right is checked on each channel separately. The first channel without it raises
		// 1002 and ends the run, so channels handled before it keep their change.
		if (!AuthServer.hasRight(_oUser, oChannel, RIGHT_SET_VIEW))
			throw new WCMException(1002, I18NMessage.get(SynChildrenExecutorForViewEmploy.class,
					"SynChildrenExecutorForViewEmploy.label1", "对不起，您没有权限维护栏目使用的视图！") + "[" + oChannel + "]");

		// A null view is handled like a clear request, so the channel's view is removed rather
		// than left as it was.
		if (m_bClear || m_oView == null)
		{
			m_oMetaViewEmployerMgr.clearEmployer(_oUser, oChannel);
		} else
		{
			m_oMetaViewEmployerMgr.setEmployer(_oUser, oChannel, m_oView);
		}
		if (s_logger.isDebugEnabled())
			s_logger.debug("set view employ of channel " + oChannel.getId() + (m_bClear ? ": cleared" : ": " + m_oView.getId()));
		return true;
	}
}
