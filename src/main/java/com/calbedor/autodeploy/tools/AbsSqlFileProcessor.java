/*
 * Base for the per-dialect SQL file processors. Subclasses report problems in a file through
 * detectSQL and return rewritten content through modifySQL. checkFile is a shared guard: it throws
 * when the path is empty or no file exists at that path.
 */
package com.calbedor.autodeploy.tools;

import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

/***
 * SQL文件检测、修改的抽象类
 *
 */
abstract class AbsSqlFileProcessor
{
	/***
	 * SQL文件的编码格式
	 */
	public static final String ENCODING = "GBK";	

	/**
	 * 检查_sSQLFilePath是否为空、文件是否存在，不满足时抛出异常
	 * 
	 * @param _sSQLFilePath 待检测的文件路径
	 * @throws Exception
	 */
	void checkFile(String _sSQLFilePath) throws Exception
	{
		if (CMyString.isEmpty(_sSQLFilePath))
		{
			throw new Exception("传入的文件路径为空");
		}
		if (!CMyFile.fileExists(_sSQLFilePath))
		{
			throw new Exception(new StringBuilder("文件【")
					.append(_sSQLFilePath).append("】不存在").toString());
		}
	}

	/**
	 * 修改文件内容，并返回修改后的内容
	 * 
	 * @param filePath
	 * @throws Exception
	 */
	abstract String modifySQL(String filePath) throws Exception;

	abstract String detectSQL(String _sSQLFilePath) throws Exception;
	
}
