package com.calbedor.autodeploy.util;

import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 将指定文件中除存储过程外的内容中的";"替换为"!"后的文件内容写入结果文件中
 */
public class CMyExclamProc4OracleFile {

	/**
	 * Expects two arguments, the input path then the result path; fewer throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static void main(String[] args) throws Exception {
		CMyExclamProc4OracleFile.setExclamOnFinal(args[0], args[1]);
	}
	
	public static void setExclamOnFinal(String _sOracleImportFilePath, String _sResultFilePath) throws Exception{
		if(!CMyFile.fileExists(_sOracleImportFilePath))
			throw new CMyException(26,"文件路径"+_sOracleImportFilePath+"不存在！");
		CMyExclamProc4OracleFile.setExclam(_sOracleImportFilePath,_sResultFilePath);
	}
	
	public static void setExclamOnFinal(File _oOracleFileFile, String _sResultFilePath) throws Exception{
		if(!_oOracleFileFile.exists())
			throw new CMyException(26,"文件"+_oOracleFileFile+"不存在！");
		
		String _sOracleImportFilePath = _oOracleFileFile.getPath();
		
		CMyExclamProc4OracleFile.setExclam(_sOracleImportFilePath,_sResultFilePath);
	}
	
	/**
	 * 将指定文件中除存储过程外的";"替换为"!"后的文件内容写入结果文件中
	 * 
	 * @param _sOracleImportFilePath 指定要处理的文件路径
	 * @param _sResultFilePath 进行";"替换为"!"后的文件内容写入结果文件路径
	 */
	private static void setExclam(String _sOracleImportFilePath,String _sResultFilePath) throws Exception{
		
		//然后进行";"替换为"!"的操作
		String sFileResult = CMyExclamProc4OracleFile.setExclamOnFinal(_sOracleImportFilePath);
		
		//将文件内容写入到新的文件
		try{
			CMyFile.writeFile(_sResultFilePath,sFileResult,CMyString.ENCODING_DEFAULT);
		}catch(Exception e){
			throw new CMyException(25,"处理将文件中除存储过程外的内容中的;替换为!后的文件内容写入结果文件中时出现异常",e);
		}
	}
	
	/**
	 * 读取指定文件中的内容，并将其中除存储过程外的";"替换为"!",再将内容返回
	 * 
	 * @param _sFilePath 要处理的文件路径
	 * @return 返回进行";"替换为"!"后的文件内容
	 * @throws Exception
	 */
	public static String setExclamOnFinal(String _sFilePath) throws Exception{
		// True means "outside a block": only then is a trailing ";" rewritten. A line containing
		// "begin" turns it off before the rewrite, so that line keeps its ";".
		boolean bFindBegin = true;
		String sFileResult = "";
		FileInputStream fr = null;
		BufferedReader buffReader = null;
		try{
			fr = new FileInputStream(_sFilePath);// 打开文件
			String sLine = "";//临时变量

			buffReader = new BufferedReader(new InputStreamReader(fr, CMyString.ENCODING_DEFAULT));
			
			while((sLine = buffReader.readLine()) != null)
			{	
			    // 查找BEGIN
			    Pattern p = Pattern.compile("(?im)\\bbegin\\b");
			    Matcher m = p.matcher(sLine);
			    // The match is case-insensitive and word-bounded, so only the whole word "begin"
			    // switches rewriting off.
			    if(m.find())bFindBegin = false;
			    
			    if(bFindBegin){
			    	// 替换 ";"为 "!"
			    	sLine = sLine.replaceAll(";(\\n|\\r|\\s)*$","!\r");
			    }
			    
			    // 查找end
			    Pattern pEnd = Pattern.compile("(?im)\\bend\\b(?!\\s+(if|loop|case)\\b)");
			    Matcher mEnd = pEnd.matcher(sLine);
			    // Checked after the rewrite, so the line holding "end" keeps its ";" and rewriting
			    // resumes on the next line. Only the whole word "end" matches, not "end if",
			    // "end loop" or "end case".
			    if(mEnd.find())bFindBegin = true;
	
			    // Every line is rejoined with "\n" whatever the input line ending was, so the
			    // result always ends with "\n" unless the file is empty.
			    sFileResult += sLine + "\n";
			}//end of while
		}finally{
			try{
				if(fr != null){
					fr.close();
				}//end of if
				if(buffReader != null){
					buffReader.close();
				}//end of if
			}catch(Exception _e){
		        // 此处流关闭，不影响程序
			}//end of catch
		}
		
		return sFileResult;
	}
	
}
