/*
 * Presents a site as the root of the rights tree. It has no parent, and its children are its
 * direct child channels wrapped as ChannelRightHostImpl. Before rights are set,
 * validateCanDoSetRight requires a loaded site that is not deleted, on which the user holds right
 * 7 through AuthServer.hasRight. It exposes five right types, including flow, which channel and
 * document hosts do not list.
 */
package com.calbedor.components.wcm.content.domain.auth;

import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.domain.IRightHost;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSiteSubstanceImplBase;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

import java.util.List;

public class WebSiteRightHostImpl extends WebSiteSubstanceImplBase implements
		IRightHost {
	public WebSiteRightHostImpl() {
	}

	public WebSiteRightHostImpl(int Id) throws WCMException {
		super(Id);
	}

	public WebSiteRightHostImpl(CMSObj oWrappedTables) {
		super(oWrappedTables);
	}

	/**
	 * Throws for a missing site, a deleted site, or a user without right 7 on it. The order
	 * matters, because the later checks read the site's fields.
	 */
	public void validateCanDoSetRight(User user) throws WCMException {
		// 1.不能设置已经被删除的Site的权限
		if (m_oCurrWebSite == null)
			throw new WCMException(I18NMessage.get(WebSiteRightHostImpl.class, "WebSiteRightHostImpl.label6",
					"\u6ca1\u6709\u6307\u5b9a\u7ad9\u70b9\uff01"));
		if (m_oCurrWebSite.isDeleted())
			throw new WCMException(I18NMessage.get(WebSiteRightHostImpl.class, "WebSiteRightHostImpl.label7",
					"\u6307\u5b9a\u7ad9\u70b9[")
					+ m_oCurrWebSite.getName()
					+ "][ID=" + m_oCurrWebSite.getId() + I18NMessage.get(WebSiteRightHostImpl.class,
							"WebSiteRightHostImpl.label8", "]\u5df2\u7ecf\u88ab\u5220\u9664\uff01"));

		// 2.操作用户必须对于被操作对象有设置权限的权限
		if (!AuthServer.hasRight(user, m_oCurrWebSite,
				7))
			throw new WCMException(CMyString.format(I18NMessage.get(ChannelRightHostImpl.class,
					"WebSiteRightHostImpl.label9",
					"\u7528\u6237[{0}]\u5bf9\u4e8e\u6307\u5b9a\u7684\u7ad9\u70b9[{1}][ID={2}]\u4e0d\u80fd\u8bbe\u7f6e\u6743\u9650\uff01"),
					new String[] { user.getName(), m_oCurrWebSite.getName(),
							String.valueOf(m_oCurrWebSite.getId()) }));
	}

	/* (非 Javadoc)
	 * @see com.calbedor.cms.auth.domain.IRightHost#getChildren()
	 */
	@SuppressWarnings("unchecked")
	public IRightHost[] getChildren() throws WCMException {
		// 只取本身直接的子,不取跨层的子
		List list = m_oCurrWebSite.getChildren(null);
		
		// A site without child channels yields null, not an empty array.
		if (list == null || list.isEmpty())
			return null;

		// Each child is cast to Channel. Null entries stay null at their original position.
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
	 * Ids and display names are parallel arrays in the same order.
	 */
	private static final String[] RIGHT_TYPE_IDS = new String[] { "site", "channel", 
		"document", "template","flow" };
	private static final String[] RIGHT_TYPE_NAMES = {
					I18NMessage.get(WebSiteRightHostImpl.class, "WebSiteRightHostImpl.label1", "\u7ad9\u70b9\u7c7b"),
					I18NMessage.get(WebSiteRightHostImpl.class, "WebSiteRightHostImpl.label2", "\u680f\u76ee\u7c7b"),
					I18NMessage.get(WebSiteRightHostImpl.class, "WebSiteRightHostImpl.label3", "\u6587\u6863\u7c7b"),
					I18NMessage.get(WebSiteRightHostImpl.class, "WebSiteRightHostImpl.label4", "\u6a21\u677f\u7c7b"),
					I18NMessage.get(WebSiteRightHostImpl.class, "WebSiteRightHostImpl.label5",
							"\u5de5\u4f5c\u6d41\u7c7b")};
	
	public String[] getRightTypeIds() {
		return RIGHT_TYPE_IDS;
	}

	public String[] getRightTypeNames() {
		return RIGHT_TYPE_NAMES;
	}

	/**
	 * A site is the top of the rights tree, so the walk upward stops here.
	 */
	public IRightHost getParent() {
		return null;	
	}

}
