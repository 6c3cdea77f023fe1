/*
 * Parses a posted XML request with SAX and reports progress to attached observers. Each open tag
 * is pushed on a stack and the text since the last end tag is buffered. The `type` attribute of
 * `method` becomes the method name (status 1). The first text value ending inside `method` becomes
 * the invocation id (status 2). Text ending inside `parameters` becomes a named parameter, and
 * closing `element` or `parameters` sends status 3. Observers answer through
 * stopOnParsingCompleted, which stores a result and resets via clear, or through
 * stopOnParsingError; getResult returns one result or merges several.
 */
package com.calbedor.webframework.xmlserver.server;

import com.calbedor.webframework.exception.ServiceInvocationException;
import com.calbedor.webframework.xmlserver.parser.XMLParsingInfoHolder;

import java.util.ArrayList;
import java.util.Stack;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * xml数据流的解析器
 */
public class XMLDataProcessingHandler extends DefaultHandler implements IObserverable {
	private static Logger logger = Logger.getLogger(XMLDataProcessingHandler.class);
	/**
	 * Each tag is matched by comparing the hash code of its trimmed, lowercased name with these
	 * constants, not by comparing strings.
	 */
	final public static int TAG_ROOT = "post-data".hashCode(),
							TAG_METHOD = "method".hashCode(),
								ATTR_TYPE = "type".hashCode(),
							TAG_PARAMS = "parameters".hashCode(),
								TAG_PARAM = "parameter".hashCode();
	final private static int TAG_ELEMENT = "element".hashCode();

	/**
	 * Created in startDocument, so clear and startElement need startDocument to have run first.
	 */
	private Stack m_stkTagName = null;
	private boolean m_bUnderMethodAnalyzing = false;
	private boolean m_bUnderParametersAnalyzing = false;

	private ArrayList m_arObservers = null;

	private XMLParsingInfoHolder m_oParsingInfo = null;
	/**
	 * Holds the last status passed to notifyObservers, and is reset to 0 by clear.
	 */
	private int m_nParsingStatus; //当前的解析状态
	/**
	 * Filled in call order by stopOnParsingCompleted; the index grows by one per call and clear
	 * never resets it.
	 */
	private Object[] m_pResult = new Object[100]; //用于保存所有解析的结果
	private int m_nCurrResultIndex = 0;
	/**
	 * Passed unchanged to every observer's update call.
	 */
	private Object m_oHanderArg = null;  

	public XMLDataProcessingHandler() {
		this(null);
	}

	public XMLDataProcessingHandler(Object oHanderArg) {
		m_arObservers = new ArrayList(5);
		m_oHanderArg = oHanderArg;
	}

	/**
	 * Called after each completed result, possibly in the middle of a document, so endElement
	 * later sees an emptied tag stack.
	 */
	public void clear() {
		m_bUnderMethodAnalyzing = false;
		m_bUnderParametersAnalyzing = false;
		m_nParsingStatus = 0; //无解析状态
		m_oParsingInfo = new XMLParsingInfoHolder();
		m_stkTagName.clear();
		for (int i = 0; i < m_arObservers.size(); i++){
			((IObserver)m_arObservers.get(i)).clear();
		}
	}

	//--------------------
	//实现SAX的DefaultHandler方法
	//--------------------
	public void startDocument() {
		m_stkTagName = new Stack();
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		String strTagName = qName.toLowerCase().trim();
		m_stkTagName.push(strTagName); //PUSH
		if (logger.isDebugEnabled()){
			logger.debug(">> begin to parse<" + qName + ">");
		}

		//check if we need the 'post-data'/'method'/'parameters' tag:
		//compare the hash code of the tag name with the constants
		//instead of comparing string values.
		int i = strTagName.hashCode();

		if (i == TAG_ROOT){
			// A method element that comes before any root element or clear finds this holder still
			// null.
			m_oParsingInfo = new XMLParsingInfoHolder(); 
		}else if (i == TAG_METHOD){
			String strType = attributes.getValue("type"); // the 'type'
			m_oParsingInfo.setMethodName(strType); //the 'type' value
			// Runs after the method name is set, so observers can already read it.
			notifyObservers(this, 1); //已解析方法类型
			m_bUnderMethodAnalyzing = true;
		}else if (i == TAG_PARAMS){ 
			m_bUnderParametersAnalyzing = true; 
		}else if(i == TAG_ELEMENT){
		}
	}

	public void endElement(String uri, String localName, String qName) {
		// Runs before the method/parameters flags are cleared below, so the closing tag of
		// `method` itself still counts as inside the method.
		notifyWhenParamParsingEnd(m_sbCurrentElementVal.toString(), qName);
		//check if we need the 'post-data'/'method'/'parameters' tag:
		//compare the hash code of the tag name with the constants
		//instead of comparing string values.
		String strTagName = qName.toLowerCase().trim();
		int i = strTagName.hashCode();
		if (i == TAG_METHOD){
			m_bUnderMethodAnalyzing = false;
		}else if(i == TAG_PARAMS){
			m_bUnderParametersAnalyzing = false;
		}else if(i == TAG_ELEMENT){
		}

		// Guards the pop because clear may have emptied the stack while elements were still open.
		if (!m_stkTagName.isEmpty()) {
			m_stkTagName.pop(); //POP OUT
		}
		if (m_sbCurrentElementVal != null){
			m_sbCurrentElementVal.setLength(0);
		}
	}

	/**
	 * Cleared only at end tags, so whitespace written before a child's start tag becomes part of
	 * that child's value.
	 */
	StringBuffer m_sbCurrentElementVal = new StringBuffer();
	public void characters(char[] ch, int nStart, int nLength) {
		if (nLength <= 0)
			return;
		m_sbCurrentElementVal.append(ch, nStart, nLength);
	}
	
	private void notifyWhenParamParsingEnd(String strParamValue, String strTagName){
		int i = strTagName.toLowerCase().trim().hashCode();
		if (i == TAG_ELEMENT || i == TAG_PARAMS){
			notifyObservers(this, 3); //参数解析结束
		}else{
			if (strParamValue == null)
				return;
			if (m_bUnderMethodAnalyzing){
				// Only the first value wins: `<method type="x"><id>7</id></method>` sets the id to
				// "7", and the later empty value of `method` is ignored.
				if (m_oParsingInfo.getInvocationId() == null){
					m_oParsingInfo.setInvocationId(strParamValue);
					notifyObservers(this, 2); //已解析调用标识
				}
			}else if(m_bUnderParametersAnalyzing){
				// The name is the raw qName, not lowercased, and for a repeated name the first
				// value is kept.
				if (m_oParsingInfo.containsNamedParam(strTagName))
					return;
				m_oParsingInfo.appendNamedParam(strTagName, strParamValue);
			}
		}
	}

	public void endDocument() {
	}

	public XMLParsingInfoHolder getParsingInfo(){
		return m_oParsingInfo;
	}

	public int getParsingStatus(){
		return m_nParsingStatus;
	}

	/**
	 * 获得解析结果
	 * @return Object 仅有一个结果时返回该结果, 否则返回合并后的XML字符串
	 */
	public Object getResult(){ //可能不止一个解析结果
		//仅有一个结果
		int nResultNum = 0, nResultIdx = 0, nResultSize = 100;
		for(int i = 0; i < m_pResult.length; i++){
			if (m_pResult[i] != null){
				nResultNum ++;
				nResultIdx = i;
				if (m_pResult[i] instanceof String){
					nResultSize += ((String)m_pResult[i]).length();
				}
			}
		}
		// A lone result is returned as-is, even if it is not a String.
		if (nResultNum == 1)
			return m_pResult[nResultIdx];

		//多于一个结果
		StringBuffer sb = new StringBuffer(nResultSize);
		sb.append("<MultiResult>\n");
		// Only String results are merged, so zero results give an empty `<MultiResult>` wrapper
		// and non-String results are dropped.
		for(int i = 0; i < m_pResult.length; i++){
			if (m_pResult[i] == null)
				continue;
			if (m_pResult[i] instanceof String){
				sb.append(m_pResult[i]).append("\n");
			}
		}
		sb.append("</MultiResult>");
		return sb.toString();
	}

	//--------------------
	//实现观察者模式, 即当前观察类(XMLDataProcessingHandler)的观察者通知机制
	//--------------------
	public void notifyObservers(IObserverable notifyFrom, int nStatus) {
		// With no observers attached, the status is not recorded either.
		if (m_arObservers.size() == 0)
			return;
		m_nParsingStatus = nStatus;
		for(int i = 0; i < m_arObservers.size(); i ++){
			IObserver oObserver = (IObserver)m_arObservers.get(i);
			// Observers receive the handler argument, not the status, and read the status through
			// getParsingStatus.
			oObserver.update(notifyFrom, m_oHanderArg);
		}
	}

	public void attachObserver(IObserver oObserver) {
		if (m_arObservers.contains(oObserver))
			return; //already
		m_arObservers.add(oObserver);
	}

	public void detachObserver(IObserver oObserver) {
		if (!m_arObservers.contains(oObserver))
			return; //not been attached to the observable
		m_arObservers.remove(oObserver);
	}

	//--------------------
	//观察者可以调用这里的方法,来通知解析器停止并抛出异常
	//--------------------
	public void stopOnParsingError(ServiceInvocationException siEx){
		// The exception propagates out of the SAX callback, so the parse call that is running
		// fails with it.
		throw siEx;
	}

	public void stopOnParsingCompleted(Object oResultObj) throws XMLParsingPausedException {
		m_pResult[m_nCurrResultIndex ++] = oResultObj; //获得当前解析结果
		this.clear();
	}
}
