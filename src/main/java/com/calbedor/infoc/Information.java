/*
 * Maps rows of table XWCMINFORMATION, keyed by INFORMATIONID, to a CMSObj. Its FIXINDEX, SITEINFO,
 * SITENUMBER and VERSIONINFO columns are read and written through the inherited property store.
 * isValid and insert narrow the inherited save rules, and the static finders wrap the BaseObj
 * lookups and cast the result to Information.
 */
package com.calbedor.infoc;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

public class Information extends CMSObj {
	/**
	 * Type code returned by getWCMType.
	 */
	public static final int OBJ_TYPE = 303480467;

	public static final String DB_TABLE_NAME = "XWCMINFORMATION";

	public static final String DB_ID_NAME = "INFORMATIONID";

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

	public String getFIXINDEX() {
		return this.getPropertyAsString("FIXINDEX");
	}

	public boolean setFIXINDEX(String pFIXINDEX) throws WCMException {
		return this.setProperty("FIXINDEX", pFIXINDEX);
	}

	public String getSITEINFO() {
		return this.getPropertyAsString("SITEINFO");
	}

	public boolean setSITEINFO(String pSITEINFO) throws WCMException {
		return this.setProperty("SITEINFO", pSITEINFO);
	}

	public int getSITENUMBER() {
		// Passes 0 as the fallback value to getPropertyAsInt.
		return this.getPropertyAsInt("SITENUMBER", 0);
	}

	public boolean setSITENUMBER(int pSITENUMBER) throws WCMException {
		return this.setProperty("SITENUMBER", pSITENUMBER);
	}

	public String getVERSIONINFO() {
		return this.getPropertyAsString("VERSIONINFO");
	}

	public boolean setVERSIONINFO(String pVERSIONINFO) throws WCMException {
		return this.setProperty("VERSIONINFO", pVERSIONINFO);
	}

	/**
	 * 仅在新增或属性已更改时有效
	 */
	@Override
	public boolean isValid() throws WCMException {
		// An unchanged loaded object fails with error code 1107 instead of returning false, so
		// callers must handle WCMException.
		if (this.isAddMode() || this.isModified())
			return true;
		throw new WCMException(1107,
				"\u5bf9\u8c61\u5c5e\u6027\u6ca1\u6709\u66f4\u6539(Information.isValid)");
	}

	@Override
	public void insert(User pUser) throws WCMException {
		// An existing object, or a new one with nothing set, returns without writing and without
		// error.
		if (this.isAddMode() && this.isModified()) {
			super.insert(pUser);
		}
	}

	// static public and final methods
	public final static Information findById(int pKey) throws WCMException {
		// Zero or negative keys return null without a lookup.
		if (pKey <= 0)
			return null;
		return (Information) findById(Information.class, pKey);
	}

	public final static Information createNewInstance() throws WCMException {
		return (Information) createNewInstance(Information.class);
	}

	public final static Information findByKey(Object pKey) throws WCMException {
		// Unlike findById, no key check is made before the lookup.
		Information base = (Information) BaseObj.findByKey(Information.class, pKey);
		return base;
	}
}
