/*
 * Removes separator lines consisting of go, go; or go! from a SQL script. Either deleteGoSemicolon
 * overload checks that the input exists, then deleteGo reads the whole file in the default
 * encoding, runs the text through replaceKeyWordsToEmpty and writes the outcome to the result
 * path; main takes the input and result paths as its two arguments.
 */
package com.calbedor.autodeploy.util;

import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.io.File;

public class CMyGoSemiProc4SqlFile  {

	public static void main(String[] args) throws Exception {
		CMyGoSemiProc4SqlFile.deleteGoSemicolon(args[0], args[1]);
	}
	
	/**
	 * 删除指定文件中的go；go！go!
	 * 
	 * @param _sSqlImportFilePath 要删除去掉go；go！go!的文件路径
	 * @param _sResultFilePath 进行了去掉go；go！go!后的文件内容写入结果文件的文件路径
	 */
	public static void deleteGoSemicolon(String _sSqlImportFilePath,String _sResultFilePath) throws Exception{
		if(!CMyFile.fileExists(_sSqlImportFilePath))
			throw new CMyException(26,"文件路径 ["+_sSqlImportFilePath+"]不存在!");
		
		CMyGoSemiProc4SqlFile.deleteGo(_sSqlImportFilePath,_sResultFilePath);
	}
	
	/**
	 * 删除指定文件中的go；go！go!
	 * 
	 * @param _oSqlFileFile 要删除去掉go；go！go!的文件
	 * @param _sResultFilePath 进行了去掉go；go！go!后的文件内容写入结果文件的文件路径
	 */
	public static void deleteGoSemicolon(File _oSqlFileFile, String _sResultFilePath)throws Exception{
		if(!_oSqlFileFile.exists())
			throw new CMyException(26,"文件 ["+_oSqlFileFile+"]不存在!");
		
		String _sSqlImportFilePath = _oSqlFileFile.getPath();
		
		CMyGoSemiProc4SqlFile.deleteGo(_sSqlImportFilePath,_sResultFilePath);
	}

	/**
	 * 删除指定文件中的go；go！go!
	 * 
	 * @param _sSqlImportFilePath 要删除去掉go；go！go!的文件路径
	 * @param _sResultFilePath 进行了去掉go；go！go！后的文件内容写入结果文件路径
	 * @throws Exception
	 */
	private static void deleteGo(String _sSqlImportFilePath, String _sResultFilePath)throws Exception {
		
		// 读取文件
		String sFileContent=CMyFile.readFile(_sSqlImportFilePath, CMyString.ENCODING_DEFAULT);
		
		// 进行删除
		sFileContent=CMyGoSemiProc4SqlFile.replaceKeyWordsToEmpty(sFileContent);
		
		// 将内容写入结果文件中
		try{
			CMyFile.writeFile(_sResultFilePath, sFileContent, CMyString.ENCODING_DEFAULT);
		}catch(Exception e){
			throw new CMyException(25,"处理将删除Go，Go；后的文件内容写入结果文件中时出现异常",e);
		}
		
	}

	/**
	 * 删除指定文件中的go相关内容
	 * 
	 * @param _sContent 要删除去掉go；go！go!的内容
	 * @return 进行了去掉go；go！go！后的文件内容
	 */
	public static String replaceKeyWordsToEmpty(String _sContent){

		// Matching is case-insensitive and per line, so a lone GO; is removed but "go to" or
		// "going" stay. The line break after it remains: "a\ngo;\nb" becomes "a\n\nb". Because \s*
		// also matches line breaks, blank lines around a go line can be absorbed into the same
		// match.
		_sContent = _sContent.replaceAll("(?im)^\\s*go(!|;)?\\s*$", "");

		return _sContent;
	}
}
