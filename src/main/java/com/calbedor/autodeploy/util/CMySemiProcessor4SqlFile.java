package com.calbedor.autodeploy.util;

import com.calbedor.infra.util.CMyException;

import java.io.File;

/**
 * Both methods are empty and never read or write any file.
 */
public class CMySemiProcessor4SqlFile {
	public static void main(String[] args) {
		
	}
	/**
	 * 空实现，不做任何处理
	 * @param _sSqlFilePath
	 * @param _sResultFilePath
	 * @throws CMyException
	 */
	public static void dealFinalSemicolon(String _sSqlFilePath, String _sResultFilePath) throws CMyException {
		
	}

	/**
	 * 空实现，不做任何处理
	 * @param _oSqlFileFile
	 * @param _sResultFilePath
	 * @throws CMyException
	 */
	public static void dealFinalSemicolon(File _oSqlFileFile, String _sResultFilePath) throws CMyException {
		
	}

}
