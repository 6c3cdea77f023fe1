/*
 * Maps one row of table XWCMSCMGROUP, which holds a group name, a removable flag, a workflow id
 * and a parent id. getWorkFlow does not simply return the stored id: it checks that the flow still
 * exists and is listed in the WORKFLOWS_FOR_SCM system setting, and returns a negative code
 * otherwise. Both delete overloads refuse groups whose removable value is 0. getParentPath follows
 * PARENTID links upward through findById to build a root-first path of names joined by "/".
 */
package com.calbedor.scm.persistent;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.process.definition.Flow;
import com.calbedor.cms.process.definition.Flows;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyString;

import java.util.ArrayList;
import java.util.List;

public class SCMGroup extends CMSObj
{
	public static final int OBJ_TYPE = 1658813822;
	public static final String DB_TABLE_NAME = "XWCMSCMGROUP";
	public static final String DB_ID_NAME = "SCMGROUPID";
	public static final int ID_UNGROUPED = 1;
	/**
	 * Matches the literal 0 that delete checks, and is only quoted in delete's error text.
	 */
	public static final int UN_REMOVEABLE = 0;
	/**
	 * isValid writes this value into new groups that have no REMOVABLE value set.
	 */
	public static final int REMOVEABLE = 1;
	/**
	 * Codes returned by getWorkFlow. Both are negative, so they cannot clash with a real flow id
	 * or with the stored values 0 and -1, which are passed through as they are.
	 */
	public static final int SCMWORKFLOWCONFIG_REMOVED = -2;
	public static final int WORKFLOW_REMOVED = -3;

	public SCMGroup()
	{
	}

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

	public String getGroupName()
	{
		return getPropertyAsString("GROUPNAME");
	}

	public boolean setGroupName(String _sGroupName) throws WCMException
	{
		return setProperty("GROUPNAME", _sGroupName);
	}

	public int getRemovable()
	{
		return getPropertyAsInt("REMOVABLE", 0);
	}

	public boolean setRemovable(int _nRemovable) throws WCMException
	{
		return setProperty("REMOVABLE", _nRemovable);
	}

	/**
	 * @return 分组的工作流ID；工作流已不存在时返回WORKFLOW_REMOVED，
	 *         系统配置WORKFLOWS_FOR_SCM中没有包含该工作流时返回SCMWORKFLOWCONFIG_REMOVED
	 */
	public int getWorkFlow()
	{
		// A stored 0 or -1 is returned at once, with no flow or config lookup.
		int nWorkFlowId =getPropertyAsInt("WORKFLOW", 0);
		if(nWorkFlowId==0||nWorkFlowId==-1)
		{
			return nWorkFlowId;
		}
		Flow oCurrFlow = null;
		// A failed lookup is swallowed, so an error is reported the same way as a missing flow: as
		// WORKFLOW_REMOVED.
		try
		{
			oCurrFlow = Flow.findById(nWorkFlowId);
		}
		catch(WCMException e)
		{
		}
		if(oCurrFlow == null)
		{
			return WORKFLOW_REMOVED;
		}
		String sWorkFlowIds = null;
		try
		{
			// If the config read fails, sWorkFlowIds stays null and goes on to the emptiness test
			// below.
			sWorkFlowIds = ConfigServer.getServer().getSysConfigValue(
					"WORKFLOWS_FOR_SCM", "");
		}
		catch(WCMException e)
		{
		}
		if(CMyString.isEmpty(sWorkFlowIds))
		{
			return SCMWORKFLOWCONFIG_REMOVED;
		}
		// The list is rebuilt from entries that parse to positive ints. For example, "5,abc,-2,7"
		// becomes "5,7,". Integer.valueOf does not trim, so "5, 7" keeps only 5.
		String[] pWorkFlowIds = sWorkFlowIds.split(",");
		sWorkFlowIds = "";
		for(int i = 0; i < pWorkFlowIds.length; i++)
		{
			int nCurrWorkFlowId = -1;
			try
			{
				nCurrWorkFlowId = Integer.valueOf(pWorkFlowIds[i]);
			}
			catch(Exception e)
			{
				continue;
			}
			if(nCurrWorkFlowId > 0)
			{
				sWorkFlowIds += nCurrWorkFlowId + ",";
			}
		}
		// This branch is reached when every entry was dropped, for example "abc,0".
		if(sWorkFlowIds.length() == 0)
		{
			return SCMWORKFLOWCONFIG_REMOVED;
		}
		// Strips the trailing comma, so "5,7," becomes "5,7" before the id lookup.
		sWorkFlowIds = sWorkFlowIds
				.substring(0, sWorkFlowIds.length() - 1);
		// Flows are loaded as the current login user. A null or empty result means none of the
		// listed ids could be loaded.
		Flows oResult = Flows.findByIds(ContextHelper.getLoginUser(), sWorkFlowIds);
		if(oResult == null || oResult.size() == 0)
		{
			return SCMWORKFLOWCONFIG_REMOVED;
		}
		// The stored flow must be among the loaded flows, as found by indexOf. Otherwise it is
		// treated as no longer configured for SCM.
		if(oResult.indexOf(oCurrFlow) < 0)
		{
			return SCMWORKFLOWCONFIG_REMOVED;
		}
		return nWorkFlowId;
	}

	public boolean setWorkFlow(int _nFlowId) throws WCMException
	{
		return setProperty("WORKFLOW",_nFlowId);
	}

	/**
	 * Has a side effect: a new group without REMOVABLE is set to REMOVEABLE (1) here. This happens
	 * only once GROUPNAME is present, because the else-if is skipped when the name check throws.
	 */
	public boolean isValid() throws WCMException
	{
		if (isAddMode())
		{
			if (getProperty("GROUPNAME") == null)
			{
				throw new WCMException(1106, "属性GroupName没有设置(SCMGroup.isValid)");
			}
			else if (getProperty("REMOVABLE") == null)
			{
				setRemovable(REMOVEABLE);
			}
		}
		else if (!isModified())
		{
			throw new WCMException(1107, "对象属性没有更改(SCMGroup.isValid)");
		}
		return true;
	}

	public void insert(User _currUser) throws WCMException
	{
		if (isAddMode() && isModified())
			super.insert(_currUser);
	}

	public static final SCMGroup findById(int _nId) throws WCMException
	{
		if (_nId <= 0)
		{
			return null;
		}
		return (SCMGroup) BaseObj.findById(com.calbedor.scm.persistent.SCMGroup.class, _nId);
	}

	public static final SCMGroup createNewInstance() throws WCMException
	{
		return (SCMGroup) BaseObj.createNewInstance(com.calbedor.scm.persistent.SCMGroup.class);
	}

	public static final SCMGroup findByKey(Object _oKey) throws WCMException
	{
		return (SCMGroup) BaseObj.findByKey(com.calbedor.scm.persistent.SCMGroup.class, _oKey);
	}

	/**
	 * Only the value 0 blocks deletion; any other REMOVABLE value, such as 1 or 2, is passed on to
	 * the inherited delete.
	 */
	public int delete(User user) throws WCMException
	{
		if(getRemovable()==0)
			throw new WCMException("分组[" + getGroupName() + "]不能被删除，因为分组指定的属性removeable为"+UN_REMOVEABLE);
		return super.delete(user);
	}

	public int delete() throws WCMException
	{
		if(getRemovable()==0)
			throw new WCMException("分组[" + getGroupName() + "]不能被删除，因为分组指定的属性removeable为"+UN_REMOVEABLE);
		return super.delete();
	}
	
	/**
	 * Passes 0 as the fallback, so a group with no parent reports 0.
	 */
	public int getParentId() throws WCMException {
		return getPropertyAsInt("PARENTID", 0);
	}
	/**
	 * A parent id of 0 makes findById return null without a lookup, and that null ends the walk in
	 * getParentPath.
	 */
	public SCMGroup getParent() throws WCMException {
		return SCMGroup.findById(getParentId());
	}
	/**
	 * Names are collected from this group upward, then appended in reverse so the root comes
	 * first. For example, group "C" under "B" under "A" gives "A/B/C". A group with no parent
	 * gives just its own name.
	 */
	public String getParentPath() throws WCMException {
		StringBuffer sbParentPath = new StringBuffer(1024);
		List<String> pGroups = new ArrayList<String>();
		pGroups.add(getGroupName());
		SCMGroup tempSCMGroup = (SCMGroup) this.clone();
		// Each level calls getParent twice, once to test and once to step, so each ancestor is
		// looked up by id twice.
		while(tempSCMGroup.getParent() !=null)
		{
			pGroups.add(tempSCMGroup.getParent().getGroupName());
			tempSCMGroup = tempSCMGroup.getParent();
		}
		if (pGroups != null && pGroups.size() > 0) {
			for (int i = pGroups.size() - 1; i >= 0; i--) {
				if (i == pGroups.size() - 1) {
					sbParentPath.append(pGroups.get(i).toString());
				} else {
					sbParentPath.append("/").append(pGroups.get(i).toString());
				}
			}
		}
		return sbParentPath.toString();
	}
}
