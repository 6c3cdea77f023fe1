/*
 * Carries one candidate line from LocaleAnalyzer.analyzeFile to each ILocaleChecker: the file
 * name, the whole file text, the lowercased line, and the position of the line's first Chinese
 * character within the line and within the text.
 */
package com.calbedor.tools;

class LocaleInfo {

	private String m_sFileName;
	private String m_sContent;
	/**
	 * Line start plus index in line, with each earlier line break counted as one character.
	 */
	private int m_iIndexInContent;
	private String m_sLine;
	private int m_iIndexInLine;
	
	public void setFileName(String sFileName) {
		this.m_sFileName = sFileName;
	}
	
	public String getFileName(){
		return m_sFileName;
	}
	
	public void setContent(String sContent) {
		this.m_sContent = sContent;
	}
	
	public String getContent() {
		return m_sContent;
	}

	public void setIndexInContent(int nIndexInContent) {
		m_iIndexInContent = nIndexInContent;
	}
	
	public int getIndexInContent() {
		return m_iIndexInContent;
	}

	public void setLine(String sLine) {
		this.m_sLine = sLine;
	}
	
	public String getLine() {
		return m_sLine;
	}
	public void setIndexInLine(int indexInLine) {
		this.m_iIndexInLine = indexInLine;
	}
	
	public int getIndexInLine() {
		return m_iIndexInLine;
	}
}
