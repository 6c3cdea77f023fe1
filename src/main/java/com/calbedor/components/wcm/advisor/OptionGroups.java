/*
 * A collection of OptionGroup rows bound to a user and backed by XWCMOPTIONGROUP. The static
 * factories build an empty collection for the user and then fill it from an ID string or a filter.
 */
package com.calbedor.components.wcm.advisor;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class OptionGroups extends CMSBaseObjs {
	
    public OptionGroups(User user) {
        super(user);
    }

    public OptionGroups(User user, int nPageSize, int nCurrPage) {
        super(user, nPageSize, nCurrPage);
    }

    protected String getDbTableName() {
        return OptionGroup.DB_TABLE_NAME;
    }

    public String getIdFieldName() {
        return OptionGroup.DB_ID_NAME;
    }
    
    public Class getElementClass() {
        return OptionGroup.class;
    }

    public static final OptionGroups findByIds(User user, String strIds) {
        OptionGroups objs = createNewInstance(user);
        // A null or empty ID string returns an empty collection rather than failing.
        if (strIds != null && strIds.length() > 0)
            objs.addElement(strIds);
        return objs;
    }
    
    public static final OptionGroups openWCMObjs(User user, WCMFilter filter) throws WCMException {
    	OptionGroups objs = createNewInstance(user);
        objs.open(filter);
        return objs;
    }
    
	public static OptionGroups createNewInstance(User user)
	{
		return new OptionGroups(user);
	}
	
    /**
     * The new, empty collection is bound to the same current user.
     */
    public BaseObjs newInstance() throws Exception {
        return new OptionGroups(currUser);
    }
}
