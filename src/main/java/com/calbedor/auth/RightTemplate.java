/*
 * Persists a right template as a row of WCMRIGHTTEMPLATE keyed by RIGHTTEMPLATEID, holding a name,
 * a right value string and the type and id of the object it belongs to. Values are read and
 * written as named properties of the base object, and the setters return the result of
 * setProperty. isValid rejects a name already used by another row, and the static finders wrap the
 * BaseObj lookups.
 */
package com.calbedor.auth;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.BizError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.ObjTypeLookupHelper;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;
import com.calbedor.support.I18NMessageProperties;

public class RightTemplate extends CMSObj {
	private static final long serialVersionUID = 65222968774182096L;

	/**
	 * The type number is resolved from the class name by ObjTypeLookupHelper when the class is
	 * initialized.
	 */
	public final static int OBJ_TYPE = ObjTypeLookupHelper.lookupByClassName(RightTemplate.class.getName());

	public final static String DB_TABLE_NAME = "WCMRIGHTTEMPLATE";

	public final static String DB_ID_NAME = "RIGHTTEMPLATEID";

	@Override
	public String getDbTableName() {
		return RightTemplate.DB_TABLE_NAME;
	}

	@Override
	public String getIdFieldName() {
		return RightTemplate.DB_ID_NAME;
	}

	@Override
	public int getWCMType() {
		return OBJ_TYPE;
	}

	public String getName() {
		return this.getPropertyAsString("RTName");
	}

	public boolean setName(String _sName) throws WCMException {
		return this.setProperty("RTName", _sName);
	}

	public String getRightValue() {
		return this.getPropertyAsString("RightValue");
	}

	public boolean setRightValue(String _sRightValue) throws WCMException {
		// Everything after the last '1' is cut off; a null or empty value, or one with no '1', is
		// stored as "0". Example: "0110100" becomes "01101".
		int lastIndexOfOne;
		String v = "0";
		if (!CMyString.isEmpty(_sRightValue)) {
			lastIndexOfOne = _sRightValue.lastIndexOf('1');
			if (lastIndexOfOne >= 0) {
				v = _sRightValue.substring(0, lastIndexOfOne + 1);
			}
		}
		return this.setProperty("RightValue", v);
	}

	public int getObjType() {
		return this.getPropertyAsInt("ObjType", 0);
	}

	public boolean setObjType(int _nObjType) throws WCMException {
		return this.setProperty("ObjType", _nObjType);
	}

	public int getObjId() {
		return this.getPropertyAsInt("ObjId", 0);
	}

	public boolean setObjId(int _nObjId) throws WCMException {
		return this.setProperty("ObjId", _nObjId);
	}

	public boolean setObject(CMSObj _obj) throws WCMException {
		// The && stops early, so ObjId is not set if setting ObjType returns false.
		return (this.setObjType(_obj.getWCMType()) && this.setObjId(_obj.getId()));
	}

	public CMSObj getObject() throws WCMException {
		return (CMSObj) CMSObj.findById(this.getObjType(), this.getObjId());
	}

	@Override
	public boolean isValid() throws WCMException {
		WCMFilter filter;
		String rtName = null;
		// A new template checks its current name; an edit with no changes is rejected with code
		// 1107, and otherwise the pending new name is checked, which may be null.
		if (this.isAddMode()) {
			rtName = this.getName();
		} else {
			if (!this.isModified())
				throw new WCMException(1107, "对象属性没有更改(Brand.isValid)");
			rtName = (String) this.getNewProperty("RTNAME");
		}
		// Another row with the same trimmed name, excluding this id, raises a BizError; a null
		// name skips the check.
		if (rtName != null) {
			filter = new WCMFilter();
			filter.setFrom(RightTemplate.DB_TABLE_NAME);
			filter.setWhere("" + this.getIdFieldName() + "<> ? and RTName = ? ");
			filter.addSearchValues(this.getId());
			filter.addSearchValues(rtName.trim());
			if (DBManager.getDBManager().sqlExecuteCountQuery(filter) > 0) {
				throw new BizError(I18NMessageProperties.get("righttemplate.name.duplicated"));
			}
		}

		return true;
	}

	public static final RightTemplate findById(int _nId) throws WCMException {
		// Ids of zero or less return null without a lookup.
		if (_nId <= 0)
			return null;
		return (RightTemplate) BaseObj.findById(RightTemplate.class, _nId);
	}

	public static final RightTemplate createNewInstance() throws WCMException {
		return (RightTemplate) BaseObj.createNewInstance(RightTemplate.class);
	}

	public static final RightTemplate findByKey(Object _oKey) throws WCMException {
		return (RightTemplate) BaseObj.findByKey(RightTemplate.class, _oKey);
	}
}
