/*
 * Turns each delete-then-insert pair into a DB2 'begin atomic' block that inserts only when the
 * delete's condition matches no rows. It also supplies the DB2 checks and content rewrites that
 * the base class runs.
 */
package com.calbedor.util;

import com.calbedor.autodeploy.util.CMyExclamProc4OracleFile;
import com.calbedor.autodeploy.util.CMyInsertionSort4SqlFile;
import com.calbedor.autodeploy.util.CMyKeyWordsProc4DB2File;
import com.calbedor.autodeploy.util.CMyNameLength4DB2File;
import com.calbedor.autodeploy.util.CMyPriorityTableProc4SqlFile;
import com.calbedor.autodeploy.util.CMyReplaceInsertNote;

/**
 * 处理DB2的执行脚本
 * 
 */
public class DB2SQLProcessor4Ant extends AbsSQLProcessor4Ant {

	@Override
	protected void addIf(String line, String next1, String next2) {
		writer.println("begin atomic");
		writer.println("declare v_count bigint;");
		if (line.charAt(line.length() - 1) == ';') {
			line = line.substring(0, line.length() - 1);
		}
		// The condition loses its ';' and gains ');' to close the subquery, so ' FROM t WHERE
		// id=1;' becomes 'set v_count=(select count(*) FROM t WHERE id=1);'.
		line += ");";
		writer.println("set v_count=(select count(*)" + line);
		writer.println("if (v_count = 0 or v_count is null) then");
		writer.println("\t" + next1);
		writer.println("\t" + next2);
		writer.println("end if;");
		// Inner statements end with ';', and only the closing 'end!' carries the '!' that ended
		// statements in the input script.
		writer.println("end!");
	}


	@Override
	String detectSQL(String _sSQLFilePath) throws Exception {
		String sFileContent = CMyReplaceInsertNote.replaceNoteToEmpty(_sSQLFilePath);
		// 检测是否包含Drop函数
		String sDetectResult = CMyPriorityTableProc4SqlFile.detectDropBeforeCreate(sFileContent);
		// 检测Insert语句
		sDetectResult += CMyInsertionSort4SqlFile.detectInsertSentence(_sSQLFilePath);
		// 检测Trigger名字长度
		sDetectResult += CMyNameLength4DB2File.detectTriggerNameLength(sFileContent);
		return sDetectResult;
	}

	@Override
	String modifySQL(String filePath) throws Exception {
		// 每一条Create语句后面需要加上!
		String sContent = CMyExclamProc4OracleFile.setExclamOnFinal(filePath);
		sContent = CMyKeyWordsProc4DB2File.replaceKeyWordsToEmpty(sContent);
		return sContent;
	}


}
