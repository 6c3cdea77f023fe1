/*
 * Represents one user customisation row of table WCMUSERSETTING, keyed by SETTINGID. Its fields
 * (CVALUE, CREGION, USERID, OBJTYPE, OBJID, RANGEINDEX, ATTRIBUTE) live in the inherited CMSObj
 * property map, are read with defaults and are written through setProperty. OBJTYPE and OBJID can
 * only be set while the object is in add mode, and setUser accepts only an existing positive user
 * id. Before saving, isValid checks the required properties and, when RANGEINDEX is set or
 * changed, calls changeOrder, which shifts the RANGEINDEX of other rows directly in the database
 * so the new position is free. Static finders wrap the generic lookups, and findOf queries
 * UserSettings by user, object type and object id.
 */
package com.calbedor.components.wcm.customize;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class UserSetting extends CMSObj{
	/**
	 * Type code returned by getWCMType.
	 */
	public static final int OBJ_TYPE = 314;
	public static final String DB_TABLE_NAME = "WCMUSERSETTING";
	public static final String DB_ID_NAME = "SETTINGID";
	
	/**
	 * Object type that findOf treats, together with object id 101, as a shared setting stored
	 * under user id 0.
	 */
	public static final int CHANNEL_GROUP_TYPE = 800;
	
	/**
	 * Display region codes stored in CREGION; getRegion falls back to LEFT_REGION_NUMBER (3) when
	 * the property is unset.
	 */
	public static final int TOP_REGION_NUMBER = 1;
	public static final int BOTTOM_REGION_NUMBER = 2;
	public static final int LEFT_REGION_NUMBER = 3;
	public static final int MIDDLE_REGION_NUMBER = 4;
	public static final int RIGHT_REGION_NUMBER = 5;
	
	public String getDbTableName(){
		return	DB_TABLE_NAME;
	}
	public String getIdFieldName(){
		return DB_ID_NAME;
	}
	
	public int getWCMType(){
		return OBJ_TYPE;
	}
	
	/**
	 * 获取配置的值。
	 */
	public String getValue(){
		return getPropertyAsString("CVALUE");
	}
	/**
	 * 设置配置的值
	 * @param sValue
	 * @throws WCMException 
	 */
	public boolean setValue(String sValue) throws WCMException{
		return setProperty("CVALUE", sValue);
	}
	/**
	 * 获取配置的显示区域，未设置时为左侧区域
	 */
	public int getRegion(){
		return getPropertyAsInt("CREGION", LEFT_REGION_NUMBER);
	}
	/**
	 * 设置配置的显示区域
	 * @param nRegion
	 * @throws WCMException 
	 */
	public boolean setRegion(int nRegion) throws WCMException{
		return setProperty("CREGION", nRegion);
	}
	/**回取配置所属的用户ID。如果是系统缺省配置，用户ID为0.
	 */
	public int getUser(){
		// An unset USERID reads as 0, the same id findOf uses for shared settings.
		return getPropertyAsInt("USERID", 0);
	}
	/**回取配置所属的用户。如果是系统缺省配置，用户为NULL.
	 * @throws WCMException 
	 */
	public User getOwner() throws WCMException{
		return User.findById(this.getUser());
	}
	/**设置配置所属的用户，用户ID小于等于0或用户不存在时抛出异常。
	 * @param nUserId
	 * @throws WCMException 
	 */
	public boolean setUser(int nUserId) throws WCMException{
		// Non-positive ids are rejected, so a setting cannot be assigned to user 0 through this
		// method; both failures use error code 10.
		if (nUserId <= 0){	//判断用户ID的有效性
			throw new WCMException(10,I18NMessage.get(UserSetting.class, "UserSetting.label1", "无效的用户ID(UserSetting.setUser)"));
		}else if (User.findById(nUserId) == null){
			throw new WCMException(10,I18NMessage.get(UserSetting.class, "UserSetting.label2", "无效的用户ID：用户不存在(UserSetting.setUser)"));
		}
		return setProperty("USERID", nUserId);
	}
	/**设置配置所属的用户，如果传入的用户为NULL或无效，抛出异常。
	 * @param oUser
	 * @throws WCMException 
	 */
	public boolean setUser(User oUser) throws WCMException{
		// A null or invalid user object fails with code 10; otherwise the work passes to
		// setUser(int), which also checks that the user exists.
		if (null != oUser && oUser.isValidInstance()){
			return setUser(oUser.getId());
		}else{
			throw new WCMException(10,I18NMessage.get(UserSetting.class, "UserSetting.label3", "无效的用户对象(UserSetting.setUser)"));
		}
	}
	/**回取配置所属的对象类型。
	 */
	public int getObjType(){
		return getPropertyAsInt("OBJTYPE", 0);
	}
	/**设置配置所属的对象类型。该属性值在配置对象第一次保存时设置，以后均不可修改。
	 * @param nObjType
	 * @throws WCMException 
	 */
	public boolean setObjType(int nObjType) throws WCMException{
		// Only allowed before the first save, while in add mode; afterwards it fails with code
		// 1102.
		if (!isAddMode()){
			throw new WCMException(1102,I18NMessage.get(UserSetting.class, "UserSetting.label4", "ObjType值不允许修改(UserSetting.setObjType)"));
		}
		return setProperty("OBJTYPE", nObjType);
	}
	/**回取配置所属的对象ID。
	 */
	public int getObjId(){
		return getPropertyAsInt("OBJID", 0);
	}
	/**设置配置所属的对象ID。该属性值在配置对象第一次保存时设置，以后均不可修改。
	 * @param nObjId
	 * @throws WCMException 
	 */
	public boolean setObjId(int nObjId) throws WCMException{
		if (!isAddMode()){
			throw new WCMException(1102,I18NMessage.get(UserSetting.class, "UserSetting.label5", "ObjId值不允许修改(UserSetting.setObjId)"));
		}
		// Zero is accepted; only negative ids fail, with code 1104.
		if (nObjId < 0){
			//ObjId小于0是错误的。
			throw new WCMException(1104,I18NMessage.get(UserSetting.class, "UserSetting.label6", "ObjId值无效(UserSetting.setObjId)"));
		}
		return setProperty("OBJID", nObjId);
	}
	/**回取配置的排序号。
	 */
	public int getOrder(){
		return getPropertyAsInt("RANGEINDEX", 0);
	}
	/**设置配置的排序号。
	 * @param nValue
	 * @throws WCMException 
	 */
	public boolean setOrder(int nValue) throws WCMException{
		return setProperty("RANGEINDEX", nValue);
	}
	/**回取对象的保留附加数据属性，该属性只有写对象对保存有效。
	 */
	public String getAttribute(){
		// Reads the raw property and casts it, unlike the other getters, which convert the value
		// and supply a default.
		return (String)this.getProperty("ATTRIBUTE");
	}
	/**设置对象的保留附加数据属性，该属性只有写对象对保存有效。
	 * @param sValue
	 * @throws WCMException 
	 */
	public boolean setAttribute(String sValue) throws WCMException{
		return setProperty("ATTRIBUTE",sValue);
	}
	
	/**对配置对象的排序号进行修改。使用此方法，不应当用setOrder()方法。
	 * @param nOrder 排序号
	 */
	private synchronized void changeOrder(int nOrder)throws WCMException{
		// Shifts the RANGEINDEX of neighbouring rows by one in a single UPDATE so that nOrder
		// becomes free; this row's own RANGEINDEX is not written here but by the normal save. The
		// lock is held on this instance only.
		Connection conn = null;
		Statement stmt = null;
		String sWhereCon = "";
		boolean bOrderAdd = true;
		try{
			// For a new row, every row at or above nOrder moves up by one; for example, inserting
			// at 3 turns the existing 3 and 4 into 4 and 5.
			if (isAddMode()){
				sWhereCon = "RANGEINDEX>=" + nOrder;
				bOrderAdd = true;
			}else{
				int nOldOrder = this.getOrder();
				// At the same position there is nothing to shift, and no connection is opened.
				if (nOrder == nOldOrder){
					return;
				}
				// Moving up the list, for example from 5 to 2: rows 2 to 4 of the same user become
				// 3 to 5, and the range excludes the old position 5, so the row itself is not
				// touched.
				if (nOrder < nOldOrder){
					sWhereCon = " (RANGEINDEX>=" + nOrder + ") and (RANGEINDEX<" + nOldOrder + ") and USERID=" +this.getUser();
					bOrderAdd = true;
				}else{
					// Moving down, for example from 2 to 5: rows 3 to 5 of the same user become 2
					// to 4, closing the gap left at 2.
					sWhereCon = " (RANGEINDEX>" + nOldOrder + ") and (RANGEINDEX<=" + nOrder + ") and USERID=" +this.getUser();
					bOrderAdd = false;
				}
			}
			
			// The connection is handed back to the DB manager in finally even when the update
			// fails, and errors from closing the statement are ignored.
			conn = getDBManager().getConnection();
			stmt = conn.createStatement();
			// An SQLException is rethrown with code 40 and any other exception with code 0, both
			// keeping the cause.
			stmt.executeUpdate("update "+ this.getDbTableName() + " set RANGEINDEX=RANGEINDEX"
							+ (bOrderAdd?"+1":"-1") + " where " + sWhereCon);
		}catch(SQLException e){
			//更新用户配置对象的排序号
			throw new WCMException(40,I18NMessage.get(UserSetting.class, "UserSetting.label7", "更新属性Order时失败（UserSetting.changeOrder）"),e);
		}catch (Exception e){
			//更新用户配置对象的排序号
			throw new WCMException(0,I18NMessage.get(UserSetting.class, "UserSetting.label7", "更新属性Order时失败（UserSetting.changeOrder）"),e);
		}finally{
			if (stmt != null){
				try{stmt.close();}catch(Exception e){}
			}
			if (conn != null){
				getDBManager().freeConnection(conn);
			}
		}
	}
	
	/**判断对象是否正确，如果新建保存，要求必须设置必要的属性，如果修改保存，必须有属性修改。
	 * 处理排序号，重新组织系统排序。
	 * @throws WCMException 对象属性错误。
	 */
	public boolean isValid() throws WCMException {
        // Besides validating, this method changes other stored rows through changeOrder before
        // this row is saved. In add mode USERID, OBJTYPE and OBJID must all be in the property
        // map; they are checked in that order, each failing with code 1106.
        Number objProperty=null;
		if (this.isAddMode()){
	        Number objUser = (Number)this.getAllProperty().get("USERID");
	        Number objWCMType = (Number) this.getAllProperty().get("OBJTYPE");
	        Number objObjId = (Number) this.getAllProperty().get("OBJID");
	        if (objUser == null){
	        	//属性UserId（配置的用户）没有设置！
	        	throw new WCMException(1106,I18NMessage.get(UserSetting.class, "UserSetting.label8", "属性UserId没有设置(UserSetting.isValid)"));
	        }else if (objWCMType == null){
	        	//属性ObjType（配置对象的对象类型）没有设置！
	        	throw new WCMException(1106,I18NMessage.get(UserSetting.class, "UserSetting.label9", "属性ObjType没有设置(UserSetting.isValid)"));
	        }else if (objObjId == null){
	        	//属性ObjId（配置对象的对象Id）没有设置！
	        	throw new WCMException(1106,I18NMessage.get(UserSetting.class, "UserSetting.label10", "属性ObjId没有设置(UserSetting.isValid)"));
	        }
	        //对象排序号
	        objProperty = (Number) this.getAllProperty().get("RANGEINDEX");
		}else if (this.isModified()){
            // For an edit, only the pending new RANGEINDEX is considered; when it is null,
            // changeOrder is skipped.
            objProperty = (Number) getNewProperty("RANGEINDEX");
        }else{
            // An existing object with no modified properties is rejected with code 1107.
            throw new WCMException(1107,I18NMessage.get(UserSetting.class, "UserSetting.label11", "对象属性没有更改(UserSetting.isValid)"));
        }
        //如果设置了排序号属性
        if (objProperty != null){
	        //调用修改排序号的方法，方法执行修改失败，抛出异常
            try {
				// A failure from changeOrder is rewrapped with code 1100, keeping the original as
				// its cause.
				changeOrder(objProperty.intValue());
			} catch (WCMException e) {
				//设置属性Order时失败
				throw new WCMException(1100,I18NMessage.get(UserSetting.class, "UserSetting.label12", "设置属性Order时失败(UserSetting.isValid)"),e);
			}
        }
        return true;
	}
	public void insert(User currUser) throws WCMException {
		// Insert runs only in add mode; for an existing object the call does nothing, and with no
		// property map it returns without saving.
		if (isAddMode()){
			if (null == getAllProperty()){
				return;
			}
			// The creation time is stamped just before the inherited insert.
			setCrTime();
			super.insert(currUser);
		}
	}
	/**如果配置对象是一个目录，此方法回去配置对应的目录。如果配置对象不是一个目录。返回NULL.
	 * 
	 * @return
	 * @throws WCMException 
	 */
	public Channel getObjAsChannel(User currUser) throws WCMException{
		// 101为目录的对象类型
		if (getObjType() != Channel.OBJ_TYPE){
			// Only settings whose OBJTYPE equals Channel.OBJ_TYPE resolve to a channel, which is
			// looked up by OBJID.
			return null;
		}else{
			return Channel.findById(getObjId());
		}
	}
	/**
	 * 根据ID获取配置对象，ID小于等于0时返回NULL
	 * @param userId 配置对象ID
	 */
	public static final UserSetting findById(int userId)throws WCMException{
        // Non-positive ids return null without a lookup.
        if (userId <= 0){
            return null;
        }
        return (UserSetting)UserSetting.findById(UserSetting.class,userId);
    }
	/**创建新的配置对象。
     *
     */
    public static final UserSetting createNewInstance() throws WCMException{
        return (UserSetting)UserSetting.createNewInstance(UserSetting.class);
    }
    /**
     * 根据逻辑主键获取配置对象。
     * @param objKey 逻辑主键
     */
    public final static UserSetting findByKey(Object objKey) throws WCMException {
		return (UserSetting)UserSetting.findByKey(UserSetting.class, objKey);
	}
    /**
     * 根据用户、对象类型和对象ID获取用户的配置
     * @param user
     * @param objType
     * @param objId
     */
    public static final UserSetting findOf(User user,int objType,int objId)throws WCMException{
        // Placeholders are bound by position: 0 is the user id, 1 the object type and 2 the object
        // id.
        String sWhereExpression = "USERID=? and "
        	+ "ObjType=? and "
        	+ "ObjId=?";
        // For type 800 with object id 101 the lookup uses user id 0, so user may be null in that
        // case only; every other call reads the id from a non-null user.
        int userId;
        //非个人的配置，设置系统缺省用户ID
        if (objType == CHANNEL_GROUP_TYPE && objId == 101){
        	//目录分组
        	userId = 0;
        }else{
        	userId = user.getId();
        }
        WCMFilter filter = new WCMFilter("",sWhereExpression,"");
        filter.addSearchValues(0,userId);
        filter.addSearchValues(1,objType);
        filter.addSearchValues(2,objId);
        // The collection is opened without a current user; when several rows match, the first one
        // returned is used, and an empty result gives null.
        UserSettings users = UserSettings.openWCMObjs(null, filter);
        if (users.isEmpty()){
        	return null;
        }else{
        	return (UserSetting)users.getAt(0);
        }
    }
}
