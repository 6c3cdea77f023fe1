/*
 * Caches view field definitions as a two-level map: each view id maps to a map from upper-cased
 * field name to field object. The whole map is filled from every stored field on first use, either
 * through init or lazily through getViewsCaches and putToViewCache. After that, the notifyOn*
 * callbacks keep it current when fields are added, changed or deleted and when views are deleted.
 * Lookups upper-case the given name, so field matching ignores case. reloadViewCache refreshes a
 * single view from the store.
 */
package com.calbedor.components.metadata.definition;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;

import java.sql.Types;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 元数据的缓存管理器
 * */
public class MetaDataDefCacheMgr implements IMetaDataDefCacheMgr {
	private static Logger logger = Logger.getLogger(MetaDataDefCacheMgr.class);
	// HashMap<Integer, HashMap<String, MetaViewField>>
	private HashMap m_hViewsCaches = null;
	/**
	 * Each inner map is emptied before the outer one is dropped, so a map handed out earlier by
	 * getMetaViewFields(int) also becomes empty. The next lookup reloads everything.
	 */
	public synchronized void clear() {
		if (m_hViewsCaches != null) {
			for (Iterator it = m_hViewsCaches.values().iterator(); it.hasNext();) {
				HashMap r = (HashMap) it.next();
				r.clear();
			}
			m_hViewsCaches.clear();
			m_hViewsCaches = null;
		}
	}
	public synchronized boolean init() throws WCMException {
		// Returns at once when the cache is already loaded; otherwise it loads every field of
		// every view, using no filter.
		if(m_hViewsCaches != null)
			return true;
		m_hViewsCaches = new HashMap();
		MetaViewFields metaViewFields = MetaViewFields.openWCMObjs(null, (WCMFilter) null);
		for (int i = 0, i_size = metaViewFields.size(); i < i_size; i++) {
			MetaViewField metaViewField = (MetaViewField) metaViewFields.getAt(i);
			putToViewCache(metaViewField);
		}
		return true;
	}
	/**
	 * Drops the cache and loads all fields again.
	 */
	public boolean reinit() throws WCMException {
		clear();
		init();
		return true;
	}
	public void notifyOnAddObj(BaseObj obj) throws WCMException {
		// Objects of any other type are ignored.
		if (obj instanceof MetaViewField) {// 添加了新的字段定义
			MetaViewField metaViewField = (MetaViewField) obj;
			putToViewCache(metaViewField);
		}
	}
	public void notifyOnDelObj(BaseObj obj, int nEventType) {
		if (obj instanceof MetaViewField) {// 删除了字段定义
			MetaViewField metaViewField = (MetaViewField) obj;
			removeFromViewCache(metaViewField);
		} else if (obj instanceof MetaView) {// 删除了视图定义,视图中所有的字段定义缓存都要清空
			MetaView metaView = (MetaView) obj;
			removeFromViewCache(metaView.getId());
		}
	}
	public void notifyOnModifyObj(BaseObj obj, int nEventType)
			throws WCMException {
		logger.debug("The cache of the metaviewfield is updated.");
		// 修改了字段属性时更新字段定义的缓存(字段名改变时替换原有的键)
		if (obj instanceof MetaViewField) {// 修改了字段定义
			putToViewCache((MetaViewField) obj, true);
		}
	}
	public synchronized MetaViewField getMetaViewField(int theViewID, String theFieldName)
			throws WCMException {
		// The Integer keys match those that putToViewCache builds from getViewId; a view without
		// cached fields gives null.
		HashMap viewCache = (HashMap) getViewsCaches().get(new Integer(theViewID));
		if (viewCache == null) return null;
		MetaViewField metaViewField = (MetaViewField) viewCache.get(theFieldName.toUpperCase());
		return metaViewField;
	}
	/**
	 * @param theViewID
	 * @return 全部的字段定义信息,Map<String, MetaViewField>
	 * @throws WCMException
	 */
	public synchronized HashMap getMetaViewFields(int theViewID) throws WCMException {
		HashMap viewCache = (HashMap) getViewsCaches().get(new Integer(theViewID));
		// For a known view this returns the cache's own map, not a copy, so changes to it change
		// the cache. An unknown view gets a fresh empty map, so this method does not return null.
		return viewCache == null?(new HashMap()):viewCache;
	}
	/**
	 * @param theViewID
	 * @param theFieldType
	 * @return Map<String, MetaViewField>
	 * @throws WCMException
	 */
	public synchronized Map getMetaViewFields(int theViewID, int theFieldType)
			throws WCMException {
		// Copies out only the entries whose field type equals theFieldType, keeping the
		// upper-cased keys.
		Map hm = getMetaViewFields(theViewID);
		Map hmReturn = new HashMap(hm.size());
		for (Iterator iterator = hm.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry ety = (Map.Entry) iterator.next();
			MetaViewField metaViewField = (MetaViewField) ety.getValue();
			if (metaViewField.getType() == theFieldType)
				hmReturn.put(ety.getKey(), metaViewField);
		}
		return hmReturn;
	}
	public synchronized List getSortedMetaViewFields(int theViewID) throws WCMException {
		HashMap viewCache = (HashMap) getViewsCaches().get(
				new Integer(theViewID));
		if (viewCache == null)
			return null;
		Object[] pFieldsArray = viewCache.values().toArray();
		// Sorted by getOrder in descending order: fields with orders 1, 5, 3 come back as 5, 3, 1.
		// The list is fixed-size and backed by a new array, and an unknown view returns null
		// instead of an empty list.
		Arrays.sort(pFieldsArray, new Comparator() {
			public int compare(Object o1, Object o2) {
				MetaViewField inst1 = (MetaViewField) o1;
				MetaViewField inst2 = (MetaViewField) o2;
				return inst2.getOrder() - inst1.getOrder();
			}
		});
		return Arrays.asList(pFieldsArray);
	}
	public boolean isTitleFieldName(int theViewID, String theFieldName)
			throws WCMException {
		// An unknown view or field counts as false.
		MetaViewField o = getMetaViewField(theViewID, theFieldName);
		if (o == null)
			return false;
		return o.isTitleField();
	}
	public boolean isFieldWithType(int theViewID, String theFieldName,
			int theType) throws WCMException {
		MetaViewField o = getMetaViewField(theViewID, theFieldName);
		if (o == null)
			return false;
		return o.getType() == theType;
	}
	public boolean isEditorField(MetaViewField theViewField) throws WCMException {
		// A null field is never an editor field.
		if (theViewField == null)
			return false;
		int nType = theViewField.getType();
		// 类型12、16总使用编辑器; 类型1仅在以CLOB存储时使用
		if (nType == 12
				|| nType == 16)
			return true;
		if (nType == 1) {
			return theViewField.getDBType() == Types.CLOB;
		}
		return false;
	}
	public boolean isEditorField(int theViewID, String theFieldName)
			throws WCMException {
		MetaViewField viewField = getMetaViewField(theViewID, theFieldName);
		return isEditorField(viewField);
	}
	public synchronized void reloadViewCache(int theViewID) throws WCMException {
		// Drops the view's map, then reloads only the fields with that ViewId; a view with no
		// stored fields ends up with no map. If the cache was not loaded yet, the first
		// putToViewCache triggers a full init, and the reloaded fields then overwrite those
		// entries.
		removeFromViewCache(theViewID);
		WCMFilter filter = new WCMFilter("", "ViewId=?", "");
		filter.addSearchValues(theViewID);
		MetaViewFields metaViewFields = MetaViewFields.openWCMObjs(null, filter);
		for (int i = 0, i_size = metaViewFields.size(); i < i_size; i++) {
			MetaViewField metaViewField = (MetaViewField) metaViewFields.getAt(i);
			putToViewCache(metaViewField);
		}
	}
	private void putToViewCache(MetaViewField obj) throws WCMException {
		putToViewCache(obj, false);
	}
	/**
	 * When theIsDeleted is true, which the modify callback passes, a value returned by
	 * getNewPropertyAsString("FieldName") re-keys the entry. For example, with new value
	 * "HEADLINE" and getName "title", key TITLE is removed and the object is stored under
	 * HEADLINE. Without such a value, the current name is used.
	 */
	private synchronized void putToViewCache(MetaViewField obj, boolean theIsDeleted) throws WCMException {
		// Lazy init here runs under the lock, since this method is synchronized.
		if (m_hViewsCaches == null) init();
		Integer i_ViewID = new Integer(obj.getViewId());
		HashMap viewCache = (HashMap) m_hViewsCaches.get(i_ViewID);
		// The inner map is created when the first field of a view arrives.
		if (viewCache == null) {
			viewCache = new HashMap();
			m_hViewsCaches.put(i_ViewID, viewCache);
		}
		String sKey = null;
		if (theIsDeleted) {
			sKey = obj.getNewPropertyAsString("FieldName");
			if (sKey != null)
				viewCache.remove(obj.getName().toUpperCase());
			else
				sKey = obj.getName();
		} else {
			sKey = obj.getName();
		}
		viewCache.put(sKey.toUpperCase(), obj);
	}
	private void removeFromViewCache(MetaViewField obj) {
		// Returns quietly when the cache or the view's map is absent; nothing here starts a load.
		if (m_hViewsCaches == null)
			return;
		Integer viewID = new Integer(obj.getViewId());
		HashMap viewCache = (HashMap) m_hViewsCaches.get(viewID);
		if (viewCache == null)
			return;
		viewCache.remove(obj.getName().toUpperCase());
	}
	private void removeFromViewCache(int theViewID) {
		if (m_hViewsCaches == null)
			return;
		Integer viewID = new Integer(theViewID);
		HashMap viewCache = (HashMap) m_hViewsCaches.get(viewID);
		if (viewCache == null)
			return;
		// The map is cleared before it is removed, so maps handed out earlier for this view become
		// empty too.
		viewCache.clear();
		m_hViewsCaches.remove(viewID);
	}
	/**
	 * All lookups go through here, so the first lookup loads all fields.
	 */
	private HashMap getViewsCaches() throws WCMException {
		if (m_hViewsCaches == null)
			init();
		return m_hViewsCaches;
	}
}
