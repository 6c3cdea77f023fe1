/*
 * Carries object-change events and named messages between this server and the other cluster
 * members. On the sending side, each send method first checks that the cluster is running
 * (`isClusterRunning`, which can rebuild the `TRSWCMClusterServer` through the factory). It then
 * checks that the type is cached or has local listeners, packs the data and passes it to
 * `sendMsg`. On the receiving side, the receive methods rebuild the object, update the cache
 * manager for cached types and then call every listener registered for that type and event, or for
 * that message string. The four listener maps are built together by `loadConfigs` from discovered
 * `IClusterMsgReceiver` implementors, and any lookup that finds a map still null loads them first.
 * Event codes 1, 2 and 3 select the add, modify and delete maps.
 */
package com.calbedor.cluster;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ObjectTypeServer;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.cache.ICachedPOMgr;
import com.calbedor.infra.util.WCMDiscoveryFactory;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * <p>Title: 消息中心，负责对外提供消息收发及维护消息监听管道的接口</p>
 * <p>Description: 对外发布集群内消息，管理消息监听机制，对内负责集群服务器启动关闭等</p>
 */
public class ClusterMsgCenterImpl implements IClusterMsgCenter
{
    private static Logger logger = Logger.getLogger(ClusterMsgCenterImpl.class);
    
    /**
     * 对象ADD事件消息监听池，映射至WCM对象。
     */
    private HashMap m_hReceiversOfWCMObjOnAdd = null;
    
    /**
     * 对象MODIFY事件消息监听池，映射至WCM对象。
     */
    private HashMap m_hReceiversOfWCMObjOnModify = null;
    
    /**
     * 对象DEL事件消息监听池，映射至WCM对象。
     */
    private HashMap m_hReceiversOfWCMObjOnDel = null;
    
    /**
     * 自定义消息监听池，映射至消息字符串。
     */
    private HashMap m_hReceiversOfMessage = null;
    
    /**
     * 集群服务器上下文
     */
    private TRSWCMClusterServer m_oClusterServer = null;
    
    /**
     * 可否启动集群，由集群服务器启动时设置
     */
    private boolean m_bStartCluster = true;
    
    /**
     * 构造函数，完成集群服务器的初始化。
     *
     */
    public ClusterMsgCenterImpl()
    {
        // The class-wide lock means that concurrent constructions run the cluster server lookup
        // and the setting of the start flag one at a time.
        synchronized(ClusterMsgCenterImpl.class)
        {
            // If this fails, `m_bStartCluster` is false and every later send returns at once,
            // because nothing resets the flag to true unless `initClusterServer` succeeds.
            initClusterServer();
        }
    }

    /* (non-Javadoc)
     * @see com.calbedor.cluster.IClusterMsgCenter#receive(int, int, int)
     */
    public void receive(int iWCMType, int iWCMId, int iEventType)
            throws Exception
    {    	
    	if(logger.isDebugEnabled())
    	{
    		StringBuffer strBuf = new StringBuffer(128);
	    	strBuf.append("Cluster Msg Received: ObjType=").append(iWCMType)
	    		  .append(", ObjId=").append(iWCMId).append(", Event=")
	    		  .append(iEventType);
	    	
	    	logger.debug(strBuf);
	    	strBuf.setLength(0);
    	}

        //如果为空，说明调用该方法的时间早于消息监听机制启动，需要执行初始化加载。
        if(m_hReceiversOfWCMObjOnAdd == null)
            loadConfigs();
        
        // An unknown numeric type stops processing here with an exception, before the cache
        // manager or any listener is touched.
        Class clsObjType = ObjectTypeServer.get(iWCMType);
        if(clsObjType == null)
            throw new WCMException(I18NMessage.get(BaseObj.class, "BaseObj.label45", //$NON-NLS-1$
                		"指定类型[")+ //$NON-NLS-1$
        	         iWCMType+I18NMessage.get(BaseObj.class, "BaseObj.label46", //$NON-NLS-1$
                		"]的对象不存在！")); //$NON-NLS-1$
        
        //首先判断该类型已经为被缓存管理的对象，如果是，则要做缓存处理。
        ICachedPOMgr cachedMgr = (ICachedPOMgr)(DreamFactory.createObjectById("ICachedPOMgr"));
        // This one flag decides two things: whether the cache manager is notified for add and
        // delete, and whether the property sets are merged after the listeners run.
        boolean bCached = cachedMgr.isCached(clsObjType);
        
        // An add creates a fresh instance and loads it from the database, a modify reloads the
        // existing object, and a delete only looks it up. An unknown event or a missing object
        // throws, so the listeners below never get null.
        BaseObj currObj = makeCurrPOObject(clsObjType, iWCMId, iEventType);
        
        if(bCached)
        {
            // Only add (1) and delete (3) are pushed to the cache manager here. A modify (2)
            // reaches cached objects through the property merge after the listeners.
            switch (iEventType)
            {
            	case 1:
            		cachedMgr.notifyOnAddObj(currObj);
            		break;
            	case 3:
            		cachedMgr.notifyOnDelObj(currObj, 4);
            		break;
            }
        }

        //以实际的对象逐个通知所有相关监听者。如果事件为MODIFY则只需要通知MODIFY监听者。
        IClusterMsgReceiver[] receivers = findReceiversByWCMObj(iWCMType, iEventType);
        // A null array means nobody on this server subscribed to this type and event, so the loop
        // does nothing.
        for(int i=0; receivers != null && i<receivers.length; i++)
        {
            receivers[i].receive(currObj, iEventType);
        }
        
        //刷新缓存对象中的属性集，为同步集群中其他集群成员中的相同对象做准备。
        if(bCached && iEventType == 2){
        	// The old table is cleared and refilled in place rather than replaced, so anything
        	// holding a reference to this same `Hashtable` sees the new values. The new-properties
        	// table is then emptied.
        	Hashtable oldProperties = currObj.getProperties();
        	oldProperties.clear();
        	//将新属性集复制到原属性集中，而不是替换原属性集对象
        	Hashtable newProperties = currObj.getNewProperties();
        	oldProperties.putAll(newProperties);
        	
        	//原属性集已经复制完毕，新属性集可以清空
        	newProperties.clear();
        }
    }

    /* (non-Javadoc)
     * @see com.calbedor.cluster.IClusterMsgCenter#receive(int, int, int, java.util.Hashtable)
     */
    public void receive(int iWCMType, int iWCMId, int iEventType, Hashtable objProps)
            throws Exception
    {
    	if(logger.isDebugEnabled())
    	{
    		StringBuffer strBuf = new StringBuffer(256);
	    	strBuf.append("Cluster Msg Received: ObjType=").append(iWCMType)
	    		  .append(", ObjId=").append(iWCMId).append(", Event=")
	    		  .append(iEventType).append(". ObjProps=").append(objProps);
	    	
	    	logger.debug(strBuf);
	    	strBuf.setLength(0);
    	}
    	
        //如果为空，说明调用该方法的时间早于消息监听机制启动，需要执行初始化加载。
        if(m_hReceiversOfWCMObjOnDel == null)
            loadConfigs();

        // Unlike the sending side, where null properties just fall back to the type/id/event form,
        // null properties are rejected here.
        if(objProps == null)
            throw new WCMException("传入的数据不对！");
        
        Class clsObjType = ObjectTypeServer.get(iWCMType);
        if(clsObjType == null)
            throw new WCMException(I18NMessage.get(BaseObj.class, "BaseObj.label45", //$NON-NLS-1$
                		"指定类型[")+iWCMType+I18NMessage.get(BaseObj.class, "BaseObj.label46", //$NON-NLS-1$
                		"]的对象不存在！")); //$NON-NLS-1$
        
        //构建当前实际的对象。
        BaseObj currObj = makeCurrPOFromProperties(clsObjType, iWCMId, iEventType, objProps);
        
        //以实际的对象逐个通知所有相关监听者。如果事件为MODIFY则只需要通知MODIFY监听者。
        IClusterMsgReceiver[] receivers = findReceiversByWCMObj(iWCMType, iEventType);
        // The listeners run before the property swap, so during the callback the incoming table is
        // the object's properties and the local copy is its new properties (see
        // `makeCurrPOFromProperties`).
        for(int i=0; receivers != null && i<receivers.length; i++)
        {
            receivers[i].receive(currObj, iEventType);
        }
        
        //刷新缓存对象中的属性集，为同步集群中其他集群成员中的相同对象做准备。
        if(2 == iEventType)
        {
        	// Here the swap happens for every modify event, whether or not the type is cached; the
        	// id-only `receive` does it only for cached types.
        	currObj.getProperties().clear();
        	currObj.setProperties(currObj.getNewProperties());
        	currObj.getNewProperties().clear();
        }
    }
    
    /* (non-Javadoc)
     * @see com.calbedor.cluster.IClusterMsgCenter#receive(java.lang.String, java.lang.String[])
     */
    public void receive(String strMessage, String[] params) throws Exception
    {
    	if(logger.isDebugEnabled())
    	{
    		StringBuffer strBuf = new StringBuffer(128);
	    	strBuf.append("Cluster Msg Received: MsgType=").append(strMessage)
	    		  .append(", Params=");
	    	// A null or empty parameter array is logged as "None". Otherwise the parameters are
	    	// logged comma-separated, starting with the first.
	    	if(params == null || params.length <= 0)
	    	{
	    		strBuf.append("None");
	    	}
	    	else
	    	{
	    		strBuf.append(params[0]);
	    		for(int i=1, length=params.length; i<length; i++)
	    			strBuf.append(", ").append(params[i]);
	    	}
	    	
	    	logger.debug(strBuf);
	    	strBuf.setLength(0);
    	}

        //以实际的对象逐个通知所有相关监听者。
        IClusterMsgReceiver[] receivers = findReceiversByMessage(strMessage);
        // Listeners are looked up by the upper-cased message, so the string's case does not affect
        // who gets called.
        for(int i=0; receivers != null && i<receivers.length; i++)
        {
            receivers[i].receive(strMessage, params);
        }
    }

    /**
     * 发送对象消息到集群成员，消息内容只包括对象类型、对象ID和事件类型。
     * <p>
     * 仅当指定类型为被缓存管理对象，或存在听者集合时才会发送。
     * </p>
     * @param iWCMType 对象类型标识
     * @param iWCMId 对象的ID
     * @param iEventType 事件的定义
     * @throws Exception 其他致命问题
     */
    private void send(int iWCMType, int iWCMId, int iEventType) throws Exception
    {
    	// This is checked before `m_oClusterServer`, so a cluster found disabled at init is never
    	// initialised again.
    	if(!m_bStartCluster)
    		return;
        
        // This makes another attempt to obtain the cluster server when none is held.
        if(m_oClusterServer == null)
            initClusterServer();
        
        //判断指定类型是否为被缓存管理对象，或存在听者集合，必须满足其中之一。
        if(!isNeedSendMsg(iWCMType, iEventType))
            return;
        
        // The message is just three ints in the order type, id, event, for example {type, 42, 2}
        // for a modify of object 42.
        int[] objParams = new int[3];
        objParams[0] = iWCMType;
        objParams[1] = iWCMId;
        objParams[2] = iEventType;
        
        if(logger.isDebugEnabled())
    	{
    		StringBuffer strBuf = new StringBuffer(128);
	    	strBuf.append("Cluster Msg Send: ObjType=").append(iWCMType)
	    		  .append(", ObjId=").append(iWCMId)
	    		  .append(", Event=").append(iEventType);
	    	
	    	// The exception is created only so that the log shows who called `send`; it is never
	    	// thrown.
	    	logger.debug(strBuf, new Exception("For call stack inspect."));
	    	strBuf.setLength(0);
    	}

        m_oClusterServer.sendMsg(objParams);
    }
    
    /**
     * 同步发送WCM对象相关的改变信息给集群中的其他服务器。
     * <p>
     * 如果没有传入属性集合，或该类型对象为被缓存管理对象，则只发送对象类型、ID和事件类型；
     * 否则，判断指定类型是否存在听者集合，如果不存在，则无需发送消息，否则，构造消息对象并
     * 发送给集群中的其他成员，消息内容包括：<br>
     * 1. 对象类型;<br>
     * 2. 对象ID;<br>
     * 3. 事件类型，暂时只有对象添加、删除、修改三种事件。<br>
     * 4. 对象属性集合的副本。<br>
     * </p>
     * @param iWCMType 对象类型标识
     * @param iWCMId 对象的ID
     * @param iEventType 事件的定义
     * @param objProps 对象属性集合，可以为空
     * @throws Exception
     */
    public void send(int iWCMType, int iWCMId, int iEventType, Hashtable objProps)
            throws Exception
    {
    	if(!isClusterRunning())
    		return;
        
        // Cached types need no property payload, since the id-only receive path reloads the object
        // from the database itself. Null properties also force this lighter form.
        if(objProps == null || isCached(iWCMType))
        {
            //如果没有变更后的数据属性集合，或该类型对象为缓冲对象，则只需发送对象类型、ID和事件类型。
            send(iWCMType, iWCMId, iEventType);
            return;
        }
        
        //判断指定类型否存在听者集合，如果没有，则无需发送消息。
        IClusterMsgReceiver[] receivers = findReceiversByWCMObj(iWCMType, iEventType);
        // The listener check uses this server's own registrations, so a type with no listeners
        // here sends nothing to other members.
        if(receivers == null)
            return;

        // The message is an Object array of boxed type, id and event plus a new `Hashtable` with
        // the same entries as `objProps`, so later changes to the caller's table do not change
        // this one.
        Object[] attrs = new Object[4];
        attrs[0] = new Integer(iWCMType);
        attrs[1] = new Integer(iWCMId);
        attrs[2] = new Integer(iEventType);
        Hashtable props = new Hashtable(objProps.size());					//克隆集合
        props.putAll(objProps);
        attrs[3] = props;
        
        if(logger.isDebugEnabled())
    	{
    		StringBuffer strBuf = new StringBuffer(128);
	    	strBuf.append("Cluster Msg Send: ObjType=").append(iWCMType)
	    		  .append(", ObjId=").append(iWCMId)
	    		  .append(", Event=").append(iEventType)
	    		  .append(". ObjProps=").append(objProps);
	    	
	    	logger.debug(strBuf, new Exception("For call stack inspect."));
	    	strBuf.setLength(0);
    	}

        m_oClusterServer.sendMsg(attrs);
    }

    /**
     * 初始化集群服务器，然后判断是否需要启动集群。
     */
    private boolean initClusterServer()
    {
        // A missing server or a server without a context disables the cluster for this instance.
        m_oClusterServer = (TRSWCMClusterServer)(DreamFactory.createObjectById("TRSWCMClusterServer"));
        if(m_oClusterServer == null || m_oClusterServer.getContext() == null)
        {
        	m_bStartCluster = false;
        	return false;
        }

        // Otherwise, whether the cluster starts follows the configured enabled flag.
        m_bStartCluster = m_oClusterServer.getContext().getConfig().isEnabled();
        return m_bStartCluster;
    }
    
    /**
     * 判断给定的事件类型是否执行消息发送处理<br>
     * 1. 如果给定的对象为被缓存管理的对象，返回true，执行发送处理；<br>
     * 2. 否则，判断给定的对象类型的消息监听器集合是否存在，如果存在，返回
     *     true，执行发送处理，否则，返回false。<br>
     * 
     * @param iWCMType WCM对象的类型
     * @param iEventType 事件的类型
     * @return
     */
    private boolean isNeedSendMsg(int iWCMType, int iEventType) throws Exception
    {
        //判断指定类型已经为被缓存管理的对象，则首先做缓存处理，所以后面会执行send发送到其他WCM服务器。
        if(isCached(iWCMType))
            return true;
        
        //如果该类型未被缓存管理，则看是否有听者，如果没有，则无需发送。
        return findReceiversByWCMObj(iWCMType, iEventType) != null;
    }
    
    /**
     * 判断给定的WCM对象类型所表示的对象是否为被缓存管理的对象
     * @param iWCMType
     * @return
     * @throws WCMException
     */
    private boolean isCached(int iWCMType) throws WCMException
    {
        //首先获得对象类型的Class描述。
        Class clsClass = ObjectTypeServer.get(iWCMType);
        // An unknown type counts as not cached here, whereas the receive methods throw for it.
        if(clsClass == null)
        	return false;

        //得到缓冲对象管理器。
        ICachedPOMgr cachedMgr = (ICachedPOMgr)(DreamFactory.createObjectById("ICachedPOMgr"));

        //判断指定类型已经为被缓存管理的对象，则首先做缓存处理，所以后面会执行send发送到其他WCM服务器。
        return cachedMgr.isCached(clsClass);
    }

    //////////////////////////////////////////////////////////////////////////
    /////////////////以下方法与对象无关，只更加事件定义来收发///////////////////
    //////////////////////////////////////////////////////////////////////////
    /**
     * 同步发送消息给集群中的其他服务器，消息不存入数据库。
     * @param strMessage 消息格式字符串
     * @param params 参数列表
     * @throws Exception
     */
    public void send(String strMessage, String[] params) throws Exception
    {
    	// Messages sent through this overload are never stored for replay.
    	send(strMessage, params, false);
    }
    
    /**
     * 同步发送消息给集群中的其他服务器，消息内容除格式字符串，还包含参数列表。
     * <p>
     * 集群未运行或不存在该消息的监听器时，不发送消息。发送时第一个参数为消息类型，之后
     * 均为消息内容参数。<br>
     * <b>注意：</b><br>
     * - 仅当第三个参数为true时才会将消息存入数据库，以便集群成员启动时补播消息<br>
     * </p>
     * @param msgType 消息类型，应为<code>IClusterMsgReceiver.java</code>所定义的集群消息类型字符串
     * @param args 参数列表
     * @param isStarted 是否将消息存入数据库
     * @throws Exception
     */
    public void send(String msgType, String[] args, boolean isStarted) throws Exception
    {
    	//集群未运行，则不发送消息。
    	if(!isClusterRunning())
    		return;

        //判断指定类型否存在听者集合，如果没有，则无需发送消息。
        IClusterMsgReceiver[] receivers = findReceiversByMessage(msgType);
        // When there is no local listener, nothing is sent or stored. Past this check the array
        // puts `msgType` first and `args` after it: "X" with {"a","b"} gives {"X","a","b"}, and
        // null args give {"X"}.
        if(receivers == null)
            return;

        //参数集合主要有两部分组成：消息和真正的向后传递的参数列表
        String[] params = new String[1+(args == null ? 0 : args.length)];
        //参数集中第一个位置为消息
        params[0] = msgType;
        //参数集中之后的位置为真实参数列表
        if(args != null)
        	System.arraycopy(args, 0, params, 1, args.length);
        
        if(logger.isDebugEnabled())
    	{
    		StringBuffer strBuf = new StringBuffer(128);
	    	strBuf.append("Cluster Msg Send: MsgType=").append(msgType)
	    		  .append(", Params=");
	    	// Only the caller's `args` are logged, not the message type that gets prefixed to
	    	// them.
	    	if(args == null || args.length <= 0)
	    	{
	    		strBuf.append("None");
	    	}
	    	else
	    	{
	    		strBuf.append(args[0]);
	    		for(int i=1, length=args.length; i<length; i++)
	    			strBuf.append(", ").append(args[i]);
	    	}
	    	
	    	logger.debug(strBuf, new Exception("For call stack inspect."));
	    	strBuf.setLength(0);
    	}
        
        //发送消息，方法内会判断是否需要存入数据库
        m_oClusterServer.sendMsg(params, isStarted);
    }

    /* (non-Javadoc)
     * @see com.calbedor.cluster.IClusterMsgCenter#loadConfigs()
     */
    public synchronized void loadConfigs() throws Exception
    {
        // Each implementor class name is instantiated through its no-arg constructor. An exception
        // from any of them leaves `loadConfigs` before the fields are assigned, so the previous
        // maps stay in use.
        Iterator itors = WCMDiscoveryFactory.getDiscovery().getImplementors(IClusterMsgReceiver.class.getName());
        
        // The new maps are filled separately and assigned only after the loop, so lookups never
        // use a map that is only partly built.
        HashMap hReceiversOfWCMObjOnAdd = new HashMap();
        HashMap hReceiversOfWCMObjOnModify = new HashMap();
        HashMap hReceiversOfWCMObjOnDel = new HashMap();
        HashMap hReceiversOfMessage = new HashMap();
        
        IClusterMsgReceiver receiver = null;
        int[] inRec = null;				//集群监听器关注的对象集合
        while(itors.hasNext())
        {
        	// One instance per implementor is shared by all four maps, so a receiver registered
        	// for several events keeps state between them.
        	receiver = (IClusterMsgReceiver)Class.forName((String)itors.next()).newInstance();
        	
        	//1. 以对象类型为主键，加入ADD关注列表。
        	inRec = receiver.registerMoniterWCMObjTypesOnAdd();
            registerReceiversOfWCMObj(receiver, inRec, hReceiversOfWCMObjOnAdd);
            
        	//2. 以对象类型为主键，加入MODIFY关注列表。
        	inRec = receiver.registerMoniterWCMObjTypesOnModify();
            registerReceiversOfWCMObj(receiver, inRec, hReceiversOfWCMObjOnModify);
            
        	//3. 以对象类型为主键，加入DEL关注列表。
        	inRec = receiver.registerMoniterWCMObjTypesOnDel();
            registerReceiversOfWCMObj(receiver, inRec, hReceiversOfWCMObjOnDel);
            
            //4. 以消息字符串为主键，加入消息监听列表。
            registerReceiversOfMessage(receiver, hReceiversOfMessage);
        }

        // The old map is cleared before it is replaced, so any caller still holding it sees it
        // empty.
        if(m_hReceiversOfWCMObjOnAdd != null)
        {
        	m_hReceiversOfWCMObjOnAdd.clear();
        	m_hReceiversOfWCMObjOnAdd = null;
        }
        m_hReceiversOfWCMObjOnAdd = hReceiversOfWCMObjOnAdd;

        if(m_hReceiversOfWCMObjOnModify != null)
        {
        	m_hReceiversOfWCMObjOnModify.clear();
        	m_hReceiversOfWCMObjOnModify = null;
        }
        m_hReceiversOfWCMObjOnModify = hReceiversOfWCMObjOnModify;

        if(m_hReceiversOfWCMObjOnDel != null)
        {
        	m_hReceiversOfWCMObjOnDel.clear();
        	m_hReceiversOfWCMObjOnDel = null;
        }
        m_hReceiversOfWCMObjOnDel = hReceiversOfWCMObjOnDel;

        // This follows the same rule as the object maps: the old message map is emptied, then the
        // new one is installed.
        if(m_hReceiversOfMessage != null)
        	m_hReceiversOfMessage.clear();
        m_hReceiversOfMessage = null;
        m_hReceiversOfMessage = hReceiversOfMessage;
    }

    /**
     * 根据对象类型和事件类型找出指定关注关系的监听器集合<br>
     * @param iObjectType 被关注的目标对象类型
     * @param iEventType 被关注的目标事件属性
     * @return 订阅了此类对象消息的消息监听器集合。
     */
    IClusterMsgReceiver[] findReceiversByWCMObj(int iObjectType, int iEventType) throws Exception
    {
        // An event code outside 1–3 leaves `hSource` null, which causes a full reload and then a
        // null result.
        HashMap hSource = null;
        switch(iEventType)
        {
        case 1:
            hSource = m_hReceiversOfWCMObjOnAdd;
            break;
        case 2:
            hSource = m_hReceiversOfWCMObjOnModify;
            break;
        case 3:
            hSource = m_hReceiversOfWCMObjOnDel;
            break;
        }

        // The reload fills every map, so the pool is picked again from the freshly assigned
        // fields.
        if (hSource == null)
        {
        	loadConfigs();
        	//加载完成后重新取对应的监听池
        	if(iEventType == 1)
        		hSource = m_hReceiversOfWCMObjOnAdd;
        	else if(iEventType == 2)
        		hSource = m_hReceiversOfWCMObjOnModify;
        	else if(iEventType == 3)
        		hSource = m_hReceiversOfWCMObjOnDel;
        }

        if (hSource == null) 
        	return null;

        // Keys are boxed object types. A type with no registered receiver gives null, never an
        // empty array.
        IClusterMsgReceiver[] iReceivers = (IClusterMsgReceiver[])
        	hSource.get(new Integer(iObjectType));
        return iReceivers;
    }
    
    /**
     * 根据消息找出指定消息监听器集合<br>
     * @param strMessage 被关注的消息字符串
     * @return 订阅了此消息的消息监听器集合。
     */
    IClusterMsgReceiver[] findReceiversByMessage(String strMessage) throws Exception
    {
    	// Keys are stored upper-case at registration, so the lookup upper-cases too. For example,
    	// "refresh" and "REFRESH" find the same listeners.
    	if(m_hReceiversOfMessage == null)
    		loadConfigs();

    	//消息按约定要大写
        IClusterMsgReceiver[] iReceivers = (IClusterMsgReceiver[])
        	m_hReceiversOfMessage.get(strMessage.toUpperCase());
        return iReceivers;
    }
    
    /**
     * 注册所关注的对象消息监听接口
     * @param receiver 监听器对象
     * @param objs 被关注的对象集合
     * @param destination 接口集合
     */
    private void registerReceiversOfWCMObj(IClusterMsgReceiver receiver, int[] objs, HashMap destination)
    {
        //如果未指定监听对象，则直接返回，不加入任何集合。
        if(objs == null)
            return;
    
        //根据每个监听对象逐个加入集合中。
        for(int i=0; i<objs.length; i++)
        {
            // Types that `ObjectTypeServer` does not know are logged and skipped, while the rest
            // of the list is still registered.
            Integer iObj = new Integer(objs[i]);
            //验证指定的类名是否存在。
            Class cls = ObjectTypeServer.get(iObj);
            if(cls == null)
            {
                logger.error("指定类型[" + iObj +//$NON-NLS-1$
                		"]的对象不存在，注册消息监听器[" + //$NON-NLS-1$
                		receiver.getClass().getName() + "]失败！");//$NON-NLS-1$
                continue;
            }
            
            // The array grows by copying: [A] plus B gives [A, B], which preserves registration
            // order. A type listed twice by one receiver adds it twice, so it is called twice.
            IClusterMsgReceiver[] receivers = (IClusterMsgReceiver[])destination.get(iObj);
            IClusterMsgReceiver[] temp = null;

            if (receivers == null)
                temp = new IClusterMsgReceiver[1];
            else
            {
                temp = new IClusterMsgReceiver[receivers.length + 1];
                System.arraycopy(receivers, 0, temp, 0, receivers.length);
            }
            temp[temp.length - 1] = receiver;
            
            //加入集合中。
            destination.put(iObj, temp);
        }
    }
    
    /**
     * 注册接口自定义的消息监听接口
     * @param receiver 监听器对象
     * @param destination 接口集合
     */
    private void registerReceiversOfMessage(IClusterMsgReceiver receiver, 
    		HashMap destination)
    {
        //如果未指定监听对象，则直接返回，不加入任何集合。
        String[] inMsgs = receiver.registerMoniterMessages();
        // A receiver with no message list is simply left out of the message map.
        if(inMsgs == null)
            return;
    
        //根据每个消息字符串逐个加入集合中。
        for(int i=0; i<inMsgs.length; i++)
        {
        	//消息比对应统一为大写
        	String strMsg = inMsgs[i].toUpperCase();
            
            // This uses the same copy-and-grow rule. Messages that differ only in case share one
            // key, so a receiver listing both is stored twice under that key.
            IClusterMsgReceiver[] receivers = (IClusterMsgReceiver[])destination.get(strMsg);
            IClusterMsgReceiver[] temp = null;

            if (receivers == null)
                temp = new IClusterMsgReceiver[1];
            else
            {
                temp = new IClusterMsgReceiver[receivers.length + 1];
                System.arraycopy(receivers, 0, temp, 0, receivers.length);
            }
            temp[temp.length - 1] = receiver;
            
            //加入集合中。
            destination.put(strMsg, temp);
        }
    }
    
    /**
     * 根据当前消息属性和指定的对象状态信息组装该对象
     * @param clsClass 对象的Class对象定义。
     * @param iWCMId 对象的ID
     * @param iEventType 事件属性
     * @return 取出的具体对象
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws WCMException
     */
    private BaseObj makeCurrPOObject(Class clsClass, int iWCMId, int iEventType)
        throws InstantiationException, IllegalAccessException, WCMException
    {
        BaseObj currObj = null;
        
        // The returned object differs by event; any code other than 1, 2 or 3 is rejected.
        switch(iEventType)
        {
        case 1:
            //如果是ADD事件，则创建一个新的对象，再从DB中加载属性。
            currObj = (BaseObj)clsClass.newInstance();
            currObj.loadById(iWCMId, "*");
            break;
            
        case 2:
        	//修改，则先取出已有对象，再重新加载属性信息。
            currObj = BaseObj.findById(clsClass, iWCMId);
            if(currObj != null)
            {
	            // The modify case reuses the object found by id and reloads its fields, instead of
	            // creating a new instance.
	            currObj.loadById(iWCMId, "*", true);        
            }
            break;
            
        case 3:
        	//删除，则至少应该在缓存中了，而且是原始的属性信息。
            currObj = BaseObj.findById(clsClass, iWCMId);
            break;
        default:
            throw new WCMException("unkown the message type![ID=" + iEventType + "]");
        }
        
        if(currObj == null)
            throw new WCMException("指定的对象在DB中不存在！[Class=" + clsClass + ", ID=" + iWCMId + "]");
        
        return currObj;
    }
    
    /**
     * 由对象属性集合构造具体的对象
     * @param clsClass 对象的Class对象定义
     * @param iWCMId 对象的ID
     * @param iEventType 事件属性
     * @param objProps 对象属性集合
     * @return
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws WCMException
     */
    private BaseObj makeCurrPOFromProperties(Class clsClass, int iWCMId, int iEventType, Hashtable objProps)
        throws InstantiationException, IllegalAccessException, WCMException
    {
        BaseObj currObj = null;
        
        // No database read is done for add or delete: a blank instance gets the id and the
        // received table as its properties.
        switch(iEventType)
        {
        case 1:
        case 3:
            //如果是ADD/DEL事件，则创建一个新的对象，再根据对象属性动态填充。
            currObj = (BaseObj)clsClass.newInstance();
            currObj.setId(iWCMId);
            currObj.setProperties(objProps);
            break;
            
        case 2:
        	//修改，则取出已有对象，当前属性作为新属性集，传入的属性集作为原属性集。
            currObj = BaseObj.findById(clsClass, iWCMId);
            if(currObj != null)
            {
            	// For a modify, the local current properties become the new set and the received
            	// table becomes the old set. The `receive` method restores the order after the
            	// listeners run.
            	currObj.setNewProperties(currObj.getProperties());
            	currObj.setProperties(objProps);
            }
            break;

        default:
            throw new WCMException("unkown the message type![ID=" + iEventType + "]");
        }
        
        if(currObj == null)
            throw new WCMException("指定的对象在DB中不存在！[Class=" + clsClass + ", ID=" + iWCMId + "]");
        
        return currObj;
    }

    /**
     * 判断集群是否已经启动，只有在启动后才允许接收消息
     * @return 是否启动
     */
    public boolean isStarted()
    {
    	// This reflects the outcome of `initClusterServer`, which runs in the constructor. It is
    	// not updated after later reinitialisation attempts succeed.
    	return m_bStartCluster;
    }

    /**
     * 发送对象消息到集群成员，集群未运行时不发送<br>
     * 1. 缓存对象只发送对象类型、ID和事件类型;<br>
     * 2. 非缓存对象在存在监听器时发送对象属性集合，修改事件仅在对象有修改时发送;<br>
     * 
     * @param obj WCM对象
     * @param event 事件类型
     * @throws Exception
     */
    public void send(BaseObj obj, int event)throws Exception
    {
    	// Cached objects go out id-only. Uncached ones go out only if they have listeners, and a
    	// modify goes out only if `isModified(true)` reports changes.
    	if(!isClusterRunning())
    		return ;
    	//集群运行中

    	int type = obj.getWCMType();
    	int id = obj.getId();
        if(obj.isCached())
        {
        	//缓存对象
        	send(type,id, event);
        }
        else
        {
            //判断指定类型否存在听者集合，如果没有，则无需发送消息。
    		IClusterMsgReceiver[] receivers=findReceiversByWCMObj(type, event);
	        if(receivers == null)
	        	return;
    		//修改事件时，对象未修改则不发送
    		if(event==2 && !obj.isModified(true)){
    			return ;
    		}
    		Hashtable props=obj.getProperties();
    		// An empty table replaces null, because null would make the 4-argument `send` drop to
    		// the id-only form.
    		if(props==null){
    			props=new Hashtable(2);
    		}
            send(type, id, event,props);
        }
    }
    
    /**
     * This retries initialisation only while the flag is still true and no server is held. A
     * failed retry also clears the flag, so it is not repeated.
     */
    protected boolean isClusterRunning(){
    	if(!m_bStartCluster)
    		return false;
    	if(m_oClusterServer==null){
    		//初始化不成功不做处理
            if(!initClusterServer()){
        		return false;
            }
    	}
        return true;
    }
}
