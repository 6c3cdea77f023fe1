/*
 * Reports DB2 trigger names longer than 18 characters. After the public overloads check that the
 * input exists, writenameOverlength reads the whole file and detectTriggerNameLength scans it with
 * a regex. The resulting report is written to the result path, and it is empty when no name is too
 * long.
 */
package com.calbedor.autodeploy.util;

import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 检查ibmdb2文件的所有触发器名称长度是否超出18个字符
 */
public class CMyNameLength4DB2File {

	public static void main(String[] args) throws Exception {
		CMyNameLength4DB2File.nameLength(args[0], args[1]);
	}
	
	/**
	 * 检测指定文件中的触发器名称标示符长度是否超过18
	 * 
	 * @param _sDB2FilePath 要处理的文件路径
	 * @param _sResultFilePath 进行触发器名称标示符长度检测后的文件内容写入结果文件路径
	 */
	public static void nameLength(String _sDB2FilePath, String _sResultFilePath)throws Exception{
		if(!CMyFile.fileExists(_sDB2FilePath))
			throw new CMyException(26,"文件路径 ["+_sDB2FilePath+"]不存在!");
		
		CMyNameLength4DB2File.writenameOverlength(_sDB2FilePath,_sResultFilePath);
	}
	
	/**
	 * 检测指定文件中的触发器名称标示符长度是否超过18
	 * 
	 * @param _oDB2FileFile 要处理的文件
	 * @param _sResultFilePath 进行触发器名称标示符长度检测后的文件内容写入结果文件路径
	 */
	public static void nameLength(File _oDB2FileFile, String _sResultFilePath)throws Exception{
		if(!_oDB2FileFile.exists())
			throw new CMyException(26,"文件 ["+_oDB2FileFile+"]不存在!");
		
		String _sDB2FilePath = _oDB2FileFile.getPath();
		
		CMyNameLength4DB2File.writenameOverlength(_sDB2FilePath,_sResultFilePath);
	}
	
	/**
	 * 检测指定文件中的触发器名称标示符长度是否超过18
	 * 
	 * @param _sDB2FilePath 要处理的文件路径
	 * @param _sResultFilePath 进行触发器名称标示符长度检测后的文件内容写入结果文件路径
	 */
	private static void writenameOverlength(String _sDB2FilePath,String _sResultFilePath)throws Exception{
		
		// 读取文件
		String sFileContent=CMyFile.readFile(_sDB2FilePath, CMyString.ENCODING_DEFAULT);
		
		// 然后检测是否有超过18个标示符的情况
		String sFileLog = CMyNameLength4DB2File.detectTriggerNameLength(sFileContent);
		
		// 将得到的检测内容写入结果文件
		try{
			CMyFile.writeFile(_sResultFilePath,sFileLog,CMyString.ENCODING_DEFAULT);
		}catch(Exception e){
			throw new CMyException(25,"处理将触发器名称标示符长度超过18的内容写入结果文件中时出现异常",e);
		}
	}
	/**
	 * 检测指定文件中的触发器名称标示符长度是否超过18
	 * 
	 * @param _sFileContent 要处理的文件内容
	 * @return 返回检查后的内容记录
	 * @throws Exception
	 */
	public static String detectTriggerNameLength(String _sFileContent)throws Exception
	{	
		// Group 4 is the run of word characters after "trigger"; the dot is not a word character,
		// so in "create trigger s.t_name" only "s" is measured. The keyword can end another word,
		// and \s* lets the name sit on the next line.
		Pattern p = Pattern.compile("(?im)(\\s*)(trigger)(\\s*)(\\b\\w*\\b)");
		Matcher m = p.matcher(_sFileContent);
		int nIndex = 0;//匹配计数
		
		String sFileLog="";
		
		boolean bFound = false;
		while(m.find())
		{
			// Counts every match, long or not, so the number logged is the match's position among
			// all trigger occurrences, not a line number.
			nIndex++;
			// 触发器名称大于18个标示符的进行标记
			if(m.group(4).length()>18){
				sFileLog += "\n" + nIndex + " " + m.group(4) + "\n";
				bFound=true;
			}//end of if(m.group(4).length()>18)
		}//end of while(m.find())
		
		if (bFound == true)
		{
			sFileLog = "\n以下是检测出的触发器名称标示符长度超过18的触发器名称："+"\n"+sFileLog+"\n-----------触发器名称标示符长度超过18的记录结束-----------\n";
		}

		return sFileLog;
	}
}
