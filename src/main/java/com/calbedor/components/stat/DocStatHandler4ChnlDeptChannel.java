/*
 * Totals document counts for one chosen channel, per department linked to that channel. visitStart
 * gathers the chosen channel and its descendants. visitStatItem keeps only rows whose last column
 * holds a channel id in that set. For each kept row, the column 1 count is added for every group
 * linked to the chosen channel and for each of their ancestor groups. Linked groups are cached per
 * channel key, so later rows reuse the first lookup.
 */
package com.calbedor.components.stat;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.domain.ChannelMgr;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.DebugTimer;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 *
 * 功能：按部门维度统计稿件信息的结果处理类
 */
public class DocStatHandler4ChnlDeptChannel extends BaseStatHandler
{
	/**
	 * Messages go out under DefaultStatHandler's logger name, not this class's.
	 */
	private static Logger logger = Logger.getLogger(DefaultStatHandler.class);
	private ChannelMgr m_oChannelMgr = null;
	private IChnlDeptMgr m_oChnlDeptMgr = null;
	/** 记录各个Channel和相关的部门组关系,key:栏目键值,value:Groups */
	private HashMap m_hRelGroupsOfChannel = null;
	/**
	 * Id of the channel whose subtree is counted. Every count is credited to this channel rather
	 * than to the row's own channel.
	 */
	private int m_ChannelId = 0;
	private Channels channels;
	
	public DocStatHandler4ChnlDeptChannel(int nChannelId)
	{
		m_ChannelId = nChannelId;
		m_hRelGroupsOfChannel = new HashMap();
		this.m_oChannelMgr = (ChannelMgr) DreamFactory
				.createObjectById("ChannelMgr");
		m_oChnlDeptMgr = (IChnlDeptMgr) DreamFactory
				.createObjectById("IChnlDeptMgr");
	}
	
	/**
	 *  
	 * 功能(用法)说明：记录指定栏目及其所有子栏目
	 * @see com.calbedor.components.stat.BaseStatHandler#visitStart(java.sql.ResultSet, int)
	 */
	@Override
	public void visitStart(ResultSet rs, int index) throws WCMException
	{
		super.visitStart(rs, index);
		Channel oChannel = Channel.findById(m_ChannelId);
		channels = (Channels) m_oChannelMgr.getChildren(oChannel, -1, false, new WCMFilter());
		// The chosen channel is added to the set so that rows for the channel itself pass the
		// filter as well.
		channels.addElement(oChannel);
	}

	@Override
	public void visitStatItem(ResultSet rs, int nIndex) throws WCMException
	{
		try
		{
			int columnCount = rs.getMetaData().getColumnCount();
			// The last result column is read as the row's channel id.
			int channelId = rs.getInt(columnCount);
			if(channels.indexOf(channelId) < 0){
				return;
			}
			// 取相关数据
			int statCount = rs.getInt(1);

			// The lookup uses m_ChannelId, not the row's channel. Counts from all descendants
			// therefore merge into the chosen channel's keys.
			Channel oCrChannel = Channel.findById(m_ChannelId);
			Groups relGroups;

			// This timing span covers only the group lookup, which is logged at debug level.
			DebugTimer timer = new DebugTimer();
			timer.start();
			relGroups = makeCurrRelGroups(oCrChannel);
			timer.stop();
			logger.debug("makeCurrRelGroups of Channel-" + m_ChannelId
					+ " use[" + timer.getTime() + "]ms");
			timer.start();
			String strChannelKey;
			Group oCrGroup;
			int nGpAmount = relGroups.size();
			for (int i = 0; i < nGpAmount; i++)
			{
				oCrGroup = (Group) relGroups.getAt(i);
				if (oCrGroup == null)
					continue;
				String strValue = oCrGroup.getId() + "";
				strChannelKey = makePrivateKey(strValue, m_ChannelId + "", rs);
				// 子栏目的统计数据逐项合计到指定栏目上
				setValue(nIndex, strChannelKey, statCount
						+ getValue(nIndex, strChannelKey));
				addMajorObject(strValue);

			}
		} catch (SQLException e)
		{
			logger.debug("构造结果集时出现异常", e);
			throw new WCMException("构造结果集时出现异常", e);
		}
	}

	/**
	 * 产生私有键值，首项为部门ID，第二项为栏目ID，其余取自结果集。
	 * 
	 * @return <BLOCKQUOTE>string</BLOCKQUOTE>
	 * @throws SQLException
	 */
	private String makePrivateKey(String value,String nChannelId, ResultSet rs)
			throws SQLException
	{
		int nCols = rs.getMetaData().getColumnCount();
		// The key has nCols-1 slots: [groupId, channelId, col3 … col(nCols-1)]. Column 2 and the
		// last column are left out. Example: with 5 columns the key is [g, c, col3, col4].
		String[] values = new String[nCols - 1];
		values[0] = value;
		values[1] = nChannelId;
		for (int i = 3; i < nCols; i++)
			values[i - 1] = rs.getString(i);
		return makeKey(values);
	}

	/**
	 * 获取与栏目关联的部门及其所有上级部门。
	 * 
	 */
	private Groups makeCurrRelGroups(Channel oChannel) throws WCMException
	{
		// Groups are loaded as the login user taken from the request context.
		User currUser = ContextHelper.getLoginUser();
		Groups oReturnGroups = null;
		Groups oGroupsOfUser = null;
		String strDepIds = "";
		Object strChannelKey = "";
		// A cached entry for this channel key is returned as is, skipping the manager call and the
		// ancestor expansion.
		oReturnGroups = (Groups) m_hRelGroupsOfChannel.get(oChannel.getKey());
		// 如果oReturnGroups不为空，则直接返回该值
		if (oReturnGroups != null)
		{
			return oReturnGroups;
		}
		oReturnGroups = new Groups(null);
		// 获取和栏目关联的所有部门
		strDepIds = m_oChnlDeptMgr.getDepIdsByChannel(oChannel).toString();
		// A string of two characters or fewer becomes empty. Longer strings lose their first and
		// last character, and the rest is trimmed and handed to Groups.findByIds.
		if (strDepIds.length() <= 2)
		{
			strDepIds = "";
		} else
		{
			strDepIds = strDepIds.substring(1, strDepIds.length() - 1);
		}
		oGroupsOfUser = Groups.findByIds(currUser, strDepIds.trim());
		// ---------------补充各部门的所有上级部门---------------------------
		int nGpAmount = oGroupsOfUser.size();
		// The loop bound is read before ancestors are appended to the same list, so the appended
		// entries are not expanded again.
		for (int i = 0; i < nGpAmount; i++)
		{
			Group oCrGroup = (Group) oGroupsOfUser.getAt(i);
			if (oCrGroup == null)
				continue;
			while (oCrGroup != null)
			{
				oGroupsOfUser.addElement(oCrGroup);
				oCrGroup = oCrGroup.getParent();
			}
		}
		// ---------------以Channel为key值，组装HashMap，其中value为Groups列表----------------
		strChannelKey = oChannel.getKey();
		// The expanded list is stored under the channel key so that later rows for this channel
		// reuse it.
		m_hRelGroupsOfChannel.put(strChannelKey, oGroupsOfUser);
		return oGroupsOfUser;
	}
}
