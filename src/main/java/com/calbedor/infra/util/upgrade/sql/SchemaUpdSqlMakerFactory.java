/*
 * Holds one shared maker per database type key; sybase reuses the SQL Server maker.
 */
package com.calbedor.infra.util.upgrade.sql;

import java.util.HashMap;
import java.util.Map;

/**
 * SQL 生成器的抽象工厂，分ORACLE,SQLServer等
 */
public class SchemaUpdSqlMakerFactory {
	private static final Map MAKERS = new HashMap(4) {
		{
			put("mssql", new MssqlUpdSqlMaker());
			put("oracle", new OracleUpdSqlMaker());
			put("db2", new DB2UpdSqlMaker());
			put("sybase", new MssqlUpdSqlMaker());
		}
	};

	/**
	 * 
	 * @param dbType oracle/ms sql server / ...
	 * @return 若没有找到对应的SqlMaker,则返回NULL
	 */
	public static final SchemaUpdSqlMaker makeSqlMaker(String dbType) {
		// Lookup is exact and case-sensitive, so any other key returns null.
		return (SchemaUpdSqlMaker)MAKERS.get(dbType);
	}
}
