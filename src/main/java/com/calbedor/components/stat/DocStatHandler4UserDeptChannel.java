/*
 * Totals statistic rows for one channel subtree by group. Rows whose last-column channel id lies
 * outside the channel and its children are skipped. Each kept row's count is added to the user's
 * groups and every parent group, under keys that combine the group id, the target channel id and
 * the middle columns. visitStart must run before visitStatItem because it builds the channels
 * list, and m_hRelGroupsOfUser keeps each user's group chain between rows.
 */
package com.calbedor.components.stat;

import com.calbedor.DreamFactory;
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
 * 一般统计处理器<br>
 *         设置用户-所有机构-逐项统计
 * 
 */
public class DocStatHandler4UserDeptChannel extends BaseStatHandler {
	private static Logger logger = Logger
			.getLogger(DefaultStatHandler.class);

	private ChannelMgr m_oChannelMgr = null;

	// 描述与用户操作部门相关的Group对象的HashMap
	private HashMap m_hRelGroupsOfUser = null;

	private int m_ChannelId = 0;
	/**
	 * Holds the target channel plus its children; it is filled in visitStart and read by every
	 * visitStatItem call.
	 */
	private Channels channels;

	public DocStatHandler4UserDeptChannel(int chnlId) {
		super();
		this.m_ChannelId = chnlId;
		m_hRelGroupsOfUser = new HashMap();
		m_oChannelMgr = (ChannelMgr) DreamFactory
				.createObjectById("ChannelMgr");
	}

	/*
	 * 记录统计项目的信息,这里作用不大
	 */
	@Override
	public void visitStart(ResultSet rstHeadItem, int index)
			throws WCMException {
		super.visitStart(rstHeadItem, index);
		Channel current = Channel.findById(m_ChannelId);
		channels = (Channels) m_oChannelMgr.getChildren(current, -1, false,
				new WCMFilter());
		// Appending the target itself lets rows filed directly under it pass the filter, and not
		// only rows under sub-channels.
		channels.addElement(current);
	}

	/*
	 * 记录每条统计信息记录的信息
	 */
	public void visitStatItem(ResultSet rstStatItem, int index)
			throws WCMException {
		try {
			// 检查当前一行的记录是否属于本栏目及其子栏目,
			// 栏目ID位于最后一列
			int nChnlId = rstStatItem.getInt(rstStatItem.getMetaData()
					.getColumnCount());
			// 将当前的未归类于指定栏目下的信息统计结果跳过
			if (channels.indexOf(nChnlId) < 0) {
				return;
			}

			// A zero count is not filtered out here, so such rows still register their groups with
			// addMajorObject.
			int nItemCount = rstStatItem.getInt(1);
			String sUserName = rstStatItem.getString(2);

			// 1.析取当前用户相关的Group,并加到hashmap中
			DebugTimer debugTimer = new DebugTimer();
			debugTimer.start();
			Groups rgpGroups = makeCurrRelGroups(sUserName);
			debugTimer.stop();
			logger.debug("makeCurrRelGroups of " + sUserName
					+ " use[" + debugTimer.getTime() + "]ms");

			// <2>.将统计数进行合并
			debugTimer.start();
			// 获取当前所在的机构及各级父机构,逐个处理
			int nGroupCount = rgpGroups.size();
			// Each group in the chain gets its own key. One row with count 3 for a user in group
			// 5, whose parent is 1, adds 3 to both the group-5 and group-1 totals for this
			// channel.
			for (int i = 0; i < nGroupCount; i++) {
				Group currGp = (Group) rgpGroups.getAt(i);
				if (currGp == null)
					continue;
				String sDeptId = currGp.getId() + "";
				// 根据用户、机构和栏目创建统计的键值
				String sKey = makePrivateKey(sDeptId, m_ChannelId + "",
						rstStatItem);
				// 设置该用户和该部门统计值,新统计信息+老的统计信息
				setValue(index, sKey, nItemCount + getValue(index, sKey));
				// 最大树的主记录进行记录
				addMajorObject(sDeptId);
			}
		} catch (SQLException sqlExep) {
			logger.debug("构造结果集时出现异常", sqlExep);
			throw new WCMException("构造结果集时出现异常", sqlExep);
		}

	}

	/**
	 * 对本行数据根据在数据库结果集中的内容位置生成关键字信息，机构ID+栏目ID+其余统计列
	 */
	private String makePrivateKey(String strDeptId, String strChnlId,
			ResultSet rstStatItem) throws SQLException {
		// The key items are [deptId, channelId, col3 through col(n-1)], leaving out the count, the
		// user name and the trailing channel id. With 5 columns that is [deptId, channelId, col3,
		// col4]. The target channel id is used rather than the row's, so sub-channel rows merge
		// into it.
		int nColumnCount = rstStatItem.getMetaData().getColumnCount();
		// 根据用户和机构创建统计的键值
		String sKeyItems[] = new String[nColumnCount - 1];
		sKeyItems[0] = strDeptId;
		sKeyItems[1] = strChnlId;
		for (int i = 3; i < nColumnCount; i++) {
			sKeyItems[i - 1] = rstStatItem.getString(i);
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
			// every group on the way. Group 5 under parent 1 contributes [5, 1].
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
