/*
 * Records statistic rows of one creating user. visitStart locates the CRUSER column by name.
 * visitStatItem then skips rows whose CRUSER value is empty or differs from the constructor's user
 * name. Kept rows store their column-1 count under a key of column 2, plus column 3 when the row
 * has more than three columns, and register column 2 with addMajorObject.
 */
package com.calbedor.components.stat;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * 
 * 支持分析按站点/用户分类的分析结果集合<br>
 * 通过查找找到CrUser的位置，只统计指定用户的记录<br>
 * 
 */
public class DocstatHandler4SiteOfUser extends BaseStatHandler {


	private int nCrUserIndex = -1;
	private String sUserName = "";
	
	/**
	 * 样本结果集的用户登录名(可以为空)
	 */
	public DocstatHandler4SiteOfUser(String sUserName) {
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
			
			int nItemCount = rstStatItem.getInt(1);
			String sKey = "";
			// 1-按用户分类
			// 1.1-按用户分类，分部门/站点
			if (rstStatItem.getMetaData().getColumnCount() <= 3) {
				sKey = makeKey(new String[] {rstStatItem.getString(2)});
			} else {
				sKey = makeKey(new String[] {rstStatItem.getString(2), rstStatItem.getString(3)});
			}
			// The count is stored, not added, so a later row with the same key replaces the
			// earlier value.
			setValue(i, sKey, nItemCount);
			addMajorObject(rstStatItem.getString(2));
			
			return;
		} catch (SQLException sqlExep) {
			throw new WCMException(1100, "按照用户遍历站点统计结果出现错误", sqlExep);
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
			// The scan starts at column 2, so column 1 is never taken as CRUSER. Names are
			// upper-cased before comparing, and the first match ends the search.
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
}
