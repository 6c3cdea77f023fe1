package com.calbedor.cluster.ext.wcm;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.ObjTypeLookupHelper;
import com.calbedor.infra.util.CMyDateTime;

/**
 * 持久的集群消息（XWCMCLUSTERACTIONMSG）：串行化的消息正文、其哈希值、发送成员的GUID和发送日期（yyyyMMdd），
 * 供后启动的集群成员补收当天的消息（TRSWCMClusterServer.Redo）。
 */
public class ActionMessage extends BaseObj {

	private static final long serialVersionUID = 1L;

	/**
	 * Resolved from the class name once, when the class loads.
	 */
	public static final int OBJ_TYPE = ObjTypeLookupHelper.lookupByClassName(ActionMessage.class.getName());

	public static final String DB_TABLE_NAME = "XWCMCLUSTERACTIONMSG";

	public static final String DB_ID_NAME = "XWCMCLUSTERACTIONMSGID";

	public int getWCMType() {
		return OBJ_TYPE;
	}

	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	public String getBody() {
		return getPropertyAsString("MSGBODY");
	}

	public boolean setBody(String _sBody) throws WCMException {
		return setProperty("MSGBODY", _sBody);
	}

	public int getHashValue() {
		// A missing hash reads as 0.
		return getPropertyAsInt("HASHVALUE", 0);
	}

	public boolean setHashValue(int _nHashValue) throws WCMException {
		return setProperty("HASHVALUE", _nHashValue);
	}

	public String getSourceGUID() {
		return getPropertyAsString("SOURCEGUID");
	}

	public boolean setSourceGUID(String _sSourceGUID) throws WCMException {
		return setProperty("SOURCEGUID", _sSourceGUID);
	}

	/**
	 * 新消息记下发送的日期
	 */
	public boolean isValid() throws WCMException {
		// Stamps the date as yyyyMMdd only on new records that have none. Validation always
		// returns true.
		if (isAddMode() && getPropertyAsString("MSGDATE") == null) {
			setProperty("MSGDATE", CMyDateTime.now().toString("yyyyMMdd"));
		}
		return true;
	}
}
