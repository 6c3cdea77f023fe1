/*
 * Persistent record in WCMCOPYABLEGROUP linking a group ID to an object given by an object type
 * and object ID. Properties are read and written through the CMSObj base, findById and
 * createNewInstance go through BaseObj, and isValid checks that a new record names both an object
 * and a group before it is saved.
 */
package com.calbedor.gov.sysmgmt.chnlmgmt.persistent;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * 可配置用户组对象
 * @ClassName: CopyableGroup.java
 */
public class CopyableGroup extends CMSObj {
	public static final int OBJ_TYPE = 11613;
	public static final String DB_TABLE_NAME = "WCMCOPYABLEGROUP";
	public static final String DB_ID_NAME = "COPYABLEGROUPID";

	public static CopyableGroup createNewInstance() throws WCMException {
		return (CopyableGroup)BaseObj.createNewInstance(CopyableGroup.class);
	}
	public int getWCMType() {
		return OBJ_TYPE;
	}
	public String getDbTableName() {
		return DB_TABLE_NAME;
	}
	public String getIdFieldName() {
		return DB_ID_NAME;
	}
	
	public boolean isValid() throws WCMException {
		if (isAddMode()) {
			// OBJID defaults to 0 when missing, so an unset object ID fails here.
			if (this.getObjId() == 0) {
				throw new WCMException(1106,
						"属性CHANNELID没有设置(WCMGROUPCHANNEL.isValid)");
			}
			
			// getGroupId falls back to 1, not 0, so only a group ID explicitly set to 0 fails this
			// check.
			if (this.getGroupId() == 0) {
				throw new WCMException(1106,
						"属性GROUPID没有设置(WCMGROUPCHANNEL.isValid)");
			}
		} else if (!this.isModified()) {
			throw new WCMException(1107,
					"对象属性没有更改(WCMGROUPCHANNEL.isValid)");
		}

		return true;
	}
	
	public static CopyableGroup findById(int id)
			throws WCMException {
		// Non-positive IDs return null without a lookup.
		if(id <=0) return null;
		return (CopyableGroup) BaseObj.findById(
				CopyableGroup.class, id);
	}
	
	public int getObjId(){
		return getPropertyAsInt("OBJID", 0);
	}
	
	public boolean setObjId(int objId) throws WCMException{
		return setProperty("OBJID", objId);
	}
	
	public int getObjType(){
		return getPropertyAsInt("OBJTYPE", 0);
	}
	
	public boolean setObjType(int objType) throws WCMException{
		return setProperty("OBJTYPE", objType);
	}
	
	public int getGroupId(){
		return getPropertyAsInt("GROUPID", 1);
	}
	
	public boolean setGroupId(int groupid) throws WCMException{
		return setProperty("GROUPID", groupid);
	} 
}
