package com.calbedor.components.infoview.db;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.infoview.persistent.InfoView;
import com.calbedor.components.infoview.persistent.InfoViewField;
import com.calbedor.infra.common.WCMException;

/**
 * 自定义表单的数据库结构管理：表单数据实表（WCMIVTable+表单ID）及其字段的创建与删除。
 * 由DreamFactory按ID"IInfoViewDBMgr"创建（实现为InfoViewDBMgr）。
 */
public interface IInfoViewDBMgr
{
	/**
	 * 创建表单数据实表
	 * @param user 当前用户
	 * @param nInfoViewId 表单ID
	 * @throws WCMException 创建失败时抛出
	 */
	public void createDBTable(User user, int nInfoViewId) throws WCMException;

	/**
	 * 删除表单数据实表
	 */
	public void deleteDBTable(User user, int nInfoViewId) throws WCMException;

	/**
	 * 为表单数据实表追加默认字段
	 */
	public void appendDefaultFields(User user, int nInfoViewId) throws WCMException;

	/**
	 * 在表单数据实表中创建（或修改）数据项对应的字段
	 */
	public void createDBField(User user, InfoView infoView, InfoViewField dbField)
			throws WCMException;

	/**
	 * 删除表单数据实表中数据项对应的字段
	 */
	public void deleteDBField(User user, InfoView infoView, InfoViewField dbField)
			throws WCMException;
}
