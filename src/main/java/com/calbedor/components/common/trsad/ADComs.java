package com.calbedor.components.common.trsad;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.persistent.BaseObjs;

/**
 * 
 * ADCom 企业集合
 * 
 */
public class ADComs extends CMSBaseObjs {
	/**
	 * 构造函数
	 * 
	 * @param _currUser
	 *            User 当前用户
	 */
	public ADComs(User _currUser) {
		super(_currUser);
	}

	/**
	 * 构造函数
	 * 
	 * @param _currUser
	 *            User 当前用户
	 * @param _initCapacity
	 *            int 初始容量
	 * @param _incCapacity
	 *            int 增长容量
	 */
	public ADComs(User _currUser, int _initCapacity, int _incCapacity) {
		super(_currUser, _initCapacity, _incCapacity);
	}

	/**
	 * 返回表名
	 * 
	 * @return String
	 */
	protected String getDbTableName() {
		// The table name comes from ADCom, so the collection and its element type cannot drift
		// apart.
		return ADCom.DB_TABLE_NAME;
	}

	/**
	 * 返回表主键字段名
	 * 
	 * @return String
	 */
	public String getIdFieldName() {
		return ADCom.DB_ID_NAME;
	}

	/**
	 * 返回原始类型CLASS对象
	 * 
	 * @return Class
	 */
	public Class getElementClass() {
		return ADCom.class;
	}

	/**
	 * 生成该集合类型的实例对象
	 * 
	 * @return BaseObjs 该集合类型的实例对象
	 */
	public BaseObjs newInstance() throws Exception {
		// The new collection keeps the current user, so collections derived from this one open
		// with the same user.
		return new ADComs(currUser);
	}

}
