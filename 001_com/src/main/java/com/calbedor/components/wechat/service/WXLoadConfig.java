/*
 * Loads three channel mapping tables from properties files on the classpath once, when the class
 * is first used, and keeps them in one static map under the keys metaview, oTemplate and
 * dTemplate. A missing or unreadable file gives an empty table. The getters return the shared maps
 * themselves.
 */
package com.calbedor.components.wechat.service;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class WXLoadConfig {
	
	private static Map configMap = new HashMap();
	private static Logger log = Logger.getLogger(WXLoadConfig.class);
	
	static {
		configMap.put("metaview",loadPropertiesMapping("/wechat/WX-Channel-MetaView-Mapping.properties"));
		configMap.put("oTemplate", loadPropertiesMapping("/wechat/WX-Channel-OutlineTemplate-Mapping.properties"));
		configMap.put("dTemplate", loadPropertiesMapping("/wechat/WX-Channel-DetailTemplate-Mapping.properties"));
	}
	
	
	/**
	 * 加载单个映射文件
	 * @param sPropertiesPath 配置文件的相对路径
	 */
	@SuppressWarnings("unchecked")
	private static Map loadPropertiesMapping(String sPropertiesPath){
        Properties oProperties = new Properties();
        URL oURL = WXLoadConfig.class.getResource(sPropertiesPath);
        if(oURL!=null){
            try{
                oProperties.load(oURL.openStream());
            }catch(IOException e){
                log.error("加载映射关系文件["+sPropertiesPath+"]出现异常", e);
            }
        }
        Map oResult = new HashMap();
        try{
            Enumeration enKeys = oProperties.keys();
            while(enKeys.hasMoreElements()){
                String sKey = enKeys.nextElement().toString();
                String sValue = oProperties.getProperty(sKey).trim();
                oResult.put(new String(sKey.getBytes("ISO8859-1"), "utf-8"), new String(sValue.getBytes("ISO8859-1"), "utf-8"));
            }        
        }catch(UnsupportedEncodingException e){
            log.error("加载映射关系文件["+sPropertiesPath+"]出现转码异常", e);
        }
        return oResult;
	}
	
	public static Map getMetaViewMaping() {
		return (Map) configMap.get("metaview");
	}
	
	public static Map getOutLineTemplateMaping() {
		return (Map) configMap.get("oTemplate");
	}
	
	public static Map getDetailTemplateMaping() {
		return (Map) configMap.get("dTemplate");
	}
	
	/**
	 * Returns the live static map, so any change made through it is seen by every caller.
	 */
	public static Map getConfigMap(){
		return configMap;
	}	
}
