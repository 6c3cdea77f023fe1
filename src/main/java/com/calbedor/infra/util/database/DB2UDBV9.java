/*
 * Extends the DB2 dialect so columns can be dropped and varchar columns can be widened, while
 * column and table renames still throw. sqlModifyField reads the column's current length through
 * DBManager before it builds any SQL, so it only emits statements that grow a varchar column.
 * Everything else is inherited from DB2UDB2.
 */
package com.calbedor.infra.util.database;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;

import java.sql.Types;

public class DB2UDBV9 extends DB2UDB2 {
	public DB2UDBV9() {
		super();
	}
	public DB2UDBV9(String _sName, String _sDriverClass,boolean _bSupportStoredProc){
		super(_sName, _sDriverClass, _bSupportStoredProc);
	}

	/* 
	 * @see com.calbedor.infra.util.database.DBType#canDropField()
	 */
	public boolean canDropField() {
		// Tells callers that sqlDropField below returns SQL instead of throwing.
		return true;
	}

	/* 
	 * @see com.calbedor.infra.util.database.DBType#sqlDropField(java.lang.String, java.lang.String)
	 */
	public String sqlDropField(String tableName, String fieldNames)
			throws Exception {
		// Produces one "drop column" clause; the table name is uppercased and fieldNames is
		// appended as given.
		StringBuffer buff = new StringBuffer(64);
		buff.append("alter table ").append(tableName.toUpperCase());
		buff.append(" drop column ").append(fieldNames);
		return buff.toString();
	}

	/* 
	 * @see com.calbedor.infra.util.database.DBType#keywordsModifyField()
	 */
	protected String keywordsModifyField() throws WCMException {
		return null;
	}

	/* 
	 * @see com.calbedor.infra.util.database.DBType#sqlModifyField(java.lang.String, java.lang.String, int, int, boolean, int)
	 */
	public String sqlModifyField(String tableName, String fieldName,
			int fieldType, int lengthOrPrecision, boolean nullable, int scale)
			throws WCMException {
		// 对表字段的修改只支持varchar类型的值的修改。
		if (fieldType != Types.VARCHAR)
		{
			throw new UnsupportedOperationException("Only varchar column is modifyable!");
		}
		
		// Needs live field metadata, so it depends on DBManager being available; an unknown table
		// or field raises WCMException.
		FieldInfo fi = DBManager.getDBManager().getFieldInfo(tableName, fieldName);
		if (fi == null) {
			throw new WCMException("No such field[" + tableName + "."+ fieldName+"]");
		}
		// Rejects any length that is not larger than the current one: with a current length of
		// 100, a request of 100 throws, while 200 gives "alter table T alter column F set data
		// type varchar(200)".
		if (fi.getDataLength() >= lengthOrPrecision) {
			throw new UnsupportedOperationException("Unsupprted operation :shrink column size["
					+ fi.getDataLength() + "-->" + lengthOrPrecision +"]");
		}
		
		StringBuffer buff = new StringBuffer(128);
		buff.append("alter table ").append(tableName.toUpperCase());
		buff.append(" alter column ").append(fieldName.toUpperCase());
		buff.append(" set data type varchar(");
		buff.append(lengthOrPrecision).append(")");
		
		return buff.toString();
	}

	/* 
	 * @see com.calbedor.infra.util.database.DBType#sqlRenameField(java.lang.String, java.lang.String, java.lang.String)
	 */
	public String sqlRenameField(String tableName, String oldFieldName,
			String newFieldName) throws WCMException {
		throw new UnsupportedOperationException("Rename a column is not allowed by DB2!");
	}

	/* 
	 * @see com.calbedor.infra.util.database.DBType#sqlRenameTable(java.lang.String, java.lang.String)
	 */
	public String sqlRenameTable(String oldTableName, String newTableName)
			throws WCMException {
		throw new UnsupportedOperationException("Rename a table is not allowed by DB2!");
	}

}
