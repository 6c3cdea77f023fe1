/*
 * Holds in-memory indexes of all ClassInfo rows: child lists keyed by parent id, plus two maps
 * from uppercased name to object, one for roots and one for all other nodes. init builds them on
 * the first lookup, and clear drops them so that the next lookup rebuilds them. Add, delete and
 * modify notifications keep the indexes current, mostly by reloading a parent's child list from
 * the database. While the indexes are unbuilt, these notifications change nothing.
 */
package com.calbedor.components.metadata.definition;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyMemory;

import java.util.Hashtable;

import org.apache.log4j.Logger;

public class ClassInfoCacheMgr implements IClassInfoCacheMgr
{
	private static Logger logger = Logger.getLogger(ClassInfoCacheMgr.class);
	/**
	 * Maps a parent id to its children, stored in descending ClassOrder as queried.
	 */
	private Hashtable m_hChildrenCache = null;
	private Hashtable m_hRootNameCache = null;
    private Hashtable m_hOtherNameCache = null;

    public ClassInfos getChildren(int iParentId) throws WCMException
    {
    	return getChildren(iParentId,false);
    }
    
    /**
     * Roots are searched first, so a root beats a non-root with the same name. Matching ignores
     * case because both the keys and the lookup name are uppercased.
     */
    public ClassInfo findClassInfoByName(String sName) throws WCMException
    {
        if(m_hRootNameCache == null) init();
        sName = sName.toUpperCase();
        Object  result = m_hRootNameCache.get(sName);

        if(result == null)
        {
        	result = m_hOtherNameCache.get(sName);
        }
        
        return (ClassInfo)result;
    }
    /**
     * The maps are set to null, not just emptied, because a null map is what makes the next lookup
     * call init again.
     */
    public void clear()
    {
        if(m_hChildrenCache != null)
        {
            m_hChildrenCache.clear();
            m_hChildrenCache = null;
        }
        if(m_hRootNameCache != null)
        {
        	m_hRootNameCache.clear();
        	m_hRootNameCache = null;
        }
        if (m_hOtherNameCache != null)
        {
            m_hOtherNameCache.clear();
            m_hOtherNameCache = null;
        }
    }

    public synchronized boolean init() throws WCMException
    {
        // An existing child cache means the indexes are already built, so init returns false
        // without reloading.
        if(m_hChildrenCache != null) return false;
        logger.info(I18NMessage.get(ClassInfoCacheMgr.class, "ClassInfoCacheMgr.label1" ,"分类法缓冲初始化开始..."));
        logger.info(I18NMessage.get(ClassInfoCacheMgr.class, "ClassInfoCacheMgr.label2" ,"分类法缓冲初始化前内存使用情况[")+CMyMemory.toMemoryInfo()+"]");
        m_hChildrenCache = new Hashtable();
        m_hRootNameCache = new Hashtable(20);
    	m_hOtherNameCache = new Hashtable(100);
        // Reading every row in descending ClassOrder fixes the order of each child list. If two
        // nodes in the same map share an uppercased name, the one read later replaces the earlier
        // one.
        ClassInfos enumAll = ClassInfos.openWCMObjs(null, new WCMFilter("","","ClassOrder desc,RootId,ParentId"));
        int iSize = enumAll.size();
        for(int i = 0; i < iSize; i++)
        {
            ClassInfo obj = (ClassInfo)enumAll.getAt(i);
            if(obj == null) continue;
            
            putToChildCache(obj);
            putToNameCache(obj);
        }
        enumAll.clear();
        logger.info(I18NMessage.get(ClassInfoCacheMgr.class, "ClassInfoCacheMgr.label3" ,"分类法缓冲初始化完成！"));
        logger.info(I18NMessage.get(ClassInfoCacheMgr.class, "ClassInfoCacheMgr.label4" ,"分类法缓冲初始化后内存使用情况[")+CMyMemory.toMemoryInfo()+"]");
        return true;
    }
    private void putToNameCache(ClassInfo obj)
    {
    	if(obj.isRoot())
    		m_hRootNameCache.put(obj.getName().toUpperCase(), obj);
    	else
    		m_hOtherNameCache.put(obj.getName().toUpperCase(), obj);
    }
    private void removeFromNameCache(ClassInfo obj)
    {
    	if(obj.isRoot())
    		m_hRootNameCache.remove(obj.getName().toUpperCase());
    	else
    		m_hOtherNameCache.remove(obj.getName().toUpperCase());
    }

    private void putToChildCache(ClassInfo obj) throws WCMException
    {
        Integer iParentId = new Integer(obj.getParentId());
        ClassInfos enumChildren = (ClassInfos)m_hChildrenCache.get(iParentId);
        if(enumChildren == null)
        {
            enumChildren = new ClassInfos(null);
            m_hChildrenCache.put(iParentId, enumChildren);
        }
        enumChildren.setMaxBufferSize(enumChildren.size() + 1);
        enumChildren.addElement(obj);
    }
    /**
     * Removes by id from the list of the object's current parent and ignores a parent that has no
     * list.
     */
    private void removeFromChildCache(ClassInfo obj)throws WCMException
    {
    	Integer iParentId = new Integer(obj.getParentId());
        ClassInfos enumChildren = (ClassInfos)m_hChildrenCache.get(iParentId);
        if(enumChildren != null)
        	enumChildren.remove(obj.getId(),false);
    }
    public boolean reinit() throws WCMException
    {
        clear();
        return init();
    }

    public void notifyOnAddObj(BaseObj obj) throws WCMException
    {
        if(obj.getWCMType() != ClassInfo.OBJ_TYPE) return;
        // Reloading the parent's list from the database, instead of appending to it, keeps the
        // list in ClassOrder.
        reloadChildren(((ClassInfo)obj).getParentId());
        if(m_hRootNameCache != null) putToNameCache((ClassInfo)obj);
    }

    public void notifyOnDelObj(BaseObj obj, int nEventType) throws WCMException
    {
        if(!(obj instanceof ClassInfo))
        {
            logger.error("Listener[" + getClass() + I18NMessage.get(ClassInfoCacheMgr.class, "ClassInfoCacheMgr.label5" ,"]不能监听对象[") + obj.getClass() + I18NMessage.get(ClassInfoCacheMgr.class, "ClassInfoCacheMgr.label6" ,"]的删除！"));
            return;
        }
        ClassInfo curObj = (ClassInfo)obj;
        if(m_hChildrenCache == null) return;
        removeFromChildCache(curObj);
        removeFromNameCache(curObj);
    }

    public void notifyOnModifyObj(BaseObj obj, int nEventType)
            throws WCMException
    {
        if(obj.getWCMType() != ClassInfo.OBJ_TYPE) return;
        
        ClassInfo curObj = (ClassInfo)obj;
        if(curObj.isChangeProperty("ParentId"))
        {
            //父分类改变时，重新加载原父分类和新父分类的子分类
            reloadChildren(curObj.getParentId());
            reloadChildren(curObj.getNewPropertyAsInt("ParentId",0));
            return;
        }
		// A parent change has already returned above, so this branch handles order changes within
		// one parent.
		if (curObj.isChangeProperty("ClassOrder")) 
		{
			reloadChildren(curObj.getParentId());
			return;
		}
    }
    /**
     * Replaces the cached list with a fresh query run as the system user, then clears the old
     * list. A list handed out earlier by getChildren with useCache true is therefore emptied, not
     * updated.
     */
    private void reloadChildren(int iParentId) throws WCMException
    {
        if(m_hChildrenCache == null) return;
    	WCMFilter filter = new WCMFilter("", "ParentId=?", "ClassOrder desc");
        filter.addSearchValues(iParentId);
        ClassInfos enumChildren  = ClassInfos.openWCMObjs(User.getSystem(), filter);
        Integer key = new Integer(iParentId);
        ClassInfos enumOld = (ClassInfos)m_hChildrenCache.get(key);
        m_hChildrenCache.put(key, enumChildren);
        if(enumOld != null)
        {
        	enumOld.clear();
        	enumOld = null;
        }
    }


    /**
     * Builds the indexes on first use. With useCache true it returns the cached list itself, or a
     * new empty list for a parent it does not know. Otherwise it returns a new list filled with
     * the cached children.
     */
    public ClassInfos getChildren(int iParentId, boolean useCache) throws WCMException
    {
        if(m_hChildrenCache == null) init();
        ClassInfos enumAll = (ClassInfos)m_hChildrenCache.get(new Integer(iParentId));

        if(useCache)
        {
        	if(enumAll == null) return new ClassInfos(null);
            return enumAll;
        }
        ClassInfos enumChild = new ClassInfos(null);
        if(enumAll != null) enumChild.addWith(enumAll);
        return enumChild;
    }
}
