package com.calbedor.components.common.bookmark;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 共享书签集合
 */
public class MarkShares extends CMSBaseObjs {
	/**
	 * 
	 * @param user - 当前用户
	 */
	public MarkShares(User user) {
		super(user);
	}

	/**
	 * 
	 * @param user
	 *            - 当前用户
	 * @param nCurrPageIndex
	 *            - 分页查询参数
	 * @param nCount
	 *            - 分页查询参数
	 */
	public MarkShares(User user, int nCurrPageIndex, int nCount) {
		super(user, nCurrPageIndex, nCount);
	}

	/**
	 * 取得本类对象数据表名称 返回对象所在的数据表名称
	 */
	protected String getDbTableName() {
		return MarkShare.DB_TABLE_NAME;
	}

	/**
	 * 取得本类对象对应的主键字段 返回对象所在的数据表主键ID
	 */
	public String getIdFieldName() {
		return MarkShare.DB_ID_NAME;
	}

	/**
	 * 返回对应本类对象的类名称 MarkShare
	 */
	public Class getElementClass() {
		return MarkShare.class;
	}

	/**
	 * 创建一个新的 MarkShares对象
	 * @return BaseObjs - MarkShares对象
	 */
	public BaseObjs newInstance() throws Exception {
		return new MarkShares(currUser);
	}

	/**
	 * 按指定的ID序列，取多个MarkShare对象
	 * @param user -
	 *            当前用户
	 * @param nIds -
	 *            指定对象的ID序列以逗号分隔
	 * @return MarkShares集合
	 */
	public final static MarkShares findByIds(User user, String nIds)
			throws WCMException {
		// A null or empty id string throws, matching MarkKinds.findByIds.
		if (nIds == null || nIds.length() <= 0) {
				throw new WCMException(10,
						I18NMessage.get(MarkShares.class, "MarkShares.label1", "\u6307\u5b9a\u5bf9\u8c61ID\u5e8f\u5217\u65e0\u6548\uff01"));	
			}
		
		return (MarkShares) CMSBaseObjs.findWCMObjsByIds(user,
				MarkShares.class, nIds);
	}
   
	/**
	 * 按指定的条件查询并打开对象ID集合
	 * @param user -
	 *            当前用户
	 * @param filter -
	 *            查询条件
	 */
	public final static MarkShares openWCMObjs(User user, WCMFilter filter)
			throws WCMException {
		return (MarkShares) CMSBaseObjs.openWCMObjs(user, MarkShares.class,
				filter);
	}

	/**
	 * 创建共享书签集合并指定用户
	 * @param user -
	 *            指定用户
	 */
	public static MarkShares createNewInstance(User user) throws WCMException {
		return (MarkShares) CMSBaseObjs.createInstance(user, MarkShares.class);
	}
}
