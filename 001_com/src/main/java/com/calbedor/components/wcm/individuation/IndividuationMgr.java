/*
 * Reads individuation settings for the user found in the current request context.
 * getLoginUserIndividuationConfigs loads that user's settings, filtered by parameter name.
 * getObjectIdsHashtable and getObjectIdsAsString collect the object ids stored in the user's
 * relevant settings and merge duplicates. They then drop the ids of objects that are deleted or on
 * which the user lacks the required right. Each method that needs the user takes it from
 * ContextHelper through getLoginUser.
 */
package com.calbedor.components.wcm.individuation;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

import java.util.Enumeration;
import java.util.Hashtable;

public class IndividuationMgr {
	/**
	 * 构造器
	 */
	public IndividuationMgr() {
	}

	/**
	 * 获取当前用户包含或排除指定参数名的个性化配置
	 */
	public Individuations getLoginUserIndividuationConfigs(
			String paramNames[], boolean isInclude) throws WCMException {
		User loginUser = getLoginUser();
		WCMFilter filter = new WCMFilter("", "", "",
				"individuationId,paramName,paramValue,objectIdsValue");
		// The user id is bound first because userId=? is the first placeholder; parameter names
		// follow in array order.
		filter.addSearchValues(loginUser.getId());
		StringBuffer where = new StringBuffer("userId=?");
		// With an empty array only the user filter applies, whatever isInclude says. For {"a","b"}
		// with isInclude true, the clause becomes userId=? and paramName in (?,?).
		if (paramNames.length > 0) {
			if (isInclude) {
				where.append(" and paramName in (");
			} else {
				where.append(" and paramName not in (");
			}
			// Each name adds "?," and its value; afterwards the trailing comma is overwritten with
			// ')' to close the list.
			for (int i = 0; i < paramNames.length; i++) {
				where.append("?,");
				filter.addSearchValues(paramNames[i]);
			}

			where.setCharAt(where.length() - 1, ')');
		}
		filter.setWhere(where.toString());
		return Individuations.openWCMObjs(loginUser, filter);
	}

    
    
    
	/**
	 * 获取当前用户定义的可以显示出来系统对象的ID数组.
     *
     * @param objType the obj type
     * @return the object ids as string
     * @throws Exception the exception
     */
    public String getObjectIdsAsString(int objType) throws Exception
    {
        // Keys come from a Hashtable, so the joined order follows its enumeration rather than the
        // stored order; an empty table gives an empty string.
        Hashtable ht=getObjectIdsHashtable(objType);
        StringBuffer objectIds = new StringBuffer(ht.size());
        Enumeration e=ht.keys();
        if(e.hasMoreElements())
        {
            while(true)
            {
                objectIds.append(e.nextElement());
                if(!e.hasMoreElements())
                    break;
                objectIds.append(",");
            }
        }
        return objectIds.toString();
    }

    
    
    
    public Hashtable getObjectIdsHashtable(int objType) throws Exception {
		Individuations individuations = getObjects(objType);
		// Duplicates are merged first, so each id is loaded and rights-checked once.
		return filterObject(clearRepeat(individuations), objType);
	}

    
    
	/**
	 * 获取系统默认的个性化设置.
     *
     * @return the individuations4 system
     * @throws Exception the exception
     */
    public Individuations getIndividuations4System() throws Exception
    {
        String where = " USERID=?";
        WCMFilter filter = new WCMFilter("", where, "");
        // System defaults are the rows whose USERID equals Individuation.USERID_FOR_SYSTEM, and
        // the loader is given no user.
        filter.addSearchValues(Individuation.USERID_FOR_SYSTEM);
        return Individuations.openWCMObjs(null, filter);
    }

 
    
    
	/**
	 * 获取当前用户定义的所有系统对象.
     *
     * @param objType the obj type
     * @return the objects
     * @throws Exception the exception
     */
    private Individuations getObjects(int objType) throws Exception {
		// Type 101 uses the user's own checked customChannel settings. Every other type uses the
		// settings the user has checked in XWCMCUSTOMSITECHECKEDINFO, found through a subquery on
		// CHECKEDUSERID.
		if (objType == 101)
			return getIndividualChannels();
		User loginUser = getLoginUser();
		String where = " INDIVIDUATIONID in(select A.INDIVIDUATIONID from XWCMCUSTOMSITECHECKEDINFO A where A.CHECKEDUSERID=?)";
		WCMFilter filter = new WCMFilter("", where, "");
		filter.addSearchValues(loginUser.getId());
		return Individuations.openWCMObjs(loginUser, filter);
	}

	/**
	 * 处理取用户的个性化栏目,共享给其他用户使用
	 *@return the individual channels
	 *@throws WCMException the WCM exception
	 */
	
	private Individuations getIndividualChannels() throws WCMException {
		User loginUser = getLoginUser();
		String userName = loginUser.getName();
		// Rows are matched on the creator name in CRUSER rather than on a user id, so they are
		// tied to the login name.
		String where = "PARAMNAME='customChannel' AND ISCHECKED=1 AND CRUSER=?";
		WCMFilter filter = new WCMFilter("", where, "");
		filter.addSearchValues(userName);
		return Individuations.openWCMObjs(loginUser, filter);
	}

	/**
	 * 对重复的Object的ID数据进行过滤,不显示多余的
     *
     * @param baseObjs the base objs
     * @return the hashtable
     */
    private Hashtable clearRepeat(BaseObjs baseObjs)
    {
        String objectIds[] = null;
        Hashtable ht = new Hashtable();
        int nSize = baseObjs.size();
        for(int i = 0; i < nSize; i++)
        {
            Individuation element = (Individuation)baseObjs.getAt(i);
            // Null elements are skipped.
            if(element == null)
                continue;
            // Each comma-separated id becomes a key, and the Boolean values are only markers. For
            // example, settings holding "3,5" and "5,7" give the keys 3, 5 and 7.
            objectIds = element.getObjectIdsValue().split(",");
            for(int j = 0; j < objectIds.length; j++)
                ht.put(objectIds[j], new Boolean(true));

        }

        return ht;
    }

    
	/**
	 * 对个性化设置表中定义的ID记录进行过滤，不显示已经无效或者删除的对象记录.
     *
     * @param ht the ht
     * @param objType the obj type
     * @return the hashtable
     * @throws Exception the exception
     */
    private Hashtable filterObject(Hashtable ht, int objType)
            throws Exception
        {
            User loginUser = getLoginUser();
            CMSBaseObjs baseObjs;
            StringBuffer objectIds = new StringBuffer(ht.size());
            Enumeration e = ht.keys();
            if(e.hasMoreElements())
            {
                while(true)
                {
                    objectIds.append(e.nextElement());
                    if(!e.hasMoreElements())
                        break;
                    objectIds.append(",");
                }
            }
            // The keys are joined into one comma list so that all objects load with a single
            // findByIds call.
            String objIds = objectIds.toString();
            int rightLevel = 0;
            switch(objType)
            {
            // Only types 101 and 103 are handled; any other type throws before any filtering.
            default:
                throw new WCMException(I18NMessage.get(IndividuationMgr.class, 
						"IndividuationMgr.label1", "不支持的对象类型"));

            case 101:
                baseObjs = Channels.findByIds(loginUser, objIds);
                // The right level checked for each object depends on the object type.
                rightLevel = 14;
                break;

            case 103:
                baseObjs = WebSites.findByIds(loginUser, objIds);
                rightLevel = 64;
                break;
            }
            int nSize = baseObjs.size();
            for(int i = 0; i < nSize; i++)
            {
                BaseChannel element = (BaseChannel)baseObjs.getAt(i);
                if(element == null)
                    continue;
                // An object keeps its id only if it is not deleted and the user holds the right.
                // Every other id is removed from the table, which is changed in place and
                // returned.
                if(!element.isDeleted() && AuthServer.hasRight(loginUser, element, rightLevel))
                    continue;
                ht.remove(String.valueOf(element.getId()));
            }

            return ht;
        }

	private User getLoginUser() {
		// Callers use the result directly, calling getId or getName on it, so these methods need a
		// logged-in user in the context.
		User loginUser = ContextHelper.getLoginUser();
		return loginUser;
	}
}
