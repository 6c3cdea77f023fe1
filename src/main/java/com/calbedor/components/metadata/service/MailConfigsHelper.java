/*
 * Caches mail parameters, read from all MailConfig records, in one static map keyed by upper-cased
 * parameter name, together with two HTML mail bodies loaded from the classpath. getConfig and
 * getConfigs load the map on first use, and loadConfigs can be called again to rebuild it. All
 * public methods synchronize on the class, so each rebuild and lookup is serialized.
 */
package com.calbedor.components.metadata.service;

import com.calbedor.components.gkml.sqgk.persistent.MailConfig;
import com.calbedor.components.gkml.sqgk.persistent.MailConfigs;
import com.calbedor.infra.common.WCMException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 平台邮件配置通用类
 */
public class MailConfigsHelper {
	
	/**
	 * Stays null until the first load.
	 */
	private static Map configs = null;
	
	/**
	 * 载入所有的配置信息，并转换成一个Map
	 * @throws WCMException
	 */
	public static synchronized void loadConfigs() throws WCMException {
		Map oConfigs = new HashMap();
		// 取出所有配置信息
		MailConfigs oMailConfigs = MailConfigs.openWCMObjs(null, null);
		
		int nSize = oMailConfigs.size();
		MailConfig config = null;
		
		for(int i=0; i< nSize; i++){
			config = (MailConfig) oMailConfigs.getAt(i);
			if(config == null){
				continue;
			}
			// 取出配置参数名称
			String sParamName = (String) config.getProperty("paramName");
			// 取出配置参数值
			String sParamValue = (String) config.getProperty("paramValue");
			
			// Keys are upper-cased so lookups ignore case; with duplicate names the later record
			// wins.
			oConfigs.put(sParamName.toUpperCase(), sParamValue);
		}
		
		// Templates are added into this same map after it is assigned; the class lock keeps
		// synchronized readers from seeing it half filled.
		configs = oConfigs;
		loadMailTemplates();
	}
	
	private static void loadMailTemplates(){
		String[][] templateInfos = new String[][]{
			new String[]{"SUBMITMAILBODY", "/mailTemplateOfSQGK/submit.html"},
			new String[]{"RESULTMAILBODY", "/mailTemplateOfSQGK/result.html"}
		};
		for(int i=0;i<templateInfos.length;i++){
			loadMailTemplate(templateInfos[i]);
		}
	}
	
	private static void loadMailTemplate(String[] _aTemplateInfos){
		URL url = MailConfigsHelper.class.getResource(_aTemplateInfos[1]);
		// A template missing from the classpath leaves its key absent, so getConfig returns null;
		// a read failure stores "" instead.
		if(url == null){
			return ;
		}
		BufferedReader buffReader = null;
		int length = 0;
		char[] buffer = new char[1024];
		StringBuffer buffContent = new StringBuffer();
		try{
			// Read as UTF-8 in chunks of 1024 characters.
			buffReader = new BufferedReader(new InputStreamReader(url.openStream(),"utf-8"));
			while ((length = buffReader.read(buffer, 0, buffer.length)) > 0) {
				buffContent.append(buffer, 0, length);
			}
			configs.put(_aTemplateInfos[0],buffContent.toString());
		} catch (Exception e) {
			configs.put(_aTemplateInfos[0],"");
			e.printStackTrace();
		}
	}
	
	/**
	 * 根据参数名取得参数值
	 * @param sConfigName --配置参数名称
	 * @return String --配置参数值
	 * @throws WCMException
	 */
	public static synchronized String getConfig(String sConfigName) throws WCMException {
		if (configs == null) {
			loadConfigs();
		}
		// Upper-cased to match the stored keys, so "submitMailBody" finds "SUBMITMAILBODY".
		sConfigName = sConfigName.toUpperCase();
		return (String) configs.get(sConfigName);
	}
	
	/**
	 * 取得所有配置信息
	 * @return
	 * @throws WCMException
	 */
	public static synchronized Map getConfigs() throws WCMException {
		if (configs == null) {
			loadConfigs();
		}
		// Returns the cached map itself, so callers see and share its contents.
		return configs;
	}
}
