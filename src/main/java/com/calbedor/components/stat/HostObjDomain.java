package com.calbedor.components.stat;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * 对象（站点、栏目等）绑定的访问域名/地址，对应数据库表XWCMHOSTOBJDOMAIN。
 * 统计时由URLParser把访问地址对应回宿主对象（HOSTTYPE对象类型，HOSTID对象ID）。
 */
public class HostObjDomain extends CMSObj {

	public static final int OBJ_TYPE = 349392595;

	public static final String DB_TABLE_NAME = "XWCMHOSTOBJDOMAIN";

	public static final String DB_ID_NAME = "HOSTOBJDOMAINID";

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
	 * 宿主对象的类型
	 */
	public int getHostType() {
		// 0 when HOSTTYPE is unset.
		return getPropertyAsInt("HOSTTYPE", 0);
	}

	public boolean setHostType(int nHostType) throws WCMException {
		return setProperty("HOSTTYPE", nHostType);
	}

	/**
	 * 宿主对象的ID
	 */
	public int getHostId() {
		// 0 when HOSTID is unset.
		return getPropertyAsInt("HOSTID", 0);
	}

	public boolean setHostId(int nHostId) throws WCMException {
		return setProperty("HOSTID", nHostId);
	}

	/**
	 * 绑定的访问地址
	 */
	public String getUrl() {
		// The URL that URLParser maps back to the host object given by HOSTTYPE and HOSTID.
		return getPropertyAsString("URL");
	}

	public boolean setUrl(String sUrl) throws WCMException {
		return setProperty("URL", sUrl);
	}

	/**
	 * 新增或有修改时有效，否则抛出1107
	 */
	public boolean isValid() throws WCMException {
		// An unchanged existing object throws 1107 rather than returning false.
		if (isAddMode() || isModified())
			return true;
		throw new WCMException(1107, "对象属性没有更改(HostObjDomain.isValid)");
	}

	public static final HostObjDomain findById(int nId) throws WCMException {
		// IDs of 0 or below return null without a lookup.
		if (nId <= 0)
			return null;
		return (HostObjDomain) BaseObj.findById(HostObjDomain.class, nId);
	}

	public static final HostObjDomain createNewInstance() throws WCMException {
		return (HostObjDomain) BaseObj.createNewInstance(HostObjDomain.class);
	}
}
