package com.calbedor.components.infoview.helper;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * Collection of ComplexFieldData rows from XWCMCOMPLEXFIELDDATA, opened on behalf of the given
 * user.
 */
public class ComplexFieldDatas extends CMSBaseObjs {

	/**
	 * 构造函数
	 */
	public ComplexFieldDatas(User user) {
		super(user);
	}

	/**
	 * 构造函数
	 * 
	 * @param user
	 *            User
	 * @param nPageNo
	 *            int
	 * @param nCountCursor
	 *            int
	 */
	public ComplexFieldDatas(User user, int nPageNo, int nCountCursor) {
		super(user, nPageNo, nCountCursor);
	}

	/**
	 * 获取数据库表名
	 * 
	 * @return 数据库表名
	 */
	protected String getDbTableName() {
		return ComplexFieldData.DB_TABLE_NAME;
	}

	/**
	 * 获取主键名
	 * 
	 * @return BaseObj类实例对应的主键名
	 */
	public String getIdFieldName() {
		return ComplexFieldData.DB_ID_NAME;
	}

	/**
	 * 获取数据元素类
	 * 
	 * @return 数据元素类
	 */
	public Class getElementClass() {
		return ComplexFieldData.class;
	}

	/**
	 * 根据ID获取对象的集合.
	 * 
	 * @param user
	 *            打开对象的用户
	 * @param sIds
	 *            对象ID
	 */
	public final static ComplexFieldDatas findByIds(User user, String sIds) {
		ComplexFieldDatas objs = ComplexFieldDatas.createNewInstance(user);
		// A null or empty id string yields an empty collection rather than an error. Any other
		// string is handed to addElement unchanged.
		if ((sIds != null) && (sIds.length() > 0)) {
			objs.addElement(sIds);
		}
		return objs;
	}

	/**
	 * 打开所有对象
	 * 
	 * @param user
	 *            当前用户
	 * @param filter
	 *            过滤对象
	 * @return 对象集合
	 */
	public final static ComplexFieldDatas openWCMObjs(User user, WCMFilter filter)
			throws WCMException {
		ComplexFieldDatas objs = ComplexFieldDatas.createNewInstance(user);
		objs.open(filter);
		return objs;
	}

	/*
	 * get new instance
	 */
	public static ComplexFieldDatas createNewInstance(User eqUser) {
		return new ComplexFieldDatas(eqUser);
	}

	/**
	 * 新建本类实例
	 * 
	 * @return 基本对象
	 */
	public BaseObjs newInstance() throws Exception {
		// Only the current user is carried over. The page number and count cursor from the paging
		// constructor are not copied.
		return new ComplexFieldDatas(currUser);
	}

}
