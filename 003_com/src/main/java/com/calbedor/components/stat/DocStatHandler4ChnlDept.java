/*
 * Spreads each statistics row's count over those groups of the login user that may work on the
 * row's channel; column 1 is the count and column 2 the channel id. Each of the login user's
 * groups is judged through its first ordinary member, fetched again by id, and is kept when that
 * member holds right 31 on the channel. Every kept group gets the count under a key made of its
 * group id and the row's later columns, and its id is recorded as a major object.
 */
package com.calbedor.components.stat;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.DebugTimer;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class DocStatHandler4ChnlDept extends BaseStatHandler {
	private static Logger logger = Logger.getLogger(DocStatHandler4UserDept.class);

	private HashMap m_hRelGroupsOfChannel = null;

	private IChnlDeptMgr m_oChnlDeptMgr = null;

	public DocStatHandler4ChnlDept() {
		m_hRelGroupsOfChannel = new HashMap();
		m_oChnlDeptMgr = (IChnlDeptMgr) DreamFactory.createObjectById("IChnlDeptMgr");
	}

	public void visitStatItem(ResultSet rs, int i) throws WCMException {
		try {
			int nTotal = rs.getInt(1);
			// Rows with a zero count are skipped, and a channel id that cannot be found stops the
			// run with a WCMException.
			if (nTotal == 0)
				return;

			int nChannelID = rs.getInt(2);
			Channel channel = Channel.findById(nChannelID);
			if (channel == null)
				throw new WCMException("未找到指定栏目! [ChannelId = " + nChannelID
						+ "]");

			DebugTimer timer = new DebugTimer();
			timer.start();

			Groups groups = makeCurrRelGroups(channel);

			timer.stop();
			logger.debug("makeCurrRelGroups of channel-" + nChannelID + " use["
					+ timer.getTime() + "]ms");

			timer.start();
			int size = groups.size();
			for (int j = 0; j < size; j++) {
				Group oGroup = (Group) groups.getAt(j);
				if (oGroup == null)
					continue;

				String sGroupID = oGroup.getId() + "";
				String sDataKey = makePrivateKey(sGroupID, rs);

				// The count is added to any existing value, so rows that share a group and the
				// same dimensions accumulate.
				setValue(i, sDataKey, nTotal + getValue(i, sDataKey));
				addMajorObject(sGroupID);
			}
			timer.stop();
			logger.debug("merge datacount of channel-" + nChannelID + " use["
					+ timer.getTime() + "]ms");

		} catch (SQLException e) {
			logger.debug("构造结果集时出现异常", e);
			// SQL failures are logged and then rethrown wrapped in a WCMException, which ends the
			// visit.
			throw new WCMException("构造结果集时出现异常", e);
		}

	}

	private String makePrivateKey(String sGroupID, ResultSet rs)
			throws SQLException {
		int colCount = rs.getMetaData().getColumnCount();
		// Example: a 4-column row gives three key parts, the group id and then columns 3 and 4;
		// the group id takes the place of the channel id in column 2.
		String[] dims = new String[colCount-1];

		dims[0] = sGroupID;
		for (int i = 2; i < colCount; i++) {
			dims[i-1] = rs.getString(i+1);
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
			// Each group is judged through its first ordinary member; a group of the login user
			// that has none is skipped.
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
			if (user == null) {
				continue;
			}
			// 按ID重新取得用户后再判断权限
			user = User.findById(user.getId());

			// The group is kept only when its chosen ordinary member holds right 31 on the
			// channel.
			if (AuthServer.hasRight(user, oChannel,
					31)) {
				groups.addElement(group);

			}
		}

		m_hRelGroupsOfChannel.put(oChannel.getKey(), groups);

		return groups;
	}
}
