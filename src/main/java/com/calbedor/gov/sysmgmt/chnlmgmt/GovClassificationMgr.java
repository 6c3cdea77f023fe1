/*
 * Reads and writes WCMCLASSIFICATIONOBJ rows that bind a classification to an object identified by
 * its WCM type and id; GovChannelMgr.queryChannelsByChnlDesc filters channels through the same
 * table. Both lookups query as the login user and return the first row opened, or null when
 * nothing matches.
 */
package com.calbedor.gov.sysmgmt.chnlmgmt;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.gov.sysmgmt.chnlmgmt.persistent.Classification;
import com.calbedor.gov.sysmgmt.chnlmgmt.persistent.ClassificationObj;
import com.calbedor.gov.sysmgmt.chnlmgmt.persistent.ClassificationObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 机构分类与业务对象的绑定操作
 *
 */
public class GovClassificationMgr implements 
IGovClassificationMgr
{
	public GovClassificationMgr()
	{
	}


	/**
	 * 获取classId和cmsObj的关系实体
	 * 
	 * @param classification 机构分类
	 * @param cmsObj 绑定对象
	 */	
	public ClassificationObj findClassificationObj(Classification classification, CMSObj cmsObj) throws WCMException
	{
		// 查询语句
		WCMFilter wcmFilter = new WCMFilter("WCMCLASSIFICATIONOBJ", " CLASSIFICATIONID = ? AND OBJTYPE = ? AND OBJID = ? ", null);
		// 参数赋值
		wcmFilter.addSearchValues(classification.getId());
		wcmFilter.addSearchValues(cmsObj.getWCMType());
		wcmFilter.addSearchValues(cmsObj.getId());
		// 查询
		ClassificationObjs classificationObjs = ClassificationObjs.openWCMObjs(ContextHelper.getLoginUser(),wcmFilter);
		
		// If several rows match, only the first one opened is returned.
		return classificationObjs.size() > 0 ? (ClassificationObj) classificationObjs.getAt(0) : null;
	}
	
	
	/**
	 * 获取站点绑定机构分类的关系实体对象
	 * 
	 * @param webSite 站点
	 */
	public ClassificationObj findClassificationObjBySite(WebSite webSite) throws WCMException
	{
		// 查询语句
		WCMFilter wcmFilter = new WCMFilter("WCMCLASSIFICATIONOBJ", " OBJTYPE = ? AND OBJID = ? ", null);
		// 参数赋值
		wcmFilter.addSearchValues(webSite.getWCMType());
		wcmFilter.addSearchValues(webSite.getId());
		// 查询
		ClassificationObjs classificationObjs = ClassificationObjs.openWCMObjs(ContextHelper.getLoginUser(),wcmFilter);
		
		// The classification is not part of this query, so for a site bound to more than one
		// classification, whichever row comes first is returned.
		return classificationObjs.size() > 0 ? (ClassificationObj) classificationObjs.getAt(0) : null;
	}

	/**
	 * 保存classId和cmsObj关系实体
	 * @param classificationObj 关系实体
	 * @param classification 机构分类
	 * @param cmsObj 业务对象
	 */
	public void saveClassificationObj(ClassificationObj classificationObj, Classification classification, CMSObj cmsObj) throws WCMException
	{
		// Whatever the relation held before is overwritten from the arguments, and it is then
		// saved as the login user.
		classificationObj.setClassificationId(classification.getID());
		classificationObj.setObjId(cmsObj.getId());
		classificationObj.setObjType(cmsObj.getWCMType());
		classificationObj.save(ContextHelper.getLoginUser());
	}	
}
