/*
 * Role maps one row of the WCMROLE table, keyed by ROLEID, onto named properties, with typed
 * getters and setters over the inherited property map. It also answers queries about the role: its
 * users through the wcmRoleUser link table, its rights on one kind of object, and its right value
 * on a single object. isValid gates saving. It checks for a required, unique name, fills default
 * flags and then calls changeOrder. changeOrder gives a new role the next slot among viewable
 * roles. When RoleOrder is edited, it shifts the roles in between with one SQL update and keeps
 * the loaded copies in step.
 */
package com.calbedor.cms.auth.persistent;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;

public class Role extends com.calbedor.cms.content.CMSObj implements java.io.Serializable  
{
	private static final long serialVersionUID = 7232302897977228998L;

	/**
	 * Type code returned by getWCMType; getMyRights also uses it as the OprType value that marks
	 * rights granted to a role.
	 */
	public static final int OBJ_TYPE = 203;
	
	@Override
	public String getDbTableName()
	{
		return DB_TABLE_NAME ;
	}
	
	@Override
	public String getIdFieldName() 
	{
		return DB_ID_NAME ;
	}
	
	@Override
	public int getWCMType() 
	{
		return OBJ_TYPE ;
	}
		
	public static final String DB_TABLE_NAME = "WCMROLE";	
	public static final String DB_ID_NAME = "ROLEID";

	/**
     * 内建角色Administrators，固定ROLEID = 1
     */
	public final static int ADMINISTRATORS_ID = 1;
	/**
	 * Fixed id of the built-in Everyone role; isEveryone compares against it, and RoleUserCacheMgr
	 * appends this role to every list it builds for a user and site.
	 */
	public static final int EVERYONE_ID = 2;

    /**
     * 名称为RoleManagers的角色
     */
    public static final String ROLEMANAGERS_NAME = "RoleManagers";


    /**
     * Codes stored in the RoleType column; getRoleType falls back to TYPE_NORMAL when the column
     * is empty, and isSystemRole treats the negative codes as system roles.
     */
    public static final int TYPE_NORMAL = 0;   //普通角色
    public static final int TYPE_SPECIAL = 0;//特定角色
    public static final int TYPE_SYSTEM = -1;  //系统角色
    public static final int TYPE_SITE = -2;    //站点角色

    /**
     * 角色有效范围
     */
    public static final int RANGE_ADMINISTRATOR = -1;
    /**
     * Codes stored in RoleRange; getRoleRange returns RANGE_GROUP when the column is empty.
     */
    public static final int RANGE_ALL = 1; //应用到所有站点
    public static final int RANGE_GROUP = 0; //应用到所属站点

    /**
     * Used by changeOrder: 1 and -1 are also the amounts the SQL update adds to RoleOrder, and 0
     * marks a target for which no direction is forced.
     */
    private static final int DIRECTION_MOVE_FORWARD = 1; //前移
    private static final int DIRECTION_MOVE_BACK = -1;   //后移
    private static final int DIRECTION_MOVE_NO = 0;   //无移动

    public static final int POSITION_BEFORE = 1;
    public static final int POSITION_AFTER = 0;


	public String getName()
    {
        return (String)getProperty("ROLENAME");
    }

	public boolean setName(String Name)
        throws WCMException
    {
        return setProperty("ROLENAME",Name);
    }

	public String getDesc()
    {
        return (String)getProperty("ROLEDESC");
    }

	public boolean setDesc(String desc)
        throws WCMException
    {
        return setProperty("ROLEDESC",desc);
    }

	public String getEmail()
    {
        return (String)getProperty("EMAIL");
    }

    /**
     * Splits EMAIL on semicolons; returns null rather than an empty tokenizer when no address is
     * stored, so callers must check for null.
     */
    public java.util.StringTokenizer getEmails()
    {
        String Email = getEmail();
        if(Email == null) return null;
        return new java.util.StringTokenizer(Email,";");
    }

	public boolean setEmail(String email)
        throws WCMException
    {
        return setProperty("EMAIL",email);
    }

	public boolean isSysDefined()
    {
    	// A missing SYSDEFINED reads as true, while VIEWABLE and REMOVEABLE read as false when
    	// missing.
    	return getPropertyAsBoolean("SYSDEFINED", true);
    }

	public boolean setSysDefined(boolean IsSysDefined)
        throws WCMException
    {
        return setProperty("SYSDEFINED",IsSysDefined);
    }

    //=====================================================================
    // 方法名：isViewable()
    // 类属性：public
    // 功  能：是否可以显示给用户
    //=====================================================================
	public boolean isViewable()
    {
    	return getPropertyAsBoolean("VIEWABLE", false);
    }

	public boolean setViewable(boolean viewable)
        throws WCMException
    {
        return setProperty("VIEWABLE",viewable);
    }

	public boolean isRemoveable()
    {
    	return getPropertyAsBoolean("REMOVEABLE", false);
    }

	public boolean setRemoveable(boolean removeable)
        throws WCMException
    {
        return setProperty("REMOVEABLE",removeable);
    }

	public boolean setRoleType(int roleType)
        throws WCMException
    {
    	return setProperty("RoleType", roleType);
    }

	public int getRoleType()
    {
    	return getPropertyAsInt("RoleType", TYPE_NORMAL);
    }

    public boolean isSystemRole(){
    	// Roles of type -1 (system) and -2 (site) both count as system roles.
    	return getRoleType() == Role.TYPE_SYSTEM || getRoleType() == Role.TYPE_SITE;
    }

	public boolean setRoleRange(int range)
        throws WCMException
    {
    	return setProperty("RoleRange", range);
    }

	public int getRoleRange()
    {
    	return getPropertyAsInt("RoleRange", RANGE_GROUP);
    }


	public boolean setRightValue(long rightValue)
       throws WCMException
   {
   	return setProperty("RightValue", rightValue);
   }

    public long getRightValue()
   {
   	// Returns -1 when no RightValue is stored.
   	return getPropertyAsLong("RightValue", -1);
   }

	public int getRoleOrder(){
        return getPropertyAsInt("RoleOrder", 0);
    }
    
	public boolean setRoleOrder(int roleOrder)
        throws WCMException{
        return setProperty("RoleOrder", roleOrder);
    }

    /**
     * The object (site, module, ...) the role is bound to: its type and id (columns ObjType, ObjId).
     */
    public int getObjType() {
        return getPropertyAsInt("ObjType", 0);
    }

    public boolean setObjType(int _nObjType) throws WCMException {
        return setProperty("ObjType", _nObjType);
    }

    public int getObjId() {
        return getPropertyAsInt("ObjId", 0);
    }

    public boolean setObjId(int _nObjId) throws WCMException {
        return setProperty("ObjId", _nObjId);
    }

    public boolean setObject(com.calbedor.cms.content.CMSObj _obj) throws WCMException {
        // The && short-circuits: if setObjType returns false, the object id is left unchanged and
        // false is returned.
        return setObjType(_obj.getWCMType()) && setObjId(_obj.getId());
    }

    /**
     * Id of the right template the role's right is kept in step with (column RightTemplateId).
     */
    public int getRightTemplateId() {
        return getPropertyAsInt("RightTemplateId", 0);
    }

    public boolean setRightTemplateId(int _nRightTemplateId) throws WCMException {
        return setProperty("RightTemplateId", _nRightTemplateId);
    }

    public com.calbedor.auth.RightTemplate getRighTemplate() throws WCMException {
        // Looks up the stored template id, which reads as 0 when unset.
        return com.calbedor.auth.RightTemplate.findById(getRightTemplateId());
    }

    //=====================================================================
    // 方法名：getUsers()
    // 类属性：public
    // 功  能：获取角色中用户的集合
    //=====================================================================
	public Users getUsers(User user)
        throws WCMException
    {
        // Filter selects the UserId of each wcmRoleUser link row for this role; the Users list
        // opened with it is created for the given user.
        WCMFilter filter = new WCMFilter("wcmRoleUser","RoleId="+getId(),"","UserId");

        Users users = new Users(user);
        try
        {
            users.open(filter);
            return users;
        }
        catch(WCMException exp)
        {
            // Any load failure is rewrapped as error 1100, with the original exception kept as the
            // cause.
            throw new WCMException(1100,I18NMessage.get(Role.class,"Role.label4","\u83b7\u53d6\u89d2\u8272\u4e2d\u7528\u6237\u96c6\u5408\u65f6\u51fa\u9519\uff08Role.getUsers\uff09"),exp);
        }
    }

    //=====================================================================
    // 方法名：getMyRights()
    // 类属性：public
    // 功  能：获取该角色对第objType类对象的有效权限
    //=====================================================================
	public Rights getMyRights(int objType)
        throws WCMException
    {
        Rights rights = null;
        try
        {
            // Rights granted to this role are the rows whose OprType is the role type code and
            // whose ObjId is this role's id; objType narrows them to one kind of object.
            WCMFilter filter = new WCMFilter("","OprType="+getWCMType()+
                    " and ObjId="+getId()+" and ObjType="+objType,"");
            rights = new Rights(null);
            rights.open(filter);
            return rights;
        }
        catch(WCMException exp)
        {
            throw new WCMException(1100,I18NMessage.get(Role.class,"Role.label5","\u83b7\u53d6\u89d2\u8272\u7684\u6743\u9650\u5bf9\u8c61\u96c6\u5408\u65f6\u5931\u8d25(Role.getMyRights)"),exp);
        }
    }

	public RightValue getMyRightValue(com.calbedor.cms.content.CMSObj obj)
        throws WCMException
    {
        // A null or invalid object fails with error 10 before any lookup is made.
        if(obj == null || !obj.isValidInstance())
            throw new WCMException(10,I18NMessage.get(Role.class,"Role.label6","\u65e0\u6548\u7684\u64cd\u4f5c\u5bf9\u8c61(Role.getMyRightValue)"));
        return getMyRightValue(obj.getWCMType(), obj.getId());
    }

	public RightValue getMyRightValue(int objType, int objId)
        throws WCMException
    {
        RightValue rightvalue = new RightValue();
        try
        {
            // RightValue.load does the lookup for this role on the object; its failures become
            // error 1100.
            rightvalue.load(this, objType, objId);
            return rightvalue;
        }
        catch(WCMException exp)
        {
            throw new WCMException(1100,I18NMessage.get(Role.class,"Role.label7","\u83b7\u53d6\u89d2\u8272\u5728\u6307\u5b9a\u5bf9\u8c61\u4e0a\u7684\u6743\u9650\u503c\u65f6\u5931\u8d25(Role.getMyRightValue)"),exp);
        }
    }

	public boolean isAdministrators()
    {
        // Decided by the fixed id; isRoleManagers, by contrast, goes by name only.
        return (id == ADMINISTRATORS_ID );
    }

	public boolean isEveryone(){
        return (id == EVERYONE_ID);
    }

	public boolean isRoleManagers(){
        return ROLEMANAGERS_NAME.equals(getName());
    }

	public static final Role findById(int roleId)
        throws WCMException
    {
    	// Ids of zero or below return null without a lookup.
    	if(roleId <= 0) return null;
    	return (Role)com.calbedor.infra.persistent.BaseObj.findById(Role.class,roleId);
    }

	public static final Role createNewInstance()
        throws WCMException
    {
        return (Role)com.calbedor.infra.persistent.BaseObj.createNewInstance(Role.class);
    }

	public static final Role findByKey(Object key)
        throws WCMException
    {
        return (Role)com.calbedor.infra.persistent.BaseObj.findByKey(Role.class,key);
    }

    public String toString()
    {
        // The English build shows only the name; otherwise the name is followed by a localized
        // label, the id and a closing bracket.
        if(IS_ENGVERSION)
            return getName();
        else
            return getName()+I18NMessage.get(Role.class,"Role.label8","[\u89d2\u8272-")+getId()+"]";
    }

    public boolean isValid()
        throws WCMException
    {
        String RoleName = null;
        if(isAddMode()) {
            // 新建对象时，检查属性是否赋值
        	RoleName = (String)(getAllProperty().get("ROLENAME"));
            if(RoleName == null)
             throw new WCMException(1106,I18NMessage.get(Role.class,"Role.label1","\u5c5e\u6027Name\u6ca1\u6709\u8bbe\u7f6e(Role.isValid)"));
	        // New roles get REMOVEABLE and VIEWABLE set to true when unset, overriding the
	        // getters' false defaults; VIEWABLE matters because changeOrder counts only viewable
	        // roles.
	        if(getProperty("REMOVEABLE")==null)
	        	setRemoveable(true);
	        if(getProperty("VIEWABLE")==null)
	        	setViewable(true);
        } else {
        	// Saving an existing role with no changed property is rejected with error 1107.
        	if (!isModified()) {
        		throw new WCMException(1107, I18NMessage.get(Role.class, "Role.label2", "\u5bf9\u8c61\u5c5e\u6027\u6ca1\u6709\u66f4\u6539(Role.isValid)"));
        	}
            // On edit only a pending new name is checked; null means the name is unchanged, and
            // the uniqueness query is skipped.
            RoleName = (String)(getNewProperty("ROLENAME"));
        }
        //判断是否存在相同名称的角色
        if(RoleName != null) {
	        StringBuffer whereClause = new StringBuffer ();
	        whereClause.append("RoleName='");
	        // The name passes through filterForSQL before it is placed inside the quoted literal.
	        whereClause.append(CMyString.filterForSQL(RoleName));
	        whereClause.append("'");
	        // When editing, the role's own row is excluded, so a new name equal to its stored one
	        // does not clash with itself.
	        if(!isAddMode()){
	        	whereClause.append(" and ");
	        	whereClause.append(getIdFieldName());
	        	whereClause.append("<>");
	        	whereClause.append(getId());
	        }
	        if(this.checkExists(whereClause.toString()))
	        	throw new WCMException(1108, CMyString.format(I18NMessage.get(Role.class,"Role.label3","\u89d2\u8272\u540d\u79f0[{0}]\u5df2\u7ecf\u5b58\u5728\uff08Role.isValid\uff09"), new String [] {RoleName}));
        }
        // Ordering runs only after every check has passed, so a rejected role never shifts the
        // RoleOrder of other roles.
        changeOrder();
        return true;
    }

    private void changeOrder() throws WCMException {
        if(isAddMode()){
            //对象生成
            //查询计算最大的值
            String sSQL = "select max(roleorder) from " + getDbTableName() + " where VIEWABLE=1";
            DBManager dbmgr = DBManager.getDBManager();
            // A missing or stopped DBManager fails with error 10 before the query runs.
            if(dbmgr == null || !dbmgr.isStarted())
                throw new WCMException(10,"DBManaer\u914d\u7f6e\u4e0d\u6b63\u786e\uff01");
            if(!dbmgr.isStarted())
                throw new WCMException(10,"DBManaer\u6ca1\u6709\u542f\u52a8\uff01");
            int maxRoleIndex = dbmgr.sqlExecuteIntQuery(sSQL);
            maxRoleIndex++;
            //设置新的位置
            this.setRoleOrder(maxRoleIndex);
        }else{
            //对象修改
            //判断当前属性是否修改
            if(!isChangeProperty("RoleOrder"))
                return;
            //获取最新的值
            int newRoleOrder = this.getNewPropertyAsInt("RoleOrder", 0);
            // newRoleOrder is the pending value and preRoleOrder the stored one; the role moves
            // from its stored order to a slot picked from the list below.
            int preRoleOrder = this.getPropertyAsInt("RoleOrder", 0);
            //获取所有可见角色
            Roles roles = Roles.openWCMObjs(null, new WCMFilter("", "VIEWABLE=1", "ROLEORDER ASC", "RoleId"));
            // The new order is read as an index into the viewable roles sorted by RoleOrder, not
            // as a raw RoleOrder value.
            int sizeRoles = roles.size();
            int directionFlag = DIRECTION_MOVE_FORWARD;
            int IFlag = 0;
            // A negative value, or one at least the list size, targets the last role; 0 targets
            // the first; any other n targets the role at index n-1.
            if(newRoleOrder < 0 || newRoleOrder >= sizeRoles ){
                directionFlag = DIRECTION_MOVE_NO;
                IFlag = sizeRoles - 1;
            }else if( newRoleOrder == 0){
                IFlag = 0;
            }else if( newRoleOrder > 0){
                IFlag = newRoleOrder - 1;
                if(preRoleOrder <= this.findById(roles.getIdAt(IFlag)).getRoleOrder())
                    directionFlag = DIRECTION_MOVE_FORWARD;
                else
                    directionFlag = DIRECTION_MOVE_NO;
            }
            int dstRoleId = roles.getIdAt(IFlag);
            // When the target is the role itself there is nothing to shift.
            if(dstRoleId == this.getId())
                return;

            Role dstRole = Role.findById(dstRoleId);
            int srcAbsRoleOrder = preRoleOrder;
            int dstAbsRoleOrder = dstRole.getRoleOrder();
            // Also stops when the target already holds the same RoleOrder.
            if(this.equals(dstRole) || srcAbsRoleOrder==dstAbsRoleOrder)
                return;
            //生成SQL语句
            //计算变化范围
            int roleStartIndex = 0;
            int roleEndIndex = 0;
            int direction = 0;
            int tmpRoleOrder = newRoleOrder;
            // The role takes the target's RoleOrder and every viewable role in between shifts by
            // one. Example: with orders A0 B1 C2 D3 E4, setting D to 1 targets index 0 (A, order
            // 0). Since 3 > 0, orders 0..2 move by +1 (A1 B2 C3) and D gets 0.
            switch(directionFlag){
                case DIRECTION_MOVE_FORWARD:
                    if((srcAbsRoleOrder - dstAbsRoleOrder) == 0)
                        return;
                    if((srcAbsRoleOrder - dstAbsRoleOrder) > 0) {
                        roleStartIndex = dstAbsRoleOrder;
                        roleEndIndex = srcAbsRoleOrder - 1;
                        direction = DIRECTION_MOVE_FORWARD;
                        tmpRoleOrder = roleStartIndex;
                    } else if((srcAbsRoleOrder - dstAbsRoleOrder) < 0) {
                        // Moving later: with the same orders, setting B to 4 targets index 3 (D,
                        // order 3). Orders 2..3 move by -1 (C1 D2) and B takes 3.
                        roleStartIndex = srcAbsRoleOrder + 1;
                        roleEndIndex = dstAbsRoleOrder;
                        direction = DIRECTION_MOVE_BACK;
                        tmpRoleOrder = roleEndIndex;
                    } else
                        return;
                    break;
                case DIRECTION_MOVE_NO:
                    if((srcAbsRoleOrder - dstAbsRoleOrder) == 0)
                        return;
                    if((srcAbsRoleOrder - dstAbsRoleOrder) > 0) {
                        roleStartIndex = dstAbsRoleOrder;
                        roleEndIndex = srcAbsRoleOrder - 1;
                        direction = DIRECTION_MOVE_FORWARD;
                        tmpRoleOrder = roleStartIndex;
                    } else if((srcAbsRoleOrder - dstAbsRoleOrder) < 0) {
                        roleStartIndex = srcAbsRoleOrder + 1;
                        roleEndIndex = dstAbsRoleOrder;
                        direction = DIRECTION_MOVE_BACK;
                        tmpRoleOrder = roleEndIndex;
                    }
                    break;
            }
            //生成where语句
            String where = "RoleOrder>=" + roleStartIndex + " AND RoleOrder <=" + roleEndIndex + " and VIEWABLE=1";
            String sSQL = "UPDATE WCMROLE SET RoleOrder = RoleOrder+(" + direction + ") WHERE "+ where;
            // The affected roles are read with the same filter before the update, because
            // afterwards their shifted orders would match a different range.
            Roles tmpRoles = Roles.openWCMObjs(null, new WCMFilter("", where, "RoleOrder ASC"));
            DBManager dbmgr = DBManager.getDBManager();
            dbmgr.sqlExecuteUpdate(sSQL);
            for(int i = 0; i < tmpRoles.size(); i++) {
                Role https = (Role) tmpRoles.getAt(i);
                if(https != null) {
                    // refreshProperty brings each loaded object's RoleOrder in line with the row
                    // the update just changed.
                    https.refreshProperty("RoleOrder", https.getRoleOrder()+direction);
                }
            }
            //设置新的位置
            this.setRoleOrder(tmpRoleOrder);
        }
    }
}
