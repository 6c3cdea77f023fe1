/*
 * Parses a workflow action's XML parameter fragment into a name-to-text map when the object is
 * constructed, and getParameterValue afterwards only reads that map. The fragment is wrapped in a
 * root element so that several sibling parameter elements parse as one document.
 */
package com.calbedor.cms.process.engine.handlers;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyString;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * @功能：<f1>工作流节点参数（XML形式）分析器</f1>
 */
public class ActionParametersAnalyser {
	private static Logger logger = Logger.getLogger(ActionParametersAnalyser.class);
	
	/**
	 * Keys are upper-cased element names and values are their trimmed text. The map stays empty
	 * when parsing fails.
	 */
	private Map m_oParamters = new HashMap();
	
	/**
	 * @功能：<f1>构造参数分析器（同时分析参数放入hashMap中）</f1>
	 * @参数：<ul>
	 *         <li>params String 需要分析的参数（XML形式）</li>
	 *        </ul>
	 */
	public ActionParametersAnalyser(String params){
		parseParameters(params);
	}

	public String getParameterValue(String paramName){
		// Upper-casing the lookup matches the keys stored by parseParameters, so "NextNode" finds
		// NEXTNODE. An unknown name, or a fragment that failed to parse, gives null.
		return (String)m_oParamters.get(paramName.toUpperCase());
	}

	/**
	 * @功能：<f1>分析参数放入hashMap中</f1>
	 * @参数：<ul>
	 *         <li>params 需要分析的参数XML</li>
	 *        </ul>
	 */
	private void parseParameters(String params){
		try{
			Document document = DocumentHelper.parseText(
				"<root>" + CMyString.showNull(params) + "</root>");
			Element eleRoot = document.getRootElement();
			// 把action的param存放在map其中，索引为ParamName
			int size = eleRoot.nodeCount();
			for ( int i = 0; i < size; ++i ) {
				Node nodeTmp = eleRoot.node(i);
				// Text and other non-element children of the root are skipped. A repeated element
				// name overwrites the earlier value, so <A>1</A><A>2</A> leaves A=2.
				if(nodeTmp instanceof Element){
					Element eleParam = (Element) nodeTmp;
					String paramName = eleParam.getName().toUpperCase();
					String paramCnt = eleParam.getTextTrim();
					m_oParamters.put(paramName, paramCnt);
				}
			}
		}catch (Exception eParse) {
			logger.error(I18NMessage.get(ActionParametersAnalyser.class,"ActionParametersAnalyser.label1","解析参数失败！\n ParamsXML:")  + params, eParse);
		}		
	}
}
