/*
 * Assigns category values to every record of metadata view 39. Each record's two fields get
 * leaf-node IDs taken in rotation from two category trees. execute must run first: it stores the
 * record count, loads the leaf nodes for each root and finds the view, and the paging in
 * handleViewDatas relies on all three. Records are fetched a page at a time, and each one has both
 * fields set and is saved one by one. A shared counter, nCurrIndex, drives both the rotation and
 * the progress output.
 */
package com.calbedor.util;

import com.calbedor.cms.ContextHelper;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.center.MetaViewDatas;
import com.calbedor.components.metadata.definition.ClassInfos;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;

public class ResetClassInfoOfViewData
{
	// 视图字段信息
	public String[] aFieldInfo = {
		"subcat",
		"themecat"
	};
	
	// 分类树根节点ID数组
	public int[] aClassInfoRootId = {
		23,
		56
	};
	
	// 存放相应分类树叶子节点集合
	ClassInfos[] aClassInfos = new ClassInfos[2];
	
	// 数据记录总数
	public int nRecordTotalCount = 0;
	
	// 已处理的记录数
	public int nCurrIndex = 0;
	
	// 每次取的记录数
	public int nCountForEach = 500;
	
	/**
	 * Set by execute; getViewDatas builds its query on it, so it is null until execute has run.
	 */
	private com.calbedor.components.metadata.definition.MetaView view = null;
	
	public void execute() throws WCMException
	{
		// 获取记录总数
		nRecordTotalCount = getCountOfViewDatas();
		
		// aClassInfos has room for two trees, matching the two root IDs; entry i holds the leaves
		// of aClassInfoRootId[i] and feeds field aFieldInfo[i].
		for (int i=0; i<aClassInfoRootId.length; i++)
		{
			// 获取相应分类树的叶子节点
			aClassInfos[i] = getLeafClassInfo(aClassInfoRootId[i]);
		}

		// 查找视图
		view = MetaView.findById(39);
		// 进行分页处理视图数据
		handleViewDatas();
	}
	
	/**
	 * 获取视图数据总数
	 * @return int
	 * 
	 */
	public int getCountOfViewDatas() throws WCMException
	{
		WCMFilter filter = new WCMFilter();
		filter.setFrom("WCMMetaTableGovInfo");

		// Counts all rows of WCMMetaTableGovInfo with no condition; this count alone sets the
		// number of pages.
		int nCount = DBManager.getDBManager().sqlExecuteCountQuery(filter);
		System.out.println("--------------------------------------------");
		System.out.println(I18NMessage.get(ResetClassInfoOfViewData.class, "ResetClassInfoOfViewData.label1", "获取记录总数：") + nCount);
		System.out.println("--------------------------------------------");
		return nCount;
	}
	
	/**
	 * 取得相应分类定义叶子节点
	 * @param rootId
	 * @return ClassInfos
	 * 
	 */
	private ClassInfos getLeafClassInfo(int rootId) throws WCMException
	{
		System.out.println("--------------------------------------------");
		System.out.println(I18NMessage.get(ResetClassInfoOfViewData.class, "ResetClassInfoOfViewData.label2", "加载分类树：")
				+ rootId + I18NMessage.get(ResetClassInfoOfViewData.class, "ResetClassInfoOfViewData.label3", "下的叶子节点信息"));
		System.out.println("--------------------------------------------");
		StringBuffer sb = new StringBuffer();
		sb.append("rootId=").append(rootId);
		// A leaf is a node under rootId that no other XWCMClassInfo row names as its parent; the
		// subquery refers to the outerT alias defined in the filter's FROM.
		sb.append(" and not exists").
			append(" (select 1 from XWCMClassInfo innerT").
			append(" where innerT.parentId = outerT.classInfoid)");

		WCMFilter filter = new WCMFilter("XWCMClassInfo outerT",sb.toString(),"");
		
		// Loads the nodes as the user in the current context.
		ClassInfos rets = ClassInfos.openWCMObjs(ContextHelper.getLoginUser(), filter);
		
		System.out.println("--------------------------------------------");
		System.out.println(I18NMessage.get(ResetClassInfoOfViewData.class, "ResetClassInfoOfViewData.label4", "叶子节点数为：") + rets.size());
		System.out.println("--------------------------------------------");
		return rets;
	}
	
	/**
	 * 处理视图数据
	 * @throws WCMException
	 */
	public void handleViewDatas() throws WCMException
	{
		// 需要处理的页数
		int nPageCount = (nRecordTotalCount + nCountForEach - 1) / nCountForEach;
		System.out.println("--------------------------------------------");
		System.out.println(I18NMessage.get(ResetClassInfoOfViewData.class, "ResetClassInfoOfViewData.label5", "总共需要处理") + nPageCount + I18NMessage.get(ResetClassInfoOfViewData.class, "ResetClassInfoOfViewData.label6", "页的数据"));
		System.out.println("--------------------------------------------");
		// Ceiling division: 1201 records at 500 per page gives (1201+499)/500 = 3 pages, and 0
		// records gives 0 pages, so nothing is processed.
		for (int i=0; i<nPageCount; i++)
		{
			// 进行处理
			handleViewDatas(getViewDatas(i+1), i);
		}
	}
	
	/**
	 * 获取数据
	 * @param nCurrPage
	 * @return MetaViewDatas
	 */
	private MetaViewDatas getViewDatas(int nCurrPage) throws WCMException
	{
		System.out.println("--------------------------------------------");
		System.out.println(I18NMessage.get(ResetClassInfoOfViewData.class, "ResetClassInfoOfViewData.label7", "获取第：") + nCurrPage + I18NMessage.get(ResetClassInfoOfViewData.class, "ResetClassInfoOfViewData.label6", "页的数据"));
		System.out.println("--------------------------------------------");
		// Only MetaDataId is selected; the record is then updated through setProperty and save.
		MetaViewDatas views = new MetaViewDatas(view);		
		// 只选取MetaDataId字段
		views.setSelectFieldsOfMetaTable("MetaDataId");
		
		// 分页操作
		views.setPageSize(nCountForEach);
		// Pages are 1-based, which is why the caller passes i+1.
		views.setCurrPage(nCurrPage);
		// 空查询条件
		WCMFilter filter = new WCMFilter();
		
		views.open(filter);
		return views;
	}

	/**
	 * 处理数据
	 * @param views
	 * @param nPageNo
	 * @throws WCMException
	 */
	private void handleViewDatas(MetaViewDatas views, int nPageNo) throws WCMException
	{
		int start = nPageNo * nCountForEach;
		int end = (nPageNo + 1) * nCountForEach;
		end = (end > views.size()) ? views.size() : end; 
		System.out.println("--------------------------------");
		System.out.println(I18NMessage.get(ResetClassInfoOfViewData.class, "ResetClassInfoOfViewData.label8", "取数据[") + start + "~" + end + "];size:" + views.size());
		System.out.println("--------------------------------");
		com.calbedor.components.metadata.center.MetaViewData viewData;

		for (int i=start; i<end; i++)
		{
			viewData = (MetaViewData)views.getAt(i);
			
			// Null entries are skipped and do not advance nCurrIndex, so the rotation moves only
			// on saved records.
			if (viewData != null)
			{
				// 需要设置的字段
				for (int k = 0; k < aFieldInfo.length; k++)
				{
					// 按已处理记录数轮流取叶子节点ID赋值
					viewData.setProperty(aFieldInfo[k], getClassInfoId(k));
				}
				
				// Each record is saved on its own, so records saved before an exception keep their
				// new values.
				viewData.save();
				
				nCurrIndex++;
				// Progress is printed every 50 saved records.
				if (nCurrIndex % 50 == 0) {
					System.out.println("--------------------------------");
					System.out.println(I18NMessage.get(ResetClassInfoOfViewData.class, "ResetClassInfoOfViewData.label9", "已处理第：") + nCurrIndex + I18NMessage.get(ResetClassInfoOfViewData.class, "ResetClassInfoOfViewData.label10", "条记录，id：") + viewData.getId());
					System.out.println("--------------------------------");
				}
			}
		}
	}
	
	/**
	 * Both fields of one record use the same nCurrIndex, since it only increments after both are
	 * set. For example, with nCurrIndex 7 and 3 leaves, index 1 is used. At least one leaf per
	 * tree is required, because a size of zero makes the modulo throw ArithmeticException.
	 */
	private int getClassInfoId(int nFieldIndex)
	{
		int nSize = aClassInfos[nFieldIndex].size();
		return aClassInfos[nFieldIndex].getIdAt(nCurrIndex % nSize);
	}
	
}
