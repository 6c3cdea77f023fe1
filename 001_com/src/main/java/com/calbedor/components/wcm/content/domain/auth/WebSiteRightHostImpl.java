/*
 * Presents a web site as the root of a rights tree: it has no parent, its children are its
 * channels wrapped as ChannelRightHostImpl, and it offers five right categories, each id paired by
 * index with a localized name. Before rights are set, validateCanDoSetRight checks that the
 * current site, inherited from the base class, is set and not deleted, and that the user holds
 * right 7 on it.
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

public class WebSiteRightHostImpl extends WebSiteSubstanceImplBase implements IRightHost
{

	/**
	 * Index-aligned with RIGHT_TYPE_NAMES, so both arrays must keep the same length and order.
	 */
	private static final String[] RIGHT_TYPE_IDS = { "site", "channel",
			"document", "template", "flow" };

	/**
	 * The labels are resolved once, when the class is initialized, and stay as resolved then.
	 */
	private static final String[] RIGHT_TYPE_NAMES = {
			I18NMessage.get(WebSiteRightHostImpl.class, "WebSiteRightHostImpl.label1", "站点类"),
			I18NMessage.get(WebSiteRightHostImpl.class, "WebSiteRightHostImpl.label2", "栏目类"),
			I18NMessage.get(WebSiteRightHostImpl.class, "WebSiteRightHostImpl.label3", "文档类"),
			I18NMessage.get(WebSiteRightHostImpl.class, "WebSiteRightHostImpl.label4", "模板类"),
			I18NMessage.get(WebSiteRightHostImpl.class, "WebSiteRightHostImpl.label5", "工作流类")};

	public WebSiteRightHostImpl()
	{
	}

	public WebSiteRightHostImpl(int _nId) throws WCMException
	{
		super(_nId);
	}

	public WebSiteRightHostImpl(CMSObj _cmsObj)
	{
		super(_cmsObj);
	}

	public void validateCanDoSetRight(User _user) throws WCMException
	{
		// The checks run in order (no site, deleted site, then missing right), and the first one
		// that fails throws WCMException.
		if (m_oCurrWebSite == null)
			throw new WCMException(I18NMessage.get(WebSiteRightHostImpl.class, "WebSiteRightHostImpl.label6", "没有指定站点！"));
		if (m_oCurrWebSite.isDeleted())
		{
			throw new WCMException(I18NMessage.get(WebSiteRightHostImpl.class, "WebSiteRightHostImpl.label7", "指定站点[") + m_oCurrWebSite.getName()
					+ "][ID=" + m_oCurrWebSite.getId() + I18NMessage.get(WebSiteRightHostImpl.class, "WebSiteRightHostImpl.label8", "]已经被删除！"));
		}
		// 7: right to set rights
		if (!(AuthServer.hasRight(_user, m_oCurrWebSite, 7)))
		{
			throw new WCMException(CMyString.format(I18NMessage.get(ChannelRightHostImpl.class, "WebSiteRightHostImpl.label9", "用户[{0}]对于指定的站点[{1}][ID={2}]不能设置权限！"),
					new String[] { _user.getName(), m_oCurrWebSite.getName(),
							String.valueOf(m_oCurrWebSite.getId()) }));
		}
	}

	public IRightHost[] getChildren() throws WCMException
	{
		// A null or empty list yields null rather than an empty array, so callers must check for
		// null.
		List lChannels = m_oCurrWebSite.getChildren(null);
		if ((lChannels == null) || (lChannels.isEmpty()))
			return null;

		IRightHost[] pRightHost = new IRightHost[lChannels.size()];
		Channel channel = null;
		int nSize = lChannels.size();
		for (int i = 0; i < nSize; i++)
		{
			channel = (Channel) lChannels.get(i);
			// A null entry keeps a null slot, so array index i still matches list index i.
			if (channel == null)
			{
				pRightHost[i] = null;
				continue;
			}
			pRightHost[i] = new ChannelRightHostImpl(channel);
		}

		return pRightHost;
	}

	public String[] getRightTypeIds()
	{
		return RIGHT_TYPE_IDS;
	}

	public String[] getRightTypeNames()
	{
		return RIGHT_TYPE_NAMES;
	}

	public IRightHost getParent()
	{
		// A site is the top of the rights tree.
		return null;
	}

}
