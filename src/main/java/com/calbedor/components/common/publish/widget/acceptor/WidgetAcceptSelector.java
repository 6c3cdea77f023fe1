/*
 * Picks a widget for a page slot by trying the acceptors configured in /WigetAcceptors.xml. init()
 * loads the file lazily into a name list, which fixes the trial order, and a name-to-acceptor map.
 * getWidget() then asks each acceptor in turn and returns the widget of the first one that
 * accepts, or null if none does.
 */
package com.calbedor.components.common.publish.widget.acceptor;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.widget.IWidgetMgr;
import com.calbedor.components.common.publish.widget.Widget;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class WidgetAcceptSelector implements IWidgetAcceptorSelector {

	private static Logger logger = Logger.getLogger(WidgetAcceptSelector.class);
	
	protected IWidgetMgr widgetMgr = (IWidgetMgr) DreamFactory.createObjectById("IWidgetMgr");
	
	private String mWidgetAcceptorFileName = "/WigetAcceptors.xml";
	
	/**
	 * Holds names in file order; the HashMap has no order, so this list decides which acceptor is
	 * tried first.
	 */
	private List widgetAcceptorNames;

	private Map widgetAcceptors;

	/**
	 * Builds the acceptor cache once. With debug logging on, the cache is dropped so the file is
	 * re-read on every call. If the file cannot be read, the collections stay empty and
	 * getWidget() finds nothing.
	 */
	private void init() {
		if (logger.isDebugEnabled()) {
			widgetAcceptors = null;
		}
		if (widgetAcceptors != null) {
			return;
		}

		widgetAcceptors = new HashMap();
		widgetAcceptorNames = new ArrayList();

		String file = getClass().getResource(mWidgetAcceptorFileName).getFile();
		if (CMyString.isEmpty(file)) {
			logger.error("资源块选择配置文件[" + mWidgetAcceptorFileName + "]不存在");
			return;
		}
		SAXReader reader = new SAXReader();
		// 禁止解析外部实体
		try {
			// If a feature cannot be set, the error is logged and parsing still goes ahead.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			logger.error("设置XML解析器参数出现异常", e);
		}
		Document doc = null;
		try {
			doc = reader.read(file);
		} catch (DocumentException e) {
			logger.error("读取资源块选择器出现异常", e);
			return;
		}

		Element rootElement = doc.getRootElement();
		boolean isOneLoad = true;

		Iterator iter = rootElement.elementIterator("WigetAcceptor");

		while (iter.hasNext()) {
			Element ee = (Element) iter.next();

			// 资源块的名称
			String name = ee.attributeValue("name");

			// 资源块选择器的类名
			String className = "";
			// An entry is skipped when its name is missing or no widget of that name exists. If
			// the widget lookup itself throws, the entry is still loaded.
			if (CMyString.isEmpty(name)) {
				logger.error("资源块选择器没有配置名称[name]");
				continue;
			} else {
				try {
					if (widgetMgr.findWidgetByName(null, name) == null) {
						logger.error("系统中没有找到名称为["+name+"]的资源块");
						continue;
					}
				} catch (Exception e) {
					logger.error("检查名称为["+name+"]的资源出现异常",e);
				}
			}
			
			className = ee.attributeValue("class");
			if (CMyString.isEmpty(className)) {
				logger.error("资源块选择器没有配置类名[class]");
				continue;
			}

			try {
				// The class is loaded by name and built through its no-argument constructor, and
				// it must implement IWidgetAcceptor.
				Class aClass = Class.forName(className);
				IWidgetAcceptor acceptor = (IWidgetAcceptor) aClass.newInstance();

				widgetAcceptorNames.add(name);
				acceptor.setWidgetName(name);
				widgetAcceptors.put(name, acceptor);

				if (logger.isDebugEnabled()) {
					logger.debug("成功加载资源块[" + name + "]智能选择器[" + className + "]");
				}

				// Every attribute of the element becomes an extra parameter, including name and
				// class. This is how per-widget limits such as 最小宽度 reach the acceptor.
				Iterator acceptorParams = ee.attributeIterator();
				while (acceptorParams.hasNext()) {
					Attribute attribute = (Attribute) acceptorParams.next();
					acceptor.setExtraParam(attribute.getName(), attribute.getValue());
					if (logger.isDebugEnabled()) {
						logger.debug("设置选择器配置参数[" + attribute.getName()
								+ "]智能选择器[" + attribute.getValue() + "]");
					}
				}

				// Root attributes such as 页面宽度 are passed to the first acceptor that loads and to
				// no other.
				if (isOneLoad) {
					isOneLoad = false;
					Iterator globalParams = rootElement.attributeIterator();
					while (globalParams.hasNext()) {
						Attribute attribute = (Attribute) globalParams.next();
						acceptor.setGlobalParam(attribute.getName(), attribute.getValue());
						if (logger.isDebugEnabled()) {
							logger.debug("设置全局选择器配置参数[" + attribute.getName()
									+ "]智能选择器[" + attribute.getValue() + "]");
						}
					}
				}
			} catch (ClassNotFoundException e) {
				logger.error("找不到智能资源选择所需要的选择器[" + className + "]", e);
			} catch (Exception e) {
				logger.error("初始化资源块选择器出现异常", e);
			}
		}
	}
	
	public Widget getWidget(IWidgetAcceptorContext context) throws WCMException {
		init();

		IWidgetAcceptor acceptor = null;
		int number = widgetAcceptorNames.size();
		for (int i = 0; i < number; i++) {
			String name = (String) widgetAcceptorNames.get(i);
			acceptor = (IWidgetAcceptor) widgetAcceptors.get(name);
			// A name with no acceptor ends the search with null instead of moving on to the
			// remaining names.
			if (acceptor == null) {
				return null;
			}
			// Parameters are cleared before each trial, so values written by an acceptor that
			// rejected the slot do not carry over into the next one.
			context.resetWidgetParameter();
			if (acceptor.accept(context)) {
				return acceptor.getWidget();
			}
		}
		return null;
	}
	
}
