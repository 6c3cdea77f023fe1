/*
 * Walks a source tree and writes each file to the same relative path under a target root. Files
 * ending in .jsp, .html or .htm get the text of marked block tags and marked attributes replaced
 * from a per-language properties file, and locale placeholders in script src and link href filled
 * in; other files are copied. In record mode the original texts found per key are also collected
 * and written sorted to a .properties.tmp file, with conflicting values logged to repeatKey.txt.
 * The translation map is loaded in the constructor, and in record mode the temp writer must be
 * opened before any page is scanned.
 */
package com.calbedor.tools;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CharsetDetector;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Localizer2{

	/**
	 * Matches an opening block tag that carries WCMAnt:param; group 1 is the tag name, group 2 the
	 * key. The content up to the balancing end tag is found later by doBlock.
	 */
	private static Pattern m_pBlockWhere = Pattern.compile("(?i)<(p|caption|font|title|span|b|div|td|th|li|font|option|a|legend|button|label|noscript)\\b[^>]* WCMAnt:param=[\"']([^\"']*)[\"'][^>]*>");
	
	/**
	 * Group 1 is the tag up to its end (minus any trailing slash), group 2 the attribute name,
	 * group 3 the key, group 5 an optional whitespace or '/' before '>'. For example,
	 * WCMAnt:paramattr="value:BTN_SAVE" gives "value" and "BTN_SAVE".
	 */
	private static Pattern m_pAttrTrans = Pattern.compile("(?i)(<[^>]* WCMAnt:paramattr=[\"']([^\"':]*):([^\"':]*?)[\"']( [^>/]*)?)([\\s/\\s]?)>");
	/**
	 * Group 2 is the script path template, which may hold $locale$.
	 */
	private static Pattern m_pScriptLocale = Pattern.compile("(?i)(<script(?: [^>]*)? WCMAnt:locale=[\"']([^\"']*)[\"'](?:[^>]*)?)>");
	private static Pattern m_pLinkLocale = Pattern.compile("(?i)(<link(?: [^>]*)? WCMAnt:locale=[\"']([^\"']*)[\"'](?:[^>]*?))/?>");

	
	private String m_sRootPath;
	private String[] m_arrToTransPaths;
	private String m_sTargetPath;
	private String m_sLocaleFilePath;
	private String m_sLang ="cn";
	/**
	 * Keys are stored uppercased, so lookups ignore case.
	 */
	private Hashtable m_htTranslates = new Hashtable();
	private boolean m_recordLocaleProps=false;
	/**
	 * Uppercased key to last recorded original value; created by getLocalePropsWriter.
	 */
	private Map m_tmpTranParams =null;
	/**
	 * String[]{key, value} pairs in discovery order; a key appears again each time its value
	 * changes.
	 */
	private List list = new ArrayList();

	
	private StringBuffer m_sbRepeatInfo = new StringBuffer(2000);
	
	private String m_sFileName4RepeatKey="repeatKey.txt";
	
	/**
	 *	构造方法 
	 * @param sRootPath WCM发布根路径
	 * @param sTargetPath 输出根路径
	 * @param sLocaleFilePath locale文件所在路径
	 */
	public Localizer2(String sRootPath,String sTargetPath,
			String sLocaleFilePath,String sLang) {
		super();
		// Both separators are folded to the platform one and a trailing separator is forced;
		// getToFileName cuts the absolute root prefix off absolute paths by length and appends the
		// rest to the target root.
		m_sRootPath = CMyString.setStrEndWith(sRootPath.replace('/', File.separatorChar).replace('\\', File.separatorChar), File.separatorChar);
		m_sTargetPath = CMyString.setStrEndWith(sTargetPath.replace('/', File.separatorChar).replace('\\', File.separatorChar), File.separatorChar);
		m_sLocaleFilePath = CMyString.setStrEndWith(sLocaleFilePath.replace('/', File.separatorChar).replace('\\', File.separatorChar), File.separatorChar);
		m_sLang = sLang;
		

		// 如果不是记录变量则加载本地化文件
		if(m_recordLocaleProps==false){
			// The flag still holds its initial false here, because setRecordLocaleProps can only
			// run after construction, so translations always load.
			loadTranslates();
		}
	}
	/**
	 * @return the m_arrToTransPaths
	 */
	public String[] getToTransPaths() {
		return m_arrToTransPaths;
	}
	/**
	 * @param toTransPaths the m_arrToTransPaths to set
	 */
	public void setToTransPaths(String[] toTransPaths) {
		m_arrToTransPaths = toTransPaths;
	}
	
	/**
	 * 设置是否记录主文件的变量<br>
	 * 如果为true，则会把在主模板中的内容提取出来生成本地化变量临时文件
	 * @param brecordLocaleProps
	 */
	public void setRecordLocaleProps(boolean brecordLocaleProps) {
		m_recordLocaleProps = brecordLocaleProps;
	}
	// 从本地化文件加载本地化多语言信息
	private void loadTranslates() {
		try {
			String sLocaleFile = m_sLocaleFilePath + m_sLang + ".properties";
			FileStore fsLocale = new FileService(sLocaleFile);
			// 若不存在则直接退出
			if(!fsLocale.exists()) return;

			// 定位文件的编码
			String sEncoding = CharsetDetector.detect(sLocaleFile);
			String sContent = CMyFile.readFile(sLocaleFile, sEncoding);
			// A CRLF line leaves its '\r' on the preceding piece; the trim below removes it.
			String[] arrLines = sContent.split("\n(\r)?");
			for (int i = 0; i < arrLines.length; i++) {
				String sLine = arrLines[i].trim();

				if (sLine.length() == 0) continue;

				if (sLine.startsWith("#")) continue;

				if (sLine.indexOf("=") != -1) {
					int nIndex = sLine.indexOf('=');
					// The split is at the first '='; the key keeps any spaces before it, so "Title
					// = Hi" stores key "TITLE " and value " Hi".
					m_htTranslates.put(sLine.substring(0, nIndex).toUpperCase(), sLine.substring(nIndex + 1));
				}
			}
		} catch (CMyException e) {
			// A missing file returns earlier, leaving the map empty, so every lookup falls back to
			// the page's original text.
			e.printStackTrace();
		}
	}

	public void localize() throws CMyException{
		try{
			// 获取本地化变量临时文件输出流
			if(m_recordLocaleProps){
				// Must come before localize1: it creates m_tmpTranParams, which getTranslate reads
				// in record mode.
				getLocalePropsWriter();
			}
		
			localize1();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		finally{
			if(m_recordLocaleProps){
				try {
					writeLocale();
					closeLocalePropsWriter();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					// Written even when no key repeats, so the file can be empty.
					CMyFile.writeFile(m_sLocaleFilePath+m_sFileName4RepeatKey,m_sbRepeatInfo.toString(),"utf-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

		/**
		 * Collections.sort is stable, so two entries for the same key keep their discovery order.
		 * Line breaks inside values collapse to one space so each pair stays on one line.
		 */
		private void writeLocale() throws IOException, CMyException{
			// 排序locale文件
			Collections.sort(list,new Comparator() {
				public int compare(Object first, Object second) {
					String[] pair1 = (String[]) first;
					String[] pair2 = (String[]) second;						
					return pair1[0].compareToIgnoreCase(pair2[0]);
				}
			});
			
			Writer writer = getLocalePropsWriter();
			for(int i=0,j=list.size();i<j;i++){
				String[] pair = (String[])list.get(i);
				writer.write(pair[0]);
				writer.write("=");
				writer.write(pair[1].replaceAll("[\r\n]+", " "));
				writer.write("\n");
			}
		}
	/**
	 * Like localize, but only files modified at or after the given time are processed, and no
	 * repeatKey.txt is written.
	 */
	public void localizeNew(Date date) throws CMyException{
		try{
			// 获取本地化变量临时文件输出流
			if(m_recordLocaleProps){
				getLocalePropsWriter();
			}
			localizeNew1(date);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		finally{
			if(m_recordLocaleProps){
				try {
					writeLocale();
					closeLocalePropsWriter();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 *	扫描需要翻译的目录，并对其中的各个文件进行翻译 
	 */
	public void localize1() throws CMyException {
		if (m_arrToTransPaths != null && m_arrToTransPaths.length > 0) {
			for (int i = 0; i < m_arrToTransPaths.length; i++) {
				FileStore toTrans = new FileService(m_sRootPath + m_arrToTransPaths[i]);
				localizePath(toTrans);
			}
		} else {
			// With no sub-paths set, the whole root is processed.
			localizePath(new FileService(m_sRootPath));
		}
	}
	public void localizeNew1(Date date) throws CMyException {
			for (int i = 0; i < m_arrToTransPaths.length; i++) {
				FileStore toTrans = new FileService(m_sRootPath + File.separatorChar + m_arrToTransPaths[i]);
				localizePathNew(toTrans,date);
			}
	}

	/**
	 * 	递归方式对某个目录下的所有文件进行翻译<br>
	 *注意：将不对版本控制目录.svn和CVS进行扫描处理
	 *本方法不宜被外部调用
	 * @param oPath 需要处理的目录
	 */
	public void localizePath(FileStore oPath) throws CMyException {
		if (oPath.isDirectory()) {
			String sFilePath = oPath.getAbsolutePath();
			// 跳过版本控制目录
			String[] aExcludes = new String[] { 
								".svn",
								"CVS"
								};
			for (int i = 0; i < aExcludes.length; i++) {
				// Matches on the end of the full path, so the whole subtree of such a directory is
				// skipped.
				if(sFilePath.endsWith(aExcludes[i])){
					return;
					}
			}
			
			FileStore[] arrFiles = oPath.listFiles();
			for (int i = 0; i < arrFiles.length; i++) {
				localizePath(arrFiles[i]);
			}
		} else {// 是文件的情况
			// Each file's output path mirrors its position under the root.
			localizeFile(oPath, getToFileName(oPath));
		}
	}
	private void localizePathNew(FileStore oPath,Date date) throws CMyException {
		if(date == null)
		{
			// A null date means a full run, including the .svn/CVS skip that the dated walk below
			// lacks.
			localizePath(oPath);
			return;
		}
		if (oPath.isDirectory()) {
			FileStore[] arrFiles = oPath.listFiles();		
			for (int i = 0; i < arrFiles.length; i++) {
				localizePathNew(arrFiles[i],date);
			}
		} else {// 是文件的情况
			if(oPath.lastModified()>=date.getTime())
				localizeFile(oPath, getToFileName(oPath));
		}

		
	}
	public void localizeFile(FileStore oFile,String _toFileName) throws CMyException{
		String sOldFileName = oFile.getAbsolutePath();

		// 若不是需要的页面文件
		if(!isAccept(sOldFileName)){
			// Non-page files are still copied, so the target tree is complete.
			CMyFile.copyFile(sOldFileName, _toFileName, true,true);
		}
		else{
			System.out.println("----------From :"+sOldFileName);
			System.out.println(">>>>>>>>>>>>To :"+_toFileName);
			//定位文件的编码
			String sFileEncoding = CharsetDetector.detect(sOldFileName);
			//读取文件
			String sHtml = CMyFile.readFile(sOldFileName,sFileEncoding);
			// Masks JSP end markers so that the [^>]* parts of the tag patterns do not stop at the
			// '>' of a scriptlet inside a tag. getAttrValue and getTranslate look for this mask,
			// and it is undone after all passes.
			sHtml = sHtml.replaceAll("\\%>","%_!_%");
			// Blocks are handled before attributes; the two passes rewrite separate parts of the
			// markup.
			sHtml = blockTrans(sHtml);
			sHtml = attrTrans(sHtml);
			sHtml = scriptLocalize(sHtml);	//脚本语言翻译
			sHtml = linkLocalize(sHtml);//关联文件如css的翻译
			sHtml = sHtml.replaceAll("\\%_\\!_\\%","%>");
			// 输出翻译后的文件
			CMyFile.writeFile(_toFileName, sHtml, sFileEncoding);
		}
	}
	/**
	 * For each matched script tag, any existing src is dropped and a new one is built from the
	 * WCMAnt:locale value, with $locale$ replaced case-insensitively; with lang "en",
	 * "js/$locale$.js" becomes src="js/en.js". The WCMAnt:locale attribute itself stays in the
	 * output.
	 */
	private String scriptLocalize(String html){
		Matcher oMatcher = m_pScriptLocale.matcher(html);
		// 准备结果
		StringBuffer sbResult = new StringBuffer();
		int nIndex = 0;
		while(oMatcher.find()){
			int nStartIndex = oMatcher.start();
			// 添加上次到该块之间的内容
			sbResult.append(html.substring(nIndex, nStartIndex));
			// 获取src
			String strSrc = oMatcher.group(2).replaceAll("(?i)\\$locale\\$",m_sLang);
			// 标签前
			sbResult.append(oMatcher.group(1).replaceAll("(?i) src=[\"'][^\"']*[\"']",""));
			sbResult.append(" src=\"");
			sbResult.append(strSrc);
			sbResult.append("\">");
			nIndex = oMatcher.end();
		}
		// 若最后没有直接找到块结束则添加后面内容
		if(nIndex < html.length()){
			sbResult.append(html.substring(nIndex));
		}
		return sbResult.toString();
	}

	/**
	 * Same rewrite as scriptLocalize, but for href on link tags, and the tag is always closed as "
	 * />".
	 */
	private String linkLocalize(String html){
		Matcher oMatcher = m_pLinkLocale.matcher(html);
		// 准备结果
		StringBuffer sbResult = new StringBuffer();
		int nIndex = 0;
		while(oMatcher.find()){
			int nStartIndex = oMatcher.start();
			// 添加上次到该块之间的内容
			sbResult.append(html.substring(nIndex, nStartIndex));
			// 获取href
			String strHref = oMatcher.group(2).replaceAll("(?i)\\$locale\\$",m_sLang);
			// 标签前
			sbResult.append(oMatcher.group(1).replaceAll("(?i) href=[\"'][^\"']*[\"']",""));
			sbResult.append(" href=\"");
			sbResult.append(strHref);
			sbResult.append("\" />");
			nIndex = oMatcher.end();
		}
		// 若最后没有直接找到块结束则添加后面内容
		if(nIndex < html.length()){
			sbResult.append(html.substring(nIndex));
		}
		return sbResult.toString();
	}
	
	private boolean isAccept(String sFileName){
		// The greedy ".*" makes this the text after the last dot, so "a/b.HTM" yields "htm". A
		// name without a dot yields the whole path, which is never accepted.
		String strExt = sFileName.replaceFirst("^.*\\.([^\\.]*)","$1").toLowerCase();
		return "jsp".equals(strExt) || "html".equals(strExt) || "htm".equals(strExt);
	}
	
	// 属性翻译
	private String attrTrans(String html){
		Matcher oMatcher = m_pAttrTrans.matcher(html);
		// 准备结果
		StringBuffer sbResult = new StringBuffer();
		int nIndex = 0;
		while(oMatcher.find()){
			int nStartIndex = oMatcher.start();
			// 添加上次到该块之间的内容
			sbResult.append(html.substring(nIndex, nStartIndex));
			// 获取要翻译目标属性
			String sAttrName = oMatcher.group(2);
			// 获取要翻译的参数
			String sTranParam = oMatcher.group(3);
			// 获取该属性当前的值
			// 如果不需要记录变量值，则返回原值就可以了。
			// 否则进行,取原值去记录变量值
			String sTranValue = getTranslate(sTranParam,m_recordLocaleProps?getAttrValue(oMatcher.group(1),sAttrName):"");
			// 翻译成功
			if(sTranValue != null && (m_recordLocaleProps || m_htTranslates.containsKey(sTranParam.toUpperCase()))){
				// 标签前
				sbResult.append(oMatcher.group(1).replaceAll("(?i) "+sAttrName+"=[\"'][^\"']*[\"']",""));
				// 添加属性
				sbResult.append(" ");
				sbResult.append(sAttrName);
				sbResult.append("=\"");
				sbResult.append(sTranValue);
				sbResult.append("\"");
				// 标签尾
				sbResult.append(oMatcher.group(5));
				sbResult.append(">");
			}
			// 若无翻译原样返回
			else{
				sbResult.append(oMatcher.group(0));
			}
			nIndex = oMatcher.end();
		}
		// 若最后没有直接找到块结束则添加后面内容
		if(nIndex < html.length()){
			sbResult.append(html.substring(nIndex));
		}
		return sbResult.toString();
	}
	
	// 取下一个与指定字符相等且不是转义字符
	private int getNextQuoteIndex(String nodeAttrs,char quoteChar,int nStartIndex){
		int nNextIndex = nodeAttrs.indexOf(quoteChar, nStartIndex);
		while(nNextIndex > 0 && nodeAttrs.charAt(nNextIndex - 1) == '\\'){
			nNextIndex = nodeAttrs.indexOf(quoteChar, nNextIndex + 1);
		}
		return nNextIndex;
	}
	
	// 获取标签里的属性值，考虑值本身转义和中间含有JSP标记的情况
	private String getAttrValue(String nodeAttrs,String attrName){
		String attrPattern = (" "+attrName.toLowerCase()+"=");
		// 定位属性位置，若找不到直接返回空串
		int nIndex = nodeAttrs.toLowerCase().indexOf(attrPattern);
		if(nIndex < 0) return "";
		
		// 指针移到属性值的开始
		nIndex += attrPattern.length();

		// 定位属性值得终止符
		char quoteChar = nodeAttrs.charAt(nIndex);
		// 去掉摸无效字节
		nodeAttrs = nodeAttrs.substring(nIndex + 1);
		// 记录下一个结束符的位置
		int nNextIndex = getNextQuoteIndex(nodeAttrs,quoteChar,0);
		// 找不到转义的结束符
		if(nNextIndex < 0) return "";
		
		String strJspStart = "<%";
		String strJspEnd = "%_!_%";
		// 获取结束符之前的内容
		String tmpValue = nodeAttrs.substring(0,nNextIndex);
		if(tmpValue.indexOf(strJspStart) == -1) return tmpValue;
		
		int nLastJspStart = tmpValue.lastIndexOf(strJspStart);
		int nLastJspEnd = tmpValue.lastIndexOf(strJspEnd);//%_!_%为%>
		if(nLastJspStart < nLastJspEnd) return tmpValue;
		
		// 搜索结束的JSP标记
		int nTmpIndex = nodeAttrs.indexOf(strJspEnd,nNextIndex);
		while(nNextIndex > 0 && nTmpIndex > 0){
			// 当前JSP后查找是否结束符
			nNextIndex = getNextQuoteIndex(nodeAttrs,quoteChar,nTmpIndex);
			if(nNextIndex < 0) return "";
			// 获取结束符之前的内容
			tmpValue = nodeAttrs.substring(nTmpIndex,nNextIndex);
			// Example: for title="<%=m.get("k")%_!_%", the first quote after get( is inside JSP;
			// the search resumes after the marker and finds the closing quote, and everything
			// before it is returned.
			if(tmpValue.indexOf(strJspStart) == -1) return nodeAttrs.substring(0,nNextIndex);
			// 寻找下一个JSP结束标记
			nTmpIndex = nodeAttrs.indexOf(strJspEnd,nNextIndex);
		}
		// 找不到结束符
		return "";
	}

	
	// 查找名称完整匹配的开始标签
	private int indexOfStartTag(String html, String startTag){
		int nIdx = html.indexOf(startTag);
		while(nIdx >= 0){
			int nAfter = nIdx + startTag.length();
			if(nAfter >= html.length() || !Character.isLetterOrDigit(html.charAt(nAfter))) return nIdx;
			nIdx = html.indexOf(startTag, nAfter);
		}
		return -1;
	}

	// 块翻译
	private String blockTrans(String html){
		Matcher oMatcher = m_pBlockWhere.matcher(html);
		// 准备结果
		StringBuffer sbResult = new StringBuffer();
		int nIndex = 0;
		while(oMatcher.find()){
			int nStartIndex = oMatcher.start();
			// doBlock has already consumed this region (a marked tag nested inside the previous
			// block), so the match is skipped.
			if(nStartIndex < nIndex) continue;

			// 添加上次到该块之间的内容
			sbResult.append(html.substring(nIndex, nStartIndex));
			// 获取起始块标签名称
			String sBlockTagName = oMatcher.group(1);
			// 进行块翻译；获取到下次从哪里继续
			nIndex = doBlock(oMatcher,html,sBlockTagName,sbResult);
		}
		// 若最后没有直接找到块结束则添加后面内容
		if(nIndex < html.length()){
			sbResult.append(html.substring(nIndex));
		}
		return sbResult.toString();
	}
	
	/**
	 * Returns the index in html to resume from. It appends the opening tag, the translation (or
	 * the trimmed original content) and a lowercase end tag, or only the opening tag if no
	 * balancing end tag exists.
	 */
	private int doBlock(Matcher matcher,String html,String blockTagName,StringBuffer sbResult){
		blockTagName = blockTagName.toLowerCase();
		String sStartTag = "<" + blockTagName;
		String sEndTag = "</" + blockTagName + ">";
		int nMatchEnd = matcher.end();
		
		String endHtml = html.substring(nMatchEnd);
		String lowerEndHtml = endHtml.toLowerCase();
		// 查找匹配的开始结束块
		int nNextStart = indexOfStartTag(lowerEndHtml, sStartTag);
		int nNextEnd = lowerEndHtml.indexOf(sEndTag);
		
		if(nNextEnd < 0){
			// 找不到结束块，则原样返回
			sbResult.append(matcher.group(0));
			return nMatchEnd;
		}
		else{
			if(nNextStart < 0 || nNextEnd < nNextStart){
				String sTranParam = matcher.group(2);
				// 获取到本地化文件中的翻译文本内容
				String sTranValue = getTranslate(sTranParam, endHtml.substring(0, nNextEnd));
				// 添加翻译内容
				sbResult.append(matcher.group(0));
				sbResult.append(sTranValue);
				sbResult.append(sEndTag);
				// 获取下次开始的位置
				return nMatchEnd + nNextEnd + sEndTag.length();
			}
			else{
				// Starts at 2 because the outer block and the nested start just found are both
				// open. Each later start adds one and each end removes one. For the remainder
				// "a<div>b</div>c</div>", nMinIndex goes 5, 13, 20, the content is its first 14
				// characters and the count reaches 0.
				int nNestNum = 2;
				// 记录搜索最小值
				int nMinIndex = nNextStart + sStartTag.length();
				String tmpHtml = null;
				while(nNestNum > 0 && nMinIndex >= 0){
					// 获取本块内依然为匹配的文本内容
					tmpHtml = lowerEndHtml.substring(nMinIndex);
					// 寻找下一个块开始结束点
					int nTmpNextStart = indexOfStartTag(tmpHtml, sStartTag);
					int nTmpNextEnd = tmpHtml.indexOf(sEndTag);
					if(nTmpNextEnd < 0){// 找不到结束点，则直接退出循环
						nMinIndex = -1;
						break;
					}
					else{
						if(nTmpNextStart < 0 || nTmpNextEnd < nTmpNextStart){
							// 嵌套降一层
							nNestNum --;
							// 移动搜索起点
							nMinIndex += (nTmpNextEnd + sEndTag.length());
						}
						else{
							// 嵌套深一层
							nNestNum ++;
							// 移动搜索起点
							nMinIndex += (nTmpNextStart + sStartTag.length());
						}
					}
				}

				// -1 means unbalanced; only the opening tag is copied and scanning resumes right
				// after it.
				if(nMinIndex <= 0){// 找不到平衡的块结束点
					// 找不到结束块，则原样返回
					sbResult.append(matcher.group(0));
					return nMatchEnd;
				}
				else{
					String sTranParam = matcher.group(2);
					// 获取到本地化文件中的翻译文本内容
					String sTranValue = getTranslate(sTranParam, endHtml.substring(0, nMinIndex - sEndTag.length()));
					// 添加翻译内容
					sbResult.append(matcher.group(0));
					sbResult.append(sTranValue);
					sbResult.append(sEndTag);
					// 获取下次开始的位置
					return nMatchEnd + nMinIndex;
				}
			}
		}
	}
	private Writer m_localePropsWriter=null;	
	
	/**
	 * Opened once and reused by writeLocale. It writes <lang>.properties.tmp in GBK beside the
	 * standard file, and also creates the map getTranslate records into.
	 */
	private Writer getLocalePropsWriter() throws IOException, CMyException {
		
		String sLocaleFile = m_sLocaleFilePath + m_sLang + ".properties.tmp";
		if(m_localePropsWriter == null){
			FileStore fsLocale = new FileService(sLocaleFile);
			// 若不存在则创建所在目录
			if(!fsLocale.exists()){
				CMyFile.makeDir(m_sLocaleFilePath, true);
			}
			m_tmpTranParams = new HashMap();
			OutputStream fileos = new FileService(sLocaleFile).getOutputStream();
			m_localePropsWriter = new OutputStreamWriter(fileos,"GBK");
		}
		return m_localePropsWriter;
	}
	private void closeLocalePropsWriter() throws IOException{
		if(m_localePropsWriter != null){
			m_localePropsWriter.close();
		}
	}
	private String getTranslate(String tranParam,String currValue){
		// Trimmed and unmasked, so recorded values and untranslated fallbacks contain real "%>".
		currValue = CMyString.showEmpty(currValue).trim().replaceAll("\\%_\\!_\\%","%>");
		
		if(m_recordLocaleProps){
			try {
				String lastValue = (String)m_tmpTranParams.get(tranParam.toUpperCase());
				if(lastValue != null){			
					// Values that differ only in case count as the same, so "Home" followed by
					// "home" records nothing new.
					if(lastValue.equalsIgnoreCase(currValue)){
						// 值相同，无需重复记录
					}
					else{
						String sInfo = I18NMessage.get(Localizer2.class,"Localizer2.label1",I18NMessage.get(Localizer2.class,"Localizer2.label1","重复使用同一个变量:")) + tranParam
						+ I18NMessage.get(Localizer2.class,"Localizer2.label2",I18NMessage.get(Localizer2.class,"Localizer2.label2",",旧值:")) + lastValue
						+ I18NMessage.get(Localizer2.class,"Localizer2.label3",I18NMessage.get(Localizer2.class,"Localizer2.label3",",新值:")) +currValue;
						System.out.println(sInfo);
						m_sbRepeatInfo.append(sInfo).append("\n");
						// 将key替换为新值
						m_tmpTranParams.put(tranParam.toUpperCase(),currValue);
						list.add(new String[]{tranParam,currValue});
					}
				}else{
					m_tmpTranParams.put(tranParam.toUpperCase(),currValue);
					list.add(new String[]{tranParam,currValue});
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
		
		// The loaded translation wins; otherwise the page's own text is returned.
		return CMyString.showNull((String)m_htTranslates.get(tranParam.toUpperCase()), currValue);
	}
	
	private String getToFileName(FileStore toTrans){
		String sFileName = toTrans.getAbsolutePath();
		String sRootPath = CMyString.setStrEndWith(new File(m_sRootPath).getAbsolutePath(), File.separatorChar);
		// The absolute root's length is cut off, so root "/site/" and file "/site/a/b.htm" give
		// target + "a/b.htm". This relies on the file path starting with the absolute root.
		return m_sTargetPath + sFileName.substring(sRootPath.length());
	}
		
	/**
	 * Arguments: source root, target root, locale directory, language, optional record flag,
	 * optional comma-separated sub-paths under the root.
	 */
	public static void main(String[] args) {
		if(args.length < 4){
			System.err.println("至少需要传入四个参数，请参考main方法的javadoc说明");
			return;
		}
		Localizer2 oLocalizer = new Localizer2(args[0],args[1],args[2],args[3]);
		if(args.length>=5){
			oLocalizer.setRecordLocaleProps("true".equalsIgnoreCase(args[4]));
		}
		if(args.length >= 6){
			oLocalizer.setToTransPaths(args[5].split(","));
			System.out.println("将分析指定目录"+args[5]+"下的页面文件");
		}
		
		try {

			oLocalizer.localize();
		} catch (CMyException e) {
			e.printStackTrace();
		}
	}
}
