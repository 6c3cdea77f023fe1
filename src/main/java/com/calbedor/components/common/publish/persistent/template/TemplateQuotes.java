/*
 * Collection of TemplateQuote rows. It points the inherited collection logic at the TemplateQuote
 * table, id column and element class, and adds factories for an empty collection, one seeded from
 * an id string, and one loaded through a filter.
 */
package com.calbedor.components.common.publish.persistent.template;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class TemplateQuotes extends CMSBaseObjs{
        public TemplateQuotes(User CurrentUser)
        {
                super(CurrentUser);
        }

        /**
         * Paged form; the page size and page number pass straight to the base constructor.
         */
        public TemplateQuotes(User CurrentUser, int iNumPageSize, int iPageNo)
        {
                super(CurrentUser, iNumPageSize, iPageNo);
        }
        
        protected String getDbTableName()
        {
                return TemplateQuote.DB_TABLE_NAME;
        }
        
        public String getIdFieldName()
        {
                
                return TemplateQuote.DB_ID_NAME;
        }
        
        public Class getElementClass()
        {
                return TemplateQuote.class;
        }
        
        /**
         * Returns an empty collection for a null or empty string; otherwise the whole string goes
         * to addElement in one call.
         */
        public static final TemplateQuotes findByIds(User CurrentUser, String sIds)
	{
		TemplateQuotes templateQuotes = TemplateQuotes.createNewInstance(CurrentUser);
	
		if (sIds == null || sIds.length() <= 0)
			return templateQuotes;
	
		templateQuotes.addElement(sIds);
		
		return templateQuotes;
	}

    /**
     * open is called with the filter before the collection is returned.
     */
    public static final TemplateQuotes openWCMObjs(User user, WCMFilter wcmFilter) throws WCMException
    {
        TemplateQuotes templateQuotes = TemplateQuotes.createNewInstance(user);
        templateQuotes.open(wcmFilter);
        return templateQuotes;
    }

	public static TemplateQuotes createNewInstance(User CurrentUser)
	{
		return new TemplateQuotes(CurrentUser);
	}
	/**
	 * Creates a new empty collection for the same currUser.
	 */
	public BaseObjs newInstance() throws Exception {
		return new TemplateQuotes(currUser);
	}
}
