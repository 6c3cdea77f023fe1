package com.calbedor.components.wcm.advisor;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * A collection of Step rows (advisor steps) read from XWCMSTEP for the given user.
 */
public class Steps extends CMSBaseObjs {
	
    /**
     * Non-paged collection. findByIds, openWCMObjs and newInstance all create this form.
     */
    public Steps(User user) {
        super(user);
    }

    /**
     * Paged form. The page size and current page go straight to the base class.
     */
    public Steps(User user, int nPageSize, int nCurrPage) {
        super(user, nPageSize, nCurrPage);
    }

    protected String getDbTableName() {
        return Step.DB_TABLE_NAME;
    }

    public String getIdFieldName() {
        return Step.DB_ID_NAME;
    }
    
    public Class getElementClass() {
        return Step.class;
    }

    /**
     * A null or empty id string returns an empty collection without a query; otherwise the whole
     * string is passed to addElement.
     */
    public static final Steps findByIds(User user, String strIds) {
        Steps objs = createNewInstance(user);
        if (strIds != null && strIds.length() > 0)
            objs.addElement(strIds);
        return objs;
    }
    
    /**
     * The collection is filled by open(filter) before it is returned. A WCMException from the
     * query reaches the caller.
     */
    public static final Steps openWCMObjs(User user, WCMFilter filter) throws WCMException {
    	Steps objs = createNewInstance(user);
        objs.open(filter);
        return objs;
    }
    
	/**
	 * Both static finders build through here, so they always get a non-paged collection.
	 */
	public static Steps createNewInstance(User user)
	{
		return new Steps(user);
	}
	
    /**
     * Keeps the current user, so copies made by the base class query as the same user.
     */
    public BaseObjs newInstance() throws Exception {
        // The copy has no page size or current page, even if this collection was paged.
        return new Steps(currUser);
    }
}
