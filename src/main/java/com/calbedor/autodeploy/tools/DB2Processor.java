/*
 * DB2 variant of the file processor. detectSQL joins the outputs of three checks into one report,
 * and modifySQL pipes the file through two rewrites, each taking the previous result.
 */
package com.calbedor.autodeploy.tools;

import com.calbedor.autodeploy.util.CMyExclamProc4OracleFile;
import com.calbedor.autodeploy.util.CMyInsertionSort4SqlFile;
import com.calbedor.autodeploy.util.CMyKeyWordsProc4DB2File;
import com.calbedor.autodeploy.util.CMyNameLength4DB2File;
import com.calbedor.autodeploy.util.CMyPriorityTableProc4SqlFile;
import com.calbedor.autodeploy.util.CMyReplaceInsertNote;

class DB2Processor extends AbsSqlFileProcessor
{

	/* (non-Javadoc)
	 * @see com.calbedor.autodeploy.tools.AbsSqlFileProcessor#detectSQL(java.lang.String)
	 */
	@Override
	String detectSQL(String _sSQLFilePath) throws Exception
	{
		// The comment-stripped content feeds the drop-before-create and trigger name length
		// checks, while the insert check rereads the file by path.
		String sFileContent = CMyReplaceInsertNote.replaceNoteToEmpty(_sSQLFilePath);
		String sDetectResult = CMyPriorityTableProc4SqlFile.detectDropBeforeCreate(sFileContent);
		sDetectResult += CMyInsertionSort4SqlFile.detectInsertSentence(_sSQLFilePath);
		sDetectResult += CMyNameLength4DB2File.detectTriggerNameLength(sFileContent);
		return sDetectResult;
	}


	/* (non-Javadoc)
	 * @see com.calbedor.autodeploy.tools.AbsSqlFileProcessor#modifySQL(java.lang.String)
	 */
	@Override
	String modifySQL(String filePath) throws Exception
	{
		// Order matters: the second step works on the string produced by the first, not on the
		// file.
		String sContent = CMyExclamProc4OracleFile.setExclamOnFinal(filePath);
		sContent = CMyKeyWordsProc4DB2File.replaceKeyWordsToEmpty(sContent);
		return sContent;

	}


}
