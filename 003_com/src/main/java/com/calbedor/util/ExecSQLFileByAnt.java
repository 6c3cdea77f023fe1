/*
 * Runs a database script through an external Ant process against the database that DBManager is
 * configured for. execSQLFile uses the numeric database type to pick a script file, a statement
 * delimiter and an AbsSQLProcessor4Ant subclass. It copies the script to a _new.sql file, which
 * the processor then rewrites. It fills a copy of the build template with connection settings
 * through makeTrueBuildFile and launches Ant with exec. analysisAntExeLog turns a failure marker
 * in Ant's log into an exception; the log is then appended under a title to the result file, and
 * the generated build file and temporary log are deleted. main repeats only the selection and
 * preprocessing steps.
 */
package com.calbedor.util;

import com.calbedor.infra.persistent.db.ConnectPasswordEncrypter;
import com.calbedor.infra.persistent.db.DBConnectionConfig;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.database.DBType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 通过ANT执行数据库脚本文件
 * 
 * 主要步骤：
 * 1、按照数据库类型，得到对应的脚本处理对象(AbsSQLProcessor4Ant）
 * 
 * 2、通过脚本处理对象，对脚本文件进行处理，处理后的脚本文件为xxx_new.sql
 * 3、根据build文件模版生成xxx_true.xml，对SQL脚本文件、数据库参数等信息进行设置
 * 4、执行build文件，执行完毕后，读取日志文件，得到执行结果
 * 5、删除build执行文件xxx_true.xml、临时日志文件
 * 
 * 
 */

public class ExecSQLFileByAnt {
	private static Logger logger = Logger.getLogger(ExecSQLFileByAnt.class);
	/**
	 * Script names, resolved inside the script directory, for types that have a fixed script;
	 * types not listed in the switch derive the name from the type name instead.
	 */
	public static final String DB2_SQL_FILE = "db2.sql";
	public static final String MYSQL_SQL_FILE = "mysql.sql";
	public static final String ORACLE_SQL_FILE = "oracle.sql";
	public static final String SQLSERVER_SQL_FILE = "sqlserver.sql";
	public static final String SYBASE_SQL_FILE = "sybase.sql";
	public static final String DM_SQL_FILE = "dm.sql";
	public static final String KINGBASE_SQL_FILE = "kingbase.sql";
	public static final String OSCAR_SQL_FILE="oscar.sql";
	private static final int SUCCESS = 0;
	
	/**
	 * 运行脚本文件
	 * @param sqlDir 脚本文件所在文件夹
	 * @param resultFile ant脚本执行结果存放文件（全路径）
	 * @param antBuildFile ant脚本Build.xml文件
	 * @param antCommand ant执行命令
	 * @param title 写入结果文件的更新结果标题
	 * @throws Exception
	 */
	public void execSQLFile(String sqlDir,String resultFile,String antBuildFile,String antCommand,String title)throws Exception{
		// The Ant template must exist as well, because makeTrueBuildFile copies it after all
		// settings are gathered.
		if(com.calbedor.infra.util.CMyString.isEmpty(sqlDir))
			throw new Exception("参数不能为空！");
		if(!CMyFile.fileExists(sqlDir))
			throw new Exception("指定的SQL文件所在的路径不存在！["+sqlDir+"]");
		if(!CMyFile.fileExists(antBuildFile))
			throw new Exception("执行数据库的ant文件不存在！["+antBuildFile+"]");

		//得到数据库连接信息
		DBConnectionConfig dbConnConfig = DBManager.getDBManager().getDBConnConfig();
		DBType dbType = dbConnConfig.getDBType();
		String dbDriver = dbType.getDriverClass();
		int dbType1 = dbType.getType();
		String dbUser = dbConnConfig.getConnectionUser();
		String dbPass = dbConnConfig.getConnectionPassword();
		String dbURL = dbConnConfig.getConnectionURL();
		
		// Guarantees a trailing separator so a script name can be appended directly to the
		// directory.
		sqlDir = com.calbedor.infra.util.CMyString.setStrEndWith(sqlDir,File.separatorChar);
		String sqlFile = "";
		//根据不同的数据库选择不同的执行任务
		String delimeter = "!";
		AbsSQLProcessor4Ant processor = null;
		// Each case fixes the script name and processor: types 3, 5 and 6 share the DB2 script,
		// type 4 reuses the SQL Server processor and type 11 reuses the Oracle one.
		switch(dbType1){
			case 1:
				//当前脚本文件所在路径和文件名称
				sqlFile = sqlDir+ORACLE_SQL_FILE;
				processor = new OracleSQLProcessor4Ant();
				break;
			case 2:{
				sqlFile = sqlDir+SQLSERVER_SQL_FILE;
				delimeter = ";";
				processor = new SQLServerSQLProcessor4Ant();
				break;
			}
			case 3: 
			case 5: 
			case 6: {
				sqlFile = sqlDir+DB2_SQL_FILE;
				processor = new DB2SQLProcessor4Ant();
				break;
			}
			case 4: {
				sqlFile = sqlDir+SYBASE_SQL_FILE;
				delimeter = ";";
				processor = new SQLServerSQLProcessor4Ant();
				break;
			}
			case 7:{
				sqlFile = sqlDir+MYSQL_SQL_FILE;			
				//去掉URL原有参数，统一使用UTF-8编码
				int queryIndex = dbURL.indexOf("?");
				String dbURLdefault = queryIndex >= 0 ? dbURL.substring(0,queryIndex) : dbURL;
				dbURL=dbURLdefault+"?characterEncoding=UTF-8";
				processor = new MysqlSQLProcessor4Ant();
				break;
			}
			case 8:{
				sqlFile = sqlDir+DM_SQL_FILE;
				processor = new DMSQLProcessor4Ant();
				break;
			}
			case 9:{
				sqlFile = sqlDir+KINGBASE_SQL_FILE;
				processor= new KingBaseSQLProcessor4Ant();
				break;
			}
			case 11:{
				sqlFile = sqlDir + OSCAR_SQL_FILE;
				processor= new OracleSQLProcessor4Ant();
				break;
			}			
			default:{
				//按数据库类型名称确定SQL文件，按Mysql方式处理SQL文件
				sqlFile = sqlDir +dbType.getName().toLowerCase() + ".sql";
				int queryIndex = dbURL.indexOf("?");
				String dbURLdefault = queryIndex >= 0 ? dbURL.substring(0,queryIndex) : dbURL;
				dbURL=dbURLdefault+"?characterEncoding=UTF-8";
				processor = new MysqlSQLProcessor4Ant();
			}
			
		}
		File passFile = new File(sqlFile);
		//数据库类型大于等于8且对应的SQL文件不存在时直接返回
		if((dbType1>=8) && !passFile.exists()){
			if(logger.isDebugEnabled()){
			  logger.debug("数据库类型["+dbType1+"]"+"对应的SQL文件["+sqlFile+"]"+"不存在，直接返回");
			}
			return;
		}
		if(new File(sqlFile).isDirectory()){
			throw new Exception("没有找到要执行的SQL文件");
		}
		
		if(processor==null)
			throw new RuntimeException("没有找到对应的SQL脚本处理类");
			
		//对于不同的数据库版本，处理不同格式的SQL文件
		//当前脚本处理后文件所在路径和文件名称
		String sqlFileNew = CMyFile.excludeFileExt(sqlFile)+"_new.sql";
		CMyFile.copyFile(sqlFile,sqlFileNew);
		
		processor.process(new File(sqlFileNew));
		
		//得到数据库驱动所在的jar文件路径，在Build文件中需要使用，才可以找到相应的类文件
		String classPath="";
		// Loading the driver class finds the jar it came from, so that jar can be given to Ant as
		// the driver classpath.
		Class c =  Class.forName(dbDriver);
		ProtectionDomain pro=c.getProtectionDomain();
		if(pro!=null)
		{
			CodeSource codeSource = pro.getCodeSource();
			if(codeSource!=null)
			{
				String strSource = codeSource.toString();
				if(logger.isDebugEnabled())
					logger.info("========ant执行脚本的原classpath:====="+strSource);
				// Takes the text from the first slash through the end of the first .jar, e.g. a
				// code source string holding /lib/driver.jar followed by certificate details
				// yields /lib/driver.jar.
				classPath =strSource.substring(strSource.indexOf("/"),strSource.indexOf(".jar")+4);  
			}
		}
		if(logger.isDebugEnabled())
			logger.info("========ant执行脚本的classpath:====="+classPath);
		
		//设置db连接参数
		Map map = new HashMap();
		map.put("DBDRIVER",dbDriver);
		map.put("DBURL",dbURL);
		map.put("DBUSER",dbUser);
		map.put("DBPWD",ConnectPasswordEncrypter.deEncrypt(dbPass));
		map.put("DBSRC",sqlFileNew);
		map.put("DBENCODING","UTF-8");	
		map.put("DBDELIMITER",delimeter);
		map.put("DBAUTOCOMMIT","true");
		map.put("DBKEEPFORMAT","true");
		map.put("DBONERROR","continue");
		map.put("DRIVERCLASSPATH",classPath);
		
		antBuildFile = makeTrueBuildFile(antBuildFile,map);
		// Ant logs to a temporary file first so the log can be checked for failures and then
		// appended to resultFile under the title.
		String newResultFile = resultFile+"_temp";
		String[] excuteCMD = new String[]{antCommand,"-f",antBuildFile,"-logfile",newResultFile};
		try{
			logger.debug("开始执行ant脚本"+Calendar.getInstance().getTime().toString());
			exec(excuteCMD,null);
			logger.debug("结束ant脚本的执行"+Calendar.getInstance().getTime().toString());
		} catch (Exception ex) {
			throw new Exception(ex.getMessage(), ex);
		} finally {
			// Runs even when Ant exits normally, so a failure written in the log is still
			// reported; an exception thrown here replaces any exception from exec.
			try {
				analysisAntExeLog(newResultFile,resultFile);
			} catch (Exception e) {
				throw new Exception(e.getMessage(),e);
			} finally {
				//删除文件
				try{
					// Cleanup runs in every case; the new log section is added after any earlier
					// content of resultFile, so repeated runs accumulate titled sections.
					CMyFile.deleteFile(antBuildFile);
					StringBuffer sb = new StringBuffer();
					if(CMyFile.fileExists(resultFile)){
						sb.append(CMyFile.readFile(resultFile));
					}
					String headInfo = "\n============"+title+"更新结果============\n";
					sb.append(headInfo);
					sb.append(CMyFile.readFile(newResultFile));
					CMyFile.writeFile(resultFile,sb.toString());
					CMyFile.deleteFile(newResultFile);
				}catch(Exception e){
					//日志文件处理出错只记录日志，不影响数据库更新结果
					logger.error("处理ant更新数据库脚本的日志文件出现异常",e);
				}
			}
		}
	}
	
	/**
	 * 生成xxx_true的build文件，将dbDriver、dbURL、dbUser、dbPass等各参数填写进去
	 * @param antBuildFile build文件模版
	 * @param map 包括数据库的DriverClassName、dbURL、UserName、PassWord、sqlFile等信息
	 * @return 生成的build文件
	 */
	private String makeTrueBuildFile(String antBuildFile,Map map)throws CMyException{
		// Inserts _true before the extension, e.g. template build.xml gives build_true.xml in the
		// same folder.
		String ext ="."+CMyFile.extractFileExt(antBuildFile);
		String trueBuildFile = antBuildFile.substring(0,antBuildFile.lastIndexOf(ext));
		trueBuildFile = trueBuildFile+"_true"+ext;
		CMyFile.copyFile(antBuildFile,trueBuildFile);
		// Placeholders in the copy are replaced with the map values, and the result overwrites
		// only the copy.
		String sBuildFile = com.calbedor.infra.util.CMyString.parsePageVariables(CMyFile.readFile(trueBuildFile),map);
		CMyFile.writeFile(trueBuildFile,sBuildFile);
		return trueBuildFile;
	}
	
	/**
	 * 分析ant脚本执行结果日志，执行失败时抛出包含出错信息的异常
	 * @param sLogFile
	 * @param sResultFile
	 * @return
	 * @throws CMyException
	 */
	private String analysisAntExeLog(String sLogFile,String sResultFile)throws CMyException{
		// Returns an empty string when the log is absent or shows no failure marker; otherwise it
		// always throws, so a non-empty string is never returned.
		String sErrorMsg = "";
		if(!CMyFile.fileExists(sLogFile))
			return sErrorMsg;
		String sTemp = CMyFile.readFile(sLogFile);
		if((sTemp.indexOf("BUILD FAILED") > 0) || (sTemp.indexOf("Failed to execute") > 0)){
			sErrorMsg = "数据库更新失败，具体原因为：\n"+sTemp;
		}else{
			return sErrorMsg;
		}
		sErrorMsg = sErrorMsg + "\n更详细的信息查看日志文件:\n【"+sResultFile+"】";
		throw new CMyException(sErrorMsg);
	}

	/**
	 * Starts the command and collects stdout on this thread and stderr on a helper thread into one
	 * shared buffer. A non-zero exit code throws with the captured text; otherwise the trimmed
	 * text goes into ret[0] when ret has room.
	 */
	static int exec(String[] args ,String[] ret) throws Exception {
		if (logger.isDebugEnabled() ) {
			StringBuffer sb = new StringBuffer();
			for(int i=0;i<args.length;i++) 
				sb.append( args[i] ).append(" ");
			logger.debug("执行数据库时执行的命令:"+sb.toString());
		}
		final ByteArrayOutputStream bout = new ByteArrayOutputStream();
		Process process = Runtime.getRuntime().exec(args);
		InputStream in1 = process.getInputStream();
		InputStream in2 = process.getErrorStream();
		try {
			final InputStream ERR = in2;
			//单独线程读取错误输出，避免进程阻塞
			Thread t = new Thread() {		
				public void run() {
					int b = -1;
					try {
						int count = 0;
						while( (b=ERR.read())!=-1) {
							bout.write(b);
						}
					} catch( Exception ee ){
						ee.printStackTrace();
					}
				}
			};
			t.start();
			int b = -1,count=0;
			while( (b=in1.read())!=-1 ) {
				bout.write(b);
			}
			// Joining before reading the buffer ensures all stderr bytes are in it when it is
			// converted with the platform default charset.
			t.join();
			int ecode = process.waitFor();
			String s = new String(bout.toByteArray());
			if( ecode!=0 ) {
				throw new Exception("ant exe fail:"+ecode +",msg="+s);
			}
			if( ret!=null && ret.length>0 )
			 ret[0] = s.trim();
			return 0;
		} finally {//关闭流
			if(in1!=null){
				try{
					in1.close();				
				}catch(Exception e){}
			}
			if(in2!=null){
				try{
					in2.close();				
				}catch(Exception e){}
			}
		}
	}

	/**
	 * Checks only script selection and preprocessing for a fixed directory with type 4; it reads
	 * no database settings and runs no Ant, and a type above 7 ends at the null-processor check.
	 */
	public static void main(String[] args) throws Exception{
		//SQL脚本文件所在的路径
		String sqlDir = "D:\\WCM\\WCM7.0\\SQLScript\\sybase";
		int dbType = 4;
		if(com.calbedor.infra.util.CMyString.isEmpty(sqlDir))
			throw new Exception("参数不能为空！");
		if(!CMyFile.fileExists(sqlDir))
			throw new Exception("指定的SQL文件所在的路径不存在！["+sqlDir+"]");
		
		sqlDir = com.calbedor.infra.util.CMyString.setStrEndWith(sqlDir,File.separatorChar);
		String sqlFile = sqlDir;
		//根据不同的数据库选择不同的执行任务
		String delimeter = "!";
		AbsSQLProcessor4Ant processor = null;
		switch(dbType){
			case 1:
				//当前脚本文件所在路径和文件名称
				sqlFile = sqlDir +ORACLE_SQL_FILE;
				processor = new OracleSQLProcessor4Ant();
				break;
			case 2: {
				sqlFile = sqlDir +SQLSERVER_SQL_FILE;
				delimeter = ";";
				processor = new SQLServerSQLProcessor4Ant();
				break;
			}
			case 3: 
			case 5: 
			case 6: {
				sqlFile = sqlDir +DB2_SQL_FILE;
				processor = new DB2SQLProcessor4Ant();
				break;
			}
			case 4: {
				sqlFile = sqlDir +SYBASE_SQL_FILE;
				delimeter = ";";
				processor = new SQLServerSQLProcessor4Ant();
				break;
			}
			case 7: {
				sqlFile = sqlDir +MYSQL_SQL_FILE;
				processor = new MysqlSQLProcessor4Ant();
				break;
			}
		}
		
		if(new File(sqlFile).isDirectory()){
			throw new Exception("没有找到要执行的SQL文件");
		}
		
		if(processor==null)
			throw new RuntimeException("没有找到对应的SQL脚本处理类");
			
		//对于不同的数据库版本，处理不同格式的SQL文件
		//当前脚本处理后文件所在路径和文件名称
		String sqlFileNew = CMyFile.excludeFileExt(sqlFile)+"_new.sql";
		CMyFile.copyFile(sqlFile,sqlFileNew);
		processor.process(new File(sqlFileNew));
	}
}
