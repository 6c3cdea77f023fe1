/*
 * Maps one row of WCMFLOWNODE: a named node belonging to one flow (FLOWID), with screen
 * coordinates, a document-action bitmask, reassignment flags and a work mode. isValid keeps node
 * names unique within a flow. Related data is fetched by query: operators from wcmFlowNodeOper
 * (users with type 204, groups with type 201), outgoing branches whose NodeId is this node, and
 * successor nodes found by joining branches to nodes on NextName. delete removes operator rows and
 * then branches before the node itself. Lookup by name goes through the configured IFlowCacheMgr,
 * which FlowNodeBranch.getNextNode also relies on.
 */
package com.calbedor.cms.process.definition;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.process.IFlowCacheMgr;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyBitsValue;
import com.calbedor.infra.util.CMyString;

/**
 * 工作流节点。
 */
public class FlowNode extends CMSObj
{
	private static final long serialVersionUID = 1L;
	public static final int OBJ_TYPE = 403;
	public static final String DB_TABLE_NAME = "WCMFLOWNODE";
	public static final String DB_ID_NAME = "NODEID";

	/**
	 * 获取对象对应的数据库表名
	 * @return 数据库表名
	 */
	public String getDbTableName()
		{ return DB_TABLE_NAME;	}
	/**
	 * 获取对象ID字段的名字。
	 * @return ID字段的名字
	 */
	public String getIdFieldName()
	{	return DB_ID_NAME;
	}
	/**
	 * 获取对象的类型。
	 * @return 对象的类型
	 */
	public int getWCMType()	{	return OBJ_TYPE;	}

	/**
	 * 操作类型
	 */
	public static final int ACTION_EDIT = 0;
	/**
	 * ACTION_* values are bit positions within ACTIONS, not masks: edit is bit 0, delete bit 1,
	 * publish bit 2.
	 */
	public static final int ACTION_DELETE =	1;
	public static final int ACTION_PUBLISH = 2;
	
	public int getFlowId()
	{	return getPropertyAsInt("FLOWID",0);	}
	public Flow getFlow() throws WCMException
	{	return Flow.findById(getFlowId());	}
	public boolean setFlow(int _flowId) throws WCMException
	{	return setFlow(Flow.findById(_flowId));	}
	public boolean setFlow(Flow _flow) throws WCMException
	{
		// A node cannot be moved to another flow; FLOWID can only be set before the node is first
		// inserted.
		if(!isAddMode())
			throw new WCMException(1102,I18NMessage.get(FlowNode.class, "FlowNode.label1", "\u5de5\u4f5c\u6d41\u7f16\u53f7\u4e0d\u5141\u8bb8\u4fee\u6539(FlowNode.setFlow)"));
		if(_flow==null ||_flow.getId()<=0)
			throw new WCMException(10,I18NMessage.get(FlowNode.class, "FlowNode.label2", "\u65e0\u6548\u7684\u5de5\u4f5c\u6d41\u5bf9\u8c61(FlowNode.setFlow)"));
		return setProperty("FLOWID",_flow.getId());
	}

	/**
	 * 名称
	 */
	public String getName(){return getPropertyAsString("NODENAME");}
	public boolean setName(String _name) throws WCMException
	{
		return setProperty("NODENAME",_name);
	}

	/**
	 * 描述
	 */
	public String getDesc(){return getPropertyAsString("NODEDESC");}
	public boolean setDesc(String _desc)throws WCMException
	{
		return setProperty("NODEDESC",_desc);
	}

	/**
	 * 在WEB上显示位置的X坐标
	 */
	public int getCenterX(){return getPropertyAsInt("CENTERX",0);}
	public boolean setCeneterX(int _nCenterX)throws WCMException
	{return setProperty("CENTERX",_nCenterX);	}

	/**
	 * 在WEB上显示位置的Y坐标
	 */
	public int getCenterY(){return getPropertyAsInt("CENTERY",0);}
	public boolean setCeneterY(int _nCenterY)throws WCMException{return setProperty("CENTERY",_nCenterY);	}

	public int getDocActionsAsInt()
	{
		return getPropertyAsInt("ACTIONS",0);
	}
	/**
	 * 对文档操作的属性，采用位操作，0,1,2三位分别表示：编辑、删除、发布。
	 * @return 如果ACTIONS字段值为3，表示既可以编辑文档也可以删除文档
	 */
	public CMyBitsValue getDocActions(){return new CMyBitsValue(getDocActionsAsInt());}
	/**
	 * 判断在当前节点上，对文档是否支持某种操作，比如发布。
	 * @param _actionType 操作类型，参考ACTION_*常量
	 * @return 是否支持
	 */
	public boolean isCanDoWithDoc(int _actionType)
	{
		// Positions outside 0..30 return false without reaching the bit helper, so bit 31 and
		// negative positions never report an action.
		if( _actionType >= 31 || _actionType<0 )
			return false;

		//0,修改；1，删除；2，发布		
		return CMyBitsValue.getBit(getDocActionsAsInt(),_actionType);
	}
	public boolean setDocActions(int _actions) throws WCMException
	{return setProperty("ACTIONS",_actions);	}
	public boolean setDocActions(int _actionType,boolean _bCanDo)
			throws WCMException
	{
		// -1 means "no pending value". In add mode the pending lookup is skipped and the current
		// properties are read instead. Example: stored 1 (edit only);
		// setDocActions(ACTION_PUBLISH,true) gives 1 | 4 = 5, and a second call before saving
		// builds on 5.
		int nActionsNow = -1;
		try
		{
			if(!this.isAddMode())
			{
				Number iActions = (Number)getNewProperty("ACTIONS");
				if(iActions!=null) nActionsNow = iActions.intValue();
			}
			if(nActionsNow<0) nActionsNow = getDocActionsAsInt();
			nActionsNow = CMyBitsValue.setBit( nActionsNow , _actionType ,_bCanDo);
		}
		catch (Exception ex)
		{
			throw new WCMException(1100,I18NMessage.get(FlowNode.class, "FlowNode.label3", "\u5904\u7406\u6587\u6863\u64cd\u4f5c\u8bbe\u7f6e\u65f6\u5931\u8d25\uff08FlowNode.setDocActions\uff09"),ex);
		}
		return setDocActions(nActionsNow);
	}

	/**
	 * 是否允许删除文档
	 * @return 是否允许删除
	 */
	public boolean canDelDoc(){	return isCanDoWithDoc(FlowNode.ACTION_DELETE);}
	/**
	 * 是否允许编辑文档
	 * @return 是否允许编辑
	 */
	public boolean canEditDoc(){	return isCanDoWithDoc(FlowNode.ACTION_EDIT);}
	/**
	 * 是否允许发布文档
	 * @return 是否允许发布
	 */
	public boolean canPubDoc(){	return isCanDoWithDoc(FlowNode.ACTION_PUBLISH);}

	/**
	 * 判断当前节点上的文档是否需要合并。
	 * @return 是否需要合并。True:需要合并，否则，不需要合并。
	 */
	public boolean isNeedPostTogether()
	{	return getPropertyAsBoolean("TOGETHER",false);}
	public boolean setNeedPostTogether(boolean _bNeed)	throws WCMException
	{return setProperty("TOGETHER",_bNeed);   }
	public boolean isBReasignUsers(){return getPropertyAsBoolean("BREASIGNUSERS", false);}
	/**
	 * 设置是否重新指定后续节点
	 * @param _bReasignSepNodes 是否重新指定
	 * @return 成功与否
	 */
	public boolean setReasignSepNodes(boolean _bReasignSepNodes) throws WCMException
	{
		return setProperty("BREASIGNSEPNODES",_bReasignSepNodes);
	}
	public boolean isBReasignSepNodes(){return getPropertyAsBoolean("BREASIGNSEPNODES", false);}

	/**
	 * 设置是否强制重新指定当前到达的分支所对应的后续节点的操作用户
	 * @param _bReasignUsers TRUE; 强制重新指定；FALSE：用默认的用户组获取用户
	 * @return 成功与否
	 */
	public boolean setReasignUsers(boolean _bReasignUsers) throws WCMException
	{
		return setProperty("BREASIGNUSERS",_bReasignUsers);
	}
	//0自由1合并2独立
	public int getWorkModal()
	{
		//节点设置了合并时按合并处理
		if(this.isNeedPostTogether())
			return 1;
		return getPropertyAsInt("WorkModal",0);
	}
	public boolean setWorkModal(int _nWorkModal) throws WCMException
	{
		return setProperty("WorkModal",_nWorkModal);
	}
	/**
	 * 检查对象的属性是否满足要求
	 * @return 检查结果。True为合法对象。
	 */
	public boolean isValid() throws WCMException
	{
		// sName is filled when adding, and when updating with a new name, so the duplicate-name
		// check below runs in both cases.
		String sName = (String)getNewProperty("NODENAME");
		if(isAddMode())
		{
			// In add mode the name comes from all set properties, since a new object has no stored
			// value to differ from.
			sName = (String)getProperty("NODENAME");
			if(sName==null)
					throw new WCMException(1106,I18NMessage.get(FlowNode.class, "FlowNode.label4", "\u5c5e\u6027Name\u6ca1\u6709\u8bbe\u7f6e(FlowNode.isValid)"));
			Object oTmp = getProperty("FLOWID");
			if(oTmp==null)
					throw new WCMException(1106,I18NMessage.get(FlowNode.class, "FlowNode.label5", "\u5c5e\u6027FlowId\u6ca1\u6709\u8bbe\u7f6e(FlowNode.isValid)"));
		}
		if(sName!=null)
		{
			// The duplicate check is scoped to this node's flow and excludes this node on update.
			// Example: node 12 in flow 3 renamed "Review" checks "(FlowId=3 and NODENAME='Review')
			// and (NODEID<>12)".
			String strCondition = "(FlowId="+getFlowId()+" and NODENAME='"+CMyString.filterForSQL(sName)+"')";
			//修改的情况，要判断是否使用此ID以外的别人正在使用此名称，如果是，则抛出异常
			if(! isAddMode())
			{
				strCondition += " and (" +getIdFieldName()+"<>"+getId() + ") ";
			}
			if(checkExists(strCondition))
				throw new WCMException(1108,I18NMessage.get(FlowNode.class, "FlowNode.label6", "\u540d\u79f0\u5df2\u7ecf\u5b58\u5728(FlowNode.isValid)"));
		}
		return true;
	}
	/**
	 * 新增对象
	 * @param _currUser 当前用户
	 * @throws WCMException 无法新增时抛出此异常
	 */
	public void insert(User _currUser) throws WCMException
	{
		// Calling insert on an already saved node does nothing; otherwise the creation time is set
		// before the base insert writes the row.
		if(! isAddMode()) return;
		setCrTime();
		super.insert(_currUser);
	}

	/**
	 * 删除对象，同时删除节点上的操作者和相关分支。
	 * @return 返回0表示成功，其它均为失败
	 * @throws WCMException 删除失败的话抛出此异常，有错误描述
	 */
	public int delete(User _currUser) throws WCMException
	{
		//删除操作者表
		try
		{
			String[] strSQLs = new String[1];
			// Operator rows are removed before the node row. A failure at this step or the branch
			// step aborts before the node is deleted. Only branches that start from this node are
			// removed; branches on other nodes that name it in NextName are left.
			strSQLs[0] = "delete  from wcmFlowNodeOper where  NodeId="+getId();
			getDBManager().sqlExecuteUpdate(strSQLs);
		}
		catch (Exception e)
		{
			throw new WCMException(1100,I18NMessage.get(FlowNode.class, "FlowNode.label7", "\u5220\u9664\u8282\u70b9\u4e0a\u7684\u64cd\u4f5c\u8005\u5931\u8d25\uff08FlowNode.delete\uff09"),e);
		}
		try
		{//要删除分支对象
			FlowNodeBranchs branchs = getBranchs(_currUser);
			branchs.removeAll();
		}
		catch (Exception ex)
		{
			throw new WCMException(1100,I18NMessage.get(FlowNode.class, "FlowNode.label8", "\u5220\u9664\u8282\u70b9\u76f8\u5173\u7684\u5206\u652f\u5931\u8d25\uff08FlowNode.delete"),ex);
		}
		return super.delete(_currUser);
	}

	/**
	 * 判断是否起始节点
	 * @return 是否起始节点。
	 */
	public boolean isStartNode() throws WCMException
	{
		// A missing flow or node name yields false rather than an exception; the name must match
		// the flow's start node name exactly.
		try
		{
			Flow flow = this.getFlow();
			if(flow==null ) return false;
			String sName = getName();
			if(sName==null) return false;
			return (sName.compareTo(flow.getStartNodeName())==0);
		}
		catch (Exception ex)
		{
			throw new WCMException(1100,I18NMessage.get(FlowNode.class, "FlowNode.label10", "\u5224\u5b9a\u8d77\u59cb\u8282\u70b9\u5931\u8d25\uff08FlowNode.isStartNode\uff09"),ex);
		}
	}
	/**
	 * 判断是否结束节点
	 * @return 是否结束节点。
	 */
	public boolean isEndNode() throws WCMException
	{
		// Same rule as isStartNode, compared against the flow's end node name.
		try
		{
			Flow flow = this.getFlow();
			if(flow==null ) return false;
			String sName = getName();
			if(sName==null) return false;
			return (sName.compareTo(flow.getEndNodeName())==0);
		}
		catch (Exception ex)
		{
			throw new WCMException(1100,I18NMessage.get(FlowNode.class, "FlowNode.label11", "\u5224\u5b9a\u7ed3\u675f\u8282\u70b9\u5931\u8d25\uff08FlowNode.isEndNode\uff09"),ex);
		}
	}
	/**
	 * Defaults to directly assigned users only, without group members.
	 */
	public Users getOperUsers(User _currUser) throws WCMException
	{	return getOperUsers(_currUser,false);	}
	/**
	 * 取当前节点上的操作用户集合。
	 * @param _bAll 是否取出所有的用户，包含用户组里面的用户
	 * @return 用户集合。
	 */
	public Users getOperUsers(User _currUser,boolean _bAll) throws WCMException
	{

		return getOperUsers(_currUser,_bAll,"","","");
	}
	/**
	 * 根据过滤条件取当前节点上的操作用户集合。
	 * @param _bAll 是否取出所有的用户，包含用户组里面的用户
	 * @return 用户集合。
	 */
	public Users getOperUsers(User _currUser,boolean _bAll,String _sFrom,String _sWhere,String _sOrder) throws WCMException
	{
		Users users = null;
		try
		{
			// 操作者类型204为用户
			String sWhere = "wcmFlowNodeOper.OperType=204"
					+ " and  wcmFlowNodeOper.NodeId=" + getId();
			// Extra conditions apply only when longer than one character. They are combined with a
			// join on wcmUser, so a caller passing _sWhere is expected to name wcmUser in _sFrom.
			if(_sWhere!=null && _sWhere.length()>1)
				sWhere="("+sWhere+")"+" and ("+_sWhere+" and wcmFlowNodeOper.OPERID = wcmUser.UserId)";
			String sFrom = "wcmFlowNodeOper";
			if(_sFrom!=null && _sFrom.length() > 1)
				sFrom += "," + _sFrom;
			// OPERID is aliased as USERID so the Users collection loads user ids; distinct drops
			// repeated assignments.
			WCMFilter filter = new WCMFilter(sFrom,sWhere,_sOrder,"distinct wcmFlowNodeOper.OPERID as USERID");
			users = new Users(_currUser);
			users.open(filter);
			// Direct users are returned here without the availability filter that the group path
			// applies below.
			if(! _bAll) return users;
			// 操作者类型201为用户组
			sWhere = "wcmGrpUser.GroupId = wcmFlowNodeOper.OPERID and wcmFlowNodeOper.OperType = 201"
				+ " and  wcmFlowNodeOper.NodeId = " + getId();
			if(_sWhere!=null && _sWhere.length()>1)
				sWhere="("+sWhere+")"+" and ("+_sWhere+" and wcmGrpUser.UserId = wcmUser.UserId)";
			sFrom = "wcmFlowNodeOper,wcmGrpUser";
			if(_sFrom!=null && _sFrom.length() >1)
				sFrom += "," + _sFrom;

			filter = new WCMFilter(sFrom,sWhere,_sOrder,"distinct wcmGrpUser.USERID");
			Users grpUsers = new Users(_currUser);
			grpUsers.open(filter);
			//在localusers里面的都加到grpUsers里面
			grpUsers.addWith(users);
			String sUserIds = grpUsers.getIdListAsString();
			// An empty id list returns early; otherwise the next filter would produce "in ()".
			if(CMyString.isEmpty(sUserIds))
				return grpUsers;
			// 只保留未删除且状态正常的用户
			WCMFilter filterAvailable =  new WCMFilter("","IsDeleted=0 and Status=30"+
				" and UserId in ("+sUserIds+")","");
			grpUsers = new Users(_currUser);
			grpUsers.open(filterAvailable);
			return grpUsers;
		}
		catch (Exception ex)
		{
			throw new WCMException(1100,I18NMessage.get(FlowNode.class, "FlowNode.label12", "\u53d6\u5de5\u4f5c\u6d41\u8282\u70b9\u7684\u64cd\u4f5c\u7528\u6237\u96c6\u5408\u5931\u8d25(FlowNode.getOperUsers)"),ex);
		}
	}


	/**
	 * 取当前节点上的操作用户组集合。
	 *
	 * @return 用户组集合
	 * 若取出的部分对象被删掉或者不可用，则应在对象类型的逻辑中进行注意.
	 * 此处不进行过滤
	 */
	public Groups getOperGroups(User _currUser) throws WCMException
	{
		Groups groups = null;
		try
		{
			WCMFilter filter = new WCMFilter("wcmFlowNodeOper","OperType=201"
					+ " and  NodeId=" + getId(),"","OPERID as GROUPID");
			groups = new Groups(_currUser);
			groups.open(filter);
			return groups;
		}
		catch (Exception ex)
		{
			throw new WCMException(1100,I18NMessage.get(FlowNode.class, "FlowNode.label13", "\u53d6\u5de5\u4f5c\u6d41\u8282\u70b9\u7684\u64cd\u4f5c\u7528\u6237\u7ec4\u96c6\u5408\u5931\u8d25(FlowNode.getOperGroups)"),ex);
		}
	 }

	/**
	 * 分支转移集
	 */
	public FlowNodeBranchs getBranchs(User _currUser) throws WCMException
	{
		FlowNodeBranchs flowBranchs = null;
		try
		{
			// Selects only branches whose source is this node; branches arriving here are not
			// included.
			WCMFilter filter = new WCMFilter("","NodeId="+this.getId(),"");
			flowBranchs = new FlowNodeBranchs(_currUser);
			flowBranchs.open(filter);
			return flowBranchs;
		}
		catch(WCMException ex)
		{
			throw new WCMException(1100,I18NMessage.get(FlowNode.class, "FlowNode.label14", "\u53d6\u5f97\u5de5\u4f5c\u6d41\u8282\u70b9\u4e0a\u7684\u5206\u652f\u96c6\u5408\u65f6\u51fa\u9519\uff08FlowNode.getBranchs\uff09"),ex);
		}
	}

	/**
	 * 获得当前节点与指定节点之间的分支（任一方向）
	 * @param _nextNode 另一节点
	 */
	public FlowNodeBranch getBranchTo(User _currUser,FlowNode _nextNode) throws WCMException
	{
		if(_nextNode==null) return null;
		// Matches a branch in either direction: this node to the other by the other's name, or the
		// other to this node by this node's name. Only the first result is used, and null is
		// returned when there is none.
		WCMFilter filter = new WCMFilter("","(NodeId=? and NextName=?) or (NodeId=? and NextName=?)","");
		filter.addSearchValues(getId());
		filter.addSearchValues(_nextNode.getName());
		filter.addSearchValues(_nextNode.getId());
		filter.addSearchValues(getName());
		FlowNodeBranchs branchs = new FlowNodeBranchs(_currUser,1,1);
		branchs.open(filter);
		return branchs.isEmpty()?null:(FlowNodeBranch)branchs.getAt(0);
	}
	/*
	 * 下一个流转节点集合
	 */
	 public FlowNodes getNextNodes(User _currUser) throws WCMException
	 {
	 	return getNextNodes(_currUser,null);
	 }
	 public FlowNodes getNextNodes(User _currUser,WCMFilter _filter) throws WCMException
	 {
	 	try
		{
			// Joins nodes of the same flow to this node's branches by NextName. Ordering by
			// CenterY then NodeId lists successors top to bottom, and distinct collapses several
			// branches to the same node.
			String sWhere = "(WCMFlowNode.FlowId="+ this.getFlowId()	+") and (WCMFlowBranch.NodeId="+ this.getId()+")"+
				" and (WCMFlowNode.NodeName=WCMFlowBranch.NextName)";
			WCMFilter filter = new WCMFilter("WCMFlowNode,WCMFlowBranch",sWhere,
				"WCMFlowNode.CenterY, WCMFlowNode.NodeId","distinct WCMFlowNode.NodeId");
			// The caller's filter is merged into the join; the one-argument overload passes null.
			filter.mergeWith(_filter);
			FlowNodes nextNodes = new FlowNodes(_currUser);
			nextNodes.open(filter);
			return nextNodes;
		}
		catch (Exception ex)
		{
			throw new WCMException(1100,I18NMessage.get(FlowNode.class, "FlowNode.label15", "\u53d6\u4e0b\u4e00\u4e2a\u6d41\u8f6c\u8282\u70b9\u96c6\u5408\uff08FlowNode.getNextNodes\uff09"),ex);
		}
	 }
	 /**
	  * 是否移动到第一个节点
	  * @return TOFIRST属性是否为1
	  */
	 public boolean isToFirst()
	 {	return getPropertyAsInt("TOFIRST",0)==1;	}
	 public void setToFirst(boolean _toFirst)	throws WCMException
	 {setProperty("TOFIRST",_toFirst);	}

	 /**
	  * 根据指定的ID获取对象
	  * @param _nId 对象ID
	  * @return 对象，如果不存在则返回NULL
	  */
	 public static final FlowNode findById(int _nId) throws WCMException
	 {
	 	// Non-positive ids return null without a lookup.
	 	if(_nId<=0) return null;
		return (FlowNode)BaseObj.findById(FlowNode.class, _nId);
	 }
	 /**
	  * 创建新的节点对象
	  * @return 新对象
	  */
	 public static final FlowNode createNewInstance() throws WCMException
	 {
		return (FlowNode)BaseObj.createNewInstance(FlowNode.class);
	 }
	 /**
	  * 根据ID或名称获取对象
	  * @param _oKey 当类型为CMyString的时候，是按照名称查找。否则都按照ID查找,由数据库处理ID转换。
	  * @return 对象，如果不存在则返回NULL
	  */
	 public static final FlowNode findByKey(Object _oKey) throws WCMException
	 {
	 	return (FlowNode)BaseObj.findByKey(FlowNode.class, _oKey);
	 }

	 /**
	  * 根据找到指定流程对就的节点对象
	  * @param _nFlowId 工作流ID
	  * @param _sNodeName 节点名称
	  * @return 对象，如果不存在则返回NULL
	  */
	 public static FlowNode findByName(int _nFlowId,String _sNodeName) throws WCMException
	 {
		 // Lookups by name go through the cache manager, not a direct query on WCMFLOWNODE.
		 IFlowCacheMgr currMgr = getFlowCacheMgr();
		 return currMgr.findFlowNodeByName(_nFlowId,_sNodeName);
	 }
	 /**
	  * 根据配置信息，取对应的流程缓冲管理器实例
	  * @return 流程缓冲管理器实例
	  */
	 protected static IFlowCacheMgr getFlowCacheMgr() throws WCMException
	 {
		 // A missing cache manager is an exception, never a null return, so findByName does not
		 // need its own null check.
		 IFlowCacheMgr currMgr = (IFlowCacheMgr)DreamFactory.createObjectById("IFlowCacheMgr");
		 if(currMgr == null)
		 {
			 throw new WCMException(I18NMessage.get(FlowNode.class, "FlowNode.label16", "IFlowCacheMgr\u5728\u7cfb\u7edf\u4e2d\u6ca1\u6709\u914d\u7f6e\uff01"));
		 }
		 return currMgr;
	 }

	 /*
	  * 重载toString()
	  * @see java.lang.Object#toString()
	  */
	 public String toString()
	 {
		 // The English build shows the bare name; otherwise a localized suffix with the node id is
		 // appended.
		 if(IS_ENGVERSION)
		 		return getName();
		 return getName()+I18NMessage.get(FlowNode.class, "FlowNode.label17", "[\u8282\u70b9-")+getId()+"]";
	 }

}
