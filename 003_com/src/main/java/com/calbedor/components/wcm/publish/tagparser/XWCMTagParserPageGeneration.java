/*
 * Implements the TRS_PAGEGENERATE tag, which generates an extra page from the template named by
 * TEMPNAME. parse is the entry point. If filenamedateformat is set, it hands off to
 * DailyPageGenration.parse. If the host is not content, it hands off to parse4Outline. For
 * content, it builds a companion page next to the detail page and returns its link. Outside
 * preview, every branch registers a host-type/host-id/template-id key in a static set before
 * generating and removes it in finally, so a second thread asking for the same page skips it.
 * getBeanInfo describes the tag, and its TBI checks that the named template exists and has no
 * nesting loop.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.domain.distribute.FileDistributeShip;
import com.calbedor.components.common.publish.domain.publisher.PageGenerator;
import com.calbedor.components.common.publish.domain.publisher.PageNavHelper;
import com.calbedor.components.common.publish.domain.publisher.PublishPageContext;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.domain.publisher.PublishSyncGlobalTuner;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.publisher.PublishTaskContext;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser;
import com.calbedor.components.common.publish.domain.tagparser.LoopException;
import com.calbedor.components.common.publish.domain.tagparser.NestTemplateChecker;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagDocument;
import com.calbedor.components.common.publish.domain.tagparser.TagDocumentReader;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.domain.template.TemplateCacheMgr;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.taskdispatch.PublishTask;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.html.HtmlUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * m_tagItem belongs to each instance, while m_oGenerating and s_TagBeanInfo are static and shared
 * by every instance in the JVM.
 */
public class XWCMTagParserPageGeneration implements ITagParser {

	protected static Logger logger = Logger
			.getLogger(XWCMTagParserPageGeneration.class);

	/**
	 * Holds the tag item given through setTagItem until clear resets it; the parse paths take
	 * their tag from the PublishTagContext instead.
	 */
	private TagItem m_tagItem = null;

	/**
	 * Keys come from makeGeneratingRegisterKey, and every access goes through testAndRegister or
	 * unregister, which lock on this set itself.
	 */
	private final static Set m_oGenerating = new HashSet(32);// 记录正在执行生成的静态页面，
																// 避免同一页面同时被多个线程生成
	private static TagBeanInfo s_TagBeanInfo = null;

	/**
	 * 置标描述信息，负责校验模板嵌套
	 */
	private class TBI extends TagBeanInfo {
		/**
		 * Built with the tag name so that it follows templates that reach each other through this
		 * same tag.
		 */
		private NestTemplateChecker m_oChcker = null;

		public TBI() {
			m_oChcker = new NestTemplateChecker("TRS_PAGEGENERATE");
		}

		/**
		 * Reports problems by appending text to strbResult instead of throwing. A missing template
		 * adds one message and stops; a LoopException adds the cycle found; any other exception
		 * adds the tag position and the exception message.
		 */
		public void checkSemantic(IPublishFolder folder,
				TagItem oCurrTagItem, StringBuffer strbResult,
				String strPubId) {
			String tempName = oCurrTagItem.getAttribute("TEMPNAME");
			TemplateCacheMgr mgr = (TemplateCacheMgr) DreamFactory
					.createObjectById("TemplateCacheMgr");
			ArrayList listNested = null;
			try {
				// Looks the name up in the given folder, whereas getTemplateUsed looks it up in
				// the root of the host's folder.
				Template tempDest = mgr.lookupByName(folder, tempName);
				if (tempDest == null) {
					strbResult.append("指定的模板不存在[TEMPNAME=" + tempName + "]");
					return;
				}
				// Created before checkNested so the loop message can print the chain the checker
				// collected into it.
				listNested = new ArrayList(4);
				m_oChcker.checkNested(tempDest, listNested, mgr, folder);
			} catch (LoopException ex) {
				strbResult.append("模板[");
				strbResult.append(strPubId);
				strbResult.append("]与其它模板");
				strbResult.append("的置标TRS_PAGEGENERATE存在嵌套环路.");
				strbResult.append("环路为:" + listNested);
			} catch (Exception e) {
				strbResult.append("在执行校验置标");
				strbResult.append(oCurrTagItem.getDescWithPos());
				strbResult.append("的语义时出现错误。");
				strbResult.append(e.getMessage());
				strbResult.append("\n");
			}
		}
	}

	/**
	 * Declares seven attributes; only OnlyPublish has allowed values and a default ("false"). The
	 * first call builds the info and stores it in the static field, and later calls return that
	 * same object.
	 */
	public TagBeanInfo getBeanInfo() {
		if (s_TagBeanInfo == null) {
			TagBeanInfo oInfo = null;
			oInfo = new TBI();
			oInfo.setName("TRS_PAGEGENERATE");
			oInfo.setDesc("TRS_PAGEGENERATE");
			oInfo.setType(TagBeanInfo.BodyType.IGNORE);

			TagBeanAttrInfo oAttrTemplate = new TagBeanAttrInfo();
			oAttrTemplate.setName("TEMPNAME");
			oAttrTemplate.setType(TagBeanAttrInfo.Type.STRING);
			oInfo.addAttrInfo(oAttrTemplate);

			oAttrTemplate = new TagBeanAttrInfo();
			oAttrTemplate.setName("AUTOUPDATE");
			oAttrTemplate.setType(TagBeanAttrInfo.Type.STRING);
			oInfo.addAttrInfo(oAttrTemplate);

			oAttrTemplate = new TagBeanAttrInfo();
			oAttrTemplate.setName("OnlyPublish");
			// When true, parse still generates the content page but returns null instead of a
			// link.
			oAttrTemplate.setEnumValue(new String[] { "true", "false" });
			oAttrTemplate.setDefaultValue("false");
			oInfo.addAttrInfo(oAttrTemplate);

			oAttrTemplate = new TagBeanAttrInfo();
			oAttrTemplate.setName("EXT");
			oAttrTemplate.setType(TagBeanAttrInfo.Type.STRING);
			oInfo.addAttrInfo(oAttrTemplate);

			oAttrTemplate = new TagBeanAttrInfo();
			oAttrTemplate.setName("filenamedateformat");
			oAttrTemplate.setType(TagBeanAttrInfo.Type.STRING);
			oInfo.addAttrInfo(oAttrTemplate);
			
			oAttrTemplate = new TagBeanAttrInfo();
			oAttrTemplate.setName("fromdate");
			oAttrTemplate.setType(TagBeanAttrInfo.Type.STRING);
			oInfo.addAttrInfo(oAttrTemplate);

			oAttrTemplate = new TagBeanAttrInfo();
			oAttrTemplate.setName("todate");
			oAttrTemplate.setType(TagBeanAttrInfo.Type.STRING);
			oInfo.addAttrInfo(oAttrTemplate);

			s_TagBeanInfo = oInfo;
		}
		return s_TagBeanInfo;
	}

	public void setTagItem(TagItem oTagItem) {
		this.m_tagItem = oTagItem;
	}

	public void clear() {
		if (m_tagItem != null) {
			m_tagItem = null;
		}
	}

	/**
	 * This tag reports no template quotes.
	 */
	public TemplateQuote[] analyzeQuotes(IPublishFolder folder) {
		return null;
	}

	/* _________________片断分析方法_____________________ */

	/**
	 * 分析TRS_PAGEGENERATE置标(实现待发布页面的生成)
	 * 
	 * @param context
	 *            指定发布置标的上下文
	 * @return 始终返回null
	 */
	private String[] parse4Outline(PublishTagContext context) {
		if (logger.isDebugEnabled()) {
			logger
					.info(I18NMessage
							.get(XWCMTagParserPageGeneration.class,
									"XWCMTagParserPageGeneration.label1",
									"===>1.开始分析置标[TRS_PAGEGENERATE]"));
		}

		// parse calls this only for hosts that are not IPublishContent, and the cast below treats
		// such a host as a folder.
		IPublishElement upperHost = context.getUpperHost();
		if (upperHost == null)
			return null;

		IPublishFolder folder = (IPublishFolder) upperHost;
		// In preview no key is registered and no PublishTask is created, so previews bypass the
		// concurrency guard.
		boolean preview = context.isPreview(); // 是否预览页面
		TagItem tagItem = null;
		Template templateUsed = null;

		/* _________检测当前是否处于生成瓷页面状态________ */
		String unregKey = null;
		try {
			tagItem = context.getTagItem();
			templateUsed = getTemplateUsed(upperHost, tagItem);
			if (templateUsed == null) {
				String tname = tagItem.getAttributeTrim("TEMPNAME");
				logger
						.warn(I18NMessage
								.get(XWCMTagParserPageGeneration.class,
										"XWCMTagParserPageGeneration.label4",
										"依据当前的对象[")
						+ upperHost
						+ I18NMessage
								.get(XWCMTagParserPageGeneration.class,
										"XWCMTagParserPageGeneration.label5",
										"]的上下文找不到指定的模板")
						+ tname + "！");
				return null;
			}
			// The key is built from folder type, folder id and template id; for example 101, 7 and
			// 12 give "101_7_12".
			if (!preview) {
				unregKey = makeGeneratingRegisterKey(folder.getType(),
						folder.getId(), templateUsed.getId());
				if (!testAndRegister(unregKey)) {
					if (logger.isDebugEnabled()) {
						logger
								.debug("generating.... ignore this task: "
										+ unregKey);
					}
					// Cleared before returning so the finally block does not remove the key that
					// the other thread still holds.
					unregKey = null;
					return null;
				}
			}

			if (logger.isDebugEnabled()) {
				logger
						.info(I18NMessage
								.get(XWCMTagParserPageGeneration.class,
										"XWCMTagParserPageGeneration.label6",
										"===>2.开始获取配置的模板[")
						+ templateUsed.getName()
						+ I18NMessage
								.get(XWCMTagParserPageGeneration.class,
										"XWCMTagParserPageGeneration.label7",
										"]并进行解析"));
			}

			// 构建页面上下文
			PublishTask task = null;
			// The task context receives a new PublishTask only outside preview; in preview it
			// receives null.
			if (!preview) {
				task = new PublishTask();
			}
			PublishTaskContext taskCtx = new PublishTaskContext(task,
					(IPublishFolder)folder);
			PublishPageContext ctx = new PublishPageContext(
					(IPublishFolder) folder, taskCtx);

			// Copies the caller's OnlyTemplateName attribute into the page context that
			// generatePage works on.
			ctx.setExtraAttribute("OnlyTemplateName", context
					.getAttribute("OnlyTemplateName"));
			// 开始生成解析
			PageGenerator.generatePage(ctx, templateUsed, true);

			// The outline branch returns null even on success, so the tag writes the page but puts
			// no link into the host page.
			return null;
		} catch (Exception ex) {
			// Any failure, including one thrown by generatePage, is logged and gives null; the
			// finally block still releases the key.
			logger
					.warn(I18NMessage
							.get(XWCMTagParserPageGeneration.class,
									"XWCMTagParserPageGeneration.label15",
									"无法生成页面！"), ex);
			return null;
		} finally {
			// unregister ignores null, so preview runs and skipped duplicates do nothing here.
			unregister(unregKey);
		}
	}

	/**
	 * 获取页面的文件名称
	 * 
	 * @param context
	 * @return String
	 */
	public String getFileName(PublishTagContext context) {
		// Builds the same name that parse uses for content: detail-page name, "_", EXT part, ".",
		// template output extension. For example, base "abc" with EXT=templateid, template id 12
		// and output extension "html" gives "abc_12.html".
		TagItem tagItem = null;
		String filename = null;
		try {
			tagItem = context.getTagItem();
			IPublishElement upperHost = context.getUpperHost();
			filename = PublishPathCompass.makeDetailPageFileName(
					(IPublishContent) upperHost);
			Template templateUsed = getTemplateUsed((IPublishContent) upperHost,
					tagItem);
			// 至此拿到了模板对象，嵌套页面的扩展名
			String ext = context.getAttribute("EXT");
			// An unset or empty EXT becomes the literal "ext"; "templateid" in any case becomes
			// the template id; any other value is used as given.
			if (ext == null || "".equalsIgnoreCase(ext)) {
				ext = "ext";
			} else if ("templateid".equalsIgnoreCase(ext)) {
				ext = templateUsed.getId() + "";
			}
			filename =  filename + "_" + ext
							+ '.' + templateUsed.getOutputFileExt();
		} catch (WCMException ex) {
			// On a WCMException the name returned is whatever was set so far: null if the base
			// name failed, or the bare detail-page name if the template lookup failed.
			logger
					.warn(I18NMessage.get(
							XWCMTagParserPageGeneration.class,
							"XWCMTagParserPageGeneration.label15",
							"无法获取发布文件名称！"), ex);
		}
		return filename;
	}

	/**
	 * 分析TRS_PAGEGENERATE置标(实现待发布页面的生成)
	 * 
	 * @param context
	 *            指定发布置标的上下文
	 * @return 生成页面的链接地址；失败或只生成不引用时返回null
	 */
	public String[] parse(PublishTagContext context) {
		if (logger.isDebugEnabled()) {
			logger
					.info(I18NMessage
							.get(XWCMTagParserPageGeneration.class,
									"XWCMTagParserPageGeneration.label1",
									"===>1.开始分析置标[TRS_PAGEGENERATE]"));
		}
		// A non-empty filenamedateformat hands off to the dated index generator, whose code always
		// returns null. Only a CMyException from it is caught, and after that parsing falls
		// through to the normal paths below.
		try{
		if(!CMyString.isEmpty(context.getAttribute("filenamedateformat")))
			return new DailyPageGenration().parse(context);
		}catch(CMyException ex){
			logger.error("尝试生成栏目历史索引页时出现异常",ex);
		}
		
		IPublishElement upperHost = context.getUpperHost();
		if (upperHost == null)
			return null;
		// Non-content hosts go to the outline branch; content hosts continue below to get a page
		// generated beside their detail page.
		if (!(upperHost instanceof IPublishContent)) {
			return parse4Outline(context);// 正文外的置标
		}
		// 正文的置标处理
		IPublishContent content = (IPublishContent) upperHost;
		Object temp = null;
		PublishTask task = null;
		PublishTaskContext taskCtx = null;

		PublishPageContext ctx = null;
		TagItem tagItem = null;
		String autoUpdate = null;
		Template templateUsed = null;

		/* _________检测当前是否处于生成瓷页面状态________ */
		String unregKey = null;
		try {
			tagItem = context.getTagItem();
			templateUsed = getTemplateUsed((IPublishContent) upperHost, tagItem);
			if (templateUsed == null) {
				String tname = tagItem.getAttributeTrim("TEMPNAME");
				logger
						.warn(I18NMessage
								.get(XWCMTagParserPageGeneration.class,
										"XWCMTagParserPageGeneration.label4",
										"依据当前的对象[")
						+ upperHost
						+ I18NMessage
								.get(XWCMTagParserPageGeneration.class,
										"XWCMTagParserPageGeneration.label5",
										"]的上下文找不到指定的模板")
						+ tname + "！");
				return null;
			}
			boolean preview = context.isPreview(); // 是否预览页面
			// Same guard as in parse4Outline, but keyed on the content's type and id, so content
			// pages and folder pages never share a key.
			if (!preview) {
				unregKey = makeGeneratingRegisterKey(upperHost.getType(),
						upperHost.getId(), templateUsed.getId());
				if (!testAndRegister(unregKey)) {
					if (logger.isDebugEnabled()) {
						logger
								.debug("generating.... ignore this task: "
										+ unregKey);
					}
					// Cleared so the finally block leaves the other thread's registration in
					// place.
					unregKey = null;
					return null;
				}
			}

			if (logger.isDebugEnabled()) {
				logger
						.info(I18NMessage
								.get(XWCMTagParserPageGeneration.class,
										"XWCMTagParserPageGeneration.label6",
										"===>2.开始获取配置的模板[")
						+ templateUsed.getName()
						+ I18NMessage
								.get(XWCMTagParserPageGeneration.class,
										"XWCMTagParserPageGeneration.label7",
										"]并进行解析"));
			}

			// 构建页面上下文
			task = null;
			if (!preview) {
				task = new PublishTask();
			}
			// The task context is homed on the content's original folder, while the page context
			// is rooted at the content itself.
			taskCtx = new PublishTaskContext(task, content
					.getOriginalHome());
			ctx = new PublishPageContext(content, taskCtx);

			// 是否使用模板现成的，还是重新生成的：AUTOUPDATE
			autoUpdate = tagItem.getAttributeTrim("AUTOUPDATE");

			// 至此拿到了模板对象，嵌套页面的扩展名
			String fileName = PublishPathCompass.makeDetailPageFileName(content);
			// Uses the same EXT rule as getFileName, and stores the chosen value in the page
			// context as the extra attribute EXT.
			String ext = context.getAttribute("EXT");
			if (ext == null || "".equalsIgnoreCase(ext)) {
				ext = "ext";
			}else if ("templateid".equalsIgnoreCase(ext)) {
				ext = templateUsed.getId() + "";
			}
			ctx.setExtraAttribute("EXT", ext);
			// For example, detail name "abc", no EXT and output extension "html" give
			// "abc_ext.html".
			fileName = fileName + '_' + ext
					+ '.' + templateUsed.getOutputFileExt();
			String rootHttpUrl = context.getPathCompass().getHttpUrl(content, 0);
			// The link takes the path part extracted from the content's own URL and appends the
			// new file name.
			String destHttpUrl = CMyFile.extractFilePath(rootHttpUrl)
					+ fileName;
			// 内容页面中的链接。相对或者绝对
			String relDestHttpUrl = destHttpUrl;
			// The relative form is computed against the HTTP path of the page being generated, so
			// it resolves from the page where the tag appears.
			relDestHttpUrl = HtmlUtil.calRelativePath(relDestHttpUrl,
					context.getPageHttpPath());
			// AUTOUPDATE "false" (any case) reuses a file already on disk. If the file is missing,
			// generation proceeds as for any other value. Null or any other value always
			// regenerates.
			if (autoUpdate != null && autoUpdate.equalsIgnoreCase("false")) {
				if (logger.isDebugEnabled()) {
					logger
							.info(I18NMessage
									.get(XWCMTagParserPageGeneration.class,
											"XWCMTagParserPageGeneration.label8",
											"===>3.1[AUTOUPDATE]属性为false..."));
				}
				if (existsLocalFile(ctx, fileName, preview)) {
					if (logger.isDebugEnabled()) {
						logger
								.info(I18NMessage
										.get(
												XWCMTagParserPageGeneration.class,
												"XWCMTagParserPageGeneration.label9",
												"===>3.1.1.[AUTOUPDATE]属性为false，并且[文件")
										+ relDestHttpUrl
										+ I18NMessage
												.get(
														XWCMTagParserPageGeneration.class,
														"XWCMTagParserPageGeneration.label10",
														"]已经存在(即按照此模板发布过)"));
					}
					// URLIsABS (default false) picks the absolute or relative link. This early
					// return gives the link whatever OnlyPublish says.
					return new String[] { context.getAttribute("URLIsABS",
							false) ? destHttpUrl : relDestHttpUrl };
				} else {
					if (logger.isDebugEnabled()) {
						logger
								.info(I18NMessage
										.get(
												XWCMTagParserPageGeneration.class,
												"XWCMTagParserPageGeneration.label11",
												"===>3.1.1.[AUTOUPDATE]属性为false，但文件[")
										+ relDestHttpUrl
										+ I18NMessage
												.get(
														XWCMTagParserPageGeneration.class,
														"XWCMTagParserPageGeneration.label12",
														"]不存在(即尚未按照此模板发布过)"));
					}
					// 继续下面的解析逻辑
				}

			}

			// Reached when the page must be written: AUTOUPDATE is not "false", or it is "false"
			// but no file exists yet.
			PageGenerator.generatePage(ctx, templateUsed, true);
			if (logger.isDebugEnabled()) {
				logger.info(I18NMessage.get(
						XWCMTagParserPageGeneration.class,
						"XWCMTagParserPageGeneration.label13",
						"===>4.[AUTOUPDATE]属性为[")
						+ autoUpdate
						+ I18NMessage
								.get(XWCMTagParserPageGeneration.class,
										"XWCMTagParserPageGeneration.label14",
										"]，成功生成了文件[")
						+ relDestHttpUrl + "]!");
			}
			// 置标属性OnlyPublish为true时只生成页面，不返回引用链接
			if (context.getAttribute("OnlyPublish", false))
				return null;

			// Returns a single-element array holding the chosen link.
			return new String[] { context.getAttribute("URLIsABS",
					false) ? destHttpUrl : relDestHttpUrl };
		} catch (Exception ex) {
			// Any exception, including a null template id or path failure, is logged and gives
			// null, with no link written into the host page.
			logger
					.warn(I18NMessage.get(
							XWCMTagParserPageGeneration.class,
							"XWCMTagParserPageGeneration.label15",
							"无法生成页面！"), ex);
			return null;
		} finally {
			// Runs on every exit after registration, including the early returns above, so a
			// failed generation does not leave its key blocking later runs.
			unregister(unregKey);
		}
	}

	/**
	 * 判断相应的文件是否存在本地
	 * 
	 * @param resultCtx
	 * @param createdFile
	 * @param isDebug
	 * @return boolean
	 * @throws WCMException
	 */
	private boolean existsLocalFile(PublishPageContext resultCtx,
			String createdFile, boolean isDebug) throws WCMException {
		// The preview flag is passed as isDebug to pick the local directory. The path is made to
		// end with File.separatorChar before the name is joined, so "/data/site" and
		// "abc_ext.html" give "/data/site/abc_ext.html".
		String localPath = resultCtx.getPathCompass().getLocalPath(
				resultCtx.getPageElement(), isDebug);
		localPath = CMyString.setStrEndWith(localPath, File.separatorChar);
		return CMyFile.fileExists(localPath + createdFile);
	}

	/**
	 * 获取指定的模板
	 * 
	 * @param upperHost
	 * @param tagItem
	 * @return Template
	 * @throws WCMException
	 */
	private Template getTemplateUsed(IPublishElement upperHost, TagItem tagItem)
			throws WCMException {
		// A blank TEMPNAME throws WCMException; parse, parse4Outline and the dated generator catch
		// it as an Exception and return null after logging.
		String tname = tagItem.getAttributeTrim("TEMPNAME");
		if (CMyString.isEmpty(tname)) {
			throw new WCMException(
					I18NMessage
							.get(
									XWCMTagParserPageGeneration.class,
									"XWCMTagParserPageGeneration.label16",
									"[TEMPNAME]不能为空！"));
		}
		TemplateCacheMgr mgr = (TemplateCacheMgr) DreamFactory
				.createObjectById("TemplateCacheMgr");
		// Uses the host's own folder first. For a non-folder host without one, it falls back to
		// the content's original home, and that cast assumes such a host is content.
		IPublishFolder f=upperHost.getFolder();
		if(f==null && !upperHost.isFolder()){
			f=((IPublishContent) upperHost).getOriginalHome();
		}
		// With no folder there is no template, and callers log this as a template that cannot be
		// found.
		if ( f== null) {
			if (logger.isDebugEnabled())
				logger.debug("current folder is null, no template selected.");
			return null;
		}
		// The name is resolved against the root of that folder, not the folder itself.
		return mgr.lookupByName(f.getRoot(),
				tname);
	}

	// ===================== 解决生成页面并发作问的方法 ===================== //
	private final static boolean testAndRegister(final String unregKey) {
		// A null key is treated as not acquired and returns false. The check and the add happen
		// under one lock, so only one caller can get true for a given key until it is
		// unregistered.
		if (unregKey == null)
			return false;
		synchronized (m_oGenerating) {
			if (m_oGenerating.contains(unregKey)) {
				return false;
			} else {
				m_oGenerating.add(unregKey);
				return true;
			}
		}
	}

	/**
	 * 注销unregKey对应的生成登记
	 */
	private final static void unregister(final String unregKey) {
		// A null key is a no-op; otherwise the key is removed under the same lock that
		// testAndRegister uses.
		if (unregKey == null)
			return;
		synchronized (m_oGenerating) {
			m_oGenerating.remove(unregKey);
		}
	}

	/**
	 * 生成登记的键：发布对象的类型+发布对象的ID+模板的ID
	 */
	private final static String makeGeneratingRegisterKey(int nType,
			int nId, int nTemplateId) {
		// Each part is an int joined by underscores, so distinct triples always give distinct
		// keys; for example 101, 7 and 12 give "101_7_12".
		return nType + "_" + nId + "_" + nTemplateId;
	}
	
	/**
	 * For a folder host, writes one set of index files for each day from fromdate up to todate.
	 * Before each day's template text is parsed, its [FROMDATE] and [TODATE] placeholders are
	 * filled in.
	 */
	class DailyPageGenration{
		public String[] parse(PublishTagContext pageContext) throws CMyException{
			String dateFormat= pageContext.getAttribute("filenamedateformat");
			if(logger.isDebugEnabled()){
				logger.debug("filenamedateformat:"+dateFormat);
			}
			// parse already checks this attribute, so this guard matters only for other callers.
			if(CMyString.isEmpty(dateFormat))
				return null;
			
			/*
			 * 按日生成索引页面，默认只生成当天的
			 */
			CMyDateTime toDate=CMyDateTime.now().dateAdd(3,1);
			
			// toDate defaults to one dateAdd step after now; a todate attribute replaces it.
			// Either way it is cut to midnight by formatting as yyyy-MM-dd and parsing that back
			// with 00:00:00.
			String toDateStr=pageContext.getAttribute("todate");
			if(!CMyString.isEmpty(toDateStr))
				toDate.setDateTimeWithString(toDateStr);
			toDateStr=toDate.toString("yyyy-MM-dd");
			toDate.setDateTimeWithString(toDateStr+" 00:00:00","yyyy-MM-dd HH:mm:ss");
			if(logger.isDebugEnabled()){
				logger.debug("todate:"+toDate.toString());
			}
			pageContext.getAttribute("force",false);
			
			
			// fromDate defaults to one step before toDate and is cut to midnight the same way. For
			// example, with no attributes at 14:30 on day D, toDate is D+1 00:00 and fromDate is D
			// 00:00, so the loop runs once.
			CMyDateTime fromDate=new CMyDateTime(toDate.getTimeInMillis());
			fromDate.dateAdd(3,-1);
			String fromDateStr=pageContext.getAttribute("fromdate");
			if(!CMyString.isEmpty(fromDateStr))
				fromDate.setDateTimeWithString(fromDateStr);
			fromDateStr=fromDate.toString("yyyy-MM-dd");
			fromDate.setDateTimeWithString(fromDateStr+" 00:00:00","yyyy-MM-dd HH:mm:ss");
			if(logger.isDebugEnabled()){
				logger.debug("fromdate:"+fromDate.toString());
			}

			IPublishElement upperHost = pageContext.getUpperHost();
			if (upperHost == null)
				return null;

			// Content and other non-folder hosts get no dated index and return null.
			if( !(upperHost instanceof IPublishFolder))
				return null;
			IPublishFolder folder = (IPublishFolder) upperHost;
			boolean preview = pageContext.isPreview(); // 是否预览页面
			TagItem tagItem = null;
			Template templateUsed = null;
			/* _________检测当前是否处于生成瓷页面状态________ */
			String unregKey = null;
			try {
				tagItem = pageContext.getTagItem();
				templateUsed = getTemplateUsed(upperHost, tagItem);
				if (templateUsed == null) {
					String tname = tagItem.getAttributeTrim("TEMPNAME");
					logger
							.warn(I18NMessage
									.get(XWCMTagParserPageGeneration.class,
											"XWCMTagParserPageGeneration.label4",
											"依据当前的对象[")
							+ upperHost
							+ I18NMessage
									.get(XWCMTagParserPageGeneration.class,
											"XWCMTagParserPageGeneration.label5",
											"]的上下文找不到指定的模板")
							+ tname + "！");
					return null;
				}
				// Uses the same key form as parse4Outline, so an outline run and a dated run for
				// the same folder and template shut each other out.
				if (!preview) {
					unregKey = makeGeneratingRegisterKey(folder.getType(),
							folder.getId(),  templateUsed.getId());
					if (!testAndRegister(unregKey)) {
						if (logger.isDebugEnabled()) {
							logger
									.debug("generating.... ignore this task: "
											+ unregKey);
						}
						unregKey = null;
						return null;
					}
				}
				// Runs daysDif passes and none when fromDate is not before toDate. Each pass
				// generates the window from fromDate to one step later, then moves fromDate
				// forward; a range from D to D+3 gives windows for D, D+1 and D+2.
				long daysDif=toDate.dateDiff(3,fromDate);
				for(int i=0;i<daysDif;i++){
					CMyDateTime to=new CMyDateTime(fromDate.getTimeInMillis());
					to.dateAdd(3,1);
					generateOneDay(folder, templateUsed,
							fromDate,to,
							dateFormat,pageContext);
					fromDate.dateAdd(3,1);
				}
			}catch(Exception e){
				logger
				.warn(I18NMessage.get(
						XWCMTagParserPageGeneration.class,
						"XWCMTagParserPageGeneration.label15",
						"无法生成页面！"), e);
				return null;
			}finally {
				unregister(unregKey);
			}
			// Always returns null, as every other path here does; parse passes this result
			// straight back.
			return null;
		}
		
		private String[] generateOneDay(IPublishFolder folder,Template template,CMyDateTime from,CMyDateTime to,
				String dateFormat,PublishTagContext pageContext) throws Exception{
			// The values are substituted into the template text with square-bracket delimiters
			// before it is read as a tag document, so every tag inside sees that day's range.
			Map var=new HashMap();
			var.put("FROMDATE",from.toString("yyyy-MM-dd"));
			var.put("TODATE",to.toString("yyyy-MM-dd"));
			TagDocument tagDoc = TagDocumentReader
					.read(CMyString.parsePageVariables(template.getText(), var, new char[]{'[',']'}));
			// Reuses the caller's publish task, but builds a new page context and tag context for
			// each day.
			PublishTaskContext taskCtx = new PublishTaskContext(
					pageContext.getPageContext().getTaskContext().getTask(), (IPublishFolder)folder);
			PublishPageContext ctx = new PublishPageContext(
					(IPublishFolder) folder, taskCtx);
			PublishTagContext tagContext=new PublishTagContext(ctx);
			if(logger.isDebugEnabled()){
				logger.debug("生成指定时间范围的索引文件:[fromdate:"+from+", todate:"+to+"]");
			}
			// Each element becomes one output file; a null result aborts only this day, and the
			// caller's loop continues.
			String[] pagePartsArr = TagParseHelper.parseItems(tagDoc.getItems(),tagContext);
			if (pagePartsArr == null) {
				logger.fatal("Parse no content!");
				return null;
			}
			boolean preview= ctx.isPreview();
			PublishPathCompass pathCompass=ctx.getPathCompass();
			String pathFrom=pathCompass.getRootHttpPathFrom(folder);
			String ecnoding = folder.getEncoding();
			String outputPath = pathCompass.getLocalPath(folder, preview);
			// 确认输出路径存在
			PublishSyncGlobalTuner.insureLocalPathExists(outputPath);
			String filename = template.getOutputFileName();
			// Each day gets its own base name: template output name, "_", then the start day
			// formatted with filenamedateformat.
			filename=filename+"_"+from.toString(dateFormat);
			String outputFileExt = template.getOutputFileExt();
			int fileCount = pagePartsArr.length;
			String subHref = null;
			// 发布的文件类型
			String fileType = null;
			Map mapPageVariables = null;
			String sOutlineNav = null;
			FileDistributeShip distributeShip = null;
			String pageFileName=null;
			// makePageFileName derives one file name per page part from the base name, extension
			// and index i.
			for (int i = 0; i < fileCount; i++) {
				pageFileName = PublishPathCompass.makePageFileName(filename,
						outputFileExt, i);
				subHref = outputPath + pageFileName;
				// 构建页面变量的属性值Map
				mapPageVariables = new HashMap(6);
				mapPageVariables.put("ROOT_PATH", pathFrom);
				mapPageVariables.put("PAGE_COUNT", String.valueOf(fileCount));
				mapPageVariables.put("PAGE_NAME", filename);
				mapPageVariables.put("PAGE_EXT", outputFileExt);
				// RECORD_COUNT and TOTAL_COUNT are read from the page context after parsing the
				// items.
				mapPageVariables.put("RECORD_COUNT", ctx
						.getExtraAttribute("RECORD_COUNT"));
				mapPageVariables.put("TOTAL_COUNT", ctx
						.getExtraAttribute("TOTAL_COUNT"));
				mapPageVariables.put("PAGE_INDEX", String.valueOf(i));
				String showWhenOnePage = ctx
						.getExtraAttribute("NAV_SHOWWHENONEPAGE");
				// Navigation is built unless there is exactly one page and NAV_SHOWWHENONEPAGE is
				// set to something other than "true"; unset counts as true. For example, one page
				// with "false" gets an empty OUTLINE_NAV.
				if ((showWhenOnePage == null ? true : "true"
						.equalsIgnoreCase(showWhenOnePage))
						|| fileCount != 1) {
					sOutlineNav = PageNavHelper.makeNav(ctx,
							filename, outputFileExt, fileCount, i);
					mapPageVariables.put("OUTLINE_NAV", sOutlineNav);
				}else
					mapPageVariables.put("OUTLINE_NAV", "");

				// Page variables are substituted into the part, and the file is written in the
				// folder's encoding.
				CMyFile.writeFile(subHref, CMyString.parsePageVariables(
						pagePartsArr[i], mapPageVariables), ecnoding);
				if (logger.isDebugEnabled()) {
					logger.debug("写入索引文件:[filename:"	+ subHref
							+"]");
				}
				ctx.incOutlinePageCount();
				// 如果不是预览，则就需要将文件分发出去
				if (!preview) {
					// Outside preview each written file is distributed; the distribution ship is
					// fetched from the page context on first use and reused for later pages.
					if (distributeShip == null) {
						distributeShip = ctx.getFileDistributeShip();
					}
					ctx.log2Monitor(I18NMessage.get(
							PageGenerator.class,
							"PageGenerator.label18", "分发文件:")
							+ subHref);
					distributeShip.distributeFile(subHref, folder);
				}
			}
			// Returns null even when files were written.
			return null;
		}
	}
}
