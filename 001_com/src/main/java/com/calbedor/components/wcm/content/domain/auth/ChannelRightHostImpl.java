/*
 * Adapts a channel to the IRightHost contract, so the permission framework can check whether a
 * user may set rights on it, walk down to its child channels and up to its host, and list the
 * right categories it carries. The channel is the inherited m_oCurrChannel. validateCanDoSetRight
 * rejects a missing or deleted channel before it asks AuthServer about right 55 on the channel
 * itself. getChildren wraps each child channel in a new host of this same class.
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

public class ChannelRightHostImpl extends ChannelSubstanceImplBase implements IRightHost {

	public ChannelRightHostImpl() {}
	
	public ChannelRightHostImpl(int _nId) throws WCMException {
		super(_nId);
	}
	
	public ChannelRightHostImpl(CMSObj _cmsObj) {
		super(_cmsObj);
	}
	
	/**
	 * Checks run in a fixed order: missing channel, then deleted channel, then the user's right.
	 * The right lookup therefore never sees a missing or deleted channel. Each failure throws
	 * WCMException with a localized message, and a normal return means the user may set rights.
	 */
	public void validateCanDoSetRight(User _user) throws WCMException {
		if(m_oCurrChannel == null) {
			throw new WCMException(I18NMessage.get(ChannelRightHostImpl.class,"ChannelRightHostImpl.label4", "没有指定频道！"));
		}
		
		if(m_oCurrChannel.isDeleted()) {
			throw new WCMException(I18NMessage.get(ChannelRightHostImpl.class,"ChannelRightHostImpl.label5", "指定频道[") + m_oCurrChannel.getName() + "][ID=" + m_oCurrChannel.getId() + I18NMessage.get(ChannelRightHostImpl.class,"ChannelRightHostImpl.label6", "]已经被删除！"));
		}
		
		int nRightIndex = 55;
		if(!AuthServer.hasRightOnSelf(_user, m_oCurrChannel, nRightIndex)) {
			throw new WCMException(CMyString.format(I18NMessage.get(ChannelRightHostImpl.class,"ChannelRightHostImpl.label7", "用户[{0}]对于指定的频道[{1}][ID={2}]不能设置权限！"), new String[] {_user.getName(), m_oCurrChannel.getName(), String.valueOf(m_oCurrChannel.getId())}));
		}
	}

	/**
	 * Returns null rather than an empty array when there are no children. A null entry in the
	 * child list stays a null slot, so array positions match the list.
	 */
	public IRightHost[] getChildren() throws WCMException {
		List lChannels = m_oCurrChannel.getChildren(null);
		if(lChannels == null || lChannels.isEmpty()) return null;
		IRightHost[] pRightHost = new IRightHost[lChannels.size()];
		int nSize = lChannels.size();
		Channel channel = null;
		for(int i=0; i<nSize; i++) {
			channel = (Channel)lChannels.get(i);
			pRightHost[i] = (channel == null) ? null : new ChannelRightHostImpl(channel);
		}
		return pRightHost;
	}

	/**
	 * RIGHT_TYPE_IDS and RIGHT_TYPE_NAMES pair up by index, so an entry added to one belongs at
	 * the same position in the other. The names are resolved once, when the class loads.
	 */
	private final static String[] RIGHT_TYPE_IDS = {"channel", "document", "template"};
	private final static String[] RIGHT_TYPE_NAMES = {I18NMessage.get(ChannelRightHostImpl.class,"ChannelRightHostImpl.label1", "栏目类"), I18NMessage.get(ChannelRightHostImpl.class,"ChannelRightHostImpl.label2", "文档类"), I18NMessage.get(ChannelRightHostImpl.class,"ChannelRightHostImpl.label3", "模板类")};

	/**
	 * Hands out the shared static array itself, so a caller that writes into it changes it for
	 * every instance.
	 */
	public String[] getRightTypeIds() {
		return RIGHT_TYPE_IDS;
	}

	public String[] getRightTypeNames() {
		return RIGHT_TYPE_NAMES;
	}

	/**
	 * The parent host is built by RightHostFactory from the channel's host object.
	 */
	public IRightHost getParent() throws WCMException {
		return RightHostFactory.makeRightHostFrom(m_oCurrChannel.getHost());
	}

}
