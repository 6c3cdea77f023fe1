/*
 * Turns publish elements into static pages. Folders get outline pages and contents get detail
 * pages: a template is parsed into page items, page variables are substituted into each item, and
 * each item is written to a local file and, outside preview, handed to the context's file
 * distributor. generateOutlines and generateDetail choose templates and branch on link, file and
 * link-reference cases, and their template-based branches go through generatePage. After a
 * non-preview detail, the publish time, URL and status are written back, also to modal-2 copies in
 * other folders, and a success event is raised as the task creator. A static map of paths being
 * written keeps concurrent writes of one file from overlapping; generateContent parses a template
 * the same way but only returns the items.
 */
package com.calbedor.components.common.publish.domain.publisher;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.OrignHomePublishException;
import com.calbedor.components.common.publish.config.PublishServerConfigMapper;
import com.calbedor.components.common.publish.domain.distribute.FileDistributeShip;
import com.calbedor.components.common.publish.domain.tagparser.TagDocument;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.domain.template.TemplateEmployMgr;
import com.calbedor.components.common.publish.domain.template.TemplateParseMgr;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishElements;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.element.PublishElementsListImpl;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.Templates;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.publish.element.PublishContentDocumentImpl;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMDatainvalidException;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.DebugTimer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 发布任务执行类
 *
 *
 */
public class PageGenerator {

	/**
	 * Number of write attempts generateFile makes before rethrowing the last failure; each failed
	 * attempt is followed by a 200 ms sleep, so a failure that persists costs about one second of
	 * sleeping in total.
	 */
	private static final int RETRYTIMES_ON_WRITEFILE_ERROR = 5;

	private static Logger s_logger = Logger.getLogger(PageGenerator.class);

    /**
     * 维护正在执行产生静态页的文件列表，用来保持对于同名文件的产生可以先后进行而不至于产生读写异常
     */
    private static final HashMap m_oGenerating = new HashMap();

	/**
	 * 生成栏目或者专题概览类型的一个页面
	 * 
	 * @param oContext
	 *            生成访问上下文对象
	 * @throws WCMException
	 *             生成过程中发现问题的时候抛出错误
	 */
	public static String[] generateOutlines(PublishPageContext oContext)
			throws WCMException {
		// The page element must be a folder here; the cast throws otherwise.
		IPublishFolder oFolder = (IPublishFolder) oContext.getPageElement();

		// A link folder produces no file and needs no template: its link URL is returned as the
		// only entry of the result.
		if (oFolder.isLink()) {
			String[] sLinks = new String[1];
			sLinks[0] = oFolder.getLinkUrl();
			return sLinks;
		}//如果发现对象是一个链接的类型则直接返回其地址
		String[] sFiles = null;
		// 得到栏目概览模版组
		Templates oTpls = null;
		// A template already on the context overrides the folder's outline templates, so only that
		// one template is used; otherwise every outline template of the folder is used, and having
		// none is an error with code 230.
		if (oContext.getTemplate() != null) {
			oTpls = new Templates(null);
			oTpls.addElement(oContext.getTemplate());//如果上下文中有模板则使用上下文中的默认模板
		} else {
			oTpls = oFolder.getOutlineTemplates();
			if ((oTpls == null) || oTpls.isEmpty()) {
				throw new WCMDatainvalidException(
						230,
						oFolder.getInfo()
								+ I18NMessage.get(PageGenerator.class,
										"PageGenerator.label1", "]需要设定概览模板"));
			}
		}
		oContext.log2Monitor(I18NMessage.get(PageGenerator.class,
				"PageGenerator.label2", "生成概览文件:")
				+ oFolder.getInfo());
		ArrayList alFiles = new ArrayList();
		// Each template yields at most one result path; a null template or a null result from
		// generatePage is logged and skipped, so the array can be shorter than the template count
		// or empty, while an exception from generatePage aborts the remaining templates.
		for (int i = 0; i < oTpls.size(); i++) {
			Template oTpl = (Template) oTpls.getAt(i);
			if (oTpl == null) {
				s_logger.error("Get template #[" + i + "] failed.");
				continue;
			}
			String sFile = generatePage(oContext, oTpl);
			if (sFile != null) {
				alFiles.add(sFile);
			} else {
				s_logger.error("Generate page for template [" + oTpl
						+ "] failed.");
			}
		}
		// The list is copied into an array of exactly its size before the finally clears it;
		// clearing the list does not touch the returned array.
		try {
			sFiles = new String[alFiles.size()];
			alFiles.toArray(sFiles);
			return sFiles;
		} finally {
			alFiles.clear();
		}
	}


	/**
	 * 生成一个内容的详细页面可以用于生成多页的情况，每页以“_页码”格式进行记载。
	 * 
	 * @param oContext
	 *            生成器上下文
	 * @return 成功时返回详细页地址，否则代表不成功，抛出的异常说明不成功的原因
	 * @throws Exception
	 */
	public static String generateDetail(PublishPageContext oContext)
			throws Exception {

		// The element must be a content whose folder has been set; the folder is used in monitor
		// messages and, on the link-reference path, is set back after publishing in the home
		// folder.
		IPublishContent oPublishContent = (IPublishContent) oContext
				.getPageElement();
		// 取得所属的栏目
		IPublishFolder oFolder = oPublishContent.getFolder();
		if (oFolder == null) {
			throw new WCMException(
					10,
					"FolderTypeConfig of current content to publish required (plz call IPublishContent.setFolder())!");
		}
		String sFile = null;
		// 链接引用模式的文档与其他文档分别处理
		if (oPublishContent.getModal() == 2) {
			sFile = generateDetailOfLinkModalContent(oContext, oPublishContent,
					oFolder);
		} else {
			sFile = generateDetailOfNotLinkCotent(oContext, oPublishContent,
					oFolder);
		}

		// Preview never writes back. A real publish records time and URL first, then the status,
		// then fires the success event, all using the page URL from the context rather than the
		// returned file path.
		if (!oContext.isPreview()) {
			s_logger.debug("update status of " + oPublishContent + "...");
			// 修改发布发布时的信息
			String sURL = oContext.getPageHttpURL();
			// 表明发布成功，回写文档的发布状态和时间
			// 回写发布时间
			updateContentPublishTime(oPublishContent, oContext, sURL);

			// 回写状态
			updateContentStatus(oPublishContent, oContext);
			// 以任务创建者身份抛事件
			User oCurUser = ContextHelper.getLoginUser();
			// The login user is switched to the task creator only for the event call; finally
			// restores the previous user even if creating the event server or onSuccess throws.
			try {
				ContextHelper.setLoginUser(oContext.getTaskContext().getTask()
						.getCrUser());
				IPublishEventServer oEventServer = (IPublishEventServer) DreamFactory
						.createObjectById("IPublishEventServer");
				oEventServer.onSuccess(oPublishContent, sURL, oContext);
			} finally {
				ContextHelper.setLoginUser(oCurUser);
			}
		}
		return sFile;
	}

	/**
	 * 回写发布时间和地址,通用代码
	 * 
	 * @param oPublishContent
	 *            发布对象内容
	 * @param oContext
	 *            发布上下文
	 */
	private static void updateContentPublishTime(
			IPublishContent oPublishContent, PublishPageContext oContext,
			String sURL) throws Exception {

		// One timestamp is shared by the content and each updated copy, so they all record the
		// same publish time.
		CMyDateTime oNowTime = CMyDateTime.now();
		oPublishContent.setPublishTimeAndURL(oNowTime, sURL);

		// 仅发布类型为10时回写引用栏目中的细览
		if (oContext.getTaskContext().getTask().getPublishType() != 10) {
			return;
		}

		if (oPublishContent.getModal() != 1)
			return;

		// 取得所有的引用栏目
		IPublishElements oFolders = new PublishElementsListImpl();
		if (oPublishContent.getType() == 605) {
			makeFoldersUseContent(oPublishContent, oFolders);

			// 顺序应该为从后向前扫描
			for (int i = oFolders.size() - 1; i >= 0; i--) {
				IPublishFolder oHomeF = (IPublishFolder) oFolders.get(i);
				IPublishContent oQuoteC = PublishElementFactory
						.makeContentFrom(oPublishContent.getSubstance(),
								oHomeF);
				if (oQuoteC.getModal() == 2) {
				    // 只回写链接引用模式的细览
                    oQuoteC.setPublishTimeAndURL(oNowTime, sURL);
                }
			}
		}
	}

	/**
	 * 发布并非链接类型的Document细览
	 * 
	 * @param oContext
	 *            PublishPageContext
	 * @param oPublishContent
	 *            IPublishContent
	 * @param oFolder
	 *            IPublishFolder
	 * @return String
	 * @throws Exception
	 */
	private static String generateDetailOfNotLinkCotent(
			PublishPageContext oContext, IPublishContent oPublishContent,
			IPublishFolder oFolder) throws Exception {
		boolean isPreview = oContext.isPreview();
		// A link content needs no page: preview returns its link URL, while a real publish only
		// logs and returns null.
		if (oPublishContent.isLink()) {
			if (isPreview) {
				return oPublishContent.getLinkUrl();
			}
			oContext.log2Monitor(I18NMessage.get(PageGenerator.class,
					"PageGenerator.label3", "在[")
					+ oFolder.getInfo()
					+ I18NMessage.get(PageGenerator.class,
							"PageGenerator.label4", "]中链接文档[")
					+ oPublishContent.getInfo()
					+ I18NMessage.get(PageGenerator.class,
							"PageGenerator.label5", "]数据生成完成！"));
			return null;
		} else if (oPublishContent.isFile()) {
			String sFile = publishDocFile(oContext);
			if (isPreview) {
				return sFile;
			}
			oContext.log2Monitor(I18NMessage.get(PageGenerator.class,
					"PageGenerator.label3", "在[")
					+ oFolder.getInfo()
					+ I18NMessage.get(PageGenerator.class,
							"PageGenerator.label6", "]中外部文件[")
					+ oPublishContent.getInfo()
					+ I18NMessage.get(PageGenerator.class,
							"PageGenerator.label5", "]数据生成完成！"));
			return null;
		} else {
			Template oPublishTemplate = null;
			//获取细览模板
			if (oContext.isPreview()) {
				oPublishTemplate = oContext.getTemplate();
				if (oPublishTemplate == null) {
					oPublishTemplate = oPublishContent.getDetailTemplate();
				}
			} else {
				oPublishTemplate = oPublishContent.getDetailTemplate();
				if (oPublishTemplate == null) {
					oPublishTemplate = oContext.getTemplate();
				}
			}
			// 如果没有可用模板，则抛出异常
			if (oPublishTemplate == null) {
				throw new WCMException(oPublishContent.getSubstance()
						+ I18NMessage.get(PageGenerator.class,
								"PageGenerator.label7", "没有设置细览模板！"));
			}
			oContext.log2Monitor(I18NMessage.get(PageGenerator.class,
					"PageGenerator.label8", "生成细览文件:")
					+ oPublishContent.getInfo());
			return generatePage(oContext, oPublishTemplate);
		}
	}

	/**
	 * 发布类型为链接的文档细览
	 * 
	 * @param oContext
	 *            PublishPageContext
	 * @param oPublishContent
	 *            IPublishContent
	 * @param oFolder
	 *            IPublishFolder
	 * @return String
	 * @throws Exception
	 */
	private static String generateDetailOfLinkModalContent(
			PublishPageContext oContext, IPublishContent oPublishContent,
			IPublishFolder oFolder) throws Exception {
		boolean isPreview = oContext.isPreview();
		// 需要时先在原始栏目中发布文档
		if (PublishServerConfigMapper.isAutoPublishDocInHomeWhenNeeded()
																		&& (isPreview || !oPublishContent.isPublishedInHome())) {
			// The content's folder is switched to the original home for validation and generation,
			// and set back to oCurrentHome once the nested generateDetail returns.
			IPublishFolder oCurrentHome = oPublishContent.getFolder();
			oPublishContent.setFolder(oPublishContent.getOriginalHome());
			// 在原始栏目中正常发布
			try {
				// Any Throwable from validation is wrapped in OrignHomePublishException, whose
				// message names both the original document and the referencing folder.
				if (isPreview) {
					oPublishContent.validateCanDoPreview();
				} else {
					oPublishContent.validateCanDoPub();
				}

			} catch (Throwable e) {
				throw new OrignHomePublishException(
						I18NMessage.get(PageGenerator.class,
								"PageGenerator.label9", "原始文档[")
								+ oPublishContent.getInfo()
								+ I18NMessage.get(PageGenerator.class,
										"PageGenerator.label10",
										"]不能正常发布导致在栏目[[")
								+ oCurrentHome.getInfo()
								+ I18NMessage.get(PageGenerator.class,
										"PageGenerator.label11", "]]中的引用发布失败！"),
						e);
			}
			// A separate page context for the same content shares the task context and progress
			// monitor but is rooted at the original home's root, so paths resolve against the home
			// site; finally clears it.
			PublishPageContext oHomeTaskContext = new PublishPageContext(
					oPublishContent, oContext.getTaskContext(),
					oContext.getProgressMonitor());
			oHomeTaskContext.setRoot(oPublishContent.getOriginalHome()
					.getRoot());
			try {
				oContext
						.log2Monitor(I18NMessage.get(PageGenerator.class,
								"PageGenerator.label12", "触发发布细览:")
								+ oPublishContent.getInfo());
				// The nested generateDetail does its own write-back and success event when not
				// previewing, and its result becomes this method's result.
				String sFile = generateDetail(oHomeTaskContext);
				oPublishContent.setFolder(oCurrentHome);
				return sFile;
			} catch (Exception e) {
				// Any exception from the nested run, including its own wrapped failures, is
				// wrapped again with code 220.
				throw new WCMException(220,
						"Failed to generate the content detail page in its home folder!",
						e);
			} finally {
				oHomeTaskContext.clear();
			}
		}

		// Without home publishing, preview returns the path compass preview URL for the content
		// (index 0); a real publish only logs and returns null.
		if (isPreview) {//如果是预览则返回预览地址
			String sFile = oContext.getPathCompass().getPreviewHttpUrl(
					oPublishContent, 0);
			return sFile;
		}
		// 直接返回记录的Link地址
		oContext.log2Monitor(I18NMessage.get(PageGenerator.class,
				"PageGenerator.label3", "在[")
				+ oFolder.getInfo()
				+ I18NMessage.get(PageGenerator.class,
						"PageGenerator.label13", "]中链接引用[")
				+ oPublishContent.getInfo()
				+ I18NMessage.get(PageGenerator.class,
						"PageGenerator.label5", "]数据生成完成！"));
		return null;
	}


	/**
	 * 回写状态,通用代码
	 * 
	 * @param oPublishContent
	 *            发布对象内容
	 * @param oContext
	 *            发布上下文
	 */
	private static void updateContentStatus(IPublishContent oPublishContent,
			PublishPageContext oContext) throws WCMException, Exception {

		// Status 50 is set on the content for every publish type; the same type, modal and 605
		// checks as in updateContentPublishTime then decide whether modal-2 copies in other
		// folders get it too.
		oPublishContent.setPublishStatus(50);
		// 仅发布类型为10时回写引用栏目中的细览
		if (oContext.getTaskContext().getTask().getPublishType() != 10) {
			return;
		}

		if (oPublishContent.getModal() != 1)
			return;
		// 取得所有的引用栏目
		IPublishElements oFolders = new PublishElementsListImpl();
		if (oPublishContent.getType() == 605) {
			// 做成引用链接栏目
			makeFoldersUseContent(oPublishContent, oFolders);

			// 顺序应该为从后向前扫描
			for (int i = oFolders.size() - 1; i >= 0; i--) {
				IPublishFolder oHomeF = (IPublishFolder) oFolders.get(i);
				IPublishContent oQuoteC = PublishElementFactory
						.makeContentFrom(oPublishContent.getSubstance(),
								oHomeF);
				if (oQuoteC.getModal() == 2) {
				    // 只回写链接引用模式的细览
                    oQuoteC.setPublishStatus(50);
                }
			}
		}
	}


	/**
	 * 获取被引用的栏目列表
	 * 
	 * @param oPublishContent
	 * @param oFolders
	 * @throws WCMException
	 * @throws Exception
	 */
	private static void makeFoldersUseContent(
			IPublishContent oPublishContent, IPublishElements oFolders)
			throws WCMException, Exception {
		// The substance is cast to Document, so this needs a document-backed content; both callers
		// reach it only for type 605.
		Document oContent = (Document) oPublishContent.getSubstance();
		DocumentMgr oDocMgr = ((DocumentMgr) DreamFactory
				.createObjectById("DocumentMgr"));
		// Every channel holding the document is fetched with the arguments 0 and null as passed;
		// null entries are skipped and only folders passing canDoOutlinePageTask are appended to
		// the caller's list.
		Channels oHomes = oDocMgr.getChannels(oContent, 0, null);
		int iCount = oHomes.size();
		for (int i = 0; i < iCount; i++) {
			Channel oC = (Channel) oHomes.getAt(i);

			if (oC != null) {
				IPublishFolder oHomeF = (IPublishFolder) PublishElementFactory
						.makeElementFrom(oC);
				// 只有满足条件的栏目才进行返回
				if (oHomeF.canDoOutlinePageTask())
					oFolders.add(oHomeF);
			}
		}
		return;
	}




	/**
	 * 以指定的模板生成目录概览页及细览页。
	 * 
	 * @param oTaskContext
	 *            当前的节点生成临时上下文
	 * @param oTpl
	 *            当前生成使用的模板
	 * @return 生成成功则返回概览页/细览页的文件名，失败则返回null
	 * @throws WCMException
	 */
	public static String generatePage(PublishPageContext oTaskContext,
			Template oTpl) throws WCMException {
		// Delegates with isTemplateNamer false, so detail page names get no EXT-based suffix.
		return generatePage(oTaskContext, oTpl, false);
	}

	/**
	 * 以指定的模板生成目录概览页及细览页。
	 * 
	 * @param oTaskContext
	 *            当前的节点生成临时上下文
	 * @param oTpl
	 *            当前生成使用的模板
	 * @param isTemplateNamer
	 *            是否按照模板名产生页面文件名
	 * @return 生成成功则返回概览页/细览页的文件名，失败则返回null
	 * @throws WCMException
	 */
	public static String generatePage(PublishPageContext oTaskContext,
			Template oTpl, boolean isTemplateNamer) throws WCMException {
		// A null template is rejected before the try, so the catch block's message can read the
		// template's id and name.
		if (oTpl == null) {
			throw new WCMException(I18NMessage.get(PageGenerator.class,
					"PageGenerator.label14", "没有指定模板！"));
		}

		// Holds the page variables: built on the first item, reused for later items with the
		// per-page keys overwritten, and cleared in finally.
		Map map = null;
		try {
			TemplateParseMgr oParseMgr = (TemplateParseMgr) DreamFactory
					.createObjectById("TemplateParseMgr");
			oTaskContext.log2Monitor(I18NMessage.get(PageGenerator.class,
					"PageGenerator.label15", "解析模板:") + oTpl.getInfo());
			// A null parse result or null item list returns null instead of throwing; exceptions
			// are wrapped as WCMException 237 in the catch.
			TagDocument oParsedDoc = oParseMgr.parse(oTpl);
			if (oParsedDoc == null) {
				s_logger.fatal("Parse _template[" + oTpl + "]failed");
				return null;
			}
			IPublishElement pe = oTaskContext.getPageElement();
			PublishTagContext pubTagContext = new PublishTagContext(
					oTaskContext);// 生成上下文标签
			
			// 应用模板生成文件
			oTaskContext.log2Monitor(I18NMessage.get(PageGenerator.class,
					"PageGenerator.label16", "应用模板生成文件")); //$NON-NLS-1$
			// If the context had no template, oTpl is set on it so tags see the current template
			// during item parsing, and it is removed again afterwards; a template set by the
			// caller is left untouched.
			boolean bSetTemplate = false; // 默认为没有设置
			if ((oTaskContext.getTemplate() == null) && (oTpl != null)) { // 没有设置过模板
				oTaskContext.setTemplate(oTpl); // 设置模板
				bSetTemplate = true;
			}
			// 为记录文档发布扩展名设置
			HashMap extraAttrs = new HashMap(1);
            // 页扩展名取模板的TEMPEXT属性，没有时默认为html
            String outputPageExt = null;
            if(oTpl == null){
                outputPageExt = "html";
            }
            else{
                // The TEMPEXT property (default html) is passed to the tag context under the key
                // HTML, separately from the page file extension taken from getOutputFileExt below.
                outputPageExt = oTpl.getPropertyAsString("TEMPEXT", "html");
            }
			
			extraAttrs.put("html".toUpperCase(),
					outputPageExt);
			// 打印本次生成的标签解析时间
			pubTagContext.setExtraAttributes(extraAttrs);
			DebugTimer dt = new DebugTimer();

			if (s_logger.isDebugEnabled()) {
				dt.start();
			}
			
			// Item parsing is timed only when debug logging is on; the timer is started and
			// stopped under the same check.
			String[] items = TagParseHelper.parseItems(oParsedDoc
					.getItems(), pubTagContext);
			
			// 打印标签解析耗费时间
			if (s_logger.isDebugEnabled()) {
				dt.stop(); // 计算结束时间
				s_logger.debug(" Parse items for template [" + oTpl.getInfo()
						+ "] use [" + dt.getTime() + "]ms.");// 打印耗费时间
			}
			// 如果已经完成循环解析，则回归未设置模板状态
			if (bSetTemplate) { // 之前设置模板
				oTaskContext.setTemplate(null); // 重新设置模板
			}
			if (items == null) {
				s_logger.fatal("Parse _template[" + oTpl + "]failed");
				return null;
			}

			boolean isPreview = oTaskContext.isPreview();
			PublishPathCompass oCompass = oTaskContext.getPathCompass();
			// Root http path, encoding and local directory all come from the page element; the
			// directory differs for preview and publish and is created before any page is written.
			String sRootHttpPath = oCompass.getRootHttpPathFrom(pe);
			String sEncoding = (pe).getEncoding();
			String sDir = oCompass.getLocalPath(pe, isPreview);

			// 确保页面存放的目录事先已经存在
			PublishSyncGlobalTuner.insureLocalPathExists(sDir);
			String sPageName = null;
			String sPageExt = oTpl.getOutputFileExt();
			String sFileName = null;
			String sFullPath = null;
			String sLocalFullPaht = null;
			FileDistributeShip oFDS = null;
			String sResultPage = null;
			// 增加以模板文件名输出的逻辑，以区别便于多模板浏览页发布的情况
			TemplateEmployMgr oEmployMgr = (TemplateEmployMgr) DreamFactory
					.createObjectById("TemplateEmployMgr");// 新模板应用管理
			// NAME_BY_TEMPLATE_FILE from system config and OnlyTemplateName from the context each
			// suppress the template-id suffix on outline page names.
			String sNameByTemplate = ConfigServer.getServer()
					.getSysConfigValue("NAME_BY_TEMPLATE_FILE", "false");//配置项 页面重名采用模板名
			boolean isNameByTemplate = "true".equalsIgnoreCase(sNameByTemplate); //$NON-NLS-1$
			boolean isOnlyTemplateName = "true".equalsIgnoreCase(oTaskContext.getExtraAttribute("OnlyTemplateName"));//$NON-NLS-1$ //$NON-NLS-2$
			List<Map<String,String>> wmlImgs = null;
			DebugTimer oDebugTimer = new DebugTimer();
			if (s_logger.isDebugEnabled()) {
				oDebugTimer.start();
			}
			// Each parsed item becomes one page: item 0 is the base page and later items get
			// numbered names from makePageFileName.
			for (int i = 0; i < items.length; i++) {
				if (pe.isFolder()) {//当前是栏目
					// The outline page name is computed once: the template's output file name,
					// plus _ and the template id when neither flag is set and oTpl is not the
					// folder's default outline template; e.g. output name list with template 12
					// gives list_12.
					if (sPageName == null) {
						sPageName = oTpl.getOutputFileName();//输出的文件名
						if (!isOnlyTemplateName
								&& !isNameByTemplate
								&& !oTpl
										.equals(oEmployMgr
												.getDefaultOutlineTemplate((IPublishFolder) pe))) {
							sPageName = sPageName + "_" + oTpl.getId();
						}//未设置仅用模板名或按模板文件命名，且当前模板不是默认概览模板时，文件名追加模板ID
					}
					sFileName = PublishPathCompass.makePageFileName(sPageName,
							sPageExt, i);
					oTaskContext.incOutlinePageCount();
				} else {
					// The detail name comes from the content; with isTemplateNamer an EXT suffix
					// is added: missing or empty gives _ext, templateid gives _ plus the template
					// id, and any other value is used as is. The context file name is set once to
					// the base name plus extension.
					if (sPageName == null) {
						sPageName = PublishPathCompass
								.makeDetailPageFileName((IPublishContent) pe);
						// 按模版产生时，增加EXT部分
						if (isTemplateNamer) {
							String sExt = oTaskContext
									.getExtraAttribute("EXT");
							if (sExt == null || "".equalsIgnoreCase(sExt)) {
								sExt = "ext";
							} else if ("templateid"
									.equalsIgnoreCase(sExt)) {
								sExt = oTpl.getId() + "";
							}
							sPageName = sPageName + "_" + sExt;
						}
						oTaskContext.setFileName(sPageName + '.' + sPageExt);
					}
					sFileName = PublishPathCompass.makePageFileName(sPageName,
							sPageExt, i);
					oTaskContext.incDetailPageCount();
				}
				// sDir is joined directly with the file name, so it must already end with a
				// separator.
				sLocalFullPaht = sDir + sFileName;////本地完整文件路径
				// Values shared by every page are put only once; RECORD_COUNT is copied from the
				// context attribute and may be null.
				if (map == null) {
					map = new HashMap(5);
					map.put("ROOT_PATH",sRootHttpPath);//当前网站http请求地址
					map.put("PAGE_COUNT",String.valueOf(items.length));//分页数
					map.put("PAGE_NAME",sPageName);//页面名称
					map.put("PAGE_EXT", sPageExt);//页面后缀
					map.put("RECORD_COUNT", oTaskContext
							.getExtraAttribute("RECORD_COUNT"));
				}
				map.put("PAGE_INDEX", String.valueOf(i));
				
				map.put("PAGE_FULL_NAME", sFileName);
				User oCurrentUser = null;// 默认为初始用户
				String sPublisherName = null;
				// The publisher is the task creator when task and creator exist, else the login
				// user, else the system user; a blank true name falls back to the account name. It
				// is recomputed on each page though it does not change between pages.
				if ((oTaskContext.getTaskContext() != null)
						&& (oTaskContext.getTaskContext().getTask() != null)
						&& (oTaskContext.getTaskContext().getTask()
								.getCrUser() != null)) {// 如果设置了用户
					oCurrentUser = oTaskContext.getTaskContext().getTask()
							.getCrUser();
				}
				// 设置默认用户
				if (oCurrentUser == null) {
					oCurrentUser =
						null == ContextHelper.getLoginUser() ?
								User.getSystem() : ContextHelper.getLoginUser();
				}
				sPublisherName = oCurrentUser.getTrueName();
				if (sPublisherName == null || sPublisherName.trim().equals("")) { // 判断是否有真实姓名显示
					sPublisherName = oCurrentUser.getName();
				}
				map.put("PAGE_PUBLISHER", sPublisherName);
				// 为导航生成设置是否限制页面数量（在NAV_SHOWWHENONEPAGE 没有配置的是配置为true）
				String sShowWhenOnePage = oTaskContext
						.getExtraAttribute("NAV_SHOWWHENONEPAGE"); //$NON-NLS-1$
				// Navigation is built when NAV_SHOWWHENONEPAGE is missing or true, or when there
				// are several pages; only an explicit other value with a single page gives an
				// empty OUTLINE_NAV.
				if (sShowWhenOnePage == null
						|| "true".equalsIgnoreCase(sShowWhenOnePage) || items.length > 1) { //$NON-NLS-1$
					map.put("OUTLINE_NAV", PageNavHelper.makeNav(
							oTaskContext, sPageName, sPageExt, items.length, i));// 以Html文本节点的形式产生页面导航
				} else {
					map.put("OUTLINE_NAV", "");
				}
				// 设置wml进入参数
				if(wmlImgs == null){
					wmlImgs = makeWmlImg(oTaskContext);
				}
				if(!wmlImgs.isEmpty()){
					map.putAll(wmlImgs.get((i >= wmlImgs.size()) ? 0 : i)); // 超出wml参数个数的页面取第0个对应的wml值
				}
				// 解析处理替换页面变量
				String sParsedPageItem = CMyString.parsePageVariables(items[i],
						map);
				oTaskContext.log2Monitor(I18NMessage.get(PageGenerator.class,
						"PageGenerator.label17", "输出本地文件:")
						+ sLocalFullPaht);
				// 输出本地Html文档进行缓存
				generateFile(sLocalFullPaht, sParsedPageItem, sEncoding);
				// 发布时进行文件传播
				if (isPreview == false) {
					if (oFDS == null) {
						// 获取文件分发器，本地或者远程的文件分发装置
						oFDS = oTaskContext.getFileDistributeShip();
					}
					oTaskContext.log2Monitor(I18NMessage.get(
							PageGenerator.class, "PageGenerator.label18",
							"分发文件:")
							+ sLocalFullPaht);
					//分发文件
					
					DebugTimer oTimer = new DebugTimer();
					if (s_logger.isDebugEnabled()) {
						oTimer.start();
					}
					
					oFDS.distributeFile(sLocalFullPaht, pe);
					
					if (s_logger.isDebugEnabled()) {
						oTimer.stop();
						s_logger.debug("Distribute File [" + sLocalFullPaht
								+ "] use time[" + oTimer.getTime() + "]ms");
					}
				}
				// 如果是第一张页面，则记录其实际路径地址作为返回信息的。
				// 预览时为保证浏览稳定性，在地址后加入随机数参数
				if (i == 0) {
					if (isPreview) {
						sFullPath = oCompass.getPreviewHttpPath(pe)
								+ sFileName;
						sResultPage = sFullPath + "?randid=" + Math.random();
					} else {
						sResultPage = sLocalFullPaht;
					}
				}
			}
			if (s_logger.isDebugEnabled()) {
				oDebugTimer.stop();
				s_logger.debug("Generate file ["
						+ oTaskContext.getPageElement().getInfo()
						+ "]and distribute use time[" + oDebugTimer.getTime() + "]ms");
			}
			return sResultPage;
		} catch (Exception e) {
			throw new WCMException(237, I18NMessage.get(PageGenerator.class,
					"PageGenerator.label19", "生成'")
					+ oTaskContext.getPageElement().getInfo()
					+ "(Template["
					+ oTpl.getId()
					+ "]:"
					+ oTpl.getName()
					+ I18NMessage.get(PageGenerator.class,
							"PageGenerator.label20", ")'的文件失败"), e);
		}finally{
			if(map != null)
				map.clear();
		}
	}
	
	/** 
	 * 从上下文取得wcmimg参数转换成集合 
	 * 
	 * @param oTaskContext
	 * @return List<Map<String, String>>
	 */
	private static List<Map<String, String>> makeWmlImg(PublishPageContext oTaskContext){
		// PGVAR_WCMIMG is a |-separated list of comma pairs; e.g. a.gif,first|b.gif,second gives
		// two maps, the first with PAGVAR_WMLIMG a.gif and PAGVAR_WMIMGDESC first. A missing
		// attribute gives an empty list, which generatePage treats as no WML variables.
		String wcmimg = oTaskContext.getExtraAttribute("PGVAR_WCMIMG");
		if(wcmimg == null) return new ArrayList<Map<String,String>>(0);
		
		String[] eles = wcmimg.split("\\|"); // split by |
		List<Map<String,String>> result = new ArrayList<Map<String,String>>(eles.length);
		Map<String, String> pgVars = null;
		String[] vars = null;
		for (String ele : eles) {
			vars = ele.split(","); // split by ,
			pgVars = new HashMap<String, String>(2);
			pgVars.put("PAGVAR_WMLIMG", vars[0]);
			pgVars.put("PAGVAR_WMIMGDESC", vars[1]);
			result.add(pgVars);
		}
		return result;
	}

	/**
	 * 发布文件类型文档的外部文件
	 * 
	 * @param oTaskContext
	 *            当前的节点生成临时上下文
	 */
	private static final String publishDocFile(PublishPageContext oTaskContext)
			throws WCMException {
		boolean isPreview = oTaskContext.isPreview();
		IPublishContent oContent = (IPublishContent) oTaskContext
				.getPageElement();
		String fileName = oContent.getFileName();
		// A missing file name is an error, but a named file that is not found in storage only adds
		// a warning and returns null.
		if (fileName == null) {
			throw new WCMException(
					I18NMessage.get(PageGenerator.class,
							"PageGenerator.label21", "文件类型的文档(")
							+ oContent.getInfo()
							+ I18NMessage.get(PageGenerator.class,
									"PageGenerator.label22", ")没有设置外部文件."));
		}
		// The storage path comes from FilesMan mapping the file name (argument 0) and is then
		// joined with the name itself.
		String sLocalPath = FilesMan.getFilesMan()
				.mapFilePath(fileName, 0);// 将文件路径转换为存储地址
		String sLocalPathName = sLocalPath + fileName;
		if (!CMyFile.fileExists(sLocalPathName)) {
			oTaskContext.addWarning(
					I18NMessage.get(PageGenerator.class,
							"PageGenerator.label24", "外部文件"), oContent
							.getId(), I18NMessage.get(PageGenerator.class,
							"PageGenerator.label25", "没有找到文件类型 ")
							+ oContent.getInfo()
							+ I18NMessage.get(PageGenerator.class,
									"PageGenerator.label26", " 的外部文件[")
							+ fileName + "]");
			return null;
		}
		PublishPathCompass oCompass = oTaskContext.getPathCompass();
		String sDir = oCompass.getLocalPath(oContent, isPreview);
		// The target name comes from PublishContentDocumentImpl, so the content must be that
		// implementation; the cast throws otherwise.
		String sRealFileName = ((PublishContentDocumentImpl) oContent)
				.getRealFileName();
		String sTargetPathName = sDir + sRealFileName;

		// 确保相关内容的本地路径已经存在
		PublishSyncGlobalTuner.insureLocalPathExists(sDir);

		// 目标文件不存在时从存储位置拷贝
		try {
			// The copy runs only when the target is missing; an existing target file is kept as it
			// is.
			if (!CMyFile.fileExists(sTargetPathName)) {
				CMyFile.copyFile(sLocalPathName, sTargetPathName);
			}
		} catch (CMyException e) {
			throw new WCMException(
					I18NMessage.get(PageGenerator.class,
							"PageGenerator.label27", "拷贝文件失败！")
							+ sLocalPathName + "-->" + sTargetPathName);
		}
		// Preview returns the http preview path of the copied file; a real publish records the
		// file name on the context and distributes the stored file with the extra arguments null
		// and true, then returns null.
		if (isPreview == true) {
			return oCompass.getPreviewHttpPath(oContent) + sRealFileName;
		} else {
			oTaskContext.setFileName(sRealFileName);
			oTaskContext.log2Monitor(I18NMessage.get(PageGenerator.class,
					"PageGenerator.label18", "分发文件:")
					+ sLocalPathName);
			oTaskContext.getFileDistributeShip().distributeFile(sLocalPathName,
					oContent, null, true);
		}
		return null;
	}

	/**
	 * 生成指定本地文件，写入失败时重试。同一文件正在生成时不重复生成。
	 * 
	 * @param sLocalFullPath
	 *            文件路径
	 * @param sContent
	 *            文件内容
	 */
	private static final void generateFile(String sLocalFullPath,
			String sContent, String sEncoding) throws CMyException {
		// A path already registered by another caller is skipped rather than waited for, so two
		// writes of one file never run together and the second caller returns without error.
		if (!testAndRegister(sLocalFullPath)) {
			if (s_logger.isDebugEnabled()) {
				s_logger.debug("File '" + sLocalFullPath + "' generating.");
			}
			return;
		}//同一文件正在生成时直接返回

		// 进行循环写入模式
		CMyException cme = null;
		try {
			// Up to five attempts; a success clears the stored exception and stops the loop, and
			// each failure is logged and followed by a 200 ms sleep.
			for (int i = 0; i < RETRYTIMES_ON_WRITEFILE_ERROR; i++) {
				try {
					CMyFile.writeFile(sLocalFullPath, sContent, sEncoding);
					cme = null;
					break;
				} catch (CMyException e) {
					cme = e;
					s_logger.error("Failed to write file, retry: " + i, e);//写文件失败则重试，最多写5次
					// 重试间隔200ms
					try {
						Thread.sleep(200);
					} catch (Exception e1) {
						// ignore.
					}
				}
			}
		} finally {
			// Unregistering in finally keeps a failed write from leaving the path blocked for
			// later generations.
			unregister(sLocalFullPath);
		}
		// The last write failure is rethrown only after the path has been unregistered.
		if (cme != null)
			throw cme;
	}

	/**
	 * 支持从外部线程安全地进行该生成器的文件生成行为，一般该函数受控于生成器
	 */
	private static final boolean testAndRegister(String sLocalFullPath) {
		// A null path counts as not registered, so generateFile writes nothing for it.
		if (sLocalFullPath == null)
			return false;//无效文件，表示注册失败
		// Test and insert run under one lock on the map, so only one caller at a time can register
		// a given path.
		synchronized (m_oGenerating) {
			if (m_oGenerating.get(sLocalFullPath) != null) {
				return false;
			}
			m_oGenerating.put(sLocalFullPath, sLocalFullPath);
			return true;
		}
	}

	/**
	 * 注销正在生成的文件路径
	 */
	private static final synchronized void unregister(String sLocalFullPath) {
		if (sLocalFullPath == null)
			return;
		// Removal takes the same map lock that testAndRegister uses.
		synchronized (m_oGenerating) {
			m_oGenerating.remove(sLocalFullPath);
		}
	}

	/**
	 * Private constructor; every member is static.
	 */
	private PageGenerator() {
	}

	/**
	 * 生成页面之间的跳转链接
	 * 
	 * @param nCurrentPageNum
	 * @param nTotalPageNum
	 * @param sFileName
	 * @param sFileExt
	 * @return 导航HTML，只有一页时为空串
	 */
	private static String getPageNavigator(int nCurrentPageNum,
			int nTotalPageNum, String sFileName, String sFileExt) {
		// Zero or one page yields an empty string; otherwise the page list is wrapped in a hidden
		// DIV.
		if (nTotalPageNum <= 1)
			return "";

		StringBuffer sbPageNav = new StringBuffer(1024);

		sbPageNav
				.append("<DIV style='display:none' id='idTRSNavigator' class='clsTRSNavigatorDIV'>");
		sbPageNav.append(getListNavigator(nCurrentPageNum, nTotalPageNum,
				sFileName, sFileExt));
		sbPageNav.append("</DIV>");
		return sbPageNav.toString();
	}

	private static String getListNavigator(int nCurrentPageNum,
			int nTotalPageNum, String sFileName, String sFileExt) {
		StringBuffer sbListNav = new StringBuffer(255);
		// The first page links to the unnumbered base name, and the current page is plain text;
		// e.g. current index 1 of 3 gives a link 1, plain 2 and a link 3, joined by commas.
		if (nCurrentPageNum != 0) {
			sbListNav.append("<A id='idTRSListLink' class='clsTRSListLink' href='");
			sbListNav.append(getSlaveFilePath(0, sFileName, sFileExt));
			sbListNav.append("'>1</A>");
		} else
			sbListNav.append("1");

		// Shown numbers are one-based (i + 1) while file indexes stay zero-based.
		for (int i = 1; i < nTotalPageNum; i++) {
			if (nCurrentPageNum != i) {
				sbListNav
						.append(",<A id='idTRSListLink' class='idTRSListLink' href='");
				sbListNav.append(getSlaveFilePath(i, sFileName, sFileExt));
				sbListNav.append("'>");
				sbListNav.append(i + 1);
				sbListNav.append("</A>");
			} else {
				sbListNav.append(",");
				sbListNav.append(i + 1);
			}
		}

		return sbListNav.toString();
	}

	private static String getSlaveFilePath(int n, String sFileName,
			String sFileExt) {
		StringBuffer sbFilePath = new StringBuffer(255);
		sbFilePath.append(sFileName);
		// Page 0 has no suffix and page n gets _n; e.g. n = 2, news and html give news_2.html.
		if (n != 0) {
			sbFilePath.append("_");
			sbFilePath.append(n);
		}
		sbFilePath.append(".");
		sbFilePath.append(sFileExt);

		return sbFilePath.toString();
	}

	/**
	 * Parses the template and expands its items as generatePage does, but returns the raw items
	 * with no variable substitution, file writing, distribution or context template change; null
	 * parse results give null and exceptions become WCMException 237.
	 */
	public static String[] generateContent(PublishPageContext oContext,
			Template oTpl) throws WCMException {
		try {
			TemplateParseMgr oParseMgr = (TemplateParseMgr) DreamFactory
					.createObjectById("TemplateParseMgr");
			oContext.log2Monitor(I18NMessage.get(PageGenerator.class,
					"PageGenerator.label28", "解析模版:") + oTpl.getInfo());
			TagDocument oParsedDoc = oParseMgr.parse(oTpl);
			if (oParsedDoc == null) {
				s_logger.fatal("Parse _template[" + oTpl + "]failed");
				return null;
			}
			PublishTagContext oTagContext = new PublishTagContext(oContext);
			// 应用模板生成内容
			oContext.log2Monitor(I18NMessage.get(PageGenerator.class,
					"PageGenerator.label29", "应用模版取得文件内容")); //$NON-NLS-1$
			String[] items = TagParseHelper.parseItems(oParsedDoc
					.getItems(), oTagContext);
			if (items == null) {
				s_logger.fatal("Parse _template[" + oTpl + "]failed");
				return null;
			}

			return items;
		} catch (Exception e) {
			throw new WCMException(237, I18NMessage.get(PageGenerator.class,
					"PageGenerator.label30", "获得应用模板取得文件内容失败:'")
					+ oContext.getPageElement().getInfo()
					+ "(Template["
					+ oTpl.getId()
					+ "]:" + oTpl.getName() + ")'", e);
		}
	}
}
