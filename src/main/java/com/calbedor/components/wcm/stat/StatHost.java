/*
 * Holds one statistics host record, a row of WCMSTATHOST keyed by STATHOSTID. Its columns give the
 * host's name, description, type, and the class name and table name of the object it covers.
 * Getters and setters read and write named columns through the CMSObj property store. isValid must
 * succeed on a name check before saving, and insert only proceeds for a new, changed object.
 * Static helpers load records by ID or key, and toString builds a label from the name and ID.
 */
package com.calbedor.components.wcm.stat;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.CMyString;

/**
 * 统计主体
 */
public class StatHost extends CMSObj{

	public static final int OBJ_TYPE = 486152215;

	public static final String DB_TABLE_NAME = "WCMSTATHOST";

	public static final String DB_ID_NAME = "STATHOSTID";

	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	public int getWCMType() {
		return OBJ_TYPE;
	}
	
	/**
	 * 主体名称
	 * @return
	 */
	public String getHostName() {
		return getPropertyAsString("HOSTNAME");
	}
	/**
	 *  设置主体名称
	 * @param hostName 主体名
	 * @return boolean
	 * @throws WCMException
	 */
	public boolean setHostName( String hostName ) throws WCMException{
		return setProperty("HOSTNAME", hostName);
	}
	/**
	 * 主体描述信息
	 * @return
	 */
	public String getHostDesc(){
		return getPropertyAsString("HOSTDESC");
	}
	
	/**
	 * 设置主体描述信息
	 * @param hostDesc 主体描述
	 * @return
	 * @throws WCMException
	 */
	public boolean setHostDesc(String hostDesc) throws WCMException {
		return setProperty("HOSTDESC", hostDesc);
	}

	/**
	 * 得到 WCM HOST 表名称
	 * @return
	 */
	public String getWCMTableName(){
		return getPropertyAsString("WCMTABLENAME");
	}
	
	/**
	 * 设置 WCM HOST 表名称 参数为WCM系统中的对象类型，例如Channel
	 * @param wcmTableName WCM 表类型
	 * @return boolean
	 * @throws WCMException
	 */
	public boolean setWCMTableName(String wcmTableName) throws WCMException{
		return setProperty("WCMTABLENAME",wcmTableName);
	}
	
	/**
	 * 获取统计项斗尔模型类型
	 * @return
	 */
	public int getHostType(){
		// Falls back to 0 when HOSTTYPE is unset.
		return getPropertyAsInt("HOSTTYPE", 0);
	}
	
	/**
	 * 设置主体的阶梯模型
	 * @param hostType 主体的阶梯模型
	 * @return
	 * @throws WCMException
	 */
	public boolean setHostType(int hostType) throws WCMException{
		return setProperty("HOSTTYPE", hostType);
	}
	
	
	/**
	 * 取得统计主体表BaseObj名称，如Channel.class.getName()或者Document.class.getName(),
	 * 可以知道数据库表名，也得到列表类newInstance()实例方法
	 * @return
	 */
	public String  getWCMTableId(){
		return getPropertyAsString("WCMTABLEID");
	}
	
	/**
	 * 设置统计主体表BaseObj名称
	 * @param wcmTableId Host表Id
	 * @return boolean
	 * @throws WCMException
	 */
	public boolean setWCMTableId(String wcmTableId) throws WCMException{
		return setProperty("WCMTABLEID", wcmTableId);
	}
	public boolean isValid() throws WCMException {
		String sHostName = null;
		// Add mode requires HOSTNAME and throws with code 10 when it is missing. Edit mode throws
		// 1107 when nothing changed; otherwise it takes the new HOSTNAME value. When that value is
		// null, the uniqueness check is skipped.
		if (isAddMode()) {
			sHostName = getPropertyAsString("HOSTNAME");
			if (sHostName == null) {
				throw new WCMException(10,I18NMessage.get(StatHost.class,"StatHost.label1","名称不能为空！"));
			}
		} else {
			if (isModified()) {
				sHostName = getNewPropertyAsString("HOSTNAME");
			} else {
				throw new WCMException(1107, I18NMessage.get(StatHost.class,"StatHost.label2","对象属性没有更改(StatHost.isValid)"));
			}
		}
		
		if( null!= sHostName ){
	 		// The name goes through CMyString.filterForSQL before it is put into the clause.
	 		String sWhere = " HOSTNAME=" + "'" + CMyString.filterForSQL(sHostName) + "'";
			if (isAddMode() == false) {
				// When editing, the record's own row is excluded by matching every other ID on
				// either side. For ID 7 and name X, this gives " HOSTNAME='X' AND (STATHOSTID>7 OR
				// STATHOSTID<7)".
				sWhere += " AND (STATHOSTID>" + getId() + " OR " + getIdFieldName() + "<" + getId() + ")";
			}
			if (checkExists(sWhere)) {
				throw new WCMException(1108,
						I18NMessage.get(StatHost.class,"StatHost.label3","已经存在名称为[") + sHostName + I18NMessage.get(StatHost.class,"StatHost.label4","]的统计主体,统计主体名称在系统中必须唯一!"));
			}
		}
		
		return true;
	}
	
	public void insert(User user) throws WCMException {
		// Unlike Status.insert, this also requires a pending change. A new object with no
		// properties set is silently not inserted.
		if (isAddMode() && isModified()) {
			super.insert(user);
		}
	}
	
	public static final StatHost findById(int nId) throws WCMException {
		// IDs of zero or below return null without a lookup.
		if (nId <= 0)
			return null;
		return (StatHost) findById(StatHost.class, nId);
	}

	public static final StatHost createNewInstance() throws WCMException {
		return (StatHost) createNewInstance(StatHost.class);
	}
	public static final StatHost findByKey(Object oKey) throws WCMException {
		return (StatHost) findByKey(StatHost.class, oKey);
	}
	public String toString() {
		// When IS_ENGVERSION is set, only the host name is returned. Otherwise the name is
		// followed by a localized label, the ID and "]". For example, name Sales with ID 4 gives
		// "Sales[统计主体-4]" under the default label.
		if(IS_ENGVERSION)
			return getHostName();
		else
			return getHostName()+I18NMessage.get(StatHost.class,"StatHost.label5","[统计主体-")+getId()+"]";
	}
}
