package com.calbedor.infra.util.upgrade;

/**
 * Constants of the upgrade tools.
 */
public class Constants {
	/** ends each statement of the update SQL that the SchemaUpdSqlMaker classes write */
	public static final String SQL_SEPCHAR = ";";
}
