/*
 * Records statistic rows of one site per user. Rows whose last column differs from the
 * constructor's site id are skipped. Each kept row's column-1 count is stored under makeKey of the
 * row, and its column-2 user name goes to addMajorObject.
 */
package com.calbedor.components.stat;

import com.calbedor.infra.common.WCMException;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * 一般统计处理器　<br>
 *         设置用户-所有站点-逐项统计
 * 
 */
public class DocStatHandler4UserSite extends BaseStatHandler {
	private static Logger logger = Logger
			.getLogger(DefaultStatHandler.class);

	private int m_SiteId = 0;

	public DocStatHandler4UserSite(int nSiteId) {
		super();
		this.m_SiteId = nSiteId;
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
			// 设置该用户统计信息
			setValue(index, makeKey(rstStatItem), nItemCount);
			addMajorObject(sUserName);
		} catch (SQLException sqlExep) {
			logger.debug("构造结果集时出现异常", sqlExep);
			throw new WCMException("构造结果集时出现异常", sqlExep);
		}

	}

}
