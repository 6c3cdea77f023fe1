/*
 * Collection of WebSite objects opened for a user, tied to WebSite's table, id column and element
 * class. The static factories open sites by an id string, by a WCMFilter, or empty.
 */
package com.calbedor.components.wcm.content.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**********************************************
 * 站点对象集合
 *
 */
public class WebSites extends CMSBaseObjs {

    public WebSites(User kuUser) {
        super(kuUser);
    }

    public WebSites(User kuUser, int nFromIndex, int nCount) {
        super(kuUser, nFromIndex, nCount);
    }

    protected String getDbTableName() {
        return WebSite.DB_TABLE_NAME;
    }

    public String getIdFieldName() {
        return WebSite.DB_ID_NAME;
    }

    public Class getElementClass() {
        return WebSite.class;
    }

    /**
     * The new collection is created for the same currUser.
     */
    public BaseObjs newInstance() throws Exception {
        return new WebSites(currUser);
    }

    public static final WebSites findByIds(User kuser, String sIds)
            throws WCMException {
        // A null or empty id string yields an empty collection without a query.
        if (sIds == null || sIds.length() == 0)
            return createNewInstance(kuser);
        return (WebSites) CMSBaseObjs.findWCMObjsByIds(kuser, WebSites.class,
                sIds);
    }

    public static final WebSites openWCMObjs(User kwho, WCMFilter filter)
            throws WCMException {
        return (WebSites) CMSBaseObjs.openWCMObjs(kwho, WebSites.class, filter);
    }

    public static WebSites createNewInstance(User kUser) throws WCMException {
        return (WebSites) CMSBaseObjs.createInstance(kUser, WebSites.class);
    }
}
