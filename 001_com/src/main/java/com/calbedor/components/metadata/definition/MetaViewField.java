/*
 * Represents one field of a metadata view as a persistent record, keeping each attribute as a
 * named property read and written through the inherited property getters and setters. It links the
 * view field to a physical database field (MetaDBField): inheritDBFieldInfo and isValid copy
 * table, name, type and size data from it, mostly filling only properties that are still unset.
 * isValid also derives the stored length from a data-type table and rejects a second field in the
 * same view bound to the same physical field. As its last step it calls changeOrder, which shifts
 * the FIELDORDER of sibling rows in the same view with one UPDATE so this field can take its new
 * position. The loaded physical field and two looked-up data types are cached in instance fields.
 */
package com.calbedor.components.metadata.definition;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.metadata.MetaDataConstants;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;

import java.sql.Types;
import java.util.HashMap;

public class MetaViewField extends CMSObj
{
	private static final long serialVersionUID = 1L;

	///////////////////////////////////////////////////////////////////
	public static final int OBJ_TYPE = 1886731157;

	///////////////////////////////////////////////////////////////////
	public static final String DB_TABLE_NAME = "XWCMVIEWFIELDINFO";
	public static final String DB_ID_NAME = "VIEWFIELDINFOID";
	public static final String DB_FIELD_DBTYPE_NAME = "DBTYPE";

	public String getDbTableName()
	{
		return DB_TABLE_NAME;
	}

	public String getIdFieldName()
	{
		return DB_ID_NAME;
	}

	public int getWCMType()
	{
		return OBJ_TYPE;
	}

	public String getTableName()
	{
		return getPropertyAsString("TABLENAME");
	}

	public boolean setTableName(String _sTableName) throws WCMException
	{
		return setProperty("TABLENAME", _sTableName);
	}

	public int getTableId()
	{
		return getPropertyAsInt("TABLEID", 0);
	}

	public boolean setTableId(int _nTableId) throws WCMException
	{
		return setProperty("TABLEID", _nTableId);
	}

	// ////////////////////////////////////////////////////
	public String getName()
	{
		return getPropertyAsString("FIELDNAME");
	}

	public boolean setName(String _sName) throws WCMException
	{
		return setProperty("FIELDNAME", _sName);
	}

	// ////////////////////////////////////////////////////
	public String getDBName()
	{
		return getPropertyAsString("DBFIELDNAME");
	}

	public boolean setDBName(String _sName) throws WCMException
	{
		return setProperty("DBFIELDNAME", _sName);
	}

	// ////////////////////////////////////////////////////
	public String getAnotherName()
	{
		return getPropertyAsString("ANOTHERNAME");
	}

	public boolean setAnotherName(String _sAnotherName) throws WCMException
	{
		return setProperty("ANOTHERNAME", _sAnotherName);
	}

	// ////////////////////////////////////////////////////
	public int getType()
	{
		return getPropertyAsInt("FIELDTYPE", 0);
	}

	public boolean setType(int _nType) throws WCMException
	{
		return setProperty("FIELDTYPE", _nType);
	}

	// ////////////////////////////////////////////////////
	public String getDefaultValue()
	{
		return getPropertyAsString("DEFAULTVALUE");
	}

	public boolean setDefaultValue(String _sDefaultValue) throws WCMException
	{
		return setProperty("DEFAULTVALUE", _sDefaultValue);
	}

	// ////////////////////////////////////////////////////
	public String getEnmValue()
	{
		// Unlike the other string getters here, passes an empty-string default, so the enum
		// parsers below split a string rather than null when the property is unset.
		return getPropertyAsString("ENMVALUE", "");
	}

	public boolean setEnmValue(String _sEnmValue) throws WCMException
	{
		return setProperty("ENMVALUE", _sEnmValue);
	}

	// ////////////////////////////////////////////////////
	public boolean isNotNull()
	{
		return getPropertyAsBoolean("NOTNULL", false);
	}

	public boolean setNotNull(boolean _bNotNull) throws WCMException
	{
		return setProperty("NOTNULL", _bNotNull);
	}

	// ////////////////////////////////////////////////////
	public boolean isRadioOrCheck()
	{
		return getPropertyAsBoolean("Radorchk", false);
	}

	public boolean setRadioOrCheck(boolean bRadioOrCheck) throws WCMException
	{
		return setProperty("Radorchk", bRadioOrCheck);
	}

	// ////////////////////////////////////////////////////
	public int getClassId()
	{
		return getPropertyAsInt("CLASSID", 0);
	}

	public boolean setClassId(int _nClassId) throws WCMException
	{
		return setProperty("CLASSID", _nClassId);
	}

	// ////////////////////////////////////////////////////
	public int getViewId()
	{
		return getPropertyAsInt("ViewId", 0);
	}

	/**
	 * Writes the same ViewId property that getViewId reads and that the ordering and
	 * duplicate-check SQL filter on.
	 */
	public boolean setView(int _nOwnerView) throws WCMException
	{
		return setProperty("ViewId", _nOwnerView);
	}

	// ////////////////////////////////////////////////////
	public int getOrder()
	{
		return getPropertyAsInt("FIELDORDER", 0);
	}

	public boolean setOrder(int _nOrder) throws WCMException
	{
		return setProperty("FIELDORDER", _nOrder);
	}

	// ////////////////////////////////////////////////////
	public boolean isInOutline()
	{
		return getPropertyAsBoolean("INOUTLINE", false);
	}

	public boolean setInOutline(boolean _bInOutline) throws WCMException
	{
		return setProperty("INOUTLINE", _bInOutline);
	}

	// ////////////////////////////////////////////////////
	public boolean isInDetail()
	{
		// Defaults to true when unset, unlike the other flag getters, which default to false.
		return getPropertyAsBoolean("INDETAIL", true);
	}

	public boolean setInDetail(boolean _bInDetail) throws WCMException
	{
		return setProperty("INDETAIL", _bInDetail);
	}

	// ////////////////////////////////////////////////////
	public boolean isSearchField()
	{
		return getPropertyAsBoolean("SEARCHFIELD", false);
	}

	public boolean setSearchField(boolean _bSearchField) throws WCMException
	{
		return setProperty("SEARCHFIELD", _bSearchField);
	}

	// ////////////////////////////////////////////////////
	public boolean isTitleField()
	{
		return getPropertyAsBoolean("TITLEFIELD", false);
	}

	public boolean setTitleField(boolean _bTitleField) throws WCMException
	{
		return setProperty("TITLEFIELD", _bTitleField);
	}

	// ////////////////////////////////////////////////////
	public boolean isIdentityField()
	{
		return getPropertyAsBoolean("IDENTITYFIELD", false);
	}

	public boolean setIdentityField(boolean _bIdentityField) throws WCMException
	{
		return setProperty("IDENTITYFIELD", _bIdentityField);
	}

	// ////////////////////////////////////////////////////
	public int getDBFieldId()
	{
		return getPropertyAsInt("DBFIELD", 0);
	}

	/**
	 * Loads the physical field by the DBFIELD id on first call and caches it; a missing record
	 * throws with the id in the message. setDBField does not reset this cache, so after a call
	 * here the earlier object keeps being returned.
	 */
	public MetaDBField getDBField() throws WCMException
	{
		if (m_oDBField == null)
		{
			m_oDBField = MetaDBField.findById(getDBFieldId());
			if (m_oDBField == null)
				throw new WCMException(I18NMessage.get(MetaViewField.class, "MetaViewField.label1", "相关的物理字段不存在![ID=") + getDBFieldId()
						+ "]");
		}
		return m_oDBField;
	}

	public boolean setDBField(int _nDBField) throws WCMException
	{
		return setProperty("DBFIELD", _nDBField);
	}

	// ////////////////////////////////////////////////////
	public String getValidator()
	{
		return getPropertyAsString("Validator");
	}

	public boolean setValidator(String _sValidatorExpress) throws WCMException
	{
		return setProperty("Validator", _sValidatorExpress);
	}

	// ////////////////////////////////////////////////////
	public int getDBType()
	{
		return getPropertyAsInt("DBTYPE", 0);
	}

	public boolean setDBType(int _nDBType) throws WCMException
	{
		return setProperty("DBTYPE", _nDBType);
	}

	// ////////////////////////////////////////////////////
	public int getLength()
	{
		return getPropertyAsInt("DBLENGTH", 0);
	}

	public boolean setLength(int _nLength) throws WCMException
	{
		return setProperty("DBLENGTH", _nLength);
	}

	// ////////////////////////////////////////////////////
	public int getScale()
	{
		return getPropertyAsInt("DBSCALE", 0);
	}

	public boolean setScale(int _nScale) throws WCMException
	{
		return setProperty("DBSCALE", _nScale);
	}

	// ////////////////////////////////////////////////////
	public boolean isFromMainTable()
	{
		return getPropertyAsBoolean("FromMainTable", false);
	}

	public boolean setFromMainTable(boolean _bFromMainTable) throws WCMException
	{
		return setProperty("FromMainTable", _bFromMainTable);
	}

	// ////////////////////////////////////////////////////
	public int getFieldGroupId()
	{
		return getPropertyAsInt("FIELDGROUPID", 0);
	}

	public boolean setFieldGroupId(int _nFieldGroupId) throws WCMException
	{
		return setProperty("FIELDGROUPID", _nFieldGroupId);
	}

	// ////////////////////////////////////////////////////
	public int getRelationViewId()
	{
		return getPropertyAsInt("RELATIONVIEWID", 0);
	}

	public boolean setRelationViewId(int _nRelationViewId) throws WCMException
	{
		return setProperty("RELATIONVIEWID", _nRelationViewId);
	}

	// //////////////////////////////////////////////////
	private MetaDBField m_oDBField = null;

	/**
	 * Added as-is to FIELDORDER in changeOrder's UPDATE: +1 opens a gap, -1 closes one, 0 leaves
	 * rows unchanged.
	 */
	private static final int DIRECTION_MOVE_FORWARD = 1;
	private static final int DIRECTION_MOVE_BACK = -1;
	private static final int DIRECTION_MOVE_NO = 0;

	
	/**
	 * Binds this view field to the given physical field and replaces the cache. Table, id, DB
	 * name, DB type, length and scale are always overwritten; the remaining attributes are copied
	 * only when not already set, so values supplied earlier win.
	 */
	public void inheritDBFieldInfo(MetaDBField _dbField) throws WCMException
	{
			
		m_oDBField = _dbField;
		setTableName(m_oDBField.getTableName());
		setTableId(m_oDBField.getTableId());
		setDBField(m_oDBField.getId());
		setDBName(m_oDBField.getName());
		setDBType(m_oDBField.getDBType());
		setLength(m_oDBField.getLength());
		setScale(m_oDBField.getScale());

		//以下几个新建对象字段的设置，如果前端没有设置，那么这些值可以继承数据库管理的值；
		if (getProperty("ANOTHERNAME") == null)
			setAnotherName(m_oDBField.getAnotherName());
		if (getProperty("FIELDTYPE") == null)
			setType(m_oDBField.getType());
		if (getProperty("DEFAULTVALUE") == null)
			setDefaultValue(m_oDBField.getDefaultValue());
		if (getProperty("ENMVALUE") == null)
			setEnmValue(m_oDBField.getEnmValue());
		if (getProperty("CLASSID") == null)
			setClassId(m_oDBField.getClassId());
		// Falls back to the DB name set just above, so an unnamed field is named after its column.
		if (getProperty("FIELDNAME") == null)
			setName(getDBName());
		if (getProperty("NOTNULL") == null)
			setNotNull(m_oDBField.getPropertyAsBoolean("NOTNULL",false));
		//NOTEDIT
		if (getProperty("NOTEDIT") == null)
			setEditable(!m_oDBField.getPropertyAsBoolean("NOTEDIT",false));
		if (getProperty("HIDDENFIELD") == null)
			setHidden(m_oDBField.getPropertyAsBoolean("HIDDENFIELD",false));
		
		if (getProperty("Radorchk") == null)
			setRadioOrCheck(m_oDBField.getPropertyAsBoolean("Radorchk",false));
	}

	// CMSObj方法覆盖
	public boolean isValid() throws WCMException
	{
		// Stays 0 when an edit leaves FIELDTYPE unchanged, which skips the length logic below.
		int fieldType = 0;
		if (isAddMode())
		{
			// In add mode the table, table id, physical field and view must all be set beforehand,
			// or error 1106 is thrown.
			if (getProperty("TABLENAME") == null)
				throw new WCMException(1106, I18NMessage.get(MetaViewField.class, "MetaViewField.label2", "属性TableName没有设置(ViewFieldInfo.isValid)"));
			if (getProperty("TABLEID") == null)
				throw new WCMException(1106, I18NMessage.get(MetaViewField.class, "MetaViewField.label3", "属性TableId没有设置(ViewFieldInfo.isValid)"));
			if (getProperty("DBFIELD") == null)
				throw new WCMException(1106, I18NMessage.get(MetaViewField.class, "MetaViewField.label4", "属性DBField没有设置(ViewFieldInfo.isValid)"));
			if (getProperty("ViewId") == null)
				throw new WCMException(1106, I18NMessage.get(MetaViewField.class, "MetaViewField.label5", "属性OwnerView没有设置(ViewFieldInfo.isValid)"));

			// Must run before the defaults below: it loads and caches the physical field, and
			// throws if the DBFIELD id has no record.
			MetaDBField oDBField = getDBField();// 这条语句必须执行
			// 属性设置为与字段定义相同
			if (getProperty("ANOTHERNAME") == null)
				setAnotherName(oDBField.getAnotherName());
			if (getProperty("FIELDTYPE") == null)
				setType(oDBField.getType());
			if (getProperty("DBFIELDNAME") == null)
				setDBName(oDBField.getName());
			if (getProperty("DEFAULTVALUE") == null)
				setDefaultValue(oDBField.getDefaultValue());
			if (getProperty("ENMVALUE") == null)
				setEnmValue(oDBField.getEnmValue());
			if (getProperty("CLASSID") == null)
				setClassId(oDBField.getClassId());

			if (getProperty("FIELDNAME") == null)
				setName(getDBName());
			if (getProperty("INDETAIL") == null)
				setInDetail(true);
			if (getProperty("TITLEFIELD") == null)
				setTitleField(false);
			if (getProperty("SearchField") == null)
				setSearchField(false);
			if (getProperty("IdentityField") == null)
				setIdentityField(false);
			if (getProperty("NotNull") == null)
				setNotNull(false);
			if (getProperty("InMultiTable") == null)
				setInMultiTable(false);

			// Read only after the defaults above, so a type inherited from the physical field is
			// used.
			fieldType = getType();
		}
		else
		{
			// An edit with no changed properties is rejected with error 1107; otherwise only a
			// pending new FIELDTYPE drives the length logic.
			if (!isModified())
				throw new WCMException(1107, I18NMessage.get(MetaViewField.class, "MetaViewField.label6", "对象属性没有更改(ViewFieldInfo.isValid)"));
			fieldType = getNewPropertyAsInt("FIELDTYPE", 0);
		}
		if (fieldType != 0)
		{
			MetaDataType oCurrMetaDataType = null;
			// 当从数据库中选择变量的时候，使用这个默认的长度
			if (fieldType == 1)
			{
				// Type 1 takes its data type from the DB type table keyed by DBTYPE; every other
				// type is looked up in DATA_TYPES by the type itself.
				oCurrMetaDataType = MetaDataConstants.DB_DATA_TYPES.getDataTypeById(getDBType());
			}
			else
			{
				oCurrMetaDataType = MetaDataConstants.DATA_TYPES.getDataTypeById(fieldType);
			}
			// A new field gets the type's maximum length only when no length was given; an edited
			// field gets it only when the new type differs from getType() and no new DBLENGTH is
			// pending.
			if (isAddMode() && getProperty("DBLENGTH") == null)
				setLength(oCurrMetaDataType.getMaxLength());
			else if (!isAddMode() && getType() != fieldType && getNewProperty("DBLENGTH") == null)
				setLength(oCurrMetaDataType.getMaxLength());
			
			// CLOB, TIMESTAMP and INTEGER columns (java.sql.Types) always get length 0, overriding
			// any length set just above.
			if (getDBType() == Types.CLOB || getDBType() == Types.TIMESTAMP || getDBType() == Types.INTEGER)
				setLength(0);
		}

		final String SQL_QUERY_SIMMILAR = "select " + DB_ID_NAME + " from " + DB_TABLE_NAME
				+ " where ViewId=? and DBField=? and " + DB_ID_NAME + "<>?";

		// 判断视图中是否已有字段关联同一物理字段
		int[] arrParams = new int[3];
		arrParams[0] = getViewId();
		arrParams[1] = getDBFieldId();
		arrParams[2] = getId();
		// Looks for another row in the same view bound to the same physical field, excluding this
		// id; any positive id found counts as a conflict.
		int nExistsId = DBManager.getDBManager().sqlExecuteIntQuery(SQL_QUERY_SIMMILAR, arrParams);
		if (nExistsId > 0)
		{
			throw new WCMException(I18NMessage.get(MetaViewField.class, "MetaViewField.label7", "视图中已经有字段和指定的物理字段关联！[ViewId=") + getViewId() + ", DBFieldId="
					+ getDBFieldId() + ", CurrId=" + getId() + "]");
		}
		// Runs last, so sibling rows are renumbered in the database only after every check above
		// has passed.
		changeOrder();
		return true;
	}

	public void insert(User _currUser) throws WCMException
	{
		// Does nothing unless the object is new and has changes; ClassId defaults to 0 before the
		// inherited insert.
		if (isAddMode() && isModified())
		{
			if (getProperty("ClassId") == null)
				setClassId(0);
			super.insert(_currUser);
		}
	}

	/**
	 * Computes this field's new order and the range of sibling rows to shift, then runs one UPDATE
	 * over that range. The ranges in edit mode start after or end before the old position, so this
	 * row is never shifted itself.
	 */
	private void changeOrder() throws WCMException
	{
		int nMoveBeginAt = 0;
		int nMoveEndAt = 0;
		int nNewOrder;

		int nMoveDirection = DIRECTION_MOVE_NO;
		if (isAddMode())
		{
			nNewOrder = getOrder();
			int nMaxOrder = getMaxOrder();
			// -1 means append: with max 5 the field gets order 6 and no rows move.
			if (nNewOrder == -1)
			{
				nNewOrder = nMaxOrder + 1;
				this.setOrder(nNewOrder);
				return;
			}
			// insert
			nMoveDirection = DIRECTION_MOVE_FORWARD;
			nMoveEndAt = nMaxOrder;
			nMoveBeginAt = nNewOrder;
		}
		else
		{
			// Nothing to do when FIELDORDER was not changed.
			if (!isChangeProperty("FIELDORDER"))
				// 没有修改排序信息
				return;
			nNewOrder = getNewPropertyAsInt("FIELDORDER", -1);
			if (nNewOrder == -1)
			{
				int nMaxOrder = getMaxOrder();

				// Moving to the end. If PARENTID changed, the field takes max+1 with no shift; if
				// it is already last it keeps its order; otherwise, e.g. old 2 and max 5, rows 3
				// to 5 become 2 to 4 and the field takes 5.
				if (isChangeProperty("PARENTID"))
				{
					nNewOrder = nMaxOrder + 1;
				}
				else if (nMaxOrder == getOrder())
				{
					nNewOrder = getOrder();
				}
				else
				{
					// 后移动排序
					nMoveDirection = DIRECTION_MOVE_BACK;
					nMoveEndAt = nMaxOrder;
					nMoveBeginAt = getOrder() + 1;
					nNewOrder = nMaxOrder;
				}
			}
			else if (nNewOrder > getOrder())
			{
				// 将原位置之后到新位置之间的记录统一前移
				nNewOrder = nNewOrder - 1;
				nMoveDirection = DIRECTION_MOVE_BACK;
				nMoveEndAt = nNewOrder;
				nMoveBeginAt = getOrder() + 1;
			}
			else
			{
				// Moving earlier, e.g. old 5 and new 2: rows 2 to 4 become 3 to 5 and the field
				// takes 2.
				nMoveDirection = DIRECTION_MOVE_FORWARD;
				nMoveEndAt = getOrder() - 1;
				nMoveBeginAt = nNewOrder;
			}
		}
		// With direction 0 the range stays 0 to 0 and the UPDATE adds 0, so no row changes.
		String sRegionWhere = "FIELDORDER>=" + nMoveBeginAt + " AND FIELDORDER <= "
				+ nMoveEndAt + " and ViewId=" + getViewId();
		String sMoveSql = "UPDATE " + DB_TABLE_NAME + " SET FIELDORDER = FIELDORDER+("
				+ nMoveDirection + ") WHERE " + sRegionWhere;
		DBManager.getDBManager().sqlExecuteUpdate(sMoveSql);
		setOrder(nNewOrder);
	}

	/**
	 * Highest FIELDORDER among rows of this field's view, as returned by the integer query.
	 */
	private int getMaxOrder() throws WCMException
	{
		final String SQL_QUERY_MAX_ORDER = "select max(FIELDORDER) from " + DB_TABLE_NAME + " where ViewId=?";

		int[] arrParents = new int[1];
		arrParents[0] = getViewId();
		int nMaxOrder = DBManager.getDBManager().sqlExecuteIntQuery(SQL_QUERY_MAX_ORDER, arrParents);
		return nMaxOrder;
	}

	// 根据ClassId获取分类名称
	public String getClassName()
	{
		// Returns an empty string for class id 0, for an id with no record, or when the lookup
		// throws (the exception is printed).
		int nClassId = getClassId();
		if (nClassId == 0)
			return "";
		try
		{
			ClassInfo oClassInfo = ClassInfo.findById(getClassId());
			if (oClassInfo == null)
				return "";
			return oClassInfo.getName();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return "";
	}

	// ////////////////////////////////////////////////////
	// 缓存的字段类型
	private MetaDataType m_oMetaDataType = null;

	/**
	 * Cached on first call; a later setType does not refresh the description.
	 */
	public String getTypeDesc()
	{
		if (m_oMetaDataType == null)
			m_oMetaDataType = MetaDataConstants.DATA_TYPES.getDataTypeById(getType());
		return m_oMetaDataType.getDataTypeDesc();
	}

	// ////////////////////////////////////////////////////
	// 缓存的物理字段类型
	private MetaDataType m_oMetaDBDataType = null;

	public String getDBTypeDesc()
	{
		// Cached on first call from DBTYPE; a later setDBType does not refresh it.
		if (m_oMetaDBDataType == null)
			m_oMetaDBDataType = MetaDataConstants.DB_DATA_TYPES.getDataTypeById(getDBType());
		return m_oMetaDBDataType.getDataTypeDesc();
	}

	// 获取某一些领域的枚举值
	public HashMap getEnmValueMap(boolean _bValueAsKey)
	{
		// Parses ENMVALUE as "~"-separated items of the form label`value. For "Yes`1~No`0" this
		// gives {Yes=1, No=0}, or {1=Yes, 0=No} when _bValueAsKey is true. An item without a
		// backtick maps to itself, and a repeated key keeps the later entry.
		HashMap map = new HashMap();
		String enmValue = getEnmValue();
		String[] items = enmValue.split("~");
		for (int i = 0; i < items.length; i++)
		{
			String[] item = items[i].split("`");
			if (_bValueAsKey)
			{
				map.put(item.length > 1 ? item[1] : item[0], item[0]);
			}
			else
			{
				map.put(item[0], item.length > 1 ? item[1] : item[0]);
			}
		}
		return map;
	}

	//根据标签获取值；
	public String getValueFromLabel(String _sLabel)
	{
		// Returns the value of the first item whose label contains _sLabel as a substring, e.g.
		// "es" on "Yes`1~No`0" gives "1"; returns null when none matches.
		String enmValue = getEnmValue();
		String[] items = enmValue.split("~");
		for (int i = 0; i < items.length; i++)
		{
			String[] item = items[i].split("`");
			if(item[0].indexOf(_sLabel) >= 0)
			{
				return item.length > 1 ? item[1] : item[0];
			}
		}
		return null;
	}

	//模糊获取
	public String[] getValuesFromLabel(String _sLabel)
	{
		// Like getValueFromLabel but collects every match; an empty ENMVALUE gives an empty array.
		String enmValue = getEnmValue();
		if(CMyString.isEmpty(enmValue))
			return new String[0];
		String[] items = enmValue.split("~");
		// Sized for the worst case of every item matching, then trimmed to the match count below.
		String[] aTemp = new String[items.length];
		int index = 0;
		for (int i = 0; i < items.length; i++)
		{
			String[] item = items[i].split("`");
			if (item[0].indexOf(_sLabel) >= 0)
			{
				aTemp[index++] = item.length > 1 ? item[1] : item[0];
			}
		}
		String[] aResult = new String[index];
		System.arraycopy(aTemp, 0, aResult, 0 , index);
		return aResult;
	}

	// 查找部分
	public static final MetaViewField findById(int _nId) throws WCMException
	{
		// Zero or negative ids return null without a lookup.
		if (_nId <= 0)
			return null;			
		return (MetaViewField) BaseObj.findById(MetaViewField.class, _nId);
	}

	public static final MetaViewField createNewInstance() throws WCMException
	{
		return (MetaViewField) BaseObj.createNewInstance(MetaViewField.class);
	}
	
	public static final MetaViewField findByKey(Object _oKey) throws WCMException
	{
		return (MetaViewField) BaseObj.findByKey(MetaViewField.class, _oKey);
	}



	//是否隐藏；
	public boolean isHidden()
	{
		return getPropertyAsBoolean("HIDDENFIELD", false);
	}

	public boolean setHidden(boolean _zHidden) throws WCMException
	{
		return setProperty("HIDDENFIELD", _zHidden);
	}

	//是否可以编辑；
	public boolean isEditable()
	{
		// Stored inverted: editable is the absence of NOTEDIT, so an unset property means
		// editable.
		return !getPropertyAsBoolean("NOTEDIT", false);
	}

	public boolean setEditable(boolean _zEditable) throws WCMException
	{
		return setProperty("NOTEDIT", !_zEditable);
	}

	public boolean isInMultiTable() throws WCMException
	{
		return getPropertyAsBoolean("INMULTITABLE", false);
	}

	public boolean setInMultiTable(boolean _zInMultiTable) throws WCMException
	{
		return setProperty("INMULTITABLE", _zInMultiTable);
	}
}
