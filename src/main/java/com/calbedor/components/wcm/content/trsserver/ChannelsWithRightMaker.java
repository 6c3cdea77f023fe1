package com.calbedor.components.wcm.content.trsserver;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;

/**
 * 找出用户拥有指定权限（如检索权限30）的栏目，结果为逗号分隔的栏目ID；一个都没有时返回null。
 */
public class ChannelsWithRightMaker
{
	private static final Logger s_logger = Logger.getLogger(ChannelsWithRightMaker.class);

	private User m_oUser = null;

	private int m_nRightIndex = 0;

	public ChannelsWithRightMaker(User _oUser, int _nRightIndex)
	{
		m_oUser = _oUser;
		m_nRightIndex = _nRightIndex;
	}

	/**
	 * 全部（未删除的）栏目中用户拥有该权限的栏目
	 */
	public String getChannelIdsWithRight() throws WCMException
	{
		// Status>=0 leaves out deleted channels, and ordering by ChannelId keeps the output order
		// stable.
		WCMFilter filter = new WCMFilter("", "Status>=0", "ChannelId");
		Channels oChannels = Channels.openWCMObjs(m_oUser, filter);
		// Keeps first-seen order and drops duplicates. For example, a listed channel that is also
		// a child of another listed channel appears once.
		Set oIds = new LinkedHashSet();
		for (int i = 0, nSize = oChannels.size(); i < nSize; i++)
		{
			addIfHasRight((BaseChannel) oChannels.getAt(i), oIds);
		}
		return toIds(oIds);
	}

	/**
	 * 指定的栏目及其全部下级栏目中用户拥有该权限的栏目
	 * 
	 * @param _sChannelIds
	 *            逗号分隔的栏目ID
	 */
	public String getChannelIdsWithRight(String _sChannelIds) throws WCMException
	{
		Set oIds = new LinkedHashSet();
		int[] arIds = CMyString.splitToInt(_sChannelIds, ",");
		for (int i = 0; arIds != null && i < arIds.length; i++)
		{
			Channel oChannel = Channel.findById(arIds[i]);
			// Ids that match no channel are skipped.
			if (oChannel == null)
				continue;
			addIfHasRight(oChannel, oIds);
			List lChildren = oChannel.getAllChildren(m_oUser);
			for (int j = 0; lChildren != null && j < lChildren.size(); j++)
			{
				addIfHasRight((BaseChannel) lChildren.get(j), oIds);
			}
		}
		return toIds(oIds);
	}

	private void addIfHasRight(BaseChannel _oChannel, Set _oIds) throws WCMException
	{
		// Deleted channels are never included, even when they sit under a listed channel.
		if (_oChannel == null || _oChannel.isDeleted())
			return;
		if (AuthServer.hasRight(m_oUser, _oChannel, m_nRightIndex))
			_oIds.add(String.valueOf(_oChannel.getId()));
	}

	private String toIds(Set _oIds)
	{
		// An empty result gives null, not an empty string.
		if (_oIds.isEmpty())
		{
			if (s_logger.isDebugEnabled())
				s_logger.debug("no channel with right[" + m_nRightIndex + "] for " + m_oUser);
			return null;
		}
		return CMyString.join(new java.util.ArrayList(_oIds), ",");
	}
}
