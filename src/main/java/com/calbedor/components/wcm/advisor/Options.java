/*
 * A collection of Option rows bound to a user and backed by XWCMOPTION. Its factories create an
 * empty set for the user and fill it either from ID strings or from a filter.
 */
package com.calbedor.components.wcm.advisor;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class Options extends CMSBaseObjs {
	
    public Options(User user) {
        super(user);
    }

    public Options(User user, int nPageSize, int nCurrPage) {
        super(user, nPageSize, nCurrPage);
    }

    protected String getDbTableName() {
        return Option.DB_TABLE_NAME;
    }

    public String getIdFieldName() {
        return Option.DB_ID_NAME;
    }
    
    public Class getElementClass() {
        return Option.class;
    }

    public static final Options findByIds(User user, String strIds) {
        Options objs = createNewInstance(user);
        // Null or empty ID strings leave the collection empty.
        if (strIds != null && strIds.length() > 0)
            objs.addElement(strIds);
        return objs;
    }
    
    public static final Options openWCMObjs(User user, WCMFilter filter) throws WCMException {
    	Options objs = createNewInstance(user);
        objs.open(filter);
        return objs;
    }
    
	public static Options createNewInstance(User user)
	{
		return new Options(user);
	}
	
    /**
     * Creates an empty sibling collection for the same current user.
     */
    public BaseObjs newInstance() throws Exception {
        return new Options(currUser);
    }
}
