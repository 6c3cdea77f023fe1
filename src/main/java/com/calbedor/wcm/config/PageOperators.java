/*
 * A user-bound collection of PageOperator rows that takes the table and id column names from
 * PageOperator, so the two classes always name the same table. findByIds seeds an empty container
 * from an id string, openWCMObjs creates a container and then opens it with a filter, and
 * newInstance builds a fresh one for the same currUser.
 */
package com.calbedor.wcm.config;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class PageOperators extends CMSBaseObjs{


	
	public PageOperators(User user) {
		super(user);
	}
	
	public PageOperators(User user, int nStart, int nStep){
		super(user, nStart, nStep);
	}

	@Override
	protected String getDbTableName() {
		return PageOperator.DB_TABLE_NAME;
	}
	
	@Override
	public String getIdFieldName() {
		return PageOperator.DB_ID_NAME;
	}
	/**
	 * 容器中元素的类型
	 */
	@Override
	public Class getElementClass() {
		return PageOperator.class;
	}
	
	/**
	 * 根据传入的XWCMPAGEOPERATOR的ID字符串创建新的实例
	 * @param sIds：XWCMPAGEOPERATOR的ID的字符串
	 * @return 如果传入的ID为null或者长度为0，则返回空的容器，
	 * 		   否则将传入的ID加入容器内部
	 */
	public static final PageOperators findByIds(User user, String sIds){
		PageOperators opers = PageOperators.createNewInstance(user);
		// A null or empty string gives an empty container. Any other string is passed whole to
		// addElement, without being split here.
		if(sIds != null && sIds.length() > 0){
		   opers.addElement(sIds);
		   return opers;
		}
		return opers;
	}
	
	public static final PageOperators openWCMObjs(User currUser,
			WCMFilter wcmfilter) throws WCMException {
        PageOperators opers = createNewInstance(currUser);
		// open runs the filtered query, so the returned container is already populated.
		opers.open(wcmfilter);
		return opers;
	}
	
	public static PageOperators createNewInstance(User user) {
		return new PageOperators(user);
	}
	

	@Override
	public BaseObjs newInstance() throws Exception {
		return (BaseObjs)new PageOperators(currUser);
	}
}
