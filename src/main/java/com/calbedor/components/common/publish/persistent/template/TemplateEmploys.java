/*
 * Collection of TemplateEmploy rows that ties the base collection to the TemplateEmploy table, id
 * column and element class. Its factories create an empty collection, one seeded from an id
 * string, or one loaded by a filter.
 */
package com.calbedor.components.common.publish.persistent.template;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class TemplateEmploys extends CMSBaseObjs {

	public TemplateEmploys(User CurrentUser) {
		super(CurrentUser);
	}
	 
	public TemplateEmploys(User CurrentUser, int iNumPageSize, int iPageNo) {
		super(CurrentUser, iNumPageSize, iPageNo);
	}

	@Override
	protected String getDbTableName() { return TemplateEmploy.DB_TABLE_NAME; }

	
	@Override
	public String getIdFieldName() { return TemplateEmploy.DB_ID_NAME; }

	@Override
	public Class getElementClass() {return TemplateEmploy.class;}

	/**
	 * A null or empty id string returns the new collection without calling addElement.
	 */
	public static final TemplateEmploys findByIds(User CurrentUser, String sIds) {
		TemplateEmploys templateEmploys = TemplateEmploys.createNewInstance(CurrentUser);
	
		if (sIds == null || sIds.length() <= 0)
			return templateEmploys;
	
		templateEmploys.addElement(sIds);
		
		return templateEmploys;
	}

	
	/**
	 * Builds the collection for the user and runs the filter through the inherited open before
	 * returning it.
	 */
	public static final TemplateEmploys openWCMObjs(User user, WCMFilter wcmFilter) throws WCMException {
        TemplateEmploys templateEmploys = TemplateEmploys.createNewInstance(user);
        templateEmploys.open(wcmFilter);
        return templateEmploys;
    }
	
	public static TemplateEmploys createNewInstance(User CurrentUser) {
		return new TemplateEmploys(CurrentUser);
	}

	/**
	 * Creates an empty collection for the same currUser.
	 */
	@Override
	public BaseObjs newInstance() throws Exception {
		return new TemplateEmploys(currUser);
	}

}
