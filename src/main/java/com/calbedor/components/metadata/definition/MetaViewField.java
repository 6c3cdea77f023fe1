/*
 * Represents one field of a metadata view as a persistent row in XWCMVIEWFIELDINFO, and keeps each
 * attribute as a named property read and written through CMSObj. inheritDBFieldInfo or getDBField
 * links the field to its physical field (MetaDBField) and caches that object in m_oDBField.
 * isValid runs before the row is saved: in add mode it fills unset attributes from the physical
 * field, derives DBLENGTH from the data type, and rejects a second view field bound to the same
 * physical field. It then calls changeOrder, which shifts the FIELDORDER of sibling rows in the
 * same view. The enum helpers parse the ENMVALUE string into labels and stored values.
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

import java.util.HashMap;

/**
 * 文档的内容属性
 * 该类中的属性值为元数据表字段的超集
 * 
 */

public class	MetaViewField extends CMSObj 
{
	/**
	 * Type code returned by getWCMType.
	 */
	public static final int OBJ_TYPE = 1886731157;
	
	/**
	 * Used by getDbTableName and also pasted directly into the raw SQL in isValid, changeOrder and
	 * getMaxOrder.
	 */
	public static final String DB_TABLE_NAME = "XWCMVIEWFIELDINFO";
	public static final String DB_ID_NAME = "VIEWFIELDINFOID";
	
	/**
	 * Same column key that getDBType and setDBType read and write.
	 */
	public static final String DB_FIELD_DBTYPE_NAME = "DBTYPE";

	// 覆写
	public String getDbTableName() {
		return DB_TABLE_NAME;
	}
	// 覆写
	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	public int getWCMType() {
		return OBJ_TYPE;
	}

	//
	public String getTableName() 
	{
		return getPropertyAsString("TABLENAME");
	}

	public boolean setTableName(String value) throws WCMException 
	{
		return setProperty("TABLENAME",value);
	}

	//
	public int getTableId() 
	{
		// Returns 0 when TABLEID is unset.
		return getPropertyAsInt("TABLEID",0);
	}

	public boolean setTableId(int value) throws WCMException 
	{
		return setProperty("TABLEID",value);
	}

	//
	public String getName() 
	{
		return getPropertyAsString("FIELDNAME");
	}

	public boolean setName(String value) throws WCMException 
	{
		return setProperty("FIELDNAME",value);
	}

	//
	public String getDBName() 
	{
		return getPropertyAsString("DBFIELDNAME");
	}

	public boolean setDBName(String value) throws WCMException 
	{
		return setProperty("DBFIELDNAME",value);
	}

	//
	public String getAnotherName() 
	{
		return getPropertyAsString("ANOTHERNAME");
	}

	public boolean setAnotherName(String value) throws WCMException 
	{
		return setProperty("ANOTHERNAME",value);
	}

	//
	public int getType() 
	{
		return getPropertyAsInt("FIELDTYPE",0);
	}

	public boolean setType(int value) throws WCMException 
	{
		return setProperty("FIELDTYPE",value);
	}

	//
	public String getDefaultValue() 
	{
		return getPropertyAsString("DEFAULTVALUE");
	}

	public boolean setDefaultValue(String value) throws WCMException 
	{
		return setProperty("DEFAULTVALUE",value);
	}
	
	
	/**
	 * Cached physical field. Once inheritDBFieldInfo or getDBField sets it, getDBField returns it
	 * without another lookup.
	 */
	private MetaDBField m_oDBField = null;
	// -------
	public void inheritDBFieldInfo(MetaDBField schemaDBField) throws WCMException
	{
		// Cached first, so later getDBField calls reuse this object instead of loading it by id.
		m_oDBField = schemaDBField;

		// Location and storage attributes are always overwritten, so they match the physical
		// column.
		setTableName(m_oDBField.getTableName());
		setTableId(m_oDBField.getTableId());
		setDBField(m_oDBField.getId());
		setDBName(m_oDBField.getName());

		setDBType(m_oDBField.getDBType());
		setLength(m_oDBField.getLength());
		setScale(m_oDBField.getScale());

		// Descriptive attributes are copied only when this view field has no value of its own, so
		// values already set on the view field are kept.
		if ( getProperty("ANOTHERNAME") == null )
			setAnotherName(m_oDBField.getAnotherName());
		if ( getProperty("FIELDTYPE") == null )
			setType(m_oDBField.getType());
		if ( getProperty("DEFAULTVALUE") == null )
			setDefaultValue(m_oDBField.getDefaultValue());
		if(getProperty("ENMVALUE") == null)
		{
			setEnmValue(m_oDBField.getEnmValue());
		}
			
		if ( getProperty("CLASSID") == null )
			setClassId(m_oDBField.getClassId());
	
		// Falls back to the DB name. setDBName has already run, so getDBName returns the copied
		// name here.
		if ( getProperty("FIELDNAME") == null )
			setName(getDBName());

	
		if ( getProperty("NOTNULL") == null )
			setNotNull(m_oDBField.getPropertyAsBoolean("NOTNULL",false));
		// The source stores NOTEDIT directly; passing its negation to setEditable, which negates
		// again, copies NOTEDIT unchanged.
		if ( getProperty("NOTEDIT") == null )
			setEditable(!m_oDBField.getPropertyAsBoolean("NOTEDIT",false));
		if ( getProperty("HIDDENFIELD") == null )
			setHidden(m_oDBField.getPropertyAsBoolean("HIDDENFIELD",false));

		if ( getProperty("Radorchk") == null )
			setRadioOrCheck(m_oDBField.getPropertyAsBoolean("Radorchk",false));
	}


	//
	// 枚举值：以~分隔，每个元素以`分隔为两个部分(显示值，存储值)
	public String getEnmValue() 
	{
		// Defaults to an empty string, so callers that split it never get null. "".split("~")
		// yields one empty element.
		return getPropertyAsString("ENMVALUE","");
	}

	public boolean setEnmValue(String value) throws WCMException 
	{
		return setProperty("ENMVALUE",value);
	}

	public boolean isNotNull() 
	{
		return getPropertyAsBoolean("NOTNULL",false);
	}

	public boolean setNotNull(boolean value) throws WCMException 
	{
		return setProperty("NOTNULL",value);
	}

	//
	public boolean isRadioOrCheck() 
	{
		return getPropertyAsBoolean("Radorchk",false);
	}

	public boolean setRadioOrCheck(boolean value) throws WCMException 
	{
		return setProperty("Radorchk",value);
	}
	
	//
	// 字频ID(>0--指示是字频)
	public int getClassId() 
	{
		return getPropertyAsInt("CLASSID",0);
	}

	public boolean setClassId(int value) throws WCMException 
	{
		return setProperty("CLASSID",value);
	}

	//
	public int getViewId() 
	{
		// Stored under the key ViewId; 0 when unset. The SQL in isValid and changeOrder uses it to
		// scope queries to one view.
		return getPropertyAsInt("ViewId",0);
	}

	public boolean setView(int value) throws WCMException 
	{
		return setProperty("ViewId",value);
	}

	public int getOrder() 
	{
		return getPropertyAsInt("FIELDORDER",0);
	}

	public boolean setOrder(int value) throws WCMException 
	{
		return setProperty("FIELDORDER",value);
	}

	//
	public boolean isInOutline() 
	{
		return getPropertyAsBoolean("INOUTLINE",false);
	}

	public boolean setInOutline(boolean value) throws WCMException 
	{
		return setProperty("INOUTLINE",value);
	}

	//
	public boolean isInDetail() 
	{
		// Unlike the other flags, INDETAIL reads as true when unset.
		return getPropertyAsBoolean("INDETAIL",true);
	}

	public boolean setInDetail(boolean value) throws WCMException 
	{
		return setProperty("INDETAIL",value);
	}

	//
	public boolean isSearchField() 
	{
		return getPropertyAsBoolean("SEARCHFIELD",false);
	}

	public boolean setSearchField(boolean value) throws WCMException 
	{
		return setProperty("SEARCHFIELD",value);
	}

	//
	public boolean isTitleField() 
	{
		return getPropertyAsBoolean("TITLEFIELD",false);
	}

	public boolean setTitleField(boolean value) throws WCMException
	{
		return setProperty("TITLEFIELD",value);
	}
	
	public boolean isIdentityField() 
	{
		return getPropertyAsBoolean("IDENTITYFIELD",false);
	}

	public boolean setIdentityField(boolean value) throws WCMException 
	{
		return setProperty("IDENTITYFIELD",value);
	}

	public boolean isHidden() 
	{
		return getPropertyAsBoolean("HIDDENFIELD",false);
	}

	public boolean setHidden(boolean value) throws WCMException 
	{
		return setProperty("HIDDENFIELD",value);
	}

	public boolean isEditable() 
	{
		// Stored inverted as NOTEDIT, so a field with no NOTEDIT value counts as editable.
		return ! getPropertyAsBoolean("NOTEDIT",false);
	}

	public boolean setEditable(boolean value) throws WCMException 
	{
		return setProperty("NOTEDIT",!value);
	}

	//
	public int getDBFieldId() 
	{
		return getPropertyAsInt("DBFIELD",0);
	}

	/**
	 * Loads the physical field by the DBFIELD id on first use. If the lookup returns null, it
	 * throws with that id appended to the message.
	 */
	public MetaDBField getDBField() throws WCMException 
	{
		if ( m_oDBField == null )
		{
			m_oDBField = MetaDBField.findById( getDBFieldId() );
			if ( m_oDBField == null )
			{
				throw new WCMException( I18NMessage.get(MetaViewField.class,"MetaViewField.label1","相关的物理字段不存在![ID=") + getDBFieldId() + "]");
			}
		}
		return m_oDBField;
	}

	public boolean setDBField(int value) throws WCMException 
	{
		return setProperty("DBFIELD",value);
	}


	//
	public String getValidator() 
	{
		return getPropertyAsString("Validator");
	}

	public boolean setValidator(String value) throws WCMException 
	{
		return setProperty("Validator",value);
	}

	//
	public int getDBType() 
	{
		return getPropertyAsInt("DBTYPE",0);
	}

	public boolean setDBType(int value) throws WCMException 
	{
		return setProperty("DBTYPE",value);
	}
	//
	public int getLength() 
	{
		return getPropertyAsInt("DBLENGTH",0);
	}

	public boolean setLength(int value) throws WCMException 
	{
		return setProperty("DBLENGTH",value);
	}

	//
	public int getScale() 
	{
		return getPropertyAsInt("DBSCALE",0);
	}

	public boolean setScale(int value) throws WCMException 
	{
		return setProperty("DBSCALE",value);
	}

	//
	public boolean isFromMainTable() 
	{
		return getPropertyAsBoolean("FromMainTable",false);
	}

	public boolean setFromMainTable(boolean value) throws WCMException 
	{
		return setProperty("FromMainTable",value);
	}

	

	//
	public boolean isInMultiTable() throws WCMException 
	{
		return getPropertyAsBoolean("INMULTITABLE",false);
	}

	public boolean setInMultiTable(boolean value) throws WCMException 
	{
		return setProperty("INMULTITABLE",value);
	}

	
	//========
	public int getFieldGroupId()
	{
		return getPropertyAsInt("FIELDGROUPID",0);
	}
	
	public boolean setFieldGroupId(int ivalue) throws WCMException
	{
		return setProperty("FIELDGROUPID",ivalue);
	}
	
	public int getRelationViewId()
	{
		return getPropertyAsInt("RELATIONVIEWID",0);
	}
	
	public boolean setRelationViewId(int ivalue) throws WCMException
	{
		return setProperty("RELATIONVIEWID",ivalue);
	}

	
	/**
	 * Three cases: in add mode it checks required keys and fills defaults; an unmodified existing
	 * object throws code 1107; a modified one takes the pending FIELDTYPE value as its type. All
	 * paths that get past this then derive the length, run the duplicate check and renumber the
	 * order.
	 */
	public boolean isValid() throws WCMException 
	{
		int idtype = 0;
		
		if ( this.isAddMode() )
		{
			// Table name, table id, physical field id and owning view are all required before
			// insert; a missing one throws code 1106.
			if ( getProperty("TABLENAME") == null )
			{
				throw new WCMException(1106,I18NMessage.get(MetaViewField.class,"MetaViewField.label2","属性TableName没有设置(ViewFieldInfo.isValid)"));
			}
			if ( getProperty("TABLEID") == null )
			{
				throw new WCMException(1106,I18NMessage.get(MetaViewField.class,"MetaViewField.label3","属性TableId没有设置(ViewFieldInfo.isValid)"));
			}
			if ( getProperty("DBFIELD") == null )
			{
				throw new WCMException(1106,I18NMessage.get(MetaViewField.class,"MetaViewField.label4","属性DBField没有设置(ViewFieldInfo.isValid)"));
			}
			if ( getProperty("ViewId") == null )
			{
				throw new WCMException(1106,I18NMessage.get(MetaViewField.class,"MetaViewField.label5","属性OwnerView没有设置(ViewFieldInfo.isValid)"));
			}


			// Throws if the physical field with this DBFIELD id cannot be found.
			MetaDBField schemaField = getDBField();
		
			if ( getProperty("ANOTHERNAME") == null )
				setAnotherName(schemaField.getAnotherName());
			if ( getProperty("FIELDTYPE") == null )
				setType(schemaField.getType());
		
			if ( getProperty("DBFIELDNAME") == null )
				setDBName(schemaField.getName());
		
			if ( getProperty("DEFAULTVALUE") == null )
				setDefaultValue(schemaField.getDefaultValue());
			if(getProperty("ENMVALUE") == null)
			{
				setEnmValue(schemaField.getEnmValue());
			}
		
			if ( getProperty("CLASSID") == null )
				setClassId(schemaField.getClassId());
		
			if ( getProperty("FIELDNAME") == null )
				setName(getDBName());
		
			if ( getProperty("INDETAIL") == null )
				setInDetail(true);
		
			if ( getProperty("TITLEFIELD") == null )
				setTitleField(false);
		
			if ( getProperty("SearchField") == null )
				setSearchField(false);
		
			if ( getProperty("IdentityField") == null )
				setIdentityField(false);
		
			if ( getProperty("NotNull") == null )
				setNotNull(false);
		
			if ( getProperty("InMultiTable") == null )
				setInMultiTable(false);
			
			idtype = getType();
		}
		else if ( ! this.isModified() )
		{
			throw new WCMException(1107,I18NMessage.get(MetaViewField.class,"MetaViewField.label6","对象属性没有更改(ViewFieldInfo.isValid)"));
		}
		else
		{
			// The pending FIELDTYPE value, with 0 as the fallback; 0 skips the length derivation
			// below.
			idtype = this.getNewPropertyAsInt("FIELDTYPE",0);
		}

		
		if ( idtype != 0 )
		{
			MetaDataType oDT = null;
			// Type id 1 resolves its data type from the DB type table using DBTYPE; any other id
			// is looked up in DATA_TYPES directly.
			if ( idtype == 1 )
			{
				oDT = MetaDataConstants.DB_DATA_TYPES.getDataTypeById( this.getDBType() );
			}
			else
			{
				oDT = MetaDataConstants.DATA_TYPES.getDataTypeById( idtype );
			}
			// On insert, DBLENGTH defaults to the type's maximum length only if no length was
			// given. On update, the length is reset only when the type changes and no new length
			// is pending.
			if ( isAddMode() && getProperty("DBLENGTH") == null)
			{
				setLength( oDT.getMaxLength() );
			}
			else
			{
				if ( ! isAddMode() && this.getType() != idtype && getNewProperty("DBLENGTH") == null )
				{
					setLength( oDT.getMaxLength() );
				}
			}
			// These DB types always end with length 0, overriding any length set above.
			if(getDBType() == 2005 || getDBType() == 93 || getDBType() == 4)
			{
				//这些数据库类型的字长默认为0.
				setLength(0);
			}
		}
	
		// Looks for another row in the same view bound to the same physical field. Excluding the
		// row's own id lets an update pass against itself; a result above 0 throws.
		if ( DBManager.getDBManager().sqlExecuteIntQuery( 
				"select VIEWFIELDINFOID from " + 
				DB_TABLE_NAME + 
				" where ViewId=? and DBField=? and VIEWFIELDINFOID<>?", 
				new int[]{getViewId(),getDBFieldId(),getId()} ) > 0 )
		{
			throw new WCMException(I18NMessage.get(MetaViewField.class,"MetaViewField.label7","视图中已经有字段和指定的物理字段关联！[ViewId=") + getViewId() + ", DBFieldId=" + getDBFieldId() + ", CurrId=" + getId() + "]");
		}

		// Runs only after every check has passed, so sibling rows are renumbered only for a valid
		// save.
		changeOrder();
		
		return true;
	}

	// ---------
	public void insert(User loginUser) throws WCMException 
	{
		// Does nothing unless the object is new and has changes. ClassId is set to 0 before the
		// super insert.
		if ( this.isAddMode() && this.isModified() )
		{
			if ( this.getProperty("ClassId") == null )
				this.setClassId(0);

			super.insert(loginUser);
		}
	}

	// --------------
	private static final int DIRECTION_MOVE_FORWARD = 1;
	/**
	 * Direction values are added directly to FIELDORDER in the UPDATE built by changeOrder.
	 */
	private static final int DIRECTION_MOVE_BACK = -1;
	private static final int DIRECTION_MOVE_NO = 0;
	
	/**
	 * Works out a range [imove, iold] of sibling orders in the same view, shifts them by imove2 in
	 * one UPDATE, then gives this field the order inew.
	 */
	private void	changeOrder() throws WCMException
	{
		int iold = 0, inew = 0, imove = 0;
		int imove2 = DIRECTION_MOVE_NO;
		if ( this.isAddMode() )
		{
			inew = this.getOrder();
			imove2 = DIRECTION_MOVE_FORWARD;
			int imax = this.getMaxOrder();
			// In add mode, -1 appends at max+1 with no shift. Otherwise rows from inew to max move
			// forward: with max 5 and inew 3, rows 3..5 become 4..6 and the new field takes 3.
			if ( inew == -1 )
			{
				this.setOrder(imax+1);
				return;
			}
			iold = imax;
			imove = inew;
		}
		else
		{
			// An update that leaves FIELDORDER unchanged does no renumbering.
			if ( ! this.isChangeProperty("FIELDORDER") )
				return;

			inew = this.getNewPropertyAsInt("FIELDORDER",-1);
			// -1 means move to the end. In the branches that leave imove, iold and imove2 at 0,
			// the UPDATE adds 0 and changes nothing.
			if ( inew == -1 )
			{
				int imax = this.getMaxOrder();
				if ( this.isChangeProperty("PARENTID") )
				{
					//移动到不同父记录下--默认调整到最大值加一
					inew = imax+1;
				}
				else
				{
					// Already last, so the order stays the same.
					if ( imax == getOrder() )
						inew = getOrder();
					else
					{
						// Move to the end: with current 2 and max 5, rows 3..5 become 2..4 and
						// this field takes 5.
						inew = imax;
						imove = this.getOrder()+1;
						iold = inew;
						imove2 = DIRECTION_MOVE_BACK;
					}
				}
			}
			else if ( inew > this.getOrder() )
			{
				//下移--当前位置以下的相应递减
				inew--;
				// Moving down: with current 2 and requested 5, inew becomes 4, rows 3..4 become
				// 2..3 and this field takes 4.
				iold = inew;
				imove = this.getOrder()+1;
				imove2 = DIRECTION_MOVE_BACK;
			}
			else
			{
				//上移
				iold = this.getOrder()-1;
				// Moving up: with current 5 and requested 2, rows 2..4 become 3..5 and this field
				// takes 2.
				imove = inew;
				imove2 = DIRECTION_MOVE_FORWARD;
			}
		}
		
		String sql = "FIELDORDER>=" + imove + " AND FIELDORDER <= " + iold +" and ViewId="+this.getViewId();
		sql = "UPDATE " + DB_TABLE_NAME + " SET FIELDORDER = FIELDORDER+("+imove2+") WHERE " + sql;
		DBManager.getDBManager().sqlExecuteUpdate(sql);

		// Only the in-memory property changes here; it is written when the object itself is saved.
		this.setOrder(inew);
	}

	private int getMaxOrder() throws WCMException
	{
		// Highest FIELDORDER among rows of this field's view.
		int imax = DBManager.getDBManager().sqlExecuteIntQuery("select max(FIELDORDER) from " + DB_TABLE_NAME + " where ViewId=?", new int[]{this.getViewId()});
		return imax;
	}


	//-----------------------------------------------
	// 获得FIELD所指向的字频名称
	public String getClassName() 
	{
		// ClassId 0 means no class. A missing record or any exception during lookup also yields an
		// empty string.
		if ( this.getClassId() == 0)
			return "";

		try
		{
			ClassInfo ci = ClassInfo.findById(this.getClassId());
			if ( ci == null )
				return "";
		
			return ci.getName();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return "";
		}
	}



	// 获得字段类型描述
	private MetaDataType m_oMetaDataType = null;
	/**
	 * The data type is resolved from FIELDTYPE once and cached; later calls reuse the cached type.
	 */
	public String getTypeDesc() 
	{
		//从类型号获得类型
		if ( m_oMetaDataType == null )
			m_oMetaDataType = MetaDataConstants.DATA_TYPES.getDataTypeById(this.getType());

		return m_oMetaDataType.getDataTypeDesc();
	}


	// 获得数据库类型描述
	private MetaDataType m_oMetaDBDataType = null;
	public String getDBTypeDesc() 
	{
		//从类型号获得类型
		if ( m_oMetaDBDataType == null )
			m_oMetaDBDataType = MetaDataConstants.DB_DATA_TYPES.getDataTypeById(this.getDBType());

		return m_oMetaDBDataType.getDataTypeDesc();
	}

	//
	public HashMap getEnmValueMap(boolean bReverse) 
	{
		// With ENMVALUE "Red`1~Blue`2" this gives {Red=1, Blue=2}, and with bReverse {1=Red,
		// 2=Blue}. An element with no backtick maps to itself, and a repeated key keeps the last
		// value.
		HashMap mapValues = new HashMap();

		String valueStr = this.getEnmValue();
		String values[] = valueStr.split("~");
		for ( int i = 0; i < values.length; i ++ )
		{
			String value[] = values[i].split("`");
			if ( bReverse )
			{
				mapValues.put( (value.length>1?value[1]:value[0]), value[0]);
			}
			else
			{
				mapValues.put( value[0], (value.length>1?value[1]:value[0]));
			}
		}
		
		return mapValues;
	}

	//
	public String getValueFromLabel(String szLabel)
	{
		String valueStr = this.getEnmValue();
		String values[] = valueStr.split("~");
		for ( int i = 0; i < values.length; i ++ )
		{
			String value[] = values[i].split("`");
			// Matches by substring, not equality, and returns the first hit. With
			// "Red`1~DarkRed`2" and label "Red" the result is "1"; null if nothing matches.
			if ( value[0].indexOf(szLabel) >= 0 )
			{
				return (value.length>1?value[1]:value[0]);
			}
		}
		
		return null;
	}

	//
	public String[] getValuesFromLabel(String szLabel)
	{
		String valueStr = this.getEnmValue();
		// Empty enum text returns an empty array.
		if ( CMyString.isEmpty(valueStr) )
			return new String[]{};
			
		String values[] = valueStr.split("~");
		// Sized for the case where every element matches, then trimmed to resultlen. With
		// "Red`1~DarkRed`2" and label "Red" the result is ["1","2"].
		String result[] = new String[values.length];
		int resultlen = 0;
		for ( int i = 0; i < values.length; i ++ )
		{
			String value[] = values[i].split("`");
			if ( value[0].indexOf(szLabel) >= 0 )
			{
				result[resultlen] = (value.length>1?value[1]:value[0]);
				resultlen ++;
			}
		}
		
		String newResult[] = new String[resultlen];
		System.arraycopy(result, 0, newResult, 0, resultlen);
		
		return newResult;
	}
	
	//===========
	public static final MetaViewField findById(int iobjid) throws WCMException
	{
		// Ids of 0 or below return null without a lookup.
		if ( iobjid <= 0 )
			return null;
	
		return (MetaViewField) BaseObj.findById(MetaViewField.class,iobjid);
	}

	//===========
	public static final MetaViewField createNewInstance() throws WCMException
	{
		return (MetaViewField) BaseObj.createNewInstance(MetaViewField.class);
	}

	/**
	 * 根据自定关键字查找对象
	 * @param value Object
	 * @return MetaViewField
	 * @throws WCMException
	 */
    public final static MetaViewField findByKey(Object value) throws WCMException
	{
		// Delegates the lookup by key value to BaseObj.findByKey for this class.
		return (MetaViewField) BaseObj.findByKey(MetaViewField.class, value);
	}
	

}
