/*
 * Sanitizes HTML text by removing script blocks, event-handler attributes, chosen tags and links
 * to server pages, all through regular-expression replacement with no shared state. The stripText
 * methods chain the steps in a fixed order: scripts, then events, then tags, then URLs. URL
 * stripping makes three passes (href on a/link, src on script/iframe/frame/img, and CSS url()).
 * Each pass blanks an address whose file name ends in a listed suffix and which the acceptor
 * rejects.
 */
package com.calbedor.tools;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CMyUrl;
import com.calbedor.infra.util.IURLAcceptor;
import com.calbedor.infra.util.WCMHTMLContentURLAcceptor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextFilter {
	/**
	 * Joins the tag names into one alternation for an opening-tag pattern and one for a
	 * closing-tag pattern. For {"iframe","frame"} the opening pattern becomes
	 * (?i)<\s*(iframe|frame)[^>]*>.
	 */
	public static String stripTags(String text,String[] tags) throws WCMException {
		if (CMyString.isEmpty(text)) return text;
		if(tags==null || tags.length==0) return text;
		String regStrBegin="(?i)<\\s*(";
		String regStrEnd="<\\s*/\\s*(";
		for (int i = 0; i < tags.length; i++) {
			if(tags[i].trim()!=""){
				if (i<(tags.length-1)){
					regStrBegin+=tags[i]+"|";
					regStrEnd+=tags[i]+"|";
				}else{
					regStrBegin+=tags[i]+")[^>]*>";
					regStrEnd+=tags[i]+")\\s*>";
				}
			}
		}
		//得到起始的标签 比如 <iframe>
		String reg=regStrBegin;
		//文本Count
		reg+="[^<]*";
		//结束标签
		reg+=regStrEnd;
		
		text=text.replaceAll(reg, "");
		text=text.replaceAll(regStrBegin, "");
		return text;
	}
	public static String stripTags(String text) throws WCMException {
		if (CMyString.isEmpty(text)) return text;
		//去掉iframe frame script的标签
		String reg="(?i)<\\s*(script|iframe|frame|link)[^>]*>";
		//文本Count
		reg+="[^<]*";
		//结束标签
		reg+="<\\s*/\\s*(script|iframe|frame|link)\\s*>";
		// Same two-pass removal as the array version, but with a fixed list of script, iframe,
		// frame and link.
		text=text.replaceAll(reg, "");
		//去掉单独的script iframe frame link标签
		reg="(?i)<\\s*(script|iframe|frame|link)[^>]*>";
		text=text.replaceAll(reg, "");
		return text;
	}

	public static String stripUrl(String content, String baseUrl,
			String[] suffixs, IURLAcceptor urlAcceptor) throws WCMException {
		if (CMyString.isEmpty(content))
			return content;
		if (urlAcceptor == null)
			return content;
		// When no suffixes are given, only addresses ending in .jsp or .do are candidates.
		String defaultSuffixs[] = { ".jsp", ".do" };
		if (suffixs == null || suffixs.length == 0)
			suffixs = defaultSuffixs;
		// In each pass, group 2 of the search pattern is the address. The prefix pattern captures
		// the text before it as group 1, so the replacement "$1" keeps the attribute name and the
		// equals sign.
		content = stripUrl(content, baseUrl, suffixs,
				"(?i)<\\s*(a|link)\\s*.*?href\\s*=\\s*(['\"][^'\"]*['\"]|[^\\s>]*)",
				"(?i)(<\\s*(a|link)\\s*.*?href\\s*=\\s*)", urlAcceptor);
		content = stripUrl(
						content,
						baseUrl,
						suffixs,
						"(?i)<\\s*(script|iframe|frame|img)\\s*.*?src\\s*=\\s*(['\"][^'\"]*['\"]|[^\\s>]*)",
						"(?i)(<\\s*(script|iframe|frame|img)\\s*.*?src\\s*=\\s*)",
						urlAcceptor);
		content = stripUrl(content, baseUrl, suffixs,"(?i)(url\\()([^\\)]*)",
				"(?i)(url\\()", urlAcceptor);
		return content;
	}

	private static String stripUrl(String content, String baseUrl,String[] suffixs, String regStr,String staticStr, IURLAcceptor urlAcceptor)
			throws WCMException {
		if (CMyString.isEmpty(content))
			return content;
		if (CMyString.isEmpty(regStr))
			return content;
		if (CMyString.isEmpty(staticStr))
			return content;
		if (urlAcceptor == null)
			return content;
		String defaultSuffixs[] = { ".jsp", ".do" };
		if (suffixs == null || suffixs.length == 0)
			suffixs = defaultSuffixs;
		Pattern p = Pattern.compile(regStr);
		// The matcher stays bound to the content as it was on entry, so rewriting content inside
		// the loop does not change which matches are visited.
		Matcher m = p.matcher(content);
		String fileUrl, fn;
		String destUrl = "";
		String strBegin = null;
		while (m.find()) {
			fileUrl = m.group(2);
			//去掉引号
			destUrl = fileUrl;
			if(destUrl.startsWith("\"") || destUrl.startsWith("'")){
				destUrl = destUrl.substring(1);
			}
			if(destUrl.endsWith("\"") || destUrl.endsWith("'")){
				destUrl = destUrl.substring(0,destUrl.length()-1);
			}
			fn = CMyUrl.extractFileName(destUrl);

			// 带协议且不在站点地址下的URL不处理
			if (destUrl.matches("(?i)^(https?|file|ftp|gopher|mailto|MMS|ed2k|Flashget|thunder)://.*")
					&& (CMyString.isEmpty(baseUrl) || !destUrl.startsWith(baseUrl)))
				continue;
			for (int k = 0; k < suffixs.length; k++) {
				// An address is blanked only when its suffix matches and the acceptor returns
				// false. The break stops after the first matching suffix.
				if (fn.endsWith(suffixs[k])&& !urlAcceptor.accept(destUrl, null, fn)) {
					// The address is matched literally (Pattern.quote) in the replacement below.
					strBegin = fileUrl;
					String urlStr = "";
					// Keeps the quote style. For href="a.jsp" the address becomes "" and the
					// result is href="".
					if(strBegin.startsWith("\"")){
						urlStr="\"\"";
					}
					if(strBegin.startsWith("'")){
						urlStr="''";
					}
					// replaceAll rewrites every place in the content where this prefix is followed
					// by this address, not only the current match.
					content = content.replaceAll(staticStr+Pattern.quote(strBegin), "$1"+urlStr);
					break;
				}
			}
		}
		return content;
	}


	public static String stripScripts(String content) throws WCMException {
		if (CMyString.isEmpty(content))
			return content;
		// 去除脚本
		String pattern = "(?is)<\\s*script[^>]*>.*?<\\s*/\\s*script\\s*>";
		content = content.replaceAll(pattern, "");
		pattern = "(?i)(<[^>]*?)javascript:";
		String sPrev;
		do {
			sPrev = content;
			// Loops until nothing changes, because one pass removes at most one javascript: per
			// tag. For example, <a x="javascript:" y="javascript:"> needs two passes.
			content = content.replaceAll(pattern, "$1");
		} while (!content.equals(sPrev));
		return content;
	}

	/**
	 * 过滤掉常用的事件
	 * 
	 * @param content
	 * @return
	 * @throws WCMException
	 */
	public static String stripEvents(String content) throws WCMException {
		if (CMyString.isEmpty(content))
			return content;
		/*
		 * <INPUT onmouseover=ns_(this,0) onmouseout=ns_(this,1)
		 * onmousedown=ns_(this,2) onmouseup=ns_(this,3) onclick=ns_(this,4)
		 * onblur=ns_(this,5) id=button_inf name=button_inf type=button
		 * value="禁播尚有剩余">
		 */

		String events[] = { "onload", "onunload", "onclick", "onchange",
				"onsubmit", "onreset", "onblur", "onfocus", "onabort",
				"onkeydown", "onkeypress", "onkeyup", "ondblclick",
				"onmousedown", "onmousemove", "onmouseout", "onmouseover",
				"onmouseup" };
		String pattern;
		String replacement = "$1$2";
		for (int i = 0; i < events.length; i++) {
			// Deletes only the event name and keeps the prefix and the equals sign, so <a
			// onclick=f()> becomes <a =f()>.
			pattern = "(?i)(<.*?)" + events[i] + "(\\s*=)";
			content = content.replaceAll(pattern, replacement);
		}
		String sPrev;
		do {
			sPrev = content;
			// Catches any other on-prefixed attribute. It repeats because each pass strips one
			// attribute per tag.
			content = content.replaceAll("(?i)(<[^>]*?)\\bon\\w+(\\s*=)", replacement);
		} while (!content.equals(sPrev));
		return content;
	}

	public static String stripText(String content, String[] tags, String siteName, String[] extNames, IURLAcceptor urlAcceptor) throws WCMException {
		// Script blocks are removed before tag stripping runs.
		content = stripScripts(content);
		content = stripEvents(content);
		content = stripTags(content,tags);
		content = stripUrl(content, siteName, extNames, urlAcceptor);
		return content;
	}
	/**
	 * 过滤HTML的文本,一是过滤内容中的标签,二是过滤内容的URL
	 * @param text
	 * @param includeScript
	 * @return
	 */
	public static String stripText(String text, boolean includeScript) throws WCMException {
		String[] tags = new String[]{};
		String[] suffixs = new String[]{".jsp",".do"};
		if(includeScript){
			// The includeScript flag decides whether script tags are also stripped as tags.
			tags = new String[]{"iframe","frame","script"};
		}else{
			tags = new String[]{"iframe","frame"};
		}
		IURLAcceptor urlAcceptor = new WCMHTMLContentURLAcceptor();
		text = stripScripts(text);
		text = stripEvents(text);
		text = stripTags(text,tags);
		// An empty base URL makes every address with a protocol count as off-site, so only
		// relative addresses are rewritten.
		text = stripUrl(text, "", suffixs, urlAcceptor);
		return text;
	}
}
