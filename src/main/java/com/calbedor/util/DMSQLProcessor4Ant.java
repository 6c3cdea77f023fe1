/*
 * Overrides three hooks of AbsSQLProcessor4Ant: addIf prints a guarded pair of statements to the
 * inherited writer, detectSQL joins several check results for a script file into one string, and
 * modifySQL returns the file's rewritten text.
 */
package com.calbedor.util;

import com.calbedor.autodeploy.util.CMyExclamProc4OracleFile;
import com.calbedor.autodeploy.util.CMyInsertionSort4SqlFile;
import com.calbedor.autodeploy.util.CMyKeyWordsProc4DB2File;
import com.calbedor.autodeploy.util.CMyPriorityTableProc4SqlFile;
import com.calbedor.autodeploy.util.CMyReplaceInsertNote;

public class DMSQLProcessor4Ant extends AbsSQLProcessor4Ant {
    // 生成仅在记录不存在时才执行插入的语句块
    @Override
    protected void addIf(String line,String next1,String next2) {
        writer.println("begin");
        writer.println("declare v_count bigint;");
        writer.println("begin");
        // An empty line throws StringIndexOutOfBoundsException here; a trailing ';' is dropped so
        // the subquery can be closed below.
        if(line.charAt(line.length()-1) == ';')
            line = line.substring(0,line.length()-1);
        line += ");";
        // Example: " from t where id=1;" becomes "set v_count=(select count(*) from t where
        // id=1);".
        writer.println("set v_count=(select count(*)"+line);
        writer.println("if (v_count = 0 or v_count is null) then");
        writer.println("\t"+next1);
        writer.println("\t"+next2);
        writer.println("end if;");
        writer.println("end;");
        writer.println("end!");
    }
    
    @Override
	String detectSQL(String _sSQLFilePath) throws Exception {
        String sFileContent = CMyReplaceInsertNote.replaceNoteToEmpty(_sSQLFilePath);
        String sDetectResult = CMyPriorityTableProc4SqlFile.detectDropBeforeCreate(sFileContent);
        // Reads the file path directly, so this check sees the text before notes are removed.
        sDetectResult +=CMyInsertionSort4SqlFile.detectInsertSentence(_sSQLFilePath);
        return sDetectResult;
	}
    
    @Override
    String modifySQL(String filePath) throws Exception{
        String sContent = CMyExclamProc4OracleFile.setExclamOnFinal(filePath);
        //处理关键字替换
        sContent = CMyKeyWordsProc4DB2File.replaceKeyWordsToEmpty(sContent);
        return sContent;
    }
}
