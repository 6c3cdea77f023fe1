/*
 * Totals per-channel document counts by user group. stat finds the groups directly under
 * m_nParentGroupId, gathers each group's user names together with those of all its descendant
 * groups, and runs StatDocCountByChannel with the same SQL. It then sums the user counts per group
 * for every channel key and for the 0 site key. The result maps each key to a map from
 * "groupName_groupId" to an Integer count, leaving out zero sums and keys left with no group. An
 * empty HashMap is returned when there are no groups, no users or no user data.
 */
package com.calbedor.components.stat;

import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 统计指定用户组在指定栏目上的文档量<BR>
 * 通过该类,可以指定统计SQL<BR>
 * 和针对某个用户组下的用户数据在指定栏目上的归档<BR>
 * <BR>
 * <I>获取指定父用户组下各用户组(包括子孙用户组)的用户<BR>
 * <I>根据统计出来的用户数据获取用户组在栏目上的归档数据<BR>
 */
public class StatDocCountOfGroupByChannel {

	public static final int MODAL_STAT_NORM = 1;
	public static final int MODAL_STAT_SNAP = 2;
	/** 统计模式 */
	public int m_nStatModal = MODAL_STAT_SNAP;
	/** 统计SQL */
	private String m_sSQL = null;

	/** 父用户组ID */
	private int m_nParentGroupId = 0;

	/**
	 * Only the direct children of _nParentGroupId become result groups; deeper groups only
	 * contribute users to them.
	 */
	public StatDocCountOfGroupByChannel(String _sStatSQL,int _nParentGroupId) {
		m_sSQL = _sStatSQL;
		m_nParentGroupId = _nParentGroupId;
	}

	public HashMap stat(int _nSiteId, CMyDateTime _dtStartTime) throws Exception {
		// A null end time routes to the single-day statistic of StatDocCountByChannel.
		return stat(_nSiteId,_dtStartTime,null);
	}

	public HashMap stat(int _nSiteId, CMyDateTime _dtStartTime, CMyDateTime _dtEndTime)
		throws Exception {
		WCMFilter queryGroupsFilter = new WCMFilter("","ParentId=?","");
		queryGroupsFilter.addSearchValues(m_nParentGroupId);
		Groups groups = Groups.openWCMObjs(null,queryGroupsFilter);
		if(groups == null || groups.isEmpty()){//没有用户组的，直接退出
			return new HashMap();
		}

		//先获取各用户组下面的用户信息
		HashMap hUserNamesOfGroup = new HashMap(groups.size());
		Group group = null;
		ArrayList arTemp = null;
		for(int i = 0,nSize=groups.size();i<nSize;i++){
			group = (Group)groups.getAt(i);
			if(group == null){
				continue;
			}
			//保存：GroupName_GroupId=>ArrayList
			arTemp = makeUserNamesOfGroup(group, new ArrayList());
			if(arTemp == null || arTemp.isEmpty()){
				continue;
			}
			// The id is added to the name so that two groups with the same name stay apart.
			hUserNamesOfGroup.put((group.getName() + "_" + group.getId()),arTemp);
		}
		if(hUserNamesOfGroup.isEmpty()){
			return new HashMap();
		}

		//统计其中用户的数据
		StatDocCountByChannel statOfUser = new StatDocCountByChannel(m_sSQL);
		HashMap hResultOfUser = null;
		// A null or null-valued end time means the whole day of _dtStartTime; otherwise the exact
		// range is used.
		if (_dtEndTime == null || _dtEndTime.isNull()) {
			hResultOfUser = statOfUser.stat(_nSiteId, _dtStartTime);
		} else {
			hResultOfUser = statOfUser.stat(_nSiteId, _dtStartTime, _dtEndTime);
		}
		if(hResultOfUser == null || hResultOfUser.isEmpty()){
			return new HashMap();
		}

		//按各用户组来汇总结果数据
		//结构为:HashMap=>key1-栏目Id或者0表示站点  val1-HashMap(Key1-GroupName_GroupId=>DoCount)[组名称=>DoCount]
		HashMap hResultOfGroup = new HashMap(hResultOfUser.size());
		Iterator itKeysOfUserResult = hResultOfUser.keySet().iterator();
		Object oChannelOrSiteKey = null;
		while(itKeysOfUserResult.hasNext()){//遍历每个栏目或者站点
			oChannelOrSiteKey = itKeysOfUserResult.next();
			HashMap hDocCountOfUsersOnChannel = null;//用户在本栏目或本站点的文档归档
			hDocCountOfUsersOnChannel = (HashMap)hResultOfUser.get(oChannelOrSiteKey);

			ArrayList arUsers = null;
			int nDocCountOfGroupOnChannel = 0;
			HashMap hDocCountOfGroupsOnChannel = new HashMap(hDocCountOfUsersOnChannel.size());//用户组在本栏目或本站点的归档情况
			for(Iterator itGroups = hUserNamesOfGroup.keySet().iterator();itGroups.hasNext();){
				Object oGroupKey = itGroups.next();
				arUsers =(ArrayList)hUserNamesOfGroup.get(oGroupKey);
				// For example, group users a=3 and b=2 under channel 5 give the group 5 on that
				// channel; users with no entry add nothing.
				nDocCountOfGroupOnChannel = makeDocCountOfCurrUsersOnChannel(hDocCountOfUsersOnChannel,arUsers);
				// Groups summing to 0 are left out, and a key with no remaining group is left out
				// entirely.
				if(nDocCountOfGroupOnChannel == 0){
					continue;
				}

				hDocCountOfGroupsOnChannel.put(oGroupKey,new Integer(nDocCountOfGroupOnChannel));
			}
			if(hDocCountOfGroupsOnChannel.isEmpty()){
				continue;
			}
			hResultOfGroup.put(oChannelOrSiteKey,hDocCountOfGroupsOnChannel);
		}

		return hResultOfGroup;
	}

	/**
	 * 本方法返回 null,不返回任务数据.
	 */
	public CMyDateTime createStatDataInTempTableByDay(CMyDateTime _dtStartTime,CMyDateTime _dtEndTime) throws Exception{
		return null;
	}
	
	//将统计结果中统计出来的用户数据汇总得到对应用户组的数据
	private int makeDocCountOfCurrUsersOnChannel(HashMap _hDocCountOfUsersOnChannel,ArrayList _arUsers){
		int nDocCountOfGroupOnChannel = 0;
		String sUserName = null;
		Integer iDocCount = null;
		for(int i=0,nSize=_arUsers.size();i<nSize;i++){
			sUserName = (String)_arUsers.get(i);
			iDocCount = (Integer)(_hDocCountOfUsersOnChannel.get(sUserName));
			//如果用户在本站点的栏目上操作过
			if(iDocCount != null){
				nDocCountOfGroupOnChannel += iDocCount.intValue();
			}
		}
		return nDocCountOfGroupOnChannel;
	}

	//获取用户组(包括子孙用户组)下面的所有的用户名
	private ArrayList makeUserNamesOfGroup(Group _currGroup, ArrayList _arTemp)
		throws WCMException {
		// The same list is passed down the recursion, so every subgroup appends to it and indexOf
		// keeps each name once. A user in both a group and its child is listed once. indexOf scans
		// the list, so cost grows with the square of the number of names.
		ArrayList arResult = _arTemp;
		Users users = _currGroup.getUsers(null);
		User user = null;
		Groups children = null;
		if (users != null && !users.isEmpty()) {
			arResult.ensureCapacity(arResult.size() + users.size());
			int nSize = users.size();
			String sUserName = null;
			for (int i = 0; i < nSize; i++) {
				user = (User) users.getAt(i);
				if(user == null){
					continue;
				}
				sUserName = user.getName();
				if (arResult.indexOf(sUserName) < 0) { //不存在
					arResult.add(user.getName());
				}
			}
		}

		children = _currGroup.getChildren(null);
		Group childGroup = null;
		if (children == null || children.isEmpty()) {
			return arResult;
		}

		for (int i = 0, nSize = children.size(); i < nSize; i++) {
			childGroup = (Group) children.getAt(i);
			if (childGroup == null) {
				continue;
			}

			// The return value can be ignored because the call fills arResult in place.
			makeUserNamesOfGroup(childGroup, arResult);
		}

		return arResult;
	}
}
