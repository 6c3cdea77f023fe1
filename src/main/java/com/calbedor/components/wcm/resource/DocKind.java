/*
 * Represents one row of the WCMDOCKIND table as a persistent object, arranged in a parent-child
 * tree through the PARENTID property, with typed getters and setters over the property map
 * inherited from CMSObj. Before saving, isValid requires a name, a parent and a code for new rows,
 * and it rejects a name that a sibling under the same parent already uses. insert then stamps the
 * creation time and derives GRADE from the parent's grade. getChildren and the static finders load
 * related rows through DocKinds and BaseObj, and findById returns null for ids at or below 0.
 */
package com.calbedor.components.wcm.resource;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;

public class DocKind
																extends
																															CMSObj
{
	public final static int OBJ_TYPE = 602;

	public final static String DB_TABLE_NAME = "WCMDOCKIND";

	public final static String DB_ID_NAME = "DOCKINDID";

	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	public int getWCMType() {
		return OBJ_TYPE;
	}

	public int getParentId() {
		return (getPropertyAsInt("PARENTID", 0));
	}

	/**
	 * Returns null for a top-level kind, because getParentId falls back to 0 and findById answers
	 * null for any id at or below 0.
	 */
	public DocKind getParent() throws WCMException {
		return (findById(getParentId()));
	}

	public boolean setParent(int iParentId) throws WCMException {
		return (setProperty("PARENTID", iParentId));
	}

	/**
	 * Rejects a null or invalid parent before its id is read; the null test comes first, so
	 * isValidInstance is never called on null.
	 */
	public boolean setParent(DocKind DocKind) throws WCMException {
		if (DocKind == null || !DocKind.isValidInstance()) {
			throw new WCMException(10,
					I18NMessage.get(DocKind.class, "DocKind.label1",
							"\u65e0\u6548\u7684\u7236\u7c7b\u522b\u5bf9\u8c61(DocKind.setParent)"));
		}

		return (setParent(DocKind.getId()));
	}

	public int getGrade() {
		return (getPropertyAsInt("GRADE", 0));
	}

	public String getCode() {
		return ((String) getProperty("CODE"));
	}

	public boolean setCode(String sCode) throws WCMException {
		return (setProperty("CODE", sCode));
	}

	public String getName() {
		return ((String) getProperty("DOCKINDNAME"));
	}

	public boolean setName(String Name) throws WCMException {
		return (setProperty("DOCKINDNAME", Name));
	}

	public String getDesc() {
		return ((String) getProperty("DOCKINDDESC"));
	}

	public boolean setDesc(String desc) throws WCMException {
		return (setProperty("DOCKINDDESC", desc));
	}

	public String getAttribute() {
		return ((String) getProperty("ATTRIBUTE"));
	}

	public boolean setAttribute(String sAttribute) throws WCMException {
		return (setProperty("ATTRIBUTE", sAttribute));
	}


	/**
	 * A new object must carry a name, a parent and a code. An existing object must have at least
	 * one changed property, or the call throws code 1107. The duplicate-name check runs only when
	 * a name is present, which in edit mode means the name itself was changed.
	 */
	public boolean isValid() throws WCMException
	{
		String sName = null;

		if (isAddMode()) {
			sName = (String) getAllProperty().get("DOCKINDNAME");
			if (sName == null) {
				throw new WCMException(1106,
						I18NMessage.get(DocKind.class, "DocKind.label2",
								"\u5c5e\u6027Name\u6ca1\u6709\u8bbe\u7f6e(DocKind.isValid)"));
			}
			if (getProperty("PARENTID") == null) {
				throw new WCMException(1106,
						I18NMessage.get(DocKind.class, "DocKind.label3",
								"\u5c5e\u6027ParentId\u6ca1\u6709\u8bbe\u7f6e(DocKind.isValid)"));
			}
			if (getProperty("CODE") == null) {
				throw new WCMException(1106,
						I18NMessage.get(DocKind.class, "DocKind.label4",
								"\u5c5e\u6027Code\u6ca1\u6709\u8bbe\u7f6e(DocKind.isValid)"));
			}
		}
		else
			if (isModified()) {
				sName = (String) getNewProperty("DOCKINDNAME");
			}
			else {
				throw new WCMException(1107,
						I18NMessage.get(DocKind.class, "DocKind.label5",
								"\u5bf9\u8c61\u5c5e\u6027\u6ca1\u6709\u66f4\u6539(DocKind.isValid)"));
			}

		if (sName != null) {
			// Names are unique per parent. Adding Reports under parent 5 searches ParentId=5 and
			// DocKindName='Reports'; editing kind 12 appends DOCKINDID<>12 so the row does not
			// match itself.
			String strWhere = "ParentId=" + getParentId() + " and DocKindName='" + CMyString.filterForSQL(sName) + "'";
			if (!isAddMode()) {
				strWhere += " and " + getIdFieldName() + "<>" + getId();
			}
			if (checkExists(strWhere)) {
				throw new WCMException(1108,
						I18NMessage.get(DocKind.class, "DocKind.label6",
								"\u7c7b\u522b\u540d\u79f0\u5df2\u7ecf\u5b58\u5728\uff08DocKind.isValid\uff09"));
			}
		}

		return (true);
	}

	/**
	 * Does nothing unless the object is new and has properties, so calling it on a loaded object
	 * has no effect.
	 */
	public void insert(User operator) throws WCMException
	{
		if (isAddMode() && getAllProperty() != null) {
			setCrTime();

			int iParentId = getParentId();

			// a child sits one grade below its parent
			int iGrade = 0;
			// Example: a parent at grade 2 gives the new kind grade 3, while a kind with parent 0
			// stays at grade 0. The parent row is read here before the insert, so it must already
			// exist.
			if (iParentId > 0) {
				iGrade = findById(iParentId).getGrade() + 1;
			}
			setProperty("GRADE", iGrade);

			super.insert(operator);
		}
	}

	/**
	 * Loads only the direct children, by filtering on ParentId equal to this id. A failure from
	 * open is rethrown as code 1100 with the original exception kept as its cause.
	 */
	public DocKinds getChildren(User user) throws WCMException {
		WCMFilter filter = new WCMFilter("", "ParentId=" + getId(), "");

		DocKinds dockinds = new DocKinds(user);
		try {
			dockinds.open(filter);
		}
		catch (WCMException error) {
			throw new WCMException(1100,
					I18NMessage.get(DocKind.class, "DocKind.label7",
							"\u83b7\u53d6\u5b50\u7c7b\u522b\u96c6\u5408\u65f6\u5931\u8d25\uff08DocKind.getChildren\uff09"), error);
		}
		return (dockinds);
	}


	
	public static final DocKind findById(int iDocKindId)
			throws WCMException {
		if (iDocKindId <= 0) {
			return (null);
		}

		return ((DocKind) BaseObj.findById(DocKind.class, iDocKindId));
	}
	
	public static final DocKind createNewInstance()
			throws WCMException {
		return ((DocKind) BaseObj
				.createNewInstance(DocKind.class));
	}

	public static final DocKind findByKey(Object keyObj)
			throws WCMException {
		return ((DocKind) BaseObj.findByKey(
				DocKind.class, keyObj));
	}
}
