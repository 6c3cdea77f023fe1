/*
 * Reports identifiers longer than 30 characters in an Oracle script. The public overloads check
 * that the input exists, then writenameLength reads the whole file and passes it to
 * detectNameLength. The report it builds is written to the result path, and it is empty when
 * nothing is too long.
 */
package com.calbedor.autodeploy.util;

import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 检查oracle文件的所有名称长度是否超出30个字符
 */
public class CMyNameLength4OracleFile {

	public static void main(String[] args) throws Exception {
		CMyNameLength4OracleFile.nameLength(args[0], args[1]);
	}
	
	/**
	 * 检测指定文件中的名称标示符长度是否超过30
	 * 
	 * @param _sOracleFilePath 要处理的文件路径
	 * @param _sResultFilePath 进行名称标示符长度检测后的文件内容写入结果文件路径
	 */
	public static void nameLength(String _sOracleFilePath, String _sResultFilePath)throws Exception{
		if(!CMyFile.fileExists(_sOracleFilePath))
			throw new CMyException(26,"文件路径 ["+_sOracleFilePath+"]不存在!");
		
		CMyNameLength4OracleFile.writenameLength(_sOracleFilePath,_sResultFilePath);
	}
	
	/**
	 * 检测指定文件中的名称标示符长度是否超过30
	 * 
	 * @param _oOracleFileFile 要处理的文件
	 * @param _sResultFilePath 进行名称标示符长度检测后的文件内容写入结果文件路径
	 */
	public static void nameLength(File _oOracleFileFile, String _sResultFilePath)throws Exception{
		if(!_oOracleFileFile.exists())
			throw new CMyException(26,"文件 ["+_oOracleFileFile+"]不存在!");
		
		String _sOracleFilePath = _oOracleFileFile.getPath();
		
		CMyNameLength4OracleFile.writenameLength(_sOracleFilePath,_sResultFilePath);
	}
	
	/**
	 * 检测指定文件中的名称标示符长度是否超过30
	 * 
	 * @param _sOracleFilePath 要处理的文件路径
	 * @param _sResultFilePath 进行名称标示符长度检测后的文件内容写入结果文件路径
	 */
	private static void writenameLength(String _sOracleFilePath,String _sResultFilePath)throws Exception{
		
		// 读取文件
		String sFileContent=CMyFile.readFile(_sOracleFilePath, CMyString.ENCODING_DEFAULT);
		
		// 然后检测是否有超过30个标示符的情况
		String sFileLog = CMyNameLength4OracleFile.detectNameLength(sFileContent);
		
		// 将得到的检测内容写入结果文件
		try{
			CMyFile.writeFile(_sResultFilePath,sFileLog,CMyString.ENCODING_DEFAULT);
		}catch(Exception e){
			throw new CMyException(25,"处理将名称标示符长度超过30的内容写入结果文件中时出现异常",e);
		}
	}
	/**
	 * 检测指定文件中的名称标示符长度是否超过30
	 * 
	 * @param _sFileContent 要处理的文件内容
	 * @return 返回检查后的内容记录
	 * @throws Exception
	 */
	public static String detectNameLength(String _sFileContent)throws Exception
	{	
		// Group 4 is the word after any listed keyword. Keywords need no word boundary before
		// them, so "int" inside "print x" yields "x". A keyword followed directly by a word
		// character, as "var" in "varchar", is not a match there. A keyword followed by a symbol,
		// as in "nvarchar(50)", gives an empty name.
		Pattern p = Pattern.compile("(?im)(\\s*)(table|index|trigger|int|var|nvarchar|datetime|modify)(\\s*)(\\b\\w*\\b)");
		Matcher m = p.matcher(_sFileContent);

		String sFileLog="";
		
		boolean bFound = false;
		while(m.find())
		{
			// 名称大于30个标示符的进行标记
			if(m.group(4).length()>30){
				sFileLog+="\n"+m.group(4)+"\n";
				bFound=true;
			}
		}
		
		if (bFound == true)
		{
			sFileLog = "\n以下是检测出的名称标示符长度超过30的标示符："+"\n"+sFileLog+"\n-----------名称标示符长度超过30的记录结束-----------\n";
		}

		return sFileLog;
	}
}
