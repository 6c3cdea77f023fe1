/*
 * Filters document statistic rows by the permissions of a named user, and adds the count of each
 * accepted row to its channel and to every ancestor channel. The constructors look up the user and
 * decide whether AuthServer right 13 on one of the user's groups makes the handler an admin.
 * visitStart must find the CRUSER column before visitStatItem reads it from each row.
 * visitStatItem expects the count in column 1 and the channel id in column 2, and builds every key
 * through makeHostKey.
 */
package com.calbedor.components.stat;

import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * 文档统计结果按照登陆用户权限进行过滤
 * 只输出那些用户具有栏目授权的栏目
 *
 */
public class DocstatHandler4ChannelOfUser extends BaseStatHandler {
	/**
	 * 1-based index of the CRUSER column, set by visitStart; it stays -1 when no column from 2
	 * onward has that name.
	 */
	private int nCrUserIndex = -1;
	private String sUserName = "";
	private boolean isAdmin = false;
	/**
	 * Together with a system administrator user, this accepts rows of any creator in the non-admin
	 * branch of visitStatItem.
	 */
	private boolean asAdmin = false;
	User user = null;

	/**
	 * Sets both flags as soon as the user holds right 13 on one of its own groups. A system
	 * administrator without that right therefore only counts rows it created itself.
	 */
	public DocstatHandler4ChannelOfUser(String sUserName) throws WCMException {
		this.sUserName = sUserName;
		user = User.findByName(this.sUserName);
		Groups groups = user.getGroups();
		int nCount = groups.size();
		for (int i = 0; i < nCount; i++) {
			Group g = (Group) groups.getAt(i);
			// 判断用是不是组的管理者
			if (AuthServer.hasRight(user, g, 13)) {
				isAdmin = true;
				asAdmin = true;
				break;
			}
		}
	}

	/**
	 * Right 13 is checked only when asAdmin is true. asAdmin true without that right still lets a
	 * system administrator count every creator's rows, while false limits the user to its own
	 * rows.
	 */
	public DocstatHandler4ChannelOfUser(String sUserName, boolean asAdmin)
			throws WCMException {
		this.sUserName = sUserName;
		user = User.findByName(this.sUserName);
		this.asAdmin = asAdmin;
		if (this.asAdmin) {
			Groups groups = user.getGroups();
			for (int i = 0; i < groups.size(); i++) {
				if (AuthServer.hasRight(user, (Group) groups.getAt(i), 13)) {
					isAdmin = true;
					break;
				}
			}
		}
	}

	public void visitStatItem(ResultSet rs, int nType) throws WCMException {
		int nTotal = nType;
		try {
			String sKey = "";
			String sUserName = rs.getString(nCrUserIndex);
			boolean legal = false;
			// A group admin accepts a row when it holds right 13 on at least one of the creator's
			// groups; an empty or unknown creator drops the row.
			if (isAdmin) // 当用户是管理员时
			{
				if (CMyString.isEmpty(sUserName))
					return;
				User nCruser = User.findByName(sUserName);
				if (nCruser == null)
					return;
				// 获得文档创建用户相关联的组
				Groups nCrUserGroups = nCruser.getGroups();
				for (int m = 0; m < nCrUserGroups.size(); m++) {
					Group g = (Group) nCrUserGroups.getAt(m);
					// 判断CrUser是否属于本人所管理的组
					if (AuthServer.hasRight(user, g, 13))
						legal = true;
				}
			} else { // 用户不是管理员
				if (this.user.isAdministrator() && asAdmin)
					legal = true;
				else
					legal = this.sUserName.equalsIgnoreCase(sUserName);
			}
			// Also drops rows with an empty creator in the non-admin branch, where a system
			// administrator with asAdmin would otherwise accept them.
			if (CMyString.isEmpty(sUserName) || !legal) {
				// 结果不合法，退出，也就不统计了！
				return;
			}

			Channel oChannel = (Channel) Channel.findById(rs.getInt(2));
			int nTempTotal = rs.getInt(1);
			sKey = "";
			// Rolls the row up the channel tree. For example, a count of 5 in channel 12 whose
			// parent is 3 adds 5 under both keys and registers both ids as major objects.
			while (oChannel != null) {
				sKey = (String) makeHostKey(oChannel, rs);
				this.setValue(nTotal, sKey, this.getValue(nTotal, sKey)
						+ nTempTotal);
				this.addMajorObject(oChannel.getId() + "");
				oChannel = (Channel) oChannel.getParent();
			}

		} catch (SQLException e) {
			throw new WCMException(1100,
					"\u6309\u7167\u7528\u6237\u904d\u5386\u680f\u76ee\u7edf\u8ba1\u7ed3\u679c\u5e76\u505a\u52a0\u548c\u51fa\u73b0\u9519\u8bef", e);
		}
	}

	/**
	 * 由栏目ID及结果集中的附加字段生成统计键值
	 * 
	 * @param oChannel
	 * @param rs
	 * @return 统计键值
	 * @throws SQLException
	 */
	private String makeHostKey(Channel oChannel, ResultSet rs)
			throws SQLException {
		// With three or fewer columns the key is the channel id alone. With five columns the key
		// parts are the channel id, column 3 and column 4, so columns 1, 2 and 5 are left out.
		int nColumnCount = rs.getMetaData().getColumnCount();
		if (nColumnCount <= 3) {
			return makeKey(new String[] { String.valueOf(oChannel.getId()) });
		}
		String[] sValues = new String[nColumnCount - 2];
		sValues[0] = String.valueOf(oChannel.getId());
		for (int i = 1; i < nColumnCount - 2; ++i) {
			sValues[i] = rs.getString(i + 2);
		}
		return makeKey(sValues);
	}

	@Override
	public void visitStart(ResultSet rs, int nSpeType) throws WCMException {
		// The base class prepares first, then the loop takes the first column from 2 onward whose
		// upper-cased name is CRUSER.
		super.visitStart(rs, nSpeType);
		try {
			ResultSetMetaData meta = rs.getMetaData();
			int nColumnCount = meta.getColumnCount();
			String sColumnName = "";
			for (int i = 2; i <= nColumnCount; i++) {
				sColumnName = meta.getColumnName(i);
				if ("CRUSER".equals(sColumnName.toUpperCase())) {
					nCrUserIndex = i;
					break;
				}
			}
		} catch (SQLException e) {
			throw new WCMException(1100,
					"\u8bbe\u7f6ecruser\u7684\u7d22\u5f15\u4f4d\u7f6e\u51fa\u73b0\u9519\u8bef", e);
		}
	}
}
