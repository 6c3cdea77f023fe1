package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

import java.util.ArrayList;
import java.util.List;

/**
 * 把模板文本读成置标文档（TagDocument）。
 * <p>
 * 置标是名称以“TRS_”开头（不区分大小写）的标记，例如
 * <code>&lt;TRS_DOCUMENTS NUM="10"&gt;...&lt;/TRS_DOCUMENTS&gt;</code>、<code>&lt;TRS_DOCUMENT FIELD="TITLE"&gt;</code>、
 * <code>&lt;TRS_DATETIME/&gt;</code>。属性值可以用双引号、单引号或不用引号，没有值的属性取空串。
 * 有对应结束标记的置标，其间的内容成为它的子项；没有结束标记的置标是单独的置标，其后的内容属于上一级。
 * 其余文本原样保留。没有开始标记的结束标记、没有写完的标记是词法错误。
 */
public class TagDocumentReader {

	private static final String TAG_PREFIX = "TRS_";

	/** 一层尚未结束的置标 */
	private static class Frame {
		TagItem m_oItem;
		int m_nOpenStart;
		int m_nBodyStart;
		List m_lChildren = new ArrayList();

		Frame(TagItem _oItem, int _nOpenStart, int _nBodyStart) {
			m_oItem = _oItem;
			m_nOpenStart = _nOpenStart;
			m_nBodyStart = _nBodyStart;
		}
	}

	private String m_sText;
	private int m_nPos;
	private int m_nLength;
	// 行列计数（只向后移动）
	private int m_nCountedPos = 0;
	private int m_nLine = 1;
	private int m_nColumn = 1;

	private TagDocumentReader(String _sText) {
		m_sText = _sText;
		m_nLength = _sText.length();
		m_nPos = 0;
	}

	/**
	 * 读取模板文本
	 * 
	 * @param _sText 模板文本，null当作空文本
	 * @return 置标文档
	 * @throws WCMException 模板有词法错误
	 */
	public static TagDocument read(String _sText) throws WCMException {
		String sText = (_sText == null) ? "" : _sText;
		return new TagDocumentReader(sText).readDocument();
	}

	private TagDocument readDocument() throws WCMException {
		List lStack = new ArrayList();
		// The root frame has no item. closeTag never matches index 0, so a stack of size one means
		// top level.
		Frame oRoot = new Frame(null, 0, 0);
		lStack.add(oRoot);

		int nTextStart = 0;
		while (m_nPos < m_nLength) {
			int nLt = m_sText.indexOf('<', m_nPos);
			if (nLt < 0) {
				break;
			}
			boolean bClose = (nLt + 1 < m_nLength) && m_sText.charAt(nLt + 1) == '/';
			int nNameStart = bClose ? nLt + 2 : nLt + 1;
			// A "<" not followed by TRS_ (in any case) stays in the text, since nTextStart is not
			// moved.
			if (!m_sText.regionMatches(true, nNameStart, TAG_PREFIX, 0, TAG_PREFIX.length())) {
				m_nPos = nLt + 1;
				continue;
			}
			// 置标前的文本
			appendText(top(lStack).m_lChildren, m_sText.substring(nTextStart, nLt));

			int nNameEnd = nNameStart;
			while (nNameEnd < m_nLength && isNameChar(m_sText.charAt(nNameEnd))) {
				nNameEnd++;
			}
			String sName = m_sText.substring(nNameStart, nNameEnd).toUpperCase();
			if (bClose) {
				// Anything between the name and ">" of an end tag is ignored.
				int nGt = m_sText.indexOf('>', nNameEnd);
				if (nGt < 0) {
					throw lexicalError(nLt, I18NMessage.get(TagDocumentReader.class, "TagDocumentReader.label1", "结束标记没有写完:") + sName);
				}
				closeTag(lStack, sName, nLt, nGt + 1);
				m_nPos = nGt + 1;
			} else {
				int[] arPos = getLineColumn(nLt);
				TagItem oItem = new TagItem(sName, arPos[0], arPos[1]);
				m_nPos = nNameEnd;
				boolean bSelfClosed = readAttributes(oItem, nLt);
				if (bSelfClosed) {
					// A self-closed tag has no children, and its source is the opening tag alone.
					oItem.setSource(m_sText.substring(nLt, m_nPos));
					top(lStack).m_lChildren.add(oItem);
				} else {
					lStack.add(new Frame(oItem, nLt, m_nPos));
				}
			}
			// The text after the tag starts here.
			nTextStart = m_nPos;
		}
		appendText(top(lStack).m_lChildren, m_sText.substring(nTextStart));

		// 没有结束标记的置标是单独的置标
		while (lStack.size() > 1) {
			// Frames are flattened innermost first. Each pass moves the top frame's items into its
			// parent.
			flatten(lStack);
		}

		TagDocument oDocument = new TagDocument(m_sText);
		for (int i = 0; i < oRoot.m_lChildren.size(); i++) {
			oDocument.addItem(oRoot.m_lChildren.get(i));
		}
		return oDocument;
	}

	/**
	 * 读开始标记的属性，读到“&gt;”为止；返回是否以“/&gt;”结束
	 */
	private boolean readAttributes(TagItem _oItem, int _nTagStart) throws WCMException {
		while (true) {
			skipSpaces();
			if (m_nPos >= m_nLength) {
				throw lexicalError(_nTagStart, I18NMessage.get(TagDocumentReader.class, "TagDocumentReader.label2", "置标没有写完:") + _oItem.getName());
			}
			char c = m_sText.charAt(m_nPos);
			if (c == '>') {
				m_nPos++;
				return false;
			}
			if (c == '/' && m_nPos + 1 < m_nLength && m_sText.charAt(m_nPos + 1) == '>') {
				m_nPos += 2;
				return true;
			}
			int nNameStart = m_nPos;
			while (m_nPos < m_nLength) {
				c = m_sText.charAt(m_nPos);
				if (Character.isWhitespace(c) || c == '=' || c == '>' || c == '/' || c == '"' || c == '\'') {
					break;
				}
				m_nPos++;
			}
			// Skipping one character guarantees progress, so a stray "=" or quote cannot stall the
			// loop.
			if (m_nPos == nNameStart) {
				// 无法识别的字符，跳过
				m_nPos++;
				continue;
			}
			String sAttrName = m_sText.substring(nNameStart, m_nPos);
			skipSpaces();
			// An attribute without "=" gets "", e.g. NOWRAP in <TRS_X NOWRAP>.
			String sValue = "";
			if (m_nPos < m_nLength && m_sText.charAt(m_nPos) == '=') {
				m_nPos++;
				skipSpaces();
				sValue = readValue(_oItem, _nTagStart);
			}
			_oItem.setAttribute(sAttrName, sValue);
		}
	}

	private String readValue(TagItem _oItem, int _nTagStart) throws WCMException {
		if (m_nPos >= m_nLength) {
			// An "=" at the end of the text gives "". The next loop pass then reports the
			// unfinished tag.
			return "";
		}
		char cQuote = m_sText.charAt(m_nPos);
		if (cQuote == '"' || cQuote == '\'') {
			// A quoted value ends at the first matching quote, with no escapes, and may contain
			// ">" and line breaks.
			int nEnd = m_sText.indexOf(cQuote, m_nPos + 1);
			if (nEnd < 0) {
				throw lexicalError(_nTagStart, I18NMessage.get(TagDocumentReader.class, "TagDocumentReader.label3", "属性值缺少结束引号:") + _oItem.getName());
			}
			String sValue = m_sText.substring(m_nPos + 1, nEnd);
			m_nPos = nEnd + 1;
			return sValue;
		}
		int nStart = m_nPos;
		while (m_nPos < m_nLength) {
			char c = m_sText.charAt(m_nPos);
			// NUM=10/> gives "10" and self-closes, while a slash inside a value, as in a/b, is
			// kept.
			if (Character.isWhitespace(c) || c == '>') {
				break;
			}
			if (c == '/' && m_nPos + 1 < m_nLength && m_sText.charAt(m_nPos + 1) == '>') {
				break;
			}
			m_nPos++;
		}
		return m_sText.substring(nStart, m_nPos);
	}

	/**
	 * 结束标记：找到最近的同名开始标记，中间没有结束的置标都成为单独的置标
	 */
	private void closeTag(List _lStack, String _sName, int _nCloseStart, int _nCloseEnd) throws WCMException {
		int nIndex = _lStack.size() - 1;
		while (nIndex > 0 && !((Frame) _lStack.get(nIndex)).m_oItem.getName().equals(_sName)) {
			nIndex--;
		}
		if (nIndex <= 0) {
			throw lexicalError(_nCloseStart, I18NMessage.get(TagDocumentReader.class, "TagDocumentReader.label4", "结束标记没有对应的开始标记:") + "</" + _sName + ">");
		}
		// Tags opened after the match lose their end. For <TRS_A><TRS_B>x</TRS_A>, B and "x" both
		// become children of A.
		while (_lStack.size() - 1 > nIndex) {
			flatten(_lStack);
		}
		Frame oFrame = (Frame) _lStack.remove(nIndex);
		TagItem oItem = oFrame.m_oItem;
		for (int i = 0; i < oFrame.m_lChildren.size(); i++) {
			oItem.addChild(oFrame.m_lChildren.get(i));
		}
		// The text is the raw body between the open tag's ">" and "</". The source runs from the
		// opening "<" to the closing ">".
		oItem.setText(m_sText.substring(oFrame.m_nBodyStart, _nCloseStart));
		oItem.setSource(m_sText.substring(oFrame.m_nOpenStart, _nCloseEnd));
		top(_lStack).m_lChildren.add(oItem);
	}

	/**
	 * 栈顶的置标没有结束标记：置标本身和它后面已读的内容都归上一级
	 */
	private void flatten(List _lStack) {
		Frame oFrame = (Frame) _lStack.remove(_lStack.size() - 1);
		oFrame.m_oItem.setSource(m_sText.substring(oFrame.m_nOpenStart, oFrame.m_nBodyStart));
		List lParent = top(_lStack).m_lChildren;
		lParent.add(oFrame.m_oItem);
		for (int i = 0; i < oFrame.m_lChildren.size(); i++) {
			Object oChild = oFrame.m_lChildren.get(i);
			// Text is merged so that no two String items are adjacent.
			if (oChild instanceof String) {
				appendText(lParent, (String) oChild);
			} else {
				lParent.add(oChild);
			}
		}
	}

	private static Frame top(List _lStack) {
		return (Frame) _lStack.get(_lStack.size() - 1);
	}

	/**
	 * 加入文本，与前面相邻的文本合并
	 */
	private static void appendText(List _lItems, String _sText) {
		if (_sText == null || _sText.length() == 0) {
			return;
		}
		int nLast = _lItems.size() - 1;
		if (nLast >= 0 && (_lItems.get(nLast) instanceof String)) {
			_lItems.set(nLast, (String) _lItems.get(nLast) + _sText);
		} else {
			_lItems.add(_sText);
		}
	}

	private void skipSpaces() {
		while (m_nPos < m_nLength && Character.isWhitespace(m_sText.charAt(m_nPos))) {
			m_nPos++;
		}
	}

	private static boolean isNameChar(char _c) {
		return Character.isLetterOrDigit(_c) || _c == '_' || _c == '-' || _c == '.';
	}

	/**
	 * 位置对应的行和列（从1开始）
	 */
	private int[] getLineColumn(int _nPos) {
		// Counting moves only forward. A position before the last counted one restarts counting
		// from the start.
		if (_nPos < m_nCountedPos) {
			m_nCountedPos = 0;
			m_nLine = 1;
			m_nColumn = 1;
		}
		for (; m_nCountedPos < _nPos; m_nCountedPos++) {
			// Every other character, including "\r" and tab, counts as one column.
			if (m_sText.charAt(m_nCountedPos) == '\n') {
				m_nLine++;
				m_nColumn = 1;
			} else {
				m_nColumn++;
			}
		}
		return new int[] { m_nLine, m_nColumn };
	}

	private WCMException lexicalError(int _nPos, String _sMessage) {
		int[] arPos = getLineColumn(_nPos);
		// Error code 220. The message ends with the line and column of the offending position.
		return new WCMException(220, _sMessage + "(" + I18NMessage.get(TagDocumentReader.class, "TagDocumentReader.label5", "行") + arPos[0] + ","
				+ I18NMessage.get(TagDocumentReader.class, "TagDocumentReader.label6", "列") + arPos[1] + ")");
	}
}
