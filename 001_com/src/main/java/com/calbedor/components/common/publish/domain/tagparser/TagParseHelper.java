/*
 * Parses publishing templates and tag items into string arrays, with one element per output page.
 * parseItems walks a list that mixes literal strings and TagItem objects. It sends each tag
 * through parseItem to a parser from TagParserFactory and gathers the output in a TagParseResults
 * buffer. parse4List and parse4Children call parseItems again for each record or child context,
 * and split output into pages by PAGESIZE. separatePages cuts article bodies at editor separators,
 * copies the first page's style head to later pages, closes cut tags and can add a page navigator.
 * The other helpers format, truncate and wrap text, and copy files embedded in content.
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
 * Holds only static helpers; the private constructor below stops instances from being created.
 */
public class TagParseHelper {
    private static final Logger LOG = Logger.getLogger(TagParseHelper.class);

    /**
     * 编辑器中的分页符（兼容旧版本所定义），读取时排除分页符中的内容
     */
    private static final String SEP_PATTERN="(?is)<TRS_PAGE_SEPARATOR.*?>.*?</TRS_PAGE_SEPARATOR>";
	private TagParseHelper(){}
	
    /**
     * Returns null for null or empty text, and when the first parsed item is not a TagItem. Only
     * the first item of the trimmed text is used; any items after it are ignored.
     */
    public static TagItem strToTagItem(String _sText) throws Exception {
        if (_sText == null || _sText.length() == 0)
            return null;
        TagDocument oDocument = TagDocumentReader.read(_sText.trim());
        if (oDocument != null && oDocument.getItemCount() > 0) {
            Object oFirstItem = (Object) oDocument.getItemAt(0);
            if (oFirstItem instanceof TagItem)
                return (TagItem) oFirstItem;
        }
        return null;
    }

    /**
     * A null item gives null. The item is set on the shared context before parsing, so the context
     * keeps pointing at the last item parsed through it. For every tag except TRS_VARIABLE and
     * TRS_ENUM, an empty result is replaced by the Default attribute when that attribute is
     * non-empty.
     */
    public static String[] parseItem(TagItem _item, PublishTagContext _context) 
            throws WCMException {
        if (_item == null)
            return null;

        try {
            ITagParser oParser = TagParserFactory
                    .createParserByName(_item.getName());
            _context.setTagItem(_item);
            oParser.setTagItem(_item);

            String[] pResult = oParser.parse(_context);
            // Tags in SPECIAL_TAG_SET keep their empty result, so a Default attribute has no
            // effect on them.
            if (!isSpecialTag(_item.getName()))
            {
                if (isNull(pResult)) {
                    String sDefaultValue = _item.getAttribute("Default");
                    if (!CMyString.isEmpty(sDefaultValue)) {
                        pResult = new String[] { sDefaultValue };
                    }
                }
            }
            return pResult;
        } catch (Exception ex) {
        	// WCMException codes above 200000 pass through unchanged. For example, 200001 is
        	// rethrown as is, while 234 or any other exception is wrapped in a new code 234 whose
        	// message includes the tag text.
        	if (ex instanceof WCMException && ((WCMException)ex).getErrNo()>200000 ) {
        		throw (WCMException)ex;
        	}
            String sMsg =  I18NMessage.get(TagParseHelper.class,
                    "TagParseHelper.label1","解析置标发生异常！置标内容为: \n")
                    + _item.toString();
            throw new WCMException(234, sMsg, ex);
        }
    }
    /**
     * Names are stored in upper case and the lookup upper-cases the tag name, so "trs_enum"
     * matches as well.
     */
    private static final Set SPECIAL_TAG_SET = new HashSet(2);
    static {
        SPECIAL_TAG_SET.add("TRS_VARIABLE");
        SPECIAL_TAG_SET.add("TRS_ENUM");
    }
    private static boolean isSpecialTag(String _sTagName){
        
        return SPECIAL_TAG_SET.contains(_sTagName.toUpperCase());
    }
    /**
     * True for null and for a zero-length array, because the loop never runs and the flag starts
     * true. Otherwise it is true only when every entry is empty. The loop stops at the first
     * non-empty entry, so {"", "x"} gives false.
     */
    private static boolean isNull(String[] _pResult){
        if(_pResult == null) return true;
        
        boolean zIsNull = true;
        for(int i=0, len=_pResult.length; zIsNull && i < len; i++){
            zIsNull = CMyString.isEmpty(_pResult[i]);
        }
        return zIsNull;
    }

    /**
     * Each list element must be a String, which is appended verbatim, or a TagItem, which is
     * parsed; any other type fails the cast. Null tag results are skipped. An empty or null list
     * returns null rather than an empty array.
     */
    public static String[] parseItems(List _items, PublishTagContext _context)
            throws WCMException {
        if (_items == null || _items.isEmpty())
            return null;
        TagParseResults parseResults = new TagParseResults();
        try {
            for (int nItemIndex = 0; nItemIndex < _items.size(); nItemIndex++) {
                Object item = _items.get(nItemIndex);
                if (item instanceof String) {
                    parseResults.append((String) item);
                } else {
                    TagItem tagItem = (TagItem) item;
                    String[] results = parseItem(tagItem, _context);
                    if (results != null) {
                        parseResults.append(results);
                    }
                }
            }
            return parseResults.toStrArray();
        } finally {
            // Runs in finally so the buffer is cleared even when a tag parse throws.
            parseResults.clear();
        }
    }

    /**
     * Converts %-codes into SimpleDateFormat patterns; null or blank input gives "yyyy-MM-dd". For
     * example, "%Y-%m-%d %H:%M:%S" becomes "yyyy-MM-dd HH:mm:ss". Unknown codes such as "%x" are
     * kept as they are, and a lone trailing '%' is kept.
     */
    public static String parseDateFormat(String _sFormat) {
        if (_sFormat == null || (_sFormat = _sFormat.trim()).length() <= 0)
            return "yyyy-MM-dd";

        char[] arrChar = _sFormat.toCharArray();
        StringBuffer buff = new StringBuffer(arrChar.length + 4);
        char aChar;

        for (int nPos = 0, nLength = arrChar.length; nPos < nLength;) {
            aChar = arrChar[nPos++];
            if (aChar != '%') {
                buff.append(aChar);
                continue;
            }
            if (nPos == nLength) {
                buff.append('%');
                break;
            }
            aChar = arrChar[nPos++];
            switch (aChar) {
            // Emits one '%' and steps back so the second '%' starts a new code. Trace for "%%Y":
            // the pair gives "%", the second '%' is read again with 'Y', and the output is
            // "%yyyy".
            case '%':
                buff.append('%');
                nPos--;
                break;
            case 'Y':
                buff.append("yyyy");
                break;
            case 'm':
                buff.append("MM");
                break;
            case 'd':
                buff.append("dd");
                break;
            // "%MON" means month "MM" and consumes the "ON"; a bare "%M" means minutes "mm".
            case 'M':
                if (nPos + 1 < nLength && arrChar[nPos] == 'O'
                        && arrChar[nPos + 1] == 'N') {
                    buff.append("MM");
                    nPos += 2;
                } else {
                    buff.append("mm");
                }
                break;
            // Only "%DAY" maps to "dd"; a bare "%D" is copied through as the literal "%D".
            case 'D':
                if (nPos + 1 < nLength && arrChar[nPos] == 'A'
                        && arrChar[nPos + 1] == 'Y') {
                    buff.append("dd");
                    nPos += 2;
                } else {
                    buff.append("%D");
                }
                break;
            case 'H':
                buff.append("HH");
                break;
            case 'S':
                buff.append("ss");
                break;
            default:
                buff.append('%').append(aChar);
                break;
            }
        }
        return buff.toString();
    }

    /**
     * Splits content at separator markers and drops the text inside each marker. With no marker it
     * returns the whole text as one page. After splitting it closes cut tags, re-wraps pages 2 to
     * n in the first page's style and DIV wrappers, and can add a navigator.
     */
    public static String[] separatePagesOld(String _sText) {          
        Pattern pattern=Pattern.compile(SEP_PATTERN);
        Matcher matcher=pattern.matcher(_sText);

        String[] results=new String[1];
        int nPages=0; 
        int nLength=_sText.length();
        int nNextStart=0;    
        // Each match makes a page from the text between the previous marker's end and this
        // marker's start.
        while(matcher.find()){
            nPages++;
            // The array grows by exactly one slot per page, and the existing entries are copied
            // into the new array.
            if(nPages>results.length){ //数组逐个增容
                String[] temp=new String[nPages];
                System.arraycopy(results,0,temp,0,nPages-1);
                results=temp;
            }
            results[nPages-1]=_sText.substring(nNextStart,matcher.start()); 
            nNextStart=matcher.end();
            // Leaves the loop once at most one character follows a marker; the check below still
            // keeps that remainder as the last page.
            if(nNextStart+1>=nLength) break;//找到结束  
        }         
        // Text after the last marker becomes the final page only if a marker was found and text
        // remains. For example, "A<sep>B" gives ["A","B"].
        if((nNextStart>0) && (nNextStart<nLength) ){
            nPages++;
            String[] temp=new String[nPages];
            System.arraycopy(results,0,temp,0,nPages-1);
            results=temp;
            results[nPages-1]=_sText.substring(nNextStart); 
        } 
        if(nPages<=0) return new String[]{_sText};
        // A single marker at the very end yields just the text before it, and the tag repair and
        // wrapping below are skipped.
        if(nPages==1) return results;
        
        //补全分页后被截断的标签
        for(int i=0;i<results.length;i++){
        	// The HtmlCleaner result is treated as a comma-separated list of tag names. A trailing
        	// '-' strips the last two characters and prepends opening tags; otherwise closing tags
        	// are appended.
        	String sAppendTemp = HtmlCleaner.parse(results[i]);
        	if(sAppendTemp != null && sAppendTemp.trim().length() > 0){
        		if(sAppendTemp.endsWith("-")){
        			sAppendTemp = sAppendTemp.substring(0 , sAppendTemp.length() - 2);
        			results[i] = reverseAppendTag(results[i] , sAppendTemp , false);
        		}else{
        			results[i] = appendTag(results[i] , sAppendTemp , true);
        		}
        		
        	}
        }
        
		// The first page's custom style block decides whether any wrapping happens; without it the
		// later pages only get tag repair and the navigator.
		String sStyle = extractStyleHTML(results[0]);
		String sDivStartHTML = null;
		
		if(sStyle != null){
			// When the first page has a TRS_AUTOADD div, its opening tag plus the style is
			// prefixed to pages 2 to n, and each of them gets a closing DIV.
			sDivStartHTML=extractDivStartHTML(results[0]);
			if(sDivStartHTML != null){
				 results[results.length-1]=sDivStartHTML + sStyle +results[results.length-1] + "</DIV>";						
				 for(int i=1;i<results.length-1;i++){
					 results[i] = sDivStartHTML + sStyle +results[i] + "</DIV>";
				 }
			}
			//处理cas_content样式
			int nStartPos = results[0].indexOf("cas_content");
			if(nStartPos > 0) {
				  for(int i=1;i<results.length-1;i++){
					 results[i] = "<DIV class='cas_content'>"+results[i]+"</DIV>";
				 }
				 // The last page gets an opening cas_content div here. Its closing tag is
				 // appended below, before the TRS_Editor wrapper is added.
				 results[results.length-1] = "<DIV class='cas_content'>" + results[results.length-1];
			}
			// Only the middle pages (index 1 to n-2) are wrapped here. With two pages this loop
			// does nothing, and the last page is handled separately below.
			for(int i=1;i<results.length-1;i++){
				 results[i] = "<DIV class='TRS_Editor'>"+results[i]+"</DIV>";
			 }
			if(nStartPos > 0) {
				  results[results.length-1]=results[results.length-1] + "</DIV>";
			}
			results[results.length-1]= "<DIV class='TRS_Editor'>" + results[results.length-1] + "</div>";
		}
		
		try{
			// The navigator is added only when the server config enables it. Any exception is
			// printed and the pages are returned without navigators.
			if(PublishServerConfigMapper.isDetailPageSeperateTo51Style() ){
				for(int i=0;i<results.length;i++){
					results[i] = results[i] + getPageNavigator(i,results.length);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
        
 
        return results;
    }
    
    /**
     * 细缕页面中的内容分页
     * @param _sText
     * 待分页内容
     * @return 分页后的内容。
     */
    public static String[] separatePages(String _sText) {        
    	
        // Every <style> block in the whole text is concatenated and prefixed to every page, the
        // first page included. The regex is case-sensitive and only matches lower-case style tags.
        String regStyle ="<style[^>]*>([\\d\\D]*?)</style>";
        Pattern pStylePattern = Pattern.compile(regStyle);
        Matcher mStyleTag = pStylePattern.matcher(_sText);
        String sStyle = "";
        //获得分页样式用于附加到其它非首页上
        while (mStyleTag.find()) {
        	sStyle += mStyleTag.group();
		}
        //细缕
        LOG.debug("细缆页面中分页样式为： " + sStyle);
        // The flag is set when a lower-case div has class TRS_Editor, with or without quotes,
        // anywhere in the text. It then makes pages after the first start with a TRS_Editor div
        // opener.
        boolean bAdd_TRS_Editor = false; 
        //判断页面正文是否添加了TRS_Editor样式，如果添加则true。用来决定，新建无限分页，无限分页页面中内容在第一页以外是否添加该样式
        String regTRSEditor ="<div class=[\"']*?TRS_Editor[\"']*?>";
        Pattern pTRSEditorPattern = Pattern.compile(regTRSEditor);
        Matcher mTRSEditor = pTRSEditorPattern.matcher(_sText);
        if(mTRSEditor.find()){
        	bAdd_TRS_Editor = true;
        }
            
            
        Pattern pattern=Pattern.compile(SEP_PATTERN);
        Matcher matcher=pattern.matcher(_sText);

        List parts=new ArrayList(5);
        int nLength=_sText.length();
        int nNextStart=0;  
        String s_TRS_Editor = "<div class=\"TRS_Editor\">";
        
        while(matcher.find()){
            
            // nNextStart is still 0 only for the first page, so the first page never gets the
            // extra TRS_Editor opener.
            if(bAdd_TRS_Editor && nNextStart!=0){
                parts.add(sStyle  + s_TRS_Editor + _sText.substring(nNextStart,matcher.start()));
            }else{
                parts.add(sStyle + _sText.substring(nNextStart,matcher.start()));
                
            }
            nNextStart=matcher.end();
        }         
        // Text after the last marker becomes the last page. Unlike separatePagesOld, no early
        // break skips short remainders.
        if((nNextStart>0) && (nNextStart<nLength) ){
            if(bAdd_TRS_Editor) {
                parts.add(sStyle  + s_TRS_Editor + _sText.substring(nNextStart));
            }else{
                parts.add(sStyle + _sText.substring(nNextStart));                
            }
            
        }   
    
        // With zero or one part the original text is returned unchanged. For example, "A<sep>"
        // yields a one-element array that still holds the marker, with no style added.
        if(parts.size()<=1) {
        	parts.clear();
        	return new String[]{_sText};
        }

        String[] results=new String[parts.size()];
        parts.toArray(results);  
        parts.clear();        
        
        //将首页的样式头附加到其它页上
        String head=results[0];
        
        // The head copied to later pages is built in one of three ways. If the first page contains
        // cas_content, it is the prefix ending just past that word's closing quote or '>'.
        // Otherwise, if the custom V6 style tag is present, it is the prefix through that block's
        // </style>. Otherwise the head is null.
        int ix=head.indexOf("cas_content");
        if(ix==-1){
            ix=head.indexOf(FLAG_START_STYLE);
            if(ix!=-1){
                ix=head.indexOf(FLAG_END_STYLE,ix);
                head=head.substring(0, ix+FLAG_END_STYLE.length());
            }else{
                head=null;
            }
        }else{
            // Steps past "cas_content". If a quote follows, two more characters are skipped, so
            // class="cas_content"> ends just after '>'. If '>' follows directly, one character is
            // skipped.
            ix+=FLAG_PASTE_STYLE.length();
            if('>'!=head.charAt(ix)){
                ix+=2;//cas_content=\"?
            }else{
                ix+=1;
            }
            head=head.substring(0,ix);
        }
        
        // The head goes in front of pages 2 to n after the style and TRS_Editor prefixes were
        // added, so each such page starts with head, then styles, then the div opener.
        if(head!=null){
            for(int i=1,len=results.length;i<len;i++){
                results[i] = head + results[i];
            }
        }
          
        for(int i=0,len=results.length;i<len;i++){
            String part=results[i];

            // Tag repair runs after the head is prepended, so HtmlCleaner also sees the tags
            // opened by the copied head.
            String sAppendTemp=HtmlCleaner.parse(part);
            if(sAppendTemp != null && sAppendTemp.trim().length() > 0){
                if(sAppendTemp.endsWith("-")){
                    sAppendTemp = sAppendTemp.substring(0 , sAppendTemp.length() - 2);
                    results[i] = reverseAppendTag(part , sAppendTemp , false);
                }else{

                    results[i] = appendTag(part , sAppendTemp , true);
                }                
            }
        }
        

        
        
        try{
            // Same navigator step as in separatePagesOld, but a failure is logged as a warning.
            if(PublishServerConfigMapper.isDetailPageSeperateTo51Style() ){
                for(int i=0,len=results.length;i<len;i++){
                    results[i] = results[i] + getPageNavigator(i,len);
                }
            }
        }catch(Exception e){
            LOG.warn("failed to generate nav of wcm51 style.",e);
        }        

        return results;
    }// End of separatePages Method

    /**
     * 描述： _sAppendTemp:需要补全的标签,格式:a,b         
     * _bAppendBack:补全标签在末尾或者开头        
     * _sSource:需要补全标签的文档  
     * */
    private static String appendTag(String _sSource,String _sAppendTemp,boolean _bAppendBack){
    	String sResult = _sSource;
    	for(int i = 0;i < _sAppendTemp.split(",").length;i++){
    		if(_bAppendBack){
    			sResult += " </" + _sAppendTemp.split(",")[i] + ">";
    		}else{
    			sResult = "<" + _sAppendTemp.split(",")[i] + "> " + sResult;
    		}    		
        }
    	return sResult;
    }
    /**
     * 描述： _sAppendTemp:需要补全的标签,格式:a,b         
     * 同appendTag功能,区别appendTag的作用方向,顺序,此方法方向,顺序相反
     * 此方法 用来 形成合法的对称标签嵌套 
     * _bAppendBack:补全标签在末尾或者开头        
     * _sSource:需要补全标签的文档  
     * */
    private static String reverseAppendTag(String _sSource,String _sAppendTemp,boolean _bAppendBack){
    	String sResult = _sSource;
    	for(int i = _sAppendTemp.split(",").length - 1;i >= 0;i--){
    		if(_bAppendBack){
    			sResult += " </" + _sAppendTemp.split(",")[i] + ">";
    		}else{
    			sResult = "<" + _sAppendTemp.split(",")[i] + "> " + sResult;
    		}    		
        }
    	return sResult;
    }
    
    /**
     * Finds the opening tag of an upper-case DIV whose id begins with TRS_AUTOADD, in single or
     * double quotes. It returns the text through the first '>' after it, or null if the tag is
     * absent or not closed. The search for '>' starts six characters in.
     */
    private static String extractDivStartHTML(String _sContent) {
        int nDivStartPos = _sContent.indexOf("<DIV id='TRS_AUTOADD");
        if (nDivStartPos < 0) {
            nDivStartPos = _sContent.indexOf("<DIV id=\"TRS_AUTOADD");
        }
        if (nDivStartPos < 0) {
            return null;
        }
        int nDivEndPos = _sContent.indexOf(">", nDivStartPos+6);
        if (nDivEndPos < 0) {
            return null;
        }
        return _sContent.substring(nDivStartPos, nDivEndPos+1);
    }

    /**
     * FLAG_PASTE_STYLE is used only for its length, to step past "cas_content" in separatePages.
     */
    private static final String FLAG_START_STYLE ="<style id=_Custom_V6_Style";
    private static final String FLAG_END_STYLE ="</style>";
    private static final String FLAG_PASTE_STYLE ="cas_content";
    /**
     * Returns the custom style block through its </style>. It returns null when the block is
     * absent, when it starts at index 0 (since the check is <= 0), or when no closing tag follows
     * it.
     */
    private static String extractStyleHTML(String _sContent) {
        int nStartPos = _sContent.indexOf(FLAG_START_STYLE);
        if (nStartPos <= 0) {
            return null;
        }

        int nEndPos = _sContent.indexOf(FLAG_END_STYLE,nStartPos+10);
        if (nEndPos <= 0) {
            return null;
        }
        return _sContent.substring(nStartPos,nEndPos+FLAG_END_STYLE.length());
    }    
    /**
     * A NUM of 0, a negative NUM or a missing NUM returns the text unchanged. Otherwise the text
     * is truncated by CMyString.truncateStr with the TRUNCATEDFLAG suffix, which defaults to "..."
     * only when the attribute is null.
     */
    public static String truncateTextIfNeeded(TagItem _currItem, String _sText) 
    	throws WCMException {
        int nMaxLength = _currItem.getIntAttribute("NUM", 0);
        if (nMaxLength <= 0 ) 
            return _sText;
        //截取字数成功后，默认加上截取标志
        String sTruncatedFlag = _currItem.getAttribute("TRUNCATEDFLAG");
        if (sTruncatedFlag == null) {
            sTruncatedFlag = "...";
        }
        return CMyString.truncateStr(_sText, nMaxLength, sTruncatedFlag);
    }
    /**
     * Unlike the TagItem overload, this strips markup with innerText before counting. So whenever
     * NUM is positive the result is plain text, even if it is shorter than the limit.
     */
    public static String truncateTextIfNeeded(PublishTagContext _context, String _sText) 
		throws WCMException {
	    int nMaxLength = _context.getAttribute("NUM", 0);
	    if (nMaxLength <= 0 ) 
	        return _sText;
	    //如果不进行分析会影响截取字数
	    _sText = CMyString.innerText(_sText);
	    //截取字数成功后，默认加上截取标志
	    String sTruncatedFlag = _context.getAttribute("TRUNCATEDFLAG");
	    if (sTruncatedFlag == null) {
	        sTruncatedFlag = "...";
	    }
	    return CMyString.truncateStr(_sText, nMaxLength, sTruncatedFlag);
	}

    /**
     * Applies a single format and only when AUTOFORMAT is true; a blank type means HTML. Unknown
     * names fall back to HTML through the lookup default. BLANKLINE and JSON have no case here and
     * take the default transDisplay branch.
     */
    public static String formatTextIfNeeded(TagItem _currItem, String _sText) {
    	if (!_currItem.getBooleanAttribute("AUTOFORMAT", false)) {
            return _sText;
        }
        String sAutoFormatType = _currItem.getAttribute("AUTOFORMATTYPE");
        if (sAutoFormatType == null
                || (sAutoFormatType = sAutoFormatType.trim()).length() == 0) {
            sAutoFormatType = "HTML";
        } else {
            sAutoFormatType = sAutoFormatType.toUpperCase();
        }
        
        int nAutoFormatType = s_oNamesRegister.lookup(sAutoFormatType,
                                TagParseHelper.AUTOFORMATTYPE_HTML);
        String sResult = null;
        switch (nAutoFormatType) {
        case AUTOFORMATTYPE_HTMLVALUE:
            sResult = CMyString.filterForHTMLValue(_sText);
            break;
        case AUTOFORMATTYPE_JAVASCRIPT:
            sResult = CMyString.filterForJs(_sText);
            break;
        case AUTOFORMATTYPE_XML:
            sResult = CMyString.filterForXML(_sText);
            break;
        case AUTOFORMATTYPE_INNERTEXT:
            sResult = CMyString.innerText(_sText);
            break;
        case AUTOFORMATTYPE_HTML:  
        default:
        	sResult = CMyString.transDisplay(_sText);
        	break;
        }
        
        return sResult;
    }

    /**
     * AUTOFORMATTYPE may list several comma-separated types, applied left to right, each working
     * on the previous output. For example, "INNERTEXT,JS" strips markup first and then escapes the
     * result for JavaScript.
     */
    public static String formatTextIfNeeded(PublishTagContext _context, String _sText) throws WCMException {
        if (!_context.getAttribute("AUTOFORMAT", false)) {
            return _sText;
        }
        String sAutoFormatType = _context.getAttribute("AUTOFORMATTYPE");
        if (sAutoFormatType == null
                || (sAutoFormatType = sAutoFormatType.trim()).length() == 0) {
            sAutoFormatType = "HTML";
        } else {
            sAutoFormatType = sAutoFormatType.toUpperCase();
        }
        String sResult = _sText;
        String[] aFormatType = CMyString.split(sAutoFormatType, ",");
        for (int i = 0; i < aFormatType.length; i++) {
        	sResult = formatTextIfNeeded(_context, sResult, aFormatType[i]);
        }
    	return sResult;
    }
    
    /**
     * The INNERTEXT branch reads ENTERNUM (default 1), and the BLANKLINE branch reads TRIMLINE
     * (default true) from the context. The default branch calls transDisplay with false, unlike
     * the TagItem overload.
     */
    private static String formatTextIfNeeded(PublishTagContext _context, String _sText,String sFormatType) throws WCMException {
        int nAutoFormatType = s_oNamesRegister.lookup(sFormatType,TagParseHelper.AUTOFORMATTYPE_HTML);
        String sResult = null;
        switch (nAutoFormatType) {
        case AUTOFORMATTYPE_HTMLVALUE:
            sResult = CMyString.filterForHTMLValue(_sText);
            break;
        case AUTOFORMATTYPE_JAVASCRIPT:
            sResult = CMyString.filterForJs(_sText);
            break;
        case AUTOFORMATTYPE_XML:
            sResult = CMyString.filterForXML(_sText);
            break;
        case AUTOFORMATTYPE_INNERTEXT:
            int nEnterNum = _context.getAttribute("ENTERNUM", 1);
	        sResult = CMyString.innerText(_sText, nEnterNum);
            break;
		case AUTOFORMATTYPE_BLANKLINE:
			boolean bTrimLine = _context.getAttribute("TRIMLINE", true);
			sResult = CMyString.filterBlankLine(_sText,bTrimLine);
			break;
		case TagParseHelper.AUTOFORMATTYPE_JSON:
			sResult = CMyString.filterForJson(_sText);
			break;	
        default:
        	sResult = CMyString.transDisplay(_sText,false);
        	break;
        }
        
        return sResult;
    }
    
    /**
     * Codes that the register below maps format names to; both "JS" and "JAVASCRIPT" map to 3.
     */
    public static final int AUTOFORMATTYPE_HTML = 1;
    public static final int AUTOFORMATTYPE_HTMLVALUE = 2;
    public static final int AUTOFORMATTYPE_JAVASCRIPT = 3;
    public static final int AUTOFORMATTYPE_XML = 4;
    public static final int AUTOFORMATTYPE_INNERTEXT = 5;
    public static final int AUTOFORMATTYPE_BLANKLINE = 6;
    public static final int AUTOFORMATTYPE_JSON = 7;
    private static NamesRegister s_oNamesRegister = new NamesRegister();
    static {
        s_oNamesRegister.register("HTML", AUTOFORMATTYPE_HTML);
        s_oNamesRegister.register("HTMLVALUE", AUTOFORMATTYPE_HTMLVALUE);
        s_oNamesRegister.register("JAVASCRIPT", AUTOFORMATTYPE_JAVASCRIPT);
        s_oNamesRegister.register("JS", AUTOFORMATTYPE_JAVASCRIPT);
        s_oNamesRegister.register("XML", AUTOFORMATTYPE_XML);
        s_oNamesRegister.register("INNERTEXT", AUTOFORMATTYPE_INNERTEXT);
        s_oNamesRegister.register("BLANKLINE", AUTOFORMATTYPE_BLANKLINE);
        s_oNamesRegister.register("JSON", AUTOFORMATTYPE_JSON);
    }
    
	/**
	 * Reads TEMPNAME from the context and searches from the root of the page element's folder.
	 */
	public static Template findNestedTemplate(PublishTagContext _context)
		throws WCMException {
		String sValue = _context.getAttribute("TEMPNAME");
		IPublishFolder root = _context.getPageElement().getFolder().getRoot();
		return findNestedTemplate(sValue, root);
	}
	public static Template findNestedTemplate(TagItem _tagItem, IPublishFolder _root)
		throws WCMException {
		
		String sValue = _tagItem.getAttribute("TEMPNAME");
		return findNestedTemplate(sValue, _root);
	}
	/**
	 * Throws WCMException 232 when the name is blank, and also when the TemplateCacheMgr from
	 * DreamFactory finds no template of that name under the root.
	 */
	public static Template findNestedTemplate(String sTempName, IPublishFolder _root)
			throws WCMException {
		if (sTempName == null
				|| (sTempName = sTempName.trim()).length() == 0) {
			throw new WCMException(232,
					"Template name requried in tag <TRS_TEMPLATE>");
		}
		TemplateCacheMgr mgr = (TemplateCacheMgr) DreamFactory.createObjectById("TemplateCacheMgr");
		Template nestedTemplate = (Template) mgr.lookupByName(_root, sTempName);
		if (nestedTemplate == null) {
			throw new WCMException(232, 
					"Template [" + sTempName + "] not found in " + _root.getInfo() + "!");
		}
		return nestedTemplate;
	}
    
    /**
     * Negative STARTPOS becomes 0, a NUM outside 1..total becomes the record count, and a LOOP
     * outside 0..NUM becomes NUM. Records come from getDelegatedContext. With PAGESIZE 2 and 5
     * records, the buffer is flushed at counts 2 and 4, which gives pages [0,1], [2,3] and [4].
     */
    public static String[] parse4List(PublishTagContext _tagContext, ITagParser4List _parser4List) 
    	throws WCMException {

	    /*
	     * Explain of  Attributes:
	     * STARTPOS/NUM: will be set by page first time when <TRS_LIST> main content is freemark, 
	     *      fetch <TRS_LIST> attributed values 
	     * STARTPOS/NUM/PAGESIZE: set by normal tags when <TRS_LIST> main content is NOT freemark
	     *      modify it in <TRS_PAGER> or <TRS_LOOP>
	     */
    	
	    int nStartPos = _tagContext.getAttribute("STARTPOS", 0);
	    if(nStartPos < 0) nStartPos = 0;

	    int nTotal = _parser4List.getRecordSize();
	    int nNum = _tagContext.getAttribute("NUM", 0);
	    if(nNum <= 0 || nNum > nTotal) nNum = nTotal;
	    int nLoopLimit = _tagContext.getAttribute("LOOP", 0);
	    if(nLoopLimit < 0 || nLoopLimit > nNum) nLoopLimit = nNum;
	    int nPageSize = _tagContext.getAttribute("PAGESIZE", 0); 
	    List tagChildren = _tagContext.getTagItem().getChildren();
	    
	    List pages = new ArrayList();
	    TagParseResults parseResults = new TagParseResults();
	    String[] results = null;
	    int nLoopCount = 0;
	    
	    PublishTagContext tagContext;
	    try {
		    _parser4List.setStartPos(nStartPos);
		    while(nLoopCount < nLoopLimit && (tagContext = _parser4List.getDelegatedContext())!=null) {
		        // Flushes when the count divided by the page size goes past the number of closed
		        // pages, so a page closes just before the first record of the next page.
		        if(nPageSize > 0 && nLoopCount/nPageSize > pages.size()){
		            pages.add(parseResults.get(0));
		            parseResults.clear();
		        }
		        
		        /*
		         * child tags of <TRS_LIST> will NOT refer current content as owner host, 
		         * because current host will produce duplicated html for some case, do not set them as host.
		         */
		        results = parseItems(tagChildren, tagContext);
		        if (results != null) {
		            parseResults.append(results);
		        }
		        nLoopCount++;
		    }
		    // The last page is always added after the loop, even when no record was parsed.
		    pages.add(parseResults.get(0));
		
		    // RECORD_COUNT holds the full record count, not the NUM or LOOP limit.
		    _tagContext.getPageContext().setExtraAttribute("RECORD_COUNT",String.valueOf(nTotal));
		    
		    results = new String[pages.size()];
		    pages.toArray(results);
		    return results;
	    } finally {
	    	if (parseResults != null) {
	    		parseResults.clear();
	    	}
	    }
	    
    }
    
    /**
     * When records exist, TRS_EXISTSDATA output is prefixed to every page. When there are none,
     * only the TRS_NOTEXISTSDATA output is returned, as a single element. The child context is
     * page-level when there is no parent, or a sibling under the same parent and upper host. NUM
     * is not capped here; the loop ends when no more record contexts come back.
     */
    public static String[] parse4List(TagItem _tagItem, PublishTagContext _tagContext, ITagParser4List _parser4List)
	    throws WCMException {
		  
		String sPreContent = null;
		if (_tagItem.containsChild("TRS_EXISTSDATA") && _parser4List.getRecordSize() > 0) {	    	
			PublishTagContext oNewTagContext = null;
			if(_tagContext.getParent() == null) {
				oNewTagContext = new PublishTagContext(_tagContext.getPageContext());
			}
			else {
				oNewTagContext = new PublishTagContext(
					_tagContext.getParent(), _tagItem, _tagContext.getUpperHost());
			}
	        sPreContent = preparseChildTagItem(_tagItem, oNewTagContext, "TRS_EXISTSDATA");
		}
		
		if (_tagItem.containsChild("TRS_NOTEXISTSDATA") && _parser4List.getRecordSize() <= 0) {
			PublishTagContext oNewTagContext = null;
			if(_tagContext.getParent() == null) {
				oNewTagContext = new PublishTagContext(_tagContext.getPageContext());
			}
			else {
				oNewTagContext = new PublishTagContext(
					_tagContext.getParent(), _tagItem, _tagContext.getUpperHost());
			}
	        sPreContent = preparseChildTagItem(_tagItem, oNewTagContext, "TRS_NOTEXISTSDATA");
			return new String[] {sPreContent};
		}
		
		/*
	     * Explain of  Attributes:
	     * STARTPOS/NUM: will be set by page first time when <TRS_LIST> main content is freemark, 
	     *      fetch <TRS_LIST> attributed values 
	     * STARTPOS/NUM/PAGESIZE: set by normal tags when <TRS_LIST> main content is NOT freemark
	     *      modify it in <TRS_PAGER> or <TRS_LOOP>
	     */
    	
	    int nStartPos = _tagContext.getAttribute("STARTPOS", 0);
	    if(nStartPos < 0) nStartPos = 0;

	    int nTotal = _parser4List.getRecordSize();//nTotal是真正的记录数
	    
	    int nNum = _tagContext.getAttribute("NUM", 0);
	    if (nNum <= 0 ){
	        nNum = nTotal;	        
	    }
	    int nPageSize = _tagContext.getAttribute("PAGESIZE", 0); 
	    List tagChildren = _tagItem.getChildren();
	    boolean bContainsRecordTag = _tagItem.containsChild("TRS_RECORD");
	    
	    List pages = new ArrayList();
	    TagParseResults parseResults = new TagParseResults();
	    String[] results = null;
	    int nParsedCount = 0;
	    PublishTagContext tagContext;

	    try {
		    _parser4List.setStartPos(nStartPos);
        	
    		//预览状态下的大循环标签处理
            if(_tagContext.isPreview() && nPageSize>0 && nNum > nPageSize){
            	boolean bOnlyFirstOnPreview = ConfigServer.getServer().getSysConfigValue(
                        "ONLY_FIRST_ON_PREVIEW", "false").trim().equalsIgnoreCase("true");
                if (bOnlyFirstOnPreview) {                	  
                	nNum = nPageSize;
                }
            }
            
            
	        // Paging works as in the other overload, except that each flushed page is prefixed
	        // with the pre-content.
	        while(nParsedCount < nNum && (tagContext = _parser4List.getNextRecordContext())!=null) {
	            
	            if(nPageSize > 0 && nParsedCount/nPageSize > pages.size()){
	                //在“列表”置标能被分页的条件下，如果满足分页条件则，就是分页,
                    // 并把 “列表”置标中的页面正文父字置标的内容添加（<TRS_EXISTSDATA>）到页面中一起显示
                    String sParseResult = parseResults.size() > 0 ? parseResults.get(0) : "";
                    if (sPreContent != null) {
                        pages.add(sPreContent + sParseResult);
                    } else {
                        pages.add(sParseResult);
                    }
	                parseResults.clear();
	            }
	            
	            // Without a TRS_RECORD child, each record renders all children once and counts as
	            // one record.
	            if (!bContainsRecordTag) {
			        /*
			         * child tags of <TRS_LIST> will NOT refer current content as owner host, 
			         * because current host will produce duplicated html for some case, do not set them as host.
			         */
		        	results = parseItems(tagChildren, tagContext);
		        	if (results != null) {
		        	    parseResults.append(results);
		        	}
		        	nParsedCount++;
		        	continue;
	            }
	            
	            // With TRS_RECORD children, one pass renders literal text and other tags once,
	            // while each TRS_RECORD uses up to its NUM records (default 1). The record fetched
	            // by the outer loop is used first and then set to null, so later slots fetch fresh
	            // records. If records run out, SUPPLEMENT fills the slots: with NUM 3 and 2
	            // records left, two are parsed and one supplement is added.
	            for(int nTagIndex = 0; nTagIndex < tagChildren.size(); nTagIndex++) {
	            	Object tagChild = tagChildren.get(nTagIndex);
	                if(tagChild instanceof String){
	                    parseResults.append((String)tagChild);
	                }else if("TRS_RECORD".equalsIgnoreCase(((TagItem)tagChild).getName())) {
	                    PublishTagContext aTempContext=new PublishTagContext(_tagContext,(TagItem)tagChild); 
	                    
	                    int nLoopNum=aTempContext.getAttribute("NUM", 1);
	                    
	                    String[] supplement=new String[]{CMyString.showNull(aTempContext.getAttribute("SUPPLEMENT"),"")};
	                    if(nLoopNum<=0) nLoopNum = 1;
	                    int nLoopIndex = 0;
	                    for(nLoopIndex=0;nLoopIndex<nLoopNum && nParsedCount<nNum;nLoopIndex++){
	                        if(tagContext==null) tagContext=_parser4List.getNextRecordContext();
	                        
                            if(tagContext==null){
                                parseResults.append(supplement);
                            }else{
    			                 //array content tag of <TRS_LIST> will NOT refer current content as owner host
    				                results =parseItems(((TagItem)tagChild).getChildren(),tagContext);
				                if (results != null) {
				                    parseResults.append(results);
				                }
				                nParsedCount ++;
				                tagContext = null;
                            }
	                    }
	                    
	                    while(nLoopIndex++<nLoopNum) parseResults.append(supplement);
	                    
	                }else{
                             //record-child tag of <TRS_LIST> may NOT refer current content as owner host.
	                     results = parseItem((TagItem)tagChild, tagContext != null ? tagContext
	                             : new PublishTagContext(_tagContext,(TagItem)tagChild,_tagContext.getUpperHost()));
	                     if(results!=null) parseResults.append(results);
	                }
	            }
	        }
	        String sParseResult = parseResults.size() > 0 ? parseResults.get(0) : "";
            if (sPreContent != null) {
                pages.add(sPreContent + sParseResult);
            } else {
                pages.add(sParseResult);
            }
	    
	        _tagContext.getPageContext().setExtraAttribute("RECORD_COUNT", String.valueOf(nTotal));
	        //要求WML输出特必的分页导航条，内容为：<previous and next>
	        if(pages.size()>1){
	            boolean bIsWML = _tagContext.getAttribute("WML", false);
	            if(bIsWML) {
	                Template pageTemplate = _tagContext.getPageContext().getTemplate();
	                String sFileName = pageTemplate.getOutputFileName();
	                String sFileExt = pageTemplate.getOutputFileExt();
	                results=new String[pages.size()];
	                for(int i=0,len=results.length;i<len;i++) 
	                    results[i]=(String)pages.get(i)
	                         +"<br/>"
	                         +makeCurrNavContent(sFileName,sFileExt,i,len);
	                return results;
	            }
	        }
	        results = new String[pages.size()];
	        pages.toArray(results);
	        return results;
	    } finally {
	    	if (parseResults != null) {
	    		parseResults.clear();
	    	}
	    }
	}

    /**
     * 处理子标签
     * @param _tagItem  主列表标签
     * @param _tagContext
     * @param _sChildTagName
     * @return
     * @throws WCMException
     */
	private static String preparseChildTagItem(TagItem _tagItem, PublishTagContext _tagContext, String _sChildTagName)
			throws WCMException {
		//循环解析主列表内的子标签
		List m_children = _tagItem.getChildren();
		for (int i = 0,nSize=m_children.size(); i < nSize; i++) {
			Object child = m_children.get(i);
			//将父标签内的标签解析
			if (child == null || !(child instanceof TagItem)) {
				continue;
			}        	
			if (! /*忽略大小写比较*/ ((TagItem) child).getName().equalsIgnoreCase(_sChildTagName)) {
				continue;
			}
			List childrenOfExistsData = ((TagItem) child).getChildren();
			String[] pResult = parseItems(childrenOfExistsData, _tagContext);
			if (pResult != null && pResult.length > 0) {				
				return pResult[0];
			}
			break;
		}
		return null;
	}

    /**
     * Page 0's file is name.ext and page k's file is name_k.ext. For "index"/"html" with 3 pages
     * at index 1, the previous link is index.html and the next link is index_2.html; the last page
     * gets no next link.
     */
    private static String makeCurrNavContent(String _sFileName, String _sFileExt, int _nIndex,int _nPageCount) {
        StringBuffer sbNavContent = new StringBuffer();
        if (_nIndex > 0) {
            String sURL = null;
            if (_nIndex==1) {
                sURL = _sFileName + "." + _sFileExt;
            } else {
                sURL = _sFileName + "_" + (_nIndex - 1) + "." + _sFileExt;
            }
            sbNavContent.append("<a href=\"" + sURL+I18NMessage.get(TagParseHelper.class,
                   "TagParseHelper.label2", "\">&lt;&lt;上一页</a>"));
            sbNavContent.append("&nbsp;&nbsp;");
        }
        if (_nIndex==0 || _nIndex != _nPageCount - 1) {
            String sURL = _sFileName + "_" + (_nIndex + 1)+ "." + _sFileExt;
            sbNavContent.append("<a href=\"" + sURL+I18NMessage.get(TagParseHelper.class,
                    "TagParseHelper.label3", "\">下一页&gt;&gt;</a>"));
        }
        return sbNavContent.toString();
    }
    
    /**
     * Parses every child with the same context and joins them, so the result is always one page.
     */
    public static String[] parse4Children(TagItem _tagItem, PublishTagContext _tagContext)
    	throws WCMException {
        List tagChildren = _tagItem.getChildren();
        List pages = new ArrayList();
        TagParseResults parseResults = new TagParseResults();
        String[] results = null;

        try {
            for(int nTagIndex = 0; nTagIndex < tagChildren.size(); nTagIndex++) {
            	Object tagChild = tagChildren.get(nTagIndex);
                if(tagChild instanceof String){
                    parseResults.append((String)tagChild);
                }else {
                    results = parseItem((TagItem)tagChild, _tagContext);
                    if(results!=null) parseResults.append(results);
                }
            }
            pages.add(parseResults.get(0));

            results = new String[pages.size()];
            pages.toArray(results);
            return results;
        } finally {
        	if (parseResults != null) {
        		parseResults.clear();
        	}
        }
    }

	/**
	 * Collects the FIELD attribute, or ID when FIELD is empty, of every descendant named like the
	 * given tag. The given name is upper-cased and compared case-sensitively, so item names must
	 * be upper-case to match. Returns null when the item has no children.
	 */
	public static ArrayList makeSelectFields(TagItem _item,
			String _sContentTagName) {
		List lChildren = _item.getChildren();
		if (lChildren == null || lChildren.isEmpty())
			return null;

		ArrayList result = new ArrayList(lChildren.size());
		String sContentTagName = _sContentTagName.toUpperCase();
		return makeSelectFields(_item, sContentTagName, result);
	}

	/**
	 * Depth-first recursion that also descends into matching items, so nested content tags are
	 * collected too.
	 */
	private static ArrayList makeSelectFields(TagItem _itemParent,
			String _sContentTagName, ArrayList _result) {
		List lChildren = _itemParent.getChildren();
		if (lChildren == null || lChildren.isEmpty()) {
			return _result;
		}

		for (int i = 0, nSize=lChildren.size(); i < nSize; i++) {
			Object child = lChildren.get(i);
			if (child == null || !(child instanceof TagItem))
				continue;

			TagItem item = (TagItem) child;
			if (item.getName().equals(_sContentTagName)) {
				String sField = item.getAttribute("FIELD");
				if (CMyString.isEmpty(sField)) {
					sField = item.getAttribute("ID");
				}
				addField(_result, sField);
			}
			makeSelectFields(item, _sContentTagName, _result);
		}

		return _result;
	}

	/**
	 * Blank names are skipped and names are upper-cased. Any name starting with '#' becomes
	 * "ATTRIBUTE", so "#a" and "#b" add a single entry; duplicates are not added.
	 */
	private static void addField(ArrayList _list, String _sField) {
		if (_sField == null || (_sField = _sField.trim()).length() <= 0) {
			return;
		}

		String sField = null;
		if (_sField.charAt(0) == '#') {
			sField = "ATTRIBUTE";
		} else {
			sField = _sField.toUpperCase();
		}
		if (_list.indexOf(sField) < 0) {
				_list.add(sField);
		}
	}
	
    /**
     * Alt text is used only when LINKALT is true, taken from LINKALTTEXT or, if that is blank,
     * from the given default. TARGET, EXTRA and LINKTEXT are passed to HtmlUtil.renderLink as read
     * from the context.
     */
    public static String addAutoLink(String _sUrl, String _sValue, 
            String _sDefaultAltText, PublishTagContext _context) {
        
        String sTarget = _context.getAttribute("TARGET");
        String sExtra = _context.getAttribute("EXTRA");
        String sLinkText = _context.getAttribute("LINKTEXT");
        String sAltText = null;
        if(_context.getAttribute("LINKALT", false)) {
	        sAltText = _context.getAttribute("LINKALTTEXT");
	        if(sAltText==null || (sAltText=sAltText.trim()).length()==0) {
	            sAltText = _sDefaultAltText;
	        }
        }
        return HtmlUtil.renderLink(_sUrl, sTarget, sAltText, sExtra, _sValue, sLinkText);
    }
    //附加span样式字串
    public static String addSpanStyleIfNeeded(PublishTagContext _context, String _sText){
        if(_sText == null) {
            return null;
        }
                
        String sStyleClass = _context.getAttribute("CLASSNAME");
        if (sStyleClass == null || sStyleClass.length() <= 0) {
            return _sText;
        }
        
        StringBuffer sb = new StringBuffer(_sText.length() + sStyleClass.length() + 16);
        sb.append("<SPAN class=\"").append(sStyleClass).append("\">");
        sb.append(_sText).append("</SPAN>");
        
        return sb.toString();
    }

    /**
     * Wraps each element in a lower-case span with the class in single quotes. It changes the
     * given array in place and returns that same array.
     */
    public static String[] addSpanStyleIfNeeded(
    		PublishTagContext _context, String[] results) {
        if(results == null || results.length == 0) {
            return results;
        }
                
        String sStyleClass = _context.getAttribute("CLASSNAME");
        if (CMyString.isEmpty(sStyleClass)) {
        	return results;
        }
        
        String temp = results[0];
        StringBuffer buff = new StringBuffer(temp.length() + 128);
        buff.append("<span class='").append(sStyleClass).append("'>");
        buff.append(temp).append("</span>");
        results[0] = buff.toString();
        
        for(int i=1, len=results.length;i<len;i++){
            buff.setLength(0);
            buff.append("<span class='").append(sStyleClass).append("'>");
            buff.append(results[i]).append("</span>");
            results[i] = buff.toString();
        }
        return results;
    }
    
    /**
     * Returns null when the content, its substance or the HTML is missing. The image base is the
     * content home's HTTP path plus its subdirectory, made relative to the page unless UrlIsABS is
     * set. Embedded files are copied, and the HTML is split into pages only when the page element
     * is itself content.
     */
    public static String[] parseHtmlContent(String _sHtmlContent,
            IPublishContent _content, PublishTagContext _context)
            throws WCMException {
		if (_content == null || _content.getSubstance() == null)
			return null;

		if (_sHtmlContent == null || _sHtmlContent.length() <= 0)
			return null;
		String sResult = null;
		try {
			String sImagePath1=_context.getPathCompass().getAbsoluteHttpPath(_content.getRealHome());
			String sImagePath2=PublishPathCompass.calSubDirectory(_content, false);
			String sImagePath=sImagePath1 + sImagePath2;
			if(!_context.getAttribute("UrlIsABS", false)) {
				sImagePath = HtmlUtil.calRelativePath(sImagePath,_context.getPageHttpPath());				
			}			
			
			HTMLContent oHTMLContent = new HTMLContent(_sHtmlContent);
			sResult = oHTMLContent.parseHTMLContent(sImagePath);
			
			//分发文件
			distributionHTMLContentFiles(_content, _context,oHTMLContent.getWCMFiles());
			//分页
	        if (_context.getPageElement() instanceof IPublishContent)
	            return separatePages(sResult);
	        else
	            return new String[]{sResult};
		} catch (Exception ex) {
			// Any failure, including a WCMException thrown inside, is wrapped as code 1100 with
			// the content's info.
			throw new WCMException(1100,I18NMessage.get(TagParseHelper.class,
					"TagParseHelper.label4", "解析 ")
					+ _content.getInfo()
					+ I18NMessage.get(TagParseHelper.class,
							"TagParseHelper.label5", " 的正文失败!"), ex);
		} // End Try
	}

	/**
	 * Each listed file is mapped by FilesMan to a source path, and only files that exist are
	 * copied into the content's local path, which is created first. Outside preview they are also
	 * sent through the file distribute ship. Any exception stops the loop and becomes a warning on
	 * the context instead of being thrown.
	 */
	public static void distributionHTMLContentFiles(IPublishContent _content, PublishTagContext _context, List _listFiles)
		throws WCMException {
		try {
			String sFileName;String sSrcFilePathName;
			int nSize=_listFiles.size();
			if(nSize<=0) return;
			boolean bPreview = _context.isPreview();
			PublishPathCompass compass=_context.getPathCompass();
			for(int i=0;i<nSize;i++) {
				sFileName = (String)_listFiles.get(i);
				if(sFileName!=null){
					sSrcFilePathName = FilesMan.getFilesMan().mapFilePath(sFileName, 0) + sFileName;
					if(CMyFile.fileExists(sSrcFilePathName)) {
						String sLocalPath=compass.getLocalPath(_content, bPreview);
						PublishSyncGlobalTuner.insureLocalPathExists(sLocalPath);
						CMyFile.copyFile(sSrcFilePathName, sLocalPath+sFileName);
						if(!bPreview)
							_context.getFileDistributeShip().distributeFile(sSrcFilePathName, _content, null, true);
					}
				}
			}//End for			
		} catch (Exception ex) {
			_context.addWarning(I18NMessage.get(TagParseHelper.class, "TagParseHelper.label6", "发布")
				+ _content.getInfo()
				+ I18NMessage.get(TagParseHelper.class, "TagParseHelper.label7", "的HTML正文图片失败！\n")
					+ CMyException.getStackTraceText(ex));
		}
	}
	
	/**
	 * Returns an empty string for one page or fewer. Otherwise it returns the page-switch script
	 * followed by a DIV with the numbered links.
	 */
	private static String getPageNavigator(int nIndex, int nSize) {
		if (nSize <= 1) {
			return "";
		}

		StringBuffer strPageNavigator = new StringBuffer(2048);
		strPageNavigator.append(getGotoPageScript(nIndex));
		strPageNavigator.append("<DIV id='idTRSNavigator' class='clsTRSNavigatorDIV'>");
		strPageNavigator.append(getListNavigator(nIndex, nSize));
		strPageNavigator.append("</DIV>");
		return strPageNavigator.toString();
	}

	/**
	 * Labels are 1-based and comma-separated; the current page is plain text and the others call
	 * gotoPage with their 0-based index. For size 3 at index 1 the output is a link "1", then
	 * ",2", then a link ",3".
	 */
	private static String getListNavigator(int _nIndex, int _nSize) {
		StringBuffer bufListNavigator = new StringBuffer(255);
		if (_nIndex != 0) {
			bufListNavigator.append("<A id='idTRSListLink' class='clsTRSListLink' href='javascript:gotoPage(0);'>1</A>");
		} else {
			bufListNavigator.append("1");
		}

		for (int nIndex = 1; nIndex < _nSize; nIndex++) {
			if (_nIndex != nIndex) {
				final String TRS_LIST_LINK ="idTRSListLink";
				bufListNavigator.append(",<A id='idTRSListLink' class='" + TRS_LIST_LINK
						+ "' href='javascript:gotoPage(" + nIndex + ");'>");
				bufListNavigator.append(nIndex + 1);
				bufListNavigator.append("</A>");
			} else {
				bufListNavigator.append(",");
				bufListNavigator.append(nIndex + 1);
			}
		}

		return bufListNavigator.toString();
	}

	/**
	 * Embeds the current index into a script. The script removes "_index" from the current file
	 * name and builds name.ext for page 0 or name_k.ext for the others, matching
	 * makeCurrNavContent.
	 */
	private static String getGotoPageScript(int nIndex) {
		String sScript = "\n"
				+ "<SCRIPT language=\"javascript\">\n"
				+ "<!--\n"
				+ "  var nPageIndex = "
				+ nIndex
				+ "\n;\n"
				+ "  var sValue = window.location.href;\n"
				+ "  var nFileStartPos = sValue.lastIndexOf('/t');\n"
				+ "  var sFile = sValue.substring(nFileNameStartPos);\n"
				+ "  var nFileEndPos = sFile.indexOf('?');\n"
				+ "  if(nFileEndPos < 0){\n"
				+ "      nFileEndPos = sFile.indexOf('#');\n"
				+ "  }\n"
				+ "  if(nFileEndPos > 0){\n"
				+ "      sFile = sFile.substring(0, nFileEndPos);\n"
				+ "  }\n"
				+ "\n\n"
				+ "  var nFileNameEndPos = sFile.lastIndexOf('.');   \n"
				+ "  var sFileExt = sFile.substring(nFileNameEndPos+1);\n"
				+ "  \n"
				+ "  var sFileName = sFile.substring(0, nFileNameEndPos);\n"
				+ "  if(nPageIndex>0){\n"
				+ "      var nFileNameStartPos = sFileName.lastIndexOf('_'+nPageIndex);  \n"
				+ "      sFileName = sFileName.substring(0, nFileNameStartPos);  \n"
				+ "  }\n"
				+ "  \n"
				+ "  function gotoPage(_nPageIndex){\n"
				+ "      var sURL = \"\";\n"
				+ "      if(_nPageIndex>0){\n"
				+ "          sURL = sFileName + \"_\" + _nPageIndex + \".\" + sFileExt;\n"
				+ "      }else{\n"
				+ "          sURL = sFileName +  \".\" + sFileExt;\n"
				+ "      }\n"
				+ "\n"
				+ "      window.location.href = sURL;\n"
				+ "      return false;\n"
				+ "  }\n" + "  \n" + "//-->\n" + "</SCRIPT>";

		return sScript;
	}

	/**
	 * Manual check: reads a local HTML file, runs separatePages and prints each page.
	 */
	public static void main(String args[]){
	    try{
	        String sTestData = CMyFile.readFile("c:\\test.html");
	        System.out.println("==============Src==================");
	        System.out.println(sTestData);
	        String[] pResults = separatePages(sTestData);
	        for(int i=0;i<pResults.length;i++){
	            System.out.println("==============Sep"+i+"==================");
	            System.out.println(pResults[i]);
	        }
	    }catch(Exception e){
	        e.printStackTrace();
	    }
	}

    /**
     * Uses the "NORM" parse mode.
     */
    public static String[] parseContent(IPublishElement _pageElement, String _sTemplateContent)
		throws Exception {
	    return parseContent(_pageElement, _sTemplateContent, "NORM");
	}
	
    /**
     * True only when the page context's _ParseMode_ is exactly "EDIT".
     */
    public static boolean isVisualParseMode(PublishTagContext context) {
    	String sParseMode = context.getPageContext().getExtraAttribute("_ParseMode_");
    	return "EDIT".equals(sParseMode);
    }
    
    /**
     * The start folder is the element itself for folders, or the content's real home; content with
     * no folder gets that home set on it. A new task, page and tag context chain is built for this
     * call, and the parse type is stored as _ParseMode_ unless it is null.
     */
    public static String[] parseContent(IPublishElement _pageElement, 
    		String _sTemplateContent, String _sParseType)
		throws Exception {
	    TagDocument tagDocument = TagDocumentReader.read(_sTemplateContent);

	    IPublishFolder startFolder = null;

	    if (_pageElement instanceof IPublishFolder) {
	        startFolder = ((IPublishFolder) _pageElement);
	    } else {
	        startFolder = ((IPublishContent) _pageElement).getRealHome();
	        if (_pageElement.getFolder() == null) {
	            ((IPublishContent) _pageElement).setFolder(startFolder);
	        }
	    }

	    PublishTaskContext taskContext = new PublishTaskContext(null, startFolder);
	    PublishPageContext pageContext = new PublishPageContext(
	            (IPublishElement) _pageElement, taskContext);
	    if (_sParseType != null) {
	    	pageContext.setExtraAttribute("_ParseMode_", _sParseType);
	    }
	    PublishTagContext tagContext = new PublishTagContext(pageContext);

	    return parseItems(tagDocument.getItems(), tagContext);
	}
}
