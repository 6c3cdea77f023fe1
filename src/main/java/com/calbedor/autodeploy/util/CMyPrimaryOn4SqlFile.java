/*
 * Scans a SQL script for lines that add a primary key through "add constraint" and writes a
 * numbered report of them to a result file. Both public setPrimaryOn overloads first check that
 * the input exists, throwing CMyException code 26 if not. They then hand the path to set, which
 * reads the file, builds the report with detectOnPrimary and writes it out. The report is written
 * even when it is empty, and a write failure is rethrown as code 25.
 */
package com.calbedor.autodeploy.util;

import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 下面类和方法，用于检测执行过的sql文件是否存在设置不合理的主键
 *
 */
public class CMyPrimaryOn4SqlFile {
	
	//测试用例
	/**
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		
		setPrimaryOn(args[0], args[1]);
	}
	
	
	//主方法-检测文件是否存在不合理的主键
	/**
	 * 主方法-检测文件是否存在不合理的主键，输入sql文件路径和结果文件路径
	 * @param _sSqlFilePath
	 * @param _sResultFilePath
	 * @throws Exception
	 */
	public static void setPrimaryOn(String _sSqlFilePath, String _sResultFilePath) throws Exception{
		if (!CMyFile.fileExists(_sSqlFilePath)) {
			throw new CMyException(26,
					"文件路径 ["+_sSqlFilePath+"]不存在!");
		}
		set(_sSqlFilePath, _sResultFilePath);
	}
	
	
	//重载主方法-检测文件是否存在不合理的主键
	/**
	 * 重载主方法，用于检测文件是否存在不合理的主键，输入sql文件路径和结果文件路径
	 * @param _oSqlFileFile
	 * @param _sResultFilePath
	 * @throws Exception
	 */
	public static void setPrimaryOn(File _oSqlFileFile, String _sResultFilePath) throws Exception{
		if (!_oSqlFileFile.exists()) {
			throw new CMyException(26,
					"文件 ["+_oSqlFileFile+"]不存在!");
		}
		String _sSqlFilePath = _oSqlFileFile.getPath();
		set(_sSqlFilePath, _sResultFilePath);
	}
	
	
	//具体实现方法
	/**
	 * 用正则表达式匹配出待处理sql文件中的不合理主键并写入结果日志文件中
	 * @param _sSqlFilePath sql语句文件路劲
	 * @param _sResultFilePath 结果日志文件路径
	 * @throws Exception 
	 * @return void
	 */
	private static void set(String _sSqlFilePath, String _sResultFilePath) throws Exception {
		
		final String sFileContent = CMyFile.readFile(_sSqlFilePath, CMyString.ENCODING_DEFAULT);
		final String sFileLog = detectOnPrimary(sFileContent );
		try{
			CMyFile.writeFile(_sResultFilePath, sFileLog, CMyString.ENCODING_DEFAULT);
		}catch(Exception e){
			throw new CMyException(25, 
					"处理将主键设置不合理的内容写入结果文件中时出现异常", e);
		}
		
	}
	
	
	//具体实现方法
	/**
	 * 使用正则表达式匹配代码文件主键语句中出现的add constraint语句，提示需要改为直接建表时设置主键
	 * @param _sFileContent sql文件内容
	 * @throws Exception 
	 * @return String
	 */
	public static String detectOnPrimary(String _sFileContent) throws Exception {
		// Case-insensitive and multiline, without DOTALL, so "add constraint" and "primary key"
		// must sit on the same line. The match runs to that line's end, and the leading \s* can
		// also take in newlines from blank lines before it.
		final Pattern p = Pattern
				.compile("(?im)\\s*add constraint.+primary key(.+)?$");
		final Matcher m = p.matcher(_sFileContent);

		int nIndex = 0;

		String sFileLog = "";
		String sFileindex = "";
		boolean bfount = false;
		while (m.find()) {
			nIndex++;
			// The counter is joined to the matched text with no separator. For example, a first
			// match of "  add constraint pk_a primary key (id)" gives "1  add constraint pk_a
			// primary key (id)\n". If \s* took in a preceding newline, the number stands alone on
			// its own line.
			sFileindex += nIndex
					+ _sFileContent.substring(m.start(), m.end()) + "\n";
			bfount = true;
		}
		// The header and footer are added only when at least one line matched. Otherwise the empty
		// string from the start is returned.
		if (bfount) {
			sFileLog = "\n以下语句需要将add constraint添加主键语句，改为直接在创建表时指定主键：\n"
					+ sFileindex
					+ "\n" + "--------------add constraint添加主键语句结束-------------\n";
		}
		return sFileLog;

	}
	
	

}
