/*
 * Exposes publishing operations on websites, channels and documents to the AJAX service layer:
 * reading and saving publish settings, publishing or withdrawing one or many elements, previewing
 * them as signed URLs, and keeping a timed withdrawal schedule. Each entry point takes a
 * MethodContext, resolves the logged-in user and the target through PublishElementFactory, and
 * checks a numeric right through AuthServer, DocumentAuthServer or a workflow validation. The real
 * work is then handed to the PublishServer instance held in a field. Right indexes are picked per
 * element type by two switch helpers, and the withdrawal worker id is looked up lazily and cached
 * in a static field shared by all instances.
 */
package com.calbedor.ajaxservice;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.job.JobWorkerType;
import com.calbedor.components.common.job.Schedule;
import com.calbedor.components.common.job.Schedules;
import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishElements;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.wcm.content.domain.ChannelMgr;
import com.calbedor.components.wcm.content.domain.auth.DocumentAuthServer;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.publish.WCMContentPublishConfig;
import com.calbedor.components.wcm.publish.WCMFolderPublishConfig;
import com.calbedor.components.wcm.publish.domain.job.WithDrawJobWorker;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.config.ConfigConstants;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.wcm.publish.PreviewURLSign;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 对象发布服务
 */
public class PublishServiceProvider implements ISelfDefinedServiceProvider {
	private static Logger logger = Logger.getLogger(PublishServiceProvider.class);
	
	/**
	 * 发布服务器对象
	 */
	private PublishServer m_oPublishServer = null;
	
	public PublishServiceProvider(){
		// Fetched once per provider; the publish, delete and preview calls below all go through
		// this same server.
		this.m_oPublishServer = PublishServer.getInstance();
	}
	
	/**
	 * 获得发布元素的发布属性对象
	 * @param context MethodContext
	 */
	public Object getPublishConfig(MethodContext context) throws Throwable {
		 // An object id of 0 means nothing is selected, so an empty string is returned instead of
		 // a config object, before any lookup or right check.
		 if (context.getObjectId() == 0) return "";
		User loginUser = getLoginUser();
		//找到需要发布的对象
		IPublishElement element = findPublishElement(context);

		//权限判断
		//如果是根网站或根栏目
		if(element.isFolder() && ((IPublishFolder)element).isRoot()) { 
			// A root folder's substance is cast to WebSite and checked with WebSiteHelper
			// visibility instead of the right index 64 used for every other element.
			WebSite ir = (WebSite)element.getSubstance();
			if (!WebSiteHelper.isVisible(loginUser, ir)) {
				throw new WCMException(I18NMessage.get(PublishServiceProvider.class,"PublishServiceProvider.label1", "您没有权限浏览：") + ir + I18NMessage.get(PublishServiceProvider.class,"PublishServiceProvider.label2", "的发布属性！"));
			}
		} else {
			if (!AuthServer.hasRight(loginUser, element.getSubstance(), 64)) {
				throw new WCMException(I18NMessage.get(PublishServiceProvider.class,"PublishServiceProvider.label1", "您没有权限浏览：") + element.getInfo() + I18NMessage.get(PublishServiceProvider.class,"PublishServiceProvider.label2", "的发布属性！"));
			}
		}
		if(element.isFolder()) { //如果是栏目
			return new WCMFolderPublishConfig((IPublishFolder)element);
		} else { //如果是文档
			return new WCMContentPublishConfig(loginUser, (IPublishContent)element);
		}
	}
	
	/**
	 * 保存发布信息，
	 *
	 * @param context MethodContext
	 * @return Return
	 */
	public boolean savePublishConfig(MethodContext context) throws Throwable {
		User loginUser = getLoginUser();
		//找到需要发布的对象
		IPublishElement element = findPublishElement(context);
		// A positive FlowDocId means the save happens inside a workflow step, so a document is
		// checked through validateWorkFlowRight (with argument 0) instead of isCanDoSave; folders
		// always take the isCanDoSave path.
		int FlowDocId = context.getValue("FlowDocId",0);
		if (element.isFolder() || FlowDocId <= 0) {
			//权限判断
			//判断该配置项是否有保存的权限
			if(!element.isCanDoSave(loginUser)) {
				throw new WCMException(I18NMessage.get(PublishServiceProvider.class,"PublishServiceProvider.label1", "您没有权限浏览：") + element.getInfo() + I18NMessage.get(PublishServiceProvider.class,"PublishServiceProvider.label2", "的发布属性！"));
			}
		} else {
			WCMProcessServiceHelper.validateWorkFlowRight(loginUser,element.getSubstance(),FlowDocId,0,
					I18NMessage.get(PublishServiceProvider.class,"PublishServiceProvider.label3", "发布"));
		}
		if(element.isFolder()) { //如果是栏目
			WCMFolderPublishConfig pc = (WCMFolderPublishConfig)WCMAJAXServiceHelper.setWCMObjectProperties(loginUser, context, new WCMFolderPublishConfig((IPublishFolder)element), new String[] {"ObjectId"});
			//新建且未选择模板时不设置模板
			if (!("true".equals(context.getValue("isAdd")) && "0".equals(context.getValue("OutlineTemplates")) && context.getValue("DetailTemplate", 0) == 0)) {
				// This block runs unless all three hold: isAdd is "true", OutlineTemplates is "0"
				// and DetailTemplate is 0. For example isAdd=true, OutlineTemplates=0,
				// DetailTemplate=5 still sets both templates.
				if (context.containsParameter("OutlineTemplates")) {
					pc.setOutlineTemplateId(context.getValue("OutlineTemplates"));
				}
				if (context.containsParameter("DetailTemplate")) {
					pc.setDetailTemplateId(context.getValue("DetailTemplate", 0));
				}
			}
			if (context.containsParameter("InfoviewPrintTemplate")) {
				pc.setInfoviewPrintTemplateId(context.getValue("InfoviewPrintTemplate", 0));
			}
			if (context.containsParameter("STATUSESCANDOPUB")||context.containsParameter("StatusIdAfterModify")) {
				// Status definition is turned on when STATUSESCANDOPUB is non-empty or when
				// StatusIdAfterModify is present at all, whatever its value.
				pc.setDefineStatus(!CMyString.isEmpty(context.getValue("STATUSESCANDOPUB"))||context.containsParameter("StatusIdAfterModify"));
			}
			if (context.containsParameter("ScheduleMode")) {
				// Any non-zero ScheduleMode enables the folder's own schedule; 0 disables it.
				pc.setDefineSchedule(context.getValue("ScheduleMode", 0) != 0);
			}
			pc.canEdit(loginUser);
			// Saved with the same user that passed the right check above.
			pc.save(loginUser);
		} else { //如果是文档
			// For a document, only the detail template and a scheduled publish time are applied;
			// ScheduleTime is read with a new CMyDateTime as its default.
			WCMContentPublishConfig pc = new WCMContentPublishConfig(loginUser, (IPublishContent)element);
			if (context.containsParameter("DetailTemplate")) {
				pc.setDetialTemplate(context.getValue("DetailTemplate", 0));
			}
			if (context.containsParameter("ScheduleTime")) {
				pc.setSchedulePublish(context.getValue("ScheduleTime", new CMyDateTime()));
			}
		}
		return true;
	}

	/**
	 * 发布对象
	 *
	 * @param context MethodContext
	 */
	public void publish(MethodContext context) throws Throwable {
		// 参数: objectID, objectType, publishType
		User loginUser = getLoginUser();
		// PublishType defaults to 8 when absent; publishElement routes on it, with 7, 10 and 13
		// taking their own branches.
		int publishType = context.getValue("PublishType", 8);
		String objectIds = context.getObjectIds();
		//搜索要发布的对象
		int objectType = context.getValue("ObjectType", 0);
		IPublishElements outs = PublishElementFactory.lookupElements(objectType, objectIds);
		IPublishElement e = null;	
		//逐个执行发布动作			
		for(int i=0, size=outs.size(); i<size; i++) {
			e = outs.get(i);
			// Null entries from the lookup are skipped instead of failing the whole batch.
			if(e != null) {
				// A failed right check in publishElement throws and ends the loop, so elements
				// earlier in the list are already published while later ones are not.
				publishElement(loginUser, e, publishType,context);
			}
		}
	}
	
	/**
	 * 预览对象，本方法应该输入方法返回值为json对象
	 *
	 * @param context MethodContext
	 * @return Return
	 */
	public String preview(MethodContext context) throws Throwable {
		// 参数: objectID, objectType
		User loginUser = getLoginUser();
		
		String objectIds = context.getObjectIds();
		int objectType = context.getValue("ObjectType", 0);
		IPublishElements outs = PublishElementFactory.lookupElements(objectType, objectIds);
		
		// The same template from TemplateId is used for every element in the batch.
		Template template = Template.findById(context.getValue("TemplateId", 0));
		
		IPublishFolder ef = null;
		// When FolderId is positive, each document is set into that folder through setFolder
		// before it is previewed.
		if (context.getValue("FolderId", 0) > 0) {
			ef = findFolder(context);
		}
		
		// One-slot out parameter that previewFolder and previewContent write a warning into.
		String sMessage[] = new String[1];
		Map mOuterResult = new HashMap(2);
		int nURLCount = 0;
		// One map per looked-up element, in lookup order; each holds URLs plus either an
		// Exception, or a Name with an optional Warning or Exception.
		Object aryResult[] = new Object[outs.size()];
		Map mInnerResult = null;
		IPublishElement e=null;
		for(int i=0, size=outs.size(); i<size; i++) {
			mInnerResult = new HashMap(2);
			e = outs.get(i);
			if (e == null) {
				mInnerResult.put("Exception", I18NMessage.get(PublishServiceProvider.class,"PublishServiceProvider.label4", "对象没有找到!"));
				mInnerResult.put("URLs", new String[0]);
			} else {
				mInnerResult.put("Name", e.getInfo());
				// Documents (type 605, whose substance is cast to Document) are checked through
				// DocumentAuthServer, other types through AuthServer, each with the index from
				// getPreviewRightIndexByType.
				int rightIndex = this.getPreviewRightIndexByType(e.getType());
				boolean bCanView = true;
				if (e.getType() == 605) {
					bCanView = DocumentAuthServer.hasRight(loginUser,null, (Document)e.getSubstance(), rightIndex);
				} else {
					bCanView = AuthServer.hasRight(loginUser, e.getSubstance(), rightIndex);
				}
				if (!bCanView) {
					mInnerResult.put("Exception", I18NMessage.get(PublishServiceProvider.class,"PublishServiceProvider.label5", "对不起，您[") + loginUser.getName() + I18NMessage.get(PublishServiceProvider.class,"PublishServiceProvider.label6", "]没有权限进行预览操作！"));
					mInnerResult.put("URLs", new String[0]);
				} else {
					String strResult[] = null;
					
					try {
						if(e.isFolder()) 
							strResult = m_oPublishServer.previewFolder((IPublishFolder)e, sMessage, template);
						else {
							IPublishContent tempContents = (IPublishContent)e;
							if (ef != null) {
								tempContents.setFolder(ef);
							}
							// Content preview yields one URL, wrapped in a one-element array so
							// both branches share the signing and counting below.
							strResult = new String[1];
							strResult[0] = m_oPublishServer.previewContent((IPublishContent)e, sMessage, template);
						}						
						// The URLs are passed to PreviewURLSign with KEY_PRIVATE_PREVIEW_ACCESS
						// before being returned.
						PreviewURLSign.getUniqueSignedStrs(strResult, KEY_PRIVATE_PREVIEW_ACCESS); 
						if (sMessage[0] != null) {
							mInnerResult.put("Warning", sMessage[0]);
						}
					} catch (Exception ex) {
						strResult = new String[0];
						String sMsg = ex.getMessage();
						// Only the first line of the message is kept: "Bad template\nat ..."
						// becomes "Bad template"; a message with no newline, or one starting with
						// it (index 0), is kept whole, and the full stack trace goes into
						// ExceptionDetail.
						int hh = sMsg == null ? -1 : sMsg.indexOf('\n');
						if(hh>0)
							sMsg = sMsg.substring(0,hh);
						mInnerResult.put("Exception", sMsg);
						mInnerResult.put("ExceptionDetail", CMyException.getStackTraceText(ex));
					}
					// Failed elements add 0, and denied or missing ones never reach here, so
					// URLCount counts only URLs actually produced.
					nURLCount += strResult.length;
					mInnerResult.put("URLs", strResult);
				}
			}
			aryResult[i] = mInnerResult;
		}
		// URLCount is stored as a string, not a number, in the JSON result.
		mOuterResult.put("URLCount", String.valueOf(nURLCount));
		mOuterResult.put("Data", aryResult);
		context.setReturnJSON(true);
		return JSONHelper.toSimpleJSON(mOuterResult, 0);
	}
	
	/***
	 * 把文档发布到选择的栏目中
	 * @param context
	 * @throws Throwable
	 */
	public void publishContents(MethodContext context) throws Throwable {
		// 参数: objectID, objectType
		User loginUser = getLoginUser();
		int publishType = context.getValue("PublishType", 8);		
		// findFolder throws when FolderType/FolderId don't resolve, so the right check below
		// always has a target.
		IPublishFolder relContent = findFolder(context);	//需要把文档发布到选择的栏目中
		String objectIds = context.getObjectIds();
		int objectType = context.getValue("ObjectType", 0);
		IPublishElements outs = PublishElementFactory.lookupElements(objectType,objectIds);		
		// The right (39) is checked once against the target folder, not per document.
		if (!AuthServer.hasRight(loginUser, relContent.getSubstance(), 39)) {
			throw new WCMException(I18NMessage.get(PublishServiceProvider.class,"PublishServiceProvider.label5", "对不起，您[") + loginUser.getName() + I18NMessage.get(PublishServiceProvider.class,"PublishServiceProvider.label7", "]没有权限进行发布操作！"));	//没有权限发布
		}
		// For documents with publish type 7 the link to the folder is removed through
		// DocumentPublishHelper using the raw id string; the looked-up elements are not used on
		// this path.
		if(objectType==605 && publishType == 7) //如果是文档的取消关联发布，需要单独处理
			DocumentPublishHelper.delete(objectIds,relContent.getId());
		else
			m_oPublishServer.publishContents(outs, relContent, publishType);
	}
	
	/**
	 * 发布单个元素的具体过程
	 *
	 * @param user User
	 * @param e IPublishElement
	 * @param publishType int
	 * @param context MethodContext
	 */
	private void publishElement(User user, IPublishElement e, int publishType,MethodContext context) throws WCMException, Exception {
		int FlowDocId = context.getValue("FlowDocId",0);
		// Same split as in savePublishConfig, but the workflow check is passed argument 2; folders
		// always use the type-based right index.
		if (e.isFolder() || FlowDocId <= 0) {
			//权限判断
			int rightIndex = this.getPubRightIndexByType(e.getType(), publishType);
			if (e.getType() == 605) {
				if (!DocumentAuthServer.hasRight(user,null, (Document)e.getSubstance(), rightIndex)) {
					throw new WCMException(I18NMessage.get(PublishServiceProvider.class,"PublishServiceProvider.label5", "对不起，您[") + user.getName() + I18NMessage.get(PublishServiceProvider.class,"PublishServiceProvider.label7", "]没有权限进行发布操作！"));	//没有权限发布
				}
			} else {
				if (!AuthServer.hasRight(user, e.getSubstance(), rightIndex)) {
					throw new WCMException(I18NMessage.get(PublishServiceProvider.class,"PublishServiceProvider.label5", "对不起，您[") + user.getName() + I18NMessage.get(PublishServiceProvider.class,"PublishServiceProvider.label7", "]没有权限进行发布操作！"));	//没有权限发布
				}
			}
		} else {
			WCMProcessServiceHelper.validateWorkFlowRight(user,e.getSubstance(),FlowDocId,2,
					I18NMessage.get(PublishServiceProvider.class,"PublishServiceProvider.label3", "发布"));
		}
		if(e.isFolder()) {
			// Type 13 needs both StartDocCrtime and EndDocCrtime; if either is empty it throws
			// before anything is published.
			if(publishType == 13){//处理该页面和该页面已经发布的文档
				String stime=context.getValue("StartDocCrtime");
				String etime=context.getValue("EndDocCrtime");
				if(CMyString.isEmpty(stime) || CMyString.isEmpty(etime)){
					throw new WCMException("发布已发的文档及其概览 必须指定一个文档的创建时间范围！");
				}
				CMyDateTime startTime = new CMyDateTime();
				startTime.setDateTimeWithString(stime);
				CMyDateTime endTime = new CMyDateTime();
				endTime.setDateTimeWithString(etime);
				m_oPublishServer.publishFolderAndPublishedDocs((IPublishFolder)e,
						publishType,startTime,endTime);
			}else
				m_oPublishServer.publishFolder((IPublishFolder)e, publishType);
			// After publishFolder runs with type 7, the folder is also withdrawn through
			// publishRecallFolder; the RECALL_CHILDREN_CHANNEL system setting, compared
			// case-insensitively to "true" and defaulting to "false", decides whether subfolders
			// follow.
			if(publishType == 7){
				boolean recall = ConfigServer.getServer().getSysConfigValue(
						"RECALL_CHILDREN_CHANNEL", "false").equalsIgnoreCase("true");
				publishRecallFolder((IPublishFolder)e,recall);
			}
		} else {
			// For documents, type 10 goes through publishForcibly, type 7 deletes the published
			// content, and any other type is passed to publishContent unchanged.
			if(publishType == 10){
				publishForcibly((IPublishContent)e);
			}else if(publishType == 7){
				m_oPublishServer.deleteContent((IPublishContent)e);
			}else{
				m_oPublishServer.publishContent((IPublishContent)e, publishType);
			}
		}
	}
	
	/**
	 * Deletes the folder's published output and, when recursion is on, loads the matching
	 * channel's children through ChannelMgr and recurses into each; a folder with no children ends
	 * the recursion.
	 */
	private void publishRecallFolder(IPublishFolder folder,boolean isRecallChildren) throws WCMException, Exception{
		if(folder == null) return;
		//发布递归撤销的栏目
		m_oPublishServer.deleteFolder(folder);
		if(!isRecallChildren) return;
		//发布子栏目以及栏目下的文档撤销
		ChannelMgr channelMgr = (ChannelMgr)DreamFactory.createObjectById("ChannelMgr");
		BaseChannel channel = (BaseChannel)BaseChannel.findById(folder.getType(),folder.getId());
		Channels children = (Channels)channelMgr.getChildren(channel,-1,true,null);
		if(children.size() == 0)
			return;
		// Children are looked up as type 101 elements from the channels' id list; null results are
		// skipped.
		IPublishElements fs = PublishElementFactory.lookupElements(101,children.getIdListAsString());
		for(int i=0,size=fs.size();i<size;i++) {
			IPublishElement elem = fs.get(i);
			if(elem != null) {
				IPublishFolder f = (IPublishFolder)elem;
				publishRecallFolder(f,isRecallChildren);
			}
		}
	}
	
	/**
	 * Uses publish type 10 directly, the same value publishElement routes here.
	 */
	private void publishForcibly(IPublishContent content) throws WCMException{
		m_oPublishServer.publishContent(content,10);
	}
	
	/**
	 * 获取发布权限
	 * @param objType
	 * @param publishType
	 */
	private int getPubRightIndexByType(int objType ,int publishType) {
		// Maps element type and publish type to the right index checked before publishing; for
		// example type 101 with publishType 7 or 2 gives 16, with 8 gives 17; type 103 gives 4 or
		// 5 the same way; 605 always gives 39; any other type gives 64.
		switch (objType) {
		case 605:
			return 39;
		case 101:
			return (publishType==7||publishType==2)?16:17;
		case 103:
			return (publishType==7||publishType==2)?4:5;
		default:
			return 64;
		}
	}
	
	/**
	 * 获取预览权限
	 * @param objType
	 */
	private int getPreviewRightIndexByType(int objType) {
		// Same idea for preview: 605 gives 38, 101 gives 15, 103 gives 3, anything else 64.
		switch (objType) {
		case 605:
			return 38;
		case 101:
			return 15;
		case 103:
			return 3;
		default:
			return 64;
		}
	}

	
	/**
	 * 搜索要发布的对象
	 *
	 * @param context MethodContext
	 * @return IPublishElement
	 */
	private IPublishElement findPublishElement(MethodContext context) throws WCMException {
		// Never returns null: an unresolved ObjectType/id pair raises a WCMException naming both,
		// so callers use the result directly.
		IPublishElement result = null;
		int objectType = context.getValue("ObjectType", 0);
		int objectId = context.getObjectId();
		result = PublishElementFactory.lookupElement(objectType, objectId);
		if(result == null) {
			throw new WCMException(I18NMessage.get(PublishServiceProvider.class,"PublishServiceProvider.label8", "指定的对象[Type=") + objectType + ", Id=" + objectId + I18NMessage.get(PublishServiceProvider.class,"PublishServiceProvider.label9", "]不存在！"));
		}
		return result;
	}
	/**
	 * 搜索要发布的目录
	 *
	 * @param context MethodContext
	 * @return IPublishFolder
	 */
	private IPublishFolder findFolder(MethodContext context) throws WCMException {
		// FolderType and FolderId default to 0 when absent; a missing element throws, and the
		// found element is cast to IPublishFolder.
		IPublishFolder result = null;
		int folderType = context.getValue("FolderType", 0);
		int folderId = context.getValue("FolderId", 0);
		result = (IPublishFolder)PublishElementFactory.lookupElement(folderType, folderId);
		if(result == null) {
			throw new WCMException(I18NMessage.get(PublishServiceProvider.class,"PublishServiceProvider.label10", "指定的栏目[Type=") + folderType + ", Id=" + folderId + I18NMessage.get(PublishServiceProvider.class,"PublishServiceProvider.label9", "]不存在！"));
		}
		return result;
	}
	
	/**
	 * 获取登录的用户对象
	 * 
	 * @return User 登录用户对象
	 */
	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}

	//以下处理定时撤销
	//没有发现任务则返回null
	//得到该对象的撤销计划( 如果有多个，返回第一个)
	public Object getUnpubSchedule(MethodContext context) throws WCMException {
		// SenderType defaults to 605 when absent.
		int senderId = context.getValue("SenderId", 0);
		int senderType = context.getValue("SenderType", 605);
		User login = ContextHelper.getLoginUser();
		Schedules sch = new Schedules(login);
		// The three placeholders are bound in order: sender id, sender type, then the withdrawal
		// worker id.
		WCMFilter fi = new WCMFilter("", "SENDERID=? and SENDERTYPE=? and OPTYPE=?", "");
		fi.setSelect("SCHID,ETIME");
		fi.addSearchValues(senderId);
		fi.addSearchValues(senderType);
		// The worker id is resolved lazily from the WithDrawJobWorker class name and cached; if no
		// worker type is found it stays 0, is logged, and lookup is retried on the next call.
		if (m_nUnpubWorkerId == 0) {
			JobWorkerType jwc = JobWorkerType.findByClassName(WithDrawJobWorker.class.getName());
			if (jwc != null) {
				m_nUnpubWorkerId = jwc.getId();
			} else {
				logger.fatal("no worker for unpub job.");
			}
		}
		fi.addSearchValues(m_nUnpubWorkerId);	//撤销动作
		sch.open(fi);
		// Returns null when no schedule matches; with several, only the first one is returned.
		if (sch.isEmpty()) return null;
		Schedule schCurrent = (Schedule)sch.getAt(0); 
		return schCurrent;
	}
	/**
	 * 0 means not yet resolved; shared by both schedule methods and by all instances.
	 */
	private static int m_nUnpubWorkerId = 0;
	public void setUnpubSchedule (MethodContext context) throws WCMException {
		//属性
		int schId = context.getValue("SchId", 0);	//计划的Id
		// ETIME defaults to the current time when absent.
		CMyDateTime unpubTime = context.getValue("ETIME", CMyDateTime.now());
		
		User login = ContextHelper.getLoginUser();
		Schedule sch = Schedule.findById(schId);
		// A SchId that finds no schedule creates a new one for the sender, with mode 3, run time
		// unpubTime and the withdrawal worker type.
		if (sch == null) {
			//Create
			Schedule sc = new Schedule();
			int senderId = context.getValue("SenderId", 0);
			int senderType = context.getValue("SenderType", 605);
			sc.setSender(senderType, senderId);
			sc.setName("定时撤销发布计划[ObjType=" + senderType + ", ObjId=" + senderId + "] ");
			sc.setMode(3);
			sc.setExeTime(unpubTime);
			if (m_nUnpubWorkerId == 0) {
				JobWorkerType jwc = JobWorkerType.findByClassName(WithDrawJobWorker.class.getName());
				if (jwc != null) {
					m_nUnpubWorkerId = jwc.getId();
				} else {
					logger.fatal("no worker for unpub job.");
				}
			}
			sc.setWorkerType(m_nUnpubWorkerId);	//撤销动作
			sc.save(login);
		} else {//要么删除，要么修改时间
			// Editing or removing an existing schedule needs the type-7 publish right on the
			// schedule's sender; a lookup error is logged and treated as no right.
			boolean bCanDo = false;
			try {
				IPublishElement e = PublishElementFactory.lookupElement(sch.getSenderType(), sch.getSenderId());
				if (e != null) {
					int rightIndex = this.getPubRightIndexByType(e.getType(), 7);
					bCanDo = (e.getType() == 605) ? DocumentAuthServer.hasRight(login, null, (Document)e.getSubstance(), rightIndex)
							: AuthServer.hasRight(login, e.getSubstance(), rightIndex);
				}
			} catch (Exception ex) {
				logger.error("check right for unpub schedule failed.", ex);
			}
			if (!bCanDo) {
				throw new WCMException(I18NMessage.get(PublishServiceProvider.class,"PublishServiceProvider.label5", "对不起，您[") + login.getName() + I18NMessage.get(PublishServiceProvider.class,"PublishServiceProvider.label7", "]没有权限进行发布操作！"));
			}
			if (context.getValue("Unset", false)) {	//删除
				sch.delete();
			} else {//修改时间
				CMyDateTime tmp = sch.getExeTime();
				// Times are compared to the minute, so 10:30:15 and 10:30:50 count as unchanged
				// and nothing is saved.
				if (!unpubTime.toString("yyyy-MM-dd HH:mm").equals(tmp.toString("yyyy-MM-dd HH:mm"))) {
					sch.setExeTime(unpubTime);
					sch.save(login);
				}
			}
		}
	}

	/**
	 * Path under the application root passed as the key to PreviewURLSign in preview.
	 */
	public static final String KEY_PRIVATE_PREVIEW_ACCESS = ConfigConstants.DIR_APPROOT + "private_platform_log.key";

}
