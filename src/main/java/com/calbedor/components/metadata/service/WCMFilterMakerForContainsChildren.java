package com.calbedor.components.metadata.service;

import java.util.List;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.metadata.center.IMetaViewEmployerMgr;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.infra.common.WCMException;

/**
 * "包含子栏目"的查询范围：当前栏目及其所有层次的子栏目中，与当前栏目使用同一元数据视图的栏目
 */
public class WCMFilterMakerForContainsChildren
{
	private Channel m_oChannel = null;

	private Channels m_oCurrChannels = null;

	public WCMFilterMakerForContainsChildren(Channel _oChannel)
	{
		this.m_oChannel = _oChannel;
	}

	/**
	 * 计算查询范围内的栏目
	 */
	public void execute(User _currUser) throws WCMException
	{
		// A fresh collection is built on every call. With no channel it stays empty but is not
		// null.
		m_oCurrChannels = Channels.createNewInstance(_currUser);
		if (m_oChannel == null)
			return;
		IMetaViewEmployerMgr oEmployerMgr = (IMetaViewEmployerMgr) DreamFactory.createObjectById("IMetaViewEmployerMgr");
		MetaView oView = oEmployerMgr.getViewOfEmployer(m_oChannel);
		// The start channel is always included, even without a view. When it has no view, no
		// children are added.
		m_oCurrChannels.addElement(m_oChannel);
		List arChildren = m_oChannel.getAllChildren(_currUser);
		if (arChildren == null || oView == null)
			return;
		for (int i = 0, nSize = arChildren.size(); i < nSize; i++)
		{
			Channel oChild = (Channel) arChildren.get(i);
			if (oChild == null)
				continue;
			MetaView oChildView = oEmployerMgr.getViewOfEmployer(oChild);
			// Children are matched by view id, so a child that uses no view is left out.
			if (oChildView != null && oChildView.getId() == oView.getId())
				m_oCurrChannels.addElement(oChild);
		}
	}

	/**
	 * 查询范围内的栏目，execute之前为null
	 */
	public Channels getCurrChannels()
	{
		return m_oCurrChannels;
	}
}
