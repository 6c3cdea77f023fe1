/*
 * Sums document counts for one target group over rows whose creator belongs to that group,
 * directly or through a descendant group. The creator name comes from the CRUSER column located in
 * visitStart, so visitStart must run first. The key is the group id plus columns 3 through the
 * second-to-last. SQL errors are printed and the row is dropped.
 */
package com.calbedor.components.stat;

import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 *
 * 功能：部门站点统计的结果处理类
 */
public class DocStatHandler4SiteOfGroup extends BaseStatHandler {

	/**
	 * Stays -1 until visitStart finds CRUSER at position 2 or later. Reading index -1 raises an
	 * SQLException, so every row is then dropped.
	 */
	private int nCrUserIndex = -1;
	private int nGroupId = 0;

	public DocStatHandler4SiteOfGroup(int nGroupId) {
		this.nGroupId = nGroupId;
	}

	@Override
	public void visitStatItem(ResultSet rs, int index) throws WCMException {
		// 临时变量
		int nCurrIndex = index;
		String strChannelKey = "";
		Group oCrGroup = null;
		try {
			// 取相关数据
			int nStatCount = rs.getInt(1);

			Groups oRelGroup = makeCurrRelGroups(rs
					.getString(this.nCrUserIndex));
			int nGpAmount = oRelGroup.size();
			for (int i = 0; i < nGpAmount; i++) {
				oCrGroup = (Group) oRelGroup.getAt(i);
				// Only entries equal to nGroupId count. Each matching entry adds the row's count
				// once.
				if (oCrGroup == null || (oCrGroup.getId() != this.nGroupId)) {
					continue;
				}

				strChannelKey = makeGroupKey(oCrGroup, rs);

				// 对统计数据进行逐项合计
				setValue(nCurrIndex, strChannelKey, getValue(nCurrIndex,
						strChannelKey)
						+ nStatCount);
				// Column 2, not the group id, is recorded as the major object.
				addMajorObject(rs.getString(2));

			}

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void visitStart(ResultSet rs, int index) throws WCMException {
		super.visitStart(rs, index);
		// 记录CRUSER字段应在结果集中的index
		try {

			ResultSetMetaData rst = rs.getMetaData();
			int nCount = rst.getColumnCount();
			for (int i = 2; i <= nCount; i++) {
				// Names are upper-cased so that a lower-case column name still matches.
				if ("CRUSER".equals(rst.getColumnName(i).toUpperCase())) {// 由于数据库中不区分大小写
					nCrUserIndex = i;
					break;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据给定的值，产生一个唯一的键值
	 * 
	 * @param rs
	 * @return
	 * @throws SQLException 
	 */
	private String makeGroupKey(Group oGroup, ResultSet rs) throws SQLException {

		int columnCount = rs.getMetaData().getColumnCount();
		// The key has columnCount-2 slots. Example: with 5 columns the key is [groupId, col3,
		// col4]; column 2 and the last column are left out.
		String values[] = new String[columnCount - 2];
		values[0] = String.valueOf(oGroup.getId()); // 首项为部门ID
		// 其余取结果集第3列起的字段
		for (int i = 1; i < columnCount - 2; i++) {
			values[i] = rs.getString(i + 2);
		}
		return makeKey(values);
	}

	/**
	 * 获取指定用户所属部门及其所有上级部门。
	 * 
	 */
	private Groups makeCurrRelGroups(String strUserName) throws WCMException {
		Groups oReturnGroups = null;
		Groups oGroupsOfUser = null;
		Group oCrGroup = null;
		oReturnGroups = new Groups(null);
		// An unknown user name gives an empty Groups, so the row adds nothing.
		User oUser = User.findByName(strUserName);
		if (oUser == null)
			return oReturnGroups;
		// 获取用户的部门权限树
		oGroupsOfUser = oUser.getGroups();
		int nGpAmount = oGroupsOfUser.size();
		for (int i = 0; i < nGpAmount; i++) {
			oCrGroup = (Group) oGroupsOfUser.getAt(i);
			if (oCrGroup == null)
				continue;
			// Each group and all its parents are added, which is how a member of a subgroup
			// reaches the target group.
			while (oCrGroup != null) {
				oReturnGroups.addElement(oCrGroup);
				oCrGroup = oCrGroup.getParent();
			}
		}
		return oReturnGroups;
	}
}
