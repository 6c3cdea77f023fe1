/*
 * Resolves an integer object type to its Class using the ObjectTypeConfig entries held by
 * XMLConfigServer. A shared instance builds the type-to-class map once, on first use, and every
 * later lookup reads that map.
 */
package com.calbedor.infra.persistent;

import com.calbedor.infra.config.XMLConfigServer;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * 根据对象类型值查询相应的CLASS
 */
public class ObjectTypesFinder
{

    private Map m_hObjectTypes = null;

    private static ObjectTypesFinder s_oFinder = new ObjectTypesFinder();

    public ObjectTypesFinder()
    {
    }

    /**传入类型值，查询相应的对象类*/
    public static Class findObjectClassByType(int nObjectType)
    {

        // The type is boxed to an Integer key; a type with no configured entry returns null.
        return (Class) s_oFinder.getObjectTypes().get(new Integer(nObjectType));
    }

    /**
     * Synchronized, and it checks the map again, so concurrent first calls build the map only
     * once.
     */
    private synchronized void init()
    {
        if (m_hObjectTypes != null)
        {
            return;
        }

        // 加载所有对象类型配置项
        List confs = XMLConfigServer.getInstance().getConfigObjects(ObjectTypeConfig.class);

        int nSize = confs.size();
        Map hObjectTypes = new Hashtable(nSize);
        for (int i = 0; i < nSize; i++)
        {
            ObjectTypeConfig nowConf = (ObjectTypeConfig) confs.get(i);
            // Null entries are skipped; when two entries share a type, the one later in the list
            // replaces the earlier one.
            if (nowConf != null)
            {
                // 注册类型与类名的对应
                hObjectTypes.put(new Integer(nowConf.getObjectType()), nowConf.getObjectClass());
            }
        }

        // The field is assigned only after the map has been filled, so a non-null field always
        // refers to a complete map.
        m_hObjectTypes = hObjectTypes;
    }

    private Map getObjectTypes()
    {
        if (m_hObjectTypes == null)
        {
            init();
        }
        return m_hObjectTypes;
    }

}
