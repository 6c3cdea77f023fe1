/*
 * Splits a published document's HTML body into pages at TRS_PAGE_SEPARATOR markers for the
 * TRS_PAGENAV4DETAIL tag. parse gets the host object from the page element, then calls
 * parseHtmlContent, which renders the body with rebased image paths and copies the files it
 * references. separatePages then cuts the text into pages, re-wraps each page in the body's
 * auto-added DIV and style block, and can append a script of page variables. The result holds one
 * array entry per page. setTagItem must be called before parse in case the host is not a Document,
 * because that warning reads m_tagItem.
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

/**
 * TRS标签(TRS_DOCUMENT) 正文单独置标之后
 * 自动分页的标签（TRS_PAGENAV4DETAIL）
 */
public class TagParserPageNav4Detail implements ITagParser {

	/**
	 * Shared by all instances and built on the first getBeanInfo call.
	 */
	private static TagBeanInfo s_TagBeanInfo;
	/**
	 * Supplies the tag description and position used in the wrong-host warning; clear resets it to
	 * null.
	 */
	protected TagItem m_tagItem;
	/**
	 * Start marker of the custom style block that is copied onto the later pages; FLAG_END_STYLE
	 * marks where the block ends.
	 */
	private static final String FLAG_START_STYLE = "<style id=_Custom_V6_Style";
	private static final String FLAG_END_STYLE = "</style>";
	
	Logger m_logger = Logger.getLogger(TagParserPageNav4Detail.class);

	/**
	 * This tag declares no template references, so there is nothing to report.
	 */
	public TemplateQuote[] analyzeQuotes(IPublishFolder parentFolder)
			throws WCMException {
		return null;
	}

	public TagBeanInfo getBeanInfo() {
		if (s_TagBeanInfo == null) {
			TagBeanInfo tbi = new TagBeanInfo();
			tbi.setName("TRS_PAGENAV4DETAIL");
			tbi.setDesc("TRS_PAGENAV4DETAIL");
			s_TagBeanInfo = tbi;
		}
		return s_TagBeanInfo;
	}

	/**
	 * Returns null rather than an empty array in two cases: when the host is not a Document (after
	 * adding a warning to the context), and when parseHtmlContent yields null.
	 */
	public String[] parse(PublishTagContext context) throws WCMException {
		CMSObj cmsObj = findHost(context);
		if (!(cmsObj instanceof Document)) {
			StringBuffer msg = new StringBuffer(256);
			msg.append(m_tagItem.getDescWithPos()).
				append(I18NMessage.get(WCMTagParserDocument.class, "TagParserPageNav4Detail.label1", "置标使用的场景不对,"));
			msg.append(I18NMessage.get(WCMTagParserDocument.class, "TagParserPageNav4Detail.label2", "可能直接用在了概览页面中或者其它非TRS_DOCUMENTS概览置标中！[tag-host=")).
				append(cmsObj).
				append(']');
			context.addWarning(msg.toString());
			return null;
		}
		
		String sDocumentHTML = parseHtmlContent((Document) cmsObj, context);
		if (sDocumentHTML == null) {
			return null;
		}

		return separatePages(context, sDocumentHTML);
	}
	
	/**
	 * 对正文进行单独置标
	 */
	private String parseHtmlContent(Document document, PublishTagContext context) throws WCMException {
		// Documents in a channel of type 13 produce no output, so parse returns null for them.
		if (document.getChannel().getType() == 13) {
			return null;
		}
		// For any document type other than 20, the localized label1 text is returned as the body,
		// and separatePages then splits it like real content.
		if (document.getType() != 20) {
			return I18NMessage.get(WCMTagParserDocument.class, "TagParserPageNav4Detail.label1", "置标使用的场景不对,");
		}
		
		String sDocumentHTML = null;
		try {
			// The image base is the upper host's real home as an absolute HTTP path, plus its
			// computed subdirectory. Unless the UrlIsABS attribute is true, this base is rewritten
			// relative to the page's own HTTP path, so image links resolve from where the page is
			// written.
			IPublishContent upperHost = (IPublishContent) context.getUpperHost();
			PublishPathCompass compass = context.getPathCompass();
			String sInferiorHome = compass.getAbsoluteHttpPath(upperHost.getRealHome());
			String subDir = PublishPathCompass.calSubDirectory(upperHost, false);
			String sRelPathTo = sInferiorHome + subDir;
			boolean bIsABSUrl = context.getAttribute("UrlIsABS", false);
			if (!bIsABSUrl) {
				//计算图片的相对路径
				String basePathFrom = context.getPageHttpPath();
				sRelPathTo = HtmlUtil.calRelativePath(sRelPathTo, basePathFrom);
			}

			sDocumentHTML = document.getHtmlContentWithImgFilter(sRelPathTo, true, true);

			//过滤 <TRS_COMMENT>....</TRS_COMMENT>
			if (sDocumentHTML != null)
				sDocumentHTML = sDocumentHTML.replaceAll("(?is)<TRS_COMMENT.*?>.*?</TRS_COMMENT>", "");
			// When the filtered HTML is empty, the plain content is used and no files are
			// distributed; files are copied only when HTML content exists.
			if (sDocumentHTML == null || sDocumentHTML.length() == 0) {
				sDocumentHTML = document.getContent();
			} else {
				distributionHTMLContentFiles(document, context);
			}

			sDocumentHTML = TagParseHelper.formatTextIfNeeded(context, sDocumentHTML);
		} catch (Exception e) {
			// Any failure here, including an upper host that is not an IPublishContent, becomes
			// WCMException code 1100 with the original exception as its cause.
			throw new WCMException(1100, 
					I18NMessage.get(WCMTagParserDocument.class, 
							"TagParserPageNav4Detail.label3", "解析正文失败!"), e);
		}

		return sDocumentHTML;
	}
	
	/**
	 * 分发HTML正文中引用的文件
	 */
	private void distributionHTMLContentFiles(Document document, PublishTagContext context) {
		int nDocType = document.getType();
		if (nDocType != 20) {
			return;
		}

		try {
			// File names are read from the publishing HTML content, not from the filtered text
			// that is output.
			HTMLContent htmlContent = new HTMLContent(document.getPubHtmlContent());
			List listImagedFiles = htmlContent.getWCMFiles();

			int nNumber = listImagedFiles.size();
			if (nNumber <= 0) {
				return;
			}

			boolean bIsPreviewMode = context.isPreview();
			PublishPathCompass compass = context.getPathCompass();
			IPublishContent upperHost = (IPublishContent) context.getUpperHost();

			for (int i = 0; i < nNumber; i++) {
				String fileName = (String) listImagedFiles.get(i);
				if (fileName == null) continue;
				
				// The source path is the directory FilesMan maps for the name in mode 0, followed
				// by the name itself. Names that are null, or whose file does not exist, are
				// skipped without notice.
				String sourceFilePath = FilesMan.getFilesMan().mapFilePath(fileName, 0) + fileName;
				if (!CMyFile.fileExists(sourceFilePath)) continue;
				
				//copy图片到本地服务器
				String distTargetPath = compass.getLocalPath(upperHost, bIsPreviewMode);
				PublishSyncGlobalTuner.insureLocalPathExists( distTargetPath );
				CMyFile.copyFile(sourceFilePath, distTargetPath + fileName);

				//图片分发
				if (!bIsPreviewMode) {
					context.getFileDistributeShip().distributeFile(sourceFilePath, upperHost, null, true);
				}
			}
		} catch (Exception ex) {
			// Errors are logged, not thrown: a failed copy stops the remaining files but does not
			// stop the publish.
			m_logger.error(I18NMessage.get(WCMTagParserDocument.class, "WCMTagParserDocument.label15", "发布") 
					+ document + I18NMessage.get(WCMTagParserDocument.class, "WCMTagParserDocument.label16", "的HTML正文图片失败！"), ex);
		}
	}

	/**
	 * 按用户置标时手动指定的分页标记<TRS_PAGE_SEPARATOR/>对正文内容进行分页
	 * 
	 * @param sContent
	 * @return String[]
	 */
	public String[] separatePages(PublishTagContext context, String sContent) {
		// (?is) makes the match case-insensitive and lets the dot cross newlines; the lazy .*?
		// limits each match to one separator, from its open tag to the nearest closing tag.
		Pattern pattern = Pattern.compile("(?is)<TRS_PAGE_SEPARATOR.*?>.*?</TRS_PAGE_SEPARATOR>");
		Matcher matcher = pattern.matcher(sContent);
		// Both arrays grow by copying on each match. After k matches, sPartContents holds k parts
		// and pageTitles holds k+1 entries. Entry 0 comes from the first separator's
		// firstPageTitle, and entry i from separator i's pageTitle, empty when absent. Example:
		// "A<sep1>B<sep2>C" yields parts A and B in the loop, C added after it, and titles [first,
		// t1, t2].
		String[] sPartContents = new String[1];

		int nPartCount = 0;
		int nIndexStart = 0;
		int nLength = sContent.length();

		String[] pageTitles = new String[1];
		
		while (matcher.find()) {
			nPartCount+=1;
			String[] tmppartContents = new String[nPartCount];
			System.arraycopy(sPartContents, 0, tmppartContents, 0, nPartCount - 1);
			sPartContents = tmppartContents;
			
			tmppartContents = new String[nPartCount+1];
			System.arraycopy(pageTitles, 0, tmppartContents, 0, nPartCount);
			pageTitles = tmppartContents;
			
			String tagStr = matcher.group();
			HtmlElementFinder ef = new HtmlElementFinder(tagStr);

			HtmlElement pageTag = ef.findNextElement("TRS_PAGE_SEPARATOR");

			String pageTitle = CMyString.showEmpty(pageTag.getAttributeValue("pageTitle"), "");		
			if(nPartCount==1){
				pageTitles[0] = pageTag.getAttributeValue("firstPageTitle");
			}
			pageTitles[nPartCount] = pageTitle;

			// The text from the previous match's end to this match's start becomes the next page.
			sPartContents[nPartCount - 1] = sContent.substring(nIndexStart, matcher.start());
			nIndexStart = matcher.end();
			// Scanning stops once at most one character follows the match; that character, if
			// present, still becomes the last page below.
			if (nIndexStart+1 >= nLength) {
				break;
			}
		}
		// Text after the last separator becomes one more page; a separator that ends the text adds
		// none.
		if (nIndexStart > 0 && nIndexStart < nLength) {//如果还有剩余部分
			nPartCount++;
			String[] tmppartContents = new String[nPartCount];
			System.arraycopy(sPartContents, 0, tmppartContents, 0, nPartCount - 1);
			sPartContents = tmppartContents;
			sPartContents[nPartCount - 1] = sContent.substring(nIndexStart);
		}
		// With no match, nIndexStart stays 0, so no remainder is added and the content is returned
		// unsplit.
		if (nPartCount <= 0) {
			return new String[] { sContent };
		}

		// A single part only arises when one separator ends the text; that part is returned
		// without style handling or a script.
		if (nPartCount == 1) {
			return sPartContents;
		}
		
		// The body's auto-added DIV opens in the first page. When the first page holds both the
		// custom style block and that DIV start tag, the pages are re-wrapped: the first page is
		// closed with </DIV>, each middle page gets the DIV tag and style before it and </DIV>
		// after it, and the last page gets only the opening tag and style before it.
		String sStyle = extractStyleHTML(sPartContents[0]);
		String sContentStartDivTag = null;
		if(sStyle != null){
			sContentStartDivTag = extractDivStartHTML(sPartContents[0]);
		}
		
		if(sContentStartDivTag != null){
			sPartContents[0] = sPartContents[0] + "</DIV>";
			sPartContents[sPartContents.length - 1] = sContentStartDivTag + sStyle + sPartContents[sPartContents.length - 1];
			for(int i=1;i<sPartContents.length-1;i++){
				
				sPartContents[i] = sContentStartDivTag + sStyle + sPartContents[i] + "</DIV>";
			}
		}
		try {
			// When the server config enables this style, each page gets a script describing its
			// position. If an exception occurs, it is printed, and only the pages handled before
			// it keep their scripts.
			if (PublishServerConfigMapper.isDetailPageSeperateTo51Style()) {
				for (int i = 0; i < sPartContents.length; i++) {
					System.out.println("for: " + sPartContents[i]);
					sPartContents[i] = sPartContents[i] + outputVar(context, pageTitles, i, sPartContents.length);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		System.out.println(sPartContents[0]);
		m_logger.debug(sPartContents[0]);
		
		return sPartContents;
	}

	/**
	 * Builds a script declaring the 1-based current page, the page count, and all titles joined by
	 * "~" and escaped for a JS string. It then derives the file name from the URL: take the text
	 * from the last "/t", cut it at "?" or else at "#", and split it at the last dot. For pages
	 * after the first, the name is also cut at the last "_" followed by the previous page number.
	 * Example: page 3 at ".../t123_2.html?x" gives sFileName "/t123" and sFileExt "html".
	 */
	private static String outputVar(PublishTagContext context, String[] pageTitles, int nCurrPageZeroBased, int nPageCount){
		StringBuilder str = new StringBuilder();
		str.append("\n<SCRIPT language=\"javascript\">");
		str.append("\n  var nCurrPage = ").append(nCurrPageZeroBased+1);
		str.append("\n  var nPageCount = ").append(nPageCount);
		str.append("\n  var arrTitle = \"").append(
			CMyString.filterForJs(CMyString.join(pageTitles, "~"))).append("\"");
		str.append("\n");
		str.append("\n  var sValue = window.location.href;");
		str.append("\n  var nFileStartPos = sValue.lastIndexOf('/t');");
		str.append("\n  var sFile = sValue.substring(nFileStartPos);");
		str.append("\n  var nFileEndPos = sFile.indexOf('?');");
		str.append("\n  if(nFileEndPos < 0){");
		str.append("\n      nFileEndPos = sFile.indexOf('#');");
		str.append("\n  }");
		str.append("\n  if(nFileEndPos > 0){");
		str.append("\n      sFile = sFile.substring(0, nFileEndPos);");
		str.append("\n  }");
		str.append("\n  var nFileNameEndPos = sFile.lastIndexOf('.');   ");
		str.append("\n  var sFileExt = sFile.substring(nFileNameEndPos+1);");
		str.append("\n  var sFileName = sFile.substring(0, nFileNameEndPos);");
		// 去除多余的分页
		str.append("\n  if(nCurrPage>1){");
		str.append("\n      var nFileNameStartPos = sFileName.lastIndexOf('_'+ (nCurrPage-1));  ");
		str.append("\n      sFileName = sFileName.substring(0, nFileNameStartPos);  ");
		str.append("\n  }");
		str.append("\n</SCRIPT>");
		return str.toString();
	}
	
	/**
	 * Returns the DIV start tag whose id begins with TRS_AUTOADD, quoted with either single or
	 * double quotes, up to and including its first '>'. Returns null when the tag or the '>' is
	 * missing. The search for '>' starts past "<DIV i".
	 */
	private static String extractDivStartHTML(String sPageContent){
		final String DIV_FIRSTPAGE_START = "<DIV id='TRS_AUTOADD";

		int nPos = sPageContent.indexOf(DIV_FIRSTPAGE_START);
		if(nPos < 0){
			nPos = sPageContent.indexOf("<DIV id=\"TRS_AUTOADD");
		}

		if(nPos < 0){
			return null;
		}

		int nDivEndPos = sPageContent.indexOf(">", nPos + 6);
		if(nDivEndPos < 0){
			return null;
		}
		
		return sPageContent.substring(nPos, nDivEndPos + 1);
	}
	
	/**
	 * 提取特定格式的<STYLE>...</STYLE>串。
	 */
	private static String extractStyleHTML(String sPageContent){
		// A marker at index 0 is treated the same as no marker.
		int nPos = sPageContent.indexOf(FLAG_START_STYLE);
		if(nPos <= 0){
			return null;
		}

		// The search for the end tag starts 10 characters into the start marker; the returned
		// block includes the closing tag.
		int nStyleEndPos = sPageContent.indexOf(FLAG_END_STYLE, nPos + 10);
		if(nStyleEndPos <= 0){
			return null;
		}
		
		return sPageContent.substring(nPos, nStyleEndPos + FLAG_END_STYLE.length());
	}	

	public void setTagItem(TagItem tagItem) {
		m_tagItem = tagItem;
	}

	public void clear() {
		if (m_tagItem != null) {
			m_tagItem = null;
		}
	}

	/**
	 * The host is the substance of the page element; a missing page element raises error 234.
	 */
	protected CMSObj findHost(PublishTagContext context) throws WCMException {
		IPublishElement upperHost = context.getPageElement();
		if (upperHost == null) {
			throw new WCMException(234,
					"Upper host object required in tag context!");
		}
		return upperHost.getSubstance();
	}
}
