package com.calbedor.gov.editorcenter.tempCore;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * <p>类功能：对象生成新版本管理器</p>
 */
public interface IObjectVersionMgr {
	
	/**
	 * <p>方法功能：给传入的对象生成新的版本<p>
	 */
	public ObjectVersion buildVersion(CMSObj currCMSObj , String sVersionName)
		throws WCMException;

	/**
	 * <p>方法功能：给传入的对象生成新的版本<p>
	 */
	public ObjectVersion buildVersion(CMSObj currCMSObj , String sVersionName, long lParentVersionId, String sVersionCateg)
		throws WCMException;
	
	/**
	 * <p>方法功能：彻底删除版本记录，对应的版本数据信息仍然存在<p>
	 */
	public void delete(ObjectVersion _objVersion)
		throws WCMException;
	
	/**
	 * <p>方法功能：查找某个对象的已经存在的版本记录<p>
	 */
	public ObjectVersions findObjectVersions(CMSObj currCMSObj, WCMFilter filter)
		throws WCMException;
	
	/**
	 * <p>方法功能：查找某个对象的已经存在的版本记录<p>
	 */
	public ObjectVersions findObjectVersions(CMSObj currCMSObj)
		throws WCMException;

	/**
	 * <p>方法功能：恢复指定的旧版本<p>
	 */
	public void recover(ObjectVersion _objVersion)
		throws WCMException;
	
	/**
	 * <p>方法功能：从指定版本取回对象数据<p>
	 */
	public CMSObj getCMSObjFromVersion(ObjectVersion _objVersion)
		throws WCMException;
}
