package com.calbedor.autodeploy.util;

import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.io.File;

/**
 * 下面类和方法，用于删除SQL语句文件中的Print语句，输入sql文件路径和结果文件
 * 主要是将以print 'DBUpdate开头的语句去掉
 * 
 *
 */
public class CMyPrintProc4SqlFile {
	
	/**
	 * 测试用例
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args)  throws Exception {
		
		// Expects the input path and output path as the first two arguments.
		deletePrintSentence(args[0], args[1]);
	}
	
	
	//主方法-删除SQL语句文件中的Print语句
	/**
	 * 删除SQL语句文件中的Print语句，输入sql文件路径和结果文件
	 * @param _sSqlFilePath
	 * @param _sResultFilePath
	 * @throws Exception
	 */
	public static void deletePrintSentence(String _sSqlFilePath, String _sResultFilePath) throws Exception {
		if (!CMyFile.fileExists(_sSqlFilePath)) {
			throw new CMyException(26,
					"文件路径 ["+_sSqlFilePath+"]不存在!");
		}
		delete(_sSqlFilePath, _sResultFilePath);
	}
	
	
	//重载主方法-删除SQL语句文件中的Print语句
	/**
	 * 重载主方法，删除SQL语句文件中的Print语句，输入sql文件对象和结果文件
	 * @param _oSqlFileFile sql文件对象
	 * @param _sResultFilePath 结果文件路径
	 * @throws Exception
	 */
	public static void deletePrintSentence(File _oSqlFileFile, String _sResultFilePath) throws Exception {
		if (!_oSqlFileFile.exists()) {
			throw new CMyException(26,
					"文件 ["+_oSqlFileFile+"]不存在!");
		}
		String _sSqlFilePath = _oSqlFileFile.getPath();
		// Same work as the path overload once the file exists.
		delete(_sSqlFilePath, _sResultFilePath);
	}
	
	
	//具体实现方法
	/**
	 * 具体的删除实现方法，输入sql文件路径和结果文件
	 * @param _sSqlFilePath sql文件路径
	 * @param _sResultFilePath 结果文件路径
	 * @throws Exception
	 * @return void
	 */
	private static void delete(String _sSqlFilePath, String _sResultFilePath) throws Exception {
		//Step1.读入文件的内容
		String sFileContent = CMyFile.readFile(_sSqlFilePath, CMyString.ENCODING_DEFAULT);
		
		//Step2.用正则表达式删除Print语句
		sFileContent =replacePrintProcToEmpty(sFileContent);

		// Write failures become error 25; the result path may equal the input path, which then
		// overwrites it.
		try{
			CMyFile.writeFile(_sResultFilePath, sFileContent, CMyString.ENCODING_DEFAULT);
		}catch(Exception e){
			throw new CMyException(25, 
					"处理将删除Print语句后的文件内容写入结果文件中时出现异常", e);
		}
	}
	
	
	//具体实现方法
	/**
	 * 具体删除实现方法，使用正则表达式删除Print语句
	 * @param _sContent sql文件内容
	 * @return String
	 */
	public static String replacePrintProcToEmpty(String _sContent) {
		// Removes only the rest of the line, not its line break, so each removed print leaves a
		// blank line. The match is case-insensitive, and the string must start with DBUpdate right
		// after the quote, with optional spaces after print.
		_sContent = _sContent.replaceAll("(?im)^\\s*print\\s*'DBUpdate.+", "");//去掉以print 'DBUpdate开头的语句
		
		return _sContent;
	}
}
