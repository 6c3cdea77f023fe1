/*
 * Represents one outgoing branch of a workflow node as a WCMFLOWBRANCH row, exposing its source
 * node id, target node name, status, notification bits and operation-mark settings through the
 * inherited property store. The target is not stored by id: getNextNode finds it by NextName
 * inside the source node's flow and caches the result until update saves a changed NextName.
 * Notification settings live in one int that is read and written bit by bit through CMyBitsValue
 * and turned into a channel list by convertToMsgTypes.
 */
package com.calbedor.cms.process.definition;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.process.IFlowServer;
import com.calbedor.components.wcm.resource.Status;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyBitsValue;

/**
 * 流程节点的分支对象
 */
public class FlowNodeBranch extends CMSObj {
    
    public static final int OBJ_TYPE = 404;

    public final static String DB_TABLE_NAME = "WCMFLOWBRANCH";

    public final static String DB_ID_NAME = "BRANCHID";

    public String getDbTableName() {
        return DB_TABLE_NAME;
    }

    public String getIdFieldName() {
        return DB_ID_NAME;
    }

    public int getWCMType() {
        return OBJ_TYPE;
    }

    public int getNodeId() {
        return getPropertyAsInt("NODEID", 0);
    }

    /**
     * 缓存的下一个运行节点及其是否已装载的标记
     */
    private FlowNode nextNode = null;

    /**
     * Set once getNextNode has resolved nextNode, even when the result was null, so a missing
     * target is not searched for again until update clears the flag.
     */
    private boolean bNextNodeLoaded = false;

    public FlowNode getNode() throws WCMException {
        return FlowNode.findById(getNodeId());
    }

    public boolean setNode(FlowNode node) throws WCMException {
        // A node that has not been saved has no positive id, so it is rejected with code 1100
        // instead of storing an id that points nowhere.
        if (node == null || node.getId() <= 0) {
            throw new WCMException(
                    1100,
                    I18NMessage.get(FlowNodeBranch.class, "FlowNodeBranch.label1",
                            "无效的节点对象（FlowNodeBranch.setNode）"));
        }
        return this.setNode(node.getId());
    } // end setNode

    public boolean setNode(int nodeId) throws WCMException {
        return this.setProperty("NodeId", nodeId);
    }

    public String getNextNodeName() {
        return (String) getProperty("NextName");
    }

    public boolean setNextNodeName(String nextNodeName) throws WCMException {
        return setPropertyWithString("NextName", nextNodeName);
    }

    public int getStatusId() {
        return getPropertyAsInt("STATUS", 0);
    }

    public Status getStatus() throws WCMException {
        return Status.findById(getStatusId());
    }

    public boolean setStatus(int statusId) throws WCMException {
        // A status id that resolves to nothing reaches setStatus(Status) as null and fails there
        // with code 10.
        Status oStatus = Status.findById(statusId);
        return setStatus(oStatus);
    }

    public boolean setStatus(Status status) throws WCMException {
        if (status == null || status.isValidInstance() == false) {
            throw new WCMException(
                    10,
                    I18NMessage.get(FlowNodeBranch.class, "FlowNodeBranch.label2",
                            "无效的Status对象（FlowNodeBranch.setStatus）"));
        }
        return setProperty("STATUS", status.getId());
    } // end setStatus

    public int getNotify() {
        return getPropertyAsInt("NOTIFY", 0);
    }

    public String getNotifyTypes() {
        return convertToMsgTypes(getNotify());
    }

    public boolean setNotify(long l) throws WCMException {
        // Only the low 32 bits survive intValue, so a long above Integer.MAX_VALUE is stored
        // truncated.
        Long iNotifyObj = new Long(l);
        return setProperty("NOTIFY", iNotifyObj.intValue());
    }

    public boolean isNotifyBy(int nBit) {
        int nAlertStatus = getNotify();
        return CMyBitsValue.getBit(nAlertStatus, nBit);
    }

    public boolean setNotifyBy(int nBitIndex, boolean bTrue) throws WCMException {
        Number iOld = (Number) getNewProperty("NOTIFY");
        int nDestNotify = 0;
        // When getNewProperty yields a NOTIFY value it is the base for the bit change; otherwise
        // the stored value from getNotify is used.
        nDestNotify = (iOld != null) ? iOld.intValue() : getNotify();
        return setNotify(CMyBitsValue.setBit(nDestNotify, nBitIndex, bTrue));
    }

    public boolean isValid() throws WCMException {
        if (isAddMode()) {
            // In add mode only the presence of NODEID in the property map is checked, not whether
            // it names an existing node; an existing object must instead carry at least one change
            // or code 1107 is thrown.
            Object arrNodeId = getAllProperty().get("NODEID");
            if (arrNodeId == null) {
                throw new WCMException(
                        1106,
                        I18NMessage.get(FlowNodeBranch.class, "FlowNodeBranch.label3",
                                "属性NodeId没有设置(FlowNodeBranch.isValid)"));
            } // end if
        } else if (!isModified()) {
            throw new WCMException(
                    1107,
                    I18NMessage.get(FlowNodeBranch.class, "FlowNodeBranch.label4",
                            "对象属性没有更改(FlowNodeBranch.isValid)"));
        } // end if
        return true;
    } // end isValid

    /**
     *当下一个运行节点名称更改时，清除已经装载的节点对象
     */
    public synchronized void update(User user) throws WCMException {
        boolean bIsModifiedNextName = false;
        // The new and stored names are compared before super.update runs, so the decision reflects
        // the values as they were before saving.
        String oNewValue = (String) getNewProperty("NEXTNAME");
        // A null stored NextName counts as a change when a new name is set.
        if (oNewValue != null && !oNewValue.equals(getNextNodeName())) {
            bIsModifiedNextName = true;
        }// end if
        super.update(user);
        // The cached node is dropped only if it was loaded and the name really changed; the next
        // getNextNode call then resolves it again.
        if (bIsModifiedNextName && this.bNextNodeLoaded) {
            this.bNextNodeLoaded = false;
            this.nextNode = null;
        }// end if
    }// end update
    
    /**
     * 获取下一个运行节点对象，首次装载后结果会被缓存
     * @param user 当前用户
     * @throws WCMException
     */
    public synchronized FlowNode getNextNode(User user) throws WCMException {
        if (!this.bNextNodeLoaded) {
            FlowNode sourceNode = this.getNode();
            IFlowServer server = (IFlowServer) DreamFactory
                    .createObjectById("IFlowServer");
            // If either the source node or the IFlowServer object cannot be obtained the result is
            // null, and that null is cached like a found node.
            if (sourceNode == null || server == null) {
                this.nextNode = null;
            } else {
                // The lookup is scoped to the source node's flow, so the same NextName in another
                // flow is never matched.
                this.nextNode = FlowNode.findByName(sourceNode.getFlowId(),
                        this.getNextNodeName());
            }// end if
            this.bNextNodeLoaded = true;
        }// end if
        return this.nextNode;
    }//end getNextNode
    
    private String convertToMsgTypes(int nNotify) {
        // Channel names are always appended in the order Email, SMS, Message, each with a leading
        // comma that substring(1) removes; for example bits 1 and 2 set give "Email,SMS", and no
        // recognised bit gives the default "Message".
        StringBuffer sb = new StringBuffer(64);
        if (CMyBitsValue.getBitOfInt(nNotify, 1)) {
            sb.append(',').append("Email");
        }// end if
        if (CMyBitsValue.getBitOfInt(nNotify, 2)) {
            sb.append(',').append("SMS");
        }// end if
        if (CMyBitsValue.getBitOfInt(nNotify, 0)) {
            sb.append(',').append("Message");
        }// end if
        if (sb.length() > 0) {
            return sb.substring(1);
        }
        // 没有一个类型位
        return "Message";
    }// end convertToMsgTypes

    /**
     * @return 分支名称
     */
    public String getName() {
        return this.getPropertyAsString("BName");
    }
    /**
     * @return 操作标记标识
     */
    public String getOperationMark(){
        return this.getPropertyAsString("OperationMark");
    }
    /**
     * @return 是否启用操作标记
     */
    public boolean isOperationMarkEnable(){
        return this.getPropertyAsBoolean("OperationMarkEnable",false);
    }

}
