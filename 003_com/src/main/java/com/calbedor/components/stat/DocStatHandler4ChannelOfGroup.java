/*
 * Adds document counts from statistics rows to channel keys for one group; column 1 of a row is
 * the count and column 2 a channel id. visitStart must run first so the CRUSER column is found. In
 * edit-right mode, when STAT_BY_CHANNELEDITAUTH is true and the login user is not an
 * administrator, visitStatItem counts a row only if one ordinary member of the group has rights on
 * its channel. Otherwise it credits the row's channel and every ancestor channel when the row's
 * creator belongs to the group directly or through a child group.
 */
package com.calbedor.components.stat;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class DocStatHandler4ChannelOfGroup extends BaseStatHandler {
	
	/**
	 * 行记录中crUser组索引.
	 */
	private int nCrUserIndex = -1;

	private int nGroupId = 0;
	/**
	 * 组中的一个普通用户
	 */
	private User noAdminUserOrGroupAdmin = null;

	public DocStatHandler4ChannelOfGroup(int nGroupId) throws WCMException {
		super();
		this.nGroupId = nGroupId;

		// 找到nGroupId对应的组并取该组中的一个普通用户以判断组权限
		Group group = Group.findById(nGroupId);
		Users users = group.getUsers(null);
		// Keeps the first member who is neither a group administrator nor a system administrator.
		// If there is none the field stays null, and edit-right mode then counts nothing.
		for (int i = 0; i < users.size(); i++) {
			User user = (User) users.getAt(i);
			if (!group.isAdministrator(user) && !user.isAdministrator()) {
				noAdminUserOrGroupAdmin = user;
				break;
			}
		}

	}

	public void visitStatItem(ResultSet rs, int i) throws WCMException {
		try {
			int nTotal = rs.getInt(1);
			int _bStatByChannelEditAuth = 0;
			
			// Read on every row; any value other than "true" (trimmed, any case) leaves the
			// creator-group mode in use.
			String _statByChannelEditAuth = ConfigServer.getServer().getSysConfigValue("STAT_BY_CHANNELEDITAUTH", "false");
			if (_statByChannelEditAuth != null && "true".equalsIgnoreCase(_statByChannelEditAuth.trim())) {
				_bStatByChannelEditAuth = 1;
			}

			// 判断是否是admin用户
			if(ContextHelper.getLoginUser().isAdministrator()){
				_bStatByChannelEditAuth = 0;
			}
			
			if(_bStatByChannelEditAuth == 1){
				Channel channel = Channel.findById(rs.getInt(2));
				if(noAdminUserOrGroupAdmin == null){
					return;
				}
				// A row counts only if the chosen member holds right 31 on its channel. The key is
				// built with a null group because makePrivateDimension does not use the group.
				if (AuthServer.hasRight(noAdminUserOrGroupAdmin, channel, 31)) {
					String _sGroupKey = makeGroupKey(null, channel, rs);
					setValue(i, _sGroupKey, nTotal + getValue(i, _sGroupKey));
					addMajorObject(rs.getString(2));
				}
				return;
			}
			
			// The creator's groups include every ancestor group, so a creator in a child group of
			// nGroupId is credited as well.
			Groups groups = makeCurrRelGroups(rs.getString(nCrUserIndex));
			int size = groups.size();
			for (int j = 0; j < size; j++) {
				Group group = (Group) groups.getAt(j);
				if(group == null){
					continue;
				}
				int _nGroupId = group.getId();
				if (_nGroupId == nGroupId) {

					Channel channel = Channel.findById(rs.getInt(2));
					String key = "";
					// Following getParent adds the same count to the channel and to each ancestor.
					// Example: a row with count 3 on a channel under one top channel adds 3 to
					// both channel keys.
					while (channel != null) {
						String _sGroupKey = makeGroupKey(group, channel, rs);
						setValue(i, _sGroupKey, getValue(i, _sGroupKey) + nTotal);
						addMajorObject(channel.getId() + "");
						channel = channel.getParent();
					}
				}
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void visitStart(ResultSet rs, int i) throws WCMException {
		super.visitStart(rs, i);

		try {
			ResultSetMetaData meta = rs.getMetaData();
			int nColumnCount = meta.getColumnCount();
			// Column 1 holds the count, so the search starts at column 2, and the name is compared
			// ignoring case.
			for (int j = 2; j <= nColumnCount; j++) {
				String _sMetaName = meta.getColumnName(j);
				if ("CRUSER".equals(_sMetaName.toUpperCase())) {
					this.nCrUserIndex = j;
					break;
				}
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	private String makeGroupKey(Group group, Channel oChannel, ResultSet rs) throws SQLException {
		String[] keys = makePrivateDimension(group, oChannel, rs);

		return makeKey(keys);
	}

	private String[] makePrivateDimension(Group oGroup, Channel channel,
			ResultSet rs) throws SQLException {
		int colCount = rs.getMetaData().getColumnCount();
		// Takes columns 2 to count-1, then overwrites the value from column 2 with the channel id,
		// so the last column is left out. Example: a 4-column row gives the key parts channel id
		// and column 3.
		String[] dims = new String[colCount-2];
		for (int i = 0; i < colCount -2; i++) {
			dims[i] = rs.getString(i+2);
		}
		dims[0] = String.valueOf(channel.getId());
		return dims;

	}

	private Groups makeCurrRelGroups(String sUserName)
			throws WCMException {
		Groups groups = null;
		// Starts empty, and an unknown user name returns it empty, so that row adds nothing.
		groups = new Groups(null);
		User user = User.findByName(sUserName);
		if (user == null) {
			return groups;
		}
		 Groups tmpGroups = user.getGroups();
		 int size = tmpGroups.size();
		 for (int j = 0; j < size; j++) {
			 Group base = (Group) tmpGroups.getAt(j);
			 if(base != null){
				 Group group = base;
				// 向上逐级加入父组
				while (group != null) {
					groups.addElement(group);
					group = group.getParent();
				}
			 }
		 }

		return groups;
	}

}
