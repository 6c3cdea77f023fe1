/*
 * Defines the right classifications (plain keys such as "app") and right types (dotted keys of the
 * form classification.type) as string constants, and builds a fixed map from classification to its
 * types once, in the static initializer. getRightTypes(String) answers from that fixed map, which
 * has entries only for app, web, paper, group and iwo. getRightTypes() instead reads
 * right.classify.properties through the discovery service on every call and returns the file's
 * pairs, so it reflects the file rather than the constants. The two methods share no state.
 */
package com.calbedor.auth;

import com.calbedor.infra.util.WCMDiscoveryFactory;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 *  <p>Title: WCM权限类型常量类</p>
 * <p>Description:提供 WCM权限的分类、类型常量（模块或功能）</p>
 * 改动后最好将新增类型加入到 right.classify.properties 文件
 * 
 */
public class RightTypeConstants {

    /**
     * Classification values; each right type below begins with one of these followed by a dot.
     */
    public static String RIGHT_CLASSIFY_APP = "app";//应用系统/ 应用模块 /文档分配权限
    public static String RIGHT_CLASSIFY_WEB = "web";//网站/栏目 权限
    public static String RIGHT_CLASSIFY_NEWSPAPER = "paper";//报纸权限
    
    public static String RIGHT_CLASSIFY_IWO = "iwo";//我的办公权限
    public static String RIGHT_CLASSIFY_GROUP = "group";//用户权限
    public static String RIGHT_CLASSIFY_PRODUCT = "product";//业务模块
    
    /**
     * Right type values, written as classification, a dot, then the type name.
     */
    public static String RIGHT_TYPE_APP_DAIBIAN = "app.daibian";//代办权限
    public static String RIGHT_TYPE_APP_DAISHEN = "app.daishen";//待审权限
    public static String RIGHT_TYPE_APP_YIQIANFA = "app.yiqianfa";//已签发权限
    
    public static String RIGHT_TYPE_WEB_DAIBIAN = "web.daibian";//web代办权限
    public static String RIGHT_TYPE_WEB_DAISHEN = "web.daishen";//web待审权限
    public static String RIGHT_TYPE_WEB_YIQIANFA = "web.yiqianfa";//网页已签发权限
    
    public static String RIGHT_TYPE_NEWSPAPER_JINRIGAO = "paper.jrg";//今日稿
    public static String RIGHT_TYPE_NEWSPAPER_SHANGBANGAO = "paper.sbg";//上版稿
    public static String RIGHT_TYPE_NEWSPAPER_YIQIANGAO = "newspaper.yqg";//报纸已签稿
    public static String RIGHT_TYPE_NEWSPAPER_DAIYONGGAO = "newspaper.dyg";//报纸待用稿
    public static String RIGHT_TYPE_NEWSPAPER_DAYANGSHENYUE = "newspaper.dysy";//大样审阅
    
    public static String RIGHT_TYPE_GROUP_USERMGR = "group.usermgr";//用户管理
    public static String RIGHT_TYPE_GROUP_GROUPMGR = "group.groupmgr";//机构管理
    public static String RIGHT_TYPE_GROUP_ROLEMGR = "group.rolemgr";//角色管理
    
    public static String RIGHT_TYPE_IWO_PERSONAL = "iwo.personal";//个人主页
    public static String RIGHT_TYPE_IWO_RECEIVED = "iwo.received";//已收文箱
    public static String RIGHT_TYPE_IWO_DOCRECORD = "iwo.docrecord";//文件管理
    public static String RIGHT_TYPE_IWO_FUSEDAIBIAN = "iwo.fusedaibian";//融合待办收文箱
    public static String RIGHT_TYPE_IWO_FUSESHENQIAN = "iwo.fuseshenqian";//融合待签收文箱
    public static String RIGHT_TYPE_IWO_SPECIALRIGHTFORDOC = "iwo.specialrightfordoc";//特殊权限体现
    public static String RIGHT_TYPE_IWO_SHAREDOC = "iwo.sharedoc";//公共信息
    public static String RIGHT_TYPE_IWO_XINHUARELEASE = "iwo.xinhuarelease";//新华通稿
    public static String RIGHT_TYPE_IWO_COLLECT = "iwo.collect";//收藏箱
    public static String RIGHT_TYPE_IWO_WASTE = "iwo.waste";//废稿箱
    public static String RIGHT_TYPE_IWO_MATERIAL = "iwo.material";//素材箱
    
    public static String RIGHT_CLASSIFY_CONFIGMODULE = "configmodule"; //配置信息
    public static String RIGHT_TYPE_CONFIGMODULE_AUTH = "configmodule.auth";//权限信息
    public static String RIGHT_TYPE_CONFIGMODULE_PRODUCT = "configmodule.product";//业务信息
    public static String RIGHT_TYPE_CONFIGMODULE_SYSTEM = "configmodule.system";//系统信息
    public static String RIGHT_TYPE_CONFIGMODULE_LOG = "configmodule.log";//日志权限信息
    /*1. 采编业务对应的类型 */
    public static String RIGHT_CLASSIFY_RESEARCH = "research";//约稿管理
    public static String RIGHT_CLASSIFY_VISUAL = "visual";//视觉广告管理
    public static String RIGHT_CLASSIFY_RESOURCE = "resource";//专家资源库管理
    
    /*2. 应用系统对应的类型属性 */
    public static String RIGHT_CLASSIFY_EDITORIAL = "editorial";//编采系统
    public static String RIGHT_CLASSIFY_DESIGN = "design";//页面设计
    
    /**
     * Filled only by the static block below, keyed by classification value; it stores the
     * constants' values as they were at class initialisation, so later reassigning a public field
     * does not change the lists.
     */
    private static Map<String, List<String>> hRightTypes = new HashMap<String,List<String>>();

    public RightTypeConstants() {
        super();
    }
    
    static{
        // The variable is reused, but each classification gets a new list, so earlier entries keep
        // their own contents; list order follows the add calls, for example the paper list holds
        // dysy before dyg.
        List<String> types = new ArrayList<String>();
        types.add(RIGHT_TYPE_APP_DAIBIAN);//代办权限
        types.add(RIGHT_TYPE_APP_DAISHEN);//待审权限
        types.add(RIGHT_TYPE_APP_YIQIANFA);//已签发权限
        hRightTypes.put(RIGHT_CLASSIFY_APP,types);
        
        types = new ArrayList<String>();
        types.add(RIGHT_TYPE_WEB_DAIBIAN);//web代办权限
        types.add(RIGHT_TYPE_WEB_DAISHEN);//web待审权限
        types.add(RIGHT_TYPE_WEB_YIQIANFA);//已签发权限
        hRightTypes.put(RIGHT_CLASSIFY_WEB,types);
        
        types = new ArrayList<String>();
        types.add(RIGHT_TYPE_NEWSPAPER_JINRIGAO);//报纸监控中心
        types.add(RIGHT_TYPE_NEWSPAPER_SHANGBANGAO);//报纸未签稿
        types.add(RIGHT_TYPE_NEWSPAPER_YIQIANGAO);//报纸已签稿
        types.add(RIGHT_TYPE_NEWSPAPER_DAYANGSHENYUE);//报纸大样审阅
        types.add(RIGHT_TYPE_NEWSPAPER_DAIYONGGAO);//报纸待用稿
        hRightTypes.put(RIGHT_CLASSIFY_NEWSPAPER,types);
        
        types = new ArrayList<String>();
        types.add(RIGHT_TYPE_GROUP_USERMGR);//用户管理
        types.add(RIGHT_TYPE_GROUP_GROUPMGR);//机构管理
        types.add(RIGHT_TYPE_GROUP_ROLEMGR);//角色管理
        hRightTypes.put(RIGHT_CLASSIFY_GROUP,types);
        
        types = new ArrayList<String>();
        types.add(RIGHT_TYPE_IWO_PERSONAL);//个人主页
        types.add(RIGHT_TYPE_IWO_RECEIVED);//已收文箱
        types.add(RIGHT_TYPE_IWO_DOCRECORD);//文件管理
        types.add(RIGHT_TYPE_IWO_FUSEDAIBIAN);//融合待办收文箱
        types.add(RIGHT_TYPE_IWO_FUSESHENQIAN);//融合待签收文箱
        types.add(RIGHT_TYPE_IWO_SHAREDOC);//共享管理
        types.add(RIGHT_TYPE_IWO_XINHUARELEASE);//新华通稿
        types.add(RIGHT_TYPE_IWO_COLLECT);//收藏稿管理
        types.add(RIGHT_TYPE_IWO_WASTE);//废稿
        types.add(RIGHT_TYPE_IWO_MATERIAL);//素材
        types.add(RIGHT_TYPE_IWO_SPECIALRIGHTFORDOC);//特殊权限体现
        hRightTypes.put(RIGHT_CLASSIFY_IWO,types);

    }
    
    /**
     * Returns the stored list itself, not a copy, so changes a caller makes are seen by later
     * callers. A null argument or a classification without an entry gives null: "configmodule" or
     * "product" return null, while "app" returns daibian, daishen and yiqianfa in that order.
     */
    public static List<String> getRightTypes(String _sClassify){
        if(_sClassify==null)return null;
        return hRightTypes.get(_sClassify);
    }

    /**
     * 返回系统支持的分类类型
     * 动态从配置文件 right.classify.properties 读取，需在配置文件中指定分类
     */
    public static Map<String, String> getRightTypes() {
        // A new map per call, so callers may change it freely.
        Map<String,String> actions = new HashMap<String,String>();

        Properties props = new Properties();
        try {
            // Only the first resource found under this name is loaded; if none exists, props stays
            // empty and the empty map is returned below.
            Iterator<?> itConfigFiles = WCMDiscoveryFactory.getDiscovery().getResources(
                    "right.classify.properties");
            if (itConfigFiles.hasNext()) {
                URL urlConfigFile = (URL) itConfigFiles.next();
                props.load(new InputStreamReader(urlConfigFile.openStream(),"UTF-8"));
            }
        } catch (IOException e) {
            // A read failure returns the empty map rather than throwing; any entries read before
            // the failure are dropped.
            return actions;
        }
        if(props.isEmpty()){
            return actions;
        }
        // Copies every key and value as strings; Properties.load only produces strings, so the
        // casts hold for a loaded file. The result is a HashMap, so the file's order is not kept.
        for(Object key : props.keySet()){
            actions.put((String)key,(String)props.get(key));
        }
        return actions;
    }
    
    
    
}
