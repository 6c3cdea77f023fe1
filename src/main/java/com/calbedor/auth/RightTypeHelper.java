/*
 * Loads right.classify.properties once and derives two lookups from it: root classifications,
 * which are keys without a dot, mapped to their values, and each classification mapped to the
 * lower-cased keys that start with it. Every public getter calls the synchronized init on first
 * use, and init re-checks its state, so concurrent first calls load the file once. A missing file
 * or a read error surfaces as WCMException from whichever getter triggered the load.
 */
package com.calbedor.auth;

import com.calbedor.infra.common.WCMException;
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
 * 权限类型助手类:方便读取权限类型配置属性
 *
 */
public class RightTypeHelper {

        /**
         * Set before the two maps are built, while m_hRightChildren is assigned last in init.
         */
        private static Properties m_propRightTypes = null;
        private static Map<String, List<String>> m_hRightChildren = null;
        private static Map<String, String> m_hRootTypes = null;

        public static String getRightTypeName(String _sRightType) throws WCMException{
            if(m_propRightTypes==null)init();
            // The key is lower-cased before lookup, so only keys written in lower case in the file
            // are found; a null argument throws NullPointerException.
            return m_propRightTypes.getProperty(_sRightType.toLowerCase());
        }
        
        public static List<String> getRightTypesChildren(String _sRightType) throws WCMException{
            if(m_hRightChildren==null)init();
            // Null for an unknown key; every root classification maps to a list, possibly empty.
            return m_hRightChildren.get(_sRightType.toLowerCase());
        }
        
        /**
         * Tests m_hRightChildren, which init assigns last, so m_hRootTypes is complete once this
         * check passes.
         */
        public static Map<String,String> getRootTypes() throws WCMException{
            if(m_hRightChildren==null)init();
            return m_hRootTypes;
        }
        
        /**
         * The re-check under the lock lets a thread that waited on another's load return without
         * reading the file again.
         */
        private static synchronized void init() throws WCMException{
            if((m_propRightTypes!=null)&&(m_hRightChildren!=null))
                return;
            OrderProperties props = new OrderProperties();
            try {
                Iterator<?> itConfigFiles = WCMDiscoveryFactory.getDiscovery().getResources(
                        "right.classify.properties");
                if (itConfigFiles.hasNext()) {
                    URL urlConfigFile = (URL) itConfigFiles.next();
                    props.load(new InputStreamReader(urlConfigFile.openStream(),"UTF-8"));
                }else{
                    throw new WCMException("权限配置文件不存在！");
                }
            } catch (IOException e) {
                throw new WCMException("权限配置信息初始化出现异常",e);
            }
            m_propRightTypes = props;
            m_hRootTypes = new HashMap<String, String>();
            Map<String, List<String>> hTemp = new HashMap<String, List<String>>();
            List<String> lChildren;
            String sKey,sParentName;
            int nPos;
            for(Object key : props.keySet()){
                sKey = ((String)key).toLowerCase();
                // Only a dot after the first character makes a child: "app.daibian" goes into the
                // list for "app", and "a.b.c" goes under "a". A key with no dot, or one starting
                // with a dot, is treated as a root.
                nPos = sKey.indexOf(".");
                if(nPos>0){
                    sParentName = sKey.substring(0, nPos).toLowerCase();
                    lChildren = hTemp.get(sParentName);
                    if(lChildren==null){
                        lChildren = new ArrayList<String>();
                        hTemp.put(sParentName, lChildren);
                    }
                    // Avoids duplicates when two file keys differ only in case and so lower-case
                    // to the same text.
                    if(!lChildren.contains(sKey)){
                        lChildren.add(sKey);
                    }
                    continue;
                }else{//设置为父节点
                    m_hRootTypes.put(sKey,props.getProperty(sKey));
                    // A child key may have been met first and already created this list; keeping
                    // it preserves those children.
                    if(!hTemp.containsKey(sKey)){
                        lChildren = new ArrayList<String>();
                        hTemp.put(sKey, lChildren);
                    }
                }
            }
            // Published only after the loop, so the getters never see a partly built map.
            m_hRightChildren = hTemp;
        }
    }
