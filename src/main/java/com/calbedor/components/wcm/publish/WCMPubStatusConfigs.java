/*
 * The collection type for WCMPubStatusConfig. It points the inherited loading code at the same
 * table, id column and element class as the single object. The static factories create a
 * collection for a given user; openWCMObjs loads it through a filter, and findByIds adds elements
 * from an id string.
 */
package com.calbedor.components.wcm.publish;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 描述：指定可发布状态配置对象集合
 *
 */
public class WCMPubStatusConfigs extends CMSBaseObjs { 


	public WCMPubStatusConfigs(User user) {
		super(user);
	}

	public WCMPubStatusConfigs(User user, int skip, int maxnum) {
		super(user, skip, maxnum);
	}

	protected String getDbTableName() {
		return WCMPubStatusConfig.DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return WCMPubStatusConfig.DB_ID_NAME;
	}
	
	public Class getElementClass() {
		return WCMPubStatusConfig.class;
	}

    /**
     * 描述：根据ID列表查询
     */
    public static final WCMPubStatusConfigs findByIds(User user, String ids) {
    	WCMPubStatusConfigs result = createNewInstance(user);
        // A null or empty id string returns an empty collection without calling addElement.
        if(ids == null || ids.length() <= 0) {
            return result;
        }
        result.addElement(ids);
        return result;
    }

    /**
     * 描述：查找
     */
    public static final WCMPubStatusConfigs openWCMObjs(User user, WCMFilter filter) throws WCMException {
    	WCMPubStatusConfigs result = createNewInstance(user);
        result.open(filter);
        return result;
    }
    
    /**
     * 创建实例
     */
    public static WCMPubStatusConfigs createNewInstance(User user) {
        return new WCMPubStatusConfigs(user);
    }

	public BaseObjs newInstance() throws Exception {
        // The new instance is created for the same currUser as this collection.
        return new WCMPubStatusConfigs(currUser);
	}
}
