/*
 * Generates static pages for a publish element and, outside preview, distributes them.
 * generateOutlines builds one set of pages per outline template of a folder. generateDetail
 * handles a content item: it may return a link, copy an external file, republish in the content's
 * original home folder, or apply a detail template. All template output goes through generatePage.
 * It parses the template into one string per page, fills page variables, writes each page locally,
 * distributes it and returns the first page's address. A shared static map of file names in
 * progress stops two threads from writing the same file at once.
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
import com.calbedor.components.common.publish.persistent.taskdispatch.PublishTask;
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
 * 页面生成（包括概览页面和细览页面），静态方法封装
 */
public class PageGenerator
{
	/**
	 * Number of write attempts generateFile makes for one file, with a 200 ms pause after each
	 * failure; if all five fail, the last exception is rethrown.
	 */
	private static final int RETRYTIMES_ON_WRITEFILE_ERROR = 5;

	private static Logger s_logger = Logger.getLogger(PageGenerator.class);

	/**
	 * 生成指定栏目的栏目页面
	 * <ul>
	 * <li>链接型栏目直接返回链接地址</li>
	 * <li>上下文指定了模板时只用该模板，否则循环取得所有的概览模板的输出</li>
	 * </ul>
	 * 
	 * @param _pageContext 页面生成环境，其页面元素为待生成页面的栏目
	 * @return 每个模板生成的页面地址
	 */
	public static String[] generateOutlines(PublishPageContext _pageContext) throws WCMException
	{
		// The cast requires the context's page element to be a folder; any other element type
		// fails here with a ClassCastException.
		IPublishFolder folder = (IPublishFolder) _pageContext.getPageElement();
		// A link folder generates no page: the one-element array carries its link URL in the place
		// of a generated address.
		if (folder.isLink())
		{
			String[] saLink = new String[1];
			saLink[0] = folder.getLinkUrl();
			return saLink;
		}

		// 获取栏目的概览模板
		Templates templates = null;
		// A template on the context overrides the folder's outline templates. It is wrapped in a
		// one-element Templates so the loop below treats both cases the same. The empty-template
		// check applies only to the folder's own templates.
		if(_pageContext.getTemplate() != null)
		{
			templates = new Templates(null);
			templates.addElement(_pageContext.getTemplate());
		
		} else {
			templates = folder.getOutlineTemplates();
			if (templates == null || templates.isEmpty())
			{
				throw new WCMDatainvalidException(
						230,
						folder.getInfo()
								+ I18NMessage.get(PageGenerator.class,
										"PageGenerator.label1", "]需要设定概览模板"));
			}
		}

		_pageContext.log2Monitor(I18NMessage.get(PageGenerator.class,
			"PageGenerator.label2", "生成概览文件:")
				+ folder.getInfo());

		List urlList = new ArrayList();
		// Null templates, and templates for which generatePage returns null, are logged and
		// skipped. The result can therefore be shorter than templates.size(), or empty, without an
		// error. A WCMException from generatePage is not caught and ends the whole loop.
		for (int i = 0; i < templates.size(); i++)
		{
			Template template = (Template) templates.getAt(i);
			if (template == null)
			{
				s_logger.error("Get template #[" + i + "] failed.");
				continue;
			}
			
			// 根据模板生成页面
			String sUrl = generatePage(_pageContext, template);
			if(sUrl != null)
			{
				urlList.add(sUrl);
			
			} else {
				s_logger.error("Generate page for template [" + template
							+ "] failed.");
			}
		}

		// toArray has already copied the URLs into results, so clearing the list in finally does
		// not affect the returned array.
		try
		{
			String[] results = new String[urlList.size()];
			urlList.toArray(results);
			return results;
		
		} finally {
			urlList.clear();
		}
	}

	/**
	 * 生成细览文档的发布
	 */
	public static String generateDetail(PublishPageContext _pageContext)
			throws Exception
	{
		// The page element must be a content item. Its folder is required because every branch
		// below logs folder.getInfo(), and the modal-2 branch swaps the folder.
		IPublishContent content = (IPublishContent) _pageContext
				.getPageElement();
		final IPublishFolder folder = content.getFolder();
		if (folder == null)
		{
			throw new WCMException(
					10,
					"FolderTypeConfig of current content to publish required (plz call IPublishContent.setFolder())!");
		}

		// 根据类型的不同进行发布
		String sURL = null;
		// Modal 2 content goes to the branch that may republish the content in its original home.
		// Every other modal goes through the link, file or template path.
		if (content.getModal() == 2)
		{
			sURL = generateDetailOfLinkModalContent(_pageContext, content,
					folder);
		} else
		{
			sURL = generateDetailOfNotLinkCotent(_pageContext, content, folder);
		}
		
		// Preview generation leaves publish time, status and listeners untouched. The returned URL
		// can be null for link, file and modal-2 content that produced no page.
		if (!_pageContext.isPreview())
		{
			// 非预览才更新
			s_logger.debug("update status of " + content + "...");
			
			// The same page HTTP URL is stored as the publish URL and passed to the event server.
			// Publish time is set first, then status, then listeners are notified.
			String sPageURL = _pageContext.getPageHttpURL();
			updateContentPublishTime(content, _pageContext, sPageURL);
			updateContentStatus(content, _pageContext);
			// 发布完成后调用监听者
			User crUser = null;
			// The current login user is saved before being replaced by the task creator. The
			// finally block restores it even when the event server throws.
			User currUser = ContextHelper.getLoginUser();
			try
			{
				 crUser = _pageContext.getTaskContext().getTask().getCrUser();
				 // 以任务创建者的身份通知监听者，结束后恢复当前用户
				ContextHelper.setLoginUser(crUser);
				// 发布成功
				IPublishEventServer eventServer = (IPublishEventServer)DreamFactory.createObjectById("IPublishEventServer");
				eventServer.onSuccess(content, sPageURL, _pageContext);
			} finally{
				ContextHelper.setLoginUser(currUser);
			}
			
		}
		return sURL;
	}

	/**
	 * Stamps the current time and the given URL on the content. For task publish type 10 and
	 * content of modal 1 that is a Document, the same time and URL are also stamped on the modal-2
	 * copies of that document in every other folder collected by makeFoldersUseContent.
	 */
	private static void updateContentPublishTime(IPublishContent content, PublishPageContext _pageContext, String _url) throws Exception
	{
	
		// 更新发布时间
		CMyDateTime _now = CMyDateTime.now();
		// 设置文档的发布时间和地址
		content.setPublishTimeAndURL(_now, _url);

		// 如果是定时发布，更新同引文档
		final PublishTask task = _pageContext.getTaskContext().getTask();

		if (task.getPublishType() != 10)
		{
			return;
		}
		// 如果自身是同引文档，就不需要处理自身了。
		if (content.getModal() != 1)
		{
			return;
		}
		// 取得引用栏目
		IPublishElements folders = new PublishElementsListImpl();

		// Only Document content has its channels looked up; for any other type the method ends
		// after stamping the content itself.
		if (content.getType() == Document.OBJ_TYPE)
		{
			// 通过当前文档找到其引用栏目
			makeFoldersUseContent(content, folders);
			// Each collected folder gets a fresh content object built from the same substance.
			// Only copies that come out as modal 2 are stamped; copies with any other modal are
			// left alone.
			for (int i = folders.size() - 1; i >= 0; i--)
			{
				// 取出引用栏目
				IPublishFolder folder = (IPublishFolder) folders.get(i);
				// 更新同引文档
				IPublishContent newContent = PublishElementFactory
						.makeContentFrom(content.getSubstance(), folder);
				// 如果是链接型的操作
				if (newContent.getModal() == 2)
				{
					newContent.setPublishTimeAndURL(_now, _url);// 更新引用文档生成时间
				}
			}
		}
	
	}

	
	/**
	 * 生成非“链接型”、同引的细览页面
	 */
	private static String generateDetailOfNotLinkCotent(PublishPageContext _pageContext,
			IPublishContent content, final IPublishFolder folder)
			throws Exception 
	{
		// In preview, a link document returns its link URL. When publishing, it is only logged and
		// null is returned, because no page is written.
		boolean bPreview = _pageContext.isPreview();
		if (content.isLink()) // 如果是链接文档，则不需要生成，直接返回URL
		{
			if (bPreview)
				return content.getLinkUrl();

			_pageContext.log2Monitor(I18NMessage.get(PageGenerator.class,
				"PageGenerator.label3", "在[")
					+ folder.getInfo()
					+ I18NMessage.get(PageGenerator.class,"PageGenerator.label4", "]中链接文档[")
					+ content.getInfo()
					+ I18NMessage.get(PageGenerator.class,
							"PageGenerator.label5", "]数据生成完成！"));
			return null;
		}
		else if (content.isFile()) // 如果是文件类型，则不需要生成页面，仅复制外部文件到本地就可以了
		{
			// publishDocFile copies the external file into the local page path and, when
			// publishing, distributes it. In preview it returns the preview URL, or null when the
			// source file is missing.
			String url = publishDocFile(_pageContext);
			// 如果是预览，则把预览地址返回回去
			if (bPreview)
				return url;

			_pageContext.log2Monitor(I18NMessage.get(PageGenerator.class,
				"PageGenerator.label3", "在[")
					+ folder.getInfo()
					+ I18NMessage.get(PageGenerator.class,"PageGenerator.label6", "]中外部文件[")
					+ content.getInfo()
					+ I18NMessage.get(PageGenerator.class,
							"PageGenerator.label5", "]数据生成完成！"));
			return null;
		}

		// Template precedence depends on the mode. Preview prefers the context's template and
		// falls back to the content's detail template; publishing prefers the content's detail
		// template and falls back to the context's. So a preview with an explicitly chosen
		// template shows that template even if the document has its own.
		Template template = null;
		if (_pageContext.isPreview())
		{
			template = _pageContext.getTemplate();
			if (template == null)
				template = content.getDetailTemplate();
		} else
		{
			template = content.getDetailTemplate();
			if (template == null)
				template = _pageContext.getTemplate();
		}

		// Reaching here without any template is an error rather than a skipped page, unlike the
		// outline path.
		if (template == null)
			throw new WCMException(
					content.getSubstance()
							+ I18NMessage.get(PageGenerator.class,
									"PageGenerator.label7", "没有设置细览模板！"));

		_pageContext.log2Monitor(I18NMessage.get(PageGenerator.class,
			"PageGenerator.label8", "生成细览文件:")
				+ content.getInfo());
		return generatePage(_pageContext, template);
	}

	/**
	 * 生成“链接型”、同引的细览页面
	 */
	private static String generateDetailOfLinkModalContent(
			PublishPageContext _pageContext, IPublishContent content,
			final IPublishFolder folder) throws Exception
	{
		boolean bPreview = _pageContext.isPreview();

		// When the auto-publish configuration is on, and the call is a preview or the content is
		// not yet published in its home, the page is generated in the original home folder instead
		// of the current one.
		if (PublishServerConfigMapper.isAutoPublishDocInHomeWhenNeeded()
				&& (bPreview || !content.isPublishedInHome()))
		{
			// 应该在原始文档中发布
			IPublishFolder oldFolder = content.getFolder();
			// The content's folder is switched to its original home so that permission checks and
			// the nested generateDetail run against the home folder. oldFolder is kept for the
			// error message and for restoring the content afterwards.
			content.setFolder(content.getOriginalHome());

			try
			{
				// 在原始文档中发布，要检查权限
				if (bPreview)
				{
					content.validateCanDoPreview();
				} else
				{
					content.validateCanDoPub();
				}
			} catch (Throwable e)
			{
				// Any Throwable from the permission check, including errors, is wrapped in an
				// OrignHomePublishException naming both the home content and the referencing
				// folder.
				throw new OrignHomePublishException(
						I18NMessage.get(PageGenerator.class,
								"PageGenerator.label9", "原始文档[")
								+ content.getInfo()
								+ I18NMessage
										.get(PageGenerator.class,
												"PageGenerator.label10",
												"]不能正常发布导致在栏目[[")
								+ oldFolder.getInfo()
								+ I18NMessage
										.get(PageGenerator.class,
												"PageGenerator.label11",
												"]]中的引用发布失败！"), e);
			}

			// 取得页面生成上下文
			PublishPageContext context = new PublishPageContext(content,
					_pageContext.getTaskContext(), _pageContext
							.getProgressMonitor());
			// 设置好正确的PUBROOT，否则预览时出错
			context.setRoot(content.getOriginalHome().getRoot());
			                                                
			try
			{
				_pageContext.log2Monitor(I18NMessage.get(PageGenerator.class,
						"PageGenerator.label12", "触发发布细览:") + content.getInfo());
				// This re-enters generateDetail with the home context. When not previewing, that
				// call also updates publish time and status and notifies listeners. Any exception
				// from it becomes a WCMException with code 220, and the temporary context is
				// cleared in finally in every case.
				String sUrl = generateDetail(context);
				content.setFolder(oldFolder);
				return sUrl;
			} catch (Exception ex)
			{
				throw new WCMException(220,
						"Failed to generate the content detail page in its home folder!",
						ex);
			} finally
			{
				context.clear();
			}
		}

		// Without a home republication, preview returns the content's preview URL for index 0.
		// Publishing only logs and returns null.
		if (bPreview)
		{
			// 预览时返回预览地址
			return _pageContext.getPathCompass().getPreviewHttpUrl(content, 0);
		}

		_pageContext.log2Monitor(I18NMessage.get(PageGenerator.class,
			"PageGenerator.label3", "在[")
				+ folder.getInfo()
				+ I18NMessage
						.get(PageGenerator.class, "PageGenerator.label13",
								"]中链接引用[")
				+ content.getInfo()
				+ I18NMessage.get(PageGenerator.class, "PageGenerator.label5",
						"]数据生成完成！"));
		return null;
	}

	/**
	 * 更新文档的发布状态，如果是定时发布，同引文档也要更新
	 */
	private static void updateContentStatus(IPublishContent content,
			PublishPageContext context) throws WCMException, Exception
	{
		// 更新发布状态
		content.setPublishStatus(50);

		// 如果是定时发布，更新同引文档
		final PublishTask task = context.getTaskContext().getTask();

		if (task.getPublishType() != 10)
		{
			return;
		}
		// 如果自身是同引文档，就不需要处理自身了。
		if (content.getModal() != 1)
		{
			return;
		}
		// 取得引用栏目
		IPublishElements folders = new PublishElementsListImpl();

		if (content.getType() == Document.OBJ_TYPE)
		{
			// 通过当前文档找到其引用栏目
			makeFoldersUseContent(content, folders);
			for (int i = folders.size() - 1; i >= 0; i--)
			{
				// 取出引用栏目
				IPublishFolder folder = (IPublishFolder) folders.get(i);
				// 更新同引文档
				IPublishContent newContent = PublishElementFactory
						.makeContentFrom(content.getSubstance(), folder);
				// 如果是链接型的操作
				if (newContent.getModal() == 2)
				{
					newContent
							.setPublishStatus(50);// 更新发布状态为发布成功
				}
			}
		}
	}

	/**
	 * 通过文章再找到对应的栏目集合
	 */
	private static void makeFoldersUseContent(IPublishContent _content,
			IPublishElements _folders) throws WCMException, Exception
	{
		// The substance is cast to Document, and its channels come from
		// DocumentMgr.getChannels(document, 0, null). Null entries are skipped, and a folder is
		// added only when canDoOutlinePageTask() is true.
		Document document = (Document) _content.getSubstance();
		DocumentMgr documentMgr = (DocumentMgr) DreamFactory.createObjectById("DocumentMgr");		
		Channels channels = documentMgr.getChannels(document, 0, null);
		int size = channels.size();
		for (int i = 0; i < size; i++)
		{
			Channel channel = (Channel) channels.getAt(i);
			if (channel != null)
			{
				IPublishFolder folder = (IPublishFolder) PublishElementFactory
						.makeElementFrom(channel);
				// 栏目需要生成概览时才加入
				if (folder.canDoOutlinePageTask())
				{
					_folders.add(folder);
				}
			}
		}

	}

	/**
	 * 生成分页页面,重载以实现扩展
	 * 
	 * @param _pageContext
	 *            页面生成环境，提供一系列的路径以及处理功能
	 * @param _template
	 *            模板类型
	 * @return 第一个页面的地址：预览时为预览URL，否则为本地文件路径
	 */
	public static String generatePage(PublishPageContext _pageContext,
			Template _template) throws WCMException
	{
		// Passes false for _bDiffContent, so detail file names get no extra suffix.
		return generatePage(_pageContext, _template, false);
	}

	/**
	 * 生成分页页面
	 * 
	 * @param _pageContext
	 *            页面生成环境，提供一系列的路径以及处理功能
	 * @param _template
	 *            模板类型
	 * @return 第一个页面的地址：预览时为预览URL，否则为本地文件路径
	 */
	public static String generatePage(PublishPageContext _pageContext,
			Template _template, boolean _bDiffContent) throws WCMException
	{

		// 检测参数的合法性
		if (_template == null)
			throw new WCMException(I18NMessage.get(PageGenerator.class,
					"PageGenerator.label14", "没有指定模板！"));

		// Declared outside the try so the finally block can clear it on both success and failure.
		Map variables = null;
		try
		{
			TemplateParseMgr parseMgr = (TemplateParseMgr) DreamFactory
					.createObjectById("TemplateParseMgr");
			_pageContext.log2Monitor(I18NMessage.get(PageGenerator.class,
				"PageGenerator.label15", "解析模板:")
					+ _template.getInfo());
			// A null parse result is logged and returns null without an exception;
			// generateOutlines then skips this template.
			TagDocument tagDoc = parseMgr.parse(_template);
			if (tagDoc == null)
			{
				s_logger.fatal("Parse _template[" + _template + "]failed");
				return null;
			}

			IPublishElement publishElement = _pageContext.getPageElement();

			PublishTagContext tagContext = new PublishTagContext(_pageContext);
			_pageContext.log2Monitor(I18NMessage.get(PageGenerator.class,
				"PageGenerator.label16", "应用模板生成文件"));
			//记录模板是否是保留的
			boolean isReservedTemplate = false;
			// When the context has no template, the one being applied is placed on the context
			// only while the tags are parsed, then removed. A template already on the context
			// stays in place.
			if(_pageContext.getTemplate() == null && _template != null){
				_pageContext.setTemplate(_template);
				isReservedTemplate= true;
			}
			// 在标签上下文增加额外的属性，用在模板的生成时进行扩展名的增加
			HashMap<String, String> map = new HashMap<String, String>(1);
			// The extra attribute "HTML" carries the template's TEMPEXT property, which defaults
			// to "html", for tags that build file extensions.
			String tempExt = _template == null ? "html" : _template.getPropertyAsString("TEMPEXT", "html");
			map.put("html".toUpperCase(), tempExt);
			tagContext.setExtraAttributes(map);

			// 性能测试用的计时器
			DebugTimer parseItemsTimer = new DebugTimer();
			if (s_logger.isDebugEnabled())
			{
				parseItemsTimer.start();
			}
			// parseItems returns one string per output page, so results.length is the page count
			// used below for file names, navigation and PAGE_COUNT.
			String[] results = TagParseHelper.parseItems(tagDoc.getItems(),
					tagContext);
			if (s_logger.isDebugEnabled())
			{
				parseItemsTimer.stop();
				s_logger.debug(" Parse items for template ["
						+ _template.getInfo() + "] use ["
						+ parseItemsTimer.getTime() + "]ms.");
			}
			//生成完模板后，去除模板
			if(isReservedTemplate){
				_pageContext.setTemplate(null);
			}
			if (results == null)
			{
				s_logger.fatal("Parse _template[" + _template + "]failed");
				return null;
			}

			boolean bPreview = _pageContext.isPreview();
			// 取得路径生成工具
			PublishPathCompass compass = _pageContext.getPathCompass();

			// 获得基本模板参数
			String sRootPath = compass.getRootHttpPathFrom(publishElement);
			String sEncoding = publishElement.getEncoding();
			// The local directory differs between preview and publish, and it is created if
			// missing before any page is written into it.
			String sLocalPath = compass.getLocalPath(publishElement, bPreview);
			PublishSyncGlobalTuner.insureLocalPathExists(sLocalPath);
			String sFileName = null;
			String sFileExt = _template.getOutputFileExt();
			String sFullFileName = null;
			String sLocalFilePathName = null;
			// 查找分发程序
			FileDistributeShip distributeShip = null;
			String sUrlReturn = null;
			
			//取得模板业务实现类
			TemplateEmployMgr employMgr = (TemplateEmployMgr)DreamFactory.createObjectById("TemplateEmployMgr");
			
			//1，根据【NAME_BY_TEMPLATE_FILE】参数配置来获得概览页名称前缀是否为模板文件的名称
			boolean bNameByTemplateFile = ConfigServer.getServer().getSysConfigValue("NAME_BY_TEMPLATE_FILE", "false").equalsIgnoreCase("true");
			//2, 查看下状态，是否是“模板微调”过来的。【OnlyTemplateName】为真的时候不需要追加“模板-微调”之类的内容。
			boolean bOnlyTemplateName = "true".equalsIgnoreCase(_pageContext.getExtraAttribute("OnlyTemplateName"));
			
			// 如果使用wcm的img标签，则取得换页的图片路径和描述
			List wmlimgs = null;

			// 性能测试用的计时器
			DebugTimer genPageTimer = new DebugTimer();
			if (s_logger.isDebugEnabled())
			{
				genPageTimer.start();
			}
			
			for (int i = 0; i < results.length; i++)
			{
				if (publishElement.isFolder())
				{
					// A folder's base file name is computed once. It is the template's output file
					// name, with "_" plus the template id appended unless OnlyTemplateName is
					// "true", NAME_BY_TEMPLATE_FILE is "true", or the template is the folder's
					// default outline template. For example, output name "index" and template id
					// 12 become "index_12".
					if (sFileName == null)
					{
						sFileName = _template.getOutputFileName();
						if(!bOnlyTemplateName && 
						   !bNameByTemplateFile &&  
						   !_template.equals(employMgr.getDefaultOutlineTemplate((IPublishFolder)publishElement)))
						{
							//非缺省概览模板时使用模板id后缀
							sFileName += "_" + _template.getId();
						}
						
					}
					// Each page name is built from the same base name and extension plus the page
					// index i. The outline page counter on the context is bumped once per page.
					sFullFileName = PublishPathCompass.makePageFileName(sFileName, sFileExt, i);
					// 数据发布策略统计：概览页面生成次数
					_pageContext.incOutlinePageCount();
				}
				else
				{
					if (sFileName == null)
					{
						// When _bDiffContent is set, the detail name gets "_" plus the EXT
						// attribute. The value "templateid" is replaced by the template id, and a
						// missing or empty EXT becomes "ext". For example, base "doc" with
						// EXT=templateid and template id 7 gives "doc_7". The context file name is
						// set only once, from the base name and extension.
						sFileName = PublishPathCompass
								.makeDetailPageFileName((IPublishContent) publishElement);
						if(_bDiffContent)
						{
							String sExt = _pageContext.getExtraAttribute("EXT");
							if(sExt != null && !"".equalsIgnoreCase(sExt))
							{
								if("templateid".equalsIgnoreCase(sExt))
								{
									sExt = _template.getId() + "";
								}
							} else {
								sExt = "ext";
							}
							sFileName += "_" + sExt;
						}
						_pageContext.setFileName(sFileName+'.'+sFileExt);
					}
					sFullFileName = PublishPathCompass.makePageFileName(sFileName, 
							sFileExt, i);
					// 数据发布策略统计：细览页面生成次数
					_pageContext.incDetailPageCount();
				}
				sLocalFilePathName = sLocalPath + sFullFileName;

				// Values that are the same for every page are filled in once. PAGE_INDEX,
				// PAGE_FULL_NAME, the publisher, OUTLINE_NAV and image entries are rewritten on
				// each iteration. RECORD_COUNT is null when the attribute is absent.
				if (variables == null)
				{
					variables = new HashMap(5);
					variables.put("ROOT_PATH", sRootPath);
					variables.put("PAGE_COUNT", String.valueOf(results.length));
					variables.put("PAGE_NAME", sFileName);
					variables.put("PAGE_EXT", sFileExt);
					variables.put("RECORD_COUNT", _pageContext
							.getExtraAttribute("RECORD_COUNT")); // 传递记录总数
				}
				variables.put("PAGE_INDEX", String.valueOf(i));
				variables.put("PAGE_FULL_NAME", sFullFileName);
				// 发布者信息
				User user = null;
				String userName = null;
				// The publisher is the task creator when it can be reached, otherwise the login
				// user, otherwise User.getSystem(). The true name is used, falling back to the
				// login name when it is null or blank.
				if(_pageContext.getTaskContext()!=null && _pageContext.getTaskContext().getTask()!=null && _pageContext.getTaskContext().getTask().getCrUser()!=null){
					user = _pageContext.getTaskContext().getTask().getCrUser();
				}
				if(user == null){
					user =null == ContextHelper.getLoginUser()?User.getSystem() : ContextHelper.getLoginUser();
				}
				userName = user.getTrueName();
				if(userName == null || userName.trim().equals("")){ 
					userName = user.getName();
				}
				variables.put("PAGE_PUBLISHER",userName);
				// 分页导航
				String sShowOnlyOne = _pageContext
						.getExtraAttribute("NAV_SHOWWHENONEPAGE"); // 当设置为false时，只生成一页时不显示导航
				// A missing NAV_SHOWWHENONEPAGE counts as true. Any value other than "true",
				// combined with a single page, makes OUTLINE_NAV empty; for example "no" with one
				// page gives "".
				boolean bShowWhenOnePage = sShowOnlyOne == null ? true
						: "true".equalsIgnoreCase(sShowOnlyOne);
				if (!bShowWhenOnePage && results.length == 1)
				{
					variables.put("OUTLINE_NAV", "");
				} else
				{
					variables.put("OUTLINE_NAV", PageNavHelper.makeNav(
							_pageContext, sFileName, sFileExt, results.length, i));
				}

				// 如果是wcm的提示图片，则替换一下
				if (wmlimgs == null)
				{
					// The image list is built once per call. Page i uses entry i, and pages past
					// the end of the list use entry 0; with two entries and three pages, page 2
					// uses entry 0.
					wmlimgs = makeWmlImg(_pageContext);
				}
				if (!wmlimgs.isEmpty())
				{
					int ix = i >= wmlimgs.size() ? 0 : i;
					variables.putAll((Map) wmlimgs.get(ix));
				}

				String sContent = CMyString.parsePageVariables(results[i],
						variables);

				_pageContext.log2Monitor(I18NMessage.get(PageGenerator.class,
						"PageGenerator.label17", "输出本地文件:")
						+ sLocalFilePathName);
				// 先写到本地去
				generateFile(sLocalFilePathName, sContent, sEncoding);

				// 非预览时执行分发工作（此时的sLocalFilePathName就是本地准备好随时上传的文件）
				if (!bPreview)
				{
					// The distribution ship is fetched from the context only once, on the first
					// page that needs it.
					if (distributeShip == null)
						distributeShip = _pageContext.getFileDistributeShip();

					_pageContext.log2Monitor(I18NMessage.get(PageGenerator.class,
							"PageGenerator.label18", "分发文件:")
							+ sLocalFilePathName);

					// 性能测试用的计时器
					DebugTimer distributeFileTimer = new DebugTimer();
					if (s_logger.isDebugEnabled())
					{
						distributeFileTimer.start();
					}
					distributeShip.distributeFile(sLocalFilePathName,
							publishElement);
					if (s_logger.isDebugEnabled())
					{
						distributeFileTimer.stop();
						s_logger.debug("Distribute File ["
								+ sLocalFilePathName + "] use time["
								+ distributeFileTimer.getTime() + "]ms");
					}
				}

				// 如果是第一个文件名返回，赋值为返回值，这里，如果是预览的话，则会返回当前预览的URL
				if (i == 0)
				{
					if (bPreview)
					{
						sUrlReturn = compass.getPreviewHttpPath(publishElement)
								+ sFullFileName;
						sUrlReturn += "?randid=" + Math.random();
					} else
					{
						// 返回本地地址(用于复制文件)
						sUrlReturn = sLocalFilePathName;
					}
				}
			}
			if (s_logger.isDebugEnabled())
			{
				genPageTimer.stop();
				s_logger.debug("Generate file ["
						+ _pageContext.getPageElement().getInfo()
						+ "]and distribute use time[" + genPageTimer.getTime()
						+ "]ms");
			}
			return sUrlReturn;

		} catch (Exception ex)
		{
			// Every exception in the body, including WCMExceptions thrown inside it, is rewrapped
			// with code 237 and the element and template id and name.
			throw new WCMException(
					237,
					I18NMessage.get(PageGenerator.class,
							"PageGenerator.label19", "生成'")
							+ _pageContext.getPageElement().getInfo()
							+ "(Template["
							+ _template.getId()
							+ "]:"
							+ _template.getName()
							+ I18NMessage.get(PageGenerator.class,
									"PageGenerator.label20", ")'的文件失败"), ex);
		} finally
		{
			if (variables != null)
			{
				variables.clear();
			}
		}

	}

	/**
	 * 检查是否有wcm标签，有的话增加自定义变量，以适应发布模版中的wcm标签
	 */
	private static List makeWmlImg(PublishPageContext context)
	{
		// PGVAR_WCMIMG holds '|'-separated entries of the form "image,description". For example,
		// "a.gif,Next|b.gif,Prev" yields two maps with the keys PAGVAR_WMLIMG and
		// PAGVAR_WMIMGDESC. A missing attribute yields an empty list.
		String imgs = context.getExtraAttribute("PGVAR_WCMIMG");
		if (imgs == null)
		{
			return new ArrayList(0);
		}
		String[] temp = imgs.split("\\|");
		List list = new ArrayList(temp.length);
		String[] img = null;
		Map map = null;
		for (int i = 0, len = temp.length; i < len; i++)
		{
			img = temp[i].split(",");
			map = new HashMap(2);
			map.put("PAGVAR_WMLIMG", img[0]);
			map.put("PAGVAR_WMIMGDESC", img[1]);
			list.add(map);
		}
		return list;
	}

	/**
	 * 适配原有的发布模块,for文件类型的文档发布
	 * @param _context
	 * @return 如果为预览返回预览地址
	 * @throws WCMException
	 */
	private static final String publishDocFile(PublishPageContext _context)
			throws WCMException
	{
		boolean bPreview = _context.isPreview();

		// 取得源地址
		IPublishContent content = (IPublishContent) _context.getPageElement();
		// A file-type content without a file name is an error. The stored name is resolved to a
		// source directory through FilesMan.
		String sFileName = content.getFileName();
		if (sFileName == null)
			throw new WCMException(
					I18NMessage
							.get(PageGenerator.class,
									"PageGenerator.label21", "文件类型的文档(")
							+ content.getInfo()
							+ I18NMessage.get(PageGenerator.class,
									"PageGenerator.label22", ")没有设置外部文件."));
		String sSrcPath = FilesMan.getFilesMan()
				.mapFilePath(sFileName, 0);
		String sSrcFile = sSrcPath + sFileName;
		// 判断源文件是否存在
		if (!CMyFile.fileExists(sSrcFile))
		{
			_context
					.addWarning(
							I18NMessage.get(PageGenerator.class,
									"PageGenerator.label24", "外部文件"),
							content.getId(),
							I18NMessage.get(PageGenerator.class,
									"PageGenerator.label25", "没有找到文件类型 ")
									+ content.getInfo()
									+ I18NMessage.get(PageGenerator.class,
											"PageGenerator.label26", " 的外部文件[")
									+ sFileName + "]");
			return null;
		}

		// 取得目的地址
		String sDstPath = _context.getPathCompass().getLocalPath(content,
				bPreview);
		// The destination uses the real file name from PublishContentDocumentImpl, so the content
		// must be of that class or the cast fails.
		sFileName = ((PublishContentDocumentImpl) content).getRealFileName();
		String sDstFile = sDstPath + sFileName;

		PublishSyncGlobalTuner.insureLocalPathExists(sDstPath);
		// 如果目的文件存在，则假设已复制过
		try
		{
			// An existing destination file is taken as already copied and is not overwritten. A
			// copy failure becomes a WCMException naming both paths.
			if (!CMyFile.fileExists(sDstFile))
				CMyFile.copyFile(sSrcFile, sDstFile);
		} catch (CMyException e)
		{
			throw new WCMException(I18NMessage.get(PageGenerator.class,
					"PageGenerator.label27", "拷贝文件失败！")
					+ sSrcFile + "-->" + sDstFile);
		}

		if (bPreview)
		{
			return _context.getPathCompass().getPreviewHttpPath(content)
					+ sFileName;
		}

		// 发布，需要复制到外部服务器
		_context.setFileName(sFileName);
		_context.log2Monitor(I18NMessage.get(PageGenerator.class,
			"PageGenerator.label18", "分发文件:")
				+ sSrcFile);
		// Distribution sends the source file rather than the local copy, and the method returns
		// null when publishing.
		_context.getFileDistributeShip().distributeFile(sSrcFile, content,
				null, true);
		return null;
	}

	// --------------------------帮助方法-------------------------------

	/**
	 * 允许覆盖写文件，这里采取一个策略，获取文件内容后，不断确认是否已经生成了该文件。而此方法 用于线程同步，防止由于两个线程同时生成一个文件造成的重复生成现象。
	 */
	private static final void generateFile(String sFileName, String sContent,
			String sEncoding) throws CMyException
	{
		// testAndRegister refuses null names and names already being written. In that case the
		// method returns quietly, so the page is treated as written by the other thread.
		if (!testAndRegister(sFileName))
		{
			if (s_logger.isDebugEnabled())
				s_logger.debug("File '" + sFileName + "' generating.");
			return;
		}
		CMyException onError = null;
		try
		{
			// Up to five attempts, with a 200 ms sleep after each failure, so at most about one
			// second of waiting. onError is reset on success, so only a final failure is rethrown.
			for (int retry = 0; retry < RETRYTIMES_ON_WRITEFILE_ERROR; retry++)
			{
				try
				{
					CMyFile.writeFile(sFileName, sContent, sEncoding);
					onError = null;
					break;
				} catch (CMyException ex)
				{
					onError = ex;
					s_logger.error("Failed to write file, retry: " + retry, ex);
					try
					{
						Thread.sleep(200);
					} catch (Exception e1)
					{
						// just ignore
					}
				}
			}
		} finally
		{
			// Unregistering in finally lets the same file be generated again later, even after
			// every write attempt failed.
			unregister(sFileName);
		}
		if (onError != null)
			throw onError;
	}

	/**
	 * File names currently being written, with each name stored as both key and value. All access
	 * synchronizes on the map itself.
	 */
	private static final HashMap m_oGenerating = new HashMap();

	/**
	 * The check and the insertion happen inside one synchronized block, so exactly one caller
	 * claims a given name until it is unregistered.
	 */
	private static final boolean testAndRegister(String sFileName)
	{
		if (sFileName == null)
			return false;
		synchronized (m_oGenerating)
		{
			if (m_oGenerating.get(sFileName) != null)
				return false;
			m_oGenerating.put(sFileName, sFileName);
			return true;
		}
	}

	private static final synchronized void unregister(String sFileName)
	{
		if (sFileName == null)
			return;
		synchronized (m_oGenerating)
		{
			m_oGenerating.remove(sFileName);
		}
	}

	/**
	 * Only static methods are offered, so instances cannot be created.
	 */
	private PageGenerator()
	{
	}

	// --------------------------------------------------
	private static String getPageNavigator(int nIndex, int nSize,
			String _strPathRoot, String _strPathExt)
	{
		// One page or none produces no navigator. Otherwise the page list is wrapped in a hidden
		// DIV.
		if (nSize <= 1)
			return "";

		StringBuffer strPageNavigator = new StringBuffer(1024);

		strPageNavigator
				.append("<DIV style='display:none' id='idTRSNavigator' class='clsTRSNavigatorDIV'>");
		strPageNavigator.append(getListNavigator(nIndex, nSize, _strPathRoot,
				_strPathExt));
		strPageNavigator.append("</DIV>");
		return strPageNavigator.toString();
	}

	/**
	 * Page numbers shown are 1-based. The current page is plain text and the others are links. For
	 * example, index 1 of 3 with prefix "list" and extension "html" gives a link to list.html
	 * labelled 1, then ",2", then ",", a link to list_2.html labelled 3.
	 */
	private static String getListNavigator(int _nIndex, int _nSize,
			String _strPathName, String _strPathExt)
	{

		StringBuffer bufListNavigator = new StringBuffer(255);
		if (_nIndex != 0)
		{
			bufListNavigator
					.append("<A id='idTRSListLink' class='clsTRSListLink' href='");
			bufListNavigator.append(getSlaveFilePath(0, _strPathName,
					_strPathExt));
			bufListNavigator.append("'>1</A>");
		} else
		{
			bufListNavigator.append("1");
		}
		for (int nIndex = 1; nIndex < _nSize; nIndex++)
		{
			if (_nIndex != nIndex)
			{
				bufListNavigator
						.append(",<A id='idTRSListLink' class='idTRSListLink' href='");
				bufListNavigator.append(getSlaveFilePath(nIndex, _strPathName,
						_strPathExt));
				bufListNavigator.append("'>");
				bufListNavigator.append(nIndex + 1);
				bufListNavigator.append("</A>");
			} else
			{
				bufListNavigator.append(",");
				bufListNavigator.append(nIndex + 1);
			}
		}
		return bufListNavigator.toString();
	}

	/**
	 * Page 0 keeps the bare prefix and the others get "_" plus the index. For example, (0, "list",
	 * "html") gives "list.html" and (2, "list", "html") gives "list_2.html".
	 */
	private static String getSlaveFilePath(int nIndex, String _strPathPrefix,
			String _strPathExt)
	{
		StringBuffer bufNewPath = new StringBuffer(255);
		bufNewPath.append(_strPathPrefix);
		if (nIndex != 0)
		{
			bufNewPath.append("_");
			bufNewPath.append(nIndex);
		}
		bufNewPath.append(".");
		bufNewPath.append(_strPathExt);
		return bufNewPath.toString();
	}
	
	/**
	 * 只取得应用模板生成的文件内容，不生成文件，也不进行发布
	 */
	public static String[] generateContent(PublishPageContext _pageContext,
			Template _template) throws WCMException
	{
		// Runs the same parse as generatePage but returns the raw per-page strings. Page variables
		// are not substituted, nothing is written or distributed, and the template is not placed
		// on the context. A failed parse returns null, and any exception becomes a WCMException
		// with code 237.
		try
		{
			TemplateParseMgr parseMgr = (TemplateParseMgr) DreamFactory
					.createObjectById("TemplateParseMgr");
			_pageContext.log2Monitor(I18NMessage.get(PageGenerator.class,
					"PageGenerator.label28", "解析模版:")
					+ _template.getInfo());
			TagDocument tagDoc = parseMgr.parse(_template);
			if (tagDoc == null)
			{
				s_logger.fatal("Parse _template[" + _template + "]failed");
				return null;
			}
			PublishTagContext tagContext = new PublishTagContext(_pageContext);
			_pageContext.log2Monitor(I18NMessage.get(PageGenerator.class,
					"PageGenerator.label29", "应用模版取得文件内容"));
			String[] results = TagParseHelper.parseItems(tagDoc.getItems(),
					tagContext);
			if (results == null)
			{
				s_logger.fatal("Parse _template[" + _template + "]failed");
				return null;
			} else
			{
				return results;
			}
		}

		catch (Exception ex)
		{
			throw new WCMException(
					237,
					I18NMessage.get(PageGenerator.class,
							"PageGenerator.label30", "获得应用模板取得文件内容失败:'")
							+ _pageContext.getPageElement().getInfo()
							+ "(Template[" + _template.getId() + "]:"
							+ _template.getName() + ")'", ex);
		}
	}
}
