/*
 * Totals statistic rows of one creating user per channel, adding each row's count to its channel
 * and every parent channel. visitStart must run before visitStatItem, because it finds the CRUSER
 * column in the header. visitStatItem reads that column to drop rows of other users, then walks
 * the column-2 channel up through getParent. makeHostKey builds the key for each channel on that
 * walk.
 */
package com.calbedor.components.stat;

import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * 
 * 支持分析按照用户/栏目分类的分析结果集合<br>
 * 统计值累计到文档所在栏目及其各级父栏目<br>
 * 
 * 
 */
public class DocstatHandler4ChannelOfUser extends BaseStatHandler {


	/**
	 * Holds the column index of CRUSER, found in visitStart; it stays -1 if no column after the
	 * first has that name.
	 */
	private int nCrUserIndex = -1;
	private String sUserName = "";
	
	/**
	 * 样本结果集的用户登录名(可以为空)
	 */
	public DocstatHandler4ChannelOfUser(String sUserName) {
		this.sUserName = sUserName;
	}

	/**
	 * 依次分析当前行中的文档信息
	 */
	public void visitStatItem(ResultSet rstStatItem, int index) throws WCMException {
		try {
			int i = index;
			String sCrUser = "";
			// <1>获取该文档结果集对应的用户信息
			sCrUser = rstStatItem.getString(nCrUserIndex); // 获取crUser的索引位置
			if (CMyString.isEmpty(sCrUser))	return; 		// 如果当前文档没有对应用户信息,直接退出
			// 当前文档结果集不是指定用户的不予处理
			if (!sUserName.equals(sCrUser)) return; 	
			
			Channel rstChnl = Channel.findById(rstStatItem.getInt(2));
			
			int nItemCount = rstStatItem.getInt(1);
			String sParentKey = "";
			// A row with count 4 in channel 12, whose parent is 3, adds 4 to the keys for 12 and 3
			// and registers both ids as major objects.
			while (rstChnl != null) {
				// 归类本栏目及各级父栏目的信息
				String tmp = makeHostKey(rstChnl, rstStatItem);
				setValue(i, tmp, getValue(i, tmp) + nItemCount);
				addMajorObject(rstChnl.getId() + "");
				rstChnl = rstChnl.getParent();
			}
		} catch (SQLException sqlExep) {
			throw new WCMException(1100, "按照用户遍历栏目统计结果并做加和出现错误", sqlExep);
		}

	}

	/*
	 * 查找当前CRUSER位置
	 */
	@Override
	public void visitStart(ResultSet rstHeadItem, int nDimCount) throws WCMException {
		super.visitStart(rstHeadItem, nDimCount);
		try {
			ResultSetMetaData rsmdHeadItem = rstHeadItem.getMetaData();
			// 分析可能存在的数据位置,找到CrUser的位置
			int nMaxColumn = rsmdHeadItem.getColumnCount();
			for (int i = 2; i <= nMaxColumn; i++) {
				String type = rsmdHeadItem.getColumnName(i).toUpperCase();
				if ("CRUSER".equals(type)) {
					nCrUserIndex = i;
					return;
				}
			}
		} catch (SQLException e) {
			throw new WCMException(1100, "设置cruser的索引位置出现错误", e);
		}
	}
	
	/**
	 * 当前行的关键字信息标识,由栏目ID和第3列起除最后一列外的统计列组成
	 */
	private String makeHostKey(Channel channel,ResultSet rstStatItem) throws SQLException {
		// With at most three columns the key is the channel id alone. Otherwise it is the channel
		// id followed by columns 3 through n-1, for example [chnlId, col3, col4] with five
		// columns.
		int nColumnCount = rstStatItem.getMetaData().getColumnCount();
		if (nColumnCount <= 3) {
			return makeKey(new String[] {String.valueOf(channel.getId())});
		}
		String sKeyItems[] = new String[nColumnCount - 2];
		sKeyItems[0] = String.valueOf(channel.getId());
		for (int c = 1; c < nColumnCount-2; c++) {
			sKeyItems[c] = rstStatItem.getString(c + 2);
		}
		return makeKey(sKeyItems);
	}
}
