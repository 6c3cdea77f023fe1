/*
 * Collects service filter definitions from XML files and answers which filters apply to a service
 * method. addFromFile parses each service-filter element into a ServiceFilterConfig and appends it
 * to a list keyed by the upper-cased "serviceId.method", using "*" as the method when none is
 * given. findServiceFilterConfigs later joins the service-wide list with the method's own list.
 * Problems in single elements or in whole files are logged and gathered in a LoadingErrorReport
 * instead of being thrown.
 */
package com.calbedor.webframework.config;

import com.calbedor.infra.I18NMessage;

import java.util.ArrayList;
import java.util.Hashtable;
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

/**
 * 服务Filter的配置
 *
 */
public class ServiceFilterConfigs {
	protected static Logger logger = Logger.getLogger(ServiceFilterConfigs.class);

	/**
	 * Values are ArrayLists in file order. The map stays null until the first addFromFile, and
	 * find treats null as no filters.
	 */
	private Map m_mapFilters = null;
	private LoadingErrorReport m_oLoadingErrorReport = null;

	public ServiceFilterConfigs() {
	}

	/**
	 * 根据服务ID及方法名,取得对应的Filter配置
	 * @param sServiceId
	 * @param sMethodName
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public ServiceFilterConfig[] findServiceFilterConfigs(String sServiceId, String sMethodName) {
		if(m_mapFilters == null) return new ServiceFilterConfig[0]; 
		//构建字符串:ServiceId.*
		String sServiceAllMethods = (sServiceId + ".*").toUpperCase();
        // Service-wide filters, stored under method "*", come first in the result, followed by
        // those for the exact method. For example, "news_article" with "list" reads the keys
        // "NEWS_ARTICLE.*" and "NEWS_ARTICLE.LIST".
        ArrayList arySAMs = (ArrayList) m_mapFilters.get(sServiceAllMethods);
		//构建字符串:ServiceId.MethodName
        String sServiceMethod = (sServiceId + "." + sMethodName).toUpperCase();
        //从已存在的FilterHash表中取得:对应的方法名服务
        ArrayList arySM = (ArrayList) m_mapFilters.get(sServiceMethod);
        int nLen = (arySAMs==null ? 0 : arySAMs.size()) + (arySM==null ? 0 : arySM.size());
        if(nLen == 0) {
        	//没有对应的Filter配置,返回空数组
        	return new ServiceFilterConfig[0];
        }
        ServiceFilterConfig[] cReturn = new ServiceFilterConfig[nLen];
        int nPos = 0;
        if(arySAMs != null) {
        	System.arraycopy(arySAMs.toArray(), 0, cReturn, nPos, arySAMs.size());
        	// nPos now points past the service-wide entries, so the method's entries are copied
        	// after them.
        	nPos = arySAMs.size();
        }
        if(arySM != null) {
        	System.arraycopy(arySM.toArray(), 0, cReturn, nPos, arySM.size());
        }
		return cReturn;
	}
	
	/**
	 * 从配置文件中加载Filter配置
	 * @param sServiceName
	 * @param sFileName
	 */
	@SuppressWarnings("unchecked")
	public void addFromFile(String sServiceName, String sFileName) {
		// Double-checked creation of the map; Hashtable's own locking then covers its puts and
		// gets.
		if(m_mapFilters == null) {
			synchronized(this) {
				if(m_mapFilters == null) {
					m_mapFilters = new Hashtable(4);
				}
			}
		}
		SAXReader oReader = new SAXReader();
		try {
			//不解析外部实体
			oReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			oReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// If the parser rejects these features, reading goes on with its defaults after a
			// warning.
			logger.warn("无法禁用外部实体: " + sFileName, e);
		}
		try {
			Document docSaveRuleItem = oReader.read(sFileName);
			//得到rootElement
			Element root = docSaveRuleItem.getRootElement();
			Iterator itFilters = root.elementIterator("service-filter");
			while(itFilters.hasNext()) {
				//取得服务Filter属性节点
				Element eChild = (Element)itFilters.next();
				//服务属性的名称
				String sServiceId = eChild.attributeValue("service");
				// Elements without a usable service attribute are skipped without being reported.
				if(sServiceId == null || (sServiceId = sServiceId.trim()).length() == 0) {
					continue;
				}
				//如果不存在"_"说明没有指定Name,使用ServiceName
				if(sServiceId.indexOf('_') < 0) {
					// For example, service "article" in group "news" becomes "news_article".
					sServiceId = sServiceName + "_" + sServiceId;
				}
				String sMethodName = eChild.attributeValue("method");
				if(sMethodName == null || (sMethodName = sMethodName.trim()).length() == 0) {
					// A missing method means every method of the service, matching the ".*" key
					// that find reads.
					sMethodName = "*";
				}
				try {
					ServiceFilterConfig oConfig = new ServiceFilterConfig(sServiceId, sMethodName, eChild.attributeValue("class"));
					String sMapKey = (sServiceId + "." + sMethodName).toUpperCase();
					ArrayList aryConfigs = (ArrayList) m_mapFilters.get(sMapKey);
					if(aryConfigs == null) {
						aryConfigs = new ArrayList(1);
						m_mapFilters.put(sMapKey, aryConfigs);
					}
					// The config is listed before its parameters are copied, so an error while
					// copying still leaves it registered.
					aryConfigs.add(oConfig);
					//属性配置
					List itAttributes = eChild.attributes();
					int nAttributes = itAttributes.size();
					// Every attribute is copied, including service, method and class, and the
					// service and method values are copied as written, not as normalized above.
					for(int i = 0;i < nAttributes;i ++){
						Attribute oAttr = (Attribute)itAttributes.get(i);
						if(oAttr != null) {
							oConfig.setParameter(oAttr.getName(), oAttr.getValue());
						}
					}
				}catch(Throwable t) {
					String sError = I18NMessage.get(ServiceFilterConfigs.class,
                            "ServiceFilterConfigs.label1", "文件[") + sFileName + I18NMessage.get(ServiceFilterConfigs.class,
                                    "ServiceFilterConfigs.label2", "]中Filter的配置信息设置错误！内容为：") + eChild.asXML();
					logger.error(sError, t);
					// One failing element does not stop the rest; its error joins the shared
					// report.
					if(m_oLoadingErrorReport == null) {
						m_oLoadingErrorReport = new LoadingErrorReport();
					}
					m_oLoadingErrorReport.add(sError, t);
				}
			}
		} catch (DocumentException e) {
			logger.error(I18NMessage.get(ServiceFilterConfigs.class,
                    "ServiceFilterConfigs.label3", "解析ServiceFilter配置文件[") + sFileName + I18NMessage.get(ServiceFilterConfigs.class,
                            "ServiceFilterConfigs.label4", "]失败!"), e);
			// A file that cannot be parsed gets a new report, which replaces any report collected
			// so far.
			m_oLoadingErrorReport = new LoadingErrorReport(I18NMessage.get(ServiceFilterConfigs.class,
                    "ServiceFilterConfigs.label3", "解析ServiceFilter配置文件[") + sFileName + I18NMessage.get(ServiceFilterConfigs.class,
                            "ServiceFilterConfigs.label4", "]失败!"), e);
		}
	}

	/**
	 * Shared across all files added to this instance; null when nothing has failed.
	 */
	public LoadingErrorReport getLoadingErrorReport() {
		return m_oLoadingErrorReport;
	}
}
