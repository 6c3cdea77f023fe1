/*
 * Collection of WidgetInstParameter records from the same table, used to hold the results of
 * instance-parameter queries. openWCMObjs creates an empty collection bound to a user and opens it
 * with a filter. createNewInstance and newInstance build empty collections.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 资源块实例参数集
 *
 */
public class WidgetInstParameters extends CMSBaseObjs {

    public WidgetInstParameters(User loginUser) {
        super(loginUser);
    }

    public WidgetInstParameters(User loginUser, int lazyLoadParameter,
            int startUpLoad) {
        super(loginUser, lazyLoadParameter, startUpLoad);
    }

    protected String getDbTableName() {
    	return WidgetInstParameter.DB_TABLE_NAME;
    }

    public String getIdFieldName() {
    	return WidgetInstParameter.DB_ID_NAME;
    }

    public Class getElementClass() {
        return WidgetInstParameter.class;
    }

    /**
     * A null or empty id string returns an empty collection. Otherwise the whole string is passed
     * unchanged to addElement.
     */
    public final static WidgetInstParameters findByIds(User loginUser,
            String WidgetInstIds) {
    	WidgetInstParameters WidgetInsts = createNewInstance(loginUser);        
        if (WidgetInstIds != null && WidgetInstIds.length() > 0) {
        	WidgetInsts.addElement(WidgetInstIds);
            return WidgetInsts;
        }
        return WidgetInsts;
    }

    // 取得满足查询条件的BaseObjs的实例
    public final static WidgetInstParameters openWCMObjs(User loginUser,
            WCMFilter fiter) throws WCMException {
    	WidgetInstParameters WidgetInsts = createNewInstance(loginUser);
    	// The filter is applied when the collection is opened, and the loaded collection is
    	// returned.
    	WidgetInsts.open(fiter);
        return WidgetInsts;
    }

    public static WidgetInstParameters createNewInstance(User loginUser) {
        return new WidgetInstParameters(loginUser);
    }

    public BaseObjs newInstance() throws Exception {
        // The new collection reuses this collection's current user.
        return new WidgetInstParameters(currUser);
    }
    
    
}
