package com.calbedor.scm.domain;

import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.infra.common.WCMException;
import com.calbedor.scm.persistent.SCMMicroContentTemplate;

/**
 * Domain manager, answered by SCMMicroContentTemplateMgr (bean id "ISCMMicroContentTemplateMgr").
 */
public interface ISCMMicroContentTemplateMgr {

	public boolean delete(SCMMicroContentTemplate scmMicroContentTemplate) throws Exception;

	public String getSCMMicroContent(ChnlDoc chnlDoc, int type) throws Exception;

	public SCMMicroContentTemplate getMicroContentTemplate(int hostId, int hostType) throws WCMException;

	public SCMMicroContentTemplate save(SCMMicroContentTemplate scmMicroContentTemplate) throws Exception;
}
