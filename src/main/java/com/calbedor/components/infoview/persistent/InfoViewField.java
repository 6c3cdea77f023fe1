/*
 * Persistent record for one field of a custom form, held as a row of WCMINFOVIEWFIELD keyed by
 * IVFIELDID. Every value is read and written through the inherited property map by column name.
 * Records come from findById or createNewInstance, and most methods are thin getters and setters
 * over single columns, with some flags stored as 1 or 0. isValid checks the record: for a new
 * record it fills INFOVIEWID from the in-memory owner set through setOwner, rejects missing
 * required columns and picks a default validation rule from DATATYPE. For an existing record it
 * edits the rule when the new type is a timestamp.
 */
package com.calbedor.components.infoview.persistent;

import java.sql.Types;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.infoview.InfoViewConstants;
import com.calbedor.components.infoview.db.InfoViewDataType;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

import org.apache.log4j.Logger;

public class InfoViewField extends CMSObj
{
	/**
	 * Used only by getDataTypeAsString, to warn about type codes that have no descriptor.
	 */
	private final static Logger logger = Logger
			.getLogger(InfoViewField.class);
	
	public static final int OBJ_TYPE = 0x451;
	public static final String DB_TABLE_NAME = "WCMINFOVIEWFIELD";
	public static final String DB_ID_NAME = "IVFIELDID";

	public static final InfoViewField findById(final int id)
			throws WCMException
	{
		// An id of zero or below is treated as absent, so null comes back without a lookup.
		if (id <= 0)
			return null;
		return (InfoViewField) BaseObj.findById(InfoViewField.class, id);
	}

	public static final InfoViewField createNewInstance() throws WCMException
	{
		return (InfoViewField) BaseObj.createNewInstance(InfoViewField.class);
	}

	public InfoViewField()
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
		// Only new records get the required-column checks and default rules; existing records take
		// the else branch.
		if (isAddMode())
		{
			if (getProperty("INFOVIEWID") == null)
			{
				// An owner whose id is still 0 or less is skipped, so INFOVIEWID stays unset and
				// the next check throws.
				if ((m_oOwner != null) && (m_oOwner.getId() > 0))
				{
					setProperty("INFOVIEWID",
							m_oOwner.getId());
				}
			}
			// The checks run in the order INFOVIEWID, FIELDNAME, DATATYPE, so only the first
			// missing column is reported, each as error 1106 with a localized message.
			if (getProperty("INFOVIEWID") == null)
				throw new WCMException(1106,
						I18NMessage.get(InfoViewField.class,
								"InfoViewField.label1", "属性INFOVIEWID没有设置"));
			if (getProperty("FIELDNAME") == null)
				throw new WCMException(1106,
						I18NMessage.get(InfoViewField.class,
								"InfoViewField.label2", "属性FIELDNAME没有设置"));
			if (getProperty("DATATYPE") == null)
				throw new WCMException(1106,
						I18NMessage.get(InfoViewField.class,
								"InfoViewField.label3", "属性DATATYPE没有设置"));
			
			// 未设置数据校验规则时，按数据类型设置默认规则
			if (!containsProperty("DataControl"))
			{
				// INTEGER gets the full 32-bit range and DATE a bare date type. VARCHAR takes its
				// limit from MAXLENGTH: a MAXLENGTH of 50 gives "type:'string',max_len:50", and an
				// unset MAXLENGTH gives max_len:0. Any other type keeps no rule.
				switch (getDataType())
				{
					case Types.INTEGER:
						setDataControl("type:'int',value_range:'-2147483648,2147483647'");
						break;
					case Types.VARCHAR:
						setDataControl("type:'string',max_len:" + getMaxLength());
						break;
					case Types.DATE:
						setDataControl("type:'date'");
						break;
					default:
						break;
				}
			}
		} else
		{
			// DATATYPE is read from the new-property values with 0 as the default, so this case is
			// entered only when TIMESTAMP is among those values.
			switch (getNewPropertyAsInt(
					"DATATYPE", 0))
			{
				case Types.TIMESTAMP:
					String sDataControl = getNewPropertyAsString(
							"DATACONTROL");
					// Every occurrence of the date marker is removed, so
					// "type:'date',nillable:'false'" becomes ",nillable:'false'".
					if ((sDataControl != null) && (sDataControl.indexOf(
							"type:'date'") >= 0))
					{
						sDataControl = sDataControl.replaceAll(
								"type:'date'",
										"");
					}
					// The rule is written back on every TIMESTAMP pass, including when it was null
					// or held no date marker.
					setDataControl(sDataControl);
					break;
				default:
					break;
			}
		}
		// Every path that does not throw reports the record as valid.
		return true;
	}

	public String toString()
	{
		// The output holds the name, the description and the numeric type code, not its key.
		StringBuffer sb = new StringBuffer();
		sb.append("[InfoViewField,");
		sb.append("Name:").append(getName()).append(',');
		sb.append("Desc:").append(getDesc()).append(',');
		sb.append("Type:").append(getDataType()).append(',');
		sb.append(']');
		return sb.toString();
	}
	
	/**
	 * Package-private so that only classes in this package read or set the owner that isValid
	 * relies on.
	 */
	InfoView getOwner()
	{
		return m_oOwner;
	}
	
	void setOwner(InfoView owner)
	{
		m_oOwner = owner;
	}
	
	public String getName()
	{
		return (String) getProperty("FIELDNAME");
	}
	
	public boolean setName(String sName) throws WCMException
	{
		return setProperty("FIELDNAME", sName);
	}
	public String getXPath()
	{
		return (String) getProperty("XSLTXPATH");
	}
	
	public boolean setXPath(String sName) throws WCMException
	{
		return setProperty("XSLTXPATH", sName);
	}
	
	public String getDesc()
	{
		return (String) getProperty("FIELDDESC");
	}

	public boolean setDesc(String sDesc) throws WCMException
	{
		return setProperty("FIELDDESC", sDesc);
	}
	
	//引用所属自定义表单
	public int getInfoViewID()
	{
		return getPropertyAsInt("INFOVIEWID", 0);
	}

	public boolean setInfoViewID(int infoViewID) throws WCMException
	{
		return setProperty("INFOVIEWID",
				infoViewID);
	}
	
	//特殊权限控制
	public boolean isSpecialRight()
	{
		// An unset SPECIALRIGHT column reads as false; the PUBLICFILL, PUBLICVIEW and NILLABLE
		// flags below behave the same way.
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
	
	//是否允许为空
		public boolean isNillable()
		{
			return getPropertyAsBoolean(
					"NILLABLE", false);
		}

		public boolean setNillable(boolean bNillable) throws WCMException
		{
			return setProperty("NILLABLE",
					bNillable);
		}

	//字段类型代码 (类型定义请参阅 java.sql.Types)
	public int getDataType()
	{
		return getPropertyAsInt("DATATYPE", 0);
	}

	public String getDataTypeAsString()
	{
		// The numeric code is turned into its descriptor, and the descriptor's key is returned.
		InfoViewDataType dataType = InfoViewConstants.DB_DATA_TYPES.getDataTypeById(getDataType());
		
		//不支持的数据类型默认按文本字段处理
		if (dataType == null)
		{
			// The unknown code is appended to the localized warning text before the VARCHAR
			// descriptor is used in its place.
			logger.warn(I18NMessage.get(InfoViewField.class,"InfoViewField.label4","不支持的数据类型？") + getDataType());
			dataType = InfoViewConstants.DB_DATA_TYPES
				.getDataTypeById(Types.VARCHAR);
		
		}
		return dataType.getKey();
	}

	public boolean setDataType(int iDataType) throws WCMException
	{
		return setProperty("DATATYPE",
				iDataType);
	}

	public String getDataControl()
	{
		return (String) getProperty("DATACONTROL");
	}

	public boolean setDataControl(String sDataControl) throws WCMException
	{
		return setProperty("DATACONTROL",
				sDataControl);
	}
	
	public String getDataPattern()
	{
		return (String) getProperty("DATAPATTERN");
	}
	
	public boolean setDataPattern(String sDataPattern) throws WCMException
	{
		return setProperty("DATAPATTERN",
				sDataPattern);
	}
	
	//定长
	public int getFixLength()
	{
		return getPropertyAsInt("FIXLENGTH",
				0);
	}

	public boolean setFixLength(int fixLength) throws WCMException
	{
		return setProperty("FIXLENGTH",
				fixLength);
	}
	
	//最大长度
	public int getMaxLength()
	{
		return getPropertyAsInt("MAXLENGTH",
				0);
	}

	public boolean setMaxLength(int max_fieldlen) throws WCMException
	{
		return setProperty("MAXLENGTH",
				max_fieldlen);
	}
	
	//最小长度
	public int getMinLength()
	{
		return getPropertyAsInt("MINLENGTH",
				0);
	}
	
	public boolean setMinLength(int min_fieldlen) throws WCMException
	{
		return setProperty("MINLENGTH",
				min_fieldlen);
	}
	
	//字段类别
	public String getFieldType()
	{
		return getPropertyAsString("FIELDTYPE");
	}
	
	public boolean setFieldType(String iFieldType) throws WCMException
	{
		return setProperty("FIELDTYPE", iFieldType);
	}
	
	//字段默认值
	public String getDefaultValue()
	{
		return (String)getProperty("DEFAULTVALUE");
	}
	
	public boolean setDefaultValue(String sDefaultValue) throws WCMException
	{
		return setProperty("DEFAULTVALUE", sDefaultValue);
	}
	
	//字段枚举值
	public String getEnumValue()
	{
		return (String)getProperty("ENUMVALUE");
	}
	
	public boolean setEnumValue(String sEnumValue) throws WCMException
	{
		return setProperty("ENUMVALUE", sEnumValue);
	}
	//关联的栏目ID
	public int getClassId()
	{
		// ClassId reads as 0 when it has never been set.
		return getPropertyAsInt("ClassId", 0);
	}

	public boolean setClassId(int iClassId) throws WCMException
	{
		return setProperty("ClassId", iClassId);
	}
	//是否在大纲中显示
	public boolean isOutlineField()
	{
		// Any nonzero stored value reads as true, and an unset column reads as false.
		return getPropertyAsInt("InOutline", 0) != 0;
	}

	public boolean setOutlineField(boolean inOutline) throws WCMException
	{
		// True is written as 1, which is the value that getOutlineFields in InfoViewFields filters
		// on.
		return setProperty("InOutline", inOutline ? 1L
				: 0L);
	}
	//是否作为检索字段
	public boolean isSearchField()
	{
		// Stored as 1 or 0 like InOutline, and matched with InSearch=1 by getSearchFields.
		return getPropertyAsInt("InSearch", 0) != 0;
	}
	
	public boolean setSearchField(boolean inSearch) throws WCMException
	{
		return setProperty("InSearch", inSearch ? 1L
				: 0L);
	}
	//网关绑定
	public String getGateWayBinding()
	{
		return (String)getProperty("GateWayBinding");
	}
	
	public boolean setGateWayBinding(String isGateWayBinding) throws WCMException
	{
		return setProperty("GateWayBinding", isGateWayBinding);
	}
	
	//可编辑性
	public boolean isReadOnly()
	{
		// ReadOnly and BackReadOnly below both default to editable (0) when unset.
		return getPropertyAsInt("ReadOnly", 0) != 0;
	}

	public boolean setReadOnly(boolean isReadOnly) throws WCMException
	{
		return setProperty("ReadOnly", isReadOnly ? 1L
				: 0L);
	}
	//后台可编辑性
	public boolean isBackReadOnly()
	{
		return getPropertyAsInt("BackReadOnly", 0) != 0;
	}

	public boolean setBackReadOnly(boolean isBackReadOnly) throws WCMException
	{
		return setProperty("BackReadOnly", isBackReadOnly ? 1L
				: 0L);
	}
	
	//后台可显示性
		public boolean isBackShowAble()
		{
			// Unlike the other flags, an unset BackShowAble defaults to 1, so the field is shown.
			return getPropertyAsInt("BackShowAble", 1) != 0;
		}

		public boolean setBackShowAble(boolean isBackShowAble) throws WCMException
		{
			return setProperty("BackShowAble", isBackShowAble ? 1L
					: 0L);
		}
		//字段的绝对名称
		public String getTrueFieldName() throws WCMException
		{
			return getPropertyAsString("TrueFieldName");
		}
		
		public boolean setTrueFieldName(String sTrueFieldName) throws WCMException
		{
			return setProperty("TrueFieldName",sTrueFieldName);
		}

	/**
	 * In-memory owner only, not a column; it stays null until setOwner is called, and isValid
	 * reads it only while INFOVIEWID is unset.
	 */
	private InfoView m_oOwner = null;

}
