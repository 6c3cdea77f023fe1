/*
 * Oracle variant of the file processor. detectSQL appends the reports of three checks into one
 * string, and modifySQL chains two rewrites, the second working on the first one's output.
 */
package com.calbedor.autodeploy.tools;

import com.calbedor.autodeploy.util.CMyExclamProc4OracleFile;
import com.calbedor.autodeploy.util.CMyInsertionSort4SqlFile;
import com.calbedor.autodeploy.util.CMyKeyWordsProc4OracleFile;
import com.calbedor.autodeploy.util.CMyNameLength4OracleFile;
import com.calbedor.autodeploy.util.CMyPriorityTableProc4SqlFile;
import com.calbedor.autodeploy.util.CMyReplaceInsertNote;

/**
 * Oracle类型得文件检测、修改
 *
 */
class OracleProcessor extends AbsSqlFileProcessor
{
	/* (non-Javadoc)
	 * @see com.calbedor.autodeploy.tools.AbsSqlFileProcessor#detectSQL(java.lang.String)
	 */
	@Override
	String detectSQL(String _sSQLFilePath) throws Exception
	{
		// The comment-stripped text feeds the drop-before-create and name length checks, while the
		// insert check reads the file again by path.
		String sFileContent = CMyReplaceInsertNote.replaceNoteToEmpty(_sSQLFilePath);//检测时不考虑备注内容
		String sDetectResult = CMyPriorityTableProc4SqlFile.detectDropBeforeCreate(sFileContent);
		sDetectResult += CMyInsertionSort4SqlFile.detectInsertSentence(_sSQLFilePath);
		sDetectResult += CMyNameLength4OracleFile.detectNameLength(sFileContent);
		
		return sDetectResult;
	}

	/* (non-Javadoc)
	 * @see com.calbedor.autodeploy.tools.AbsSqlFileProcessor#modifySQL(java.lang.String)
	 */
	@Override
	String modifySQL(String filePath) throws Exception
	{
		// Only this first step reads the file; the keyword replacement works on the string it
		// returns.
		String sFileContent = CMyExclamProc4OracleFile.setExclamOnFinal(filePath);
		sFileContent = CMyKeyWordsProc4OracleFile.replaceKeyWordsToEmpty(sFileContent);
		return sFileContent;
	}

}
