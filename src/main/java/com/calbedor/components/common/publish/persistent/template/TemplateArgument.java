/*
 * Persists a single template argument: a named string value tied to an employer (a publish element
 * given by type and id) and to a template, with an optional name prefix. Accessors read and write
 * named properties through the inherited property store. isValid demands five core properties, and
 * only for an object in add mode. The prefix and name combine through makeCacheKey into the key
 * that TemplateArguments uses for its lookup maps. findOf queries the table for one row matching a
 * name and a prefix.
 */
package com.calbedor.components.common.publish.persistent.template;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;

public class TemplateArgument extends CMSObj
{
	/**
	 * Type number returned by getWCMType; the table and id column names below are also used by
	 * TemplateArguments.
	 */
	public static final int OBJ_TYPE = 957;
    public static final String DB_TABLE_NAME = "WCMTEMPLATEARGUMENT";
    public static final String DB_ID_NAME = "TEMPLATEARGUMENTID";

    /**
     * Ids of zero or below return null without a lookup; other ids go to the generic BaseObj
     * lookup and are cast to this class.
     */
    public static final TemplateArgument findById(int iId) throws WCMException
	{
    	if (iId <= 0)
    		return null;
    	
		return (TemplateArgument) BaseObj.findById(TemplateArgument.class, iId);
	}
    
	public static final TemplateArgument createNewInstance() throws WCMException
	{
		return (TemplateArgument) BaseObj.createNewInstance(TemplateArgument.class);
	}
	
	/**
	 * Joins prefix and name with a colon, so ("tpl", "title") gives "tpl:title". A null prefix
	 * gives the bare "title", while an empty prefix still adds the colon, giving ":title". The
	 * same function builds keys on write (getCacheKey) and on read
	 * (TemplateArguments.getArgument), so both sides stay in step only through it.
	 */
	public static final String makeCacheKey(String sPrefix, String sArgName)
	{
		if ( sPrefix == null )
			return sArgName;
		
		return sPrefix+':'+sArgName;
	}
	
	public static final TemplateArgument findByKey(Object keyValue) throws WCMException
	{
		return (TemplateArgument) BaseObj.findByKey(TemplateArgument.class, keyValue);
	}

    public String getDbTableName()
	{
		return DB_TABLE_NAME;
	}

	public String getIdFieldName()
	{
		return DB_ID_NAME;
	}

	public int getWCMType()
	{
		return OBJ_TYPE;
	}

	/**
	 * In add mode each of the five properties must be set, or a WCMException with code 1106 is
	 * thrown; checks run in the order shown, so only the first missing one is reported. The prefix
	 * is not required. Outside add mode this always returns true.
	 */
	public boolean isValid() throws WCMException
	{		
		if (isAddMode())
		{
			if (getProperty("EMPLOYERTYPE") == null)
				throw new WCMException(1106, I18NMessage.get(TemplateArgument.class,"TemplateArgument.label1", "属性EmployerType没有设置"));
			if (getProperty("EMPLOYERID") == null)
				throw new WCMException(1106, I18NMessage.get(TemplateArgument.class,"TemplateArgument.label2", "属性FolderId没有设置"));
			if (getProperty("TEMPLATEID") == null)
				throw new WCMException(1106, I18NMessage.get(TemplateArgument.class,"TemplateArgument.label3", "属性TemplateId没有设置"));
			
			if (getProperty("ARGUMENTNAME") == null)
				throw new WCMException(1106, I18NMessage.get(TemplateArgument.class,"TemplateArgument.label4", "属性ArgumentName没有设置"));
			if (getProperty("ARGUMENTVALUE") == null)
				throw new WCMException(1106, I18NMessage.get(TemplateArgument.class,"TemplateArgument.label5", "属性ArgumentValue没有设置"));
		}
		
		return true;
	}

	/**
	 * Built from the prefix and name read at call time, so changing either changes the key.
	 */
	public String getCacheKey()
	{
		return makeCacheKey(getPrefixOfName(),getArgumentName());
	}

	public int getEmployerType()
	{
		return getPropertyAsInt("EMPLOYERTYPE", 0);
	}

	public int getEmployerId()
	{
		return getPropertyAsInt("EMPLOYERID", 0);
	}

	public IPublishElement getEmployer() throws Exception
	{
		return PublishElementFactory.lookupElement(getEmployerType(), getEmployerId());
	}

	/**
	 * Because of &&, the id is written only when the type write returned true.
	 */
	public boolean setEmployer(int iEmployerType, int iEmployerId) throws WCMException
	{
		return setProperty("EMPLOYERTYPE", iEmployerType) 
				&& setProperty("EMPLOYERID", iEmployerId);
	}

	/**
	 * A null element is rejected with code 10 instead of being dereferenced.
	 */
	public boolean setEmployer(IPublishElement PublishElement) throws WCMException
	{
		if (PublishElement == null)
			throw new WCMException(10, "Valid employer required!");
			
		return setEmployer(PublishElement.getType(), PublishElement.getId());
	}

	public int getTemplateId()
	{
		return getPropertyAsInt("TEMPLATEID", 0);
	}

	public boolean setTemplateId(int iTemplateId) throws WCMException
	{
		return setProperty("TEMPLATEID", iTemplateId);
	}

	public Template getTemplate() throws WCMException
	{
		return Template.findById(getTemplateId());
	}

	public boolean setTemplate(Template TPLTemplate) throws WCMException
	{
		if (TPLTemplate == null)
			throw new WCMException(10, "Valid template required!");
			
		return setTemplateId(TPLTemplate.getId());
	}

	public String getArgumentName()
	{
		return getPropertyAsString("ARGUMENTNAME");
	}

	public boolean setArgumentName(String sArgumentName) throws WCMException
	{
		return setProperty("ARGUMENTNAME", sArgumentName);
	}

	public String getArgumentValue()
	{
		return getPropertyAsString("ARGUMENTVALUE");
	}

	public boolean setArgumentValue(String sArgumentValue) throws WCMException
	{
		return setProperty("ARGUMENTVALUE", sArgumentValue);
	}

	/**
	 * The int and boolean forms store String.valueOf text, e.g. 5 as "5" and true as "true", so
	 * readers get them back only as strings from getArgumentValue.
	 */
	public boolean setArgumentValue(int iArgumentValue) throws WCMException
	{
		return setArgumentValue(String.valueOf(iArgumentValue));
	}
	
	public boolean setArgumentValue(boolean bArgumentValue) throws WCMException
	{
		return setArgumentValue(String.valueOf(bArgumentValue));
	}


	/**
	 * 获得参数名的前缀
	 * @return
	 */
	public String getPrefixOfName()
	{
		return getPropertyAsString("PREFIXOFNAME");
	}

	/**
	 * 设置参数名的前缀
	 * @param sPrefixOfName 要设置的值
	 * @return
	 */
	public boolean setPrefixOfName(String sPrefixOfName) throws WCMException
	{
		return setProperty("PREFIXOFNAME", sPrefixOfName);
	}
	
	 /**
	 * 查找TemplateArgument
	 * @return TemplateArgument
	 */
	 public static TemplateArgument findOf(String argumentName, String prefixOfName) throws WCMException {
		 
		 String condition = null;
		 // A null prefix and an empty prefix both select rows whose PREFIXOFNAME is null, with one
		 // bound value; otherwise two placeholders are bound. This test and the one before
		 // addSearchValues(1, ...) must agree so the values match the placeholders, e.g.
		 // findOf("title", "") binds only "title".
		 if(prefixOfName!=null && prefixOfName.length()!=0){
			 condition = "ARGUMENTNAME=? and PREFIXOFNAME=?";
		 }else{
			 condition = "ARGUMENTNAME=? and PREFIXOFNAME is null";
		 }
		 WCMFilter wcmFilter = new WCMFilter("",condition,"");
		 wcmFilter.addSearchValues(0,argumentName);
		 if (prefixOfName!=null && prefixOfName.length() > 0)
		 {
			 wcmFilter.addSearchValues(1,prefixOfName);
		 }
		 // At most one row is fetched; if several match, the first one the query returns is used.
		 wcmFilter.setMaxRowNumber(1);
		 // The collection is opened with a null user.
		 TemplateArguments children = TemplateArguments.openWCMObjs(null,wcmFilter);
		 if (children.isEmpty()) {
			 return null;
		 }
		 return (TemplateArgument)children.getAt(0);
	 }

}
