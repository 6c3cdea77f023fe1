/*
 * Builds MySQL script text from schema metadata and table data. Each static method runs one query
 * against information_schema or the channel tables and appends a "#" comment line plus a statement
 * per row. These cover dropping triggers and views, changing text columns to varchar and decimal
 * columns to int(11), and moving DocKind 49 to each channel's own view id. The instance method
 * createMaxVarSQL uses the root path given to the constructor. For discovered persistent classes
 * it emits a variable holding each table's current max id and an insert-select that copies rows
 * from MySchema with ids shifted by that max. It writes the result to db/maxvar.sql and also
 * returns it. The generated statements are returned, not executed.
 */
package com.calbedor.gov.tools;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.CMyResultSets;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.WCMDiscoveryFactory;
import com.calbedor.infra.util.database.TableInfo;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * WCM数据库SQL脚本工具类
 *
 */
public class DBUtil {
	/**
	 * Root directory under which createMaxVarSQL writes db/maxvar.sql.
	 */
	private String m_sRecordRootPath = null;

	public DBUtil(String _sRecordRootPath) {
		m_sRecordRootPath = _sRecordRootPath;
	}

	public static String createDropTriggerSQL(String _sSchemaName)
			throws Exception {
		StringBuffer sbResult = new StringBuffer();
		// The schema name is bound as a parameter. Each trigger row yields a comment line and a
		// drop statement qualified by the schema.
		String sSQL = "select * from information_schema.triggers where TRIGGER_SCHEMA=?";
		List<Object> listParameters = new ArrayList<Object>();
		listParameters.add(_sSchemaName);
		CMyResultSets aMyResulteSets = new CMyResultSets();
		aMyResulteSets.openAndPrepare(sSQL, "", listParameters);
		int nSize = aMyResulteSets.size();
		for (int i = 0; i < nSize; i++) {
			BaseObj aObj = aMyResulteSets.getAt(i);
			sbResult.append("# drop trigger[" + aObj.getPropertyAsString("TRIGGER_NAME") + "] on table[" + _sSchemaName
					+ "." + aObj.getPropertyAsString("EVENT_OBJECT_TABLE") + "] \n");
			sbResult.append("drop trigger " + _sSchemaName + "." + aObj.getPropertyAsString("TRIGGER_NAME") + ";\n");
		}
		return sbResult.toString();
	}

	public static String createDropViewSQL(String _sSchemaName)
			throws Exception {
		StringBuffer sbResult = new StringBuffer();
		String sSQL = "select * from  information_schema.VIEWS where Table_Schema=?";
		List<Object> listParameters = new ArrayList<Object>();
		listParameters.add(_sSchemaName);
		CMyResultSets aMyResulteSets = new CMyResultSets();
		aMyResulteSets.openAndPrepare(sSQL, "", listParameters);
		int nSize = aMyResulteSets.size();
		for (int i = 0; i < nSize; i++) {
			BaseObj aObj = aMyResulteSets.getAt(i);
			sbResult.append("# drop VIEW[" + aObj.getPropertyAsString("TABLE_NAME") + "] on schema[" + _sSchemaName
					+ "] \n");
			// "if exists" keeps a rerun of the script from failing on a view that is already
			// dropped.
			sbResult.append("drop view if exists " + _sSchemaName + "." + aObj.getPropertyAsString("TABLE_NAME") + ";\n");
		}
		return sbResult.toString();
	}

	public static String createAlterTextSQL(String _sSchemaName)
			throws Exception {
		StringBuffer sbResult = new StringBuffer();
		String sSQL = "select * from information_schema.COLUMNS where table_schema=? and Data_Type='text';";
		List<Object> listParameters = new ArrayList<Object>();
		listParameters.add(_sSchemaName);
		CMyResultSets aMyResulteSets = new CMyResultSets();
		aMyResulteSets.openAndPrepare(sSQL, "", listParameters);
		int nSize = aMyResulteSets.size();
		for (int i = 0; i < nSize; i++) {
			BaseObj aObj = aMyResulteSets.getAt(i);
			String sTableName = aObj.getPropertyAsString("TABLE_NAME");
			// Tables whose names start with "v_" in any letter case are skipped.
			if (sTableName.toLowerCase().startsWith("v_"))
				continue;
			String sColumnName = aObj.getPropertyAsString("COLUMN_NAME");
			sbResult.append("# alter table[" + sTableName + "." + sColumnName + "] on schema[" + _sSchemaName + "] \n");
			// Text columns become varchar(400), except columns named ATTRIBUTES in any case, which
			// get 600. For example, column CONTENT of table DOCS gives "alter table DOCS change
			// CONTENT CONTENT varchar(400);".
			int nLength = 400;
			if (sColumnName.equalsIgnoreCase("ATTRIBUTES")) {
				nLength = 600;
			}
			sbResult.append("alter table " + sTableName + " change " + sColumnName + " " + sColumnName + " varchar("
					+ nLength + ");\n");
		}
		return sbResult.toString();
	}

	public static String createAlterDecimalSQL(String _sSchemaName)
			throws Exception {
		StringBuffer sbResult = new StringBuffer();
		String sSQL = "select * from information_schema.COLUMNS where table_schema=? and Data_Type='decimal';";
		List<Object> listParameters = new ArrayList<Object>();
		listParameters.add(_sSchemaName);
		CMyResultSets aMyResulteSets = new CMyResultSets();
		aMyResulteSets.openAndPrepare(sSQL, "", listParameters);
		int nSize = aMyResulteSets.size();
		for (int i = 0; i < nSize; i++) {
			BaseObj aObj = aMyResulteSets.getAt(i);
			String sTableName = aObj.getPropertyAsString("TABLE_NAME");
			if (sTableName.toLowerCase().startsWith("v_"))
				continue;
			String sColumnName = aObj.getPropertyAsString("COLUMN_NAME");
			sbResult.append("# alter table[" + sTableName + "." + sColumnName + "] on schema[" + _sSchemaName + "] \n");
			// The column keeps its name; only its type changes to int(11).
			sbResult.append("alter table " + sTableName + " change " + sColumnName + " " + sColumnName + " int(11);\n");
		}
		return sbResult.toString();
	}

	public static String createRestoreViewSQL() throws Exception {
		DBManager dbMgr = DBManager.getDBManager();
		// nDstViewId is both the DocKind value searched for and the value the generated updates
		// replace.
		int nDstViewId = 49;
		StringBuffer sbResult = new StringBuffer();
		String sViewIdQuery = "select ViewId from XWCMMetaViewEmployer where ChannelId=?";
		// group by yields each channel id once.
		String sSQL = "select ChnlId from WCMChnlDoc where DocKind=" + nDstViewId + " group by ChnlId;";
		CMyResultSets aMyResulteSets = new CMyResultSets();
		aMyResulteSets.open(sSQL, "");
		int nSize = aMyResulteSets.size();
		for (int i = 0; i < nSize; i++) {
			BaseObj aObj = aMyResulteSets.getAt(i);
			int nChannelId = aObj.getPropertyAsInt("ChnlId", 0);
			// The lookup uses the absolute channel id, while the updates keep the signed one.
			// ChnlId -7 queries ChannelId 7 but writes "where ChnlId=-7".
			int nViewId = dbMgr.sqlExecuteIntQuery(sViewIdQuery, new int[] { Math.abs(nChannelId) });
			// Channels whose view is already the target, or that have no positive view id, produce
			// no statements.
			if (nViewId == nDstViewId || nViewId <= 0)
				continue;
			// Each channel gets two updates, one on the channel link rows and one on the
			// documents. Both touch only rows still holding the target DocKind.
			sbResult.append("update WCMChnlDoc set DocKind=" + nViewId + " where ChnlId=" + nChannelId + " and DocKind="
					+ nDstViewId + "; \n");
			sbResult.append("update WCMDocument set DocKind=" + nViewId + " where DocChannel=" + nChannelId
					+ " and DocKind=" + nDstViewId + "; \n");
		}
		return sbResult.toString();
	}

	public String createMaxVarSQL(String[] _pFromClassNames) throws Exception {
		// Supplies the class names of BaseObj implementors, which are loaded by name below.
		Iterator<String> itBaseObjs = WCMDiscoveryFactory.getDiscovery().getImplementors(BaseObj.class.getName());
		DBManager.getDBManager();
		Map<String, BaseObj> hInstances = new HashMap<String, BaseObj>();
		StringBuffer sbSetVarSQL = new StringBuffer();
		StringBuffer sbInsertSelectSQL = new StringBuffer();
		while (itBaseObjs.hasNext()) {
			String sClassName = itBaseObjs.next();
			if (sClassName.indexOf('$') >= 0)
				continue; // skip nested and anonymous classes
			try {
				Class po = Class.forName(sClassName);
				// Each class needs an accessible no-arg constructor. Classes that cannot be
				// instantiated throw InstantiationException, which is swallowed so the class is
				// skipped; other exceptions propagate.
				BaseObj instancePO = (BaseObj) po.newInstance();
				String sName = instancePO.getClassName(false);
				// Every instance is stored under its short class name so the requested names can
				// be looked up after discovery ends.
				hInstances.put(sName, instancePO);
				// With a non-empty list, nothing is emitted in the loop, and only the listed
				// classes are emitted afterwards, in list order. With a null or empty list, every
				// instantiated class is emitted in discovery order.
				if ((_pFromClassNames != null) && (_pFromClassNames.length != 0))
					continue;
				putVarAndInsertFromPO(instancePO, sbSetVarSQL, sbInsertSelectSQL);
			} catch (java.lang.InstantiationException e) {

			}
		}
		if ((_pFromClassNames != null) && (_pFromClassNames.length > 0)) {
			for (String sFromClassName : _pFromClassNames) {
				// Each requested name must equal getClassName(false) of a discovered class.
				BaseObj instancePO = hInstances.get(sFromClassName);
				putVarAndInsertFromPO(instancePO, sbSetVarSQL, sbInsertSelectSQL);
			}
		}
		// Holds the SET block, a blank-line separator, then the insert block.
		StringBuffer sbResult = new StringBuffer(sbSetVarSQL.length() + sbInsertSelectSQL.length() + 20);
		sbResult.append(sbSetVarSQL);
		sbResult.append("\n\n");
		sbResult.append(sbInsertSelectSQL);
		// The file is written as UTF-8 before the same text is returned.
		CMyFile.writeFile(m_sRecordRootPath + "/db/maxvar.sql", sbResult.toString(), "UTF-8");
		return sbResult.toString();
	}

	private void putVarAndInsertFromPO(BaseObj _instancePO, StringBuffer _sbSetVarSQL, StringBuffer _sbInsertSelectSQL)
			throws WCMException {
		String sTableName = _instancePO.getDbTableName();
		String sIdFieldName = _instancePO.getIdFieldName();
		// For a class name X, the variable is "@DST_MAX_X_ID".
		String sVarName = "@DST_MAX_" + _instancePO.getClassName(false) + "_ID";
		_sbSetVarSQL.append("SET " + sVarName + " = (SELECT MAX(" + sIdFieldName + ") FROM " + sTableName + ");\n");
		String sInsertIntoSQL = makeInsertIntoSQL(sTableName, sIdFieldName, sVarName);
		_sbInsertSelectSQL.append(sInsertIntoSQL);
	}

	public String makeInsertIntoSQL(String _sTableName, String _sIdFieldName, String _sMaxVarName)
			throws WCMException {
		TableInfo oTableInfo = DBManager.getDBManager().getTableInfo(_sTableName);
		Enumeration<String> enFieldNames = oTableInfo.getFieldNames();
		StringBuffer sbInsertFields = new StringBuffer();
		StringBuffer sbSelectFields = new StringBuffer();
		sbInsertFields.append(_sIdFieldName);
		// The id column comes first, and its selected value is shifted by the max variable. Source
		// id 5 with a target max of 100 is inserted as 105, which keeps copied rows above existing
		// ids.
		sbSelectFields.append(_sIdFieldName + "+" + _sMaxVarName);
		int nCount = 1;
		while (enFieldNames.hasMoreElements()) {
			String sFieldName = enFieldNames.nextElement();
			// The id column is skipped here because it is already first in both lists.
			if (sFieldName.equalsIgnoreCase(_sIdFieldName))
				continue;
			nCount++;
			sbInsertFields.append(',');
			sbInsertFields.append(sFieldName);
			// nCount starts at 1 for the id column, so both lists break after every fourth column
			// at the same places. With columns id, a, b, c, d, the break comes after c.
			if (nCount % 4 == 0) {
				sbInsertFields.append("\n      ");
			}
			sbSelectFields.append(',');
			sbSelectFields.append(sFieldName);
			if (nCount % 4 == 0) {
				sbSelectFields.append("\n      ");
			}
		}
		// Rows are read from the fixed schema MySchema and inserted into the unqualified table
		// name.
		String sInsertIntoSQL = "insert into " + _sTableName + "(" + sbInsertFields + ")\n select " + sbSelectFields
				+ " from MySchema." + _sTableName + ";\n";
		return sInsertIntoSQL;
	}
}
