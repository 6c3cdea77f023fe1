/*
 * Maps a keyword record onto the table and id column named by its constants, with typed accessors
 * for its KNAME, LETTER, SITEID, SITETYPE and KFREQ properties. isValid guards writes: a new
 * object needs KNAME set and an existing one needs pending changes, or a WCMException is thrown.
 * insert fills in defaults before handing off to the inherited insert, and the static finders cast
 * the generic BaseObj lookups.
 */
package com.calbedor.components.wcm.resource;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

//关键词
public class Keyword extends CMSObj {
	//对象类型
	public static final int OBJ_TYPE = 734050712;
	//数据库表名
	public static final String DB_TABLE_NAME = "XWCMKEYWORD";
	//ID字段名
	public static final String DB_ID_NAME = "KEYWORDID";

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

	public boolean setKNAME(String p) throws WCMException {
		return setProperty("KNAME", p);
	}

	public String getLETTER() {
		return getPropertyAsString("LETTER");
	}

	public boolean setLETTER(String p) throws WCMException {
		return setProperty("LETTER", p);
	}

	public int getSITEID() {
		return getPropertyAsInt("SITEID", 0);
	}
	
	public boolean setSITEID(int p) throws WCMException {
		return setProperty("SITEID", p);
	}

	public int getSITETYPE() {
		return getPropertyAsInt("SITETYPE", 0);
	}

	public boolean setSITETYPE(int p) throws WCMException {
		return setProperty("SITETYPE", p);
	}
	
	public int getKFREQ() {
		return getPropertyAsInt("KFREQ", 0);
	}

	public boolean setKFREQ(int p) throws WCMException {
		return setProperty("KFREQ", p);
	}
	
	public boolean isValid() throws WCMException {
		if (isAddMode()) {
			if (getProperty("KNAME") == null) {
				throw new WCMException(1106, "\u5c5e\u6027KNAME\u6ca1\u6709\u8bbe\u7f6e(Keyword.isValid)");
			}
		} else {
			if (!this.isModified()) {
				throw new WCMException(1107, "\u5bf9\u8c61\u5c5e\u6027\u6ca1\u6709\u66f4\u6539(Keyword.isValid)");
			}
		}
		return true;
	}

	public void insert(User user) throws WCMException {
		// Returns without writing anything when the object is not new or has no changes.
		if (!(isAddMode()) || !(isModified())) {
			return;
		}
		// Unset numeric columns are stored as 0 rather than left empty, matching the 0 that
		// getSITEID and getKFREQ return for a missing value.
		if(getProperty("SITEID")==null) {
			setSITEID(0);
		}
		if(getProperty("KFREQ")==null) {
			setKFREQ(0);
		}
		super.insert(user);
	}

	//static methods
	public final static Keyword findById(int objId) throws WCMException {
		// Ids of zero or below are treated as absent, with no lookup.
		if (objId <= 0) {
			return null;
		} else {
			return (Keyword) BaseObj.findById(Keyword.class, objId);
		}
	}

	public final static Keyword createNewInstance() throws WCMException {
		return (Keyword) BaseObj.createNewInstance(Keyword.class);
	}

	public final static Keyword findByKey(Object objKey) throws WCMException {
		return (Keyword) BaseObj.findByKey(Keyword.class, objKey);
	}
}
