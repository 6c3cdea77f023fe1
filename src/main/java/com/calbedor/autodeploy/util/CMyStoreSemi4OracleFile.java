/*
 * Reads an Oracle script and turns every line that holds only an end, with or without a trailing ;
 * or !, into end;!, then writes the text to the result path. Because the match ignores case and
 * eats the surrounding whitespace, an indented END! becomes end;! with its indentation gone. Both
 * public overloads check that the input exists before sharing the same rewrite.
 */
package com.calbedor.autodeploy.util;

import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.io.File;

/**
 * Oracle存储过程以分号结束类处理代码的编块
 *
 */
public class CMyStoreSemi4OracleFile {
	
	//测试用例
	/**
	 * @param args
	 * @throws Exception 
	 */
	public static void main(String[] args) throws Exception {
		
		// Expects the input path and output path as the first two arguments.
		dealStoreEndSemi(args[0], args[1]);

	}
	
	//主方法
	public static void dealStoreEndSemi(String _sOracleFilePath, String _sResultFilePath) throws Exception {
		// A missing input is reported as error 26 before anything is read.
		if (!CMyFile.fileExists(_sOracleFilePath)) {
			throw new CMyException(26,
					"文件路径"+_sOracleFilePath+"不存在!");
		}
		deal(_sOracleFilePath, _sResultFilePath);
	}
	
	public static void dealStoreEndSemi(File _oOracleFileFile, String _sResultFilePath) throws Exception {
		if (!_oOracleFileFile.exists()) {
			throw new CMyException(26,
					"文件"+_oOracleFileFile+"不存在!");
		}
		// The File overload only resolves the path and then follows the same route as the path
		// overload.
		String _sOracleFilePath = _oOracleFileFile.getPath();
		deal(_sOracleFilePath, _sResultFilePath);
	}
	
	//处理文件内容
	private static void deal(String _sOracleFilePath, String _sResultFilePath) throws Exception {
		//Step1.读入文件的内容
		String sFileContent = CMyFile.readFile(_sOracleFilePath, CMyString.ENCODING_DEFAULT);
		
		//Step2.用正则表达式将单独成行的end统一替换为end;!
		sFileContent =sFileContent.replaceAll("(?im)^\\s*end(;|!)?\\s*$", "end;!");

		// Only write failures are wrapped as error 25.
		try{
			// The file is written even when no line matched, giving an unchanged copy.
			CMyFile.writeFile(_sResultFilePath, sFileContent, CMyString.ENCODING_DEFAULT);
		}catch(Exception e){
			throw new CMyException(25, 
					"处理将存储过程语句中end后没有;后添加上;的文件内容写入结果文件中时出现异常", e);
		}
	}
	

}
