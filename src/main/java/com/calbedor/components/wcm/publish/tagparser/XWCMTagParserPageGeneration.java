/*
 * Implements the TRS_PAGEGENERATE tag, which renders another named template for the element being
 * published and, for documents, returns the URL of the generated page. parse picks one of three
 * routes: a per-day run over a date range when filenamedateformat is set (DailyPageGenration), a
 * document route that names the file from the detail page name plus an EXT suffix, and
 * parse4Outline for any other host, which it treats as a folder. Outside preview, each route
 * registers a key of element type, element id and template id in the static set m_oGenerating
 * before generating, and removes it in a finally block, so a second concurrent request for the
 * same page is skipped. getBeanInfo describes the accepted attributes and attaches TBI, which
 * checks templates for TRS_PAGEGENERATE nesting cycles.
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
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * 按模板生成页面的置标TRS_PAGEGENERATE<BR>
 * 属性 : <BR>
 * TEMPNAME : 页面对应的模板名称 <BR>
 * AUTOUPDATE : true/false(为false且页面文件已存在时不重新生成, 直接返回其地址) <BR>
 * OnlyPublish : true/false(是否只生成页面,而不返回生成的地址) <BR>
 * <p>
 * <code><pre>
 *  fromdate :开始日期 
 *  todate:结束日期 
 *  filenamedateformat :文件名中使用的日期格式, 指定后按天生成栏目历史索引页
 * </pre></code>
 * 
 * EXT: templateid时生成的页面扩展名用模板id替换，如果含有[]则表示里面的属性替换,如当前对象有一个属性名为sequence,则可以用[sequence]替换
 * 
 */
public class XWCMTagParserPageGeneration implements ITagParser
{
	protected static Logger logger = Logger.getLogger(XWCMTagParserPageGeneration.class);

	/**
	 * Tag stored by setTagItem and released by clear; the parse routes read their tag from the
	 * PublishTagContext instead.
	 */
	private TagItem m_tagItem = null;

	/**
	 * 正在生成的页面列表(实现功能:如果短时间对本文档多次操作,那么只需要生成一个页面)
	 */
	private final static Set m_oGenerating = new HashSet(32);

	public XWCMTagParserPageGeneration()
	{
	}

	/**
	 * Built on the first getBeanInfo call and then returned to every caller.
	 */
	private static TagBeanInfo s_TagBeanInfo = null;

	/**
	 * 增加循环嵌套模板置标的检测
	 */
	private class TBI extends TagBeanInfo
	{
		/**
		 * Created with the tag name TRS_PAGEGENERATE; checkSemantic hands it each looked-up
		 * template and reports a LoopException from it as a nesting cycle.
		 */
		private NestTemplateChecker m_oChcker = null;

		public TBI()
		{
			super();

			m_oChcker = new NestTemplateChecker("TRS_PAGEGENERATE");
		}

		/**
		 * Reports every problem by appending text to _sbResult rather than by throwing, so nothing
		 * appended means the tag passed. Unlike getTemplateUsed, the TEMPNAME lookup here runs
		 * against _folder itself, not its root.
		 */
		public void checkSemantic(IPublishFolder _folder, TagItem _tagItem, StringBuffer _sbResult,
				String _sTempName)
		{
			String sTempName = _tagItem.getAttribute("TEMPNAME");

			TemplateCacheMgr tcm = (TemplateCacheMgr) DreamFactory.createObjectById("TemplateCacheMgr");

			List result = null;

			try
			{
				Template generTemplate = tcm.lookupByName(_folder, sTempName);
				if (generTemplate == null)
				{
					// Without a template there is nothing to walk, so the cycle check is skipped.
					_sbResult.append("指定的模板不存在[TEMPNAME=" + sTempName + "]");

					return;
				}

				// Created only after the template is found; in the LoopException branch it holds
				// whatever checkNested left in it and is printed as the cycle.
				result = new ArrayList(4);

				m_oChcker.checkNested(generTemplate, result, tcm, _folder);

			}
			catch (LoopException e)
			{
				// The message names the _sTempName argument rather than the TEMPNAME attribute.
				_sbResult.append("模板[");
				_sbResult.append(_sTempName);
				_sbResult.append("]与其它模板");
				_sbResult.append("的置标TRS_PAGEGENERATE存在嵌套环路.");
				_sbResult.append("环路为:" + result);

			}
			catch (Exception e)
			{
				// Any other failure, such as a lookup error, is reported with the tag's position,
				// the exception message and a trailing newline.
				_sbResult.append("在执行校验置标");
				_sbResult.append(_tagItem.getDescWithPos());
				_sbResult.append("的语义时出现错误。");
				_sbResult.append(e.getMessage());
				_sbResult.append("\n");
			}
		}
	}

	/**
	 * 实现getBeanInfo方法
	 * 
	 * @return TagBeanInfo
	 */
	public TagBeanInfo getBeanInfo()
	{
		// Every attribute is a plain string except OnlyPublish, which is limited to true/false and
		// defaults to false; filenamedateformat, fromdate and todate drive the per-day route in
		// parse.
		if (s_TagBeanInfo == null)
		{
			TagBeanAttrInfo tbai = null;
			TagBeanInfo tbi = new TBI();
			tbi.setName("TRS_PAGEGENERATE");
			tbi.setDesc("TRS_PAGEGENERATE");

			tbi.setType(TagBeanInfo.BodyType.IGNORE);

			tbai = new TagBeanAttrInfo();
			tbai.setName("TEMPNAME");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("AUTOUPDATE");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("OnlyPublish");
			tbai.setEnumValue(new String[] { "true", "false" });
			tbai.setDefaultValue("false");
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("EXT");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("filenamedateformat");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("fromdate");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("todate");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);

			s_TagBeanInfo = tbi;
		}
		return s_TagBeanInfo;
	}

	/**
	 * 实现setTagItem方法
	 * 
	 * @param _item
	 */
	public void setTagItem(TagItem _item)
	{
		m_tagItem = _item;
	}

	/**
	 * 实现clear方法
	 */
	public void clear()
	{
		if (m_tagItem != null)
		{
			m_tagItem = null;
		}
	}

	/**
	 * 实现analyzeQuotes方法
	 * 
	 * @return TemplateQuote []
	 */
	public TemplateQuote[] analyzeQuotes(IPublishFolder _root)
	{
		// No template quotes are reported for this tag; callers get null, not an empty array.
		return null;
	}

	/**
	 * Route for hosts that are not documents: the named template is rendered for the folder
	 * through PageGenerator and null is returned in every case, so the tag adds no text to the
	 * outer page. Errors are logged, never thrown.
	 */
	private String[] parse4Outline(PublishTagContext _context)
	{
		if (logger.isDebugEnabled())
		{
			logger.info(I18NMessage.get(XWCMTagParserPageGeneration.class,
					"XWCMTagParserPageGeneration.label1", "===>1.开始分析置标[TRS_PAGEGENERATE]"));
		}

		IPublishElement element = _context.getUpperHost();
		if (element == null)
		{
			return null;
		}

		// parse only sends hosts that are not IPublishContent here; the cast assumes such a host
		// is a folder.
		IPublishFolder folder = (IPublishFolder) element;
		boolean isPreview = _context.isPreview();
		// Stays null in preview and after a skipped duplicate, which turns the unregister in
		// finally into a no-op.
		String sGeneratingFileKey = null;
		try
		{
			TagItem tagItem = _context.getTagItem();

			Template template = getTemplateUsed(element, tagItem);

			if (template == null)
			{
				String tempName = tagItem.getAttributeTrim("TEMPNAME");
				logger
						.warn(I18NMessage
								.get(
										XWCMTagParserPageGeneration.class,
										"XWCMTagParserPageGeneration.label4", "依据当前的对象[")
								+ element
								+ I18NMessage
										.get(
												XWCMTagParserPageGeneration.class,
												"XWCMTagParserPageGeneration.label5",
												"]的上下文找不到指定的模板")
								+ tempName + "！");

				return null;
			}

			if (!isPreview)
			{
				/*
				 * 检查模板当前的任务是否已经被执行过(可以防止页面重复生成)
				 */
				sGeneratingFileKey = makeGeneratingRegisterKey(folder.getType(), folder.getId(),
						template.getId());
				// false means another flow already holds this folder/template key, e.g. both asked
				// for 101_5_7.
				if (!testAndRegister(sGeneratingFileKey))
				{
					if (logger.isDebugEnabled())
					{
						logger.debug("generating.... ignore this task: " + sGeneratingFileKey);
					}

					// 说明当前模板正在被其它流程所解析,并生成,
					// 那么只需要在当前解析流程进行忽略~~~
					sGeneratingFileKey = null;
					// The key was cleared just above, so the finally block does not remove the
					// other flow's registration.
					return null;
				}
			}

			if (logger.isDebugEnabled())
			{
				logger
						.info(I18NMessage
										.get(
												XWCMTagParserPageGeneration.class,
												"XWCMTagParserPageGeneration.label6",
												"===>2.开始获取配置的模板[")
								+ template.getName()
								+ I18NMessage
										.get(
												XWCMTagParserPageGeneration.class,
												"XWCMTagParserPageGeneration.label7",
												"]并进行解析"));
			}

			PublishTask task = null;
			// A preview runs without a PublishTask; the task context gets null.
			if (!isPreview)
			{
				task = new PublishTask();
			}

			// The folder serves as both the task scope and the page element.
			PublishTaskContext taskContext = new PublishTaskContext(task, folder);

			PublishPageContext pageContext = new PublishPageContext(folder, taskContext);
			// OnlyTemplateName is copied from the tag context onto the new page context, so the
			// nested generation sees it.
			String sTemplateNameFirst = _context.getAttribute("OnlyTemplateName");
			pageContext.setExtraAttribute("OnlyTemplateName",sTemplateNameFirst);

			PageGenerator.generatePage(pageContext, template, true);
		}
		catch (Exception ex)
		{
			logger.warn(I18NMessage.get(XWCMTagParserPageGeneration.class,
					"XWCMTagParserPageGeneration.label15", "无法生成页面！"), ex);
		}
		finally
		{
			// Runs after success, failure and every early return in the try, releasing the key for
			// later requests.
			unregister(sGeneratingFileKey);
		}

		return null;
	}
	
	
	
	/**
	 * Computes the name parse builds for a document (detail page name, underscore, EXT suffix,
	 * dot, template output extension) without generating anything, e.g. detail name D, EXT
	 * templateid and template 12 with extension html give D_12.html. Only the empty and templateid
	 * forms of EXT are handled here; the bracket form is used as written. If the template lookup
	 * throws WCMException, the warning is logged and the bare detail page name is returned.
	 */
	public String getFileName(PublishTagContext _context){
		String sFileName = null;
		try
		{
			TagItem tagItem = _context.getTagItem();
			IPublishElement element = _context.getUpperHost();
			
			IPublishContent content = (IPublishContent)element;
			
			sFileName = PublishPathCompass.makeDetailPageFileName(content);
			Template template = getTemplateUsed((IPublishContent) element, tagItem);

			String sExt = _context.getAttribute("EXT");
			if (sExt == null || "".equalsIgnoreCase(sExt))
			{
				sExt = "ext";
			}
			else if ("templateid".equalsIgnoreCase(sExt))
			{
				sExt = template.getId() + "";
			}
		
			sFileName = sFileName + "_" + sExt + '.' + template.getOutputFileExt();
		}catch(WCMException e){
			logger
			.warn(I18NMessage.get(XWCMTagParserPageGeneration.class,
					"XWCMTagParserPageGeneration.label15", "无法获取发布文件名称！"), e);
		}
		
		return sFileName;
	}

	/**
	 * 实现parse方法
	 * 
	 * @param _context
	 * @return String[]
	 */
	public String[] parse(PublishTagContext _context)
	{
		// Returns null when the tag should emit nothing, or a one-element array with the generated
		// page's URL for documents.
		if (logger.isDebugEnabled())
		{
			logger.info("===>1.开始分析置标[TRS_PAGEGENERATE]");
		}
		try
		{
			DailyPageGenration dpg;
			// A non-empty filenamedateformat switches to the per-day route, which always yields
			// null; if it throws CMyException, the error is logged and parsing continues with the
			// regular route below.
			if (!CMyString.isEmpty(_context.getAttribute("filenamedateformat")))
			{
				dpg = new DailyPageGenration();
				dpg.parse(_context);
				return null;
			}
		}
		catch (CMyException e)
		{
			logger.error("尝试生成栏目历史索引页时出现异常", e);
		}

		IPublishElement element = _context.getUpperHost();
		if (element == null)
		{
			return null;
		}

		// Hosts that are not documents go to the folder route.
		if (!(element instanceof IPublishContent))
		{
			return parse4Outline(_context);
		}

		IPublishContent content = (IPublishContent) element;
		String sDocURL = null;
		String sGeneratingFileKey = null;
		try
		{
			TagItem tagItem = _context.getTagItem();

			Template template = getTemplateUsed((IPublishContent) element, tagItem);

			if (template == null)
			{
				String tempName = tagItem.getAttributeTrim("TEMPNAME");
				logger
						.warn(I18NMessage
								.get(
										XWCMTagParserPageGeneration.class,
										"XWCMTagParserPageGeneration.label4", "依据当前的对象[")
								+ element
								+ I18NMessage
										.get(
												XWCMTagParserPageGeneration.class,
												"XWCMTagParserPageGeneration.label5",
												"]的上下文找不到指定的模板")
								+ tempName + "！");

				return null;
			}

			boolean isPreview = _context.isPreview();
			if (!isPreview)
			{
				/*
				 * 检查模板当前的任务是否已经被执行过(可以防止页面重复生成)
				 */
				sGeneratingFileKey = makeGeneratingRegisterKey(element.getType(), element.getId(),
						template.getId());
				// Same duplicate guard as the folder route, keyed on the document's type and id
				// plus the template id.
				if (!testAndRegister(sGeneratingFileKey))
				{
					if (logger.isDebugEnabled())
					{
						logger.debug("generating.... ignore this task: " + sGeneratingFileKey);
					}

					// 说明当前模板正在被其它流程所解析,并生成,
					// 那么只需要在当前解析流程进行忽略~~~
					sGeneratingFileKey = null;
					return null;
				}
			}

			if (logger.isDebugEnabled())
			{
				logger
						.info(I18NMessage
										.get(
												XWCMTagParserPageGeneration.class,
												"XWCMTagParserPageGeneration.label6",
												"===>2.开始获取配置的模板[")
								+ template.getName()
								+ I18NMessage
										.get(
												XWCMTagParserPageGeneration.class,
												"XWCMTagParserPageGeneration.label7",
												"]并进行解析"));
			}
		
			PublishTask task = null;
			if (!isPreview)
			{
				task = new PublishTask();
			}

			// The task scope is the document's original home folder, while the page element is the
			// document itself.
			PublishTaskContext taskContext = new PublishTaskContext(task, content
					.getOriginalHome());

			PublishPageContext pageContext = new PublishPageContext(content, taskContext);

			// Only the value false (in any case) allows an existing file to be reused; absent or
			// any other value always regenerates.
			String sAutoUpdate = tagItem.getAttributeTrim("AUTOUPDATE");

			String sFileName = PublishPathCompass.makeDetailPageFileName(content);

			// EXT picks the suffix: empty gives "ext", templateid gives the template id, and a
			// value with brackets has each [ turned into $[ and is then filled from the document's
			// properties with [ ] as delimiters, so item_[sequence] becomes item_ followed by that
			// document's sequence value.
			String sExt = _context.getAttribute("EXT");
			if (sExt == null || "".equalsIgnoreCase(sExt))
			{
				sExt = "ext";
			}
			else if ("templateid".equalsIgnoreCase(sExt))
			{
				sExt = template.getId() + "";
			}
			else if (sExt.indexOf('[') >= 0)
			{
				sExt = CMyString.replaceStr(sExt, "[", "$[");
				sExt = CMyString.parsePageVariables(sExt, content.getSubstance()
								.getProperties(), new char[] { '[', ']' });
			}
			// The resolved suffix is also handed to the page context as EXT for the nested
			// generation.
			pageContext.setExtraAttribute("EXT", sExt);
			sFileName = sFileName + "_" + sExt + '.' + template.getOutputFileExt();

			PublishPathCompass compass = _context.getPathCompass();

			// The base is the directory of the document's own page URL, so the generated page's
			// URL sits beside the detail page.
			String base = CMyFile.extractFilePath(compass.getHttpUrl(content, 0));
			sDocURL = base + sFileName;
			String sAbsURL = sDocURL;
			// sDocURL becomes relative to the page that holds the tag; sAbsURL keeps the full form
			// for URLIsABS.
			sDocURL = HtmlUtil.calRelativePath(sDocURL, _context.getPageHttpPath());

			if (sAutoUpdate != null && sAutoUpdate.equalsIgnoreCase("false"))
			{
				if (logger.isDebugEnabled())
				{
					logger
							.info(I18NMessage
									.get(
											XWCMTagParserPageGeneration.class,
											"XWCMTagParserPageGeneration.label8",
											"===>3.1[AUTOUPDATE]属性为false..."));
				}

				// Looks in the local directory of the page element, using the preview or publish
				// location according to isPreview.
				if (existsLocalFile(pageContext, sFileName, isPreview))
				{
					if (logger.isDebugEnabled())
					{
						logger
								.info(I18NMessage
										.get(
												XWCMTagParserPageGeneration.class,
												"XWCMTagParserPageGeneration.label9",
												"===>3.1.1.[AUTOUPDATE]属性为false，并且[文件")
										+ sDocURL
										+ I18NMessage
												.get(
														XWCMTagParserPageGeneration.class,
														"XWCMTagParserPageGeneration.label10",
														"]已经存在(即按照此模板发布过)"));
					}

					// This early return yields the URL even when OnlyPublish is true, because that
					// attribute is only checked after generation.
					return new String[] { _context.getAttribute("URLIsABS", false) ? sAbsURL
							: sDocURL };
				}
				else
				{
					if (logger.isDebugEnabled())
					{
						logger
								.info(I18NMessage
										.get(
												XWCMTagParserPageGeneration.class,
												"XWCMTagParserPageGeneration.label11",
												"===>3.1.1.[AUTOUPDATE]属性为false，但文件[")
										+ sDocURL
										+ I18NMessage
												.get(
														XWCMTagParserPageGeneration.class,
														"XWCMTagParserPageGeneration.label12",
														"]不存在(即尚未按照此模板发布过)"));
					}
				}
			}

			PageGenerator.generatePage(pageContext, template, true);

			if (logger.isDebugEnabled())
			{
				logger
						.info(I18NMessage
								.get(XWCMTagParserPageGeneration.class,
										"XWCMTagParserPageGeneration.label13",
										"===>4.[AUTOUPDATE]属性为[") + sAutoUpdate
								+ I18NMessage.get(XWCMTagParserPageGeneration.class,
										"XWCMTagParserPageGeneration.label14",
										"]，成功生成了文件[") + sDocURL + "]!");
			}

			// OnlyPublish true still writes the file but leaves no URL in the outer page.
			if (_context.getAttribute("OnlyPublish", false))
			{
				return null;
			}

			return new String[] { _context.getAttribute("URLIsABS", false) ? sAbsURL : sDocURL };
		}
		catch (Exception ex)
		{
			logger.warn(I18NMessage.get(XWCMTagParserPageGeneration.class,
					"XWCMTagParserPageGeneration.label15", "无法生成页面！"), ex);
		}
		finally
		{
			// Releases the registration on every exit, including the early returns above.
			unregister(sGeneratingFileKey);
		}

		return null;
	}

	/**
	 * Tests for fileName inside the page element's local directory; the directory is made to end
	 * with the platform separator before the name is appended.
	 */
	private boolean existsLocalFile(PublishPageContext pageContext, String fileName,
			boolean bIsPreview) throws WCMException
	{
		PublishPathCompass compass = pageContext.getPathCompass();

		String sLocalPath = CMyString.setStrEndWith(compass.getLocalPath(pageContext
				.getPageElement(), bIsPreview), File.separatorChar);

		return CMyFile.fileExists(sLocalPath + fileName);
	}

	/**
	 * Resolves TEMPNAME against the root of the element's folder, so the lookup is at root level
	 * however deep the element sits. An empty TEMPNAME throws WCMException; an element with
	 * neither folder nor original home yields null, which the callers log as a missing template.
	 */
	private Template getTemplateUsed(IPublishElement _element, TagItem tagItem)
			throws WCMException
	{
		String sTempName = tagItem.getAttributeTrim("TEMPNAME");
		if (CMyString.isEmpty(sTempName))
		{
			throw new WCMException(I18NMessage.get(XWCMTagParserPageGeneration.class,
					"XWCMTagParserPageGeneration.label16", "[TEMPNAME]不能为空！"));
		}

		TemplateCacheMgr templateCacheMgr = (TemplateCacheMgr) DreamFactory
				.createObjectById("TemplateCacheMgr");

		IPublishFolder folder = _element.getFolder();

		// 如果是栏目,则folder为null
		if (folder == null && !_element.isFolder())
		{
			// A document without a folder falls back to its original home; a folder host keeps a
			// null folder and gets no template.
			folder = ((IPublishContent) _element).getOriginalHome();
		}

		if (folder == null)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("current folder is null, no template selected.");
			}
			return null;
		}

		return templateCacheMgr.lookupByName(folder.getRoot(), sTempName);
	}

	/**
	 * 检查模板当前的任务是否已经被执行过(可以防止页面重复生成)
	 * 
	 * @param sGeneratingFileKey
	 * @return
	 */
	private final static boolean testAndRegister(String sGeneratingFileKey)
	{
		// A null key counts as taken, so nothing is registered for it.
		if (sGeneratingFileKey == null)
		{
			return false;
		}

		// The check and the add happen under one lock, so two threads cannot both see the key as
		// absent and both generate.
		synchronized (m_oGenerating)
		{
			if (m_oGenerating.contains(sGeneratingFileKey))
			{
				return false;
			}

			m_oGenerating.add(sGeneratingFileKey);
			return true;
		}
	}

	private final static void unregister(String sGeneratingFileKey)
	{
		// Null is ignored; this is how callers skip the release in preview or after losing the
		// race for a key.
		if (sGeneratingFileKey == null)
		{
			return;
		}

		synchronized (m_oGenerating)
		{
			m_oGenerating.remove(sGeneratingFileKey);
		}
	}

	private final static String makeGeneratingRegisterKey(int _nType, int _nId, int _nTemplateId)
	{
		// Joins type, id and template id with underscores, e.g. 101, 5 and 7 give 101_5_7; folders
		// and documents share the key space and are told apart by type.
		return _nType + "_" + _nId + "_" + _nTemplateId;
	}

	/**
	 * Per-day route used when filenamedateformat is set: it works out a date range, then renders
	 * the template once per day into files whose names carry the formatted day. As an inner class
	 * it uses the outer logger, the template lookup and the registration helpers.
	 */
	class DailyPageGenration
	{

		public DailyPageGenration()
		{

		}

		public String[] parse(PublishTagContext _context) throws CMyException
		{
			final String sFileNameDateFormat = _context.getAttribute("filenamedateformat");
			if (logger.isDebugEnabled())
			{
				logger.debug("filenamedateformat:" + sFileNameDateFormat);
			}

			if (CMyString.isEmpty(sFileNameDateFormat))
			{
				// 没有指定
				return null;
			}

			// 日期按天(单位3)增减
			CMyDateTime toDate = CMyDateTime.now();
			// todate defaults to one day after now.
			toDate = toDate.dateAdd(3, 1);

			String sToDate = _context.getAttribute("todate");
			if (!CMyString.isEmpty(sToDate))
			{
				// A todate attribute replaces that default.
				toDate.setDateTimeWithString(sToDate);
			}
			sToDate = toDate.toString("yyyy-MM-dd");
			// Formatting to yyyy-MM-dd and parsing back with 00:00:00 drops the time of day, so
			// the range runs in whole days.
			toDate.setDateTimeWithString(sToDate + " 00:00:00", "yyyy-MM-dd HH:mm:ss");

			if (logger.isDebugEnabled())
			{
				logger.debug("todate:" + toDate.toString());
			}

			_context.getAttribute("force", false);

			// 00:00:00
			CMyDateTime fromDate = new CMyDateTime(toDate.getTimeInMillis());

			fromDate.dateAdd(3, -1);

			// A fromdate attribute replaces the default start; either way the start is cut to
			// midnight, as toDate was.
			String sFromDate = _context.getAttribute("fromdate");
			if (!CMyString.isEmpty(sFromDate))
			{
				fromDate.setDateTimeWithString(sFromDate);
			}
			sFromDate = fromDate.toString("yyyy-MM-dd");
			fromDate.setDateTimeWithString(sFromDate + " 00:00:00", "yyyy-MM-dd HH:mm:ss");

			if (logger.isDebugEnabled())
			{
				logger.debug("fromdate:" + fromDate.toString());
			}

			IPublishElement element = _context.getUpperHost();
			if (element == null)
			{
				return null;
			}

			// Only folder hosts are handled; a document host yields null and nothing is generated.
			if (!(element instanceof IPublishFolder))
			{
				return null;
			}

			IPublishFolder folder = (IPublishFolder) element;
			boolean isPreview = _context.isPreview();
			String sGeneratingFileKey = null;
			try
			{

				TagItem tagItem = _context.getTagItem();
				Template template = getTemplateUsed(element, tagItem);

				if (template == null)
				{
					String tempName = tagItem.getAttributeTrim("TEMPNAME");
					logger.warn(I18NMessage
							.get(XWCMTagParserPageGeneration.class,
									"XWCMTagParserPageGeneration.label4", "依据当前的对象[")
							+ element
							+ I18NMessage
									.get(XWCMTagParserPageGeneration.class,
											"XWCMTagParserPageGeneration.label5", "]的上下文找不到指定的模板")
							+ tempName + "！");

					return null;
				}

				if (!isPreview)
				{
					/*
					 * 检查模板当前的任务是否已经被执行过(可以防止页面重复生成)
					 */
					sGeneratingFileKey = makeGeneratingRegisterKey(folder.getType(), folder.getId(),
							template.getId());
					// Keyed on the folder and template, so an overlapping per-day run for the same
					// pair is skipped.
					if (!testAndRegister(sGeneratingFileKey))
					{
						if (logger.isDebugEnabled())
						{
							logger.debug("generating.... ignore this task: " + sGeneratingFileKey);
						}

						// 说明当前模板正在被其它流程所解析,并生成,
						// 那么只需要在当前解析流程进行忽略~~~
						sGeneratingFileKey = null;
						return null;
					}
				}

				// range is the whole-day difference between the two ends; each pass calls
				// generateOneDay with fromDate and a copy one day later as the day bounds, then
				// moves fromDate ahead, so a range of 3 gives three calls.
				long range = toDate.dateDiff(3, fromDate);
				for (int i = 0; i < range; i++)
				{
					// A separate copy lets the day's end move without moving fromDate itself.
					CMyDateTime tmpDate = new CMyDateTime(fromDate.getTimeInMillis());
					tmpDate.dateAdd(3, 1);

					generateOneDay(folder, template, fromDate, tmpDate, sFileNameDateFormat,
							_context);
					fromDate.dateAdd(3, 1);
				}
			}
			catch (Exception ex)
			{
				logger.warn(I18NMessage.get(XWCMTagParserPageGeneration.class,
						"XWCMTagParserPageGeneration.label15", "无法生成页面！"), ex);
			}
			finally
			{
				unregister(sGeneratingFileKey);
			}

			return null;
		}

		/**
		 * Fills [FROMDATE] and [TODATE] in the template text with yyyy-MM-dd strings, parses it as
		 * a tag document under a new context for the folder that reuses the task of the page
		 * holding the tag, then writes each resulting page and, outside preview, distributes it.
		 * Always returns null.
		 */
		private String[] generateOneDay(IPublishFolder folder, Template template,
				CMyDateTime fromDate, CMyDateTime toDate, String sFileNameDateFormat,
				PublishTagContext _context) throws Exception
		{
			Map variables = new HashMap();
			variables.put("FROMDATE", fromDate.toString("yyyy-MM-dd"));
			variables.put("TODATE", toDate.toString("yyyy-MM-dd"));

			String sTempText = template.getText();

			sTempText = CMyString.parsePageVariables(sTempText, variables, new char[] { '[', ']' });

			TagDocument tempDoc = TagDocumentReader.read(sTempText);

			PublishTaskContext taskContext = new PublishTaskContext(_context.getPageContext().getTaskContext().getTask(),
					folder);

			PublishPageContext pageContext = new PublishPageContext(folder, taskContext);

			PublishTagContext tagContext = new PublishTagContext(pageContext);
			if (logger.isDebugEnabled())
			{
				logger.debug("生成指定时间范围的索引文件:[fromdate:" + fromDate + ", todate:"
						+ toDate + "]");
			}

			String[] results = TagParseHelper.parseItems(tempDoc.getItems(), tagContext);
			// No parsed pages means no file is written; this is logged at fatal level.
			if (results == null)
			{
				logger.fatal("Parse no content!");
				return null;
			}

			boolean bPreview = pageContext.isPreview();
			PublishPathCompass compass = pageContext.getPathCompass();

			String sRootPath = compass.getRootHttpPathFrom(folder);

			String sEncoding = folder.getEncoding();
			String sLocalPath = compass.getLocalPath(folder, bPreview);

			// Called before any file is written for this day.
			PublishSyncGlobalTuner.insureLocalPathExists(sLocalPath);

			String sFileName = template.getOutputFileName();
			// The formatted day goes into the file name, e.g. with yyyyMMdd each day gets its own
			// file, so runs for different days do not overwrite one another.
			sFileName = sFileName + "_" + fromDate.toString(sFileNameDateFormat);

			String sFileExt = template.getOutputFileExt();

			String sFullFileName = null, sLocalFilePathName = null;

			FileDistributeShip distributeShip = null;
			String sUrlReturn = null;
			for (int i = 0; i < results.length; i++)
			{
				// makePageFileName turns page index i into that page's file name, giving one file
				// per parsed page.
				sFullFileName = PublishPathCompass
						.makePageFileName(sFileName, sFileExt, i);

				sLocalFilePathName = sLocalPath + sFullFileName;

				// The variables are rebuilt for each page because PAGE_INDEX and OUTLINE_NAV
				// differ between pages.
				variables = new HashMap(6);
				variables.put("ROOT_PATH", sRootPath);

				variables.put("PAGE_COUNT", String.valueOf(results.length)); // 总页数
				variables.put("PAGE_NAME", sFileName); // 文件名称
				variables.put("PAGE_EXT", sFileExt); // 文件扩展名

				variables.put("RECORD_COUNT", pageContext.getExtraAttribute("RECORD_COUNT")); // 每页的记录数
				variables.put("TOTAL_COUNT", pageContext.getExtraAttribute("TOTAL_COUNT")); // 总记录数
				variables.put("PAGE_INDEX", String.valueOf(i)); // page_index

				String sShowOnlyOne = pageContext.getExtraAttribute("NAV_SHOWWHENONEPAGE");
				// An unset NAV_SHOWWHENONEPAGE means show; only a value other than true, with a
				// single page, blanks the navigation.
				boolean bShowWhenOnePage = (sShowOnlyOne == null) ? true : "true"
						.equalsIgnoreCase(sShowOnlyOne);
				if (!bShowWhenOnePage && results.length == 1)
				{
					variables.put("OUTLINE_NAV", "");
				}
				else
				{
					variables.put("OUTLINE_NAV", PageNavHelper.makeNav(pageContext, sFileName,
							sFileExt, results.length, i));
				}

				// Fills the per-page variables into the parsed page text, which is then written in
				// the folder's encoding.
				String sContent = CMyString.parsePageVariables(results[i], variables);

				CMyFile.writeFile(sLocalFilePathName, sContent, sEncoding);

				if (logger.isDebugEnabled())
				{
					logger.debug("写入索引文件:[filename:" + sLocalFilePathName + "]");
				}

				pageContext.incOutlinePageCount();

				if (!bPreview)
				{
					// Fetched on the first page that needs distribution and reused for the
					// remaining pages.
					if (distributeShip == null)
					{
						distributeShip = pageContext.getFileDistributeShip();
					}

					pageContext.log2Monitor(I18NMessage.get(PageGenerator.class,
							"PageGenerator.label18", "分发文件:")
							+ sLocalFilePathName);

					distributeShip.distributeFile(sLocalFilePathName, folder);
				}
			}

			return null;
		}

	}

}
