/*
 * Defines integer error codes grouped by numeric range and maps a code to its message text. The
 * ranges are 0 for unknown, 1–4 general, 21–27 file operations, 41–46 XML handling, 100–109
 * database installation, 121–123 instance installation, 141–146 versions, and 161–162 application
 * server and database lookup. getErrNoMsg asks ExceptionMessages for the text of a code and falls
 * back to the text for ERR_UNKNOWN when none comes back.
 */
package com.calbedor.common;

public class ExceptionNumber {
	/**
	 * Code 0 is also the key getErrNoMsg falls back to when a code has no message of its own.
	 */
	public static final int ERR_UNKNOWN = 0;
	// 一般错误
	public static final int ERR_PARAM_INVALID = 1;
	public static final int ERR_OBJ_NULL = 2;
	public static final int ERR_DATACONVERT = 3;
	public static final int ERR_PROPERTY_TYPE_INVALID = 4;
	// 文件处理错误
	public static final int ERR_FILEOP_FAIL = 21;
	public static final int ERR_FILEOP_OPEN = 22;
	public static final int ERR_FILEOP_CLOSE = 23;
	public static final int ERR_FILEOP_READ = 24;
	public static final int ERR_FILEOP_WRITE = 25;
	public static final int ERR_FILE_NOTFOUND = 26;
	public static final int ERR_FILEOP_COPY = 27;
	// xml文件处理错误
	public static final int ERR_XMLFILE_PARSE = 41;
	public static final int ERR_XMLSTRUCTURE_NOTROOT = 42;
	public static final int ERR_XMLELEMENT_NOTFOUND = 43;
	public static final int ERR_XML_PROPERTY_REQUIRED = 44;
	public static final int ERR_XMLSTRING_PARSE = 45;
	public static final int ERR_XMLPATH_INVALID = 46;
	// 安装数据库类
	public static final int ERR_INSTALL_EXCEPTION = 100;
	public static final int ERR_CONNECTION_GETFAIL = 101;
	public static final int ERR_DB_VALIDEMPTY = 102;
	public static final int ERR_WCMDB_INVALID = 103;
	public static final int ERR_LASTUPDATETIME_GETFAIL = 104;
	public static final int ERR_NEWDBSQL_GETFAIL = 105;
	public static final int ERR_DBLOGIN_FAIL = 106;
	public static final int ERR_DBCONN_REFUSE = 107;
	public static final int ERR_SQL_EXECUTE = 108;
	public static final int ERR_DBTYPE_UNKNOWN = 109;
	// 安装实例类
	public static final int ERR_CONFIGCLASS_NOTFOUND = 121;
	public static final int ERR_CONFIGTYPE_NOTFOUND = 122;
	public static final int ERR_CREATOR_NOTFOUND = 123;
	// 版本相关
	public static final int ERR_TARGETVERSION_GETFAIL = 141;
	public static final int ERR_CURRVERSION_GETFAIL = 142;
	public static final int ERR_VERSIONRELEASEDATE_GETFAIL = 143;
	public static final int ERR_VERSIONNUMBER_GETFAIL = 144;
	public static final int ERR_VERSIONINFO_NULL = 145;
	public static final int ERR_VERSIONINFO_WRONG = 146;
	// 应用服务
	public static final int ERR_GET_APPSERVER = 161;
	// 数据库相关
	public static final int ERR_GET_DATABASE = 162;
	
	/**
	 * 取得特定异常序号对应的异常信息
	 * @param _nExceptionNum
	 */
	public static String getErrNoMsg(int _nExceptionNum){
		// A null result, as for a code with no entry, is replaced by the ERR_UNKNOWN text; any
		// non-null message is returned unchanged.
		String sExceptionMsg = ExceptionMessages.getString(_nExceptionNum);
		if(sExceptionMsg == null){
			return ExceptionMessages.getString(ERR_UNKNOWN);
		}
		return sExceptionMsg;
	}
}
