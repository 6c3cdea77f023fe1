package com.calbedor.infra.util.html;

/**
 * 在 HTML 中逐个查找指定标记的开始标记，并可改写后放回。
 * <p>
 * findNextElement(标记, true) 把找到的标记从结果中取出，调用者修改后以 putElement 放回（不放回即删除）；
 * findNextElement(标记) 或 (标记, false) 只查找，标记原样留在结果中。getContent() 为处理后的 HTML。
 */
public class HtmlElementFinder {

	private final String m_sSource;

	private int m_nPosition = 0;

	private StringBuffer m_sbResult;

	public HtmlElementFinder(String _sHtml) {
		// A null input is handled as "".
		m_sSource = _sHtml == null ? "" : _sHtml;
		m_sbResult = new StringBuffer(m_sSource.length() + 64);
	}

	/**
	 * 从原 HTML 的指定位置重新开始查找，此前的内容按原样保留
	 */
	public void setPosition(int _nPosition) {
		m_nPosition = Math.max(0, Math.min(_nPosition, m_sSource.length()));
		m_sbResult = new StringBuffer(m_sSource.length() + 64);
		// The result is rebuilt from the source, so edits made before setPosition are discarded.
		m_sbResult.append(m_sSource, 0, m_nPosition);
	}

	public HtmlElement findNextElement(String _sTagName) {
		return findNextElement(_sTagName, false);
	}

	/**
	 * 下一个指定名称（不分大小写）的开始标记，没有时为 null；注释中的标记不算
	 * @param _bTakeOut 是否把找到的标记从结果中取出（由调用者以 putElement 放回）
	 */
	public HtmlElement findNextElement(String _sTagName, boolean _bTakeOut) {
		String sFind = "<" + _sTagName;
		int nFrom = m_nPosition;
		while (true) {
			int nStart = HtmlElement.indexOfIgnoreCase(m_sSource, sFind, nFrom);
			if (nStart < 0) {
				return null;
			}
			// A match inside a comment is skipped by resuming after "-->". An unterminated comment
			// ends the search.
			int nComment = m_sSource.indexOf("<!--", nFrom);
			if (nComment >= 0 && nComment < nStart) {
				int nCommentEnd = m_sSource.indexOf("-->", nComment + 4);
				if (nCommentEnd < 0) {
					return null;
				}
				nFrom = nCommentEnd + 3;
				continue;
			}
			int nAfter = nStart + sFind.length();
			if (nAfter < m_sSource.length()) {
				char ch = m_sSource.charAt(nAfter);
				// The tag name must be followed by whitespace, '>' or '/', so a search for "a"
				// does not match "<abbr".
				if (!(Character.isWhitespace(ch) || ch == '>' || ch == '/')) {
					nFrom = nAfter;
					continue;
				}
			}
			HtmlElement element = new HtmlElement();
			int nEnd = HtmlElement.parseStartTag(m_sSource, nStart, element);
			if (nEnd < 0) {
				nFrom = nAfter;
				continue;
			}
			// The text between the last position and the tag is copied unchanged.
			m_sbResult.append(m_sSource, m_nPosition, nStart);
			if (!_bTakeOut) {
				// A taken-out tag is restored only if putElement is called before the next find,
				// since putElement appends at the current end.
				m_sbResult.append(m_sSource, nStart, nEnd);
			}
			m_nPosition = nEnd;
			return element;
		}
	}

	/**
	 * 把（修改后的）标记写入结果
	 */
	public void putElement(HtmlElement _element) {
		if (_element != null) {
			// The tag is rebuilt by startTagString, so spacing and quote escaping can differ from
			// the source.
			m_sbResult.append(_element.startTagString());
		}
	}

	/**
	 * 处理后的 HTML：已处理的部分加上尚未查找的部分
	 */
	public String getContent() {
		return m_sbResult.toString() + m_sSource.substring(m_nPosition);
	}
}
