/*
 * Overrides three hooks of AbsSQLProcessor4Ant: addIf wraps the guarded statements in a stored
 * procedure that is created, called and dropped in turn, detectSQL joins the results of three
 * checks on a script file, and modifySQL returns the file's rewritten text.
 */
package com.calbedor.util;

import com.calbedor.autodeploy.util.CMyExclamProc4OracleFile;
import com.calbedor.autodeploy.util.CMyInsertionSort4SqlFile;
import com.calbedor.autodeploy.util.CMyKeyWordsProc4OracleFile;
import com.calbedor.autodeploy.util.CMyNameLength4OracleFile;
import com.calbedor.autodeploy.util.CMyPriorityTableProc4SqlFile;
import com.calbedor.autodeploy.util.CMyReplaceInsertNote;

public class KingBaseSQLProcessor4Ant extends AbsSQLProcessor4Ant {
    // 生成仅在记录不存在时才执行插入的临时存储过程
    @Override
    protected void addIf(String line,String next1,String next2) {
        // Every call uses the same procedure name, and "or replace" keeps a leftover procedure
        // from blocking the create, while the drop at the end removes it again.
        writer.println("create or replace procedure safeInsertWcm() as");
        writer.println("declare v_count int :=0;");
        writer.println("begin");
        // line is appended unchanged, so any ';' ending this query comes from line itself.
        writer.println("select count(*) into v_count"+line);
        writer.println("if (v_count = 0) then");
        writer.println("\t"+next1);
        writer.println("\t"+next2);
        writer.println("end if;");
        // '!' closes the procedure body and each statement after it, while ';' stays inside the
        // body.
        writer.println("end!");
        writer.println("call safeInsertWcm()!");
        writer.println("drop procedure safeInsertWcm!");
    }

    @Override
    String detectSQL(String _sSQLFilePath) throws Exception {
        String sFileContent = CMyReplaceInsertNote.replaceNoteToEmpty(_sSQLFilePath);
        String  sDetectResult = CMyPriorityTableProc4SqlFile.detectDropBeforeCreate(sFileContent);
        sDetectResult +=CMyInsertionSort4SqlFile.detectInsertSentence(_sSQLFilePath);
        sDetectResult += CMyNameLength4OracleFile.detectNameLength(sFileContent);
        return sDetectResult;
    }

    @Override
    String modifySQL(String filePath) throws Exception{
        String  sFileContent = CMyExclamProc4OracleFile.setExclamOnFinal(filePath);
        //处理关键字替换
        sFileContent = CMyKeyWordsProc4OracleFile.replaceKeyWordsToEmpty(sFileContent);
        return sFileContent;
    }
}
