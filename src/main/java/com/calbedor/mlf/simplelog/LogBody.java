package com.calbedor.mlf.simplelog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 一条日志记录：SimpleLogServer写出的"@@{...}@@"之间的JSON（LOGTYPE、LOGLEVEL、MODULE、LOGUSER、
 * LOGUSERTRUENAME、LOGUSERGROUP、LOGIP、OBJNAME、LOGDESC、LOGTIME）。无法解析的原始日志行放在
 * classInfo中，编号为-1。
 */
public class LogBody {
	private static Logger logger = Logger.getLogger(LogBody.class);

	/**
	 * 0 for parsed records, -1 for lines that could not be parsed, otherwise the number given to
	 * the constructor.
	 */
	private int m_nId = 0;

	private Map<String, Object> m_mFields = new LinkedHashMap<String, Object>();

	private String m_sClassInfo = "";

	public LogBody(int _nId) {
		m_nId = _nId;
	}

	/**
	 * 由日志中的JSON文本（不含@@标识）构造日志记录；文本不是JSON对象时，原文放入classInfo，编号为-1
	 */
	public static LogBody toObject(String _sJson) {
		LogBody oLogBody = new LogBody(0);
		try {
			// Text that is not a JSON object throws or yields null. Both cases end in the -1
			// record below, and only a throw is logged.
			JSONObject oJson = JSON.parseObject(_sJson);
			if (oJson != null) {
				oLogBody.m_mFields.putAll(oJson);
				return oLogBody;
			}
		} catch (Exception ex) {
			logger.warn("Not a log record: " + _sJson, ex);
		}
		oLogBody.m_nId = -1;
		oLogBody.setClassInfo(_sJson);
		return oLogBody;
	}

	public int getId() {
		return m_nId;
	}

	public Map<String, Object> getFields() {
		return m_mFields;
	}

	public String getClassInfo() {
		return m_sClassInfo;
	}

	public void setClassInfo(String _sClassInfo) {
		// null is stored as "", so getClassInfo never returns null.
		m_sClassInfo = _sClassInfo == null ? "" : _sClassInfo;
	}
}
