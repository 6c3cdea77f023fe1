package com.calbedor.infra.util.database;

import java.sql.Types;

/**
 * Sybase Adaptive Server Enterprise (DBTypes.SybaseASE), through the jTDS driver.
 */
public class SybaseASE extends SQLServerDB {
	public SybaseASE() {
		super("Sybase ASE", "net.sourceforge.jtds.jdbc.Driver");
	}

	protected void registerDBInfo() {
		// Runs after the SQL Server registrations so these replace them: BIGINT becomes
		// numeric(19,0), and VARCHAR up to 16384 stays varchar($l).
		super.registerDBInfo();
		registerColumnType(Types.BIGINT, "numeric(19,0)");
		registerColumnType(Types.VARCHAR, 16384, "varchar($l)");
	}

	public int getType() {
		return DBTypes.SybaseASE;
	}

	/**
	 * Returns to the base "modify" instead of SQL Server's "alter column".
	 */
	protected String keywordsModifyField() {
		return "modify";
	}
}
