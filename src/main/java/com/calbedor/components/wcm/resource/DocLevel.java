/*
 * Maps a row of XWCMDOCLEVEL to a persistent object holding a name, a description and an integer
 * value, LVALUE. isValid requires LNAME on new objects and otherwise only demands that something
 * changed. insert fills LVALUE with 0 when it was never set, then hands off to CMSObj. The static
 * finders wrap BaseObj lookups and return null for ids at or below 0.
 */
package com.calbedor.components.wcm.resource;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

public class DocLevel
		extends CMSObj {
	
	public final static int OBJ_TYPE = 2123892269;

	public final static String DB_TABLE_NAME = "XWCMDOCLEVEL";

	public final static String DB_ID_NAME = "DOCLEVELID";
	public final static int NORMAL_DOClEVEL_ID = 1;
				
   public String getDbTableName() {
		 return DB_TABLE_NAME;
   }
	
	public String getIdFieldName()  {
				return DB_ID_NAME;
	}

	public int getWCMType()
	{
		return OBJ_TYPE;
	}				

	public String getLName()
	{
		return getPropertyAsString("LNAME");
	}				
	public boolean setLName(String LName) throws WCMException
	{
		return setProperty("LNAME", LName);
	}
	
	public String getLDesc()
	{
		return getPropertyAsString("LDESC");
	}				
	public boolean setLDesc(String LDesc) throws WCMException
	{
		return setProperty("LDESC", LDesc);
	}

	/**
	 * Falls back to 0 when LVALUE is unset; DocLevelMgr treats 0 as a special value when it
	 * chooses other levels.
	 */
	public int getLValue()
	{
		return getPropertyAsInt("LVALUE", 0);
	}	
	
	
	public boolean setLValue(int LvalueStr) throws WCMException
	{
		return setProperty("LVALUE", LvalueStr);
	}	
	
	
	
	/**
	 * An existing object with no modified properties is rejected with code 1107; a modified one
	 * passes without further checks.
	 */
	public boolean isValid() throws WCMException {
		if (isAddMode()) {
			if (getProperty("LNAME") == null) {
				throw new WCMException(1106,
						"\u5c5e\u6027LName\u6ca1\u6709\u8bbe\u7f6e(DocLevel.isValid)");
			}
		}
		else
		if (isModified()) {
		}
		else {
			throw new WCMException(1107,
					"\u5bf9\u8c61\u5c5e\u6027\u6ca1\u6709\u66f4\u6539(DocLevel.isValid)");
		}
		return (true);
	}

	/**
	 * Skipped entirely unless the object is new and modified. Setting LVALUE to 0 here makes it
	 * part of the inserted properties when the caller never set it.
	 */
	public void insert(User operator) throws WCMException {
		if (isAddMode() && isModified()) {
			if (getProperty("LVALUE") == null){
				 setLValue(0);
			}
		super.insert(operator);			
		}
	}				

	public static final DocLevel findById(int iDocLevelId) throws WCMException
	{
		if (iDocLevelId <= 0)
		{
			return (null);
		}
		return ((DocLevel) BaseObj.findById(DocLevel.class, iDocLevelId));
	}				

	public static final DocLevel createNewInstance() throws WCMException
	{
		return ((DocLevel) BaseObj.createNewInstance(DocLevel.class));
	}				

	public static final DocLevel findByKey(Object keyObj) throws WCMException
	{
		return ((DocLevel) BaseObj.findByKey(DocLevel.class, keyObj));
	}				
}
