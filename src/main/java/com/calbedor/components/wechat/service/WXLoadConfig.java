/*
 * Reads three channel mapping property files from the classpath once, when the class is loaded,
 * and keeps each one as a String-to-String map in a shared static map under the keys metaview,
 * oTemplate and dTemplate. The getters return those stored maps themselves, so every caller sees
 * the same instances.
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

/**
 * 加载读取的配置文件
 */
public class WXLoadConfig {

    /** 加载的映射关系配置 **/
    private static Map configMap = new HashMap();


    /** 日志记录器 **/
    private static Logger log = Logger.getLogger(WXLoadConfig.class);

    static {
        // 栏目、元数据视图对应关系
        configMap.put("metaview", loadPropertiesMapping("/wechat/WX-Channel-MetaView-Mapping.properties"));
        // 栏目、大纲服务模版对应关系
        configMap.put("oTemplate", loadPropertiesMapping("/wechat/WX-Channel-OutlineTemplate-Mapping.properties"));
        // 栏目、详细页服务模版对应关系
        configMap.put("dTemplate", loadPropertiesMapping("/wechat/WX-Channel-DetailTemplate-Mapping.properties"));
    }

    /**
     * 加载资源
     *
     */
    private static Map loadPropertiesMapping(String path) {
        // A missing resource gives an empty map, and a read error is logged instead of thrown, so
        // loading never stops class initialisation.
        Properties properties = new Properties();

        // 加载资源文件
        URL originalMapping = WXLoadConfig.class.getResource(path);
        if (originalMapping != null) {
            try {
                properties.load(originalMapping.openStream());
            } catch (IOException e) {
                log.error("加载映射关系文件[" + path + "]出现异常", e);
            }
        }

        // 转码后存入到新的Map中去
        Map pMap = new HashMap();
		try {
			Enumeration enum1 = properties.keys();
			while (enum1.hasMoreElements()) {
			    String key = enum1.nextElement().toString();
			    String value = properties.getProperty(key).trim();
			    // Properties.load reads the file as ISO-8859-1; turning each trimmed key and value
			    // back into those bytes and decoding them as UTF-8 recovers text saved in the file
			    // as UTF-8.
			    key = new String(key.getBytes("ISO8859-1"), "UTF-8");
			    value = new String(value.getBytes("ISO8859-1"), "UTF-8");
			    pMap.put(key, value);
			}
		} catch (UnsupportedEncodingException e) {
			log.error("加载映射关系文件[" + path + "]出现转码异常", e);
		}


        return pMap;
    }


    /**
     * 获取栏目-----元数据视图id等的映射
     */
    public static Map getMetaViewMaping(){
        return (Map)configMap.get("metaview");
    }


    /**
     * 获取栏目-----输出大纲模版
     */
    public static Map getOutLineTemplateMaping(){
        return (Map)configMap.get("oTemplate");
    }


    /**
     * 获取栏目-----输出详细模版
     */
    public static Map getDetailTemplateMaping(){
        return (Map)configMap.get("dTemplate");
    }

    
    /**
     * Returns the shared map itself, which holds all three mappings.
     */
    public static Map getConfigMap() {
        return configMap;
    }

}
