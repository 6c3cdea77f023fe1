/*
 * Contract for listing tag beans of one status under an extra filter and for removing a bean
 * either by disabling it or deleting it outright; GovTagBeanServiceProvider obtains it through
 * DreamFactory.
 */
package com.calbedor.gov.sysmgmt.systemmgmt;

import com.calbedor.components.common.publish.persistent.template.TagBean;
import com.calbedor.components.common.publish.persistent.template.TagBeans;
import com.calbedor.gov.sysmgmt.systemmgmt.enums.TagBeanStatus;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

public interface ITagBeanMgr {

    public TagBeans queryTagBeans(WCMFilter wcmFilter, TagBeanStatus tagBeanStatus) throws WCMException;

    void deleteTagBean(TagBean tagBean, boolean isErase) throws WCMException;
}
