/*
 * Serves region (导读) operations for a web service layer: delete, query, save, a name-existence
 * check and lookup by id, each reading its input from a MethodContext and the login user from
 * ContextHelper. Delete, query, save and findById check access through two validRight overloads,
 * which throw WCMException when AuthServer denies the right. The RegionInfo overload checks the
 * region's channel, or its website when no channel is found. Delete removes each permitted region,
 * then its cell infos and its template-use records. Query builds a parameterised WCMFilter whose
 * where-clause placeholders and search values must be added in the same order.
 */
package com.calbedor.components.wcm.publish.region;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.WCMAJAXServiceHelper;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.common.WCMRightTypes;
import com.calbedor.infra.persistent.IdFilterSqlUtil;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IGlueServiceProvider;

import java.util.List;
import java.util.regex.Pattern;

/**
 * 导读信息服务接口
 */
public class RegionServiceProvider implements IGlueServiceProvider {
	/**
	 * Accepts only comma-separated identifiers (a letter or underscore, then word characters or
	 * dots), each optionally followed by asc or desc in any case. The caller's orderby text
	 * therefore reaches setOrder only in that shape: "RName asc, CrTime" matches, while "id; x"
	 * and "id)" do not.
	 */
	private static final Pattern ORDER_BY_PATTERN = Pattern.compile(
			"^\\s*[A-Za-z_][\\w.]*(\\s+(?i:asc|desc))?(\\s*,\\s*[A-Za-z_][\\w.]*(\\s+(?i:asc|desc))?)*\\s*$");

	public RegionServiceProvider() {
		super();
	}

	/**
	 * 删除多个导读信息对象
	 * 
	 * @param mc
	 *            服务使用的方法上下文
	 */
	public void delete(MethodContext mc) throws Throwable {
		User lu = getLoginUser();
		RegionInfos RegionInfos = com.calbedor.components.wcm.publish.region.RegionInfos
				.findByIds(lu, mc.getObjectIds());

		for (int i = 0; i < RegionInfos.size(); i++) {
			RegionInfo RegionInfo = (RegionInfo) RegionInfos.getAt(i);
			// Entries that came back null are skipped rather than failing the whole batch.
			if (RegionInfo == null) {
				continue;
			}
			boolean bValidRight = true;
			// A failed right check on one region is swallowed so the loop goes on; regions the
			// user may not delete are left in place without any error.
			try {
				validRight(lu, RegionInfo, WCMRightTypes.REGION_DELETE);
			} catch (Exception e) {
				bValidRight = false;
			}
			if (bValidRight) {
				RegionInfo.delete(lu);
				// Cells and template-use records are removed only for regions that passed the
				// right check and were deleted.
				deleteCellInfos(RegionInfo);
				deleteRegionEmploy(RegionInfo);
			}
		}
	}

	/**
	 * 根据栏目ID或者是站点ID得到该栏目或站点下的所有导读信息对象
	 * 
	 * @param mc
	 *            服务使用的方法上下文
	 */
	public Object query(MethodContext mc) throws Throwable {
		User lu = getLoginUser();
		// A positive ChannelId takes precedence, and WebSiteId is used only when no channel is
		// given.
		int ChannelId = mc.getValue("ChannelId", 0);
		int nWebSiteId = mc.getValue("WebSiteId", 0);
		boolean bContainsChildren = mc.getValue("ContainsChildren", false);
		WCMFilter filter = new WCMFilter();

		String sOrderBy = mc.getValue("orderby");
		if (CMyString.isEmpty(sOrderBy)) {
			sOrderBy = "REGIONINFOID desc";
		} else if (!ORDER_BY_PATTERN.matcher(sOrderBy).matches()) {
			throw new WCMException("排序参数不合法[orderby]");
		}
		filter.setOrder(sOrderBy);
		StringBuffer where = new StringBuffer(256);

		// 栏目ID >0
		if (ChannelId > 0) {
			Channel objChannel = Channel.findById(ChannelId);
			if (objChannel == null) {
				throw new WCMException("指定栏目不存在[ID=" + ChannelId + "]");
			}
			validRight(lu, objChannel, WCMRightTypes.REGION_LIST);
			where.append("channelid=?");
			filter.addSearchValues(ChannelId);

			// 是否包含子栏目
			if (bContainsChildren) {
				StringBuffer sbSubIds = new StringBuffer(512);
				makeQueryAllChildren(sbSubIds, objChannel, getLoginUser());
				// sbSubIds starts with a comma, so a length above 1 means at least one child id,
				// and substring(1) drops that comma: ",12,15" becomes "12,15".
				if (sbSubIds.length() > 1) {
					IdFilterSqlUtil.RangeSQL sql = IdFilterSqlUtil.make(
							"CHANNELID", sbSubIds.substring(1));
					where.append(" or ");
					where.append(sql.getSql());
					// The range fragment's placeholders are bound from getValues in order; a null
					// array means the fragment binds nothing.
					int[] values = sql.getValues();
					if (values != null) {
						for (int n : values) {
							filter.addSearchValues(n);
						}
					}
					sbSubIds.setLength(0);
				}
			}
		} else if (nWebSiteId > 0) {

			// 站点ID >0 说明传进来的是站点ID
			WebSite objWebSite = WebSite.findById(nWebSiteId);
			if (objWebSite == null) {
				throw new WCMException("指定站点不存在[ID=" + nWebSiteId + "]");
			}
			validRight(lu, objWebSite, WCMRightTypes.REGION_LIST);
			where.append("WEBSITEID=?");
			filter.addSearchValues(nWebSiteId);
			if (bContainsChildren) {
				where.append(" or CHANNELID in ");
				where.append("(select CHANNELID from WCMCHANNEL where SITEID=? and STATUS=0)");
				filter.addSearchValues(nWebSiteId);
			}
		} else if (!lu.isAdministrator()) {
			throw new WCMException("必须指定栏目ID或站点ID！");
		}
		// Only an administrator may query without a channel or site condition.
		filter.setWhere(where.toString());

		// Extra conditions from the request context are merged after the channel or site condition
		// is set.
		filter.mergeWith(mc.getExtraWCMFilter());
		return com.calbedor.components.wcm.publish.region.RegionInfos.openWCMObjs(
				null, filter);
	}

	/**
	 * 查询所有的子栏目
	 * 
	 * @param toSqlIds
	 *            查询结果，在查询就SQL语句时，可以指定其中的CHANNELID in (...)
	 * @param objChannel
	 *            父栏目
	 * @throws WCMException
	 */
	private void makeQueryAllChildren(StringBuffer toSqlIds, Channel objChannel,
			User loginUser) throws WCMException {
		// Walks the tree depth-first and appends ",id" for each child that is not deleted. A
		// deleted channel is skipped together with its whole subtree. For example, children 5
		// (which has child 7) and 6 give ",5,7,6".
		java.util.List ls = objChannel.getChildren(loginUser);
		if (ls == null || ls.isEmpty())
			return;

		for (int i = 0, size = ls.size(); i < size; i++) {
			Channel objSubChannel = (Channel) ls.get(i);
			if (objSubChannel == null || objSubChannel.isDeleted())
				continue;
			toSqlIds.append(',').append(objSubChannel.getId());
			makeQueryAllChildren(toSqlIds, objSubChannel, loginUser);
		}
	}

	public int save(MethodContext mc) throws Throwable {
		RegionInfo objInfo = null;

		User lu = ContextHelper.getLoginUser();

		int nObjectId = mc.getObjectId();

		// A positive object id edits an existing region; any other id creates a new one whose
		// request ChannelId and WebSiteId decide the add right.
		if (nObjectId > 0) {
			objInfo = RegionInfo.findById(nObjectId);
			if (objInfo == null) {
				throw new WCMException("指定的导读不存在[ID=" + nObjectId + "]");
			}
			validRight(lu, objInfo, WCMRightTypes.REGION_EDIT);
		} else {
			objInfo = new RegionInfo();

			objInfo.setChannelId(mc.getValue("ChannelId", 0));
			objInfo.setWebSiteId(mc.getValue("WebSiteId", 0));
			validRight(lu, objInfo, WCMRightTypes.REGION_ADD);
		}
		// 设置属性
		RegionInfo objInfo1 = (RegionInfo) WCMAJAXServiceHelper.setWCMObjectProperties(
				lu, mc, objInfo, null);
		if (nObjectId > 0) {
			// The rights are checked again because the properties just applied may change the
			// region's channel or site.
			validRight(lu, objInfo1, WCMRightTypes.REGION_EDIT);
		}
		// Names must be unique across all regions. A new region passes id 0, so no row is excluded
		// from the check.
		if (checkRegionName(nObjectId, objInfo1.getName())) {
			throw new WCMException("不允许创建同名的导读！");
		}
		objInfo1.save(lu);
		return objInfo1.getId();
	}

	public boolean existsSimilarName(MethodContext mc) throws Throwable {
		String sRegionName = mc.getValue("Rname");
		if (sRegionName == null || "".equals(sRegionName.trim())) {
			throw new WCMException("必须传入参数导读名称【Rname】！");
		}
		// ObjectId defaults to 0, which checks the name against every region.
		return checkRegionName(mc.getValue("ObjectId", 0), sRegionName);
	}

	/**
	 * 检查导读名称是否已经存在
	 * @param nObjectId 当前导读的objectId值 : >0时表示排除自己判断，其他判断当前名称是否已经存在
	 * @param sRegionName 导读名称
	 * @return 如果存在，返回true，否则返回false
	 * @throws WCMException
	 */
	private boolean checkRegionName(int nObjectId, String sRegionName)
			throws WCMException {
		WCMFilter objFilter = new WCMFilter("XWCMREGIONINFO", "", "",
				"RegionInfoId");
		StringBuffer toSqlWhere = new StringBuffer();
		// Counts rows in XWCMREGIONINFO with the same RName. When editing, the region's own row is
		// excluded by appending its int id to the SQL.
		toSqlWhere.append("RName=?");
		if (nObjectId > 0) {
			toSqlWhere.append(" and RegionInfoId not in (" + nObjectId + ")");
		}
		objFilter.addSearchValues(sRegionName);
		objFilter.setWhere(toSqlWhere.toString());
		return DBManager.getDBManager().sqlExecuteIntQuery(objFilter) > 0;
	}

	public Object findById(MethodContext mc) throws Throwable {
		Object result = null;
		int nObjectId = mc.getObjectId();

		// An id of 0 returns null without any right check. Other ids go through the lookup, which
		// throws when no region is found.
		if (nObjectId == 0)
			return result;
		RegionInfo RegionInfo = findById(nObjectId);

		validRight(getLoginUser(), RegionInfo, WCMRightTypes.REGION_DETAIL);

		return RegionInfo;
	}

	public Object findByIds(MethodContext mc) throws Throwable {
		Object result = null;

		return result;
	}

	/**
	 * Turns a missing region into a WCMException, so callers never receive null from here.
	 */
	private RegionInfo findById(int nObjectId) throws com.calbedor.infra.common.WCMException{
		RegionInfo RegionInfo = com.calbedor.components.wcm.publish.region.RegionInfo
				.findById(nObjectId);
		if (RegionInfo == null)
			throw new com.calbedor.infra.common.WCMException("没有找到指定的导读对象！[ID="
					+ nObjectId + "]");
		return RegionInfo;
	}

	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}
    /**
     * 删除导读信息中所有的单元信息
     * @param objRegionInfo 导读对象
     * @throws com.calbedor.infra.common.WCMException
     */
	private void deleteCellInfos(RegionInfo objRegionInfo) throws com.calbedor.infra.common.WCMException {
        if(objRegionInfo == null) return;
        // Removes every cell of the region; a null collection means there is nothing to remove.
        CellInfos cellInfos = CellInfos.findCellInfos(objRegionInfo, null);
        if(cellInfos != null) {
            cellInfos.removeAll();
        }
    }

    /**
     * 删除导读信息所有的模版中的出现记录
     * @param objRegionInfo 导读对象
     * @throws com.calbedor.infra.common.WCMException
     */
    private void deleteRegionEmploy(RegionInfo objRegionInfo) throws com.calbedor.infra.common.WCMException{
        if(objRegionInfo == null) return;
        // The manager is obtained from DreamFactory by its id and supplies the region's
        // template-use records.
        RegionEmployMgr objRegionEmployMgr = (RegionEmployMgr) DreamFactory.createObjectById("RegionEmployMgr");
        RegionEmploys regionEmploys = objRegionEmployMgr.getRegionEmploysByRegion(objRegionInfo);
        if(regionEmploys == null) return;
        regionEmploys.removeAll();
    }

    /**
	 * 判断当前用户是否有指定的权限类型
	 * 
	 * @param user
	 *            当前用户
	 * @param right
	 *            权限类型
	 * @throws WCMException
	 *             如果当前用户没有指定的权限类型则抛出异常
	 */
	private boolean validRight(User user, RegionInfo ri, int right)
			throws com.calbedor.infra.common.WCMException {
		// The channel takes precedence, and the website is checked only when no channel is found
		// for the channel id. If neither is found, the method throws. It otherwise returns true,
		// so the result only confirms that no exception was thrown.
		int nChannelId = ri.getChannelId();
		int nWebSiteId = ri.getWebSiteId();

		Channel channel = Channel.findById(nChannelId);
		WebSite website = WebSite.findById(nWebSiteId);
		BaseChannel bc = channel;
		if (bc == null) {
			bc = website;
		}
		if (bc != null) {
			if (!AuthServer.hasRight(user, bc, right)) {
				throw new com.calbedor.infra.common.WCMException("您[" + user.getName()
						+ "]没有权限管理[" + bc + "]的导读！");
			}
		} else {
			throw new com.calbedor.infra.common.WCMException("指定导读所在的栏目[ID="
					+ nChannelId + "]和站点[ID=" + nWebSiteId + "不存在");
		}
		return true;
	}

	/**
	 * 判断当前用户是否有指定的权限类型
	 * 
	 * @param user
	 *            当前用户
	 * @param cmsobj
	 *            权限所在的对象
	 * @param right
	 *            权限类型
	 * @throws WCMException
	 *             如果当前用户没有指定的权限类型则抛出异常
	 */
	private boolean validRight(User user, CMSObj cmsobj, int right)
			throws WCMException {
		if (!AuthServer.hasRight(user, cmsobj, right)) {
			throw new WCMException("您[" + user.getName() + "]没有权限管理["
					+ cmsobj + "]的导读！");
		}
		return true;
	}
}
