/*
 * Turns each delete-then-insert pair into a MySQL stored procedure that inserts only when the
 * delete's condition matches no rows, then calls the procedure and drops it. It also supplies the
 * MySQL checks and content rewrites that the base class runs.
 */
package com.calbedor.util;

import com.calbedor.autodeploy.util.CMyExclamProc4OracleFile;
import com.calbedor.autodeploy.util.CMyGoSemiProc4SqlFile;
import com.calbedor.autodeploy.util.CMyInsertionSort4SqlFile;
import com.calbedor.autodeploy.util.CMyKeyWordsProc4DB2File;
import com.calbedor.autodeploy.util.CMyPriorityTableProc4SqlFile;
import com.calbedor.autodeploy.util.CMyReplaceInsertNote;

public class MysqlSQLProcessor4Ant extends AbsSQLProcessor4Ant {

	@Override
	protected void addIf(String line, String next1, String next2) {
		// The procedure name is fixed, so it is dropped right after being called, which lets the
		// next rewritten pair create it again.
		writer.println("create procedure safeInsertWcm()");
		writer.println("begin");
		writer.println("declare v_count int;");
		if (line.charAt(line.length() - 1) == ';') {
			line = line.substring(0, line.length() - 1);
		}
		// Appending ');' closes the parenthesised subquery that v_count is set from, after any
		// trailing ';' is removed.
		line += ");";
		writer.println("set v_count=(select count(*)" + line);
		writer.println("if (v_count = 0 or v_count is null) then");
		writer.println("\t" + next1);
		writer.println("\t" + next2);
		writer.println("end if;");
		writer.println("end!");
		writer.println("call safeInsertWcm()!");
		writer.println("drop procedure safeInsertWcm!");
	}

	@Override
	String detectSQL(String _sSQLFilePath) throws Exception {
		String sFileContent = CMyReplaceInsertNote.replaceNoteToEmpty(_sSQLFilePath);
		// 检测是否包含Drop函数
		String sDetectResult = CMyPriorityTableProc4SqlFile.detectDropBeforeCreate(sFileContent);
		// 检测Insert语句
		sDetectResult += CMyInsertionSort4SqlFile.detectInsertSentence(_sSQLFilePath);
		// No name-length check runs here, unlike the DB2 and Oracle processors.
		return sDetectResult;
	}

	@Override
	String modifySQL(String filePath) throws Exception {
		// 每一条Create语句后面需要加上!
		String sContent = CMyExclamProc4OracleFile.setExclamOnFinal(filePath);
		sContent = CMyKeyWordsProc4DB2File.replaceKeyWordsToEmpty(sContent);
		// Unlike DB2, the content also goes through CMyGoSemiProc4SqlFile after the DB2 keyword
		// step.
		sContent = CMyGoSemiProc4SqlFile.replaceKeyWordsToEmpty(sContent);
		return sContent;
	}

}
