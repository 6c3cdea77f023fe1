/*
 * Splits a detail document's HTML body into pages at TRS_PAGE_SEPARATOR markers and returns one
 * string per page. parse finds the page element's document. parseHtmlContent builds the body with
 * image paths rewritten and copies the body's attached files into the publish location.
 * separatePages cuts the body into pages, carries the first page's custom style and wrapper DIV
 * onto the later pages, and can append a paging script to each page. The tag item set through
 * setTagItem is read for warnings and dropped by clear.
 */
package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.content.HTMLContent;
import com.calbedor.components.common.publish.config.PublishServerConfigMapper;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.domain.publisher.PublishSyncGlobalTuner;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.publish.tagparser.WCMTagParserDocument;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.html.HtmlElement;
import com.calbedor.infra.util.html.HtmlElementFinder;
import com.calbedor.infra.util.html.HtmlUtil;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class TagParserPageNav4Detail implements ITagParser
{

	/**
	 * Bean info is built on the first getBeanInfo call and reused by every instance after that.
	 */
	private static TagBeanInfo s_TagBeanInfo = null;
	
	/**
	 * This tag item is read only when parse reports a wrong host, so setTagItem must run before
	 * parse meets a page that is not a document.
	 */
	protected TagItem m_tagItem;  
	private static final String FLAG_START_STYLE = "<style id=_Custom_V6_Style";
	private static final String FLAG_END_STYLE = "</style>";

	Logger m_logger = Logger.getLogger(TagParserPageNav4Detail.class);
	
	/**
	 * Returns null, so this tag reports no template references.
	 */
	public TemplateQuote[] analyzeQuotes(IPublishFolder _root)
	    throws WCMException
	{ 
		return null;
	}

	public TagBeanInfo getBeanInfo()
	{
		if(s_TagBeanInfo == null)
		{
			TagBeanInfo tbi = new TagBeanInfo();
			tbi.setName("TRS_PAGENAV4DETAIL");
			
			tbi.setDesc("TRS_PAGENAV4DETAIL");
			
			s_TagBeanInfo = tbi;
		}
		
		return s_TagBeanInfo;
		
	}

	/**
	 * Returns null and adds a warning to the context when the page element is not a Document.
	 * Otherwise it returns the pages of the document's body, or null when no body is produced.
	 */
	public String[] parse(PublishTagContext _context) throws WCMException
	{
		CMSObj host = findHost(_context);
		if(!(host instanceof Document))
		{
			StringBuffer sb = new StringBuffer(256);
			sb.append(m_tagItem.getDescWithPos()).append(
					I18NMessage.get(WCMTagParserDocument.class, "TagParserPageNav4Detail.label1", "置标使用的场景不对,"));
			sb.append(I18NMessage.get(WCMTagParserDocument.class, "TagParserPageNav4Detail.label2", "可能直接用在了概览页面中或者其它非TRS_DOCUMENTS概览置标中！[tag-host="));
			sb.append(host).append(']');
			_context.addWarning(sb.toString());
			return null;
		}
		
		Document _document = (Document) host;
		
		String sContent = parseHtmlContent(_document,_context);
		if(sContent == null)
			return null;
		return separatePages(_context,sContent);
		
	}
	
	/**
	 * Image paths in the body point at the upper host's publish directory. The path is an absolute
	 * URL when the UrlIsABS attribute is true, and otherwise relative to the current page's URL.
	 */
	private String parseHtmlContent(Document _doc, PublishTagContext _context) throws WCMException
	{
		// channels of type 13 produce no content
		if(_doc.getChannel().getType() == 13){
			return null;
		}
		
		// only HTML documents (type 20) are handled
		if(_doc.getType() != 20){
			return I18NMessage.get(WCMTagParserDocument.class, "TagParserPageNav4Detail.label1", "置标使用的场景不对,");
		}
		String sResult = null;
		try{
			// The upper host is cast to IPublishContent, so the enclosing host must be a content
			// element; a failed cast is wrapped below like any other error.
			IPublishContent content = (IPublishContent) _context.getUpperHost();
			String sImagePath1 = _context.getPathCompass().getAbsoluteHttpPath(content.getRealHome());
			String sImagePath2 = PublishPathCompass.calSubDirectory(content, false);  
			
			String sImagePath = sImagePath1 + sImagePath2;
			if(!_context.getAttribute("UrlIsABS", false))
			{
				sImagePath = HtmlUtil.calRelativePath(sImagePath, _context.getPageHttpPath());
			}
			sResult = _doc.getHtmlContentWithImgFilter(sImagePath, true, true);
			if (sResult != null)
				sResult = sResult.replaceAll("(?is)<TRS_COMMENT.*?>.*?</TRS_COMMENT>", "");
			// An empty HTML body falls back to the plain content and skips file copying, because
			// only the HTML body is scanned for attached files.
			if (sResult == null || sResult.length() == 0)
			{
				sResult = _doc.getContent();
			}
			else
			{
				distributionHTMLContentFiles(_doc,_context);
			}
			// Formatting runs on the HTML body and on the fallback text alike.
			sResult = TagParseHelper.formatTextIfNeeded(_context, sResult);
			return sResult;
		} catch(Exception ex){
			throw new WCMException(
					1100,
					I18NMessage.get(WCMTagParserDocument.class, "TagParserPageNav4Detail.label3", "解析正文失败!"),
					ex); 
		}
	}
	/**
	 * Copies each file referenced by the document's published HTML body into the local publish
	 * directory. Outside preview it also hands each file to the context's distribution. Failures
	 * are only logged, so publishing of the page continues.
	 */
	private void distributionHTMLContentFiles(Document _doc,PublishTagContext _context)
	{
		if(_doc.getType() != 20)
			return;

		try{
			HTMLContent oHTMLContent = new HTMLContent(_doc.getPubHtmlContent());
			List listFiles = oHTMLContent.getWCMFiles();
			int nSize = listFiles.size();		
			if(nSize <= 0)
				return;

			boolean bPreview = _context.isPreview();
			PublishPathCompass compass = _context.getPathCompass();

			IPublishContent publishContent = (IPublishContent) _context.getUpperHost();
			
			for(int i = 0; i < nSize; i++)
			{
				String sFileName = (String)listFiles.get(i);			
				if(sFileName == null)
					continue;
				// The source path is the mapped storage directory followed by the file name; a
				// name whose file does not exist is skipped.
				String sSrcFilePathName = FilesMan.getFilesMan().mapFilePath(sFileName, 0) + sFileName;
				if(!CMyFile.fileExists(sSrcFilePathName))
					continue;
				String sLocalPath = compass.getLocalPath(publishContent, bPreview);
				// The target directory is created first because the copy writes straight to
				// sLocalPath plus the file name.
				PublishSyncGlobalTuner.insureLocalPathExists(sLocalPath) ;

				CMyFile.copyFile(sSrcFilePathName, sLocalPath + sFileName);
				if(!bPreview)
					_context.getFileDistributeShip().distributeFile(sSrcFilePathName, publishContent, null, true);
			}

		}catch(Exception ex){
			m_logger.error(I18NMessage.get(WCMTagParserDocument.class, "WCMTagParserDocument.label15", "发布") + _doc + I18NMessage.get(WCMTagParserDocument.class, "WCMTagParserDocument.label16", "的HTML正文图片失败！"), ex);
		}
	}
	
	/**
	 * Example: "A<sep1>B<sep2>C" gives the pages A, B and C. Text before or between separators
	 * becomes a page, and text after the last separator becomes the final page. With no separator
	 * the whole text comes back as one page.
	 */
	public String[] separatePages(PublishTagContext _context, String _sText)
	{
		Pattern pattern = Pattern.compile("(?is)<TRS_PAGE_SEPARATOR.*?>.*?</TRS_PAGE_SEPARATOR>");
		Matcher matcher = pattern.matcher(_sText);
		String[] results = new String[1];
		int nPages = 0;
		int nLength = _sText.length();
		int nNextStart = 0;
		// titles stays one slot longer than the number of separators seen. Slot 0 holds the first
		// separator's firstPageTitle and slot n holds the n-th separator's pageTitle, so two
		// separators give three titles for three pages.
		String [] titles = new String[1]; 
		
		while (matcher.find())
		{
			nPages ++;
			String[] temp = new String[nPages];
			System.arraycopy(results, 0, temp, 0, nPages - 1);
			results = temp;
			
			temp = new String[nPages + 1];
			System.arraycopy(titles, 0, temp, 0, nPages);
			titles = temp;
			String sepTitleTag = matcher.group();
			HtmlElementFinder finder = new HtmlElementFinder(sepTitleTag);
			HtmlElement ele = finder.findNextElement("TRS_PAGE_SEPARATOR");
			// A missing pageTitle becomes an empty string, while a missing firstPageTitle stays
			// null.
			String pageTitle = CMyString.showEmpty(ele.getAttributeValue("pageTitle"),"");
			if(nPages == 1){
				String firstPageTitle = ele.getAttributeValue("firstPageTitle");
				titles[0] = firstPageTitle;
			}
			titles[nPages] = pageTitle;
			
			results[nPages - 1] = _sText.substring(nNextStart, matcher.start());
			nNextStart= matcher.end();
			// The search stops when at most one character follows the last match. The block below
			// still turns any remaining text into the final page.
			if( nNextStart +1 >= nLength){
				break;
			}
		}
		// Adds the text after the last separator as the final page; nNextStart>0 means at least
		// one separator was found.
		if(nNextStart>0&&nNextStart<nLength){
			nPages ++;
			String[] temp = new String[nPages];
			System.arraycopy(results, 0, temp, 0, nPages - 1);
			results = temp;
			results[nPages - 1] = _sText.substring(nNextStart);	
		}
		
		// Zero pages means no separator matched. One page means a single separator sat at the end
		// of the text, leaving only the text before it.
		if(nPages <= 0)
			return new String[]{_sText};
		else if(nPages == 1)
			return results;
		
		// When the first page holds a custom style block and an auto-added wrapper DIV, the later
		// pages lack both unless they are copied in here.
		String sStyle = extractStyleHTML(results[0]);
		String sDivStartHTML = null;
		if(sStyle != null)
			sDivStartHTML = extractDivStartHTML(results[0]);

		if(sDivStartHTML != null)
		{
			results[0] = results[0] + "</DIV>";
			// The first page is closed with </DIV>. Middle pages get the opening DIV and style
			// plus a closing tag. The last page gets only the opening DIV and style, so it relies
			// on the body's own closing tag falling on that page.
			results[results.length - 1] = sDivStartHTML + sStyle + results[results.length - 1];
			for(int i=1; i < results.length - 1; i++)
			{
				results[i] = sDivStartHTML + sStyle + results[i] + "</DIV>";
			}
		}
		try {
			// With the server option on, each page gets a script holding its 1-based page number,
			// the page count and the separator titles. An error here is printed, and the pages are
			// returned with whatever scripts were already appended.
			if(PublishServerConfigMapper.isDetailPageSeperateTo51Style()){
				for(int i=0;i<results.length;i++){
					System.out.println("for: "+results[i]);
					results[i] += outputVar(_context,titles,i,results.length);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		System.out.println(results[0]);
		m_logger.debug(results[0]);
		return results;
	}
	
	/**
	 * Builds the script for page nIndex, counted from 0. In the browser the script takes the URL
	 * from its last "/t" and cuts off the query, or the fragment when there is no query. It then
	 * splits name and extension, and on later pages drops the "_" + (page - 1) suffix: on page 2,
	 * "/t123_1.html" gives the name "/t123" and the extension "html". titles are joined with "~"
	 * and escaped for a JavaScript string.
	 */
	private static String outputVar(PublishTagContext _context,String[] titles,int nIndex,int nSize){
		String sScript = "\n<SCRIPT language=\"javascript\">\n"
			+"  var nCurrPage = "+(nIndex+1)+"\n"
			+"  var nPageCount = "+nSize+"\n"
			+"  var arrTitle = \""+CMyString.filterForJs(CMyString.join(titles, "~"))+"\"\n\n"
			+"  var sValue = window.location.href;\n"
			+"  var nFileStartPos = sValue.lastIndexOf('/t');\n"
			+"  var sFile = sValue.substring(nFileStartPos);\n"
			+"  var nFileEndPos = sFile.indexOf('?');\n"
			+"  if(nFileEndPos < 0){\n"
			+"      nFileEndPos = sFile.indexOf('#');\n"
			+"  }\n"
			+"  if(nFileEndPos > 0){\n"
			+"      sFile = sFile.substring(0, nFileEndPos);\n"
			+"  }\n"
			+"  var nFileNameEndPos = sFile.lastIndexOf('.');   \n"
			+"  var sFileExt = sFile.substring(nFileNameEndPos+1);\n"
			+"  var sFileName = sFile.substring(0, nFileNameEndPos);\n"
			+"  if(nCurrPage>1){\n"
			+"      var nFileNameStartPos = sFileName.lastIndexOf('_'+ (nCurrPage-1));  \n"
			+"      sFileName = sFileName.substring(0, nFileNameStartPos);  \n"
			+"  }\n"
			+ "</SCRIPT>";
		return sScript;
	}
	
	/**
	 * Returns the substance of the page element, and throws WCMException when the context has no
	 * page element.
	 */
	protected CMSObj findHost(PublishTagContext _context)
		throws WCMException{
		IPublishElement content;
		
		content = _context.getPageElement();
		if(content == null)
			throw new WCMException(
					234,
					"Upper host object required in tag context!");
		
		return content.getSubstance();
	}
	
	/**
	 * Drops the tag item so that this parser holds no state between tags.
	 */
	public void clear(){
		if (m_tagItem != null) {
			m_tagItem = null;
		}
	}	
	
	public void setTagItem(TagItem _item) {
		m_tagItem = _item;
	}
	
	/**
	 * Returns the text from the custom style marker through its closing </style>. Returns null
	 * when the marker is not found past position 0 or has no closing tag.
	 */
	private static String extractStyleHTML(String _sContent)
	{
		int nStartPos = _sContent.indexOf(FLAG_START_STYLE);
		if(nStartPos <= 0)
			return null;

		// Searching from 10 characters past the marker start begins inside the marker itself,
		// which is longer than 10 characters.
		int nEndPos = _sContent.indexOf(FLAG_END_STYLE, nStartPos+10);
		if(nEndPos <= 0)
			return null;
		
		return _sContent.substring(nStartPos, nEndPos + FLAG_END_STYLE.length());		
	}

	/**
	 * Returns the opening tag, through its first ">", of the first DIV whose id starts with
	 * TRS_AUTOADD in single or double quotes. Returns null when no such DIV exists.
	 */
	private static String extractDivStartHTML(String _sContent)
	{
		int nDivStartPos = _sContent.indexOf("<DIV id='TRS_AUTOADD");
		if(nDivStartPos < 0)
			nDivStartPos = _sContent.indexOf("<DIV id=\"TRS_AUTOADD");
		if(nDivStartPos < 0)
			return null;
		
		int nDivEndPos = _sContent.indexOf(">", nDivStartPos+6);
		if(nDivEndPos < 0)
			return null;
		
		return _sContent.substring(nDivStartPos, nDivEndPos + 1);	
	}
	
}
