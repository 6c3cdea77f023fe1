/*
 * Groups DefaultFormat records from the same table and id column. It tells the base collection
 * which element class to build, so that loading through openWCMObjs produces DefaultFormat
 * instances. The static helpers create an empty collection, open one from a filter, or fill one
 * from an id string.
 */
package com.calbedor.components.wcm.content.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * PDM 中 ：XWCMDEFAULTFORMAT （对应数据库表XWCMDEFAULTFORMAT）
 * XML 设置：[XWCMDEFAULTFORMATS]
 * Model 对象聚集类
 */
public class DefaultFormats extends CMSBaseObjs{
	//======================================================================
	/**
	 * <b>构造方法</b>
	 */
	public DefaultFormats(User _currUser) {
		super (_currUser);
	}
	public DefaultFormats(User _currUser, int initialCapacity, int capacityIncrement) {
		super (_currUser, initialCapacity,capacityIncrement);
	}
//------------------------------------------------------------
	/**
	 * <b>返回该对象的对应数据库表名</b>
	 * @return 该对象的对应数据库表名
	 */
	protected String getDbTableName(){
		return DefaultFormat.DB_TABLE_NAME;
	}

	/**
	 * <b>获取该对象ID的数据库字段名</b>
	 *
	 * @return ID字段的数据库字段名
	 */
	public String getIdFieldName() {
		return DefaultFormat.DB_ID_NAME;
	}

	//------------------------------------------------------------
	public Class getElementClass() {
		return DefaultFormat.class;
	}

	/**
	 * 产生本对象的一个新实例。
	 * @return 新的对象实例
	 * @exception Exception 创建实例失败时抛出
	 */
	public BaseObjs newInstance() throws Exception {
		// The new collection is bound to the same user as this one.
		return new DefaultFormats(currUser);
	}

	/**
	* 打开一个新的WCMObjs
	*
	* @param user
	*             打开该集合的用户对象
	* @param filter
	*             限制条件
	* @exception WCMException 打开失败时抛出
	*/
	public static DefaultFormats openWCMObjs(User user, WCMFilter filter)throws WCMException{
		// Loading is delegated to CMSBaseObjs.openWCMObjs with this class, and the result is cast
		// back to DefaultFormats.
		return (DefaultFormats)CMSBaseObjs.openWCMObjs(user, DefaultFormats.class, filter);
	}
	/**
	* 通过ID来查找相应的成员
	* @param _sIds
	*             成员ID字符串
	* @return 查找到的成员。
	*/
	public static final DefaultFormats findByIds(User _currUser, String _sIds){
		// A null or empty id string returns an empty collection. Otherwise the whole string goes
		// to addElement, which parses it in the base collection.
		DefaultFormats DefaultFormats = createNewInstance(_currUser);
		if (_sIds != null && _sIds.length() > 0) {
			DefaultFormats.addElement(_sIds);
			return DefaultFormats;
		}
		return DefaultFormats;
	}


	public static DefaultFormats createNewInstance(User _currUser) {
		return new DefaultFormats(_currUser);
	}
	
}
