/*
 * Runs a bulk upgrade of form data stored as info views. adapterHistory chains four steps: resave
 * every info view through the info view service, rename outline and search field entries on views
 * and then on channels, and copy each document's DocFlag into WCMChnlDoc. autoCreateHistoryDocs is
 * a separate second step; it selects documents with docflag>0, limited by channel, site or info
 * view, and saves form data for each one through a store server that is created lazily and cached.
 * Each loop catches WCMException for one record, logs it and moves on, so a single bad view,
 * channel or document does not end the batch.
 */
package com.calbedor.ajaxservice;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.infoview.InfoViewHelper;
import com.calbedor.components.infoview.db.InfoViewDBStoreServer;
import com.calbedor.components.infoview.persistent.InfoView;
import com.calbedor.components.infoview.persistent.InfoViewEmploy;
import com.calbedor.components.infoview.persistent.InfoViewEmploys;
import com.calbedor.components.infoview.persistent.InfoViews;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;
import com.calbedor.service.IInfoViewService;
import com.calbedor.service.ServiceHelper;
import com.calbedor.service.impl.InfoViewService;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import org.apache.log4j.Logger;

public class InfoviewDataToolService implements ISelfDefinedServiceProvider {
	private static Logger logger = Logger.getLogger(InfoviewDataToolService.class);
 
    /**
     * Created in the constructor and used only by rebuildAllInfoViews to resave each view.
     */
    IInfoViewService m_oInfoviewService = null;
	/**
	 * Left null until getInfoViewDBStoreServer first runs, then reused for every later document.
	 */
	private InfoViewDBStoreServer m_oInfoViewDBStoreServer =null;

	
	public InfoviewDataToolService() {
		m_oInfoviewService = new InfoViewService();
	}
	
	/**
	 * 执行完整的表单升级操作
	 */
	public void adapterHistory(MethodContext mc) throws WCMException {
		// The steps run in a fixed order: views are rebuilt and their field lists renamed before
		// the channel pass, which derives DB field names from each channel's info view. The
		// DocFlag sync runs last.
		System.out.println(I18NMessage.get(InfoviewDataToolService.class,"InfoviewDataToolService.label1","表单升级操作第一步开始."));
		rebuildAllInfoViews(mc);
		renderAllInfoViewSearchOutlineFields(mc);
		renderAllChannelOutlineFields(mc);
		syncChnlDocFlag(mc);
		System.out.println(I18NMessage.get(InfoviewDataToolService.class,"InfoviewDataToolService.label2","表单升级操作第一步成功."));
	}
	
	public void syncChnlDocFlag(MethodContext mc) throws WCMException
	{
		logger.info(I18NMessage.get(InfoviewDataToolService.class,"InfoviewDataToolService.label3","同步文档的DocFlag到ChnlDoc表中."));
		// The scalar subquery yields NULL for a row whose document has DocFlag<=0 or no longer
		// exists, so those WCMChnlDoc rows get a NULL DocFlag rather than keeping their old value.
		String soSQL = "update WCMChnlDoc set DocFlag=(select DocFlag from WCMDocument where DocFlag>0  and DocId=WCMChnlDoc.DocId)";
		DBManager.getDBManager().sqlExecuteUpdate(new String[]{soSQL});
	}
	
	/**
	 * 根据docflag自动创建表单数据。
	 */
	public void autoCreateHistoryDocs(MethodContext mc) throws WCMException {
		System.out.println(I18NMessage.get(InfoviewDataToolService.class,"InfoviewDataToolService.label4","表单升级操作第二步开始."));
		logger.info(I18NMessage.get(InfoviewDataToolService.class,"InfoviewDataToolService.label5","遍历docflag>0的文档列表，保存相关的字段，生成新的表单数据."));
		User loginUser = getLoginUser();
		WCMFilter filter = new WCMFilter();
		String channelIds = CMyString.showNull(mc.getValue("ChannelIds"),mc.getValue("ChannelId"));
		String siteIds = CMyString.showNull(mc.getValue("SiteIds"),mc.getValue("SiteId"));
		// Scope is chosen in priority order: explicit channel ids, then every channel of the given
		// sites, then the channels bound to the given info view. If none applies, channelIds stays
		// empty.
		if(channelIds==null || channelIds.length()<=0)
		{
			// 查找站点下的栏目
			if(siteIds!=null && siteIds.length()>0)
			{
				Channels channels = new Channels(loginUser);
				channels.open(new WCMFilter("","siteid in("+toIdList(siteIds)+")","","CHANNELID"));
				channelIds = channels.getIdListAsString();
			}else
			{
				// 查找特定表单的
				int nInfoViewId = mc.getValue("InfoViewId",0);
				if(nInfoViewId!=0)
				{
					InfoViewEmploys objs = new InfoViewEmploys(loginUser);
					// The EmployerID values of the matching bindings become the channel id list.
					objs.open(new WCMFilter("","InfoViewID="+nInfoViewId+" and EmployerType=101","","EmployerID"));
					channelIds = objs.getIdListAsString();
				}
			}
		}
		// With no channel ids the where clause stays unset, so the merged filter selects every
		// document with docflag>0 across the system.
		if(!CMyString.isEmpty(channelIds))
		{
			filter.setWhere("docchannel in("+toIdList(channelIds)+")");
		}
		filter.mergeWith(new WCMFilter("","docflag>0",""));
		Documents  docs = new Documents(loginUser);
		docs.open(filter);
		for (int i = 0; i < docs.size(); i++) 
		{
			int nDocId = 0;
			// nDocId is reset for each document, so the error log shows 0 when the failure happens
			// before the id is read.
			try {
				Document currDoc = (Document) docs.getAt(i);
				if(currDoc!=null)
				{
					nDocId = currDoc.getId();
					// 保存表单数据
					getInfoViewDBStoreServer().saveInfoViewData(currDoc.getFlag(),currDoc);
					logger.info(I18NMessage.get(InfoviewDataToolService.class,"InfoviewDataToolService.label6","成功为文档[")+currDoc+I18NMessage.get(InfoviewDataToolService.class,"InfoviewDataToolService.label7","]创建/更新元数据."));
				}
			}catch (WCMException e) {
				logger.info(I18NMessage.get(InfoviewDataToolService.class,"InfoviewDataToolService.label8","为文档[")+nDocId+I18NMessage.get(InfoviewDataToolService.class,"InfoviewDataToolService.label9","]创建/更新元数据出错."),e);
			}
		}
		logger.info(I18NMessage.get(InfoviewDataToolService.class,"InfoviewDataToolService.label10","表单升级操作第二步成功."));
	}
	
	/**
	 * 只保留逗号分隔列表中的整数ID，避免拼接到SQL中的参数被注入。
	 */
	private static String toIdList(String ids)
	{
		// Example: " 3, x,5" splits into " 3", " x" and "5". The middle part fails to parse and is
		// dropped, so the result is "3,5". A comma is added only once sb already holds an id, so
		// there is no leading separator.
		StringBuilder sb = new StringBuilder();
		String[] parts = ids.split(",");
		for (int k = 0; k < parts.length; k++)
		{
			try {
				int id = Integer.parseInt(parts[k].trim());
				if(sb.length()>0)
				{
					sb.append(',');
				}
				sb.append(id);
			}catch (NumberFormatException e) {
				// 非数字的项直接忽略
			}
		}
		return sb.toString();
	}
	
	private InfoViewDBStoreServer getInfoViewDBStoreServer() throws WCMException
	{
		if(m_oInfoViewDBStoreServer==null)
		{
			m_oInfoViewDBStoreServer=(InfoViewDBStoreServer) DreamFactory.createObjectById("InfoViewDBStoreServer");
		}
		// Checked again after creation because the factory may return null. Callers then get a
		// WCMException instead of a NullPointerException later on.
		if(m_oInfoViewDBStoreServer==null)
		{
			throw new WCMException(I18NMessage.get(InfoviewDataToolService.class,"InfoviewDataToolService.label11","对不起，无法找到稀疏数据应用！请检查您的WCM！"));
		}
		return m_oInfoViewDBStoreServer;
	}
	

	public void renderAllChannelOutlineFields(MethodContext mc) throws WCMException
	{
		logger.info(I18NMessage.get(InfoviewDataToolService.class,"InfoviewDataToolService.label12","替换栏目的检索字段，自动生成相应的DB字段."));
		InfoViewEmploys objs = new InfoViewEmploys(getLoginUser());
		objs.open(null);
		for (int i = 0; i < objs.size(); i++) {
			int nId = 0;
			try {
				InfoViewEmploy obj = (InfoViewEmploy) objs.getAt(i);
				CMSObj oCMSObj = obj.getEmployer();
				InfoView infoView = obj.getInfoView();
				// Only bindings whose employer is a Channel and whose info view exists are
				// processed. Any other binding is skipped silently.
				if(oCMSObj==null || infoView==null || !(oCMSObj instanceof Channel))
				{
					continue;
				}
				Channel channel = (Channel)oCMSObj;
				nId = channel.getId();
				logger.info(I18NMessage.get(InfoviewDataToolService.class,"InfoviewDataToolService.label13","替换栏目的概览字段[channelid=")+nId+"].");
				String outlines = channel.getOutlineFields();
				if(!CMyString.isEmpty(outlines))
				{
					// A matched entry is replaced by the bare new name, which drops its
					// surrounding spaces. Entries that do not match keep their spacing. Example:
					// "TITLE, ARCHIVESERIAL" becomes "TITLE,DOCNO".
					String[] fieldNames = outlines.split(",");
					for (int y = 0; y < fieldNames.length; y++) 
					{
						if(fieldNames[y].trim().equalsIgnoreCase("ARCHIVESERIAL"))
						{
							fieldNames[y]="DOCNO";
						}
						if(fieldNames[y].trim().equalsIgnoreCase("POSITIONCODE"))
						{
							fieldNames[y]="RANDOMSERIAL";
						}
					}
					outlines = CMyString.join(fieldNames,",");
					channel.setOutlineFields(outlines);
					// The DB field list is recomputed from the renamed outline, so the
					// OutlineDBFields property matches the new names before the channel is saved.
					String outlineDBFields = InfoViewHelper.getDBFieldsByFields(infoView,outlines,true);
					channel.setProperty("OutlineDBFields",outlineDBFields);
					// 保存栏目
					ServiceHelper.createChannelService().save(channel);
				}
			}catch (WCMException e) {
				logger.error(I18NMessage.get(InfoviewDataToolService.class,"InfoviewDataToolService.label13","替换栏目的概览字段[channelid=")+nId+I18NMessage.get(InfoviewDataToolService.class,"InfoviewDataToolService.label14","]时出错"),e);
			}
		}
	}
	
	
	public void renderAllInfoViewSearchOutlineFields(MethodContext mc) throws WCMException
	{
		logger.info(I18NMessage.get(InfoviewDataToolService.class,"InfoviewDataToolService.label15","替换视图的检索字段，概览字段，自动生成相应的DB字段."));
		InfoViews objs = new InfoViews(getLoginUser());
		objs.open(null);
		for (int i = 0; i < objs.size(); i++) {
			int nId = 0;
			try {
				InfoView infoView = (InfoView) objs.getAt(i);
				if(infoView!=null)
				{
					nId = infoView.getId();
					logger.info(I18NMessage.get(InfoviewDataToolService.class,"InfoviewDataToolService.label16","替换视图的检索字段，概览字段[infoviewid=")+nId+"].");
					// The view is saved whenever either list is non-empty, even if no entry in it
					// was renamed.
					boolean blnNeedSave = false;
					String outlines = infoView.getOutlineFields();
					if(!CMyString.isEmpty(outlines))
					{
						blnNeedSave = true;
						// The outline and search lists get the same two renames as the channel
						// pass: ARCHIVESERIAL to DOCNO and POSITIONCODE to RANDOMSERIAL, with case
						// ignored.
						String[] fieldNames = outlines.split(",");
						for (int y = 0; y < fieldNames.length; y++) 
						{
							if(fieldNames[y].trim().equalsIgnoreCase("ARCHIVESERIAL"))
							{
								fieldNames[y]="DOCNO";
							}
							if(fieldNames[y].trim().equalsIgnoreCase("POSITIONCODE"))
							{
								fieldNames[y]="RANDOMSERIAL";
							}
						}
						outlines = CMyString.join(fieldNames,",");
						infoView.setOutlineFields(outlines);
					}
					
					String inputitems = infoView.getSearchFields();
					if(!CMyString.isEmpty(inputitems))
					{
						blnNeedSave = true;
						String[] fieldNames = inputitems.split(",");
						for (int y = 0; y < fieldNames.length; y++) 
						{
							if(fieldNames[y].trim().equalsIgnoreCase("ARCHIVESERIAL"))
							{
								fieldNames[y]="DOCNO";
							}
							if(fieldNames[y].trim().equalsIgnoreCase("POSITIONCODE"))
							{
								fieldNames[y]="RANDOMSERIAL";
							}
						}
						inputitems = CMyString.join(fieldNames,",");
						infoView.setSearchFields(inputitems);
					}
					if(blnNeedSave)
						infoView.save();
				}
			}catch (WCMException e) {
				logger.error(I18NMessage.get(InfoviewDataToolService.class,"InfoviewDataToolService.label16","替换视图的检索字段，概览字段[infoviewid=")+nId+I18NMessage.get(InfoviewDataToolService.class,"InfoviewDataToolService.label14","]时出错"),e);
			}
		}
	}
	
	public void rebuildAllInfoViews(MethodContext mc) throws WCMException
	{
		logger.info(I18NMessage.get(InfoviewDataToolService.class,"InfoviewDataToolService.label17","准备为系统所有视图创建表结构."));
		InfoViews objs = new InfoViews(getLoginUser());
		objs.open(null);
		for (int i = 0; i < objs.size(); i++) {
			int nId = 0;
			try {
				InfoView infoView = (InfoView) objs.getAt(i);
				nId = infoView.getId();
				logger.info(I18NMessage.get(InfoviewDataToolService.class,"InfoviewDataToolService.label18","重新整理表单[infoviewid=")+nId+I18NMessage.get(InfoviewDataToolService.class,"InfoviewDataToolService.label19","]文件以生成DB结构."));
				// The unchanged view is passed back to the service's save, and that save
				// regenerates its DB structure. A failure here is logged per view and the loop
				// continues.
				m_oInfoviewService.save(infoView);
			}catch (WCMException e) {
				logger.error(I18NMessage.get(InfoviewDataToolService.class,"InfoviewDataToolService.label18","重新整理表单[infoviewid=")+nId+I18NMessage.get(InfoviewDataToolService.class,"InfoviewDataToolService.label20","]文件以生成DB结构时出错"),e);
			}
		}
	}
	
	private User getLoginUser() {
		// Each pass opens its lists as this user, which is read from the request context at call
		// time.
		return ContextHelper.getLoginUser();
	}
}
