/*
 * Loads one service's XML configuration. The root element names a default provider, which may be
 * decorated, and an objclass, and each method child becomes a MethodConfig keyed by the hash of
 * its lowercased name. loadFromFile must run before findMethodByName, getServices or
 * getMethodConfigsMap, since it creates the map. Methods are built in document order, and a
 * virtual method looks up its truename target here while loading, so the target must come earlier
 * in the file. Per-method failures are logged and collected in a LoadingErrorReport while loading
 * goes on; a parse failure replaces the report.
 */
package com.calbedor.webframework.config;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyException;
import com.calbedor.webframework.FrameworkConstants;
import com.calbedor.webframework.provider.IServiceProvider;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * <p>
 * <strong>描述</strong>服务配置
 */
public class ServiceConfig {
	protected static Logger logger = Logger.getLogger(ServiceConfig.class);
	/**
	 * Maps the Integer hash of each lowercased method name to its MethodConfig; a later method
	 * with the same name or the same hash replaces the earlier entry.
	 */
	private Map m_mapServices = null;
	/**
	 * Stays null when loading has met no errors.
	 */
	private LoadingErrorReport m_oLoadingErrorReport = null;

	private IServiceProvider m_oServiceProvider = null;

	private String m_sServiceId = null;

	/**
	 * @param nId 指定装载的service的内部编号
	 */
	public ServiceConfig(String nId) {
		m_sServiceId = nId;
	}

	/**
	 * <p>
	 * <strong>描述</strong>取装载的service的内部编号
	 * 
	 * @return 服务编号
	 */
	public String getServiceId() {
		return this.m_sServiceId;
	}

	public Collection getServices() {
		return m_mapServices.values();
	}

	public MethodConfig findMethodByName(String sMehtodName) {
		// Keys come from lowercased names, so "Save" and "save" find the same entry; an unknown
		// name gives null.
		Integer oHashCode = new Integer(sMehtodName.toLowerCase().hashCode());
		return (MethodConfig) m_mapServices.get(oHashCode);
	}

	private String m_sObjKlassName;
	public void loadFromFile(String sConfigFilename) {
		// Each call starts a new map, dropping the methods of any earlier load; an existing error
		// report is not reset.
		m_mapServices = new HashMap(4);

		IServiceProvider oServiceProvider = null;
		SAXReader oXMLReader = new SAXReader();
		try {
			Document oDocument = oXMLReader.read(sConfigFilename);
			Element oElmProviders = oDocument.getRootElement();
			String sProviderName = oElmProviders.attributeValue("provider");
			String sDecoratorName = oElmProviders.attributeValue("decorator");
			int nMethdoNameHashCode = 0;
			int nHashCode = 0;
			// A missing or blank decorator builds the plain provider.
			if (sDecoratorName == null || sDecoratorName.trim().length() == 0) {
				oServiceProvider = ServiceConfigHelper.makeProvider(sProviderName);
			} else {
				oServiceProvider = ServiceConfigHelper.makeProvider(sProviderName, sDecoratorName);
			}

			// Without a default provider no method is loaded, the map stays empty and no error is
			// recorded.
			if (oServiceProvider == null) {
				return;
			}
			// 取得当前配置类所对应的ObjClass，其某一个方法没有ObjClass时，使用该处的配置
			m_sObjKlassName = oElmProviders.attributeValue("objclass");
			m_oServiceProvider = oServiceProvider;
			Iterator itMethods = oElmProviders.elementIterator("method");
			while (itMethods.hasNext()) {
				Element oElmMethod = (Element) itMethods.next();
				String sMethodName = oElmMethod.attributeValue("name");
				// Methods without a name are skipped silently, with no error report entry.
				if (sMethodName == null || (sMethodName = sMethodName.trim()).length() == 0){
					continue; // 跳过该无效方法
				}
				// 得到方法名HASHCODE
				nHashCode = sMethodName.toLowerCase().hashCode(); 
				try {
					// The name "all" expands to one entry per code in
					// FrameworkConstants.METHOD_TYPES, each a separate MethodConfig built from the
					// same element.
					if (nHashCode == 96673) { // "all"
						for (int i = 0; i < FrameworkConstants.METHOD_TYPES.length; i++) {
							nMethdoNameHashCode = FrameworkConstants.METHOD_TYPES[i];
							m_mapServices.put(new Integer(nMethdoNameHashCode), makeMethodConfig(nMethdoNameHashCode, oElmMethod, oServiceProvider));
						}
					}else{
						nMethdoNameHashCode = nHashCode;
						m_mapServices.put(new Integer(nMethdoNameHashCode), makeMethodConfig(nMethdoNameHashCode, oElmMethod, oServiceProvider));
					}
				} catch (Throwable oThrowable) {
					// Catching Throwable lets one bad method be logged and reported without
					// stopping the rest; the failing entry is never put in the map.
					logger.error(I18NMessage.get(ServiceConfig.class,"ServiceConfig.label1","方法 [")+sMethodName+I18NMessage.get(ServiceConfig.class,"ServiceConfig.label2","] 的配置信息设置错误！"), oThrowable);
					if (m_oLoadingErrorReport == null)
						m_oLoadingErrorReport = new LoadingErrorReport();
					m_oLoadingErrorReport.add(I18NMessage.get(ServiceConfig.class,"ServiceConfig.label1","方法 [")+sMethodName+I18NMessage.get(ServiceConfig.class,"ServiceConfig.label2","] 的配置信息设置错误！"), oThrowable);
				}
			}
		} catch (DocumentException e) {
			logger.error(I18NMessage.get(ServiceConfig.class,"ServiceConfig.label3","解析文件[")+sConfigFilename+I18NMessage.get(ServiceConfig.class,"ServiceConfig.label4","]失败!"), e);
			// A parse failure replaces any earlier report with one that carries the cause.
			m_oLoadingErrorReport = new LoadingErrorReport(I18NMessage.get(ServiceConfig.class,"ServiceConfig.label3","解析文件[")+sConfigFilename+I18NMessage.get(ServiceConfig.class,"ServiceConfig.label4","]失败!"), e);
		}
	}

	/**
	 * initFrom runs before the result is returned, so an entry reaches the map only once it is
	 * fully initialised.
	 */
	private Object makeMethodConfig(int nMethdoNameHashCode, Element xmlElmMethod, IServiceProvider oServiceProvider) throws CMyException {
		MethodConfig oMethod = new MethodConfig(nMethdoNameHashCode, this);
		oMethod.initFrom(xmlElmMethod, oServiceProvider);
		return oMethod;
	}

	public LoadingErrorReport getLoadingErrorReport() {
		return m_oLoadingErrorReport;
	}

	public Map getMethodConfigsMap() {
		return m_mapServices;
	}

	public IServiceProvider getServiceProvider() {
		return m_oServiceProvider;
	}

	public String getObjKlassName() {
		return m_sObjKlassName;
	}
}
