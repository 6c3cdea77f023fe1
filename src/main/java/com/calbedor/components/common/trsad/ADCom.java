/*
 * Maps one row of table XWCMADCOM, keyed by ADCOMID, to a CMSObj whose typed getters and setters
 * read and write named entries in the object's property map. getADFiles loads the ADFile rows
 * whose ADCOMPANY column equals this object's id. delete removes those XWCMADFile rows before
 * deleting the company row itself. isValid and insert check and fill properties depending on
 * whether the object is in add mode.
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
 * ADCom 企业对象
 * 
 */
public class ADCom extends CMSObj {

	/**
	 * 对象类型标识
	 */
	public static final int OBJ_TYPE = 2024;

	/**
	 * ADComs returns this same constant, so the single object and its collection read one table.
	 */
	public static final String DB_TABLE_NAME = "XWCMADCOM";

	/**
	 * ADFile.getADCom filters on this column with an ad's ADCOMPANY value to find its company.
	 */
	public static final String DB_ID_NAME = "ADCOMID";

	public ADCom() {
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

	public String getComName() {
		return getPropertyAsString("COMNAME");
	}

	public boolean setComName(String _sComName) throws WCMException {
		return setProperty("COMNAME", _sComName);
	}

	public String getComUrl() {
		return getPropertyAsString("COMSITE");
	}

	public boolean setComUrl(String _sComUrl) throws WCMException {
		return setProperty("COMSITE", _sComUrl);
	}

	public String getComContact() {
		return getPropertyAsString("COMCONTACT");
	}

	public boolean setComContact(String _sComContact) throws WCMException {
		return setProperty("COMCONTACT", _sComContact);
	}

	public String getComTel() {
		return getPropertyAsString("COMTEL");
	}

	public boolean setComTel(String _sComTel) throws WCMException {
		return setProperty("COMTEL", _sComTel);
	}

	public String getComAddress() {
		return getPropertyAsString("COMADDRESS");
	}

	public boolean setComAddress(String _sComAddress) throws WCMException {
		return setProperty("COMADDRESS", _sComAddress);
	}

	public String getComDesc() {
		return getPropertyAsString("COMDESC");
	}

	public boolean setComDesc(String _sComDesc) throws WCMException {
		return setProperty("COMDESC", _sComDesc);
	}

	public String getComCruser() {
		return getPropertyAsString("COMCRUSER");
	}

	public boolean setComCruser(String _sComCruser) throws WCMException {
		return setProperty("COMCRUSER", _sComCruser);
	}

	public CMyDateTime getComCrtime() {
		// The cast assumes COMCRTIME holds a CMyDateTime; any other stored type fails with
		// ClassCastException.
		return (CMyDateTime) getProperty("COMCRTIME");
	}

	public boolean setComCrtime(CMyDateTime _dtComCrtime) throws WCMException {
		return setProperty("COMCRTIME", _dtComCrtime);
	}

	public String getComEmail() {
		return getPropertyAsString("COMEMAIL");
	}

	public boolean setComEmail(String _sComEmail) throws WCMException {
		return setProperty("COMEMAIL", _sComEmail);
	}

	public int getComPeople() {
		// 0 is passed as the default value for when COMPEOPLE is not set.
		return getPropertyAsInt("COMPEOPLE", 0);
	}

	public boolean setComPeople(int _nComPeople) throws WCMException {
		return setProperty("COMPEOPLE", _nComPeople);
	}

	public String getComZipcode() {
		return getPropertyAsString("COMZIPCODE");
	}

	public boolean setComZipcode(String _sComZipcode) throws WCMException {
		return setProperty("COMZIPCODE", _sComZipcode);
	}

	public String getComZone() {
		return getPropertyAsString("COMZONE");
	}

	public boolean setComZone(String _sComZone) throws WCMException {
		return setProperty("COMZONE", _sComZone);
	}

	public String getComZo() {
		return getPropertyAsString("COMZO");
	}

	public boolean setComZo(String _sComZo) throws WCMException {
		return setProperty("COMZO", _sComZo);
	}

	public String getComMobile() {
		return getPropertyAsString("COMMOBILE");
	}

	public boolean setComMobile(String _sComMobile) throws WCMException {
		return setProperty("COMMOBILE", _sComMobile);
	}

	public int getComPubN() {
		return getPropertyAsInt("COMPUBN", 0);
	}

	public boolean setComPubN(int _sComPubN) throws WCMException {
		return setProperty("COMPUBN", _sComPubN);
	}

	public String getComConTit() {
		return getPropertyAsString("COMCONTIT");
	}

	public boolean setComConTit(String _sComConTit) throws WCMException {
		return setProperty("COMCONTIT", _sComConTit);
	}

	public ADFiles getADFiles() throws WCMException {
		// The query runs as the system user rather than a caller, with where clause
		// ADCOMPANY=<id>, so company 7 gives ADCOMPANY=7.
		ADFiles adfiles = new ADFiles(User.getSystem());
		adfiles.open(new WCMFilter("", "ADCOMPANY=" + this.getId(), ""));
		return adfiles;
	}

	public int delete(User _currUser) throws WCMException {
		String sSql = "";
		try {
			// 先删除该企业的广告
			sSql = "delete XWCMADFile where  ADCOMPANY=" + this.getId() + "";
			super.getDBManager().sqlExecuteUpdate(sSql);
		} catch (Exception ex) {
			// If the ad delete fails, the company row stays in place and WCMException 1000 is
			// thrown with the cause.
			throw new WCMException(1000,
					"删除用户个性化定制的频道失败（Channel.delete）", ex);
		}
		// The base delete runs only after the ads are gone, and its result is returned unchanged.
		return super.delete(_currUser);
	}

	public boolean isValid() throws WCMException {
		// In add mode only COMSITE is required, giving code 1106 when it is absent.
		if (this.isAddMode()) {
			if (this.getAllProperty().get("COMSITE") == null) {
				throw new WCMException(
						1106,
						I18NMessage.get(ADCom.class,"ADCom.label1","\u5C5E\u6027ComUrl\u6CA1\u6709\u8BBE\u7F6E\u0028ADCOM\u002EisValid\u0029"));
			}

		} else {
			// An existing object passes only if some property changed, otherwise code 1107; the
			// method never returns false.
			if (!this.isModified()) {
				throw new WCMException(
						1107,
						I18NMessage.get(ADCom.class,"ADCom.label2","\u5BF9\u8C61\u5C5E\u6027\u6CA1\u6709\u66F4\u6539\u0028ADCOM\u002EisValid\u0029"));
			}
		}
		return true;
	}

	public void insert(User _currUser) throws WCMException {
		// Nothing is inserted when the object is not in add mode or has no property map.
		if (this.isAddMode()) {
			if(this.getAllProperty() != null){
				// COMNAME, COMZO and COMZONE default to empty strings, so those columns are never
				// left unset by this path.
				if (this.getAllProperty().get("COMNAME") == null) {
					this.setComName("");
				}
				if (this.getAllProperty().get("COMZO") == null) {
					this.setComZo("");
				}
				if (this.getAllProperty().get("COMZONE") == null) {
					this.setComZone("");
				}
				// The base insert runs only after the defaults are filled in.
				super.insert(_currUser);
			}
		}
	}

}
