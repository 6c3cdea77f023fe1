/*
 * Persists the link between a publish element (the employer, given by type and id) and a template
 * (also given by type and id), with a flag marking it as that element's default template. Setters
 * write named properties, and getEmployer and getTemplate resolve the stored ids into objects
 * through PublishElementFactory and Template.findById. isValid requires the four link properties
 * when adding and rejects an unchanged object otherwise. insert only reaches the base insert for a
 * new object that has been modified.
 */
package com.calbedor.components.common.publish.persistent.template;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

public class TemplateEmploy extends CMSObj {
	
	/**
	 * 模板使用对象的类型号
	 */
	public static final int OBJ_TYPE = 953;
	public static final String DB_TABLE_NAME = "WCMTEMPLATEEMPLOY";
	public static final String DB_ID_NAME = "TEMPLATEEMPLOYID";
	
	@Override
	public String getDbTableName() {return DB_TABLE_NAME;}
	
	@Override
	public String getIdFieldName() {return DB_ID_NAME;}
	
	@Override
	public int getWCMType() {return OBJ_TYPE;}
	

	
	public int getEmployerType() {
		return getPropertyAsInt("EMPLOYERTYPE", 0);
	}

	public int getEmployerId() {
		return getPropertyAsInt("EMPLOYERID", 0);
	}
	/**
	 * Holds the employer from the first non-null lookup; a null result is not kept, so the next
	 * call looks it up again. setEmployer does not reset this field.
	 */
	private IPublishElement m_oEmployer = null;
	public IPublishElement getEmployer() throws Exception {
		if ( m_oEmployer == null )
			m_oEmployer = PublishElementFactory.lookupElement(getEmployerType(), getEmployerId());
		
		return m_oEmployer;
	}

	/**
	 * Because of &&, the id is written only when the type write returned true.
	 */
	public boolean setEmployer(int iEmployerType, int iEmployerId) throws WCMException {
		return setProperty("EMPLOYERTYPE", iEmployerType) 
				&& setProperty("EMPLOYERID", iEmployerId);
	}

	public boolean setEmployer(IPublishElement PublishElement) throws WCMException {
		if (PublishElement == null)
			throw new WCMException(10, "Valid employer required!");
			
		return setEmployer(PublishElement.getType(), PublishElement.getId());
	}

	public int getTemplateId() {
		return getPropertyAsInt("TEMPLATEID", 0);
	}

	/**
	 * Takes the type first, then the id, unlike TemplateQuote.setTemplate. It writes the id before
	 * the type and stops if that write returns false.
	 */
	public boolean setTemplate(int iTemplateType, int iTemplateId) throws WCMException {
		return setProperty("TEMPLATEID", iTemplateId) 
				&& setProperty("TEMPLATETYPE", iTemplateType);
	}

	public boolean setTemplate(Template TPLTemplate) throws WCMException {
		if (TPLTemplate == null)
			throw new WCMException(10, "Valid template required!");
			
		return setTemplate(TPLTemplate.getType(), TPLTemplate.getId());
	}

	public int getTemplateType() {
		return getPropertyAsInt("TEMPLATETYPE", 0);
	}
	/**
	 * 判断当前模板使用是否为这个发布元素的默认模板
	 * @return boolean
	 */
	public boolean isDefault() {
		return getPropertyAsBoolean("ISDEFAULT", false);
	}
	/**
	 * 设置模板使用，是否为这个发布元素的默认模板
	 * @param isDefault
	 */
	public boolean setDefault(boolean isDefault) throws WCMException{
		// Stored as 1 or 0; isDefault reads it back with false as the fallback.
		return setProperty("ISDEFAULT", isDefault ? 1 : 0);
	}
	
	/**
	 * In add mode all four employer and template properties are required, and the first missing
	 * one throws code 1106. An existing object that has not been modified fails with code 1107, so
	 * validating an untouched loaded object raises an error.
	 */
	@Override
	public boolean isValid() throws WCMException {
		if (isAddMode()) {
			if (getProperty("EMPLOYERTYPE") == null)
				throw new WCMException(1106, 
						I18NMessage.get(TemplateEmploy.class,"TemplateEmploy.label1", "属性EmployerType没有设置"));
			if (getProperty("EMPLOYERID") == null)
				throw new WCMException(1106, 
						I18NMessage.get(TemplateEmploy.class,"TemplateEmploy.label2", "属性FolderId没有设置"));
			if (getProperty("TEMPLATEID") == null)
				throw new WCMException(1106, 
						I18NMessage.get(TemplateEmploy.class,"TemplateEmploy.label3", "属性TemplateId没有设置"));
			if (getProperty("TEMPLATETYPE") == null)
				throw new WCMException(1106, 
						I18NMessage.get(TemplateEmploy.class,"TemplateEmploy.label4", "属性TemplateType没有设置"));
		}
		else if ( !isModified())
			throw new WCMException(1107, 
					I18NMessage.get(TemplateEmploy.class,"TemplateEmploy.label5", "对象属性没有更改"));
		
		return true;
	}
	
	/**
	 * Skips the base insert without error unless the object is new and has changes, so a new
	 * object with nothing set is not inserted.
	 */
	public void insert(User currUser) throws WCMException {
		if (isAddMode() && isModified())
			super.insert(currUser);
	}
	
	/**
	 * Non-positive ids give null without a lookup.
	 */
	public static final TemplateEmploy findById(int id) throws WCMException {
		
		if (id <= 0)
			return null;
	
		return (TemplateEmploy) BaseObj.findById(TemplateEmploy.class, id);
	}

	public static final TemplateEmploy createNewInstance() throws WCMException {
		return (TemplateEmploy) BaseObj.createNewInstance(TemplateEmploy.class);
	}
	
	public static final TemplateEmploy findByKey(Object sKeyValue) throws WCMException {
		return (TemplateEmploy) BaseObj.findByKey(TemplateEmploy.class, sKeyValue);
	}

	/**
	 * 获取模板对象
	 * @return
	 * @throws WCMException
	 */
	public Template getTemplate() throws WCMException {
		return Template.findById(getTemplateId());
	}

}
