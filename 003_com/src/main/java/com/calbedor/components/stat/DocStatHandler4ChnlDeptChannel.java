/*
 * Counts statistics rows that fall in one channel's subtree and credits them to those groups of
 * the login user that may work on that channel. visitStart loads the channel's descendants through
 * ChannelMgr and adds the channel itself; it must run before visitStatItem, which reads that list.
 * Each row's last column is the id checked against the list. Its count in column 1 goes to every
 * kept group, under a key of group id, the fixed channel id and the middle columns.
 */
package com.calbedor.components.stat;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.components.wcm.content.domain.ChannelMgr;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.DebugTimer;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class DocStatHandler4ChnlDeptChannel extends BaseStatHandler {
	private static Logger logger = Logger
			.getLogger(DefaultStatHandler.class);

	private ChannelMgr m_oChannelMgr = null;
	private IChnlDeptMgr m_oChnlDeptMgr = null;
	private HashMap m_hRelGroupsOfChannel = null;
	private int m_ChannelId = 0;
	private Channels channels;

	public DocStatHandler4ChnlDeptChannel(int channelId) {
		m_ChannelId = channelId;
		m_hRelGroupsOfChannel = new HashMap();
		m_oChannelMgr = (ChannelMgr) DreamFactory
				.createObjectById("ChannelMgr");
		m_oChnlDeptMgr = (IChnlDeptMgr) DreamFactory
				.createObjectById("IChnlDeptMgr");
	}

	public void visitStart(ResultSet rs, int index) throws WCMException {
		super.visitStart(rs, index);
		Channel channel = Channel.findById(m_ChannelId);
		// Children are fetched with an empty WCMFilter, and the root channel is appended so that
		// rows on the root itself also count.
		channels = (Channels) m_oChannelMgr.getChildren(channel, -1, false, new WCMFilter());
		channels.addElement(channel);
	}

	public void visitStatItem(ResultSet rs, int i) throws WCMException {
		try {
			ResultSetMetaData metaData = rs.getMetaData();
			int columnCount = metaData.getColumnCount();
			// The last column holds the row's channel id; rows for which channels.indexOf gives a
			// negative index are dropped.
			int crInfoId = rs.getInt(columnCount);
			if(channels.indexOf(crInfoId)<0){
				return;
			}
			int nTotal = rs.getInt(1);
			// Each accepted row is credited to m_ChannelId, not to its own channel, so counts from
			// the whole subtree add up on the root.
			Channel channel = Channel.findById(m_ChannelId);
			DebugTimer timer = new DebugTimer();
			timer.start();
			Groups groups = makeCurrRelGroups(channel);
			timer.stop();
			logger.debug("makeCurrRelGroups of Channel-" + m_ChannelId
					+ " use[" + timer.getTime() + "]ms");

			timer.start();
			int size = groups.size();
			for (int j = 0; j < size; j++) {
				Group oGroup = (Group) groups.getAt(j);
				if (oGroup == null)
					continue;

				String sGroupID = oGroup.getId() + "";
				String sDataKey = makePrivateKey(sGroupID, m_ChannelId + "", rs);

				setValue(i, sDataKey, nTotal + getValue(i, sDataKey));
				addMajorObject(sGroupID);
			}
		} catch (SQLException e) {
			logger.debug("构造结果集时出现异常", e);
			throw new WCMException("构造结果集时出现异常", e);
		}

	}

	private String makePrivateKey(String sGroupID, String sChannelID,
			ResultSet rs) throws SQLException {
		int colCount = rs.getMetaData().getColumnCount();
		// Example: a 5-column row gives four key parts: group id, channel id, and columns 3 and 4.
		// Column 2 and the filtered column 5 are left out.
		String[] dims = new String[colCount-1];

		dims[0] = sGroupID;
		dims[1] = sChannelID;
		for (int i = 3; i < colCount; i++) {
			dims[i-1] = rs.getString(i);
		}
		return makeKey(dims);
	}

	private Groups makeCurrRelGroups(Channel oChannel) throws WCMException {
		User login = ContextHelper.getLoginUser();
		Groups groups = (Groups) m_hRelGroupsOfChannel.get(oChannel);
		if (groups != null)
			return groups;

		Groups userGroups = login.getGroups();
		groups = new Groups(login);

		for (int i = 0; i < userGroups.size(); i++) {
			Group group = (Group) userGroups.getAt(i);
			Users users = group.getUsers(login);
			User user = null;
			for (int j = 0; j < users.size(); j++) {
				if (group.isAdministrator((User) users.getAt(j))
						|| ((User) users.getAt(j)).isAdministrator()) {
					continue;
				}
				user = (User) users.getAt(j);
				break;
			}
			// A group is kept only if it has an ordinary member, that is, one who is neither a
			// group administrator nor a system administrator.
			if (user == null) {
				// Any of the login user's groups without an ordinary member is skipped.
				continue;
			}
			// For an administrator login, every group that has an ordinary member is kept with no
			// rights check; otherwise that member must hold right 31 on the channel.
			if (login.isAdministrator()) {
				groups.addElement(group);
			} else if (AuthServer.hasRight(user, oChannel, 31)) {
				groups.addElement(group);
			}
		}

		m_hRelGroupsOfChannel.put(oChannel.getKey(), groups);

		return groups;
	}
}
