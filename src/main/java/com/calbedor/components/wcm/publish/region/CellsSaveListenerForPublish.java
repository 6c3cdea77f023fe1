/*
 * Runs after a cell save call and rebuilds a region's usage records, optionally republishing
 * pages. It first drops the region's existing Document, Channel and Appendix RegionEmploy rows. It
 * then writes rows from the current cells: a channel row when a cell has a channel id, otherwise a
 * document row plus an appendix row when one is set. Cells with neither are skipped. When BPublish
 * is true, it finds the templates linked to the region and publishes the qualifying host pages
 * that use them. Any WCMException is printed and not rethrown, so the service caller never sees
 * listener failures.
 */
package com.calbedor.components.wcm.publish.region;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.domain.template.TemplateEmployMgr;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.common.WCMException;
import com.calbedor.webframework.config.ServiceListenerConfig;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IServiceListener;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * 该监听器的功能包括：<br>
 * 1、根据管理导读的具体信息，在RegionEmploy表中插入被导读管理的元素 <br>
 * 2、根据已有的导读关系，进行相关页面的发布
 * 
 */
public class CellsSaveListenerForPublish implements IServiceListener
{
	private static Logger s_logger = Logger
			.getLogger(CellsSaveListenerForPublish.class);

	public CellsSaveListenerForPublish()
	{
	}

	public void afterServiceExecuted(ServiceListenerConfig listener,
			MethodContext ctx, Object result)
	{
		// 标识当前导读信息
		int regionInfoId = ctx.getValue("RegionInfoId", 0);
		// 是否同时发布相关页面
		boolean bPublish = ctx.getValue("BPublish", false);
		// 获取操作用户
		User loginUser = ContextHelper.getLoginUser();
		RegionInfo temp = null;
		try
		{
			temp = RegionInfo.findById(regionInfoId);
			// 如果找不到指定的regionInfo就直接返回
			if (temp == null)
				return;

			int iRegionInfoId = temp.getId();
			RegionEmployMgr employMgr = (RegionEmployMgr) DreamFactory
					.createObjectById("RegionEmployMgr");
			// 删除以前的和文稿、栏目、附件的关联！
			final int templateType = Template.OBJ_TYPE;
			// Template is left out of the type list, so the region's template links survive this
			// cleanup and are used for publishing below.
			RegionEmploys regionEmploys = employMgr
					.getRegionEmploysByRegionAndType(iRegionInfoId, new int[]
					{ Document.OBJ_TYPE, Channel.OBJ_TYPE, Appendix.OBJ_TYPE });
			if(regionEmploys  != null)
				regionEmploys.removeAll(true);
			// 和区域关联，更新regionEmploy
			CellInfos cellInfos = CellInfos.findCellInfos(temp, null,
					loginUser);
			if(cellInfos != null)
			{
				for (int i = 0; i < cellInfos.size(); i++)
				{
					CellInfo cellInfo = (CellInfo) cellInfos.getAt(i);
					if(cellInfo == null)
						continue;
					
					final int iChnlId = cellInfo.getChnlId();
					final int iDocId = cellInfo.getDocId();
					final int iAppendxId = cellInfo.getAppendixId();
					RegionEmploy regionEmploy = new RegionEmploy();
					//如果是具体的栏目则只记录栏目
					if (iChnlId > 0)
					{
						regionEmploy.setObjId(iChnlId);
						regionEmploy.setObjType(Channel.OBJ_TYPE);
						regionEmploy.setRegionId(iRegionInfoId);
					}
					else if (iDocId > 0)
					{
						//如果是具体的文稿，同时记录其附件
						regionEmploy.setObjId(iDocId);
						regionEmploy.setObjType(Document.OBJ_TYPE);
						regionEmploy.setRegionId(iRegionInfoId);
						// The appendix row is saved immediately. The document row is saved after
						// the branch, on the same line that saves the channel case.
						if(iAppendxId > 0)
						{
							RegionEmploy appendxEmploy = new RegionEmploy();
							appendxEmploy.setObjId(iAppendxId);
							appendxEmploy.setObjType(Appendix.OBJ_TYPE);
							appendxEmploy.setRegionId(iRegionInfoId);
							
							appendxEmploy.save(loginUser);
						}
					}
					else
					{
						continue;
					}
					regionEmploy.save(loginUser);
				}
			}
			// 如果发布标识为false，则不需要进行发布
			if (!bPublish)
			{
				//不进行任何的发布操作！
				return;
			}
			
			// Publishing starts from the templates linked to this region; each template's
			// employers are the host pages built from it.
			RegionEmploys regionEmploysTemplate = employMgr
					.getRegionEmploysByRegionAndType(iRegionInfoId,
							new int[] { templateType });
			if (regionEmploysTemplate == null)
			{
				//不进行发布的后续操作！
				return;
			}
			
			TemplateEmployMgr templateMgr = (TemplateEmployMgr) DreamFactory
			.createObjectById("TemplateEmployMgr");
			for (int i = 0; i < regionEmploysTemplate.size(); i++)
			{
				RegionEmploy regionEmploy = (RegionEmploy) regionEmploysTemplate
						.getAt(i);
				if (regionEmploy == null)
					continue;
				final int iObjId = regionEmploy.getObjId();
				Template template = Template.findById(iObjId);
				if (template == null)
					continue;
				List list = templateMgr.getEmployers(template, null);
				if (list == null)
					continue;
				// 发布list中的宿主页面
				for (int k = 0; k < list.size(); k++)
				{
					IPublishElement publishElement = (IPublishElement) list.get(k);
					if (publishElement == null)
						continue;
					// Websites are checked with task type 5 and other elements with 17. An element
					// the login user lacks the right for is logged at debug level and skipped, so
					// the loop continues.
					int taskType = publishElement.getType() == WebSite.OBJ_TYPE ? 5 : 17;
					if (!AuthServer.hasRight(ContextHelper.getLoginUser(), publishElement
							.getSubstance(), taskType))
					{
						s_logger.debug("用户" + ContextHelper.getLoginUser()
								+ "没有权限发布：" + publishElement.getSubstance());
						continue;
					}

					// Only elements whose folder allows the outline page task are published. The
					// element is cast to IPublishFolder and passed to publishFolder with 8.
					if (publishElement.getFolder().canDoOutlinePageTask())
						PublishServer.getInstance().publishFolder(
								(IPublishFolder) publishElement, 8);
					else
						continue;
				}
			}
		}
		catch (WCMException e)
		{
			// Errors are printed and swallowed. Any usage rows saved before the failure remain in
			// place.
			e.printStackTrace();
		}
	}
}
