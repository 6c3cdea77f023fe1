/*
 * Totals document counts by user group over the keys of a per-user statistic. stat finds the
 * groups directly under m_nParentGroupId, gathers each group's user names including those of its
 * descendant groups, and runs StatDocCountOfUserByMetaClass with the same SQL and root class id.
 * For each key of that result, it sums the counts of each group's users. The output maps each key
 * to "groupName_groupId" → Integer sum, dropping zero sums and keys left empty. An empty HashMap
 * is returned when there are no groups, no users or no user data.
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
 * 按MetaClass统计指定用户组的文档量<BR>
 * 该类为功能类,不保存统计数据<BR>
 * 	
 * <I>获取指定父用户组下各用户组(包括子孙用户组)的用户<BR>
 * <I>根据统计出来的用户数据获取用户组的归档数据<BR>
 */
public class StatDocCountOfGroupByMetaClass {

	public static final int MODAL_STAT_NORM = 1;
	public static final int MODAL_STAT_SNAP = 2;
	/** 统计模式 */
	public int m_nStatModal = MODAL_STAT_SNAP;
	/** 统计SQL */
	private String m_sSQL = null;

	/** 父用户组ID */
	private int m_nParentGroupId = 0;

	/**
	 * The SQL is handed unchanged to a new StatDocCountOfUserByMetaClass on each stat call.
	 */
	public StatDocCountOfGroupByMetaClass(String _sStatSQL,int _nParentGroupId) {
		m_sSQL = _sStatSQL;
		m_nParentGroupId = _nParentGroupId;
	}

	public HashMap stat(int _nRootClassInfoId, CMyDateTime _dtStartTime) throws Exception {
		// A null end time selects the two-argument stat of StatDocCountOfUserByMetaClass.
		return stat(_nRootClassInfoId,_dtStartTime,null);
	}

	public HashMap stat(int _nRootClassInfoId, CMyDateTime _dtStartTime, CMyDateTime _dtEndTime)
		throws Exception {
		// Only the direct children of m_nParentGroupId become result groups; deeper groups
		// contribute their users to their top-level ancestor.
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
			// The id is added to the name so that two groups sharing a name stay separate keys.
			hUserNamesOfGroup.put((group.getName() + "_" + group.getId()),arTemp);
		}
		if(hUserNamesOfGroup.isEmpty()){
			return new HashMap();
		}

		//统计其中用户的数据
		StatDocCountOfUserByMetaClass statOfUser = new StatDocCountOfUserByMetaClass(m_sSQL);
		HashMap hResultOfUser = null;
		// A null or null-valued end time uses the two-argument stat; otherwise both bounds are
		// passed on.
		if (_dtEndTime == null || _dtEndTime.isNull()) {
			hResultOfUser = statOfUser.stat(_nRootClassInfoId, _dtStartTime);
		} else {
			hResultOfUser = statOfUser.stat(_nRootClassInfoId, _dtStartTime, _dtEndTime);
		}
		if(hResultOfUser == null || hResultOfUser.isEmpty()){
			return new HashMap();
		}

		//按各用户组来汇总结果数据
		//结构为:HashMap=>key1-用户统计结果中的键  val1-HashMap(Key1-GroupName_GroupId=>DoCount)[组名称=>DoCount]
		HashMap hResultOfGroup = new HashMap(hResultOfUser.size());
		Iterator itKeysOfUserResult = hResultOfUser.keySet().iterator();
		Object oChannelOrSiteKey = null;
		while(itKeysOfUserResult.hasNext()){//遍历用户统计结果中的每一项
			oChannelOrSiteKey = itKeysOfUserResult.next();
			HashMap hDocCountOfUsersOnChannel = null;//用户在本项上的文档归档
			// Each value is cast to HashMap and read by user name, so the user statistic has to
			// return maps from user name to Integer under every key.
			hDocCountOfUsersOnChannel = (HashMap)hResultOfUser.get(oChannelOrSiteKey);

			ArrayList arUsers = null;
			int nDocCountOfGroupOnChannel = 0;
			HashMap hDocCountOfGroupsOnChannel = new HashMap(hDocCountOfUsersOnChannel.size());//用户组在本项上的归档情况
			for(Iterator itGroups = hUserNamesOfGroup.keySet().iterator();itGroups.hasNext();){
				Object oGroupKey = itGroups.next();
				arUsers =(ArrayList)hUserNamesOfGroup.get(oGroupKey);
				// For example, users a and b with counts 4 and none give the group 4 under this
				// key.
				nDocCountOfGroupOnChannel = makeDocCountOfCurrUsersOnChannel(hDocCountOfUsersOnChannel,arUsers);
				// A zero sum drops the group here, and a key with no group left is not put into
				// the result.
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
		// Users with no count under this key add nothing; a group whose users all lack counts sums
		// to 0.
		for(int i=0,nSize=_arUsers.size();i<nSize;i++){
			sUserName = (String)_arUsers.get(i);
			iDocCount = (Integer)(_hDocCountOfUsersOnChannel.get(sUserName));
			//如果用户有统计数据
			if(iDocCount != null){
				nDocCountOfGroupOnChannel += iDocCount.intValue();
			}
		}
		return nDocCountOfGroupOnChannel;
	}

	//获取用户组(包括子孙用户组)下面的所有的用户名
	private ArrayList makeUserNamesOfGroup(Group _currGroup, ArrayList _arTemp)
		throws WCMException {
		// The caller's list is reused down the recursion, so each subgroup appends to it and
		// indexOf keeps a name shared by a group and its subgroup only once.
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

			// The return value can be ignored because the recursive call fills arResult in place.
			makeUserNamesOfGroup(childGroup, arResult);
		}

		return arResult;
	}
}
