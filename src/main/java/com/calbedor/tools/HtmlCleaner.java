package com.calbedor.tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 检查一段HTML（分页后的一页）中被截断的标签，供分页后补全标签。
 */
public class HtmlCleaner {
	/** 标签（跳过注释） */
	private static final Pattern TAG = Pattern.compile(
			"<!--.*?-->|<(/?)([a-zA-Z][a-zA-Z0-9]*)((?:\"[^\"]*\"|'[^']*'|[^'\">])*)>",
			Pattern.DOTALL);

	/** 没有结束标签的元素 */
	private static final Set EMPTY_ELEMENTS = new HashSet(Arrays.asList(new String[] {
			"area", "base", "br", "col", "embed", "hr", "img", "input", "link",
			"meta", "param", "source", "wbr", "frame", "basefont", "isindex" }));

	/**
	 * 找出没有配对的标签
	 * 
	 * @param _sHtml 一段HTML
	 * @return <li>有结束标签而没有开始标签时：这些标签名（外层的在前）以逗号分隔，再加",-"，
	 *         如"div,p,-"（需要在前面补开始标签）；<li>否则有开始标签而没有结束标签时：
	 *         这些标签名（内层的在前）以逗号分隔，如"p,div"（需要在后面补结束标签）；<li>都配对时为空串。
	 */
	public static String parse(String _sHtml) {
		if (_sHtml == null || _sHtml.length() == 0)
			return "";
		List listOpen = new ArrayList();
		List listUnopened = new ArrayList();
		Matcher matcher = TAG.matcher(_sHtml);
		while (matcher.find()) {
			String sName = matcher.group(2);
			if (sName == null)
				continue; // 注释
			sName = sName.toLowerCase();
			String sAttrs = matcher.group(3);
			boolean bClose = "/".equals(matcher.group(1));
			// Void elements are ignored whether opening or closing, so they never appear in the
			// result.
			if (EMPTY_ELEMENTS.contains(sName))
				continue;
			if (!bClose) {
				// A self-closing form such as <div/> counts as already closed.
				if (sAttrs != null && sAttrs.trim().endsWith("/"))
					continue; // <x/>
				listOpen.add(sName);
				continue;
			}
			// A closing tag closes back to the nearest open tag of the same name. For example,
			// "<div><p>x</div>" drops p as well and returns "".
			int nIndex = listOpen.lastIndexOf(sName);
			if (nIndex >= 0) {
				// 关闭到匹配的开始标签为止（其间未关闭的标签视为已结束）
				while (listOpen.size() > nIndex)
					listOpen.remove(listOpen.size() - 1);
			} else {
				listUnopened.add(sName);
			}
		}
		StringBuffer sb = new StringBuffer();
		// When any unopened closing tags exist, only they are reported and the open list is
		// ignored. For example, "</p></div><span>" gives "div,p,-".
		if (!listUnopened.isEmpty()) {
			for (int i = listUnopened.size() - 1; i >= 0; i--) {
				sb.append(listUnopened.get(i)).append(',');
			}
			sb.append('-');
			return sb.toString();
		}
		// Innermost first: "<div><p>" gives "p,div".
		for (int i = listOpen.size() - 1; i >= 0; i--) {
			if (sb.length() > 0)
				sb.append(',');
			sb.append(listOpen.get(i));
		}
		return sb.toString();
	}
}
