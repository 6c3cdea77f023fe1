package com.calbedor.infra.util;

import java.io.File;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.DocumentResult;
import org.dom4j.io.DocumentSource;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

/**
 * dom4j 的辅助方法
 */
public class CMyDOM4jHelper {

	/**
	 * 读取 XML 文件，给出 XSL 文件时先以它转换，返回（转换后的）根元素
	 */
	public static Element buildXmlFile(String _sXmlFile, String _sXslFile) throws WCMException {
		Document document;
		try {
			document = XmlDocWithDom4j.parse(_sXmlFile);
		} catch (DocumentException ex) {
			throw new WCMException(41, I18NMessage.get(CMyDOM4jHelper.class, "CMyDOM4jHelper.label1",
					"解析XML文件失败：") + _sXmlFile, ex);
		}
		// Without an XSL file, the parsed document is returned untransformed.
		if (CMyString.isEmpty(_sXslFile)) {
			return document.getRootElement();
		}
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer(
					new StreamSource(new File(_sXslFile)));
			DocumentResult result = new DocumentResult();
			transformer.transform(new DocumentSource(document), result);
			// Returns the root of the transformed output, not of the source document.
			return result.getDocument().getRootElement();
		} catch (TransformerException ex) {
			// Parse and transform failures share error code 41; only the message tells them apart.
			throw new WCMException(41, I18NMessage.get(CMyDOM4jHelper.class, "CMyDOM4jHelper.label2",
					"以XSL文件转换XML失败：") + _sXslFile, ex);
		}
	}
}
