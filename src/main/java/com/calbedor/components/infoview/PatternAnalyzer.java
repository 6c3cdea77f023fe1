/*
 * Expands a path-suffix pattern such as "doc_${::date}_${Title}" into a string. analyzePattern
 * splits the pattern into literal parts and ${...} variable parts, and getAnalyzedResult joins
 * them in order. Literals are copied, names starting with "::" become the user name or the current
 * date, and other names are looked up by XPath in the document. The document must be set before
 * getAnalyzedResult whenever the pattern holds a non-system variable. The current user is read
 * only when ::user finds no Infogate user name.
 */
package com.calbedor.components.infoview;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * 路径后缀分析器类，对后缀字符串进行分析
 */
class PatternAnalyzer {
    
	/**
	 * 路径模式
	 */
	private String m_sPattern;
    
	/**
	 * 文档
	 */
    private Document m_oDocument;
    
    /**
     * 当前用户
     */
    private User m_oUser;
    
    /**
     * Infogate用户
     */
    private String m_sInfogateUserName; 
    
    // -----------------------------------------------------------------------------------------------------
    // Getters and Setters
    // -----------------------------------------------------------------------------------------------------
    
    public final Document getDocument() {
		return m_oDocument;
	}

	public final void setDocument(Document document) {
		m_oDocument = document;
	}
    
    public final User getCurrentUser() {
		return m_oUser;
	}

	public final void setCurrentUser(User currentUser) {
		m_oUser = currentUser;
	}

    public final void setInfogateUserName(String infogateUserName) {
		m_sInfogateUserName = infogateUserName;
	}

	public final String getInfogateUserName() {
		return m_sInfogateUserName;
	}

	public final String getPattern() {
		return m_sPattern;
	}

	public final void setPattern(String pattern) {
		this.m_sPattern = pattern;
	}
    
    // -----------------------------------------------------------------------------------------------------
    // Methods
    // -----------------------------------------------------------------------------------------------------
    
	/**
	 * 构造方法
	 */
	public PatternAnalyzer(String pattern){
		m_sPattern = pattern;
	}
	
	/**
	 * 获取解析后的结果
	 */
	public String getAnalyzedResult(){
		// An empty pattern yields null rather than an empty string.
		if(CMyString.isEmpty(m_sPattern)) {
			return null;
		}
		StringBuffer buff = new StringBuffer(64);
		PatternPart[] parts = analyzePattern();
		PatternPart part = null;

        Node tempNode = null;
		for(int i=0; i<parts.length; i++) {
			part = parts[i];
			if(part.isconstant) {
				buff.append(part.name);
			}
            
            else if(part.name.indexOf("::") == 0) {
                buff.append(getSysVariableValue(part.name));
            }
			else {
				// Only the first element matching the name anywhere in the document is used; if
				// none matches, the part adds nothing.
				tempNode = m_oDocument.selectSingleNode("//" + part.name);
				if(tempNode != null) {
					String sValue = tempNode.getStringValue();
					if(tempNode instanceof Element) {
						Element elNode = (Element)tempNode;
						// A non-empty FileName attribute on the matched element takes precedence
						// over its text.
						String sFieldNamValue = elNode.attributeValue("FileName");
						if (!CMyString.isEmpty(sFieldNamValue)) {
							sValue = sFieldNamValue;
						}
					}
					if(CMyString.isEmpty(sValue)) {
						// An empty value is written as a marker, e.g. a variable Title gives "
						// Title not set ".
						buff.append(' ').append(part.name);
						buff.append(" not set ");
					}
					else {
						buff.append(sValue);
					}
				}
			}
		}
		
		return buff.toString();
	}
	
	/**
	 * 分析路径后缀
	 */
	private PatternPart[] analyzePattern() {
		// Scans the characters once: "${" opens a variable, and "}" closes one only while a
		// variable is open, so a lone "}" stays literal. For "a${x}b" the parts are constant "a",
		// variable "x" and constant "b". Text after an unclosed "${" ends up as a constant part.
		List results = new ArrayList();
		char[] srcbuff = m_sPattern.toCharArray();
		StringBuffer sb = new StringBuffer(16);
		char temp = 0;
		int nFlag = 0;
		for(int i=0; i<srcbuff.length; i++) {
			temp = srcbuff[i];
			if(temp == '$' && i+1<srcbuff.length && srcbuff[i+1] == '{') {
				// Pending text is flushed as a constant only when no variable is open.
				if(nFlag == 0 && sb.length() > 0) {
					PatternPart t = new PatternPart(sb.toString(), true);
					results.add(t);
					sb.setLength(0);
				}
				// Skips the '{' of the opener.
				i++;
				nFlag++;
			}
			else if(temp == '}' && nFlag > 0){
				nFlag--;
				PatternPart t = new PatternPart(sb.toString(), false);
				results.add(t);
				sb.setLength(0);
			}
			else{
				sb.append(temp);
			}
		}
		if(sb.length() > 0){
			results.add(new PatternPart(sb.toString(), true));
		}
		PatternPart[] parts = new PatternPart[results.size()];
		return (PatternPart[])results.toArray(parts);
	}
	
	/**
	 * 获取系统变量值
	 */
	private String getSysVariableValue(String variable) {
		// Drops the leading "::" prefix.
		String var = variable.substring(2,variable.length());
		String value = "";
		// The Infogate user name wins, then the user's true name, then the login name.
		if ("user".equalsIgnoreCase(var)) {
			value = getInfogateUserName();
			if (CMyString.isEmpty(value)) {
				value = getCurrentUser().getTrueName();
				if(CMyString.isEmpty(value)) {
					value = getCurrentUser().getName();
				}
			}
		}
        else {
        	// Any name other than user is treated as a date, and text after the first comma is the
        	// format: "::date,yyyy-MM" formats as "yyyy-MM", while "::date" uses "yyyyMMdd".
        	String format = "yyyyMMdd";
        	
        	if (var.indexOf(",")!=-1){
        		format = var.substring(var.indexOf(",")+1, var.length());
        	}
        	
			value = CMyDateTime.now().toString(format);

			// Falls back to yyyyMMdd when the requested format yields nothing.
			if(CMyString.isEmpty(value)) {
				value = CMyDateTime.now().toString("yyyyMMdd");
			}
		}
		
		return value;
	}
	
	/**
	 * 路径后缀的一部分
	 */
	private class PatternPart{
		/**
		 * Holds either the literal text or the variable name without its "${" and "}".
		 */
		public String name;
		public boolean isconstant;
		public PatternPart(String name, boolean isconstant){
			this.name = name;
			this.isconstant = isconstant;
		}
	}
	
	public static void main(String[] args) {
	}
	
}
