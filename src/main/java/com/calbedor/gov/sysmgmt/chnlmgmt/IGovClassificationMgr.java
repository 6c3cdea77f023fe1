/*
 * Declares lookup and saving of ClassificationObj records keyed by a Classification and CMSObj
 * pair, with an extra lookup by WebSite.
 */
package com.calbedor.gov.sysmgmt.chnlmgmt;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.gov.sysmgmt.chnlmgmt.persistent.Classification;
import com.calbedor.gov.sysmgmt.chnlmgmt.persistent.ClassificationObj;
import com.calbedor.infra.common.WCMException;

/**
 * 分级管理
 */
public interface IGovClassificationMgr
{
	ClassificationObj findClassificationObj(Classification _oClassification, CMSObj _oCMSObj) throws WCMException;
	public ClassificationObj findClassificationObjBySite(WebSite _oSite) throws WCMException;
	/**
	 * Takes the same Classification and CMSObj pair as findClassificationObj along with the object
	 * to store.
	 */
	void saveClassificationObj(ClassificationObj _oClassificationObj, Classification _oClassification, CMSObj _oCMSObj) throws WCMException;
}
