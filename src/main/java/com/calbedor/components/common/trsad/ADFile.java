/*
 * Maps a row of XWCMADFILE, keyed by ADFILEID, to a CMSObj with typed accessors over its property
 * map. Each ad points at its company through ADCOMPANY, which getADCom resolves against ADCom's
 * table. Each ad links to positions through XWCMADFILEPOS rows, which delete removes before the ad
 * itself. isValid lists the properties a new ad must carry, while insert supplies defaults for the
 * numeric fields and ADACTION.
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
 * ADFile 广告对象
 * 
 */
public class ADFile extends CMSObj {

	/**
	 * 对象类型标识
	 */
	public static final int OBJ_TYPE = 2023;

	public static final String DB_TABLE_NAME = "XWCMADFILE";

	public static final String DB_ID_NAME = "ADFILEID";

	public ADFile() {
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

	public String getAdName() {
		return getPropertyAsString("ADFNAME");
	}

	public boolean setAdName(String _sAdName) throws WCMException {
		return setProperty("ADFNAME", _sAdName);
	}

	public String getAdFileName() {
		return getPropertyAsString("ADFILENAME");
	}

	public boolean setAdFileName(String _sAdName) throws WCMException {
		return setProperty("ADFILENAME", _sAdName);
	}

	public int getAdCompany() {
		// 0 is both the default when ADCOMPANY is unset and the value insert stores in that case;
		// getADCom then searches for ADCOMID=0.
		return getPropertyAsInt("ADCOMPANY", 0);
	}

	public boolean setAdCompany(int _nAdCompany) throws WCMException {
		return setProperty("ADCOMPANY", _nAdCompany);
	}

	public String getAdUrl() {
		return getPropertyAsString("ADURL");
	}

	public boolean setAdUrl(String _sAdUrl) throws WCMException {
		return setProperty("ADURL", _sAdUrl);
	}

	public int getAdHit() {
		return getPropertyAsInt("ADHIT", 0);
	}

	public boolean setAdHit(int _nAdHit) throws WCMException {
		return setProperty("ADHIT", _nAdHit);
	}

	public CMyDateTime getAdBegin() {
		// The cast assumes ADBEGIN holds a CMyDateTime; ADEND and ADCRTIME below rely on the same
		// assumption.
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

	public int getAdIsWork() {
		return getPropertyAsInt("ADISWORK", 0);
	}

	public boolean setAdIsWork(int _nAdIsWork) throws WCMException {
		return setProperty("ADISWORK", _nAdIsWork);
	}

	public String getAdExt() {
		return getPropertyAsString("ADEXT");
	}

	public boolean setAdExt(String _sAdExt) throws WCMException {
		return setProperty("ADEXT", _sAdExt);
	}

	public String getAdDesc() {
		return getPropertyAsString("ADDESC");
	}

	public boolean setAdDesc(String _sAdDesc) throws WCMException {
		return setProperty("ADDESC", _sAdDesc);
	}

	public String getAdCrUser() {
		return getPropertyAsString("ADCRUSER");
	}

	public boolean setAdCrUser(String _sAdCrUser) throws WCMException {
		return setProperty("ADCRUSER", _sAdCrUser);
	}

	public CMyDateTime getAdCrTime() {
		return (CMyDateTime) getProperty("ADCRTIME");
	}

	public boolean setAdCrTime(CMyDateTime _dtAdCrTime) throws WCMException {
		return setProperty("ADCRTIME", _dtAdCrTime);
	}

	public int getAdWidth() {
		return getPropertyAsInt("ADWIDTH", 0);
	}

	public boolean setAdWidth(int _nAdWidth) throws WCMException {
		return setProperty("ADWIDTH", _nAdWidth);
	}

	public int getAdHeight() {
		return getPropertyAsInt("ADHEIGHT", 0);
	}

	public boolean setAdHeight(int _nAdHeight) throws WCMException {
		return setProperty("ADHEIGHT", _nAdHeight);
	}

	public int getAdType() {
		return getPropertyAsInt("ADTYPE", 0);
	}

	public boolean setAdType(int _nAdType) throws WCMException {
		return setProperty("ADTYPE", _nAdType);
	}

	public int getAdFlag() {
		return getPropertyAsInt("ADFLAG", 0);
	}

	public boolean setAdFlag(int _nAdFlag) throws WCMException {
		return setProperty("ADFLAG", _nAdFlag);
	}

	public String getAdAttribute() {
		return getPropertyAsString("ADATTRIBUTE");
	}

	public boolean setAdAttribute(String _sAdAttribute) throws WCMException {
		return setProperty("ADATTRIBUTE", _sAdAttribute);
	}

	public String getAdAction() {
		return getPropertyAsString("ADACTION");
	}

	public boolean setAdAction(String _sAdAction) throws WCMException {
		return setProperty("ADACTION", _sAdAction);
	}

	public int getAdPrice() {
		return getPropertyAsInt("ADPRICE", 0);
	}

	public boolean setAdPrice(int _nAdPrice) throws WCMException {
		return setProperty("ADPRICE", _nAdPrice);
	}

	/**
	 * Runs an ADComs query as the system user on ADCOMID=<ADCOMPANY>, so an ad with company 5
	 * searches ADCOMID=5.
	 */
	public ADCom getADCom() throws WCMException {
		ADComs _adcoms = null;
		ADCom _adcom = null;
		_adcoms = new ADComs(User.getSystem());
		_adcoms.open(new WCMFilter("", "ADCOMID=" + this.getAdCompany(), ""));
		// Only the first match is used, and null is returned when no company row matches.
		_adcom = _adcoms.isEmpty() ? null : (ADCom) _adcoms.getAt(0);
		// The temporary collection is cleared once its single element has been taken out.
		_adcoms.clear();
		return _adcom;
	}

	public int delete(User _currUser) throws WCMException {
		String sSql = "";
		try {
			// 先删除该广告的位置关联
			sSql = "delete XWCMADFILEPOS where ADFILEID=" + this.getId();
			super.getDBManager().sqlExecuteUpdate(sSql);
		} catch (Exception ex) {
			// If the link delete fails, the ad stays in place and WCMException 1000 is thrown with
			// the cause.
			throw new WCMException(1000,
					"删除用户个性化定制的频道失败（Channel.delete）", ex);
		}
		// The base delete runs only after the links are gone, and its result is returned.
		return super.delete(_currUser);
	}

	public boolean isValid() throws WCMException {
		// In add mode eight properties are checked in this fixed order, and the first absent one
		// throws code 1106, so an ad missing both ADURL and ADEXT reports only ADURL.
		if (this.isAddMode()) {
			if (this.getAllProperty().get("ADFNAME") == null) {
				throw new WCMException(
						1106,
						I18NMessage.get(ADFile.class,"ADFile.label1","\u5C5E\u6027AdName\u6CA1\u6709\u8BBE\u7F6E\u0028ADFile\u002EisValid\u0029"));
			}
			if (this.getAllProperty().get("ADURL") == null) {
				throw new WCMException(
						1106,
						I18NMessage.get(ADFile.class,"ADFile.label2","\u5C5E\u6027AdUrl\u6CA1\u6709\u8BBE\u7F6E\u0028ADFile\u002EisValid\u0029"));
			}
			if (this.getAllProperty().get("ADBEGIN") == null) {
				throw new WCMException(
						1106,
						I18NMessage.get(ADFile.class,"ADFile.label3","\u5C5E\u6027AdBegin\u6CA1\u6709\u8BBE\u7F6E\u0028ADFile\u002EisValid\u0029"));
			}
			if (this.getAllProperty().get("ADEND") == null) {
				throw new WCMException(
						1106,
						I18NMessage.get(ADFile.class,"ADFile.label4","\u5C5E\u6027AdEnd\u6CA1\u6709\u8BBE\u7F6E\u0028ADFile\u002EisValid\u0029"));
			}
			if (this.getAllProperty().get("ADEXT") == null) {
				throw new WCMException(
						1106,
						I18NMessage.get(ADFile.class,"ADFile.label5","\u5C5E\u6027AdExt\u6CA1\u6709\u8BBE\u7F6E\u0028ADFile\u002EisValid\u0029"));
			}
			if (this.getAllProperty().get("ADCRUSER") == null) {
				throw new WCMException(
						1106,
						I18NMessage.get(ADFile.class,"ADFile.label6","\u5C5E\u6027AdCrUser\u6CA1\u6709\u8BBE\u7F6E\u0028ADFile\u002EisValid\u0029"));
			}
			if (this.getAllProperty().get("ADCRTIME") == null) {
				throw new WCMException(
						1106,
						I18NMessage.get(ADFile.class,"ADFile.label7","\u5C5E\u6027AdCrTime\u6CA1\u6709\u8BBE\u7F6E\u0028ADFile\u002EisValid\u0029"));
			}
			// insert sets ADACTION to "#" when it is absent, so a check made after that default
			// passes.
			if (this.getAllProperty().get("ADACTION") == null) {
				throw new WCMException(
						1106,
						I18NMessage.get(ADFile.class,"ADFile.label8","\u5C5E\u6027AdAction\u6CA1\u6709\u8BBE\u7F6E\u0028ADFile\u002EisValid\u0029"));
			}

		} else {
			// An existing ad passes only if some property changed, otherwise code 1107; the method
			// never returns false.
			if (!this.isModified()) {
				throw new WCMException(
						1107,
						I18NMessage.get(ADFile.class,"ADFile.label9","\u5BF9\u8C61\u5C5E\u6027\u6CA1\u6709\u66F4\u6539\u0028ADFile\u002EisValid\u0029"));
			}
		}
		return true;
	}

	public void insert(User _currUser) throws WCMException {
		// Nothing is inserted when the ad is not in add mode or has no property map.
		if (this.isAddMode()) {
			if(this.getAllProperty() != null){
				// Six numeric fields default to 0 and ADACTION to "#" when absent; an ad given
				// only a name, URL and dates is stored with ADHIT 0, ADPRICE 0 and ADACTION "#".
				if (this.getAllProperty().get("ADCOMPANY") == null) {
					this.setAdCompany(0);
				}
				if (this.getAllProperty().get("ADHIT") == null) {
					this.setAdHit(0);
				}
				if (this.getAllProperty().get("ADISWORK") == null) {
					this.setAdIsWork(0);
				}
				if (this.getAllProperty().get("ADTYPE") == null) {
					this.setAdType(0);
				}
				if (this.getAllProperty().get("ADFLAG") == null) {
					this.setAdFlag(0);
				}
				if (this.getAllProperty().get("ADPRICE") == null) {
					this.setAdPrice(0);
				}
				if (this.getAllProperty().get("ADACTION") == null) {
					this.setAdAction("#");
				}

				// The base insert runs only after all defaults are filled in.
				super.insert(_currUser);
			}
		}
	}

}
