package com.calbedor.cluster.ext.wcm;

import com.calbedor.infra.persistent.BaseObjs;

/**
 * 持久的集群消息的集合
 */
public class ActionMessages extends BaseObjs {

	protected String getDbTableName() {
		return ActionMessage.DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return ActionMessage.DB_ID_NAME;
	}

	public Class getElementClass() {
		return ActionMessage.class;
	}

	/**
	 * Returns a new empty collection of the same type.
	 */
	public BaseObjs newInstance() throws Exception {
		return new ActionMessages();
	}
}
