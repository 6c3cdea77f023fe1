/*
 * Holds a collection of CellInfo rows bound to the same table and id column, with static factories
 * that open it from a filter. findCellInfos builds a REGIONINFOID condition ordered by row and
 * then cell index. It merges the caller's extra filter into that condition and opens the
 * collection. The two-argument form runs as the system user.
 */
package com.calbedor.components.wcm.publish.region;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class CellInfos extends CMSBaseObjs
{

	public CellInfos(User user)
	{
		super(user);
	}

	public CellInfos(User user, int iFetchSize, int iCurrentSize)
	{
		super(user, iFetchSize, iCurrentSize);
	}

	@Override
	protected String getDbTableName()
	{
		return CellInfo.DB_TABLE_NAME;
	}

	@Override
	public String getIdFieldName()
	{
		return CellInfo.DB_ID_NAME;
	}

	@Override
	public Class getElementClass()
	{
		return CellInfo.class;
	}

	public static final CellInfos findByIds(User user, String cellInfoIds)
	{
		CellInfos cellInfos = CellInfos.createNewInstance(user);
		// A null or empty id string gives an empty collection and issues no query.
		if (cellInfoIds != null && cellInfoIds.length() > 0)
		{
			cellInfos.addElement(cellInfoIds);
		}
		return cellInfos;
	}

	/**
	 * 自定义创建CellInfos对象集合
	 * 
	 * @param user
	 *            指定的用户对象
	 * @param wcmFilter
	 *            过滤条件
	 * @throws WCMException
	 */
	public static final CellInfos openWCMObjs(User user, WCMFilter wcmFilter)
			throws WCMException
	{
		CellInfos cellInfos = CellInfos.createNewInstance(user);
		cellInfos.open(wcmFilter);
		return cellInfos;
	}

	public static CellInfos createNewInstance(User user)
	{
		return new CellInfos(user);
	}

	@Override
	public BaseObjs newInstance() throws Exception
	{

		// Passes the current user on, so collections derived from this one run under the same
		// user.
		return new CellInfos(currUser);
	}

	/**
	 * 根据导读信息获取当前导读对象下的所有单元格信息（按行、列排序）
	 * 
	 * @param regionInfo
	 *            导读信息
	 * @param wcmFilter
	 *            附加的过滤条件
	 * @throws WCMException
	 */
	public static final CellInfos findCellInfos(RegionInfo regionInfo,
			WCMFilter wcmFilter) throws WCMException
	{
		return findCellInfos(regionInfo, wcmFilter, User.getSystem());
	}

	/**
	 * 根据导读信息获取当前导读对象下的所有单元格信息（按行、列排序）
	 * 
	 * @param regionInfo
	 *            导读信息
	 * @param wcmFilter
	 *            附加的过滤条件
	 * @param user 
	 *            指定的用户对象
	 * @throws WCMException
	 */
	public static final CellInfos findCellInfos(RegionInfo regionInfo,
			WCMFilter wcmFilter, User user)
			throws WCMException
	{
		// The region condition and the row/cell ordering are always applied. Callers in this
		// document pass either null or one extra condition on top, such as DocId=?, ChnlId=? or an
		// id exclusion list. For example, with ChnlId=? set to 4, only this region's cells for
		// channel 4 come back, in grid order.
		WCMFilter filter = new WCMFilter("", "REGIONINFOID=?",
				"RowIndex asc, CellIndex asc");
		filter.addSearchValues(regionInfo.getId());
		filter.mergeWith(wcmFilter);
		return openWCMObjs(user, filter);
	}
}
