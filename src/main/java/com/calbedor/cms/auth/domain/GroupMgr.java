/*
 * Manages organization groups: user membership links stored as GroupUser rows, an administrator
 * flag on each link, navigation of the group tree through ParentId, validated saving, and
 * recursive deletion. Each query builds a WCMFilter holding a where clause, merges in any caller
 * filter, and opens a Groups, Users or GroupUsers collection as the login user from ContextHelper.
 * The private getGroupUser lookup, which goes through getGroupUsers, tells addUser, removeUser,
 * setGroupManager and moveUser whether a link already exists before they write. The descendant
 * queries all start from getOffspringGroupIds, which walks the tree one level at a time.
 */
package com.calbedor.cms.auth.domain;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.GroupUser;
import com.calbedor.cms.auth.persistent.GroupUsers;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.IdFilterSqlUtil;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;

import org.apache.log4j.Logger;

/**
 *  <p>Title: 组织管理器</p>
 *  <p>Description: 提供对组织对象的基本增删该查操作</p>
 */
public class GroupMgr {

    /**
     * Used only for the debug traces written by save and delete.
     */
    private static final Logger m_oLogger = Logger.getLogger(GroupMgr.class.getName());

    /**
     *  向组中添加用户
     *  <p>注意,现行版本可检测加入或添加的用户是否已经是该组的成员，因此同一用户可以
     *  多次调用addUser添加到组中而不产生任何结果。</p>
     * @param _userToAdd 用户对象
     * @param _theGroup 角色对象
     * @return boolean 添加是否成功
     * @throws WCMException
     */
    public boolean addUser(User _userToAdd, Group _theGroup)
	    throws WCMException {
	// Checks run in a fixed order: the user to add, then the login user, then the group. The first
	// failure throws before any lookup runs.
	if (_userToAdd == null || !_userToAdd.isValidInstance()) {
	    throw new WCMException(10,
		    I18NMessage.get(GroupMgr.class, "GroupMgr.label1", "要加入组的用户对象无效（Group.addUser）"));
	}

	// The login user is read again from ContextHelper for each use. It is also the operator passed
	// to insert.
	if (ContextHelper.getLoginUser() == null
		|| !ContextHelper.getLoginUser().isValidInstance()) {
	    throw new WCMException(10,
		    I18NMessage.get(GroupMgr.class, "GroupMgr.label2", "执行添加操作的用户对象无效（Group.addUser）"));
	}

	if (_theGroup == null || !_theGroup.isValidInstance()) {
	    throw new WCMException(10, I18NMessage.get(GroupMgr.class, "GroupMgr.label3", "指定的组织无效!"));
	}

	int nUserId = _userToAdd.getId();
	int nGroupId = _theGroup.getId();

	try {
	    // An existing link means the user is already a member, so nothing is written and false is
	    // returned. Calling addUser twice for the same pair returns true, then false.
	    GroupUser newGrpUser = getGroupUser(_theGroup, _userToAdd);
	    if (newGrpUser != null) { 
		// 存在该用户对象
		return false;
	    }
	    // 添加组织
	    newGrpUser = GroupUser.createNewInstance();
	    newGrpUser.setUserId(nUserId);
	    newGrpUser.setGroupId(nGroupId);
	    // 默认为非管理员
	    newGrpUser.setIsAdministrator(0);
	    // A new link always starts as non-administrator. Only setGroupManager changes the flag
	    // afterwards.
	    newGrpUser.insert(ContextHelper.getLoginUser());
	} catch (Exception ex) {
	    // Any failure from the lookup or the insert, a WCMException included, is rethrown with
	    // code 0 and the cause kept.
	    throw new WCMException(0, I18NMessage.get(GroupMgr.class, "GroupMgr.label4", "添加指定用户到组时出错（Group.addUser）"), ex);
	}
	return true;
    }

    /**
     * 从组里删除指定的用户。
     * @param _dstUser 要删除的用户
     * @param _theGroup 所在的组织
     * @return boolean 是否从组里已经删除了该用户
     * @throws WCMException
     */
    public boolean removeUser(User _dstUser, Group _theGroup) throws WCMException {
	if (_dstUser == null || !_dstUser.isValidInstance()) {
	    throw new WCMException(1100, I18NMessage.get(GroupMgr.class, "GroupMgr.label5", "要从组中删除的用户对象无效（Group.removeUser）"));
	}

	if (ContextHelper.getLoginUser() == null
		|| !ContextHelper.getLoginUser().isValidInstance()) {
	    throw new WCMException(1100, I18NMessage.get(GroupMgr.class, "GroupMgr.label6", "执行删除操作的用户无效（Group.removeUser）"));
	}

	// Unlike addUser, this only checks the group for null, not with isValidInstance.
	if (_theGroup == null) {
	    throw new WCMException(10, I18NMessage.get(GroupMgr.class, "GroupMgr.label7", "当前操作的组织无效!"));
	}

	try {
	    GroupUser aGroupUser = getGroupUser(_theGroup, _dstUser);
	    if (aGroupUser == null) { 
		// 不存在该用户对象
		return false;
	    }
	    // Only the link row is deleted. The user and group records stay.
	    aGroupUser.delete(ContextHelper.getLoginUser());
	} catch (Exception ex) {
	    throw new WCMException(0, I18NMessage.get(GroupMgr.class, "GroupMgr.label8", "从组中删除指定用户时失败（Group.removeUser）"),
		    ex);
	}
	return true;
    }

    /**
     * 设置是否为用户的组的管理员。
     * @param _dstUser 支持管理的用户
     * @param _theGroup 所在的组织
     * @param _isAdministrator 设置管理员身份
     * @return boolean 是否成功
     * @throws WCMException
     */
    public boolean setGroupManager(User _dstUser, Group _theGroup, boolean _isAdministrator) throws WCMException {
	if (_dstUser == null) {
	    throw new WCMException(10, I18NMessage.get(GroupMgr.class, "GroupMgr.label9", "无效的用户,必须指定一个有效的用户作为管理员!"));
	}

	// A forbidden or deleted user is rejected only when granting the role. Revoking it from such a
	// user is still allowed.
	if (_isAdministrator && ( _dstUser.isForbidden() || _dstUser.isDeleted() )) {
	    throw new WCMException(10, I18NMessage.get(GroupMgr.class, "GroupMgr.label10", "该用户为空或被停用、被删除,必须指定一个有效的用户作为管理员!"));
	}

	if (_theGroup == null) {
	    throw new WCMException(10, I18NMessage.get(GroupMgr.class, "GroupMgr.label11", "无效的组织对象"));
	}

	// This lookup runs outside any try block, so its exceptions propagate without wrapping. A
	// non-member gets false and no update.
	GroupUser aGroupUser = getGroupUser(_theGroup, _dstUser);
	if (aGroupUser == null) { 
	    // 不存在该用户对象
	    return false;
	}

	// 校验当前用户的编辑权限
	aGroupUser.canEdit(ContextHelper.getLoginUser());
	// The flag is stored as 1 or 0, and getAdmins and both getGroups-style queries filter on
	// isAdministrator=1.
	aGroupUser.setIsAdministrator(_isAdministrator?1:0);
	aGroupUser.update(ContextHelper.getLoginUser());
	return true;
    }

    /**
     * 获取组织下的用户列表。
     * @param _theGroup 指定的组织
     * @param _filter 组内用户搜索条件
     * @return Users 用户集合
     * @throws WCMException
     */
    public Users getUsers(Group _theGroup, WCMFilter _filter) throws WCMException {

	if (_theGroup == null) {
	    throw new WCMException(10, I18NMessage.get(GroupMgr.class, "GroupMgr.label12", "无效的群组对象,无法取得该组内的用户"));
	}

	// The EXISTS subquery keeps only WCMUser rows that have a link row for this group. For group 5
	// it reads "GroupID=5 AND WCMGrpUser.UserId=WCMUser.UserId". The third argument sits in the
	// slot that getChildren uses for GROUPORDER ASC.
	WCMFilter aFilter = new WCMFilter("", "EXISTS(SELECT GroupId FROM "
		+ "WCMGrpUser WHERE GroupID=" + _theGroup.getId() + " AND "
		+ "WCMGrpUser.UserId=WCMUser.UserId)", "UserId");

	// The caller's conditions are merged onto the membership condition, so they narrow the result
	// further.
	aFilter.mergeWith(_filter);

	return Users.openWCMObjs(ContextHelper.getLoginUser(), aFilter);
    }
    
    /**
     * 获取子组织，第一次调用时可以传入null值，代表查询所有组织的第一级。
     * 结果按GROUPORDER升序排列。
     * @param _parentGroup 指定的父组织
     * @return GROUPS 组织集合
     * @throws WCMException
     */
    public Groups getChildren(Group _parentGroup) throws WCMException {
	WCMFilter aFilter = null;
	if (_parentGroup == null) {
	    // A null parent selects the top level, the rows with ParentId=0. That is the same 0 that
	    // prepareSave writes when no parent can be resolved.
	    aFilter = new WCMFilter("", "ParentId=0", "GROUPORDER ASC");
	} else {
	    aFilter = new WCMFilter("", "ParentId=" + _parentGroup.getId(), "GROUPORDER ASC");
	}
	return Groups.openWCMObjs(ContextHelper.getLoginUser(), aFilter);
    }

    /**
     * 获取子组织
     * @param _parentGroup 父组织
     * @param _filter 子组织搜索条件
     * @return Groups 父组织下的子组织集合
     * @throws WCMException
     */
    public Groups getChildren(Group _parentGroup, WCMFilter _filter)
	    throws WCMException {
	WCMFilter aFilter = null;
	if (_parentGroup == null) {
	    // This overload leaves the ordering empty, so any order comes from the merged _filter.
	    aFilter = new WCMFilter("", "ParentId=0", "");
	} else {
	    aFilter = new WCMFilter("", "ParentId=" + _parentGroup.getId(), "");
	}
	aFilter.mergeWith(_filter);
	return Groups.openWCMObjs(ContextHelper.getLoginUser(), aFilter);
    }

    /**
     * 获取组织的管理员。
     * @param _dstGroup 指定组织
     * @return Users 用户集合（管理员集合）
     * @throws WCMException
     */
    public Users getAdmins(Group _dstGroup) throws WCMException {
	if (_dstGroup == null) {
	    throw new WCMException(10, I18NMessage.get(GroupMgr.class, "GroupMgr.label13", "无效的组织,无法获组织的管理员!"));
	}

	// Selects only the administrator links. getGroupUsers adds the GroupId condition for this
	// group.
	WCMFilter aFilter = new WCMFilter("", "isAdministrator=1", "", "UserId");

	GroupUsers aGroupUsers = getGroupUsers(_dstGroup, aFilter);

	Users aUsers = Users.createNewInstance(ContextHelper.getLoginUser());
	GroupUser aGroupUser = null;
	User aUser = null;

	// Each link is resolved to a User one at a time with findById. Null links and users not found
	// are skipped, so the result can hold fewer users than there are links.
	for (int i = 0; i < aGroupUsers.size(); i++) {
	    aGroupUser = (GroupUser) aGroupUsers.getAt(i);
	    if (aGroupUser != null) {
		aUser = User.findById(aGroupUser.getUserId());
		if (aUser != null) {
		    aUsers.addElement(aUser);
		}
	    }
	}
	return aUsers;
    }

    /**
     * 移动指定的用户到某个群组下。
     * @param _dstUser 指定的用户
     * @param _srcGroup 原群组
     * @param _dstGroup 目标群组
     * @return boolean 用户是否移动成功
     * @throws WCMException 无效的用户组织
     */
    public boolean moveUser(User _dstUser, Group _srcGroup, Group _dstGroup)
	    throws WCMException {
	if (_srcGroup == null) {
	    throw new WCMException(10, I18NMessage.get(GroupMgr.class, "GroupMgr.label14", "指定的用户原所属组织无效!"));
	}
	if (_dstGroup == null) {
	    throw new WCMException(10, I18NMessage.get(GroupMgr.class, "GroupMgr.label15", "指定的目标组织无效!"));
	}
	// Groups are compared by id, so two objects for the same group are rejected as well.
	if (_srcGroup.getId() == _dstGroup.getId()) {
	    throw new WCMException(10, I18NMessage.get(GroupMgr.class, "GroupMgr.label16", "指定的原组织与目标组织是同一个组织,无法完成操作!"));
	}

	// Both lookups run before any write: the user's link in the source group and the link in the
	// target group.
	GroupUser aGroupUser = getGroupUser(_srcGroup, _dstUser);
	GroupUser bGroupUser = getGroupUser(_dstGroup, _dstUser);

	// There are three cases. With a source link and no target link, the same row is re-pointed to
	// the target, so its administrator flag carries over; a user only in A moved to B has its
	// row's GroupId changed from A to B. With both links, the source link is deleted and the
	// target link kept. With no source link, nothing changes and false is returned.
	if (aGroupUser != null) {
	    if (bGroupUser == null) {
		// 更改关联为新的部门关联体
		aGroupUser.canEdit(ContextHelper.getLoginUser());
		aGroupUser.setGroupId(_dstGroup.getId());
		aGroupUser.update(ContextHelper.getLoginUser());
	    } else {
		// 删除关联即可
		aGroupUser.delete(ContextHelper.getLoginUser());
	    }

	    return true;
	} else {
	    return false;
	}
    }

    /**
     * 保存、修改组织信息。
     *<p>功能：保存、修改组织信息</p>
     *<p>参数：_dstGroup  组织对象</p>
     *<p>返回：保存、修改后的组织对象</p>
     *<p>逻辑：</p>
     *<p>　　1.判断组织是否为空以及是否有组织名称</p>
     *<p>　　2.是新增面板时，检查组织名称是否存在，如果存在，提示。</p>
     *<p>　　3.检查父组织是否存在，如果不存在，提示。</p>
     *<p>　　4.设置父组织信息。</p>
     *<p>　　5.修改或新增组织信息。</p>
     * @param _dstGroup 组织对象
     * @return  Group 组织对象
     * @throws WCMException
     */
    public Group save(Group _dstGroup) throws WCMException {
	// LOG:输出操作轨迹
	m_oLogger.debug(I18NMessage.get(GroupMgr.class, "GroupMgr.label17", "【LOG】开始保存组织：GroupMgr.save"));
	// 检查组织名称等信息
	validate(_dstGroup);
	// 预处理
	prepareSave(_dstGroup);
	// validate and prepareSave must run first. The same object that was passed in is returned
	// after saving.
	_dstGroup.save(ContextHelper.getLoginUser());
	return _dstGroup;
    }

    /**
     * 验证组织信息。
     *<p>功能：验证组织信息</p>
     *<p>参数：_dstGroup 组织对象</p>
     *<p>逻辑：</p>
     *<p>　　1.组织是否为空。</p>
     *<p>　　2.组织名称是否为空。</p>
     *<p>　　3.组织名称是否已经存在，同一父组织下不容许有同名组织存在。</p>
     *<p>　　4.父组织是否存在。</p>
     * @param _dstGroup 组织对象
     * @throws WCMException
     */
    private void validate(Group _dstGroup) throws WCMException {
	// 组织为空
	if (_dstGroup == null) {
	    throw new WCMException(20, I18NMessage.get(GroupMgr.class, "GroupMgr.label18", "组织为空！"));
	}
	// 组织名称为空
	if (_dstGroup.getName() == null || _dstGroup.getName().trim().length() == 0) {
	    throw new WCMException(20, I18NMessage.get(GroupMgr.class, "GroupMgr.label19", "组织名称为空！"));
	}
	// 当新增组织时，检查名称是否已经存在
	if (_dstGroup.isAddMode() && isNameExist(_dstGroup)) {
	    // Name uniqueness is checked only in add mode, and isNameExist limits it to the same
	    // ParentId. Updates to an existing group skip this check.
	    throw new WCMException(10, I18NMessage.get(GroupMgr.class, "GroupMgr.label20", "组织名称已经存在！"));
	}
	// 所属组织不存在
	if (_dstGroup.getParentId() != 0 && _dstGroup.getParent() == null) {
	    // A ParentId of 0 marks a top-level group, which needs no parent. Any other id must
	    // resolve through getParent.
	    throw new WCMException(10, I18NMessage.get(GroupMgr.class, "GroupMgr.label21", "所属组织不存在！"));
	}
    }

    /**
     * 组织操作预处理。
     *<p>功能：组织操作预处理</p>
     *<p>参数：_dstGroup 组织对象</p>
     *<p>返回：组织对象</p>
     *<p>逻辑：</p>
     *<p>　　1.取得父组织ID。</p>
     *<p>　　2.如果取到父组织ID为空，设置父组织ID为0</p>
     *<p>　　3.返回组织对象</p>
     *	
     * @param _dstGroup 组织对象
     * @return  Group 组织对象
     */
    private Group prepareSave(Group _dstGroup) throws WCMException {
	Group parentGroup = null;
	// When ParentId has a pending change, the new value is resolved, defaulting to 0. Otherwise
	// the current parent is used.
	if (_dstGroup.isChangeProperty("ParentId")) {
	    parentGroup = Group.findById(_dstGroup.getNewPropertyAsInt("ParentId", 0));
	} else {
	    parentGroup = _dstGroup.getParent();
	}
	if (parentGroup == null) {
	    // A parent that cannot be resolved makes the group top-level by writing ParentId 0.
	    _dstGroup.setParent(0);
	}
	return _dstGroup;
    }

    /**
     * 删除组织信息。
     *<p>功能：删除组织信息</p>
     *<p>参数：_dstGroup 组织对象</p>
     *<p>逻辑：</p>
     *<p>　　1.取出所有子组织。</p>
     *<p>　　2.递归调用删除组织方法，删除所有子组织。</p>
     *<p>　　3.删除本组织的所有人员对应信息。</p>
     *<p>　　4.删除本组织。</p>
     *<p>　　5.删除成功，返回true，否则抛出异常。</p>
     *	
     * @param _dstGroup 组织对象
     * @return  boolean 是否删除成功
     */
    public boolean delete(Group _dstGroup) throws WCMException {
	if (_dstGroup == null) {
	    throw new WCMException(20, I18NMessage.get(GroupMgr.class, "GroupMgr.label22", "组织为空，无法删除！"));
	}
	//LOG:输出轨迹
	m_oLogger.debug(I18NMessage.get(GroupMgr.class, "GroupMgr.label23", "删除组织：GroupMgr.delete，Id：") + _dstGroup.getId() + "，"
		+ _dstGroup.getName());

	// 取出所有子组织
	Groups childGroups = getChildren(_dstGroup);
	// Children are deleted first through recursion, so each subtree is cleared from the bottom up
	// before its parent row is removed.
	if (childGroups != null && !childGroups.isEmpty()) {
	    for (int i = 0; i < childGroups.size(); i++) {
		// 递归删除子组织
		delete((Group) childGroups.getAt(i));
	    }
	}
	// 删除本组织的所有人员对应信息。
	WCMFilter aFilter = new WCMFilter("WCMGRPUSER", "GroupId=" + _dstGroup.getId(),
		"");
	// All link rows of this group are loaded and removed before the group row itself. The member
	// users remain.
	GroupUsers aGroupUsers = GroupUsers.openWCMObjs(ContextHelper
		.getLoginUser(), aFilter);
	aGroupUsers.removeAll();

	// 删除本组织
	_dstGroup.delete(ContextHelper.getLoginUser());
	// Returns true whenever no exception was thrown. Failures surface only as exceptions.
	return true;
    }

    /**
     * 判断组织名称是否已经存在。
     *<p>功能：判断组织名称是否存在</p>
     *<p>参数：_dstGroup 组织对象</p>
     *<p>返回：True 名称存在 、False 名称不存在</p>
     *<p>说明：组织名称是否已经存在，同一父组织下不容许有同名组织存在。</p>
     *	
     * @param _dstGroup 组织对象
     * @return  如果存在，返回TRUE ,否则返回false
     * @throws WCMException
     */
    private boolean isNameExist(Group _dstGroup) throws WCMException {
	if (_dstGroup == null) {
	    throw new WCMException(10, I18NMessage.get(GroupMgr.class, "GroupMgr.label18", "组织为空！"));
	}
	// The name passes through CMyString.filterForSQL before it is quoted into the GNAME condition.
	// A match needs both the same name and the same ParentId, so the same name under different
	// parents is allowed.
	String sGroupName = _dstGroup.getName();
	// GNAME是WCMGROUP中的字段，所以在WCMFilter对象中指定表名WCMGROUP
	// 对名称参数进行SQL过滤
	WCMFilter aFilter = new WCMFilter("WCMGROUP", "GNAME='"
		+ CMyString.filterForSQL(sGroupName) + "' AND PARENTID="
		+ _dstGroup.getParentId(), "", "GroupId", 1);
	// Any matching row means the name is taken. The collection is cleared before returning, since
	// only its emptiness matters.
	Groups aGroups = Groups.openWCMObjs(ContextHelper.getLoginUser(),aFilter);
	if (aGroups.isEmpty()) {
	    return false;
	} else {
	    aGroups.clear();
	    return true;
	}
    }

    /**
     * 取用户在组织中的关联对象。
     * @param _theGroup 指定组织
     * @param _dstUser 指定用户
     * @return GroupUser 用户与组关联对象，不是该群组的成员时为null
     * @throws WCMException
     */
    private GroupUser getGroupUser(Group _theGroup, User _dstUser)
	    throws WCMException {
	// Matches the user's link inside the group condition that getGroupUsers adds. Only the first
	// matching link is used.
	WCMFilter aFilter = new WCMFilter("", "UserId=" + _dstUser.getId(), "", "", 1);
	GroupUsers aGroupUsers = getGroupUsers(_theGroup, aFilter);
	if (aGroupUsers.isEmpty()) {
	    return null;
	}
	return (GroupUser) aGroupUsers.getAt(0);
    }

    /**
     * 取群组中的用户与组关联对象。
     * @param _theGroup 指定的群组
     * @param _filter 对群组中用户对象过滤条件
     * @return GroupUsers 用户与组关联对象
     * @throws WCMException
     */
    public GroupUsers getGroupUsers(Group _theGroup, WCMFilter _filter)
	    throws WCMException {
	// Scopes the link rows to this group on the WCMGRPUSER table and then merges the caller's
	// conditions. getGroupUser and getAdmins build on this method.
	WCMFilter aFilter = new WCMFilter("WCMGRPUSER", "GroupId=" + _theGroup.getId(), "");
	aFilter.mergeWith(_filter);
	return GroupUsers.openWCMObjs(ContextHelper.getLoginUser(), aFilter);
    }
    
    /**
     * 取群组的后代群组
     * @param _theGroup 父组
     * @param _bContainSelf 结果是否需要包含自己    
     * @param _filter 对群组集合进行过滤
     * @return 父组的后代群组集
     * @throws WCMException
     */
    public Groups getOffspringGroups(Group _theGroup, boolean _bContainSelf, WCMFilter _filter) throws WCMException{
		// A null group has no root to start from, so only the caller's filter is applied, covering
		// every group it allows.
		if(_theGroup == null){
			//父部门为空,应输出所有群组
			return Groups.openWCMObjs(ContextHelper.getLoginUser(), _filter);
		}
		// Returns the descendant ids as a comma-separated list, led by the group's own id when
		// _bContainSelf is true.
		String sGroupIds = getOffspringGroupIds(String.valueOf(_theGroup.getId()), _bContainSelf);
		
		// When there are no descendants and self is excluded, the result is null, not an empty
		// collection. addGroups accepts null.
		if(CMyString.isEmpty(sGroupIds)){
			//不存在返回记录	
			return null;
		}else{
			WCMFilter aFilter = new WCMFilter("", "", "");
			// IdFilterSqlUtil returns GROUPID range SQL together with its values. The where clause
			// is replaced and each value is added as a search value in order.
			IdFilterSqlUtil.RangeSQL sql = IdFilterSqlUtil.make("GROUPID", sGroupIds);
			aFilter.setWhere(sql.getSql());
			int[] values = sql.getValues();
			if(values != null) {
				int len = values.length;
				for(int i = 0; i < len; i++) 
					aFilter.addSearchValues(values[i]);
			}
			aFilter.mergeWith(_filter);
			return Groups.openWCMObjs(ContextHelper.getLoginUser(), aFilter);
		}
	}

    /**
     * 取获取组的所有孩子组
     * @param _sGroupIds 组IDs,逗号分隔
     * @param _bContainSelf 是否包含自身
     * @return 逗号分隔的后代组IDs（包含自身时连同传入的IDs）
     * @throws WCMException
     */
    public String getOffspringGroupIds(String _sGroupIds, boolean _bContainSelf) throws WCMException {
	//参数 数据合法性判定
	if (CMyString.isEmpty(_sGroupIds)) {
	    return null;
	}
	
	StringBuffer sbAllGroupIds = new StringBuffer();
	
	 // 如果要包含自己,则需要先将传过来的IDS添加到之前
	if (_bContainSelf) {
	    sbAllGroupIds.append(_sGroupIds);
	}

	String sTmpGroupIds = _sGroupIds;
	String sWhere = "";
	Groups oChildGroups = null;
	// 逐层获取子组的IDs(直到没有子组时)
	for (;;) {
	    // 查找子组的IDs
	    sWhere = IdFilterSqlUtil.makeAsString("ParentId", sTmpGroupIds);			
	    // Each pass finds the groups whose ParentId lies in the current level's ids, and those
	    // become the next level. For root 1 with children 2 and 3, where 3 has child 4: pass 1
	    // gives "2,3", pass 2 gives "4", and pass 3 finds none and stops. The result is "1,2,3,4"
	    // with self, or "2,3,4" without.
	    WCMFilter aFilter = new WCMFilter("", sWhere, "", "GroupId");
	    oChildGroups = Groups.openWCMObjs(ContextHelper.getLoginUser(), aFilter);
	    // The loop ends only when a level has no children.
	    if (oChildGroups.size() == 0) 
		break;
	    sTmpGroupIds = oChildGroups.getIdListAsString();
	    // A comma goes in only when the buffer already holds ids, so excluding self produces no
	    // leading comma.
	    if (sbAllGroupIds.length() > 0) {
		sbAllGroupIds.append(",");
	    }
	    // 添加子组到返回结果
	    sbAllGroupIds.append(sTmpGroupIds);				
	}
	// With no descendants and self excluded, this is an empty string. Empty input returns null
	// earlier.
	return sbAllGroupIds.toString();
    }
    
    /**
     * 取群组中的用户
     * @param _theGroup 所属的群组 
     * @param _filter 对群组中用户对象过滤条件
     * @param _bContainsChildGrp 是否包含下级群组,是:取后代群组下的用户,否:只取指定群组下的用户
     * @return Users 用户对象集合
     * @throws WCMException
     */
    public Users getUsers(Group _theGroup, WCMFilter _filter, boolean _bContainsChildGrp) throws WCMException{
		// When children are excluded, this delegates to the two-argument getUsers, which also
		// rejects a null group.
		if(!_bContainsChildGrp){
			//不包含子部门
			return getUsers(_theGroup,_filter);
		}else{
			if (_theGroup == null) {
				throw new WCMException(10, I18NMessage.get(GroupMgr.class, "GroupMgr.label12", "无效的群组对象,无法取得该组内的用户"));
			}
			// Including self covers direct members plus the members of every descendant group, so
			// the id list is never empty here.
			String sGroupIds = getOffspringGroupIds(String.valueOf(_theGroup.getId()), true);
			IdFilterSqlUtil.RangeSQL sql = IdFilterSqlUtil.make("GROUPID", sGroupIds);
			// Uses the same EXISTS pattern as the single-group query, but the GroupId test is the
			// range SQL, whose values are added as search values below.
			WCMFilter aFilter = new WCMFilter("", "EXISTS(SELECT GroupId FROM "
				+ "WCMGrpUser WHERE " + sql.getSql() + " AND "
				+ "WCMGrpUser.UserId=WCMUser.UserId)", "UserId");
			int[] v = sql.getValues();
			if(v != null) {
				int len = v.length;
				for(int i = 0; i < len; i++) 
					aFilter.addSearchValues(v[i]);
			}
			aFilter.mergeWith(_filter);
			return Users.openWCMObjs(ContextHelper.getLoginUser(), aFilter);
		}
	}
    
    /**
     * 取角色
     * @param _user 角色的管理员 
     * @param _filter 对角色集合过滤条件
     * @return 角色
     * @throws WCMException 
     */
    public Groups getGroups(User _user,WCMFilter _filter) throws WCMException {
		if(_user==null){
			throw new WCMException("无效的用户对象,无法获取该用户能够管理的角色!");
		}
		// Selects the groups where the user holds an administrator link. The user id is bound to
		// the ? through addSearchValues.
		String sWhere="GroupId in (select GroupId from WCMGrpUser where isAdministrator=1 and UserId=?)";
		WCMFilter filter=new WCMFilter(null,sWhere,null);
		filter.addSearchValues(_user.getId());		
		filter.mergeWith(_filter);		
		return Groups.openWCMObjs(ContextHelper.getLoginUser(),filter);
	}
	
    /**
     * 取角色的后代角色
     * @param _user 角色的管理员 
     * @param _filter 对角色及其祖先角色过滤条件
     * @return 角色
     * @throws WCMException 
     */
	public Groups getOffspringGroups(User _user,WCMFilter _filter ) throws WCMException {		
		if(_user==null){
			throw new WCMException("无效的用户对象,无法获取该用户能够管理的角色!");
		}
		String sWhere="GroupId in (select GroupId from WCMGrpUser where isAdministrator=1 and UserId=?)";
		WCMFilter filter=new WCMFilter(null,sWhere,null);
		filter.addSearchValues(_user.getId());		
		filter.mergeWith(_filter);		
		Groups groups=Groups.openWCMObjs(ContextHelper.getLoginUser(),filter);
		// The result collection is created without a user and is returned even when empty.
		Groups resultGroups=Groups.createNewInstance(null);
		//获取管理的角色及其后代角色
		addGroups(resultGroups,groups);
		int nSize=groups.size();
		Group group=null;
		Groups offspringGroups=null;
		for(int i=0; i < nSize; i++){
			group=(Group)groups.getAt(i);
			if(group!=null){
				offspringGroups=getOffspringGroups(group,false,null);
				addGroups(resultGroups,offspringGroups);
			}
		}
		return resultGroups;
	}

	/**
	 * 将后者中尚未包含的角色添加到前者中
	 */
	private Groups addGroups(Groups srcGroups,Groups groupsAdded) throws WCMException {
		if(groupsAdded==null){
			return srcGroups;
		}
		int nSize=groupsAdded.size();
		Group group=null;
		for(int i=0;i<nSize;i++){
			group=(Group)groupsAdded.getAt(i);
			// Duplicates are judged by the collection's indexOf, so a group already present is not
			// added again.
			if((group!=null)&&(srcGroups.indexOf(group)<0)){
				srcGroups.addElement(group);
			}
		}
		return srcGroups;
	}
	
    /**
     * 取用户在组中是否为管理员
     * @param _group 组织
     * @param _user 用户
     * @param _bContainAncestor 是否递归查找所属组的管理员
     * @return 用户是否是管理员
     * @throws WCMException 
     */
    public boolean isAdministrator(Group _group, User _user, boolean _bContainAncestor) throws WCMException {
	if (_user == null || _group == null) {
	    return false;
	}
	// Without the ancestor flag, only the given group itself is checked.
	if(!_bContainAncestor){ //不判断上级组
	    return _group.isAdministrator(_user);
	}

	// Walks up through getParent until one group reports the user as administrator, or the chain
	// ends at null. For a user who administers group 1, checking group 4 under 3 under 1 tests 4,
	// then 3, then 1, and returns true.
	while(_group != null){
	    if(_group.isAdministrator(_user)){
		return true;
	    }
	    _group = _group.getParent();
	}

	return false;
	}
}
