/*
 * Reads and changes the group tree stored in WCMGROUP and the user memberships stored in
 * WCMGRPUSER. Groups link to their parent by parent id, and the ISUNIT flag marks unit-level
 * groups. Most queries build a WCMFilter, merge the caller's filter into it and load the result
 * through Groups.openWCMObjs. The unit and department lookups all use makeGroup, which climbs the
 * parent chain, and the path methods walk the same chain to join group names. The two add methods
 * give a new membership a UserOrder one past the group's current maximum.
 */
package com.calbedor.gov.editorcenter.tempCore;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.GroupMgr;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.GroupUser;
import com.calbedor.cms.auth.persistent.GroupUsers;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no fields, so instances keep no state between calls and each method works only from its
 * arguments and the database.
 */
public class ExtGroupMgr {

	/**
	 * Returns null, not an empty collection, for a null user; otherwise it narrows the public
	 * queryGroupsByUser to virtual groups.
	 */
	public Groups queryVirtualGroupsByUser(User _user,
			WCMFilter _filter) throws WCMException {
		if (null == _user) {
			return null;
		}
		String sWhere = " WCMGROUP.isVirtualOrg = 1 ";
		WCMFilter filter = new WCMFilter("WCMGROUP", sWhere, "");
		// The caller's filter is merged in after the virtual-group condition, so both conditions
		// must hold.
		filter.mergeWith(_filter);
		Groups groups = queryGroupsByUser(_user, filter);
		return groups;
	}
	
	/**
	 * 查询所有的单位级别的组织
	 * @param _filter
	 * @return
	 * @throws WCMException
	 */
	public Groups queryUnitGroups(WCMFilter _filter) throws WCMException {
		// Takes every unit-level group with no user restriction; only the caller's filter can
		// narrow it further.
		String sWhere = " WCMGROUP.ISUNIT = 1 ";
		WCMFilter filter = new WCMFilter("WCMGROUP", sWhere, "");
		filter.mergeWith(_filter);
		Groups groups = Groups.openWCMObjs(null, filter);
		return groups;
	}
	
	/**
	 * 查找组织所属的单位或者部门
	 * @param _oGroup
	 * @param _nReturnType
	 * @return
	 */
	private Group makeGroup(Group _oGroup, int _nReturnType) throws WCMException{
		// A group that is itself a unit is returned whatever _nReturnType is. Example: for Unit U
		// > Dept D > Team T, makeGroup(T,0) sees that D is not a unit, recurses to D, finds U is a
		// unit and returns D; makeGroup(T,1) follows the same path and returns U.
		if (_oGroup.getPropertyAsBoolean("ISUNIT", false)){
			return _oGroup;
		}
		Group oParentGroup = _oGroup.getParent();
		// A group with no unit anywhere above it reaches a missing parent and yields null.
		if (oParentGroup == null) {
			return null;
		}
		//确定有父
		if (!oParentGroup.getPropertyAsBoolean("ISUNIT", false)){
			// _nReturnType is passed down unchanged, so the choice between department and unit is
			// made at the level just below the unit.
			return makeGroup(oParentGroup, _nReturnType);
		} else {
			return ((_nReturnType == 0) ? _oGroup : oParentGroup);
		}
	}
	
	public Groups queryGroupsByUser(User _oUser,	WCMFilter _oFilter) throws WCMException{
		if (null == _oUser){
			return Groups.createNewInstance(null);
		}
		int nUserId = _oUser.getId();

		// The EXISTS subquery keeps only the groups with a WCMGRPUSER row for this user, so these
		// are direct memberships; ancestors are not included.
		String sWhere = "exists(select 1 from WCMGRPUSER where WCMGRPUSER.USERID = ? and WCMGRPUSER.GROUPID = WCMGROUP.GROUPID) " ;
		WCMFilter filter = new WCMFilter("WCMGROUP", sWhere, "");
		// Binds the user id to the single ? in the subquery; the bind must be added before
		// mergeWith so that any values from the caller's filter follow it.
		filter.addSearchValues(nUserId);
		filter.mergeWith(_oFilter);
		return Groups.openWCMObjs(null, filter);
	}
	
	/**
	 * Collects the user's direct groups and every ancestor of each one. List.contains uses
	 * Group.equals to keep a group that is reached from several memberships to a single entry.
	 */
	public List<Group> queryAllGroupsByUser(User _oUser) throws WCMException {
		if (null == _oUser){
			return new ArrayList<Group>();
		}
		List<Group> result = new ArrayList<Group>();
		Groups currGroups = this.queryGroupsByUser(_oUser, null);
		for(int i=0;i<currGroups.size();i++){
			Group currGroup = (Group)currGroups.getAt(i);
			if(currGroup != null){
				if(!result.contains(currGroup)){
					result.add(currGroup);
				}
				//get parent groups
				this.getParentGroups(currGroup, result);
			}
		}
		return result;
	}
	
	private void getParentGroups(Group currGroup, List<Group> result) throws WCMException{
		// Stops when the parent id is not positive or the parent cannot be loaded; each ancestor
		// found is appended in child-to-root order.
		while(currGroup.getParentId()>0){
			currGroup = currGroup.getParent();
			if(currGroup==null){
				break;
			}
			if(!result.contains(currGroup)){
				result.add(currGroup);
			}
		}
	}
	
	/**
	 * 查询用户所属的单位级别组织
	 * @param _oUser
	 * @param _oFilter
	 * @return 返回查询到的单位级别的组织
	 * @throws WCMException
	 */
	public Groups queryUnitGroupsByUser(User _oUser, WCMFilter _oFilter)
		throws WCMException {
		return queryGroupsByUser(_oUser, _oFilter, 1); 
	}
	
	/**
	 * 查询组织所属的单位级别组织
	 * @param _oGroup
	 * @param _oFilter
	 * @return
	 * @throws WCMException
	 */
	public Group queryUnitGroupByGroup(Group _oGroup, WCMFilter _oFilter) throws WCMException {
		if (null == _oGroup) {
			return null;
		}
		// Never uses _oFilter; the result comes only from walking the parent chain with return
		// type 1.
		return makeGroup(_oGroup, 1);
	}
	
	/**
	 * 查询组织所属的部门级别组织
	 * @param _oGroup
	 * @param _oFilter
	 * @return 返回组织所属的部门级别组织
	 * @throws WCMException
	 */
	public Group queryDeptGroupByGroup(Group _oGroup, WCMFilter _oFilter)  throws WCMException {
		if (null == _oGroup) {
			return null;
		}
		
		// A unit is its own department here, which matches what makeGroup already does for a unit.
		if (_oGroup.getPropertyAsBoolean("ISUNIT", false)){
			return _oGroup;
		}
		return makeGroup(_oGroup, 0);
	}
	/**
	 * 查询用户所属的部门级别组织
	 * 
	 * @param _oUser
	 * @param _oFilter
	 * @return 用户所属的部门级别的组织。
	 * @throws WCMException
	 */
	public Groups queryDeptGroupsByUser(User _oUser, 		WCMFilter _oFilter) throws WCMException{
		return queryGroupsByUser(_oUser, _oFilter, 0);
	}
	/**
	 * 查询用户所属的各部门级别的组织。
	 * 
	 * @param _oUser
	 * @param _oFilter
	 * @param _nReturnType 0标识查询部门级别的组织；1标识查询单位级别的组织。
	 * @return
	 * @throws WCMException
	 */
	private Groups queryGroupsByUser(User _oUser, WCMFilter _oFilter, int _nReturnType) throws WCMException{
		if (_oUser == null) {
			// A null user gives an empty collection rather than null.
			return Groups.createNewInstance((User)null);
		}
		WCMFilter oExtraFilter = 
			new WCMFilter("", " WCMGROUP.ISVIRTUALORG = 0 ","");
		oExtraFilter.mergeWith(_oFilter);
		
		Groups oCurrGroups = queryGroupsByUser(_oUser, oExtraFilter);
		//如果所属组织为空，则直接返回。
		if (oCurrGroups.isEmpty()){
			return oCurrGroups;
		}
		Groups oCurrDeptGroups = Groups.createNewInstance(_oUser);
		for (int i = 0; i < oCurrGroups.size(); i++){
			Group oCurrGroup = (Group)oCurrGroups.getAt(i);
			if (oCurrGroup == null){
				continue;
			}
			// Maps each direct group to its department (0) or unit (1); groups with no unit
			// ancestor are skipped. This loop itself does no check for repeats, so two memberships
			// under the same unit each add it.
			Group oDeptGroup = makeGroup(oCurrGroup, _nReturnType);
			if (oDeptGroup == null){
				continue;
			}
			oCurrDeptGroups.addElement(oDeptGroup);
		}
		return oCurrDeptGroups;
	}
	
	public String[] getUserDeptPathAsString(User _user, String _sDelim)
			throws WCMException {
		if (_user == null) {
			return null;
		}
		// One slot per direct group; a slot stays null when its group is missing or yields no
		// path.
		Groups groups = _user.getGroups();
		if (groups.isEmpty()) {
			return null;
		}
		String[] sDeptPath = new String[groups.size()];
		Group group;
		for (int i = 0; i < groups.size(); i++) {
			group = (Group) groups.getAt(i);
			if (group == null) {
				continue;
			}
			Groups parentGroups = Groups.createNewInstance((User) null);
			// With true, the path runs from the group up to and including its nearest unit, leaf
			// first.
			this.makeGroupsPath(group, parentGroups, true);
			if (parentGroups.isEmpty()) {
				continue;
			}
			StringBuffer sbPath = new StringBuffer();
			// Reads the leaf-first path backwards so the string starts at the unit.
			for (int j = parentGroups.size(); j > 0; j--) {
				group = (Group) parentGroups.getAt(j - 1);
				if (group == null) {
					continue;
				}
				sbPath.append(group.getName()).append(_sDelim);
			}
			// Drops the final character, which removes the trailing delimiter when _sDelim is one
			// character long.
			sbPath.setLength(sbPath.length() - 1);
			sDeptPath[i] = sbPath.toString();
		}
		return sDeptPath;
	}
	
	public List<Groups> getUserGroupPath(User _user, boolean _bEndByUnit)
			throws WCMException {
		if (_user == null) {
			return null;
		}
		Groups groups = _user.getGroups();
		if (groups.isEmpty()) {
			return new ArrayList<Groups>();
		}
		ArrayList<Groups> groupPaths = new ArrayList<Groups>();
		Group group = null;
		// A "GroupId" attribute on the user picks which membership to use; if it gives no group,
		// the first group from getGroups is used instead.
		if(_user.getAttributeValue("GroupId")!=null){
			int groupId = Integer.parseInt(CMyString.showEmpty(_user.getAttributeValue("GroupId").toString(),"0"));
			group = Group.findById(groupId);
		}
		if(null == group){
			group = (Group) groups.getAt(0);
		}
		Groups groupPath = Groups.createNewInstance((User) null);
		this.makeGroupsPath(group, groupPath, _bEndByUnit);
		// The list always holds exactly one path, ordered from the chosen group up to its root or,
		// when _bEndByUnit is set, its unit.
		groupPaths.add(groupPath);
		return groupPaths;
	}
	
	/**
	 * Adds the group before its parent, so _groups ends up leaf first; the unit check comes after
	 * the add, so the unit is included in the path.
	 */
	private void makeGroupsPath(Group _group, Groups _groups, boolean _bEndByUnit) throws WCMException {
		Group parentGroup =_group.getParent();
		_groups.addElement(_group);
		if(_bEndByUnit&&_group.getPropertyAsBoolean("ISUNIT", false)){
			return;
		}
		if (parentGroup != null) {
			this.makeGroupsPath(parentGroup, _groups,_bEndByUnit);
		}
	}
	
	/**
	 *
	 * @param _parentGroup
	 * @return Groups
	 * @throws WCMException
	 */
	public Groups getAllChildren(Group _parentGroup) throws WCMException{
		// The result includes _parentGroup itself, followed by its descendants in depth-first
		// order, each group before its own children.
		Groups children = Groups.createNewInstance((User)null);
		if (_parentGroup == null) {
			throw new WCMException("没有指定父级组织！");
		}
		makeGroupChildren(_parentGroup, children);
		return children;
	}
	
	private void makeGroupChildren(final Group _parentGroup, Groups _groups) throws WCMException {
		Groups children = _parentGroup.getChildren(null);
		_groups.addElement(_parentGroup);

		if (children.isEmpty()) {
			return;
		}
		
		for(int i=0;i<children.size();i++){
			Group group = (Group) children.getAt(i);
			this.makeGroupChildren(group, _groups);
		}
	}
	
	/**
	 * Returns only the direct children; getAllChildren goes deeper.
	 */
	public Groups getChildGroups(Group _group) throws WCMException {
		if (null == _group) {
			return null;
		}
		Groups oGroups = _group.getChildren(null);
		return oGroups;
	}
	
	public Groups getBrotherGroups(Group _group) throws WCMException {
		if(null == _group) {
			return new Groups(null);
		}
		// Siblings share the parent id and exclude the group itself; for a top-level group this
		// matches the other groups with the same parent id.
		WCMFilter ofilter = new WCMFilter("WCMGROUP", " PARENTID = ? and GROUPID <> ? ", "");
		ofilter.addSearchValues(_group.getParentId());
		ofilter.addSearchValues(_group.getId());
		Groups oGroups = Groups.openWCMObjs((User)null, ofilter);		
		return oGroups;
	}
	
	public Groups getBrotherAndMGroups(Group _group) throws WCMException {
		if(null == _group) {
			return new Groups(null);
		}
		// Same query as getBrotherGroups without the id exclusion, so the group itself is in the
		// result.
		WCMFilter ofilter = new WCMFilter("WCMGROUP", " PARENTID = ? ", "");
		ofilter.addSearchValues(_group.getParentId());
		Groups oGroups = Groups.openWCMObjs((User)null, ofilter);		
		return oGroups;
	}
	
	public String getPathByGroup(Group _group) throws WCMException{
		return this.getPathByGroup(_group, ">>",false);
	}
	
	public String getPathByGroup(Group _group,String _dcim) throws WCMException{
		return this.getPathByGroup(_group, _dcim,false);
	}
	
	public String getPathByGroup(Group _group,String _dcim,boolean _isEndUnit) throws WCMException{
		// A unit with _isEndUnit set gives just its own name plus the delimiter.
		if(_isEndUnit&&_group.getPropertyAsBoolean("ISUNIT", false)){
			return _group.getName()+_dcim;
		}
		List<String> sb = new ArrayList<String>();
		sb.add(_group.getName());
		int parentId = _group.getParentId();
		// Climbs by reloading each parent by id until parent id 0, a missing group, or (when
		// _isEndUnit is set) a unit. Example: C under B under A, where A has parent 0, collects
		// [C,B,A] and returns "A>>B>>C>>"; if B is a unit and _isEndUnit is set, it returns
		// "B>>C>>".
		while(parentId != 0){
			_group = Group.findById(parentId);
			if(_group == null) break;
			sb.add(_group.getName());
			if(_isEndUnit&&_group.getPropertyAsBoolean("ISUNIT", false)){
				break;
			}
			parentId = _group.getParentId();
		}
		StringBuilder sbs = new StringBuilder();
		for(int i=sb.size()-1;i>=0;i--){
			// Every name is followed by the delimiter, including the last one.
			sbs.append(sb.get(i)).append(_dcim);
		}
		String GroupPaths = sbs.toString();
		return GroupPaths;
	}
	
	public String getPathByUser(User _oUser) throws WCMException{
		String GroupPath = "";
		// A "GroupPath" attribute already on the user is returned as is, without any query.
		if(_oUser.getAttributeValue("GroupPath")!=null){
			GroupPath = CMyString.showEmpty(_oUser.getAttributeValue("GroupPath"));
			return GroupPath;
		}
		// Without that attribute the path comes from the first group returned for the user, built
		// with the default ">>" delimiter and no stop at units.
		Groups oGroups = this.getGroups(_oUser, null);
		Group currGroup = (Group)oGroups.getAt(0);
		GroupPath = this.getPathByGroup(currGroup);
		return GroupPath;
	}
	
	/**
	 *  获取用户所属的组。
	 * @param _user
	 * @param _filter
	 * @return Groups 用户所属的组。
	 * @throws WCMException
	 */
	public Groups getGroups(User _user,WCMFilter _filter) throws WCMException{
		if(_user == null){
			throw new WCMException("无效的用户对象,无法获取该用户能够管理的角色!");
		}
		// Direct memberships only, matched with an IN subquery; unlike queryGroupsByUser, a null
		// user throws instead of returning an empty set.
		String sWhere = "GroupId in (select GroupId from WCMGrpUser where UserId=?)";
		WCMFilter filter = new WCMFilter(null, sWhere,null);
		filter.addSearchValues(_user.getId());
		filter.mergeWith(_filter);
		return Groups.openWCMObjs((User)null, filter);
	}
	
	/**
	 * 根据组名和是否是单位字段来查找组对象。
	 * @param _groupName
	 * @param _isUnit
	 * @return Group 根据指定的条件查找到的组对象
	 * @throws WCMException
	 */
	public Group findGroupByName(String _groupName, boolean _isUnit) throws WCMException{
		WCMFilter ofilter = new WCMFilter();
		StringBuffer sbWhere = new StringBuffer(" GNAME = ? ");
		if (_isUnit){
			sbWhere.append(" and ISUNIT = 1 ");
		}
		ofilter.addSearchValues(_groupName);
		// Matches the name exactly; when several groups share it, only the first row loaded is
		// returned.
		ofilter.setWhere(sbWhere.toString());
	
		Groups oGroups = Groups.openWCMObjs((User)null, ofilter);		

		if (oGroups.isEmpty()){
			return null;
		} else {
			return (Group)oGroups.getAt(0);
		}
	}
	
	public Users getUsers(User _currUser, Group _nGroup) throws WCMException {
		WCMFilter filter = null;
		Users aUsers = new Users(_currUser);
		// Joins users to their memberships in the group and sorts by each user's UserOrder.
		filter = new WCMFilter("wcmUser, wcmGrpUser", "(wcmGrpUser.GroupId=?)" + " and (wcmUser.UserId=wcmGrpUser.UserId) ",
				"wcmUser.UserOrder ASC" , "wcmUser.USERID");
		filter.addSearchValues(_nGroup.getId());
		try {
			aUsers.open(filter);
		} catch (WCMException ex) {
			throw new WCMException(
					1100,
					I18NMessage.get(Group.class, "Group.label6",  "取组中用户集合时出错(Group.getUsers)"), ex);
		}
		return aUsers;
	}
	
	public Groups getChildrenList(Group _parentGroup) throws WCMException {
		WCMFilter aFilter = null;
		if (_parentGroup == null) {
			aFilter = new WCMFilter("", "ParentId=0" + " and STATUS <> 1", "GROUPORDER ASC");
		} else {
			// STATUS 1 groups are left out; a null parent lists top-level groups with ParentId 0,
			// and the results are loaded as the logged-in user.
			aFilter = new WCMFilter("", "ParentId=" + _parentGroup.getId() + " and STATUS <> 1", "GROUPORDER ASC");
		}
		return Groups.openWCMObjs(ContextHelper.getLoginUser(), aFilter);
	}
	
	public Groups getHideawayGroup(Group _parentGroup, WCMFilter _filter) throws WCMException {
		WCMFilter aFilter = null;
		if (_parentGroup == null) {
			// Only groups with STATUS 2 are returned, and the caller's filter can narrow them
			// further.
			aFilter = new WCMFilter("", "ParentId=0" + " and STATUS = 2", "GROUPORDER ASC");
		} else {
			aFilter = new WCMFilter("", "ParentId=?" + " and STATUS = 2", "GROUPORDER ASC");
			aFilter.addSearchValues(_parentGroup.getId());
		}
		aFilter.mergeWith(_filter);
		return Groups.openWCMObjs(ContextHelper.getLoginUser(), aFilter);
	}
	
	/**
	 * 修改组内用户的用户的次序
	 * 将用户加入到组中。
	 * 功能：主要用户将当前用户加入到组中。
	 * 设计思想：首先获取当前组中最大的用户次序，然后在其基础上加一作为当前用户的用户次序
	 * 并且保存用户。
	 * @param _userToAdd
	 * @param _theGroup
	 * @return boolean 如果用户成功加入组，则返回true，否则返回false;
	 * @throws WCMException	当发生SQL异常时抛出异常
	 */
	public boolean addUser(User _userToAdd, Group _theGroup) throws WCMException {
		// Both the user to add and the logged-in user who performs the save must be valid
		// instances.
		if (_userToAdd == null||!_userToAdd.isValidInstance())
			throw new WCMException(10,
					I18NMessage.get(GroupMgr.class, "GroupMgr.label1",
							"要加入组的用户对象无效（Group.addUser）"));
		if (ContextHelper.getLoginUser() == null||!ContextHelper.getLoginUser().isValidInstance())
			throw new WCMException(10,
					I18NMessage.get(GroupMgr.class, "GroupMgr.label2",
							"执行添加操作的用户对象无效（Group.addUser）"));
		if (_theGroup == null||!_theGroup.isValidInstance())
			throw new WCMException(10,
					I18NMessage.get(GroupMgr.class, "GroupMgr.label3",
							"指定的组织无效!"));
		//获取要加入到组的用户对象记录和用户记录
		int nUserId = _userToAdd.getId();
		int nGroupId = _theGroup.getId();
		try {
			//如果该用户在该工作组中，则直接退出。否则继续工作。
			GroupUser newGrpUser = getGroupUser(_theGroup, _userToAdd);
			// An existing membership means nothing is written and false is returned.
			if (newGrpUser != null) {
				return false;
			}
			// 首先获取当前组中最大的用户次序
			String sSql = "select max(wcmgrpuser.Userorder) from wcmgrpuser,wcmuser where wcmuser.USERID = wcmgrpuser.USERID and wcmgrpuser.groupid = " + nGroupId;
			DBManager currDBManager = null;
			currDBManager = DBManager.getDBManager();
			if (currDBManager == null || !currDBManager.isStarted()) {
				throw new WCMException(10,
						"DBManaer配置不正确！");
			}
			if (!currDBManager.isStarted()) {
				throw new WCMException(10,
						"DBManaer没有启动！");
			}
			
			newGrpUser = GroupUser.createNewInstance();
			// Reads the largest UserOrder among the group's current members; the join with wcmuser
			// counts only membership rows whose user exists.
			int nUserOrder = currDBManager.sqlExecuteIntQuery(sSql);
			String sUpdateGroupOrderSQL = "update WCMGrpUser set UserOrder=? where UserId=? and GroupId = ?";
			String pUpdateSQL[] = { sUpdateGroupOrderSQL };
			DBManager dbMgr = DBManager.getDBManager();
			// Runs the update with the maximum itself, before the increment on the next line.
			dbMgr.sqlExecuteUpdate(pUpdateSQL, new int[]{nUserOrder,nUserId,nGroupId});
			// The new membership takes the next order number, so a group whose largest UserOrder
			// is 4 gives the new row 5.
			nUserOrder += 1;
			newGrpUser.refreshProperty("UserOrder", nUserOrder);
			newGrpUser.setUserId(nUserId);
			newGrpUser.setGroupId(nGroupId);
			newGrpUser.setIsAdministrator(0);
			newGrpUser.save(ContextHelper.getLoginUser());
			return true;
		} catch (Exception ex) {
			throw new WCMException(
					0,
					I18NMessage.get(GroupMgr.class, "GroupMgr.label4",
							"添加指定用户到组时出错（Group.addUser）"), ex);
		}
	}
	

	public boolean addGroupToUser(User _userToAdd, Group _theGroup) throws WCMException {
		if (_userToAdd == null||!_userToAdd.isValidInstance())
			throw new WCMException(10,
					I18NMessage.get(GroupMgr.class, "GroupMgr.label1",
							"要加入组的用户对象无效（Group.addUser）"));
		if (ContextHelper.getLoginUser() == null||!ContextHelper.getLoginUser().isValidInstance())
			throw new WCMException(10,
					I18NMessage.get(GroupMgr.class, "GroupMgr.label2",
							"执行添加操作的用户对象无效（Group.addUser）"));
		if (_theGroup == null||!_theGroup.isValidInstance())
			throw new WCMException(10,
					I18NMessage.get(GroupMgr.class, "GroupMgr.label3",
							"指定的组织无效!"));
		//获取要加入到组的用户对象记录和用户记录
		int nUserId = _userToAdd.getId();
		int nGroupId = _theGroup.getId();
		try {
			//如果该用户在该工作组中，则直接退出。否则继续工作。
			GroupUser newGrpUser = getGroupUser(_theGroup, _userToAdd);
			if (newGrpUser != null) {
				return false;
			}
			// 首先获取当前组中最大的用户次序
			String sSql = "select max(wcmgrpuser.Userorder) from wcmgrpuser,wcmuser where wcmuser.USERID = wcmgrpuser.USERID and wcmgrpuser.groupid = " + nGroupId;
			DBManager currDBManager = null;
			currDBManager = DBManager.getDBManager();
			if (currDBManager == null || !currDBManager.isStarted()) {
				throw new WCMException(10,
						"DBManaer配置不正确！");
			}
			if (!currDBManager.isStarted()) {
				throw new WCMException(10,
						"DBManaer没有启动！");
			}
			
			newGrpUser = GroupUser.createNewInstance();
			int nUserOrder = currDBManager.sqlExecuteIntQuery(sSql);
			String sUpdateGroupOrderSQL = "update WCMGrpUser set UserOrder=? where UserId=? and GroupId = ?";
			String pUpdateSQL[] = { sUpdateGroupOrderSQL };
			DBManager dbMgr = DBManager.getDBManager();
			// Unlike addUser, the increment happens before the update, so the update and the new
			// record both use the maximum plus one, for example 5 when the current maximum is 4.
			dbMgr.sqlExecuteUpdate(pUpdateSQL, new int[]{++nUserOrder,nUserId,nGroupId});
			newGrpUser.refreshProperty("UserOrder", nUserOrder);
			newGrpUser.setUserId(nUserId);
			newGrpUser.setGroupId(nGroupId);
			newGrpUser.setIsAdministrator(0);
			newGrpUser.save(ContextHelper.getLoginUser());
			return true;
		} catch (Exception ex) {
			throw new WCMException(
					0,
					I18NMessage.get(GroupMgr.class, "GroupMgr.label4",
							"添加指定用户到组时出错（Group.addUser）"), ex);
		}
	}
	
	
	public GroupUser getGroupUser(Group _theGroup, User _dstUser)
	throws WCMException {
		// Adds a user-id condition to getGroupUsers; the first matching membership is returned, or
		// null when there is none.
		WCMFilter aFilter = new WCMFilter("", "UserId=? ", "", "", 1);
		aFilter.addSearchValues(_dstUser.getId());
		GroupUsers aGroupUsers = this.getGroupUsers(_theGroup, aFilter);
		if (aGroupUsers.isEmpty()) {
			return null;
		}
		return (GroupUser) aGroupUsers.getAt(0);
	}
	
	public GroupUsers getGroupUsers(Group _theGroup, WCMFilter _filter)
	throws WCMException {
		// Lists the group's WCMGRPUSER rows, narrowed by the caller's filter and loaded as the
		// logged-in user.
		WCMFilter aFilter = new WCMFilter("WCMGRPUSER", "GroupId=? ", "");
		aFilter.addSearchValues(_theGroup.getId());
		aFilter.mergeWith(_filter);
		return GroupUsers.openWCMObjs(ContextHelper.getLoginUser(), aFilter);
	}
	

}
