/*
 * Persists one workflow as a record in WCMFLOW, keeping its name, start and end node names,
 * description, site, owner and an attribute string as properties. Start and end nodes are looked
 * up by name within this flow's id, so those names must match nodes of the same flow. The owner
 * type and id can be set only while the record is still being added. isValid fills in owner
 * defaults and rejects a name already used by another flow of the same owner, and delete clears
 * dependent rows before removing the flow itself.
 */
package com.calbedor.cms.process.definition;

import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.content.WCMSystemObject;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;

/**
 * 工作流对象。它不是节点，只是工作流本身
 */
public class Flow extends CMSObj 
{
	public static final int OBJ_TYPE = 401;

	public static final String DB_TABLE_NAME = "WCMFLOW";

	public static final String DB_ID_NAME = "FLOWID";

	public String getDbTableName()
	{
		return DB_TABLE_NAME;
	}

	public String getIdFieldName()
	{
		return DB_ID_NAME;
	}

	public int getWCMType()
	{
		return OBJ_TYPE;
	}

	/**
	 * 工作流名称
	 */
	public String getName()
	{
		return ( String ) getProperty("FLOWNAME");
	}

	/**
	 * 设置工作流名称
	 * 
	 * @param name
	 *            名称
	 */
	public boolean setName(String name) throws WCMException
	{
		return setProperty("FLOWNAME", name);
	}

	/**
	 * 工作流开始节点名称
	 */
	public String getStartNodeName()
	{
		return ( String ) getProperty("SNAME");
	}

	/**
	 * 设置工作流开始节点名称
	 * 
	 * @param sname
	 *            开始节点名称
	 */
	public boolean setStartNodeName(String sname) throws WCMException
	{
		return setProperty("SNAME", sname);
	}

	/**
	 * 获取开始节点
	 */
	public FlowNode getStartNode() throws WCMException
	{
		// The lookup is by name inside this flow, so SNAME must stay in step with the start node's
		// actual name.
		return FlowNode.findByName(getId(), getStartNodeName());
	}

	/**
	 * 工作流结束节点名称
	 */
	public String getEndNodeName()
	{
		return ( String ) getProperty("ENAME");
	}

	/**
	 * 设置工作流结束节点名称
	 */
	public boolean setEndNodeName(String ename) throws WCMException
	{
		return setProperty("ENAME", ename);
	}

	/**
	 * 获取结束节点
	 */
	public FlowNode getEndNode() throws WCMException
	{
		return FlowNode.findByName(getId(), getEndNodeName());
	}

	/**
	 * 工作流描述
	 */
	public String getDesc()
	{
		return (String) getProperty("FLOWDESC");
	}

	/**
	 * 设置描述
	 * 
	 * @param desc
	 *            描述
	 */
	public boolean setDesc(String desc) throws WCMException
	{
		return setProperty("FLOWDESC", desc);
	}

	public int getSiteId()
	{
		return getPropertyAsInt("SITEID", 0);
	}

	/*
	 * 获取工作流所在的对象
	 */
	public BaseObj getOwner() throws WCMException
	{
		int type = getOwnerType();
		// Owner types 0 and 1 are both served by a WCMSystemObject wrapping the owner id, not by a
		// table lookup; 0 is also what getOwnerType returns when OWNERTYPE is unset.
		if (type == 1 || type == 0)
		{
			return new WCMSystemObject(getOwnerId());
		}
		return BaseObj.findById(getOwnerType(), getOwnerId());
	}

	/**
	 * 设置所在对象
	 * 
	 * @param type
	 *            所在对象的类型
	 * @param id
	 *            所在对象的ID
	 */
	public boolean setOwner(int type, int id) throws WCMException
	{
		// The && stops early: if setOwnerType returns false, setOwnerId is not called and the
		// result is false.
		return setOwnerType(type) && setOwnerId(id);
	}

	/**
	 * 设置所在对象的类型
	 */
	public boolean setOwnerType(int type) throws WCMException
	{
		// Outside add mode this throws 1102, so the owner is fixed once the flow exists;
		// setOwnerId has the same guard.
		if ( !isAddMode() )
			throw new WCMException(1102, I18NMessage.get(Flow.class,
					"Flow.label1", "\u5de5\u4f5c\u6d41\u6240\u5728\u5bf9\u8c61\u4e0d\u5141\u8bb8\u4fee\u6539\uff01"));
		return setProperty("OWNERTYPE", type);
	}

	/**
	 * 返回所在对象的类型
	 */
	public int getOwnerType()
	{
		return getPropertyAsInt("OWNERTYPE", 0);
	}

	/**
	 * 设置所在对象的id
	 */
	public boolean setOwnerId(int id) throws WCMException
	{
		if ( !isAddMode() )
			throw new WCMException(1102, I18NMessage.get(Flow.class,
					"Flow.label1", "\u5de5\u4f5c\u6d41\u6240\u5728\u5bf9\u8c61\u4e0d\u5141\u8bb8\u4fee\u6539\uff01"));
		return setProperty("OWNERID", id);
	}

	public int getOwnerId()
	{
		return getPropertyAsInt("OWNERID", 0);
	}

	public String getAttribute()
	{
		return (String) getProperty("ATTRIBUTE");
	}

	public boolean setAttribute(String attributes) throws WCMException
	{
		return setProperty("ATTRIBUTE", attributes);
	}

	public boolean isValid() throws WCMException
	{
		String name = null;
		// A new flow must carry a name, a start node and an end node; a missing owner type or id
		// is set to 0 here, which getOwner treats as the system-owner case.
		if ( isAddMode() )
		{
			name = (String) getProperty("FLOWNAME");
			if ( name == null )
				throw new WCMException(1106, I18NMessage.get(Flow.class,
						"Flow.label2", "\u5c5e\u6027Name\u6ca1\u6709\u8bbe\u7f6e(Flow.isValid)"));
			if ( getProperty("SNAME") == null )
				throw new WCMException(1106, I18NMessage.get(Flow.class,
						"Flow.label3", "\u5c5e\u6027StartNodeName\u6ca1\u6709\u8bbe\u7f6e\uff08Flow.isValid\uff09"));
			if ( getProperty("ENAME") == null )
				throw new WCMException(1106, I18NMessage.get(Flow.class,
						"Flow.label4", "\u5c5e\u6027EndNodeName\u6ca1\u6709\u8bbe\u7f6e\uff08Flow.isValid\uff09"));
			if ( getProperty("OWNERTYPE") == null )
				setOwnerType(0);
			if ( getProperty("OWNERID") == null )
				setOwnerId(0);
		}
		else
		{
			// On an existing flow, the uniqueness check uses the pending FLOWNAME value from
			// getNewProperty, so it runs only when that call returns a name.
			name = (String) getNewProperty("FLOWNAME");
		}
		if ( name != null )
		{
			// Example: the name Review with owner type 0 and owner id 0 gives (FLOWNAME='Review'
			// AND OwnerType=0 AND OwnerId=0); the name passes through CMyString.filterForSQL
			// before it is quoted.
			String sWhere = "(FLOWNAME='"
					+ CMyString.filterForSQL(name) + "'" + " AND "
					+ "OwnerType=" + getOwnerType() + " AND "
					+ "OwnerId=" + getOwnerId() + ")";
			if ( !isAddMode() )
			{
				// An existing flow excludes its own row, so keeping its current name does not
				// count as a duplicate.
				sWhere += " and (" + getIdFieldName() + "<>" + getId() + ") ";
			}
			if ( checkExists(sWhere) )
				throw new WCMException(1108, I18NMessage.get(Flow.class,
						"Flow.label5", "\u540d\u79f0[")
						+ name + I18NMessage.get(Flow.class, "Flow.label6", "]\u5df2\u7ecf\u5b58\u5728(Flow.isValid)"));
			
		}
		return true;
	}

	/**
	 * 重载delete，同时删除监控用户和用户组、节点以及栏目与工作流的关联
	 */
	public int delete(User user) throws WCMException
	{
		// Dependent rows go first: monitor users and groups, then the flow's nodes, then channel
		// links, and only then the flow row through super.delete. A failure in either of the first
		// two steps is rethrown as 40 or 1100 and stops the steps after it.
		try
		{
			String[] delSql =
			{"delete  from wcmFlowMonOper where FlowId="+this.getId()};
			this.getDBManager().sqlExecuteUpdate(delSql);			
		}
		catch ( Exception e )
		{
			throw new WCMException(40, I18NMessage.get(Flow.class,
					"Flow.label7", "\u5220\u9664\u76d1\u63a7\u7528\u6237\u548c\u7528\u6237\u7ec4\u5931\u8d25\uff08Flow.delete\uff09"), e);
		}
		try
		{
			getFlowNodes(user).removeAll();
		}
		catch ( Exception e )
		{
			throw new WCMException(1100, I18NMessage.get(Flow.class,
					"Flow.label8", "\u5220\u9664\u5de5\u4f5c\u6d41\u8282\u70b9\u5931\u8d25\uff08Flow.delete\uff09"), e);
		}
		String[] delSql =
		{"delete from wcmChnlFlow where FlowId = " + getId()};
		this.getDBManager().sqlExecuteUpdate(delSql);
		return super.delete(user);
	}

	public FlowNodes getFlowNodes(User user) throws WCMException
	{
		return FlowNodes.openWCMObjs(user, new WCMFilter("", "FlowId"
				+ "=" + getId(), ""));
	}

	/**
	 * 获取监控用户
	 * 
	 * @param user
	 */
	public Users getMonitorUsers(User user) throws WCMException
	{
		// Rows in wcmFlowMonOper for this flow with OperType 204 are read as users, with OPERID
		// aliased to USERID so the Users collection can load them; getMonitorGroups reads OperType
		// 201 the same way, as GROUPID.
		return Users.openWCMObjs(user, new WCMFilter("wcmFlowMonOper",
				"OperType" + "=" + 204 + " and  "
						+ "FlowId" + "=" + getId(), "",
				"OPERID" + " as USERID"));
	}

	/**
	 * 获取监控用户组
	 */
	public Groups getMonitorGroups(User user) throws WCMException
	{
		return Groups.openWCMObjs(user, new WCMFilter("wcmFlowMonOper",
				"OperType" + "=" + 201 + " and  "
						+ "FlowId" + "=" + getId(), "",
				"OPERID" + " as GROUPID"));
	}

	public static final Flow findById(int id) throws WCMException
	{
		// An id of zero or below returns null without touching the database.
		if ( id <= 0 )
			return null;
		return (Flow) BaseObj.findById(Flow.class, id);
	}

	public static final Flow createNewInstance() throws WCMException
	{
		return (Flow) BaseObj.createNewInstance(Flow.class);
	}

	public static final Flow findByKey(Object key) throws WCMException
	{
		return (Flow) BaseObj.findByKey(Flow.class, key);
	}

	public String toString()
	{
		// In the English build only the name is shown; otherwise the name is followed by a
		// localized label, the id and a closing bracket.
		if (IS_ENGVERSION == true)
			return getName();
		else
			return getName() + I18NMessage.get(Flow.class, "Flow.label10", "[\u5de5\u4f5c\u6d41-") + getId() + "]";
	}
}
