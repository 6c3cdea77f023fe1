/*
 * Maps one row of WCMFLOWBRANCH: a transition from a source node, stored by id in NODEID, to a
 * target node named in NextName, plus the status content moves to, a notification bitmask, a
 * display name and an operation mark. The target node is resolved lazily by name within the source
 * node's flow and cached in nextNode. update clears that cache when the saved NextName differs
 * from the old one. Both update and getNextNode are synchronized on the instance, so the cache
 * fields are never read and reset at the same time.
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
 * 流转分支
 * FlowBranch对象是工作流上的节点到节点的流转路径。是某个节点向其它节点流转
 * 时的规则，是Flow上某节点流转到另一个节点的流转起点。 <BR>
 * 每个FlowBranch对象关联一个源节点（NodeId）和一个目标节点名称（NextName）。
 */
public class FlowNodeBranch extends CMSObj
{
	private static final long serialVersionUID = 1L;
	public static final int OBJ_TYPE = 404;
	public static final String DB_TABLE_NAME = "WCMFLOWBRANCH";
	public static final String DB_ID_NAME = "BRANCHID";
	private FlowNode nextNode = null;
	/**
	 * True once getNextNode has run a lookup, even one that found nothing, so a null nextNode is
	 * cached and not re-queried.
	 */
	private boolean bNextNodeLoaded = false;

	/**
	 * 获取对象对应的数据库表名
	 * @return 数据库表名
	 */
	public String getDbTableName()
	{	return DB_TABLE_NAME;}
	/**
	 * 获取对象ID字段的名字。
	 * @return ID字段的名字
	 */
	public String getIdFieldName()
	{	return DB_ID_NAME;}
	/**
	 * 获取对象的类型。
	 * @return 对象的类型
	 */
	public int getWCMType()
	{	return OBJ_TYPE;}

	/**
	 * 流转分支归属的节点Id
	 */
	public int getNodeId()
	{	return getPropertyAsInt("NODEID",0);	}
	public FlowNode getNode()throws WCMException
	{	return FlowNode.findById(getNodeId());	}
	public boolean setNode(FlowNode _node)throws WCMException
	{
		// Nodes that are null or have no id yet (id <= 0, e.g. not inserted) are rejected before
		// their id is stored.
		if(_node==null || _node.getId()<=0)
				throw new WCMException(1100,I18NMessage.get(FlowNodeBranch.class, "FlowNodeBranch.label1", "\u65e0\u6548\u7684\u8282\u70b9\u5bf9\u8c61\uff08FlowNodeBranch.setNode\uff09"));
		return setNode(_node.getId());
	}
	public boolean setNode(int _nNodeId)throws WCMException
	{   return setProperty("NodeId",_nNodeId);	}
	/**
	 * 下一个节点名称
	 */
	public String getNextNodeName()
	{	return (String)getProperty("NextName");   }
	public boolean setNextNodeName(String _NextName) throws WCMException
	{
		return setPropertyWithString("NextName",_NextName);
	}

	/**
	 * 该分支应该把内容转移到那个状态
	 * @return 状态ID
	 */
	public int getStatusId()
	{	return getPropertyAsInt("STATUS",0);	}
	public Status getStatus()throws WCMException
	{	return Status.findById(getStatusId());	}
	/**
	 * The id is turned into a Status first so the overload below can check it; if the lookup
	 * yields null, that overload throws.
	 */
	public boolean setStatus(int _statusId)throws WCMException
	{
		Status status = Status.findById(_statusId);
		return setStatus(status);
	}
	public boolean setStatus(Status _status)throws WCMException
	{
		if(_status==null || !_status.isValidInstance())
			throw new WCMException(10,I18NMessage.get(FlowNodeBranch.class, "FlowNodeBranch.label2", "\u65e0\u6548\u7684Status\u5bf9\u8c61\uff08FlowNodeBranch.setStatus\uff09"));
		return setProperty("STATUS",_status.getId());
	}
	/**
	 * 通知方式，按位表示各种消息类型
	 */
	public int getNotify(){	return getPropertyAsInt("NOTIFY",0);	}
	public String getNotifyTypes()
	{return convertToMsgTypes(getNotify());	}
	public boolean setNotify(long _notify)throws WCMException
	{	return setProperty("NOTIFY",new Long(_notify).intValue());	}
	public boolean isNotifyBy(int _notifyType)
	{
		return CMyBitsValue.getBit(getNotify(),_notifyType);
	}
	public boolean setNotifyBy(int _notifyType,boolean _bValue)
			throws WCMException
	{
		// A pending, not yet saved NOTIFY value takes precedence, so several calls before update
		// accumulate. Example: stored 0; setNotifyBy(1,true) leaves 2 pending; setNotifyBy(2,true)
		// then builds on 2 and gives 6, not 4.
		Number iNotifyNew = (Number)getNewProperty("NOTIFY");
		long lValue = iNotifyNew!=null?iNotifyNew.intValue():getNotify();
		lValue = CMyBitsValue.setBit(lValue,_notifyType,_bValue);
		return setNotify(lValue);
	}

	/**
	 * Never returns false; each failure is an exception. A new object must have NODEID set, and an
	 * existing one must have at least one changed property.
	 */
	public boolean isValid() throws WCMException
	{
		if(isAddMode())
		{
			Object oNodeId = getAllProperty().get("NODEID");
			if(oNodeId==null)
			{
				throw new WCMException(1106,I18NMessage.get(FlowNodeBranch.class, "FlowNodeBranch.label3", "\u5c5e\u6027NodeId\u6ca1\u6709\u8bbe\u7f6e(FlowNodeBranch.isValid)"));
			}
		}
		else
		{
			if(!this.isModified())
				throw new WCMException(1107,I18NMessage.get(FlowNodeBranch.class, "FlowNodeBranch.label4", "\u5bf9\u8c61\u5c5e\u6027\u6ca1\u6709\u66f4\u6539(FlowNodeBranch.isValid)"));
		}
		return true;
	}

	 /**
	  * 修改此对象
	  * @param _user 当前用户
	  * @throws WCMException 无法修改时抛出此异常
	  */
	 public synchronized void update(User _user) throws WCMException
	 {
		// The NextName change is detected before saving, while the pending and current values can
		// still be compared; a null old name counts as a change.
		boolean bNextNodeChanged = false;
		String sNewName = (String)getNewProperty("NEXTNAME");
		if(sNewName!=null)
		{
			String sOldName = getNextNodeName();
			if(sOldName==null || sNewName.compareTo(sOldName)!=0)
				bNextNodeChanged = true;
		}
		super.update(_user);	//保存操作
		// The cache is reset only after a successful save, and only if it was filled; if
		// super.update throws, the cached node stays.
		if(bNextNodeChanged && bNextNodeLoaded)	//如果下一个节点改变，则重置装载标识
		{
			bNextNodeLoaded = false;
			nextNode = null;
		}
	 }

	 /**
	  * 取分支的终点节点
	  * @param _currUser 当前用户
	  * @return 节点实例。如果此对象未定义节点或者指定的下一个节点名称有错，则
	  * 会返回NULL。
	  */
	 public synchronized FlowNode getNextNode(User _currUser) throws WCMException
	 {
		if(! bNextNodeLoaded)
		{
			FlowNode currNode = getNode();
			// The flow server is only checked for presence; when it is not configured, or the
			// source node is missing, the cached result is null.
			IFlowServer flowServer = (IFlowServer)DreamFactory.createObjectById("IFlowServer");
			if(currNode==null || flowServer==null)
				nextNode = null;
			else
				nextNode = FlowNode.findByName(currNode.getFlowId(),getNextNodeName());
			bNextNodeLoaded = true;
		}
		return nextNode;
	 }

	/**
	 * 根据位取值的方式，将是否值转换为消息类型值。
	 * @param _nNotify 通知位值
	 * @return 逗号分隔的消息类型
	 */
	private String convertToMsgTypes(int _nNotify)
	{
		// Bits are read in the order 1, 2, 0, so names come out as Email, SMS, Message. Example:
		// notify 3 sets bits 0 and 1 and yields "Email,Message".
		StringBuffer buff=new StringBuffer(64);
		if (CMyBitsValue.getBitOfInt(_nNotify,1))
			buff.append(',').append("Email");
		if (CMyBitsValue.getBitOfInt(_nNotify,2))
			buff.append(',').append("SMS");
		if (CMyBitsValue.getBitOfInt(_nNotify,0))
			buff.append(',').append("Message");
		// Each name is preceded by a comma, so the first character is dropped; with no bit set,
		// the default "Message" is returned.
		if(buff.length()>0)
		{
			return buff.substring(1);
		}
		return "Message";
	}

	public String getName()
	{
		return getPropertyAsString("BName");
	}
	public String getOperationMark()
	{
		return getPropertyAsString("OperationMark");
	}
	
	/**
	 * 此分支是否可以被被选择
	 */
	public boolean isOperationMarkEnable() {
		return getPropertyAsBoolean("OperationMarkEnable",false);
	}

}
