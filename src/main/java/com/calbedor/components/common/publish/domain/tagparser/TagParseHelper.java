/*
 * Turns parsed tag markup into output strings for published pages, and post-processes the text
 * that results. parseItems walks a mixed list of literal strings and TagItem objects and hands
 * each tag to parseItem, which picks a parser by tag name through TagParserFactory and falls back
 * to a Default attribute. parse4List and parse4Children run that same loop once per record or once
 * per child, and they split the output into pages when PAGESIZE is set. Other helpers format or
 * truncate text by tag attributes, resolve nested templates, collect select field names, wrap
 * values in links or spans, and split HTML bodies on separator blocks into balanced pages with
 * optional navigation. parseContent is the entry point for raw markup: it builds task, page and
 * tag contexts and then calls parseItems, while the static name register and special-tag set are
 * filled once and only read afterwards.
 */
package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.DreamFactory;
import com.calbedor.cms.content.HTMLContent;
import com.calbedor.components.common.publish.config.PublishServerConfigMapper;
import com.calbedor.components.common.publish.domain.publisher.PublishPageContext;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.domain.publisher.PublishSyncGlobalTuner;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.publisher.PublishTaskContext;
import com.calbedor.components.common.publish.domain.template.TemplateCacheMgr;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.NamesRegister;
import com.calbedor.infra.util.html.HtmlUtil;
import com.calbedor.tools.HtmlCleaner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Holds only static helpers; the private constructor below stops anyone from creating an instance.
 */
public class TagParseHelper
{

	private static final Logger LOG = Logger.getLogger(TagParseHelper.class);
	/**
	 * Case-insensitive and dot-matches-all; the lazy quantifiers match each separator block on its
	 * own, from its opening tag to the nearest closing tag, and the text inside that block is
	 * dropped from every page.
	 */
	private static final String SEP_PATTERN = "(?is)<TRS_PAGE_SEPARATOR.*?>.*?</TRS_PAGE_SEPARATOR>";
	/**
	 * Numeric format codes that s_oNamesRegister resolves from AUTOFORMATTYPE names; the switch
	 * statements in formatTextIfNeeded branch on these values.
	 */
	public static final int AUTOFORMATTYPE_HTML = 1;
	public static final int AUTOFORMATTYPE_HTMLVALUE = 2;
	public static final int AUTOFORMATTYPE_JAVASCRIPT = 3;
	public static final int AUTOFORMATTYPE_XML = 4;
	public static final int AUTOFORMATTYPE_INNERTEXT = 5;
	public static final int AUTOFORMATTYPE_BLANKLINE = 6;
	public static final int AUTOFORMATTYPE_JSON = 7;

	/**
	 * Maps upper-case format names to the codes above; the static block below fills it once, and
	 * after that it is only read.
	 */
	private static NamesRegister s_oNamesRegister = new NamesRegister();

	static
	{
		s_oNamesRegister.register("HTML", AUTOFORMATTYPE_HTML);
		s_oNamesRegister.register("HTMLVALUE", AUTOFORMATTYPE_HTMLVALUE);
		s_oNamesRegister.register("JAVASCRIPT", AUTOFORMATTYPE_JAVASCRIPT);
		// JS is an alias, so both JS and JAVASCRIPT select filterForJs.
		s_oNamesRegister.register("JS", AUTOFORMATTYPE_JAVASCRIPT);
		s_oNamesRegister.register("XML", AUTOFORMATTYPE_XML);
		s_oNamesRegister.register("INNERTEXT", AUTOFORMATTYPE_INNERTEXT);
		s_oNamesRegister.register("BLANKLINE", AUTOFORMATTYPE_BLANKLINE);
		s_oNamesRegister.register("JSON", AUTOFORMATTYPE_JSON);
	}

	/**
	 * Private so that the class stays a static-only utility.
	 */
	private TagParseHelper()
	{
	}
	
	
	/**
	 * @param _sTagItem
	 * @return
	 * @throws Exception
	 */
	public static TagItem strToTagItem(String _sTagItem) throws Exception
	{
		// A null or empty input gives null before any reading happens, the same result as input
		// that holds no tag.
		if(_sTagItem == null || _sTagItem.length() == 0)
		{
			return null;
		}

		// The input is trimmed before it is read, and only the first item of the document is
		// looked at; any text or tags after it are ignored.
		TagDocument doc = TagDocumentReader
				.read(_sTagItem.trim());
		if (doc != null && doc.getItemCount() > 0)
		{
			Object oItem = doc.getItemAt(0);
			// If the first item is literal text and not a tag, the result is null.
			if (oItem instanceof TagItem)
			{
				return (TagItem) oItem;
			}
			return null;
		}
		return null;
	}

	/**
	 * @param _oTagItem
	 * @param _oTagContext
	 * @return
	 * @throws WCMException
	 */
	public static String[] parseItem(TagItem _oTagItem, PublishTagContext _oTagContext) throws WCMException
	{
		// A null item gives null, which parseItems treats as "output nothing".
		if (_oTagItem == null) { return null; }
		try
		{
			// Both the context and the parser must have the current item set before parse runs,
			// because parsers read attributes through the context.
			ITagParser _oTagParser = TagParserFactory.createParserByName(_oTagItem.getName());
			_oTagContext.setTagItem(_oTagItem);
			_oTagParser.setTagItem(_oTagItem);
			String[] _outString = _oTagParser.parse(_oTagContext);
			// 对于非特殊标签解析结果为空的，如果存在默认值属性，则设定默认值
			if(!(isSpecialTag(_oTagItem.getName()) || !isNull(_outString)))
			{
				// Reached only when the tag is neither TRS_VARIABLE nor TRS_ENUM and isNull holds,
				// meaning every entry is empty. Example: the parser returns {"", null} and
				// Default="n/a", so the output becomes {"n/a"}. An empty or missing Default leaves
				// the output as it was, null included.
				String _sDefault = _oTagItem.getAttribute("Default");
				if(!CMyString.isEmpty(_sDefault))
				{
					_outString = new String[]{_sDefault};
				}
			}
			return _outString;
		}
		catch (Exception ex)
		{
			// A WCMException with an error number above 200000 is rethrown unchanged. Every other
			// exception, including WCMExceptions with lower numbers, is wrapped in error 234, and
			// the tag's text is added to the message.
			if (ex instanceof WCMException)
			{
				if (((WCMException) ex).getErrNo() > 200000) { throw (WCMException) ex; }
			}
			throw new WCMException(
					234,
					I18NMessage.get(TagParseHelper.class, "TagParseHelper.label1", "解析置标发生异常！置标内容为: \n" ) + _oTagItem.toString(), ex);
		}
	}
	
	/**
	 * Holds upper-case tag names whose empty output must stay empty; isSpecialTag upper-cases the
	 * name it is given, so the lookup ignores case.
	 */
	private static final Set SPECIAL_TAG_SET;
	static
	{
		SPECIAL_TAG_SET = new HashSet(2);
		SPECIAL_TAG_SET.add("TRS_VARIABLE");
		SPECIAL_TAG_SET.add("TRS_ENUM");
	}
	
	private static boolean isSpecialTag(String _sTagName)
	{
		// The tag name must not be null, because it is upper-cased before the lookup.
		return SPECIAL_TAG_SET.contains(_sTagName.toUpperCase());
	}
	
	/**
	 * Returns true for a null array, for a zero-length array (the loop never runs) and for an
	 * array whose entries are all null or empty.
	 */
	private static boolean isNull(String[] _outString)
	{
		if(_outString == null)
		{
			return true;
		}
		boolean _bNull = true;
		// _bNull is part of the loop condition, so the scan stops at the first non-empty entry.
		for(int i = 0,len=_outString.length; _bNull && i < len; i++)
		{
			_bNull = CMyString.isEmpty(_outString[i]);
		}
		return _bNull;
	}

	/**
	 * @param _oTagItems
	 * @param _oTagContext
	 * @return
	 * @throws WCMException
	 */
	public static String[] parseItems(List _oTagItems, PublishTagContext _oTagContext) throws WCMException
	{
		// An empty list gives null rather than an empty array, and callers test for null.
		if (_oTagItems == null || _oTagItems.isEmpty()) { return null; }
		// Gathers the outputs in list order; how several multi-entry results are merged is left to
		// TagParseResults.
		TagParseResults _oParseReults = new TagParseResults();
		try
		{
			int i=0;
			Object _oTagItem;
			String[] _outString;
			for (int len=_oTagItems.size(); i<len; i++)
			{
				_oTagItem = _oTagItems.get(i);
				// Literal text between tags is copied through unchanged.
				if (_oTagItem instanceof String)
				{
					_oParseReults.append((String) _oTagItem);
					continue;
				}
				// Any item that is not a String is cast to TagItem; a null result from parseItem
				// adds nothing.
				if ((_outString = parseItem((TagItem) _oTagItem, _oTagContext)) == null)
				{
					continue;
				}
				_oParseReults.append(_outString);
			}
			return _oParseReults.toStrArray();  
		}
		finally
		{
			// The clear runs after toStrArray has built the return value, on success and on
			// exception alike.
			_oParseReults.clear();
		}
	}

	/**
	 * @param _sDateFormat
	 * @return
	 */
	public static String parseDateFormat(String _sDateFormat)
	{
		// Converts %-style date tokens into letter patterns of the java.text.SimpleDateFormat
		// kind. Example: "%Y-%m-%d %H:%M:%S" becomes "yyyy-MM-dd HH:mm:ss". Null or blank input
		// gives "yyyy-MM-dd".
		if (_sDateFormat == null) { return "yyyy-MM-dd";
		}
		_sDateFormat = _sDateFormat.trim();
		int length = _sDateFormat.length();
		if (length == 0) { return "yyyy-MM-dd";
		}
		char[] _pDateFormat = _sDateFormat.toCharArray();
		// Four spare characters allow for the growth of a %Y expansion; StringBuffer grows on its
		// own when more room is needed.
		StringBuffer _oBuffer = new StringBuffer(_pDateFormat.length+4);
		char c;
		for (int index = 0; index < length;)
		{
			c = _pDateFormat[index++];
			if (c != '%')
			{
				_oBuffer.append(c);
				continue;
			} // end if '%';
			// A lone '%' at the very end is kept as a literal.
			if (index == length)
			{
				_oBuffer.append('%');
				break;
			} // end if '%'
			c = _pDateFormat[index++];
			switch (c)
			{
			// "%%" writes one '%' and steps back, so the second '%' is read again as the start of
			// a new token. Example: "%%Y" becomes "%yyyy".
			case '%':
				_oBuffer.append('%');
				index--;
				break;
			case 'Y':
				_oBuffer.append("yyyy");
				break;
			case 'm':
				_oBuffer.append("MM");
				break;
			case 'd':
				_oBuffer.append("dd");
				break;
			case 'H':
				_oBuffer.append("HH");
				break;
			// "%MON" means month ("MM") and uses up the two extra letters; a plain "%M" means
			// minutes ("mm"). The index+1 check makes sure both lookahead characters exist.
			case 'M':
				if (index + 1 < length && _pDateFormat[index] == 'O'
						&& _pDateFormat[index + 1] == 'N')
				{
					_oBuffer.append("MM");
					index += 2;
				}
				else
				{
					_oBuffer.append("mm");
				}
				break;
			case 'S':
				_oBuffer.append("ss");
				break;
			// "%DAY" becomes "dd"; a bare "%D" is kept literally as "%D".
			case 'D':
				if (index + 1 < length && _pDateFormat[index] == 'A'
						&& _pDateFormat[index + 1] == 'Y')
				{
					_oBuffer.append("dd");
					index += 2;
				}
				else
				{
					_oBuffer.append("%D");
				}
				break;
			// An unknown token letter is copied through along with its '%'.
			default:
				_oBuffer.append('%').append(c);
				break;
			} // end switch (c)
		} // end for

		return _oBuffer.toString();
	}
	
	/**将HTML正文以"<TRS_PAGE_SEPARATOR"分页.
	 * 
	 * @param _sHTML
	 * @return
	 */
	public static String[] separatePagesOld(String _sHTML) {
		// The pattern is compiled again on every call.
		Pattern _oPattern;
		Matcher _oMatcher;
		String[] _outString;
		_oPattern = Pattern.compile(SEP_PATTERN);
		_oMatcher = _oPattern.matcher(_sHTML);

		// iStart marks where the next page begins: 0 at first, then the end of the last separator
		// matched.
		int iStart = 0;
		_outString = new String[1];
		int _nIndex = 0, iHtmlLength = _sHTML.length();
		// Each match closes one page, running from iStart to the start of the match; the array
		// grows by one slot per page.
		while (_oMatcher.find()) {
			_nIndex++;
			if (_nIndex > _outString.length) {
				String[] _oTmpStringAry = new String[_nIndex];
				System.arraycopy(_outString, 0, _oTmpStringAry, 0,
						_nIndex - 1);
				_outString = _oTmpStringAry; 
			}
			_outString[_nIndex - 1] = _sHTML.substring(iStart,
					_oMatcher.start());
			iStart = _oMatcher.end();

			// Searching stops once at most one character is left after a separator; the tail step
			// below can still add that one character as a page.
			if (iStart + 1 >= iHtmlLength) {
				break;
			}
		}

		// Text after the last separator becomes the final page; with no separator iStart stays 0,
		// so nothing is added here.
		if (iStart > 0 && iStart < iHtmlLength) {
			_nIndex++;
			if (_nIndex > _outString.length) {
				String[] _oTmpStringAry = new String[_nIndex];
				System.arraycopy(_outString, 0, _oTmpStringAry, 0,
						_nIndex - 1);
				_outString = _oTmpStringAry;
			}
			_outString[_nIndex - 1] = _sHTML.substring(iStart);
		}

		// With no separator the input comes back whole. With exactly one page, as in "abc"
		// followed by a separator and nothing else, {"abc"} is returned without any tag balancing.
		if (_nIndex <= 0) {
			return new String[] { _sHTML };
		}
		if (_nIndex == 1) {
			return _outString;
		}

		// The HtmlCleaner.parse result is used as a comma-separated list of tag names. A value
		// ending in '-' loses its last two characters, and the names are prepended as opening
		// tags. Any other value gets closing tags appended in list order.
		for (int i = 0; i < _outString.length; i++) {
			String _sCurPage = _outString[i];
			String _sCloseTag = HtmlCleaner.parse(_sCurPage);
			if (_sCloseTag != null && _sCloseTag.trim().length() > 0) {
				boolean _bEndTag = _sCloseTag.endsWith("-");
				if (_bEndTag) {// 结束标签
					_sCloseTag = _sCloseTag.substring(0,
							_sCloseTag.length() - 2);

					_outString[i] = reverseAppendTag(_sCurPage, _sCloseTag,
							false);
				} else {// 未闭合标签
					_outString[i] = appendTag(_sCurPage, _sCloseTag, true);
				}
			}
		}

		// This wrapping happens only when the first page holds a _Custom_V6_Style block at a
		// position above 0; the first page itself is never changed here.
		String _dSuffix = null;
		String _sStyle = extractStyleHTML(_outString[0]);
		if (_sStyle != null) {
			// If the first page also has a TRS_AUTOADD div, every later page is wrapped in that
			// opening div, the style block and a closing "</DIV>".
			String _dPrefix = extractDivStartHTML(_outString[0]);
			if (_dPrefix != null) {
				_dSuffix = "</DIV>";
				_outString[_outString.length - 1] = _dPrefix
						+ _sStyle + _outString[_outString.length - 1]
						+ _dSuffix;
				for (int i = 1; i < _outString.length - 1; i++) {
					_outString[i] = _dPrefix + _sStyle + _outString[i]
							+ _dSuffix;
				}
			}

			// 判断是否是伽博粘贴出来的内容
			int pasterTag = _outString[0].indexOf("cas_content");
			// When the first page contains the cas_content marker, the middle pages are fully
			// wrapped. The last page gets only the opening div here; its "</DIV>" is added after
			// the TRS_Editor wrapping of the middle pages, so the last page ends up as TRS_Editor
			// around cas_content.
			if (pasterTag > 0) {
				for (int i = 1; i < _outString.length - 1; i++) {
					_outString[i] = "<DIV class='cas_content'>" + _outString[i] + "</DIV>";
				}
				_outString[_outString.length - 1] = "<DIV class='cas_content'>" + _outString[_outString.length - 1];
			}

			for (int i = 1; i < _outString.length - 1; i++) {
				_outString[i] = "<DIV class='TRS_Editor'>"
						+ _outString[i] + "</DIV>";
			}

			if (pasterTag > 0) {
				_outString[_outString.length - 1] = _outString[_outString.length - 1] + "</DIV>";
			}
			
			_outString[_outString.length - 1] = "<DIV class='TRS_Editor'>"
					+ _outString[_outString.length - 1] + "</div>";

		}
		// 如果发布至51style的页面，添加页面导航
		try {
			// When the config flag is on, each page gets a navigator for its own index. A failure
			// is only printed, and the pages are returned as they are.
			if (PublishServerConfigMapper.isDetailPageSeperateTo51Style()) {
				for (int i = 0; i < _outString.length; i++) {
					_outString[i] = _outString[i] + getPageNavigator(i, _outString.length);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return _outString;
	}
	
	public static String[] separatePages(String _sHTML) {
			String _sStyle = ""; 
			Pattern _oPattern;
			Matcher _oMatcher;
			String[] _outString;
			
			boolean isEditor2Temp = false;  //是否是编辑器2所做的模板
			// Collects every lower-case <style> element in document order and joins them into one
			// string, which is later put in front of each page, the first page included.
			_oPattern = Pattern.compile("<style[^>]*>([\\d\\D]*?)</style>");  //取出所有的样式
			_oMatcher = _oPattern.matcher(_sHTML);
			
			while(_oMatcher.find()){
				_sStyle += _oMatcher.group();
			}
			
			LOG.debug("细缆页面中分页样式为： " + _sStyle);
			
			// Finds a TRS_Editor div, with or without quotes; when one is present, each page after
			// the first also opens a TRS_Editor div right after the styles.
			_oPattern = Pattern.compile("<div class=[\"\']*?TRS_Editor[\"\']*?>");
			_oMatcher = _oPattern.matcher(_sHTML);  //是否用编辑器2做的模板
            if(_oMatcher.find()){  
            	isEditor2Temp = true;
            }
			_oPattern = Pattern.compile(SEP_PATTERN);
			_oMatcher = _oPattern.matcher(_sHTML);
			
			int iStart = 0;
			List _cacheList = new ArrayList(5);
			int iHtmlLength = _sHTML.length();
            String _sPageBlock = "<div class=\"TRS_Editor\">";
			// Unlike separatePagesOld there is no early stop, so every separator in the input is
			// matched.
			while(_oMatcher.find()){
				// iStart is 0 only for the first page, so the first page never gets the extra
				// TRS_Editor opening.
				if(isEditor2Temp && iStart != 0){
					_cacheList.add(_sStyle + _sPageBlock + _sHTML.substring(iStart, _oMatcher.start()));
				}
				else
					_cacheList.add(_sStyle + _sHTML.substring(iStart, _oMatcher.start()));
				iStart = _oMatcher.end();
			}
			
			
			// A tail exists only after at least one separator and only when text follows the last
			// one.
			if(iStart > 0 && iStart < iHtmlLength){
				if(isEditor2Temp){
					_cacheList.add(_sStyle + _sPageBlock + _sHTML.substring(iStart));
				}
				else 
					_cacheList.add(_sStyle + _sHTML.substring(iStart)); 
			}
			
			// Fewer than two pages gives back the original HTML, separator markup included.
			// Example: "abc" plus a trailing separator yields one cached page, so the untouched
			// input is returned.
			if(_cacheList.size() <= 1)
			{
				_cacheList.clear();
				return new String[]{_sHTML};
			}
			_outString = new String[_cacheList.size()];
			_cacheList.toArray(_outString);
			_cacheList.clear();
			
			/** 格式化页面 begin */
	      String _sCASHead = _outString[0];
	      // Works out a header from the first page to repeat on later pages. With the cas_content
	      // marker, the header runs past the marker by one character if '>' follows, otherwise by
	      // two; with "class='cas_content'>" that takes in "'>". Without the marker, the header
	      // runs through the end of the _Custom_V6_Style block.
	      int pasterTag = _sCASHead.indexOf("cas_content");//判断是否是伽博粘贴出来的内容
	      String _sRedundantContent = null;
	      if(pasterTag == -1){//不存在伽博标签，尝试着取页面样式
	      	pasterTag = _sCASHead.indexOf("<style id=_Custom_V6_Style");
	      	if(pasterTag != -1){
	        		pasterTag = _sCASHead.indexOf("</style>",pasterTag);
	        		_sRedundantContent = _sCASHead.substring(0, pasterTag + "</style>".length());
	      	}      	
	      }
	      else{
	      	pasterTag += "cas_content".length();
				char currChar = _sCASHead.charAt(pasterTag);
				if('>' != currChar){
					pasterTag += 2;
				}
				else
					 pasterTag++; 
				 _sRedundantContent =  _sCASHead.substring(0, pasterTag);
	      }
				
			// The header goes on every page except the first, so each later page reopens the same
			// wrappers or styles before the tags are balanced.
			if(_sRedundantContent != null)
			{
				int iLength = _outString.length;
				for(int i = 1; i < iLength; i++){
					_outString[i] = _sRedundantContent + _outString[i];   //添加CAS样式头,页面样式头
				}
			}
			
			// Balancing runs after the headers are added, so any tags the header opens count
			// toward each page's closing tags.
			for(int i = 0, iLength = _outString.length; i < iLength; i++)
			{
				String _sCurPage = _outString[i];
				String _sCloseTag = HtmlCleaner.parse(_sCurPage);
				if (_sCloseTag != null && _sCloseTag.trim().length() > 0) {
					boolean _bEndTag = _sCloseTag.endsWith("-");
					if (_bEndTag) {// 结束标签
						_sCloseTag = _sCloseTag.substring(0, _sCloseTag.length()
								- 2);
						_outString[i] = reverseAppendTag(_sCurPage, _sCloseTag, false);
					} else {// 未闭合标签
						
						_outString[i] = appendTag(_sCurPage, _sCloseTag, true);
					}
				}
			}
			/** 页面格式化 end */
			
			try {
				// Navigator failures are logged as a warning, and the pages are still returned.
				if (PublishServerConfigMapper.isDetailPageSeperateTo51Style()) {
					for (int i = 0, iLength = _outString.length; i < iLength; i++) {
						_outString[i] = _outString[i] + getPageNavigator(i, iLength);
		
					}
				}
			}
			catch (Exception e) {
				LOG.warn("failed to generate nav of wcm51 style.", e);
			}
			
			return _outString;
    }

	/**
	 * preTag is a comma-separated list of names. With first=true, " </name>" is appended for each
	 * name in order, so "P,DIV" gives "content </P> </DIV>". With first=false, each name is
	 * prepended, so "P,DIV" gives "<DIV> <P> content". In this file it is only called with true.
	 */
	private static String appendTag(String content, String preTag, boolean first)
	{
		String newContent = content;
		for (int i = 0, len = preTag.split(",").length; i < len; i++)
		{
			if (first)
			{
				// 多分页情况没有预先填写预关闭标签时追加标签在内容的后面
				newContent += " </" + preTag.split(",")[i] + ">";
			}
			else
			{
				newContent = "<" + preTag.split(",")[i] + "> " + newContent;
			}
		}
		return newContent;
	}

	/**
	 * Walks the names from last to first. With first=false, "P,DIV" gives "<P> <DIV> content",
	 * which keeps list order for opening tags. With first=true it appends closers in reverse. In
	 * this file it is only called with false.
	 */
	private static String reverseAppendTag(String content, String preTag, boolean first)
	{
		String newContent = content;
		for (int i = preTag.split(",").length - 1; i >= 0; i--)
		{
			if (first)
			{
				// 多分页情况没有预先填写预关闭标签时追加标签在内容的后面
				newContent += " </" + preTag.split(",")[i] + ">";
			}
			else
			{
				newContent = "<" + preTag.split(",")[i] + "> " + newContent;
			}
		}

		return newContent;
	}

	/**
	 * 提取开始div
	 * @param _sHTML
	 * @return String
	 */
	private static String extractDivStartHTML(String _sHTML) {
		
		// Matches the single-quoted form first and then the double-quoted form; both are
		// case-sensitive.
		String _sDIV_START1 = "<DIV id='TRS_AUTOADD";
		int iDivStart = _sHTML.indexOf(_sDIV_START1);
		
		if(iDivStart < 0) {
			String _sDIV_START2 = "<DIV id=\"TRS_AUTOADD";
			iDivStart = _sHTML.indexOf(_sDIV_START2);
		}		
		if(iDivStart < 0)
			return null;

		String _sDIV_START_END = ">";
		// Returns the whole opening tag, from "<DIV" through the first '>' after it. Example:
		// "<DIV id='TRS_AUTOADD_1' class='x'>" comes back in full. Without a '>' the result is
		// null.
		int iDivStartEnd = _sHTML.indexOf(_sDIV_START_END, iDivStart + 6);
		if(iDivStartEnd < 0)
			return null;
		
		return _sHTML.substring(iDivStart, iDivStartEnd+1);
	}


	/**
	 * Marker and end tag that extractStyleHTML uses to cut out the custom style block.
	 */
	private static final String FLAG_START_STYLE = "<style id=_Custom_V6_Style";
	private static final String FLAG_END_STYLE = "</style>";
	private static final String FLAG_PASTE_STYLE = "cas_content";
	
	/**
	 * 提取开始<style>，需要保留为每个分页顶部的样式
	 * @param _sHTML
	 * @return String
	 */
	private static String extractStyleHTML(String _sHTML) {
		// A marker at index 0 counts the same as no marker, so a style block at the very start of
		// the page is not extracted.
		int iStyleStart = _sHTML.indexOf(FLAG_START_STYLE);
		if (iStyleStart <= 0) {
			return null;
		} else {
			int iStyleEnd = _sHTML.indexOf(FLAG_END_STYLE, iStyleStart + 10);
			if (iStyleEnd <= 0) {
				return null;
			}
		// The result includes the closing "</style>".
		return _sHTML.substring(iStyleStart, iStyleEnd + FLAG_END_STYLE.length());
		}
	}
	
	/**
	 * 根据标签属性，对截取的标签内容进行截取
	 * 
	 * @param _oTagItem
	 * @param _sContent
	 * @return
	 * @throws WCMException
	 */
	public static String truncateTextIfNeeded(TagItem _oTagItem,String _sContent) throws WCMException
	{
		// A missing NUM reads as 0, and 0 or less returns the content untouched.
		int _nNum = _oTagItem.getIntAttribute("NUM",0);// 取得标签中Num属性的参数数值
		
		if(_nNum<=0) return _sContent;// 如果Num属性不大于0，直接返回截取的内容

		String _sFlag = _oTagItem.getAttribute("TRUNCATEDFLAG");

		// Only a missing TRUNCATEDFLAG becomes "..."; an empty flag is passed through as it is.
		if(_sFlag==null)
			_sFlag = "...";// 如果TRUNCATEDFLAG属性参数不存在，取缺省参数为"..."
		String _sSubStr = CMyString.truncateStr(_sContent, _nNum,_sFlag);// 通过CMyString类中的truncateStr方法，根据传进来的参数截取内容

		return _sSubStr;

	}
	
	/**
	 * 根据标签属性，对截取的标签内容进行截取
	 * 
	 * @param _oTagContext
	 * @param _sContent
	 * @return
	 * @throws WCMException
	 */
	public static String truncateTextIfNeeded(PublishTagContext _oTagContext,String _sContent) throws WCMException
	{
		// Unlike the TagItem variant, this one reduces the content to its inner text before
		// truncating, and only when NUM is above 0.
		int nNum = _oTagContext.getAttribute("NUM",0);// 取得标签中Num属性的参数数值
		
		if(nNum<=0) return _sContent;// 如果Num属性不大于0，直接返回截取的内容

		_sContent = CMyString.innerText(_sContent);
		
		String sFlag = _oTagContext.getAttribute("TRUNCATEDFLAG");
		
		if(sFlag==null)
			sFlag = "...";// 如果TRUNCATEDFLAG属性参数不存在，取缺省参数为"..."
		
		String sSubStr = CMyString.truncateStr(_sContent, nNum,sFlag);// 通过CMyString类中的truncateStr方法，根据传进来的参数截取内容

		return sSubStr;

	}
	
	/**
	 * 根据标签属性，对截取的标签内容进行格式化
	 * 
	 * @param _oTagItem
	 * @param _sContent
	 * @return
	 */
	public static String formatTextIfNeeded(TagItem _oTagItem, String _sContent)
	{
		// The default is off, so content passes through unless AUTOFORMAT is set.
		boolean _bAutoFormat = _oTagItem.getBooleanAttribute("AUTOFORMAT",false);// 读取置标的开关属性
        if(!_bAutoFormat) return _sContent;//如果属性中没有开关属性直接返回
        String _sFormatType = _oTagItem.getAttribute("AUTOFORMATTYPE"); // 读取格式化类型属性
        if(_sFormatType==null || (_sFormatType=_sFormatType.trim()).length()==0)
        	_sFormatType = "HTML";// 如果格式化类型属性参数不存在，取缺省值"HTML"

        _sFormatType = _sFormatType.toUpperCase();
        String _sOutput = _sContent;
		// This variant handles a single type, and it has no BLANKLINE or JSON case. Those two, and
		// any name lookup cannot resolve, reach the default and go through transDisplay.
		switch (s_oNamesRegister.lookup(_sFormatType,AUTOFORMATTYPE_HTML))// 根据各种格式化类型进行格式化处理
		{
		case AUTOFORMATTYPE_HTMLVALUE:
			_sOutput = CMyString.filterForHTMLValue(_sContent);
			break;
		case AUTOFORMATTYPE_JAVASCRIPT:
			_sOutput = CMyString.filterForJs(_sContent);
			break;
		case AUTOFORMATTYPE_XML:
			_sOutput = CMyString.filterForXML(_sContent);
			break;
		case AUTOFORMATTYPE_INNERTEXT:
			_sOutput = CMyString.innerText(_sContent);
			break;
		case AUTOFORMATTYPE_HTML:
		default:
			_sOutput = CMyString.transDisplay(_sContent);
			break;
		}
        return _sOutput;//返回处理完的内容
	}
	
	/**
	 * 根据标签属性，对截取的标签内容进行格式化
	 * 
	 * @param _oTagContext
	 * @param _sContent
	 * @return
	 * @throws WCMException
	 */
	public static String formatTextIfNeeded(PublishTagContext _oTagContext, String _sContent) throws WCMException
	{
		// AUTOFORMATTYPE may list several types separated by commas; they are applied left to
		// right, each one's output feeding the next. Example: "innertext,js" is upper-cased, then
		// innerText runs, then filterForJs.
		boolean bAutoFormat = _oTagContext.getAttribute("AUTOFORMAT",false);// 读取置标的开关属性
        if(!bAutoFormat) return _sContent;//如果属性中没有开关属性直接返回
        String sFormatType = _oTagContext.getAttribute("AUTOFORMATTYPE"); // 读取格式化类型属性
        if(sFormatType==null || (sFormatType=sFormatType.trim()).length()==0)
        	sFormatType = "HTML";// 如果格式化类型属性参数不存在，取缺省值"HTML"

        sFormatType = sFormatType.toUpperCase();
        //格式化处理
        String _sOutput = _sContent;
        // The split entries are not trimmed, so a space after a comma stays part of the next name.
        String[] _types = CMyString.split(sFormatType,",");// 根据各种格式化类型进行格式化处理
        for(int i=0; i< _types.length; i++)
         _sOutput = formatTextIfNeeded(_oTagContext, _sOutput, _types[i]);
        
        return _sOutput;//返回处理完的内容
	}
	
	/**
	 * @param _oTagContext
	 * @param _sContent
	 * @param _sFormatType
	 * @return String
	 * @throws WCMException
	 */
	private static String formatTextIfNeeded(PublishTagContext _oTagContext, String _sContent, String _sFormatType) throws WCMException
	{
		// Resolves one type name, and lookup falls back to AUTOFORMATTYPE_HTML for names it cannot
		// match.
		String _sOutput = _sContent;
		switch (s_oNamesRegister.lookup(_sFormatType, AUTOFORMATTYPE_HTML))// 根据各种格式化类型进行格式化处理
		{
		case AUTOFORMATTYPE_HTMLVALUE:
			_sOutput = CMyString.filterForHTMLValue(_sContent);
			break;
		case AUTOFORMATTYPE_JAVASCRIPT:
			_sOutput = CMyString.filterForJs(_sContent);
			break;
		case AUTOFORMATTYPE_XML:
			_sOutput = CMyString.filterForXML(_sContent);
			break;
		case AUTOFORMATTYPE_INNERTEXT:
			// INNERTEXT passes ENTERNUM, default 1, to innerText.
			_sOutput = CMyString.innerText(_sContent,_oTagContext.getAttribute("ENTERNUM",1));
			break;
		case AUTOFORMATTYPE_BLANKLINE:
			// BLANKLINE passes TRIMLINE, default true, to filterBlankLine.
			_sOutput = CMyString.filterBlankLine(_sContent,_oTagContext.getAttribute("TRIMLINE",true));
			break;
		case AUTOFORMATTYPE_JSON:
			_sOutput = CMyString.filterForJson(_sContent);
			break;
		case AUTOFORMATTYPE_HTML:
		default:
			// HTML uses transDisplay with false, while the TagItem variant uses its one-argument
			// form.
			_sOutput = CMyString.transDisplay(_sContent,false);
			break;
		}
        return _sOutput;
	}
	
	/**
	 * 查找在标签属性中指定的模板.
	 * 
	 * @param _oTagContext
	 *            - 标签处理上下文
	 * @return Template - 模板对象
	 * @throws WCMException
	 */
	public static Template findNestedTemplate(
			PublishTagContext _oTagContext) throws WCMException
	{
		// The name comes from TEMPNAME and is looked up in the root of the folder that holds the
		// page element.
		return findNestedTemplate(_oTagContext.getAttribute("TEMPNAME"), _oTagContext.getPageElement().getFolder().getRoot());
	}
	
	/**
	 * 查找在标签属性中指定的模板.
	 * @param _oTagItem
	 * @param _oFolder
	 * @return
	 * @throws WCMException
	 */
	public static Template findNestedTemplate(TagItem _oTagItem,IPublishFolder _oFolder) throws WCMException
	{
		return findNestedTemplate(_oTagItem.getAttribute("TEMPNAME"),_oFolder);
	}
	
	/**
	 * 查找在标签属性中指定的模板.
	 * 
	 * @param _sTempName
	 * @param _oFolder
	 * @return Template - 模板对象
	 * @throws WCMException
	 */
	public static Template findNestedTemplate(String _sTempName,IPublishFolder _oFolder) throws WCMException
	{
		// A blank name and an unknown name both give error 232; the lookup goes through a
		// TemplateCacheMgr that DreamFactory creates by id.
		Template _oTemplate = null;
		if (_sTempName == null || (_sTempName = _sTempName.trim()).length() == 0)
		{
			throw new WCMException(232, "Template name requried in tag <TRS_TEMPLATE>");
		}
		TemplateCacheMgr _oManager = (TemplateCacheMgr) DreamFactory.createObjectById("TemplateCacheMgr");
		_oTemplate = _oManager.lookupByName(_oFolder, _sTempName);
		if (_oTemplate == null)
		{
			throw new WCMException(232, "Template [" + _sTempName + "] not found in "
					+ _oFolder.getInfo() + "!");
		}
		return _oTemplate;
	}
	
	/**
	 * 解析列表输出的标签集合.
	 * 
	 * @param _oContext
	 *            - 标签处理上下文
	 * @param _oTagParser4List
	 *            - 列表置标解析器
	 * @return 解析后的输出结果
	 * @throws WCMException
	 */
	public static String[] parse4List(PublishTagContext _oContext,
			ITagParser4List _oTagParser4List) throws WCMException
	{
		// A negative STARTPOS is treated as 0.
		int _iStartPos = _oContext.getAttribute("STARTPOS", 0);
		if (_iStartPos < 0)
			_iStartPos = 0;

		int _iTotal = _oTagParser4List.getRecordSize();
		int _iNum = _oContext.getAttribute("NUM", 0);
		// A NUM of 0 or less, or above the record count, becomes the record count.
		if (_iNum <= 0 || _iNum > _iTotal)
			_iNum = _iTotal; 
		
		int _iLoop = _oContext.getAttribute("LOOP", 0);
		// A LOOP of 0 or less, or one above NUM, becomes NUM.
		if (_iLoop <= 0 || _iLoop > _iNum)
		{
			_iLoop = _iNum;
		}
		
		int _iPageSize = _oContext.getAttribute("PAGESIZE", 0);
		// The child items of the context's current tag form the body that is rendered for each
		// record.
		List _oTagItems = _oContext.getTagItem().getChildren();

		List _oPageParts = new ArrayList();
		TagParseResults _oParseResults = new TagParseResults();
		PublishTagContext _oLocalContext;
		try
		{
			_oTagParser4List.setStartPos(_iStartPos);
			for (int i = 0; i < _iLoop; i++)
			{
				// Records come from getDelegatedContext; a null ends the loop early, even before
				// LOOP iterations.
				_oLocalContext = _oTagParser4List.getDelegatedContext();
				if (_oLocalContext == null)
					break;
				// Page break rule. Example: PAGESIZE=3 and LOOP=7 save a page at i=3 (3/3=1 > 0)
				// and at i=6 (2 > 1), and the last record goes in the final page after the loop,
				// giving pages of 3, 3 and 1. Only the first accumulated entry becomes each page.
				if (_iPageSize > 0 && i / _iPageSize > _oPageParts.size())
				{
					// 一页已满，作为一个分页保存
					_oPageParts.add(_oParseResults.get(0));
					_oParseResults.clear();
				}
				String[] _sTempString = parseItems(_oTagItems, _oLocalContext);
				if (_sTempString != null)
				{
					_oParseResults.append(_sTempString);
				}
			}
			_oPageParts.add(_oParseResults.get(0));
			
			// RECORD_COUNT holds the total number of records, not the number that were output.
			_oContext.getPageContext().setExtraAttribute("RECORD_COUNT", String.valueOf(_iTotal));
			String[] _sResults = new String[_oPageParts.size()];
			_oPageParts.toArray(_sResults);
			return _sResults;
		}
		finally
		{
			if (_oParseResults != null)
				_oParseResults.clear();
		}
	}


	/**
	 * Extends the list loop with TRS_EXISTSDATA and TRS_NOTEXISTSDATA blocks, with TRS_RECORD
	 * sub-blocks, with a first-page-only preview option and with WML navigation.
	 */
	public static String[] parse4List(TagItem _oTagItem, PublishTagContext _oContext, ITagParser4List _oTagParser4List) throws WCMException
	{
		String sExistsDatasHead = null;
		// When records exist, the TRS_EXISTSDATA child is rendered once in a fresh context and
		// later put in front of every page.
		if (_oTagItem.containsChild("TRS_EXISTSDATA") && _oTagParser4List.getRecordSize() > 0)
		{
			PublishTagContext _oTemp = null;
			// The temporary context is built from the page context for a top-level tag; otherwise
			// it is built from the parent context together with this tag and the upper host.
			if (_oContext.getParent() == null)
			{
				_oTemp = new PublishTagContext(_oContext.getPageContext());
			}
			else
			{
				_oTemp = new PublishTagContext(_oContext.getParent(), _oTagItem, _oContext.getUpperHost());
			}
			sExistsDatasHead = preparseChildTagItem(_oTagItem, _oTemp, "TRS_EXISTSDATA");
		}

		// With no records, the rendered TRS_NOTEXISTSDATA block is returned as the only page, and
		// the rest of the method is skipped.
		if (_oTagItem.containsChild("TRS_NOTEXISTSDATA") && _oTagParser4List.getRecordSize() <= 0)
		{
			PublishTagContext _oTemp = null;
			if (_oContext.getParent() == null)
			{
				_oTemp = new PublishTagContext(_oContext.getPageContext());
			}
			else
			{
				_oTemp = new PublishTagContext(_oContext.getParent(), _oTagItem, _oContext.getUpperHost());
			}
			String sResult = preparseChildTagItem(_oTagItem, _oTemp, "TRS_NOTEXISTSDATA");
			return new String[]{sResult};
		}

		int _iStartPos = _oContext.getAttribute("STARTPOS", 0);
		if (_iStartPos < 0)
			_iStartPos = 0;

		int _iTotal = _oTagParser4List.getRecordSize();
		int _iNum = _oContext.getAttribute("NUM", 0);
		// NUM is not capped at the total here; the loop ends anyway once getNextRecordContext
		// returns null.
		if (_iNum <= 0)
			_iNum = _iTotal;
		int _iPageSize = _oContext.getAttribute("PAGESIZE", 0);
		List _oTagItems = _oTagItem.getChildren();

		boolean _bHasRecordsBlock = _oTagItem.containsChild("TRS_RECORD");

		List _oPageParts = new ArrayList();
		TagParseResults _oParseResults = new TagParseResults();
		PublishTagContext _oLocalContext = null;
		String[] _sTempString;
		Object _oTempItem;
		int i = 0;

		try
		{
			_oTagParser4List.setStartPos(_iStartPos);
			// 预览时按配置只生成第一页
			if (_oContext.isPreview() && _iPageSize > 0 && _iNum > _iPageSize)
			{
				// Only when previewing, with a PAGESIZE smaller than NUM and the config value
				// true, NUM is cut to one page.
				String _sOnlyFirstPage = ConfigServer.getServer().getSysConfigValue("ONLY_FIRST_ON_PREVIEW", "false");
				if (_sOnlyFirstPage.trim().equalsIgnoreCase("true"))
				{
					_iNum = _iPageSize;
				}
			}

			// i counts the records consumed. The page check at the top runs once per outer pass
			// and adds at most one page, even when a TRS_RECORD block has moved i forward by
			// several records.
			while (i < _iNum && (_oLocalContext = _oTagParser4List.getNextRecordContext()) != null)
			{
				if (_iPageSize > 0 && i / _iPageSize > _oPageParts.size())
				{
					String sBatchTemp = _oParseResults.size() > 0 ? _oParseResults.get(0) : "";

					if (sExistsDatasHead != null)
					{
						sBatchTemp = sExistsDatasHead + sBatchTemp;
					}

					_oPageParts.add(sBatchTemp);
					_oParseResults.clear();
				}
				// Without a TRS_RECORD child, the whole child list is rendered once for each
				// record.
				if (!_bHasRecordsBlock)
				{
					_sTempString = parseItems(_oTagItems, _oLocalContext);
					if (_sTempString != null)
					{
						_oParseResults.append(_sTempString);
					}
					i++;
					continue;
				}
				for (int j = 0; j < _oTagItems.size(); j++)
				{
					_oTempItem = _oTagItems.get(j);
					if (_oTempItem instanceof String)
					{
						_oParseResults.append((String) _oTempItem);
					}
					else
					{
						TagItem _oChildItem = (TagItem) _oTempItem;
						if (!"TRS_RECORD".equalsIgnoreCase(_oChildItem.getName()))
						{
							// Tags outside TRS_RECORD use the record fetched for this pass. If a
							// TRS_RECORD before them has used it up, they get a new context based
							// on the list context instead.
							_sTempString = parseItem(_oChildItem, _oLocalContext != null ? _oLocalContext
									: new PublishTagContext(_oContext, _oChildItem, _oContext.getUpperHost()));
							if (_sTempString != null)
							{
								_oParseResults.append(_sTempString);
							}
							continue;
						}
						// Each TRS_RECORD takes up to its own NUM records (default 1, and 0 or
						// less becomes 1). The first uses the record already fetched by the while
						// condition, and later ones fetch more.
						PublishTagContext _oTRSListContext = new PublishTagContext(_oContext, _oChildItem);
						int _iRecursion = _oTRSListContext.getAttribute("NUM", 1);
						String[] defalutString = new String[1];
						defalutString[0] = CMyString.showNull(_oTRSListContext.getAttribute("SUPPLEMENT"), "");
						int _iItem = 0;
						if (_iRecursion <= 0)
							_iRecursion = 1;
						for (_iItem = 0; _iItem < _iRecursion && i < _iNum; _iItem++)
						{
							if (_oLocalContext == null)
								_oLocalContext = _oTagParser4List.getNextRecordContext();
							// When the records run out, SUPPLEMENT (or "" if it is missing) fills
							// that slot, and i does not advance.
							if ((_oLocalContext == null))
							{
								_oParseResults.append(defalutString);
								continue;
							}
							_sTempString = parseItems(_oChildItem.getChildren(), _oLocalContext);
							if (_sTempString != null)
							{
								_oParseResults.append(_sTempString);
							}
							// Clearing the context makes the next slot, or the next TRS_RECORD,
							// fetch a new record.
							_oLocalContext = null;
							i++;
						}
						// 记录数不足时用SUPPLEMENT补齐
						while (_iItem++ < _iRecursion)
						{
							_oParseResults.append(defalutString);
						}
					}
				}
			}

			// Whatever is left after the loop becomes the last page, and it also gets the
			// TRS_EXISTSDATA head.
			String _sTemp = _oParseResults.size() > 0 ? _oParseResults.get(0) : "";

			if (sExistsDatasHead != null)
			{
				_sTemp = sExistsDatasHead + _sTemp;
			}
			_oPageParts.add(_sTemp);

			_oContext.getPageContext().setExtraAttribute("RECORD_COUNT", String.valueOf(_iTotal));
			if (_oPageParts.size() > 1)
			{
				// For WML output with more than one page, each page gets "<br/>" and prev/next
				// links built from the template's output file name and extension.
				if (_oContext.getAttribute("WML", false)) //WML页面
				{
					Template _oTemplate = _oContext.getPageContext().getTemplate();
					String _sName = _oTemplate.getOutputFileName();
					String _sExtend = _oTemplate.getOutputFileExt();
					String[] _sResults = new String[_oPageParts.size()];
					int k = 0, iLength = _sResults.length;
					for (; k < iLength; k++)
					{
						_sResults[k] = _oPageParts.get(k) + "<br/>" + makeCurrNavContent(_sName, _sExtend, k, iLength);
					}
					return _sResults;
				}
			}
			String[] _sResults = new String[_oPageParts.size()];
			_oPageParts.toArray(_sResults);
			return _sResults;
		}
		finally
		{
			if (_oParseResults != null)
				_oParseResults.clear();
		}
	}

	/**
	 * 预编译子标签
	 * @param _oTagItem
	 * @param _oTagContext
	 * @param _sTagName
	 * @return
	 * @throws WCMException
	 */
	private static String preparseChildTagItem(TagItem _oTagItem, PublishTagContext _oTagContext, String _sTagName)
			throws WCMException
	{
		// Renders the children of the first direct child whose name matches, ignoring case, and
		// returns the first output string. A match whose output is empty stops the search and
		// gives null, as does no match.
		Object _oTagItem2;

		List _oTagItems = _oTagItem.getChildren();
		for (int i = 0, len = _oTagItems.size(); i < len; i++)
		{
			_oTagItem2 = _oTagItems.get(i);
			if (_oTagItem2 != null && (_oTagItem2 instanceof TagItem))
			{
				if (((TagItem) _oTagItem2).getName().equalsIgnoreCase(_sTagName))
				{
					String[] _outStrings = parseItems((((TagItem) _oTagItem2).getChildren()), _oTagContext);

					if (_outStrings != null && _outStrings.length > 0)
					{
						return _outStrings[0];
					}
					break;
				}
			}
		}
		return null;
	}



	/**
	 * 解析Wml页面分页导航，根据当前页分页索引。
	 * @param name 输出文件名。
	 * @param extend 输出文件扩展名。
	 * @param currentIndex 当前页索引。
	 * @param totalIndex 总页数。
	 * @return 当前页面的导航串。
	 */
	private static String makeCurrNavContent(String name, String extend,
			int currentIndex, int totalIndex)
	{
		// Page 0 is name.ext and page k is name_k.ext. Example with three pages: page 0 links next
		// to name_1; page 1 links previous to name.ext and next to name_2; page 2 links previous
		// to name_1 only.
		StringBuffer pageNavBuffer = new StringBuffer();
		String urlHref = null;
		if (currentIndex > 0)
		{
			if (currentIndex == 1)
			{
				urlHref = name + "." + extend;
			}
			else
			{
				urlHref = name + "_" + (currentIndex - 1) + "." + extend;
			}
			pageNavBuffer.append("<a href=\"" + urlHref + I18NMessage.get(TagParseHelper.class,"TagParseHelper.label2",
					"\">&lt;&lt;上一页</a>"));
			pageNavBuffer.append("&nbsp;&nbsp;");
		}
		// Page 0 always gets a next link, even as the last page; in this file it is only called
		// with more than one page.
		if (currentIndex != totalIndex - 1 || currentIndex == 0)
		{
			urlHref = name + "_" + (currentIndex + 1) + "." + extend;
			pageNavBuffer.append("<a href=\"" + urlHref + I18NMessage.get(TagParseHelper.class,"TagParseHelper.label3",
					"\">下一页&gt;&gt;</a>"));
		}

		return pageNavBuffer.toString();
	}

	/**
	 * 分析带有Child节点的标签集(主要是RecordSet)
	 * @param _oTagItem
	 * @param _oContext
	 * @return
	 * @throws WCMException
	 */
	public static String[] parse4Children(TagItem _oTagItem,
			PublishTagContext _oContext) throws WCMException
	{
		// Renders every child once against the same context and returns a one-element array
		// holding the first accumulated entry.
		List _oTagItems = _oTagItem.getChildren();

		List _oPageParts = new ArrayList();
		TagParseResults _oParseResults = new TagParseResults();
		Object _oTempItem;
		String[] _sTempString;

		try
		{
			for (int j = 0; j < _oTagItems.size(); j++)
			{
				_oTempItem = _oTagItems.get(j);
				if (_oTempItem instanceof String)
				{
					_oParseResults.append((String) _oTempItem);
				}
				else
				{
					_sTempString = parseItem((TagItem) _oTempItem, _oContext);
					if (_sTempString != null)
					{
						_oParseResults.append(_sTempString);
					}
				}
			}

			_oPageParts.add(_oParseResults.get(0));

			String[] _sResults = new String[_oPageParts.size()];

			_oPageParts.toArray(_sResults);
			return _sResults;
		}
		finally
		{
			if (_oParseResults != null)
				_oParseResults.clear();
		}

	}


	/**
	 * 构造select语句的所有字段
	 * @param _oTagItem 标签
	 * @param _sTagName 标签名称
	 * @return
	 */
	public static ArrayList makeSelectFields(TagItem _oTagItem, String _sTagName )
	{
		// A tag with no children gives null, not an empty list; the tag name is upper-cased before
		// matching.
		List _oList = _oTagItem.getChildren();
		if((_oList == null) || _oList.isEmpty())
		{
			return null;
		}
		ArrayList _oFields = new ArrayList(_oList.size());
		return makeSelectFields(_oTagItem, _sTagName.toUpperCase(), _oFields);
	}

	/**
	 * 构造select语句的所有字段
	 * @param _oTagItem 标签
	 * @param _sTagName 标签名称
	 * @param _oFields 返回的字段名称
	 * @return 字段列表
	 */
	private static ArrayList makeSelectFields(TagItem _oTagItem, String _sTagName, ArrayList _oFields)
	{
		// Walks depth first, and it also descends into matching items. The name is compared with
		// equals against the upper-cased tag name, and FIELD is read first, falling back to ID.
		List _oList = _oTagItem.getChildren();
		if((_oList == null) || _oList.isEmpty())
		{
			return _oFields;
		}

		Object _oChild;
		TagItem _oTempItem;
		String _sFieldName;
		for(int i=0,len=_oList.size(); i<len; i++)
		{
			_oChild = _oList.get(i);
			if((_oChild == null) || (!(_oChild instanceof TagItem)) )
			{
				continue;
			}
			_oTempItem = (TagItem)_oChild;
			if(_oTempItem.getName().equals(_sTagName))
			{
				_sFieldName = _oTempItem.getAttribute("FIELD");
				if(CMyString.isEmpty(_sFieldName))
				{
					_sFieldName = _oTempItem.getAttribute("ID");
				}
				addField(_oFields, _sFieldName);
			}
			makeSelectFields(_oTempItem, _sTagName, _oFields);
		}
		return _oFields;
	}

	/**
	 * Blank names are skipped. Names starting with '#' all become "ATTRIBUTE", and the others are
	 * upper-cased. Repeats keep only their first position. Example: "title", "#x", "TITLE", "#y"
	 * give [TITLE, ATTRIBUTE].
	 */
	private static void addField(ArrayList _oFields, String _sFieldName)
	{
		if(_sFieldName == null || (_sFieldName=_sFieldName.trim()).length() <= 0)
		{
			return;
		}
		String _sNewFieldName = null;
		if(_sFieldName.charAt(0) == '#')
		{
			_sNewFieldName = "ATTRIBUTE";
		}
		else
		{
			_sNewFieldName = _sFieldName.toUpperCase();
		}
		if(_oFields.indexOf(_sNewFieldName) < 0)
		{
			_oFields.add(_sNewFieldName);
		}
	}



	/**
	 * 是否需要加上超链接
	 * @param _sLink 指定的链接
	 * @param _sText 原始的文本内容
	 * @param _sDefAltText 输出alt属性时的默认值
	 * @param _oTagContext 标签处理上下文
	 * @return 处理后的内容
	 */
	public static String addAutoLink(String _sLink, String _sText,
			String _sDefAltText, PublishTagContext _oTagContext)
	{
		String _sTarget = _oTagContext.getAttribute("TARGET");
		String _sProp = _oTagContext.getAttribute("EXTRA");
		String _sLinkText = _oTagContext.getAttribute("LINKTEXT");
		String _sAltText = null;
		// Alt text is produced only when LINKALT is true; then a blank LINKALTTEXT falls back to
		// _sDefAltText, and otherwise the alt stays null.
		if (_oTagContext.getAttribute("LINKALT", false))
		{
			_sAltText = _oTagContext.getAttribute("LINKALTTEXT");
			if (_sAltText == null || (_sAltText = _sAltText.trim()).length() == 0)
			{
				_sAltText = _sDefAltText;
			}
		}
		return HtmlUtil.renderLink(_sLink, _sTarget, _sAltText, _sProp, _sText,
				_sLinkText);
	}
	
	/**
	 * 增加样式
	 * @param _oTagContext
	 * @param _sValue
	 * @return
	 */
	public static String addSpanStyleIfNeeded(PublishTagContext _oTagContext, String _sValue)
	{
		// Null stays null, and an empty CLASSNAME leaves the value unchanged; 16 extra characters
		// leave room for the span markup.
		if (_sValue == null)
		{ return null; }
		String _sStyle = _oTagContext.getAttribute("CLASSNAME");// 读取置标的样式类名
		if ((_sStyle != null) && (_sStyle.length() > 0))
		{
			StringBuffer _outBuffer = new StringBuffer(_sValue.length() + _sStyle.length() + 16);
			_outBuffer.append("<SPAN class=\"").append(_sStyle).append("\">");
			_outBuffer.append(_sValue).append("</SPAN>");
			return _outBuffer.toString();
		}
		else
		{
			return _sValue;
		}
	}

	/**
	 * 对每个分页的内容加上span样式
	 * @param _oTagContext
	 * @param _sValues
	 * @return
	 */
	public static String[] addSpanStyleIfNeeded(PublishTagContext _oTagContext, String[] _sValues)
	{
		// Changes the given array in place and returns that same array, wrapping each page in its
		// own span; the buffer is reused with setLength(0).
		if (_sValues == null || _sValues.length == 0)
		{
			return _sValues;
		}

		String _sStyle = _oTagContext.getAttribute("CLASSNAME");
		if (CMyString.isEmpty(_sStyle))
			return _sValues;

		String _sTemp = _sValues[0];
		StringBuffer _outBuffer = new StringBuffer(_sTemp.length() + 128);
		_outBuffer.append("<span class='").append(_sStyle).append("'>");
		_outBuffer.append(_sTemp).append("</span>");
		_sValues[0] = _outBuffer.toString();
		for (int i = 1, len = _sValues.length; i < len; i++)
		{
			_outBuffer.setLength(0);
			_outBuffer.append("<span class='").append(_sStyle).append("'>");
			_outBuffer.append(_sValues[i]).append("</span>");
			_sValues[i] = _outBuffer.toString();
		}
		return _sValues;
	}
	
	public static String[] parseHtmlContent(String _sHtmlContent, 
			IPublishContent _oPubContent, PublishTagContext _oTagContext) throws WCMException
	{
		// A missing content object, a missing substance, or null or empty HTML gives null.
		if ((_oPubContent == null) || (_oPubContent.getSubstance() == null))
		{
			return null;
		}
		if ((_sHtmlContent == null) || (_sHtmlContent.length() <= 0))
		{
			return null;
		}
		HTMLContent _oHTMLContent = null;
		try
		{
			// The base URL is the HTTP path of the content's home plus its subdirectory; unless
			// UrlIsABS is set, it is made relative to the current page's HTTP path.
			String _sOutputPath = _oTagContext.getPathCompass()
					.getAbsoluteHttpPath(_oPubContent.getRealHome());
			String _sPath = PublishPathCompass.calSubDirectory(_oPubContent,
					false);
			String _sURL = _sOutputPath + _sPath;
			if (!(_oTagContext.getAttribute("UrlIsABS", false)))
			{
				_sURL = HtmlUtil.calRelativePath(_sURL, _oTagContext.getPageHttpPath());
			}
			_oHTMLContent = new HTMLContent(_sHtmlContent);
			_sHtmlContent = _oHTMLContent.parseHTMLContent(_sURL);
			List _oWCMFiles = _oHTMLContent.getWCMFiles();
			distributionHTMLContentFiles(_oPubContent, _oTagContext, _oWCMFiles);
			// The body is split into pages only when the page being rendered is itself a content;
			// otherwise it comes back as one string.
			if (_oTagContext.getPageElement() instanceof IPublishContent)
			{
				return separatePages(_sHtmlContent);
			}
			return new String[] { _sHtmlContent };

		} catch (Exception e)
		{
			// Any failure, file or parse alike, is wrapped in error 1100 with the content's info.
			throw new WCMException(1100, I18NMessage
					.get(TagParseHelper.class, "TagParseHelper.label4", "解析 ") + _oPubContent.getInfo() + I18NMessage
					.get(TagParseHelper.class, "TagParseHelper.label5", " 的正文失败!"), e);
		}
	}
	
	/**
	 * 处理HTML正文中插入的图片
	 * @param _oPubContent
	 * @param _oTagContext
	 * @param _oWCMFileUIs
	 */
	public static void distributionHTMLContentFiles(
			IPublishContent _oPubContent,
			PublishTagContext _oTagContext, 
			List _oWCMFileUIs) throws WCMException
	{
		try
		{
			String _sFileUI = null;
			// An empty list returns at once, without reading the path compass.
			int iSize = _oWCMFileUIs.size();
			if (iSize <= 0)
				return;

			boolean _bPreview = _oTagContext.isPreview();
			PublishPathCompass _oPathCompass = _oTagContext.getPathCompass();
			for (int i = 0; i < iSize; i++)
			{
				// Each entry is a file name; its stored path comes from FilesMan, and names whose
				// file is missing are skipped.
				_sFileUI = (String) _oWCMFileUIs.get(i);
				if (_sFileUI == null)
					continue;
				String _soFilePath = FilesMan.getFilesMan().mapFilePath(_sFileUI, 0) + _sFileUI;
				if (!CMyFile.fileExists(_soFilePath))
					continue;

				// The file is always copied into the content's local output folder, which is
				// created first; outside preview it is also handed to the file distributor.
				String _soLocalPath = _oPathCompass.getLocalPath(_oPubContent, _bPreview);
				PublishSyncGlobalTuner.insureLocalPathExists(_soLocalPath);
				CMyFile.copyFile(_soFilePath, _soLocalPath + _sFileUI);

				if (!_bPreview)
				{
					_oTagContext.getFileDistributeShip().distributeFile(_soFilePath, _oPubContent, null, true);
				}
			}
		}catch (Exception e) {
			// Errors are turned into a warning on the context and never thrown. Because the try
			// wraps the whole loop, the first failure skips the remaining files.
			_oTagContext.addWarning(I18NMessage.get(TagParseHelper.class,"TagParseHelper.label6", "发布") + _oPubContent.getInfo()
					+ I18NMessage.get(TagParseHelper.class,"TagParseHelper.label7", "的HTML正文图片失败！\n" ) + CMyException.getStackTraceText(e));
		}
	}

	/**
	 * 生成51风格的页面导航
	 * @param iPageIndex
	 * @param iPageTotal
	 * @return
	 */
	private static String getPageNavigator(int iPageIndex, int iPageTotal) {
		// A single page gets no navigator; otherwise the script comes first, then a DIV holding
		// the page list.
		if(iPageTotal <=1){
			return "";
		}
		StringBuffer _oStrBuffer = new StringBuffer(2048);
		_oStrBuffer.append(getGotoPageScript( iPageIndex));
		_oStrBuffer.append("<DIV id='idTRSNavigator' class='clsTRSNavigatorDIV'>");
		_oStrBuffer.append(getListNavigator( iPageIndex,iPageTotal));
		_oStrBuffer.append("</DIV>");
		return _oStrBuffer.toString();
	}
	
	/**
	 * Labels are 1-based. The current page is plain text, and every other page links to gotoPage
	 * with its 0-based index. Example: index 1 of 3 gives a link labelled 1, a plain 2, and a link
	 * labelled 3.
	 */
	private static String getListNavigator(int iPageIndex, int iPageTotal) {
		StringBuffer _oBuff = new StringBuffer(255);

		if(iPageIndex == 0){
			_oBuff.append("1");
		}else
		{
			_oBuff.append("<A id='idTRSListLink' class='clsTRSListLink' href='javascript:gotoPage(0);'>1</A>");
		}
		
		for( int i=1; i< iPageTotal; i++){
			if(iPageIndex == i){
				_oBuff.append(",");
				_oBuff.append(i+1);
			}else{
				_oBuff.append(",<A id='idTRSListLink' class='idTRSListLink' href='javascript:gotoPage("+i+");'>");
				_oBuff.append(i+1);
				_oBuff.append("</A>");
			}						
		}
		
		return _oBuff.toString();
	}

	/**
	 * 分页javascript脚本
	 * @param iPageIndex
	 * @return
	 */
	private static String getGotoPageScript( int iPageIndex ){
		// The script takes the file part of the current URL, cuts off any query or fragment, and
		// splits off the extension. On pages after the first it removes the "_index" suffix, so
		// gotoPage can build name_N.ext, or name.ext for page 0.
		return new StringBuilder().append("\n<SCRIPT language=\"javascript\">\n<!--\n  var nPageIndex = ")
		.append( iPageIndex)
		.append("\n;")
		.append("\n  var sValue = window.location.href;")
		.append("\n  var nFileStartPos = sValue.lastIndexOf('/t');")
		.append("\n  var sFile = sValue.substring(nFileNameStartPos);")
		.append("\n  var nFileEndPos = sFile.indexOf('?');")
		.append("\n  if(nFileEndPos < 0){")
		.append("\n      nFileEndPos = sFile.indexOf('#');")
		.append("\n  }")
		.append("\n  if(nFileEndPos > 0){")
		.append("\n      sFile = sFile.substring(0, nFileEndPos);")
		.append("\n  }")
		.append("\n")
		.append("\n")
		.append("\n  var nFileNameEndPos = sFile.lastIndexOf('.');   ")
		.append("\n  var sFileExt = sFile.substring(nFileNameEndPos+1);")
		.append("\n  ")
		.append("\n  var sFileName = sFile.substring(0, nFileNameEndPos);")
		.append("\n  if(nPageIndex>0){")
		.append("\n      var nFileNameStartPos = sFileName.lastIndexOf('_'+nPageIndex);  ")
		.append("\n      sFileName = sFileName.substring(0, nFileNameStartPos);  ")
		.append("\n  }")
		.append("\n  ")
		.append("\n  function gotoPage(_nPageIndex){")
		.append("\n      var sURL = \"\";")
		.append("\n      if(_nPageIndex>0){")
		.append("\n          sURL = sFileName + \"_\" + _nPageIndex + \".\" + sFileExt;")
		.append("\n      }else{")
		.append("\n          sURL = sFileName +  \".\" + sFileExt;")
		.append("\n      }")
		.append("\n")
		.append("\n      window.location.href = sURL;")
		.append("\n      return false;")
		.append("\n  }")
		.append("\n  ")
		.append("\n//-->")
		.append("\n</SCRIPT>")
		.toString();
	}
	
	 /**
	  * Reads a fixed local HTML file and prints each page that separatePages returns.
	  */
	 public static void main(String[] args) {
		try {
			String _sSrcFileName =  CMyFile.readFile("c:\\test.html");
			System.out.println("==============Src==================");
			System.out.println(_sSrcFileName);
			String[] _targets =  separatePages(_sSrcFileName);
			for (int i=0; i<_targets.length; i++)
			{
				System.out.println("==============Sep"+i+"==================");
				System.out.println(_targets[i]);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * 解析以下格式的内容：
	 * <p>
	 * <TRS_VARIABLE var="MENU_X1">中华人民共和国</TRS_VARIABLE>
	 * </p>
	 * <p>
	 * <TRS_VARIABLE var="MENU_X1"> <TRS_CHANNELLIST recursion="1">
	 * <TRS_CHANNEL></TRS_CHANNEL>
	 * </TRS_CHANNELLIST></TRS_VARIABLE>
	 * </p>
	 * <p>
	 * <TRS_VARIABLE var="ROOT">c:\abc</TRS_VARIABLE>
	 * </p>
	 * @param _oElement
	 * 输出页面
	 * @param _sXMLContent
	 * 内容
	 * @return 解析后的结果
	 * @throws Exception
	 */
	public static String[] parseContent(IPublishElement _oElement,
			String _sXMLContent) throws Exception
	{
		// Uses "NORM" as the parse mode.
		return parseContent(_oElement, _sXMLContent, "NORM");
	}
	
	/**
	 * True only when the page context's _ParseMode_ is "EDIT", as set by parseContent.
	 */
	public static boolean isVisualParseMode(PublishTagContext _oTagContext){
		return "EDIT".equals(_oTagContext.getPageContext().getExtraAttribute("_ParseMode_"));
	}
	
	/**
	 * 解析以下格式的内容：
	 * <p>
	 * <TRS_VARIABLE var="MENU_X1">中华人民共和国</TRS_VARIABLE>
	 * </p>
	 * <p>
	 * <TRS_VARIABLE var="MENU_X1"> <TRS_CHANNELLIST recursion="1">
	 * <TRS_CHANNEL></TRS_CHANNEL>
	 * </TRS_CHANNELLIST></TRS_VARIABLE>
	 * </p>
	 * <p>
	 * <TRS_VARIABLE var="ROOT">c:\abc</TRS_VARIABLE>
	 * </p>
	 * @param _oElement
	 * 输出页面
	 * @param _sXMLContent
	 * 内容
	 * @param _sParseMode
	 * 标签编译模式，如EDIT、NORM
	 * @return 解析后的结果
	 * @throws Exception
	 */
	public static String[] parseContent(IPublishElement _oElement,
			String _sXMLContent, String _sParseMode) throws Exception
	{
		// A folder element is used as the folder itself. A content uses its real home, and that
		// home is also set as the content's folder if it has none.
		TagDocument _oTagDoc = TagDocumentReader
				.read(_sXMLContent);
		IPublishFolder _oFolder = null;
		if (_oElement instanceof IPublishFolder)
		{
			_oFolder = (IPublishFolder) _oElement;
		}
		else
		{
			_oFolder = ((IPublishContent) _oElement).getRealHome();
			if (_oElement.getFolder() == null)
				((IPublishContent) _oElement).setFolder(_oFolder);
		}
		PublishTaskContext _oTaskContext = new PublishTaskContext(null,
				_oFolder);
		PublishPageContext _oPageContext = new PublishPageContext(_oElement,
				_oTaskContext);
		// A null mode leaves _ParseMode_ unset, so isVisualParseMode reports false.
		if (_sParseMode != null)
		{
			_oPageContext.setExtraAttribute("_ParseMode_", _sParseMode);
		}

		// Tags are parsed in a top-level tag context built on a new page context and a new task
		// context.
		PublishTagContext _oTagContext = new PublishTagContext(_oPageContext);
		return TagParseHelper.parseItems(_oTagDoc.getItems(), _oTagContext);
	}

}
