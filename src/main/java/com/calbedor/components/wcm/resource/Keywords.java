/*
 * Collection type for Keyword rows, binding the inherited CMSBaseObjs loading to XWCMKEYWORD and
 * KEYWORDID through Keyword's constants. Its static helpers mirror those on DocLevels for
 * building, filling and opening instances for a given operator.
 */
package com.calbedor.components.wcm.resource;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class Keywords  extends CMSBaseObjs{
    
	public Keywords(User operator) {
		super(operator);
	}

	public Keywords(User operator, int iPageSize, int iPageIndex) {
		super(operator, iPageSize, iPageIndex);
	}

	protected String getDbTableName() {
		return Keyword.DB_TABLE_NAME;
	}

   public String getIdFieldName(){
   	    return Keyword.DB_ID_NAME;
   }

   public Class getElementClass(){
	   return Keyword.class;     	
   }


	/**
	 * Null or empty input returns an empty collection; otherwise the whole string goes to
	 * addElement in one call.
	 */
	public static final Keywords findByIds(User operator, String sObjIds)
	{
		Keywords obj = createNewInstance(operator);

		if (sObjIds == null || sObjIds.length() <= 0) {
			return (obj);
		}

		obj.addElement(sObjIds);

		return (obj);
	}
	
	
	/**
	 * Each call opens a new collection with the given filter; errors from open propagate to the
	 * caller.
	 */
	public static final Keywords openWCMObjs(User operator, WCMFilter filter) throws WCMException
	{
		Keywords objs = createNewInstance(operator);
		objs.open(filter);

		return objs;
	}
	
	
	public static Keywords createNewInstance(User operator)
	{
		return (new Keywords(operator));
	}

	public BaseObjs newInstance() throws Exception
	{
		return new Keywords(currUser);
	}

}
