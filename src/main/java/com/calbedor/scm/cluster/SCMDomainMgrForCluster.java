/*
 * Receives cluster broadcasts about added, modified and deleted objects and forwards each to the
 * cache manager for that object type, so caches on this node follow changes made elsewhere. The
 * cluster framework learns which types to send from the three OnAdd, OnDel and OnModify
 * registration methods, which all return OBJ_TYPE. receive(BaseObj, int) then picks a manager from
 * DreamFactory by object type. sendNotifyMsg maps the operation code to the matching notify call.
 * Named messages are not subscribed to.
 */
package com.calbedor.scm.cluster;

import com.calbedor.DreamFactory;
import com.calbedor.cluster.IClusterMsgReceiver;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.support.cache.ICacheMgr;
import com.calbedor.scm.domain.SCMGroupAccountCacheMgr;
import com.calbedor.scm.domain.SCMGroupUserCacheMgr;
import com.calbedor.scm.persistent.Account;
import com.calbedor.scm.persistent.GroupAccount;
import com.calbedor.scm.persistent.SCMGroup;
import com.calbedor.scm.persistent.SCMGroupUser;
import com.calbedor.scm.publish.domain.SCMMCPublishTaskCacheMgr;
import com.calbedor.scm.publish.persistent.SCMMCPublishTask;

import org.apache.log4j.Logger;

public class SCMDomainMgrForCluster implements IClusterMsgReceiver {

	/**
	 * 需要监听的对象类型
	 */
	private static final int[] OBJ_TYPE = {	
			1658813822,
			1236198387,
			611170098,
			1012912493,
			506481439,//多机发布任务
			};		

	/**
	 * Logger，用于进行日志跟踪输出
	 */
    private static Logger logger = Logger.getLogger(
    		SCMDomainMgrForCluster.class);
	
	/**
	 * 集群广播的消息接收<p>
	 *  
	 * 无需对该函数进行任何操作
	 */
	public void receive(String messageName, String[] params) throws Exception {
		// Named messages need no handling, since registerMoniterMessages returns null and so
		// requests none.
		return;
	}

	/**
	 * 模块对象变化时，集群广播消息监听类型<p>
	 *   
	 * 需要监听的对象类型定义在OBJ_TYPE数组中
	 */
	public int[] registerMoniterWCMObjTypesOnAdd() {
		// The same array instance is returned by all three registration methods to every caller.
		return OBJ_TYPE;
	}

	public int[] registerMoniterWCMObjTypesOnDel() {
		return OBJ_TYPE;
	}

	public String[] registerMoniterMessages() {
		return null;
	}

	/**
	 * 对象修改时需要监听的对象类型，定义在OBJ_TYPE数组中
	 */
	public int[] registerMoniterWCMObjTypesOnModify() {
		return OBJ_TYPE;
	}

	/**
	 * 模块对象变化时，集群广播消息接收函数<p>
	 * 
	 * 读取集群消息广播类型，根据不同的消息类型，触发处理单元对应的CacheMgr进行缓存维护。
	 */
	public void receive(BaseObj eventObject, int eventOptType)
			throws Exception {

		Object mgrInstance = null;
		
        if(logger.isDebugEnabled()){
            logger.debug( "-------SCMDomainMgrForCluster.receive: EventObject - "
            		+ eventObject.getWCMType());
        }
		
		// Fall-through cases let two object types share each of the first two managers; any other
		// type is ignored.
		switch (eventObject.getWCMType()) {
		
			case GroupAccount.OBJ_TYPE:
				
			case Account.OBJ_TYPE:
				
				/**初始化SCMGroupAccountCacheMgr对象*/
				mgrInstance = DreamFactory.createObjectById(
						"SCMGroupAccountCacheMgr");
				if (logger.isDebugEnabled()) {
					logger.debug(
							"-------sendNotifyMsg: CacheMgrType - "
							+ mgrInstance.getClass().getName());
				}
				// The cast requires DreamFactory to return that class for this id; any other class
				// fails here with a ClassCastException before the cache is touched.
				sendNotifyMsg((SCMGroupAccountCacheMgr) mgrInstance,
						eventOptType, eventObject);
				break;
				
			case SCMGroup.OBJ_TYPE:
				
			case SCMGroupUser.OBJ_TYPE:
				
				/**初始化SCMGroupUserCacheMgr对象*/
				mgrInstance = DreamFactory.createObjectById(
						"SCMGroupUserCacheMgr");
				if (logger.isDebugEnabled()) {
					logger.debug(
							"-------sendNotifyMsg: CacheMgrType - "
							+ mgrInstance.getClass().getName());
				}
				sendNotifyMsg((SCMGroupUserCacheMgr) mgrInstance,
						eventOptType, eventObject);
				break;				

			case SCMMCPublishTask.OBJ_TYPE:
				
				/**初始化SCMMCPublishTaskCacheMgr对象*/
				mgrInstance = DreamFactory.createObjectById(
						"SCMMCPublishTaskCacheMgr");
				if (logger.isDebugEnabled()) {
					logger.debug(
							"-------sendNotifyMsg: CacheMgrType - "
							+ mgrInstance.getClass().getName());
				}
				sendNotifyMsg((SCMMCPublishTaskCacheMgr) mgrInstance,
						eventOptType, eventObject);
				break;				

			default:
				break;
		}
	}

	/**
	 * 缓存维护触发函数<p>
	 * 
	 * 接收到集群消息广播后，根据添加，修改，删除三种事件进行相应的缓存更新操作。
	 * 
	 * @param	mgrInst		已初始化好的目标CacheMgr，如SCMGroupUserCacheMgr
	 * @param	eventOptType	缓存维护的触发类型（1 添加，2 修改，3 删除）
	 * @param	eventObject		集群消息广播的源对象
	 * @throws 	WCMException 
	 */
	private void sendNotifyMsg(
			ICacheMgr mgrInst, int eventOptType, BaseObj eventObject)
			throws WCMException {
		/**打印日志 **/
		if (logger.isDebugEnabled()) {
			logger.debug(
					"-------sendNotifyMsg: Event Type: - "
					+ eventOptType + "; Event object - " + eventObject.getId());
		}
		// Codes 1, 2 and 3 map to add, modify and delete, with modify passing 2 and delete passing
		// 4 as the second argument. Any other code only logs at debug level and leaves the cache
		// unchanged.
		switch (eventOptType) {
			case 1:
				mgrInst.notifyOnAddObj(eventObject);
				break;
			case 2:
				mgrInst.notifyOnModifyObj(eventObject, 2);
				break;
			case 3:
				mgrInst.notifyOnDelObj(eventObject, 4);
				break;
			default:
				/**打印日志 **/
				if (logger.isDebugEnabled()) {
					logger.debug(
							"-------sendNotifyMsg: Event Type: - DEFAULT!BREAK....");
				}
				break;
		}
	}	
}
