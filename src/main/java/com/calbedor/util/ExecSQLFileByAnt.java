/*
 * Runs a database-specific SQL script against the application's configured database by generating
 * and launching an Ant build. execSQLFile picks the script and a preprocessor from the configured
 * database type and preprocesses a copy of the script. makeTrueBuildFile fills the connection
 * settings into a copy of the given Ant build file, and exec runs Ant with its output sent to a
 * temporary log. analysisAntExeLog then checks that log for failure text, and the log is appended
 * under a heading to the caller's output file, which therefore accumulates results across calls.
 */
package com.calbedor.util;

import com.calbedor.infra.persistent.db.ConnectPasswordEncrypter;
import com.calbedor.infra.persistent.db.DBConnectionConfig;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.database.DBType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 这个类通过Ant来执行sql文件。<br>
 */
public  class ExecSQLFileByAnt 
{
	 private static  Logger logger = Logger.getLogger(ExecSQLFileByAnt.class);
	/**
	 * DB2 SQL FILE NAME
	 */
	public static final String DB2_SQL_FILE = "db2.sql";
	/**
	 * MYSQL SQL FILE NAME
	 */
	public static final String MYSQL_SQL_FILE = "mysql.sql";
	/**
	 * ORACLE SQL FILE NAME
	 */
	public static final String ORACLE_SQL_FILE = "oracle.sql";
	/**
	 * SQLSERVER SQL FILE NAME
	 */
	public static final String SQLSERVER_SQL_FILE = "sqlserver.sql";
	/**
	 * SYBASE SQL FILE NAME
	 */
	public static final String SYBASE_SQL_FILE = "sybase.sql";
	
	/**
	 * 成功返回值。
	 */
	private static final int SUCCESS = 0;
	
	/**
	 * 执行sql文件的主程序。
	 * @param _sSQLFilePath 带执行的sql文件所在的路径(注意，这里应该是路径，而不是文件名)
	 * @param _sOutputFile 输出文件
	 * @param _sDBAntBuildFile ant文件路径(build***.xml)
	 * @param _antPath 运行ant文件的路径，即ant工具的运行执行文件
	 * @param _sLogConFlag 写入_sOutputFile中的更新结果标志
	 * @throws Exception 执行sql文件出现异常。
	 */
	public void execSQLFile(String _sSQLFilePath, String _sOutputFile,
			String _sDBAntBuildFile, String _antPath,String _sLogConFlag) throws Exception 
	{
		// 1- 参数校验
		if (CMyString.isEmpty(_sSQLFilePath))
			throw new Exception("参数不能为空！");
		if (!CMyFile.fileExists(_sSQLFilePath))
		{
			throw new Exception("指定的SQL文件所在的路径不存在！[" + _sSQLFilePath + "]");
		}
		if (!CMyFile.fileExists(_sDBAntBuildFile))
		{
			throw new Exception("执行数据库的ant文件不存在！[" + _sDBAntBuildFile + "]");
		}
		
		// 2- 获取JDBC配置信息
		DBConnectionConfig dbConfig = DBManager.getDBManager().getDBConnConfig();
		DBType oDBType = dbConfig.getDBType();
		String sDriver = oDBType.getDriverClass(); // JDBC驱动
		int nDBType = oDBType.getType(); // 数据库类型
		String sUser = dbConfig.getConnectionUser(); // 用户名
		String sPassword = dbConfig.getConnectionPassword(); // 密码
		String sUrl = dbConfig.getConnectionURL(); // URL
		
		// 3- 拼接SQL文件的全路径
		String sSQLPath = _sSQLFilePath;
		// Makes the directory path end with the separator so a script name can be appended
		// directly. For example, /up/sql becomes /up/sql/ and, for type 1, /up/sql/oracle.sql.
		String sSQLFile = CMyString.setStrEndWith(sSQLPath, File.separatorChar);
		String sDelimiter = "!"; // 结束符
		
		AbsSQLProcessor4Ant oSQLProcessor = null;
		// Types 3, 5 and 6 share the DB2 script. Type 4 reads sybase.sql but uses the SQL Server
		// preprocessor. Only types 2 and 4 switch the statement delimiter from ! to ;.
		switch (nDBType)
		{
		case 1:
			sSQLFile += ORACLE_SQL_FILE;
			oSQLProcessor = new OracleSQLProcessor4Ant();
			break;
		case 2:
			sSQLFile += SQLSERVER_SQL_FILE;
			sDelimiter = ";"; // SQL 的结束符
			oSQLProcessor = new SQLServerSQLProcessor4Ant();
			break;
		case 3:
		case 5:
		case 6:
			sSQLFile += DB2_SQL_FILE;
			oSQLProcessor = new DB2SQLProcessor4Ant();
			break;
		case 4:
			sSQLFile += SYBASE_SQL_FILE;
			sDelimiter = ";"; // SQL 的结束符
			oSQLProcessor = new SQLServerSQLProcessor4Ant();
			break;
		case 7:
			sSQLFile += MYSQL_SQL_FILE;
			oSQLProcessor = new MysqlSQLProcessor4Ant();
			// 去掉原有的URL参数，只保留字符集参数
			if (sUrl.indexOf("?") >= 0) {
				sUrl = sUrl.substring(0,sUrl.indexOf("?"));
			}
			sUrl = sUrl + "?characterEncoding=UTF-8";
			break;
		default:
			break;
		}

		// 4- 构造需要执行的sql文件
		File oSQLFile = new File(sSQLFile);
		// For an unmatched type nothing was appended, so the path is still the directory and this
		// check fails first with the no-script message.
		if (oSQLFile.isDirectory())
		{
			throw new Exception("没有找到要执行的SQL文件");
		}
		
		if(oSQLProcessor == null)
		{
			throw new RuntimeException("没有找到对应的SQL脚本处理类");
		}
		else
		{
			// Preprocessing works on a copy with a _new.sql suffix, leaving the original script
			// unchanged, and that copy is what Ant runs.
			String sNewFile = CMyFile.excludeFileExt(sSQLFile) + "_new.sql";
			CMyFile.copyFile(sSQLFile, sNewFile);
			// 按数据库类型预处理拷贝出的sql文件
			oSQLProcessor.process(new File(sNewFile));
			sSQLFile = sNewFile;
		}
		
		// 5- 执行SQL，将sql文件拷贝出来，执行带变量的ant文件
		String sClassPath = "";
		Class driverClass = Class.forName(sDriver);
		ProtectionDomain domain = driverClass.getProtectionDomain();
		if(domain!=null){
			CodeSource codeSource = domain.getCodeSource();
			if (codeSource != null){
				sClassPath = codeSource.toString();
				if(logger.isDebugEnabled()){
					logger.info("========ant执行脚本的原classpath:====="+sClassPath);
				}
				// Cuts the code source text down to the driver jar path, from the first / through
				// .jar, which Ant then uses as the driver classpath. For example, text containing
				// file:/lib/jdbc.jar gives /lib/jdbc.jar.
				sClassPath = sClassPath.substring(sClassPath.indexOf("/"),sClassPath.indexOf(".jar")+4);
			}
		}
		
		if(logger.isDebugEnabled()){
			logger.info("========ant执行脚本的classpath:====="+sClassPath);
		}
		
		Map sqlExeParam = new HashMap();
		sqlExeParam.put("DBDRIVER", sDriver);
		sqlExeParam.put("DBURL", sUrl);
		sqlExeParam.put("DBUSER", sUser);
		// The stored password is decrypted here because the generated build file must hold the
		// plain value that Ant connects with.
		sqlExeParam.put("DBPWD", ConnectPasswordEncrypter.deEncrypt(sPassword));
		sqlExeParam.put("DBSRC", sSQLFile);
		sqlExeParam.put("DBENCODING", "UTF-8");
		sqlExeParam.put("DBDELIMITER", sDelimiter);
		sqlExeParam.put("DBAUTOCOMMIT", "true");
		sqlExeParam.put("DBKEEPFORMAT", "true");
		//将onerror关键字设为continue，表示在出错的情况下忽略报的错，并继续执行更新动作。
		sqlExeParam.put("DBONERROR", "continue");		
		sqlExeParam.put("DRIVERCLASSPATH", sClassPath);
		
		//需要将给定的ant文件内容中的变量替换为真正的值，生成一个可执行的ant文件
		String sTrueBuildXMLPath = makeTrueBuildFile(_sDBAntBuildFile,
				sqlExeParam);
		//执行ant文件
		String sTempLogFile = _sOutputFile+"_temp";
		// Ant writes its log to a temporary file beside the output file, and the cleanup below
		// merges it into the output file.
		String[] cmd = { _antPath, "-f",sTrueBuildXMLPath, "-logfile",sTempLogFile};
		try{
			exec(cmd, null);
		}catch(Exception e){
			throw new Exception(e.getMessage(), e);
		}finally{
			//分析经过ant执行的log文件是否成功，如果不成功给出原因提示错误(_sOutputFile)
			try{
				// This runs even when exec throws, so a failed build is still reported from its
				// log. An exception thrown here replaces any exception from exec.
				analysisAntExeLog(sTempLogFile,_sOutputFile);
			}catch(Exception e){
				throw new Exception(e.getMessage(), e);
			}finally{
				//清理生成的文件
				try{
					// Errors during cleanup are only logged, so they do not hide an exception from
					// the steps above.
					CMyFile.deleteFile(sTrueBuildXMLPath);
					//输出log文件
					StringBuffer sbLogBuffer = new StringBuffer();
					if(CMyFile.fileExists(_sOutputFile)){
						sbLogBuffer.append(CMyFile.readFile(_sOutputFile));
					}
					sbLogBuffer.append("\n============"+_sLogConFlag+"更新结果============\n");
					sbLogBuffer.append(CMyFile.readFile(sTempLogFile));
					CMyFile.writeFile(_sOutputFile, sbLogBuffer.toString());
					CMyFile.deleteFile(sTempLogFile);
				}catch(Exception e){
					logger.error("处理ant更新数据库脚本的日志文件出现异常",e);
				}
			}
		}
	}

	/**
	 * 生成可用的ant文件，替换所有的页面变量
	 * 
	 * @param _sDBAntBuildFile 原ant文件
	 * @param _sqlExeParam ant运行需要的参数
	 * @return 生成的ant文件路径
	 */
	private String makeTrueBuildFile(String _sDBAntBuildFile, Map _sqlExeParam)
			throws CMyException {
		// Example: build.xml gives extension xml, base build and the generated file build_true.xml
		// in the same directory; execSQLFile deletes it after the run.
		String sFileExt = CMyFile.extractFileExt(_sDBAntBuildFile);
		String sBuildFile = _sDBAntBuildFile.substring(0,_sDBAntBuildFile.lastIndexOf("."+sFileExt));
		String sBuildNewFile = sBuildFile + "_true."+sFileExt;
		CMyFile.copyFile(_sDBAntBuildFile, sBuildNewFile);
		String sBuildFileContent = CMyFile.readFile(sBuildNewFile);
		sBuildFileContent = CMyString.parsePageVariables(sBuildFileContent,_sqlExeParam);
		CMyFile.writeFile(sBuildNewFile, sBuildFileContent);
		return sBuildNewFile;
	}

	/**
	 * 分析ant执行的log文件，执行失败时抛出含出错信息的异常
	 * @param sLogFile ant执行的log文件
	 * @param _lastLogFile 输出文件
	 * @return 未失败时返回空串
	 */
	private String analysisAntExeLog(String sLogFile, String _lastLogFile)throws CMyException {
		String sResult = "";
		if(!CMyFile.fileExists(sLogFile)){
			return sResult;
		}
		String sContent = CMyFile.readFile(sLogFile);
		// Ant's BUILD FAILED text or a Failed to execute message marks the run as failed. The
		// whole log and the output file's path then become the exception message.
		if(sContent.indexOf("BUILD FAILED")>0||sContent.indexOf("Failed to execute")>0){
			sResult="数据库更新失败，具体原因为：\n"+sContent;
			sResult += "\n更详细的信息查看日志文件:\n【"+_lastLogFile+"】";
			throw new CMyException(sResult);
		}
		return sResult;
	}
	/**
	 * Runs the command and waits for it, returning SUCCESS only for exit code 0. Any other code
	 * throws with the combined stdout and stderr text. When result has a slot, its first element
	 * receives that text trimmed.
	 */
	static int exec(String[] cmd, String[] result) throws Exception {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Process proc = Runtime.getRuntime().exec(cmd);
		final InputStream pis = proc.getInputStream();
		final InputStream per = proc.getErrorStream();
		try {
			// 另起线程读取错误输出，避免进程阻塞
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
			// Waiting for the reader thread before building the message ensures all error output
			// is in the buffer. Both streams write into the same buffer, so their text may
			// interleave.
			t.join();
			int exitCode = proc.waitFor();
			String msg = new String(baos.toByteArray());
			if (exitCode != SUCCESS)
				throw new Exception("ant exe fail:" + exitCode + ",msg="
						+ msg);
			if (result != null && result.length > 0)
				result[0] = msg.trim();
			return SUCCESS;
		} finally {
			if (pis != null) {
				try {
					pis.close();
				} catch (Exception e) {
				}
			}
			if (per != null) {
				try {
					per.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
