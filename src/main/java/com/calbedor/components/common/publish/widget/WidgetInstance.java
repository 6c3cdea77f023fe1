/*
 * Persistent record that places a widget into a template, storing WIDGETID and TEMPLATEID in
 * XWCMWIDGETINSTANCE. Its parameter values live in separate WidgetInstParameter rows that
 * reference this record's id, and getWidget loads the owning widget on demand.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * <pre>
 * 资源块实例表
 * WidgetInst定义
 * 存放资源块实例的属性
 * </pre>
 * 
 */
public class WidgetInstance extends CMSObj {
    public WidgetInstance() {

    }

    public final static int OBJ_TYPE = 1899510099;
    public final static String DB_TABLE_NAME = "XWCMWIDGETINSTANCE";
    public final static String DB_ID_NAME = "WIDGETINSTANCEID";
    
    public String getDbTableName() {
        return DB_TABLE_NAME;
    }

    public String getIdFieldName() {
        return DB_ID_NAME;
    }

    public int getWCMType() {
        return OBJ_TYPE;
    }
    
    /**
     * 获得WidgetId: 资源块标识
     * 
     * @return WidgetId
     */
    public int getWidgetId() {
        // Returns 0 when no widget is set. getWidget then looks up widget id 0.
        return getPropertyAsInt("WIDGETID", 0);
    }
    /**
     * 设置WidgetId: 所属资源块标识
     * 
     * @param nWidgetId
     *            所属资源块标识
     */
    public boolean setWidgetId(int nWidgetId) throws WCMException {
        return setProperty("WIDGETID", nWidgetId);
    }

    /**
     * 获得TemplateId: 模板标识
     * 
     * @return TemplateId
     */
    public int getTemplateId() {
        // Returns 0 when no template is set.
        return getPropertyAsInt("TEMPLATEID", 0);
    }
    /**
     * 设置TemplateId: 模板标识
     * 
     * @param nTemplateId
     *            模板标识
     */
    public boolean setTemplateId(int nTemplateId) throws WCMException {
        return setProperty("TEMPLATEID", nTemplateId);
    }

    public boolean isValid() throws WCMException {
        // New records always pass. An existing record with no changes is rejected with error 1107.
        if (!isAddMode() && !isModified()) {
            throw new WCMException(1107,
                    "对象属性没有更改(WidgetInstance.isValid)");
        }
        return true;
    }

    public void insert(User currUser) throws WCMException {
        // Insertion happens only for a new record with at least one change. Otherwise the call
        // returns silently.
        if (!isAddMode() || !isModified()) {
            return;
        }
        super.insert(currUser);        
    }

    public final static WidgetInstance findById(int id) throws WCMException {
        // Returns null for non-positive ids without querying.
        if (id <= 0)
            return null;
        return (WidgetInstance) BaseObj.findById(WidgetInstance.class, id);
    }

    public final static WidgetInstance createNewInstance() throws WCMException {
        return (WidgetInstance) BaseObj.createNewInstance(WidgetInstance.class);
    }

    public final static WidgetInstance findByKey(Object keyval)
            throws WCMException {
        return (WidgetInstance) BaseObj.findByKey(WidgetInstance.class,
                keyval);
    }
    
    /**
     * 返回当前调用实例所拥有的资源块
     * 
     * @return
     * @throws WCMException 
     */
    public Widget getWidget() throws WCMException{
    	// The widget is loaded again on every call. Nothing is cached on the instance.
    	return Widget.findById(getWidgetId());
    }
    
}
