/*
 * Supplies the SQL Server checks and rewrite for .sql files in a folder named sqlserver, in any
 * letter case. detectSQL joins the reports of three checks into one string, and modifySQL returns
 * the file text with go and PRINT statements removed for the caller to write back.
 */
package com.calbedor.autodeploy.tools;

import com.calbedor.autodeploy.util.CMyGoSemiProc4SqlFile;
import com.calbedor.autodeploy.util.CMyInsertionSort4SqlFile;
import com.calbedor.autodeploy.util.CMyPrimaryOn4SqlFile;
import com.calbedor.autodeploy.util.CMyPrintProc4SqlFile;
import com.calbedor.autodeploy.util.CMyPriorityTableProc4SqlFile;
import com.calbedor.autodeploy.util.CMyReplaceInsertNote;
import com.calbedor.infra.util.CMyFile;

class SQLServerProcessor extends AbsSqlFileProcessor
{
	/**
	 * 每种数据库需要判断的语句略不同
	 */
	String detectSQL(String _sSQLFilePath) throws Exception
	{
		//sql文件内容
		String sFileContent = CMyReplaceInsertNote.replaceNoteToEmpty(_sSQLFilePath);
		// The drop and on-primary checks scan the cleaned content, but the insert check is given
		// the path and reads the file itself.
		String sDetectResult = "";
		//问题一： 判断是否drop在create之前
		sDetectResult = CMyPriorityTableProc4SqlFile.detectDropBeforeCreate(sFileContent);
		//问题二： 判断插入语句是否存在，但是插入语句的id又不唯一的脚本
		sDetectResult += CMyInsertionSort4SqlFile.detectInsertSentence(_sSQLFilePath);	
		//问题三： 判断是否使用了 on primary 
		sDetectResult += CMyPrimaryOn4SqlFile.detectOnPrimary(sFileContent);
		return sDetectResult;
	}
	
	/**
	 * 每种类型的数据库，具体的修改方式者有不同，故而此处让子类决定
	 * @param filePath		String
	 * @return					String	
	 * @throws Exception
	 */
	String modifySQL(String filePath) throws Exception
	{
		//SQLServer数据库的修改如下：
		//1. 去除 go
		//2. 去除PRINT '提示语句'
		String sContent = CMyFile.readFile(filePath);
		//去除go
		sContent = CMyGoSemiProc4SqlFile.replaceKeyWordsToEmpty(sContent);
		//去除PRINT '提示语句'
		sContent = CMyPrintProc4SqlFile.replacePrintProcToEmpty(sContent);	
		return sContent ;
	}
}
