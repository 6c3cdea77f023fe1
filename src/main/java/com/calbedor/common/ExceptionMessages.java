package com.calbedor.common;

import java.util.HashMap;
import java.util.Map;

/**
 * 异常序号（见 ExceptionNumber）对应的异常信息
 */
public class ExceptionMessages {
	/**
	 * Keyed by boxed Integer. Filled only by the static initializer and only read afterwards.
	 */
	private static final Map m_mapMessages = new HashMap();

	static {
		// 一般错误
		put(ExceptionNumber.ERR_UNKNOWN, "未知错误");
		put(ExceptionNumber.ERR_PARAM_INVALID, "参数无效");
		put(ExceptionNumber.ERR_OBJ_NULL, "对象为空");
		put(ExceptionNumber.ERR_DATACONVERT, "数据转换失败");
		put(ExceptionNumber.ERR_PROPERTY_TYPE_INVALID, "属性类型无效");
		// 文件处理错误
		put(ExceptionNumber.ERR_FILEOP_FAIL, "文件操作失败");
		put(ExceptionNumber.ERR_FILEOP_OPEN, "打开文件失败");
		put(ExceptionNumber.ERR_FILEOP_CLOSE, "关闭文件失败");
		put(ExceptionNumber.ERR_FILEOP_READ, "读文件失败");
		put(ExceptionNumber.ERR_FILEOP_WRITE, "写文件失败");
		put(ExceptionNumber.ERR_FILE_NOTFOUND, "文件不存在");
		put(ExceptionNumber.ERR_FILEOP_COPY, "复制文件失败");
		// xml文件处理错误
		put(ExceptionNumber.ERR_XMLFILE_PARSE, "解析XML文件失败");
		put(ExceptionNumber.ERR_XMLSTRUCTURE_NOTROOT, "XML结构中没有根节点");
		put(ExceptionNumber.ERR_XMLELEMENT_NOTFOUND, "没有找到XML节点");
		put(ExceptionNumber.ERR_XML_PROPERTY_REQUIRED, "缺少必需的XML属性");
		put(ExceptionNumber.ERR_XMLSTRING_PARSE, "解析XML字符串失败");
		put(ExceptionNumber.ERR_XMLPATH_INVALID, "XML路径无效");
		// 安装数据库类
		put(ExceptionNumber.ERR_INSTALL_EXCEPTION, "安装数据库时出现异常");
		put(ExceptionNumber.ERR_CONNECTION_GETFAIL, "获取数据库连接失败");
		put(ExceptionNumber.ERR_DB_VALIDEMPTY, "数据库不是空库");
		put(ExceptionNumber.ERR_WCMDB_INVALID, "WCM数据库无效");
		put(ExceptionNumber.ERR_LASTUPDATETIME_GETFAIL, "获取最后更新时间失败");
		put(ExceptionNumber.ERR_NEWDBSQL_GETFAIL, "获取新建数据库的SQL失败");
		put(ExceptionNumber.ERR_DBLOGIN_FAIL, "登录数据库失败");
		put(ExceptionNumber.ERR_DBCONN_REFUSE, "数据库拒绝连接");
		put(ExceptionNumber.ERR_SQL_EXECUTE, "执行SQL失败");
		put(ExceptionNumber.ERR_DBTYPE_UNKNOWN, "未知的数据库类型");
		// 安装实例类
		put(ExceptionNumber.ERR_CONFIGCLASS_NOTFOUND, "没有找到配置类");
		put(ExceptionNumber.ERR_CONFIGTYPE_NOTFOUND, "没有找到配置类型");
		put(ExceptionNumber.ERR_CREATOR_NOTFOUND, "没有找到创建器");
		// 版本相关
		put(ExceptionNumber.ERR_TARGETVERSION_GETFAIL, "获取目标版本失败");
		put(ExceptionNumber.ERR_CURRVERSION_GETFAIL, "获取当前版本失败");
		put(ExceptionNumber.ERR_VERSIONRELEASEDATE_GETFAIL, "获取版本发布日期失败");
		put(ExceptionNumber.ERR_VERSIONNUMBER_GETFAIL, "获取版本号失败");
		put(ExceptionNumber.ERR_VERSIONINFO_NULL, "版本信息为空");
		put(ExceptionNumber.ERR_VERSIONINFO_WRONG, "版本信息错误");
		// 应用服务
		put(ExceptionNumber.ERR_GET_APPSERVER, "获取应用服务器失败");
		// 数据库相关
		put(ExceptionNumber.ERR_GET_DATABASE, "获取数据库失败");
	}

	private static void put(int _nExceptionNum, String _sMessage) {
		// A later put with the same number replaces the earlier message, so ExceptionNumber
		// constants that share a value keep only the last text.
		m_mapMessages.put(Integer.valueOf(_nExceptionNum), _sMessage);
	}

	/**
	 * 取得异常序号对应的异常信息
	 * @param _nExceptionNum 异常序号
	 * @return 异常信息，没有对应信息时为 null
	 */
	public static String getString(int _nExceptionNum) {
		// A number that was never registered returns null, so callers need their own fallback
		// text.
		return (String) m_mapMessages.get(Integer.valueOf(_nExceptionNum));
	}
}
