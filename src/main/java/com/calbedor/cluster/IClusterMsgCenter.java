package com.calbedor.cluster;

import com.calbedor.infra.persistent.BaseObj;

import java.util.Hashtable;

/**
 * Sends the changes of this node to the other nodes of the cluster and handles the ones they send
 * (ClusterMsgCenterImpl, bean "IClusterMsgCenter").
 */
public interface IClusterMsgCenter {
	/**
	 * An object change carries its type, id, event type and extra properties. The receive
	 * overloads are the inbound counterparts of the send overloads.
	 */
	public void send(int _nObjType, int _nObjId, int _nEventType, Hashtable _hProperties) throws Exception;

	public void send(String _sContent, String[] _pParameters) throws Exception;

	public void send(String _sContent, String[] _pParameters, boolean _bPersistent) throws Exception;

	public void send(BaseObj _obj, int _nEventType) throws Exception;

	public void receive(int _nObjType, int _nObjId, int _nEventType) throws Exception;

	public void receive(int _nObjType, int _nObjId, int _nEventType, Hashtable _hProperties) throws Exception;

	public void receive(String _sContent, String[] _pParameters) throws Exception;

	/** 读入实现IClusterMsgReceiver的消息监听器 */
	public void loadConfigs() throws Exception;

	/** 集群消息中心是否已经启动（配置已读入） */
	public boolean isStarted();
}
