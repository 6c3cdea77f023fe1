package com.calbedor.mlf.simplelog;

import com.calbedor.infra.util.CMyDateTime;

import com.alibaba.fastjson.JSONObject;

import org.apache.log4j.Logger;

/**
 * 简单操作日志：每条日志作为一行写入按类别命名的log4j日志（如分发日志"trslogdistribute"），
 * 内容为"@@ "与"@@"之间的JSON（日志收集后由日志查询按此取出）。
 */
public class SimpleLogServer {
	/** 分发类日志 */
	public static final String LOG_DISTRIBUTE = "trslogdistribute";

	/** 日志内容的起止标识 */
	public static final String ENDPOINT = "@@";

	/**
	 * The loggers are looked up by category name. Where the lines end up depends on the log4j
	 * configuration.
	 */
	private static Logger s_distributeLogger = Logger.getLogger(LOG_DISTRIBUTE);

	/**
	 * 记录一条分发日志（文件分发到发布目标）
	 * 
	 * @param _sModule 模块名（LogConstant.Module的desc）
	 * @param _user 操作用户
	 * @param _sObjName 操作对象
	 * @param _sDesc 操作描述
	 */
	public static void distribute(String _sModule, LogUser _user,
			String _sObjName, String _sDesc) {
		// This goes straight to the six-argument format: _sObjName becomes OBJNAME, and a null
		// description becomes "".
		s_distributeLogger.info(format(LOG_DISTRIBUTE, "INFO", _sModule,
				_user, _sObjName, _sDesc));
	}

	/** 操作类日志 */
	public static final String LOG_OPERATION = "trslogoperation";

	/** 系统类日志（调试、警告、错误） */
	public static final String LOG_SYSTEM = "trslogsystem";

	/** 耗时类日志 */
	public static final String LOG_ELAPSE = "trslogelapse";

	private static Logger s_operationLogger = Logger.getLogger(LOG_OPERATION);

	private static Logger s_systemLogger = Logger.getLogger(LOG_SYSTEM);

	private static Logger s_elapseLogger = Logger.getLogger(LOG_ELAPSE);

	/**
	 * 记录一条操作日志
	 * 
	 * @param _sModule 模块名（LogConstant.Module的desc）
	 * @param _user 操作用户
	 * @param _sOper 操作名称（如"新建权限模板"）
	 * @param _sDesc 操作描述
	 * @param _sDetail 附加信息（如所属系统名），可以为空
	 */
	public static void operation(String _sModule, LogUser _user,
			String _sOper, String _sDesc, String _sDetail) {
		String sDesc = _sDesc == null ? "" : _sDesc;
		// A detail is appended in brackets, for example "desc [sysA]".
		if (_sDetail != null && _sDetail.length() > 0) {
			sDesc += " [" + _sDetail + "]";
		}
		// The operation name fills the OBJNAME field.
		s_operationLogger.info(format(LOG_OPERATION, "INFO", _sModule, _user,
				_sOper, null, sDesc, null));
	}

	/**
	 * 记录一条调试日志
	 * 
	 * @param _sModule 模块名
	 * @param _user 操作用户
	 * @param _sOper 操作
	 * @param _sType 类别
	 * @param _sDesc 描述
	 */
	public static void debug(String _sModule, LogUser _user, String _sOper,
			String _sType, String _sDesc) {
		s_systemLogger.debug(format(LOG_SYSTEM, "DEBUG", _sModule, _user,
				_sOper, _sType, _sDesc, null));
	}

	/**
	 * 记录一条警告日志
	 */
	public static void warn(String _sModule, LogUser _user, String _sOper,
			String _sType, String _sDesc) {
		warn(_sModule, _user, _sOper, _sType, _sDesc, null);
	}

	/**
	 * 记录一条警告日志，附带引起警告的异常
	 */
	public static void warn(String _sModule, LogUser _user, String _sOper,
			String _sType, String _sDesc, Throwable _ex) {
		// The exception appears twice: as text inside LOGDESC, and passed to log4j so its stack
		// trace follows the line.
		s_systemLogger.warn(format(LOG_SYSTEM, "WARN", _sModule, _user,
				_sOper, _sType, _sDesc, _ex), _ex);
	}

	/**
	 * 记录一条错误日志
	 */
	public static void error(String _sModule, LogUser _user, String _sOper,
			String _sType, String _sDesc) {
		error(_sModule, _user, _sOper, _sType, _sDesc, null);
	}

	/**
	 * 记录一条错误日志，附带引起错误的异常
	 */
	public static void error(String _sModule, LogUser _user, String _sOper,
			String _sType, String _sDesc, Throwable _ex) {
		s_systemLogger.error(format(LOG_SYSTEM, "ERROR", _sModule, _user,
				_sOper, _sType, _sDesc, _ex), _ex);
	}

	/**
	 * 记录一条耗时日志
	 * 
	 * @param _lElapse 耗时（毫秒）
	 */
	public static void elapse(String _sModule, LogUser _user, String _sOper,
			String _sDesc, long _lElapse) {
		// Elapsed time goes at the end of the description, for example "saved [120ms]".
		s_elapseLogger.info(format(LOG_ELAPSE, "INFO", _sModule, _user,
				_sOper, null, (_sDesc == null ? "" : _sDesc) + " [" + _lElapse
						+ "ms]", null));
	}

	private static String format(String _sLogType, String _sLevel,
			String _sModule, LogUser _user, String _sOper, String _sType,
			String _sDesc, Throwable _ex) {
		String sDesc = _sDesc == null ? "" : _sDesc;
		if (_ex != null) {
			// This appends the exception's toString, which is its class name and message.
			sDesc += " [" + _ex + "]";
		}
		return format(_sLogType, _sLevel, _sModule, _user,
				_sOper == null ? "" : _sOper,
				(_sType == null || _sType.length() == 0) ? sDesc
						: (_sType + ": " + sDesc));
	}

	/**
	 * The whole line is "@@ {...}@@": one space after the opening marker, none before the closing
	 * one.
	 */
	static String format(String _sLogType, String _sLevel, String _sModule,
			LogUser _user, String _sObjName, String _sDesc) {
		// true keeps keys in insertion order, so fields come out in the order put below.
		JSONObject json = new JSONObject(true);
		json.put("LOGTYPE", _sLogType);
		json.put("LOGLEVEL", _sLevel);
		json.put("MODULE", _sModule);
		// A null user gives "" for all four user fields.
		json.put("LOGUSER", _user == null ? "" : _user.getName());
		json.put("LOGUSERTRUENAME", _user == null ? "" : _user.getTrueName());
		json.put("LOGUSERGROUP", _user == null ? "" : _user.getGroupNames());
		json.put("LOGIP", _user == null ? "" : _user.getLoginIP());
		json.put("OBJNAME", _sObjName == null ? "" : _sObjName);
		json.put("LOGDESC", _sDesc == null ? "" : _sDesc);
		json.put("LOGTIME", CMyDateTime.now().toString());
		// the log query (GovLogMgr) takes the record from the third character after the first "@@"
		return ENDPOINT + " " + json.toJSONString() + ENDPOINT;
	}
}
