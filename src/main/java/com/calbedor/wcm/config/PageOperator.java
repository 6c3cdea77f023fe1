/*
 * Maps one operator (a button that can be used on a page) onto a row of the XWCMPAGEOPERATOR
 * table, keyed by PAGEOPERATORID. Each getter and setter reads or writes one column through the
 * inherited property store, and the integer getters pass 0 as the default. isValid requires
 * OPRORDER on a new object and requires a change on an existing one, and insert only goes ahead in
 * add mode with something set. The static finders cast the generic BaseObj lookups to this type.
 */
package com.calbedor.wcm.config;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

public class PageOperator extends com.calbedor.cms.content.CMSObj {
	/** 页面上可以操作的Button列表 **/
	public static final int OBJ_TYPE = 1766746836;
	public static final String DB_TABLE_NAME = "XWCMPAGEOPERATOR";
	public static final String DB_ID_NAME = "PAGEOPERATORID";
	
	@Override
	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	@Override
	public String getIdFieldName() {
		return DB_ID_NAME;
	}
	
	@Override
	public int getWCMType() {	
		return OBJ_TYPE;
	}	
	
	/**
	 * 名称
	 * @return
	 */
	public String getName() {
		return getPropertyAsString("OPRNAME");
	}

	/**
	 * 名称
	 * @param sName
	 */
	public boolean setName(String sName) throws WCMException {
		return setProperty("OPRNAME", sName);
	}
	
	/**
	 * 关键字
	 * @return
	 */
	public String getOprKey() {
		return getPropertyAsString("OPRKEY");
	}

	/**
	 * 关键字
	 * @param sName
	 */
	public boolean setOprKey(String sName) throws WCMException {
		return setProperty("OPRKEY", sName);
	}
	
	/**
	 * 描述
	 * @return
	 */
	public String getDesc() {
		return getPropertyAsString("OPRDESC");
	}

	/**
	 * 描述
	 * @param sDesc
	 * @throws WCMException
	 */
	public boolean setDesc(String sDesc) throws WCMException {
		return setProperty("OPRDESC", sDesc);
	}
				
	/**
	 * 操作类型
	 * @return
	 */
	public String getType() {
		return getPropertyAsString("OPRTYPE");
	}	
	/**
	 * 操作类型
	 * @return
	 */
	public boolean setType(String sType) throws WCMException {
		return setProperty("OPRTYPE", sType);
	}
	
	/**
	 * 是否显示
	 * @return
	 */
	public int getIsDisplay() {
		// The 0 passed here is the default value; getRightIndex and getOrder pass 0 the same way.
		return getPropertyAsInt("ISDISPLAY", 0);
	}
	
	/**
	 * 是否显示
	 * @param nIsDisplay
	 * @return
	 */
	public boolean setIsDisplay(int nIsDisplay) throws WCMException{
		return setProperty("ISDISPLAY", nIsDisplay);
	}
	
	/**
	 * 权限索引
	 * @return
	 */
	public int getRightIndex() {
		return getPropertyAsInt("RIGHTINDEX", 0);
	}
	
	/**
	 * 权限索引
	 * @param nRightIndex
	 * @return
	 */
	public boolean setRightIndex(int nRightIndex) throws WCMException{
		return setProperty("RIGHTINDEX", nRightIndex);
	}
	
	/**
	 * 执行顺号
	 * @return
	 */
	public int getOrder() {
		return getPropertyAsInt("OPRORDER", 0);
	}
	
	/**
	 * 执行顺号
	 * @param nOrder
	 * @return
	 */
	public boolean setOrder(int nOrder) throws WCMException{
		return setProperty("OPRORDER", nOrder);
	}

	
	@Override
	public boolean isValid() throws WCMException {
		// A new object needs only OPRORDER set. An existing object with no changes fails with
		// error 1107 instead of being saved as it stands.
		if (isAddMode()) {
			Object temp = getProperty("OPRORDER");
			if (temp == null) {
				throw new WCMException(1106, I18NMessage
						.get(PageOperator.class, "PageOperator.label1", "属性Order没有设置(PageOperator.isValid)"));
			}
		} else if (!isModified()) {
			throw new WCMException(1107, I18NMessage
					.get(PageOperator.class, "PageOperator.label2", "对象属性没有更改(PageOperator.isValid)"));
		}

		return true;
	}
	
	@Override
	public void insert(User viewUser) throws WCMException {
		// If the object is not in add mode, or has no property set, the call does nothing and
		// raises no error.
		if (isAddMode() && isModified()) {
			super.insert(viewUser);
		}

	}
	public final static PageOperator findById(int id) throws WCMException {
		// Zero or negative ids return null without a lookup.
		if (id <= 0) {
			return null;
		}
		return (PageOperator) BaseObj.findById(PageOperator.class, id);
	}
	
	public final static PageOperator createNewInstance() throws WCMException{
		return (PageOperator) BaseObj.createNewInstance(PageOperator.class);
	}
	
	public final static PageOperator findByKey(Object key) throws WCMException {
		return (PageOperator) BaseObj.findByKey( PageOperator.class, key );
	}
}
