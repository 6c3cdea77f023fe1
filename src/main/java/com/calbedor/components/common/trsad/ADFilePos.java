/*
 * Maps a row of XWCMADFILEPOS, keyed by ADFILEPOSID, that links one ADFile (ADFILEID) to one ADPos
 * (ADPOSID) with its own begin and end times and a tag hit count. getADFile and getADPos resolve
 * the two ids through system-user queries and return null when no row matches. isValid requires
 * both ids on a new link, and insert defaults ADTAGHIT to 0.
 */
package com.calbedor.components.common.trsad;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;

/**
 * 
 * ADFilePos 广告位置关联关系对象
 * 
 */
public class ADFilePos extends CMSObj {

	/**
	 * 对象类型标识
	 */
	public static final int OBJ_TYPE = 2027;

	/**
	 * ADFile.delete removes rows of this table by ADFILEID before removing an ad.
	 */
	public static final String DB_TABLE_NAME = "XWCMADFILEPOS";

	public static final String DB_ID_NAME = "ADFILEPOSID";

	public ADFilePos() {

		super();
	}

	/**
	 * 返回WCM对象表名
	 * 
	 * @return String
	 */
	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	/**
	 * 返回WCM对象表主键的字段名
	 * 
	 * @return String
	 */
	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	/**
	 * 返回对象类型标识
	 * 
	 * @return int
	 */
	public int getWCMType() {
		return OBJ_TYPE;
	}

	public int getAdFileId() {
		// 0 is the default when ADFILEID is unset, and getADFile then searches for ADFILEID=0.
		return getPropertyAsInt("ADFILEID", 0);
	}

	public boolean setAdFileId(int _nAdFileId) throws WCMException {
		return setProperty("ADFILEID", _nAdFileId);
	}

	public int getAdPosId() {
		return getPropertyAsInt("ADPOSID", 0);
	}

	public boolean setAdPosId(int _nAdPosId) throws WCMException {
		return setProperty("ADPOSID", _nAdPosId);
	}

	public CMyDateTime getAdBegin() {
		return (CMyDateTime) getProperty("ADBEGIN");
	}

	public boolean setAdBegin(CMyDateTime _dtAdBegin) throws WCMException {
		return setProperty("ADBEGIN", _dtAdBegin);
	}

	public CMyDateTime getAdEnd() {
		return (CMyDateTime) getProperty("ADEND");
	}

	public boolean setAdEnd(CMyDateTime _dtAdEnd) throws WCMException {
		return setProperty("ADEND", _dtAdEnd);
	}

	public int getAdTagHit() {
		return getPropertyAsInt("ADTAGHIT", 0);
	}

	public boolean setAdTagHit(int _nAdTagHit) throws WCMException {
		return setProperty("ADTAGHIT", _nAdTagHit);
	}

	public ADFile getADFile() throws WCMException {
		ADFiles adfiles = new ADFiles(User.getSystem());
		ADFile adfile = null;
		// Link 3 pointing at ad 12 queries ADFILEID=12 as the system user.
		adfiles.open(new WCMFilter("", "ADFILEID="+this.getAdFileId(), ""));
		// Only the first match is used, and null is returned when the ad row is gone.
		adfile = adfiles.isEmpty() ? null : (ADFile) adfiles.getAt(0);

		return adfile;
	}

	public ADPos getADPos() throws WCMException {
		ADPoss adposs = new ADPoss(User.getSystem());
		ADPos adpos = null;
		// Same lookup pattern for the position, e.g. ADPOSID=4, returning the first match or null.
		adposs.open(new WCMFilter("", "ADPOSID="+this.getAdPosId(), ""));
		adpos = adposs.isEmpty() ? null : (ADPos) adposs.getAt(0);
		return adpos;
	}

	public boolean isValid() throws WCMException {
		if (this.isAddMode()) {
			// A new link needs both ADFILEID and ADPOSID, checked in that order, each absent one
			// giving code 1106.
			if (this.getAllProperty().get("ADFILEID") == null) {
				throw new WCMException(
						1106,
						I18NMessage.get(ADFilePos.class,"ADFilePos.label1","\u5C5E\u6027AdFileId\u6CA1\u6709\u8BBE\u7F6E\u0028ADFilePos\u002EisValid\u0029"));
			}
			if (this.getAllProperty().get("ADPOSID") == null) {
				throw new WCMException(
						1106,
						I18NMessage.get(ADFilePos.class,"ADFilePos.label2","\u5C5E\u6027AdPosId\u6CA1\u6709\u8BBE\u7F6E\u0028ADFilePos\u002EisValid\u0029"));
			}
		} else {
			// An existing link passes only if some property changed, otherwise code 1107.
			if (!this.isModified()) {
				throw new WCMException(
						1107,
						I18NMessage.get(ADFilePos.class,"ADFilePos.label3","\u5BF9\u8C61\u5C5E\u6027\u6CA1\u6709\u66F4\u6539\u0028ADFilePos\u002EisValid\u0029"));
			}
		}
		return true;
	}

	public void insert(User _currUser) throws WCMException {
		// Nothing is inserted outside add mode or without a property map.
		if (this.isAddMode()) {
			if(this.getAllProperty() != null){
				// ADTAGHIT defaults to 0 before the base insert; begin and end times are left as
				// given.
				if (this.getAllProperty().get("ADTAGHIT") == null) {
					this.setAdTagHit(0);
				}
				super.insert(_currUser);
			}
		}
	}

}
