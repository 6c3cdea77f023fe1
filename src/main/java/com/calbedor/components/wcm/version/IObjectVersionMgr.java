package com.calbedor.components.wcm.version;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.gov.editorcenter.tempCore.ObjectVersion;
import com.calbedor.gov.editorcenter.tempCore.ObjectVersions;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 对象版本管理：生成、查找、恢复、删除对象的版本（版本数据为对象及其相关对象的XML）。
 */
public interface IObjectVersionMgr
{
	/**
	 * 为对象生成一个新版本
	 */
	public ObjectVersion buildVersion(CMSObj _CMSObj, String _sVersionDesc) throws WCMException;

	/**
	 * 删除对象版本
	 */
	public void delete(ObjectVersion _oVersion) throws WCMException;

	/**
	 * 查找对象的版本列表，附加过滤条件可为空
	 */
	public ObjectVersions findObjectVersions(CMSObj _CMSObj, WCMFilter _extraFilter) throws WCMException;

	/**
	 * 查找对象的版本列表
	 */
	public ObjectVersions findObjectVersions(CMSObj _CMSObj) throws WCMException;

	/**
	 * 将对象恢复到指定版本
	 */
	public void recover(ObjectVersion _oVersion) throws WCMException;

	/**
	 * 由版本数据还原出对象（不保存）
	 */
	public CMSObj getCMSObjFromVersion(ObjectVersion _oVersion) throws WCMException;
}
