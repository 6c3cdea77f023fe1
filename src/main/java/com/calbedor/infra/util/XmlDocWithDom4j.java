package com.calbedor.infra.util;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

/**
 * 以 dom4j 读取 XML 文件
 */
public class XmlDocWithDom4j {

	/**
	 * 解析 XML 文件（不读取外部 DTD 与外部实体）
	 */
	public static Document parse(String _sXmlFile) throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			// If the parser does not know one of these features, parse fails instead of reading
			// the file with them on.
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (org.xml.sax.SAXException ex) {
			throw new DocumentException(ex);
		}
		return reader.read(new File(_sXmlFile));
	}
}
