/*
 * Resolves and calls the lifecycle listeners registered for a persisted object's class. The
 * listener index is loaded lazily from every MonitorHostConfig into a map from a
 * class-name-and-event-type key to an array of listeners in configuration order. The first lookup
 * per key also walks the class's interfaces and superclass recursively, appends parent listeners
 * flagged as inheritable, stores the merged array under the child's key and records the key as
 * resolved. The notify methods fetch that array and cast each listener to the matching event
 * interface before calling it. doShutdown clears all three maps, so the next lookup reloads
 * configuration.
 */
package com.calbedor.infra.persistent.listener;

import com.calbedor.DreamFactory;
import com.calbedor.infra.BaseServer;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.config.XMLConfigServer;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.CMyString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 对象监听服务类。返回监听某个类或者类型的监听器，然后遍历该监听器调用事件方法。
 * 其中会涉及到继承的问题，子类除了自己的监听器，也会调用父类(接口)中允许子类使用的监听器事件。
 */
public class ObjectLCMonitorServer extends BaseServer implements
        IObjectLCListenerOnBeforeAdd, IObjectLCListenerOnAdd,
        IObjectLCListenerOnDel, IObjectLCListenerOnModify
{
    public static ObjectLCMonitorServer getMonitorServer()
    {
        return (ObjectLCMonitorServer) DreamFactory
                .createObjectById("ObjectLCMonitorServer");
    }

    /**
     * 具体业务开始之前
     */
    public static final int EVENT_TYPE_ADD_BEFORE = -1;

    /**
     * 具体业务添加完成之后
     */
    public static final int EVENT_TYPE_ADD = 1;

    /**
     * 具体业务编辑完成之后
     */
    public static final int EVENT_TYPE_EDIT_AFTER = 2;

    /**
     * 具体业务删除之前
     */
    public static final int EVENT_TYPE_DELETE_BEFORE = 3;

    /**
     * 具体业务删除之后
     */
    public static final int EVENT_TYPE_DELETE_AFTER = 4;
    
    /**
     * 具体业务编辑之前
     */
    public static final int EVENT_TYPE_EDIT_BEFORE = 5;

    /**
     * Every event type loadListeners builds a key for, per configured class.
     */
    public static final int[] EVENT_TYPES =
    { EVENT_TYPE_ADD_BEFORE, EVENT_TYPE_ADD, EVENT_TYPE_EDIT_AFTER,
            EVENT_TYPE_DELETE_BEFORE, EVENT_TYPE_DELETE_AFTER,EVENT_TYPE_EDIT_BEFORE };

    /**
     * Event types given to a listener whose eventType is null or blank; add-before, delete-after
     * and edit-before must be listed explicitly.
     */
    public static final int[] EVENT_TYPES_DEFAULT =
    { EVENT_TYPE_ADD, EVENT_TYPE_EDIT_AFTER, EVENT_TYPE_DELETE_BEFORE };

    /**
     * Maps a key such as "com.x.Doc_1" to an IObjectLCListener array; null until loadConfig runs,
     * and later extended with inherited listeners by getListenersByTypeAndClass.
     */
    private Map m_hmListenersIndexs = null;

    /**
     * 记录已经搜索过继承监听器的key，
     * 之后的查询直接使用缓存结果，不再重复搜索父类(接口)。
     */
    private Map<String, Boolean> m_hmStatus = null;
    
    /**
     * 是否能被子类继承 
     */
    private Map<String, Boolean> m_hmCanUsedInChildren = null;

    public IObjectLCListener[] getListeners(int eventType, BaseObj obj)
    {
        return getListenersByTypeAndClass(eventType, obj.getClass());
    }

    /**
     * Returns the class's own listeners followed by inherited ones, or null when there are none;
     * the parent walk runs once per class and event type, after which the stored result is reused.
     */
    private IObjectLCListener[] getListenersByTypeAndClass(int eventType,
            Class clazz)
    {
        if (clazz == null)
        {
            return null;
        }
        // Example: class com.x.Doc with EVENT_TYPE_DELETE_BEFORE gives "com.x.Doc_3";
        // EVENT_TYPE_ADD_BEFORE gives "com.x.Doc_-1".
        String sKey = makeKey(eventType, clazz.getName());
        // Going through getListenersIndexs loads configuration if needed, which also makes
        // m_hmListenersIndexs non-null for the put below.
        IObjectLCListener[] listeners = (IObjectLCListener[]) getListenersIndexs()
                .get(sKey);

        // 初始化状态
        if (m_hmStatus == null)
        {
            m_hmStatus = new HashMap<String, Boolean>();
        }

        // A resolved key returns the stored array as is, including null when neither the class nor
        // its ancestors had listeners.
        if (m_hmStatus.containsKey(sKey))
        {
            // 表示已经检测过，不存在/存在监听器，全部使用缓存处理
            return listeners;
        }

        // Each ancestor is resolved and marked through the same method, so shared ancestors are
        // walked only once.
        IObjectLCListener[] parentListeners = getParentListeners(eventType,clazz);
        if (parentListeners != null && parentListeners.length > 0)
        {
            // 检测新监听器是否能被这个类继续继承使用
            // 重复的监听器不会被删除，只能在配置上避免
            int length = 0;
            if (listeners != null && listeners.length > 0)
            {
                length = listeners.length;
            }
            // Own listeners come first, then inherited ones: own [A] with parents [B, C] gives [A,
            // B, C].
            IObjectLCListener[] newListeners = new IObjectLCListener[length
                    + parentListeners.length];

            if (length > 0)
            {
                System.arraycopy(listeners, 0, newListeners, 0, length);
                System.arraycopy(parentListeners, 0, newListeners, length,
                        parentListeners.length);
                listeners = newListeners;
            }
            else
            {
                // The parent array is stored directly; getParentListeners builds a fresh array per
                // call, so no other key holds it.
                listeners = parentListeners;
            }

            // 将新的数据保存
            m_hmListenersIndexs.put(sKey, listeners);
            newListeners = null;
            parentListeners = null;
        }
        // 修改一次状态,下一次就不会继续搜索这个类的继承监听器了
        m_hmStatus.put(sKey, Boolean.TRUE);
        return listeners;
    }

    /**
     * Collects, from the direct interfaces and then the direct superclass, the listeners flagged
     * as inheritable under that parent's key, returning them in that order or null if none.
     */
    private IObjectLCListener[] getParentListeners(int eventType,
            Class clazz)
    {
        if (clazz == null)
        {
            return null;
        }
        // For an interface, getInterfaces gives its super-interfaces and no superclass is added;
        // for java.lang.Object both are empty, which ends the recursion.
        Class[] classes = clazz.getInterfaces();
        if (!clazz.isInterface())
        {
            // 只对与一个类继承，接口无父类
            Class parentClazz = clazz.getSuperclass();
            if (parentClazz != null)
            {
                if (classes == null || classes.length == 0)
                {
                    // 只继承一个类
                    classes = new Class[1];
                    classes[0] = parentClazz;
                }
                else
                {
                    // 同时继承多个接口
                    int posj = classes.length;
                    // Example: a class implementing I1 and I2 and extending P gives [I1, I2, P],
                    // so superclass listeners follow interface listeners.
                    Class[] clazzTemp = new Class[posj + 1];
                    System.arraycopy(classes, 0, clazzTemp, 0, posj);
                    clazzTemp[posj] = parentClazz;
                    classes = clazzTemp;
                    clazzTemp = null;
                }
            }
        }

        List lisResult = new ArrayList();

        if (classes != null && classes.length > 0)
        {
            // 循环每一个类，获取监听器
            for (int i = 0; i < classes.length; i++)
            {
                // 获取当前类型的监听器
                IObjectLCListener[] listeners = null;
                // The parent is resolved fully, so its array already holds its own inherited
                // listeners; this is how a listener passes down more than one level.
                listeners = getListenersByTypeAndClass(eventType,classes[i]);
                
                // Keeps only listeners flagged under the parent's key, either by usedInChildren
                // configuration or by registerCanUsedInChildren.
                List list = getListenersCanUsedInChildern(eventType,classes[i],listeners);
                if(list.size() == 0)
                {
                    // 没有可用的监听器
                    continue;
                }
                else
                {
                    // 保存父类中允许给子类使用的监听器
                    lisResult.addAll(list);
                }
            }
        }
        if (lisResult.size() == 0)
        {
            return null;
        }
        Object[] newListeners = lisResult.toArray();
        IObjectLCListener[] result = new IObjectLCListener[lisResult.size()];
        System.arraycopy(newListeners, 0, result, 0, newListeners.length);
        // Flags every inherited listener under this class's key too, so this class's own
        // subclasses can inherit them in turn.
        registerCanUsedInChildren(result, eventType, clazz.getName());
        return result;
    }

    /**
     * Marks each listener inheritable for destClsName and eventType with a composite key such as
     * "com.x.Doc_1_com.y.AuditListener"; the flag belongs to the listener class, not the instance.
     */
    private void registerCanUsedInChildren(IObjectLCListener[] listeners,int eventType,String destClsName)
    {
        if(listeners == null || listeners.length == 0 || destClsName == null)
        {
            return;
        }
        for(int i=0;i<listeners.length;i++)
        {
            IObjectLCListener listener = listeners[i];
            if(listener != null)
            {
                String key = makeKey(eventType,destClsName);
                key = makeKey(key,listener.getClass().getName());
                // The map is non-null here because getParentListeners only has results when
                // getListenersCanUsedInChildern found it populated.
                m_hmCanUsedInChildren.put(key, true);
            }
        }
    }

    /**
     * Filters the given listeners, or the indexed ones for clazz when none are passed, to those
     * flagged for this class and event type; returns an empty list, never null, when nothing
     * qualifies or nothing was ever flagged.
     */
    private List<IObjectLCListener> getListenersCanUsedInChildern(int eventType,Class clazz,IObjectLCListener[] listeners)
    {
        List<IObjectLCListener> lisResult = new ArrayList<IObjectLCListener>();
        if(m_hmCanUsedInChildren == null || clazz == null)
        {
            return lisResult;
        }
        String key = makeKey(eventType,clazz.getName());
        if(listeners == null)
        {
            listeners = (IObjectLCListener[]) getListenersIndexs().get(key);
        }
        if(listeners == null || listeners.length == 0)
        {
            return lisResult;
        }
        int length = listeners.length;
        for(int i=0;i<length;i++)
        {
            IObjectLCListener listener = listeners[i];
            // Matching is by class name, so two configured listeners of the same class under one
            // key share one flag.
            String sTempKey = makeKey(key,listener.getClass().getName());
            if(m_hmCanUsedInChildren.containsKey(sTempKey))
            {
                lisResult.add(listener);
            }
        }
        return lisResult;
    }
    
    /**
     * Returns only what the index holds for this exact class: configured listeners, plus inherited
     * ones only if this key was already resolved; may be null.
     */
    public IObjectLCListener[] getListeners(int eventType, Class clazz)
    {
        return (IObjectLCListener[]) getListenersIndexs().get(
                makeKey(eventType, clazz.getName()));
    }

    /**
     * Checks only the exact runtime-class key, so it can be false while getListeners(int, BaseObj)
     * would still find inherited listeners not yet resolved.
     */
    public boolean isDoNotify(int eventType, BaseObj obj)
    {
        return getListenersIndexs().containsKey(
                makeKey(eventType, obj.getClass().getName()));
    }

    private String makeKey(int eventType, String clsName)
    {
        return clsName + "_" + eventType;
    }

    /**
     * 同时持有srcKey和clsName时使用此方法准确获取key
     */
    private String makeKey(String srcKey,String clsName)
    {
        return srcKey + "_" + clsName;
    }

    /* *****************************************************************************************
     * 调用所有监听器的方法
     * *****************************************************************************************
     * */
    // 添加前监听事件
    public void notifyOnBeforeAddObj(BaseObj obj) throws WCMException
    {
        // 获取监听器
        IObjectLCListener[] listeners = getListeners(EVENT_TYPE_ADD_BEFORE,
                obj);
        // getListeners returns null for a class with no listeners of its own or inherited, and
        // this loop checks for it.
        for (int i = 0; listeners != null && i < listeners.length; i++)
        {
            // 遍历监听器，执行添加事件
            try
            {
                ((IObjectLCListenerOnBeforeAdd) listeners[i])
                        .notifyOnBeforeAddObj(obj);
            }
            catch (ClassCastException ex)
            {
                // A listener that does not implement IObjectLCListenerOnBeforeAdd ends the loop
                // here, so later listeners are not notified.
                throw new WCMException((I18NMessage.get(
                                ObjectLCMonitorServer.class, "ObjectLCMonitorServer.label1", "指定的Listener[")
                                + listeners[i].getClass().getName()
                                + I18NMessage.get(ObjectLCMonitorServer.class, "ObjectLCMonitorServer.label2",
                                        "]不是[")
                                + IObjectLCListenerOnBeforeAdd.class
                                + I18NMessage.get(ObjectLCMonitorServer.class, "ObjectLCMonitorServer.label3",
                                        "]的实现！")));
            }
        }
    }

    // 添加后监听事件
    public void notifyOnAddObj(BaseObj obj) throws WCMException
    {
        // 获取监听器
        IObjectLCListener[] listeners = getListeners(EVENT_TYPE_ADD, obj);
        // Listeners run in array order, own before inherited; a WCMException from any listener
        // propagates and skips the rest.
        for (int i = 0; listeners != null && i < listeners.length; i++)
        {
            // 遍历监听器，执行添加事件
            try
            {
                ((IObjectLCListenerOnAdd) listeners[i]).notifyOnAddObj(obj);
            }
            catch (ClassCastException ex)
            {
                throw new WCMException((I18NMessage.get(
                                ObjectLCMonitorServer.class, "ObjectLCMonitorServer.label1", "指定的Listener[")
                                + listeners[i].getClass().getName()
                                + I18NMessage.get(ObjectLCMonitorServer.class, "ObjectLCMonitorServer.label2",
                                        "]不是[")
                                + IObjectLCListenerOnAdd.class
                                + I18NMessage.get(ObjectLCMonitorServer.class, "ObjectLCMonitorServer.label3",
                                        "]的实现！")));
            }
        }
    }

    // 删除监听事件
    public void notifyOnDelObj(BaseObj obj, int eventType) throws WCMException
    {
        // 获取监听器
        IObjectLCListener[] listeners = getListeners(eventType, obj);
        // The caller's eventType picks the key and is passed on to each listener, so one method
        // serves delete-before and delete-after registrations.
        for (int i = 0; listeners != null && i < listeners.length; i++)
        {
            // 遍历监听器，执行删除事件
            try
            {
                ((IObjectLCListenerOnDel) listeners[i]).notifyOnDelObj(obj,
                        eventType);
            }
            catch (ClassCastException ex)
            {
                throw new WCMException((I18NMessage.get(
                                ObjectLCMonitorServer.class, "ObjectLCMonitorServer.label1", "指定的Listener[")
                                + listeners[i].getClass().getName()
                                + I18NMessage.get(ObjectLCMonitorServer.class, "ObjectLCMonitorServer.label2",
                                        "]不是[")
                                + IObjectLCListenerOnDel.class
                                + I18NMessage.get(ObjectLCMonitorServer.class, "ObjectLCMonitorServer.label3",
                                        "]的实现！")));
            }
        }
    }

    // 编辑监听事件
    public void notifyOnModifyObj(BaseObj obj, int eventType)
            throws WCMException
    {
        // 获取监听器
        IObjectLCListener[] listeners = getListeners(eventType, obj);
        // As with deletion, eventType selects the registrations notified, such as
        // EVENT_TYPE_EDIT_BEFORE or EVENT_TYPE_EDIT_AFTER.
        for (int i = 0; listeners != null && i < listeners.length; i++)
        {
            // 遍历监听器，执行编辑事件
            try
            {
                ((IObjectLCListenerOnModify) listeners[i])
                        .notifyOnModifyObj(obj,eventType);
            }
            catch (ClassCastException ex)
            {
                throw new WCMException((I18NMessage.get(
                                ObjectLCMonitorServer.class, "ObjectLCMonitorServer.label1", "指定的Listener[")
                                + listeners[i].getClass().getName()
                                + I18NMessage.get(ObjectLCMonitorServer.class, "ObjectLCMonitorServer.label2",
                                        "]不是[")
                                + IObjectLCListenerOnModify.class
                                + I18NMessage.get(ObjectLCMonitorServer.class, "ObjectLCMonitorServer.label3",
                                        "]的实现！")), ex);
            }
        }
    }

    /* *****************************************************************************************
     * 其它方法
     * *****************************************************************************************
     * */

    private Map getListenersIndexs()
    {
        // Every lookup except getListenersMap passes through here, so a lookup after doShutdown
        // reloads the configuration.
        if (m_hmListenersIndexs == null)
        {
            loadConfig();
        }
        return m_hmListenersIndexs;
    }

    /**
     * Dropping all three maps means inheritance resolution and inheritable flags are rebuilt along
     * with the index on the next load.
     */
    private void clear()
    {
        m_hmListenersIndexs.clear();
        m_hmListenersIndexs = null;
        if(m_hmCanUsedInChildren != null)
        {
            m_hmCanUsedInChildren.clear();
            m_hmCanUsedInChildren = null;
        }
        if(m_hmStatus != null)
        {
            m_hmStatus.clear();
            m_hmStatus = null;
        }
    }

    private void loadConfig()
    {
        if (m_hmListenersIndexs != null)
        {
            return;
        }
        List configObjects = XMLConfigServer.getInstance().getConfigObjects(
                MonitorHostConfig.class);
        m_hmListenersIndexs = new HashMap(configObjects.size());
        for (int i = 0; i < configObjects.size(); i++)
        {
            // Several host configs naming the same class append to one array, since loadListeners
            // extends the existing entry for the key.
            loadListeners((MonitorHostConfig) configObjects.get(i));
        }
    }

    private void loadListeners(MonitorHostConfig hostConfig)
    {
        // A host with no listeners adds no keys, which also keeps the list given to
        // findListenerConfigsByEventType non-empty.
        if (hostConfig.getListeners().size() <= 0)
        {
            return;
        }
        String key;
        List suffixListeners;
        for (int i = 0; i < EVENT_TYPES.length; i++)
        {
            suffixListeners = findListenerConfigsByEventType(EVENT_TYPES[i],
                    hostConfig.getListeners());
            // A key is built for every event type, but loadListeners stores it only when some
            // config matches, so an absent key means no listeners.
            key = makeKey(EVENT_TYPES[i], hostConfig.getClassName());
            loadListeners(suffixListeners,key);
        }
    }

    /**
     * Returns, in list order, the configs whose event types include eventType: eventType 4 matches
     * a config with "3,4" but not one with a blank type, which defaults to 1, 2 and 3.
     */
    private List findListenerConfigsByEventType(int eventType, List list)
    {
        if (list.size() <= 0)
        {
            return null;
        }
        List lisResult = new ArrayList();
        for (int i = 0; i < list.size(); i++)
        {
            // 遍历配置列表
            ObjectLCListenerConfig config = (ObjectLCListenerConfig) list
                    .get(i);
            int[] eventTypes = null;
            String sEventType = config.getEventType();
            if (sEventType == null || sEventType.trim().length() == 0)
            {
                eventTypes = EVENT_TYPES_DEFAULT;
            }
            else
            {
                eventTypes = CMyString.splitToInt(sEventType, ",");
            }
            for (int j = 0; j < eventTypes.length; j++)
            {
                if (eventTypes[j] == eventType)
                {
                    // 找到和请求的事件类型匹配的监听器
                    lisResult.add(config);
                    break;
                }
            }
        }
        return lisResult;
    }

    /**
     * Appends the matching configs' listeners to whatever array the key already holds, creating
     * each bean through getBean.
     */
    private void loadListeners(List list, String key)
    {
        int size = list.size();
        if (size <= 0)
        {
            return;
        }
        IObjectLCListener[] listeners = (IObjectLCListener[]) m_hmListenersIndexs
                .get(key);
        if (listeners == null)
        {
            listeners = new IObjectLCListener[0];
        }
        IObjectLCListener[] newListeners = new IObjectLCListener[size
                + listeners.length];
        // 先放入已有的Listener
        for (int j = 0; j < listeners.length; j++)
        {
            newListeners[j] = listeners[j];
        }
        for (int i = 0; i < size; i++)
        {
            ObjectLCListenerConfig config = (ObjectLCListenerConfig) list
                    .get(i);
            // getBean caches the instance in the config, so one listener object is shared across
            // every event-type key of that config.
            newListeners[listeners.length + i] = config.getBean();
            // Only a case-insensitive "true" marks the listener inheritable for this class and
            // event type; otherwise only the configured class uses it.
            if(config.getUsedInChildren() != null && "true".equalsIgnoreCase(config.getUsedInChildren()))
            {
                // 设置此监听器是否可被继承使用，默认为不使用
                if(m_hmCanUsedInChildren == null)
                {
                    m_hmCanUsedInChildren = new HashMap<String, Boolean>();
                }
                String sTempKey = makeKey(key,config.getBean().getClass().getName());
                m_hmCanUsedInChildren.put(sTempKey, true);
            }
        }
        m_hmListenersIndexs.put(key, newListeners);
        newListeners = null;
    }

    /**
     * Returns the live index without loading it, so it is null before the first load and after
     * shutdown, and shows inherited listeners only for keys already resolved.
     */
    public Map getListenersMap()
    {
        return this.m_hmListenersIndexs;
    }

    protected void doShutdown()
    {
        clear();
    }

    protected boolean doStart()
    {
        // Loading here creates every listener bean at start rather than on the first notification.
        loadConfig();
        return true;
    }
}
