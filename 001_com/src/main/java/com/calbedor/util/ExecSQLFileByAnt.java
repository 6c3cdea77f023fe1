/*
 * Runs a database-specific SQL script through an external Ant process. execSQLFile reads the
 * application's connection settings, and the database type decides the script file, the statement
 * delimiter and the processor. The script is copied to a "_new.sql" file, and the processor
 * rewrites that copy. The Ant build template is then filled with the connection values and run
 * with a temporary log. Afterwards the log is checked for failure markers and appended to the
 * output file. main repeats only the selection and copy steps, for a fixed directory and type, and
 * never runs Ant.
 */
package com.calbedor.util;

import com.calbedor.infra.persistent.db.ConnectPasswordEncrypter;
import com.calbedor.infra.persistent.db.DBConnectionConfig;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.database.DBType;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;
import com.calbedor.infra.util.store.FileWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ExecSQLFileByAnt {

	//Logger
	private static Logger logger = Logger.getLogger(ExecSQLFileByAnt.class);
	
	/**
	 * These are the script names looked up inside the directory passed to execSQLFile.
	 */
	public static final String DB2_SQL_FILE = "db2.sql";
	public static final String MYSQL_SQL_FILE = "mysql.sql";
	public static final String ORACLE_SQL_FILE = "oracle.sql";
	public static final String SQLSERVER_SQL_FILE = "sqlserver.sql";
	public static final String SYBASE_SQL_FILE = "sybase.sql";
	public static final String DM_SQL_FILE = "dm.sql";
	public static final String KINGBASE_SQL_FILE = "kingbase.sql";
	public static final String OSCAR_SQL_FILE = "oscar.sql";

	/**
	 * This is the exit code that exec accepts and returns.
	 */
	private static final int SUCCESS = 0;

	/**
	 * 执行SQL文件
	 * @param _sSQLFilePath SQL文件所在页面的绝对路径(是个目录)
	 * @param _sOutputFile 日志输出文件
	 * @param _sDBAntBuildFile 执行数据库脚本的ant文件路径
	 * @param _antPath 执行ant脚本路径
	 * @param _sLogConFlag 日志输出文件标识
	 * @throws Exception
	 */
	public void execSQLFile(String _sSQLFilePath, String _sOutputFile,
			String _sDBAntBuildFile, String _antPath, String _sLogConFlag)
			throws Exception {
		// Only the script directory is checked for emptiness; the build file is checked only for
		// existence.
		if (com.calbedor.infra.util.CMyString.isEmpty(_sSQLFilePath)) {
			throw new Exception("参数不能为空！");
		}
		if (!CMyFile.fileExists(_sSQLFilePath)) {
			throw new Exception("指定的SQL文件所在的路径不存在！[" + _sSQLFilePath + "]");
		}
		if (!CMyFile.fileExists(_sDBAntBuildFile)) {
			throw new Exception("执行数据库的ant文件不存在！[" + _sDBAntBuildFile + "]");
		}

		// The connection values come from the application's own configuration, so the script runs
		// against the same database.
		DBConnectionConfig dbConfig = DBManager.getDBManager().getDBConnConfig();
		DBType oDBType = dbConfig.getDBType();
		String sDriver = oDBType.getDriverClass();
		int nDBType = oDBType.getType();
		String sUser = dbConfig.getConnectionUser();
		String sPassword = dbConfig.getConnectionPassword();
		String sUrl = dbConfig.getConnectionURL();

		String sSQLPath = _sSQLFilePath;
		String sSQLFile = com.calbedor.infra.util.CMyString.setStrEndWith(sSQLPath, File.separatorChar);
		// "!" is the default statement delimiter; types 2 and 4 switch it to ";".
		String sDelimiter = "!";
		AbsSQLProcessor4Ant oSQLProcessor = null;
		int nParamIndex;
		// Types 3, 5 and 6 share the DB2 script. Types 1 and 11 share the Oracle processor but use
		// different files. Any other type takes its file from the lowercased type name (a type
		// named "Foo" gives "foo.sql") and is treated like type 7.
		switch (nDBType) {
		case 8:
			sSQLFile = sSQLFile + DM_SQL_FILE;
			oSQLProcessor = new DMSQLProcessor4Ant();
			break;
		case 9:
			sSQLFile = sSQLFile + KINGBASE_SQL_FILE;
			oSQLProcessor = new KingBaseSQLProcessor4Ant();
			break;
		case 7:
			sSQLFile = sSQLFile + MYSQL_SQL_FILE;
			oSQLProcessor = new MysqlSQLProcessor4Ant();

			// 去掉URL中多余的参数，然后重新指定字符编码
			nParamIndex = sUrl.indexOf("?");
			if (nParamIndex >= 0) {
				sUrl = sUrl.substring(0, nParamIndex);
			}
			sUrl = sUrl + "?characterEncoding=utf-8";
			break;
		case 1:
			sSQLFile = sSQLFile + ORACLE_SQL_FILE;
			oSQLProcessor = new OracleSQLProcessor4Ant();

			break;
		case 11:
			sSQLFile = sSQLFile + OSCAR_SQL_FILE;
			oSQLProcessor = new OracleSQLProcessor4Ant();

			break;
		case 2:
			sSQLFile = sSQLFile + SQLSERVER_SQL_FILE;
			sDelimiter = ";";
			oSQLProcessor = new SQLServerSQLProcessor4Ant();
			break;
		case 4:
			sSQLFile = sSQLFile + SYBASE_SQL_FILE;
			sDelimiter = ";";
			oSQLProcessor = new SQLServerSQLProcessor4Ant();
			break;
		case 3:
		case 5:
		case 6:
			sSQLFile = sSQLFile + DB2_SQL_FILE;
			oSQLProcessor = new DB2SQLProcessor4Ant();
			break;
		default:
			sSQLFile = sSQLFile + oDBType.getName().toLowerCase() + ".sql";
			oSQLProcessor = new MysqlSQLProcessor4Ant();

			// 去掉URL中多余的参数，然后重新指定字符编码
			nParamIndex = sUrl.indexOf("?");
			if (nParamIndex >= 0) {
				sUrl = sUrl.substring(0, nParamIndex);
			}
			sUrl = sUrl + "?characterEncoding=utf-8";
			break;
		}
		
		FileStore oSQLFile = new FileService(sSQLFile);
		//如果对应的数据库没有提供SQL脚本，就直接返回，不用执行了
		if(nDBType >= 8 
				&& !oSQLFile.exists()) {
			if(logger.isDebugEnabled())
				logger.debug("数据库类型[" + nDBType+ "]对应的SQL文件[" + sSQLFile + "]不存在，直接返回");
			return;
		}
		if (oSQLFile.isDirectory()) {
			throw new Exception("没有找到要执行的SQL文件");
		}

		if (oSQLProcessor == null) {
			throw new RuntimeException("没有找到对应的SQL脚本处理类");
		}

		// The original script is left untouched, and the processor edits only the copy.
		String sNewFile = CMyFile.excludeFileExt(sSQLFile) + "_new.sql";
		CMyFile.copyFile(sSQLFile, sNewFile);
		oSQLProcessor.process(new FileWrapper(new FileService(sNewFile)));
		// 取驱动包所在的路径，供ant文件配置classpath使用
		String sClassPath = "";
		// This finds the jar that holds the driver class, so the generated build file can put it
		// on Ant's classpath.
		ProtectionDomain pd = Class.forName(sDriver).getProtectionDomain();
		if (pd != null) {
			CodeSource cs = pd.getCodeSource();
			if (cs != null) {
				sClassPath = cs.toString();
				if(logger.isDebugEnabled())
				{
					logger.info("========ant执行脚本的原classpath:====="+sClassPath);
				}
				// CodeSource.toString gives something like "(file:/lib/drv.jar <no signer
				// certificates>)". Cutting from the first "/" through ".jar" leaves
				// "/lib/drv.jar".
				sClassPath = sClassPath.substring(sClassPath.indexOf("/"), sClassPath.indexOf(".jar")+4);
			}
		}
		if(logger.isDebugEnabled())
		{
			logger.info("========ant执行脚本的classpath:====="+sClassPath);
		}
		// These keys are the variables that parsePageVariables replaces in the template. The
		// password is decrypted before it goes in.
		Map sqlExeParam = new HashMap();
		sqlExeParam.put("DBDRIVER", sDriver);
		sqlExeParam.put("DBURL", sUrl);
		sqlExeParam.put("DBUSER", sUser);
		sqlExeParam.put("DBPWD", ConnectPasswordEncrypter.deEncrypt(sPassword));
		sqlExeParam.put("DBSRC", sNewFile);
		sqlExeParam.put("DBENCODING", "utf-8");
		sqlExeParam.put("DBDELIMITER", sDelimiter);
		sqlExeParam.put("DBAUTOCOMMIT", "true");
		sqlExeParam.put("DBKEEPFORMAT", "true");
		sqlExeParam.put("DBONERROR", "continue");
		sqlExeParam.put("DRIVERCLASSPATH", sClassPath);

		// The generated build file is deleted in the innermost finally, whether or not Ant
		// succeeds.
		String sTrueBuildXMLPath = makeTrueBuildFile(_sDBAntBuildFile,
				sqlExeParam);
		// Ant writes to this temporary log, which is later appended to _sOutputFile under a header
		// carrying _sLogConFlag, so successive runs build up in one file.
		String sTempLogFile = _sOutputFile + "_temp";
		String[] cmd = { _antPath, "-f", sTrueBuildXMLPath, "-logfile",
				sTempLogFile };
		try {
			logger.debug("开始执行ant脚本"+Calendar.getInstance().getTime().toString());
			exec(cmd, null);
			logger.debug("结束ant脚本的执行"+Calendar.getInstance().getTime().toString());
		} catch (Exception e) {
			// The failure is rewrapped, keeping its message and cause.
			throw new Exception(e.getMessage(), e);
		} finally {
			try {
				// This runs even after exec throws. If the log contains a failure marker, the
				// exception thrown here replaces the one from exec, because an exception from
				// finally overrides it.
				analysisAntExeLog(sTempLogFile, _sOutputFile);
			} catch (Exception ex) {
				throw new Exception(ex.getMessage(), ex);
			}
			finally{
				// Cleanup failures are only logged. Any existing output log is read, the header
				// and the temporary log are appended, the file is rewritten, and the temporary log
				// is removed.
				try {
					CMyFile.deleteFile(sTrueBuildXMLPath);
					StringBuffer logBuffer = new StringBuffer();
					if(CMyFile.fileExists(_sOutputFile)){
						logBuffer.append(CMyFile.readFile(_sOutputFile));
					}
					logBuffer.append("\n============"+_sLogConFlag+"更新结果============\n");
					logBuffer.append(CMyFile.readFile(sTempLogFile));
					CMyFile.writeFile(_sOutputFile, logBuffer.toString());
					CMyFile.deleteFile(sTempLogFile);
				} catch (Exception ex) {
					logger.error("处理ant更新数据库脚本的日志文件出现异常",ex);
				}
			}
		}
	}

	// 用参数替换ant文件中的变量，生成真正执行的ant文件
	private String makeTrueBuildFile(String _sDBAntBuildFile, Map _sqlExeParam)throws CMyException {
		// With extension "xml", "dir/db.xml" becomes "dir/db_true.xml", which is a copy of the
		// template with its variables filled in.
		String sFileExt = CMyFile.extractFileExt(_sDBAntBuildFile);
		String sBuildFile = _sDBAntBuildFile.substring(0,_sDBAntBuildFile.lastIndexOf("." + sFileExt));
		String sBuildNewFile = sBuildFile + "_true" + "." + sFileExt;
		CMyFile.copyFile(_sDBAntBuildFile, sBuildNewFile);
		String sBuildFileContent = CMyFile.readFile(sBuildNewFile);

		sBuildFileContent = com.calbedor.infra.util.CMyString.parsePageVariables(sBuildFileContent,
				_sqlExeParam);
		CMyFile.writeFile(sBuildNewFile, sBuildFileContent);
		return sBuildNewFile;
	}

	/**
	 * Returns "" when the log is missing or has no failure marker. Otherwise it throws with the
	 * full log text and the path of the output log.
	 */
	private String analysisAntExeLog(String sLogFile, String _lastLogFile)
			throws CMyException {
		String sResult = "";
		if (!CMyFile.fileExists(sLogFile))
			return sResult;
		String sContent = CMyFile.readFile(sLogFile);
		if (sContent.indexOf("BUILD FAILED") > 0
				|| sContent.indexOf("Failed to execute") > 0) {
			sResult = "数据库更新失败，具体原因为：" + "\n" + sContent;
			sResult = sResult + "\n" + "更详细的信息查看日志文件:" + "\n" + "【"+_lastLogFile+"】";
			throw new CMyException(sResult);
		}
		return sResult;
	}

	/**
	 * Runs the command and collects its standard output and error output into one buffer. A
	 * non-zero exit code is turned into an exception.
	 */
	static int exec(String[] cmd, String[] result) throws Exception {
		if(logger.isDebugEnabled())
		{
			StringBuffer sbCmd = new StringBuffer();
			for (int i = 0; i < cmd.length; i++) {
				sbCmd.append(cmd[i]).append(" ");
			}		
			logger.debug("执行数据库时执行的命令:"+sbCmd.toString());
		}
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Process proc = Runtime.getRuntime().exec(cmd);
		InputStream pis = proc.getInputStream();
		final InputStream per = proc.getErrorStream();
		try {
			// Standard error is drained on its own thread while standard output is read here, so
			// neither pipe can fill up and stall the child process.
			Thread t = new Thread() {
				public void run() {
					try {
						int a = 0;
						while ((a = per.read()) != -1) {
							baos.write(a);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			};
			t.start();
			int a = 0;
			while ((a = pis.read()) != -1) {
				baos.write(a);
			}
			// Joining before waitFor makes the buffer complete before the message is built.
			t.join();
			int exitCode = proc.waitFor();
			// The bytes are decoded with the platform default charset.
			String msg = new String(baos.toByteArray());
			if (exitCode != SUCCESS) {
				throw new Exception("ant exe fail:" + exitCode + ",msg=" + msg);
			}
			// When result is non-null and non-empty, it acts as an out parameter; execSQLFile
			// passes null.
			if (result != null && result.length > 0)
				result[0] = msg.trim();
			return SUCCESS;
		} finally {
			if (pis != null) {
				try {
					pis.close();
				} catch (Exception e) {
				}
				;
			}
			if (per != null) {
				try {
					per.close();
				} catch (Exception e) {
				}
				;
			}
		}
	}

	/**
	 * A fixed run with type 4 and a hard-coded directory. It only produces the "_new.sql" copy.
	 * Types outside its switch leave the processor null and end in a RuntimeException.
	 */
	public static void main(String[] args) throws Exception {
		String _sSQLFilePath = "D:\\WCM\\WCM7.0\\SQLScript\\sybase";
		int nDBType = 4;

		if (com.calbedor.infra.util.CMyString.isEmpty(_sSQLFilePath)) {
			throw new Exception("参数不能为空！");
		}
		if (!CMyFile.fileExists(_sSQLFilePath)) {
			throw new Exception("指定的SQL文件所在的路径不存在！[" + _sSQLFilePath + "]");
		}

		String sSQLPath = _sSQLFilePath;
		String sSQLFile = com.calbedor.infra.util.CMyString.setStrEndWith(sSQLPath, File.separatorChar);
		String sDelimiter = "!";
		AbsSQLProcessor4Ant oSQLProcessor = null;
		switch (nDBType) {
		case 7:
			sSQLFile = sSQLFile + MYSQL_SQL_FILE;
			oSQLProcessor = new MysqlSQLProcessor4Ant();
			break;
		case 1:
			sSQLFile = sSQLFile + ORACLE_SQL_FILE;
			oSQLProcessor = new OracleSQLProcessor4Ant();
			break;
		case 2:
			sSQLFile = sSQLFile + SQLSERVER_SQL_FILE;
			sDelimiter = ";";
			oSQLProcessor = new SQLServerSQLProcessor4Ant();
			break;
		case 4:
			sSQLFile = sSQLFile + SYBASE_SQL_FILE;
			sDelimiter = ";";
			oSQLProcessor = new SQLServerSQLProcessor4Ant();
			break;
		case 3:
		case 5:
		case 6:
			sSQLFile = sSQLFile + DB2_SQL_FILE;
			oSQLProcessor = new DB2SQLProcessor4Ant();
			break;
		}
		FileStore oSQLFile = new FileService(sSQLFile);
		if (oSQLFile.isDirectory()) {
			throw new Exception("没有找到要执行的SQL文件");
		}

		if (oSQLProcessor == null) {
			throw new RuntimeException("没有找到对应的SQL脚本处理类");
		}

		String sNewFile = CMyFile.excludeFileExt(sSQLFile) + "_new.sql";
		CMyFile.copyFile(sSQLFile, sNewFile);
		oSQLProcessor.process(new FileWrapper(new FileService(sNewFile)));
	}
}
