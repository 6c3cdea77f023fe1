/*
 * Manages widget instances: saving them, deleting them together with their parameters, cloning
 * them with their parameters, and listing them by template. All parameter work is delegated to an
 * IWidgetInstParameterMgr obtained from DreamFactory when this manager is created.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

import java.util.Map;

/**
 * 系统资源块实例Mgr
 *
 */
public class WidgetInstanceMgr implements IWidgetInstanceMgr {
    
	IWidgetInstParameterMgr m_oWidgetInstParameterMgr = (IWidgetInstParameterMgr) DreamFactory.createObjectById("IWidgetInstParameterMgr");
	
    public WidgetInstanceMgr() {
    }

    /*
     * 保存资源块实例
     */
    public WidgetInstance save(User oUser, WidgetInstance oInst) throws WCMException {
        // A null instance is rejected with error 200006 before anything is saved.
        if (oInst == null) {
            throw new WCMException(200006,
                    "无效的WidgetInstance对象，无法保存.");
        }
        oInst.save(oUser);
        return oInst;
    }
    
    /*
     * 保存资源块实例及相关参数（未实现）
     */
    public WidgetInstance save(WidgetInstance instance,Map fieldvalues)throws WCMException{
    	return null;
    }

    /*
     * 删除资源块实例，以及它对应的实例参数
     */
    public void delete(WidgetInstance oInstance) throws WCMException {
        // A null instance is rejected with error 200006. After that, the parameters are deleted
        // first and the instance record last.
        if (oInstance == null) {
            throw new WCMException(200006,
                    "没有传入相应的资源块实例对象");
        }
        // 删除所有的参数
        m_oWidgetInstParameterMgr.delete(oInstance);
        // 删除实例
        oInstance.delete(ContextHelper.getLoginUser());
    }

    /*
     * 克隆资源块实例及其参数
     */
    public WidgetInstance clone(WidgetInstance oInstance) throws WCMException {
        //克隆对象
        WidgetInstance oClonedInstance = (WidgetInstance)oInstance.cloneToNewObj();
        // The clone is saved first so that it has its own id, which saveParameters then writes
        // into each new parameter record.
        oClonedInstance = save(ContextHelper.getLoginUser(), oClonedInstance);
        // The source map includes widget defaults and the "#WIDGETINSTID" key. saveParameters
        // reads only declared names, so that key is not copied, and HTML-type values are run
        // through template processing again.
        Map oParameters = m_oWidgetInstParameterMgr.getParameters(oInstance);
        m_oWidgetInstParameterMgr.saveParameters(oClonedInstance, oParameters);
        return oClonedInstance;
    }

    /*
     * 获取模板下的widget实例
     */
    public WidgetInstances getWidgetInstances(Template oTemplate) throws WCMException {
        // Instances are selected by template id and loaded for the current login user.
        WCMFilter filter = new WCMFilter("", "templateid=?", "");
        filter.addSearchValues(oTemplate.getId());
        WidgetInstances oInstances = WidgetInstances.createNewInstance(ContextHelper.getLoginUser());
        oInstances.open(filter);
        return oInstances;
    }

}
