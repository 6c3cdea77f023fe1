/*
 * Parses HTML that may lack closing tags with HtmlCleaner, then writes the resulting tag tree back
 * out by recursion so that every element has an explicit end tag.
 */
package com.calbedor.scm.sdk.util;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.htmlcleaner.ContentNode;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

/**
 * 将一段无标签闭合的Html代码转换成标签完整闭合的代码
 */
public class FormatHtmlCode {
	/**
	 * 格式化HTML代码
	 * 
	 * @param sHTMLCode
	 *            HTML代码
	 * @return 格式化后的代码
	 * @throws Exception
	 */
	public static String getWellFormHtml(String sHTMLCode) throws Exception {
		HtmlCleaner cleaner = new HtmlCleaner();
		TagNode node = cleaner.clean(sHTMLCode);
		return printDOMTree(node);
	}

	/**
	 * 递归输出节点树
	 * 
	 * @param root
	 *            TagNode
	 * @return HTML的字符串
	 */
	public static String printDOMTree(TagNode root) {
		StringBuffer sbfTree = new StringBuffer();
		sbfTree.append("<");
		sbfTree.append(root.getName());
		// Attributes are written in the map's iteration order, each as key="value".
		Map<String, String> attributes = root.getAttributes();
		Set<String> set = attributes.keySet();
		for (String key : set) {
			String val = attributes.get(key);
			sbfTree.append(" " + key + "=\"" + val + "\"");
		}
		sbfTree.append(">");
		List<?> children = root.getAllChildren();
		if (children != null) {
			for (Object object : children) {
				// Child tags recurse and text is appended as stored; any other node type is
				// dropped.
				if (object instanceof TagNode)
					sbfTree.append(printDOMTree((TagNode) object));
				else if (object instanceof ContentNode)
					sbfTree.append(((ContentNode) object).getContent());
			}
		}
		// Each element gets a closing tag even when empty, so a br comes out as <br></br>.
		sbfTree.append("</");
		sbfTree.append(root.getName());
		sbfTree.append(">");
		return sbfTree.toString();
	}
}
