/*
 * Persistent link row in XWCMCLASSINFOVIEW, keyed by CLASSINFOVIEWID, tying a classification id, a
 * metadata data id and a view id. It is the table the class document query probes with EXISTS.
 * Accessors read columns as int properties that default to 0, and the static finders delegate to
 * BaseObj with this class.
 */
package com.calbedor.components.metadata.center;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

public class ClassInfoView extends CMSObj {
	
	public final static int OBJ_TYPE = 1787436547;
	
	public static final String DB_TABLE_NAME = "XWCMCLASSINFOVIEW";

	public static final String DB_ID_NAME = "CLASSINFOVIEWID";

	
	public String getDbTableName() {
		return DB_TABLE_NAME;
	}
	
	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	public int getWCMType() {
		return OBJ_TYPE;
	}
	
	public int getClassInfoId(){
		return getPropertyAsInt("CLASSINFOID", 0);
	}
	public boolean setClassInfoId(int value) throws WCMException{
		return setProperty("CLASSINFOID", value);
	}
	
	public int getMetaDataID(){
		return getPropertyAsInt("MetaDataID", 0);
	}
	public boolean setMetaDataID(int value) throws WCMException{
		return setProperty("MetaDataID", value);
	}
	
	public int getViewID(){
		return getPropertyAsInt("VIEWID", 0);
	}
	public boolean setViewID(int value) throws WCMException{
		return setProperty("VIEWID", value);
	}
	
	/**
	 * An existing object with no changes makes this throw with code 1107, so callers never get
	 * false back.
	 */
	public boolean isValid() throws WCMException{ 
		if ( isAddMode() || isModified() ) 
			return true;		
		else
			throw new WCMException( 1107,I18NMessage.get(ClassInfoView.class, "ClassInfoView.label1", "对象属性没有更改(ClassInfoView.isValid)") ); 
	}

	/**
	 * Returns quietly unless the object is both new and modified, so a loaded or untouched
	 * instance is never saved.
	 */
	public void insert(User loginUser) throws WCMException {
		if (!isAddMode() || !isModified()) {
			return;
		}
		super.insert(loginUser);
	}
	
	static public final ClassInfoView findById(int nId) throws WCMException
{
		// Ids of 0 or below return null without a lookup.
		if(nId <= 0){
			return null; 
		}
		
		return (ClassInfoView) BaseObj.findById(ClassInfoView.class, nId);
	}
	
	public static final ClassInfoView createNewInstance() throws WCMException {
		return (ClassInfoView) BaseObj.createNewInstance(ClassInfoView.class);
	}
	
	public static final ClassInfoView findByKey(Object header) throws WCMException{
		return (ClassInfoView) BaseObj.findByKey(ClassInfoView.class, header);
	}

}
