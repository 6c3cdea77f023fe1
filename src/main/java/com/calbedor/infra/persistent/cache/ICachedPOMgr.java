package com.calbedor.infra.persistent.cache;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

import java.util.Hashtable;

/**
 * The buffer of persistent objects of the cached classes (bean "ICachedPOMgr"): BaseObj asks it
 * whether a class is cached, takes objects from it and tells it of added, changed and deleted
 * objects.
 */
public interface ICachedPOMgr {
	public void init() throws WCMException;

	public boolean isCached(Class _class);

	/**
	 * The position of the class among the cached classes, or -1 when it is not cached; pass it to
	 * getBuffer.
	 */
	public int getCacheIndex(Class _class);

	/**
	 * Null for an index out of range, so a class that is not cached gets no buffer.
	 */
	public Hashtable getBuffer(int _nCacheIndex);

	public BaseObj getObjFromBuffer(Class _class, Object _key) throws WCMException;

	public void notifyOnAddObj(BaseObj _obj) throws WCMException;

	public void notifyOnModifyObj(BaseObj _obj, int _nEventType) throws WCMException;

	public void notifyOnDelObj(BaseObj _obj, int _nEventType) throws WCMException;

	public void refreshCache(BaseObj _obj) throws WCMException;
}
