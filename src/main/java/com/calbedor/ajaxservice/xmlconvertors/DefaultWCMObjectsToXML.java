/*
 * Serves as the generic XML convertor for BaseObjs collections and single BaseObj instances and
 * adds nothing to the base conversion, since every hook here returns null and no special
 * properties are registered.
 */
package com.calbedor.ajaxservice.xmlconvertors;

import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.webframework.context.MethodContext;

/**
 * BaseObj XML数据转换类
 * 
 */
public class DefaultWCMObjectsToXML extends BaseWCMObjectToXML {
	protected String[][] getSpecialElementAttributes(
			MethodContext oMethodContext, BaseObj obj) {
		return null;
	}

	protected String[][] getSpecialProperty(MethodContext oMethodContext,
			BaseObj obj, int iKey, Object obData) {
		return null;
	}

	/**
	 * Claims both the collection and the single-object class names, so either one is routed to
	 * this convertor.
	 */
	public String[] registerTargetClassName() {
		return new String[] { BaseObjs.class.getName(), BaseObj.class.getName() };
	}

	protected String[][] getSpecialRootAttributes(
			MethodContext oMethodContext, BaseObjs objs) {
		return null;
	}

	protected String[][] getSpecialRootAttributes(
			MethodContext oMethodContext, BaseObj obj) {
		return null;
	}

	protected void registerHostSpecialProperties() {
	}

}
