/*
 * Serves AJAX calls from JSP pages for publishing. It reads and saves an element's publish
 * settings, publishes or withdraws one or many elements, previews them, and publishes contents
 * under a target folder. It also reads and sets a timed withdraw schedule. Most request methods
 * follow the same path: read parameters from the MethodContext, resolve elements through
 * PublishElementFactory, and check the login user's right. That check uses DocumentAuthServer for
 * type 605, AuthServer for other types, or a workflow validation when FlowDocId is positive on a
 * non-folder. The work is then handed to the PublishServer held by the instance. The withdraw
 * worker type id lives in a static field shared by all instances and is looked up lazily while it
 * is still 0.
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
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 功能描述：JSP页面上需要交互的发布元素接口。
 */
public class PublishServiceProvider implements ISelfDefinedServiceProvider {

	/**
	 * Used only to log a fatal message when no job worker type matches the WithDrawJobWorker class
	 * name.
	 */
	private static Logger logger = Logger
			.getLogger(PublishServiceProvider.class);

	/**
	 * Assigned in the constructor. Every publish, preview and delete call to the publish server in
	 * this class goes through it, except the document delete path in publishContents, which uses
	 * DocumentPublishHelper.
	 */
	private PublishServer m_oPublishServer = null;

	/**
	 * 撤销发布任务的worker类型ID，首次使用时按WithDrawJobWorker的类名查询并缓存。
	 */
	private static int m_nUnpubWorkerId = 0;

	/**
	 * 构造函数。
	 */
	public PublishServiceProvider() {
		super();
		m_oPublishServer = PublishServer.getInstance();
	}

	/**
	 * 获取指定对象的发布设置
	 * 
	 * @param mc
	 *            包含ObjectId、ObjectType(必需)。
	 * @return PublishConfig对象；ObjectId为0时返回空字符串。
	 * @throws Throwable
	 */
	public Object getPublishConfig(MethodContext mc) throws Throwable {
		// Checked before any lookup, so an id of 0 never reaches findPublishElement, which throws
		// when the factory finds nothing.
		if (mc.getObjectId() == 0) {
			// 如果新建任务直接访问任务的发布设置页面，不做处理，页面上直接取得类型等信息。
			return "";
		}
		// 当前用户
		User loginUser = getLoginUser();
		// 查找需要编辑发布属性的对象
		IPublishElement objElement = findPublishElement(mc);
		// Root folders are checked by site visibility through WebSiteHelper instead of right index
		// 64. Their substance is cast to WebSite, so a root folder's substance must be a WebSite.
		if (objElement.isFolder() && ((IPublishFolder) objElement).isRoot()) {
			WebSite site = (WebSite) objElement.getSubstance();
			if (!WebSiteHelper.isVisible(loginUser, site)) {
				throw new WCMException(I18NMessage.get(
						PublishServiceProvider.class,
						"PublishServiceProvider.label1", "您没有权限浏览：")
						+ site
						+ I18NMessage.get(PublishServiceProvider.class,
								"PublishServiceProvider.label2", "的发布属性！"));
			}
		} else if (!AuthServer.hasRight(loginUser, objElement.getSubstance(),
				64)) {
			// 判断当前用户是否有权限浏览该对象的发布属性。
			throw new WCMException(I18NMessage.get(
					PublishServiceProvider.class,
					"PublishServiceProvider.label1", "您没有权限浏览：")
					+ objElement.getInfo()
					+ I18NMessage.get(PublishServiceProvider.class,
							"PublishServiceProvider.label2", "的发布属性！"));
		}

		// 返回发布设置对象。
		if (objElement.isFolder()) {
			// Folder configs are built from the element alone, while content configs also take the
			// login user.
			return new WCMFolderPublishConfig((IPublishFolder) objElement);
		} else {
			return new WCMContentPublishConfig(loginUser,
					(IPublishContent) objElement);
		}
	}

	/**
	 * 保存对指定对象的发布设置
	 * 
	 * @param mc
	 *            包含ObjectId、ObjectType(必需)、FlowDocId(可选)及要保存的发布属性。
	 * @return 成功或异常。
	 * @throws Throwable
	 * @see #getPublishConfig(MethodContext)
	 */
	public boolean savePublishConfig(MethodContext mc) throws Throwable {
		// 获取前台数据源
		User loginUser = getLoginUser();
		// Throws WCMException when ObjectType and ObjectId match no element, so nothing is saved
		// for a missing element.
		IPublishElement objElement = findPublishElement(mc);
		// FlowDocId defaults to 0. A positive value on a non-folder switches the check to workflow
		// validation with operation code 0; folders, and contents without a flow document, use
		// isCanDoSave instead.
		int nFlowDocId = mc.getValue("FlowDocId", 0);
		// 判断权限
		if (!objElement.isFolder() && nFlowDocId > 0) {
			WCMProcessServiceHelper.validateWorkFlowRight(loginUser,
					objElement.getSubstance(), nFlowDocId,
					0,
					I18NMessage.get(PublishServiceProvider.class,
							"PublishServiceProvider.label3", "发布"));
		} else if (!objElement.isCanDoSave(loginUser)) {
			// The denial message reuses the same label1/label2 texts that getPublishConfig uses.
			throw new WCMException(I18NMessage.get(
					PublishServiceProvider.class,
					"PublishServiceProvider.label1", "您没有权限浏览：")
					+ objElement.getInfo()
					+ I18NMessage.get(PublishServiceProvider.class,
							"PublishServiceProvider.label2", "的发布属性！"));
		}
		// 按对象类型保存发布设置
		if (objElement.isFolder()) {
			// 将HTTP页面的数据保存到对象中
			WCMFolderPublishConfig objPublishConfig = new WCMFolderPublishConfig(
					(IPublishFolder) objElement);
			// Copies request values onto the config by property name, with ObjectId passed as the
			// excluded name. The template, status and schedule values below are set after this
			// copy.
			objPublishConfig = (WCMFolderPublishConfig) WCMAJAXServiceHelper
					.setWCMObjectProperties(loginUser, mc, objPublishConfig,
							new String[] { "ObjectId", });

			// 特殊处理模板属性，使之和getPublishConfig获取的配置数据一致
			if (mc.containsParameter("OutlineTemplates")) {
				// OutlineTemplates is passed on as the raw string. The detail and print templates
				// are read as ints that default to 0. Each setter runs only when its parameter is
				// present, so absent values leave the config as built.
				objPublishConfig.setOutlineTemplateId(mc
						.getValue("OutlineTemplates"));
			}
			if (mc.containsParameter("DetailTemplate")) {
				objPublishConfig.setDetailTemplateId(mc.getValue(
						"DetailTemplate", 0));
			}
			if (mc.containsParameter("InfoviewPrintTemplate")) {
				objPublishConfig.setInfoviewPrintTemplateId(mc.getValue(
						"InfoviewPrintTemplate", 0));
			}
			// 是否设置了定义的状态
			if (mc.containsParameter("STATUSESCANDOPUB")
					|| mc.containsParameter("StatusIdAfterModify")) {
				// Defined status is true when STATUSESCANDOPUB is non-empty or StatusIdAfterModify
				// is present at all. For example, an empty STATUSESCANDOPUB with no
				// StatusIdAfterModify gives false, while the same empty value plus
				// StatusIdAfterModify gives true. The flag is not touched when neither parameter
				// is sent.
				objPublishConfig
						.setDefineStatus(!CMyString.isEmpty(mc
								.getValue("STATUSESCANDOPUB"))
								|| mc.containsParameter("StatusIdAfterModify"));
			}
			// 是否定时发布
			if (mc.containsParameter("ScheduleMode")) {
				// Any non-zero ScheduleMode, for example 1, turns the schedule flag on, and 0
				// turns it off. The edit check and save below run only for folders.
				objPublishConfig.setDefineSchedule(mc.getValue("ScheduleMode",
						0) != 0);
			}

			// 检查是否有权限修改该对象的发布属性设置。
			objPublishConfig.canEdit(loginUser);
			// 保存发布设置
			objPublishConfig.save(loginUser);
		} else {

			// 设置内容的发布属性
			WCMContentPublishConfig objPublishConfig = new WCMContentPublishConfig(
					loginUser, (IPublishContent) objElement);
			// 设置内容页模板
			if (mc.containsParameter("DetailTemplate")) {
				// For content elements, only the detail template and the schedule time are
				// applied, and each is applied only when its parameter is present.
				objPublishConfig.setDetialTemplate(mc.getValue(
						"DetailTemplate", 0));
			}
			if (mc.containsParameter("ScheduleTime")) {
				objPublishConfig.setSchedulePublish(mc.getValue("ScheduleTime",
						new CMyDateTime()));
			}
		}
		// Returns true on every path that does not throw, so failures reach the caller only as
		// exceptions.
		return true;
	}

	/**
	 * 发布指定的一个或多个元素。
	 * 
	 * @param mc
	 *            包含ObjectType（发布对象的类型）、ObjectIds（可批量）、
	 *            PublishType（发布类型）、FlowDocId(可选)。
	 * @throws Throwable
	 * @see MethodContext
	 */
	public void publish(MethodContext mc) throws Throwable {
		// 当前用户
		User loginUser = getLoginUser();

		// 取得发布的类型
		int nExeType = mc.getValue("PublishType", 8);

		// 查找需要发布的对象
		String objectIds = mc.getObjectIds();
		// ObjectIds may hold several ids. The returned list can contain null entries, which the
		// loop skips. When PublishType is absent it defaults to 8.
		IPublishElements objElements = PublishElementFactory.lookupElements(mc
				.getValue("ObjectType", 0), objectIds);

		int nSize = objElements.size();
		// Elements are handled in list order. Because the first exception leaves the loop,
		// elements handled before it remain published and later ones are never attempted.
		for (int i = 0; i < nSize; i++) {
			// 获取每一个发布元素
			IPublishElement objElement = objElements.get(i);
			if (objElement == null)
				continue;

			// 如果有一个发布失败，就抛出异常，不再往下继续。
			publishElement(loginUser, objElement, nExeType, mc);
		}

	}

	/**
	 * 预览指定的一个或多个对象
	 * 
	 * @param mc
	 *            MethodContext 包含ObjectType（预览对象的类型）、ObjectIds（可批量）、
	 *            TemplateId（可选）、FolderId和FolderType（可选，预览内容时使用的栏目）
	 * @return JSON字符串，包含URL总数(URLCount)和每个对象的预览结果(Data)。
	 * @throws Throwable
	 */
	public String preview(MethodContext mc) throws Throwable {
		// 当前用户
		User loginUser = getLoginUser();

		// 查找需要预览的对象
		String objectIds = mc.getObjectIds();
		IPublishElements objElements = PublishElementFactory.lookupElements(mc
				.getValue("ObjectType", 0), objectIds);

		// 查找模板
		Template objTemplate = Template.findById(mc.getValue("TemplateId", 0));

		// 查找获取按文档栏目立即发布的文档预览URL时，对应的目标栏目ID
		IPublishFolder objFolder = null;
		// The folder is looked up only for a positive FolderId. If it does not resolve, findFolder
		// throws and the whole preview fails, not just one item.
		if (mc.getValue("FolderId", 0) > 0) {
			objFolder = findFolder(mc);
		}

		// 返回预览结果，返回结果为JSON字符串，每个对象一项，包含Name、URLs及可能的Warning、Exception
		String[] aryWarning = new String[1];
		// JSON字段
		Map objMap = new HashMap(2);

		int nTotal = 0;
		// One slot per element index, so the Data array keeps the request order and includes items
		// that failed or were denied.
		Object[] objUrlData = new Object[objElements.size()];
		Object objItemUrlData = null;
		int nSize = objElements.size();
		for (int i = 0; i < nSize; i++) {
			// 获取每一个预览元素
			objItemUrlData = new HashMap(2);
			IPublishElement objElement = objElements.get(i);
			// A missing element still yields an entry with an Exception message and an empty URLs
			// array, but with no Name.
			if (objElement == null) {
				((Map) objItemUrlData).put("Exception",
						I18NMessage.get(PublishServiceProvider.class,
								"PublishServiceProvider.label4", "对象没有找到!"));
				((Map) objItemUrlData).put("URLs", new String[0]);
				objUrlData[i] = objItemUrlData;
				continue;
			}

			((Map) objItemUrlData).put("Name", objElement.getInfo());

			// 检查是否有权限进行预览操作。
			int nRightIndex = getPreviewRightIndexByType(objElement.getType());
			// The right index comes from getPreviewRightIndexByType; for example, type 101 gives
			// 15. Type 605 is checked through DocumentAuthServer with a null second argument and
			// the substance cast to Document, and other types through AuthServer.
			boolean isNotAllowedPreview = false;
			if (objElement.getType() == 605) {
				// document走文档权限服务
				if (!DocumentAuthServer.hasRight(loginUser, null,
						(Document) objElement
								.getSubstance(), nRightIndex)) {
					isNotAllowedPreview = true;
				}
			} else {
				if (!AuthServer.hasRight(loginUser, objElement.getSubstance(),
						nRightIndex)) {
					isNotAllowedPreview = true;
				}
			}

			// A denied item gets an Exception naming the user and an empty URLs array, and adds
			// nothing to URLCount.
			if (isNotAllowedPreview) {
				((Map) objItemUrlData)
						.put("Exception",
								I18NMessage.get(
										PublishServiceProvider.class,
										"PublishServiceProvider.label5", "对不起，您[")
										+ loginUser.getName()
										+ I18NMessage
												.get(
														PublishServiceProvider.class,
														"PublishServiceProvider.label6",
														"]没有权限进行预览操作！"));
				((Map) objItemUrlData).put("URLs", new String[0]);
				objUrlData[i] = objItemUrlData;
				continue;
			}

			// Starts empty, so an item whose preview throws contributes 0 URLs while still getting
			// a URLs key.
			String[] aryResult = new String[0];
			try {
				// A folder preview can return several URLs. A content preview returns one URL,
				// which is wrapped in a one-element array so both cases share the same shape.
				if (objElement.isFolder()) {
					aryResult = m_oPublishServer.previewFolder(
							(IPublishFolder) objElement, aryWarning,
							objTemplate);
				} else {
					// The requested folder is attached to each content element before its preview
					// when FolderId was positive.
					if (objFolder != null)
						((IPublishContent) objElement).setFolder(objFolder);
					aryResult = new String[] { m_oPublishServer
							.previewContent((IPublishContent) objElement,
									aryWarning, objTemplate) };
				}
				// The server reports non-fatal issues through slot 0 of aryWarning. The slot is
				// copied into the item only when it is not null.
				if (aryWarning[0] != null)
					((Map) objItemUrlData).put("Warning", aryWarning[0]);
			} catch (Exception oE) {
				// A null message falls back to toString(). Only the first line goes to Exception:
				// for example, "line one\nline two" becomes "line one", while a message starting
				// with a newline (nPos 0) is kept whole. The full stack trace goes to
				// ExceptionDetail.
				String strMessage = oE.getMessage();
				if (strMessage == null)
					strMessage = oE.toString();
				int nPos = strMessage.indexOf('\n');
				if (nPos > 0)
					strMessage = strMessage.substring(0, nPos);

				((Map) objItemUrlData).put("Exception", strMessage);
				((Map) objItemUrlData).put("ExceptionDetail",
						CMyException.getStackTraceText(oE));
			}

			// Sums URLs over all items; for example, a folder returning 3 URLs and a content
			// returning 1 give URLCount 4.
			nTotal += aryResult.length;
			((Map) objItemUrlData).put("URLs", aryResult);
			objUrlData[i] = objItemUrlData;
		}

		// URLCount is stored as a string, not a number.
		objMap.put("URLCount", String.valueOf(nTotal));

		objMap.put("Data", objUrlData);

		// 返回JSON数据（根据执行结果）
		mc.setReturnJSON(true);

		// The response map holds exactly two keys, URLCount and Data, and the call is flagged to
		// return JSON before it is serialized.
		return JSONHelper.toSimpleJSON(new java.util.HashMap(objMap), 0);
	}

	/**
	 * 发布指定的栏目下的指定一个或多个子元素。
	 * 
	 * @param mc
	 *            包含FolderType、FolderId（目标栏目）、ObjectType（发布对象的类型）、
	 *            ObjectIds（可批量）、PublishType（发布类型）
	 * @throws Throwable
	 * @see MethodContext
	 */
	public void publishContents(MethodContext mc) throws Throwable {
		// 当前用户
		User loginUser = getLoginUser();

		// 先判断是发布还是撤销
		int nPublishType = mc.getValue("PublishType", 8);

		// 获取发布目标栏目
		IPublishFolder objFolder = findFolder(mc);

		// 查找需要发布的对象
		String objectIds = mc.getObjectIds();
		// The object type is kept because, together with PublishType, it also selects the document
		// delete path below.
		int nObjectType = mc.getValue("ObjectType", 0);
		IPublishElements objElements = PublishElementFactory.lookupElements(
				nObjectType, objectIds);

		// 判断当前用户是否有权限对该栏目进行发布操作。
		if (!AuthServer.hasRight(loginUser, objFolder.getSubstance(),
				39)) {
			// Raised when the check fails. The right is checked once, with index 39 on the target
			// folder's substance, for the whole batch rather than per element. findFolder has
			// already thrown if the folder is missing.
			throw new WCMException(I18NMessage.get(
					PublishServiceProvider.class,
					"PublishServiceProvider.label5", "对不起，您[")
					+ loginUser.getName()
					+ I18NMessage.get(PublishServiceProvider.class,
							"PublishServiceProvider.label7", "]没有权限进行发布操作！"));
		}
		// 如果是撤销文档
		if ((nObjectType == 605)
				&& (nPublishType == 7)) {
			// 如果操作权限为撤销，调用DocumentPublishHelper的delete方法
			DocumentPublishHelper.delete(objectIds, objFolder.getId());
			return;
		}

		// All other combinations, including type 605 with any other PublishType, go to the publish
		// server in one call with the folder and PublishType.
		m_oPublishServer.publishContents(objElements, objFolder, nPublishType);
	}

	/**
	 * 发布一个发布元素。
	 * 
	 * @param loginUser
	 *            User 当前用户。
	 * @param objElement
	 *            IPublishElement 要发布的发布元素。
	 * @param nExeType
	 *            int 发布类型。
	 * @param mc
	 *            MethodContext 请求上下文。
	 * @throws WCMException
	 *             , Exception
	 */
	private void publishElement(User loginUser, IPublishElement objElement,
			int nExeType, MethodContext mc) throws WCMException, Exception {
		// 判断当前用户是否有权限进行发布操作。
		int nFlowDocId = mc.getValue("FlowDocId", 0);
		// Workflow validation here uses operation code 2, whereas savePublishConfig passes 0.
		// Folders always take the right-index path.
		if (!objElement.isFolder() && nFlowDocId > 0) {
			WCMProcessServiceHelper.validateWorkFlowRight(loginUser,
					objElement.getSubstance(), nFlowDocId,
					2,
					I18NMessage.get(PublishServiceProvider.class,
							"PublishServiceProvider.label3", "发布"));
		} else {
			// 根据对象类型和操作类型来判断权限
			int nRightIndex = getPubRightIndexByType(objElement.getType(),nExeType);
			// The index depends on both the type and the execution type. For example, type 101
			// with execution type 7 or 2 gives 16, other execution types give 17, and type 605
			// always gives 39, checked through DocumentAuthServer.
			if (objElement.getType() == 605){
				if(!DocumentAuthServer.hasRight(loginUser, null,
						(Document)objElement.getSubstance(), nRightIndex)){
					throw new WCMException(I18NMessage.get(
							PublishServiceProvider.class,
							"PublishServiceProvider.label5", "对不起，您[")
							+ loginUser.getName()
							+ I18NMessage.get(PublishServiceProvider.class,
									"PublishServiceProvider.label7",
									"]没有权限进行发布操作！"));
				}
			}else{
				if (!AuthServer.hasRight(loginUser, objElement.getSubstance(),
						nRightIndex)) {
					throw new WCMException(I18NMessage.get(
							PublishServiceProvider.class,
							"PublishServiceProvider.label5", "对不起，您[")
							+ loginUser.getName()
							+ I18NMessage.get(PublishServiceProvider.class,
									"PublishServiceProvider.label7",
									"]没有权限进行发布操作！"));
				}
			} 
		}

		if (objElement.isFolder()) {
			// 根据执行类型，调用不同的发布方法。
			// 发布已发的文档及其概览时，需要指定文档的创建时间范围
			if (nExeType == 13) {
				// Execution type 13 requires both StartDocCrtime and EndDocCrtime. If either is
				// empty or missing, it throws before anything is published. Both strings are
				// parsed with setDateTimeWithString.
				String startDocCrtime = mc.getValue("StartDocCrtime");
				String endDocCrtime = mc.getValue("EndDocCrtime");
				if (CMyString.isEmpty(startDocCrtime)
						|| CMyString.isEmpty(endDocCrtime))
					throw new WCMException(
							"发布已发的文档及其概览 必须指定一个文档的创建时间范围！");
				CMyDateTime startTime = new CMyDateTime();
				startTime.setDateTimeWithString(startDocCrtime);
				CMyDateTime endTime = new CMyDateTime();
				endTime.setDateTimeWithString(endDocCrtime);
				m_oPublishServer.publishFolderAndPublishedDocs(
						(IPublishFolder) objElement, nExeType, startTime,
						endTime);
			} else {
				m_oPublishServer.publishFolder((IPublishFolder) objElement,
						nExeType);
			}
			// 如果是撤消发布
			if (nExeType == 7) {
				// With execution type 7, the folder goes through publishFolder first and is then
				// deleted by publishRecallFolder. The RECALL_CHILDREN_CHANNEL setting defaults to
				// "false" and is compared to "true" ignoring case; it decides whether child
				// folders are deleted as well.
				String strValue = ConfigServer.getServer().getSysConfigValue(
						"RECALL_CHILDREN_CHANNEL", "false");
				boolean bPubChannel = strValue.equalsIgnoreCase("true");
				publishRecallFolder((IPublishFolder) objElement, bPubChannel);
			}
		} else {
			// 根据执行类型，调用不同的发布方法。
			if (nExeType == 10) {
				// Execution type 10 goes to publishForcibly, which passes the constant 10 to
				// publishContent.
				publishForcibly((IPublishContent) objElement);
			} else if (nExeType == 7) {
				// Execution type 7 deletes the content instead of publishing it. Any other type is
				// passed unchanged to publishContent.
				m_oPublishServer.deleteContent((IPublishContent) objElement);
			} else {
				m_oPublishServer.publishContent((IPublishContent) objElement,
						nExeType);
			}
		}
	}

	/**
	 * 撤销指定栏目，需要时递归撤销它的所有子栏目。
	 * 
	 * @param objFolder
	 *            IPublishFolder。
	 * @param bPubChannel
	 *            boolean 是否一并撤销子栏目。
	 * @throws WCMException
	 *             , Exception
	 */
	private void publishRecallFolder(IPublishFolder objFolder,
			boolean bPubChannel) throws WCMException, Exception {
		// A null folder ends the recursion without error.
		if (objFolder == null)
			return;

		// 撤销到指定的栏目
		m_oPublishServer.deleteFolder(objFolder);

		// The folder itself is deleted before its children are looked up, so with the flag false
		// only this folder is withdrawn.
		if (!bPubChannel)
			return;

		// 获取所有子栏目
		BaseChannel objChannel = (BaseChannel) BaseChannel.findById(
				objFolder.getType(), objFolder.getId());
		// Children are fetched through a ChannelMgr created by DreamFactory from the channel found
		// by the folder's type and id.
		Channels objChildren = (Channels) ((ChannelMgr) DreamFactory
				.createObjectById("ChannelMgr")).getChildren(
				objChannel, -1, true, null);

		if (objChildren.size() == 0)
			return;

		// The children's ids are joined by getIdListAsString and resolved as type 101, and the
		// loop casts the results to IPublishFolder.
		IPublishElements objElements = PublishElementFactory.lookupElements(
				101, objChildren.getIdListAsString());

		int nSize = objElements.size();
		for (int i = 0; i < nSize; i++) {
			// 获取每一个子栏目
			IPublishElement objElement = objElements.get(i);
			if (objElement == null)
				continue;

			// 递归撤销
			publishRecallFolder((IPublishFolder) objElement, bPubChannel);
		}
	}

	/**
	 * 强制发布指定的发布对象。
	 * 
	 * @param objContent
	 *            IPublishContent 要发布的发布元素。
	 * @throws WCMException
	 */
	private void publishForcibly(IPublishContent objContent)
			throws WCMException {
		// 如果是强制发布，则调用PublishServer.publishContent()方法。
		m_oPublishServer.publishContent(objContent,
				10);
	}

	/**
	 * 根据对象类型和操作类型 获取权限index
	 * 
	 * @param objectType
	 *            对象类型
	 * @param nExeType
	 *            发布类型
	 * @return 权限index
	 */
	private int getPubRightIndexByType(int objectType, int nExeType) {
		// Execution types 7 and 2 map to the lower index of each pair: 16 instead of 17 for type
		// 101, and 4 instead of 5 for type 103. Type 605 ignores nExeType and returns 39. Any
		// other type returns 64, the same index getPublishConfig checks.
		switch (objectType) {
		case 101:
			if ((nExeType == 7)
					|| (nExeType == 2))
				return 16;
			return 17;
		case 103:
			if ((nExeType == 7)
					|| (nExeType == 2))
				return 4;
			return 5;
		case 605:
			return 39;
		default:
			return 64;
		}
	}

	/**
	 * 根据对象类型 获取预览权限index
	 * 
	 * @param objectType
	 *            对象类型
	 * @return 权限index
	 */
	private int getPreviewRightIndexByType(int objectType) {
		// Each preview index sits just below its publish pair: 15 before 16/17, 3 before 4/5, and
		// 38 before 39. Unknown types share 64.
		switch (objectType) {
		case 101:
			return 15;
		case 103:
			return 3;
		case 605:
			return 38;
		default:
			return 64;
		}
	}

	/**
	 * 查找指定的对象（for putblish）。
	 * 
	 * @param mc
	 *            HTTP请求上下文对象。
	 * @return IPublishElement 发布元素。
	 * @throws WCMException
	 */
	private IPublishElement findPublishElement(MethodContext mc)
			throws WCMException {
		// 根据HTTP参数，从对象工厂中查找需要编辑发布属性的对象
		int nType = mc.getValue("ObjectType", 0);
		int nId = mc.getObjectId();
		IPublishElement objElement = PublishElementFactory.lookupElement(nType,
				nId);
		// ObjectType defaults to 0. A null lookup becomes a WCMException naming both type and id,
		// so callers never receive null.
		if (objElement == null)
			throw new WCMException(
					I18NMessage.get(PublishServiceProvider.class,
							"PublishServiceProvider.label8", "指定的对象[Type=")
							+ nType + ", Id=" + nId
							+ I18NMessage.get(PublishServiceProvider.class,
									"PublishServiceProvider.label9", "]不存在！"));

		return objElement;
	}

	/**
	 * 查找指定的栏目（for publish）。
	 * 
	 * @param mc
	 *            HTTP请求上下文对象。
	 * @return IPublishFolder 已找到的栏目。
	 * @throws WCMException
	 */
	private IPublishFolder findFolder(MethodContext mc) throws WCMException {
		// 根据HTTP参数，从对象工厂中查找对应的栏目。
		int nFolderType = mc.getValue("FolderType", 0);
		int nFolderId = mc.getValue("FolderId", 0);
		IPublishFolder objFolder = (IPublishFolder) PublishElementFactory
				.lookupElement(nFolderType, nFolderId);
		// FolderType and FolderId default to 0 when absent. A failed lookup throws rather than
		// returning null, so callers can use the folder directly.
		if (objFolder == null)
			throw new WCMException(
					I18NMessage.get(PublishServiceProvider.class,
							"PublishServiceProvider.label10", "指定的栏目[Type=")
							+ nFolderType
							+ ", Id="
							+ nFolderId
							+ I18NMessage.get(PublishServiceProvider.class,
									"PublishServiceProvider.label9", "]不存在！"));

		return objFolder;
	}

	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}

	/**
	 * Checks the withdraw right for a schedule's sender. It resolves the sender element, takes the
	 * publish right index for execution type 7 (605 gives 39, 101 gives 16, 103 gives 4), and
	 * checks it through DocumentAuthServer for 605 or AuthServer otherwise.
	 */
	private void checkUnpubScheduleRight(User loginUser, int nSenderType,
			int nSenderId) throws WCMException {
		IPublishElement objElement = PublishElementFactory.lookupElement(
				nSenderType, nSenderId);
		if (objElement == null)
			throw new WCMException(
					I18NMessage.get(PublishServiceProvider.class,
							"PublishServiceProvider.label8", "指定的对象[Type=")
							+ nSenderType + ", Id=" + nSenderId
							+ I18NMessage.get(PublishServiceProvider.class,
									"PublishServiceProvider.label9", "]不存在！"));
		int nRightIndex = getPubRightIndexByType(nSenderType, 7);
		boolean bHasRight = false;
		try {
			if (nSenderType == 605) {
				bHasRight = DocumentAuthServer.hasRight(loginUser, null,
						(Document) objElement.getSubstance(), nRightIndex);
			} else {
				bHasRight = AuthServer.hasRight(loginUser,
						objElement.getSubstance(), nRightIndex);
			}
		} catch (Exception e) {
			// Exceptions from the right checks are rewrapped as WCMException, keeping only their
			// message, which matches the method's throws clause.
			throw new WCMException(e.getMessage());
		}
		if (!bHasRight)
			throw new WCMException(I18NMessage.get(
					PublishServiceProvider.class,
					"PublishServiceProvider.label5", "对不起，您[")
					+ loginUser.getName()
					+ I18NMessage.get(PublishServiceProvider.class,
							"PublishServiceProvider.label7", "]没有权限进行发布操作！"));
	}

	/**
	 * Returns the first withdraw schedule stored for the given sender, or null when there is none.
	 */
	public Object getUnpubSchedule(MethodContext mc) throws WCMException {
		int nSenderId = mc.getValue("SenderId", 0);
		int nSenderType = mc.getValue("SenderType",
				605);

		User userLogin = ContextHelper.getLoginUser();

		Schedules objSchedules = new Schedules(userLogin);

		// The three placeholders are bound in order: SENDERID, SENDERTYPE, then OPTYPE, which
		// receives the withdraw worker type id. Only SCHID and ETIME are selected.
		WCMFilter oFilter = new WCMFilter("", "SENDERID=? and SENDERTYPE=? and OPTYPE=?",
				"");
		oFilter.setSelect("SCHID,ETIME");
		oFilter.addSearchValues(nSenderId);
		oFilter.addSearchValues(nSenderType);
		// Lazy lookup shared with setUnpubSchedule through the static field. If no worker type is
		// found, a fatal message is logged, 0 is still bound, and the lookup is retried on the
		// next call.
		if(m_nUnpubWorkerId == 0) {
			// 获取取消任务的工作对象
			JobWorkerType oJobWorkerType = JobWorkerType.findByClassName(WithDrawJobWorker.class.getName());
			if (oJobWorkerType != null)
				m_nUnpubWorkerId = oJobWorkerType.getId();
			else
				logger.fatal("no worker for unpub job.");
		}
		oFilter.addSearchValues(m_nUnpubWorkerId);

		objSchedules.open(oFilter);
		if (!objSchedules.isEmpty()) {
			// If several schedules match, only the first is returned.
			return (Schedule) objSchedules.getAt(0);
		}

		return null;
	}

	/**
	 * Creates, reschedules or deletes the timed withdraw schedule selected by SchId.
	 */
	public void setUnpubSchedule(MethodContext mc) throws WCMException {
		/**
		 * 第一步: 根据ScheId(前台是SchId) 到数据库中Find该任务
		 */
		int nScheduleId = mc.getValue("SchId", 0);
		// ETIME defaults to the current time when absent.
		CMyDateTime timeOfDate = mc.getValue("ETIME", CMyDateTime.now());
		User userLogin = ContextHelper.getLoginUser();
		Schedule objSchedule = Schedule.findById(nScheduleId);

		/**
		 * 第二步: 如果任务object为空,表明数据库没有记录,新建一条!
		 */
		if (objSchedule == null) {
			// Both SchId 0 and an unknown id lead here. The new schedule gets mode 3, a title
			// built from the sender type and id, the requested time and the withdraw worker type
			// before it is saved.
			Schedule objScheduleNew = new Schedule();
			int nSenderId = mc.getValue("SenderId", 0);
			int nSenderType = mc.getValue("SenderType",
					605);
			objScheduleNew.setSender(nSenderType, nSenderId);
			String strTitle = "定时撤销发布计划[ObjType=" + nSenderType + ", ObjId="
					+ nSenderId + "] ";
			objScheduleNew.setName(strTitle);// 设置他名称
			objScheduleNew.setMode(3);
			objScheduleNew.setExeTime(timeOfDate);// 设定时间!

			if(m_nUnpubWorkerId == 0) {
				// 获取取消任务的工作对象
				JobWorkerType oJobWorkerType = JobWorkerType.findByClassName(WithDrawJobWorker.class.getName());
				if (oJobWorkerType != null)
					m_nUnpubWorkerId = oJobWorkerType.getId();
				else
					logger.fatal("no worker for unpub job.");
			}
			
			// 设置工作线程的获取类型
			objScheduleNew.setWorkerType(m_nUnpubWorkerId);
			// 保存到数据库当中
			objScheduleNew.save(userLogin);

		} else {
			/**
			 * 第三步: 如果任务object不为空,表明数据库已经有记录，判断是否是点击了取消按钮
			 */
			checkUnpubScheduleRight(userLogin, objSchedule.getSenderType(),
					objSchedule.getSenderId());
			// Existing schedules pass the sender right check first. Unset defaults to false, and a
			// true value deletes the schedule instead of updating it.
			boolean bUnset = mc.getValue("Unset", false);
			if (bUnset) {
				// 传递此参数，表明是点击取消按钮
				objSchedule.delete();
			} else {
				/**
				 * 第四步: 如果任务object不为空,表明数据库已经有记录,
				 * 执行时间有变化时更新此数据库记录。
				 */
				// 保存到数据库当中
				CMyDateTime time2 = objSchedule.getExeTime();
				// Times are compared to the minute. For example, 10:30:05 and 10:30:59 count as
				// equal and nothing is saved; only a change in date, hour or minute triggers the
				// update and save.
				if (!timeOfDate.toString("yyyy-MM-dd HH:mm").equals(
						time2.toString("yyyy-MM-dd HH:mm"))) {
					objSchedule.setExeTime(timeOfDate);// 设定时间!
					objSchedule.save(userLogin);
				}
			}
		}
	}
}
