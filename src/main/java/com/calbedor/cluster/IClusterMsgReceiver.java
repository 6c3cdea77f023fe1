package com.calbedor.cluster;

import com.calbedor.infra.persistent.BaseObj;

/**
 * 集群消息的接收者：注册所关心的对象类型（添加、修改、删除时）和消息名称，
 * 由ClusterMsgCenterImpl在收到其他集群成员的消息时调用（实现类经WCMDiscoveryFactory查找）。
 */
public interface IClusterMsgReceiver {

	/**
	 * 收到对象的变化
	 * @param _oObj 变化的对象（删除时为删除前的对象）
	 * @param _nEventType 事件类型
	 */
	public void receive(BaseObj _oObj, int _nEventType) throws Exception;

	/**
	 * 收到指定名称的消息
	 */
	public void receive(String _sMessage, String[] _pParameters) throws Exception;

	/** 关心其添加的对象类型，无则返回null */
	public int[] registerMoniterWCMObjTypesOnAdd();

	/** 关心其修改的对象类型，无则返回null */
	public int[] registerMoniterWCMObjTypesOnModify();

	/** 关心其删除的对象类型，无则返回null */
	public int[] registerMoniterWCMObjTypesOnDel();

	/** 关心的消息名称，无则返回null */
	public String[] registerMoniterMessages();
}
