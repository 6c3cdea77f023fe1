/*
 * Manages one extra column on an existing database table and keeps that column in step with a
 * metadata row in WCMEXTFIELD. The setters for table, name and type work only in add mode. They
 * upper-case names and check the type and length against the DataType that the database type
 * returns. isValid checks the name and that the column is not already there. insert writes the row
 * and then adds the column, update changes the column length for NVARCHAR fields, and delete drops
 * the column before the row. After each successful schema change, the DBManager reloads the
 * table's info.
 */
package com.calbedor.cms.content;

import java.sql.Types;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.database.DataType;

import org.apache.log4j.Logger;

public class ExtendedField extends CMSObj {

	private static Logger logger = Logger.getLogger(ExtendedField.class);

	/**
	 * The underscore is the only character, besides ASCII letters and digits, that assertValidName
	 * accepts after the first position.
	 */
	private static final char CHAR_UNDERLINE = 0x5F;// '_'

	public static final int OBJ_TYPE = 4;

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

	public String getTableName() {
		return getPropertyAsString("TABLENAME");
	}

	/**
	 * Works only in add mode. The name is upper-cased before the lookup, so "orders" and "ORDERS"
	 * both resolve to ORDERS. If getTableInfo returns null for it, an exception is thrown and
	 * nothing is stored.
	 */
	public boolean setTableName(String tableName) throws WCMException {
		if (!isAddMode())
			throw new WCMException(1102,
					I18NMessage.get(ExtendedField.class, "ExtendedField.label1",
							"\u5c5e\u6027TableName\u4e0d\u5141\u8bb8\u4fee\u6539\uff08ExtendedField.setTableName\uff09"));

		if (tableName == null)
			throw new WCMException(10,
					I18NMessage.get(ExtendedField.class, "ExtendedField.label2",
							"\u6307\u5b9a\u7684\u8868\u540d\u79f0\u4e3a\u7a7a\uff08ExtendedField.setTableName\uff09"));

		tableName = tableName.toUpperCase();
		if (getDBManager().getTableInfo(tableName) == null)
			throw new WCMException(10,
					I18NMessage.get(ExtendedField.class, "ExtendedField.label3",
							"\u6307\u5b9a\u7684\u6570\u636e\u8868")
							+ tableName
							+ I18NMessage.get(ExtendedField.class, "ExtendedField.label4",
									"\u4e0d\u5b58\u5728\uff08ExtendedField.setTableName\uff09"));

		return setProperty("TABLENAME", tableName.toUpperCase());
	}

	public String getName() {
		return getPropertyAsString("FIELDNAME");
	}

	/**
	 * Works only in add mode, and stores the name upper-cased, so "title" becomes "TITLE". No
	 * syntax check happens here; assertValidName runs from isValid.
	 */
	public boolean setName(String name) throws WCMException {
		if (!isAddMode())
			throw new WCMException(1102,
					I18NMessage.get(ExtendedField.class, "ExtendedField.label5",
							"\u5c5e\u6027Name\u4e0d\u5141\u8bb8\u4fee\u6539\uff08ExtendedField.setName\uff09"));
		return setProperty("FIELDNAME", name.toUpperCase());
	}

	public String getDesc() {
		return getPropertyAsString("FIELDDESC");
	}

	public boolean setDesc(String desc) throws WCMException {
		return setProperty("FIELDDESC", desc);
	}

	public String getTypeName() {
		return getPropertyAsString("FIELDTYPE");
	}

	public String getTypeDesc() throws WCMException {
		return DataType.toTypeDescription(getType());
	}

	/**
	 * Returns null when no FIELDTYPE has been stored. Otherwise the stored text is mapped to a
	 * DataType through the current database type.
	 */
	public DataType getType() throws WCMException {
		String typeText = getTypeName();
		if (typeText == null)
			return null;
		return getDBManager().getDBType().getDataType(typeText);
	}

	public int getMaxLength() {
		return getPropertyAsInt("FIELDMAXLEN", 0);
	}

	public int getScale() {
		return getPropertyAsInt("FIELDSCALE", 0);
	}

	/**
	 * Returns true when FIELDNULLABLE has never been set.
	 */
	public boolean isNullable() {
		return getPropertyAsBoolean("FIELDNULLABLE", true);
	}

	public String getDefaultValue() {
		return getPropertyAsString("FIELDDEFAULT");
	}

	/**
	 * A null or blank default returns dft, and " 42 " is trimmed and returns 42. A default such as
	 * "4.2" or "abc" throws a WCMException with code 2 that wraps the parse error.
	 */
	public int getDefaultValueAsInt(int dft) throws WCMException {
		String sDft = getDefaultValue();
		if (sDft == null || (sDft = sDft.trim()).length() == 0)
			return dft;
		try {
			return Integer.parseInt(sDft);
		} catch (Exception error) {
			throw new WCMException(2,
					I18NMessage.get(ExtendedField.class, "ExtendedField.label6",
							"\u9ed8\u8ba4\u503c\u4e0d\u662f\u6574\u6570\uff08ExtendedField.getDefaultValueAsInt\uff09"),
					error);
		}
	}

	public boolean setType(String sqlTypename, int maxLength)
			throws WCMException {
		return setType(sqlTypename, maxLength, true, null);
	}

	public boolean setType(String sqlTypename, int maxLength,
			boolean isNullable, String defaultValue) throws WCMException {
		return setType(sqlTypename, maxLength, isNullable, defaultValue, 0);
	}

	/**
	 * Checks run in order: add mode, a non-null type name, a maxLength of at least zero, and a
	 * default for any non-nullable field. The type must then resolve to a DataType, or an
	 * exception is thrown before any property is written.
	 */
	public boolean setType(String sqlTypename, int maxLength,
			boolean isNullable, String defaultValue, int scale)
			throws WCMException {
		if (!isAddMode())
			throw new WCMException(1102,
					I18NMessage.get(ExtendedField.class, "ExtendedField.label7",
							"\u5c5e\u6027Name\u4e0d\u5141\u8bb8\u4fee\u6539\uff08ExtendedField.setType\uff09"));
		if (sqlTypename == null)
			throw new WCMException(10,
					I18NMessage.get(ExtendedField.class, "ExtendedField.label8",
							"\u6307\u5b9a\u5b57\u6bb5\u7c7b\u578b\u4e3a\u7a7a\uff08ExtendedField.setType\uff09"));
		if (maxLength < 0)
			throw new WCMException(10,
					I18NMessage.get(ExtendedField.class, "ExtendedField.label9",
							"\u6307\u5b9a\u6700\u5927\u957f\u5ea6\u5c0f\u4e8e0\uff1a")
							+ maxLength
							+ "\uff08ExtendedField.setType\uff09");
		if (!isNullable && defaultValue == null)
			throw new WCMException(10,
					I18NMessage.get(ExtendedField.class, "ExtendedField.label10",
							"\u975e\u7a7a\u5b57\u6bb5\u5fc5\u987b\u8bbe\u7f6e\u9ed8\u8ba4\u503c\uff08ExtendedField.setType\uff09"));

		DataType type = getDBManager().getDBType().getDataType(sqlTypename);
		if (type == null)
			throw new WCMException(10,
					I18NMessage.get(ExtendedField.class, "ExtendedField.label11",
							"\u65e0\u6548\u7684\u6570\u636e\u7c7b\u578b\uff1a")
							+ sqlTypename
							+ "\uff08ExtendedField.setType\uff09");

		// If the type does not take a length from the user, its own maximum replaces the argument:
		// with a type maximum of 8, a request of 0 or 100 stores 8. Otherwise a request above the
		// maximum throws. With a maximum of 4000, 5000 fails and 4000 is stored.
		int typeMaxLength = type.getMaxLength();
		if (!type.isLengthDefinedByUser())
			maxLength = typeMaxLength;
		else if (maxLength > typeMaxLength)
			throw new WCMException(10,
					I18NMessage.get(ExtendedField.class, "ExtendedField.label12",
							"\u6700\u5927\u957f\u5ea6\u4e0d\u80fd\u8d85\u8fc7")
							+ typeMaxLength
							+ "\uff08ExtendedField.setType\uff09");

		// Properties are written one at a time, and the first setProperty that returns false ends
		// the call. Properties written before that one keep their new values.
		if (!setProperty("FIELDTYPE", sqlTypename))
			return false;
		if (!setProperty("FIELDMAXLEN", maxLength))
			return false;
		if (!setProperty("FIELDNULLABLE", isNullable))
			return false;
		if (!setProperty("FIELDSCALE", scale))
			return false;
		// A default given is stored. A nullable field given no default keeps whatever
		// FIELDDEFAULT already held.
		return isNullable && defaultValue == null ? true : setProperty("FIELDDEFAULT", defaultValue);
	}

	public String getAttribute() {
		return (String) getProperty("ATTRIBUTE");
	}

	public boolean setAttribute(String attrib) throws WCMException {
		return setProperty("ATTRIBUTE", attrib);
	}

	/**
	 * In add mode, a missing table name or a blank field name throws code 1106. A name with
	 * characters that CMyString.isContainChineseChar flags throws code 1104, and so does a name
	 * that fails assertValidName. A column the table already has throws code 1108.
	 */
	public boolean isValid() throws WCMException {
		if (isAddMode())
		// 增加时不允许重名
		{
			String tableName = (String) getAllProperty().get("TABLENAME");
			if (tableName == null)
				throw new WCMException(1106,
						I18NMessage.get(ExtendedField.class, "ExtendedField.label13",
								"\u5c5e\u6027TableName\u6ca1\u6709\u8bbe\u7f6e(ExtendedField.isValid)"));

			String name = (String) getAllProperty().get("FIELDNAME");
			if (name == null || name.trim().length() == 0)
				throw new WCMException(1106,
						I18NMessage.get(ExtendedField.class, "ExtendedField.label14",
								"\u5c5e\u6027Name\u6ca1\u6709\u8bbe\u7f6e(ExtendedField.isValid)"));

			if (CMyString.isContainChineseChar(name)) {
				throw new WCMException(1104,
						I18NMessage.get(ExtendedField.class, "ExtendedField.label15",
								"\u5c5e\u6027Name\u65e0\u6548,\u4e0d\u5141\u8bb8\u5305\u542b\u4e2d\u6587\u5b57\u7b26\u7684\u6269\u5c55\u5b57\u6bb5\u540d!"));
			}
			// The syntax check uses the name as entered. The setName call after it stores the name
			// upper-cased, and the existence check below passes the entered name with the stored
			// table name.
			assertValidName(name);
			// 保存时自动转换成大写
			setName(name);

			// 检查字段是否存在
			if (getDBManager().getFieldInfo(tableName, name) != null)
				throw new WCMException(1108,
						I18NMessage.get(ExtendedField.class, "ExtendedField.label16",
								"\u6570\u636e\u8868")
								+ tableName
								+ I18NMessage.get(ExtendedField.class, "ExtendedField.label17",
										"\u4e2d\u5df2\u7ecf\u5b58\u5728\u5b57\u6bb5")
								+ name
								+ "\uff08ExtendedField.isValid\uff09");
		} else {
			// Outside add mode, an object with no changed property makes isValid throw code 1107
			// instead of returning false.
			if (!isModified())
				throw new WCMException(1107,
						I18NMessage.get(ExtendedField.class, "ExtendedField.label18",
								"\u5bf9\u8c61\u5c5e\u6027\u6ca1\u6709\u66f4\u6539(ExtendedField.isValid)"));
		}
		return true;
	}

	public void update(User user) throws WCMException {
		// The metadata row is updated first. Only NVARCHAR fields whose FIELDMAXLEN changed then
		// get a column change, built with Types.VARCHAR and the stored length, nullability and
		// scale. A failure there is thrown as code 1100 after the row has already been written.
		super.update(user);

		// 更新到数据库
		if ("NVARCHAR".equalsIgnoreCase(getTypeName())
				&& isChangeProperty("FIELDMAXLEN")) {
			DBManager dbm = getDBManager();
			try {
				String sql = dbm.getDBType().sqlModifyField(getTableName(),
						getName(), Types.VARCHAR, getMaxLength(),
						isNullable(), getScale());
				logger.debug("UpdateSQL: " + sql);
				dbm.sqlExecuteUpdate(new String[] { sql });
			} catch (Exception error) {
				throw new WCMException(1100,
						"\u4fee\u6539\u6269\u5c55\u5b57\u6bb5\u5931\u8d25!",
						error);
			}
			dbm.reloadTableInfo(getTableName());
		}
	}

	/**
	 * The metadata row is written before the column is added. If adding the column fails, that row
	 * is deleted again by table and field name. A failed delete is only logged, and the original error is
	 * still thrown.
	 */
	public void insert(User user) throws WCMException {
		// Outside add mode, or when there are no properties, the method returns without writing
		// anything.
		if (!isAddMode() || getAllProperty() == null)
			return;

		this.setCrTime();

		// 插入到WCM库
		super.insert(user);
		DBManager dbm = getDBManager();
		try {
			// The add-column SQL uses the values stored earlier through setTableName, setName and
			// setType, including the default and the scale.
			String sql = dbm.getDBType().sqlAddField(this.getTableName(),
					this.getName(), this.getTypeName(), this.getMaxLength(),
					this.isNullable(), this.getDefaultValue(), this.getScale());
			dbm.sqlExecuteUpdate(new String[] { sql });
		} catch (Exception error) {
			try {
				// 字段名中的单引号需转义
				dbm.sqlExecuteUpdate(new Object[] { this.getTableName() }, "DELETE FROM " + DB_TABLE_NAME
						+ " WHERE FieldName='"
						+ String.valueOf(this.getName()).replace("'", "''") + "'"
						+ " AND TableName=?");
			} catch (Exception error0) {
				logger.fatal("Faield rollback:\n", error0);
			}
			throw new WCMException(1100,
					I18NMessage.get(ExtendedField.class, "ExtendedField.label19",
							"\u6dfb\u52a0\u6269\u5c55\u5b57\u6bb5\u5931\u8d25!"),
					error);
		}
		// Table info is reloaded only after the column has been added. On failure, the exception
		// above leaves the method first.
		dbm.reloadTableInfo(this.getTableName());
	}

	public int delete(User user) throws WCMException {
		// When the database type cannot drop columns, neither the column nor the metadata row is
		// touched, and the method reports 0 deleted.
		if (!getDBManager().getDBType().canDropField()) {
			return 0;
		}

		// 仍被频道使用时不允许删除
		if (checkExists(" EXTFIELDID in (select EXTFIELDID from WCMCONTENTEXTFIELD"
				+ " where EXTFIELDID=" + getId() + ")"))
			throw new WCMException(1100,
					I18NMessage.get(ExtendedField.class, "ExtendedField.label20",
							"\u67d0\u4e9b\u9891\u9053\u6b63\u5728\u4f7f\u7528\u8be5\u6269\u5c55\u5b57\u6bb5\uff0c\u4e0d\u80fd\u5220\u9664\uff08ExtentedField.delete\uff09"));

		DBManager dbManager = DBManager.getDBManager();
		// 在数据库中删除该扩展字段
		try {
			// The column is dropped before the metadata row. If the drop fails, the row stays and
			// the error is rethrown as code 1100. If the drop succeeds, super.delete removes the
			// row, and its count is returned after the table info is reloaded.
			String sql = getDBManager().getDBType().sqlDropField(
					getTableName(), getName());
			dbManager.sqlExecuteUpdate(new String[] { sql });
		} catch (Exception error) {
			throw new WCMException(1100,
					I18NMessage.get(ExtendedField.class, "ExtendedField.label21",
							"\u5220\u9664\u6570\u636e\u5e93\u4e2d\u7684\u6269\u5c55\u5b57\u6bb5\u5931\u8d25\uff08ExtendedField.delete\uff09"),
					error);
		}

		// 在WCM库中删除该扩展字段
		int count = super.delete(user);

		// 重新加载表信息
		dbManager.reloadTableInfo(getTableName());
		return count;
	}

	public static final ExtendedField findById(int id) throws WCMException {
		// Ids of zero or below return null without a database lookup.
		if (id <= 0)
			return null;
		return (ExtendedField) BaseObj.findById(ExtendedField.class, id);
	}

	public static final ExtendedField createNewInstance() throws WCMException {
		return (ExtendedField) BaseObj.createNewInstance(ExtendedField.class);
	}

	public static final ExtendedField findByKey(Object key)
			throws WCMException {
		return (ExtendedField) BaseObj.findByKey(ExtendedField.class, key);
	}

	/**
	 * 检查是否是合法的名字，合法的名字以英文字符开头，由英文字符、数字以及“_”组成；不合法时抛出异常
	 */
	private void assertValidName(String name) throws WCMException {
		// Relies on a non-empty name, which isValid ensures before calling. "title_2" passes.
		// "2title" fails on its first character, and "ti-tle" fails on '-' at position 2. A
		// leading space also fails the first-character check, because isValid only trims for its
		// blank test.
		char[] chars = name.toCharArray();
		// 检查第一个字符必须为英文字符
		if (!isEnglishChar(chars[0]))
			throw new WCMException(1104,
					I18NMessage.get(ExtendedField.class, "ExtendedField.label22",
							"\u65e0\u6548\u7684\u6269\u5c55\u5b57\u6bb5\u540d,\u6269\u5c55\u5b57\u6bb5\u540d\u7684\u7b2c\u4e00\u4e2a\u5b57\u7b26\u5fc5\u987b\u662f\u82f1\u6587\u5b57\u7b26!"));

		// 后续字符可以由英文字符、数字以及“_”组成
		int len = chars.length;
		for (int i = 1; i < len; i++) {
			char ch = chars[i];
			if (ch != CHAR_UNDERLINE && !isEnglishChar(ch)
					&& !isNumricChar(ch))
				throw new WCMException(1104,
						I18NMessage.get(ExtendedField.class, "ExtendedField.label23",
								"\u65e0\u6548\u7684\u6269\u5c55\u5b57\u6bb5\u540d,\u6269\u5c55\u5b57\u6bb5\u540d\u53ea\u80fd\u7531\u82f1\u6587\u5b57\u7b26\u548c\u6570\u5b57\u7ec4\u6210!\u5305\u542b\u65e0\u6548\u7684\u5b57\u7b26[")
								+ ch + "]");
		}
	}

	/**
	 * Only the ASCII digits 0 to 9 count; other Unicode digits are rejected.
	 */
	private static boolean isNumricChar(int ch) {
		return (ch >= 0x30 && ch <= 0x39);// '0'-'9'
	}

	/**
	 * Only ASCII letters count, so accented or other non-ASCII letters make assertValidName throw.
	 */
	private static boolean isEnglishChar(int ch) {
		return ((ch >= 0x41 && ch <= 0x5a) || // 'A'-'Z'
		(ch >= 0x61 && ch <= 0x7A)); // 'a'-'z'
	}

	public String toString() {
		// With IS_ENGVERSION set, only the field name is returned. Otherwise the id goes in a
		// bracketed prefix from the message bundle, in front of the name.
		if (IS_ENGVERSION)
			return getName();
		else
			return I18NMessage.get(ExtendedField.class, "ExtendedField.label24",
					"[\u6269\u5c55\u5b57\u6bb5-")
					+ getId()
					+ "]"
					+ getName();
	}

	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof ExtendedField))
			return false;

		ExtendedField that = (ExtendedField) o;
		// Names are compared ignoring case. The table, id and length are not part of equality.
		if (!that.getName().equalsIgnoreCase(this.getName()))
			return false;
		try {
			// Any exception from resolving or comparing the types is logged and gives false. This
			// includes a null type from getType, which fails on the equals call.
			return getType().equals(that.getType());
		} catch (Exception e) {
			logger
					.error(I18NMessage.get(ExtendedField.class, "ExtendedField.label25",
							"\u5bf9\u4e8eData Type\u6bd4\u8f83\u5931\u8d25\uff01"),
							e);
		}
		return false;
	}

}
