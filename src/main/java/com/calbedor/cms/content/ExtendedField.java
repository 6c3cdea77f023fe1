/*
 * Persists an extended field: a WCMEXTFIELD record describing one extra column (table, name, type,
 * length, scale, nullability, default), kept in step with the physical column. The setters for
 * table, name and type work only in add mode and validate against DBManager metadata; isValid then
 * checks the name and that the column does not yet exist. insert writes the record and adds the
 * column, update resizes NVARCHAR columns, and delete drops the column and then the record. Each
 * of these refreshes DBManager's cached table info, and document fields are mirrored into the
 * WCMDOCBAK versions table when it exists.
 */
package com.calbedor.cms.content;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.database.DataType;

import org.apache.log4j.Logger;

/**
 * 扩展字段表WCMEXTFIELD。
 */
public class ExtendedField extends CMSObj {
	private static Logger logger = Logger.getLogger(ExtendedField.class);

	private static final char CHAR_UNDERLINE = '_';

	public static final int OBJ_TYPE = 4;

	/**
	 * DB_ID_NAME is also used directly in the SQL built by delete and by insert's rollback.
	 */
	public static final String DB_TABLE_NAME = "WCMEXTFIELD";
	public static final String DB_ID_NAME = "EXTFIELDID";

	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	public int getWCMType() {
		return OBJ_TYPE;
	}

	/**
	 * 获取TableName
	 * @return 返回表名
	 */
	public String getTableName() {
		return getPropertyAsString("TABLENAME");
	}

	/**
	 * 设置TableName
	 * @param _tableName 表名
	 * @return 修改状态
	 * @throws WCMException
	 */
	public boolean setTableName(String _tableName) throws WCMException {
		// Only a record still in add mode may choose its table; otherwise this throws code 1102.
		if (!isAddMode()) {
			throw new WCMException(1102,
					I18NMessage.get(ExtendedField.class, "ExtendedField.label1",
					"属性TableName不允许修改（ExtendedField.setTableName）"));
		}
		if (_tableName == null) {
			throw new WCMException(10, I18NMessage
					.get(ExtendedField.class, "ExtendedField.label2",
							"指定的表名称为空（ExtendedField.setTableName）"));
		}
		// The name is upper-cased before the existence check, so the lookup and the stored value
		// share one case; for example 'wcmdocument' is checked and stored as 'WCMDOCUMENT'.
		_tableName = _tableName.toUpperCase();
		// DBManager must know the table; otherwise code 10 is thrown and nothing is stored.
		if (getDBManager().getTableInfo(_tableName) == null) {
			throw new WCMException(10,
					I18NMessage.get(ExtendedField.class, "ExtendedField.label3",
							"指定的数据表")
							+ _tableName
							+ I18NMessage.get(ExtendedField.class,
									"ExtendedField.label4",
									"不存在（ExtendedField.setTableName）"));
		}
		return setProperty("TABLENAME", _tableName.toUpperCase());
	}

	/**
	 * 获取扩展字段名
	 * @return 返回扩展字段名
	 */
	public String getName() {
		return getPropertyAsString("FIELDNAME");
	}

	/**
	 * 设置扩展字段名
	 * @param _sName 扩展字段名
	 * @return 修改状态
	 * @throws WCMException
	 */
	public boolean setName(String _sName) throws WCMException {
		if (!isAddMode()) {
			throw new WCMException(1102,
					I18NMessage.get(ExtendedField.class, "ExtendedField.label5",
					"属性Name不允许修改（ExtendedField.setName）"));
		}
		// The name is stored upper-cased and can only be set in add mode; isValid calls this again
		// after checking the characters.
		return setProperty("FIELDNAME", _sName.toUpperCase());
	}

	/**
	 * 获取扩展字段描述
	 * @return 返回扩展字段描述
	 */
	public String getDesc() {
		return getPropertyAsString("FIELDDESC");
	}
	
	/**
	 * 设置扩展字段描述
	 * @param _sDesc 扩展字段描述
	 * @return 修改状态
	 * @throws WCMException
	 */
	public boolean setDesc(String _sDesc) throws WCMException {
		return setProperty("FIELDDESC", _sDesc);
	}

	/**
	 * 获取数据类型名称
	 * @return 返回数据类型名称
	 */
	public String getTypeName() {
		return getPropertyAsString("FIELDTYPE");
	}

	/**
	 * 获取数据类型描述
	 * @return 返回数据类型名称描述
	 * @throws WCMException
	 */
	public String getTypeDesc() throws WCMException {
		return DataType.toTypeDescription(getType());
	}

	/**
	 * 获取数据类型
	 * @return 返回数据类型
	 * @throws WCMException
	 */
	public DataType getType() throws WCMException {
		String sType = getTypeName();
		// A missing type name gives null; otherwise the name is resolved through the database type
		// of the current DBManager.
		return sType == null ? null : getDBManager().getDBType().getDataType(
				sType);
	}

	/**
	 * 获取最大长度
	 * @return 返回最大长度
	 */
	public int getMaxLength() {
		return getPropertyAsInt("FIELDMAXLEN", 0);
	}
	
	/**
	 * 获取精度
	 * @return 精度
	 */
	public int getScale(){
		return getPropertyAsInt("FIELDSCALE", 0);
	}

	/**
	 * 获取是否为空值(false表示非空)
	 * @return 是否为空值
	 */
	public boolean isNullable() {
		// An absent flag reads as nullable.
		return getPropertyAsBoolean("FIELDNULLABLE", true);
	}

	/**
	 * 获取默认值
	 * @return 返回默认值
	 */
	public String getDefaultValue() {
		return getPropertyAsString("FIELDDEFAULT");
	}

	public int getDefaultValueAsInt(int _default) throws WCMException {
		String sValue = getDefaultValue();
		// A null or blank default gives the caller's fallback. ' 12 ' trims to 12, while 'abc'
		// throws code 2 with the parse error as cause.
		if (sValue == null)
			return _default;
		sValue = sValue.trim();
		if (sValue.length() == 0)
			return _default;
		try {
			return Integer.parseInt(sValue);
		} catch (Exception ex) {
			throw new WCMException(2, I18NMessage
					.get(ExtendedField.class, "ExtendedField.label6",
							"默认值不是整数（ExtendedField.getDefaultValueAsInt）"), ex);
		}
	}

	/**
	 * 设置属性
	 * @param _typeName
	 * @param _maxLength
	 * @return 状态
	 * @throws WCMException
	 */
	public boolean setType(String _typeName, int _maxLength)
			throws WCMException {
		// Shorthand for a nullable field with no default and scale 0.
		return setType(_typeName, _maxLength, true, null);
	}
	
	public boolean setType(String _typeName, int _maxLength, boolean _bNullable, String _sDefaultValue) throws WCMException{
		return setType(_typeName, _maxLength, _bNullable, _sDefaultValue, 0);
	}
	
	/**
	 * 设置属性
	 * @param _typeName 字段类型
	 * @param _maxLength 最大长度
	 * @param _sDefaultValue 默认值
	 * @param _bNullable 是否空值
	 * @param _nScale 精度
	 * @return 返回是否设置成功
	 */
	public boolean setType(String _typeName, int _maxLength, boolean _bNullable, String _sDefaultValue, int _nScale) throws WCMException {
		// The checks run in order: add mode, type name present, non-negative length, a default for
		// a non-nullable field, and a type known to the database. The first failure throws.
		if (!isAddMode()) {
			throw new WCMException(1102,
					I18NMessage.get(ExtendedField.class, "ExtendedField.label7",
							"属性Name不允许修改（ExtendedField.setType）"));
		}
		if (_typeName == null) {
			throw new WCMException(10, I18NMessage
					.get(ExtendedField.class, "ExtendedField.label8",
							"指定字段类型为空（ExtendedField.setType）"));
		}
		if (_maxLength < 0) {
			throw new WCMException(10, I18NMessage
					.get(ExtendedField.class, "ExtendedField.label9",
							"指定最大长度小于0：")
							+ _maxLength + "（ExtendedField.setType）");
		}
		if (!_bNullable && _sDefaultValue == null) {
			throw new WCMException(10, I18NMessage
					.get(ExtendedField.class, "ExtendedField.label10",
							"非空字段必须设置默认值（ExtendedField.setType）"));
		}
		DataType dataType = getDBManager().getDBType().getDataType(_typeName);
		if (dataType == null) {
			throw new WCMException(10, I18NMessage
					.get(ExtendedField.class, "ExtendedField.label11",
							"无效的数据类型：")
							+ _typeName + "（ExtendedField.setType）");
		}
		// A type whose length is not user-defined always takes its own maximum and ignores the
		// argument. Otherwise the argument must not exceed that maximum; with a limit of 4000,
		// 4000 is accepted and 4001 throws.
		int nLengthLimit = dataType.getMaxLength();
		if (!dataType.isLengthDefinedByUser()) {
			_maxLength = nLengthLimit;
		} else if (_maxLength > nLengthLimit) {
			throw new WCMException(10, I18NMessage
					.get(ExtendedField.class, "ExtendedField.label12",
							"最大长度不能超过")
							+ nLengthLimit + "（ExtendedField.setType）");
		}
		// Properties are set one by one. A false from any setProperty returns false at once, and
		// the properties already set stay set.
		if (!setProperty("FIELDTYPE", _typeName))
			return false;
		if (!setProperty("FIELDMAXLEN", _maxLength))
			return false;
		if (!setProperty("FIELDNULLABLE", _bNullable))
			return false;
		if (!setProperty("FIELDSCALE", _nScale)) 
			return false;
		// A nullable field given no default keeps whatever default was there before; a default
		// given is recorded.
		if (_bNullable && _sDefaultValue == null)
			return true;
		return setProperty("FIELDDEFAULT", _sDefaultValue);
	}

	/**
	 * @see CMSObj#getAttribute()
	 */
	public String getAttribute() {
		return (String) getProperty("ATTRIBUTE");
	}

	/**
	 * @see CMSObj#setAttribute(String)
	 */
	public boolean setAttribute(String _attribute) throws WCMException {
		return setProperty("ATTRIBUTE", _attribute);
	}

	/**
	 * @see CMSObj#isValid()
	 */
	public boolean isValid() throws WCMException {
		// In add mode the record must name a table and a usable column that does not exist yet.
		// Outside add mode something must have changed. Every failed check throws rather than
		// returning false.
		if (isAddMode()) {
			String sTableName = (String) getAllProperty().get("TABLENAME");
			if (sTableName == null) {
				throw new WCMException(1106,
						I18NMessage.get(ExtendedField.class,
								"ExtendedField.label13",
								"属性TableName没有设置(ExtendedField.isValid)"));
			}
			String sName = (String) getAllProperty().get("FIELDNAME");
			if (sName == null || sName.trim().length() == 0) {
				throw new WCMException(1106,
						I18NMessage.get(ExtendedField.class,
								"ExtendedField.label14",
								"属性Name没有设置(ExtendedField.isValid)"));
			}
			// Chinese characters get their own message before the general character check below.
			if (CMyString.isContainChineseChar(sName)) {
				throw new WCMException(1104,
						I18NMessage
								.get(ExtendedField.class,
										"ExtendedField.label15",
										"属性Name无效,不允许包含中文字符的扩展字段名!"));
			}
			// Rejects any name that does not start with a letter or that contains anything other
			// than letters, digits and underscores.
			assertValidName(sName);
			// Stores the name upper-cased via setName; the column lookup below still uses the name
			// as it was read.
			setName(sName);
			// A column with this name already in the target table throws code 1108.
			if (getDBManager().getFieldInfo(sTableName, sName) != null) {
				throw new WCMException(1108,
						I18NMessage.get(ExtendedField.class,
								"ExtendedField.label16",
								"数据表")
								+ sTableName
								+ I18NMessage.get(ExtendedField.class,
										"ExtendedField.label17",
										"中已经存在字段") + sName
								+ "（ExtendedField.isValid）");
			}
		} else if (!isModified()) {
			throw new WCMException(1107,
					I18NMessage.get(ExtendedField.class,
							"ExtendedField.label18", "对象属性没有更改(ExtendedField.isValid)"));
		}
		return true;
	}

	/**
	 * @see CMSObj#update(User)
	 */
	public void update(User _currUser) throws WCMException {
		// The record row is saved first. The column change below follows only for NVARCHAR fields
		// whose FIELDMAXLEN changed.
		super.update(_currUser);
		// 修改字段大小
		if ("NVARCHAR".equalsIgnoreCase(getTypeName())
				&& isChangeProperty("FIELDMAXLEN")) {
			DBManager dbmanager = getDBManager();
			try {
				String[] strSQLs = new String[1];
				// The column is re-declared with the record's current length, nullability and
				// scale.
				strSQLs[0] = dbmanager.getDBType().sqlModifyField(
						getTableName(), getName(), 12, // 12即java.sql.Types.VARCHAR
						getMaxLength(), isNullable(),getScale());
				if (logger.isDebugEnabled()) {
					logger.debug("UpdateSQL: " + strSQLs[0]);
				}
				dbmanager.sqlExecuteUpdate(strSQLs);
			} catch (Exception ex) {
				throw new WCMException(1100,
						"修改扩展字段失败!", ex);
			}
			// Reached only when the ALTER succeeded; clearing the cached table info lets later
			// metadata reads see the new size.
			dbmanager.reloadTableInfo(getTableName()); // 清除dbmaneger的tableinfo
		}
	}

	/**
	 * @see CMSObj#insert(User)
	 */
	public void insert(User _currUser) throws WCMException {
		// A record not in add mode, or one with no properties, is skipped silently rather than
		// raising an error.
		if (!isAddMode() || getAllProperty() == null) {
			return;
		}
		// The creation time is set before the base insert so that it is stored with the row.
		setCrTime();
		// Record row goes in first, then the column is added to the target table; if adding the
		// column fails, the record row is removed by its id so the two stay in step.
		super.insert(_currUser);
		DBManager dbmanager = getDBManager();
		try {
			String[] strSQLs = new String[1];
			strSQLs[0] = dbmanager.getDBType().sqlAddField(getTableName(),
					getName(), getTypeName(), getMaxLength(), isNullable(),
					getDefaultValue(),getScale());
			dbmanager.sqlExecuteUpdate(strSQLs);
			// the versions of documents (WCMDOCBAK) hold the columns of the documents
			if (hasDocBakTable()) {
				// The versions table gets a column with the same definition as the document
				// column, and its cached info is then refreshed.
				dbmanager.sqlExecuteUpdate(new String[] { dbmanager.getDBType().sqlAddField(DOCBAK_TABLE_NAME, getName(), getTypeName(),
						getMaxLength(), isNullable(), getDefaultValue(), getScale()) });
				dbmanager.reloadTableInfo(DOCBAK_TABLE_NAME);
			}
		} catch (Exception ex) {
			try {
				// Deletes by getId(), the id of the record just inserted. A failure here is only
				// logged, and the original error is still thrown below.
				String sql = "DELETE FROM WCMEXTFIELD WHERE " + DB_ID_NAME + "="
						+ getId();
				dbmanager.sqlExecuteUpdate(sql);
			} catch (Exception ex2) {
				logger.fatal("Faield rollback:\n", ex2);
			}
			throw new WCMException(1100, I18NMessage.get(
					ExtendedField.class, "ExtendedField.label19",
					"添加扩展字段失败!"), ex);
		}
		// Runs only after every ALTER succeeded, so the cached metadata includes the new column.
		dbmanager.reloadTableInfo(getTableName()); // 清除dbmaneger的tableinfo
	}

	/**
	 * 删除扩展字段
	 * @param _currUser 当前用户
	 * @return 返回影响的行数
	 * @throws WCMException 管理继承类的业务异常基类
	 */
	public int delete(User _currUser) throws WCMException {
		// On a database that cannot drop columns nothing is removed, neither column nor record,
		// and 0 is returned.
		if (!getDBManager().getDBType().canDropField()) {
			return 0;
		}
		// This matches the field only when a WCMCONTENTEXTFIELD row refers to its id; if any
		// content still uses the field, deletion is refused.
		String sCondition = " " + DB_ID_NAME
				+ " in (select EXTFIELDID from WCMCONTENTEXTFIELD "
				+ "where EXTFIELDID=" + getId() + ")";
		if (checkExists(sCondition)) {
			throw new WCMException(1100, I18NMessage.get(
					ExtendedField.class, "ExtendedField.label20",
					"某些频道正在使用该扩展字段，不能删除（ExtentedField.delete）"));
		}
		DBManager dbmanager = DBManager.getDBManager();
		try {
			String[] strSQLs = new String[1];
			// The column is dropped before the record, so if the drop fails the record stays and
			// code 1100 is thrown.
			strSQLs[0] = getDBManager().getDBType().sqlDropField(
					getTableName(), getName());
			dbmanager.sqlExecuteUpdate(strSQLs);
			// The versions-table column is dropped only if it is there, so a versions table
			// without it does not make the delete fail.
			if (hasDocBakTable() && dbmanager.getFieldInfo(DOCBAK_TABLE_NAME, getName()) != null) {
				dbmanager.sqlExecuteUpdate(new String[] { getDBManager().getDBType().sqlDropField(DOCBAK_TABLE_NAME, getName()) });
				dbmanager.reloadTableInfo(DOCBAK_TABLE_NAME);
			}
		} catch (Exception ex) {
			throw new WCMException(1100, I18NMessage.get(
					ExtendedField.class, "ExtendedField.label21",
					"删除数据库中的扩展字段失败（ExtendedField.delete）"), ex);
		}
		// The record is removed only after the columns are gone, and the returned count comes from
		// the base delete.
		int nDeleted = super.delete(_currUser);
		dbmanager.reloadTableInfo(getTableName());
		return nDeleted;
	}

	/**
	 * 根据Id查询扩展字段
	 * @param _nId 扩展字段Id
	 * @return 返回扩展字段
	 * @throws WCMException
	 */
	public final static ExtendedField findById(int _nId) throws WCMException {
		// A non-positive id returns null without a query.
		if (_nId <= 0) {
			return null;
		}
		ExtendedField eField = (ExtendedField) BaseObj.findById(ExtendedField.class,
				_nId);
		return eField;
	}

	/**
	 * newInstance扩展字段
	 * @return
	 * @throws WCMException
	 */
	public final static ExtendedField createNewInstance() throws WCMException {
		return (ExtendedField) BaseObj.createNewInstance(ExtendedField.class);
	}

	/**
	 * findByKey扩展字段
	 * 
	 * @param _oKey
	 * @return
	 * @throws WCMException
	 */
	public final static ExtendedField findByKey(Object _oKey)
			throws WCMException {
		return (ExtendedField) BaseObj.findByKey(ExtendedField.class, _oKey);
	}

	private void assertValidName(String _name) throws WCMException {
		char[] arChar = _name.toCharArray();
		// The name must be non-empty, which isValid ensures by rejecting blank names first. For
		// example, 'A_1' passes, '1A' fails on its first character, and 'A-B' fails at '-'.
		char ch = arChar[0];
		if (!isEnglishChar(ch)) {
			throw new WCMException(1104,
					I18NMessage.get(ExtendedField.class,
							"ExtendedField.label22",
							"无效的扩展字段名,扩展字段名的第一个字符必须是英文字符!"));
		}
		for (int i = 1; i < arChar.length; i++) {
			ch = arChar[i];
			if (ch != CHAR_UNDERLINE && !isEnglishChar(ch)
					&& !isNumricChar(ch)) {
				throw new WCMException(1104,
						I18NMessage.get(ExtendedField.class,
								"ExtendedField.label23",
								"无效的扩展字段名,扩展字段名只能由英文字符和数字组成!包含无效的字符[")
								+ ch + "]");
			}
		}
	}

	private static boolean isNumricChar(int ch) {
		return ch >= '0' && ch <= '9';
	}

	private static boolean isEnglishChar(int ch) {
		// Accepts ASCII letters only, so accented and other non-Latin letters fail.
		return ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z';
	}

	/**
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// The English version shows only the name. Otherwise the label is followed by id and name;
		// with the default label, id 5 and name TITLE give '[扩展字段-5]TITLE'.
		if (IS_ENGVERSION) {
			return getName();
		}
		return I18NMessage.get(ExtendedField.class, "ExtendedField.label24",
				"[扩展字段-") + getId() + "]" + getName();
	}
	
	/*
	 * @see com.calbedor.infra.persistent.BaseObj#equals(java.lang.Object)
	 */
	public boolean equals(Object obj){
		// Two fields are equal when their names match ignoring case and their data types are
		// equal; ids and tables are not compared. Any failure while resolving a type is logged and
		// counts as unequal.
		if(obj == this){
            return true;
        } 
		if(!(obj instanceof ExtendedField)){
			return false;
		}
		ExtendedField field = (ExtendedField)obj;
		if(!field.getName().equalsIgnoreCase(getName())){
			return false;
		}
		try{
			return getType().equals(field.getType());
		}catch(Exception e){
			logger.error(I18NMessage.get(ExtendedField.class,"ExtendedField.label25","对于Data Type比较失败！"), e);
			return false;
		}
	}

	/** The table of document versions (DocBak), which holds the columns of WCMDOCUMENT. */
	private static final String DOCBAK_TABLE_NAME = "WCMDOCBAK";

	/** Whether this is a field of the documents and their versions' table is there. */
	private boolean hasDocBakTable() throws WCMException {
		return "WCMDOCUMENT".equalsIgnoreCase(getTableName()) && getDBManager().getTableInfo(DOCBAK_TABLE_NAME) != null;
	}
}
