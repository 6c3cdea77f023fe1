package com.calbedor.components.common.trsad;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.persistent.BaseObjs;

/**
 * 
 * ADFilePos 广告位置关联关系集合
 * 
 */
public class ADFilePoss extends CMSBaseObjs {
	/**
	 * 构造函数
	 * 
	 * @param _currUser
	 *            User 当前用户
	 */
	public ADFilePoss(User _currUser) {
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
	public ADFilePoss(User _currUser, int _initCapacity, int _incCapacity) {
		super(_currUser, _initCapacity, _incCapacity);
	}

	/**
	 * 返回表名
	 * 
	 * @return String
	 */
	protected String getDbTableName() {
		// The table and key names come from ADFilePos, so this collection always reads the same
		// XWCMADFILEPOS rows that ADFile.delete clears.
		return ADFilePos.DB_TABLE_NAME;
	}

	/**
	 * 返回表主键字段名
	 * 
	 * @return String
	 */
	public String getIdFieldName() {
		return ADFilePos.DB_ID_NAME;
	}

	/**
	 * 返回原始类型CLASS对象
	 * 
	 * @return Class
	 */
	public Class getElementClass() {
		return ADFilePos.class;
	}

	/**
	 * 生成该集合类型的实例对象
	 * 
	 * @return BaseObjs 该集合类型的实例对象
	 */
	public BaseObjs newInstance() throws Exception {
		// The new instance carries the current user, so collections it produces open with the same
		// user.
		return new ADFilePoss(currUser);
	}

}
