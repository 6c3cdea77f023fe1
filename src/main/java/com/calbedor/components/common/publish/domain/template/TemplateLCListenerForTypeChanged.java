package com.calbedor.components.common.publish.domain.template;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;

/**
 * Clears the employ records of a template when its TEMPTYPE changes from any type other than 0.
 */
public final class TemplateLCListenerForTypeChanged implements IObjectLCListenerOnModify {

    @Override
    public void notifyOnModifyObj(BaseObj baseObj, int nEventType) throws WCMException {
        if (isListening(baseObj) && baseObj.isChangeProperty("TEMPTYPE")) {
            clearEmploys((Template) baseObj);
        }
    }

    private boolean isListening(BaseObj baseObj) {
        return baseObj != null && baseObj instanceof Template;
    }

    private void clearEmploys(Template aTemplate) throws WCMException {
        // Listeners run before the new values are copied in, so getType is still the old type. Type 0
        // (nested) templates are used through nests, not employs, so they have none to clear.
        if (0 == aTemplate.getType())
            return;
        TemplateEmployMgr employMgr = (TemplateEmployMgr) DreamFactory.createObjectById("TemplateEmployMgr");
        employMgr.clearEmploysOfTemplate(aTemplate);
    }

}
