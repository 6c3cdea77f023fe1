/*
 * Passes cluster add, modify and delete events for its one registered object type to the object
 * DreamFactory returns for the id IObjectMemberMgr.
 */
package com.calbedor.cms.auth.domain;

import com.calbedor.DreamFactory;
import com.calbedor.cluster.IClusterMsgReceiver;
import com.calbedor.infra.persistent.BaseObj;

/**
 * 集群接收对象产生的事件.
 */
public class ObjectMemberMgrForCluster implements IClusterMsgReceiver {
	/**
	 * 进行集群同步的对象类型
	 */
	private static final int[] OBJ_TYPE = new int[] { 547868197 };

	/**
	 * 下面的3个事件中 为了减小重复代码量 对象进行区分后进行同样的操作
	 * 
	 * @throws Exception
	 */
	public void receive(BaseObj baseObj, int action) throws Exception {
		// The manager is looked up again on every call.
		IObjectMemberMgr mgr = (IObjectMemberMgr) DreamFactory.createObjectById("IObjectMemberMgr");

		// Actions 1, 2 and 3 map to add, modify and delete; any other code is ignored.
		switch (action) {
		case 1: // 新增
			mgr.notifyOnAddObj(baseObj);
			break;
		case 2: // 修改
			mgr.notifyOnModifyObj(baseObj, 2);
			break;
		case 3: // 删除
			mgr.notifyOnDelObj(baseObj, 3);
			break;
		}
	}

	/**
	 * 这里目前是空实现...
	 * 
	 * @throws Exception
	 */
	public void receive(String messageName, String[] message) throws Exception {
	}

	public int[] registerMoniterWCMObjTypesOnAdd() {
		return OBJ_TYPE;
	}

	public int[] registerMoniterWCMObjTypesOnDel() {
		return OBJ_TYPE;
	}

	public int[] registerMoniterWCMObjTypesOnModify() {
		return OBJ_TYPE;
	}

	public String[] registerMoniterMessages() {
		return null;
	}

}
