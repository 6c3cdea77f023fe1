/*
 * Keeps an index from monitored class name plus event code to listener instances, built from every
 * MonitorHostConfig either on start or on the first lookup, and sends add, modify and delete
 * notifications to those listeners. A lookup for an object walks its interfaces and superclass
 * chain, pulls in parent listeners flagged as usable in children, and writes the merged array back
 * into the index, so each class and event pair is resolved only once. Three maps share this state:
 * the listener index, a set of resolved keys and a set of inheritable listener keys. doShutdown
 * clears all three, and the next lookup reloads the configuration.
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
 * 对象监听器注册服务
 */
public class ObjectLCMonitorServer extends BaseServer implements
		IObjectLCListenerOnBeforeAdd, IObjectLCListenerOnAdd,
		IObjectLCListenerOnDel, IObjectLCListenerOnModify {
	/**
	 * These codes are both the values written in a listener's event type string and the suffix of
	 * index keys; EVENT_TYPES fixes the order in which loading scans them.
	 */
	public static final int EVENT_TYPE_ADD_BEFORE = -1;
	public static final int EVENT_TYPE_ADD = 1;
	public static final int EVENT_TYPE_EDIT_AFTER = 2;
	public static final int EVENT_TYPE_DELETE_BEFORE = 3;
	public static final int EVENT_TYPE_DELETE_AFTER = 4;
	public static final int EVENT_TYPE_EDIT_BEFORE = 5;
	public static final int[] EVENT_TYPES = { EVENT_TYPE_ADD_BEFORE,
			EVENT_TYPE_ADD, EVENT_TYPE_EDIT_AFTER, EVENT_TYPE_DELETE_BEFORE,
			EVENT_TYPE_DELETE_AFTER, EVENT_TYPE_EDIT_BEFORE };

	/**
	 * Applied to a listener whose event type is null or blank: add, edit-after and delete-before.
	 */
	public static final int[] EVENT_TYPES_DEFAULT = { EVENT_TYPE_ADD,
			EVENT_TYPE_EDIT_AFTER, EVENT_TYPE_DELETE_BEFORE };

	public ObjectLCMonitorServer() {
	}

	public static ObjectLCMonitorServer getMonitorServer() {
		return (ObjectLCMonitorServer) DreamFactory
				.createObjectById("ObjectLCMonitorServer");
	}

	/**
	 * Resolves by the object's runtime class, inherited listeners included; returns null when
	 * neither the class nor any parent supplies a listener.
	 */
	public IObjectLCListener[] getListeners(int _nEventType, BaseObj _currObj) {
		Class currClass = _currObj.getClass();
		return getListenersByTypeAndClass(_nEventType, currClass);
	}

	/**
	 * 逐级向上查找父类或父接口的Listener定义
	 * 
	 * @param _nEventType
	 * @param _objClass
	 */
	private IObjectLCListener[] getListenersByTypeAndClass(int _nEventType,
			Class _objClass) {
		if (_objClass == null) {
			return null;
		}
		// A key is the class name, an underscore and the event code, e.g. com.x.Doc with event 1
		// gives com.x.Doc_1; the index may already hold the merged array from an earlier call.
		String sKey = makeKey(_nEventType, _objClass.getName());
		IObjectLCListener[] aListeners = (IObjectLCListener[]) getListenersIndexs()
				.get(sKey);
		// The status map is created on the first lookup and records every key whose parents have
		// been walked, including keys with no listeners, so a repeat call returns from here.
		if (m_hmStatus == null) {
			m_hmStatus = new HashMap<String, Boolean>();
		}
		if (m_hmStatus.containsKey(sKey)) {
			return aListeners;
		}

		// Parents are resolved recursively and cached before this key is marked.
		IObjectLCListener[] aParentListeners = getParentListeners(_nEventType,
				_objClass);
		if (aParentListeners != null && aParentListeners.length > 0) {
			int nOldSize = 0;
			if (aListeners != null && aListeners.length > 0) {
				nOldSize = aListeners.length;
			}
			// Own listeners come first, then inherited ones; e.g. 2 own and 1 inherited give a
			// 3-element array in that order.
			IObjectLCListener[] temp = new IObjectLCListener[nOldSize
					+ aParentListeners.length];

			if (nOldSize > 0) {
				System.arraycopy(aListeners, 0, temp, 0, nOldSize);
				System.arraycopy(aParentListeners, 0, temp, nOldSize,
						aParentListeners.length);
				aListeners = temp;
			} else {
				aListeners = aParentListeners;
			}
			// Storing the merged array under the class's own key lets later plain index reads,
			// such as isDoNotify and getListeners(int, Class), see the inherited listeners for
			// this class.
			m_hmListenersIndexs.put(sKey, aListeners);
			aParentListeners = null;temp = null;
		}
		m_hmStatus.put(sKey, Boolean.TRUE);
		return aListeners;
	}

	/**
	 * 向上查找父类或父接口的Listener定义，如果已经处理过的，将不再继续查找
	 * 
	 * @param _nEventType
	 * @param _oClass
	 */
	private IObjectLCListener[] getParentListeners(int _nEventType, Class _oClass) {
		if (_oClass == null) {
			return null;
		}
		// Parents are the directly declared interfaces in declaration order, then the superclass
		// for a class; an interface contributes only its superinterfaces.
		Class[] aParentClasses = _oClass.getInterfaces();
		if (!_oClass.isInterface()) {
			Class supperClass = _oClass.getSuperclass();
			if (supperClass != null) {
				if (aParentClasses == null || aParentClasses.length == 0) {
					aParentClasses = new Class[1];
					aParentClasses[0] = supperClass;
				} else {
					Class[] temp = new Class[aParentClasses.length + 1];
					System.arraycopy(aParentClasses, 0, temp, 0,
							aParentClasses.length);
					temp[aParentClasses.length] = supperClass;
					aParentClasses = temp;
					temp = null;
				}
			}
		}

		List<IObjectLCListener> m_lParentListeners = new ArrayList<IObjectLCListener>();
		if (aParentClasses != null && aParentClasses.length > 0) {
			for (int i = 0; i < aParentClasses.length; i++) {
				IObjectLCListener[] aParentListeners = null;
				// Resolving the parent fully first makes inheritance transitive: a grandparent's
				// inheritable listeners arrive already merged into the parent's array.
				aParentListeners = getListenersByTypeAndClass(_nEventType,
						aParentClasses[i]);
				// Only listeners flagged usable in children under the parent's own key pass this
				// filter.
				List<IObjectLCListener> parentListeners = getListenersCanUsedInChildern(
						_nEventType, aParentClasses[i], aParentListeners);
				if (parentListeners.size() == 0) {
					continue;
				}
				m_lParentListeners.addAll(parentListeners);
			}
		}

		if (m_lParentListeners.size() == 0) {
			return null;
		}

		// toArray yields Object[], so the elements are copied into a typed array of the same
		// length.
		Object[] objects = m_lParentListeners.toArray();
		IObjectLCListener[] aIObjectLCListeners = new IObjectLCListener[m_lParentListeners
				.size()];
		System.arraycopy(objects, 0, aIObjectLCListeners, 0, objects.length);

		// Flags the inherited listeners under this class's key too, so this class's own subclasses
		// inherit them in turn.
		registerCanUsedInChildren(aIObjectLCListeners, _nEventType,
				_oClass.getName());
		return aIObjectLCListeners;
	}

	/**
	 * Reached only with listeners that passed getListenersCanUsedInChildern, which needs the
	 * inheritable map to exist already. It adds one class_event_listenerClass entry for each
	 * non-null listener.
	 */
	private void registerCanUsedInChildren(IObjectLCListener[] _aListeners,
			int _nEventType, String _sClassName) {
		if (_aListeners == null || _aListeners.length == 0
				|| _sClassName == null) {
			return;
		}

		for (int i = 0; i < _aListeners.length; i++) {
			IObjectLCListener oListener = _aListeners[i];
			if (oListener == null) {
				continue;
			}
			String sKey = makeKey(_nEventType, _sClassName);
			String sCheckKey = makeKey(sKey, oListener.getClass().getName());
			m_hmCanUsedInChildren.put(sCheckKey, Boolean.TRUE);
		}
	}

	/**
	 * Returns an empty list, never null, when no listener was flagged during loading, when the
	 * class is null or when the class has no listeners. The check uses the listener's class name,
	 * so one flag covers every listener of that class under the key.
	 */
	private List<IObjectLCListener> getListenersCanUsedInChildern(
			int _nEventType, Class _oClass, IObjectLCListener[] _aListeners) {
		List<IObjectLCListener> oListeners = new ArrayList<IObjectLCListener>();
		if (m_hmCanUsedInChildren == null || _oClass == null) {
			return oListeners;
		}

		String sKey = makeKey(_nEventType, _oClass.getName());
		// With no array passed, it falls back to the index entry for the key.
		if (_aListeners == null) {
			_aListeners = (IObjectLCListener[]) getListenersIndexs().get(sKey);
		}

		if (_aListeners == null || _aListeners.length == 0) {
			return oListeners;
		}

		int len = _aListeners.length;
		for (int i = 0; i < len; i++) {
			IObjectLCListener oListener = _aListeners[i];
			String sCheckKey = makeKey(sKey, oListener.getClass().getName());
			if (m_hmCanUsedInChildren.containsKey(sCheckKey)) {
				oListeners.add(oListener);
				continue;
			}
		}
		return oListeners;
	}

	/**
	 * A plain index lookup with no parent walk; it shows inherited listeners only if a BaseObj
	 * lookup for the same class and event has already merged them in.
	 */
	public IObjectLCListener[] getListeners(int _nEventType, Class _objClass) {
		return (IObjectLCListener[]) getListenersIndexs().get(
				makeKey(_nEventType, _objClass.getName()));
	}

	/**
	 * 检查当前对象的类在指定事件类型下是否直接配置了监听器
	 * 
	 * @param _nEventType
	 * @param _currObj
	 */
	public boolean isDoNotify(int _nEventType, BaseObj _currObj) {
		// True when the index has the key, which covers configured listeners and, once
		// getListeners(int, BaseObj) has run for this class, inherited ones; no empty array is
		// ever stored, so true means at least one listener.
		return getListenersIndexs().containsKey(
				makeKey(_nEventType, _currObj.getClass().getName()));
	}

	/**
	 * Index key, e.g. com.x.Doc_-1 for add-before.
	 */
	private String makeKey(int eventType, String _sClassName) {
		return (_sClassName + "_" + eventType);
	}

	/**
	 * Inheritable-flag key: the index key, an underscore and the listener class name.
	 */
	private String makeKey(String _sPrefix, String _sListenerClassName) {
		return (_sPrefix + "_" + _sListenerClassName);
	}

	/**
	 * 当添加对象前对已经实现了IObjectLCListenerOnBeforeAdd接口的类进行通知
	 */
	public void notifyOnBeforeAddObj(BaseObj _oObjAdded) throws WCMException {
		// Listeners run in array order; the first one that throws, or that lacks the add-before
		// interface, ends the loop, so the listeners after it are not called.
		IObjectLCListener[] arListeners = getListeners(EVENT_TYPE_ADD_BEFORE,
				_oObjAdded);
		// getListeners returns null when no listener applies, and this loop checks for it.
		for (int i = 0; arListeners != null && i < arListeners.length; i++) {
			try {
				((IObjectLCListenerOnBeforeAdd) arListeners[i])
						.notifyOnBeforeAddObj(_oObjAdded);
			} catch (ClassCastException e) {
				throw new WCMException(
						I18NMessage.get(ObjectLCMonitorServer.class, "ObjectLCMonitorServer.label1", "指定的Listener[") + arListeners[i].getClass().getName()
								+ I18NMessage.get(ObjectLCMonitorServer.class, "ObjectLCMonitorServer.label2", "]不是[")
								+ IObjectLCListenerOnBeforeAdd.class + I18NMessage.get(ObjectLCMonitorServer.class, "ObjectLCMonitorServer.label3", "]的实现！"));
			}
		}
	}

	/**
	 * 当添加对象之后对已经实现了IObjectLCListenerOnAdd接口的类进行通知
	 */
	public void notifyOnAddObj(BaseObj _oObjAdded) throws WCMException {
		IObjectLCListener[] arListeners = getListeners(EVENT_TYPE_ADD,
				_oObjAdded);
		for (int i = 0; arListeners != null && i < arListeners.length; i++) {
			try {
				((IObjectLCListenerOnAdd) arListeners[i])
						.notifyOnAddObj(_oObjAdded);
			} catch (ClassCastException e) {
				throw new WCMException(
						I18NMessage.get(ObjectLCMonitorServer.class, "ObjectLCMonitorServer.label1", "指定的Listener[") + arListeners[i].getClass().getName()
								+ I18NMessage.get(ObjectLCMonitorServer.class, "ObjectLCMonitorServer.label2", "]不是[")
								+ IObjectLCListenerOnAdd.class + I18NMessage.get(ObjectLCMonitorServer.class, "ObjectLCMonitorServer.label3", "]的实现！"));
			}
		}
	}

	/**
	 * 当删除对象前后对已经实现了IObjectLCListenerOnDel接口的类进行通知
	 */
	public void notifyOnDelObj(BaseObj _oObjDeleted, int _nEventType)
			throws WCMException {
		// The caller's event code both selects the listeners and is passed on to each of them.
		IObjectLCListener[] arListeners = getListeners(_nEventType,
				_oObjDeleted);
		for (int i = 0; arListeners != null && i < arListeners.length; i++) {
			try {
				((IObjectLCListenerOnDel) arListeners[i]).notifyOnDelObj(
						_oObjDeleted, _nEventType);
			} catch (ClassCastException e) {
				throw new WCMException(
						I18NMessage.get(ObjectLCMonitorServer.class, "ObjectLCMonitorServer.label1", "指定的Listener[") + arListeners[i].getClass().getName()
								+ I18NMessage.get(ObjectLCMonitorServer.class, "ObjectLCMonitorServer.label2", "]不是[")
								+ IObjectLCListenerOnDel.class + I18NMessage.get(ObjectLCMonitorServer.class, "ObjectLCMonitorServer.label3", "]的实现！"));
			}
		}
	}

	/**
	 * 当修改对象前后对已经实现了IObjectLCListenerOnModify接口的类进行通知
	 */
	public void notifyOnModifyObj(BaseObj _oObjModified, int _nEventType)
			throws WCMException {
		IObjectLCListener[] arListeners = getListeners(_nEventType,
				_oObjModified);
		for (int i = 0; arListeners != null && i < arListeners.length; i++) {
			try {
				((IObjectLCListenerOnModify) arListeners[i]).notifyOnModifyObj(
						_oObjModified, _nEventType);
			} catch (ClassCastException e) {
				// Here the wrapping exception keeps the ClassCastException as its cause.
				throw new WCMException(
						I18NMessage.get(ObjectLCMonitorServer.class, "ObjectLCMonitorServer.label1", "指定的Listener[") + arListeners[i].getClass().getName()
						+ I18NMessage.get(ObjectLCMonitorServer.class, "ObjectLCMonitorServer.label2", "]不是[")
						+ IObjectLCListenerOnModify.class + I18NMessage.get(ObjectLCMonitorServer.class, "ObjectLCMonitorServer.label3", "]的实现！"), e);
			}
		}
	}

	// //////////////////////////////内部函数
	// /////////////////////////////////////
	private Map m_hmListenersIndexs = null;

	/**
	 * Keys whose parent chain has already been walked; see getListenersByTypeAndClass.
	 */
	private Map<String, Boolean> m_hmStatus = null;
	/**
	 * Flag keys for listeners that subclasses inherit; it stays null until a config with
	 * usedInChildren set to true is loaded.
	 */
	private Map<String, Boolean> m_hmCanUsedInChildren = null;

	/**
	 * Every lookup passes through here, so the configuration loads on first use if doStart has not
	 * run, or after doShutdown.
	 */
	private Map getListenersIndexs() {
		if (m_hmListenersIndexs == null) {
			loadConfig();
		}
		return m_hmListenersIndexs;
	}

	/**
	 * 将配置文件读入内存
	 */
	private void loadConfig() {
		if (m_hmListenersIndexs != null) {
			return;
		}
		// Two entries with the same class name merge into one array per event, with the earlier
		// entry's listeners first.
		List listConfig = XMLConfigServer.getInstance().getConfigObjects(
				MonitorHostConfig.class);
		m_hmListenersIndexs = new HashMap(listConfig.size());
		for (int i = 0; i < listConfig.size(); i++) {
			loadListeners((MonitorHostConfig) listConfig.get(i));
		}
	}

	/**
	 * 加载一个MonitorHostConfig节点的所有主监听器信息
	 * 
	 * @param _oMonitorHostConfig
	 */
	private void loadListeners(MonitorHostConfig _oMonitorHostConfig) {
		// Skipping an empty host also keeps findListenerConfigsByEventType from returning null
		// into the size call of loadListeners(List, String).
		if (_oMonitorHostConfig.getListeners().size() <= 0) {
			return;
		}
		for (int i = 0; i < EVENT_TYPES.length; i++) {
			// Each event code is scanned separately, so a config listing 1,2 lands under both the
			// _1 and _2 keys with the same cached bean.
			List listeners = findListenerConfigsByEventType(EVENT_TYPES[i],
					_oMonitorHostConfig.getListeners());
			loadListeners(listeners,
					makeKey(EVENT_TYPES[i], _oMonitorHostConfig.getClassName()));
		}
	}

	/**
	 * 返回特定事件类型下的监听器列表
	 * 
	 * @param _nEventType
	 * @param _lstAllListnerConfigs
	 */
	private List findListenerConfigsByEventType(int _nEventType,
			List _lstAllListnerConfigs) {
		if (_lstAllListnerConfigs.size() <= 0) {
			return null;
		}

		List result = new ArrayList();
		for (int i = 0; i < _lstAllListnerConfigs.size(); i++) {
			ObjectLCListenerConfig aConfig = (ObjectLCListenerConfig) _lstAllListnerConfigs
					.get(i);
			int[] arEventTypes = null;
			String sEventType = aConfig.getEventType();
			// A blank string falls back to EVENT_TYPES_DEFAULT; otherwise it is split on commas
			// into ints, e.g. "-1,5" matches add-before and edit-before only.
			if (sEventType == null || sEventType.trim().length() == 0) {
				arEventTypes = EVENT_TYPES_DEFAULT;
			} else {
				arEventTypes = CMyString.splitToInt(sEventType, ",");
			}

			for (int j = 0; j < arEventTypes.length; j++) {
				if (arEventTypes[j] == _nEventType) {
					result.add(aConfig);
					// Stopping at the first match means a code repeated in the string still adds
					// the config only once.
					break;
				}
			}
		}
		return result;
	}

	/**
	 * 根据MonitorHostConfig节点的主监听器信息加载信息 对已经存在监听器信息的索引,与之合并后再放入
	 * 
	 * @param _lsListenerConfigs
	 * @param _sKey
	 */
	private void loadListeners(List _lsListenerConfigs, String _sKey) {

		// An empty list leaves the key absent, so no empty arrays enter the index.
		int nListenerCount = _lsListenerConfigs.size();
		if (nListenerCount <= 0) {
			return;
		}

		// Merges with listeners that an earlier MonitorHostConfig for the same class already
		// stored under this key.
		IObjectLCListener[] arOldListeners = (IObjectLCListener[]) m_hmListenersIndexs
				.get(_sKey);
		if (arOldListeners == null) {
			arOldListeners = new IObjectLCListener[0];
		}
		IObjectLCListener[] arListeners = new IObjectLCListener[nListenerCount
				+ arOldListeners.length];

		for (int i = 0; i < arOldListeners.length; i++) {
			arListeners[i] = arOldListeners[i];
		}

		for (int i = 0; i < nListenerCount; i++) {
			ObjectLCListenerConfig aConfig = (ObjectLCListenerConfig) _lsListenerConfigs
					.get(i);
			// The second getBean call below returns this same cached instance, so the flag key
			// uses the stored listener's class.
			arListeners[i + arOldListeners.length] = aConfig.getBean();
			if (aConfig.getUsedInChildren() == null
					|| !"true".equalsIgnoreCase(aConfig.getUsedInChildren())) {
				continue;
			}

			if (m_hmCanUsedInChildren == null) {
				m_hmCanUsedInChildren = new HashMap<String, Boolean>();
			}
			String ssKey = makeKey(_sKey, aConfig.getBean().getClass()
					.getName());
			m_hmCanUsedInChildren.put(ssKey, Boolean.TRUE);
		}

		m_hmListenersIndexs.put(_sKey, arListeners);
		arOldListeners = null;
	}

	/**
	 * Returns the live index, or null before loading and after shutdown; it also holds the merged
	 * inherited entries cached by lookups.
	 */
	public Map getListenersMap() {
		return m_hmListenersIndexs;
	}

	@Override
	protected void doShutdown() {
		clear();
	}

	/**
	 * clear:清空已加载的监听器索引及相关状态缓存
	 */
	private void clear() {
		// Emptying the map before dropping the reference also empties it for any holder obtained
		// through getListenersMap.
		m_hmListenersIndexs.clear();
		m_hmListenersIndexs = null;
		if (m_hmCanUsedInChildren != null) {
			m_hmCanUsedInChildren.clear();
		}
		m_hmCanUsedInChildren = null;

		if (m_hmStatus != null) {
			m_hmStatus.clear();
		}
		m_hmStatus = null;
	}

	@Override
	protected boolean doStart() {
		// Loads at start; loadConfig returns at once if the index already exists.
		loadConfig();
		return true;
	}
}
