/*
 * Turns a Document host into the output strings for each FIELD of a TRS_DOCUMENT publishing tag:
 * title, body, dates, author, source, channel, site, keywords, abstract, URLs and file size.
 * registerHostSpecialProperties binds field names to integer ids, and parseHostSpecialProperty
 * checks the host type and switches on the id to a private parse method. Those methods read
 * context attributes to decide on stripping, truncation, formatting, colouring and linking. They
 * return an array that holds several entries only for paged body text. The body parsers set
 * AUTOFORMAT on the shared m_tagItem and clear it afterwards, and some fields also read files,
 * query the database or copy files for publishing.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.domain.publisher.PublishSyncGlobalTuner;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.domain.tagparser.TagParserContentBase;
import com.calbedor.components.common.publish.parser.HTMLContentParseHelper;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.resource.Security;
import com.calbedor.components.wcm.resource.Source;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.file.FileHelper;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.html.HtmlUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Calls such as registerHostSpecialProperty, parseHostNormalProperty, parseProperty, addAutoLink
 * and getAutoLinkUrl, and the fields m_host and m_tagItem, are not declared here and so come from
 * TagParserContentBase or its ancestors.
 */
public class WCMTagParserDocument extends TagParserContentBase {
	/**
	 * Used for the debug trace of the file path in the DOCFILESIZE branch and for errors swallowed
	 * by distributionDocFile.
	 */
	private static Logger s_logger = Logger.getLogger(WCMTagParserDocument.class);

	/* 对应WCM_DOCUMENT中的属性 */
	private static final int TITLE = 1;
    private static final int HTMLCONTENT = 2;
	private static final int PUBTIME = 3;
	private static final int SOURCE = 4;
	private static final int SECURITY = 5;
	/* 对应于发布的内容*/
	private static final int DOCPUBHTMLCON = 6;   
    /* 对应于系统内容*/
    private static final int CONTENT = 7;       

	/**
	 * These ids only need to be unique among themselves. registerHostSpecialProperties binds field
	 * names to them and the switch in parseHostSpecialProperty dispatches on them. A new field
	 * therefore needs an id, a registration and a case, or it reaches the default branch and
	 * fails.
	 */
	private static final int HOMENAME = 8;
	private static final int TRUEUSER = 9;
	private static final int DOCPEOPLE = 10;
	private static final int CRUSER = 11;
	
	private static final int HOME_SITE = 12;
	private static final int HOME_SITENAME = 13;

	private static final int DOCABSTRACT = 14;
	private static final int ENTITYURL = 15;
	private static final int DOC_FIRST_PUBTIME = 16;
	private static final int RECFILE_URL = 17;
	
	private static final int DOCFILESIZE = 18;
	
	private static final int DOCKEYWORDS = 19;
	
	/**
	 * Built on the first getBeanInfo call and then returned to every instance, so the attribute
	 * list is assembled once per class load.
	 */
	private static TagBeanInfo s_TagBeanInfo = null;

	@Override
	public TagBeanInfo getBeanInfo() {
		if (s_TagBeanInfo == null) {
			TagBeanAttrInfo attrInfo = null;
			TagBeanInfo beanInfo = new TagBeanInfo();
			beanInfo.setName("TRS_DOCUMENT");
			beanInfo.setDesc("TRS_DOCUMENT");
			beanInfo.setType(TagBeanInfo.BodyType.IGNORE);

			// 标签属性: FIELD
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("FIELD");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			// Matches getDefaultField, so a tag without FIELD renders the title.
			attrInfo.setDefaultValue("DOCTITLE");
			beanInfo.addAttrInfo(attrInfo);

			// 标签属性: NUM
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("NUM");
			attrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
			// A NUM above zero makes parseTitle reduce the title to inner text and
			// parseDocAbstract strip tags, and it is the maximum length passed to truncateStr for
			// the abstract.
			attrInfo.setDefaultValue("0");
			beanInfo.addAttrInfo(attrInfo);

			// 标签属性: DATEFORMAT
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("DATEFORMAT");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setDefaultValue("yyyy-MM-dd HH:mm:ss");
			beanInfo.addAttrInfo(attrInfo);

			// 标签属性: AUTOFORMAT
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("AUTOFORMAT");
			// parseContent and parseHtmlContent treat an unset AUTOFORMAT as true for their own
			// call by writing it onto m_tagItem.
			attrInfo.setEnumValue(new String[] { "true", "false" });
			attrInfo.setDefaultValue("false");
			beanInfo.addAttrInfo(attrInfo);

			// 标签属性: AUTOFORMATTYPE
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("AUTOFORMATTYPE");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setEnumValue(new String[] { "HTML", "HTMLValue",
					"JAVASCRIPT", "JS", "XML", "INNERTEXT", "JSON" });
			attrInfo.setDefaultValue("HTML");
			beanInfo.addAttrInfo(attrInfo);

			// 标签属性: AUTOCOLOR
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("AUTOCOLOR");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setEnumValue(new String[] { "true", "false" });
			attrInfo.setDefaultValue("true");
			beanInfo.addAttrInfo(attrInfo);

			// 标签属性: AUTOLINK
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("AUTOLINK");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setEnumValue(new String[] { "true", "false" });
			attrInfo.setDefaultValue("false");
			beanInfo.addAttrInfo(attrInfo);

			// 标签属性: TARGET
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("TARGET");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setDefaultValue("_self");
			beanInfo.addAttrInfo(attrInfo);

			// 标签属性: EXTRA
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("EXTRA");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			beanInfo.addAttrInfo(attrInfo);

			// 标签属性: LINKALT
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("LINKALT");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setEnumValue(new String[] { "true", "false" });
			attrInfo.setDefaultValue("false");
			beanInfo.addAttrInfo(attrInfo);

			// 标签属性: LINKALTTEXT
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("LINKALTTEXT");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			beanInfo.addAttrInfo(attrInfo);

			// 标签属性: LINKTEXT
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("LINKTEXT");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			beanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			// Appended by parseDocAbstract when it cuts the abstract; that method also substitutes
			// "..." itself when the attribute reads back as null.
			attrInfo.setName("TRUNCATEDFLAG");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setDefaultValue("...");
			beanInfo.addAttrInfo(attrInfo);

			// 标签属性: VALUE
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("VALUE");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			beanInfo.addAttrInfo(attrInfo);

			// 标签属性: CLASSNAME
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("CLASSNAME");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			beanInfo.addAttrInfo(attrInfo);

			// 标签属性: NICKCRUSER
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("NICKCRUSER");
			// parseCrUser reads this as a boolean with fallback true, so creators are shown by
			// nickname unless the tag sets it to false.
			attrInfo.setDesc(I18NMessage.get(WCMTagParserDocument.class,
					"WCMTagParserDocument.label1", "创建者的昵称"));
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			beanInfo.addAttrInfo(attrInfo);

			// 标签属性: CRUSERID
			attrInfo = new TagBeanAttrInfo();
			// When true this wins over NICKCRUSER, and the numeric user id is printed.
			attrInfo.setName("CRUSERID");
			attrInfo.setDesc("创建者的ID");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			beanInfo.addAttrInfo(attrInfo);

			// 标签属性: CODEFILTERED
			attrInfo = new TagBeanAttrInfo();
			// Applies CMyString.stripHTMLTags to the title, the people title and the plain-text
			// content before any truncation.
			attrInfo.setName("CODEFILTERED");
			attrInfo.setDesc(I18NMessage.get(WCMTagParserDocument.class,
					"WCMTagParserDocument.label2", "过滤标题中的html代码"));
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setDefaultValue("false");
			beanInfo.addAttrInfo(attrInfo);

			// 标签属性: WML
			attrInfo = new TagBeanAttrInfo();
			// When true, parseContent splits the body into WML pages through makeWmlContent0.
			attrInfo.setName("WML");
			attrInfo.setDesc("WML");
			attrInfo.setDefaultValue("false");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			beanInfo.addAttrInfo(attrInfo);

			// 标签属性: PAGENUM
			attrInfo = new TagBeanAttrInfo();
			// Character budget per WML page; makeWmlContent0 falls back to 900 when it is absent
			// and skips WML paging when it is zero or negative.
			attrInfo.setName("PAGENUM");
			attrInfo.setDesc("PAGENUM");
			attrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
			beanInfo.addAttrInfo(attrInfo);

			// 标签属性: EXT
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("EXT");
			attrInfo.setDesc("EXT");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			beanInfo.addAttrInfo(attrInfo);

			// 标签属性:FilterEditorCss
			attrInfo = new TagBeanAttrInfo();
			// When true, the HTML-content fields remove the editor's custom style block from every
			// returned page.
			attrInfo.setName("FILTEREDITORCSS");
			attrInfo.setDesc("FILTEREDITORCSS");
			attrInfo.setDefaultValue("false");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			beanInfo.addAttrInfo(attrInfo);
			
			attrInfo = new TagBeanAttrInfo();
			// Read by makeSWFViewHTML: when true it returns only the URL of the original file
			// instead of the viewer markup.
			attrInfo.setName("pdfurlonly");
			attrInfo.setDesc("文库模式下只取源文件");
			attrInfo.setDefaultValue("false");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			beanInfo.addAttrInfo(attrInfo);

			// 标签属性: ENTERNUM
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("ENTERNUM");
			attrInfo.setDesc("ENTERNUM");
			attrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
			beanInfo.addAttrInfo(attrInfo);
			
			//标签属性 cleanattrs4tags
			attrInfo = new TagBeanAttrInfo();
			// This and the next two attributes are applied only in the type-20 branch of
			// parseHtmlContent, in the order cleanattrs4tags, excludetags, includetags.
			attrInfo.setName("cleanattrs4tags");
			attrInfo.setDesc("需要清理html属性的html标记序列");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			beanInfo.addAttrInfo(attrInfo);
			
			//标签属性 excludetags
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("excludetags");
			attrInfo.setDesc("需要过滤掉的html标记序列");
			attrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
			beanInfo.addAttrInfo(attrInfo);
			
			//标签属性 includetags
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("includetags");
			attrInfo.setDesc("需要仅仅保留的html标记序列");
			attrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
			beanInfo.addAttrInfo(attrInfo);
			
			//标签属性 分隔符
			attrInfo = new TagBeanAttrInfo();
			// Replaces each ";" between keywords in parseDocKeywords.
			attrInfo.setName("Separator");
			attrInfo.setDesc("关键词分隔符可以替换为此符号");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			beanInfo.addAttrInfo(attrInfo);

			s_TagBeanInfo = beanInfo;
		}
		return s_TagBeanInfo;
	}

	/**
	 * Several names share one id, so DOCHTMLCON and DOCHTMLCONTENT, DOCSOURCE and DOCFROM, and
	 * CRUSER and NICKCRUSER produce identical output. With NICKCRUSER as a field, the nickname
	 * choice still depends on the NICKCRUSER attribute read in parseCrUser.
	 */
	@Override
	protected void registerHostSpecialProperties() {
        registerHostSpecialProperty("DOCCONTENT", CONTENT);       
		registerHostSpecialProperty("DOCTITLE",TITLE);
		registerHostSpecialProperty("DOCHTMLCON", HTMLCONTENT);
		registerHostSpecialProperty("DOCHTMLCONTENT", HTMLCONTENT);
        
		registerHostSpecialProperty("DOCPUBHTMLCON", DOCPUBHTMLCON);
		registerHostSpecialProperty("DOCPUBTIME", PUBTIME);
		registerHostSpecialProperty("DOCSOURCE", SOURCE);
		registerHostSpecialProperty("DOCFROM", SOURCE);
		registerHostSpecialProperty("DOCSECURITY", SECURITY);
		// extended fields
		registerHostSpecialProperty("HOMENAME", HOMENAME);
		registerHostSpecialProperty("TRUEUSER", TRUEUSER);
		registerHostSpecialProperty("DOCPEOPLE", DOCPEOPLE);
		registerHostSpecialProperty("CRUSER", CRUSER);
		registerHostSpecialProperty("NICKCRUSER", CRUSER);

		registerHostSpecialProperty("HOMESITE", HOME_SITE);
		registerHostSpecialProperty("HOMESITENAME", HOME_SITENAME);

		registerHostSpecialProperty("DOCABSTRACT", DOCABSTRACT);
		
		registerHostSpecialProperty("ENTITYURL", ENTITYURL);
		registerHostSpecialProperty("DOCFIRSTPUBTIME", DOC_FIRST_PUBTIME);
		
		registerHostSpecialProperty("_RECFILEURL", RECFILE_URL);
		registerHostSpecialProperty("DOCFILESIZE", DOCFILESIZE);
		registerHostSpecialProperty("DOCKEYWORDS", DOCKEYWORDS);
	}

	/**
	 * Every exception thrown inside, including WCMExceptions from the parse methods and the
	 * unknown-id case, is rewrapped as a WCMException that names the host and the FIELD attribute.
	 * A null result passes through unchanged so that the caller sees no value.
	 */
	@Override
	protected String[] parseHostSpecialProperty(int propertyId,
			PublishTagContext context) throws WCMException {
		String[] pvalues = null; // 属性值
		try {
			// A tag used outside a document list has a host of another type. This case only adds a
			// warning to the context and yields null instead of failing the whole page.
			if (!(m_host instanceof Document)) {
				// 使用的场景不对
				StringBuffer buf = new StringBuffer(256);
				buf.append(m_tagItem.getDescWithPos());
				buf
						.append(I18NMessage
								.get(
										WCMTagParserDocument.class,
										"WCMTagParserDocument.label3",
										"置标使用的场景不对,"));
				buf
						.append(I18NMessage
								.get(
										WCMTagParserDocument.class,
										"WCMTagParserDocument.label4",
										"可能直接用在了概览页面中或者其它非TRS_DOCUMENTS概览置标中！[tag-host="));
				buf.append(m_host).append(']');
				context.addWarning(buf.toString());
				return null;
			}
			Document document = (Document) m_host;
			switch (propertyId) {
			case TITLE:
				pvalues = parseTitle(document, context);
				break;
			case HTMLCONTENT:
				pvalues = parseHtmlContent(document, context);
				// The regex drops each style element whose id is _Custom_V6_Style_, quoted or not.
				// The back-reference requires the same quote on both sides, and [\d\D] lets the
				// body span newlines. For example, <style type="text/css"
				// id="_Custom_V6_Style_">p{}</style> is removed. The .+? needs at least one
				// character, such as the space, between "<style" and "id=".
				if (pvalues != null && context.getAttribute(
						"FILTEREDITORCSS", false)) {
					// 过滤掉编辑器噩梦, style
					for ( int i = 0; i < pvalues.length; i++) {
						pvalues[i] = pvalues[i].replaceAll(
								"<style.+?id=(['\"]?)_Custom_V6_Style_\\1[^>]*>[\\d\\D]*?</style>",
								"");
					}
				}
				break;
			case PUBTIME:
				pvalues = parsePublishedTime(document, context);
				break;
			case SOURCE:
				pvalues = parseSource(document, context);
				break;
			case SECURITY:
				// A document without a Security leaves pvalues null, so the field renders nothing.
				Security security = document.getSecurity();
				if (security != null)
					pvalues = new String[] { security.getName() };
				break;
			case DOCPUBHTMLCON:
				// 类型20为HTML文档
				if (document.getType() == 20) {
					pvalues = parseHtmlContent(document, context);
				} else {
					pvalues = parseHostNormalProperty("DOCPUBHTMLCON", context);
				}

				if (pvalues != null && context.getAttribute(
							"FILTEREDITORCSS", false)) {
						// 过滤掉编辑器噩梦, style
						for ( int i = 0; i < pvalues.length; i++) {
							pvalues[i] = pvalues[i].replaceAll(
									"<style.+?id=(['\"]?)_Custom_V6_Style_\\1[^>]*>[\\d\\D]*?</style>",
									"");
						}
					}
				break;
			case CONTENT:
			    // Unlike the HTML fields, the plain content gets no editor-style filtering.
			    pvalues = parseContent(document,context);
				break;
			case HOMENAME:
				pvalues = parseHomeName(document, context);
				break;
			case TRUEUSER:
				pvalues = parseTrueUserName(document);
				break;
			case DOCPEOPLE:
				pvalues = parseDocPeopleTitle(document, context);
				break;
			case CRUSER:
				pvalues = parseCrUser(document, context);
				break;
			case HOME_SITE:
			case HOME_SITENAME:
				pvalues = parseHomeSite(document, context, propertyId);
				break;

			case DOCABSTRACT:
				pvalues = parseDocAbstract(document, context);
				break;
			case ENTITYURL:
				pvalues = parseDocEntityUrl(document, context);
				break;
			case DOC_FIRST_PUBTIME:
				pvalues = parseFirtPubTime(document, context);
				break;
			case RECFILE_URL:
				pvalues = parseRecFileURL(document, context);
				break;
			case DOCFILESIZE:
				// 类型40为文件型文档
				if(document.getType() == 40){
					
					String s = document.getPropertyAsString("DOCFILENAME");
					
					String rootPath = FilesMan.getFilesMan().mapFilePath(s, 0);
					String filePath = CMyString.setStrEndWith(rootPath, '/')+s;
					
					s_logger.debug(filePath);
					File file = new File(filePath);
					// This return skips addSpanStyleIfNeeded, so the size is never wrapped in span
					// styling.
					return new String[]{FileHelper.convertFileSize(file.length())};
				}
				else{//非文件型文档输出空
					pvalues = new String[] {""};
				}
				break;
			case DOCKEYWORDS:
				pvalues = parseDocKeywords(document,context);
				break;
			default:
				// Registered names always have a case, so this branch is reached only by an id
				// missing from the switch. The outer catch turns it into WCMException 1100.
				throw new Exception(
						I18NMessage
								.get(
										WCMTagParserDocument.class,
										"WCMTagParserDocument.label5",
										"指定的属性")
								+ context
										.getAttribute("FIELD")
								+ I18NMessage
										.get(
												WCMTagParserDocument.class,
												"WCMTagParserDocument.label6",
												"没有注册!"));
			}
			if (pvalues == null)
				return null;

			// 返回处理后的属性值
			return TagParseHelper.addSpanStyleIfNeeded(context, pvalues);
		} catch (Exception e) {
			throw new WCMException(
					1100,
					I18NMessage
							.get(
									WCMTagParserDocument.class,
									"WCMTagParserDocument.label7",
									"解析")
							+ m_host
							+ I18NMessage
									.get(
											WCMTagParserDocument.class,
											"WCMTagParserDocument.label8",
											"的[")
							+ context
									.getAttribute("FIELD")
							+ I18NMessage
									.get(
											WCMTagParserDocument.class,
											"WCMTagParserDocument.label9",
											"]属性发生异常！"), e);
		}
	}

	/**
	 * Uses the document's own DOCPUBTIME or the current time. Unlike parsePublishedTime it needs
	 * no channel folder and does no database lookup, and a formatting failure yields null instead
	 * of an exception.
	 */
	private String[] parseFirtPubTime(Document document, PublishTagContext context) {
		CMyDateTime pubtime = document
				.getPropertyAsDateTime("DOCPUBTIME");
		if (pubtime == null || pubtime.isNull())
			pubtime = CMyDateTime.now();
		try {
			return parseProperty(pubtime, context);
		} catch (WCMException e) {
			return null;
		}
	}

	private String[] parseRecFileURL(Document doc, PublishTagContext context)
			throws WCMException {
		// Documents other than type 40 get the detail-page link from getAutoLinkUrl.
		if(doc.getType() != 40){
			//不是文件型文档,就返回detail页地址
			return new String[] {getAutoLinkUrl(context)};
		}
		
		// Assumes the upper host is an IPublishContent. Its public HTTP directory plus its file
		// name form the absolute URL, which is rewritten relative to the current page unless
		// UrlIsAbs is true.
		IPublishContent fileIElement = (IPublishContent)context.getUpperHost();
		PublishPathCompass pathCompass = context.getPathCompass();
		String fileWCMName = fileIElement.getFileName();
		String staticFilePath = pathCompass.getAbsoluteHttpPath(context.getUpperHost());
		String path = staticFilePath + fileWCMName;
		
		boolean isNeedToChangePath = !(context.getAttribute("UrlIsAbs", false));
		if (isNeedToChangePath) {
			//更换页面路径
			String pageHttpPath = context.getPageHttpPath();
			path = HtmlUtil.calRelativePath(path, pageHttpPath);
		}
		
		return new String[] {path};
	}
	
	/**
	 * The abstract comes from the document, or else from the property named by the DefaultField
	 * attribute. An empty string is returned when neither yields text, so the field never renders
	 * as null.
	 */
	private String[] parseDocAbstract(Document document,
			PublishTagContext context) throws WCMException {
		String content = document.getAbstract();
		if (CMyString.isEmpty(content)) {
			String field = context.getAttribute("DefaultField");
			if (CMyString.isEmpty(field))
				return new String[] { "" };
			content = document.getPropertyAsString(field);
			if (CMyString.isEmpty(content)) {
				return new String[] { "" };
			}
		}
		// NUM doubles as the switch for tag stripping and as the cut length, so an untruncated
		// abstract keeps its HTML.
		int maxlength = context.getAttribute("NUM", 0);
		if(maxlength > 0)
			content = CMyString.stripHTMLTags(content);
		
		//加入格式化处理 
		content = content.replaceAll("&nbsp;", " ").replaceAll("&lt;", "<")
			.replaceAll("&gt;", ">").replaceAll("&quot;", "\"")
			.replaceAll("&apos;", "'").replaceAll("&amp;","&")
			.replaceAll("&ldquo;","“")
			.replaceAll("&rdquo;","”")
			.replaceAll("&hellip;","…")
			.replaceAll("&mdash;","—")
			.replaceAll("&lsquo;","‘")
			.replaceAll("&rsquo;","’");

		String truncateFlag = context.getAttribute("TRUNCATEDFLAG");
		if(truncateFlag == null){
			truncateFlag = "...";
		}

		// Truncation works on the decoded text, counting "&lt;" as one character, and the
		// formatting runs after the cut.
		content = TagParseHelper.formatTextIfNeeded(context, CMyString
				.truncateStr(content, maxlength, truncateFlag)); // 处理格式和截取长度.
		content = TagParseHelper.addSpanStyleIfNeeded(context, content);
		return new String[] { content };
	}

	/**
	 * Builds this document's published URL, or its preview URL in preview mode. It then follows
	 * the getOutUpId chain to the document it was copied from and prefers that document's URL when
	 * the URL ends in "html" or "htm", which also matches ".shtml". Example: document 12 with
	 * OutUpId 7, and 7 with OutUpId 0, gives document 7's URL if it is an HTML page.
	 */
	private String[] parseDocEntityUrl(Document document,
			PublishTagContext context) throws WCMException {
		// 605为文档实体元素类型
		IPublishElement docElement = PublishElementFactory
				.lookupElement(Document.OBJ_TYPE, document
						.getId());
		// A fresh PublishPathCompass is used here instead of the context's compass.
		PublishPathCompass compass = new PublishPathCompass();
		String url = "";
		if (context.isPreview()) {
			url = compass.getPreviewHttpUrl((IPublishContent) docElement, 0);
		} else {
			url = compass.getHttpUrl((IPublishContent) docElement, 0);
		}
		// 沿引用关系查找原始文档
		Document document1 = (Document) document.clone();
		// If a lookup in the chain finds nothing, document1 becomes null and the method falls back
		// to this document's own URL.
		while (document1.getOutUpId() > 0) {
			document1 = Document.findById(document1.getOutUpId());
			if (document1 == null)
				break;
		}

		if (document1 != null) {
			IPublishElement docElement1 = PublishElementFactory
					.lookupElement(Document.OBJ_TYPE,
							document1.getId());

			PublishPathCompass compass1 = new PublishPathCompass();
			String url1 = "";
			if (context.isPreview()) {
				url1 = compass1
						.getPreviewHttpUrl((IPublishContent) docElement1, 0);
			} else {
				url1 = compass1.getHttpUrl((IPublishContent) docElement1, 0);
			}
			if (url1.endsWith("html") || url1.endsWith("htm")) {
				return new String[] { url1 };
			} else {
				return new String[] { url };
			}
		} else {
			return new String[] { url };
		}
	}

	/**
	 * Precedence: CRUSERID true gives the numeric id; otherwise NICKCRUSER (fallback true) gives
	 * the nickname; a null nickname, or NICKCRUSER false, falls back to the login name. A document
	 * without a creator yields null.
	 */
	private String[] parseCrUser(Document document, PublishTagContext context) {
		String value = null;
		User crUser = document.getCrUser();
		if (crUser == null) {
			return null;
		}
		boolean isNickCrUser = context.getAttribute("NICKCRUSER", true);
		if (isNickCrUser) {
			value = crUser.getNickName();
		}
		boolean isCRUSERID = context.getAttribute("CRUSERID", false);
		if (isCRUSERID) {
			value = String.valueOf(crUser.getId());
		}
		if (value == null) {
			value = crUser.getName();
		}
		return new String[] { value };
	}
    /*
     * 关键词
     * */
	private String[] parseDocKeywords(Document document, PublishTagContext context) throws WCMException {
		// The keywords go through the inherited parseProperty, and only the first returned string
		// is kept. Null keywords yield null, while empty keywords are still formatted.
		String value = null;
		String keywords = document.getKeywords();
		if (keywords == null)
			return null;
		//解析关键词
		value = parseProperty(keywords,context)[0];
		// The separator is used as a replaceAll replacement string, so a "$" or "\" in it is read
		// as a group reference or escape and not as a literal.
		String separator = context.getAttribute("Separator");
		/*
		 *替换关键词分隔符 
		 */
		if(!CMyString.isEmpty(separator)){
			//将之前的;分隔符,替换为新设置的
			value = value.replaceAll(";",separator);
		}
		return new String[]{value};
		
	}

	/**
	 * Renders the DOCPEOPLE value, or the title when that is empty, through the same steps as
	 * parseTitle except the NUM inner-text step.
	 */
	private String[] parseDocPeopleTitle(Document document,
			PublishTagContext context) throws WCMException {
		String title = document.getPeople();
		if (CMyString.isEmpty(title))
			title = document.getTitle();

		try {
			if (context.getAttribute("CODEFILTERED", false)) {
				// 去除html代码
				title = CMyString.stripHTMLTags(title);
			}
			String value = TagParseHelper.formatTextIfNeeded(context,
					TagParseHelper.truncateTextIfNeeded(context, title)); // 处理格式和截取长度.

			// 是否应用自动变色
			if (context.getAttribute("AUTOCOLOR", true)) {
				String color = document.getTitleColor();
				// A colour stored as the text "null" is ignored here, as well as blank or missing
				// ones.
				if (color != null && (color = color.trim()).length() > 0
						&& !color.equalsIgnoreCase("null")) {
					StringBuffer buf = new StringBuffer();
					buf.append("<font color=\"").append(color).append("\">");
					buf.append(value);
					buf.append("</font>");
					value = buf.toString();
					buf.setLength(0);
				}
			}

			// 是否添加内链
			if (context.getAttribute("AUTOLINK", true)
					&& !context.getPageElement().getSubstance().equals(document)) {
				value = addAutoLink(value, title, context);
			}
			return new String[] { value };
		} catch (Exception e) {
			throw new WCMException(
					1100,
					I18NMessage
							.get(
									WCMTagParserDocument.class,
									"WCMTagParserDocument.label10",
									"解析 ")
							+ m_host
							+ I18NMessage
									.get(
											WCMTagParserDocument.class,
											"WCMTagParserDocument.label11",
											" 的标题失败!"), e);
		}
	}

	@Override
	protected String getDefaultField() {
		return "DOCTITLE";
	}

	/**
	 * Order matters: optional tag stripping, inner text when NUM is positive, truncation,
	 * formatting, colour wrapping and then linking. The link therefore wraps the font element, and
	 * truncation never cuts through the added markup. A trimmed colour such as "#ff0000" yields
	 * <font color="#ff0000">value</font>.
	 */
	private String[] parseTitle(Document document,
			PublishTagContext context) throws WCMException {
		String title = document.getTitle();
		try {
			if (context.getAttribute("CODEFILTERED", false))
				// 去除html代码
				title = CMyString.stripHTMLTags(title);
			if(context.getAttribute("NUM", 0) > 0){
				title = CMyString.innerText(title); //去除html标记
			}

			String value = TagParseHelper.formatTextIfNeeded(context,
					TagParseHelper.truncateTextIfNeeded(context, title)); // 处理格式和截取长度.

			// 是否应用自动变色
			if (context.getAttribute("AUTOCOLOR", true)) {
				String color = document.getTitleColor();
				if (color != null && (color = color.trim()).length() > 0) {
					StringBuffer buf = new StringBuffer();
					buf.append("<font color=\"").append(color).append("\">");
					buf.append(value);
					buf.append("</font>");
					value = buf.toString();
					buf.setLength(0);
				}
			}

			// 是否添加内链
			if (context.getAttribute("AUTOLINK", true)
					&& !context.getPageElement().getSubstance().equals(document)) {
				value = addAutoLink(value, title, context);
			}
			return new String[] { value };
		} catch (Exception e) {
			throw new WCMException(
					1100,
					I18NMessage
							.get(
									WCMTagParserDocument.class,
									"WCMTagParserDocument.label10",
									"解析 ")
							+ m_host
							+ I18NMessage
									.get(
											WCMTagParserDocument.class,
											"WCMTagParserDocument.label11",
											" 的标题失败!"), e);
		}
	}

	/**
	 * 解析系统正文(DOCCONTENT)
	 */
	private String[] parseContent(Document document,
			PublishTagContext context) throws WCMException {

		// Documents in channels of type 13 render no body; null leaves the field empty.
		if (document.getChannel().getType() == 13)
			return null; // 活动频道不处理正文

		String content = document.getContent();//得到系统内容
		if (context.getAttribute("CODEFILTERED", false))
			// 去除html代码
			content = CMyString.stripHTMLTags(content);
		/*
		 * 概览类的置标缺省属性AUTOFORMAT为true
		 * */
		boolean isNeedRemoveAutoFormatAttr = false;
		// Sets AUTOFORMAT true only when the tag left it unset. The finally block sets it back to
		// null, so the shared tag item does not keep the default for later fields.
		if (m_tagItem.getAttribute("AUTOFORMAT") == null) {
			m_tagItem.setAttribute("AUTOFORMAT", true);
			isNeedRemoveAutoFormatAttr = true;
		}
		try {
			// //////////////////////////////以下处理正文/////////////////////////
			String[] contents = null;
			// The text is truncated before WML paging, so PAGENUM splits only the already
			// shortened body.
			String text = TagParseHelper.truncateTextIfNeeded(context, content); // 截取长度.

			// 是否需要WML处理...
			if (context.getAttribute("WML", false)) {
				// The WML pages are formatted page by page inside makeWmlContent0 and are returned
				// without auto-linking. A null result, when PAGENUM is not positive, falls back to
				// the single-page path.
				contents = makeWMLContent(context, text);
				if (contents != null)
					return contents;
			}
			text = TagParseHelper.formatTextIfNeeded(context, text); // 处理格式

			// 是否需要添加"内链"
			if (context.getAttribute("AUTOLINK", false)
					&& !context.getPageElement().getSubstance().equals(document)) {
				text = addAutoLink(text, content, context);
			}
			contents = new String[] { text };
			return contents;
		} catch (Exception e) {
			throw new WCMException(
					1100,
					I18NMessage
							.get(
									WCMTagParserDocument.class,
									"WCMTagParserDocument.label10",
									"解析 ")
							+ m_host
							+ I18NMessage
									.get(
											WCMTagParserDocument.class,
											"WCMTagParserDocument.label12",
											" 的正文失败!"), e);
		}
		finally{
			if (isNeedRemoveAutoFormatAttr) 
				m_tagItem.setAttribute("AUTOFORMAT", null); // 恢复属性
		}
	}

	/**
	 * 处理WML
	 */
	private String[] makeWMLContent(PublishTagContext context, String content)
			throws WCMException {
		// Delegates unchanged to makeWmlContent0.
		return makeWmlContent0(context, content);
	}

	/**
	 * Splits content into WML pages by a weighted count: chars up to 127 cost 1 and all others
	 * cost 3. When a char would push the count past PAGENUM, the buffer is formatted, given a
	 * "next" link and stored, and the char starts the next page. Example: budget 5 and "abcd中"
	 * gives page 0 "abcd" (count 4, then 7 > 5) and page 1 "中" with count 3.
	 */
	private String[] makeWmlContent0(PublishTagContext context, String content)
			throws WCMException {
		int length = context.getAttribute("PAGENUM", 900);
		if (length <= 0)
			return null;

		final int CHAR_LEN = 1, CHINESE_LEN = 3; // 单字节字符与非单字节字符的计数长度
		// Navigation links are built from the detail file name of the page element, so the page
		// element must be an IPublishContent.
		String docName = PublishPathCompass.makeDetailPageFileName((IPublishContent) context
				.getPageElement());
		final String docExt = context.getPageContext().getTemplate()
				.getOutputFileExt();

		List pages = new ArrayList(5);
		StringBuffer sb = new StringBuffer(1024);
		int pageln = 0, zln = 0, c = 0;
		String pageContent = null;
		for (char chr : content.toCharArray()) {
			c = 0;
			if (chr <= 127)
				c = CHAR_LEN;
			else
				c = CHINESE_LEN;
			pageln += c;
			// If the first char alone exceeds the budget, such as budget 2 with "中" costing 3, an
			// empty page is stored before it.
			if (pageln > length) {
				pageContent = TagParseHelper.formatTextIfNeeded(context,sb.toString());
				sb.setLength(0);
				sb.append(pageContent);
				sb.append("<br />");//换页nav标记
				sb.append(makeCurrNavContent(docName, docExt, zln, true));
				pages.add(sb.toString());
				sb.setLength(0);
				pageln = c;
				++zln;
			}
			sb.append(chr);
		}
		// 最后一页
		int ImgCount = 0;
		try {
			ImgCount = Integer.parseInt(context.getPageContext().getExtraAttribute(
					"PAGVAR_WMLIMGCOUNT")) - 1;//包含的图片页
		} catch (Exception e) {

		}

		if (sb.length() > 0) {
			pageContent = TagParseHelper.formatTextIfNeeded(context, sb.toString());
			sb.setLength(0);
			sb.append(pageContent);
			// The last text page gets navigation only if earlier pages exist or image pages
			// follow. Its "next" link appears only when ImgCount exceeds the number of text pages
			// before it.
			if (zln > 0 || ImgCount > zln) {
				sb.append("<br />");
				sb.append(makeCurrNavContent(docName, docExt, zln,
						ImgCount > zln));
			}
			pages.add(sb.toString());
			sb.setLength(0);
		}

		sb.setLength(0);
		// Adds one navigation-only page for each image page beyond the text pages. With ImgCount 3
		// and zln 1 the loop runs for i=1 and i=0, creating pages 2 and 3, and only page 2 gets a
		// "next" link.
		for (int i =  (ImgCount - zln); --i >= 0;) {
			sb.append("<br />");
			zln++;
			sb.append(makeCurrNavContent(docName, docExt, zln,
					i > 0));
			pages.add(sb.toString());
			sb.setLength(0);
		}

		return (String[]) pages.toArray(new String[pages.size()]);
	}

	/**
	 * Page 0 is baseName.ext and page k is baseName_k.ext. Index 1 therefore links back to
	 * baseName.ext, index n above 1 links back to baseName_(n-1), and "next" points to
	 * baseName_(index+1). Example: base "abc", ext "html", index 2 gives abc_1.html and
	 * abc_3.html.
	 */
	private static String makeCurrNavContent(String baseName, String ext,
			int index, boolean nxt) {
		StringBuffer sb = new StringBuffer();
		if (index > 0) {
			String url = null;
			if (index == 1)
				url = baseName + "." + ext;
			else
				url = baseName + "_" + (index - 1) + "." + ext;
			sb.append("<a href=\"" + url +
					I18NMessage.get(WCMTagParserDocument.class,
							"WCMTagParserDocument.label13", "\">&lt;&lt;上一页</a>"));
			sb.append("&nbsp;&nbsp;");
		}

		if (nxt) { // 是否有下一页..
			String url = baseName + "_" + (index+ 1) + "." + ext;
			sb.append("<a href=\"" + url +
					I18NMessage.get(WCMTagParserDocument.class,
							"WCMTagParserDocument.label14", "\">下一页&gt;&gt;</a>"));
		}
		return sb.toString();
	}

	/**
	 * Type-20 documents render their stored publish HTML. Type 40 yields the file-viewer markup
	 * from makeSWFViewHTML, and every other type returns the stored DOCPUBHTMLCON property.
	 * Activity channels, type 13, yield null.
	 */
	private String[] parseHtmlContent(Document document,
			PublishTagContext context) throws WCMException {

		if (document.getChannel().getType() == 13)
			return null; // 活动频道不处理正文

		String[] contents = null; // 正文

		// 类型20为HTML文档
		if (document.getType() != 20) {
			/*
			 * 概览类的置标默认属性AUTOFORMAT为true
			 */
			boolean isNeedRemoveAutoFormatAttr = false;
			try {
				// Same temporary AUTOFORMAT default as in parseContent; here the set is inside the
				// try, so the finally clears it on every exit.
				if (m_tagItem.getAttribute("AUTOFORMAT") == null) {
					m_tagItem.setAttribute("AUTOFORMAT", true);
					isNeedRemoveAutoFormatAttr = true;
				}
				// 类型40为文件型文档
				if(document.getType() != 40){
					return parseHostNormalProperty("DOCPUBHTMLCON", context);
				}
				else{//如果存在同名swf文件，则处理为查看swf
					return new String[] { makeSWFViewHTML(document,context) };
				}
			}finally{
				if (isNeedRemoveAutoFormatAttr)
					m_tagItem.setAttribute("AUTOFORMAT", null); // 恢复属性
			}

		} else {
			String content = null;
			try {
				// makeHTMLContentParsed processes the stored HTML for this context. The (?is)
				// flags make the removal of TRS_COMMENT blocks case-insensitive and let a block
				// span lines.
				HTMLContentParseHelper contentParseHelper = new HTMLContentParseHelper();
				//去掉<TRS_COMMENT>以及<TRS_COMMENT>标记包围的内容
				content = contentParseHelper
						.makeHTMLContentParsed(context, document
								.getPubHtmlContent())
						.replaceAll("(?is)<TRS_COMMENT.*?>.*?</TRS_COMMENT>", "");
				// An empty rendered result falls back to the plain system content.
				if (content == null || content.length() == 0)
					content = document.getContent();
				
				//删除标记属性 cleanattrs4tags
				String cleanTagStr = context.getAttribute("cleanattrs4tags");
				if(!CMyString.isEmpty(cleanTagStr)){
					content = CMyString.cleanAttributes4Tags(content, cleanTagStr);
				}
				
				//过滤html标记 excludetags
				String excludeTags = context.getAttribute("excludetags");
				if(!CMyString.isEmpty(excludeTags)){
					content = CMyString.excludeTags(content, excludeTags);
				}
				
				//仅保留html标记 includetags
				String includetags = context.getAttribute("includetags");
				if(!CMyString.isEmpty(includetags)){
					content = CMyString.includeTags(content, includetags);
				}
				
				content = TagParseHelper.formatTextIfNeeded(context, content); // 处理格式
				// Only detail pages are split into multiple pages; list pages get the whole
				// formatted body as one entry.
				if (context.getPageElement() instanceof IPublishContent) {
					return TagParseHelper.separatePages(content);
				} else {
					contents = new String[] { content };
				}
			} catch (Exception e) {
				throw new WCMException(
						1100,
						I18NMessage
								.get(
										WCMTagParserDocument.class,
										"WCMTagParserDocument.label10",
										"解析 ")
								+ m_host
								+ I18NMessage
										.get(
												WCMTagParserDocument.class,
												"WCMTagParserDocument.label12",
												" 的正文失败!"), e);
			}
			return contents;
		}
	}

	/**
	 * From DOCFILENAME, for example report.pdf, it derives report.swf by replacing everything
	 * after the last dot. It returns "" when CMyFile.excludeFileExt gives "swf", when the name has
	 * no dot after its first character, or when the .swf file does not exist in storage. A null
	 * file name fails before the try block and propagates to the caller.
	 */
	private String makeSWFViewHTML(Document document, PublishTagContext context)
	{
		String orignFileName = document.getPropertyAsString("DOCFILENAME");
		int pos = orignFileName.lastIndexOf('.');
		String orignExt = CMyFile.excludeFileExt(orignFileName);
		
		if(orignExt.equals("swf") || pos<=0){//已经是swf文件，则忽略
			return "";
		}
		
		String fileName = orignFileName.substring(0, pos+1) + "swf";
		try {
			String filePath = FilesMan.getFilesMan().mapFilePath(fileName, 0) + fileName;
			
			if (!CMyFile.fileExists(filePath)){//同名swf文件存在，才发布查看模版
				return "";
			}

			// Copies the .swf and then the original into the page's output directory. Failures
			// there are only logged, so the viewer markup is still returned.
			distributionDocFile(document, context, fileName);
			distributionDocFile(document, context, orignFileName);
			
			final String P_URLONLY = "pdfurlonly";
			// With pdfurlonly the URL of the original file is returned, relative to the page
			// unless UrlIsAbs, in place of the viewer template.
			if(context.getAttribute(P_URLONLY, false)) {
				PublishPathCompass pathCompass = context.getPathCompass();
				String staticFilePath = pathCompass.getAbsoluteHttpPath(context.getUpperHost());
				String path = staticFilePath + orignFileName;
				
				boolean isNeedToChangePath = !(context.getAttribute("UrlIsAbs", false));
				if (isNeedToChangePath) {
					//更换页面路径
					String pageHttpPath = context.getPageHttpPath();
					path = HtmlUtil.calRelativePath(path, pageHttpPath);
				}
				return path;
			}
			
			//替换显示模版中文件名为相应文件名
			return CMyString.replaceStr(CMyFile.readFile(CMyFile.mapResouceFullPath("swf_view.html"),
					"UTF-8"), "SWF_FILENAME", fileName);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Copies one stored file into the local output directory of the upper host and, outside
	 * preview, also hands it to the context's file distribution. A missing source file is skipped
	 * quietly, and every error is logged and not thrown.
	 */
	private void distributionDocFile(Document document,
			PublishTagContext context, String docFileName) {
		try {
			boolean isPreview = context.isPreview();
			PublishPathCompass pathCompass = context.getPathCompass();
			IPublishContent targetPage = (IPublishContent) context.getUpperHost();
			String serverPath = FilesMan.getFilesMan().mapFilePath(docFileName, 0);
			String unVersionTempFile = serverPath + docFileName;
			if (!CMyFile.fileExists(unVersionTempFile)) {
				return;
			}
			String targetLocalPath = pathCompass.getLocalPath(targetPage, isPreview);
			// The directory is ensured before the file name is appended, so the directory is
			// created and not a path named after the file.
			PublishSyncGlobalTuner.insureLocalPathExists(targetLocalPath);
			targetLocalPath += docFileName;
			CMyFile.copyFile(unVersionTempFile, targetLocalPath);
			if (!isPreview) {
				//正式发布时分发文件
				context.getFileDistributeShip().distributeFile(unVersionTempFile, targetPage, null,true);
			}
		} catch (Exception e) {
			s_logger.error(
					I18NMessage.get(WCMTagParserDocument.class,
							"WCMTagParserDocument.label15","发布")
							+ document
							+ I18NMessage
									.get(
											WCMTagParserDocument.class,
											"WCMTagParserDocument.label16",
											"的外部失败！"), e);
		}
	}

	/**
	 * Requires the upper host's folder to be a channel. Without one it throws WCMException 10
	 * before the try, which the caller wraps again. The time comes from DOCPUBTIME, then from this
	 * document's row for that channel in the database, and finally from the current time.
	 */
	private String[] parsePublishedTime(Document document,
			PublishTagContext context) throws WCMException {
		IPublishFolder folder = context.getUpperHost().getFolder();
		// 101为频道类型的目录
		if (folder == null || folder.getType() != Channel.OBJ_TYPE) {
			// 缺少channelId参数
			throw new WCMException(10,
					"Parameter of channel folder required!");
		}
		try {
			CMyDateTime pubtime = document
					.getPropertyAsDateTime("DOCPUBTIME");
			if (pubtime == null || pubtime.isNull()) {
				// 尝试从数据库中加载文档在指定频道的发布时间
				pubtime = loadPublishedTimeFromDB(document, folder);

				// 仍然没有则使用当前时间
				if (pubtime == null || pubtime.isNull())
					pubtime = CMyDateTime.now();
			}

			// The inherited parseProperty turns the date into the output strings.
			return parseProperty(pubtime, context);
		} catch (Exception e) {
			throw new WCMException(
					1100,
					I18NMessage
							.get(
									WCMTagParserDocument.class,
									"WCMTagParserDocument.label10",
									"解析 ")
							+ m_host
							+ I18NMessage
									.get(
											WCMTagParserDocument.class,
											"WCMTagParserDocument.label17",
											" 的发布时间失败!"), e);
		}
	}

	/**
	 * Runs a parameterised lookup of DOCPUBTIME for this document and channel, limited to one row,
	 * and returns null when no row exists. The finally block closes the result set and then the
	 * statement, ignoring close errors, and returns the connection to DBManager.
	 */
	private CMyDateTime loadPublishedTimeFromDB(Document document,
			IPublishFolder folder) throws WCMException {
		DBManager dbManager = null;
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet rs = null;

		try {
			dbManager = DBManager.getDBManager();
			connection = dbManager.getConnection();
			statement = connection
					.prepareStatement("SELECT DOCPUBTIME FROM WCMCHNLDOC WHERE DOCID=? AND CHNLID=?");
			statement.setInt(1, document.getId());
			statement.setInt(2, folder.getId());
			statement.setMaxRows(1);
			rs = statement.executeQuery();
			if (rs != null && rs.next()) {
				CMyDateTime pubtime = new CMyDateTime();
				pubtime.setDateTimeWithRs(rs, 1);
				return pubtime;
			} else
				return null;
		} catch (Exception e) {
			throw new WCMException(1100,
					"Failed to load the doucment published time from database!",
					e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					/* NOP */
				}
			}

			if (statement != null) {
				try {
					statement.close();
				} catch (Exception e) {
					/* NOP */
				}
			}

			if (connection != null && dbManager != null)
				dbManager.freeConnection(connection);
		}
	}

	/**
	 * Without a Source object it uses the truncated DOCSOURCENAME, or "SRC-" plus a positive
	 * source id (id 42 gives "SRC-42"), or else null. With one it uses the truncated source name,
	 * linked when AUTOLINK is true and the source has a non-blank link.
	 */
	private String[] parseSource(Document document,
			PublishTagContext context) throws WCMException {
		String[] sources = null; // 属性值
		Source source = null;
		try {
			source = document.getSource();
			if (source == null) {
				// 使用来源名称字段
				String sourceName = document.getPropertyAsString("DOCSOURCENAME");
				if (!CMyString.isEmpty(sourceName)) {
					sourceName = TagParseHelper.truncateTextIfNeeded(context,sourceName);
					sources = new String[] { sourceName };
				} else {
					// 来源名称为空时,使用来源ID
					int srcId = document.getSourceId();
					if (srcId > 0)
						sources = new String[] { "SRC-" + srcId };
				}

			} else {
				// 系统资源来源
				String srcName = source.getName();
				srcName = TagParseHelper.truncateTextIfNeeded(context, srcName);
				if (context.getAttribute("AUTOLINK", false)) {
					String srcUrl = source.getLink();
					if (srcUrl != null && (srcUrl = srcUrl.trim()).length() > 0) {
						// The link's visible text is the truncated name, while the full source
						// name is passed as the second text argument, so a shortened label keeps
						// the complete name there.
						srcName = HtmlUtil.renderLink(srcUrl, context
								.getAttribute("TARGET"), source.getName(),
								context.getAttribute("EXTRA"), srcName, context
										.getAttribute("LINKTEXT"));
					}
				}
				sources = new String[] { srcName };
			}

			return sources;
		} catch (Exception e) {
			throw new WCMException(1100,
					"Failed to parse the document source!", e);
		}
	}

	/**
	 * Renders the CHNLDESC of the document's own channel. A missing channel throws before the try
	 * and is not wrapped here.
	 */
	private String[] parseHomeName(Document document,
			PublishTagContext context) throws WCMException {
		String[] name = null;

		Channel homeChnl = document.getChannel();
		if (homeChnl == null) {
			throw new WCMException(
					I18NMessage
							.get(
									WCMTagParserDocument.class,
									"WCMTagParserDocument.label18",
									"获取 ")
							+ document
							+ I18NMessage
									.get(
											WCMTagParserDocument.class,
											"WCMTagParserDocument.label19",
											" 的所属频道失败!"));
		}
		String chnlName = (String) homeChnl.getProperty("CHNLDESC");
		try {
			// 处理格式和截取长度
			chnlName = TagParseHelper.formatTextIfNeeded(
							context,
							TagParseHelper.truncateTextIfNeeded(context,
									chnlName));

			// 是否需要添加"内链"
			if (context.getAttribute("AUTOLINK", true)) {
				String url = null;
				IPublishFolder folder = (IPublishFolder) PublishElementFactory
						.makeElementFrom(homeChnl);
				if (folder.isLink()) {
					url = folder.getLinkUrl();
				} else {
					PublishPathCompass compass = context.getPathCompass();
					url = compass.getAbsoluteHttpPath(folder);

					// 更换页面路径
					boolean urlIsAbs = context
							.getAttribute("URLISABS", false);
					if (!urlIsAbs)
						url = HtmlUtil.calRelativePath(url, context
								.getPageHttpPath());
				}
				chnlName = TagParseHelper.addAutoLink(url, chnlName, (String) homeChnl.getProperty("CHNLDESC"), context);
			}

			name = new String[] { chnlName };
			return name;
		} catch (Exception e) {
			throw new WCMException(
					I18NMessage
							.get(
									WCMTagParserDocument.class,
									"WCMTagParserDocument.label10",
									"解析 ")
							+ document
							+ I18NMessage
									.get(
											WCMTagParserDocument.class,
											"WCMTagParserDocument.label20",
											" 的所属频道名称失败!"), e);
		}
	}

	/**
	 * Prefers the creator's true name and otherwise uses whatever getCrUserName returns, so the
	 * single entry may itself be empty.
	 */
	private String[] parseTrueUserName(Document document) throws WCMException {
		String[] name = null;
		String uname = null;
		try {
			User cruser = document.getCrUser();
			if (cruser != null)
				uname = cruser.getTrueName();
			if (CMyString.isEmpty(uname)) {
				uname = document.getCrUserName();
			}
			name = new String[] { uname };
			return name;
		} catch (Exception e) {
			throw new WCMException(
					I18NMessage
							.get(
									WCMTagParserDocument.class,
									"WCMTagParserDocument.label10",
									"解析 ")
							+ document
							+ I18NMessage
									.get(
											WCMTagParserDocument.class,
											"WCMTagParserDocument.label21",
											" 的创建者真实名称失败!"), e);
		}
	}

	/**
	 * Counts chars up to 127 as 1 and all others as 2; null gives 0. For example, "ab中" gives 4.
	 * This weighting differs from the 1 and 3 used for WML paging.
	 */
	public static int getBytesLength(String str) {
		int len = 0;
		if(str == null) return 0;
		char[] arr = str.toCharArray();
		for(int i=0;i<arr.length;i++){
			if(arr[i] <= 127)
				len ++;
			else
				len+=2;
		}
		return len;
	}

	/**
	 * HOMESITE和HOMESITENAME
	 */
	private String[] parseHomeSite(Document document,
			PublishTagContext context, int propertyId) throws WCMException {
		String[] name = null;

		Channel chnl = document.getChannel();
		if (chnl == null) {
			throw new WCMException("获取 " + document + " 的所属频道失败!");
		}
		WebSite site = chnl.getSite();
		String siteAttr = (propertyId == HOME_SITE) ? site.getDesc() : site
				.getName();
		try {
			// 处理格式和截取长度
			String value = TagParseHelper.formatTextIfNeeded(context, TagParseHelper.truncateTextIfNeeded(context, siteAttr));

			// 是否添加"内链"
			if (context.getAttribute("AUTOLINK", false)) {
				// 直接使用站点的根域名
				IPublishFolder siteFolder = (IPublishFolder) PublishElementFactory.makeElementFrom(site);
				String url = siteFolder.getRootDomain();
				value = TagParseHelper.addAutoLink(url, value, siteAttr, context);
			}
			name = new String[] { value };
			return name;
		} catch (Exception e) {
			throw new WCMException("解析 " + document + " 的所属站点失败!", e);
		}
	}
}
