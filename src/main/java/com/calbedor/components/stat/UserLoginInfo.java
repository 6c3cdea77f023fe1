/*
 * Persistent record of one user login, holding user id, login time and IP address in the
 * XWCMUSERLOGININFO table keyed by USERLOGININFOID. The getters and setters read and write named
 * columns through the base object. isValid requires a new record to have all three set, and insert
 * writes only new records that have been modified. The static helpers wrap BaseObj lookup and
 * creation with this class.
 */
package com.calbedor.components.stat;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.CMyDateTime;

public class UserLoginInfo extends CMSObj {
	public final static int OBJ_TYPE = 741922780;

	public final static String DB_TABLE_NAME = "XWCMUSERLOGININFO";

	public final static String DB_ID_NAME = "USERLOGININFOID";

	public UserLoginInfo() {
		super();
	}

	@Override
	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	@Override
	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	@Override
	public int getWCMType() {
		return OBJ_TYPE;
	}

	public int getUserId() {
		// A missing USERID reads as 0.
		return getPropertyAsInt("USERID", 0);
	}

	public boolean setUserId(int iValue) throws WCMException {
		return setProperty("USERID", iValue);
	}

	public CMyDateTime getLoginTime() {
		return (CMyDateTime) getProperty("LOGINTIME");
	}

	public boolean setLoginTime(CMyDateTime loginTime) throws WCMException {
		return setProperty("LOGINTIME", loginTime);
	}

	public String getIpAddress() {
		return getPropertyAsString("IPADDRESS");
	}

	public boolean setIpAddress(String ipAddress) throws WCMException {
		return setProperty("IPADDRESS", ipAddress);
	}

	@Override
	public boolean isValid() throws WCMException {
		// New records need all three properties. Existing ones pass only when something has
		// changed, so validating an unchanged record throws error 1107.
		if (isAddMode()) {
			if (this.getProperty("USERID") == null) {
				throw new WCMException(1106,
						"属性UserId没有设置(UserLoginInfo.isValid)");
			}
			if (this.getProperty("LOGINTIME") == null) {
				throw new WCMException(1106,
						"属性LoginTime没有设置(UserLoginInfo.isValid)");
			}
			if (this.getProperty("IPADDRESS") == null) {
				throw new WCMException(1106,
						"属性IpAddress没有设置(UserLoginInfo.isValid)");
			}
		} else {
			if (!this.isModified()) {
				throw new WCMException(
						1107,
						"对象属性没有更改(UserLoginInfo.isValid)");
			}
		}
		return true;
	}
	@Override
	public void insert(User user) throws WCMException {
		// Existing records, and new ones with nothing set, return without writing and without
		// error.
		if(!this.isAddMode() ){
			return ;
		}
		if(this.isModified()){
			super.insert(user);
			return ;
		}
		
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public final static UserLoginInfo findById(int userLoginInfoId)
			throws WCMException {
		// Ids of zero or below return null without querying.
		if (userLoginInfoId <= 0) {
			return null;
		}
		Class objClass = UserLoginInfo.class;
		return (UserLoginInfo) BaseObj.findById(objClass, userLoginInfoId);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public final static UserLoginInfo createNewInstance() throws WCMException {
		Class objClass = UserLoginInfo.class;
		return (UserLoginInfo) BaseObj.createNewInstance(objClass);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public final static UserLoginInfo findByKey(Object oKeyValues)
			throws WCMException {
		Class objClass = UserLoginInfo.class;
		return (UserLoginInfo) BaseObj.findByKey(objClass, oKeyValues);
	}

}
