/*
 * Registry of field-sync plugins, mapping a table name to a list of instances. On first use, init
 * gets the IDocumentFieldsSyn implementors from WCMDiscoveryFactory and creates each once to read
 * getRegisterTables. Every listed table, upper-cased, then gets a fresh instance of that class.
 * Callers can also register classes directly, and getDocumentFieldSyn returns a table's list.
 */
package com.calbedor.components.metadata.center;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.WCMDiscoveryFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 同步字段工厂 可接插任意数量的字段同步的插件
 */
public class DocumentFieldsSynFactory {
	
	private static Map m_Cache = null;
    private static void init() throws WCMException {
        if (m_Cache != null)
            return;
        // The map is assigned before discovery, so the init calls inside the registration methods
        // return at once instead of recursing. It also means discovery never runs again, even
        // after it has failed.
        m_Cache = new HashMap();

        Iterator i = WCMDiscoveryFactory.getDiscovery().getImplementors(IDocumentFieldsSyn.class.getName());
        if (i == null) {
            return;
        }
        while (i.hasNext()) {
            String classname = (String) i.next();
            registerDocumentFieldsSyn(classname);
        }
    }

    private static void registerDocumentFieldsSyn(String classname) throws WCMException {
        Class target = null;
        IDocumentFieldsSyn s = null;
        String tables[] = null;
        try {
            target = Class.forName(classname);
            // This probe instance only supplies the table names, and each table gets its own new
            // instance. A plugin listing two tables is therefore constructed three times.
            s = (IDocumentFieldsSyn) target.newInstance();
            tables = s.getRegisterTables();
            for (int c=0;c<tables.length;c++) {
                registerDocumentFieldsSyn(tables[c].toUpperCase(), s.getClass());
            }
        } catch (Exception e2) {
            throw new WCMException(I18NMessage.get(DocumentFieldsSynFactory.class,
                    "DocumentFieldsSynFactory.label1", "注册文档同步字段[class:")
                    + classname + I18NMessage.get(DocumentFieldsSynFactory.class,
                    "DocumentFieldsSynFactory.label2", "]出现异常"), e2);
        }
    }
    
    public static void registerDocumentFieldsSyn(String tableName,
        String classname) throws WCMException {
        init();
        Class target = null;
        try {
            target = Class.forName(classname);
            registerDocumentFieldsSyn(tableName, target);
        } catch (Exception e2) {
            throw new WCMException(I18NMessage.get(DocumentFieldsSynFactory.class,
                    "DocumentFieldsSynFactory.label3", "注册文档同步字段[key:")
                    + tableName + ";class:" + classname
                    + I18NMessage.get(DocumentFieldsSynFactory.class,
                            "DocumentFieldsSynFactory.label2", "]出现异常"), e2);
        }
    }
    
    public static void registerDocumentFieldsSyn(String tableName,
        Class classname) throws WCMException {
        init();
        // The key is stored exactly as passed, but lookups upper-case it, so direct callers must
        // pass upper-case names. The same class registered twice adds two instances.
        List cache = (List) m_Cache.get(tableName);
        if (cache == null) {
            cache = new ArrayList();
            m_Cache.put(tableName, cache);
        }
        try {
            Object s = classname.newInstance();
            cache.add(s);
        } catch (Exception e) {
            throw new WCMException(I18NMessage.get(DocumentFieldsSynFactory.class,
                    "DocumentFieldsSynFactory.label4", "新建[")
                    + classname + I18NMessage.get(DocumentFieldsSynFactory.class,
                            "DocumentFieldsSynFactory.label2", "]出现异常"), e);
        }
    }

    public static List getDocumentFieldSyn(String tableName) throws WCMException {
        init();
        // Returns null, not an empty list, when a table has no plugins.
        return (List) m_Cache.get(tableName.toUpperCase());
    }
}
