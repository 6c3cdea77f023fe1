/*
 * Answers whether a user, group, role or other member may see or operate on an object, using an
 * in-memory map of direct grants read from the XWCMOBJECTMEMBER table. Each value packs Visible as
 * 1 and DoOperation as 2, so 3 means both. A user check tries the user's own grant, then each
 * group with its parent chain, then each non-system role. The map is loaded lazily under a lock
 * and published whole. Notifications for added, changed and deleted ObjectMember and Right records
 * keep the map and the table in step, and a Right grant on a channel also marks each host up to
 * the site as visible.
 */
package com.calbedor.cms.auth.domain;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.ObjectMember;
import com.calbedor.cms.auth.persistent.ObjectMembers;
import com.calbedor.cms.auth.persistent.Right;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.Roles;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * Each instance holds one shared grant map that every check reads; clear and reinit drop it, so
 * the next access reloads it from the database.
 */
public class ObjectMemberMgr implements IObjectMemberMgr {
	/**
	 * 擁有可見權限的標識常量
	 */
	private static final int MEMBER_RIGHT_VISIBLE = 1;

	/**
	 * 擁有可操作權限的標識常量
	 */
	private static final int MEMBER_RIGHT_OPERATION = 2;

	/**
	 * 直接授權 cache
	 */
	private volatile HashMap m_hMemberCache = null;
	
	/**
	 * constructor
	 */
	public ObjectMemberMgr() {
		
	}

	/**
	 * 判斷用戶是否有編輯對象的權限.
	 * 用戶的權限可能來自于用戶自身,也可能來自于用戶所在的組或角色或父組。
	 * 
	 * @param user User
	 * @param nobjType int
	 * @param nobjId int
	 * @return @throws WCMException
	 */
	public boolean canOperate(User user, int nobjType, int nobjId) throws WCMException {
		// The user's own grant is looked up first; only a packed value of 2 or 3 has DoOperation
		// set, so a row with only Visible (1) does not pass.
		Object oKey = makeKey(user, nobjType, nobjId);

		insureCacheLoaded();
		Integer vl = (Integer) loadedCache().get(oKey);
		if ((vl != null) && (vl.intValue() >= MEMBER_RIGHT_OPERATION)) //直接授权 
			return true;

		// Each group is checked together with its whole parent chain, so a grant on any ancestor
		// group lets the user operate.
		Groups groups = user.getGroups();
		int nLen = groups.size();
		
		if (nLen == 0) {
			//用户不在组里
		} else {
			for (int i = 0; i < nLen; i++) {
				Group group = (Group) groups.getAt(i);
				if (group == null)
					continue;
				if ( canOperate(group, nobjType, nobjId))
					return true;
			}
		}
		
		//用户的角色本地递归向下可继承
		Roles roles = user.getRoles();
		nLen = roles.size();
		if (nLen == 0) {
			//用户不在角色里
		} else {
			for (int i = 0; i < nLen; i++) {
				Role role = (Role) roles.getAt(i);
				if (role == null)
					continue;
				// System roles are skipped here, and the role overload would also return false for
				// them.
				if (role.isSystemRole()) //系统角色不向下继承权限
					continue; 
				if ( canOperate( role, nobjType, nobjId ) )
					return true;
			}
		}
			
		return false;
	}

    /**
     * 判断用户组是否能够操作某对象
     * @param group
     * @param nobjType
     * @param nobjId
     * @return
     * @throws WCMException
     */
    public boolean canOperate(Group group, int nobjType, int nobjId) throws WCMException {
		// A null group ends the parent walk and also guards direct callers.
		if(group == null) return false;
		
		insureCacheLoaded();	
		Object oKey = makeKey(group, nobjType, nobjId);
		Integer o = (Integer) loadedCache().get(oKey);

		int value = 0;
		if (o != null)
			value = o.intValue();
		if (value >= MEMBER_RIGHT_OPERATION)
			return true;
			
		// A parent id of zero or less marks a top-level group and stops the recursion; otherwise
		// the check climbs one level per call. For example, a grant of 2 on group A lets child B
		// and grandchild C operate.
		if (group.getParentId() <= 0)
			return false;

		return canOperate(group.getParent(), nobjType, nobjId);
	}

	/**
	 * 判断角色是否有編輯對象的權限.
	 * @param role Role
	 * @param nobjType int
	 * @param nobjId int
	 * @return @throws WCMException
	 */
	public boolean canOperate(Role role, int nobjType, int nobjId) throws WCMException {
		if (role.isSystemRole()) //系统角色不向下继承
			return false;
			
		Object oKey = makeKey(role, nobjType, nobjId);
		insureCacheLoaded();
		Integer vl = (Integer) loadedCache().get(oKey); //直接授权
		if (vl == null)
			return false;
		return (vl.intValue() >= MEMBER_RIGHT_OPERATION);
	}
	
	/**
	 * 判断用户或其他成员对象是否能够操作目标对象
	 * @param sourceObj 用户或其他成员对象
	 * @param objType 要检测的对象类型
	 * @param objId 要检测的对象ID
	 * @return
	 * @throws WCMException
	 */
    public boolean canOperate(CMSObj sourceObj, int objType, int objId) throws WCMException{   	
    	// Users go to the user overload so that group and role grants count; any other member,
    	// including a group, is judged only on its own direct grant, without the parent walk.
    	if(sourceObj instanceof User){
    		return canOperate((User)sourceObj, objType, objId);
    	}else{
    		Object oKey = makeKey(sourceObj, objType, objId);
    		insureCacheLoaded();
    		Integer vl = (Integer) loadedCache().get(oKey);
    		if (vl == null){
    			return false;
    		}else{
    			return (vl.intValue() >= MEMBER_RIGHT_OPERATION);
    		}
    	}
    }

    /**
	 * 判断用户是否有对象的可见权限.
	 * 用户的可见权限可能来自于用户自身,也可能来自于用户所在的组或角色或父组。
	 * 
	 * @param user User
	 * @param nobjType int
	 * @param nobjId int
	 * @return Whether is Visible
	 * @throws WCMException 
	 * @see ObjectMemberMgr#isVisible(Group, int, int)
	 */
	public boolean isVisible(User user, int nobjType, int nobjId) throws WCMException {
		insureCacheLoaded();

		Object oKey = makeKey(user, nobjType, nobjId);
		// Visibility needs a value of 1 or more, so a row with only DoOperation set (value 2) also
		// counts as visible.
		Integer vl = (Integer) loadedCache().get(oKey);
		//直接授权
		if (vl != null && vl.intValue() >= MEMBER_RIGHT_VISIBLE) {
			return true;
		} 

		Groups groups = user.getGroups();
		int nLen = groups.size();
		
		if (nLen == 0 ) {
			//用户不在组里
		} else {
			for (int i = 0; i < nLen; i++) {
				Group group = (Group) groups.getAt(i);
				if (group == null)
					continue;
				if ( isVisible(group, nobjType, nobjId))
					return true;
			}
		}
		
		//用户的角色本地递归向下可继承
		Roles roles = user.getRoles();
		nLen = roles.size();
		if (nLen == 0 ) {
			//用户不在角色里
		} else {
			for (int i = 0; i < nLen; i++) {
				Role role = (Role) roles.getAt(i);
				if (role == null)
					continue;
				if (role.isSystemRole()) //系统角色不向下继承权限
					continue;  
				if ( isVisible( role, nobjType, nobjId ) )
					return true;
			}
		}
		
		return false;
	}

	/**
	 * insureCacheLoaded
	 * @throws WCMException
	 */
	private void insureCacheLoaded() throws WCMException {
		// This is only a fast check; doStart checks again under its lock, so concurrent first
		// calls load the table once.
		if (m_hMemberCache == null)
			this.doStart();
	}

	/**
	 * Returns a loaded cache map, reading the field once per attempt.
	 */
	private HashMap loadedCache() throws WCMException {
		// The field is copied to a local because clear or reinit may null it at any moment; if
		// that happens, the loop reloads and reads again until it holds a map, so the caller never
		// gets null.
		HashMap cache = m_hMemberCache;
		while (cache == null) {
			this.doStart();
			cache = m_hMemberCache;
		}
		return cache;
	}

    /**
     * 判断组是否有可见权限.
     * @param group
     * @param nobjType
     * @param nobjId
     * @return
     * @throws WCMException
     */
    public boolean isVisible(Group group, int nobjType, int nobjId) throws WCMException {
		if(group == null) return false;
		insureCacheLoaded();
		Object oKey = makeKey(group, nobjType, nobjId);
		Integer o = (Integer) loadedCache().get(oKey);

		int value = 0;
		if (o != null)
			value = o.intValue();
		// Any value of 1, 2 or 3 passes; otherwise the parent group is tried, the same way
		// canOperate does it.
		if (value >= MEMBER_RIGHT_VISIBLE)
			return true;
			
		if (group.getParentId() <= 0)
			return false;

		return isVisible(group.getParent(), nobjType, nobjId);
	}
	


    /**
     * 判断角色是否对目标对象可见.
     * 
     * @param role Role
     * @param nobjType int
     * @param nobjId int
     * @return Whether is visible
     * @throws WCMException
     */
    public boolean isVisible(Role role, int nobjType, int nobjId) throws WCMException {
		if (role.isSystemRole()) //系统角色不向下继承
			return false;
		insureCacheLoaded();

		Object oKey = makeKey(role, nobjType, nobjId);
		Integer vl = (Integer) loadedCache().get(oKey); //直接授权
		if (vl == null)
			return false;

		return (vl.intValue() >= MEMBER_RIGHT_VISIBLE);
	}

	public boolean isVisible(CMSObj sourceObj, int objType, int objId) throws WCMException {  
	    insureCacheLoaded();
	    if(sourceObj instanceof User){
	    	return isVisible((User)sourceObj, objType, objId);
	    }else{
	    	// A non-user member, groups included, is judged only on its own row, with no parent
	    	// walk.
	    	Object oKey = makeKey(sourceObj, objType, objId);
			Integer vl = (Integer) loadedCache().get(oKey); //直接授权
			if (vl == null)
				return false;
			return (vl.intValue() >= MEMBER_RIGHT_VISIBLE);
	    }
	}
    
	/**
	 * 清除所有缓存
	 */
	public void clear() {
		// Dropping the reference is enough, because the next check or notification triggers a full
		// reload.
		if (m_hMemberCache != null) {
			m_hMemberCache = null;
		}
	}

	/**
	 * 初始化
	 */
	public boolean init() throws WCMException {
		return doStart();
	}

    /**
     * 实际上进行数据装载
     * @return
     * @throws WCMException
     */
    private synchronized boolean doStart() throws WCMException {
		// Checked again under the lock, so a caller that waited while another thread loaded the
		// map returns without running the query.
		if (m_hMemberCache != null)
			return true;

		// Rows go into a private map that is published only after the whole result set is read, so
		// readers never see a partly filled map; if the query fails, the field keeps its previous
		// value.
		HashMap backCache = new HashMap(100);

		String sql = "select MemberType, MemberId, ObjType, ObjId, Visible, DoOperation from XWCMOBJECTMEMBER";
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DBManager pool = DBManager.getDBManager();

		try {
			conn = pool.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setFetchSize(1000);
			rs = stmt.executeQuery();

			while (rs.next()) {
				Object oKey = makeKey(rs.getInt("MemberType"), rs.getInt("MemberId"), rs.getInt("ObjType"), rs.getInt("ObjId"));
				
				int vl = 0; 
				//可见性
				int visible = rs.getInt("Visible");
				// Any positive flag counts. For example, Visible 1 and DoOperation 1 give 1 + 2 =
				// 3, and Visible 0 with DoOperation 1 gives 2.
				if(visible > 0){
					vl += MEMBER_RIGHT_VISIBLE;
				}
				//可操作
				int doOpe = rs.getInt("DoOperation");
				if(doOpe > 0){
					vl += MEMBER_RIGHT_OPERATION;
				}
				backCache.put(oKey, new Integer(vl));
			}

		} catch (SQLException sqlE) {
			throw new WCMException("查询数据失败：SQL=" + sql, sqlE);
		} catch (Exception ex) {
			throw new WCMException("查询数据失败：SQL=" + sql, ex);

		} finally {
			if(conn != null)
				pool.freeConnection(conn);
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ex) {
					//nothing
				}
			}
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ex) {
					//nothing
				}
			}
		}

		// The volatile write makes the complete map visible to all threads at once.
		m_hMemberCache = backCache;
		return true;
	}

	/**
	 * 重新装入系统配置的缓存
	 */
	public boolean reinit() throws WCMException {
		// Nulling the field first forces doStart past its early return, so a fresh map is read;
		// threads that read in the meantime reload or wait on the same lock.
		if (m_hMemberCache != null) {
			m_hMemberCache = null;
		}
		return doStart();
	}
	
    /**
     * 监听增加对象事件，根据具体对象的类型进行事件的处理。
     * @param arg .
     * @throws WCMException
     */
	public void notifyOnAddObj(BaseObj arg) throws WCMException {
		// The map must be loaded first because putToCache and the add and remove helpers use the
		// field directly and would fail on a null map.
		insureCacheLoaded();
		
		if(arg instanceof ObjectMember){
			// XWCMObjectMember 表记录新增
			ObjectMember om = (ObjectMember)arg;
			putToCache(om);
		}else if(arg instanceof Right){
			//授权表 XWCMRIGHT 记录新增
			Right right = (Right) arg;
			String sIsInherit = right.getAttributeValue("ISINHERIT");
			// Rights flagged ISINHERIT "true" (case ignored) leave the member table unchanged.
			if(!CMyString.isEmpty(sIsInherit) && "true".equalsIgnoreCase(sIsInherit)){
				return; //继承得来的权限不处理
			}
			BaseChannel currBaseChannel = makeCurrBaseChannel(right);	
			// A right on an object that is not a channel or website, or whose lookup returns null,
			// changes nothing.
			if(currBaseChannel == null){
				return;
			}
			// Any nonzero right value grants operation on the object itself; zero takes it away.
			if(right.getValueAsInt() !=0 ) {//有权限
				//将权限写进入
				addOperation(right.getCrUser(), right.getOperatorType(), right.getOperatorId(), right.getObjType(), right.getObjId());		
				//如果该对象是站点的话就不处理该逻辑
				if(currBaseChannel.isSite()){
					return ;
				}
				//往上遍历到站点的所有对象，把可见属性打上
				BaseChannel tmpChannel = currBaseChannel.getHost();
				while (null != tmpChannel) {
					//添加可见
					addVisible(right.getCrUser(), right.getOperatorType(), right.getOperatorId(), tmpChannel.getWCMType(), tmpChannel.getId());
					if(tmpChannel.isSite()){
						break;
					}else{
						tmpChannel = tmpChannel.getHost();
					}
				}
			}else{//无权限
				//将权限去除  无权限
				removeOperation(right.getCrUser(), right.getOperatorType(), right.getOperatorId(), right.getObjType(), right.getObjId());
			}
		}
	}
 
	
	/**
	 * Makes sure the member may operate on the object by writing through ObjectMember insert or
	 * update; apart from removing a stale key, it leaves the map alone. The map must already be
	 * loaded, which the notify methods ensure.
	 */
	public void addOperation(User operateUser,int operatorType,int operatorId,int objType,int objId) throws WCMException {
		//从缓存中取出
		Object oKey = makeKey(operatorType, operatorId, objType, objId);
		Integer vl = (Integer) m_hMemberCache.get(oKey);
		
		//如果缓存中不存在 的话，将创建一个新的
		if(vl == null){
			ObjectMember oMember = ObjectMember.createNewInstance();
			oMember.setMemberType(operatorType);
			oMember.setMemberId(operatorId);
			oMember.setObjType(objType);
			oMember.setObjId(objId);
			//同时把可见和可操作的都打成 true 
			oMember.setVisible(true);
			oMember.setDoOperation(true);
			//进行插入
			oMember.insert(operateUser);
		//如果缓存中存在的话，并且对用户的权限还是没有可操作的话就将其改成可操作
		}else if(vl.intValue() < MEMBER_RIGHT_OPERATION ){
			
			//到数据库中取出
			ObjectMember oMember = ObjectMember.findByMemberObj(operatorType, operatorId, objType, objId);
			// Reached only for cached values 0 or 1; values 2 and 3 already allow operation and
			// skip all writes. A cached key with no table row is removed and the call repeats,
			// which then takes the insert branch.
			if(oMember == null){
				//缓存中存在而数据库中不存在的话，先删除缓存中的，再执行添加操作
				m_hMemberCache.remove(oKey);
				addOperation(operateUser, operatorType, operatorId, objType, objId);
			}else{
				//缓存中存在，数据库中也存在的话，将其改成可操作和可见
				oMember.setVisible(true);
				oMember.setDoOperation(true);
				//更新到数据库
				oMember.update(operateUser);
			}
 		}
		//实在想不出来什么意外会导致缓存中是可操作，而数据库中不存在的了。
		return ;
			
	}
	
	/**
	 * Follows the addOperation pattern for visibility: it inserts a row with Visible set, or
	 * updates a row whose cached value is 0; values 1 to 3 already count as visible.
	 */
	public void addVisible(User operateUser,int operatorType,int operatorId,int objType,int objId) throws WCMException {
		//从缓存中取出
		Object oKey = makeKey(operatorType, operatorId, objType, objId);
		Integer vl = (Integer) m_hMemberCache.get(oKey);
		
		//如果缓存中不存在 的话，将创建一个新的
		if(vl == null){
			ObjectMember oMember = ObjectMember.createNewInstance();
			oMember.setMemberType(operatorType);
			oMember.setMemberId(operatorId);
			oMember.setObjType(objType);
			oMember.setObjId(objId);
			//只把可见打成 true 
			oMember.setVisible(true);
			//进行插入
			oMember.insert(operateUser);
		//如果缓存中存在的话，并且对用户的权限还是没有可见的话就将其改成可见
		}else if(vl.intValue() < MEMBER_RIGHT_VISIBLE ){
			//到数据库中取出
			ObjectMember oMember = ObjectMember.findByMemberObj(operatorType, operatorId, objType, objId);
			// A cached key without a table row is dropped and the call repeats, this time
			// inserting.
			if(oMember == null){
				//缓存中存在而数据库中不存在的话，先删除缓存中的，再执行添加操作
				m_hMemberCache.remove(oKey);
				addVisible(operateUser, operatorType, operatorId, objType, objId);
			}else{
				//缓存中存在，数据库中也存在的话，将其改成可见
				oMember.setVisible(true);
				//更新到数据库
				oMember.update(operateUser);
			}
 		}
		//实在想不出来什么意外会导致缓存中是可见，而数据库中不存在的了。
		return ;
		
		
	}
	//找到当前权限节点
	private BaseChannel makeCurrBaseChannel(Right right) throws WCMException{
		// The right's object type decides the lookup; only channel and website types yield a node,
		// and every other type gives null.
		int currInodeType = right.getObjType();
		BaseChannel c;
		switch (currInodeType) {
			case Channel.OBJ_TYPE:
				c = Channel.findById(right.getObjId());
				break;
			case WebSite.OBJ_TYPE:
				c = WebSite.findById(right.getObjId());
				break;
			default:
				//只处理频道和站点
				return null;
		}
		return c;
	}
	
	//去除操作权限
	private void removeOperation(User operateUser,int operatorType,int operatorId,int objType,int objId) throws WCMException {
		Object oKey = makeKey(operatorType, operatorId, objType, objId);
		Integer vl = (Integer) m_hMemberCache.get(oKey);
		//如果缓存里面存在这条权限的时候就去到数据库中取出这条记录操作是否允许
		if(vl == null || vl.intValue() < MEMBER_RIGHT_OPERATION ){
			// Nothing is done unless the cached value is 2 or 3; a missing table row also ends the
			// call.
			return ;
		}else{
			ObjectMember oMember = ObjectMember.findByMemberObj(operatorType, operatorId, objType, objId);
			if(oMember == null){
				return ;
			}else{
				//在数据库中更新
				oMember.canEdit(operateUser);//更新的时候先检查权限
				// Only DoOperation is cleared; Visible keeps its value, so the member can still
				// see the object.
				oMember.setDoOperation(false);
				oMember.update(operateUser);
				return ;
			}
		}
	}
	
	//去除可见权限
	private void removeVisible(User operateUser,int operatorType,int operatorId,int objType,int objId) throws WCMException{
		Object oKey = makeKey(operatorType, operatorId, objType, objId);
		Integer vl = (Integer) m_hMemberCache.get(oKey);
		//如果缓存里面存在这条权限的时候就去到数据库中取出这条记录操作是否允许
		if(vl == null || vl.intValue() < MEMBER_RIGHT_OPERATION ){
			return ;
		}else{
			ObjectMember oMember = ObjectMember.findByMemberObj(operatorType, operatorId, objType, objId);
			if(oMember == null){
				return ;
			}else{
				oMember.delete(operateUser);
				return ;
			}
		}
		
	}
    /**
     * 监听删除对象事件，根据具体对象的类型进行事件的处理。
     * @param arg
     * @param nEventType .
     * @throws WCMException
     */
	public void notifyOnDelObj(BaseObj arg, int nEventType) throws WCMException {
		// The map must be loaded first because removeFromCache and removeOperation use the field
		// directly.
		insureCacheLoaded();
		
		if (arg instanceof ObjectMember) {
			removeFromCache((ObjectMember)arg);
		} else if(arg instanceof Right){
			// A deleted right removes operation for its operator and object, acting as the
			// logged-in user from ContextHelper.
			removeOperation(getLoginUser(), ((Right)arg).getOperatorType(), 
					((Right)arg).getOperatorId(),((Right)arg).getObjType(), ((Right)arg).getObjId());
		}
	}
	
	/**
	 * 修改ObjectMember及XWCMRight对象时缓存的更新
	 */
	public void notifyOnModifyObj(BaseObj arg, int nEventType) throws WCMException {
		insureCacheLoaded();
		
		if (arg instanceof ObjectMember) {
			//修改了授权对象，只处理可见或者可操作权限的修改
			Object oKey = makeKey((ObjectMember)arg);
			int value = 0;
			if(arg.isChangeProperty("VISIBLE")){
				if(arg.getNewPropertyAsInt("VISIBLE",0) > 0){
					value += MEMBER_RIGHT_VISIBLE;
				}
			}else{
				if(arg.getPropertyAsInt("VISIBLE",0) > 0){
					value += MEMBER_RIGHT_VISIBLE;
				}
			}
			if(arg.isChangeProperty("DOOPERATION")){
				if(arg.getNewPropertyAsInt("DOOPERATION",0) > 0){
					value += MEMBER_RIGHT_OPERATION;
				}
			}else{
				if(arg.getPropertyAsInt("DOOPERATION",0) > 0){
					value += MEMBER_RIGHT_OPERATION;
				}
			}
			// Overwrites or adds the key, so a change to a member row not yet cached still gets
			// recorded.
			m_hMemberCache.put(oKey, new Integer(value));
		} else if(arg instanceof Right){
			//授权表 XWCMRIGHT 记录修改
			Right right = (Right) arg;
			// Only a changed RIGHTVALUE matters, and its new value must be a Number because it is
			// cast below.
			if(!right.isChangeProperty("RIGHTVALUE")){
				return ;//权限值没有修改的话，说明权限没有改变
			}
				
			long newRightValue =((Number)right.getNewProperty("RIGHTVALUE")).longValue();
			BaseChannel currBaseChannel = makeCurrBaseChannel(right);	
			if(currBaseChannel == null){
				return;
			}
			User operateUser = getLoginUser();
			// Zero removes operation, a positive value grants it and marks the hosts visible as on
			// add, and a negative value changes nothing.
			if(newRightValue == 0){//无权限
				//将权限去除  无权限
				removeOperation(operateUser, right.getOperatorType(), right.getOperatorId(), right.getObjType(), right.getObjId());
			} else if(newRightValue > 0){//单操作权限
				//将可操作权限写进入
				addOperation(operateUser, right.getOperatorType(), right.getOperatorId(), right.getObjType(), right.getObjId());		

				//如果该对象是站点的话就不处理该逻辑
				if(currBaseChannel.isSite()){
					return ;
				}
				//往上遍历到站点的所有对象，把可见属性打上
				BaseChannel tmpChannel = currBaseChannel.getHost();
				while (null != tmpChannel) {
					//添加可见
					addVisible(operateUser, right.getOperatorType(), right.getOperatorId(), tmpChannel.getWCMType(), tmpChannel.getId());
					
					if(tmpChannel.isSite()){
						break;
					}else{
						tmpChannel = tmpChannel.getHost();
					}
				}
			}

		}
		
	}
	
 

	private Object makeKey(ObjectMember oM) {
		return makeKey(oM.getMemberType(), oM.getMemberId(), oM.getObjType(), oM.getObjId());
	}

	private Object makeKey(BaseObj memberObj, int objType, int objId) {
		return makeKey(memberObj.getWCMType(), memberObj.getId(), objType, objId);
	}
 
	private Object makeKey(int memberType, int memberId, int objType, int objId) {
    	StringBuffer sb = new StringBuffer(32);
    	sb.append(memberType);
    	sb.append(".").append(memberId);
    	sb.append(".").append(objType);    	
    	sb.append(".").append(objId);
		String sKey = sb.toString().intern();
		return sKey;
	}
	
	/**
	 * 删除ObjectMember的缓存
	 * @param oM
	 */
	private void removeFromCache(ObjectMember oM){
		Object oKey =makeKey(oM);
		m_hMemberCache.remove(oKey);
	}
	
	/**
	 * 将ObjectMember存入缓存中
	 * @param oM
	 */
	private void putToCache(ObjectMember oM){
		// Packs the record's flags the same way the loader does (visible only gives 1, both give
		// 3) and overwrites any earlier value for the key.
		Object oKey = makeKey(oM);
		int value = 0;
		if(oM.isVisible()){
			value += MEMBER_RIGHT_VISIBLE;
		}
		if(oM.isDoOperation()){
			value += MEMBER_RIGHT_OPERATION;
		}
		m_hMemberCache.put(oKey, new Integer(value));
	}

	/**
	 * 得到ObjectMember
	 * @param nmember_type int
	 * @param nmember_id int
	 * @param nobj_type int
	 * @param nobj_id int
	 * @return ObjectMember 对象
	 * @throws WCMException
	 */
	public ObjectMember getObjectMember(int nmember_type, int nmember_id, int nobj_type, int nobj_id) throws WCMException{
		return ObjectMember.findByMemberObj(nmember_type, nmember_id, nobj_type, nobj_id);
	}
	
	/**
	 * 得到对象obj对应的ObjectMember集合ObjectMembers
	 * @param obj CMSObj
	 * @return ObjectMembers对象 
	 * @throws WCMException
	 */
	public ObjectMembers getObjectMembers(CMSObj obj) throws WCMException
	{
		// Both placeholders are bound in order to the object's type and id, selecting every member
		// row attached to that object.
		WCMFilter filter = new WCMFilter("","ObjType=? and ObjId=?","");
		filter.addSearchValues(obj.getWCMType());
		filter.addSearchValues(obj.getId());
		return ObjectMembers.openWCMObjs(null, filter);
	}
 
	/**
	 * 获取当前登录用户
	 * @return
	 */
	private User getLoginUser(){
		return ContextHelper.getLoginUser();
		
	}
 
}
