/*
 * Keeps a map from class-name-and-event keys to arrays of listener instances and passes
 * persistence lifecycle events to them. The map is built from every MonitorHostConfig that
 * XMLConfigServer returns. Each host's listener configs are filtered per event type, turned into
 * instances with ObjectLCListenerConfig.getBean and appended under a key such as "com.x.Doc_3".
 * The map is loaded by doStart or lazily on first lookup, and doShutdown drops it so the next
 * lookup reloads the configuration. Each notify method looks up the array for the object's runtime
 * class and calls the matching sub-interface on each listener in order.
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
 * <p>
 * ObjectLC 监听服务
 * </p>
 * <p>
 * 根据配置的监听对象（MonitorHostConfig），为每个类和事件类型建立监听器索引，
 * 并在事件发生时依次通知对应的监听器
 * </p>
 * 
 * @see com.calbedor.infra.persistent.listener.IObjectLCListenerOnBeforeAdd
 * @see com.calbedor.infra.persistent.listener.IObjectLCListenerOnAdd
 * @see com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel
 * @see com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify
 */
public class ObjectLCMonitorServer extends BaseServer implements IObjectLCListenerOnBeforeAdd, IObjectLCListenerOnAdd, IObjectLCListenerOnDel, IObjectLCListenerOnModify
{
	/* ------------ 事件类型定义 ------------ */
	/**
	 * 标识新增之前
	 */
	public static final int	EVENT_TYPE_ADD_BEFORE	= -1;
	/**
	 * 标识新增
	 */
	public static final int	EVENT_TYPE_ADD			= 1;
	/**
	 * 标识编辑之后
	 */
	public static final int EVENT_TYPE_EDIT_AFTER	= 2;
	/**
	 * 标识删除之前
	 */
	public static final int	EVENT_TYPE_DELETE_BEFORE	= 3;
	/**
	 * 标识删除之后
	 */
	public static final int	EVENT_TYPE_DELETE_AFTER	 	= 4;
	/**
	 * 标识编辑之前
	 */
	public static final int	EVENT_TYPE_EDIT_BEFORE	    = 5;
	
	/**
	 * Every type that loadListeners builds index entries for. A code in a listener's eventType
	 * string that is not listed here, such as 7, is parsed but never indexed.
	 */
	public static final int[]	EVENT_TYPES			=	{EVENT_TYPE_ADD_BEFORE,
														 EVENT_TYPE_ADD,
														 EVENT_TYPE_EDIT_AFTER,
														 EVENT_TYPE_DELETE_BEFORE,
														 EVENT_TYPE_DELETE_AFTER,
														 EVENT_TYPE_EDIT_BEFORE};
	/**
	 * Used when a listener's eventType is null or blank, so such a listener is indexed under the
	 * add, edit-after and delete-before keys.
	 */
	public static final int	EVENT_TYPES_DEFAULT[]				= {	EVENT_TYPE_ADD,
																		EVENT_TYPE_EDIT_AFTER,
																		EVENT_TYPE_DELETE_BEFORE};
	
	/* ------------ 变量定义区域 ------------ */
	private Map	m_hmListenersIndexs = null;
	
	/* ------------ 取得对象的方法 ------------ */
	public static ObjectLCMonitorServer getMonitorServer()
	{
		// The cast assumes the factory bean registered under this id is an ObjectLCMonitorServer.
		return (ObjectLCMonitorServer) DreamFactory.createObjectById("ObjectLCMonitorServer");
	}
	
	/* ------------ 取得监听的对象 ------------ */
	
	/**
	 * 根据实例化的对象，取得对应事件的监听器
	 * 
	 * @param nEventType
	 *            事件类型
	 * @param objSource
	 *            事件指定的对象
	 * @return listeners 返回的实例化的事件指定IObjectLCListener
	 */
	public IObjectLCListener[] getListeners(int nEventType, BaseObj objSource)
	{
		// Matches on the exact runtime class name, so a subclass instance does not see listeners
		// configured for its parent. Returns null when no listener was indexed for the key.
		return (IObjectLCListener[]) getListenersIndexs().get(makeKey(nEventType, objSource.getClass().getName()));
	}

	/**
	 * 根据事件类型和类，取得返回的Listener对象列表
	 * 
	 * @param nEventType
	 *            事件类型，比如创建事件为EVENT_TYPE_ADD
	 * @param objClass
	 *            发生事件的类
	 * @return IObjectLCListener[] 返回IObjectLCListener对象列表
	 */
	public IObjectLCListener[] getListeners(int nEventType, Class objClass)
	{
		// Same lookup keyed by a class instead of an object, and also null when nothing is
		// indexed.
		return (IObjectLCListener[]) getListenersIndexs().get(makeKey(nEventType, objClass.getName()));
	}

	/**
	 * 判断此对象是否需要被通知
	 * 
	 * @param nEventType
	 *            事件类型
	 * @param objModified
	 *            发生者的实例化对象
	 * @return boolean 是否配置了对应的监听器
	 */
	public boolean isDoNotify(int nEventType, BaseObj objModified)
	{
		// True only if loading created an entry for the key, which happens only when at least one
		// listener was configured for that class and event.
		return getListenersIndexs().containsKey(makeKey(nEventType, objModified.getClass().getName()));
	}
	
	/* ------------ 检索用户索引和转换工具 ------------ */
	/**
	 * 生成索引键值
	 * 
	 * @param nEventType
	 *            事件类型
	 * @param className
	 *            类名
	 */
	private String makeKey(int nEventType, String className)
	{
		// For class com.x.Doc and EVENT_TYPE_ADD_BEFORE the key is "com.x.Doc_-1". Loading and
		// lookup both build keys here, which is what keeps them matching.
		return className + "_" + nEventType;
	}
	
	/*------------- 提供的实现方法 ------------- */
	
	/**
	 * 提供添加事件之前的监听提交方法
	 * 
	 * @oModified 事件之前，将要被加入的对象
	 * @see com.calbedor.infra.persistent.listener.IObjectLCListenerOnBeforeAdd#notifyOnBeforeAddObj(com.calbedor.infra.persistent.BaseObj)
	 */
	public void notifyOnBeforeAddObj(BaseObj oModified) throws WCMException
	{
		// Listeners run in index order: those from earlier host configs first, then each host's
		// listeners in configuration order.
		IObjectLCListener[] listenersToNotify = getListeners(EVENT_TYPE_ADD_BEFORE, oModified);

		// An exception from one listener leaves the later listeners in the array unnotified, while
		// earlier ones have already run.
		for (int i = 0; i < listenersToNotify.length; i++)
        {
			try
			{
				((IObjectLCListenerOnBeforeAdd) listenersToNotify[i]).notifyOnBeforeAddObj(oModified);
			}
			catch (ClassCastException e)
			{
				// Also reached if a listener's own code throws ClassCastException, since the catch
				// wraps the whole call.
				throw new WCMException(I18NMessage.get(ObjectLCMonitorServer.class, "ObjectLCMonitorServer.label1", "\u6307\u5b9a\u7684Listener[")+listenersToNotify[i].getClass().getName()+I18NMessage.get(ObjectLCMonitorServer.class, "ObjectLCMonitorServer.label2", "]\u4e0d\u662f[")+IObjectLCListenerOnBeforeAdd.class+I18NMessage.get(ObjectLCMonitorServer.class, "ObjectLCMonitorServer.label3", "]\u7684\u5b9e\u73b0\uff01"));//$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
			}

		}
	}

	/**
	 * 提供添加事件之后的监听提交方法
	 * 
	 * @oModified 发生事件的对象
	 * @see com.calbedor.infra.persistent.listener.IObjectLCListenerOnAdd#notifyOnAddObj(com.calbedor.infra.persistent.BaseObj)
	 */
	public void notifyOnAddObj(BaseObj oModified) throws WCMException
	{
		// Handles the after-add event under EVENT_TYPE_ADD. A listener indexed here must implement
		// IObjectLCListenerOnAdd, or the loop stops with a WCMException.
		IObjectLCListener[] listenersToNotify = getListeners(EVENT_TYPE_ADD, oModified);

		for (int i = 0; i < listenersToNotify.length; i++)
		{
			try
			{
				((IObjectLCListenerOnAdd) listenersToNotify[i]).notifyOnAddObj(oModified);
			}
			catch (ClassCastException e)
			{
				throw new WCMException(I18NMessage.get(ObjectLCMonitorServer.class, "ObjectLCMonitorServer.label1", "\u6307\u5b9a\u7684Listener[")+listenersToNotify[i].getClass().getName()+I18NMessage.get(ObjectLCMonitorServer.class, "ObjectLCMonitorServer.label2", "]\u4e0d\u662f[")+IObjectLCListenerOnAdd.class+I18NMessage.get(ObjectLCMonitorServer.class, "ObjectLCMonitorServer.label3", "]\u7684\u5b9e\u73b0\uff01"));//$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
			}
		}
	}

	/**
	 * 提供删除事件的监听提交方法
	 * 
	 * @oModified 被删除的对象
	 * @param nEventType
	 *            事件类型
	 * @see com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel#notifyOnDelObj(com.calbedor.infra.persistent.BaseObj,int)
	 */
	public void notifyOnDelObj(BaseObj oModified, int nEventType) throws WCMException
	{
		// The caller's event type selects the key, for example EVENT_TYPE_DELETE_BEFORE (3) or
		// EVENT_TYPE_DELETE_AFTER (4). It is passed unchanged to each listener, so one
		// implementation can tell the phases apart.
		IObjectLCListener[] listenersToNotify = getListeners(nEventType, oModified);
		
		for (int i = 0; i < listenersToNotify.length; i++)
		{
			try
			{
				((IObjectLCListenerOnDel) listenersToNotify[i]).notifyOnDelObj(oModified, nEventType);
			}
			catch (ClassCastException e)
			{
				throw new WCMException(I18NMessage.get(ObjectLCMonitorServer.class, "ObjectLCMonitorServer.label1", "\u6307\u5b9a\u7684Listener[")+listenersToNotify[i].getClass().getName()+I18NMessage.get(ObjectLCMonitorServer.class, "ObjectLCMonitorServer.label2", "]\u4e0d\u662f[")+IObjectLCListenerOnDel.class+I18NMessage.get(ObjectLCMonitorServer.class, "ObjectLCMonitorServer.label3", "]\u7684\u5b9e\u73b0\uff01"));//$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
			}
		}
	}
	
	/**
	 * 提供编辑修改的监听提交方法
	 * 
	 * @oModified 被修改的对象
	 * @see com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify#notifyOnModifyObj(com.calbedor.infra.persistent.BaseObj,int)
	 */
	public void notifyOnModifyObj(BaseObj oModified, int nEventType) throws WCMException
    {
		// Same lookup as notifyOnDelObj, with the edit phase, EVENT_TYPE_EDIT_BEFORE (5) or
		// EVENT_TYPE_EDIT_AFTER (2), chosen by the caller.
		IObjectLCListener[] listenersToNotify = getListeners(nEventType, oModified);
		for (int i = 0; i < listenersToNotify.length; i++)
		{
			try
			{
				((IObjectLCListenerOnModify) listenersToNotify[i]).notifyOnModifyObj(oModified, nEventType);
			}
			catch (ClassCastException e)
			{
				// Unlike the other notify methods, this one keeps the original ClassCastException
				// as the cause.
				throw new WCMException(I18NMessage.get(ObjectLCMonitorServer.class, "ObjectLCMonitorServer.label1", "\u6307\u5b9a\u7684Listener[")+listenersToNotify[i].getClass().getName()+I18NMessage.get(ObjectLCMonitorServer.class, "ObjectLCMonitorServer.label2", "]\u4e0d\u662f[")+IObjectLCListenerOnModify.class+I18NMessage.get(ObjectLCMonitorServer.class, "ObjectLCMonitorServer.label3", "]\u7684\u5b9e\u73b0\uff01"),e);//$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
			}
		}
    }

	/* ------------ 数据初始化工作 ------------ */

	/**
	 * 取得数据索引，未加载时先加载配置
	 * 
	 * @return Map 以"类名_事件类型"为键的Listener数组索引
	 */
	private Map getListenersIndexs()
	{
		// Lazy path: a lookup before doStart, or after doShutdown, triggers a full load from
		// configuration.
		if (m_hmListenersIndexs == null)
			loadConfig();

		return m_hmListenersIndexs;
	}

	/**
	 * 清空数据
	 */
	private void clear()
	{
		// Setting the field to null after clearing is what lets getListenersIndexs reload on the
		// next lookup.
		m_hmListenersIndexs.clear();
		m_hmListenersIndexs = null;
	}

	/**
	 * 加载配置文件
	 */
	private void loadConfig()
	{
		// Keeps an index that is already built from being rebuilt when doStart and a lazy lookup
		// both reach here.
		if (m_hmListenersIndexs != null)
		{
			return;
		}

		// Each returned MonitorHostConfig describes one monitored class. The map is sized by host
		// count only as a capacity hint.
		List listHosts = XMLConfigServer.getInstance().getConfigObjects(MonitorHostConfig.class);// 取得配置的信息
		// 对数据进行初始化处理
		m_hmListenersIndexs = new HashMap(listHosts.size());
		for (int i = 0; i < listHosts.size(); i++)
		{
			// Hosts are processed in list order, which fixes the order of listeners within each
			// key's array.
			loadListeners((MonitorHostConfig) listHosts.get(i)); // 加载Listeners
		}
	}

	/**
	 * 加载响应的监听对象，按事件类型分别建立索引
	 */
	private void loadListeners(MonitorHostConfig config)
	{
		// A host with no listeners adds no keys.
		if (config.getListeners().size() <= 0)
		{
			return;
		}
		// Each of the six event types is resolved separately, so a listener configured for "1,3"
		// lands in both the _1 and _3 arrays as the same cached instance.
		for (int i=0;i<EVENT_TYPES.length;i++)
		{
			loadListeners(findListenerConfigsByEventType(EVENT_TYPES[i],
					config.getListeners()), makeKey(EVENT_TYPES[i],config.getClassName()));
		}

	}

	/**
	 * 在一系列的监听对象当中根据事件类型的不同将对象挑选出来
	 * 
	 * @param nEventType
	 *            事件类型
	 * @param listListeners
	 *            配置文件中配置的事件列表
	 * @return List 根据事件类型找到的结果，列表为空时返回null
	 */
	private List findListenerConfigsByEventType(int nEventType, List listListeners)
	{
		// This null return is not reached from loadListeners(MonitorHostConfig), which already
		// returns on an empty list.
		if (listListeners.size() <= 0)	//如果当前事件未加载到事件，则返回空
		{
			return null;
		}

		// May stay empty when no listener names this event; the caller then creates no key.
		List listResults = new ArrayList();

		for (int i = 0; i < listListeners.size(); i++)	//循环事件参数中每个事件
		{
			ObjectLCListenerConfig listener = (ObjectLCListenerConfig) listListeners.get(i);
			int[] myObjectTypes = null;
			String eventType = listener.getEventType();
			// A blank or whitespace-only eventType falls back to EVENT_TYPES_DEFAULT.
			if (eventType == null || eventType.trim().length()==0)//如果当前类型未定义，则使用默认事件
			{
				myObjectTypes = EVENT_TYPES_DEFAULT;
			}
			else
			{
				// The comma-separated string is split into int codes by CMyString.splitToInt.
				myObjectTypes = CMyString.splitToInt(eventType, ",");//$NON-NLS-1$
			}

			for (int j = 0; j < myObjectTypes.length; j++)//若监听器配置了该事件，则加入列表
			{
				if (myObjectTypes[j] == nEventType)//标识找到事件
				{
					listResults.add(listener);
					// Stopping at the first match adds a listener only once per event, even if its
					// string repeats the code, as in "1,1".
					break;
				}
			}

		}
		
		return listResults;
	}

	/**
	 * 实例化Listener并追加到对应键值下的数组中
	 * 
	 * @param listListeners
	 *            设置信息中的Listeners列表
	 * @param sClassKey
	 *            缓存键值
	 */
	private void loadListeners(List listListeners, String sClassKey)
	{
		// Appending to any existing array lets several hosts with the same class name share one
		// key. For example, 2 existing listeners plus 1 new one give a 3-slot array with the new
		// one at index 2.
		int nSize = listListeners.size();
		if (nSize <= 0)
		{
			return;
		}
		
		// 依次实例化对象
		IObjectLCListener[] listenerArray = (IObjectLCListener[])m_hmListenersIndexs.get(sClassKey);
		if(listenerArray==null)
			listenerArray = new IObjectLCListener[0];
		
		IObjectLCListener[] myManagers = new IObjectLCListener[nSize+listenerArray.length];
		for (int i = 0; i < listenerArray.length; i++)
		{
			myManagers[i] = listenerArray[i];
		}
		for (int i = 0; i < nSize; i++)
		{
			ObjectLCListenerConfig listener = (ObjectLCListenerConfig) listListeners.get(i);
			// getBean instantiates on first use and caches the result, so beans are created during
			// loading and a bad bean id or wrong type fails the load here.
			myManagers[i+listenerArray.length] = listener.getBean();
		}
		// Replaces the array for the key with the merged array.
		m_hmListenersIndexs.put(sClassKey, myManagers);

		Object patchV = null;
	}
	
	/**
	 * 返回监听器索引
	 * 
	 * @return Map
	 */
	public Map getListenersMap()
	{
		// Returns the field directly without loading, so it is null before the first load and
		// after doShutdown. Changes made to the returned map change the live index.
		return m_hmListenersIndexs;
	}
	
	/* --------- 提供反初始化方法和初始化方法 --------- */
	/**
	 * 反初始化实体
	 */
	protected void doShutdown()
	{
		// Drops the index; a later lookup rebuilds it from configuration.
		clear();
	}

	/**
	 * 初始化相关数据
	 */
	protected boolean doStart()
	{
		// Loads eagerly, so listener beans are created at start instead of at the first lookup;
		// returns true whenever loading completes.
		loadConfig();
		return true;
	}

}
