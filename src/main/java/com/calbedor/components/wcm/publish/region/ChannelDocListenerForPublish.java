/*
 * Reacts to changes on document-channel links, but only when DOCSTATUS changes on a published link
 * to a negative value. It then finds the region usage rows that point at the document. For each
 * region it deletes the cells holding that document and publishes the host pages of every template
 * linked to the region. The usage rows are then removed. Objects that are not ChnlDoc are logged
 * as errors and ignored.
 */
package com.calbedor.components.wcm.publish.region;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.domain.template.TemplateEmployMgr;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * 该监听器监听的对象为文稿对象！
 * <p>
 * 该监听器的功能包括： <br>
 * 1、对停止发布和废稿的文稿，需要查询该文稿是否被某些导读项所引用！<br>
 * 2、如果被引用，则在RegionEmploy表中删除和该文稿相关的导读相关信息！<br>
 * 3、如果该文稿是正确发布的，则需要根据管理该文稿的导读，得到相应页面， 并将这些页面进行监视发布
 */
public class ChannelDocListenerForPublish implements IObjectLCListenerOnModify
{
	private static Logger s_logger = Logger
			.getLogger(ChannelDocListenerForPublish.class);

	public ChannelDocListenerForPublish()
	{

	}

	public void notifyOnModifyObj(BaseObj obj, int nEventType) throws WCMException
	{
		if (!(obj instanceof ChnlDoc))
		{
			s_logger.error("Listener[" + this.getClass() + "]不能监听对象["
					+ obj.getClass() + "]的修改！");
			return;
		}

		ChnlDoc wcmObj = (ChnlDoc) obj;
		// Three gates apply in order: DOCSTATUS must have changed, the link must be published, and
		// the new status must be below zero. For example, a change to status 10 passes the first
		// two gates and returns at the third.
		if (!wcmObj.isChangeProperty("DOCSTATUS"))
		{
			return;
		}

		if (!wcmObj.isPublished())
		{// 没有发布过的文稿不需要处理
			return;
		}

		if (wcmObj.getNewPropertyAsInt("DOCSTATUS", 0) >= 0)
		{
			return;
		}
		// 将进行记录，解除导读和文稿之间的关联关系，并且将关联的宿主页面进行负责人监视发布
		updateRegionEmployAndPublish(wcmObj.getDocId());
	}

	/**
	 * 更新导读和文稿的关联信息，并且发布相应的宿主页面
	 */
	private void updateRegionEmployAndPublish(int articleId)
			throws WCMException
	{
		TemplateEmployMgr templateMgr = (TemplateEmployMgr) DreamFactory
				.createObjectById("TemplateEmployMgr");
		RegionEmployMgr employMgr = (RegionEmployMgr) DreamFactory
				.createObjectById("RegionEmployMgr");

		// 获取引用该文稿的导读关联
		RegionEmploys regionEmploys = getRegionEmploysByObj(articleId);
		if (regionEmploys == null || regionEmploys.size() == 0)
		{
			s_logger.debug("文档[" + articleId + "]没有被任何导读使用！");
			return;
		}
		for (int i = 0; i < regionEmploys.size(); i++)
		{
			RegionEmploy regionEmploy = (RegionEmploy) regionEmploys.getAt(i);
			if (regionEmploy == null)
				continue;
			final int iRegionId = regionEmploy.getRegionId();
			RegionInfo regionInfo = RegionInfo.findById(iRegionId);
			if (regionInfo == null)
				continue;
			// 删除导读Cell里面对应的内容
			deleteRegionCell(regionInfo, articleId);
			// 获取导读所在的模板
			RegionEmploys regionEmploysTemplate = employMgr
					.getRegionEmploysByRegionAndType(iRegionId, new int[]
					{ Template.OBJ_TYPE });
			if (regionEmploysTemplate == null)
			{
				continue;
			}
			for (int j = 0; j < regionEmploysTemplate.size(); j++)
			{
				RegionEmploy regionEmployTemp = (RegionEmploy) regionEmploysTemplate
						.getAt(j);
				if (regionEmployTemp == null)
					continue;
				final int iObjId = regionEmployTemp.getObjId();
				Template template = Template.findById(iObjId);
				if (template == null)
					continue;
				// 发布宿主页面
				List list = templateMgr.getEmployers(template, null);
				if (list == null)
				{
					continue;
				}
				publishHost(list);
			}
			// The usage rows are removed only after the host pages for this region have been
			// handled.
			regionEmploys.removeAll();
		}
	}

	private RegionEmploys getRegionEmploysByObj(int articleId)
			throws WCMException
	{
		RegionEmployMgr employMgr = (RegionEmployMgr) DreamFactory
				.createObjectById("RegionEmployMgr");

		return employMgr.getRegionEmploysByObj(articleId, Document.OBJ_TYPE);
	}

	private void deleteRegionCell(RegionInfo regionInfo, int articleId)
			throws WCMException
	{
		// DocId=? is merged with the region condition, so only this region's cells pointing at the
		// document are deleted; the lookup runs as the system user.
		WCMFilter filter = new WCMFilter("", "DocId=?", "");
		filter.addSearchValues(articleId);
		CellInfos cellInfos = CellInfos.findCellInfos(regionInfo, filter);
		cellInfos.removeAll();
	}

	/**
	 * 负责人监视发布宿主页面
	 * 
	 * @param list
	 * @throws WCMException
	 */
	private void publishHost(List list) throws WCMException
	{
		// Uses the same rules as the save listener. Websites need task type 5 and other elements
		// 17, checked against the login user. Elements without the right are logged and skipped.
		// Only folders that allow the outline page task are published, passing 8.
		for (int k = 0; k < list.size(); k++)
		{
			IPublishElement publishElement = (IPublishElement) list.get(k);
			if (publishElement == null)
				continue;
			int taskType = publishElement.getType() == WebSite.OBJ_TYPE ? 5 : 17;
			if (!AuthServer.hasRight(ContextHelper.getLoginUser(), publishElement
					.getSubstance(), taskType))
			{
				s_logger.debug("用户" + ContextHelper.getLoginUser()
						+ "没有权限发布：" + publishElement.getSubstance());
				continue;
			}

			if (publishElement.getFolder().canDoOutlinePageTask())
				PublishServer.getInstance().publishFolder(
						(IPublishFolder) publishElement, 8);
			else
				continue;
		}
	}
}
