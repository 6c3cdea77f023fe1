/*
 * Rewrites the classification fields of a metadata view record so that each value a user typed
 * becomes the numeric id text of the matching classification. The typed value can be an id, a
 * backslash path, a name, or a list of these. renderClassInfoFields walks the view's field
 * definitions and passes each non-empty classification value to getClassInfo. getClassInfo
 * resolves it through the classification manager and remembers answers in a static map shared by
 * every caller. init fills the static manager references and map and destory clears them, so
 * renderClassInfoFields calls init before any lookup.
 */
package com.calbedor.gov.editorcenter.tempCore;

import com.calbedor.DreamFactory;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.definition.ClassInfo;
import com.calbedor.components.metadata.definition.ClassInfos;
import com.calbedor.components.metadata.definition.IClassInfoMgr;
import com.calbedor.components.metadata.definition.IMetaDataDefCacheMgr;
import com.calbedor.components.metadata.definition.MetaViewField;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 分类项字段辅助类
 */
public class MetaDataCenterClassInfoHelper {
    /**
     * 缓存分类
     */
    private static Map mCacheClassInfo = null;

    /**
     * 元数据视图定义管理对象
     */
    private static IMetaDataDefCacheMgr m_oDataDefCacheMgr = null;

    /**
     * 分类管理
     */
    private static IClassInfoMgr m_oClassInfoMgr = null;

    /**
     * 是否已被初始化，防止多次初始化
     */
    private static boolean isInited = false;

    /**
     * 初始化
     */
    public static void init() {
        // Returns at once when isInited is set; otherwise it builds a new empty cache and looks up
        // both managers by id through DreamFactory, replacing any earlier ones.
        if (isInited) {
            return;
        }
        mCacheClassInfo = new HashMap();
        m_oDataDefCacheMgr = (IMetaDataDefCacheMgr) DreamFactory.createObjectById("IMetaDataDefCacheMgr");
        m_oClassInfoMgr = (IClassInfoMgr) DreamFactory.createObjectById("IClassInfoMgr");
    }

    /**
     * 获取元数据信息模型里面分类字段中的标志对应的值
     */
    public static MetaViewData renderClassInfoFields(MetaViewData oViewData) throws WCMException {
        // Ensures the managers and the cache exist before the field map and getClassInfo use them.
        init();
        // 分类字段将对应填充
        HashMap hFields = m_oDataDefCacheMgr.getMetaViewFields(oViewData.getMetaView().getId());
        // 遍历所有待填充字段
        for (Iterator iter = hFields.values().iterator(); iter.hasNext(); ) {
            MetaViewField field = (MetaViewField) iter.next();
            // 判断是否为要填充的分类字段（类型10为分类字段）
            if (field == null || !field.isFromMainTable() || field.getType() != 10) {
                continue;
            }
            // 获取要填充的分类字段的值
            String sFieldName = field.getName();
            String sFieldValue = oViewData.getFinalPropertyAsString(sFieldName);
            // Empty values are left untouched, so an absent classification is never rejected.
            if (CMyString.isEmpty(sFieldValue)) {
                continue;
            }

            sFieldValue = sFieldValue.trim();
            // Trimming first means ' 12 ' and '12' share one cache entry; the field's class id is
            // the root that name lookups search under.
            String sClassInfoId = getClassInfo(field.getClassId(), sFieldValue);
            // Only a single-part value can come back null here; a list always resolves to a
            // string, so a list whose parts all fail is stored as an empty string instead of
            // raising.
            if (sClassInfoId == null) {
                throw new WCMException(I18NMessage.get(MetaDataCenterClassInfoHelper.class, "MetaDataCenterClassInfoHelper.label1", "非法的分类值[") + sFieldName + "=" + sFieldValue + "]");
            }
            // 替换分类
            oViewData.setProperty(sFieldName, sClassInfoId);
        }

        // The same object is returned, with its classification properties overwritten in place.
        return oViewData;
    }

    /**
     * 获取分类ID
     */
    private static String getClassInfo(int nClassInfoRootId, String sKey) throws WCMException {
        if (sKey == null) {
            return null;
        }
        // 先从缓存找找
        String oClassInfoId = (String) mCacheClassInfo.get(sKey);
        // Entries are keyed by the text alone, without the root id, and last until destory clears
        // the map.
        if (oClassInfoId != null) {
            return oClassInfoId;
        }
        // Splits on either separator, so 'Sport;12' gives two parts, while 'Sport' gives one and
        // falls through to single-key resolution.
        String[] aClassInfoId = sKey.split(",|;");
        // 判断是否为多个分类用逗号（,）或分号（;）隔开
        if (aClassInfoId.length > 1) {
            String sResult = "";
            for (int i = 0; i < aClassInfoId.length; i++) {
                // Each part is trimmed and resolved recursively, so parts may mix ids, paths and
                // names, and each part is cached on its own as well.
                String sTempResult = getClassInfo(nClassInfoRootId, aClassInfoId[i].trim());
                // 如果其中一个ID不存在或找不到，则跳过
                if (!CMyString.isEmpty(sTempResult)) {
                    sResult += sTempResult + ",";
                }
            }
            if (sResult.length() > 0) {
                // For '12;Sport;Nope', where Sport resolves to 30 and Nope to nothing, the loop
                // builds '12,30,' and this leaves '12,30'; if every part fails, the result stays
                // empty and that empty string is cached.
                sResult = sResult.substring(0, sResult.length() - 1); //去掉","
            }
            mCacheClassInfo.put(sKey, sResult);
            return sResult;
        }
        // 判断是否为纯数字
        int nClassInfoId = -1;
        try {
            // A purely numeric key is taken as an id without asking the manager, and its parsed
            // form is cached, so '007' yields '7'; the text '-1' parses to the sentinel value and
            // is therefore looked up like a name.
            nClassInfoId = Integer.parseInt(sKey);
        } catch (NumberFormatException e) {
            // 不是数字，继续按路径或名称查找
        }
        if (nClassInfoId != -1) {
            mCacheClassInfo.put(sKey, String.valueOf(nClassInfoId));
            return String.valueOf(nClassInfoId);
        }
        // 根据全路径获取
        ClassInfo oClassInfo = null;
        // A backslash marks a full path, which the manager resolves without the root id; otherwise
        // the key is a name searched under the root.
        if (sKey.indexOf('\\') >= 0) {
            oClassInfo = m_oClassInfoMgr.getClassInfo(sKey);
            if (oClassInfo != null) {
                mCacheClassInfo.put(sKey, String.valueOf(oClassInfo.getId()));
                return String.valueOf(oClassInfo.getId());
            } else {
                // Failed lookups are not cached, so the same unknown key reaches the manager again
                // on every call.
                return null;
            }
        } // 根据相对位置查找
        else {
            ClassInfos oClassInfos = m_oClassInfoMgr.getClassInfosByName(nClassInfoRootId, sKey);
            if (oClassInfos != null && oClassInfos.size() > 0) {
                // When several classifications share the name, the first one in the returned list
                // wins.
                String sClassInfoId = String.valueOf(oClassInfos.getIdAt(0));
                mCacheClassInfo.put(sKey, sClassInfoId);
                return sClassInfoId;
            } else {
                return null;
            }
        }
    }

    /**
     * 资源销毁
     */
    public static void destory() {
        // After this, the map and both managers are null, so getClassInfo must not run until init
        // has run again.
        if (!isInited) {
            return;
        }
        isInited = false;
        mCacheClassInfo.clear();
        mCacheClassInfo = null;
        m_oDataDefCacheMgr = null;
        m_oClassInfoMgr = null;
    }
}
