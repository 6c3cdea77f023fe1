/*
 * Checks a SQL script for inserts that break a three-line layout: a delete line, then the insert
 * line, then a line starting with values or select. detectInsertSentence streams the file line by
 * line, keeping the previous, current and next lines. It builds two reports, one for inserts
 * lacking the delete before them and one for inserts lacking values or select after them. After
 * the public overloads check that the input exists, arrangeInsert writes that report to the result
 * path, or an empty string when nothing is flagged.
 */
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

public class CMyInsertionSort4SqlFile {
	public static void main(String[] args) throws Exception {
		CMyInsertionSort4SqlFile.arrangeInsertSentence(args[0], args[1]);
	}
	
	/**
	 * 检测和处理指定文件路径下的sql文件中insert语句是否符合之前是delete语句，之后是values或select语句，insert语句占两行位置的情况
	 * 
	 * @param _sSqlFilePath 指定要处理的文件路径
	 * @param _sResultFilePath 进行将sql文件中insert语句不符合之前是delete语句，之后是values或select语句，insert语句占两行位置的情况后的文件内容写入结果文件路径
	 */
	public static void arrangeInsertSentence(String _sSqlFilePath, String _sResultFilePath) throws Exception {
		if(!CMyFile.fileExists(_sSqlFilePath))
			throw new CMyException(26,"文件路径"+_sSqlFilePath+"不存在！");
		CMyInsertionSort4SqlFile.arrangeInsert(_sSqlFilePath,_sResultFilePath);
	}
	
	/**
	 * 将sql文件中insert语句不符合之前是delete语句，之后是values或select语句的情况
	 * 
	 * @param _oSqlFileFile 要处理的sql文件
	 * @param _sResultFilePath 进行将sql文件中insert语句不符合之前是delete语句，之后是values或select语句情况后的文件内容写入结果文件路径
	 */
	public static void arrangeInsertSentence(File _oSqlFileFile, String _sResultFilePath) throws Exception {
		if(!_oSqlFileFile.exists())
			throw new CMyException(26,"文件"+_oSqlFileFile+"不存在！");
		
		String _sSqlFilePath = _oSqlFileFile.getPath();
		
		CMyInsertionSort4SqlFile.arrangeInsert(_sSqlFilePath,_sResultFilePath);
	}
	
	/**
	 * 将sql文件中insert语句不符合之前是delete语句，之后是values或select语句，insert语句占两行位置的情况
	 * 
	 * @param _sSqlFilePath 指定要处理的文件路径
	 * @param _sResultFilePath 进行将sql文件中insert语句不符合之前是delete语句，之后是values或select语句，insert语句占两行位置的情况后的文件内容写入结果文件路径
	 */
	private static void arrangeInsert(String _sSqlFilePath,String _sResultFilePath) throws Exception{
			
		// 然后检测是否有不符合之前是delete语句，之后是values或select语句的情况
		String sFileLog = CMyInsertionSort4SqlFile.detectInsertSentence(_sSqlFilePath);
		
		// 将得到的检测内容写入结果文件
		try{
			CMyFile.writeFile(_sResultFilePath,sFileLog,CMyString.ENCODING_DEFAULT);
		}catch(Exception e){
			throw new CMyException(25,"将sql文件中insert语句不符合之前是delete语句，并且insert语句占两行位置的内容写入日志文件失败",e);
		}
	}
	
	/**
	 * 检测指定文件中是否存在insert语句不符合之前是delete语句，之后是values或select语句的情况
	 * 
	 * @param _sFileName 指定要处理的文件路径
	 * @return 返回检查后的内容记录
	 * @throws Exception
	 */
	public static String detectInsertSentence(String _sFileName)throws Exception
	{ 
		// Set by every flagged insert; the report header and both logs are returned only when it
		// is true.
		boolean bFound = false;
		String sFileDLog = "insert语句不符合之前是delete语句的内容：\n";
		String sFileVLog = "insert语句不符合之后是values或select语句的内容：\n";
		
		FileInputStream fr = null;
		BufferedReader buffReader = null;
		
		try{
			fr = new FileInputStream(_sFileName);// 打开文件
			buffReader = new BufferedReader(new InputStreamReader(fr, CMyString.ENCODING_DEFAULT));// 包装成缓冲区
	
			String sOldLine = "";//上一行内容
			String sLine = "";//当前内容
			String sNextLine = "";//下一行内容
			sLine = buffReader.readLine();//读取文件内容
	
			// There is no word boundary after the keyword, so a line starting with "inserted" or
			// "selection" matches too; matching is case-insensitive.
			Pattern pInsert = Pattern.compile("(?im)^\\s*insert\\s*");
			Pattern pDelete = Pattern.compile("(?im)^\\s*delete\\s*");
			Pattern pValues = Pattern.compile("(?im)^\\s*(values|select)\\s*");
			
			// One-based line number of sLine, advanced by 2 whenever the next line has also been
			// consumed.
			int nNum = 1;//行号
			while (sLine != null) // 当文件内容不为空时
			{ 
				// 包含wcmtagbeans或wcmdbupdate的insert语句不处理
				String sTemp = sLine.toLowerCase();
				// Inserts that start the raw line (no leading spaces) and mention wcmtagbeans or
				// wcmdbupdate are treated like ordinary lines and never checked.
				if(!(sTemp.startsWith("insert")&&(sTemp.indexOf("wcmtagbeans")>-1 ||sTemp.indexOf("wcmdbupdate")>-1)))
				{	
					
					Matcher mInsert = pInsert.matcher(sLine);
					// 如果匹配insert类型语句
					if (mInsert.find())
					{
						sNextLine = buffReader.readLine();//读取下一行内容
						// An insert on the last line ends the scan without being logged.
						if(sNextLine == null)//如果下一行为空的话，那么
							break;//结束
						Matcher mDelete = pDelete.matcher(sOldLine);
						Matcher mValues = pValues.matcher(sNextLine);
		
		
						// 如果前一行是delete类型语句
						if (mDelete.find())
						{
							// 如果后一行是values或select类型语句
							if (mValues.find())
							{
								// Compliant group: the values line becomes the previous line, so
								// an insert directly after it counts as lacking a delete.
								sOldLine = sNextLine;
								sLine = buffReader.readLine();//读取文件内容
								nNum += 2;	
								continue;
							}
							// 如果后一行不是values或select类型语句
							else
							{
								sFileVLog += "\n第" + nNum + "行：\n" + sLine;
							}

						}
						// 如果前一行不是delete类型语句
						else
						{
							// 如果后一行是values或select类型语句
							if (mValues.find())
							{
								sFileDLog += "\n第" + nNum + "行：\n" + 	sLine+"\n"+sNextLine;
								sOldLine = sNextLine;
								sLine = buffReader.readLine();//读取文件内容
								nNum += 2;
								
								bFound=true;
								continue;
							}
							// 如果后一行不是values或select类型语句
							else
							{	
								sFileDLog += "\n第" + nNum + "行：\n" + sLine;
								sFileVLog += "\n第" + nNum + "行：\n" + sLine;
							}
						}


						bFound=true;
						sOldLine = sLine;
						// The next line is not skipped but examined as the current line, so in
						// three consecutive insert lines each one is checked.
						sLine = sNextLine;
						nNum++;
						continue;
					}//end of if:判断第一行内容字符串
				}
				sOldLine = sLine;//上一行内容加载
				sLine = buffReader.readLine();//读取文件内容
				nNum++;
				
			}// end of while

		}finally{
			try{
				if(buffReader != null){
					buffReader.close();
				}
				if(fr != null){
					fr.close();
				}
			}catch(Exception _e){
				//此处流关闭，不影响程序
			}
		}

		String sFileLog = "";
		if (bFound == true){	
			sFileLog = "\n以下是不符合insert三行规范的语句：\n" + sFileDLog +"\n\n"+ sFileVLog + 
					   "\n------------不符合insert三行规范的语句结束------------\n";
		}

		return sFileLog;
	}
}
