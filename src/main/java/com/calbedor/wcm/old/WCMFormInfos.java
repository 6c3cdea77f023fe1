package com.calbedor.wcm.old;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 自定义表单列表类
 */
public class WCMFormInfos extends CMSBaseObjs {

	public WCMFormInfos(User p_oLoginUser) {
		super(p_oLoginUser);
	}

	/**
	 * The orientation and count arguments are passed unchanged to CMSBaseObjs.
	 */
	public WCMFormInfos(User p_oLoginUser, int p_nOriention, int p_nCount) {
		super(p_oLoginUser, p_nOriention, p_nCount);
	}
	
	/**
	 * 获取数据库表名称
	 * 
	 * @return 数据库表名称
	 */
	protected String getDbTableName() {
		// These names must match WCMFormInfo's constants so that the list reads the same table and
		// key as its elements.
		return WCMFormInfo.DB_TABLE_NAME;
	}
	
	/**
	 * 获取数据表记录编号字段名称
	 * 
	 * @return 数据表记录编号字段名称
	 */
	public String getIdFieldName() {
		return WCMFormInfo.DB_ID_NAME;
	}


	/**
	 * 获得WCMFormInfos队列中元素的类对象
	 * 
	 * @return Class 类型
	 */
	public Class getElementClass() {
		// Elements built for this list are WCMFormInfo instances.
		return WCMFormInfo.class;
	}
	
	/**
	 * 创建该类的一个新实例
	 * 
	 * @return WCMFormInfos
	 * @throws Exception 异常
	 */
	public BaseObjs newInstance() throws Exception{
		// The new list is created for the same current user, so it opens records under the same
		// identity.
		return new WCMFormInfos(this.currUser);
	}
	
	/**
	 * 使用给定的用户对象和过滤条件装载一个 WCMFormInfos 对象。
	 * 
	 * @param p_obUser
	 *            指定的用户对象。
	 * @param p_oFilter
	 *            获取过滤条件。
	 * @return WCMFormInfos 对象实例。
	 */
	public static WCMFormInfos openWCMObjs(User p_obUser, WCMFilter p_oFilter) throws WCMException{
		// The cast holds because the class passed in is WCMFormInfos.
		return (WCMFormInfos) CMSBaseObjs.openWCMObjs(p_obUser, WCMFormInfos.class, p_oFilter);
	}
}
