/*
 * Dumps the sqlserver column of update-log rows for three product codes into a text file, one
 * value per line. Connection settings and the output path come from system properties with
 * built-in defaults, and any error prints a stack trace.
 */
package com.calbedor.infra.util.upgrade.sql;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

public class UpdSqlMaker {
	public static void main(String[] args) {
		try {
			Class.forName(System.getProperty("UpdSqlMaker.driver", "net.sourceforge.jtds.jdbc.Driver"));
			Connection conn = DriverManager.getConnection(
					System.getProperty("UpdSqlMaker.url", "jdbc:jtds:sqlserver://203.0.113.10:1433/TRSWCM52_Developer")
					, System.getProperty("UpdSqlMaker.user", "dbuser"), System.getProperty("UpdSqlMaker.password", "<db-password>"));
			String tfrom = "2009-10-21 07:38:00";
			String tto = "2009-10-21 07:38:00";
			tfrom = "2009-12-02 07:38:00";
			tfrom = "2009-10-19 15:23:41";
			tfrom = "2010-01-26 18:21:00";
			tfrom = "2009-12-02";
			String likeSql = "select sqlserver from WCMDBUPDATE LOG".length() < 0 ? null : "select sqlserver from WCMDBUPDATELOG where logproductor like 'TRS.WCM.V6.1' and crtime>='#t'";
			final String PRODUCTS_SQL = "select sqlserver from WCMDBUPDATELOG where logproductor in("
					+ " 'TRS.WCM.V6.1','TRS.WCM.V6.1.Infoview','TRS.WCM.V6.1.Metadata'"
					+ ")";
			ResultSet rs = conn.createStatement().executeQuery(PRODUCTS_SQL.replaceAll("#t", tfrom));
			// From here on all System.out output in this process goes to the file instead of the
			// console.
			System.setOut(new PrintStream(new FileOutputStream(
				System.getProperty("UpdSqlMaker.out", "/e:/trswcmv61.upd.sql"))));
			while(rs.next()) {
				// A null column value prints as the text null.
				System.out.println(rs.getString(1));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
