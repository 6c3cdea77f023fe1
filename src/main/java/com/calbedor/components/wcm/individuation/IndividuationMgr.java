/*
 * Reads the current login user's customization entries and turns them into permitted object ids.
 * getObjects selects the Individuation rows whose ids appear in XWCMCUSTOMSITECHECKEDINFO for that
 * user. clearRepeat splits each row's comma-separated OBJECTIDSVALUE into one Hashtable key per
 * id. filterObject then loads those ids as sites or channels and removes any that are deleted or
 * that fail the rights check. Each step reads the login user again from ContextHelper, so calls
 * need a request context with a logged-in user.
 */
package com.calbedor.components.wcm.individuation;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * <p>Title: 定制对象管理器</p>
 * <p>Description:定制对象管理器，用于open并处理定制对象</p>
 */
public class IndividuationMgr 
{   
    /**
     * 获取当前登录用户的定制配置
     * 
     * @param arrParamNames
     *            参数名列表，为空时不按参数名过滤
     * @param bInclude
     *            true表示只取这些参数名，false表示排除这些参数名
     * @throws WCMException
     */
    public Individuations getLoginUserIndividuationConfigs(String[] arrParamNames, boolean bInclude) throws WCMException
    {
        User loginUser = getLoginUser();
        // Limits the columns fetched to the id, name, value and object-id fields.
        WCMFilter wcmFilter = new WCMFilter("", "", "", "individuationId,paramName,paramValue,objectIdsValue");
        wcmFilter.addSearchValues(loginUser.getId());
        StringBuffer sbWhere = new StringBuffer("userId=?");
        // An empty array adds no paramName condition, but the array itself must be non-null.
        if (arrParamNames.length > 0) {
            if (bInclude) {
                sbWhere.append(" and paramName in (");
            } else {
                sbWhere.append(" and paramName not in (");
            }
            // Each name adds one placeholder and one search value, so both stay in the same order.
            // For ["a","b"] with include set, the clause is "userId=? and paramName in (?,?)",
            // with the values loginUserId, "a", "b".
            for (int i = 0; i < arrParamNames.length; i++) {
                sbWhere.append("?,");
                wcmFilter.addSearchValues(arrParamNames[i]);
            }
            // 将末尾多余的逗号替换为右括号
            sbWhere.setCharAt(sbWhere.length() - 1, ')');
        }
        // The trailing comma left by the loop is turned into the closing parenthesis before the
        // clause is set.
        wcmFilter.setWhere(sbWhere.toString());
        return Individuations.openWCMObjs(loginUser, wcmFilter);
    }

    /**
     * 获取当前用户定制的指定类型对象id组成的字符串，逗号分隔
     * 
     * @param iType
     * @throws Exception
     */
    public String getObjectIdsAsString(int iType)throws Exception
    {
        Hashtable objectIdsHashtable = getObjectIdsHashtable(iType);
        StringBuffer rtRes = new StringBuffer(objectIdsHashtable.size());
        // Hashtable key order is unspecified, so ids "3" and "7" may be joined as "3,7" or "7,3";
        // an empty table gives "".
        Enumeration iterator = objectIdsHashtable.keys();
        if(iterator.hasMoreElements()){
            rtRes.append(iterator.nextElement());
            while(iterator.hasMoreElements()){
                rtRes.append(",").append(iterator.nextElement());
            }
        }
        return rtRes.toString();
    }
    
    /**
     * 获取当前用户定制的指定类型对象id组成的Hashtable
     * 
     * @param iType
     * @throws Exception
     */
    public Hashtable getObjectIdsHashtable(int iType)throws Exception
    {
        Individuations individuations = getObjects(iType);
        
        // Collapses duplicate ids across rows before they are checked for existence and rights.
        Hashtable objectIds = clearRepeat(individuations);
        return filterObject(objectIds,iType);
        
    }
    
    /**
     * 获取系统用户（USERID为-1）的Individuations
     * 
     * @return Individuations
     */
    public Individuations getIndividuations4System() throws Exception{
        // Passes a null user and binds -1 so that only system entries are selected.
        WCMFilter wfilter = new WCMFilter("", " USERID=?", "");
        wfilter.addSearchValues(Individuation.USERID_FOR_SYSTEM);
        return Individuations.openWCMObjs(null, wfilter);
    }
   
    /**
     * 获取当前登录用户选中的个性化对象Individuation
     * 
     * @param iType
     * @throws Exception
     */
    private Individuations getObjects(int iType) throws Exception {
        User loginUser = getLoginUser();
       
        // The user id is bound as a parameter to the subquery on the checked-info table.
        WCMFilter wcmFilter = new WCMFilter("", " INDIVIDUATIONID in(select A.INDIVIDUATIONID from XWCMCUSTOMSITECHECKEDINFO A where " +
                "A.CHECKEDUSERID=?)", "");
        wcmFilter.addSearchValues(loginUser.getId());
        return Individuations.openWCMObjs(loginUser, wcmFilter);

    }
    /**
     * 清理个性化对象集合中重复数值（同一Id可能对应多条对象）
     * 
     * @param objs
     */
    @SuppressWarnings({ "unchecked" })
    private Hashtable clearRepeat(BaseObjs objs) {
        Hashtable rtVal = null;
        Hashtable objectValuesHashtable = new Hashtable();
        
        int iObjCount = objs.size();
        for (int i = 0; i < iObjCount; i++) {
            Individuation individuationTmp = (Individuation) objs.getAt(i);
            if(individuationTmp == null){
            	continue;
            }
            // An empty OBJECTIDSVALUE splits into a single empty-string key.
            String arrIndividuation[] =  individuationTmp.getObjectIdsValue().split(",");
            for (int j = 0; j < arrIndividuation.length; j++) {
                // Only the key matters; the value is a constant marker that makes repeated ids
                // collapse.
                objectValuesHashtable.put(arrIndividuation[j], new Boolean(true));
            }
        }
        rtVal = objectValuesHashtable;
        return rtVal;
    }

    /**
     * 根据对象类型获取相应的对象并进行对象权限过滤，剔除已删除或无权限操作的对象 ID
     * 
     * @param hashtable
     *            可能作用于的对象ID
     * @param iType
     *            对象类型
     * @throws Exception
     */
    private Hashtable filterObject(Hashtable hashtable,
            int iType) throws Exception {
        User loginUser = getLoginUser();
        CMSBaseObjs cmsBaseObjs = null;

        // 拼接未整理前的ids
        StringBuffer rtRes = new StringBuffer(hashtable.size());
        Enumeration iterator = hashtable.keys();
        if (iterator.hasMoreElements()) {
            rtRes.append(iterator.nextElement());
            while (iterator.hasMoreElements()) {
                rtRes.append(",").append(iterator.nextElement());
            }
        }
        // 根据对象类型获得对象集合及所需的权限位
        int iRightIndex = 0;
        String actionObjIdsValue = rtRes.toString();
        // Only the site and channel types are accepted; each sets its own right index for the
        // AuthServer check.
        switch (iType) {
        // 站点
        case WebSite.OBJ_TYPE:
            cmsBaseObjs = WebSites.findByIds(loginUser,
                    actionObjIdsValue);
            iRightIndex = 64;
            break;
        // 栏目
        case Channel.OBJ_TYPE:
            cmsBaseObjs = Channels.findByIds(loginUser,
                    actionObjIdsValue);
            iRightIndex = 14;
            break;
        default:
            // Any other type aborts with a localized "unsupported object type" error.
            throw new WCMException(I18NMessage.get(
                    IndividuationMgr.class, "IndividuationMgr.label1",
                    "不支持的对象类型"));
        }
        // 提取有编辑权限的对象集合
        int size = cmsBaseObjs.size();
        for (int i = 0; i < size; i++) {
            BaseChannel baseChannel = (BaseChannel) cmsBaseObjs.getAt(i);
            // Null entries are skipped, and only deleted or unauthorized objects are removed. Keys
            // are compared as the object's id in string form, the same form that split produced.
            if(baseChannel != null && (baseChannel.isDeleted() ||
            						!AuthServer.hasRight(loginUser, baseChannel, iRightIndex)))
                hashtable.remove(String.valueOf(baseChannel.getId()));
        }
        // The same table passed in is returned, changed in place.
        return hashtable;
    }

    private User getLoginUser() {
        return ContextHelper.getLoginUser();
    }
}
