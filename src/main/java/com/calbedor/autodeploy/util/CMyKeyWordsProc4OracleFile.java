package com.calbedor.autodeploy.util;

import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.io.File;

/**
 * 删除oracle文件中要删除的内容
 */
public class CMyKeyWordsProc4OracleFile {

	/**
	 * Arguments are the input path then the result path.
	 */
	public static void main(String[] args) throws Exception {
		CMyKeyWordsProc4OracleFile.deleteKeyWords(args[0], args[1]);
	}
	
	/**
	 * 删除指定文件中的 “set serverout off”,“set serverout on”,“set escape on”,“/”,和包含“exec”的语句 
	 * 
	 * @param _sOracleFilePath 要进行删除的文件路径
	 * @param _sResultFilePath 删除文件中要删除的内容后的文件内容写入结果文件
	 */
	public static void deleteKeyWords(String _sOracleFilePath,String _sResultFilePath) throws Exception{
		if(!CMyFile.fileExists(_sOracleFilePath))
			throw new CMyException(26,"文件路径 ["+_sOracleFilePath+"]不存在!");
		
		CMyKeyWordsProc4OracleFile.delete(_sOracleFilePath,_sResultFilePath);
	}
	
	/**
	 * 删除指定文件中的 “set serverout off”,“set serverout on”,“set escape on”,“/”,包含“exec”的语句
	 * 
	 * @param _oOracleFileFile 要进行删除的文件
	 * @param _sResultFilePath 删除文件中要删除的内容后的文件内容写入结果文件
	 */
	public static void deleteKeyWords(File _oOracleFileFile, String _sResultFilePath)throws Exception{
		if(!_oOracleFileFile.exists())
			throw new CMyException(26,"文件 ["+_oOracleFileFile+"]不存在!");
		
		String _sOracleFilePath = _oOracleFileFile.getPath();
		
		CMyKeyWordsProc4OracleFile.delete(_sOracleFilePath,_sResultFilePath);
	}

	/**
	 * 删除指定文件中的 “set serverout off”,“set serverout on” 	删除后的文件内容写入结果文件
	 * 		     	     “set escape on”,“/”,包含“exec”的语句 	 
	 * 
	 * @param _sOracleFilePath 要进行删除的文件路径
	 * @param _sResultFilePath 删除“set serverout off”,“set serverout on” ,后的文件内容写入结果文件路径
	 *       “set escape on”,“/”，包含“exec”的语句后的文件内容写入结果文件路径
	 */
	private static void delete(String _sOracleFilePath,String _sResultFilePath) throws Exception{
		
		// 读取文件
		String sFileContent=CMyFile.readFile(_sOracleFilePath, CMyString.ENCODING_DEFAULT);
		
		// 进行删除
		sFileContent=CMyKeyWordsProc4OracleFile.replaceKeyWordsToEmpty(sFileContent);
		
		// 将内容写入结果文件中
		try{
			CMyFile.writeFile(_sResultFilePath, sFileContent, CMyString.ENCODING_DEFAULT);
		}catch(Exception e){
			throw new CMyException(25,"处理将删除“set serverout off”，“set serverout on”，“set escape on”，“/”，和包含“exec”的语句后的文件内容写入结果文件中时出现异常",e);
		}
		
	}

	/**
	 * 删除指定文件中的 “commit”,“set serverout off”,“set serverout on”,“set escape on”,“/”,和包含“exec”的语句 
	 * 
	 * @param _sFileContent 要删除的内容
	 * @return 删除“commit”,“set serverout off”,“set serverout on”,“set escape on”,“/”,包含“exec”的语句后的文件内容
	 */
	public static String replaceKeyWordsToEmpty(String _sFileContent){

		// Blanks whole lines holding only commit (optionally ; or !), the three set commands,
		// "exec " plus text, or a lone "/"; line breaks remain. Matching ignores case but not
		// extra spaces between words, so "set  serverout on" stays.
		_sFileContent = _sFileContent.replaceAll("(?im)^\\s*((commit(;|!)?|set serverout off|set serverout on|set escape on|exec\\s.+)|/)\\s*$", "");

		return _sFileContent;
	}

}
