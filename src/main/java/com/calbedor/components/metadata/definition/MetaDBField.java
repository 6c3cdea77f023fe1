/*
 * Represents one column definition stored as a row of XWCMDBFIELDINFO. Typed getters and setters
 * read and write named properties on the inherited property store and fall back to defaults when a
 * property is unset, such as 0 for length and 3 for scale. isValid checks required properties in
 * add mode, fills defaults and derives the column length from the data type tables in
 * MetaDataConstants. Type descriptions and the SQL type cache their resolved MetaDataType in
 * instance fields on first use. Static helpers load, create or find records through BaseObj.
 */
package com.calbedor.components.metadata.definition;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.metadata.MetaDataConstants;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

import java.sql.Types;
import java.util.HashMap;

/**
 * 元数据：字段信息
 * 
 */

public class MetaDBField extends CMSObj
{

	/**
	 * Type code returned by getWCMType; BaseObj-based code uses it to tell field records apart
	 * from other object kinds.
	 */
	public static final int OBJ_TYPE = 1269981572;

	public static final String DB_TABLE_NAME = "XWCMDBFIELDINFO";

	public static final String DB_ID_NAME = "DBFIELDINFOID";

	public static final String DB_FIELD_DBNAME_NAME = "FIELDNAME";
	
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

	/**
	 * 字段表名
	 */
	public String getTableName()
	{
		return getPropertyAsString("TABLENAME");
	}

	/**
	 * 设置字段表名
	 */
	public boolean setTableName(String nTableName) throws WCMException
	{
		return setProperty("TABLENAME", nTableName);
	}

	/**
	 * 字段表名ID
	 */
	public int getTableId()
	{
		return getPropertyAsInt("TABLEID", 0);
	}

	/**
	 * 设置字段表名ID
	 */
	public boolean setTableId(int nTableId) throws WCMException
	{
		return setProperty("TABLEID", nTableId);
	}

	/**
	 * 字段名称
	 */
	public String getName()
	{
		return getPropertyAsString("FIELDNAME");
	}

	/**
	 * 设置字段名称
	 */
	public boolean setName(String nName) throws WCMException
	{
		return setProperty("FIELDNAME", nName);
	}

	/**
	 * 字段别名
	 */
	public String getAnotherName()
	{
		return getPropertyAsString("ANOTHERNAME");
	}

	/**
	 * 设置字段别名
	 */
	public boolean setAnotherName(String nAnotherName) throws WCMException
	{
		return setProperty("ANOTHERNAME", nAnotherName);
	}

	/**
	 * 应用类型
	 */
	public int getType()
	{
		return getPropertyAsInt("FIELDTYPE", 0);
	}

	/**
	 * 设置应用类型
	 */
	public boolean setType(int nType) throws WCMException
	{
		return setProperty("FIELDTYPE", nType);
	}

	/**
	 * 数据库类型
	 */
	public int getDBType()
	{
		return getPropertyAsInt("DBTYPE", 0);
	}

	/**
	 * 设置数据库类型
	 */
	public boolean setDBType(int nDBType) throws WCMException
	{
		return setProperty("DBTYPE", nDBType);
	}

	/**
	 * 长度
	 */
	public int getLength()
	{
		return getPropertyAsInt("DBLENGTH", 0);
	}

	/**
	 * 设置长度
	 */
	public boolean setLength(int nLength) throws WCMException
	{
		return setProperty("DBLENGTH", nLength);
	}

	/**
	 * 小数位数
	 */
	public int getScale()
	{
		// Falls back to 3 only when DBSCALE is absent; isValid writes 0 into DBSCALE on insert
		// when it was never set.
		return getPropertyAsInt("DBSCALE", 3);
	}

	/**
	 * 设置小数位数
	 */
	public boolean setScale(int nScale) throws WCMException
	{
		return setProperty("DBSCALE", nScale);
	}

	/**
	 * 默认值
	 */
	public String getDefaultValue()
	{
		return getPropertyAsString("DEFAULTVALUE");
	}

	/**
	 * 设置默认值
	 */
	public boolean setDefaultValue(String nDefaultValue) throws WCMException
	{
		return setProperty("DEFAULTVALUE", nDefaultValue);
	}

	/**
	 * 校验关键字
	 */
	public String getValidator()
	{
		return getPropertyAsString("Validator");
	}

	/**
	 * 设置校验关键字
	 */
	public boolean setValidator(String nValidator) throws WCMException
	{
		return setProperty("Validator", nValidator);
	}

	/**
	 * 枚举值
	 */
	public String getEnmValue()
	{
		return getPropertyAsString("ENMVALUE");
	}

	/**
	 * 设置枚举值
	 */
	public boolean setEnmValue(String nEnmValue) throws WCMException
	{
		return setProperty("ENMVALUE", nEnmValue);
	}

	/**
	 * 是否非空
	 */
	public boolean isNotNull()
	{
		return getPropertyAsBoolean("NOTNULL", false);
	}

	/**
	 * 设置是否非空
	 */
	public boolean setNotNull(boolean nNotNull) throws WCMException
	{
		return setProperty("NOTNULL", nNotNull);
	}

	/**
	 * 单选多选
	 */
	public boolean isRadioOrCheck()
	{
		return getPropertyAsBoolean("Radorchk", false);
	}

	/**
	 * 设置属性单选多选
	 */
	public boolean setRadioOrCheck(boolean nRadioOrCheck) throws WCMException
	{
		return setProperty("Radorchk", nRadioOrCheck);
	}

	/**
	 * 类型字段关联的类型ID
	 */
	public int getClassId()
	{
		return getPropertyAsInt("CLASSID", 0);
	}

	/**
	 * 设置类型字段关联的类型ID
	 */
	public boolean setClassId(int nClassId) throws WCMException
	{
		return setProperty("CLASSID", nClassId);
	}

	/**
	 * 保存状态校验
	 */
	public boolean isValid() throws WCMException
	{
		// Stays 0 unless set below; 0 skips the whole length derivation at the end.
		int nFieldType = 0;
		// In add mode every identifying property must be present; each missing one throws error
		// 1106 with its own message key.
		if (isAddMode())
		{
			if (getProperty("TABLENAME") == null)
				throw new WCMException(1106, I18NMessage.get(MetaDBField.class,
						"MetaDBField.label1",
						"属性TableName没有设置(DBFieldInfo.isValid)"));
			if (getProperty("TABLEID") == null)
				throw new WCMException(1106, I18NMessage.get(MetaDBField.class,
						"MetaDBField.label2",
						"属性TableId没有设置(DBFieldInfo.isValid)"));
			if (getProperty("FIELDNAME") == null)
				throw new WCMException(1106, I18NMessage.get(MetaDBField.class,
						"MetaDBField.label3",
						"属性Name没有设置(DBFieldInfo.isValid)"));
			if (getProperty("ANOTHERNAME") == null)
				throw new WCMException(1106, I18NMessage.get(MetaDBField.class,
						"MetaDBField.label4",
						"属性AnotherName没有设置(DBFieldInfo.isValid)"));
			if (getProperty("FIELDTYPE") == null)
				throw new WCMException(1106, I18NMessage.get(MetaDBField.class,
						"MetaDBField.label5",
						"属性Type没有设置(DBFieldInfo.isValid)"));
			if (getProperty("DBTYPE") == null)
				throw new WCMException(1106, I18NMessage.get(MetaDBField.class,
						"MetaDBField.label6",
						"属性DBType没有设置(DBFieldInfo.isValid)"));
			

			// Optional properties get explicit defaults so the inserted row carries scale 0, class
			// 0 and not-null false.
			if (getProperty("DBSCALE") == null)
				setScale(0);
			if (getProperty("CLASSID") == null)
				setClassId(0);
			if (getProperty("NotNull") == null)
				setNotNull(false);
			// A new record uses its own type; an edited one uses the pending FIELDTYPE.
			nFieldType = getType();
		}
		else
		{
			// An edit with no changed property is rejected with 1107, so callers must set at least
			// one property before validating.
			if (!isModified())
				throw new WCMException(1107, I18NMessage.get(MetaDBField.class,
						"MetaDBField.label7",
						"对象属性没有更改(DBFieldInfo.isValid)"));
			nFieldType = this.getNewPropertyAsInt("FIELDTYPE", 0);
		}
		MetaDataType mdtype;
		if (nFieldType != 0)
		{
			// Field type 1 resolves its data type by DB type; any other nonzero type resolves by
			// the field type itself.
			if (nFieldType == 1)
				mdtype = MetaDataConstants.DB_DATA_TYPES.getDataTypeById(getDBType());
			else
				mdtype = MetaDataConstants.DATA_TYPES.getDataTypeById(nFieldType);
			// Length defaults to the type's maximum on insert when unset, or on edit when the type
			// changes and no new DBLENGTH is given; an explicitly set length is kept.
			if (isAddMode() && getProperty("DBLENGTH") == null)
				this.setLength(mdtype.getMaxLength());
			else if (!isAddMode() && getType() != nFieldType
					&& getNewProperty("DBLENGTH") == null)
				this.setLength(mdtype.getMaxLength());
			// CLOB, TIMESTAMP and INTEGER columns always end with length 0, even after the default
			// above.
			if (getDBType() == Types.CLOB || getDBType() == Types.TIMESTAMP || getDBType() == Types.INTEGER)
				this.setLength(0);
		}
		return true;
	}
	
	/**
	 * Returns an empty string when CLASSID is 0, when no ClassInfo matches, or when the lookup
	 * throws; the exception is only printed.
	 */
	public String getClassName(){
		String className = "";
		if(getClassId() == 0){
			return className;
		}
		try {
			ClassInfo classInfo = ClassInfo.findById(getClassId());
			if(classInfo == null){
				return className;
			}
			className = classInfo.getName();
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return className;
	}
	

    /**
     * Cached result of the field-type lookup, filled once by getTypeDesc.
     */
    private MetaDataType m_oMetaDataType = null;

	public String getTypeDesc() {
		if(m_oMetaDataType == null){
			m_oMetaDataType = MetaDataConstants.DATA_TYPES.getDataTypeById(getType());
		}
        return m_oMetaDataType.getDataTypeDesc();
    }

    /**
     * Cached DB-type lookup shared by getDBTypeDesc, getSqlType and isStringField; whichever runs
     * first fills it.
     */
    private MetaDataType m_oMetaDBDataType = null;
    
    public String getDBTypeDesc() {
        if(m_oMetaDBDataType == null){
			m_oMetaDBDataType = MetaDataConstants.DB_DATA_TYPES.getDataTypeById(getDBType());
		}
        return m_oMetaDBDataType.getDataTypeDesc();
    }

    public int getSqlType() {
		if(m_oMetaDBDataType == null){
			m_oMetaDBDataType = MetaDataConstants.DB_DATA_TYPES.getDataTypeById(getDBType());
		}
        return m_oMetaDBDataType.getSqlDataType();
    }

    /**
	 * 获取该字段是否为字段串形式(判断该字段是否有明确的长度)
	 * 
	 * @return boolean（字符串形式、数值形式）
	 */
	public boolean isStringField() {
		if(m_oMetaDBDataType == null){
			m_oMetaDBDataType = MetaDataConstants.DB_DATA_TYPES.getDataTypeById(getDBType());
		}
        return m_oMetaDBDataType.isString();
	}
	
	/**
	 * 获取是否修改了属性
	 * @param indexFlag 索引标志选择
	 * @return boolean
	 */
	public boolean isModifyColumnProperties(boolean indexFlag)
	{
		// Unmodified records never report column changes.
		if( !isModified() ) return false;

		// Only length and scale count by default; indexFlag adds NotNull to the checked set.
		String[] strAll = { "DBLength", "DBSCALE" };
		if( indexFlag == true )
			strAll = new String[] { "NotNull", "DBLength", "DBSCALE" };

		for( int i = 0; i < strAll.length; i++ )
			if( isChangeProperty(strAll[i] ) == true )
				return true;

		// With no direct change found, only edit mode can still report true, through a type
		// change.
		if( isAddMode() == false )
		{
			// Type 12, and type 1 stored as CLOB, never report a change here.
			if( this.getType() == 12 )
			{
				return false;
			}
			else if( this.getType() == 1
					 && this.getDBType() == Types.CLOB )
			{
				return false;
			}
			else
			{
				// True only when the pending field type differs from the current one and no new
				// DBLENGTH was given, because isValid will then reset the length to the new type's
				// maximum.
				if( this.getType() != this.getNewPropertyAsInt("fieldType", 0)
						&& this.getNewProperty("DBLENGTH") == null )
					return true;
				else
					return false;
			}
		}else
			return false;
	}
	
	/**
	 * Splits ENMVALUE on '~' into entries and each entry on the backtick into value and label; for
	 * "a`Apple~b", keyIsName false gives {a=Apple, b=b} and true gives {Apple=a, b=b}. An entry
	 * without a label maps to itself, and a later duplicate key replaces an earlier one.
	 */
	public HashMap getEnmValueMap(boolean keyIsName)
	{
		HashMap map = new HashMap();
		String enmValue = this.getEnmValue();
		String[] enms = enmValue.split("~");
		for(int i=0;i<enms.length;i++)
		{
			String value = enms[i];
			String[]enmvalues = value.split("`");
			if(keyIsName)
				map.put(enmvalues.length>1?enmvalues[1]:enmvalues[0],enmvalues[0]);
			else
				map.put(enmvalues[0],enmvalues.length > 1?enmvalues[1]:enmvalues[0]);
		}
		
		return map;		
	}

	/**
	 * 表定义
	 */
	public MetaDBTable getMetaDBTable() throws WCMException{
		// getTableId returns 0 when TABLEID is unset, and findById answers null for that without a
		// lookup.
		return MetaDBTable.findById(getTableId());
	}
	
	public final static MetaDBField findById(int nId) throws WCMException {
		// Ids of 0 or below return null without touching storage.
		if(nId <= 0) return null;
		return (MetaDBField)BaseObj.findById(MetaDBField.class, nId);
	}
	

	public final static MetaDBField createNewInstance() throws WCMException {
		return (MetaDBField)BaseObj.createNewInstance(MetaDBField.class);
	}

	public final static MetaDBField findByKey(Object __anyObj) throws WCMException {
		return (MetaDBField) BaseObj.findByKey(MetaDBField.class, __anyObj);
	}
}
