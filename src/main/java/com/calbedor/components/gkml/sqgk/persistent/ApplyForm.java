package com.calbedor.components.gkml.sqgk.persistent;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.resource.Status;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * 依申请公开的申请单，对应数据库表XWCMAPPLYFORM的对象类<br>
 * 作为工作流的流转内容（FlowContentApplyFormImpl），其流转状态保存在STATUS中。
 */
public class ApplyForm extends CMSObj {

	/**
	 * Type code returned by getWCMType; it identifies this class to the object framework, so it
	 * must stay the same for stored records.
	 */
	public static final int OBJ_TYPE = 1590075190;

	/**
	 * ApplyForms reuses this table and ID column, so both classes change together.
	 */
	public static final String DB_TABLE_NAME = "XWCMAPPLYFORM";

	public static final String DB_ID_NAME = "APPLYFORMID";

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

	/**
	 * 申请类型（依申请的答复类型）
	 */
	public int getApplyType() {
		return getPropertyAsInt("APPLYTYPE", 0);
	}

	public boolean setApplyType(int nApplyType) throws WCMException {
		return setProperty("APPLYTYPE", nApplyType);
	}

	/**
	 * 流转状态ID
	 */
	public int getStatusId() {
		return getPropertyAsInt("STATUS", 0);
	}

	public boolean setFlowStatus(int nStatus) throws WCMException {
		return setProperty("STATUS", nStatus);
	}

	/**
	 * 流转状态的名称，没有状态时为空串
	 */
	public String getStatusName() throws WCMException {
		int nStatusId = getStatusId();
		// Status 0 means no flow status and yields the empty string.
		if (nStatusId == 0)
			return "";
		// The lookup uses the absolute value, so a negative status ID shows the same name as its
		// positive counterpart.
		Status oStatus = Status.findById(Math.abs(nStatusId));
		// A non-zero ID with no matching Status yields the localized "unknown" text, not an empty
		// string.
		if (oStatus == null)
			return I18NMessage.get(ApplyForm.class, "ApplyForm.label1", "未知");
		return oStatus.getDisp();
	}

	public String toString() {
		return I18NMessage.get(ApplyForm.class, "ApplyForm.label2", "依申请") + "[ID=" + getId() + "]";
	}

	/**
	 * 新增或有修改时有效，否则抛出1107
	 */
	public boolean isValid() throws WCMException {
		// When nothing changed this throws error 1107 instead of returning false, so callers see
		// an unmodified save as an error.
		if (isAddMode() || isModified())
			return true;
		throw new WCMException(1107, "对象属性没有更改(ApplyForm.isValid)");
	}

	public static final ApplyForm findById(int nId) throws WCMException {
		// IDs of zero or below return null without touching the database.
		if (nId <= 0)
			return null;
		return (ApplyForm) BaseObj.findById(ApplyForm.class, nId);
	}

	public static final ApplyForm createNewInstance() throws WCMException {
		return (ApplyForm) BaseObj.createNewInstance(ApplyForm.class);
	}
}
