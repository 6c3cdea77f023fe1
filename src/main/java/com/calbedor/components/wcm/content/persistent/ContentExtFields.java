package com.calbedor.components.wcm.content.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 属性(显示字段)集合类.
 * 
 * 
 */
public class ContentExtFields extends CMSBaseObjs {
	/**
	 * 根据指定的用户创建显示字段集合对象.
	 * 
	 * @param p_user
	 *            指定的用户
	 */
	public ContentExtFields(User p_user) {
		super(p_user);
	}

	/**
	 * 根据指定的用户创建显示字段集合对象，并指定起始和最大对象数.
	 * 
	 * @param p_user
	 *            指定的用户
	 * @param p_rowStart
	 *            起始对象号
	 * @param p_rowCount
	 *            最大对象数
	 */
	public ContentExtFields(User p_user, int p_rowStart, int p_rowCount) {
		super(p_user, p_rowStart, p_rowCount);
	}

	/**
	 * 获得该组对象的对象数据库表名.
	 * 
	 * @return 该组对象的对象数据库表名
	 */
	@Override
	protected String getDbTableName() {
		return ContentExtField.DB_TABLE_NAME;
	}

	/**
	 * 获得该组对象的ID属性名称.
	 * 
	 * @return 该组对象的ID属性名称
	 */
	@Override
	public String getIdFieldName() {
		return ContentExtField.DB_ID_NAME;
	}

	/**
	 * 获得单个该组对象类名.数据集中所使用的对象类型(Class)
	 * 
	 * @return 该组对象类名
	 */
	@Override
	public Class getElementClass() {
		return ContentExtField.class;
	}

	/**
	 * 根据ID号列表查找数据对象集合.
	 * 
	 * @param p_user
	 *            用于判断权限的用户
	 * @param p_ids
	 *            对象ID的连接字符串,用逗号分隔
	 * @return 显示字段集合对象
	 */
	public static final ContentExtFields findByIds(User p_user, String p_ids) {
		ContentExtFields groups = createNewInstance(p_user);
		// A null or empty id list gives an empty collection without a query. The comma-separated
		// string is passed on as one argument.
		if (p_ids != null && p_ids.length() > 0)
			groups.addElement(p_ids);
		return groups;
	}

	/**
	 * 对指定的过滤条件查询对应的结果，并将结果集合填入该对象.
	 * 
	 * @param p_user
	 *            用于判断权限的用户
	 * @param p_filter
	 *            指定的过滤条件
	 * @return 如果返回与过滤条件对应的结果集合
	 * @see WCMFilter
	 */
	public static final ContentExtFields openWCMObjs(User p_user,
			WCMFilter p_filter) throws WCMException {
		ContentExtFields groups = createNewInstance(p_user);
		groups.open(p_filter);
		return groups;
	}

	/**
	 * 产生一个新的显示字段集合对象.
	 * 
	 * @param p_user
	 *            指定的用户
	 * @return 产生一个新的显示字段集合对象
	 */
	public static ContentExtFields createNewInstance(User p_user) {
		return new ContentExtFields(p_user);
	}

	/**
	 * 创建一个同一用户的新集合对象. 只是本方法的动态版本（非静态）
	 * 
	 * @return 新的集合对象
	 * @throws Exception
	 *             创建集合对象时出现异常
	 */
	@Override
	public BaseObjs newInstance() throws Exception {
		// The copy is built for the same user, so it sees the same records as this collection.
		return new ContentExtFields(this.currUser);
	}
}
