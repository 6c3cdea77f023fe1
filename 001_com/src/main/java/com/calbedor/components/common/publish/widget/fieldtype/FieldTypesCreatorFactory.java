/*
 * Keeps a static registry that maps a field-type id to a creator class and builds creator
 * instances from it. The first call to getTypeCreator or getFieldTypes runs load, which gets every
 * IFieldTypesCreator implementor from the discovery service, instantiates each one to read its id
 * and stores the class through register. Each later call creates fresh instances, and
 * getFieldTypes returns all of them sorted by type order.
 */
package com.calbedor.components.common.publish.widget.fieldtype;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.discover.IDiscovery;
import com.calbedor.infra.util.WCMDiscoveryFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 编辑器字段类型工厂类
 */
@SuppressWarnings("unchecked")
public class FieldTypesCreatorFactory {

    private static Logger logger = Logger.getLogger(FieldTypesCreatorFactory.class);

    /**
     * Maps an Integer type id to a Class. It is shared by all callers and filled by load or by
     * direct register calls.
     */
    private static Map mFieldTypeMapping = new HashMap();

    public FieldTypesCreatorFactory() {
    }

    private static boolean mIsLoaded = false;

    private static synchronized void load() throws WCMException {
        if (mIsLoaded)
            return;
        // The flag is set before discovery runs, so a class that fails to load is never retried;
        // its failure is only logged.
        mIsLoaded = true;
        IDiscovery discovery = WCMDiscoveryFactory.getDiscovery();
        Iterator itr = discovery.getImplementors(IFieldTypesCreator.class.getName());
        while (itr.hasNext()) {
            String sClassName = (String) itr.next();
            try {
                Class objClass = Class.forName(sClassName);
                IFieldTypesCreator instance = (IFieldTypesCreator) objClass.newInstance();
                int nFieldType = instance.getTypeId();
                // A duplicate id makes register throw. The catch below logs it and keeps the class
                // registered first, so discovery order decides which one wins.
                register(nFieldType, objClass);
            } catch (Exception e) {
                logger.error("加载IFieldTypesCreator出现错误。", e);
            }
        }
    }

    /**
     * Does not call load, so an id registered here before the first lookup makes the discovered
     * creator with that id fail to register.
     */
    public static void register(int nFieldType, Class objClass) throws WCMException {
        if (mFieldTypeMapping.get(new Integer(nFieldType)) != null) {
            throw new WCMException("字段类型【Id=" + nFieldType + "】已经被使用了，请使用1000以上的数字。");
        }

        mFieldTypeMapping.put(new Integer(nFieldType), objClass);
    }

    /**
     * 根据字段类型id获取对应的字段类型
     */
    public static IFieldTypesCreator getTypeCreator(int nFieldType) throws WCMException {
        load();
        // An unregistered id gives a null class; the exception that follows is caught, logged at
        // debug level, and null is returned.
        Class objClass = (Class) mFieldTypeMapping.get(new Integer(nFieldType));
        try {
            return (IFieldTypesCreator) objClass.newInstance();
        } catch (Exception e) {
            logger.debug("创建IFieldTypesCreator出现错误[" + objClass + "]", e);
            return null;
        }
    }

    /**
     * 获取所有的字段类型信息
     */
    public static List getFieldTypes() throws WCMException {
        load();
        List lsFieldTypes = new ArrayList();
        for (Iterator it = mFieldTypeMapping.keySet().iterator(); it.hasNext();) {
            Object itKey = it.next();
            Class objClass = (Class) mFieldTypeMapping.get(itKey);
            try {
                IFieldTypesCreator oFieldType = (IFieldTypesCreator) objClass.newInstance();
                lsFieldTypes.add(oFieldType);
            } catch (Exception e) {
                logger.error("将字段类型由map结构转成list结构出错。", e);
            }
        }

        // Sorts ascending by getTypeOrder, so normal text (10) comes before true-or-false (20).
        // The sort is stable, so equal orders such as 130 keep map iteration order, and a failing
        // getter counts as equal.
        Collections.sort(lsFieldTypes, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                try {
                    IFieldTypesCreator IO1 = (IFieldTypesCreator) o1;
                    int nOrder1 = IO1.getTypeOrder();
                    IFieldTypesCreator IO2 = (IFieldTypesCreator) o2;
                    int nOrder2 = IO2.getTypeOrder();
                    return nOrder1 - nOrder2;
                } catch (Exception e) {
                    logger.error("执行排序过程出现错误。", e);
                }

                return 0;
            }
        });
        return lsFieldTypes;
    }
}
