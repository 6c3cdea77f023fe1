package com.calbedor.infra.util.html;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * HTML 元素：标记名、属性（名称不区分大小写，保持原来的顺序与引号）与内容（文字和子元素）。
 * <p>
 * fromString 解析 HTML：ONLY_SEARCH_SELF 为 true 时只解析开头的一个开始标记（返回标记结束后的位置）；
 * 否则本元素作为根，整段 HTML 解析为它的内容，可用 getElementsByName、getChildren 查找元素、修改后以 toString 输出。
 * 输出时保留原来的文字，没有结束标记的元素输出时也没有结束标记。
 */
public class HtmlElement {

	/** 为 true 时 fromString 只解析开头的开始标记 */
	public boolean ONLY_SEARCH_SELF = false;

	/**
	 * Void elements are never pushed on the open-element stack, so the text after them stays with
	 * their parent.
	 */
	private static final Set VOID_TAGS = new HashSet(Arrays.asList(new String[] { "area", "base", "br", "col",
			"embed", "hr", "img", "input", "link", "meta", "param", "source", "track", "wbr" }));

	/**
	 * The content of these tags is taken as one text up to the matching close tag; a '<' inside is
	 * not parsed.
	 */
	private static final Set RAW_TEXT_TAGS = new HashSet(Arrays.asList(new String[] { "script", "style",
			"textarea" }));

	private String m_sName;

	/** 小写名称 =&gt; {名称, 值(可为 null), 引号} */
	private final Map m_mAttributes = new LinkedHashMap();

	/** 内容：String（原样的文字）或 HtmlElement */
	private final List m_arContent = new ArrayList();

	/**
	 * When true, the start tag is written as " />".
	 */
	private boolean m_bSelfClosed = false;

	/**
	 * toString writes a closing tag only when this is true. Elements whose end tag was missing in
	 * the source stay without one.
	 */
	private boolean m_bHasEndTag = false;

	public HtmlElement() {
	}

	public String getName() {
		return m_sName;
	}

	// ================= 属性 =================

	public String getAttributeValue(String _sName) {
		if (_sName == null) {
			return null;
		}
		Object[] attr = (Object[]) m_mAttributes.get(_sName.toLowerCase());
		// Unlike getAttribute, this returns null for an attribute that has only a name.
		return attr == null ? null : (String) attr[1];
	}

	/**
	 * 属性的值；没有该属性时为 null（只有名称的属性为空串）
	 */
	public String getAttribute(String _sName) {
		if (_sName == null) {
			return null;
		}
		Object[] attr = (Object[]) m_mAttributes.get(_sName.toLowerCase());
		if (attr == null) {
			return null;
		}
		return attr[1] == null ? "" : (String) attr[1];
	}

	public void setAttribute(String _sName, String _sValue) {
		// _sName must not be null. An existing attribute keeps its quote; one parsed unquoted or
		// name-only gets '"'.
		Object[] attr = (Object[]) m_mAttributes.get(_sName.toLowerCase());
		char chQuote = attr == null || attr[2] == null ? '"' : ((Character) attr[2]).charValue();
		setAttribute(_sName, _sValue, chQuote);
	}

	/**
	 * 设置属性，值以给定的引号包围（已有的属性保持原来的位置）
	 */
	public void setAttribute(String _sName, String _sValue, char _chQuote) {
		String sKey = _sName.toLowerCase();
		Object[] attr = (Object[]) m_mAttributes.get(sKey);
		// The original spelling of the name is kept. LinkedHashMap.put on an existing key keeps
		// its position.
		String sName = attr == null ? _sName : (String) attr[0];
		// A null value is stored as "", so the output is name="".
		m_mAttributes.put(sKey, new Object[] { sName, _sValue == null ? "" : _sValue, Character.valueOf(_chQuote) });
	}

	/**
	 * 去掉一个属性，返回该属性原来是否存在
	 */
	public boolean removeAttribute(String _sName) {
		if (_sName == null) {
			return false;
		}
		return m_mAttributes.remove(_sName.toLowerCase()) != null;
	}

	// ================= 内容 =================

	/**
	 * 在内容的最后加入一段 HTML
	 */
	public void addContent(String _sHtml) {
		if (_sHtml == null) {
			return;
		}
		m_arContent.add(_sHtml);
		// Giving content to an element parsed without an end tag (or with "/>") makes it write an
		// end tag. The root has no name and never gets one.
		if (m_sName != null && !m_bHasEndTag) {
			m_bSelfClosed = false;
			m_bHasEndTag = true;
		}
	}

	public void removeContent(HtmlElement _child) {
		for (Iterator it = m_arContent.iterator(); it.hasNext();) {
			// Compares by identity and removes only the first occurrence.
			if (it.next() == _child) {
				it.remove();
				return;
			}
		}
	}

	/**
	 * 指定名称的直接子元素（名称为 null 时为全部子元素）
	 */
	public List getChildren(String _sName) {
		List result = new ArrayList();
		for (int i = 0; i < m_arContent.size(); i++) {
			Object node = m_arContent.get(i);
			if (node instanceof HtmlElement
					&& (_sName == null || _sName.equalsIgnoreCase(((HtmlElement) node).m_sName))) {
				result.add(node);
			}
		}
		return result;
	}

	/**
	 * 指定名称的所有下级元素，按在文中出现的顺序
	 */
	public List getElementsByName(String _sName) {
		List result = new ArrayList();
		collect(_sName, result);
		return result;
	}

	/**
	 * Depth-first, with the parent before its descendants, which gives document order.
	 */
	private void collect(String _sName, List _result) {
		for (int i = 0; i < m_arContent.size(); i++) {
			Object node = m_arContent.get(i);
			if (node instanceof HtmlElement) {
				HtmlElement child = (HtmlElement) node;
				if (_sName == null || _sName.equalsIgnoreCase(child.m_sName)) {
					_result.add(child);
				}
				child.collect(_sName, _result);
			}
		}
	}

	// ================= 解析 =================

	/**
	 * 解析 HTML
	 * @return ONLY_SEARCH_SELF 时为开始标记结束后的位置（没有找到标记时为 -1）；否则为解析的长度
	 */
	public int fromString(String _sHtml) {
		m_mAttributes.clear();
		m_arContent.clear();
		if (_sHtml == null) {
			return -1;
		}
		if (ONLY_SEARCH_SELF) {
			int nStart = _sHtml.indexOf('<');
			// Only the first '<' is tried. If it is not a start tag (for example "</p>" or "<!"),
			// the result is -1 and no further search is made.
			return nStart < 0 ? -1 : parseStartTag(_sHtml, nStart, this);
		}
		// The root has no name, so toString writes only its content.
		m_sName = null;
		parseContent(_sHtml);
		return _sHtml.length();
	}

	/**
	 * 解析从 _nStart（'&lt;'）开始的开始标记到 _element 中，返回标记结束后的位置；不是开始标记时为 -1
	 */
	static int parseStartTag(String _sHtml, int _nStart, HtmlElement _element) {
		int nLen = _sHtml.length();
		int i = _nStart + 1;
		int nNameStart = i;
		while (i < nLen && isNameChar(_sHtml.charAt(i))) {
			i++;
		}
		// The name must follow '<' directly, so "< p" and "</p" are not start tags.
		if (i == nNameStart) {
			return -1;
		}
		_element.m_sName = _sHtml.substring(nNameStart, i);
		while (i < nLen) {
			char ch = _sHtml.charAt(i);
			if (Character.isWhitespace(ch)) {
				i++;
			} else if (ch == '>') {
				// The position after '>'; for "<a href=x>" starting at 0 this is 10.
				return i + 1;
			} else if (ch == '/' && i + 1 < nLen && _sHtml.charAt(i + 1) == '>') {
				_element.m_bSelfClosed = true;
				return i + 2;
			} else {
				int nAttrStart = i;
				// An attribute name ends at whitespace, '=', '>' or "/>".
				while (i < nLen && !Character.isWhitespace(_sHtml.charAt(i)) && "=>".indexOf(_sHtml.charAt(i)) < 0
						&& !(_sHtml.charAt(i) == '/' && i + 1 < nLen && _sHtml.charAt(i + 1) == '>')) {
					i++;
				}
				String sAttrName = _sHtml.substring(nAttrStart, i);
				int j = i;
				while (j < nLen && Character.isWhitespace(_sHtml.charAt(j))) {
					j++;
				}
				if (j < nLen && _sHtml.charAt(j) == '=') {
					j++;
					while (j < nLen && Character.isWhitespace(_sHtml.charAt(j))) {
						j++;
					}
					Character quote = null;
					String sValue;
					if (j < nLen && (_sHtml.charAt(j) == '"' || _sHtml.charAt(j) == '\'')) {
						quote = Character.valueOf(_sHtml.charAt(j));
						// A quoted value runs to the next quote of the same kind, with no escapes.
						// A missing closing quote takes the rest of the input.
						int nEnd = _sHtml.indexOf(_sHtml.charAt(j), j + 1);
						if (nEnd < 0) {
							nEnd = nLen;
						}
						sValue = _sHtml.substring(j + 1, nEnd);
						i = Math.min(nLen, nEnd + 1);
					} else {
						int nValueStart = j;
						// An unquoted value stops at whitespace or '>' but not at "/>". So <a
						// href=x/> gives the value "x/" and is not self-closed.
						while (j < nLen && !Character.isWhitespace(_sHtml.charAt(j)) && _sHtml.charAt(j) != '>') {
							j++;
						}
						sValue = _sHtml.substring(nValueStart, j);
						i = j;
					}
					// A repeated attribute replaces the earlier one's name and value but keeps its
					// position.
					_element.m_mAttributes.put(sAttrName.toLowerCase(), new Object[] { sAttrName, sValue, quote });
				} else if (sAttrName.length() > 0) {
					_element.m_mAttributes.put(sAttrName.toLowerCase(), new Object[] { sAttrName, null, null });
				} else {
					i++;
				}
			}
		}
		// An unterminated tag consumes the rest of the input.
		return nLen;
	}

	private static boolean isNameChar(char _ch) {
		// '!' and '?' are not name characters, so "<!DOCTYPE" and "<?xml" are not start tags and
		// stay as text.
		return Character.isLetterOrDigit(_ch) || _ch == '_' || _ch == ':' || _ch == '-';
	}

	private void parseContent(String _sHtml) {
		List stack = new ArrayList();
		// The root sits at index 0 and findOpen never returns 0, so the root is never popped.
		stack.add(this);
		int nLen = _sHtml.length();
		int nPos = 0;
		int nTextStart = 0;
		while (nPos < nLen) {
			int nLt = _sHtml.indexOf('<', nPos);
			if (nLt < 0) {
				break;
			}
			HtmlElement current = (HtmlElement) stack.get(stack.size() - 1);
			if (_sHtml.startsWith("<!--", nLt)) {
				// nTextStart is not moved, so a comment stays in the text verbatim. An
				// unterminated comment takes the rest.
				int nEnd = _sHtml.indexOf("-->", nLt + 4);
				nPos = nEnd < 0 ? nLen : nEnd + 3;
				continue;
			}
			if (nLt + 1 < nLen && _sHtml.charAt(nLt + 1) == '/') {
				int nGt = _sHtml.indexOf('>', nLt);
				if (nGt < 0) {
					// "</" with no '>' ends parsing; the rest becomes text of the current element.
					break;
				}
				String sName = _sHtml.substring(nLt + 2, nGt).trim();
				int nOpen = findOpen(stack, sName);
				// An end tag with no open element of that name stays in the text, because
				// nTextStart is unchanged.
				if (nOpen > 0) {
					addText(current, _sHtml.substring(nTextStart, nLt));
					((HtmlElement) stack.get(nOpen)).m_bHasEndTag = true;
					while (stack.size() > nOpen) {
						stack.remove(stack.size() - 1);
					}
					nTextStart = nGt + 1;
				}
				nPos = nGt + 1;
				continue;
			}
			HtmlElement element = new HtmlElement();
			int nEnd = parseStartTag(_sHtml, nLt, element);
			if (nEnd < 0) {
				// A '<' that starts no tag, as in "a < b", stays in the text.
				nPos = nLt + 1;
				continue;
			}
			addText(current, _sHtml.substring(nTextStart, nLt));
			current.m_arContent.add(element);
			nPos = nEnd;
			nTextStart = nEnd;
			String sLowerName = element.m_sName.toLowerCase();
			if (element.m_bSelfClosed || VOID_TAGS.contains(sLowerName)) {
				continue;
			}
			if (RAW_TEXT_TAGS.contains(sLowerName)) {
				int nClose = indexOfIgnoreCase(_sHtml, "</" + sLowerName, nEnd);
				if (nClose < 0) {
					// With no close tag the raw-text element is not pushed, so the following
					// content goes to its parent.
					continue;
				}
				addText(element, _sHtml.substring(nEnd, nClose));
				int nGt = _sHtml.indexOf('>', nClose);
				// The close tag is consumed up to its '>', which also skips any attributes in it.
				nPos = nGt < 0 ? nLen : nGt + 1;
				nTextStart = nPos;
				element.m_bHasEndTag = true;
				continue;
			}
			stack.add(element);
		}
		// Trailing text goes to the innermost element still open.
		addText((HtmlElement) stack.get(stack.size() - 1), _sHtml.substring(Math.min(nTextStart, nLen)));
	}

	/**
	 * 栈中最近的同名元素的位置（不含根），没有时为 -1
	 */
	private static int findOpen(List _stack, String _sName) {
		for (int i = _stack.size() - 1; i > 0; i--) {
			if (_sName.equalsIgnoreCase(((HtmlElement) _stack.get(i)).m_sName)) {
				return i;
			}
		}
		return -1;
	}

	private static void addText(HtmlElement _element, String _sText) {
		if (_sText.length() > 0) {
			_element.m_arContent.add(_sText);
		}
	}

	static int indexOfIgnoreCase(String _sText, String _sFind, int _nFrom) {
		// A negative nMax, when _sFind is longer than the text, skips the loop and gives -1.
		int nMax = _sText.length() - _sFind.length();
		for (int i = Math.max(0, _nFrom); i <= nMax; i++) {
			if (_sText.regionMatches(true, i, _sFind, 0, _sFind.length())) {
				return i;
			}
		}
		return -1;
	}

	// ================= 输出 =================

	/**
	 * 开始标记（含属性）
	 */
	String startTagString() {
		StringBuffer sb = new StringBuffer(64);
		sb.append('<').append(m_sName);
		for (Iterator it = m_mAttributes.values().iterator(); it.hasNext();) {
			Object[] attr = (Object[]) it.next();
			sb.append(' ').append(attr[0]);
			if (attr[1] != null) {
				String sValue = (String) attr[1];
				// An unquoted value is written as it is, without escaping.
				if (attr[2] == null) {
					sb.append('=').append(sValue);
				} else {
					char chQuote = ((Character) attr[2]).charValue();
					if (chQuote == '"') {
						// Only the quote character in use is escaped; '&' and '<' are written
						// unchanged.
						sValue = sValue.replace("\"", "&quot;");
					} else if (chQuote == '\'') {
						sValue = sValue.replace("'", "&#39;");
					}
					sb.append('=').append(chQuote).append(sValue).append(chQuote);
				}
			}
		}
		// Written as " />" even when the source had "/>" with no space.
		sb.append(m_bSelfClosed ? " />" : ">");
		return sb.toString();
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		if (m_sName != null) {
			sb.append(startTagString());
		}
		for (int i = 0; i < m_arContent.size(); i++) {
			sb.append(m_arContent.get(i).toString());
		}
		if (m_sName != null && m_bHasEndTag) {
			sb.append("</").append(m_sName).append('>');
		}
		return sb.toString();
	}
}
