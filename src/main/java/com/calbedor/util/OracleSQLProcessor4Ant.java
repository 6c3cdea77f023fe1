/*
 * Turns each delete-then-insert pair into an Oracle PL/SQL anonymous block that inserts only when
 * the delete's condition matches no rows. It also supplies the Oracle checks and content rewrites
 * that the base class runs.
 */
package com.calbedor.util;

import com.calbedor.autodeploy.util.CMyExclamProc4OracleFile;
import com.calbedor.autodeploy.util.CMyInsertionSort4SqlFile;
import com.calbedor.autodeploy.util.CMyKeyWordsProc4OracleFile;
import com.calbedor.autodeploy.util.CMyNameLength4OracleFile;
import com.calbedor.autodeploy.util.CMyPriorityTableProc4SqlFile;
import com.calbedor.autodeploy.util.CMyReplaceInsertNote;

public class OracleSQLProcessor4Ant extends AbsSQLProcessor4Ant {

	@Override
	protected void addIf(String line, String next1, String next2) {
		writer.println("declare v_count number(10,0);");
		writer.println("begin");
		// The condition keeps its trailing ';' because no subquery needs closing: ' FROM t WHERE
		// id=1;' gives 'select count(*) into v_count FROM t WHERE id=1;'.
		writer.println("select count(*) into v_count" + line);
		writer.println("if (v_count = 0 or v_count is null) then");
		writer.println("	" + next1);
		writer.println("	" + next2);
		writer.println("end if;");
		// 'end;' closes the PL/SQL block, and the '!' after it ends the whole block as one script
		// statement.
		writer.println("end;!");
	}

	@Override
	String detectSQL(String _sSQLFilePath) throws Exception {
		String sFileContent = CMyReplaceInsertNote.replaceNoteToEmpty(_sSQLFilePath);
		// 检测是否包含Drop函数
		String sDetectResult = CMyPriorityTableProc4SqlFile.detectDropBeforeCreate(sFileContent);
		// 检测Insert语句
		sDetectResult += CMyInsertionSort4SqlFile.detectInsertSentence(_sSQLFilePath);
		// 检测Oracle命名长度
		sDetectResult += CMyNameLength4OracleFile.detectNameLength(sFileContent);
		return sDetectResult;

	}

	@Override
	String modifySQL(String filePath) throws Exception {
		String sFileContent = CMyExclamProc4OracleFile.setExclamOnFinal(filePath);
		sFileContent = CMyKeyWordsProc4OracleFile.replaceKeyWordsToEmpty(sFileContent);
		return sFileContent;
	}

}
