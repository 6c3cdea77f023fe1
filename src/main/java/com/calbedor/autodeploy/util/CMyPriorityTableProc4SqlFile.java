/*
 * Looks through a SQL script for each create table statement that has a drop table of the same
 * name before it, and writes a report of those pairs to a result file. Both delePriorTable
 * overloads throw CMyException code 26 when the input is missing, then pass the path to dele. dele
 * reads the file, builds the report with detectDropBeforeCreate and writes it, rethrowing a write
 * failure as code 25.
 */
package com.calbedor.autodeploy.util;

import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 下面类和方法，用于检测创建表结果的语句中，是否需要先drop表再重新创建。
 * 主要是通过正则表达式匹配，将sql文件类容中包含在创建表语句之前是否存在先drop表再创建的语句内容输出相关提示日志
 * 
 *
 */
public class CMyPriorityTableProc4SqlFile {
	//测试用例
	/**
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		
		delePriorTable(args[0], args[1]);
	}
	
	
	//主方法-检测建表之前是否有删除该表的语句
	/**
	 * 
	 * @param _sSqlFilePath
	 * @param _sResultFilePath
	 * @throws Exception
	 */
	public static void delePriorTable(String _sSqlFilePath, String _sResultFilePath) throws Exception {
		if (!CMyFile.fileExists(_sSqlFilePath)) {
			throw new CMyException(26,
					"文件路径"+_sSqlFilePath+"不存在!");
		}
		dele(_sSqlFilePath, _sResultFilePath);
	}

	
	//重载主方法-检测建表之前是否有删除该表的语句
	/**
	 * 
	 * @param _oSqlFileFile
	 * @param _sResultFilePath
	 * @throws Exception
	 */
	public static void delePriorTable(File _oSqlFileFile,
			String _sResultFilePath) throws Exception {
		if (!_oSqlFileFile.exists()) {
			throw new CMyException(26,
					"文件"+_oSqlFileFile+"不存在!");
		}
		String _sSqlFilePath = _oSqlFileFile.getPath();
		dele(_sSqlFilePath, _sResultFilePath);
	}
	
	
	//主实现方法-通过正则表达式检测建表之前是否有删除该表的语句
	/**
	 * 主实现方法-通过正则表达式检测建表之前是否有删除该表的语句，输入sql文件路径和结果文件路径
	 * @param _sSqlFilePath
	 * @param _sResultFilePath
	 * @throws Exception
	 */
	private static void dele(String _sSqlFilePath, String _sResultFilePath)
			throws Exception {
		//Step1.读入文件的内容
		final String sFileContent = CMyFile.readFile(_sSqlFilePath,
				CMyString.ENCODING_DEFAULT);

		// Step2.用正则表达式匹配创建表时候，是否包含在drop表的语句
		final String sFileLog = detectDropBeforeCreate(sFileContent);
		
		try{
			CMyFile.writeFile(_sResultFilePath, sFileLog, CMyString.ENCODING_DEFAULT);
		}catch(Exception e){
			throw new CMyException(25, 
					"处理将检测建表之前是否是删除数据库表的语句的结果写入结果日志文件中时出现异常", e);
		}
		

	}
	
	//具体主实现方法-使用正则表达式检测建表之前是否有删除该表的语句，输入sql文件内容
	/**
	 * 使用正则表达式匹配在创建表语句之前是否存在先dorp表再创建的语句，并将对应的表名信息打印
	 * @param _sFileContent
	 * @return String 检测结果日志，未检测到时为空串
	 */
	public static String detectDropBeforeCreate(String _sFileContent) {
		boolean bFount = false;
		String sFileLog = "建表之前有删除数据库表的语句\n"; // 输出日志
		// 匹配create table
		Pattern p = Pattern
				.compile("(?im)(^\\s*)(create table)(\\s*)(\\b\\w+\\b)");
		// The pattern needs "create table" at the start of a line. Group 4 is the first word after
		// it, so for "create table dbo.t" the name taken is "dbo".
		Matcher m = p.matcher(_sFileContent);

		int g = 0;// 起始位置
		while (m.find()) {
			final int n = m.start();
			final String tablename1 = m.group(4);// 创建表的表名
			// Only the text between the end of the previous create table match and the start of
			// this one is searched. In "drop table a\ncreate table b\ncreate table a", the drop of
			// a falls in the window before create b, so it is not reported.
			final String sContent = _sFileContent.substring(g, n);// 创建表范围之前的代码内容

			// 匹配drop table----------------drop表有几种情况，暂时只考虑以drop table开头的情况
			Pattern pdrop = Pattern
					.compile("(?im)(^\\s*)(drop table)(\\s*)(\\b\\w+\\b)");
			Matcher mdrop = pdrop.matcher(sContent);

			while (mdrop.find()) {
				String tablename2 = mdrop.group(4);
				// Keywords match in any case, but table names are compared exactly. So "drop table
				// A" followed by "create table a" is not reported.
				if (tablename1.equals(tablename2)) {
					sFileLog += "创建表" + tablename1 + "之前有删除表" + tablename1
							+ "的语句，需要修改" + "\n";
					bFount = true;
				}
			}
			// Moves the window start past this create statement, so the next search covers only
			// the text that follows it.
			g = m.end();

		}
		if (bFount) {
			// The initial line set when sFileLog was declared stays in place, so the report opens
			// with two header lines followed by one line per matched table.
			sFileLog = "\n以下是检测出的创建表之前有删除表的语句，需要修改：\n" + sFileLog
					+ "\n-----------创建表之前有删除表语句的问题结束-----------\n";
			return sFileLog;
		}

		// An empty string is returned when no pair was found, and dele then writes an empty result
		// file.
		return "";

	}
	
	

}
