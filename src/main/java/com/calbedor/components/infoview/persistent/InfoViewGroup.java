/*
 * Persistent record for a named group within a custom form, held in WCMINFOVIEWGROUP and keyed by
 * IVGROUPID. It links to its form through INFOVIEWID and to a form view through IVVIEWID. Each
 * link is stored as a plain id and turned into an object by that class's findById whenever it is
 * asked for. isValid requires INFOVIEWID and GROUPNAME only while the record is new. The
 * permission flags read false when unset, as on InfoViewField.
 */
package com.calbedor.components.infoview.persistent;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

public class InfoViewGroup extends CMSObj
{
	public static final int OBJ_TYPE = 0x453;
	public static final String DB_TABLE_NAME = "WCMINFOVIEWGROUP";
	public static final String DB_ID_NAME = "IVGROUPID";

	public static final InfoViewGroup findById(final int id)
			throws WCMException
	{
		// An id of zero or below returns null without a lookup.
		if (id <= 0)
			return null;
		return (InfoViewGroup) BaseObj.findById(InfoViewGroup.class, id);
	}

	public InfoViewGroup()
	{
	}

	public int getWCMType()
	{
		return OBJ_TYPE;
	}

	public String getDbTableName()
	{
		return DB_TABLE_NAME;
	}

	public String getIdFieldName()
	{
		return DB_ID_NAME;
	}

	public boolean isValid() throws WCMException
	{
		// Existing records skip the checks, and a missing column raises error 1106 with a
		// localized message.
		if (isAddMode())
		{
			if (getProperty("INFOVIEWID") == null)
				throw new WCMException(1106,
						I18NMessage.get(InfoViewGroup.class,
								"InfoViewGroup.label1", "属性[INFOVIEWID]没有设置"));
			if (getProperty("GROUPNAME") == null)
				throw new WCMException(1106,
						I18NMessage.get(InfoViewGroup.class,
								"InfoViewGroup.label2", "属性[GROUPNAME]没有设置"));
		}
		return true;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("InfoViewGroup:");
		sb.append(getProperties(false));
		sb.append(getNewProperties());
		return sb.toString();
	}
	
	public String getName()
	{
		return (String) getProperty("GROUPNAME");
	}
	
	public boolean setName(String sName) throws WCMException
	{
		return setProperty("GROUPNAME", sName);
	}
	
	public String getDesc()
	{
		return (String) getProperty("GROUPDESC");
	}

	public boolean setDesc(String sDesc) throws WCMException
	{
		return setProperty("GROUPDESC", sDesc);
	}
	
	//引用所属自定义表单
	public InfoView getInfoView() throws WCMException
	{
		// The form is looked up again on every call using the stored id, which is 0 when
		// INFOVIEWID is unset.
		return InfoView.findById(getInfoViewID());
	}
	
	public boolean setInfoView(InfoView oInfoView) throws WCMException
	{
		// Only the form's id is stored, so the argument must not be null.
		return setInfoViewID(oInfoView.getId());	
	}
	
	public int getInfoViewID()
	{
		return getPropertyAsInt("INFOVIEWID", 0);
	}

	public boolean setInfoViewID(int infoViewID) throws WCMException
	{
		return setProperty("INFOVIEWID",
				infoViewID);
	}
	
	//引用所属自定义表单视图
	public InfoViewView getView() throws WCMException
	{
		// The view is looked up on each call from IVVIEWID, which defaults to 0.
		return InfoViewView.findById(getViewID());
	}
	
	public boolean setView(InfoViewView oView) throws WCMException
	{
		// Only the view's id is stored, so the argument must not be null.
		return setViewID(oView.getId());
	}
	
	public int getViewID()
	{
		return getPropertyAsInt("IVVIEWID", 0);
	}
	
	public boolean setViewID(int viewID) throws WCMException
	{
		return setProperty("IVVIEWID", viewID);
	}
	
	//特殊权限控制
	public boolean isSpecialRight()
	{
		return getPropertyAsBoolean(
				"SPECIALRIGHT",	false);
	}

	public boolean setSpecialRight(boolean bSpecialRight) throws WCMException
	{
		return setProperty("SPECIALRIGHT",
				bSpecialRight);
	}
	
	//公开填写者
	public boolean isPublicFill()
	{
		return getPropertyAsBoolean(
				"PUBLICFILL", false);
	}

	public boolean setPublicFill(boolean bPublicFill) throws WCMException
	{
		return setProperty("PUBLICFILL",
				bPublicFill);
	}
	
	//公开浏览者
	public boolean isPublicView()
	{
		return getPropertyAsBoolean(
				"PUBLICVIEW", false);
	}

	public boolean setPublicView(boolean bPublicView) throws WCMException
	{
		return setProperty("PUBLICVIEW",
				bPublicView);
	}
	
}
