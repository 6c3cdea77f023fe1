/*
 * Renders the TRS_INFOVIEW tag as a complete custom form. parse first settles which InfoView to
 * render, trying in turn the publish context's extra attributes, the INFOVIEWID tag attribute, and
 * the first InfoView employed on the host object. It then fills a FormProperty from the tag's
 * attributes and an optional TRS_INFOVIEWSUBMIT child, and hands both to InfoViewMgr for preview
 * or publish rendering. The manager also lists the files the form refers to in a list, which
 * distributeInfoViewFiles then copies to the local publish path and, when publishing, ships out.
 * Tag metadata lives in one static TagBeanInfo that every instance shares.
 */
package com.calbedor.components.infoview.publish.tagparser;

import com.calbedor.DreamFactory;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.domain.publisher.PublishSyncGlobalTuner;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.components.infoview.InfoViewEmployMgr;
import com.calbedor.components.infoview.InfoViewMgr;
import com.calbedor.components.infoview.persistent.InfoView;
import com.calbedor.components.infoview.persistent.InfoViewView;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 
 * @Desc: 自定义表单的标签解析实现类。
 * 		  InfoView 标签的解析工作主要由InfoView组件来实现，它完成从取得当前栏目的自定义表单
 * 		  到生成表单内容的整个过程。而标签解析本身只是提供一个入口。
 */
public class TagParserInfoView implements ITagParser {
	/**
	 * 记录调试信息
	 */
	private static Logger s_logger = Logger.getLogger(TagParserInfoView.class);

	/**
	 *标签元信息
	 */
	private static TagBeanInfo s_TagBeanInfo = null;
	/**
	 * @Interface: com.calbedor.components.common.publish.domain.tagparser.ITagParser
	 * @see com.calbedor.components.common.publish.domain.tagparser.ITagParser#getBeanInfo()
	 */
	public TagBeanInfo getBeanInfo() {
		// The metadata is built on the first call and kept in the static field, so every later
		// call on any instance returns the same object.
		if (s_TagBeanInfo == null) {
			TagBeanAttrInfo tbai = null;
			TagBeanInfo tbi = new TagBeanInfo();

			tbi.setName("TRS_INFOVIEW");
			tbi.setDesc("TRS_INFOVIEW");
			/*
			 * 该主签不需要解析字内容
			 * */
			tbi.setType(TagBeanInfo.BodyType.IGNORE);
			//**********************自定义表单属性**********************

			/* 自定义表单ID */
			tbai = new TagBeanAttrInfo();
			// Every attribute declared here is optional, so a bare TRS_INFOVIEW tag is valid and
			// all of its values come from defaults or from the host.
			tbai.setName("INFOVIEWID");
			tbai.setDesc("INFOVIEWID");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			tbai.setRequired(false);
			tbi.addAttrInfo(tbai);

			/* 自定义表单提交HttpPath */
			tbai = new TagBeanAttrInfo();
			tbai.setName("POSTACTION");
			tbai.setDesc("POSTACTION");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setRequired(false);
			tbi.addAttrInfo(tbai);

			/* 自定义表单-上传附件路径约定 */
			tbai = new TagBeanAttrInfo();
			tbai.setName("FILEACTION");
			tbai.setDesc("FILEACTION");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setRequired(false);
			tbi.addAttrInfo(tbai);

			/* 自定义表单-验证码开关-验证码组件解析开关  */
			tbai = new TagBeanAttrInfo();
			tbai.setName("VERIFYCODE");
			tbai.setDesc("VERIFYCODE");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setRequired(false);
			tbi.addAttrInfo(tbai);

			/* 自定义表单-验证码组件路径约定*/
			tbai = new TagBeanAttrInfo();
			tbai.setName("VERIFYCODEURL");
			tbai.setDesc("VERIFYCODEURL");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setRequired(false);
			tbi.addAttrInfo(tbai);

			/* 自定义表单-下载组件地址 */
			tbai = new TagBeanAttrInfo();
			tbai.setName("READFILEURL");
			tbai.setDesc("READFILEURL");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setRequired(false);
			tbi.addAttrInfo(tbai);
			
			/* 自定义表单 - “重置按钮” 是否显示*/
			tbai = new TagBeanAttrInfo();
			tbai.setName("RESETBUTTON");
			tbai.setDesc("RESETBUTTON");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setRequired(false);
			tbi.addAttrInfo(tbai);
			
			/* 自定义表单 - 提交的表单内容是否只缓存*/
			tbai = new TagBeanAttrInfo();
			tbai.setName("ONLYCHACHED");
			tbai.setDesc("ONLYCHACHED");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setRequired(false);
			tbi.addAttrInfo(tbai);
			
			/* 自定义表单的顶级域名路径 */
			tbai = new TagBeanAttrInfo();
			tbai.setName("TOPDOMAIN");
			tbai.setDesc("TOPDOMAIN");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setRequired(false);
			tbi.addAttrInfo(tbai);
			
			/* 自定义表单的附加内容 */
			tbai = new TagBeanAttrInfo();
			tbai.setName("FORMEXTRA");
			tbai.setDesc("FORMEXTRA");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setRequired(false);
			tbi.addAttrInfo(tbai);
			
			/* 设置REFORMHTML=true时，发布结果只保留head和body中的html内容 */
			tbai = new TagBeanAttrInfo();
			tbai.setName("REFORMHTML");
			tbai.setDesc("REFORMHTML");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setRequired(false);
			tbi.addAttrInfo(tbai);
			
			// **********************专用于投票的自定义表单扩充的属性**********************
			
			/* 投票使用的选择字段 */
			tbai = new TagBeanAttrInfo();
			tbai.setName("SELECTFIELDS");
			tbai.setDesc("SELECTFIELDS");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setRequired(false);
			tbi.addAttrInfo(tbai);
			
			//**********************End**********************  
			s_TagBeanInfo = tbi;
		}

		return s_TagBeanInfo;
	}

	/**
	 * @see com.calbedor.components.common.publish.domain.tagparser.ITagParser#setTagItem(com.calbedor.components.common.publish.domain.tagparser.TagItem)
	 */
	public void setTagItem(TagItem _item) {
	}

	/**
	 * @Interface: com.calbedor.components.common.publish.domain.tagparser.ITagParser
	 * @see com.calbedor.components.common.publish.domain.tagparser.ITagParser#analyzeQuotes(com.calbedor.components.common.publish.persistent.element.IPublishFolder)
	 */
	public TemplateQuote[] analyzeQuotes(IPublishFolder _root) throws WCMException {
		// 该标签不附加任何特殊的引用关系
		return null;
	}

	/* 
	 * @Interface: com.calbedor.components.common.publish.domain.tagparser.ITagParser
	 * @see com.calbedor.components.common.publish.domain.tagparser.ITagParser#parse(com.calbedor.components.common.publish.domain.publisher.PublishTagContext)
	 */
	public String[] parse(PublishTagContext _context) throws WCMException {
		/**
		 * * 1.解析前处理
		 * * 2.组件调用
		 * * 3.解析后处理
		 */
		//1. 解析前处理
			/*首先找到当前InfoView
			 *  优先使用发布上下文扩充属性中传递的InfoView
			 */
			Map upperHostExtra = _context.getExtraAttributes();
			// If the extra attributes are absent, all three values stay at these defaults: no
			// InfoView, no InfoViewView and host id 0.
			InfoView oCurrInfoView = null;
			InfoViewView oCurrInfoViewView = null;
			int nHostId = 0;
			if (upperHostExtra != null) {
				//返回当前InfoView
				Object o = upperHostExtra.get("InfoViews.InfoView");
				// A value stored under these keys with a different type makes the cast throw
				// ClassCastException.
				oCurrInfoView = (InfoView) o;
				//获得InfoViewView对象
				o = upperHostExtra.get("InfoViews.InfoViewView");
				oCurrInfoViewView = (InfoViewView) o;
				//获得栏目ID
				Integer oHostId = (Integer) upperHostExtra.get("InfoViews.HostId");				
				// A missing host id leaves nHostId at 0, and this path never replaces it with the
				// host object's id.
				if (oHostId != null) {
					nHostId = oHostId;
				}
			}
			
			// 如果扩充属性中没有InfoView，那么就从发布上下文中获取
			// 这么做的目的主要是为了保证标签被页面单独引用时得到支持！
			if (oCurrInfoView == null) {
				// This fallback runs only when the extras gave no InfoView; oCurrInfoViewView
				// keeps whatever the extras held, possibly null, and nHostId is later replaced by
				// the host object's id.
				InfoViewEmployMgr m_oIVEmployMgr = null;
				m_oIVEmployMgr = (InfoViewEmployMgr)DreamFactory.createObjectById("InfoViewEmployMgr");
				
				CMSObj obj = _context.getUpperHost().getSubstance();
				//首先获取标签上指定的自定义表单的id号
				int iInfiViewID = _context.getAttribute("INFOVIEWID", 0);
				//如果ID大于0则直接使用该ID所标识的自定义表单
				if (iInfiViewID > 0) {
					// INFOVIEWID defaults to 0, so only a positive value selects a form
					// explicitly; for example INFOVIEWID="12" looks up form 12, and an unknown id
					// raises the exception below instead of falling back.
					oCurrInfoView = InfoView.findById(iInfiViewID);
					
					// 如果指定的自定义表单不存在，那么抛出异常提示
					if (oCurrInfoView == null) {
						throw new WCMException(
								I18NMessage.get(TagParserInfoView.class,
										"TagParserInfoView.label1", "指定的InfoView[Id=")
										+ iInfiViewID
										+ I18NMessage.get(TagParserInfoView.class,
														"TagParserInfoView.label2", "]无效!"));
					}
				}
				/*否则使用当前宿主对象上配置的第一个自定义表单*/
				else {
					// Without an explicit id, the first employed InfoView wins; a null or empty
					// list leaves the form null and ends in the exception.
					List list = m_oIVEmployMgr.getEmployedInfoViews(obj);
					
					if (list != null && list.size() > 0) {
						oCurrInfoView = (InfoView)list.get(0);
					}
					
					// 如果当前栏目没有配置正确的自定义表单，那么抛出异常提示
					if (oCurrInfoView == null) {
						throw new WCMException(I18NMessage.get(
												TagParserInfoView.class,
												"TagParserInfoView.label3",
												"当前栏目没有配置正确的自定义表单!"));
					}
				}
				
				//获取对象的ID
				nHostId = obj.getId();
			}
		
		//2. 组件调用
		InfoViewMgr ivManager = (InfoViewMgr) DreamFactory.createObjectById("InfoViewMgr"); // 组件
		// The tag always yields exactly one string, the rendered form HTML.
		String[] saResult = new String[1];
		// The manager call fills this list with source file paths, and distributeInfoViewFiles
		// uses it once rendering is done.
		List fileList = new ArrayList();			
		/*创建一个属性对象类*/
		FormProperty oProperty = new FormProperty();//提交页面的自定义属性
		
		// The form's own page URL, its channel (host id) and its site id come from the publish
		// context, not from tag attributes.
		oProperty.setSelfURL(_context.getPageHttpPath());
		oProperty.setGateWayInitPage(_context.getAttribute("INITPAGE"));
		oProperty.setChannelID(nHostId);
		oProperty.setSiteID(_context.getRoot().getId());
		
		String sInfoviewTitle = _context.getAttribute("INFOVIEWTITLE");
		// An empty or missing INFOVIEWTITLE falls back to the InfoView's name.
		if (CMyString.isEmpty(sInfoviewTitle)) {
			sInfoviewTitle = oCurrInfoView.getName();
		}
		oProperty.setInfoviewTitle(sInfoviewTitle);
		oProperty.setFileAction(_context.getAttribute("FILEACTION"));
		oProperty.setFormEncoding(_context.getPageElement().getEncoding());
		
		/* 设置是否需要启用验证码组件 */
		oProperty.setVerifyCodeEnable(_context.getAttribute("VERIFYCODE", false));	
		// VERIFYCODE switches the verify code on and VERIFYCODEURL supplies its component path;
		// both fall back to off or unset when absent.
		oProperty.setVerifyCodeURL(_context.getAttribute("VERIFYCODEURL"));
		/* 设置验证验证码的处理公用方法 */
		oProperty.setValidVerifycodeUrl(_context.getAttribute("VALIDVERIFYCODEURL"));
		/* 下载组件 链接*/
		oProperty.setReadFileURL(_context.getAttribute("READFILEURL"));	
		// The reset button is shown only when RESETBUTTON is given as true.
		oProperty.setResetButton(_context.getAttribute("RESETBUTTON", false));			
		
		// Both spellings are read, and either one being true turns caching on; for example
		// ONLYCHACHED="false" with ONLYCACHED="true" still sets onlyCached to true.
		oProperty.setOnlyCached(_context.getAttribute("ONLYCHACHED", false) || _context.getAttribute("ONLYCACHED", false));		

		/* 设置投票相关的属性 */
		oProperty.setSelectFields(_context.getAttribute("SELECTFIELDS"));
		oProperty.setFormExtra(_context.getAttribute("FormExtra"));

		/* 将用户自定义的提交按钮代码设置到表单属性中 */
		List children = _context.getTagItem().getChildren();
		// Only TagItem children are examined, and the first one named TRS_INFOVIEWSUBMIT supplies
		// the submit button HTML; the break leaves any later ones unused.
		if ( (children != null) && (children.size() > 0) ) {
			Object child;
			TagItem subItem;
			String tagName;
			for (int i = 0, size = children.size(); i < size; i++) {
				child = children.get(i);
				subItem = null;

				if (child == null) {
					continue;
				} else if (child instanceof TagItem) {
					subItem = (TagItem) child;
				} else {
					continue;
				}
				tagName = subItem.getName();
				// Upper-casing makes the child name match case-insensitively, so
				// trs_infoviewsubmit also counts.
				tagName = tagName.toUpperCase();
				if (tagName.equals("TRS_INFOVIEWSUBMIT")) {
					oProperty.setSubmitButtonHTML(subItem.getText());
					break;
				}
			}
		}
		
		/*根据标签解析的上下文进行判断如果是预览，
		 * 则调用组件方法进行预览解析反之则进行发布环节的解析*/
		if (_context.isPreview()) {
			// POSTACTION is never applied in preview, so the preview form gets no form action from
			// the tag.
			saResult[0] = ivManager.forPreviewMultiView(oCurrInfoView, oCurrInfoViewView, oProperty, fileList);
			//把javascript函数代码加进去
			saResult[0] = ivManager.appendJsAndCsses(saResult[0]);		
		} else {
			// Publishing is the only path that sets the form action, and it does so before
			// rendering.
			oProperty.setFormAction(_context.getAttribute("POSTACTION"));
			saResult[0] = ivManager.forPublishMultiView(oCurrInfoView, oCurrInfoViewView, oProperty, fileList);
			//把javascript函数代码加进去
			saResult[0] = ivManager.appendJsAndCsses(saResult[0]);
			// 需要时只保留head和body中的html内容
			if (_context.getAttribute("REFORMHTML", false)) {
				// REFORMHTML is honoured only when publishing; preview output is never trimmed.
				saResult[0] = reformHtml(saResult[0]);
			}
		}
		
		//3. 解析后处理
		//将fileList中的文件拷贝到本地发布目录下，然后调用file ship分发到服务器
		distributeInfoViewFiles(fileList, _context);
		// The file copying above catches its own errors, so the rendered HTML is returned even
		// when copying fails.
		return saResult;
	}

	/**
	 * 返回head和body部分的html代码
	 */
	private String reformHtml(String html) {
		// 以下重新将html拆分为head部分和body部分
		int nHeadStart = html.indexOf("<head>");
		// The search for the closing head tag starts at the opening tag; when the opening tag is
		// missing, indexOf treats -1 as 0 and the check below catches it.
		int nHeadEnd = html.indexOf("</head>", nHeadStart);
		
		// The match is exact and lower-case, so a tag such as <body class="x"> is not found and
		// the whole html comes back unchanged.
		int nBodyStart = html.indexOf("<body>");
		int nBodyEnd = html.indexOf("</body>", nBodyStart);
		
		// If any of the four markers is missing, the input is returned as it stands.
		if ( (nHeadStart == -1)
				|| (nHeadEnd == -1)
				|| (nBodyStart == -1)
				|| (nBodyEnd == -1) ) {
			return html;
		}
		
		StringBuffer rst = new StringBuffer();
		{
			// For example, "<html><head>A</head><body>B</body></html>" becomes "AB": the inner
			// head text followed directly by the inner body text, with the tags removed.
			rst.append(html.substring(nHeadStart + "<head>".length(), nHeadEnd)); // 返回head内容
			rst.append(html.substring(nBodyStart + "<body>".length(), nBodyEnd)); // 返回body内容
		}

		return rst.toString();
	}

	/**
	 * @see com.calbedor.components.common.publish.domain.tagparser.ITagParser#clear()
	 */
	public void clear() {
	}

	/**
	 * 将自定义表单中文件拷贝到发布目录并且下发文件
	 * @param _fileList
	 * @param _context
	 */
	private void distributeInfoViewFiles(List _fileList, PublishTagContext _context) {
		// A null or empty list means nothing to copy.
		if ((_fileList == null) || (_fileList.size() <= 0) ) {
			return;
		}
		
		// Any exception is logged and swallowed, so one failing file stops the remaining ones but
		// never fails the tag parse.
		try {
			//是否是预览环境
			boolean bPreview = _context.isPreview();
			//发布路径获取工具类
			PublishPathCompass compass = _context.getPathCompass();
			//获得发布对象
			IPublishElement publishElement = _context.getPageElement();
			
			String sFullName;//完整文件名（包括路径）
			String sFileName;//单纯的文件名
			String sLocalPath;//本地存储的路径
			/*将fileList里的文件依次复制到本地存储路径，非预览时再下发到服务器中*/
			for(int i=_fileList.size() - 1; i >= 0; i--) {
				// Entries are walked from last to first; each must be a String path, and null
				// entries and paths to missing files are skipped.
				sFullName = (String) _fileList.get(i);
				if (sFullName != null) {
					//判断文件是否存在
					if (CMyFile.fileExists(sFullName)) {
						//依次获取文件名
						sFileName = CMyFile.extractFileName(sFullName);
						//得到目标文件存储路径
						sLocalPath = compass.getLocalPath(publishElement, bPreview);
						// The target directory depends only on the page element and the preview
						// flag, so it is the same for every file; each file lands under its bare
						// name, and files that share a name overwrite each other.
						PublishSyncGlobalTuner.insureLocalPathExists(sLocalPath);		//创建文件目录
						//拷贝文件
						CMyFile.copyFile(sFullName, sLocalPath + sFileName);
						//下发文件
						if (!bPreview) {
							// The source file is shipped only when publishing, after its local
							// copy is made.
							_context.getFileDistributeShip().distributeFile(sFullName, publishElement, null, true);
						}
					}
				}
			}
		} catch (Exception ex) {
			// The failure is only logged, together with the exception.
			s_logger.error(I18NMessage.get(TagParserInfoView.class,
					"TagParserInfoView.label4", "发布自定义表单中的图片失败！"), ex);
		}
	}
}
