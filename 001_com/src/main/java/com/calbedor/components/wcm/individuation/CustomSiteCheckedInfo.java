/*
 * Persistent record in XWCMCUSTOMSITECHECKEDINFO that links an individuation record to a user who
 * has checked it, with typed accessors for the two ids. The static lookups build WHERE clauses
 * from the individuation id and the login user's id. They open the matching rows through
 * CustomSiteCheckedInfos: one returns the caller's own record, the other returns the records on
 * that individuation belonging to other users.
 */
package com.calbedor.components.wcm.individuation;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 个性化检索用户信息映射类
 */
public class CustomSiteCheckedInfo extends CMSObj {
	public static final int OBJ_TYPE = 1768965489;

	public static final String DB_TABLE_NAME = "XWCMCUSTOMSITECHECKEDINFO";

	public static final String DB_ID_NAME = "CUSTOMSITECHECKEDID";

	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return DB_ID_NAME;
	}

    public int getWCMType(){
        return OBJ_TYPE;
    }
    
    /**
	 * getting 
	 * 
	 * @return INDIVIDUATIONID
	 */
	public int getIndividuationId() {
		// Reads 0 when the column is unset.
		return this.getPropertyAsInt("INDIVIDUATIONID", 0);
	}
	
	/**
	 * setting 
	 * 
	 * @param _nIndividuationId
	 * @return boolean
	 * @throws WCMException
	 */
	public boolean setIndividuationId( int _nIndividuationId) throws WCMException {
		return setProperty("INDIVIDUATIONID", _nIndividuationId);
	}

	/**
	 * getting 
	 * 
	 * @return CHECKEDUSERID
	 */
	public int getCheckedUserId() {
		return this.getPropertyAsInt("CHECKEDUSERID", 0);
	}
	
	/**
	 * setting 
	 * 
	 * @param _nCheckedUserId
	 * @return boolean
	 * @throws WCMException
	 */
	public boolean setCheckedUser( int _nCheckedUserId) throws WCMException {
		// Writes CHECKEDUSERID, the column that getCheckedUserId reads back.
		return setProperty("CHECKEDUSERID", _nCheckedUserId);
	}
	
	public boolean isValid() throws WCMException {		
		// Accepts every state, so this check never blocks a save.
		return true;
	}

	public void insert(User _currUser) throws WCMException {
		// The insert is skipped silently unless the object is new and has changes, so calling it
		// on a loaded or untouched object does nothing.
		if (this.isAddMode() && this.isModified()) {
			super.insert(_currUser);
		}
	}
	
	public static final CustomSiteCheckedInfo findById(int _nId)
			throws WCMException {
		// Non-positive ids return null without any database lookup.
		if (_nId <= 0) {
			return null;
		}
		return (CustomSiteCheckedInfo) BaseObj.findById(
				CustomSiteCheckedInfo.class, _nId);
	}	
	
	public static CustomSiteCheckedInfo getCustomSiteCheckInfo(int individuationId,User loginUser) throws WCMException{
		CustomSiteCheckedInfo currCustomSiteCheckedInfo = null;
		
		WCMFilter oFilter = new WCMFilter();
		StringBuffer oStrBuffer = new StringBuffer();
		// Both ids are ints concatenated into the clause. For example, individuation 7 and user 3
		// give INDIVIDUATIONID=7 and CheckedUserId=3.
		oStrBuffer.append("INDIVIDUATIONID=" + individuationId);
		oStrBuffer.append(" and CheckedUserId=" + loginUser.getId());
		oFilter.setWhere(oStrBuffer.toString());
		CustomSiteCheckedInfos oCustomSiteCheckedInfos = CustomSiteCheckedInfos.openWCMObjs(loginUser, oFilter);
		// Only the first matching row is returned; when there is none, the result stays null.
		if(oCustomSiteCheckedInfos.size()>0){
			currCustomSiteCheckedInfo = (CustomSiteCheckedInfo) oCustomSiteCheckedInfos.getAt(0);
		}
		return currCustomSiteCheckedInfo;
	}
	
	public static CustomSiteCheckedInfos getCustomSiteCheckInfoByIndividuationId(int individuationId,User loginUser) throws WCMException{
		CustomSiteCheckedInfos oCustomSiteCheckedInfos = null;
		WCMFilter oFilter = new WCMFilter();
		StringBuffer oStrBuffer = new StringBuffer();
		oStrBuffer.append("INDIVIDUATIONID=" + individuationId);
		//判断是否被当前用户选择进行过滤
		oStrBuffer.append(" and CheckedUserId!=" + loginUser.getId());
		// The inequality leaves out the login user's own record. The collection may come back
		// empty, but the opened collection is returned rather than null.
		oFilter.setWhere(oStrBuffer.toString());
		oCustomSiteCheckedInfos = CustomSiteCheckedInfos.openWCMObjs(loginUser, oFilter);
		return oCustomSiteCheckedInfos;
	}
}
