/*
 * Stores one HTTP request log row: the request URL, a boolean result and a creation time, in table
 * XWCMHTTPLOG keyed by HTTPLOGID. Static getters expose the column constants. The finders and the
 * factory delegate to BaseObj with this class.
 */
package com.calbedor.components.video.persistent;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 *	HTTP 请求日志
 **/
public class HttpLog extends CMSObj {

	public static String getDB_TABLE_NAME() {
		return DB_TABLE_NAME;
	}
	public static String getDB_ID_NAME() {
		return DB_ID_NAME;
	}
	public static String getDB_FIELD_REQUESTURL() {
		return DB_FIELD_REQUESTURL;
	}
	public static String getDB_FIELD_HTTPRESULT() {
		return DB_FIELD_HTTPRESULT;
	}
	public static String getDB_FIELD_RESPONSECODE() {
		return DB_FIELD_RESPONSECODE;
	}
	public static final String DB_TABLE_NAME = "XWCMHTTPLOG";
	public static final String DB_ID_NAME = "HTTPLOGID";
	/**
	 * The URL and result columns are named by the literal strings DB_FIELD_REQUESTURL and
	 * DB_FIELD_HTTPRESULT, so the table must use those exact column names.
	 */
	public static final String DB_FIELD_REQUESTURL = "DB_FIELD_REQUESTURL";
	public static final String DB_FIELD_HTTPRESULT = "DB_FIELD_HTTPRESULT";
	public static final String DB_FIELD_RESPONSECODE = "RESPONSECODE";
	
	public static int getOBJ_TYPE() {
		return OBJ_TYPE;
	}
	public static final int OBJ_TYPE = 1089;

	
	/**
	 * 内容创建时调用的方法
	 * @throws WCMException
	 */
	public  HttpLog(String _sRequestUrl,boolean bResult) throws WCMException
	{
		// Sets both properties and then the creation time, giving a ready-to-save record from the
		// URL and the result alone.
		setProperty(DB_FIELD_REQUESTURL,_sRequestUrl );
		setProperty(DB_FIELD_HTTPRESULT,bResult );
		super.setCrTime();
	}
	public void setAddMode(boolean _bAddMode) {
		bAddMode = _bAddMode;
	}
	/**
	 * The no-argument form is the one BaseObj.createNewInstance and the finders need, since they
	 * build the object from the class.
	 */
	public  HttpLog(){}



	public String getDbTableName() {
		return DB_TABLE_NAME;
	}
	public String getIdFieldName() {
		return DB_ID_NAME;
	}
	public int getWCMType() {
		return HttpLog.OBJ_TYPE;
	}




	public String getRequestUrl() {
		return getPropertyAsString(DB_FIELD_REQUESTURL);
	}
	public boolean setRequestUrl(String _sRequestUrl) throws WCMException {
		return setProperty(DB_FIELD_REQUESTURL,_sRequestUrl);
	}

	public boolean isResult() {
		// Reads false when the result property is absent.
		return getPropertyAsBoolean(DB_FIELD_HTTPRESULT, false);
	}

	public boolean setResult(boolean isResult) throws WCMException{
		return setProperty(DB_FIELD_HTTPRESULT,isResult);
	}

	/**
	 * 处理对象是否合法
	 */
	public boolean isValid() throws WCMException {
		// Validation passes only for a new record or one with changed properties. An unmodified
		// loaded record throws error 1107.
		if (isAddMode() || isModified()) {
		} else {
			throw new WCMException(1107,
					I18NMessage.get(HttpLog.class, "HttpLog.label1","对象属性没有更改(HttpLog.isValid)"));
		}
		return true;
	}

	/**
	 * 根据ID返回一个对象
	 */
	public static final HttpLog findById(int _nId) throws WCMException {
		// Zero or negative ids return null without touching the database.
		if (_nId <= 0)
			return null;
		else
			return (HttpLog) BaseObj.findById(HttpLog.class, _nId);
	}

	public static final HttpLog createNewInstance() throws WCMException {
		return (HttpLog) BaseObj.createNewInstance(HttpLog.class);
	}

	public static final HttpLog findByKey(Object _oKey) throws WCMException {
		return (HttpLog) BaseObj.findByKey(HttpLog.class, _oKey);
	}

}
