/*
 * Keeps an in-memory map from "channelId_name" keys to replacement content for Replace objects.
 * The map is filled from every WCMREPLACE row the first time it is requested, then kept in step
 * through the ICacheMgr add, delete and modify notifications, which ignore objects whose WCM type
 * is not Replace.OBJ_TYPE. Lookups go through getReplaceContent, which rejects blank names. clear
 * drops the map so the next access reloads it, and reinit reloads it at once.
 */
package com.calbedor.components.wcm.content.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.support.cache.ICacheMgr;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 替换内容的缓存管理器
 */
public class ReplaceCacheMgr implements ICacheMgr {

    /**
     * Joins channel id and name into a key: channel 12 with name "footer" gives "12_footer".
     */
    private static final char CHAR_UNDERSCORE = '_';

    /**
     * Null means not loaded yet. After loading it holds a synchronized wrapper.
     */
    private Map m_hmRepalceCache = null;

    private static final String PROPERTY_REPLACENAME = "REPLACENAME";

    private static final String PROPERTY_REPLACECONTENT = "REPLACECONTENT";

    /**
     * 获取指定栏目下指定名称的替换内容
     */
    String getReplaceContent(int nChnlId, String sName) throws WCMException {
        // Validating first means an invalid name never triggers a load.
        assertNameNotEmpty(sName);
        return (String) getRepalceCache().get(makeKey(nChnlId, sName));
    }

    /*(non-Javadoc)
     * @see com.calbedor.infra.support.cache.ICacheMgr#notifyOnAddObj(com.calbedor.infra.persistent.BaseObj)
     */
    public void notifyOnAddObj(BaseObj obj) throws WCMException {
        if (!notified(obj))
            return;
        Replace replace = (Replace) obj;
        // The key is built from the object's current channel and name.
        getRepalceCache().put(makeKey(replace), replace.getContent());
    }

    /*(non-Javadoc)
     * @see com.calbedor.infra.support.cache.ICacheMgr#notifyOnDelObj(com.calbedor.infra.persistent.BaseObj, int)
     */
    public void notifyOnDelObj(BaseObj obj, int nEventType)
            throws WCMException {
        if (!notified(obj))
            return;
        Replace replace = (Replace) obj;
        getRepalceCache().remove(makeKey(replace));
    }

    /*(non-Javadoc)
     * @see com.calbedor.infra.support.cache.ICacheMgr#notifyOnModifyObj(com.calbedor.infra.persistent.BaseObj, int)
     */
    public void notifyOnModifyObj(final BaseObj obj, int nEventType)
            throws WCMException {
        if (!notified(obj))
            return;
        Replace replace = (Replace) obj;
        // Name and content changes are tracked separately, and each combination updates the key,
        // the value or both.
        boolean bNameChanged = replace
                .isChangeProperty(PROPERTY_REPLACENAME);
        boolean bContentChanged = replace
                .isChangeProperty(PROPERTY_REPLACECONTENT);
        // 若名称,内容均无变化,直接返回
        if (!bNameChanged && !bContentChanged)
            return;
        if (bNameChanged && !bContentChanged) {
            String sNewName = replace
                    .getNewPropertyAsString(PROPERTY_REPLACENAME);
            // The entry under makeKey(replace) is removed, and the content is stored under a key
            // made from the new name. Example: renaming "footer" to "tail" in channel 12 stores
            // under "12_tail".
            String sNewKey = makeKey(replace.getChnlId(), sNewName);
            // 先删除旧的key值以及与它相互关联的信息
            // 再重新添加(新key值) 与 相互关联的信息
            getRepalceCache().remove(makeKey(replace));
            getRepalceCache().put(sNewKey, replace.getContent());
        } else if (!bNameChanged && bContentChanged) {
            //直接更新值(注,此时的key值未被修改)
            String sNewContent = replace
                    .getNewPropertyAsString(PROPERTY_REPLACECONTENT);
            // The key is unchanged, so put simply overwrites the old content.
            getRepalceCache().put(makeKey(replace), sNewContent);
        } else if (bNameChanged && bContentChanged) {
            String sNewName = replace
                    .getNewPropertyAsString(PROPERTY_REPLACENAME);
            // Same "channel_name" format as makeKey(int, String), built inline.
            String sNewKey = new StringBuilder().append(replace.getChnlId()).append(CHAR_UNDERSCORE).append(sNewName).toString();
            String sNewContent = replace
                    .getNewPropertyAsString(PROPERTY_REPLACECONTENT);
            // 先删除旧的key值以及与它相互关联的信息
            // 再重新添加(新key值) 与 相互关联的信息
            getRepalceCache().remove(makeKey(replace));
            getRepalceCache().put(sNewKey, sNewContent);
        }
    }

    /**
     * 是否为替换内容对象
     * @param obj
     * @return
     */
    private boolean notified(BaseObj obj) {
        if (obj == null) {
            return false;
        }
        // Only objects whose WCM type equals Replace.OBJ_TYPE are handled, which makes the casts
        // in the notify methods hold.
        return obj.getWCMType() == Replace.OBJ_TYPE;
    }

    /** 加载内容信息
     * @throws WCMException
     */
    private synchronized void loadReplaces() throws WCMException {
        // The check is repeated inside the synchronized method, so a thread that waited for
        // another thread's load does not load again.
        if (m_hmRepalceCache != null) {
            return;
        }
        // 默认无排序,加载所有的替换内容
        Replaces replaces = Replaces.openWCMObjs(User.getSystem(), null);
        // Sized to the row count with load factor 1, so filling it does not trigger a resize.
        Map objHm = new HashMap(replaces.size(), 1f);
        Replace objReplace = null;
        for (int i = 0; i < replaces.size(); i++) {
            objReplace = (Replace) replaces.getAt(i);
            if (objReplace != null) {
                // Null elements are skipped. If two rows share a channel and name, the later row
                // overwrites the earlier one.
                objHm.put(makeKey(objReplace), objReplace.getContent());
            }
        }
        // Assigned only after the map is fully built, so the field never exposes a half-filled
        // map.
        m_hmRepalceCache = Collections.synchronizedMap(objHm);
    }

    /**
     * 缓存键: 栏目id_名称
     */
    private String makeKey(Replace replace) {
        return new StringBuilder().append(replace.getChnlId()).append(CHAR_UNDERSCORE).append(replace.getName()).toString();
    }

    /**
     * 缓存键: 栏目id_名称
     */
    private String makeKey(int nChnlId, String sRawContent) {
        return new StringBuilder().append(nChnlId).append(CHAR_UNDERSCORE).append(sRawContent).toString();
    }

    /**
     * @param sName
     * @throws WCMException
     */
    private void assertNameNotEmpty(String sName) throws WCMException {
        // Null, empty and whitespace-only names fail with code 10.
        if (sName != null && sName.trim().length() != 0)
            return;
        throw new WCMException(10,
                I18NMessage.get(ReplaceCacheMgr.class, "ReplaceCacheMgr.label1","无效的替换内容对象的名称!"));
    }

    /** 初始化
     * @return
     * @throws WCMException
     */
    public boolean init() throws WCMException {
        // Always returns true; a load failure surfaces as a WCMException instead.
        if (m_hmRepalceCache != null) {
            return true;
        }
        loadReplaces();
        return true;
    }

    /** 重新初始化
     * @return
     * @throws WCMException
     */
    public boolean reinit() throws WCMException {
        // Clearing first forces init to reload from the database.
        clear();
        return this.init();
    }

    /** 清空
     *
     */
    public void clear() {
        // Nulling the field makes the next getRepalceCache call reload everything.
        if(m_hmRepalceCache == null) return;
        m_hmRepalceCache.clear();
        m_hmRepalceCache = null;
    }

    /** 获取缓存Map
     * @return Map
     * @throws WCMException
     */
    public Map getRepalceCache() throws WCMException {
        // Returns the live map itself, so changes made by callers change the cache.
        if(m_hmRepalceCache == null){
            loadReplaces();
        }
        return m_hmRepalceCache;
    }
}
