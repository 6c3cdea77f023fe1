/*
 * Holds one operation-log entry as a persistent record whose fields live in the inherited property
 * map under fixed keys such as LOGTYPE, LOGOBJID and LOGRESULT. Typed getters and setters read and
 * write those keys, and the int getters return 0 when a key is unset. The setObj overloads fill in
 * the object type, id and a display name together. isValid gates persistence: a new record needs
 * its type, object type, object id and result set first, while an existing one must have changes.
 */
package com.calbedor.infra.support.log;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.common.WCMTypes;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;

/**
 * 
 * WCM数据库日志类
 * 
 */
@SuppressWarnings("serial")
public abstract class BaseDBLog extends BaseObj implements ILog {

	/**
	 * In add mode, fails with code 1106 on the first of the four required properties that is null.
	 * Otherwise, fails with 1107 when nothing was modified, so saving an unchanged loaded entry is
	 * rejected.
	 */
	public boolean isValid() throws WCMException
	{
		if (isAddMode()) {
			if (getProperty("LOGTYPE") == null) {
				throw new WCMException(1106, I18NMessage.get(BaseDBLog.class,"BaseDBLog.label1", "属性Type没有设置(Log.isValid)"));
			}

			if (getProperty("LOGOBJTYPE") == null) {
				throw new WCMException(1106, I18NMessage.get(BaseDBLog.class,"BaseDBLog.label2", "属性ObjType没有设置(Log.isValid)"));
			}

			if (getProperty("LOGOBJID") == null) {
				throw new WCMException(1106, I18NMessage.get(BaseDBLog.class,"BaseDBLog.label3", "属性ObjId没有设置(Log.isValid)"));
			}

			if (getProperty("LOGRESULT") == null) {
				throw new WCMException(1106, I18NMessage.get(BaseDBLog.class,"BaseDBLog.label4", "属性Result没有设置(Log.isValid)"));
			}
		} else if (!isModified()) {
			throw new WCMException(1107, I18NMessage.get(BaseDBLog.class,"BaseDBLog.label5","对象属性没有更改(Log.isValid)" ));
		}
		return true;
	}

	public LogType getLogType() throws WCMException
	{
		return LogType.findById(getPropertyAsInt("LOGTYPE", 0));
	}

	public boolean setLogType(int type) throws WCMException
	{
		return setProperty("LOGTYPE", type);
	}

	/**
	 * A null LogType is rejected with code 10 before any property is written, so LOGTYPE is left
	 * unchanged.
	 */
	public boolean setLogType(LogType type) throws WCMException
	{
		if (type == null) {
			throw new WCMException(10, I18NMessage.get(BaseDBLog.class,"BaseDBLog.label6", "无效的日志类型对象(Log.setLogType)" ));
		}

		return setLogType(type.getId());
	}

	public int getOpType()
	{
		return getPropertyAsInt("LOGOPTYPE", 0);
	}

	public boolean setOpType(int opType) throws WCMException
	{
		return setProperty("LOGOPTYPE", opType);
	}

	public String getDesc()
	{
		return (String) getProperty("LOGDESC");
	}

	public boolean setDesc(String str) throws WCMException
	{
		return setProperty("LOGDESC", str);
	}

	public String getUserName()
	{
		return (String) getProperty("LOGUSER");
	}

	/**
	 * A null user is stored as an empty string, so getUserName returns "" rather than null after
	 * this call.
	 */
	public boolean setUser(String user) throws WCMException
	{
		return setProperty("LOGUSER", (user == null) ? "" : user);
	}

	public int getObjType()
	{
		return getPropertyAsInt("LOGOBJTYPE", 0);
	}

	public boolean setObjType(int type) throws WCMException
	{
		return setProperty("LOGOBJTYPE", type);
	}

	public int getObjId()
	{
		return getPropertyAsInt("LOGOBJID", 0);
	}
	
	/**
	 * Obj must be non-null. The display name is its NAME property, or toString when NAME is
	 * absent.
	 */
	public boolean setObj(BaseObj obj) throws WCMException
	{
		setObjType(obj.getWCMType());
		setObjId(obj.getId());

		String lObjName = obj.getPropertyAsString("NAME");
		if (lObjName == null)
		{
			lObjName = obj.toString();
		}
		// A name that already contains '[' is kept as is. Otherwise a type and id suffix is added:
		// NAME "Home" with type name T and id 12 becomes "Home [T-12]".
		if (lObjName.indexOf('[') == -1)
		{
			String lObjTypeName = WCMTypes.getObjName(obj.getWCMType(),true);
			// When the type registry has no name for this type, the object's class name is used in
			// the suffix.
			if ("Unknown".equalsIgnoreCase(lObjTypeName))
			{
				lObjTypeName = obj.getClassName(false);
			}

			lObjName += " [" + lObjTypeName + "-" + obj.getId() + "]";
		}
		setObjName(lObjName);

		return true;
	}

	public boolean setObj(int type, int id) throws WCMException
	{
		setObjType(type);
		setObjId(id);

		// Looks the object up by type and id and builds the same display name as setObj(BaseObj).
		BaseObj obj = BaseObj.findById(type, id);
		// the "not found" text already contains '[' so the suffix block below is skipped when obj is null
		String lObjName = obj != null ? obj.getPropertyAsString("NAME") : ("Object not found![" + type + ", " + id + "]");
		if (lObjName == null) lObjName = obj.toString();
		if (lObjName.indexOf('[') == -1)
		{
			String lObjTypeName = WCMTypes.getObjName(obj.getWCMType(),true);
			if ("Unknown".equalsIgnoreCase(lObjTypeName))
			{
				lObjTypeName = obj.getClassName(false);
			}

			lObjName += " [" + lObjTypeName + "-" + obj.getId() + "]";
		}
		setObjName(lObjName);

		return true;
	}

	public boolean setObjId(int id) throws WCMException
	{
		return setProperty("LOGOBJID", id);
	}

	public String getObjName()
	{
		return (String) getProperty("LOGOBJNAME");
	}

	/**
	 * Names longer than 450 characters are cut by truncateStr before they are stored.
	 */
	public boolean setObjName(String Name) throws WCMException
	{
		return setProperty("LOGOBJNAME", CMyString.truncateStr(Name, 450));
	}

	public int getOpTypeId()
	{
		return getPropertyAsInt("LOGOPTYPE", 0);
	}

	/**
	 * Writes LOGOPTYPE, the same property as setOpType, not LOGOBJTYPE.
	 */
	public boolean setObjTypeId(int id) throws WCMException
	{
		return setProperty("LOGOPTYPE", id);
	}

	public String getOpArgs()
	{
		return (String) getProperty("LOGOPARGS");
	}

	public boolean setOpArgs(String opArgs) throws WCMException
	{
		return setProperty("LOGOPARGS", opArgs);
	}

	public int getResult()
	{
		return getPropertyAsInt("LOGRESULT", 0);
	}

	public boolean setResult(int result) throws WCMException
	{
		return setProperty("LOGRESULT", result);
	}

	public CMyDateTime getOpTime()
	{
		return (CMyDateTime) getProperty("LOGOPTIME");
	}

	public boolean setOpTime(CMyDateTime opTime) throws WCMException
	{
		return setProperty("LOGOPTIME", opTime);
	}

	/**
	 * Stamps the entry with the current date and time.
	 */
	public boolean setOpTime() throws WCMException
	{
		CMyDateTime opTime = new CMyDateTime();
		opTime.setDateTimeWithCurrentTime();
		return setProperty("LOGOPTIME", opTime);
	}
	
	public int getTopLogId()
	{
		return getPropertyAsInt("TOPID",0);
	}

	public boolean setTopLogId(int pId) throws WCMException
	{
		return setProperty("TOPID",pId);	
	}

	public String getLogUserIP()
	{
		return getPropertyAsString("LOGUSERIP");
	}

	public boolean setLogUserIP(String logUserIP) throws WCMException
	{
		return setProperty("LOGUSERIP",logUserIP);
	}

	/**
	 * Builds and inserts a separate Log entry and leaves this instance untouched. It sets all four
	 * properties that isValid requires in add mode, and it always records result 1.
	 */
	protected ILog save(String lUserName,int oType, String str,int lType, BaseObj obj)
			throws WCMException
	{
		Log log = new Log();
		log.setDesc(str);
		log.setLogType(lType);
		log.setOpType(oType);
		log.setUser(lUserName);
		log.setObjName(obj.toString());
		log.setObjId(obj.getId());
		log.setObjType(obj.getWCMType());
		log.setResult(1);
		log.insert();

		return log;
	}

	public void saveLog() throws WCMException 
	{
		super.save();
	}

	public boolean deleteLog() throws WCMException
	{
		// Returns true only when the delete reports exactly one affected row.
		return super.delete()==1;
	}

	public boolean setStartTimeMillis(long time) throws WCMException
	{
		return setProperty("STimeMillis", time);
	}

	public long getStartTimeMillis()
	{
		// When no start time is stored, returns the current time, so two calls can give different
		// values.
		return getPropertyAsLong("STimeMillis", System.currentTimeMillis());
	}
	
	public boolean setEndTimeMillis(long time) throws WCMException
	{
		return setProperty("ETimeMillis", time);
	}
	
	public boolean setExecTime(long time) throws WCMException
	{
		return setProperty("ExecTime", time);
	}
	
	public long getExecTime()
	{
		return getPropertyAsLong("ExecTime", 0);
	}
	
	
	/**
	 * Loads only the listed columns and casts the id to int. It pairs with getStartId, which
	 * returns this record's id.
	 */
	public void loadByStartId(long sid) throws WCMException
	{		
		loadById((int)sid,"LOGID,TOPID,LOGDESC,STIMEMILLIS,LOGOBJTYPE,LOGOBJID,LOGOBJNAME");
	}
	
	public String getOperTypeDesc() throws WCMException{
		OperType otype = OperType.findById(getOpType());
		// When no OperType matches the stored operation type, returns the localized default label
		// instead of null.
		return otype!=null?otype.getDesc():I18NMessage.get(BaseDBLog.class,"BaseDBLog.label9","未知");
	}

	public long getStartId()
	{
		return getId();
	}

	
}
