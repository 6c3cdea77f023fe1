/*
 * Manages roles, their user memberships and right templates through WCMFilter queries on the
 * persistent collections. Each query builds a where clause with ? placeholders, adds search values
 * in the same order, merges the caller's filter and opens the collection with a null user. Writes
 * are made as the logged-in user from ContextHelper. Changing a template's RightValue pushes the
 * new value into each Right tied to a role using that template, and a template with any such Right
 * cannot be deleted.
 */
package com.calbedor.auth;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.RoleMgr;
import com.calbedor.cms.auth.persistent.Right;
import com.calbedor.cms.auth.persistent.Rights;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.RoleUser;
import com.calbedor.cms.auth.persistent.RoleUsers;
import com.calbedor.cms.auth.persistent.Roles;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.ParameterError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.Report;

import org.apache.log4j.Logger;

public class NewRoleMgr implements IRoleMgr {
	private static Logger logger = Logger.getLogger(NewRoleMgr.class);

	/**
	 * Obtained from DreamFactory by id when the manager is built; used to list a role's users in
	 * delete(Role) and to remove one membership.
	 */
	private RoleMgr m_oRoleMgr = (RoleMgr) DreamFactory.createObjectById("RoleMgr");
	/**
	 * Also from DreamFactory; only save(Role) uses it.
	 */
	private IGovRightMgr govRightMgr = (IGovRightMgr) DreamFactory.createObjectById("IGovRightMgr");
		
	@Override
	public Roles queryRoles(WCMFilter _filter) throws Exception {		
		return Roles.openWCMObjs(null, _filter);		
	}	
	
	@Override
	public Roles querySystemRoles(WCMFilter _filter) throws Exception {
		// Type 0 with objId -1 leaves out the ObjId condition, so only ObjType=0 is matched.
		return queryRoles(0, -1, _filter);
	}
	/**
	 * 获取系统或者相关应用的角色
	 * @param _obj
	 * @param _filter
	 * @return
	 * @throws Exception
	 */
	@Override
	public Roles queryRoles(CMSObj _obj, WCMFilter _filter) throws Exception {		
		return queryRoles(_obj.getWCMType(), _obj.getId(), _filter);
	}
	/**
	 * 获取系统或者相关应用的角色
	 * @param objType
	 * @param _filter
	 * @return
	 * @throws Exception
	 */
	@Override
	public Roles queryRoles(int objType, WCMFilter _filter) throws Exception {
		return queryRoles(objType, -1, _filter);
	}
	/**
	 * 获取系统或者相关应用的角色
	 * @param objType
	 * @param objId
	 * @param _filter
	 * @return
	 * @throws Exception
	 */
	@Override
	public Roles queryRoles(int objType, int objId, WCMFilter _filter) throws Exception {
		// The filter starts empty; conditions are added only for objType >= 0, and ObjId only when
		// objId > 0. Example: (5, 12) gives "ObjType=? and ObjId=?" bound to 5 and 12, (5, 0)
		// gives "ObjType=?" alone, and (-1, 12) sets no where, leaving only the caller's filter.
		WCMFilter filter = new WCMFilter("", "", "");
		StringBuilder where = new StringBuilder();
		if (objType >= 0) {
			where.append("ObjType=?");
			filter.addSearchValues(objType);
			if (objId > 0) {
				where.append(" and ObjId=?");
				filter.addSearchValues(objId);
			}
			filter.setWhere(where.toString());
		}
		filter.mergeWith(_filter);
		return queryRoles(filter);
	}	
		
	@Override
	public Roles queryRoles(CMSBaseObjs _objs, WCMFilter _filter) throws Exception {
		WCMFilter filter = new WCMFilter("", "", "");
		StringBuffer sbWhere = new StringBuffer("ObjType=? and ObjId in(");		
		int nSize = _objs.size(), i = 0;
		boolean bFirstFind = false;
		CMSObj obj;
		// Null entries are skipped; the ObjType value is bound once, from the first non-null
		// object, so every id is matched under that one type. Example: objects A(type 5, id 7),
		// null, B(id 9) give "ObjType=? and ObjId in(?,?)" bound to 5, 7, 9.
		for(i = 0; i < nSize; i++) {
			obj = (CMSObj)_objs.getAt(i);
			if(obj == null) continue;
			if(!bFirstFind) {
				bFirstFind = true;
				filter.addSearchValues(obj.getWCMType());
			} else {
				sbWhere.append(",");
			}
			sbWhere.append("?");
			filter.addSearchValues(obj.getId());
		}
		sbWhere.append(")");
		filter.setWhere(sbWhere.toString());
		// With no non-null object the built "in()" clause is dropped and an empty Roles is
		// returned without a query.
		if(bFirstFind == false) {
			return new Roles(null);
		}
		
		filter.mergeWith(_filter);
		return queryRoles(filter);		
	}

	@Override
	public Users queryUsers(Role _role, WCMFilter _filter) throws Exception {
		// Matches users having a WCMRoleUser row that links their UserId to the role id bound
		// below.
		WCMFilter filter = new WCMFilter("", "exists(select 1 "
				+ "from WCMRoleUser where WCMRoleUser.UserId=WCMUser.UserId and  WCMRoleUser.RoleId=?)", "");
		filter.addSearchValues(_role.getId());
		filter.mergeWith(_filter);
		return Users.openWCMObjs(null, filter);		
	}	
	
	@Override
	public RightTemplate findRightTemplateByRole(Role role) throws Exception {
		// A stored template is looked up only for a saved role (id > 0) whose RightTemplateId is
		// positive; otherwise a new unsaved template is returned.
		if (role != null && role.getId() > 0 && role.getRightTemplateId() > 0) {
			return RightTemplate.findById(role.getRightTemplateId());
		}
		return RightTemplate.createNewInstance();
	}	
	
	@Override
	public RightTemplates queryRightTemplates(WCMFilter _filter) throws Exception {
		return RightTemplates.openWCMObjs(null, _filter);
	}

	@Override
	public RightTemplates queryRightTemplates(CMSObj _obj, WCMFilter _filter) throws Exception {
		WCMFilter filter = new WCMFilter("", "ObjType=? and ObjId=?", "");
		filter.addSearchValues(_obj.getWCMType());
		filter.addSearchValues(_obj.getId());
		filter.mergeWith(_filter);
		return queryRightTemplates(filter);
	}	
	
	@Override
	public RightTemplates querySystemTemplates(WCMFilter _filter) throws Exception {
		// System templates are those with ObjType 0, written as a literal so no search value is
		// added.
		WCMFilter filter = new WCMFilter("", "ObjType=0", "");		
		filter.mergeWith(_filter);
		return queryRightTemplates(filter);
	}
	
	@Override
	public Role save(Role role) throws Exception {
		role.save(ContextHelper.getLoginUser());
		// The sync runs after the role is stored, so it works on the saved role.
		govRightMgr.syncRight(role);
		return role;
	}
	
	@Override
	public Report addRoleUser(Role _role, User _user) throws Exception {		
		Report report = new Report(String.format("添加用户[%s]到角色[%s]", _user.getName(), _role.getName()));
		// An existing membership is not inserted again: the report gets type 5, the detail "user
		// already exists" and the user as related object.
		if(existsRoleUser(_role,_user)){
			report.setType(5);
			report.setRportDetail("用户已存在");
			report.setRelateObject(_user);
			return report;
		}
		RoleUser newRoleUser = RoleUser.createNewInstance();
		newRoleUser.setRoleId(_role.getId());
		newRoleUser.setUserId(_user.getId());
		newRoleUser.setCrUser(ContextHelper.getLoginUser());
		newRoleUser.setSiteId(-1);
		newRoleUser.insert(ContextHelper.getLoginUser());
		report.setRelateObject(_user);
		return report;		
	}	
	
	@Override
	public RightTemplate save(RightTemplate _oRightTemplate) throws Exception {
		// Captured before save: right records are left alone for a new template or when RightValue
		// has no pending change.
		boolean bNotSynUpdateRight = (_oRightTemplate.isAddMode() || !_oRightTemplate.isChangeProperty(
				"RightValue"));
		User currUser = ContextHelper.getLoginUser();
		_oRightTemplate.save(currUser);
		if(bNotSynUpdateRight) {
			return _oRightTemplate;
		}
		Rights rights = findRelateRights(_oRightTemplate);
		Right right;
		String sNewRightValue = _oRightTemplate.getRightValue();
		// Each related Right is locked for the current user via validCanEditAndLock, given the
		// template's value and saved; null entries are skipped.
		for(int i = 0, nSize = rights.size(); i < nSize; i++) {
			right = (Right)rights.getAt(i);
			if(right == null) continue;
			right.validCanEditAndLock(currUser);
			right.setNewValue(sNewRightValue);
			right.save(currUser);
		}
		return _oRightTemplate;
	}
	
	@Override
	public boolean delete(Role _role) throws Exception {
		// Every RoleUser row of the role goes before the role itself, as in RoleMgr.delete.
		RoleUsers oRoleUsers = m_oRoleMgr.getRoleUsers(_role, null);
		// Size is read on each pass and null entries are skipped; the result is true whenever no
		// exception is thrown.
		for (int i = 0; i < oRoleUsers.size(); i++) {
			RoleUser oRoleUser = (RoleUser) oRoleUsers.getAt(i);
			if (oRoleUser != null)
				oRoleUser.delete(ContextHelper.getLoginUser());
		}
		_role.delete(ContextHelper.getLoginUser());
		return true;
	}

	@Override
	public boolean removeRoleUser(Role _role, User _user) throws Exception {		
		// RoleMgr takes the user first and the role second.
		return m_oRoleMgr.removeUser(_user, _role);
	}	
	@Override
	public boolean delete(RightTemplate _oRightTemplate) throws Exception {
		Rights rights = findRelateRights(_oRightTemplate);
		// Any Right still tied to a role using this template blocks deletion with a
		// ParameterError.
		if(!rights.isEmpty()) {
			throw new ParameterError("有角色在使用权限模板，不允许删除！");
		}
		User currUser = ContextHelper.getLoginUser();
		_oRightTemplate.delete(currUser);
		return true;
	}
	/**
	 * 判断RoleUser是否存在
	 * @param _theRole
	 * @param _dstUser
	 * @return
	 * @throws WCMException
	 */
	protected boolean existsRoleUser(Role _theRole, User _dstUser) throws WCMException {
		// Reads one integer for rows matching user and role; values are bound UserId first, then
		// RoleId, to follow the placeholders.
		WCMFilter filter = new WCMFilter("WCMROLEUSER", "UserId"
				+ "=? AND " + "RoleId" + "=?", "", "1");
		filter.addSearchValues(_dstUser.getId());
		filter.addSearchValues(_theRole.getId());
		return (DBManager.getDBManager().sqlExecuteIntQuery(filter) > 0);		
	}	

	/**
	 * Builds a new Right with the role as operator on the role's own object and the template's
	 * value; if the template is missing it logs an error and returns null, saving nothing.
	 */
	protected Right createRightFromObjectRole(Role _role) throws WCMException {
		User loginUser = ContextHelper.getLoginUser();
		RightTemplate oRightTemplate = RightTemplate.findById(_role.getRightTemplateId());
		if(oRightTemplate == null) {
			String logDesc = "The Right Template[" + _role.getRightTemplateId() + "] of Role[" + _role + "] not found !";
			logger.error(logDesc);
			return null;
		}
		// create new and init 
		Right right = Right.createNewInstance();
		right.setOperator(_role);
		right.setObject(_role.getObjType(), _role.getObjId());
		right.setNewValue(oRightTemplate.getRightValue());
		right.save(loginUser);
		return right;
	}
	/**
	 * 同步角色到权限中
	 * @param _role
	 * @return
	 * @throws WCMException
	 */
	protected Right synObjectRoleToRight(Role _role) throws WCMException {
		User loginUser = ContextHelper.getLoginUser();
		// Unlike createRightFromObjectRole, an existing Right is required; a missing Right or
		// template is logged and gives null, otherwise the Right is locked, set to the template's
		// value and saved.
		Right right = findRightByObjectRole(_role);
		if(right == null) {
			String logDesc = "The Relate Right of Role[" + _role + "] is Error !";
			logger.error(logDesc);
			return null;
		}
		RightTemplate oRightTemplate = RightTemplate.findById(_role.getRightTemplateId());
		if(oRightTemplate == null) {
			String logDesc = "The Right Template[" + _role.getRightTemplateId() + "] of Role[" + _role + "] not found !";
			logger.error(logDesc);
			return null;
		}
		
		right.validCanEditAndLock(loginUser);
		right.setNewValue(oRightTemplate.getRightValue());
		right.save(loginUser);
		return right;
	}	
	/**
	 * 根据角色获取权限记录
	 * @param _role
	 * @return
	 * @throws WCMException
	 */	
	protected Right findRightByObjectRole(Role _role) throws WCMException {
		// OprType is bound to 203 ahead of the role id and the role's ObjType and ObjId; only one
		// row is fetched and the first, or null, is returned.
		WCMFilter filter = new WCMFilter("", "OprType" + "=? and " + "OprId"
				+ "=? and " + "ObjType" + "=? and " + "ObjId" + "=?", "");
		filter.addSearchValues(203);
		filter.addSearchValues(_role.getId());
		filter.addSearchValues(_role.getObjType());
		filter.addSearchValues(_role.getObjId());
		filter.setMaxRowNumber(1);
		Rights rights = Rights.openWCMObjs(null, filter);
		if (rights.isEmpty()) {
			return null;
		}
		Right right = (Right)rights.getAt(0);
		return right;
	}
	/**
	 * 获取相关权限记录
	 * @param _oRightTemplate
	 * @return
	 * @throws WCMException
	 */
	protected Rights findRelateRights(RightTemplate _oRightTemplate) throws WCMException {
		// Selects Rights with OprType 203 whose OprId, ObjId and ObjType match a WCMRole that uses
		// this template id.
		WCMFilter filter = new WCMFilter("", "OprType=? and " +
				"exists(select 1 from WCMRole b where b.RightTemplateId" +
				"=? and b.RoleId=WCMRight.OprId and " +
				"b.ObjId=WCMRight.ObjId and b."
				+ "ObjType=WCMRight.ObjType)", "");
		filter.addSearchValues(203);				
		filter.addSearchValues(_oRightTemplate.getId());
		Rights rights = Rights.openWCMObjs(null, filter);
		return rights;
	}
	
	@Override
	public Roles queryRolesUseRightTemplate(RightTemplate _oRightTemplate, WCMFilter _filter) throws Exception {
		WCMFilter filter = new WCMFilter("", "RightTemplateId" + "=?", "");
		filter.addSearchValues(_oRightTemplate.getId());
		filter.mergeWith(_filter);
		return Roles.openWCMObjs(null, filter);		
	}
}
