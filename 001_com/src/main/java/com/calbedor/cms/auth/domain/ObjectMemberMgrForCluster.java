/*
 * Forwards add, modify and delete events from the cluster to the IObjectMemberMgr obtained from
 * DreamFactory, so the manager's cache can follow changes. Event types 1, 2 and 3 map to the add,
 * modify and delete notifications. One object type list is registered for all three; text messages
 * are neither registered nor handled.
 */
package com.calbedor.cms.auth.domain;

import com.calbedor.DreamFactory;
import com.calbedor.cluster.IClusterMsgReceiver;
import com.calbedor.infra.persistent.BaseObj;

/**
 * 接收集群中ObjectMember对象的变更消息，并通知IObjectMemberMgr更新缓存
 */
public class ObjectMemberMgrForCluster implements IClusterMsgReceiver {

    /**
     * The single object type whose add, modify and delete events this receiver registers for.
     */
    private static final int[] OBJ_TYPE = {
        547868197,
    };

    @Override
    public void receive(BaseObj _oEventObject, int _nEventType) throws Exception {
        // Looked up on every message rather than held in a field.
        IObjectMemberMgr oObjectMemberMgr = (IObjectMemberMgr) DreamFactory
            .createObjectById("IObjectMemberMgr");
        switch (_nEventType) {
            case 1:
                oObjectMemberMgr.notifyOnAddObj(_oEventObject);
                break;

            case 2:
                oObjectMemberMgr.notifyOnModifyObj(_oEventObject, 2);
                break;

            case 3:
                oObjectMemberMgr.notifyOnDelObj(_oEventObject, 3);
                break;
            default:
                // other messages are not interested!
                break;
        }
    }

    @Override
    public void receive(String _sContent, String[] _pParameters)
            throws Exception {
    }

    @Override
    public String[] registerMoniterMessages() {
        return null;
    }

    @Override
    public int[] registerMoniterWCMObjTypesOnAdd() {
        return OBJ_TYPE;
    }

    @Override
    public int[] registerMoniterWCMObjTypesOnModify() {
        return OBJ_TYPE;
    }

    @Override
    public int[] registerMoniterWCMObjTypesOnDel() {
        return OBJ_TYPE;
    }
}
