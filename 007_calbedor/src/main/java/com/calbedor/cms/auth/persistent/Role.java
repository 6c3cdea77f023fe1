/*
 * Role is a persistent role record stored in the WCMROLE table, keyed by ROLEID. Its getters and
 * setters read and write named columns through the inherited property map, and each getter
 * supplies its own default when a column is unset. isValid requires a name on creation, supplies
 * default flags, forbids changing the linked object on edit, rejects duplicate names with a count
 * query, and finally calls changeOrder. changeOrder either appends a new role after the highest
 * order among viewable roles, or shifts a block of viewable roles by one so that an edited role
 * can take its requested slot. save and delete refuse system-defined roles, and delete first
 * removes the role's user links.
 */
package com.calbedor.cms.auth.persistent;

import com.calbedor.auth.RightTemplate;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.BizError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.support.I18NMessageProperties;

import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * 角色定义
 * 
 */
public class Role extends CMSObj implements Serializable{
	
	private static final long serialVersionUID = 7232302897977228998L;

	/**
     * 集团角色范围
     */
    public static final int RANGE_ALL = 1;

    /**
     * 系统管理员角色标志
     */
    public static final int RANGE_ADMINISTRATOR = -1;

    /**
     * 分组定义的普通角色范围
     */
    public static final int RANGE_GROUP = 0;
    
    /**
     * 系统角色标识
     */
    public static final int TYPE_SYSTEM = -1;

    /**
     * 站点角色标识
     */
    public static final int TYPE_SITE = -2;
    
    /**
     * 普通角色
     */
    public static final int TYPE_NORMAL = 0;
    /**
     * TYPE_SPECIAL has the same value as TYPE_NORMAL (0), so getRoleType cannot tell the two
     * apart.
     */
    public static final int TYPE_SPECIAL = TYPE_NORMAL;
	    
    /**
     * 角色所在列表的方向，如果是前移TID值就是1，如果是后移TID值就是－1；如果位置不变TID值就是0
     */
    private static final int DIRECTION_MOVE_FORWARD = 1;
    /**
     * The direction values are added as-is to RoleOrder by the UPDATE in changeOrder: +1 shifts a
     * block toward the end of the list and -1 shifts it toward the front.
     */
    private static final int DIRECTION_MOVE_BACK = -1;
    private static final int DIRECTION_MOVE_NO = 0;
    
    /** 角色在列表中的位置，为1时为前，为0时为后*/
    public final static int POSITION_BEFORE = 1;     //移动到前
    /**
     * changeOrder uses these values to record whether the moved role lands before or after the
     * role chosen as its target.
     */
    public final static int POSITION_AFTER = 0;      //移动到后
    
    /**
     * 系统管理员角色ID
     */
    public static final int ADMINISTRATORS_ID = 1;
    /**
     * isEveryone compares the inherited id field against this value, just as isAdministrators
     * compares against ADMINISTRATORS_ID.
     */
    public static final int EVERYONE_ID = 2;
    /**
     * isRoleManagers matches this exact, case-sensitive name against ROLENAME, so the check
     * follows a rename.
     */
    public static final String ROLEMANAGERS_NAME = "RoleManagers";

    @Override
    public String getDbTableName() {
        return Role.DB_TABLE_NAME;
    }

    @Override
    public String getIdFieldName() {
        return Role.DB_ID_NAME;
    }

    public int getWCMType() {
        return Role.OBJ_TYPE;
    }
    
    /**
     * 取角色名称 (key)
     * 
     * @return String
     */
    public String getName() {
        return (String) getProperty("ROLENAME");
    }

    /**
     * 设置角色名称
     * 
     * @param _name
     * @return boolean
     */
    public boolean setName(String _name) throws WCMException {
        return setProperty("ROLENAME", _name);
    }

    /**
     * 取角色描述
     * 
     * @return String
     */
    public String getDesc() {
        return (String) getProperty("ROLEDESC");
    }

    /**
     * 设置角色描述
     * 
     * @param String
     *            _desc
     * @return boolean
     */
    public boolean setDesc(String _desc) throws WCMException {
        return setProperty("ROLEDESC", _desc);
    }

    /**
     * 取用E-Mail方式发送
     * 
     * @return String
     */
    public String getEmail() {
        return (String) getProperty("EMAIL");
    }

    /**
     * 取用E-Mail方式发送
     * 
     * @return StringTokenizer
     */
    public StringTokenizer getEmails() {
        String sEmail = getEmail();
        if (sEmail == null) {
            return null;
        }
        // Addresses are split on ';' and StringTokenizer skips empty tokens, so "a@x;;b@y" yields
        // two tokens. An empty string gives a tokenizer with no tokens rather than null.
        return new StringTokenizer(sEmail, ";");
    }

    /**
     * 设置用E-Mail方式发送
     * 
     * @param String
     *            _email
     * @return boolean
     */
    public boolean setEmail(String _email) throws WCMException {
        return setProperty("EMAIL", _email);
    }

    /**
     * 判断是否为系统预定义的角色
     * 
     * @return boolean true为系统预定义, false为呈辑自定义
     */
    public boolean isSysDefined() {
        // The default is true, so a role whose SYSDEFINED is unset counts as system-defined, and
        // save (on an existing role) and delete will reject it.
        return getPropertyAsBoolean("SYSDEFINED", true);
    }

    /**
     * 设置是否为系统预定义的角色
     * 
     * @param _bSysDefined
     *            true为系统预定义, false为呈辑自定义
     * @return boolean
     */
    public boolean setSysDefined(boolean _bSysDefined) throws WCMException {
        return setProperty("SYSDEFINED", _bSysDefined);
    }

    /**
     * 是否为可见
     * 
     * @return boolean
     */
    public boolean isViewable() {
        // The getter defaults to false when the property is unset, but isValid writes true for new
        // roles that leave it unset.
        return getPropertyAsBoolean("VIEWABLE", false);
    }

    /**
     * 设置是否为可见
     * 
     * @param _bVeiwable
     *            true为可见, false为不可见
     * @return boolean
     */
    public boolean setViewable(boolean _bVeiwable) throws WCMException {
        return setProperty("VIEWABLE", _bVeiwable);
    }

    /**
     * 是否能删除
     * 
     * @return boolean
     */
    public boolean isRemoveable() {
        // The default here is false as well, and isValid likewise fills in true on creation.
        return getPropertyAsBoolean("REMOVEABLE", false);
    }

    /**
     * 设置是否能删除
     * 
     * @param _bRemoveable
     *            boolean
     * @return boolean
     */
    public boolean setRemoveable(boolean _bRemoveable) throws WCMException {
        return setProperty("REMOVEABLE", _bRemoveable);
    }
    
    /**
     * 设置角色的类型 0:普通 -1:系统 -2:站点
     * 
     * @param _nRoleType
     *            角色类型
     * @return boolean
     */
    public boolean setRoleType(int _nRoleType) throws WCMException {
        return setProperty("RoleType", _nRoleType);
    }

    /**
     * 得到角色的类型
     * 
     * @return int
     */
    public int getRoleType() {
        return getPropertyAsInt("RoleType", TYPE_NORMAL);
    }
    
    /**
     * 是否为系统角色,是系统角色返回true，否则返回false
     * 
     * @return true:是系统角色; false:不是系统角色
     */
    public boolean isSystemRole() {
        // Both TYPE_SYSTEM (-1) and TYPE_SITE (-2) count as system roles, while 0 (normal or
        // special) does not.
        return getRoleType() == TYPE_SYSTEM || getRoleType() == TYPE_SITE;
    }

    /**
     * 设置角色的范围 1 集团有效 -1 为集团系统管理员 0 为各个组定义的普通角色
     * 
     * @param _nRoleRange
     *            角色范围
     * @return boolean
     */
    public boolean setRoleRange(int _nRoleRange) throws WCMException {
        return setProperty("RoleRange", _nRoleRange);
    }

    /**
     * 得到角色的范围
     * 
     * @return int
     */
    public int getRoleRange() {
        return getPropertyAsInt("RoleRange", RANGE_GROUP);
    }

    /**
     * 设置角色的限制
     * 
     * @param _lRightValue
     *            角色的限制
     * @return boolean
     */
    public boolean setRightValue(long _lRightValue) throws WCMException {
        return setProperty("RightValue", _lRightValue);
    }

    /**
     * 得到角色的限制
     * 
     * @return long
     */
    public long getRightValue() {
        // Returns -1 when RightValue is unset, which keeps an unset value distinct from an
        // explicit 0.
        return getPropertyAsLong("RightValue", -1);
    }

    /**
     * 得到角色序号
     * 
     * @return int 角色排序号
     */
    public int getRoleOrder() {
        return getPropertyAsInt("RoleOrder", 0);
    }

    /**
     * 设置角色序号
     */
    public boolean setRoleOrder(int _nOrder) throws WCMException {
        return setProperty("RoleOrder", _nOrder);
    }

    /**
     * 得到角色限制的对象类型
     * 
     * @return int
     */
    public int getObjType() {
        return getPropertyAsInt("ObjType", 0);
    }

    /**
     * 设置角色限制的对象类型
     * 
     * @param _nObjType
     * @return
     */
    public boolean setObjType(int _nObjType) throws WCMException {
        return setProperty("ObjType", _nObjType);
    }

    /**
     * 得到角色限制的对象的id
     * 
     * @return int
     */
    public int getObjId() {
        return getPropertyAsInt("ObjId", 0);
    }

    /**
     * 设置角色限制的对象的id
     * @param _nObjId
     */
    public boolean setObjId(int _nObjId) throws WCMException {
        return setProperty("ObjId", _nObjId);
    }

    /**
     * 设置角色限制的对象的类型和id
     * @param _obj 需要关联的对象,例如Group
     * @return boolean
     */
    public boolean setObject(CMSObj _obj) throws WCMException {
        // The && short-circuits: if setObjType returns false, setObjId is never called and the
        // result is false.
        return  setObjType(_obj.getWCMType()) && setObjId(_obj.getId());
    }

    /**
     * @return 角色关联的对象
     */
    public CMSObj getObject() throws WCMException {
        // The stored type and id are passed straight to the lookup; when neither was set, both are
        // 0.
        return (CMSObj) CMSObj.findById(getObjType(), getObjId());
    }
    
    /**
     * 角色行为模板id
     * @return
     */
    public int getRightTemplateId() {
    	return getPropertyAsInt("RightTemplateId", 0);
    }
    
    /**
     * 角色行为模板Object
     * @return
     * @throws WCMException
     */
    public RightTemplate getRighTemplate() throws WCMException {
    	return RightTemplate.findById(getRightTemplateId());
    }
    
    /**
     * 设置角色行为模板id
     * @return
     * @throws WCMException
     */
    public boolean setRightTemplateId(int _nRightTemplateId) throws WCMException{
    	return setProperty("RightTemplateId", _nRightTemplateId);
    }
    
    /*
     *(non Javadoc)
     * @see com.calbedor.infra.persistent.BaseObj#isValid()
     */
    public boolean isValid() throws WCMException {
        String sName = null;
        // Add mode reads the name from the full property map, because a brand-new object has no
        // stored value to compare against.
        if (isAddMode()) { // 新建或复制
            sName = (String) getAllProperty().get("ROLENAME");
            if (sName == null) {
                throw new WCMException(1106,
                		I18NMessage.get(Role.class, "Role.label1", "属性Name没有设置(Role.isValid)"));
            }
            // The REMOVEABLE and VIEWABLE flags are filled in only when unset, so explicit values
            // set by the caller are kept.
            Object prop = getProperty("REMOVEABLE");
            if (prop == null) {
                setRemoveable(true);
            }
            prop = getProperty("VIEWABLE");
            if (prop == null) {
                setViewable(true);
            }
        } else if (isModified()) { // 修改状态
            // In edit mode the name comes from getNewProperty, so the uniqueness check below runs
            // only when that call returns a value.
            sName = (String) getNewProperty("ROLENAME");

            // 角色所关联的对象不允许修改
            if (isChangeProperty("ObjType") || isChangeProperty("ObjId")) {
                throw new WCMException("不能修改角色关联的对象信息！");
            }
        }
        else{        
            // Validation fails when the object is neither new nor modified, so there is nothing to
            // save.
            throw new WCMException(1107,
            		I18NMessage.get(Role.class, "Role.label2", "对象属性没有更改(Role.isValid)"));
        }
	
        if (sName != null) {
            WCMFilter filter = new WCMFilter();
            filter.setFrom("WCMROLE");
            StringBuilder where = new StringBuilder("RoleName = ?");
            filter.addSearchValues(sName);

            // An existing role excludes its own row from the count, so keeping its current name
            // does not count as a duplicate.
            if (!isAddMode()) {
                where.append("and " + getIdFieldName() + " <> ?");
                filter.addSearchValues(getId());
            }
            filter.setWhere(where.toString());			
            // Any matching row means another role already uses the name, and a BizError is raised
            // before any ordering changes are made.
            int size = DBManager.getDBManager().sqlExecuteCountQuery(filter);
            if (size > 0) {
                throw new BizError("角色名称[" + sName + "]已经存在");
            }
        }
        
        // Ordering runs only after every check has passed, so a rejected role never shifts the
        // order of other roles.
        changeOrder();
        
        return true;
    }
    
    
    /**
     * get the user list belonging to the role
     */
    public Users getUsers(User _currUser) throws WCMException {
        // Selects UserId from the role-user link table for this role's id; the Users collection is
        // opened on behalf of the given user.
        WCMFilter filter = new WCMFilter("wcmRoleUser", "RoleId=" + getId(),
                                         "", "UserId");
        Users aUsers = new Users(_currUser);
        try {
            aUsers.open(filter);
        } catch (WCMException ex) {
            throw new WCMException(
                    1100,
                    I18NMessage.get(Role.class, "Role.label4", "获取角色中用户集合时出错（Role.getUsers）"),
                    ex);
        }
        return aUsers;
    }

    /**
     * 加载角色在指定对象类型上的权限集合
     * 
     * @param _objType
     *            对象类型
     * @return Rights
     * @throws WCMException
     */
    public Rights getMyRights(int _objType) throws WCMException {
        WCMFilter filter = null;
        Rights rights = null;
        try {      
            // Matches rights whose OprType is the role object type, whose ObjId is this role's id
            // and whose ObjType is the requested type. For example, role 5 and type X give
            // "OprType=203 and ObjId=5 and ObjType=X".
            filter = new WCMFilter("",
                    "OprType=" + getWCMType() + " and ObjId="
                            + getId() +" and ObjType="+ _objType, "");
            rights = new Rights(null);
            rights.open(filter);
        } catch (WCMException ex) {
            throw new WCMException(
                    1100,
                    I18NMessage.get(Role.class, "Role.label5", "获取角色的权限对象集合时失败(Role.getMyRights)"),
                    ex);
        }
        return rights;
    }
 
    /**
     * 获得本角色在指定WCMObj上的权限值
     * 
     * @return
     * @throws WCMException
     */
    public RightValue getMyRightValue(CMSObj _obj) throws WCMException {
        // Null or invalid objects are rejected with code 10 before the lookup by type and id.
        if (_obj == null || !_obj.isValidInstance()) {
            throw new WCMException(10,
            		I18NMessage.get(Role.class, "Role.label6", "无效的操作对象(Role.getMyRightValue)"));
        }
        return getMyRightValue(_obj.getWCMType(), _obj.getId());
    }
    
    /**
     * 获得本角色在指定WCMObj上的权限值
     * 
     * @param _objType
     * @param _objId
     * @return
     * @throws WCMException
     */
    public RightValue getMyRightValue(int _objType, int _objId) throws WCMException {         
        RightValue rightValue = new RightValue();
        try {
            // Failures during loading are wrapped with code 1100 and the original exception is
            // kept as the cause.
            rightValue.load(this, _objType, _objId);
        } catch (WCMException ex) {
            throw new WCMException(1100, I18NMessage.get(
            		Role.class, "Role.label7", "获取角色在指定对象上的权限值时失败(Role.getMyRightValue)"), ex);          
        }
        return rightValue;
    }
    
    /**
     * 该角色是否是管理员角色。
     * @return
     */
    public boolean isAdministrators()
    {
        return id == Role.ADMINISTRATORS_ID;
    }
    
    /**
     * 该角色是否是所有人角色.
     * @return
     */
    public boolean isEveryone()
    {
        return id == Role.EVERYONE_ID;
    }

    /**
     * 是否是角色管理员
     * @return
     */
    public boolean isRoleManagers()
    {
    	return Role.ROLEMANAGERS_NAME.equals(getName());
    }
    
    /**
     * 通过主键精确查找指定实例。
     * 
     * @param _nId
     * @return
     * @throws WCMException
     *             例外：无
     */
    public final static Role findById(int _nId) throws WCMException {
        // Ids of zero or less return null without touching the store.
        if(_nId <= 0)
        {
            return null;
        }
        return (Role) BaseObj.findById(Role.class, _nId);
    }

    /**
     * 创建一个新的实例。
     * 
     * @return 实例对象
     * @throws WCMException
     *             创建实例错误时抛出
     */
    public final static Role createNewInstance() throws WCMException {
        return (Role) BaseObj.createNewInstance(Role.class);
    }
    
    /**
     * 根据关键字获取角色
     * 
     * @param _oKey
     * @return
     * @throws WCMException
     */
    public final static Role findByKey(Object _oKey) throws WCMException {
        return (Role) BaseObj.findByKey(Role.class, _oKey);
    }

    public String toString() {
    	// The English build shows just the name; otherwise it appends a localized label and the
    	// id, for example name + label + "12]".
    	if(IS_ENGVERSION)
    	{
    		return getName();
    	} else {
    		return getName() + I18NMessage.get(Role.class, "Role.label8", "[角色-") + getId() + "]";
    	}
    }

    /**
     * 重新设置角色的顺序号，包括新建情况及修改角色的顺序号的情况。
     * @throws WCMException
     */
    private void changeOrder() throws WCMException {
        // A new role is placed after all viewable roles: if the highest viewable RoleOrder is 7,
        // the new role gets 8.
        if (isAddMode()) {      //新建角色时            
            String sSql = "select max(roleorder) from " + getDbTableName()+" where VIEWABLE=1";
            DBManager currDBManager = DBManager.getDBManager();
            if (currDBManager == null || !currDBManager.isStarted()){
            	throw new WCMException(10, "DBManaer配置不正确！");
            }            
            if (!currDBManager.isStarted()){
            	throw new WCMException(10, "DBManaer没有启动！");
            }
            int nRoleOrder = currDBManager.sqlExecuteIntQuery(sSql);
            nRoleOrder++;
            setRoleOrder(nRoleOrder);
        } else {         //修改角色的顺序号状况                      
            // Edits that leave RoleOrder unchanged skip all reordering.
            if(!isChangeProperty("RoleOrder")){
                return;
            }   
            //改变TID以前为角色的原始TID值
            int nNewRoleOrder = getNewPropertyAsInt("RoleOrder", 0);
            int nOldRoleOrder = getPropertyAsInt("RoleOrder", 0);
            //取得所有的角色集合
            WCMFilter filter = new WCMFilter("","VIEWABLE=1","ROLEORDER ASC","RoleId");
            Roles currRoles = Roles.openWCMObjs(null, filter);
            int nSize = currRoles.size();
            int nToRoleId = 0;
            int nPosition = POSITION_BEFORE;
            // An out-of-range position means "move to the end". For example, with 5 roles and a
            // request of 9 the position becomes 5, the target is the role at index 4, and the
            // moved role goes after it.
            if(nNewRoleOrder<0||nNewRoleOrder>=nSize){//超出范围时排在最后面
                nNewRoleOrder = nSize;
                nPosition = POSITION_AFTER;
                nToRoleId = currRoles.getIdAt(nNewRoleOrder-1);
            }
            else if(nNewRoleOrder==0){
                nToRoleId = currRoles.getIdAt(0);
            }
            else if(nNewRoleOrder>0){
                nToRoleId = currRoles.getIdAt(nNewRoleOrder-1);
                Role toRole = Role.findById(nToRoleId);
                int nToRoleOrder = toRole.getRoleOrder();
                if(nOldRoleOrder>nToRoleOrder){//TID值排在需要移动的角色的后面
                    nPosition = POSITION_AFTER;
                }
            }
            // Choosing itself as the target means the role is already in place.
            if(nToRoleId == getId())
            {//移动到相同位置
                return;
            }
            Role oToRole = Role.findById(nToRoleId);
            int nFromRoleOrder = nOldRoleOrder;
            int nToRoleOrder = oToRole.getRoleOrder();
            // Equal order numbers also leave nothing to shift.
            if (this.equals(oToRole) || nFromRoleOrder == nToRoleOrder) {
                return;
            }

            int nNewOrder = nFromRoleOrder;
            // A positive offset means the role moves toward the front (lower orders); a negative
            // offset means it moves toward the end.
            int nOldOffset = nFromRoleOrder - nToRoleOrder;
            int nMoveBeginAt = 0;
            int nMoveEndAt = 0;
            int nMoveDirection = 0;
            switch (nPosition) {
            case POSITION_AFTER:
                if (nOldOffset == 0) { //如果新旧位置相差0，直接返回不作任何处理
                    return;
                } else if (nOldOffset > 0) {
                    nMoveBeginAt = nToRoleOrder;
                    nMoveEndAt = nFromRoleOrder - 1;
                    nNewOrder = nMoveBeginAt;
                    nMoveDirection = DIRECTION_MOVE_FORWARD;
                } else if (nOldOffset < 0) {
                    nMoveBeginAt = nFromRoleOrder + 1;
                    nMoveEndAt = nToRoleOrder;
                    nNewOrder = nMoveEndAt;
                    nMoveDirection = DIRECTION_MOVE_BACK;
                }
                break;
            case POSITION_BEFORE:
                if (nOldOffset == 0) {
                    return;
                } else if (nOldOffset > 0) {
                    nMoveBeginAt = nToRoleOrder;
                    nMoveEndAt = nFromRoleOrder - 1;
                    nNewOrder = nMoveBeginAt;
                    nMoveDirection = DIRECTION_MOVE_FORWARD;
                } else if (nOldOffset < 0) {
                    nMoveBeginAt = nFromRoleOrder + 1;
                    nMoveEndAt = nToRoleOrder;
                    nNewOrder = nMoveEndAt;
                    nMoveDirection = DIRECTION_MOVE_BACK;
                }
                break;
            default:
                break;
            }
            //对于按TID前移情况，需要把原来的TID位置和新的TID位置之间(含新TID位置)的所有角色的TID值再手动调整一次，
            //而新的TID位置则根据它所占条目的位置情况通过系统自动往后移动；而后移情况刚相反。   
            String sRegionWhere = "RoleOrder>=" + nMoveBeginAt
                    + " AND RoleOrder <=" + nMoveEndAt+" and VIEWABLE=1";
            String sMoveSql = "UPDATE " + DB_TABLE_NAME + " SET RoleOrder"
                    + " = RoleOrder+(" + nMoveDirection + ")" + " WHERE "
                    + sRegionWhere;
            // The roles in the range are loaded before the UPDATE runs, so each still holds its
            // pre-shift order; adding the direction below makes their cached values match the
            // database.
            WCMFilter aFilter = new WCMFilter("", sRegionWhere, "RoleOrder ASC");
            Roles roles = Roles.openWCMObjs(null, aFilter);
            DBManager.getDBManager().sqlExecuteUpdate(sMoveSql);
            for (int i = 0; i < roles.size(); i++) {
                Role child = (Role) roles.getAt(i);
                if (child == null)
                    continue;
                child.refreshProperty("RoleOrder", child.getRoleOrder()
                        + nMoveDirection);
            }
            // Only this role's new order is set here and is not written by this method; the
            // neighbouring roles were already updated directly in SQL.
            setRoleOrder(nNewOrder);
        }        
    }
	/**
     * 系统预定义的角色不允许修改，保存时使用BizError
     */
	@Override
	public void save(User currUser) throws WCMException {
		// Existing system-defined roles cannot be saved, but new ones can, so creation still works
		// while SYSDEFINED defaults to true.
		if (isSysDefined() && !this.isAddMode()) {
			throw new BizError(I18NMessageProperties.get("Role.cannot.modify.administrator"));
		}
		super.save(currUser);
	}
	@Override
	public int delete(User currUser) throws WCMException {
		// Deletion is refused for every system-defined role, including one whose SYSDEFINED flag
		// was never set.
		if (isSysDefined() ) {
			throw new BizError(I18NMessageProperties.get("Role.cannot.modify.administrator"));
		}
		
		// The role's user links are removed before the role row itself, so no link is left
		// pointing at the deleted role.
		WCMFilter wcmFilter = new WCMFilter("WCMROLEUSER", " ROLEID = ? ", "");
		wcmFilter.addSearchValues(this.getId());
		RoleUsers roleUsers = RoleUsers.openWCMObjs(currUser, wcmFilter);
		roleUsers.removeAll();
		
		return super.delete(currUser);
	}
	/**
     * 对象类型
     */
    public static final int OBJ_TYPE = 203;
    /**
     * 表名
     */
    public static final String DB_TABLE_NAME = "WCMROLE";
    /**
     * 关键字字段名
     */
    public static final String DB_ID_NAME = "ROLEID";
}
