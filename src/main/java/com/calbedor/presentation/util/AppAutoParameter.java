/*
 * Models one entry of the application auto-generation configuration as a bag of string properties
 * held by the Parameter base class. Each getter and setter pair reads and writes a fixed key, such
 * as name, element, package or outline-fields. The package and element properties together form a
 * class name, which getWCMObj resolves by reflection into a CMSObj instance. validValue uses that
 * same resolution to check the configured element. Setters return whatever setPropertyWithString
 * reports.
 */
package com.calbedor.presentation.util;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

/**
 * <p>Title: AppAutoParameter</p>
 * <p>Description:	应用自动生成模块配置项模型(本模型多数属性不要改名)
 * </p>
 */

public class AppAutoParameter extends Parameter {

	/**
	 * Every new entry starts with value_var_name set to oValue, so it has a value unless it is
	 * overwritten later.
	 */
	public AppAutoParameter() {
		//设置默认值
		setPropertyWithString("value_var_name", "oValue");
	}

	/**
	 * 功能描述：	得到名称 
	 */
	public String getName() {
		return getPropertyAsString("name");
	}

	/**
	 * 功能描述：	设置名称 
	 */
	public boolean setName(String sName) {
		return setPropertyWithString("name", sName);
	}

	/**
	 * 功能描述：	得到操作的元素
	 */
	public String getElement() {
		//对象名称
		return getPropertyAsString("element");
	}
	
	/**
	 * 功能描述：	设置操作的元素 
	 */
	public boolean setElement(String sElement) {
		return setPropertyWithString("element", sElement);
	}

	/**
	 * 功能描述：	得到操作元素的WCMObj实例
	 */
	public CMSObj getElementInstance() throws WCMException {
		// Builds the fully qualified class name from package and element and instantiates it; for
		// example, package com.x and element Doc give com.x.Doc. Both properties must be set for
		// the name to resolve.
		return getWCMObj(getPackage() + "." + getElement());
	}
	/**
	 * 功能描述：	得到元素名称
	 */
	public String getElements() {
		return getPropertyAsString("elements");
	}
	
	/**
	 * 功能描述：	设置元素名称
	 */
	public boolean setElements(String sElements) {
		return setPropertyWithString("elements", sElements);
	}
	
	/**
	 * 功能描述：	得到作者 
	 */
	public String getAuthor() {
		return getPropertyAsString("author");
	}
	
	/**
	 * 功能描述：	设置作者 
	 */
	public boolean setAuthor(String sAuthor) {
		return setPropertyWithString("author", sAuthor);
	}
	
	/**
	 * 功能描述：	得到对象所在的包 
	 */
	public String getPackage() {
		return getPropertyAsString("package");
	}
	
	/**
	 * 功能描述：	设置对象所在的包 
	 */
	public boolean setPackage(String sPackage) {
		return setPropertyWithString("package", sPackage);
	}
	
	/**
	 * 功能描述：	获得轮廓字段列表 
	 */
	public String getOutlineFields() {
		return getPropertyAsString("outline-fields");
	}
	
	/**
	 * 功能描述：	设置轮廓字段列表 
	 */
	public boolean setOutlineFields(String sOutlineFields){
		return setPropertyWithString("outline-fields", sOutlineFields);
	}

	/**
	 * 功能描述：	得到详细信息显示字段列表 
	 */
	public String getDetailFields() {
		return getPropertyAsString("detail-fields");
	}
	
	/**
	 * 功能描述：	设置详细信息显示字段列表 
	 */
	public boolean setDetailFields(String sDetailFields) {
		return setPropertyWithString("detail-fields", sDetailFields);
	}
	
	/**
	 * 功能描述：	得到检索排序关键字段列表 
	 */
	public String getSearchKeys() {
		return getPropertyAsString("search-keys");
	}
	
	/**
	 * 功能描述：	设置检索排序关键字段列表 
	 */
	public boolean setSearchKeys(String sSearchKeys) {
		return setPropertyWithString("search-keys", sSearchKeys);
	}
	
	/**
	 * 功能描述：	得到添加编辑页面的数据字段列表 
	 */
	public String getAddEditFields() {
		return getPropertyAsString("addedit-fields");
	}
	
	/**
	 * 功能描述：	增加添加编辑页面的数据字段列表 
	 */
	public boolean setAddEditFields(String sAddEditFields) {
		return setPropertyWithString("addedit-fields", sAddEditFields);
	}
	

	/**
	 * 功能描述：	验证数据的可靠性
	 */
	@Override
	protected void validValue() throws WCMException {
		// validElement runs first, so a bad package or element is reported before any of the later
		// checks.
		validElement();
		validElements();
		validOutlineFields();
		validDetailFields();
	}
	
	/**
	 * 功能描述：	验证Element
	 */
	private void validElement() throws WCMException {
		validWCMObjClass(getPackage() + "." + getElement());
	}

	/**
	 * 功能描述：	验证Elements
	 */
	private void validElements() throws WCMException {
		throw new WCMException(10, I18NMessage.get(AppAutoParameter.class,"AppAutoParameter.label1","尚未实现"));
	}

	/**
	 * 功能描述：	验证OutlineFields
	 */
	private void validOutlineFields() throws WCMException {
		throw new WCMException(10, I18NMessage.get(AppAutoParameter.class,"AppAutoParameter.label1","尚未实现"));
	}
	
	/**
	 * 验证DetailFields
	 * @throws WCMException
	 */
	private void validDetailFields() throws WCMException {
        throw new WCMException(10, I18NMessage.get(AppAutoParameter.class,"AppAutoParameter.label1","尚未实现"));
    }

	/**
	 * 功能描述：	得到指定WCMObj类的实例
	 */
	public static CMSObj getWCMObj(String sClassName)
		throws WCMException {
		CMSObj oWCMObj = null;
		Class c = null;
		try {
			// A class that cannot be found or loaded is reported with code 2 and the class name
			// that was tried.
			c = Class.forName(sClassName);
		} catch (Exception e) {
			throw new WCMException(2, I18NMessage.get(AppAutoParameter.class,"AppAutoParameter.label2","没有找到指定的元素对象![") +sClassName +"]", e);
		}

		try {
			// newInstance needs an accessible no-argument constructor, and a class that is not a
			// CMSObj fails the cast. Any such failure is rethrown with code 2 as a type mismatch
			// that keeps the cause.
			oWCMObj = (CMSObj) c.newInstance();
			if (oWCMObj == null)
				throw new WCMException(2, I18NMessage.get(AppAutoParameter.class,"AppAutoParameter.label3","指定的元素对象[") +
					sClassName + I18NMessage.get(AppAutoParameter.class,"AppAutoParameter.label4","]类型不匹配!不是WCMObj!"));
			return oWCMObj;
		} catch (Exception e) {
			throw new WCMException(2, I18NMessage.get(AppAutoParameter.class,"AppAutoParameter.label3","指定的元素对象[") +
				sClassName + I18NMessage.get(AppAutoParameter.class,"AppAutoParameter.label4","]类型不匹配!不是WCMObj!"), e);
		}
	}
	
	/**
	 * 功能描述：	验证WCMObj类的正确性	
	 */
	public static void validWCMObjClass(String sClassName) throws WCMException {
		// Returns normally only when the class loads and instantiates as a CMSObj; otherwise the
		// exception from getWCMObj propagates to the caller.
		if (getWCMObj(sClassName) == null)
			throw new WCMException(2, I18NMessage.get(AppAutoParameter.class,"AppAutoParameter.label6","指定的元素对象[") +
				sClassName + I18NMessage.get(AppAutoParameter.class,"AppAutoParameter.label5","]有误!"));
	}

}
