package com.calbedor.infra.config.domain;

import com.calbedor.DreamFactory;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyException;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;

/**
 * Joins the bean files given by BeanConfigServer into one Spring "beans" document.
 */
public class BeanConfigHelper {
	private static final String BEANS_NS = "http://www.springframework.org/schema/beans";

	private Collection m_colBeanFiles;

	public BeanConfigHelper(Collection _colBeanFiles) {
		m_colBeanFiles = _colBeanFiles;
	}

	/**
	 * The joined document as a resource that can be read more than once (the bean reader reads it
	 * once to find its schema and once to load it).
	 */
	public Resource getBeanConfigXmlInputStream() throws CMyException {
		Document result = DocumentHelper.createDocument();
		Element root = result.addElement("beans", BEANS_NS);
		root.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		root.addAttribute("xsi:schemaLocation", BEANS_NS + " " + BEANS_NS + "/spring-beans.xsd");
		// Files are joined in the collection's order. A bean whose id an earlier file already
		// added is removed first, so the last file defining an id wins, and its bean moves to the
		// end.
		for (Iterator it = m_colBeanFiles.iterator(); it.hasNext();) {
			String sFile = (String) it.next();
			try {
				Document doc = new SAXReader().read(new File(sFile));
				// Every child of a file's root counts as a bean, whatever its element name.
				List beans = doc.getRootElement().elements();
				for (int i = 0; i < beans.size(); i++) {
					Element bean = (Element) beans.get(i);
					String sId = bean.attributeValue("id");
					List existing = root.elements();
					// Beans without an id are never replaced; each one is added.
					for (int j = 0; sId != null && j < existing.size(); j++) {
						Element old = (Element) existing.get(j);
						if (sId.equals(old.attributeValue("id"))) {
							root.remove(old);
							break;
						}
					}
					// A copy is added because dom4j refuses an element that still belongs to the
					// file's document.
					root.add(bean.createCopy());
				}
			} catch (Exception e) {
				// Any read or parse failure stops the whole join, and the message names the file.
				throw new CMyException(10, I18NMessage.get(BeanConfigHelper.class, "BeanConfigHelper.label1", "读取Bean配置文件出错：") + sFile, e);
			}
		}
		try {
			return new ByteArrayResource(result.asXML().getBytes("UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			throw new CMyException(10, e.getMessage(), e);
		}
	}

	/**
	 * Refuses a config that names a bean the bean files do not define.
	 */
	public static void checkIsBeanValid(String _sBeanId, String _sConfigName) {
		// The id must be one DreamFactory knows a class for; otherwise the config is refused at
		// once.
		if (DreamFactory.getBeanClassName(_sBeanId) == null) {
			throw new IllegalArgumentException(I18NMessage.get(BeanConfigHelper.class, "BeanConfigHelper.label2", "配置[")
					+ _sConfigName + I18NMessage.get(BeanConfigHelper.class, "BeanConfigHelper.label3", "]指定的Bean不存在：") + _sBeanId);
		}
	}
}
