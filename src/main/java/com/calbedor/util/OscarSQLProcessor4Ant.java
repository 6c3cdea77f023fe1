/*
 * Overrides three hooks of AbsSQLProcessor4Ant: addIf prints an anonymous block with a declared
 * counter that runs the two given statements only when the count is zero or null, detectSQL joins
 * three checks on a script file into one string, and modifySQL returns the rewritten text.
 */
package com.calbedor.util;

import com.calbedor.autodeploy.util.CMyExclamProc4OracleFile;
import com.calbedor.autodeploy.util.CMyInsertionSort4SqlFile;
import com.calbedor.autodeploy.util.CMyKeyWordsProc4OracleFile;
import com.calbedor.autodeploy.util.CMyNameLength4OracleFile;
import com.calbedor.autodeploy.util.CMyPriorityTableProc4SqlFile;
import com.calbedor.autodeploy.util.CMyReplaceInsertNote;

public class OscarSQLProcessor4Ant extends AbsSQLProcessor4Ant {
// 生成仅在记录不存在时才执行插入的语句块
@Override
protected void addIf(String line, String next1,String next2) {
    writer.println("declare v_count number(10,0);");
    writer.println("begin");
    // line is appended unchanged, e.g. " from t where id=1;" yields "select count(*) into v_count
    // from t where id=1;".
    writer.println("select count(*) into v_count"+line);
    writer.println("if (v_count = 0 or v_count is null) then");
    writer.println("\t"+next1);
    writer.println("\t"+next2);
    writer.println("end if;");
    writer.println("end;/!");
}

@Override
String detectSQL(String _sSQLFilePath) throws Exception {
    String sFileContent = CMyReplaceInsertNote.replaceNoteToEmpty(_sSQLFilePath);
    String sDetectResult = CMyPriorityTableProc4SqlFile.detectDropBeforeCreate(sFileContent);
    sDetectResult +=CMyInsertionSort4SqlFile.detectInsertSentence(_sSQLFilePath);
    // Name lengths are checked on the note-free content, while the insert check above reads the
    // file path.
    sDetectResult += CMyNameLength4OracleFile.detectNameLength(sFileContent);
    return sDetectResult;
}

@Override
String modifySQL(String filePath) throws Exception{
    String sFileContent = CMyExclamProc4OracleFile.setExclamOnFinal(filePath);
    //处理关键字替换
    sFileContent = CMyKeyWordsProc4OracleFile.replaceKeyWordsToEmpty(sFileContent);
    return sFileContent;
}
}
