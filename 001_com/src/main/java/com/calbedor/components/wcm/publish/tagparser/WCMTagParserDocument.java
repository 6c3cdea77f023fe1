/*
 * Renders the TRS_DOCUMENT tag by turning its FIELD attribute into one or more output strings for
 * the Document that hosts the tag during publishing. getBeanInfo builds the tag's attribute schema
 * once and caches it in a static field. registerHostSpecialProperties maps field names to the
 * integer ids declared below, and parseHostSpecialProperty switches on those ids to the private
 * parse methods. Most results then pass through TagParseHelper.addSpanStyleIfNeeded, and any
 * exception is rewrapped as a WCMException with code 1100. Some parse methods set AUTOFORMAT on
 * the shared m_tagItem for a single call and clear it again in a finally block.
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
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * TagParser of "TRS_DOCUMENT"
 * Parse document property references.
 */
public class WCMTagParserDocument extends TagParserContentBase {
	
	/**
	 * Used to log the computed file URL for DOCFILESIZE at debug level and to log errors when
	 * distributing document files.
	 */
	private static Logger s_logger = Logger.getLogger(WCMTagParserDocument.class);
	/**
	 * Ids that registerHostSpecialProperties binds to field names and parseHostSpecialProperty
	 * switches on. Each value must stay distinct, or two fields would reach the same case.
	 */
	private static final int TITLE = 1 ;
	private static final int HTMLCONTENT = 2 ;
	private static final int PUBTIME = 3 ;
	private static final int SOURCE = 4 ;
	private static final int SECURITY = 5 ;
	private static final int DOCPUBHTMLCON = 6 ;
	private static final int CONTENT = 7 ;
	private static final int HOMENAME = 8 ;
	private static final int TRUEUSER = 9 ;
	private static final int DOCPEOPLE = 10 ;
	private static final int CRUSER = 11 ;
	private static final int HOME_SITE = 12;
	private static final int HOME_SITENAME = 13;
	private static final int DOCABSTRACT = 14;
	private static final int ENTITYURL = 15;
	private static final int DOC_FIRST_PUBTIME = 16;
	private static final int RECFILE_URL = 17;
	private static final int DOCFILESIZE = 18;
	private static final int DOCKEYWORDS = 19;

	/**
	 * Schema cache shared by every instance. It is filled on the first getBeanInfo call and
	 * returned unchanged afterwards.
	 */
	private static TagBeanInfo s_TagBeanInfo = null ;

	/**
	 * Get JavaBean information of TagParserDocument.
	 */
	public TagBeanInfo getBeanInfo() {
		// The schema is built only while the cache is empty. Every later call returns this same
		// object, so a change made to it by one caller is seen by all later callers.
		if( s_TagBeanInfo == null ) {
			TagBeanAttrInfo tbai = null ;

			TagBeanInfo tbi = new TagBeanInfo() ;
			tbi.setName("TRS_DOCUMENT") ;
			tbi.setDesc("TRS_DOCUMENT") ;
			tbi.setType(TagBeanInfo.BodyType.IGNORE) ;

			// FIELD defaults to DOCTITLE, which is also what getDefaultField returns and which is
			// registered to the TITLE id.
			tbai = new TagBeanAttrInfo() ;
			tbai.setName("FIELD") ;
			tbai.setType(TagBeanAttrInfo.Type.STRING) ;
			tbai.setDefaultValue("DOCTITLE") ;
			tbi.addAttrInfo(tbai) ;

			tbai = new TagBeanAttrInfo() ;
			// NUM is read by parseTitle and parseDocAbstract with a fallback of 0. Only a value
			// above 0 triggers their HTML stripping or inner-text step.
			tbai.setName("NUM") ;
			tbai.setType(TagBeanAttrInfo.Type.INTEGER) ;
			tbai.setDefaultValue("0") ;
			tbi.addAttrInfo(tbai) ;

			tbai = new TagBeanAttrInfo() ;
			tbai.setName("DATEFORMAT") ;
			tbai.setType(TagBeanAttrInfo.Type.STRING) ;
			tbai.setDefaultValue("yyyy-MM-dd HH:mm:ss") ;
			tbi.addAttrInfo(tbai) ;

			
			tbai = new TagBeanAttrInfo() ;
			tbai.setName("AUTOFORMAT") ;
			tbai.setEnumValue(new String[]{ "true", "false" }) ;
			tbai.setDefaultValue("false") ;
			tbi.addAttrInfo(tbai) ;

			
			tbai = new TagBeanAttrInfo() ;
			tbai.setName("AUTOFORMATTYPE") ;
			tbai.setType(TagBeanAttrInfo.Type.STRING) ;
			tbai.setEnumValue(new String[]{ "HTML", "HTMLValue", "JAVASCRIPT", "JS", "XML", "INNERTEXT", "JSON"}) ;
			tbai.setDefaultValue("HTML") ;
			tbi.addAttrInfo(tbai) ;


			tbai = new TagBeanAttrInfo() ;
			// parseTitle and parseDocPeopleTitle read AUTOCOLOR with their own fallback of true,
			// and then wrap the text in a font tag using the document's title color.
			tbai.setName("AUTOCOLOR") ;
			tbai.setType(TagBeanAttrInfo.Type.STRING) ;
			tbai.setEnumValue(new String[]{ "true", "false" }) ;
			tbai.setDefaultValue("true") ;
			tbi.addAttrInfo(tbai) ;
			
			tbai = new TagBeanAttrInfo() ;
			// The declared default here is false, but each parse method passes its own fallback.
			// Titles, people and home name fall back to true, while content, source and home site
			// fall back to false.
			tbai.setName("AUTOLINK") ;
			tbai.setType(TagBeanAttrInfo.Type.STRING) ;
			tbai.setEnumValue(new String[]{ "true", "false" }) ;
			tbai.setDefaultValue("false") ;
			tbi.addAttrInfo(tbai) ;

			
			tbai = new TagBeanAttrInfo() ;
			tbai.setName("TARGET") ;
			tbai.setType(TagBeanAttrInfo.Type.STRING) ;
			tbai.setDefaultValue("_self") ;
			tbi.addAttrInfo(tbai) ;

			tbai = new TagBeanAttrInfo() ;
			tbai.setName("EXTRA") ;
			tbai.setType(TagBeanAttrInfo.Type.STRING) ;
			tbi.addAttrInfo(tbai) ;

			
			tbai = new TagBeanAttrInfo() ;
			tbai.setName("LINKALT") ;
			tbai.setType(TagBeanAttrInfo.Type.STRING) ;
			tbai.setEnumValue(new String[]{ "true", "false" }) ;
			tbai.setDefaultValue("false") ;
			tbi.addAttrInfo(tbai) ;

			
			tbai = new TagBeanAttrInfo() ;
			tbai.setName("LINKALTTEXT") ;
			tbai.setType(TagBeanAttrInfo.Type.STRING) ;
			tbi.addAttrInfo(tbai) ;
			
			
			tbai = new TagBeanAttrInfo() ;
			tbai.setName("LINKTEXT") ;
			tbai.setType(TagBeanAttrInfo.Type.STRING) ;
			tbi.addAttrInfo(tbai) ;
			
			
			tbai = new TagBeanAttrInfo() ;
			// parseDocAbstract applies the same "..." itself when this attribute comes back null.
			tbai.setName("TRUNCATEDFLAG") ;
			tbai.setType(TagBeanAttrInfo.Type.STRING) ;
			tbai.setDefaultValue("...") ;
			tbi.addAttrInfo(tbai) ;
			
			tbai = new TagBeanAttrInfo() ;
			tbai.setName("VALUE") ;
			tbai.setType(TagBeanAttrInfo.Type.STRING) ;
			tbi.addAttrInfo(tbai) ;

	
			tbai = new TagBeanAttrInfo();
			tbai.setName("CLASSNAME");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);
			
			tbai = new TagBeanAttrInfo();
			// NICKCRUSER is also registered as a field name mapped to CRUSER. parseCrUser reads it
			// as a flag with a fallback of true.
			tbai.setName("NICKCRUSER");
			tbai.setDesc(I18NMessage.get(WCMTagParserDocument.class,"WCMTagParserDocument.label1","创建者的昵称"));//创建者的昵称
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			// When CRUSERID is true, parseCrUser returns the creator's numeric id even if a
			// nickname was found.
			tbai.setName("CRUSERID");
			tbai.setDesc("创建者的ID");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo() ;
			// When CODEFILTERED is true, HTML tags are stripped from the title, people and content
			// text before truncation.
			tbai.setName("CODEFILTERED") ;
			tbai.setDesc(I18NMessage.get(WCMTagParserDocument.class,"WCMTagParserDocument.label2","过滤标题中的html代码"));//过滤标题中的html代码
			tbai.setType(TagBeanAttrInfo.Type.STRING) ;
			tbai.setDefaultValue("false") ;
			tbi.addAttrInfo(tbai) ;
			
			tbai = new TagBeanAttrInfo();
			// When WML is true, parseContent splits the content into WML pages through
			// makeWmlContent0.
			tbai.setName("WML");
			tbai.setDesc("WML");
			tbai.setDefaultValue("false");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);
			
			tbai = new TagBeanAttrInfo();
			// PAGENUM is the weighted length allowed per WML page. makeWmlContent0 uses 900 when
			// it is absent and skips paging when it is 0 or less.
			tbai.setName("PAGENUM");
			tbai.setDesc("PAGENUM");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			tbi.addAttrInfo(tbai);
			
			tbai = new TagBeanAttrInfo();
			tbai.setName("EXT");
			tbai.setDesc("EXT");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);
			
			tbai = new TagBeanAttrInfo();
			// When FILTEREDITORCSS is true, the HTMLCONTENT and DOCPUBHTMLCON cases remove the
			// matching style elements from every result string.
			tbai.setName("FILTEREDITORCSS");
			tbai.setDesc("FILTEREDITORCSS");
			tbai.setDefaultValue("false");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);
			
			tbai = new TagBeanAttrInfo();
			// When pdfurlonly is true, makeSWFViewHTML returns the URL of the published source
			// file instead of the viewer markup.
			tbai.setName("pdfurlonly");
			tbai.setDesc("文库模式下只取源文件");
			tbai.setDefaultValue("false");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);
			
			tbai = new TagBeanAttrInfo();
			tbai.setName("ENTERNUM");
			tbai.setDesc("ENTERNUM");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			tbi.addAttrInfo(tbai);

            tbai = new TagBeanAttrInfo();
            // parseHtmlContent reads cleanattrs4tags, excludetags and includetags as strings and
            // applies them in that order.
            tbai.setName("cleanattrs4tags");
            tbai.setDesc("需要清理html属性的html标记序列");
            tbai.setType(TagBeanAttrInfo.Type.STRING);
            tbi.addAttrInfo(tbai);
            tbai = new TagBeanAttrInfo();
            tbai.setName("excludetags");
            tbai.setDesc("需要过滤掉的html标记序列");
            tbai.setType(TagBeanAttrInfo.Type.INTEGER);
            tbi.addAttrInfo(tbai);
            tbai = new TagBeanAttrInfo();
            tbai.setName("includetags");
            tbai.setDesc("需要仅仅保留的html标记序列");
            tbai.setType(TagBeanAttrInfo.Type.INTEGER);
            tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			// When Separator is not empty, parseDocKeywords replaces every ';' in the keywords
			// with it.
			tbai.setName("Separator");
			tbai.setDesc("关键词分隔符可以替换为此符号");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);
			// The cache is assigned only after every attribute has been added, so it never holds a
			// partly built schema.
			s_TagBeanInfo = tbi ;
		}

		return s_TagBeanInfo ;
	}

	/**
	 * 注册特定于TRS_DOCUMENT的文档属性。
	 */
	protected void registerHostSpecialProperties() {
		// Several names share one id: DOCHTMLCON and DOCHTMLCONTENT, DOCSOURCE and DOCFROM, CRUSER
		// and NICKCRUSER. Names that share an id render the same way. A new name also needs a case
		// in parseHostSpecialProperty, or it reaches the default branch and throws.
		this.registerHostSpecialProperty("DOCCONTENT", CONTENT) ;
		this.registerHostSpecialProperty("DOCTITLE", TITLE) ;

		this.registerHostSpecialProperty("DOCHTMLCON", HTMLCONTENT) ;
		this.registerHostSpecialProperty("DOCHTMLCONTENT", HTMLCONTENT) ;
		this.registerHostSpecialProperty("DOCPUBHTMLCON", DOCPUBHTMLCON) ;

		this.registerHostSpecialProperty("DOCPUBTIME", PUBTIME) ;
		this.registerHostSpecialProperty("DOCSOURCE", SOURCE) ;
		this.registerHostSpecialProperty("DOCFROM", SOURCE) ;
		this.registerHostSpecialProperty("DOCSECURITY", SECURITY) ;

		this.registerHostSpecialProperty("HOMENAME", HOMENAME) ;
		this.registerHostSpecialProperty("TRUEUSER", TRUEUSER) ;
		this.registerHostSpecialProperty("DOCPEOPLE", DOCPEOPLE);
		this.registerHostSpecialProperty("CRUSER", CRUSER);
		this.registerHostSpecialProperty("NICKCRUSER", CRUSER);
		this.registerHostSpecialProperty("HOMESITE", HOME_SITE);
		this.registerHostSpecialProperty("HOMESITENAME",HOME_SITENAME);
		this.registerHostSpecialProperty("DOCABSTRACT",DOCABSTRACT);
		this.registerHostSpecialProperty("ENTITYURL",ENTITYURL);
		this.registerHostSpecialProperty("DOCFIRSTPUBTIME", DOC_FIRST_PUBTIME);
		this.registerHostSpecialProperty("_RECFILEURL", RECFILE_URL);
		this.registerHostSpecialProperty("DOCFILESIZE", DOCFILESIZE);
		this.registerHostSpecialProperty("DOCKEYWORDS", DOCKEYWORDS);
	}
	
	/**
	 * Parse host special property for the
	 * user defined properties of specified document.
	 */
	protected String[] parseHostSpecialProperty( int _nPropertyId, PublishTagContext _context )
			throws WCMException {
		// A null result means nothing to render. It is returned as null without span styling.
		String[] results = null ;

		try
		{
			// When the host is not a Document, the method adds a warning with the tag position and
			// the host and returns null instead of throwing, so publishing of the page continues.
			if( !(m_host instanceof Document) )
			{
				StringBuffer sb = new StringBuffer(256) ;
				sb.append(m_tagItem.getDescWithPos()).append(I18NMessage.get(WCMTagParserDocument.class,"WCMTagParserDocument.label3","置标使用的场景不对,")) ;
				sb.append(I18NMessage.get(WCMTagParserDocument.class,"WCMTagParserDocument.label4","可能直接用在了概览页面中或者其它非TRS_DOCUMENTS概览置标中！[tag-host="));
				sb.append(m_host).append(']') ;
				_context.addWarning( sb.toString() ) ;
				return null ;
			}

			Document doc = (Document)m_host ;
			// The _nPropertyId passed in is one of the ids registered above.
			switch( _nPropertyId )
			{
			case TITLE:
				results = parseTitle( doc, _context ) ;
				break ;

			case HTMLCONTENT:
				results = parseHtmlContent(doc, _context) ;
				// The regex removes each style element whose id is _Custom_V6_Style_. The \1
				// backreference requires the closing quote to match the opening one, or both to be
				// absent, and [\d\D]*? matches across newlines up to the first </style>.
				if(results != null && _context.getAttribute("FILTEREDITORCSS", false)){
					for (int i = 0; i < results.length; i++) {
						results[i] = results[i].replaceAll("<style.+?id=(['\"]?)_Custom_V6_Style_\\1[^>]*>[\\d\\D]*?</style>", "");
					}
				}
				break;

			case CONTENT:
				results = parseContent(doc, _context) ;
				break ;

			case PUBTIME:
				results = parsePublishedTime(doc, _context) ;
				break ;

			case SOURCE:
				results = parseSource(doc, _context) ;
				break ;

			case SECURITY:
			{
				Security aSecurity = doc.getSecurity() ;
				if( aSecurity != null )
					results = new String[] { aSecurity.getName() } ;
				break ;
			}
			case DOCPUBHTMLCON:
				// Type 20 documents go through parseHtmlContent's HTML parsing path, while other
				// types read the stored DOCPUBHTMLCON value as a normal property.
				if (doc.getType() == 20) {
					results = parseHtmlContent(doc, _context);
				} else {
					results = parseHostNormalProperty(
						"DOCPUBHTMLCON", _context ) ;
				}
				if(results != null && _context.getAttribute("FILTEREDITORCSS", false)){
					for (int i = 0; i < results.length; i++) {
						results[i] = results[i].replaceAll("<style.+?id=(['\"]?)_Custom_V6_Style_\\1[^>]*>[\\d\\D]*?</style>", "");
					}
				}
				break ;
			case HOMENAME:
				results = parseHomeName(doc, _context) ;
				break ;
			case TRUEUSER:
				results = parseTrueUserName(doc) ;
				break ;
			case CRUSER:
				results = parseCrUser(doc, _context) ;
				break ;
			case DOCPEOPLE:
				results = parseDocPeopleTitle(doc, _context) ;
				break;
			case HOME_SITE:
			// Both ids go to one method, which uses the id to choose between the site description
			// and the site name.
			case HOME_SITENAME:
				results = parseHomeSite(doc, _context,_nPropertyId) ;
				break;
			case DOCABSTRACT:
				results = parseDocAbstract(doc, _context);
				break ;
			case RECFILE_URL:
				results = parseRecFileURL(doc, _context) ;
				break ;
			case ENTITYURL:
				results = parseDocEntityUrl(doc, _context);
				break;
			case DOC_FIRST_PUBTIME:
				results = parseFirtPubTime(doc, _context); 
				break ;
			case DOCFILESIZE:
				// For type 40 documents, the path is the directory that mapFilePath gives for
				// DOCFILENAME, with a '/' ensured at its end, followed by the file name. This
				// branch returns directly, so its size string skips the span styling step at the
				// end.
				if (doc.getType() == 40) {
					String sFileName = doc.getPropertyAsString("DOCFILENAME");
					
					FilesMan oFilesMan = FilesMan.getFilesMan();
					String sAbsoluteFileName = oFilesMan.mapFilePath(sFileName, 0);
					
					String sFileURL=CMyString.setStrEndWith(sAbsoluteFileName, '/') + sFileName;
					s_logger.debug(sFileURL);
					FileStore file =new FileService(sFileURL);
					return new String[]{FileHelper.convertFileSize((long)file.length())};
				} else {
					// Other document types give a single empty string rather than null, so the tag
					// still renders and still goes through span styling.
					results = new String[] {""};
				}
				break ;
			case DOCKEYWORDS:
				results = parseDocKeywords(doc, _context);
				break ;
			default:
				// An id without a case is thrown here and rewrapped by the catch below. The caller
				// sees a code 1100 WCMException that carries this message as its cause.
				throw new Exception( I18NMessage.get(WCMTagParserDocument.class,"WCMTagParserDocument.label5","指定的属性") + _context.getAttribute("FIELD") +I18NMessage.get(WCMTagParserDocument.class,"WCMTagParserDocument.label6","没有注册!") ) ;
			}

			if( results == null )
				return null ;

			// Every non-null result is passed to span styling, one element at a time in the array.
			return TagParseHelper.addSpanStyleIfNeeded(_context, results);
		}
		catch( Exception ex ) {
			// The catch also takes WCMExceptions thrown by the parse methods, so every failure
			// leaves here rewrapped under code 1100.
			throw new WCMException( 1100,I18NMessage.get(WCMTagParserDocument.class,"WCMTagParserDocument.label7","解析")
					+ m_host + I18NMessage.get(WCMTagParserDocument.class,"WCMTagParserDocument.label8","的[")+ _context.getAttribute("FIELD")+ I18NMessage.get(WCMTagParserDocument.class,"WCMTagParserDocument.label9","]属性发生异常！"),
					ex ) ;
		}
	}
	
	/**
	 * Reads DOCPUBTIME from the document only, with no database lookup as in parsePublishedTime,
	 * and falls back to the current time. If parseProperty fails, the error is swallowed and null
	 * is returned, so the field renders nothing.
	 */
	private String[] parseFirtPubTime(Document _doc,PublishTagContext _context) {
		CMyDateTime dtValue = _doc.getPropertyAsDateTime("DOCPUBTIME") ;
		if( dtValue == null || dtValue.isNull() )
			dtValue = CMyDateTime.now() ;
		try {
			return parseProperty(dtValue, _context);
		} catch (WCMException e) {
			// do nothing;
		}
		return null;
	}
	
	private String[] parseRecFileURL(Document _doc,PublishTagContext _context) throws WCMException {
		if (_doc.getType() != 40) {
			return new String[] { getAutoLinkUrl(_context) };
		}
		IPublishElement element  = _context.getUpperHost();
		// The cast requires the upper host to be an IPublishContent. Any other type throws, and
		// parseHostSpecialProperty rewraps the error.
		IPublishContent content = (IPublishContent)element;
		PublishPathCompass compass = _context.getPathCompass() ;
		String sFileName = content.getFileName();
		String sAbsURL = compass.getAbsoluteHttpPath(_context.getUpperHost())
							+ sFileName ;
		if( !_context.getAttribute("UrlIsAbs", false) ) {
			sAbsURL = HtmlUtil.calRelativePath(sAbsURL, _context.getPageHttpPath());
		}
		return new String[]{sAbsURL};
	}
	
	private String[] parseDocAbstract(Document doc,
			PublishTagContext _context)throws WCMException {
		
		// When the abstract is empty, the document property named by the DefaultField attribute is
		// used instead. If that is also empty or unset, a single empty string is returned rather
		// than null.
		String sAbstract = doc.getAbstract();
		if(CMyString.isEmpty(sAbstract)){
			String sDefaultField =  _context.getAttribute("DefaultField") ;         
			if(CMyString.isEmpty(sDefaultField)){
				return new String[] { "" };
			}
			
			sAbstract = doc.getPropertyAsString(sDefaultField);
			if(CMyString.isEmpty(sAbstract)) {
				return new String[] { "" };
			}			
		}	
			
		// A positive NUM strips tags before truncation, so the length limit counts text and not
		// markup.
		int nMaxLength = _context.getAttribute("NUM", 0) ;
		if( nMaxLength > 0 ) {
			sAbstract = CMyString.stripHTMLTags(sAbstract);
		}
		// &amp; is decoded after the other entities so that "&amp;lt;" becomes "&lt;" and not "<".
		sAbstract = sAbstract
			.replaceAll("&nbsp;", " ")
			.replaceAll("&lt;", "<")
			.replaceAll("&gt;", ">")
			.replaceAll("&quot;", "\"")
			.replaceAll("&apos;", "'")
			.replaceAll("&amp;", "&")
			.replaceAll("&ldquo;", "“")
			.replaceAll("&rdquo;", "”")
			.replaceAll("&hellip;", "…")
			.replaceAll("&mdash;", "—")
			.replaceAll("&lsquo;", "‘")
			.replaceAll("&rsquo;", "’");
		// Falls back to "..." when the tag gives no TRUNCATEDFLAG.
		String sTruncatedFlag = _context
			.getAttribute("TRUNCATEDFLAG");
		if(sTruncatedFlag == null){
			sTruncatedFlag = "...";
		}			
		sAbstract = CMyString.truncateStr(sAbstract, nMaxLength,
			sTruncatedFlag);
			
		// The text is formatted and span-styled here, inside this method, after truncation.
		sAbstract = TagParseHelper.formatTextIfNeeded(_context,
			sAbstract);
		
		sAbstract = TagParseHelper.addSpanStyleIfNeeded(_context,
			sAbstract);
		
		return new String[]{sAbstract};
	}

	private String[] parseDocEntityUrl(Document doc,
			PublishTagContext _context)throws WCMException {
			// Looks up the publish element for the document's id under type 605 and takes its
			// preview URL or its live URL, depending on the context.
			IPublishElement publishElement = PublishElementFactory.lookupElement(605,doc.getId()) ;
			PublishPathCompass compass = new PublishPathCompass() ;
			String sUrl = "" ;
			if(_context.isPreview()){
				sUrl = compass.getPreviewHttpUrl((IPublishContent)publishElement , 0) ;
			} else {
				sUrl = compass.getHttpUrl((IPublishContent)publishElement , 0) ;
			}
			// Starts the walk from a clone of the document. When OutUpId is 0 or less the loop
			// never runs, so the "parent" is the document itself and its own URL is compared.
			Document parentdoc = (Document)doc.clone();
			// Follows the OutUpId chain to the topmost ancestor. For example, document 7 with
			// OutUpId 5, where document 5 has OutUpId 0, ends on document 5.
			while(parentdoc.getOutUpId()>0){
				parentdoc = Document.findById(parentdoc.getOutUpId());
				// A missing ancestor ends the walk with null, which makes the method fall back to
				// the document's own URL.
				if(parentdoc == null){
					break ;
				}
			}
			if(parentdoc != null){
				IPublishElement parentpublishElement = PublishElementFactory.lookupElement(605,parentdoc.getId()) ;
				PublishPathCompass parentcompass = new PublishPathCompass() ;
				String sParentUrl = "" ;
				if(_context.isPreview()){
					sParentUrl = parentcompass.getPreviewHttpUrl((IPublishContent)parentpublishElement , 0) ;
				} else {
					sParentUrl = parentcompass.getHttpUrl((IPublishContent)parentpublishElement , 0) ;
				}
				// The ancestor's URL is used only when it ends in "html" or "htm", which also
				// matches ".shtml". Otherwise the document's own URL is returned.
				if(sParentUrl.endsWith("html")||sParentUrl.endsWith("htm")){
					return new String[]{sParentUrl};
				}
			}
			return new String[]{sUrl};	
	}

	/**
	 * Parse the creator of doc: nick name, id or login name.
	 */
	private String[] parseCrUser(Document doc,PublishTagContext _context) {
		// A document with no creator gives null, so the field renders nothing.
		User cruser = doc.getCrUser() ;
		if( cruser == null )
			return null ;
		String result = null ;
		// Checks run in order: nickname if NICKCRUSER is true (the fallback), then the id
		// overrides it if CRUSERID is true. If the result is still null, the login name is used.
		// For example, defaults with a null nickname give getName().
		if(_context.getAttribute("NICKCRUSER", true)){
			result = cruser.getNickName() ;
		}

	    if(_context.getAttribute("CRUSERID", false)){
	    	result = String.valueOf(cruser.getId()); 
	    }

		if(result == null){
			result = cruser.getName() ;
		}
		return new String[]{result} ;
	}
	
	/**
	 * Parse the keywords of doc, optionally replacing ';' with the given separator.
	 */
	private String[] parseDocKeywords(Document doc,PublishTagContext _context) throws WCMException{
		String sResult = null ;
		sResult = doc.getKeywords();
		// Null keywords give null. Otherwise the value goes through parseProperty and the first
		// element is kept.
		if(sResult == null) return null;
		sResult = this.parseProperty(sResult,_context)[0];
        String sSeparator = _context.getAttribute("Separator");
		if (!CMyString.isEmpty(sSeparator)) {
		    // For example, "a;b;c" with Separator "," becomes "a,b,c". Because replaceAll is used,
		    // a '$' or '\' in the separator is read as a replacement-string escape.
		    sResult = sResult.replaceAll(";", sSeparator);
		}
		return new String[]{sResult};
	}

	/**
	 * Parse the people title of _doc, falling back to its title.
	 */
	private String[] parseDocPeopleTitle(Document _doc,PublishTagContext _context) throws WCMException {
		// Falls back to the title when the people value is empty.
		String sTitle = _doc.getPeople() ;
		if(CMyString.isEmpty(sTitle)){
			sTitle = _doc.getTitle() ;
		}

		try {
			if( _context.getAttribute("CODEFILTERED", false) ) {
				sTitle = CMyString.stripHTMLTags(sTitle) ;
			}
			String sResult = TagParseHelper.truncateTextIfNeeded(_context, sTitle) ;
			sResult = TagParseHelper.formatTextIfNeeded(_context, sResult);
			
			if( _context.getAttribute("AUTOCOLOR", true) ) {
				String sColor = _doc.getTitleColor() ;
				// Unlike parseTitle, this also skips a color stored as the literal text "null".
				if( sColor != null && (sColor = sColor.trim()).length() > 0 &&!sColor.equalsIgnoreCase("null") ) {
					StringBuffer buff = new StringBuffer() ;
					buff.append("<font color=\"")
						.append(sColor)
						.append("\">") ;
					buff.append(sResult) ;
					buff.append("</font>") ;
					sResult = buff.toString() ;
					buff.setLength(0) ;
				}
			}
			
			// AUTOLINK falls back to true. The link is skipped when this document is the page's
			// own substance, so a detail page does not link the text to itself.
			if( _context.getAttribute("AUTOLINK", true) && !_context.getPageElement().getSubstance().equals(_doc) ) {
				sResult = addAutoLink(sResult, sTitle, _context);
			}
			return new String[]{sResult} ;
		}
		catch( Exception ex ) {
			throw new WCMException( 1100,
				I18NMessage.get(WCMTagParserDocument.class,"WCMTagParserDocument.label10","解析 ") + m_host + I18NMessage.get(WCMTagParserDocument.class,"WCMTagParserDocument.label11"," 的标题失败!"), ex ) ;
		}
	}
	
	/**
	 * @see com.calbedor.components.common.publish.domain.tagparser.TagParserContentBase#getDefaultField
	 */
	protected String getDefaultField() {
		// Matches the FIELD attribute's default in getBeanInfo.
		return "DOCTITLE" ;
	}
	
	/**
	 * Parse _doc's title property.
	 */
	private String[] parseTitle(Document _doc,PublishTagContext _context) throws WCMException {
		String sTitle = _doc.getTitle() ;
		
		try {
			if( _context.getAttribute("CODEFILTERED", false) ) {
				sTitle = CMyString.stripHTMLTags(sTitle) ;
			}
			
			
			// A positive NUM reduces the title to inner text before truncation, so markup does not
			// count toward the limit.
			int nMaxLength = _context.getAttribute("NUM", 0) ;
			if( nMaxLength > 0 ) {
				sTitle = CMyString.innerText(sTitle);
			}
			
			String sResult = TagParseHelper.truncateTextIfNeeded(_context, sTitle) ;
			sResult = TagParseHelper.formatTextIfNeeded(_context, sResult);
			
			if( _context.getAttribute("AUTOCOLOR", true) ) {
				String sColor = _doc.getTitleColor() ;
				// The color must be non-blank after trimming. The text is wrapped in a font tag
				// after truncation and formatting, so the tag itself is never cut.
				if( sColor != null && (sColor = sColor.trim()).length() > 0 ) {
					StringBuffer buff = new StringBuffer() ;
					buff.append("<font color=\"")
						.append(sColor)
						.append("\">") ;
					buff.append(sResult) ;
					buff.append("</font>") ;
					sResult = buff.toString() ;
					buff.setLength(0) ;
				}
			}
			
			// Same self-link rule as in parseDocPeopleTitle, with AUTOLINK falling back to true.
			if( _context.getAttribute("AUTOLINK", true) && !_context.getPageElement().getSubstance().equals(_doc) ) {
				sResult = addAutoLink(sResult, sTitle, _context);
			}
			
			return new String[]{sResult} ;
		}
		catch( Exception ex ) {
			throw new WCMException( 1100,
				I18NMessage.get(WCMTagParserDocument.class,"WCMTagParserDocument.label10","解析 ") + m_host + I18NMessage.get(WCMTagParserDocument.class,"WCMTagParserDocument.label11"," 的标题失败!"), ex ) ;
		}
	}
	
	/**
	 * Parse text content of _doc.
	 */
	private String[] parseContent(Document _doc,PublishTagContext _context) throws WCMException {
		// Documents in a channel of type 13 render no content, since null becomes a null result
		// for the tag.
		if( _doc.getChannel().getType() == 13 )
			return null ;
		
		String sContent = _doc.getContent() ;
		if( _context.getAttribute("CODEFILTERED", false) ) {
			sContent = CMyString.stripHTMLTags(sContent) ;
		}
		
		boolean bSetAutoformat = false;
		// AUTOFORMAT is forced to true only when the tag did not set it. The finally block clears
		// it again, so the shared tag item does not keep the value for later renders.
		if( m_tagItem.getAttribute("AUTOFORMAT") == null ) 
		{
			m_tagItem.setAttribute( "AUTOFORMAT", true );
			bSetAutoformat = true;
		}
		
		try {
			String sResult = TagParseHelper.truncateTextIfNeeded(_context, sContent) ;
			
			// The WML path receives truncated but unformatted text, because makeWmlContent0
			// formats each page itself. A null return, when PAGENUM is 0 or less, falls through to
			// the single-string path.
			if(_context.getAttribute("WML", false)){
				String[] pResult = makeWMLContent(_context, sResult);
				if(pResult != null) return pResult;
			}
			
			sResult = TagParseHelper.formatTextIfNeeded(_context, sResult);
			
			// Unlike titles, AUTOLINK falls back to false for content.
			if( _context.getAttribute("AUTOLINK", false) && !_context.getPageElement().getSubstance().equals(_doc) ) {
				sResult = addAutoLink(sResult, sContent, _context);
			}
			
			return new String[]{sResult} ;
		}
		catch( Exception ex ) {
			throw new WCMException( 1100,
				I18NMessage.get(WCMTagParserDocument.class,"WCMTagParserDocument.label10","解析 ") + m_host + I18NMessage.get(WCMTagParserDocument.class,"WCMTagParserDocument.label12"," 的正文失败!"), ex ) ;
		}finally
		{
			// Runs on success, on error and on the WML early return, so the forced AUTOFORMAT
			// never outlives this call.
			if( bSetAutoformat )
				m_tagItem.setAttribute( "AUTOFORMAT", null );
		}
	}
	
	/**
	 * 
	 * <p>Create the WML text for format for wireless</p>
	 * 
	 * @param   _context
	 * @param   _sResult
	 * @return  String[]
	 * @throws  com.calbedor.infra.common.WCMException
	 */
	private String[] makeWMLContent(PublishTagContext _context, String _sResult) throws WCMException {
		//处理WML相关的格式化字符串，返回函数调用者后，函数返回，跳过以下非WML处理过程
		return makeWmlContent0(_context, _sResult);
	}
	//---------------------WML相关操作函数------------------------------------
	/**
	 * 按照缺省的设置最大长度进行文章分段处理
	 * 
	 * @param   _context
	 * @param   _sResult
	 * @return  String[]
	 * @throws  com.calbedor.infra.common.WCMException
	 */
	private String[] makeWmlContent0(PublishTagContext _context, String _sResult) throws WCMException {
		//每页最大长度
		int nMaxNum = _context.getAttribute("PAGENUM", 900);
		// A limit of 0 or less returns null, and parseContent then renders the content as one
		// string.
		if (nMaxNum <= 0) return null;
		//文档文件名及扩展名
		String sFileName = PublishPathCompass.makeDetailPageFileName((IPublishContent)_context.getPageElement());
		String sFileExt = _context.getPageContext().getTemplate().getOutputFileExt();
		
		List list = new ArrayList(5);
		StringBuffer buff = new StringBuffer(1024);
		// Each character is weighted 1 if ASCII and 3 otherwise.
		int nEnLen = 1;//英文字符长度
		int nChLen = 3;//中文字符长度
		
		int nCurrLen = 0;
		int nPageIndex = 0;
		int nGet = 0;
		
		String temp = null;
		char[] chars = _sResult.toCharArray();
		int len = chars.length;
		
		// For example, with PAGENUM 900 and 400 non-ASCII characters, character 300 brings the
		// total to exactly 900, which is not above the limit. Character 301 makes it 903, so the
		// first page holds 300 characters and the remaining 100 go to the last page.
		for(int i=0; i<len; i++) {
			char ch = chars[i];
			//取当前值
			nCurrLen = (ch <= 0x7F) ? nEnLen : nChLen ;
			//累加值
			nGet += nCurrLen;
			//如果超过每页设定的最大值，则分段
			if (nGet > nMaxNum) {
				//格式化当前段
				temp = TagParseHelper.formatTextIfNeeded(_context, buff.toString());
				//开始记录
				buff.setLength(0);
				// The page text is formatted before the navigation markup is appended, so the
				// links are not run through formatting. Every page closed in this loop gets a next
				// link because more text follows.
				buff.append(temp);
				
				buff.append("<br />");
				buff.append(makeCurrNavContent(sFileName, sFileExt, nPageIndex, true));
				//添加到生成的WML页面数组
				list.add(buff.toString());
				//重置，准备下一次累加动作
				buff.setLength(0);
				// The count restarts at the current character's weight, because that character
				// opens the next page.
				nPageIndex++;
				//重置
				nGet = nCurrLen;
			}
			//添加每个字符
			buff.append(ch);
		}
		//根据WML页码需要，添加相应的导航内容
		int nImgCount = 0;
		try {
			// A missing or non-numeric PAGVAR_WMLIMGCOUNT is swallowed, leaving nImgCount at 0.
			// Otherwise nImgCount is the attribute value minus one.
			temp = (String)_context.getPageContext().getExtraAttribute("PAGVAR_WMLIMGCOUNT");
			nImgCount = Integer.parseInt(temp) - 1;
		}
		catch (Exception e) {
		}
		
		//添加最后一页的数据，若其构成算不满一页也算上
		if (buff.length() > 0) {
			temp = TagParseHelper.formatTextIfNeeded(_context, buff.toString());
			buff.setLength(0);
			buff.append(temp);
			// A single text page gets navigation only when nImgCount is above nPageIndex. A next
			// link is added only in that case too.
			if (nPageIndex > 0 || nImgCount > nPageIndex) {
				buff.append("<br />");
				buff.append(makeCurrNavContent(sFileName, sFileExt, nPageIndex, (nImgCount>nPageIndex)));
			}
			list.add(buff.toString());	
			buff.setLength(0);
		}
		
		buff.setLength(0);
		// Adds nImgCount - nPageIndex pages that hold navigation only, and all but the last of
		// them get a next link. For example, an attribute of 5 with two text pages gives nImgCount
		// 4 and adds pages 2, 3 and 4, for five in total.
		nImgCount -= nPageIndex;
		while(--nImgCount >= 0) {
			buff.append("<br />");
			nPageIndex++;
			buff.append(makeCurrNavContent(sFileName, sFileExt, nPageIndex, (nImgCount > 0)));
			list.add(buff.toString());
			buff.setLength(0);
		}
		//构造数据
		String[] result = new String[list.size()];
		// Each array element is one WML page, in page order.
		result = (String[])(String[])list.toArray(result);
		return result;
	}
	//各页导航条构造函数
	private static String makeCurrNavContent(String _sFileName, String _sFileExt, int _nIndex, boolean _bDisplayPre) {
		StringBuffer sbNavContent = new StringBuffer();
		// The previous link for page 1 points to the unsuffixed page 0. For example, with "doc"
		// and "wml", index 2 links back to doc_1.wml and forward to doc_3.wml.
		if (_nIndex > 0) {//前一页
			String sURL = null;
			if (_nIndex == 1) {
				sURL = _sFileName + "." + _sFileExt;
			}
			else {
				sURL = _sFileName + "_" + (_nIndex - 1) + "." + _sFileExt;
			}
			sbNavContent.append("<a href=\"" + sURL + I18NMessage.get(WCMTagParserDocument.class,"WCMTagParserDocument.label13","\">&lt;&lt;上一页</a>"));
			sbNavContent.append("&nbsp;&nbsp;");
		}
		//如果有下一页，则添加下一页链接
		if (_bDisplayPre) {//下一页
			String sURL = _sFileName + "_" + (_nIndex + 1) + "." + _sFileExt;
			sbNavContent.append("<a href=\"" + sURL + I18NMessage.get(WCMTagParserDocument.class,"WCMTagParserDocument.label14","\">下一页&gt;&gt;</a>"));
		}
		return sbNavContent.toString();
	}
	
	/**
	 * Parse html format of _doc.
	 */
	private String[] parseHtmlContent(Document _doc,PublishTagContext _context) throws WCMException {
		// As in parseContent, a channel of type 13 renders nothing.
		if( _doc.getChannel().getType() == 13 )
			return null ;
		// Non-type-20 documents skip HTML parsing. Type 40 documents get the SWF viewer markup,
		// and other types get stored DOCPUBHTMLCON, with AUTOFORMAT forced and restored as in
		// parseContent.
		if (_doc.getType() != 20) {
			boolean bSetAutoformat = false;
			try {
				if (m_tagItem.getAttribute("AUTOFORMAT") == null)
				{
					m_tagItem.setAttribute("AUTOFORMAT", true);
					bSetAutoformat = true;
				}
				
				if (_doc.getType() != 40) {
					return this.parseHostNormalProperty(
							"DOCPUBHTMLCON", _context);
				} else {
					return new String[] {makeSWFViewHTML(_doc,_context)};
				}
			}
			finally {
				if (bSetAutoformat)
					m_tagItem.setAttribute("AUTOFORMAT", null);
			}
		}
		
		String sResult = null ;
		try {
			sResult = 
				new HTMLContentParseHelper().makeHTMLContentParsed(_context, _doc.getPubHtmlContent() ) ;
			// Removes each TRS_COMMENT element, case-insensitively and across lines. When the
			// parsed HTML is empty, the plain content is used instead.
			sResult = sResult.replaceAll("(?is)<TRS_COMMENT.*?>.*?</TRS_COMMENT>","");
			if( sResult == null || sResult.length() == 0 )
				sResult = _doc.getContent() ;
			
			// Attribute cleaning, tag exclusion and tag inclusion run in that order, each only
			// when its attribute is not empty, and all of them run before formatting.
			String sCleanTagsAttrs = _context.getAttribute("cleanattrs4tags");
			if(!CMyString.isEmpty(sCleanTagsAttrs))
			{
				sResult  = CMyString.cleanAttributes4Tags(sResult,sCleanTagsAttrs);
			}
			String sExcludeTags= _context.getAttribute("excludetags");
			if(!CMyString.isEmpty(sExcludeTags))
			{
				sResult = CMyString.excludeTags(sResult,sExcludeTags);
			}
			String sIncludeTags= _context.getAttribute("includetags");
			if(!CMyString.isEmpty(sIncludeTags))
			{
				sResult = CMyString.includeTags(sResult,sIncludeTags);
			}
			sResult = 
				TagParseHelper.formatTextIfNeeded(_context, sResult) ;
			
			// On content pages the HTML may be split into several page strings. Other pages get
			// one string.
			if( _context.getPageElement() instanceof IPublishContent )
				return TagParseHelper.separatePages(sResult) ;
				
			return new String[]{sResult} ;
		}
		catch( Exception ex ) {
			throw new WCMException( 1100,
				I18NMessage.get(WCMTagParserDocument.class,"WCMTagParserDocument.label10","解析 ") + m_host + I18NMessage.get(WCMTagParserDocument.class,"WCMTagParserDocument.label12"," 的正文失败!"), ex ) ;
		}
	}
	
	/**
	 * Derives the sibling .swf name by replacing the extension: "report.pdf" has its last dot at 6
	 * and becomes "report.swf". Any exception inside the try gives an empty string, so the tag
	 * renders nothing instead of failing.
	 */
	private String makeSWFViewHTML(Document _doc,PublishTagContext _context) {
		String sFileName = _doc.getPropertyAsString("DOCFILENAME");
		// A null DOCFILENAME throws here, before the try, so it reaches parseHostSpecialProperty
		// instead of producing an empty string.
		int nPos = sFileName.lastIndexOf('.');
		String sFileExt = CMyFile.excludeFileExt(sFileName);
		// Returns an empty string when the value from excludeFileExt equals "swf", or when the
		// name has no dot past its first character.
		if (sFileExt.equals("swf") || nPos <= 0)
			return "";
		String sSWFFileName  = sFileName.substring(0, nPos + 1) + "swf";
		try
		{
			String sAbsoluteSWFFileName = FilesMan.getFilesMan().mapFilePath(sSWFFileName, 0)
				+ sSWFFileName;
			// The .swf file must already exist in file storage. If it does not, nothing is
			// published and an empty string is returned.
			if (!CMyFile.fileExists(sAbsoluteSWFFileName))
				return "";
			//发布swf文件
			distributionDocFile(_doc, _context, sSWFFileName);
			//发布源文件
			distributionDocFile(_doc, _context, sFileName);
			
			// With pdfurlonly set, the URL of the source file is built the same way as in
			// parseRecFileURL.
			if(_context.getAttribute("pdfurlonly", false)) {
				String sUrl = _context.getPathCompass().getAbsoluteHttpPath(_context.getUpperHost());
				sUrl = sUrl + sFileName;
				if( !_context.getAttribute("UrlIsAbs", false) ) {
					sUrl = HtmlUtil.calRelativePath(sUrl, _context.getPageHttpPath());
				}
				return sUrl;
			}
			
			// Reads the swf_view.html resource as UTF-8 and substitutes the SWF name for each
			// SWF_FILENAME placeholder.
			String sViewHTML = 
				CMyFile.readFile(CMyFile.mapResouceFullPath("swf_view.html"), "utf-8");
			sViewHTML = CMyString.replaceStr(sViewHTML, "SWF_FILENAME", sSWFFileName);
			return sViewHTML;
		}
		catch(Exception e) {
			return "";
		}
	}
	
	/**
	 * Copies a stored file into the upper host's local publish directory, creating the directory
	 * if needed. Outside preview it also passes the file to the context's distribute ship. A
	 * missing source file returns quietly, and failures are logged rather than thrown.
	 */
	private void distributionDocFile(Document _doc,PublishTagContext _context,String _sFileName) {
		try
		{
			boolean bPreview = _context.isPreview() ;
			PublishPathCompass compass = _context.getPathCompass() ;
			IPublishContent publishContent = 
				(IPublishContent)_context.getUpperHost() ;
			
			String sSrcFilePathName = FilesMan.getFilesMan()
				.mapFilePath(_sFileName, 0) + _sFileName;
			if (!CMyFile.fileExists(sSrcFilePathName)) {
				return;
			}

			String sLocalPath = compass.getLocalPath(publishContent, bPreview) ;
			PublishSyncGlobalTuner.insureLocalPathExists(sLocalPath);
			// The local copy is made for both preview and live publishing; only live publishing
			// also distributes the file.
			CMyFile.copyFile(sSrcFilePathName, sLocalPath  +_sFileName);
			if( !bPreview ) {
				_context.getFileDistributeShip()
					.distributeFile(sSrcFilePathName, publishContent, null, true);
			}
		}
		catch( Exception ex ) {
			s_logger.error( I18NMessage.get(WCMTagParserDocument.class,"WCMTagParserDocument.label15","发布") + _doc +
					I18NMessage.get(WCMTagParserDocument.class,"WCMTagParserDocument.label16","的外部失败！"),
				ex ) ;
		}
	}
	
	/**
	 * Parse published time of _doc.
	 * <br>The _doc maybe dirty, in this case, we should load it's 
	 * published time from database.
	 */
	private String[] parsePublishedTime(Document _doc,PublishTagContext _context) throws WCMException {
		// The upper host's folder must be of type 101; any other folder, or none, throws code 10.
		// The time comes from the document's DOCPUBTIME, then from the database row for this
		// document and folder, and finally from the current time.
		IPublishFolder folder = _context.getUpperHost().getFolder() ;
		if( folder != null && folder.getType() == 101 ) {
			try {
				CMyDateTime dtValue = _doc.getPropertyAsDateTime("DOCPUBTIME") ;
				if( dtValue == null || dtValue.isNull() ) {
					dtValue = loadPublishedTimeFromDB(_doc, folder) ;
					if( dtValue == null || dtValue.isNull() )
						dtValue = CMyDateTime.now() ;
				}
				
				return parseProperty(dtValue, _context) ;
			}
			catch( Exception ex ) {
				throw new WCMException( 1100,
					I18NMessage.get(WCMTagParserDocument.class,"WCMTagParserDocument.label10","解析 ") + m_host + I18NMessage.get(WCMTagParserDocument.class,"WCMTagParserDocument.label17"," 的发布时间失败!"), ex ) ;
			}
		}
		else {
			throw new WCMException( 10,
				"Parameter of channel folder required!" ) ;
		}
	}
	
	private CMyDateTime loadPublishedTimeFromDB(Document _doc,
		IPublishFolder _folder) throws WCMException {
		// Fetches at most one row, matched on both the document id and the folder id.
		final String SQL = "SELECT DOCPUBTIME FROM WCMCHNLDOC WHERE DOCID=? AND CHNLID=?" ;
		DBManager dbManager = null ;
		Connection oConn = null ;
		PreparedStatement oPreStmt = null ;
		ResultSet rsData = null ;
		
		try {
			dbManager = DBManager.getDBManager();
			oConn = dbManager.getConnection();
			
			oPreStmt = oConn.prepareStatement(SQL) ;
			oPreStmt.setInt(1, _doc.getId()) ;
			oPreStmt.setInt(2, _folder.getId()) ;
			
			oPreStmt.setMaxRows(1);
			
			rsData = oPreStmt.executeQuery();
			// No matching row gives null, and the caller then falls back to the current time.
			if( rsData == null || !rsData.next() )
				return null ;
			
			CMyDateTime dtValue = new CMyDateTime() ;
			dtValue.setDateTimeWithRs(rsData, 1) ;
			return dtValue ;
		}
		catch( Exception ex ) {
			throw new WCMException( 1100,
				"Failed to load the doucment published time from database!", ex ) ;
		}
		finally {
			// The close calls run on every path, including the early return, and any error they
			// raise is swallowed. The connection is handed back to DBManager, not closed.
			if( rsData != null )
				try{ rsData.close() ; }catch( Exception ex ) { }
			if( oPreStmt != null )
				try{ oPreStmt.close(); }catch( Exception ex ) { }
			if( (oConn != null)&&( dbManager != null ) )
				dbManager.freeConnection(oConn);
		}
	}
	
	/**
	 * Parse source of _doc.
	 */
	private String[] parseSource(Document _doc,PublishTagContext _context) throws WCMException {
		Source docSource = null;
		try {
			docSource = _doc.getSource();
			// When the document has no Source, it uses the DOCSOURCENAME text (truncated). Failing
			// that, a positive source id gives a placeholder, so id 12 gives "SRC-12"; otherwise
			// it returns null.
			if(docSource == null) {
				String sSourceName = _doc.getPropertyAsString("DOCSOURCENAME");
				if(!CMyString.isEmpty(sSourceName)) {
					sSourceName = TagParseHelper.truncateTextIfNeeded(_context, sSourceName);
					return new String[]{sSourceName};
				}
				int nSourceId = _doc.getSourceId();
				if (nSourceId > 0)  {
					return new String[]{"SRC-" + nSourceId};
				}
				return null;
			}
			
			String sFullValue = docSource.getName();
			String sResult = 
				TagParseHelper.truncateTextIfNeeded(_context, sFullValue) ;
			
			//construct the link to the source.
			if( _context.getAttribute("AUTOLINK", false ) ) {
				String sLink = docSource.getLink() ;
				if( sLink != null && (sLink=sLink.trim()).length() > 0 ) {
					String sTarget = _context.getAttribute("TARGET"); 
					String sExtra = _context.getAttribute("EXTRA");
					sResult = HtmlUtil.renderLink(
							sLink, sTarget, sFullValue, sExtra,
							sResult, _context.getAttribute("LINKTEXT"));
				}
			}
			
			return new String[]{sResult} ;
		}
		catch(Exception ex) {
			throw new WCMException( 1100,
				"Failed to parse the document source!", ex);
		}
	}
	
	/**
	 * Parse the name of owner-channel of _doc.
	 */
	private String[] parseHomeName(Document _doc,PublishTagContext _context) throws WCMException {
		Channel channel = _doc.getChannel() ;
		// This throw is outside the try, so it reaches the caller with its own message rather than
		// the channel-name one.
		if( channel == null )
			throw new WCMException(I18NMessage.get(WCMTagParserDocument.class,"WCMTagParserDocument.label18","获取 ") + _doc + I18NMessage.get(WCMTagParserDocument.class,"WCMTagParserDocument.label19"," 的所属频道失败!") );
		
		String sHomeName = (String)channel.getProperty("CHNLDESC") ;
		try {
			String sResult = TagParseHelper.truncateTextIfNeeded(_context, sHomeName) ;
			sResult = TagParseHelper.formatTextIfNeeded(_context, sResult);
			
			// AUTOLINK falls back to true. A link channel uses its external URL. Any other channel
			// uses its absolute path, made relative to the page unless URLISABS is true.
			if( _context.getAttribute("AUTOLINK", true) ) {
				String sURL = null ;
				IPublishFolder folder = (IPublishFolder)PublishElementFactory.makeElementFrom(channel) ;
				if( folder.isLink() ) {//外部链接频道
					sURL = folder.getLinkUrl() ;
				}
				else {
					PublishPathCompass compass = _context.getPathCompass() ;
					sURL = compass.getAbsoluteHttpPath(folder);
					if( !_context.getAttribute("URLISABS", false) ) {
						sURL = HtmlUtil.calRelativePath(sURL, _context.getPageHttpPath());
					}
				}
				sResult = TagParseHelper.addAutoLink(sURL, sResult, sHomeName, _context) ;
			}
			return new String[]{sResult} ;
		}
		catch( Exception ex ) {
			throw new WCMException(
				I18NMessage.get(WCMTagParserDocument.class,"WCMTagParserDocument.label10","解析 ") + _doc + I18NMessage.get(WCMTagParserDocument.class,"WCMTagParserDocument.label20"," 的所属频道名称失败!"), ex ) ;
		}
	}
	
	/**
	 * Parse the true name of the creator of _doc.
	 */
	private String[] parseTrueUserName(Document _doc) throws WCMException {
		// Uses the creator's true name, falling back to the stored creator name when there is no
		// creator or the true name is empty. The result can still be null.
		String result = null ;
		try {
			User cruser = _doc.getCrUser() ;
			if(( cruser != null ))
				result = cruser.getTrueName() ;
			
			if( CMyString.isEmpty(result) )
				result = _doc.getCrUserName() ;
			
			return new String[]{result} ;
		}
		catch(Exception e) {
			throw new WCMException(
				I18NMessage.get(WCMTagParserDocument.class,"WCMTagParserDocument.label10","解析 ") + _doc + I18NMessage.get(WCMTagParserDocument.class,"WCMTagParserDocument.label21"," 的创建者真实名称失败!"), e);
		}
	}
	
	/**
	 * 获取字符串的字节数<br>
	 * ASCII:1<br>
	 * Others:2<br>
	 */
	public static int getBytesLength(String _string) {
		// A null string counts as 0. For example, "ab" followed by one Chinese character counts as
		// 4, unlike the weight of 3 per non-ASCII character that WML paging uses.
		if(_string == null) return 0;
		char[] srcBuff =_string.toCharArray();
		int nGet = 0;
		for(int i=0; i<srcBuff.length; i++) {
			char aChar = srcBuff[i];
			nGet +=((aChar <= 0x7F) ? 1 : 2);
		}
		return nGet;
	}

	private String[] parseHomeSite(Document _doc,PublishTagContext _context,int propertyId) throws WCMException {
		Channel channel = _doc.getChannel() ;
		// A missing channel throws here, outside the try, with a fixed message that is not
		// localized.
		if( channel == null )
			throw new WCMException("获取 " + _doc + " 的所属频道失败!") ;
		
		WebSite site = channel.getSite() ; 
		
		// HOME_SITE gives the site description and HOME_SITENAME gives the site name.
		String sHomeName = propertyId == HOME_SITE ? site.getDesc() : site.getName();
		try {
			String sResult = TagParseHelper.truncateTextIfNeeded(_context, sHomeName) ;
			sResult = TagParseHelper.formatTextIfNeeded(_context, sResult);
			
			// AUTOLINK falls back to false. When it is set, the link target is the site folder's
			// root domain.
			if( _context.getAttribute("AUTOLINK", false) ) {
				IPublishFolder folder = (IPublishFolder)PublishElementFactory.makeElementFrom(site) ;
				String sURL = folder.getRootDomain() ;
				sResult = TagParseHelper.addAutoLink(sURL, sResult, sHomeName, _context) ;
			}
			return new String[]{sResult} ;
		}
		catch( Exception ex ) {
			throw new WCMException("解析 " + _doc + " 的所属站点失败!", ex ) ;
		}
	}

}
