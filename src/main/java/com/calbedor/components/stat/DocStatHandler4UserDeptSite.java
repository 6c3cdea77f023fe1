/*
 * Totals statistic rows of one site by group. visitStatItem keeps only rows whose last column
 * equals the site id given to the constructor. It takes the count from column 1 and the user name
 * from column 2, then adds the count to a key for each group in the user's chain from
 * makeCurrRelGroups. Chains are kept in m_hRelGroupsOfUser between rows.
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
public class DocStatHandler4UserDeptSite extends BaseStatHandler {
	private static Logger logger = Logger
			.getLogger(DefaultStatHandler.class);

	// 描述与用户操作部门相关的Group对象的HashMap
	private HashMap m_hRelGroupsOfUser = null;

	private int m_SiteId = 0;

	public DocStatHandler4UserDeptSite(int siteId) {
		super();
		this.m_SiteId = siteId;
		m_hRelGroupsOfUser = new HashMap();
	}

	/*
	 * 记录每条统计信息记录的信息
	 */
	public void visitStatItem(ResultSet rstStatItem, int index)
			throws WCMException {
		try {
			// 检查当前一行的记录是否属于本站点,
			// 站点ID位于最后一列
			int nSiteId = rstStatItem.getInt(rstStatItem.getMetaData()
					.getColumnCount());
			// 将当前的未归类于指定站点下的信息统计结果跳过
			if (nSiteId != m_SiteId) {
				return;
			}

			int nItemCount = rstStatItem.getInt(1);
			String sUserName = rstStatItem.getString(2);

			// 1.析取当前用户相关的Group,并加到hashmap中
			DebugTimer debugTimer = new DebugTimer();
			debugTimer.start();
			Groups rgpGroups = makeCurrRelGroups(sUserName);
			debugTimer.stop();
			logger.debug("makeCurrRelGroups of " + sUserName + " use["
					+ debugTimer.getTime() + "]ms");

			// <2>.将统计数进行合并
			debugTimer.start();

			// 获取当前所在的机构及各级父机构,逐个处理
			int nGroupCount = rgpGroups.size();
			// For a count of 3 and a user in group 5 whose parent is 1, this adds 3 to both the
			// group-5 key and the group-1 key, and registers both ids.
			for (int i = 0; i < nGroupCount; i++) {
				Group currGp = (Group) rgpGroups.getAt(i);
				if (currGp == null)
					continue;
				String sDeptId = currGp.getId() + "";
				// 根据用户和机构创建统计的键值
				String sKey = makePrivateKey(sDeptId, rstStatItem);

				// 设置该用户和该部门统计值,新统计信息+老的统计信息
				setValue(index, sKey, nItemCount + getValue(index, sKey));
				// 最大树的主记录进行记录
				addMajorObject(sDeptId);
			}
		} catch (SQLException sqlExep) {
			logger.debug("构造结果集时出现异常", sqlExep);
			throw new WCMException("构造结果集时出现异常",
					sqlExep);
		}

	}

	/**
	 * 对本行数据根据在数据库结果集中的内容位置生成关键字信息，机构ID+其余统计列(不含第2列和最后的站点列)
	 */
	private String makePrivateKey(String strDeptId, ResultSet rstStatItem)
			throws SQLException {
		// The site id is not in the key. The items are the group id followed by columns 3 through
		// n-1, so the array is two shorter than the column count. With 5 columns that is [deptId,
		// col3, col4].
		int nColumnCount = rstStatItem.getMetaData().getColumnCount();
		// 根据用户和机构创建统计的键值
		String sKeyItems[] = new String[nColumnCount - 2];
		sKeyItems[0] = strDeptId;
		for (int i = 2; i < nColumnCount - 1; i++) {
			sKeyItems[i - 1] = rstStatItem.getString(i + 1);
		}
		String sKey = makeKey(sKeyItems);
		return sKey;
	}

	/**
	 * 根据用户名获取该用户所在的所有父机构
	 */
	private Groups makeCurrRelGroups(String sUserName) throws WCMException {
		// 1. 尝试从缓存中获取机构信息
		Groups rstGroups = (Groups) m_hRelGroupsOfUser.get(sUserName);
		if (rstGroups != null)
			return rstGroups;
		// 2. 构造新的机构信息
		rstGroups = new Groups(null);
		// 根据用户名获取用户所在的组,再逐层向上找父组.
		User userLogin = User.findByName(sUserName);
		// An unknown user name yields an empty list that is returned without being cached, so the
		// row adds to no key.
		if (userLogin == null) {
			return rstGroups;
		}
		// 当前用户所属的用户组
		Groups childrenGps = userLogin.getGroups();
		int nGroupCount = childrenGps.size();
		for (int i = 0; i < nGroupCount; i++) {
			Group currGp = (Group) childrenGps.getAt(i);
			if (currGp == null)
				continue;
			// 逐个对当前的用户机构析取路径
			Group nextTop = currGp;
			// Climbs from each direct group through getParent until it returns null, appending
			// every group; group 5 under parent 1 gives [5, 1].
			while (nextTop != null) {
				rstGroups.addElement(nextTop);
				nextTop = nextTop.getParent();
			}
		}
		// 新加入到缓存中
		m_hRelGroupsOfUser.put(userLogin.getKey(), rstGroups);
		return rstGroups;
	}
}
