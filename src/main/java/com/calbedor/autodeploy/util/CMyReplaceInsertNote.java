package com.calbedor.autodeploy.util;

import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

/**
 * 下面类和方法，用于处理增加的语句里附带的注释问题
 *
 */
public class CMyReplaceInsertNote {
	/**
	 * 用于处理增加的语句里附带的注释问题
	 * @param _sFilePath
	 * @return String
	 * @throws Exception
	 */
	public static String replaceNoteToEmpty(String _sFilePath) throws Exception{
		
		//读取文件内容
		String sFileContent = CMyFile.readFile(_sFilePath, CMyString.ENCODING_DEFAULT);
		
		//正则表达式匹配insert语句后紧跟的注释信息
		String sReg = "(?im)(^--添加新的记录(\n|\r))";//匹配insert语句后紧跟的注释信息
		
		//正则表达式把注释从内容中去除,替换成"" 
		sFileContent = sFileContent.replaceAll(sReg, "");
		
		//将去除注释后的内容重新写入到文件中
		CMyFile.writeFile(_sFilePath, sFileContent, CMyString.ENCODING_DEFAULT);
		//返回处理后的内容
		return sFileContent;
		
	}

}
