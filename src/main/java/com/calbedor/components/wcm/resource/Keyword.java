/*
 * Maps a row of XWCMKEYWORD to a persistent object holding a keyword name, a site id, a site type
 * and a KFREQ counter; the integer getters default to 0. isValid requires KNAME on new objects and
 * a modification on existing ones. insert sets SITEID and KFREQ to 0 when they are unset, then
 * hands off to CMSObj. The static finders wrap BaseObj and return null for ids at or below 0.
 */
package com.calbedor.components.wcm.resource;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

public class Keyword  extends CMSObj {
    
	public final static int OBJ_TYPE = 734050712;

	public final static String DB_TABLE_NAME = "XWCMKEYWORD";

	public final static String DB_ID_NAME = "KEYWORDID";
	
   public String getDbTableName() {
		return DB_TABLE_NAME;
   }
	
	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	public int getWCMType() {
		return OBJ_TYPE;
	}
	
	public String getKNAME() {
		return getPropertyAsString("KNAME");
	}
	public boolean setKNAME(String KNAME) throws WCMException {
		return setProperty("KNAME", KNAME);
	}
	
	public int getSITEID() {
		return getPropertyAsInt("SITEID",0);
	}
    public boolean setSITEID(int SITEID) throws WCMException {
    	return setProperty("SITEID", SITEID);	
    }
    
	public int getSITETYPE() {
		return getPropertyAsInt("SITETYPE",0);
	}
	
    public boolean setSITETYPE(int SITETYPE) throws WCMException {
		return setProperty("SITETYPE", SITETYPE);
	}
	
	public int getKFREQ() {
		return getPropertyAsInt("KFREQ",0);
	}
	public boolean setKFREQ(int KFREQ) throws WCMException {
		return setProperty("KFREQ", KFREQ);
	}
	
	/**
	 * An existing object with no modified properties throws code 1107. Apart from the required
	 * KNAME, no property is checked, and no duplicate-name search is made.
	 */
	public boolean isValid() throws WCMException {
		if (isAddMode()) {
			if (getProperty("KNAME") == null) {
				throw new WCMException(1106,
						"\u5c5e\u6027KNAME\u6ca1\u6709\u8bbe\u7f6e(Keyword.isValid)");
			}
		}
		else
		if (isModified()) {
		}
		else {
			throw new WCMException(1107,
					"\u5bf9\u8c61\u5c5e\u6027\u6ca1\u6709\u66f4\u6539(Keyword.isValid)");
		}
		return (true);
	}

	/**
	 * Runs only for a new, modified object; otherwise nothing is written. The defaults go through
	 * the setters, so they become part of the inserted properties.
	 */
	public void insert(User operator) throws WCMException {
		if (isAddMode() && isModified()) {
			if (getProperty("SITEID") == null){
				 setSITEID(0);
		    }	
			if (getProperty("KFREQ") == null){
				 setKFREQ(0);
		    }	
		super.insert(operator);
		}
	}
	
	public static final Keyword findById(int iKeywordId)
			throws WCMException {
		if (iKeywordId <= 0) {
			return (null);
		}
		return ((Keyword) BaseObj.findById(Keyword.class, iKeywordId));
	}
	
	public static final Keyword createNewInstance()
		throws WCMException {
		return ((Keyword) BaseObj.createNewInstance(Keyword.class));
	}
	
	public static final Keyword findByKey(Object keyObj)
			throws WCMException {
		return ((Keyword) BaseObj.findByKey(Keyword.class, keyObj));
	}
}
