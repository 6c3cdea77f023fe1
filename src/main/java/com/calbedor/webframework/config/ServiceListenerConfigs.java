/*
 * Collects service listener registrations from XML files into a map keyed by the uppercased
 * "serviceId.method", and answers which listeners apply to a given service call. addFromFile may
 * be called once per configuration file, and each call adds to the same map. Bad entries are
 * logged and recorded in a LoadingErrorReport rather than stopping the load.
 * findServiceListenerConfigs merges the wildcard entries registered under "service.*" with those
 * registered for the exact method.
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
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class ServiceListenerConfigs{
	protected static Logger logger=Logger.getLogger(ServiceListenerConfigs.class);
	/**
	 * Values are ArrayLists of ServiceListenerConfig in file order. The map is null until the
	 * first addFromFile, and until then lookups return an empty array.
	 */
	private Map m_mapLiseners=null;
	private LoadingErrorReport m_oLoadingErrorReport=null;

	public ServiceListenerConfigs(){}	
	public ServiceListenerConfig[] findServiceListenerConfigs(String p_sServiceName,String p_sMethodName){		
		if(m_mapLiseners==null) return new ServiceListenerConfig[0];

		//find out all listener of p_sServiceName.*
		ArrayList listFixed=(ArrayList)m_mapLiseners.get((p_sServiceName+".*").toUpperCase());
		//find out all listener of p_sServiceName.p_sMethodName
		ArrayList listSper=(ArrayList)m_mapLiseners.get((p_sServiceName+"."+p_sMethodName).toUpperCase());
		//merge service observer listener
		int size=(listFixed==null?0:listFixed.size())
				+(listSper==null?0:listSper.size());
		if(size==0) return new ServiceListenerConfig[0];
		
		// Wildcard listeners come first, then method-specific ones. For example, with one entry
		// under "APP_NEWS.*" and two under "APP_NEWS.SAVE", a lookup for ("app_news","save")
		// returns three configs, with the wildcard one at index 0.
		ServiceListenerConfig[] aryListeners=new ServiceListenerConfig[size];
		int offset=0;
		//check the fixeds
		if(listFixed!=null){
			System.arraycopy(listFixed.toArray(),0,aryListeners,offset,listFixed.size());
			offset=listFixed.size();
		}
		//check the specials
		if(listSper!=null){
			System.arraycopy(listSper.toArray(),0,aryListeners,offset,listSper.size());
		}

		return aryListeners;
	}

	//Multi Thread/////////////////////////////////////////////////////////////////////////////////////////////////////
    public void addFromFile(String p_sAppId,String p_sConfigFile){
		// Double-checked creation of the shared Hashtable, so concurrent first calls don't each
		// install their own map.
		if(m_mapLiseners==null){
			synchronized(this){
				if(m_mapLiseners==null)
					m_mapLiseners=new Hashtable(4);
			}
		}
		//read in XML into m_docFramework
		SAXReader oSAXReader=new SAXReader();
		//禁止解析外部实体
		try{
			// Turns off external general and parameter entity resolution. A parser that rejects
			// these features reads the file as before.
			oSAXReader.setFeature("http://xml.org/sax/features/external-general-entities",false);
			oSAXReader.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
		}
		catch(SAXException ignore){
			//解析器不支持时按原方式读取
		}
		try{
			org.dom4j.Document m_docFramework=oSAXReader.read(p_sConfigFile);

			Element elmServiceListner;
			String sServiceId,sMethodName;
			for(Iterator it=m_docFramework.getRootElement().elementIterator("service-listener");it.hasNext();){
				ServiceListenerConfig oSLC=null;
				elmServiceListner=(Element)it.next();
				//初始化这个Listener,如果失败，记录错误，并继续操作
				sServiceId=elmServiceListner.attributeValue("service");
				if(sServiceId==null||(sServiceId=sServiceId.trim()).length()==0) continue;
				
				// A service id without an underscore is treated as local to the application: appId
				// "app" and service "news" become "app_news".
				if(sServiceId.indexOf('_')<0) sServiceId=p_sAppId+"_"+sServiceId;
				sMethodName=elmServiceListner.attributeValue("method");
				if(sMethodName==null||(sMethodName=sMethodName.trim()).length()==0) 
					sMethodName="*";
				try{
					oSLC=new ServiceListenerConfig(sServiceId,sMethodName,elmServiceListner.attributeValue("class"));	
	
					String sKeyService=(sServiceId+"."+sMethodName).toUpperCase();
					ArrayList listListeners=(ArrayList)m_mapLiseners.get(sKeyService);
					if(listListeners==null){
						listListeners=new ArrayList(1);
						m_mapLiseners.put(sKeyService,listListeners);
					}
					listListeners.add(oSLC);
	
					//read other XML Properties to Map
					Attribute oAttr;
					// Every attribute, including service, method and class, is copied into the
					// config's parameters.
					List listAttrs=elmServiceListner.attributes();
					for(int i=0, s_i=listAttrs.size(); i<s_i; i++){
						oAttr=(Attribute)listAttrs.get(i);
						if(oAttr==null) continue;
						oSLC.setParameter(oAttr.getName(),oAttr.getValue());
					}
				}
				catch(Throwable ne){
					String sError=I18NMessage.get(ServiceListenerConfigs.class,"ServiceListenerConfigs.label1","文件[")
								+p_sConfigFile
								+I18NMessage.get(ServiceListenerConfigs.class,"ServiceListenerConfigs.label2","]中Listener的配置信息设置错误！内容为：")
								+ elmServiceListner.asXML();
					logger.error(sError,ne);
					//生成错误报告
					if(m_oLoadingErrorReport == null)
						m_oLoadingErrorReport = new LoadingErrorReport();
					// The report is created on the first error and accumulates each failed
					// element; loading continues with the next element.
					m_oLoadingErrorReport.add(sError,ne);
					continue;
				}
			}
		}
		catch(DocumentException ne){			
			// A file that cannot be parsed replaces whatever report earlier errors built up with a
			// new one for this file.
			logger.error(I18NMessage.get(ServiceListenerConfigs.class,"ServiceListenerConfigs.label3","解析ServiceListener配置文件[")+p_sConfigFile+I18NMessage.get(ServiceListenerConfigs.class,"ServiceListenerConfigs.label4","]失败!"),ne);
			//错误属于严重的，不能兼容
			m_oLoadingErrorReport = new LoadingErrorReport(
					I18NMessage.get(ServiceListenerConfigs.class,"ServiceListenerConfigs.label3","解析ServiceListener配置文件[")+p_sConfigFile+I18NMessage.get(ServiceListenerConfigs.class,"ServiceListenerConfigs.label4","]失败!"),
					ne);
		}		
    }

	public LoadingErrorReport getLoadingErrorReport(){
		return m_oLoadingErrorReport;
	}
}
