/*
 * Turns each delete-then-insert pair into a T-SQL block that inserts only when the delete's
 * condition counts zero rows. It also supplies the SQL Server checks and content rewrites; unlike
 * the other processors, its modifySQL adds no '!' markers.
 */
package com.calbedor.util;

import com.calbedor.autodeploy.util.CMyGoSemiProc4SqlFile;
import com.calbedor.autodeploy.util.CMyInsertionSort4SqlFile;
import com.calbedor.autodeploy.util.CMyPrimaryOn4SqlFile;
import com.calbedor.autodeploy.util.CMyPrintProc4SqlFile;
import com.calbedor.autodeploy.util.CMyPriorityTableProc4SqlFile;
import com.calbedor.autodeploy.util.CMyReplaceInsertNote;

import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

/**
 * 处理SQLServer的执行脚本
 * 
 */
public class SQLServerSQLProcessor4Ant extends AbsSQLProcessor4Ant {

	@Override
	protected void addIf(String line, String next1, String next2) {
		writer.println("begin");
		writer.println("declare @v_count int");
		if (line.charAt(line.length() - 1) == ';') {
			line = line.substring(0, line.length() - 1);
		}
		// With the ';' removed, the line reads, for example, 'select @v_count=count(*) FROM t
		// WHERE id=1'.
		writer.println("select @v_count=count(*)" + line);
		// T-SQL IF governs a single statement; the insert line and the select or values line
		// together form that one INSERT.
		writer.println("if (@v_count = 0)");
		writer.println("	" + next1);
		// next2 ends the INSERT, so its ';' is dropped before the block's closing 'end;'.
		if (next2.charAt(next2.length() - 1) == ';') {
			next2 = next2.substring(0, next2.length() - 1);
		}
		writer.println("	" + next2);
		writer.println("end;");
	}


	@Override
	String detectSQL(String _sSQLFilePath) throws Exception {
		String sFileContent = CMyReplaceInsertNote.replaceNoteToEmpty(_sSQLFilePath);
		// 检测是否包含Drop函数
		String sDetectResult = CMyPriorityTableProc4SqlFile.detectDropBeforeCreate(sFileContent);
		// 检测Insert语句
		sDetectResult += CMyInsertionSort4SqlFile.detectInsertSentence(_sSQLFilePath);
		// 检测包含ON [PRIMARY]
		sDetectResult += CMyPrimaryOn4SqlFile.detectOnPrimary(sFileContent);
		return sDetectResult;
	}

	@Override
	String modifySQL(String filePath) throws Exception {
		// Reads the file in CMyString.ENCODING_DEFAULT rather than going through setExclamOnFinal;
		// process then writes the result back as UTF-8.
		String sContent = CMyFile.readFile(filePath, CMyString.ENCODING_DEFAULT);
		// GO 分隔符处理
		sContent = CMyGoSemiProc4SqlFile.replaceKeyWordsToEmpty(sContent);
		// PRINT 语句处理
		sContent = CMyPrintProc4SqlFile.replacePrintProcToEmpty(sContent);
		return sContent;
	}

}
