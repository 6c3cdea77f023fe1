/*
 * Holds one Chinese-character hit for the checkers: the file path, the whole file text, the line
 * and the character's position in both. In the analyzer the line is stored lower-cased.
 */
package com.calbedor.tools;

/**
 * <p>
 * 文件名称： LocaleInfo.java
 * </p>
 * <p>
 * 功能说明：中文字符所在文件、内容及位置的信息
 * </p>
 */
class LocaleInfo {
	private String m_sFileName;

	private String m_sContent;

	/**
	 * The analyzer sets this to the lengths of the earlier lines plus one per line break, plus the
	 * index in the line.
	 */
	private int m_iIndexInContent;

	private String m_sLine;

	private int m_iIndexInLine;

	public void setFileName(String sFileName) {
		m_sFileName = sFileName;
	}

	public String getFileName() {
		return m_sFileName;
	}

	public void setContent(String sContent) {
		m_sContent = sContent;
	}

	/**
	 * <p>
	 * 功能描述：获取当前文件内容
	 * </p>
	 * @return the content
	 */
	public String getContent() {
		return m_sContent;
	}

	public void setIndexInContent(int iIndexInContent) {
		m_iIndexInContent = iIndexInContent;
	}

	public int getIndexInContent() {
		return m_iIndexInContent;
	}

	public void setLine(String sLine) {
		m_sLine = sLine;
	}

	public String getLine() {
		return m_sLine;
	}

	public void setIndexInLine(int iIndexInLine) {
		m_iIndexInLine = iIndexInLine;
	}

	public int getIndexInLine() {
		return m_iIndexInLine;
	}
}
