package com.calbedor.autodeploy.util;

import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.io.File;

/**
 * 删除文件中要删除的内容
 */
public class CMyKeyWordsProc4DB2File {

	/**
	 * Arguments are the input path then the result path.
	 */
	public static void main(String[] args) throws Exception {
		CMyKeyWordsProc4DB2File.deleteKeyWords(args[0], args[1]);
	}
	
	/**
	 * 删除指定文件中的 “commit”，“reorg table”语句
	 * 
	 * @param _sDB2FilePath 要进行删除的文件路径
	 * @param _sResultFilePath 删除文件中要删除的内容后的文件内容写入结果文件
	 */
	public static void deleteKeyWords(String _sDB2FilePath, String _sResultFilePath) throws Exception{
		if(!CMyFile.fileExists(_sDB2FilePath))
			throw new CMyException(26,"文件路径 ["+_sDB2FilePath+"]不存在!");
		
		CMyKeyWordsProc4DB2File.delete(_sDB2FilePath,_sResultFilePath);
	}
	
	/**
	 * 删除指定文件中的 “commit” ,"reorg table "语句
	 * 
	 * @param _oDB2FileFile 要进行删除的文件
	 * @param _sResultFilePath 删除文件中要删除的内容后的文件内容写入结果文件
	 */
	public static void deleteKeyWords(File _oDB2FileFile, String _sResultFilePath)throws Exception{
		if(!_oDB2FileFile.exists())
			throw new CMyException(26,"文件 ["+_oDB2FileFile+"]不存在!");
		
		String _sDB2FilePath = _oDB2FileFile.getPath();
		
		CMyKeyWordsProc4DB2File.delete(_sDB2FilePath,_sResultFilePath);
	}

	/**
	 * 删除指定文件中的 “commit” ,"reorg table "语句删除后的文件内容写入结果文件
	 * 
	 * @param _sDB2FilePath 要进行删除的文件路径
	 * @param _sResultFilePath 删除“commit” ,"reorg table "语句删除后的文件内容写入结果文件路径
	 */
	private static void delete(String _sDB2FilePath, String _sResultFilePath)throws Exception {
		
		// 读取文件
		String sFileContent=CMyFile.readFile(_sDB2FilePath, CMyString.ENCODING_DEFAULT);
		
		// 进行删除
		sFileContent=CMyKeyWordsProc4DB2File.replaceKeyWordsToEmpty(sFileContent);
		
		// 将内容写入结果文件中
		try{
			CMyFile.writeFile(_sResultFilePath, sFileContent, CMyString.ENCODING_DEFAULT);
		}catch(Exception e){
			throw new CMyException(25,"处理将删除commit，“reorg table”语句后的文件内容写入结果文件中时出现异常",e);
		}
		
	}

	/**
	 * 删除指定文件中的 “commit” ,"reorg table "语句相关内容
	 * 
	 * @param _sFileContent 要删除“commit”;，"reorg table "文件内容
	 * @return 删除 “commit”;，"reorg table "语句相关内容后的文件内容
	 */
	public static String replaceKeyWordsToEmpty(String _sFileContent){
		// Blanks whole lines holding only "commit", "commit;" or "commit!", or starting "reorg
		// table" followed by whitespace and more text; the line break stays. "reorg table" with
		// nothing after it is not matched.
		_sFileContent = _sFileContent.replaceAll("(?im)^\\s*(commit(;|!)?|reorg table\\s.+)\\s*$", "");
		return _sFileContent;
	}

}
