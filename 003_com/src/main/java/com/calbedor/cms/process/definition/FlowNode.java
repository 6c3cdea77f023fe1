/*
 * Represents one node of a workflow as a row of WCMFLOWNODE keyed by NODEID, tied to its flow
 * through FLOWID, with every field read and written through the inherited property accessors. The
 * ACTIONS property is a bit mask of what may be done to a document at the node, and the edit,
 * delete and publish checks each test one bit. Saving checks that no other node of the same flow
 * has the same name, and deleting first clears the node's operator rows and branches. The node's
 * operators, branches and next nodes all come from filtered queries on the node id. Lookup by name
 * goes through a flow cache manager that DreamFactory creates.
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

public class FlowNode extends CMSObj {
	/**
	 * Type code returned by getWCMType.
	 */
	public static final int OBJ_TYPE = 403;

	public static final String DB_TABLE_NAME = "WCMFLOWNODE";

	public static final String DB_ID_NAME = "NODEID";

	/**
	 * Bit indices in the ACTIONS mask; canEditDoc, canDelDoc and canPubDoc test the same indices
	 * 0, 1 and 2 as literals.
	 */
	public static final int ACTION_EDIT = 0;

	public static final int ACTION_DELETE = 1;

	public static final int ACTION_PUBLISH = 2;

	@Override
	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	@Override
	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	@Override
	public int getWCMType() {
		return OBJ_TYPE;
	}

	public int getFlowId() {
		// A node with no FLOWID reads as 0, and getFlow passes that id on unchanged.
		return getPropertyAsInt("FLOWID", 0);
	}

	public Flow getFlow() throws WCMException {
		return Flow.findById(getFlowId());
	}

	public boolean setFlow(int flowId) throws WCMException {
		return setFlow(Flow.findById(flowId));
	}

	public boolean setFlow(Flow flow) throws WCMException {
		// The flow can only be set before the node is first stored; after that this throws 1102.
		if (!isAddMode())
			throw new WCMException(1102, I18NMessage.get(FlowNode.class,
					"FlowNode.label1", "工作流编号不允许修改(FlowNode.setFlow)"));

		// The int overload passes its lookup result here, so it gets the same null and
		// non-positive id check.
		if ((flow == null) || (flow.getId() <= 0))
			throw new WCMException(10, I18NMessage.get(FlowNode.class,
					"FlowNode.label2", "无效的工作流对象(FlowNode.setFlow)"));
		return setProperty("FLOWID", flow.getId());
	}

	public String getName() {
		return getPropertyAsString("NODENAME");
	}

	public boolean setName(String newName) throws WCMException {
		return setProperty("NODENAME", newName);
	}

	public String getDesc() {
		return getPropertyAsString("NODEDESC");
	}

	public boolean setDesc(String newDesc) throws WCMException {
		return setProperty("NODEDESC", newDesc);
	}

	public int getCenterX() {
		return getPropertyAsInt("CENTERX", 0);
	}

	/**
	 * The setter is spelled setCeneterX; it writes the CENTERX value that getCenterX reads.
	 */
	public boolean setCeneterX(int newValue) throws WCMException {
		return setProperty("CENTERX", newValue);
	}

	public int getCenterY() {
		return getPropertyAsInt("CENTERY", 0);
	}

	/**
	 * CENTERY also decides the order of the nodes returned by getNextNodes.
	 */
	public boolean setCeneterY(int newValue) throws WCMException {
		return setProperty("CENTERY", newValue);
	}

	public int getDocActionsAsInt() {
		// A missing mask reads as 0, so no document action is allowed.
		return getPropertyAsInt("ACTIONS", 0);
	}

	public CMyBitsValue getDocActions() {
		return new CMyBitsValue(getDocActionsAsInt());
	}

	public boolean isCanDoWithDoc(int actionIndex) {
		// Indices outside 0..30 report false without reading the mask; index 31 is false even when
		// that bit is set.
		if ((actionIndex >= 31) || (actionIndex < 0))
			return false;
		return CMyBitsValue.getBit(getDocActionsAsInt(), actionIndex);
	}

	public boolean setDocActions(int newActions) throws WCMException {
		return setProperty("ACTIONS", newActions);
	}

	public boolean setDocActions(int actionIndex, boolean isCan)
			throws WCMException {
		// -1 marks that no pending mask has been found yet.
		int nActions = -1;
		try {
			// For a stored node the pending ACTIONS value, if one was set, is used, so several
			// calls before saving build on each other instead of each starting from the stored
			// mask.
			if (!isAddMode()) {
				Number numActions = (Number) getNewProperty("ACTIONS");
				if (numActions != null)
					nActions = numActions.intValue();
			}

			// If nothing is pending, or the node is new, the current property value is the
			// starting mask.
			if (nActions < 0)
				nActions = getDocActionsAsInt();
			// Example: mask 1 with index 2 set to true gives 5; mask 5 with index 0 set to false
			// gives 4.
			nActions = (int) CMyBitsValue.setBit(nActions, actionIndex, isCan);
		} catch (Exception e) {
			throw new WCMException(1100, I18NMessage
                .get(FlowNode.class, "FlowNode.label3",
                    "处理文档操作设置时失败（FlowNode.setDocActions）"), e);
		}
		return setDocActions(nActions);
	}

	public boolean canDelDoc() {
		return isCanDoWithDoc(1);
	}

	public boolean canEditDoc() {
		return isCanDoWithDoc(0);
	}

	public boolean canPubDoc() {
		return isCanDoWithDoc(2);
	}

	public boolean isNeedPostTogether() {
		return getPropertyAsBoolean("TOGETHER", false);
	}

	public boolean setNeedPostTogether(boolean together) throws WCMException {
		return setProperty("TOGETHER", together);
	}

	public boolean isBReasignUsers() {
		return getPropertyAsBoolean("BREASIGNUSERS", false);
	}

	public boolean setReasignSepNodes(boolean breaSepNodes) throws WCMException {
		return setProperty("BREASIGNSEPNODES", breaSepNodes);
	}

	public boolean isBReasignSepNodes() {
		return getPropertyAsBoolean("BREASIGNSEPNODES", false);
	}

	public boolean setReasignUsers(boolean breaUsers) throws WCMException {
		return setProperty("BREASIGNUSERS", breaUsers);
	}

	public int getWorkModal() {
		// When TOGETHER is set, the work modal always reads as 1, whatever is stored in WorkModal.
		if (isNeedPostTogether())
			return 1;
		return getPropertyAsInt("WorkModal", 0);
	}

	public boolean setWorkModal(int workModal) throws WCMException {
		return setProperty("WorkModal", workModal);
	}

	@Override
	public boolean isValid() throws WCMException {
		// On update a newly set name is read here, in add mode the name is read below; either way
		// it goes through the duplicate-name check.
		String nodeName = (String) getNewProperty("NODENAME");
		// A new node must have both a name and a flow id; each missing one throws 1106.
		if (isAddMode()) {
			nodeName = (String) getProperty("NODENAME");
			if (nodeName == null)
				throw new WCMException(1106, I18NMessage.get(FlowNode.class,
						"FlowNode.label4",
						"属性Name没有设置(FlowNode.isValid)"));
			if (getProperty("FLOWID") == null)
				throw new WCMException(1106, I18NMessage.get(FlowNode.class,
						"FlowNode.label5",
						"属性FlowId没有设置(FlowNode.isValid)"));
		}

		// On update a null name means the name was not changed, so the uniqueness check is
		// skipped.
		if (nodeName != null) {
			// Example: renaming node 7 of flow 3 to Review checks FlowId=3 and NODENAME='Review'
			// and NODEID<>7. Leaving out its own id keeps a stored node from clashing with itself.
			String condition = "(FlowId=" + getFlowId() + " and NODENAME='"
					+ CMyString.filterForSQL(nodeName) + "')";
			if (!(isAddMode()))
				condition = condition + " and (" + getIdFieldName() + "<>"
						+ getId() + ") ";
			if (checkExists(condition))
				throw new WCMException(1108, I18NMessage.get(FlowNode.class,
						"FlowNode.label6",
						"名称已经存在(FlowNode.isValid)"));
		}
		return true;
	}

	@Override
	public void insert(User login) throws WCMException {
		// An already stored node is not inserted again; the creation time is set just before the
		// base insert.
		if (isAddMode()) {
			setCrTime();
			super.insert(login);
		}
	}

	@Override
	public int delete(User login) throws WCMException {
		try {
			// 首先把节点上的操作者删除
			String[] sqls = new String[1];
			// Operator rows go first, then branches, then the node row itself; a failure in either
			// cleanup step throws 1100 before the node row is deleted.
			sqls[0] = "delete  from wcmFlowNodeOper where  NodeId="
					+ getId();
			getDBManager().sqlExecuteUpdate(sqls);
		} catch (Exception e) {
			throw new WCMException(1100, I18NMessage.get(FlowNode.class,
					"FlowNode.label7",
					"删除节点上的操作者失败（FlowNode.delete）"), e);
		}

		try {
			FlowNodeBranchs branchs = getBranchs(login);
			branchs.removeAll();
		} catch (Exception e) {
			throw new WCMException(1100, I18NMessage.get(FlowNode.class,
					"FlowNode.label8",
					"删除节点相关的分支失败（FlowNode.delete"), e);
		}
		return super.delete(login);
	}

	//判断当前节点是否为起始节点
	public boolean isStartNode() throws WCMException {
		try {
			Flow flow = getFlow();
			if (flow == null)
				return false;
			String strName = getName();
			if (strName == null)
				return false;
			// The name must match the flow's start node name exactly; if that name is null,
			// compareTo throws and the error is rethrown as 1100.
			return ((strName.compareTo(flow.getStartNodeName()) == 0));
		} catch (Exception e) {
			throw new WCMException(1100, I18NMessage.get(FlowNode.class,
					"FlowNode.label10",
					"判定起始节点失败（FlowNode.isStartNode）"), e);
		}
	}

	//判断当前节点是否为结束节点
	public boolean isEndNode() throws WCMException {
		try {
			Flow flow = getFlow();
			if (flow == null)
				return false;
			String strName = getName();
			if (strName == null)
				return false;
			// Same exact match as isStartNode, against the flow's end node name.
			return ((strName.compareTo(flow.getEndNodeName()) == 0));
		} catch (Exception e) {
			throw new WCMException(1100, I18NMessage.get(FlowNode.class,
					"FlowNode.label11",
					"判定结束节点失败（FlowNode.isEndNode）"), e);
		}
	}

	//得到当前节点的可操作用户的用户
	public Users getOperUsers(User login) throws WCMException {
		return this.getOperUsers(login, false);
	}

	// genRel = 是否返回作用组中的用户
	public Users getOperUsers(User login, boolean genRel) throws WCMException {
		return this.getOperUsers(login, genRel, "", "", "");
	}

	/**
	 * 得到当前节点的可操作用户的用户
	 */
	public Users getOperUsers(User login, boolean genRel, String otherTable,
			String appenCondition, String orderByStr) throws WCMException {

		WCMFilter filter = null;
		Users users = null;
		try {
			String table = "";
			// OperType 204 rows are read as user ids in OPERID, while getOperGroups reads OperType
			// 201 rows as group ids.
			String condition = "wcmFlowNodeOper.OperType=204 and  wcmFlowNodeOper.NodeId="
					+ getId();
			// An extra condition is used only when it is longer than one character. It refers to
			// wcmUser, so the caller must also name wcmUser in otherTable.
			if (null != appenCondition && appenCondition.length() > 1)
				condition = "(" + condition + ") and (" + appenCondition
						+ " and wcmFlowNodeOper.OPERID = wcmUser.UserId)";

			table = "wcmFlowNodeOper";
			if (null != otherTable && otherTable.length() > 1) {// 补充表名
				table += "," + otherTable;
			}
			filter = new WCMFilter(table, // 表名
					condition, // 条件
					orderByStr, // 排序
					"distinct wcmFlowNodeOper.OPERID as USERID" // 字段
			);
			users = new Users(login);
			users.open(filter);
			// Without genRel the direct users are returned as queried, with no status filter.
			if (!genRel)
				return users;

			// Group operators are expanded through wcmGrpUser to the users in those groups.
			condition = "wcmGrpUser.GroupId = wcmFlowNodeOper.OPERID and wcmFlowNodeOper.OperType = 201 and  wcmFlowNodeOper.NodeId = "
					+ getId();
			if (null != appenCondition && appenCondition.length() > 1)
				condition = "(" + condition + ") and (" + appenCondition
						+ " and wcmGrpUser.UserId = wcmUser.UserId)";

			table = "wcmFlowNodeOper,wcmGrpUser";
			if (null != otherTable && otherTable.length() > 1) {// 补充表名
				table += "," + otherTable;
			}
			filter = new WCMFilter(table, // 表名
					condition, // 条件
					orderByStr, // 排序
					"distinct wcmGrpUser.USERID" // 字段
			);
			Users users2 = new Users(login);
			users2.open(filter);
			// The direct users are added to the group users, and the combined ids feed the final
			// query.
			users2.addWith(users);
			String userIds = users2.getIdListAsString();
			// With no ids at all, the empty combined set is returned as it is.
			if (CMyString.isEmpty(userIds))
				return users2;

			// Only users with IsDeleted=0 and Status=30 are kept here. This last query does not
			// use orderByStr.
			filter = new WCMFilter("", "IsDeleted=0 and Status=30 and UserId in ("
					+ userIds + ")", "");
			users = new Users(login);
			users.open(filter);
			return users;
		} catch (Exception e) {
			throw new WCMException(1100, I18NMessage.get(FlowNode.class,
					"FlowNode.label12",
					"取工作流节点的操作用户集合失败(FlowNode.getOperUsers)"), e);
		}
	}

	public Groups getOperGroups(User login) throws WCMException {
		Groups groups = null;
		WCMFilter filter = null;
		try {
			filter = new WCMFilter("wcmFlowNodeOper", // 表名
					"OperType=201 and  NodeId=" + getId(), // 条件
					"", // 排序
					"OPERID as GROUPID" // 字段
			);
			groups = new Groups(login);
			groups.open(filter);
			return groups;
		} catch (Exception e) {
			throw new WCMException(1100, I18NMessage.get(FlowNode.class,
					"FlowNode.label13",
					"取工作流节点的操作用户组集合失败(FlowNode.getOperGroups)"), e);
		}
	}

	// 得到分支的集合
	public FlowNodeBranchs getBranchs(User login) throws WCMException {
		WCMFilter filter = null;
		FlowNodeBranchs branchs = null;
		try {
			// Every branch whose NodeId is this node, with no ordering.
			filter = new WCMFilter("", "NodeId=" + getId(), "");
			branchs = new FlowNodeBranchs(login);
			branchs.open(filter);
			return branchs;
		} catch (WCMException e) {
			throw new WCMException(1100, I18NMessage.get(FlowNode.class,
					"FlowNode.label14",
					"取得工作流节点上的分支集合时出错（FlowNode.getBranchs）"), e);
		}
	}

	// 得到node 到nextNode 之间的分支
	// 一个node 到nextNode 之间最多只有一个分支
	// 如果node 与 nextNode 之间没有分支链接,返回null
	public FlowNodeBranch getBranchTo(User login, FlowNode nextNode)
			throws WCMException {
		if (nextNode == null)
			return null;

		// Matches a branch in either direction, from this node to nextNode or from nextNode back
		// to this node. The four search values fill the placeholders in order.
		WCMFilter filter = new WCMFilter("", "(NodeId=? and NextName=?) or "
				+ "(NodeId=? and NextName=?)", "");
		filter.addSearchValues(getId());
		filter.addSearchValues(nextNode.getName());
		filter.addSearchValues(nextNode.getId());
		filter.addSearchValues(getName());
		FlowNodeBranchs nodes = new FlowNodeBranchs(login, 1, 1);
		nodes.open(filter);

		// Only the first matching branch is returned.
		return nodes.isEmpty() ? null : ((FlowNodeBranch) nodes.getAt(0));
	}

	public FlowNodes getNextNodes(User login) throws WCMException {
		return this.getNextNodes(login, null);
	}

	public FlowNodes getNextNodes(User login, WCMFilter subFilter)
			throws WCMException {
		try {
			// Joins branch targets to nodes of the same flow by name, so a branch whose NextName
			// matches no node in this flow adds nothing.
			String condition = "(WCMFlowNode.FlowId="
					+ getFlowId()
					+ ") and (WCMFlowBranch.NodeId="
					+ getId()
					+ ") and "
					+ "(WCMFlowNode.NodeName=WCMFlowBranch.NextName)";
			WCMFilter filter = new WCMFilter("WCMFlowNode,WCMFlowBranch",// Table
					// Name
					condition,// Condition
					"WCMFlowNode.CenterY, WCMFlowNode.NodeId", // Order By
					"distinct WCMFlowNode.NodeId"); // Other Fields
			// Lets a caller narrow the query with its own conditions.
			filter.mergeWith(subFilter); // 合并外层的查询语句

			FlowNodes nodes = new FlowNodes(login);
			nodes.open(filter);
			return nodes;
		} catch (Exception e) {
			throw new WCMException(1100, I18NMessage.get(FlowNode.class,
					"FlowNode.label15",
					"取下一个流转节点集合（FlowNode.getNextNodes）"), e);
		}
	}

	/**
	 * 返回当前节点是否是退回到第一个节点
	 */
	public boolean isToFirst() {
		// Only the exact value 1 counts as true.
		int toFirst = getPropertyAsInt("TOFIRST", 0);
		return toFirst == 1;
	}

	public void setToFirst(boolean toFirst) throws WCMException {
		setProperty("TOFIRST", toFirst);
	}

	// 根据ID查找对象
	public static final FlowNode findById(int id) throws WCMException {
		// Ids of zero or less return null without a lookup.
		if (id <= 0)
			return null;
		return (FlowNode) BaseObj.findById(FlowNode.class, id);
	}

	public static final FlowNode createNewInstance() throws WCMException {
		return (FlowNode) BaseObj.createNewInstance(FlowNode.class);
	}

	public static final FlowNode findByKey(Object keyToSearch)
			throws WCMException {
		return (FlowNode) BaseObj.findByKey(FlowNode.class, keyToSearch);
	}

	public static FlowNode findByName(int flowId, String name)
			throws WCMException {
		// Name lookup goes through the cache manager, not a direct table query.
		return getFlowCacheMgr().findFlowNodeByName(flowId, name);
	}

	/**
	 * 获得工作流的缓存管理器
	 * 
	 * @return IFlowCacheMgr
	 * @throws WCMException
	 */
	protected static IFlowCacheMgr getFlowCacheMgr() throws WCMException {
		// The manager is looked up again on every call; if none is configured, an exception is
		// thrown.
		IFlowCacheMgr flowCacheMgr = (IFlowCacheMgr) DreamFactory
				.createObjectById("IFlowCacheMgr");
		if (flowCacheMgr == null) {
			throw new WCMException(I18NMessage.get(FlowNode.class,
					"FlowNode.label16", "IFlowCacheMgr在系统中没有配置！"));
		}
		return flowCacheMgr;
	}

	@Override
	public String toString() {
		// The English build shows only the name; otherwise the localized label and the id follow
		// the name.
		if (IS_ENGVERSION)
			return getName();
		return getName() + I18NMessage.get(FlowNode.class,
				"FlowNode.label17", "[节点-") + getId() + "]";
	}
}
