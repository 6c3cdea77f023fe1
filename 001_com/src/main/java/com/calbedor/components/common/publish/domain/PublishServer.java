/*
 * Acts as the publishing engine's front end, in three parts. Previews are rendered on the spot by
 * PageGenerator inside short-lived task and page contexts. Publish, delete and redo requests
 * become PublishTask objects, built by the task manager and pushed to the task dispatcher. Deletes
 * first withdraw generated files through PageDestroyer and reset each content's status and URL,
 * then queue a follow-up task. getInstance hands out a started server whose doStart and doShutdown
 * bring the template cache and the dispatcher up and down together, and publishConfirm swaps a
 * previewed file into a folder's target page through timestamped renames done by
 * FileDistributeShip.
 */
package com.calbedor.components.common.publish.domain;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.domain.distribute.FileDistributeShip;
import com.calbedor.components.common.publish.domain.publisher.PageDestroyer;
import com.calbedor.components.common.publish.domain.publisher.PageGenerator;
import com.calbedor.components.common.publish.domain.publisher.PublishPageContext;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.domain.publisher.PublishTaskContext;
import com.calbedor.components.common.publish.domain.taskdispatch.IPublishTaskDispatcher;
import com.calbedor.components.common.publish.domain.taskdispatch.IPublishTaskMgr;
import com.calbedor.components.common.publish.domain.taskdispatch.PublishTaskRuntime;
import com.calbedor.components.common.publish.domain.template.ITemplateEmployCacheMgr;
import com.calbedor.components.common.publish.persistent.element.IFolderQuoter;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishElements;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.taskdispatch.PublishTask;
import com.calbedor.components.common.publish.persistent.taskdispatch.PublishTasks;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.infra.BaseServer;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.BizError;
import com.calbedor.infra.common.WCMDatainvalidException;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 类功能描述：发布引擎服务类
 *      职责：总控发布过程，是整个发布引擎的对外窗口，控制整个发布引擎的生命周期方法，
 *          负责发布任务的创建、发布引擎环境初始化等
 */
public class PublishServer extends BaseServer {

	/**
	 * Static so that the static validation helpers below can also log through it.
	 */
	private static final Logger logger = Logger.getLogger(PublishServer.class);

	/**
	 * Created when the field is initialised, before the constructor body runs; it is initialised
	 * in doStart and cleared in doShutdown.
	 */
	private ITemplateEmployCacheMgr m_oCacheMgr = (ITemplateEmployCacheMgr) DreamFactory
			.createObjectById("ITemplateEmployCacheMgr");

	/**
	 * Every publish, delete and redo path ends by pushing a PublishTask here, so it must have been
	 * started through doStart before tasks are queued.
	 */
	private IPublishTaskDispatcher m_taskDispatcher;

	/**
	 * Builds PublishTask objects from elements; callers treat a null result as nothing to queue
	 * and return quietly.
	 */
	private IPublishTaskMgr m_taskManager = (IPublishTaskMgr) DreamFactory
			.createObjectById("IPublishTaskMgr");

	/**
	 * 发布引擎服务类的构造器，负责初始化
	 */
	public PublishServer() {
		m_taskDispatcher = (IPublishTaskDispatcher) DreamFactory.createObjectById("IPublishTaskDispatcher");

		// getLoginUser is called only as a probe: if it throws a RuntimeException, the system user
		// is installed, so later calls that read the login user (deleteTask, redoTask) find one.
		// Other exception types are not caught.
		try {
			ContextHelper.getLoginUser();
		} catch (RuntimeException e) {
			ContextHelper.setLoginUser(User.getSystem());
		}
	} // Methed PublishServer()

	/**
	 * 获取服务类的实例化对象，如果发布引擎未启动，就进行启动工作
	 * @return 服务类的实例化对象
	 */
	public static PublishServer getInstance() {
		// The object comes from DreamFactory by id; if it reports not started, the inherited
		// startup is run and a second isStarted check turns a failed start into a RuntimeException
		// instead of returning a stopped server.
		PublishServer oPublishServer = (PublishServer) DreamFactory.createObjectById("PublishServer");
		if (!oPublishServer.isStarted()) {
			oPublishServer.startup();
			if (!oPublishServer.isStarted()) {
				throw new RuntimeException(I18NMessage.get(PublishServer.class, "PublishServer.label1", "PublishServer未启动！"));
			}
		} // if

		return oPublishServer;
	}

	@Override
	protected boolean doStart() throws WCMException {
		// The template cache is initialised before the dispatcher starts; an exception from either
		// propagates out, and true is returned only after both have finished.
		logger.info("to start template employer cache...");
		m_oCacheMgr.init();
		logger.info("template employer cache is ready now.");

		logger.info("to start publish task dispatcher...");
		m_taskDispatcher.startup();
		logger.info("publish task dispatcher is ready now.");

		return true;
	}

	@Override
	protected void doShutdown() {
		// Shutdown follows the same order as doStart: the cache is cleared first, then the
		// dispatcher is stopped.
		logger.info("to shutdown template employer cache...");
		m_oCacheMgr.clear();
		logger.info("template employer cache is closed.");

		logger.info("to shutdown the publish task dispatcher...");
		m_taskDispatcher.shutdown();
		logger.info("publish task dispatcher is closed.");
	}

	public String[] previewFolder(IPublishFolder _folder,
			String[] _warningsHolder) throws WCMException {
		// Passes a null template, so the page context is given no explicit template.
		return previewFolder(_folder, _warningsHolder, null);
	} // Methed previewFolder()
	
	/**
	 * 预览所有模板方法
	 * @param _folder：发布栏目
	 * @param _warningsHolder：警告存储
	 * @param _template：模板信息
	 * @return String[]：所有模板
	 * @throws WCMException
	 */
	public String[] previewFolder(IPublishFolder _folder, String[] _warningsHolder,
			Template _template) throws WCMException {
		// A null folder is rejected with error number 10 before any context is built.
		if (_folder == null) {
			throw new WCMDatainvalidException(10, I18NMessage.get(PublishServer.class, "PublishServer.label2", "没有指定发布的栏目!"));
		} // if

		// Throws when the folder may not be previewed, so no context is created for it.
		_folder.validateCanDoPreview();

		// The task context is built with null as its first argument and rooted at the folder; the
		// page context wraps both, and the optional template is set on it.
		PublishTaskContext taskContext = new PublishTaskContext(null, _folder);
		PublishPageContext pageContext = new PublishPageContext(_folder, taskContext);
		pageContext.setTemplate(_template);

		try {
			// Outline pages come back as a string array; warnings go into slot 0 of the holder, so
			// a non-null holder must have at least one element.
			String[] content = PageGenerator.generateOutlines(pageContext);

			if (_warningsHolder != null) {
				_warningsHolder[0] = pageContext.getWarnings();
			} // if
			return content;
		} finally {
			pageContext.clear();
			taskContext.clear();
		} // try-finally
	} // Methed previewFolder()

	public String previewContent(IPublishContent _content, String[] _warningsHolder)
			throws Exception {
			// Chains to the three-argument form with a null template, which in turn passes a null
			// parameter map.
			return previewContent(_content, _warningsHolder, null);
	} // Methed previewContent()

	public String previewContent(IPublishContent _content,
			String[] _warningsHolder, Template _template) throws Exception{
			return previewContent(_content, _warningsHolder, _template, null);
	} // Methed previewContent()

	/**
	 * 预览服务类核心方法，执行该方法时，统一调用PageGenerator的类方法进行文档页面生成预览
	 * @param _content：主文档对象
	 * @param _warningsHolder：警告存储
	 * @param _template：如果是选择渲染，本参表示渲染使用的模板，否则传null
	 * @param paramMap：扩展参数集
	 * @return String：执行PageGenerator的类方法后，统一返回一个String型结果
	 * @throws Exception
	 */
	public String previewContent(IPublishContent _content,
			String[] _warningsHolder, Template _template, Map paramMap)
			throws Exception {
		// A null content is rejected with error number 10.
		if (_content == null) {
			throw new WCMException(10, "ContentTypeConfig to publish required!");
		} // if
		
		// A BizError is caught ahead of the general branch, so it is always rethrown. Any other
		// failure is tolerated only when a template is given and it is a CMyException with error
		// number 200003. For example, a template plus error 200003 lets the preview continue,
		// while the same error with a null template is rethrown.
		try{
			_content.validateCanDoPreview();
		} catch (BizError bizError) {
			throw bizError;
		} catch (Exception ex) {
			// 在选择渲染的情况下，忽略错误号为200003的异常，其余异常照常抛出
			boolean doRendering = false;
			if (_template != null && ex instanceof CMyException) {
				CMyException cmyEx = (CMyException) ex;
				if (cmyEx.getErrNo() == 200003) {
					doRendering = true;
				}
			}
			if (!doRendering) {
				throw ex;
			}
		} // try-catch

		// The task context is rooted at the content's folder, which must be set on the content
		// beforehand.
		PublishTaskContext taskContext = new PublishTaskContext(null, _content.getFolder());
		// Each map entry is copied into the task context cache; keys are cast to String, so a
		// non-String key raises ClassCastException before any rendering starts.
		if(paramMap!=null){
			Iterator iter = paramMap.entrySet().iterator();
			while(iter.hasNext()){
				Map.Entry entry = (Map.Entry)iter.next();
				taskContext.putInCache((String) entry.getKey(), entry.getValue());
			}
		}
		PublishPageContext pageContext = new PublishPageContext(_content, taskContext);
		pageContext.setTemplate(_template);

		try {
			// Detail generation returns a single page string; warnings are handed back through
			// slot 0 of the holder, as in previewFolder.
			String content = PageGenerator.generateDetail(pageContext);

			if (_warningsHolder != null) {
				_warningsHolder[0] = pageContext.getWarnings();
			} // if

			return content;
		} finally {
			// Cleared in the same order as in previewFolder, whether generation succeeded or
			// failed.
			pageContext.clear();
			taskContext.clear();
		} // try-finally
	} // Methed previewContent()

	public void publishFolder(IPublishFolder _folder, int _nPublishType)
			throws WCMException {
		if (_folder == null) {
			throw new WCMDatainvalidException(10, I18NMessage.get(PublishServer.class, "PublishServer.label4", "没有指定需要发布的对象!"));
		} // if

		// 验证是否可发布
		validateElement(_folder);

		// validateElement above has already thrown if the folder may not be published; a null task
		// means nothing is queued and the call returns without error.
		PublishTask task = m_taskManager.createFolderPublishTask(_folder,
				_nPublishType);
		if (task == null) {
			return;
		} // if

		m_taskDispatcher.pushTask(task);
	} // Methed publishFolder()

	/**
	 * 发布栏目及其附属的已发文档
	 * @param _folder
	 * @param _nPublishType
	 * @param _startDocCrtime
	 * @param _endDocCrtime
	 * @throws WCMException
	 */
	public void publishFolderAndPublishedDocs(IPublishFolder _folder,
			int _nPublishType,
			CMyDateTime _startDocCrtime, CMyDateTime _endDocCrtime)
			throws WCMException {
		if (_folder == null) {
			throw new WCMDatainvalidException(10, I18NMessage.get(PublishServer.class, "PublishServer.label4", "没有指定需要发布的对象!"));
		} // if

		// 验证是否可发布
		validateElement(_folder);

		// The optional creation-time bounds are passed straight to the task manager together with
		// the publish type.
		PublishTask task = m_taskManager.createPublishTaskForFolderAndPubDocs(_folder,
				_nPublishType,_startDocCrtime,_endDocCrtime);
		if (task == null) {
			return;
		} // if

		m_taskDispatcher.pushTask(task);
	} // Methed publishFolderAndPublishedDocs()

	public void deleteFolder(IPublishFolder _folder) throws Exception {
		// Defaults to updating the folder's publish status after the withdraw.
		deleteFolder(_folder, true);
	}

	public void deleteFolder(IPublishFolder _folder, boolean _bUpdateStatus)
			throws Exception {
		if (_folder == null) {
			throw new WCMException(10, "FolderTypeConfig to delete is required!");
		} // if

		// The folder's own generated files are withdrawn at once, not queued; the status is then
		// optionally set to 10, and every folder quoting this one is queued for republishing.
		PageDestroyer.withdraw(_folder, null);
		if (_bUpdateStatus) {
			_folder.setPublishStatus(10);
		} // if

		updateFoldersQuotingMe(_folder);
	} // Methed deleteFolder()

	/**
	 * 撤销栏目自身的发布文件，并更新引用它的栏目
	 * @param _folder
	 * @throws Exception
	 */
	public void deleteFolderSelfOnly(IPublishFolder _folder) throws Exception{
		// Unlike deleteFolder, a null folder returns silently and the publish status is never
		// touched.
		if (_folder == null){
			return;
		}

		PageDestroyer.withdraw(_folder, null);
		updateFoldersQuotingMe(_folder);
	}
	
	/**
	 * 发布单个文档（含栏目镜像）
	 * @param _content：内容元素对象
	 * @param folders：发布栏目集合
	 * @throws WCMException
	 */
	public void publishContent(IPublishContent _content, IPublishElements folders)
			throws WCMException {
		if (_content == null) {
			throw new WCMException(10, I18NMessage.get(PublishServer.class, "PublishServer.label5", "缺少待发布的文档！"));
		} // if

		IPublishFolder folder = _content.getFolder();
		if (folder == null) {
			throw new WCMException(10, I18NMessage.get(PublishServer.class, "PublishServer.label6", "待发布的文档缺少目录！"));
		} // if

		// The content needs either a folder that allows detail pages or its own detail template;
		// either one is enough to continue.
		if (!folder.canDoDetailPageTask()
				&& _content.getDetailTemplate() == null) { // 如果目录不允许发布详览 并且 文档也没有绑定详览模板，抛出异常
			throw new WCMException(
					I18NMessage.get(PublishServer.class, "PublishServer.label7", "所在的Folder[")
							+ folder.getInfo() + I18NMessage.get(PublishServer.class, "PublishServer.label8", "]不允许发布细览！"));
		} // if

		// The caller's folder collection is filtered in place, walking from the end so that
		// removing index i does not shift unvisited entries. For example, with three entries,
		// removing index 1 leaves index 0 still to be visited at 0. Null entries are removed as
		// well.
		if (folders != null) {
			IPublishFolder folderTemp = null;
			for (int i = folders.size() - 1; i >= 0; i--) {
				folderTemp = (IPublishFolder) folders.get(i);
				if ((folderTemp == null) || !folderTemp.canDoOutlinePageTask()) { // 不允许发布目录视图的目录都移除掉
					folders.remove(i);
				}
			}
		}
		// The task manager gets the content, its own folder and the filtered mirror folders in a
		// single task.
		PublishTask task = m_taskManager.createContentPublishTask(_content,
				folder, folders);
		if (task == null) {
			return;
		} // if

		m_taskDispatcher.pushTask(task);
	} // Methed publishContent()

	/**
	 * 将内容元素对象 _content 发布为指定的发布类型
	 * @param _content
	 * @param _nPubType
	 * @throws WCMException
	 */
	public void publishContent(IPublishContent _content, int _nPubType)
			throws WCMException {
		if (_content == null) {
			throw new WCMException(10, "ContentTypeConfig to publish required!");
		} // if

		if (_content.getFolder() == null) {
			throw new WCMException(
					10,
					"FolderTypeConfig where the content lies required (plz call IPublishContent.setFolder())!");
		} // if
		// Read on every call; a missing value defaults to "false", and only a trimmed,
		// case-insensitive "true" enables the check.
		boolean bNeedStatusCheck = ConfigServer.getServer().getSysConfigValue(
				"DIRECTPUB_STATUS_CHECK", "false").trim()
				.equalsIgnoreCase("true");// 默认为false
		// Type 7 validates only the folder. Type 10 with the check off applies the detail-page
		// rule only. Type 10 with the check on, and every other type, runs validateCanDoPub on the
		// content; for example, type 3 goes through validateElement(_content).
		if (7 == _nPubType) {
			IPublishFolder folder = _content.getFolder();
			validateElement(folder);
		} else if (_nPubType == 10) {
			if (!bNeedStatusCheck) {
				IPublishFolder folder = _content.getFolder();
				if (!folder.canDoDetailPageTask()
						&& _content.getDetailTemplate() == null) { // 如果目录不允许发布详览
															// 并且 文档也没有绑定详览模板，抛出异常
					throw new WCMException(
							I18NMessage.get(PublishServer.class, "PublishServer.label7", "所在的Folder[")
									+ folder.getInfo() + I18NMessage.get(PublishServer.class, "PublishServer.label8", "]不允许发布细览！"));
				} // if
			} else {
				validateElement(_content);
			}
		} else {
			validateElement(_content);
		}

		// Type 7 and type 10 with the check off skip the content's own validateCanDoPub before the
		// task is built.
		PublishTask task = m_taskManager.createContentPublishTask(_content,
				_nPubType);
		if (task == null) {
			return;
		} // if

		m_taskDispatcher.pushTask(task);
	} // Methed publishContent()

	/**
	 * 以发布类型3发布_content
	 * @param _content
	 * @throws Exception
	 */
	public void publishContent(IPublishContent _content) throws Exception {
		// Fixes the publish type at 3, which takes the general branch and validates the content
		// itself.
		publishContent(_content, 3);
	} // Methed publishContent()

	/**
	 * 发布_contents中所有内容元素对象
	 * @param _contents：内容元素对象集合
	 * @param _folder：发布目录
	 * @param _nPubType：发布类型
	 * @throws Exception
	 */
	public void publishContents(IPublishElements _contents,
			IPublishFolder _folder, int _nPubType) throws Exception {
		if (_contents == null) {
			throw new WCMException(10, "Contents to publish is required!");
		} // if

		if (_folder == null) {
			throw new WCMException(10, "FolderTypeConfig where the content lies is required!");
		} // if

		// Type 7 validates the target folder once, before the empty check, so an invalid folder
		// throws even when there are no contents.
		if (7 == _nPubType) {
			validateElement(_folder);
		}

		// 无发布内容
		if (_contents.isEmpty()) {
			return;
		} // if

		IPublishContent content = null;
		IPublishContent validContent = null;
		int nSize = _contents.size();
		boolean bNeedStatusCheck = ConfigServer.getServer().getSysConfigValue(
				"DIRECTPUB_STATUS_CHECK", "false").trim()
				.equalsIgnoreCase("true");// 默认为false
		// 统计可发布的内容元素
		int iCount = 0;
		// Each non-null content is first rebound to a folder (its original home when _folder is
		// the root, otherwise _folder) and then validated by the same type rules as the
		// single-content method, except that type 7 skips per-content checks. The first failure
		// throws before any task is pushed, but contents already visited keep their new folder.
		for (int i = 0; i < nSize; i++) {
			content = (IPublishContent) _contents.get(i);
			if (content != null) {
				// setFolder changes the caller's content objects, and that binding is what the
				// tasks created below see.
				if (_folder.isRoot()) {// 如果发布入口是根目录，那么此处需要将内容的存储目录设置为其最初操作的目录
					content.setFolder(content.getOriginalHome());
				} else {
					content.setFolder(_folder);
				}
				if (7 != _nPubType) {
					if (_nPubType == 10) {
						if (!bNeedStatusCheck) {
							IPublishFolder contentFolder = content.getFolder();
							if (!contentFolder.canDoDetailPageTask()
									&& content.getDetailTemplate() == null) { // 如果目录不允许发布详览
																		// 并且
																		// 文档也没有绑定详览模板，抛出异常
								throw new WCMException(
										I18NMessage.get(PublishServer.class, "PublishServer.label7", "所在的Folder[")
												+ contentFolder.getInfo()
												+ I18NMessage.get(PublishServer.class, "PublishServer.label8", "]不允许发布细览！"));
							} // if
						} else {
							content.validateCanDoPub();
						}
					} else {
						content.validateCanDoPub();
					}
				}
				// validContent ends up holding the last non-null content, which is the one used
				// when exactly one is counted.
				validContent = content;
				iCount++;
			} // if
		} // for

		// 没有发布内容
		if (iCount == 0) {
			// Every entry was null, so nothing is queued.
			return;
		} // if

		// 如果只有一个可以发布的元素，包装为单个文档发布任务（非多文档）
		if (iCount == 1) {
			// Exactly one non-null entry produces a single-content task. For example, [null, A,
			// null] counts 1 and queues a task for A alone.
			PublishTask task = m_taskManager.createContentPublishTask(validContent,
					_nPubType);
			if (task != null) {
				m_taskDispatcher.pushTask(task);
			} // if
		} else {
			// With two or more, the whole collection, including any nulls, goes to the task
			// manager; null tasks in the returned list are skipped.
			List<PublishTask> tasks = m_taskManager.createContentPublishTask(
					_contents, _folder, _nPubType);
			for (PublishTask task : tasks) {
				if (task != null) {
					m_taskDispatcher.pushTask(task);
				}
			}
		} // if
	} // Methed publishContents()

	public void deleteContent(IPublishContent _content) throws Exception {
		// Defaults to also withdrawing related resource files.
		deleteContent(_content, true);
	}

	/**
	 * 删除文档_content，但_content 所在的父目录必须有效! <br>
	 * 先执行同步删除，然后执行异步删除
	 * @param _content:要删除的文档对象
	 * @param _bWithdrawRelateResource:是否同时删除关联资源文件
	 * @throws Exception
	 */
	public void deleteContent(IPublishContent _content, boolean _bWithdrawRelateResource)
			throws Exception {
		if (_content == null) {
			throw new WCMException(10, "ContentTypeConfig to delete required!");
		} // if

		// The folder tells both the synchronous withdraw and the follow-up task where the content
		// lives, so it must be set.
		IPublishFolder folder = _content.getFolder();
		if (folder == null) {// 文档不能没有所属栏目
			throw new WCMException(10, "FolderTypeConfig where the content lies required (call IPublishContent.setFolder())!");
		}
		
		/*
		 * ① 执行同步删除
		 */
		withdrawFileIfNeed(_content, false, _bWithdrawRelateResource);
		
		// withdrawFileIfNeed ran with withdrawAll false, so only files under the current folder
		// were removed; status and URL are then reset on the content object.
		_content.setPublishStatus(10);
		_content.setPublishTimeAndURL(null, null);
		

		/*
		 * ② 执行异步删除
		 */
		PublishTask task = m_taskManager.createDeleteContentsSynPublishTask(folder,
				_content);

		// A null task leaves only the synchronous part done, and the call returns without error.
		if (task == null) {
			return;
		} // if

		m_taskDispatcher.pushTask(task);
	} // Methed deleteContent()

	/**
	 * 删除目录中对应的内容及其相关的文件。<br>
	 * 先执行同步删除，然后执行异步删除
	 * @see PublishServer#deleteContents(IPublishElements, IPublishFolder, boolean)
	 */
	public void deleteContents(IPublishElements _contents,
			IPublishFolder _folder) throws Exception {
		// Defaults to also withdrawing related or mirrored files.
		deleteContents(_contents, _folder, true);
	}
	
	/**
	 * 删除目录中_folder对应的内容及其相关的文件。<br>
	 * 先执行同步删除，然后执行异步删除
	 * @param _contents：文档对象
	 * @param _folder：所属栏目
	 * @param _bWithdrawRelateResource:是否同步删除关联或镜像的文件
	 * @throws Exception
	 */
	public void deleteContents(IPublishElements _contents, IPublishFolder _folder, boolean _bWithdrawRelateResource) throws Exception {
		if (_contents == null) {
			throw new WCMException(10, "Contents to delete is required!");
		} // if

		if (_folder == null) {
			throw new WCMException(10, "FolderTypeConfig where the content lies is required!");
		} // if

		// 无删除内容
		if (_contents.isEmpty()) {
			return;
		} // if

		PublishTaskContext taskContext = null;
		// 执行同步删除
		try {
			IPublishContent content = null;
			// Every element is assumed non-null here, unlike publishContents; each is rebound to
			// _folder so that withdraw targets files under that folder.
			for (int i = 0; i < _contents.size(); i++) {
				content = (IPublishContent) _contents.get(i);
				content.setFolder(_folder);
				
				// 同步删除,只删除_folder上的文档文件
				withdrawFileIfNeed(content, false, _bWithdrawRelateResource);
				
				// Status, publish time and URL are reset for every content after its files are
				// withdrawn.
				content.setPublishStatus(10);
				content.setPublishTimeAndURL(null, null);
			} // for
		} finally {
			if (taskContext != null) {
				taskContext.clear();
			} // if
		} // try-finally
		
		// 执行异步删除
		PublishTask task = m_taskManager.createDeleteContentsSynPublishTask(
				_folder, _contents);

		// The follow-up task covers the whole collection at once; a null task skips queuing.
		if (task == null) {
			return;
		} // if

		m_taskDispatcher.pushTask(task);
	
	} // Methed deleteContents()

	/**
	 * 删除目录中对应的内容及其相关的文件。<br>
	 * 先执行同步删除，然后执行异步删除
	 */
	public void deleteContents(IPublishElements _contents,
			IPublishFolder _folder, IPublishElements _folders) throws Exception{
		// Defaults to resetting each content's publish status.
		deleteContents(_contents, _folder, _folders, true);
	}

	/**
	 * 删除目录中对应的内容及其相关的文件。<br>
	 * 先执行同步删除，然后执行异步删除
	 * @param _contents：文档对象
	 * @param _folder：所属栏目
	 * @param _folders：镜像目录
	 * @param _bUpdateStatus：是否更新文档状态（取消发布）
	 * @throws Exception
	 */
	public void deleteContents(IPublishElements _contents,
			IPublishFolder _folder, IPublishElements _folders,
			boolean _bUpdateStatus) throws Exception {

		// Defaults to also withdrawing related or mirrored files.
		deleteContents(_contents, _folder, _folders, _bUpdateStatus, true);
	}
	
	/**
	 * 删除目录中对应的内容及其相关的文件。<br>
	 * 先执行同步删除，然后执行异步删除
	 * @param _contents：文档对象
	 * @param _folder：所属栏目
	 * @param _folders：镜像目录
	 * @param _bUpdateStatus：是否更新文档状态（取消发布）
	 * @param _bWithdrawRelateResource:是否同步删除关联或镜像的文件       
	 * @throws Exception
	 */
	public void deleteContents(IPublishElements _contents,
			IPublishFolder _folder, IPublishElements _folders,
			boolean _bUpdateStatus,boolean _bWithdrawRelateResource) throws Exception {
		if (_contents == null) {
			throw new WCMException(10, "Contents to delete is required!");
		} // if

		if (_folder == null) {
			throw new WCMException(10, "FolderTypeConfig where the content lies is required!");
		} // if

		// 无删除内容
		if (_contents.isEmpty()) {
			return;
		} // if

		PublishTaskContext taskContext = null;
		// 执行同步删除
		try {
			IPublishContent content = null;
			for (int i = 0; i < _contents.size(); i++) {
				content = (IPublishContent) _contents.get(i);
				content.setFolder(_folder);
				
				// 同步删除,只删除_folder上的文档文件
				withdrawFileIfNeed(content, false, _bWithdrawRelateResource);
				
				// Status is reset only when requested, but the publish time and URL are always
				// cleared.
				if (_bUpdateStatus) {
					content.setPublishStatus(10);
				}
				content.setPublishTimeAndURL(null, null);
			} // for
		} finally {
			if (taskContext != null) {
				taskContext.clear();
			} // if
		} // try-finally
		
		// 执行异步删除
		List<PublishTask> tasks = m_taskManager.createDestroyPublishTask(
				_contents, _folder, _folders);

		// The task manager builds destroy tasks from the contents, the owning folder and the
		// mirror folders; every returned task is pushed, so the list itself must be non-null.
		for (PublishTask task : tasks) {
			m_taskDispatcher.pushTask(task);
		}
	
	} // Methed deleteContents()
	
	/**
	 * 删除目录中对应的内容及其相关的文件，同时撤销其镜像。<br>
	 * 先执行同步删除，然后执行异步删除
	 * @param _contents：文档对象
	 * @param _folder：所属栏目
	 * @param _folders：镜像目录
	 * @throws Exception
	 */
	public void deleteContentsWithMirror(IPublishElements _contents,
			IPublishFolder _folder, IPublishElements _folders) throws Exception {
		// Defaults to also withdrawing related resource files.
		deleteContentsWithMirror(_contents, _folder, _folders,true);
	}
	
	/**
	 * 删除目录中对应的内容及其相关的文件，同时撤销其镜像。<br>
	 * 先执行同步删除，然后执行异步删除
	 * @param _contents：文档对象
	 * @param _folder：所属栏目
	 * @param _folders：镜像目录
	 * @param _bWithdrawRelateResource：是否同时删除关联资源文件
	 * @throws Exception
	 */
	public void deleteContentsWithMirror(IPublishElements _contents,
			IPublishFolder _folder, IPublishElements _folders,
			boolean _bWithdrawRelateResource) throws Exception {
		if (_contents == null) {
			throw new WCMException(10, "Contents to delete is required!");
		} // if

		if (_folder == null) {
			throw new WCMException(10, "FolderTypeConfig where the content lies is required!");
		} // if

		// 无删除内容
		if (_contents.isEmpty()) {
			return;
		} // if

		// 执行同步删除
		IPublishContent content = null;
		// withdrawAll is true here, so each content's mirrors are withdrawn too. An aggregated
		// failure thrown for one content stops the loop, leaving later contents untouched and no
		// destroy tasks queued.
		for (int i = 0; i < _contents.size(); i++) {
			content = (IPublishContent) _contents.get(i);
			content.setFolder(_folder);
			
			// 同步删除
			withdrawFileIfNeed(content, true, _bWithdrawRelateResource);
			
			content.setPublishStatus(10);
			content.setPublishTimeAndURL(null, null);
		} // for
		
		// 执行异步删除
		List<PublishTask> tasks = m_taskManager.createDestroyPublishTask(
				_contents, _folder, _folders);

		for (PublishTask task : tasks) {
			m_taskDispatcher.pushTask(task);
		}

	}
	
	/**
	 * 执行同步删除文档方法
	 * 在完成同步删除文档后，要自行更新content的发布状态为10,PublishTime为空,Url为空
	 * @param content：文件对象
	 * @param withdrawAll：是否同时删除所有镜像
	 * @param _bWithdrawRelateResource：是否同时删除关联或镜像的资源文件
	 * @throws Exception
	 */
	private void withdrawFileIfNeed(IPublishContent content,
			boolean withdrawAll, boolean _bWithdrawRelateResource) throws Exception {
		// 1. 直接删除当前内容
		int nModal = content.getModal();
		// The direct withdraw uses whatever folder the content is currently bound to and passes no
		// relate-resource flag.
		if ((nModal != 2) && !content.isLink()) {
			// 只有不是文档引用或者链接的时候才删除生成文件
			PageDestroyer.withdraw(content, null);
		} // if
		// 2. 如果需要删除镜像和引用关系
		if (!withdrawAll) {
			// Callers passing false stop here, so the mirror lookup and its database query are
			// skipped.
			return;
		} // if

		// 1. 撤销所有镜像视图
		int status = 10;
		// Only modal 1 counts as an entity; any other modal is first withdrawn from its original
		// home before the mirror folders.
		boolean zIsEntity = nModal == 1;// 是否为实体
		/*
		 * 2. 获取并删除所有镜像当前内容的栏目上的发布文件
		 * 如果当前文档不是实体，那么需要先在其原本所在的目录上撤销
		 */
		IPublishElements folders = getMirrorFolders(content.getId());
		IPublishFolder oldFolder = null;
		StringBuffer buff = null;
		// A null or empty mirror list skips all mirror work, and the folder binding is never
		// changed in that case.
		if ((folders != null) && (folders.size() > 0)) {
			oldFolder = content.getFolder();
			if (!zIsEntity) {
				content.setFolder(content.getOriginalHome());
				try {
					PageDestroyer.withdraw(content, null, _bWithdrawRelateResource);
					content.setPublishStatus(status);
					content.setPublishTimeAndURL(null, null);
				} catch (Exception ex) {
					buff = new StringBuffer(1024);
					buff.append("Failed to withdraw: ").append(content.getInfo());
					buff.append(" in: ").append(content.getOriginalHome());
				} // try-catch
			} // if
			int size = folders.size();
			IPublishFolder currFolder = null;
			// Each non-null mirror folder is bound in turn and withdrawn. The first failure starts
			// the message with the content's info, and later failures append only the folder. For
			// example, failures in F1 and F3 give "Failed to withdraw: <content> in: F1, F3".
			for (int i = 0; i < size; i++) {
				currFolder = (IPublishFolder) folders.get(i);
				if (currFolder == null) {
					continue;
				} // if
				content.setFolder(currFolder);
				try {
					PageDestroyer.withdraw(content, null, _bWithdrawRelateResource);
					content.setPublishStatus(status);
					content.setPublishTimeAndURL(null, null);
				} // try
				catch (Exception ex) {
					if (buff == null) {
						buff = new StringBuffer(1024);
						buff.append("Failed to withdraw: ").append(content.getInfo());
						buff.append(" in: ").append(currFolder.getInfo());
					} // if
					else {
						buff.append(", ").append(currFolder.getInfo());
					} // else
				} // catch
			} // for
			// The content's folder binding is restored after all mirror attempts, so the caller
			// keeps the folder it set.
			content.setFolder(oldFolder);
		} // if
		// Collected failures surface as one plain Exception only after every folder was tried and
		// the binding restored.
		if (buff != null) {
			throw new Exception(buff.toString());
		}
	} // Methed withdrawFileIfNeed()

	/**
	 * 以指定的文档 id 为主键，将其转为镜像栏目相对应的数据集合返回
	 * @param id
	 * @return IPublishElements : 镜像栏目对应的栏目数据集合
	 * @throws WCMException
	 */
	private IPublishElements getMirrorFolders(int id) throws WCMException {
		DBManager dbmanager = DBManager.getDBManager();
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		// Reads the channel ids linked to the document with modal 3.
		String sql = "select chnlid from wcmchnldoc where modal=3 and docid=?";

		try {
			conn = dbmanager.getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, id);
			rs = pstmt.executeQuery();
			StringBuffer buff = new StringBuffer(64);
			// The ids become a comma-prefixed list: rows 5 and 9 give ",5,9", and substring(1)
			// yields "5,9" for lookupElements with element type 101.
			while (rs.next()) {
				buff.append(',').append(rs.getInt(1));
			} // while
			// No rows leave the buffer empty, so null is returned rather than an empty collection.
			if (buff.length() <= 1) {
				return null;
			} // if
			return PublishElementFactory.lookupElements(
					101, buff.substring(1));
		} catch (Exception e) {
			// Any failure, including the lookup, is wrapped in a WCMException; the finally block
			// still closes the result set and statement, ignoring close errors, and returns the
			// connection.
			throw new WCMException("撤销发布失败!", e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ee) {
				} // catch
			} // if
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception ee) {
				} // catch
			} // if
			dbmanager.freeConnection(conn);
		} // try-catch-finally
	} // Methed getMirrorFolders()

	private void updateFoldersQuotingMe(IPublishFolder _folder)
			throws WCMException {
		Collection quoters = null;
		try {
			// Folders implementing IFolderQuoter are asked through their own overload with true;
			// the others use the interface method.
			if (_folder instanceof IFolderQuoter) {
				quoters = ((IFolderQuoter) _folder)
						.getFoldersQuotingMe(true);
			} // if
			else {
				quoters = _folder.getFoldersQuotingMe();
			} // else

			if ((quoters == null) || quoters.isEmpty()) {
				return;
			} // if

			Iterator itr = quoters.iterator();
			IPublishFolder aFolder = null;
			PublishTask task = null;
			// Each quoting folder gets a folder publish task of type 8; a null task ends the
			// method, so the remaining quoters are not queued.
			while (itr.hasNext()) {
				aFolder = (IPublishFolder) itr.next();
				task = m_taskManager.createFolderPublishTask(aFolder,
						8);
				if (task == null) {
					return;
				} // if
				m_taskDispatcher.pushTask(task);
			} // while
		} catch (Exception ex) {
			// Any failure, including one from pushTask, is rethrown as error 222 naming the
			// folder.
			throw new WCMException(
					222,
					I18NMessage.get(PublishServer.class, "PublishServer.label9", "更新发布引用[")
							+ _folder.getInfo()
							+ I18NMessage.get(PublishServer.class, "PublishServer.label10", "]的文件夹失败！"), ex);
		} // try-catch
		finally {
			// The returned quoter collection is cleared afterwards, on both success and failure.
			if (quoters != null) {
				quoters.clear();
			} // if
		} // try-finally
	} // Methed updateFoldersQuotingMe()

	/**
	 * Both task queries pass the filter unchanged to the same task manager call, so the filter
	 * alone decides which tasks are returned.
	 */
	public PublishTasks getMyTasks(WCMFilter _filter) throws Exception {
		return m_taskManager.getTasks(_filter);
	} // Methed getMyTasks()

	public PublishTasks getAllTasks(WCMFilter _filter) throws Exception {
		return m_taskManager.getTasks(_filter);
	} // Methed getAllTasks()

	/**
	 * A null task is rejected, and a task already executed is ignored silently; otherwise the
	 * dispatcher pauses it by id.
	 */
	public void pauseTask(PublishTask _task) throws WCMException {
		if (_task == null) {
			throw new WCMException(10, "The publish task is required!");
		} // if

		if (_task.isExecuted()) {// 已经发布的任务不可暂停
			return;
		} // if

		m_taskDispatcher.pauseTask(_task.getId());
	} // Methed pauseTask()

	/**
	 * Same guards as pauseTask: executed tasks are left alone, and the dispatcher resumes the rest
	 * by id.
	 */
	public void resumeTask(PublishTask _task) throws WCMException {
		if (_task == null) {
			throw new WCMException(10, "The publish task is required!");
		} // if

		if (_task.isExecuted()) { // 已完成的任务无法恢复
			return;
		} // if

		m_taskDispatcher.resumeTask(_task.getId());
	} // Methed resumeTask()

	/**
	 * Runtime state and running tasks come straight from the dispatcher by task id.
	 */
	public PublishTaskRuntime getTaskRuntime(int iTaskID) {
		return m_taskDispatcher.getTaskRuntime(iTaskID);
	} // Methed getTaskRuntime()

	public PublishTask getRunningTask(int iTaskID) {
		return m_taskDispatcher.getRunningTask(iTaskID);
	} // Methed getRunningTask()

	public Iterator getRunningTasks() {
		return m_taskDispatcher.getRunningTasks();
	} // Methed getRunningTasks()

	/**
	 * Executed tasks are ignored silently; the dispatcher cancels the others by id.
	 */
	public void cancelTask(PublishTask _task) throws WCMException {
		if (_task == null) {
			throw new WCMException(10, "The publish task is required!");
		} // if

		if (_task.isExecuted()) {// 已经发布的任务不可取消
			return;
		} // if

		m_taskDispatcher.cancelTask(_task.getId());
	}

	public void deleteTask(PublishTask _task) throws Exception {
		if (_task == null) {
			throw new WCMException(10, "The publish task is required!");
		} // if

		// A task not yet executed is cancelled in the dispatcher first, so it cannot run after its
		// record is deleted as the current login user.
		if (!_task.isExecuted()) {// 未执行的任务先取消
			m_taskDispatcher.cancelTask(_task.getId());
		} // if

		_task.delete(ContextHelper.getLoginUser());
	} // Methed deleteTask()

	public void cancelTask(PublishTasks _tasks) throws Exception {
		if (_tasks == null) {
			throw new WCMException(10, "The publish tasks collection is required!");
		} // if

		if (_tasks.isEmpty()) { // 无任务，不需要取消
			return;
		} // if

		PublishTask task = null;
		for (int i = 0; i < _tasks.size(); i++) {
			// Executed tasks are skipped while the rest are cancelled one by one by id.
			task = (PublishTask) _tasks.getAt(i);
			if (task.isExecuted()) {// 已经发布的任务不可取消
				continue;
			} // if
			m_taskDispatcher.cancelTask(task.getId());
		} // for
	} // Methed cancelTask()

	public void redoTask(PublishTask _task) throws Exception {
		// Redoes the task on behalf of the current login user, which the constructor guarantees
		// exists.
		redoTask(_task, ContextHelper.getLoginUser());
	} // Methed redoTask()

	public void redoTask(PublishTasks _tasks) throws Exception {
		if (_tasks == null) {
			throw new WCMException(10, "The publish tasks collection is required!");
		} // if

		if (_tasks.isEmpty()) { // 无任务，不需要重新发布
			return;
		} // if

		// The whole batch uses the user recorded on the collection, not the context login user;
		// one unexecuted task throws error 223 and stops the loop, leaving the tasks before it
		// already queued.
		User currUser = _tasks.getCurrUser();
		for (int i = 0; i < _tasks.size(); i++) {
			redoTask((PublishTask) _tasks.getAt(i), currUser);
		} // for
	} // Methed redoTask()

	/**
	 * 重新发布_task
	 * @param _task
	 * @throws Exception
	 */
	private void redoTask(PublishTask _task, User _currUser) throws Exception {
		if (_task == null) {
			throw new WCMException(10, "The publish task is required!");
		} // if

		// Only executed tasks may be redone; anything else fails with error 223.
		if (!_task.isExecuted()) {// 未执行的任务不可重新发布
			throw new WCMException(223,
					"The publish task must has been executed before re-start!");
		} // if

		// The original task is left untouched; its duplicate, made for the given user with the
		// flag true, is what gets queued.
		PublishTask copy = _task.duplicate(_currUser, true);
		m_taskDispatcher.pushTask(copy);
	} // Methed redoTask()

	public int distributeFile(String _sLocalFilePathName, IPublishElement _fileOwner)
			throws WCMException {
		// A fresh ship is used for each call and cleared in finally, even when distribution
		// throws; its integer result is returned unchanged.
		FileDistributeShip aShip = new FileDistributeShip();
		try {
			return aShip.distributeFile(_sLocalFilePathName, _fileOwner);
		} finally {
			aShip.clear();
		} // try-finally
	} // Methed distributeFile()

	/**
	 * 验证指定的发布对象是否可以发布，可以发布完成后没有返回值，不能发布抛出异常
	 * @param _nElementType
	 * @param _nElementId
	 * @throws WCMException
	 */
	public static void validateElement(int _nElementType, int _nElementId)
			throws WCMException {
		IPublishElement publishElement = PublishElementFactory.lookupElement(
				_nElementType, _nElementId);
		// A failed lookup throws with the type and id in the message, before any element
		// validation.
		if (publishElement == null) {
			throw new WCMException(
					I18NMessage.get(PublishServer.class, "PublishServer.label11", "没有找到指定的发布对象！[Type=")
							+ _nElementType + ",Id=" + _nElementId + "]");
		} // if

		// 调用已有接口验证发布是否有效
		validateElement(publishElement);
	} // Methed validateElement()

	public static void validateElement(IPublishElement _publishElement)
			throws WCMException {
		// Validation itself is delegated to the element's validateCanDoPub, which throws when
		// publishing is not allowed.
		if (_publishElement == null) {
			throw new WCMException(I18NMessage.get(PublishServer.class, "PublishServer.label12", "没有指定发布对象！"));
		} // if

		// 调用类中方法验证发布是否有效
		_publishElement.validateCanDoPub();
	} // Methed validateElement()

	/**
	 * 验证发布元素是否可以发布
	 * @param _publishElement：待验证的元素对象
	 */
	public static boolean isValidateElement(IPublishElement _publishElement) {
		// Any Throwable, not only WCMException, becomes false; the cause is logged only at debug
		// level.
		try {
			validateElement(_publishElement);
			return true;
		} catch (Throwable e) {
			if (logger.isDebugEnabled()) {
				logger.debug(I18NMessage.get(PublishServer.class, "PublishServer.label13", "发布元素[")
						+ (_publishElement == null ? null : _publishElement.getInfo())
						+ I18NMessage.get(PublishServer.class, "PublishServer.label14", "]的非法！"), e);
			}
			return false;
		}
	} // Methed isValidateElement()

	/**
	 * 验证指定的发布对象是否可以发布，以boolean值返回
	 * 根据元素类型和元素ID取元素对象，取不到或验证失败时返回false
	 * @param _nElementType：元素类型
	 * @param _nElementId：元素ID
	 */
	public static boolean isValidateElement(int _nElementType, int _nElementId){
		// A missing element and a failed validation both yield false, and the two cases look the
		// same to the caller.
		try {
			validateElement(_nElementType, _nElementId);
			return true;
		} catch (Throwable e) {
			if (logger.isDebugEnabled()) {
				logger.debug(I18NMessage.get(PublishServer.class, "PublishServer.label15", "发布元素[Type=") + _nElementType
							+ ", Id=" + _nElementId
							+ I18NMessage.get(PublishServer.class, "PublishServer.label16", "]非法！"), e);
			}
			return false;
		}
	}
	
	
	/**
	 * 取得指定目录的生成文件名称，这里统一返回默认值"index.html"
	 * @param _folder
	 * @return String：返回一个默认的生成文件名称"index.html"
	 */
	private String getFolderIndexFile(IPublishFolder _folder) {
		// The folder argument is not consulted; every folder gets the same name.
		return "index.html";
	} // Methed getFolderIndexFile()

	/**
	 * 获取备份文件名
	 * @param sFileName：源文件名
	 * @return String：备份文件名(原文件名.bak)
	 */
	private String makeBackupFileFor(String sFileName) {
		// For example, "index.html" becomes "index.html.bak".
		return sFileName + ".bak";
	}

	/**
	 * 将正在预览结果作为已发目录的默认生成页面进行确认，并备份原目标文件
	 * @param _folder：待确认的目录
	 * @param _sSourceFile：源文件名
	 * @param _sTargetFile：目标文件名，传null表示使用index.html
	 * @param _sBackupFile：备份文件名，传null表示使用目标文件名加.bak
	 * @throws WCMException
	 */
	public void publishConfirm(IPublishFolder _folder, String _sSourceFile,
			String _sTargetFile, String _sBackupFile) throws WCMException {
		// 安全性和合法性校验
		if (_folder == null) {
			throw new WCMException(10, I18NMessage.get(PublishServer.class, "PublishServer.label17", "缺少待确认的目录！"));
		} // if

		if (_sSourceFile == null) {
			throw new WCMException(10, I18NMessage.get(PublishServer.class, "PublishServer.label18", "缺少待确认的元文件！"));
		} // if

		// With both defaults, the target is "index.html" and the backup "index.html.bak".
		if (_sTargetFile == null) {
			_sTargetFile = getFolderIndexFile(_folder);

			logger.info(I18NMessage.get(PublishServer.class, "PublishServer.label19", "从系统配置读取目标配置文件..."));
		} // if

		if (_sBackupFile == null) {
			_sBackupFile = makeBackupFileFor(_sTargetFile);

			logger.info(I18NMessage.get(PublishServer.class, "PublishServer.label20", "从系统配置读取备份配置文件..."));
		} // if

		// 基于本地文件的发布表示需要拷贝到本地拷贝目录
		PublishPathCompass compass = new PublishPathCompass();
		// The local publish path is forced to end with a separator so that file names can be
		// appended directly.
		String sFolderPubPath = CMyString.setStrEndWith(compass.getLocalPath(_folder, false), File.separatorChar);
		String[] arFileNames = { _sSourceFile, _sTargetFile, _sBackupFile };
		for (int i = 0; i < arFileNames.length; i++) {
			// All three names must resolve inside the folder's local path; a name such as
			// "../other.html" is rejected before any file is touched.
			if (!isInFolder(sFolderPubPath, arFileNames[i])) {
				throw new WCMException(10, "File name is out of the folder: " + arFileNames[i]);
			} // if
		} // for
		try {
			// Locally, an existing target is copied to the backup first, then the source is copied
			// over the target. Copy errors are only logged, so the distributed renames below run
			// regardless.
			if (CMyFile.fileExists(sFolderPubPath + _sSourceFile)) // 需要的前提
			{

				if (CMyFile.fileExists(sFolderPubPath + _sTargetFile)) {
					CMyFile.copyFile(sFolderPubPath + _sTargetFile,
							sFolderPubPath + _sBackupFile);
				} // if

				CMyFile.copyFile(sFolderPubPath + _sSourceFile, sFolderPubPath
						+ _sTargetFile);
			} // if
		} // try
		catch (Exception e) {
			logger.error(I18NMessage.get(PublishServer.class, "PublishServer.label21", "拷贝本地文件失败！"), e);
		} // catch

		// 1. 将当前文件分发至目标目录(采用三步更名法)
		String sFullPath = PublishPathCompass.calFullDataPath(_folder, false);
		FileDistributeShip ship = new FileDistributeShip();
		String sSourceFileTemp = null;
		String sBackupFileTemp = null;
		String sTargetFileTemp = null;
		// One timestamp suffix is shared by all temporary names, so the source, backup and target
		// temporaries of one confirmation carry the same ".<stamp>" ending.
		String sTimeStamp = CMyDateTime.now().toString("yyyyMMdd_hhmmss"); // 相同的时间戳以标示数据的关联性
		// 1.2 -- 将元文件重命名为.sTimeStamp结尾
		sSourceFileTemp = _sSourceFile + "." + sTimeStamp;
		// If the source cannot be moved aside, the method returns without error and leaves the
		// target and backup unchanged.
		if (!renameFile(_folder, _sSourceFile, sFullPath, ship, sSourceFileTemp))
			return;
		// 1.3 将目标文件备份
		// 1.3.1 重命名备份文件为sBackupFile的新名称(.sTimeStamp结尾)
		sBackupFileTemp = _sBackupFile + "." + sTimeStamp;
		// The old backup is renamed to a temporary name and then withdrawn; when the rename fails,
		// for instance because there is no backup yet, this step is skipped.
		if (renameFile(_folder, _sBackupFile, sFullPath, ship, sBackupFileTemp)) {
			// 1.3.2 删除原备份文件
			try {
				ship.withdrawFile(sBackupFileTemp, _folder, sFullPath);
			} catch (Exception e) {
				logger.error(
						I18NMessage.get(PublishServer.class, "PublishServer.label22", "已经忽略确认发布过程中删除原备份文件时的错误"),
						e);
			}
		} // if

		// 1.4 将原目标文件更名为.sTimeStamp结尾
		sTargetFileTemp = _sTargetFile + "." + sTimeStamp;
		// The current target moves to a temporary name and then to the backup name; failures here
		// are logged and the method carries on.
		if (renameFile(_folder, _sTargetFile, sFullPath, ship, sTargetFileTemp)) {
			// 1.5 将更名后的目标文件更名为备份文件
			try {
				ship.renameFile(_folder, sTargetFileTemp, _sBackupFile,
						sFullPath);
			} catch (Exception e) {
				String sErrMsg = I18NMessage.get(PublishServer.class, "PublishServer.label23", "确认发布过程中重命名正式目标文件为备份文件时的错误");
				logger.error(sErrMsg, e);
			}
		} // if

		// 1.6 将更名后的元文件更名为目标文件
		try {
			// This final rename puts the previewed file in place as the target, and it is the only
			// distributed step whose failure is rethrown.
			ship.renameFile(_folder, sSourceFileTemp, _sTargetFile, sFullPath);
		} catch (Exception e) {
			String sErrMsg = I18NMessage.get(PublishServer.class, "PublishServer.label23", "确认发布过程中重命名正式目标文件为备份文件时的错误");
			logger.error(sErrMsg, e);

			throw new WCMException(sErrMsg, e);
		}
	} // Methed publishConfirm()

	private boolean isInFolder(String _sFolderPath, String _sFileName) {
		try {
			// Canonical paths resolve ".." segments and links. The base is given a trailing
			// separator so that "/a/bc" does not count as inside "/a/b". An IOException counts as
			// outside.
			String sBase = new File(_sFolderPath).getCanonicalPath();
			String sFile = new File(_sFolderPath, _sFileName).getCanonicalPath();
			return sFile.startsWith(CMyString.setStrEndWith(sBase, File.separatorChar));
		} catch (IOException e) {
			return false;
		}
	}

    private boolean renameFile(IPublishFolder _folder, String _sSrcFileName,
			String sFullPath, FileDistributeShip ship,
			String _sTargetFileName) {
		try {
			// Turns any exception from the ship's rename into false after logging both names, so
			// callers can branch on success.
			ship.renameFile(_folder, _sSrcFileName, _sTargetFileName, sFullPath);
		} catch (Exception e) {
			logger.error(I18NMessage.get(PublishServer.class, "PublishServer.label24", "更名文件失败！") + _sSrcFileName + "-->"
					+ _sTargetFileName);
			return false;
		}
		return true;
	}
} // Class PublishServer
