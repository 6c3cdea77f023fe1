/*
 * Maps a row of WCMFILETYPE to a persistent object whose name, description, form, tag, extension
 * and open-with values are stored under TYPE-prefixed keys. isValid requires a type name on new
 * objects and keeps names unique across the whole table. insert sets the creation time before
 * delegating to CMSObj. The static finders wrap BaseObj and return null for ids at or below 0.
 */
package com.calbedor.components.wcm.resource;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.CMyString;

public class FileType
		extends CMSObj {
	public final static int OBJ_TYPE = 604;

	public final static String DB_TABLE_NAME = "WCMFILETYPE";

	public final static String DB_ID_NAME = "FILETYPEID";

	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	public int getWCMType() {
		return OBJ_TYPE;
	}

	public String getName() {
		return ((String) getProperty("TYPENAME"));
	}

	public boolean setName(String sName) throws WCMException {
		return (setProperty("TYPENAME", sName));
	}

	public String getDesc() {
		return ((String) getProperty("TYPEDESC"));
	}

	public boolean setDesc(String sDesc) throws WCMException {
		return (setProperty("TYPEDESC", sDesc));
	}

	public String getForm() {
		return ((String) getProperty("TYPEFORM"));
	}

	public boolean setForm(String sForm) throws WCMException {
		return (setProperty("TYPEFORM", sForm));
	}

	public String getTag() {
		return ((String) getProperty("TYPETAG"));
	}

	public boolean setTag(String sTag) throws WCMException {
		return (setProperty("TYPETAG", sTag));
	}

	public String getExt() {
		return ((String) getProperty("TYPEEXT"));
	}

	public boolean setExt(String sExt) throws WCMException {
		return (setProperty("TYPEEXT", sExt));
	}

	/**
	 * The getter and setOpenWith both use the TYPEOPENWITH property key.
	 */
	public String getOpenWith() {
		return ((String) getProperty("TYPEOPENWITH"));
	}

	public boolean setOpenWith(String sOpenWith) throws WCMException {
		return (setProperty("TYPEOPENWITH", sOpenWith));
	}

	/**
	 * New objects must have TYPENAME, and an existing object must have some modified property or
	 * code 1107 is thrown. In edit mode the uniqueness check runs only if TYPENAME itself was
	 * changed.
	 */
	public boolean isValid() throws WCMException {
		String sName = null;

		if (isAddMode()) {
			sName = (String) getAllProperty().get("TYPENAME");

			if (sName == null) {
				throw new WCMException(1106,
						I18NMessage.get(FileType.class, "FileType.label1",
								"\u5c5e\u6027Name\u6ca1\u6709\u8bbe\u7f6e(FileType.isValid)"));
			}
		}
		else
			if (isModified()) {
				sName = (String) getNewProperty("TYPENAME");
			}
			else {
				throw new WCMException(1107,
						I18NMessage.get(FileType.class, "FileType.label2",
								"\u5bf9\u8c61\u5c5e\u6027\u6ca1\u6709\u66f4\u6539(FileType.isValid)"));
			}

		if (sName != null) {
			// Unlike DocKind, this check is not scoped to a parent. Renaming type 7 to Image
			// searches every row for TypeName='Image' and FILETYPEID<>7.
			String strWhere = " (TypeName='" + CMyString.filterForSQL(sName) + "') ";

			if (!isAddMode()) {
				strWhere += " and " + " (" + getIdFieldName() + "<>" + getId() + ") ";
			}

			if (checkExists(strWhere)) {
				throw new WCMException(1108,
						I18NMessage.get(FileType.class, "FileType.label3",
								"\u6587\u4ef6\u7c7b\u578b\u540d\u5df2\u7ecf\u5b58\u5728\uff08FileType.isValid\uff09"));
			}
		}

		return (true);
	}

	/**
	 * Only new objects that have properties are inserted; otherwise the call returns without
	 * effect.
	 */
	public void insert(User operator) throws WCMException
	{
		if (isAddMode() && getAllProperty() != null) {
			setCrTime();

			super.insert(operator);
		}
	}

	public static final FileType findById(int iTypeId) throws WCMException {
		if (iTypeId <= 0) {
			return (null);
		}
		return ((FileType) BaseObj.findById(FileType.class, iTypeId));
	}

	public static final FileType createNewInstance() throws WCMException {
		return ((FileType) BaseObj.createNewInstance(FileType.class));
	}

	public static final FileType findByKey(Object keyObj) throws WCMException {
		return ((FileType) BaseObj.findByKey(FileType.class, keyObj));
	}
}
