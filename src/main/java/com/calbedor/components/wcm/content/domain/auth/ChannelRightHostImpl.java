/*
 * Presents a channel as a node in the rights tree. Its parent comes from the channel's host
 * through RightHostFactory, and its children are its direct child channels, each wrapped in this
 * same class. Before rights are changed, validateCanDoSetRight requires a loaded channel that is
 * not deleted, on which the user holds right 55 on the channel itself. It exposes channel,
 * document and template right types.
 */
package com.calbedor.components.wcm.content.domain.auth;

import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.domain.IRightHost;
import com.calbedor.cms.auth.domain.RightHostFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChannelSubstanceImplBase;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

import java.util.List;

public class ChannelRightHostImpl extends ChannelSubstanceImplBase implements
		IRightHost {
	public ChannelRightHostImpl() {
	}

	public ChannelRightHostImpl(int Id) throws WCMException {
		super(Id);
	}

	public ChannelRightHostImpl(CMSObj oWrappedTables) {
		super(oWrappedTables);
	}

	/**
	 * Each failure throws a WCMException. A normal return means the user may set rights on this
	 * channel.
	 */
	public void validateCanDoSetRight(User user) throws WCMException {
		// 1.不能设置已经被删除的Channel的权限
		if (m_oCurrChannel == null)
			throw new WCMException(I18NMessage.get(ChannelRightHostImpl.class, "ChannelRightHostImpl.label4",
					"\u6ca1\u6709\u6307\u5b9a\u9891\u9053\uff01"));
		if (m_oCurrChannel.isDeleted())
			throw new WCMException(I18NMessage.get(ChannelRightHostImpl.class, "ChannelRightHostImpl.label5",
					"\u6307\u5b9a\u9891\u9053[")
					+ m_oCurrChannel.getName()
					+ "][ID=" + m_oCurrChannel.getId() + I18NMessage.get(ChannelRightHostImpl.class,
							"ChannelRightHostImpl.label6", "]\u5df2\u7ecf\u88ab\u5220\u9664\uff01"));

		// 2.操作用户必须对于被操作对象有设置权限的权限
		if (!AuthServer.hasRightOnSelf(user, m_oCurrChannel,
				55))
			throw new WCMException(CMyString.format(I18NMessage.get(ChannelRightHostImpl.class,
					"ChannelRightHostImpl.label7",
					"\u7528\u6237[{0}]\u5bf9\u4e8e\u6307\u5b9a\u7684\u9891\u9053[{1}][ID={2}]\u4e0d\u80fd\u8bbe\u7f6e\u6743\u9650\uff01"),
					new String[] { user.getName(), m_oCurrChannel.getName(),
							String.valueOf(m_oCurrChannel.getId()) }));
	}

	/* (非 Javadoc)
	 * @see com.calbedor.cms.auth.domain.IRightHost#getChildren()
	 */
	@SuppressWarnings("unchecked")
	public IRightHost[] getChildren() throws WCMException {
		// 只取本身直接的子,不取跨层的子
		List list = m_oCurrChannel.getChildren(null);
		
		// No children yields null rather than an empty array.
		if (list == null || list.isEmpty())
			return null;

		// Slots keep the child list's positions. A null child leaves a null slot instead of
		// shifting later entries.
		IRightHost[] hosts = new IRightHost[list.size()];
		for (int i = 0, l = list.size(); i < l; i++) {
			Channel channel = (Channel) list.get(i);
			if (channel == null)
				hosts[i] = null;
			else
				hosts[i] = new ChannelRightHostImpl(channel);
		}
		return hosts;
	}

	
	/**
	 * Ids and display names are parallel arrays matched by position, so both must change together.
	 */
	private static final String[] RIGHT_TYPE_IDS = new String[] { "channel", "document", "template" };
	private static final String[] RIGHT_TYPE_NAMES = {
					I18NMessage.get(ChannelRightHostImpl.class, "ChannelRightHostImpl.label1", "\u680f\u76ee\u7c7b"),
					I18NMessage.get(ChannelRightHostImpl.class, "ChannelRightHostImpl.label2", "\u6587\u6863\u7c7b"),
					I18NMessage.get(ChannelRightHostImpl.class, "ChannelRightHostImpl.label3", "\u6a21\u677f\u7c7b") };
	
	public String[] getRightTypeIds() {
		return RIGHT_TYPE_IDS;
	}

	public String[] getRightTypeNames() {
		return RIGHT_TYPE_NAMES;
	}

	/**
	 * The parent may be a site or another channel, depending on what getHost returns.
	 */
	public IRightHost getParent() throws WCMException {
		return RightHostFactory.makeRightHostFrom(m_oCurrChannel.getHost());	
	}

}
