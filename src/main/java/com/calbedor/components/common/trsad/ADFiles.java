package com.calbedor.components.common.trsad;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.persistent.BaseObjs;

/**
 * 
 * ADFile 广告对象集合
 * 
 */
public class ADFiles extends CMSBaseObjs {
	/**
	 * 构造函数
	 * 
	 * @param _currUser
	 *            User 当前用户
	 */
	public ADFiles(User _currUser) {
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
	public ADFiles(User _currUser, int _initCapacity, int _incCapacity) {
		// The initial and increment capacities are handed unchanged to the base collection.
		super(_currUser, _initCapacity, _incCapacity);
	}

	/**
	 * 返回表名
	 * 
	 * @return String
	 */
	protected String getDbTableName() {
		// Table and id field names come from ADFile, so the collection and its elements always use
		// the same table.
		return ADFile.DB_TABLE_NAME;
	}

	/**
	 * 返回表主键字段名
	 * 
	 * @return String
	 */
	public String getIdFieldName() {
		return ADFile.DB_ID_NAME;
	}

	/**
	 * 返回原始类型CLASS对象
	 * 
	 * @return Class
	 */
	public Class getElementClass() {
		return ADFile.class;
	}

	/**
	 * 生成该集合类型的实例对象
	 * 
	 * @return BaseObjs 该集合类型的实例对象
	 */
	public BaseObjs newInstance() throws Exception {
		// The new collection is empty and tied to the same user. Custom capacities are not carried
		// over.
		return new ADFiles(currUser);
	}

}
