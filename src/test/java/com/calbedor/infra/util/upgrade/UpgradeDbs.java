package com.calbedor.infra.util.upgrade;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

/**
 * Test databases of the upgrade tools on the local MariaDB (127.0.0.1:3306, root), and the DbConfig settings
 * file that points the tools at them.
 */
public class UpgradeDbs {
	/**
	 * The trailing slash lets a database name be appended; exec and drop connect without selecting
	 * a database.
	 */
	public static final String SERVER = "jdbc:mariadb://127.0.0.1:3306/";

	/** drops and creates each database, then runs the statements (as root) */
	public static void exec(String[] _arDbs, String... _arSql) throws Exception {
		try (Connection conn = DriverManager.getConnection(SERVER, "root", "");
				Statement stmt = conn.createStatement()) {
			for (String sDb : _arDbs) {
				// DROP IF EXISTS clears what an aborted run left behind, so CREATE does not fail.
				stmt.execute("DROP DATABASE IF EXISTS " + sDb);
				stmt.execute("CREATE DATABASE " + sDb);
			}
			// The statements run only after every database exists, so they may name any of them
			// qualified by database.
			for (String sSql : _arSql) {
				stmt.execute(sSql);
			}
		}
	}

	public static void drop(String... _arDbs) throws Exception {
		try (Connection conn = DriverManager.getConnection(SERVER, "root", "");
				Statement stmt = conn.createStatement()) {
			for (String sDb : _arDbs) {
				stmt.execute("DROP DATABASE IF EXISTS " + sDb);
			}
		}
	}

	/** writes a DbConfig file: old and new database on the local server, the update SQL for _sDbType */
	public static File config(File _oDir, String _sOld, String _sNew, String _sDbType) throws Exception {
		Properties props = new Properties();
		props.setProperty("jdbcDriver", "org.mariadb.jdbc.Driver");
		props.setProperty("dbtype", _sDbType);
		// The prefixes give the keys oldUrl, oldUser, oldPasswd, oldSchema and the same set for
		// new.
		String[][] dbs = { { "old", _sOld }, { "new", _sNew } };
		for (String[] db : dbs) {
			// useCatalogTerm=Schema makes the MariaDB driver report the database as a schema,
			// matching the Schema property set below.
			props.setProperty(db[0] + "Url", SERVER + db[1] + "?useCatalogTerm=Schema");
			props.setProperty(db[0] + "User", "root");
			props.setProperty(db[0] + "Passwd", "");
			props.setProperty(db[0] + "Schema", db[1]);
		}
		File file = new File(_oDir, "dbconfig.properties");
		try (OutputStream os = new FileOutputStream(file)) {
			props.store(os, null);
		}
		return file;
	}
}
