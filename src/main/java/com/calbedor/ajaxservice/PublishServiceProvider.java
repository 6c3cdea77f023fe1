/*
 * Exposes publishing operations as request handlers that read their parameters from a
 * MethodContext: loading and saving publish settings, publishing or withdrawing folders (sites and
 * channels) and contents, building signed preview URLs, and managing scheduled withdraw jobs. Most
 * handlers resolve their targets through PublishElementFactory from ObjectType plus one or more
 * ids, check the login user's rights through AuthServer or DocumentAuthServer, then call the
 * shared PublishServer. In publish, folders are handled as soon as they are met, while contents
 * are collected, grouped by their folder and published one group at a time at the end, with every
 * outcome recorded in one Reports object. The withdraw job worker id is looked up on first need
 * and kept in a static field shared by all instances.
 */
package com.calbedor.ajaxservice;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.enums.PulishTypeEnum;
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
import com.calbedor.components.common.publish.persistent.element.PublishElementsCMSObjsImpl;
import com.calbedor.components.common.publish.persistent.element.PublishElementsListImpl;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.wcm.content.domain.ChannelMgr;
import com.calbedor.components.wcm.content.domain.DocumentsGetHelper;
import com.calbedor.components.wcm.content.domain.auth.DocumentAuthServer;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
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
import com.calbedor.infra.util.Reports;
import com.calbedor.mlf.log.LogUserUtil;
import com.calbedor.mlf.simplelog.LogConstant;
import com.calbedor.mlf.simplelog.SimpleLogServer;
import com.calbedor.wcm.publish.PreviewURLSign;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class PublishServiceProvider implements ISelfDefinedServiceProvider {
	// 日志记录器
	private static Logger logger = Logger
			.getLogger(PublishServiceProvider.class);
	// 发布服务对象
	private PublishServer m_oPublishServer = null;

	// 撤销作业类型 id
	private static int m_nUnpubWorkerId = 0;

	/**
	 * Path of a key file under the application root; getPreviewResult hands it to
	 * PreviewURLSign.getUniqueSignedStrs when signing preview URLs.
	 */
	public static final String KEY_PRIVATE_PREVIEW_ACCESS = 
	    ConfigConstants.DIR_APPROOT+"private_platform_log.key";
	
	/**
	 * 该方法用来构造发布服务对象
	 */
	public PublishServiceProvider() {
		// Taken once per provider instance; every publish, delete and preview call below goes
		// through this reference.
		m_oPublishServer = PublishServer.getInstance();
	}

	/**
	 * Returns a WCMFolderPublishConfig for folders and a WCMContentPublishConfig for contents once
	 * a visibility or right check passes. An ObjectId of 0 returns an empty string before any
	 * lookup or right check, so callers must handle both a String and a config object.
	 */
	public Object getPublishConfig(MethodContext _methodContext)
			throws Throwable {
		if (_methodContext.getObjectId() == 0) {
			return "";
		}
		// 取得当前用户对象
		User loginUser = getLoginUser();

		// 在指定的环境中根据对象类型和对象id查找PublishElement
		IPublishElement publishElement = findPublishElement(_methodContext);
		// Root folders wrap a WebSite and are checked with WebSiteHelper.isVisible. Non-root
		// folders and contents are checked with AuthServer.hasRight and index 64. Either failure
		// throws with the localized "no right to browse" text.
		if (publishElement.isFolder() && ((IPublishFolder) publishElement).isRoot()) {
			WebSite site = (WebSite) publishElement.getSubstance();
			if (!WebSiteHelper.isVisible(loginUser, site))
				throw new WCMException(I18NMessage.get(PublishServiceProvider.class,"PublishServiceProvider.label1","您没有权限浏览：") + site + I18NMessage.get(PublishServiceProvider.class,"PublishServiceProvider.label2","的发布属性！"));
		}
		// 检查当前用户是否有权限浏览该对象的发布属性
		else if (!AuthServer.hasRight(loginUser, publishElement
				.getSubstance(), 64)) {
			throw new WCMException(I18NMessage.get(PublishServiceProvider.class,"PublishServiceProvider.label1","您没有权限浏览：") + publishElement.getInfo() + I18NMessage.get(PublishServiceProvider.class,"PublishServiceProvider.label2","的发布属性！"));
		}

		// 若为栏目对象，则构造并返回WCMFolderPublishConfig对象
		if (publishElement.isFolder()) {
			// The folder config is built from the folder alone, while the content config below
			// also needs the login user.
			WCMFolderPublishConfig config = new WCMFolderPublishConfig(
					(IPublishFolder) publishElement);
			return config;
		} else {
			WCMContentPublishConfig config = new WCMContentPublishConfig(
					loginUser, (IPublishContent) publishElement);
			return config;
		}
	}

	/**
	 * Checks the save right, then writes request parameters into the matching config. Folder
	 * configs are persisted through config.save. For contents, only the detail template and
	 * schedule time setters are called, and the method then returns true.
	 */
	public boolean savePublishConfig(MethodContext _methodContext)
			throws Throwable {
		// 取得当前的登录用户
		User loginUser = getLoginUser();

		// 在指定的环境中根据对象类型和对象id查找PublishElement
		IPublishElement publishElement = this.findPublishElement(_methodContext);

		// A FlowDocId above 0 on a content means the request comes through a workflow, and the
		// workflow check replaces isCanDoSave. For folders, FlowDocId is ignored.
		int nFlowDocId = _methodContext.getValue("FlowDocId", 0);
		if (publishElement.isFolder() || nFlowDocId <= 0) {
			if (!publishElement.isCanDoSave(loginUser))
				throw new WCMException(I18NMessage.get(PublishServiceProvider.class,"PublishServiceProvider.label1","您没有权限浏览：") + publishElement.getInfo()
						+ I18NMessage.get(PublishServiceProvider.class,"PublishServiceProvider.label2","的发布属性！"));
		}
		// 工作流登录后判断工作流权限
		else {
			WCMProcessServiceHelper.validateWorkFlowRight(loginUser,
					publishElement.getSubstance(), nFlowDocId, 0, I18NMessage.get(PublishServiceProvider.class,"PublishServiceProvider.label3","发布"));
		}

		// 构造WCMObject对象
		if (publishElement.isFolder()) {
			WCMFolderPublishConfig config = new WCMFolderPublishConfig(
					(IPublishFolder) publishElement);
			// 设置config对象属性并保存
			String[] pLogicFields = { "ObjectId" };
			// The generic copy of request values onto the config runs first, so the explicit
			// template, status and schedule setters below are applied after it.
			config = (WCMFolderPublishConfig) WCMAJAXServiceHelper
					.setWCMObjectProperties(loginUser, _methodContext,
							config, pLogicFields);
			// Template ids are applied unless this is an add request with OutlineTemplates exactly
			// "0" and DetailTemplate 0. For example, isAdd=true with OutlineTemplates="0" and
			// DetailTemplate=0 skips both setters, while isAdd=true with DetailTemplate=5 applies
			// them.
			if (!"true".equals(_methodContext.getValue("isAdd"))
					|| !"0".equals(_methodContext.getValue("OutlineTemplates"))
					|| _methodContext.getValue("DetailTemplate", 0) != 0) {
				if (_methodContext.containsParameter("OutlineTemplates"))
					config.setOutlineTemplateId(_methodContext
							.getValue("OutlineTemplates"));
				if (_methodContext.containsParameter("DetailTemplate"))
					config.setDetailTemplateId(_methodContext.getValue(
							"DetailTemplate", 0));
			}
			if (_methodContext.containsParameter("InfoviewPrintTemplate"))
				config.setInfoviewPrintTemplateId(_methodContext.getValue(
						"InfoviewPrintTemplate", 0));
			// The status flag changes only when one of the two parameters is sent. It becomes true
			// when STATUSESCANDOPUB is non-empty or StatusIdAfterModify is present at all. For
			// example, STATUSESCANDOPUB="" sent alone gives false.
			if (_methodContext.containsParameter("STATUSESCANDOPUB")
					|| _methodContext.containsParameter("StatusIdAfterModify")) {
				config
						.setDefineStatus(!CMyString.isEmpty(_methodContext
								.getValue("STATUSESCANDOPUB"))
								|| _methodContext
										.containsParameter("StatusIdAfterModify"));
			}
			// Any nonzero ScheduleMode turns schedule definition on, and 0 turns it off. When the
			// parameter is absent, the flag is left as it was.
			if (_methodContext.containsParameter("ScheduleMode")) {
				config.setDefineSchedule(_methodContext.getValue(
						"ScheduleMode", 0) != 0);
			}
			config.canEdit(loginUser);
			config.save(loginUser);
			// 返回true
			return true;
		} else {
			WCMContentPublishConfig config = new WCMContentPublishConfig(
					loginUser, (IPublishContent) publishElement);
			// Each content setter runs only if its parameter was sent. For ScheduleTime, a fresh
			// CMyDateTime is the fallback value.
			if (_methodContext.containsParameter("DetailTemplate"))
				config.setDetialTemplate(_methodContext.getValue(
						"DetailTemplate", 0));
			if (_methodContext.containsParameter("ScheduleTime"))
				config.setSchedulePublish(_methodContext.getValue(
						"ScheduleTime", new CMyDateTime()));
			return true;
		}
	}

	/**
	 * 该方法用来对栏目及文档进行发布
	 * 
	 * @param _methodContext
	 *            方法上下文对象
	 * @return 返回是否发布成功以及失败原因
	 * @throws Throwable
	 *             Throwable.
	 */
	public Reports publish(MethodContext _methodContext) throws Throwable {
		// 当前的登录用户
		User loginUser = getLoginUser();
		// 发布类型
		int nPublishType = _methodContext.getValue("PublishType", 8);
		// 客户端发过来的要被发布的栏目、文档的id
		String sObjectIds = _methodContext.getObjectIds();
		// 根据 Publish Element的类型以及对应对象的id，查找出栏目对象或者文档对象
		IPublishElements publishElements = PublishElementFactory
				.lookupElements(_methodContext.getValue("ObjectType", 0),
						sObjectIds);
		// 操作名称，用作报告标题
		String sTitle = I18NMessage.get(PublishServiceProvider.class,"PublishServiceProvider.label3","发布");
		// 用来构造本次发布操作的日志信息
		Reports reports = new Reports(sTitle);

		// 文档放到最后统一发布
		List<IPublishContent> toPublishContents = new ArrayList<IPublishContent>();//需要发布的文档
		// Each element is right-checked first. If the check or a folder publish throws, a failed
		// report is added for that element and the loop moves on to the next one.
		int nSize = publishElements.size();
		for (int i = 0; i < nSize; i++) {
			// 取得当前对象
			IPublishElement publishElement = publishElements.get(i);
			// Null entries from the lookup are skipped without adding any report line.
			if (publishElement == null) {
				continue;
			}
			try {
				// 当前对象是否有发布的权限
				checkPublishElementRight(loginUser, publishElement,
						nPublishType, _methodContext);
				// 若发布对象是栏目
				if (publishElement.isFolder()) {
					// Folders are published immediately, and their separate Reports is merged into
					// the overall one.
					Reports nreports = publishFolder(loginUser, publishElement,
							nPublishType, _methodContext);
					reports.merge(nreports);
				} else {
					// 将需要发布的文档保存起来
					toPublishContents.add((IPublishContent) publishElement);
				}
			} catch (Exception ex) {
				// 发布结果提供的详细信息
				String errorMsg = getI18nPublishResult(publishElement.getInfo(),
						false);
				logger.error(errorMsg, ex);
				// extractErrorMsg removes any "[ERR-...]" prefix, so only the trailing text is
				// appended to the failure line.
				reports.addFailedReport(errorMsg + extractErrorMsg(ex), null);// 将文档加入发布结果集中
			}// end of try
		}
		// Contents go after all folders. publishContents adds to the same Reports object and
		// returns it.
		if (!toPublishContents.isEmpty()) {
			reports = publishContents(toPublishContents,nPublishType, reports);
		}

		return reports;
	}

	/**
	 * 将需要发布的内容按所属栏目进行分组后，调用发布接口进行发布。
	 * @param _toPublishContents
	 *            需要发布的IPublishContent列表
	 * @param _nPublishType
	 *            发布的类型
	 * @param _reports
	 *            报告对象
	 * @return Reports
	 * @throws Exception
	 */
	private Reports publishContents(List<IPublishContent> _toPublishContents,
			int _nPublishType, Reports _reports) throws Exception {
		// A null list leaves the reports untouched. An empty list produces an empty map and
		// therefore no report lines.
		if (_toPublishContents == null) {
			return _reports;
		}

		// There is one report line per folder group, not per content. For example, documents A, B
		// and C in one channel succeed or fail together as "发布A, B, C成功！".
		Map<IPublishFolder, List<IPublishContent>> contentsMap = groupByFolder(_toPublishContents);//分组
		// HashMap iteration order is unspecified, so report lines for different folders can come
		// out in any order.
		Iterator iter = contentsMap.entrySet().iterator();
        while (iter.hasNext()) {
        	Map.Entry<IPublishFolder, List<IPublishContent>> entry = (Map.Entry<IPublishFolder, List<IPublishContent>>) iter.next();
        	String titles = getPublishContentsTitle(entry.getValue());//标题列表
            try{
            	// An exception in one group is caught and reported, so the remaining groups still
            	// get published.
            	publishContents(entry.getKey(),entry.getValue(),_nPublishType);
            	_reports.addSucessedReport(getI18nPublishResult(titles, true));
            }catch(Exception ex){
            	String errorMsg = getI18nPublishResult(titles,false);
				logger.error(errorMsg, ex);
				_reports.addFailedReport(errorMsg + extractErrorMsg(ex), null);
            }
        }
		return _reports;
	}
	
	/**
	 * 获取一组PublishContent的标题列表
	 * @param _contents
	 * @return
	 */
	private String getPublishContentsTitle(List<IPublishContent> _contents){
		// Joins each content's getInfo with ", ". For [A, B, C], the loop builds "A, B, " and the
		// last element completes it as "A, B, C". A single element skips the loop.
		if(_contents==null || _contents.isEmpty())
		{
			return "";
		}
		String titles = "";

		int len = _contents.size();
		for (int i = 0; i < len - 1; i++) {
			titles += _contents.get(i).getInfo() + ", ";
		}
		titles += _contents.get(_contents.size() - 1).getInfo();
		return titles;
	}

	/**
	 * 对同一栏目下的一组内容执行发布或撤销发布
	 * @param _folder
	 * @param _contents
	 * @param _nPublishType
	 * @exception Exception
	 */
	private void publishContents(IPublishFolder _folder,
			List<IPublishContent> _contents, int _nPublishType)
			throws Exception {
		// A missing folder or an empty list returns without calling the publish server.
		if (null == _folder || null == _contents || _contents.isEmpty()) {
			return;
		}

		// Copies the contents into a PublishElementsListImpl because the server calls take an
		// IPublishElements.
		IPublishElements list = new PublishElementsListImpl();
		int len = _contents.size();
		for (int i = 0; i < len; i++) {
			list.add(_contents.get(i));
		}

		// Publish type 7 is routed to deleteContents to withdraw the contents. Every other type
		// goes to publishContents unchanged.
		if (_nPublishType == 7) {
			m_oPublishServer.deleteContents(list, _folder);
		} else {
			m_oPublishServer.publishContents(list, _folder, _nPublishType);
		}
	}

	/**
	 * 按PublishContent所属的栏目进行分组，返回HashMap，其中key值是所属栏目，
	 * 而value值是一个PublishContent列表对象。
	 * @return
	 */
	private Map<IPublishFolder, List<IPublishContent>> groupByFolder(
			List<IPublishContent> publishContents) {
		// Folders are used as map keys, so two contents share a group only when their getFolder
		// results are equal by equals and hashCode. Within a group, contents keep the order of the
		// input list.
		Map<IPublishFolder, List<IPublishContent>> result = new HashMap<IPublishFolder, List<IPublishContent>>();
		if (null == publishContents)
			return result;
		List<IPublishContent> folderContents;
		int len = publishContents.size();
		for (int i = 0; i < len; i++) {
			// getFolder is called once to find the group and again when a new group is created.
			folderContents = result.get(publishContents.get(i).getFolder());
			if (null == folderContents) {
				folderContents = new ArrayList<IPublishContent>();
				result.put(publishContents.get(i).getFolder(), folderContents);
			}
			folderContents.add(publishContents.get(i));
		}
		return result;
	}

	/**
	 * 提取异常的提示消息
	 * 
	 * @param ex
	 * @return
	 */
	private String extractErrorMsg(Exception ex) {
		// A null exception or a null message yields an empty string rather than null.
		if (ex == null)
			return "";
		String sDetailMsg = ex.getMessage();
		if (sDetailMsg == null)
			return "";
		// Finds the last "[ERR-" marker and drops everything up to and including the following
		// ']'. For example, "x [ERR-12] disk full" becomes " disk full". If there is no marker, or
		// no closing bracket after it, the message is kept whole.
		int nPos = sDetailMsg.lastIndexOf("[ERR-");
		if (nPos >= 0) {
			nPos = sDetailMsg.indexOf(']', nPos + 1);
			if (nPos > 0)
				sDetailMsg = sDetailMsg.substring(nPos + 1);
		}
		return sDetailMsg;
	}

	/**
	 * 返回发布的i18n提示消息
	 * 
	 * @param elementsInfo
	 *            元素发布前的提示信息
	 * @param isSuccess
	 *            发布是否成功
	 * @return
	 */
	private String getI18nPublishResult(String elementsInfo, boolean isSuccess) {
		// Picks the localized success or failure template and puts the element text into {0}.
		if (isSuccess) {
			return CMyString.format(I18NMessage.get(PublishServiceProvider.class,"PublishServiceProvider.label12","发布{0}成功！"),
					new String[] { elementsInfo });
		}
		return CMyString.format(I18NMessage.get(PublishServiceProvider.class,"PublishServiceProvider.label11","发布{0}失败！"),
				new String[]{elementsInfo});
	}

	/**
	 * 该方法用来检查当前的用户是否有权限发布该元素
	 * 
	 * @param _loginUser
	 *            当前的登录用户
	 * @param _publishElement
	 *            当前需要检查权限的元素
	 * @param _nPublishType
	 *            发布类型
	 * @throws WCMException
	 * @throws Exception
	 */
	private void checkPublishElementRight(User _loginUser,
			IPublishElement _publishElement, int _nPublishType,
			MethodContext _methodContext) throws WCMException, Exception {
		// The workflow path applies only to non-folders with FlowDocId above 0. Folders always use
		// the right-index table, even when a FlowDocId is sent.
		int nFlowDocId = _methodContext.getValue("FlowDocId", 0);
		// 元素非栏目且在工作流中
		if (!_publishElement.isFolder() && nFlowDocId > 0) {
			WCMProcessServiceHelper.validateWorkFlowRight(_loginUser,
					_publishElement.getSubstance(), nFlowDocId,
					2, I18NMessage.get(PublishServiceProvider.class,"PublishServiceProvider.label3","发布"));
		} else {
			// The index comes from getPubRightIndexByType. For example, a Channel with publish
			// type 2 or 7 needs 16, any other type needs 17, and documents always need 39.
			int nRightIndex = getPubRightIndexByType(_publishElement.getType(),
					_nPublishType);
			// Documents are checked through DocumentAuthServer with a null second argument.
			// Channels, sites and any other type go through AuthServer.
			if (_publishElement.getType() == Document.OBJ_TYPE) {
				if (!DocumentAuthServer
						.hasRight(_loginUser, null, (Document) _publishElement
								.getSubstance(), nRightIndex)) {
					throw new WCMException(I18NMessage.get(PublishServiceProvider.class,"PublishServiceProvider.label5","对不起，您[") + _loginUser.getName()
							+ I18NMessage.get(PublishServiceProvider.class,"PublishServiceProvider.label7","]没有权限进行发布操作！"));
				}
			} else if (!AuthServer.hasRight(_loginUser, _publishElement
					.getSubstance(), nRightIndex)) {
				throw new WCMException(I18NMessage.get(PublishServiceProvider.class,"PublishServiceProvider.label5","对不起，您[") + _loginUser.getName()
						+ I18NMessage.get(PublishServiceProvider.class,"PublishServiceProvider.label7","]没有权限进行发布操作！"));
			}
		}
	}// end checkPublishElementRight

	/**
	 * 对栏目对象进行发布
	 * 
	 * @param _loginUser
	 *            当前登录用户
	 * @param _publishElement
	 *            发布对象
	 * @param _nPublishType
	 *            发布类型
	 * @param _methodContext
	 *            方法上下文对象
	 * @return 是否发布成功
	 * @throws WCMException
	 *             WCMException.
	 * @throws Exception
	 *             Exception.
	 */
	private Reports publishFolder(User _loginUser,
			IPublishElement _publishElement, int _nPublishType,
			MethodContext _methodContext) throws WCMException, Exception {
		// An untitled Reports is returned empty when any argument is null or the element is not a
		// folder.
		Reports reports = new Reports("");
		if (_loginUser == null || _publishElement == null || _methodContext == null
				|| (!_publishElement.isFolder())
				)
			return reports;
		// 按创建时间范围发布已发的文档及其概览
		if (_nPublishType == 13) {
			// Type 13 needs both StartDocCrtime and EndDocCrtime. If either is empty, it throws
			// before anything is published, and publish() turns that into a failed report.
			String sStartTime = _methodContext.getValue("StartDocCrtime");
			String sEndTime = _methodContext.getValue("EndDocCrtime");
			// 检查参数的正确性
			if (CMyString.isEmpty(sStartTime) || CMyString.isEmpty(sEndTime)) {
				throw new WCMException("发布已发的文档及其概览 必须指定一个文档的创建时间范围！");
			}
			// Both strings are parsed into CMyDateTime values before the range is passed to
			// publishFolderAndPublishedDocs.
			CMyDateTime startTime = new CMyDateTime();
			startTime.setDateTimeWithString(sStartTime);
			CMyDateTime endTime = new CMyDateTime();
			endTime.setDateTimeWithString(sEndTime);
			m_oPublishServer.publishFolderAndPublishedDocs(
					(IPublishFolder) _publishElement, _nPublishType,
					startTime, endTime);// 进行栏目发布，以及发布所属文档
			reports.addSucessedReport(getI18nPublishResult(_publishElement.getInfo(),true));
		} else if(_nPublishType == 14) {
			// Type 14 reads DOCSTATUSES and CONTAINSCHILDREN (default true) and takes
			// selectivePublish's result, which is built on the same Reports object.
			IPublishFolder folder = (IPublishFolder)_publishElement;
			String docStatuses = _methodContext.getValue("DOCSTATUSES");
			boolean containsChildren = _methodContext.getValue("CONTAINSCHILDREN", true);
			reports = selectivePublish(folder,reports,docStatuses,containsChildren);
		}else {
			IPublishFolder iPublishFolder = ((IPublishFolder) _publishElement);				
			// Every other type, 7 included, publishes the folder here. The log entry below only
			// changes its wording depending on whether the folder is a root site or a channel.
			m_oPublishServer.publishFolder(iPublishFolder, _nPublishType);// 进行栏目发布
			reports.addSucessedReport(getI18nPublishResult(_publishElement.getInfo(),true));
			// 记录操作日志
			if(iPublishFolder.isRoot()){
				SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(),
						PulishTypeEnum.getDesc(_nPublishType), //发布类型
						"将站点["+iPublishFolder.getInfo()+"][站点ID="+iPublishFolder.getSubstance().getId()+"]发布",//操作描述
						iPublishFolder.getInfo());
			}else{
				SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(),
						PulishTypeEnum.getDesc(_nPublishType), //发布类型
						"将栏目["+iPublishFolder.getInfo()+"][栏目ID="+iPublishFolder.getSubstance().getId()+"]发布",//操作描述
						iPublishFolder.getInfo());
			}
		}

		// 内容撤销发布
		if (_nPublishType == 7) {
			// 是否同时撤销所有子栏目
			String sRecallChildrenChannel = ConfigServer.getServer()
					.getSysConfigValue("RECALL_CHILDREN_CHANNEL", "false");
			// Only a RECALL_CHILDREN_CHANNEL value of "true", ignoring case, turns on recursive
			// withdrawal; any other value turns it off. Because type 7 also passed through the
			// branch above, a withdrawn folder gets two success lines.
			boolean bRecallChildrenChannel = sRecallChildrenChannel
					.equalsIgnoreCase("true");
			// 对栏目进行撤销发布
			publishRecallFolder((IPublishFolder) _publishElement,
					bRecallChildrenChannel);
			reports.addSucessedReport(getI18nPublishResult(_publishElement.getInfo(),true));
		}
		return reports;
	}
	
	/**
	 * 选择状态发布多层栏目下的文档
	 * @param folder 栏目
	 * @param reports Reports
	 * @param docStatuses 文档状态
	 * @param containsChildren 是否包含子栏目
	 * @return 
	 * @throws WCMException
	 */
	private Reports selectivePublish(IPublishFolder folder,Reports reports, String docStatuses,boolean containsChildren) throws WCMException{
		// Root folders publish no documents of their own; only their descendants do, and only when
		// containsChildren is true.
		if(!folder.isRoot()){
			IPublishElements contents = getAllContents(folder,docStatuses);
			try {
				if(contents!=null){
					// Documents with the chosen statuses are published with type 3. A null result
					// from getAllContents (non-channel folder or no matching documents) adds no
					// report line.
					m_oPublishServer.publishContents(contents,folder,3);
					reports.addSucessedReport(getI18nPublishResult(folder.getInfo(),true));
				}
			} catch (Exception e) {
				logger.error(e.getMessage());
				reports.addFailedReport(getI18nPublishResult(folder.getInfo(),false) +e.getMessage(), null);
			}
		}
		// Children are always visited with true, so the whole subtree is walked. All levels add to
		// the one shared reports object.
		if(containsChildren){
			IPublishElements elements = folder.getChildren();
			// Null children are skipped; every other child is cast to IPublishFolder.
			for(int i=0;i<elements.size();i++){
				IPublishFolder nfolder = (IPublishFolder)elements.get(i);			
				if(nfolder!=null)
					selectivePublish(nfolder,reports,docStatuses,true);
			}
		}
		return reports;
	}
	
	/**
	 * Returns null, never an empty collection, when the folder's substance is not a Channel or
	 * when no documents match.
	 */
	private IPublishElements getAllContents(IPublishFolder folder,String docStatuses) throws WCMException{
		if(!(folder.getSubstance() instanceof Channel))
			return null;
		Channel channel = (Channel) folder.getSubstance();
		WCMFilter filter = new WCMFilter("", "", "");
		// The docStatuses string is bound as the one value for the single placeholder in the IN
		// clause.
		String sWhere = "WCMCHNLDOC.DOCSTATUS in(?";
		filter.addSearchValues(docStatuses);
		sWhere += ")";
		filter.setWhere(sWhere);
		Documents docs=DocumentsGetHelper.getDocuments(channel, filter);
		if (docs == null || docs.isEmpty()) {
			return null;
		} else {
			return new PublishElementsCMSObjsImpl(docs);
		}
	}

	/**
	 * 该方法用来预览某个元素
	 * 
	 * @param _methodContext
	 *            方法上下文对象
	 * @return 返回预览的网址信息
	 * @throws Throwable
	 *             Throwable.
	 */
	public String preview(MethodContext _methodContext) throws Throwable {
		// Marks the response as JSON and serializes the map from getPreviewResult with
		// JSONHelper.toSimpleJSON.
		_methodContext.setReturnJSON(true);
		HashMap previewResult = getPreviewResult(_methodContext);
		return (JSONHelper.toSimpleJSON(previewResult, 0));
	}

	/**
	 * Builds a map with URLCount, as a string, and Data, an array holding one map per lookup
	 * result in request order. Each entry carries URLs and, when the element resolved, Name; it
	 * may also carry Warning, Exception and ExceptionDetail. A missing element or a missing right
	 * gives that entry an empty URLs array and an Exception text instead of failing the whole
	 * request.
	 */
	protected HashMap getPreviewResult(MethodContext _methodContext)
			throws Throwable {
		// 当前登陆用户
		User loginUser = getLoginUser();
		// 预览时传来的需要预览的元素的id
		String sObjectIds = _methodContext.getObjectIds();
		// 根据类型、id在栏目或文档中查找需要预览的元素
		IPublishElements publishElements = PublishElementFactory
				.lookupElements(_methodContext.getValue("ObjectType", 0),
						sObjectIds);

		// 根据模版的Id获取模版对象
		Template template = Template.findById(_methodContext.getValue(
				"TemplateId", 0));
		// A FolderId above 0 selects a folder to preview contents in. If that folder cannot be
		// found, findFolder throws and the whole request fails.
		IPublishFolder folder = null;
		if (_methodContext.getValue("FolderId", 0) > 0) {
			folder = findFolder(_methodContext);
		}
		// One-slot array that previewFolder and previewContent use to pass a warning back.
		String[] pWarning = new String[1];// 用来保存提示信息信息
		HashMap hResult = new HashMap(2); // 用来保存结果
		// 当前已经生成的URL的个数
		int nURLCount = 0;
		// 用来保存预览的网址
		Object[] pResult = new Object[publishElements.size()];
		HashMap hTemp = null;

		// 对所有的PublishElement分别生成URL
		int nSize = publishElements.size();
		for (int i = 0; i < nSize; i++) {
			hTemp = new HashMap(2);
			IPublishElement publishElement = publishElements.get(i);
			if (publishElement == null) {
				hTemp.put("Exception", I18NMessage.get(PublishServiceProvider.class,"PublishServiceProvider.label4","对象没有找到!"));
				hTemp.put("URLs", new String[0]);
				pResult[i] = hTemp;
				continue;
			}
			hTemp.put("Name", publishElement.getInfo());
			// 检查当前用户是否有权限进行预览操作
			int nRightIndex = getPreviewRightIndexByType(publishElement
					.getType());
			// Uses the preview indexes (15 for Channel, 3 for WebSite, 38 for Document) with the
			// same Document versus other split used for publishing.
			boolean isCannotPreview = false;
			if(publishElement.getType() == Document.OBJ_TYPE){
				if(!DocumentAuthServer.hasRight(loginUser, null, (Document)publishElement.getSubstance(), nRightIndex)){
					isCannotPreview = true;
				}
			}else if (!AuthServer.hasRight(loginUser, publishElement
					.getSubstance(), nRightIndex)) {
				isCannotPreview = true;
			}
			if (isCannotPreview) {
				hTemp.put("Exception", I18NMessage.get(PublishServiceProvider.class,"PublishServiceProvider.label5","对不起，您[")
						+ loginUser.getName()+ I18NMessage.get(PublishServiceProvider.class,"PublishServiceProvider.label6","]没有权限进行预览操作！"));
				hTemp.put("URLs", new String[0]);
				pResult[i] = hTemp;
				continue;
			}
			String[] pURL = null;
			try {
				if (publishElement.isFolder()) {
					pURL = m_oPublishServer.previewFolder(
							(IPublishFolder) publishElement, pWarning, template);
				} else {
					IPublishContent content = (IPublishContent) publishElement;
					// setFolder changes the looked-up content element so that it is previewed
					// within the requested folder.
					if (folder != null) {
						content.setFolder(folder);
					}
					pURL = new String[1];
					pURL[0] = m_oPublishServer.previewContent(
							(IPublishContent) publishElement, pWarning,
							template);
				}
				// The return value is not kept; the pURL array is what ends up under URLs.
				PreviewURLSign.getUniqueSignedStrs(pURL, KEY_PRIVATE_PREVIEW_ACCESS);

				// 如果pWarning中有提示信息的话，返回结果中要有Warning
				if (pWarning[0] != null)
					hTemp.put("Warning", pWarning[0]);
			} catch (Exception e) {
				pURL = new String[0];
				// Only the first line of the message becomes Exception. For example, "Template
				// missing\nat ..." becomes "Template missing", while the full stack trace goes to
				// ExceptionDetail. A message starting with '\n' (position 0) is kept whole.
				int nPos = e.getMessage() == null ? -1 : e.getMessage().indexOf('\n');
				String sMessage = e.getMessage();
				if (nPos > 0)
					sMessage = sMessage.substring(0, nPos);
				// 返回异常信息及详细堆栈
				hTemp.put("Exception", sMessage);
				hTemp
						.put("ExceptionDetail",
								CMyException.getStackTraceText(e));
			}
			// URLCount adds up the URLs of every element; failed previews add 0.
			nURLCount += pURL.length;
			hTemp.put("URLs", pURL);
			pResult[i] = hTemp;
		}// end for

		// 将结果(URL和Count)保存到hashMap里
		hResult.put("URLCount", String.valueOf(nURLCount));
		hResult.put("Data", pResult);
		return hResult;
	}

	/**
	 * 该方法用来对多个文档进行发布
	 * 
	 * @param _methodContext
	 *            方法上下文对象
	 * @throws Throwable
	 *             Throwable.
	 */
	public void publishContents(MethodContext _methodContext) throws Throwable {
		// 当前的登录用户
		User loginUser = getLoginUser();
		// 发布类型
		int nPublishType = _methodContext.getValue("PublishType", 8);
		// 根据栏目Id获取栏目对象
		IPublishFolder folder = findFolder(_methodContext);
		// 客户端传过来的需要被发布的文档的id
		String sObjectIds = _methodContext.getObjectIds();
		// 文档的类型
		int nObjectType = _methodContext.getValue("ObjectType", 0);
		// 根据type、Id查找文档
		IPublishElements contents = PublishElementFactory.lookupElements(nObjectType, sObjectIds);
		// Right index 39 is checked on the target folder only, not on each content. findFolder has
		// already thrown if FolderType and FolderId do not resolve.
		if (!AuthServer.hasRight(loginUser, folder.getSubstance(), 39)) {
			throw new WCMException(I18NMessage.get(PublishServiceProvider.class,"PublishServiceProvider.label5","对不起，您[") + loginUser.getName()+ I18NMessage.get(PublishServiceProvider.class,"PublishServiceProvider.label7","]没有权限进行发布操作！"));
		}
		// 对文档进行发布或者撤销发布
		if(nObjectType == Document.OBJ_TYPE && nPublishType == 7){
			// Withdrawing documents uses DocumentPublishHelper.delete with the raw id string and
			// the folder id. Any other object type, even with type 7, goes to publishContents.
			DocumentPublishHelper.delete(sObjectIds, folder.getId());
		}
		else{
			m_oPublishServer.publishContents(contents, folder, nPublishType);// 对文档进行发布
		}
	}

	/**
	 * 对栏目进行撤销发布，按需递归撤销其所有子栏目
	 * 
	 * @param _publishFolder
	 *            需要撤销发布的栏目
	 * @param _bRecallChildrenChannel
	 *            是否同时撤销子栏目
	 * @exception Exception.
	 *                Exception.
	 */
	private void publishRecallFolder(IPublishFolder _publishFolder,
			boolean _bRecallChildrenChannel) throws WCMException, Exception {
		// Deletes the folder's pages first. Only when recursion is requested does it load the
		// descendant channels and recurse into each of them.
		if (_publishFolder == null)
			return;
		// 删除栏目对应的网页
		m_oPublishServer.deleteFolder(_publishFolder);
		// 是否同时撤销所有子栏目
		if (!_bRecallChildrenChannel)
			return;

		// 准备查询所有的下级栏目
		ChannelMgr chnlMgr = (ChannelMgr) DreamFactory
				.createObjectById("ChannelMgr");
		// The folder's own type and id are reused to load the BaseChannel whose children are
		// queried.
		BaseChannel baseChannel = (BaseChannel) BaseChannel.findById(
				_publishFolder.getType(), _publishFolder.getId());
		Channels channels = (Channels) chnlMgr
				.getChildren(baseChannel, -1, true, null);
		// An empty child list ends the recursion for this folder.
		if (channels.size() == 0)
			return;

		// Children are resolved as Channel publish elements from the id list; null lookups are
		// skipped.
		IPublishElements publishElements = PublishElementFactory.lookupElements(
				Channel.OBJ_TYPE, channels.getIdListAsString());
		int nSize = publishElements.size();
		for (int i = 0; i < nSize; i++) {
			IPublishElement publishElement = publishElements.get(i);
			if (publishElement == null)
				continue;
			publishRecallFolder((IPublishFolder) publishElement,
					_bRecallChildrenChannel);
		}
	}

	/**
	 * 根据对象的类型和发布的类型来获取相应的发布的权限index号
	 * 
	 * @param _nElementType
	 *            发布元素的类型(栏目 or 文档)
	 * @param _nPublishType
	 *            发布的类型
	 * @return
	 */
	private int getPubRightIndexByType(int _nElementType, int _nPublishType) {
		// For example, Channel with type 7 gives 16, Channel with type 1 gives 17, WebSite with
		// type 2 gives 4, any Document gives 39, and any other element type gives 64.
		switch (_nElementType) {
		// if 栏目
		case Channel.OBJ_TYPE:
			if ((_nPublishType == 2)
					|| (_nPublishType == 7))
				return 16;
			else
				return 17;
			// if 文档
		case WebSite.OBJ_TYPE:
			if ((_nPublishType == 2)
					|| (_nPublishType == 7))
				return 4;
			else
				return 5;
		case Document.OBJ_TYPE:
			return 39;
		default:
			return 64;
		}
	}

	/**
	 * 根据对象的类型获取相应的预览的权限index号
	 * 
	 * @param _nElementType
	 *            元素的类型
	 * @return
	 */
	private int getPreviewRightIndexByType(int _nElementType) {
		// Unknown element types fall back to 64, the same fallback used for publishing.
		switch (_nElementType) {
		case Channel.OBJ_TYPE:
			return 15;
		case WebSite.OBJ_TYPE:
			return 3;
		case Document.OBJ_TYPE:
			return 38;
		default:
			return 64;
		}
	}

	/**
	 * 获取需要进行发布操作的对象
	 * 
	 * @param _methodContext
	 *            方法上下文对象
	 * @throws WCMException
	 */
	private IPublishElement findPublishElement(MethodContext _methodContext)
			throws WCMException {
		// 栏目或者文档的type类型
		int nObjectType = _methodContext.getValue("ObjectType", 0);
		// 栏目或者文档的id
		int nObjectId = _methodContext.getObjectId();
		// 根据对象的type类型和id，返回相应的发布对象
		IPublishElement publishElement = PublishElementFactory.lookupElement(
				nObjectType, nObjectId);
		// A null lookup becomes an exception that names the type and id, so callers never receive
		// null.
		if (publishElement == null) {
			throw new WCMException(I18NMessage.get(PublishServiceProvider.class,"PublishServiceProvider.label8","指定的对象[Type=")+ nObjectType + ", Id=" + nObjectId + I18NMessage.get(PublishServiceProvider.class,"PublishServiceProvider.label9","]不存在！"));
		}
		return publishElement;
	}

	/**
	 * 根据对象的类型获取栏目对象
	 * 
	 * @param _methodContext
	 *            方法上下文对象
	 * @throws WCMException
	 */
	private IPublishFolder findFolder(MethodContext _methodContext)
			throws WCMException {
		// 栏目id的类型
		int nObjectType = _methodContext.getValue("FolderType", 0);
		// 栏目的id
		int nObjectId = _methodContext.getValue("FolderId", 0);
		// 从element工厂实例解析Objects
		IPublishFolder publishElement = (IPublishFolder) PublishElementFactory
				.lookupElement(nObjectType, nObjectId);
		// Same contract as findPublishElement, but the folder is read from FolderType and
		// FolderId.
		if (publishElement == null) {
			throw new WCMException(I18NMessage.get(PublishServiceProvider.class,"PublishServiceProvider.label10","指定的栏目[Type=")+ nObjectType + ", Id=" + nObjectId + I18NMessage.get(PublishServiceProvider.class,"PublishServiceProvider.label9","]不存在！"));
		}
		return publishElement;
	}

	/**
	 * 获取当前的登录用户
	 * 
	 * @return
	 */
	private User getLoginUser() {
		User loginUser = ContextHelper.getLoginUser();
		return loginUser;
	}

	/**
	 * 获取撤销发布的作业对象
	 * 
	 * @param context
	 *            方法上下文
	 * @return 作业对象
	 * @throws WCMException
	 */
	public Object getUnpubSchedule(MethodContext context) throws WCMException {
		// SenderType defaults to Document.OBJ_TYPE. The filter matches sender id, sender type and
		// the withdraw worker id, and selects only SCHID and ETIME.
		int nSenderId = context.getValue("SenderId", 0); // 作业发起对象Id
		int nSenderType = context.getValue("SenderType", Document.OBJ_TYPE);// 作业发起对象type
		User user = ContextHelper.getLoginUser();
		Schedules schedules = new Schedules(user);
		WCMFilter filter = new WCMFilter("", "SENDERID=? and SENDERTYPE=? and OPTYPE=?", "");
		filter.setSelect("SCHID,ETIME");
		filter.addSearchValues(nSenderId); // senderId
		filter.addSearchValues(nSenderType);// type
		// 撤销发布工作者类型的id
		if (m_nUnpubWorkerId == 0) {
			// The worker type is looked up on first use and its id cached in the static field. If
			// no worker is registered, a fatal line is logged, the id stays 0, and the query
			// searches with 0.
			JobWorkerType worker = JobWorkerType
					.findByClassName(WithDrawJobWorker.class.getName());
			if (worker != null)
				m_nUnpubWorkerId = worker.getId();
			else
				logger.fatal("no worker for unpub job.");
		}
		filter.addSearchValues(m_nUnpubWorkerId);
		schedules.open(filter);
		// Returns the first matching schedule, or null when none match. The filter sets no
		// ordering.
		if (!schedules.isEmpty()) {
			return (Schedule) schedules.getAt(0);
		} else {
			return null;
		}
	}

	/**
	 * 设置撤销发布
	 * 
	 * @param context
	 *            方法上下文
	 * @throws WCMException
	 */
	public void setUnpubSchedule(MethodContext context) throws WCMException {
		// A SchId of 0, or one that finds nothing, creates a new schedule. An existing schedule is
		// changed or deleted only after a withdraw right check on its sender.
		int nSchId = context.getValue("SchId", 0);
		// ETIME defaults to the current time when it is not sent.
		CMyDateTime etime = context.getValue("ETIME", CMyDateTime.now()); // 自定义撤销时间
		User user = ContextHelper.getLoginUser();
		// 查找已有的撤销发布计划
		Schedule schedule = Schedule.findById(nSchId);
		if (schedule == null) { // 作业为空
			// 新增自定义的撤销发布计划
			schedule = new Schedule();
			int nSenderId = context.getValue("SenderId", 0);// 作业发起对象Id
			int nSenderType = context.getValue("SenderType", Document.OBJ_TYPE);// 作业发起对象type
			// The sender and the name record which object the job withdraws.
			schedule.setSender(nSenderType, nSenderId);
			schedule.setName("定时撤销发布计划[ObjType=" + nSenderType + ", ObjId="
					+ nSenderId + "] ");
			schedule.setMode(3);
			schedule.setExeTime(etime);
			if (m_nUnpubWorkerId == 0) {
				JobWorkerType worker = JobWorkerType
						.findByClassName(WithDrawJobWorker.class.getName());
				if (worker != null)
					m_nUnpubWorkerId = worker.getId();
				else
					logger.fatal("no worker for unpub job.");
			}
			// Uses the same cached worker lookup as getUnpubSchedule, so the id can still be 0
			// when no worker exists.
			schedule.setWorkerType(m_nUnpubWorkerId);
			schedule.save(user);
		} else { // 存在撤销作业
			// 作业发起对象
			IPublishElement sender = PublishElementFactory.lookupElement(
					schedule.getSenderType(), schedule.getSenderId());
			if (sender == null) {
				throw new WCMException(I18NMessage.get(PublishServiceProvider.class,"PublishServiceProvider.label8","指定的对象[Type=")+ schedule.getSenderType() + ", Id=" + schedule.getSenderId() + I18NMessage.get(PublishServiceProvider.class,"PublishServiceProvider.label9","]不存在！"));
			}
			try {
				// Rights are checked as publish type 7. Non-WCMException failures are re-wrapped,
				// so this method only throws WCMException.
				checkPublishElementRight(user, sender, 7, context);
			} catch (WCMException e) {
				throw e;
			} catch (Exception e) {
				throw new WCMException(e.getMessage());
			}
			// Unset=true deletes the schedule; otherwise only its time may change.
			boolean zUnset = context.getValue("Unset", false);
			if (zUnset) { // 取消撤销发布
				schedule.delete();
			} else { // 修改撤销发布时间
				CMyDateTime dtEtime = schedule.getExeTime();
				// Times are compared to the minute, so 10:30:15 and 10:30:50 count as equal and
				// nothing is saved.
				if (!etime.toString("yyyy-MM-dd HH:mm").equals(
						dtEtime.toString("yyyy-MM-dd HH:mm"))) {
					// 时间不同才修改
					schedule.setExeTime(etime);
					schedule.save(user);
				}
			}
		}
	}

}
