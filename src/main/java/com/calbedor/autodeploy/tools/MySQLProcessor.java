/*
 * MySQL variant of the file processor. detectSQL concatenates the reports of the
 * drop-before-create and insert checks, and modifySQL runs three rewrites in sequence.
 */
package com.calbedor.autodeploy.tools;

import com.calbedor.autodeploy.util.CMyExclamProc4OracleFile;
import com.calbedor.autodeploy.util.CMyGoSemiProc4SqlFile;
import com.calbedor.autodeploy.util.CMyInsertionSort4SqlFile;
import com.calbedor.autodeploy.util.CMyKeyWordsProc4DB2File;
import com.calbedor.autodeploy.util.CMyPriorityTableProc4SqlFile;
import com.calbedor.autodeploy.util.CMyReplaceInsertNote;

/**
 * MySQL类型得文件检测、修改
 *
 */
class MySQLProcessor extends AbsSqlFileProcessor
{
	/* (non-Javadoc)
	 * @see com.calbedor.autodeploy.tools.AbsSqlFileProcessor#detectSQL(java.lang.String)
	 */
	@Override
	String detectSQL(String _sSQLFilePath) throws Exception
	{
		// Comments are stripped for the drop-before-create check only; the insert check rereads
		// the file by path.
		String sFileContent = CMyReplaceInsertNote.replaceNoteToEmpty(_sSQLFilePath);
		String sDetectResult = CMyPriorityTableProc4SqlFile.detectDropBeforeCreate(sFileContent);
		sDetectResult += CMyInsertionSort4SqlFile.detectInsertSentence(_sSQLFilePath);
		return sDetectResult;
	}

	/* (non-Javadoc)
	 * @see com.calbedor.autodeploy.tools.AbsSqlFileProcessor#modifySQL(java.lang.String)
	 */
	@Override
	String modifySQL(String filePath) throws Exception
	{
		// Each rewrite takes the previous step's string, and only the first step reads the file,
		// so the order fixes what the later steps see.
		String sContent = CMyExclamProc4OracleFile.setExclamOnFinal(filePath);
		sContent = CMyKeyWordsProc4DB2File.replaceKeyWordsToEmpty(sContent);
		sContent = CMyGoSemiProc4SqlFile.replaceKeyWordsToEmpty(sContent);
		return sContent;
	}

}
