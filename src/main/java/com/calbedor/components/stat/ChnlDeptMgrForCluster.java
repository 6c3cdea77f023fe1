/*
 * Receives cluster notifications for objects of one monitored type and forwards them to an
 * IChnlDeptMgr obtained from DreamFactory. Action 1 goes to notifyOnAddObj, 2 to notifyOnModifyObj
 * and 3 to notifyOnDelObj. The same one-element type array is returned for add, modify and delete
 * registration.
 */
package com.calbedor.components.stat;

import com.calbedor.DreamFactory;
import com.calbedor.cluster.IClusterMsgReceiver;
import com.calbedor.infra.persistent.BaseObj;

/**
 * 栏目部门关联关系关联变更的集群同步处理
 */
public class ChnlDeptMgrForCluster implements IClusterMsgReceiver {

    /**
     * Shared by all three registration methods, so add, modify and delete are watched for the same
     * single object type.
     */
    private static final int[] OBJ_TYPE = new int[] {349392592};

    @Override
    public String[] registerMoniterMessages() {
        return null;
    }

    @Override
    public void receive(String alias, String[] source) throws Exception {

    }

    @Override
    public void receive(BaseObj baseObj, int action) throws Exception {
        // The manager is looked up on every call, not kept in a field.
        IChnlDeptMgr oChnlDeptMgr = (IChnlDeptMgr) DreamFactory.createObjectById("IChnlDeptMgr");
        // Action values other than 1, 2 and 3 fall through the switch and do nothing. Modify and
        // delete pass the action code on; add does not.
        switch (action) {
            case 2:
                oChnlDeptMgr.notifyOnModifyObj(baseObj, action);
                break;
            case 1:
                oChnlDeptMgr.notifyOnAddObj(baseObj);
                break;
            case 3:
                oChnlDeptMgr.notifyOnDelObj(baseObj, action);
                break;
        }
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
