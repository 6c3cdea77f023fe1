/*
 * Spreads each user's statistic count over every group the user belongs to and all parent groups
 * of those. visitStatItem reads the count from column 1 and the user name from column 2. It asks
 * makeCurrRelGroups for the user's group chain, adds the count to one key per group built by
 * makePrivateKey, and registers each group id with addMajorObject. Group chains are kept in
 * m_hRelGroupsOfUser so that later lookups can reuse them.
 */
package com.calbedor.components.stat;

import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.DebugTimer;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * 一般统计处理器　
 *
 */
public class DocStatHandler4UserDept extends BaseStatHandler {
	private static Logger logger = Logger.getLogger(DocStatHandler4UserDept.class);

	// 描述与用户操作部门相关的Group对象的HashMap
    private HashMap m_hRelGroupsOfUser = null;

	public DocStatHandler4UserDept() {
		super();
		m_hRelGroupsOfUser = new HashMap();
	}

	/*
	 * 记录每条统计信息记录的信息
	 */
	public void visitStatItem(ResultSet rstStatItem, int index)
			throws WCMException {
		try {
			//获得该用户信息
			String sUserName = rstStatItem.getString(2); //用户名
			//对该用户的统计数目进行快速统计判断
			int nItemCount = rstStatItem.getInt(1);
			// A row with a zero count is dropped before any group lookup, so it creates no keys or
			// major objects.
			if (nItemCount == 0)
				return;
			//1.析取当前用户相关的Group,并加到hashmap中
			DebugTimer debugTimer = new DebugTimer();
			// The timer only feeds the debug log lines and has no effect on the totals.
			debugTimer.start();
			Groups rgpGroups = makeCurrRelGroups(sUserName);
			debugTimer.stop();
			logger.debug("makeCurrRelGroups of " + sUserName
					+ " use[" + debugTimer.getTime() + "]ms");

			//2.将统计数进行合并
			debugTimer.start();
			int nGroupCount = rgpGroups.size();
			for (int i = 0; i < nGroupCount; i++) {
				Group currGp = (Group) rgpGroups.getAt(i);
				if (currGp == null)
					continue;
				String sDeptId = currGp.getId() + "";
				String sKey = makePrivateKey(sDeptId, rstStatItem);
				// Adds this row's count to what getValue already holds for the key, so several
				// rows and several users in the same group sum together.
				setValue(index, sKey, nItemCount + getValue(index, sKey));
				addMajorObject(sDeptId);
			}
			debugTimer.stop();
			logger.debug("merge datacount of " + sUserName + " use["
					+ debugTimer.getTime() + "]ms");
		} catch (SQLException sqlExep) {
			logger.debug("构造结果集时出现异常", sqlExep);
			throw new WCMException("构造结果集时出现异常", sqlExep);
		}

	}

	/**
	 * 对本行数据根据在数据库结果集中的内容位置生成关键字信息，机构ID+CruserID+tabname子类部分　
	 */
	private String makePrivateKey(String strDeptId, ResultSet rstStatItem)
			throws SQLException {
		// The key is the group id followed by columns 3 through n, skipping the count and the user
		// name. With 4 columns the items are [deptId, col3, col4].
		int nColumnCount = rstStatItem.getMetaData().getColumnCount();
		// 根据用户和机构创建统计的键值
		String sKeyItems[] = new String[nColumnCount - 1];
		sKeyItems[0] = strDeptId;
		for (int i = 2; i < nColumnCount; i++) {
			sKeyItems[i - 1] = rstStatItem.getString(i + 1);
		}
		String sKey = makeKey(sKeyItems);
		return sKey;
	}

	/**
	 * 根据用户名获取该用户所在的所有父机构
	 */
	private Groups makeCurrRelGroups(String sUserName) throws WCMException {
		//1. 尝试从缓存中获取机构信息
		Groups rstGroups = (Groups)m_hRelGroupsOfUser.get(sUserName);
		if(rstGroups != null) return rstGroups;
		//2. 构造新的机构信息
		rstGroups = new Groups(null);
		// 根据用户名获取用户所在的组,再逐层向上找父组.
		User userLogin = User.findByName(sUserName);
		// An unknown user name yields an empty list that is returned without being cached, so the
		// row adds to no key.
		if (userLogin == null) {
		    return rstGroups;
		}
		//当前用户所属的用户组
		Groups childrenGps = userLogin.getGroups();
		int nGroupCount = childrenGps.size();
		for (int i = 0; i < nGroupCount; i++) {
			Group currGp = (Group) childrenGps.getAt(i);
			if (currGp == null)
				continue;
			//逐个对当前的用户机构析取路径
			Group nextTop = currGp;
			// Walks from the user's direct group up through getParent until it returns null,
			// appending each group. A user in group 5 whose parent is 1 gets [5, 1].
			while (nextTop != null) {
				rstGroups.addElement(nextTop);
				nextTop = nextTop.getParent();
			}
		}
		//新加入到缓存中
		m_hRelGroupsOfUser.put(userLogin.getKey(), rstGroups);
		return rstGroups;
	}
}
