/*
 * Sums per-user statistic rows for one channel and all of its sub-channels, filing every matching
 * row under the target channel id. The constructor stores that id and gets a ChannelMgr.
 * visitStart must run before visitStatItem, because it fills the channels list that visitStatItem
 * filters on. Each kept row adds its column-1 count to a key from makePrivateKey and registers the
 * column-2 value with addMajorObject.
 */
package com.calbedor.components.stat;

import com.calbedor.DreamFactory;
import com.calbedor.components.wcm.content.domain.ChannelMgr;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * 一般统计处理器　
 *
 */
public class DocStatHandler4UserChannel extends BaseStatHandler {
	private static Logger logger = Logger.getLogger(DefaultStatHandler.class);

	private ChannelMgr m_oChannelMgr = null;

	private int m_ChannelId = 0;
	/**
	 * Holds the target channel and its children; it is null until visitStart runs.
	 */
	private Channels channels;

	public DocStatHandler4UserChannel(int chnlId) {
		super();
		this.m_ChannelId = chnlId;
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
		// The children come from ChannelMgr.getChildren with an empty WCMFilter. The channel
		// itself is appended so that rows filed directly under it also pass the filter.
		channels = (Channels) m_oChannelMgr.getChildren(current, -1, false, new WCMFilter());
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
			// 加载本行统计数据
			// 生成当前这行的key内容
			String key = makePrivateKey(m_ChannelId + "", rstStatItem);
			// 设置该用户的统计信息,与已有的统计值加和
			setValue(index, key, rstStatItem.getInt(1)
					+ getValue(index, key));
			// 对该栏目下的所有用户进行记录
			addMajorObject(rstStatItem.getString(2));
		} catch (SQLException sqlExep) {
			logger.debug("构造结果集时出现异常", sqlExep);
			throw new WCMException("构造结果集时出现异常", sqlExep);
		}

	}

	/**
	 * 对本行数据根据在数据库结果集中的内容位置生成关键字信息，栏目ID+CruserID+tabname子类部分
	 */
	private String makePrivateKey(String strDeptId, ResultSet rstStatItem)
			throws SQLException {
		// The key is the target channel id followed by columns 2 through n-1, leaving out the
		// count and the trailing channel id. With 4 columns the items are [channelId, col2, col3].
		// The row's own sub-channel is not in the key, so rows from different sub-channels with
		// equal other columns add into one total.
		int nColumnCount = rstStatItem.getMetaData().getColumnCount();
		// 根据用户和栏目创建统计的键值
		String sKeyItems[] = new String[nColumnCount - 1];
		sKeyItems[0] = strDeptId;
		for (int i = 2; i < nColumnCount; i++) {
			sKeyItems[i - 1] = rstStatItem.getString(i);
		}
		String sKey = makeKey(sKeyItems);
		return sKey;
	}

}
