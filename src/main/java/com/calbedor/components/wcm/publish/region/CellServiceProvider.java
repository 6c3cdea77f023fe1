/*
 * Serves region cell requests. query and saveCells both load the region named by RegionInfoId and
 * throw if it is missing. Both then check the login user's right on the region's channel, or on
 * its site when no channel is found, before reading or writing cells. saveCells parses CellsXML
 * into CellInfo objects and turns their ids into a checked comma list. It deletes this region's
 * stored cells whose ids are not in that list, then saves each submitted cell, giving new ones the
 * region id. If saving throws, the parser's updates are cancelled.
 */
package com.calbedor.components.wcm.publish.region;

import com.calbedor.ajaxservice.xmlconvertors.XMLToCMSObj;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IGlueServiceProvider;

/**
 * 导读单元格信息的服务提供器
 * <p>
 * JSPClass:com.calbedor.components.wcm.publish.region.CellServiceProvider
 * </p>
 * 
 */
public class CellServiceProvider implements IGlueServiceProvider
{

	public void delete(MethodContext methodContext) throws Throwable
	{
	}

	public Object query(MethodContext methodContext) throws Throwable
	{
		// 标识当前导读信息
		int paramRegionInfoId = methodContext.getValue("RegionInfoId", 0);
		RegionInfo regionInfo = RegionInfo.findById(paramRegionInfoId);
		if (regionInfo == null)
			throw new WCMException("指定的导读不存在[ID=" + paramRegionInfoId + "]");
		// 对指定的栏目或站点进行权限判断
		validRight(ContextHelper.getLoginUser(), regionInfo);
		// 根据方法上下文获取过滤器
		WCMFilter wcmfilter = methodContext.getExtraWCMFilter();

		// The request's extra filter is merged into the region filter, and the lookup runs as the
		// system user; the right check above is what restricts access.
		return CellInfos.findCellInfos(regionInfo, wcmfilter);
	}

	public int save(MethodContext methodContext) throws Throwable
	{
		return 0;
	}

	// 下面两个方法不支持使用
	public Object findById(MethodContext methodContext) throws Throwable
	{
		return null;
	}

	public Object findByIds(MethodContext methodContext) throws Throwable
	{
		return null;
	}

	/**
	 * 保存导读单元格的信息
	 * 
	 * @param methodContext
	 * @throws Throwable
	 */
	public void saveCells(MethodContext methodContext) throws Throwable
	{
		// 标识当前导读信息
		int paramRegionInfoId = methodContext.getValue("RegionInfoId", 0);
		RegionInfo regionInfo = RegionInfo.findById(paramRegionInfoId);
		if (regionInfo == null)
			throw new WCMException("指定的导读不存在[ID=" + paramRegionInfoId + "]");
		// 获取操作用户
		User loginUser = ContextHelper.getLoginUser();
		// 对指定的栏目或站点进行权限判断
		validRight(loginUser, regionInfo);

		XMLToCMSObj saver = new XMLToCMSObj(loginUser, new CellInfo());
		saver.parse(methodContext.getValue("CellsXML"));
		// Both empty checks are needed. A non-empty id string that holds only blanks or commas,
		// such as " , ", passes the first check, and toIdList reduces it to "", which the second
		// check catches.
		String cellIds = saver.getObjectIds();
		if (CMyString.isEmpty(cellIds))
			throw new WCMException("没有设置任何导读内容？");
		cellIds = toIdList(cellIds);
		if (CMyString.isEmpty(cellIds))
			throw new WCMException("没有设置任何导读内容？");
		// 删除不在本次提交中的单元格
		WCMFilter filter = new WCMFilter("", CellInfo.DB_ID_NAME
				+ " not in(" + cellIds + ")", "");
		// The id list is pasted into the SQL text, which is why toIdList runs first. For example,
		// if cells 3, 4 and 5 are stored and 3 and 5 are submitted, cell 4 is found here and
		// removed.
		CellInfos existCells = CellInfos.findCellInfos(regionInfo, filter,
				loginUser);
		existCells.removeAll(true);
		// 保存提交的单元格，出错时撤销更新
		boolean bExcept = true;
		try
		{
			final int iCount = saver.getCMSObjs().length;
			for (int i = 0; i < iCount; i++)
			{
				CellInfo cellInfo = (CellInfo) saver.getCMSObjs()[i];
				if (cellInfo == null)
					continue;
				// Only new cells take the region id from the request; existing cells keep the
				// region already stored on them.
				if (cellInfo.isAddMode())
				{
					cellInfo.setRegionInfoId(paramRegionInfoId);
				}
				cellInfo.save(loginUser);
			}
			bExcept = false;
		}
		finally
		{
			if (bExcept)
				saver.cancelUpdate();
		}
	}

	/**
	 * Rebuilds the list from parsed integers. Blank parts are dropped and each remaining part is
	 * re-emitted as its int value, so " 7, ,08" becomes "7,8". Any non-numeric part throws, which
	 * keeps the list safe to place into the filter text.
	 */
	private String toIdList(String sIds) throws WCMException
	{
		StringBuffer sb = new StringBuffer();
		String[] parts = sIds.split(",");
		for (int i = 0; i < parts.length; i++)
		{
			String s = parts[i].trim();
			if (s.length() == 0)
				continue;
			int id;
			try
			{
				id = Integer.parseInt(s);
			}
			catch (NumberFormatException e)
			{
				throw new WCMException("无效的单元格ID[" + s + "]");
			}
			if (sb.length() > 0)
				sb.append(',');
			sb.append(id);
		}
		return sb.toString();
	}

	/**
	 * 判断操作用户是否拥有指定导读所属栏目管理的权限
	 * 
	 * @param loginUser
	 *            操作用户
	 * @param regionInfo
	 *            指定的导读
	 * @throws WCMException
	 */
	private void validRight(User loginUser, RegionInfo regionInfo)
			throws WCMException
	{
		// The channel is preferred. The site is used only when no channel exists for the region's
		// channel id, and right 48 is then checked against whichever one was chosen.
		int iChannel = regionInfo.getChannelId();
		int iSite = regionInfo.getWebSiteId();
		Channel channel = Channel.findById(iChannel);
		WebSite webSite = WebSite.findById(iSite);
		BaseChannel baseChannel = (channel != null ? channel
				: webSite);
		if (baseChannel == null)
			throw new WCMException("指定导读所在的栏目[ID=" + iChannel + "]和站点[ID="
					+ iSite + "不存在");
		if (!AuthServer.hasRight(loginUser, baseChannel, 48))
			throw new WCMException("您[" + loginUser.getName() + "]没有权限管理["
					+ baseChannel + "]的导读！");
	}

}
