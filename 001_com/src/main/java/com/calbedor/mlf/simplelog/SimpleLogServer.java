package com.calbedor.mlf.simplelog;

import com.calbedor.infra.util.CMyDateTime;

import com.alibaba.fastjson.JSONObject;

import org.apache.log4j.Logger;

/**
 * 简单操作日志：每条日志作为一行写入按类别命名的log4j日志（如分发日志"trslogdistribute"），
 * 内容为"@@"与"@@"之间的JSON（日志收集后由日志查询按此取出）。
 */
public class SimpleLogServer {
	/** 分发类日志 */
	public static final String LOG_DISTRIBUTE = "trslogdistribute";

	/** 日志内容的起止标识 */
	public static final String ENDPOINT = "@@";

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
		s_distributeLogger.info(format(LOG_DISTRIBUTE, "INFO", _sModule,
				_user, _sObjName, _sDesc));
	}

	static String format(String _sLogType, String _sLevel, String _sModule,
			LogUser _user, String _sObjName, String _sDesc) {
		JSONObject json = new JSONObject(true);
		json.put("LOGTYPE", _sLogType);
		json.put("LOGLEVEL", _sLevel);
		json.put("MODULE", _sModule);
		json.put("LOGUSER", _user == null ? "" : _user.getName());
		json.put("LOGUSERTRUENAME", _user == null ? "" : _user.getTrueName());
		json.put("LOGUSERGROUP", _user == null ? "" : _user.getGroupNames());
		json.put("LOGIP", _user == null ? "" : _user.getLoginIP());
		json.put("OBJNAME", _sObjName == null ? "" : _sObjName);
		json.put("LOGDESC", _sDesc == null ? "" : _sDesc);
		json.put("LOGTIME", CMyDateTime.now().toString());
		return ENDPOINT + json.toJSONString() + ENDPOINT;
	}
}
