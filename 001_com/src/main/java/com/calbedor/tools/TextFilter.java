package com.calbedor.tools;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CMyUrl;
import com.calbedor.infra.util.IURLAcceptor;
import com.calbedor.infra.util.WCMHTMLContentURLAcceptor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>使用正则表达式来过滤文本
 * <p>去除所有不符合规则的URL，标签等
 */
public class TextFilter {

	/**
	 * 当内容中存在不安全的HTML代码时，去除这些HTML标签。标签的格式如下：
	 * <pre>
	 * <_sTags[i].trim()>... or <_sTags[i].trim()> .... < / _sTags[i].trim()>
	 * </pre>
	 * <p>_sTags支持正则表达式</p>
	 * @param _sText 要过滤的原始文本
	 * @param _sTags 要删除的标签列表
     * @exception WCMException
	 */
	public static String stripTags(String _sText, String[] _sTags)
			throws WCMException {
		// -- 如果字符串没内容的话, 直接就返回原来的串
		if (CMyString.isEmpty(_sText) == true) {
			return _sText;
		}
		// -- 如果没有指定删除的标签, 直接返回原来的串
		if (_sTags == null || _sTags.length == 0) {
			return _sText;
		}
		// -- 如果有相关的标签, 就进行替换。
        // 构造正则表达式, 不区分标签大小写
		String sRegStart = "(?i)<\\s*(";
		String sRegEnd = "<\\s*/\\s*(";
		for (int i = 0; i < _sTags.length; i++) {
			if (_sTags[i].trim() == "") {
				continue;
			}
			if (i < _sTags.length - 1) {
				sRegStart += _sTags[i] + "|";				
				sRegEnd += _sTags[i] + "|";
			} else {
				//[^>]* 非>号类、匹配>号即"<br>"型
                sRegStart += _sTags[i] + ")[^>]*>";
                //不分大小写匹配"</br>"型
				sRegEnd += _sTags[i] + ")\\s*>";
			}
		}
		//先删除成对的标签及其中内容, 再删除单独的开始标签
		_sText = _sText.replaceAll(sRegStart + "[^<]*" + sRegEnd, "");
        _sText = _sText.replaceAll(sRegStart, "");

		return _sText;
	}
	
	/**
	 * 当内容中存在不安全的HTML代码时，去除这些HTML标签。标签的格式如下：
	 * <pre>
	 * <_sTags[i].trim()>... or <_sTags[i].trim()> .... < / _sTags[i].trim()>
	 * </pre>
	 * <p>缺省标签为script, iframe, frame, link</p>
	 * @param _sText
     * @exception WCMException
	 */
	public static String stripTags(String _sText) throws WCMException{
		// -- 如果字符串没内容的话, 直接就返回原来的串
		if (CMyString.isEmpty(_sText)) {
			return _sText;
		}
		
		//step2 : 去除特定的标签, 此步骤负责去除script, iframe, frame, link标签.
		String sRegStartAndEnd = "(?i)<\\s*(script|iframe|frame|link)[^>]*>[^<]*<\\s*/\\s*(script|iframe|frame|link)\\s*>";
		String sRegAlone = "(?i)<\\s*(script|iframe|frame|link)[^>]*>";
		_sText = _sText.replaceAll(sRegStartAndEnd, "");
        _sText = _sText.replaceAll(sRegAlone, "");
		return _sText;
	}
	
	/**
	 * 针对js、css、html中URL进行验证及过滤
	 * 
	 * @param _sText 要过滤的原始文本
	 * @param _sPrefix 缺省前缀（即：WCM系统服务器地址）
	 * @param _sSuffixes URL后缀（用于匹配本JSP单元的URL正则）
	 * @param urlAcceptor URL验证器
	 * @return src="xxxx" / src=xxxx 形式 URL被去除
	 * @throws WCMException 
	 */
	public static String stripUrl(String _sText, String _sPrefix, String[] _sSuffixes, IURLAcceptor urlAcceptor) throws WCMException{
		// -- 如果字符串没内容的话, 直接就返回原来的串
		if (CMyString.isEmpty(_sText)) {
			return _sText;
		}
		if(urlAcceptor == null) return _sText;
		if(_sSuffixes == null || _sSuffixes.length == 0) _sSuffixes = new String[]{".jsp", ".do"};
		
		//<a href=”…”、<link href=”…”正则表达式
		//不区分大小写(?i)<匹配首个<代表标签的开始(\\s*,忽略空格, (a|link)匹配a或者link\\s*,忽略href前n个空格,href匹配href\\s*=\\s*,忽略=前后空格, 第二组为引号括起的或不含空白的URL
		String _sHrefReg = "(?i)<\\s*(a|link)\\s*.*?href\\s*=\\s*(['\"][^'\"]*['\"]|[^\\s>]*)"; //?非贪婪匹配模式
		//替换前置正则表达式, 第一组为URL之前的部分
		String _sHreReplace = "(?i)(<\\s*(a|link)\\s*.*?href\\s*=\\s*)"; //?非贪婪匹配模式
		//正则表达式 ?匹配含有src或src=的
		String _sSrcReg = "(?i)<\\s*(script|iframe|frame|img)\\s*.*?src\\s*=\\s*(['\"][^'\"]*['\"]|[^\\s>]*)";
		String _sSrcReplace = "(?i)(<\\s*(script|iframe|frame|img)\\s*.*?src\\s*=\\s*)"; //?非贪婪匹配模式
		
		//css url正则表达式
		String _sUrlReg = "(?i)(url\\()([^\\)]*)";
		String _sUrlReplace = "(?i)(url\\()";
		
		//执行URL判断
		_sText = stripUrl(_sText, _sPrefix, _sSuffixes, _sHrefReg, _sHreReplace, urlAcceptor);
		_sText = stripUrl(_sText, _sPrefix, _sSuffixes, _sSrcReg, _sSrcReplace, urlAcceptor);
		_sText = stripUrl(_sText, _sPrefix, _sSuffixes, _sUrlReg, _sUrlReplace, urlAcceptor);

		return _sText;
	}
	
	/**
	 * 针对js、css、html中URL进行验证及过滤
	 * 
	 * @param _sText 要过滤的原始文本
	 * @param _sPrefix 缺省前缀（即：WCM系统服务器地址）
	 * @param _sSuffixes URL后缀（用于匹配本JSP单元的URL正则）
	 * @param _sUrlReg URL正则
	 * @param _sReplaceReg 替换时匹配URL之前部分的正则
	 * @param urlAcceptor URL验证器
	 * @return src="xxxx" / src=xxxx 形式 URL被去除
	 * @throws WCMException
	 */
	private static String stripUrl(String _sText, String _sPrefix, String[] _sSuffixes, 
			String _sUrlReg, String _sReplaceReg, IURLAcceptor urlAcceptor) throws WCMException{
		if (CMyString.isEmpty(_sText) == true) {
			return _sText;
		}
		if (CMyString.isEmpty(_sUrlReg) == true) {
			return _sText;
		}
		if (CMyString.isEmpty(_sReplaceReg) == true) {
			return _sText;
		}
		if(urlAcceptor == null) return _sText;
		if(_sSuffixes == null || _sSuffixes.length == 0) _sSuffixes = new String[]{".jsp", ".do"};

		// 判断是否含有需要过滤的URL		
		Pattern oPattern = Pattern.compile(_sUrlReg);
		Matcher oMatcher = oPattern.matcher(_sText);

		String sMatch = null;
		String sUrl = null;
		String sFileName = "";
		while(oMatcher.find()){
			sMatch = oMatcher.group(2);
			sUrl = sMatch;
			//去掉URL两端的引号
			if(sUrl.startsWith("\"") || sUrl.startsWith("\'"))
				sUrl = sUrl.substring(1);
			if(sUrl.endsWith("\"") || sUrl.endsWith("\'"))
				sUrl = sUrl.substring(0, sUrl.length() - 1);
			sFileName = CMyUrl.extractFileName(sUrl);	
			
			//判断URL是否合法
			if(sUrl.matches("(?i)^(https?|file|ftp|gopher|mailto|MMS|ed2k|Flashget|thunder)://.*")) {
				//非系统内部URL, 不做处理
				if(CMyString.isEmpty(_sPrefix) || !sUrl.startsWith(_sPrefix)){
					continue;
				}
			}
			//判定URL的后缀
			for(int i=0;i<_sSuffixes.length;i++){
				if (sFileName.endsWith(_sSuffixes[i])) {
					//如果不合法则清空URL，合法则保留
					if(!urlAcceptor.accept(sUrl,null,sFileName)){
						//$1表示第一组
						String sTemp = "";
						//考虑含有src='xxxxx'情况
						//引号转换
						if(sMatch.startsWith("\"")){
							sTemp = "\"\"";
						}
						if(sMatch.startsWith("\'")){
							sTemp = "\'\'";
						}	
						_sText = _sText.replaceAll(_sReplaceReg + Pattern.quote(sMatch), "$1"+sTemp);
						break;
					}
				}
			}
		}
		
		return _sText;
	}
	
	/**
	 * 去除脚本代码
	 * @param _sText
	 */
	public static String stripScripts(String _sText) throws WCMException {
		// -- 如果字符串没内容的话, 直接就返回原来的串
		if (CMyString.isEmpty(_sText)) {
			return _sText;
		}
		//正则表达式，匹配script标签及其中的脚本内容
		//不区分大小写(?i)<匹配首个<代表标签的开始(\\s*,忽略空格, script匹配script\\s*>,忽略html标签闭合前的任意个数空格
		String sRegScripts = "(?is)<\\s*script[^>]*>.*?<\\s*/\\s*script\\s*>";
		
		//正则表达式，匹配脚本伪地址，如：javascript:query();
		String sRegJavaScript = "(?i)(<[^>]*?)javascript:"; //?非贪婪匹配模式
		_sText = _sText.replaceAll(sRegScripts, "");
		String sPrev;
		do {
			sPrev = _sText;
			_sText = _sText.replaceAll(sRegJavaScript, "$1");
		} while (!_sText.equals(sPrev));
		return _sText;
	}
	
	/**
	 * 去除事件代码
	 * @param _sText
     * @exception WCMException
	 */
	public static String stripEvents(String _sText) throws WCMException {
		// -- 如果字符串没内容的话, 直接就返回原来的串
		if (CMyString.isEmpty(_sText)) {
			return _sText;
		}
        String[] sEvents = {"onload", "onunload", "onclick", "onchange", "onsubmit", "onreset", "onblur", "onfocus"
        		, "onabort", "onkeydown", "onkeypress", "onkeyup", "ondblclick", "onmousedown", "onmousemove", "onmouseout", "onmouseover", "onmouseup"};
        for(int i=0; i<sEvents.length; i++){
        	_sText = _sText.replaceAll("(?i)(<.*?)" + sEvents[i] + "(\\s*=)", "$1$2");
        }
        String sPrev;
        do {
        	sPrev = _sText;
        	_sText = _sText.replaceAll("(?i)(<[^>]*?)\\bon\\w+(\\s*=)", "$1$2");
        } while (!_sText.equals(sPrev));
		
		return _sText;
	}
	
	/**
	 * 获取纯文本内容
	 * @param _sText 要过滤的原始文本
	 * @param _sTags 标签列表
	 * @param _sPrefix 前缀（即：WCM系统服务器地址）
	 * @param _sSuffixes URL后缀（用于匹配本JSP单元的URL正则）
	 * @param urlAcceptor URL验证器
	 * @return
	 * @throws WCMException
	 */
	public static String stripText(String _sText, String[] _sTags, String _sPrefix, String[] _sSuffixes, IURLAcceptor urlAcceptor) throws WCMException{
		//step3 : 过滤JavaScript脚本.
		_sText = stripScripts(_sText);

		//step4 : 过滤JavaScript事件响应函数.
		_sText = stripEvents(_sText);
		
		_sText = stripTags(_sText, _sTags);

		_sText = stripUrl(_sText, _sPrefix, _sSuffixes, urlAcceptor);
		return _sText;
	}
	
	public static String stripText(String _sText, boolean stripScript) throws WCMException{
		String[] sTags = null;
		if(stripScript) {
			sTags = new String[]{"iframe", "frame", "script"};
		}else {
			sTags = new String[]{"iframe", "frame"}; 
		}
		String[] sSuffixes = new String[]{".jsp", ".do"};
		IURLAcceptor urlAcceptor = new WCMHTMLContentURLAcceptor();
		
		//step3 : 过滤JavaScript脚本.
		_sText = stripScripts(_sText);

		//step4 : 过滤JavaScript事件响应函数.
		_sText = stripEvents(_sText);
		
		//step5 : 根据标签进行过滤
		_sText = stripTags(_sText, sTags);

		//step6 : 根据url进行过滤
		_sText = stripUrl(_sText, "", sSuffixes, urlAcceptor);
		
		return _sText;
	}
}
