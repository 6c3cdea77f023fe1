package com.calbedor.infra.util.upgrade;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Database settings of the upgrade tools, read from a properties file: the JDBC driver, the engine the update
 * SQL is written for (dbtype: mssql, oracle, db2 or sybase, see SchemaUpdSqlMakerFactory) and the connection
 * of the old database (the one being upgraded) and of the new one (the structure of the new version):
 * jdbcDriver, dbtype, oldUrl, oldUser, oldPasswd, oldSchema, newUrl, newUser, newPasswd, newSchema.
 * With no file named, /upgrade/dbconfig.properties on the class path is read.
 */
public class DbConfig {
	private static final Logger s_logger = Logger.getLogger(DbConfig.class);

	public static final String DEFAULT_CONF = "/upgrade/dbconfig.properties";

	private Properties m_oProps = new Properties();

	/**
	 * With null, the class path resource is read. If it is missing, FileNotFoundException names
	 * DEFAULT_CONF. A named file that cannot be opened throws from FileInputStream. Loading again
	 * adds to and overrides the keys already read.
	 */
	public void load(String _sFile) throws Exception {
		InputStream is = (_sFile == null) ? DbConfig.class.getResourceAsStream(DEFAULT_CONF)
				: new FileInputStream(_sFile);
		if (is == null) {
			throw new FileNotFoundException(DEFAULT_CONF);
		}
		try {
			m_oProps.load(is);
		} finally {
			is.close();
		}
		s_logger.debug("upgrade db config: " + (_sFile == null ? DEFAULT_CONF : _sFile));
	}

	/**
	 * Each getter returns null when its key is absent from the file.
	 */
	public String getJdbcDriver() {
		return m_oProps.getProperty("jdbcDriver");
	}

	public String getDbtype() {
		return m_oProps.getProperty("dbtype");
	}

	public String getOldUrl() {
		return m_oProps.getProperty("oldUrl");
	}

	public String getOldUser() {
		return m_oProps.getProperty("oldUser");
	}

	public String getOldPasswd() {
		return m_oProps.getProperty("oldPasswd");
	}

	public String getOldSchema() {
		return m_oProps.getProperty("oldSchema");
	}

	public String getNewUrl() {
		return m_oProps.getProperty("newUrl");
	}

	public String getNewUser() {
		return m_oProps.getProperty("newUser");
	}

	public String getNewPasswd() {
		return m_oProps.getProperty("newPasswd");
	}

	public String getNewSchema() {
		return m_oProps.getProperty("newSchema");
	}
}
