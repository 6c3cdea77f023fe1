/*
 * Implements ITagBeanMgr using the bean's enabled column as a recycle-bin flag: queries keep one
 * status, soft deletion clears the flag and erasing deletes the bean, all run as the current login
 * user.
 */
package com.calbedor.gov.sysmgmt.systemmgmt;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.persistent.template.TagBean;
import com.calbedor.components.common.publish.persistent.template.TagBeans;
import com.calbedor.gov.sysmgmt.systemmgmt.enums.TagBeanStatus;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

public class TagBeanMgr implements ITagBeanMgr {

    @Override
    public TagBeans queryTagBeans(WCMFilter wcmFilter, TagBeanStatus tagBeanStatus) throws WCMException {
        // The ENABLED condition and its bind value are set first and the caller's filter is merged
        // in afterwards, so the status restriction holds alongside any request criteria.
        WCMFilter newFilter = new WCMFilter("WCMTAGBEANS", " ENABLED = ? ", null);
        newFilter.addSearchValues(tagBeanStatus.value);
        newFilter.mergeWith(wcmFilter);
        return (TagBeans) TagBeans.openWCMObjs(ContextHelper.getLoginUser(), TagBeans.class, newFilter);
    }

    @Override
    public void deleteTagBean(TagBean tagBean, boolean isErase) throws WCMException {
        User loginUser = ContextHelper.getLoginUser();
        // Erasing removes the bean for good, while the else branch only disables it so that a
        // restore can enable it again.
        if (isErase) {
            tagBean.delete(loginUser);
        } else {
            tagBean.setEnabled(false);
            tagBean.update(loginUser);
        }
    }
}
