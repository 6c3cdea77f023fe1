/*
 * Stores one per-user customization row in the WCMUSERSETTING table, keyed by SETTINGID. Each row
 * links a user (USERID) to a target object (OBJTYPE plus OBJID), with a page region, a RANGEINDEX
 * order, a free CVALUE and an ATTRIBUTE. Setters check their input before writing properties, and
 * OBJTYPE and OBJID can only be set while the object is in add mode. Before a row is stored,
 * isValid checks that the key fields are present. When an order is given or changed, isValid calls
 * changeOrder, which shifts the same user's other rows directly in the database so the new
 * position is free. The static finders wrap the inherited persistence lookups and cast their
 * results to UserSetting.
 */
package com.calbedor.components.wcm.customize;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Getters read through the inherited property map, so an unset integer property yields the default
 * passed to getPropertyAsInt.
 */
public class UserSetting extends CMSObj
{
	/**
	 * 对象类型
	 */
	public static final int OBJ_TYPE = 314;
	
	/**
	 * 对应表名
	 */
	public static final String DB_TABLE_NAME = "WCMUSERSETTING";
	/**
	 * 主键名
	 */
	public static final String DB_ID_NAME = "SETTINGID";
	
	/**
	 * 定制栏目类型
	 */
	public static final int CHANNEL_GROUP_TYPE = 800;
	
	/**
	 * 顶层区域
	 */
	public static final int TOP_REGION_NUMBER = 1;
	/**
	 * 底层区域
	 */
	public static final int BOTTOM_REGION_NUMBER = 2;
	/**
	 * 左侧区域
	 */
	public static final int LEFT_REGION_NUMBER = 3;
	/**
	 * 中间区域
	 */
	public static final int MIDDLE_REGION_NUMBER = 4;
	/**
	 * 右侧区域
	 */
	public static final int RIGHT_REGION_NUMBER = 5;
	
	/**
	 * 获得表名
	 */
	public String getDbTableName()
	{
		return DB_TABLE_NAME;
	}
	
	/**
	 * 获得ID字段名
	 */
	public String getIdFieldName()
	{
		return DB_ID_NAME;
	}
	
	/**
	 * ID
	 * @return int
	 */
	public int getWCMType() {
		return OBJ_TYPE;
	}
	
	/**
	 * 获得Value属性
	 * @return value string
	 */
	public String getValue(){
		return this.getPropertyAsString("CVALUE");
	}
	/**
	 * 设置Value属性
	 * @param _sValue CValue属性新值
	 * @return 操作成功，返回true，为false表示无此属性，或改属性不允许直接修改
	 */
	public boolean setValue(String _sValue) throws WCMException{
		return setProperty("CVALUE",_sValue);
	}
	
	/**
	 * 获得分区的值
	 * @return int RegionNumber
	 */
	public int getRegion() {
		// When CREGION has not been set, the region reads as LEFT_REGION_NUMBER (3).
		return getPropertyAsInt("CREGION",LEFT_REGION_NUMBER);
	}
	
	/**
	 * 设置区域
	 * @param _nRegionNumber 区域数值
	 * @return [boolean] 操作成功，返回true，为false表示无此属性，或该属性不允许直接修改
	 */
	public boolean setRegion(int _nRegionNumber) throws WCMException{
		return setProperty("CREGION",_nRegionNumber);
	}
	
	
	/**
	 * 获得1.拥有者的ID,用户对象的ID
	 * @return int ObjId
	 */
	public int getUser() {
		// Returns 0 when USERID is unset, and getOwner passes this value unchanged to
		// User.findById.
		return getPropertyAsInt("USERID",0);
	}
	/**
	 * 2.获得拥有者对象User,可能为null
	 * @return User 拥有者
	 * @throws WCMException
	 */
	public User getOwner() throws WCMException{
		int nOwnerId = this.getUser();
		return User.findById(nOwnerId);
	}	
	
	/**
	 * 3.设置拥有者的ID,用户对象的ID
	 * @param _userId ID
	 * @return [boolean] 操作成功，返回true，为false表示无此属性，或该属性不允许直接修改
	 */
	public boolean setUser(int _userId) throws WCMException{
		// Ids of zero or below are refused before any lookup. A positive id must also resolve to
		// an existing User, otherwise code 10 is thrown and USERID is left as it was.
		if( _userId<=0 ){
			throw new WCMException(10,I18NMessage.get(UserSetting.class, "UserSetting.label1","无效的用户ID(UserSetting.setUser)"));
		}
		User user = User.findById( _userId );
		if(user == null){
			throw new WCMException(10,I18NMessage.get(UserSetting.class, "UserSetting.label2","无效的用户ID：用户不存在(UserSetting.setUser)"));
		}
		return setProperty("USERID",_userId);
	}
	/**
	 * 4.设置拥有者User(注：只能赋值一次)
	 * @param _user 用户对象
	 * @return [boolean] 操作成功，返回true，为false表示无此属性，或该属性不允许直接修改
	 * @throws WCMException
	 */
	public boolean setUser(User _user) throws WCMException{
		// A null or not-valid User is refused here with code 10. Otherwise its id goes through the
		// int overload, which checks again that the user exists.
		if( _user==null || !_user.isValidInstance() ){
			throw new WCMException(10,I18NMessage.get(UserSetting.class, "UserSetting.label3","无效的用户对象(UserSetting.setUser)"));
		}
		return setUser(_user.getId());
	}
		
	
	/**
	 * 检索Object Type
	 */
	public int getObjType() {
		return getPropertyAsInt("OBJTYPE",0);
	}
	/**
	 * 设置Object Type值
	 * @param _objType  objectType value
	 * @return boolean set ignored property
	 */
	public boolean setObjType(int _objType) throws WCMException {
		// OBJTYPE is one of the three key fields, together with USERID and OBJID. It can only be
		// set on a new object, and any call outside add mode throws code 1102.
		if( !isAddMode() ){
			throw new WCMException(1102,I18NMessage.get(UserSetting.class, "UserSetting.label4","ObjType值不允许修改(UserSetting.setObjType)"));
		}
		return setProperty("OBJTYPE",_objType);
	}
	/**
	 * 检索Object ID
	 */
	public int getObjId() {
		return getPropertyAsInt("OBJID",0);
	}
	/**
	 * 设置Object ID值
	 * @param _objId  objectId value
	 * @return boolean set ignored property
	 */
	public boolean setObjId(int _objId) throws WCMException {
		if( !isAddMode() ){
			throw new WCMException(1102,I18NMessage.get(UserSetting.class, "UserSetting.label5","ObjId值不允许修改(UserSetting.setObjId)"));
		}	
		// Zero is accepted, and CustomizeMgr.save uses it for module rows. Only negative ids fail,
		// with code 1104.
		if( _objId<0 ){
			throw new WCMException(1104,I18NMessage.get(UserSetting.class, "UserSetting.label6","ObjId值无效(UserSetting.setObjId)"));
		}
		return setProperty("OBJID",_objId);
	}
	/**
	 * 检索排序位置
	 */
	public int getOrder() {
		return getPropertyAsInt("RANGEINDEX",0);
	}
	/**
	 * 设置排序
	 * @param _rangeIndex  排序
	 */
	public boolean setOrder(int _rangeIndex) throws WCMException {
		return setProperty("RANGEINDEX",_rangeIndex);
	}
	
	/**
	 * 获得Attribute属性
	 * @return Attribute string
	 */
	public String getAttribute() {
		// This is a direct cast, so a non-String value stored under ATTRIBUTE raises
		// ClassCastException.
		return (String)getProperty("ATTRIBUTE");
	}
	/**
	 * 设置Attribute属性
	 * @param _attri  attribute 属性新值
	 * @return [boolean] 操作成功，返回true
	 */
	public boolean setAttribute(String _attri) throws WCMException{
		boolean bSuccess = setProperty("ATTRIBUTE",_attri);
		return bSuccess;
	}
	
	/**
	 * 按新的Order值，直接在数据库中调整当前用户该Order区间内其他对象的排序值
	 * @param _nNewOrder 新值
	 */
	private synchronized void changeOrder(int _nNewOrder) throws WCMException{
		// Builds a WHERE range over this user's rows and shifts each row in it by one with a
		// single UPDATE. In add mode, every row at or after the new order moves down one place:
		// with new order 3, rows 3, 4 and 5 become 4, 5 and 6.
		String sOrderRange = null;
		boolean bMoveToPrev = true;
		int nOldOrder = -1;
		if( isAddMode() ){
			sOrderRange = "RANGEINDEX>=" + _nNewOrder + " and USERID=" + this.getUser();
			bMoveToPrev = true;
		}
		else{
			//非添加模式
			//处理步骤：
			//1.若新值大于旧值，则区间为大于旧值且小于等于新值
			//2.若新值小于旧值，则区间为大于等于新值且小于旧值
			nOldOrder = this.getOrder();
			// An unchanged order needs no shifting and no database access.
			if( _nNewOrder==nOldOrder ){
				return;
			}
			// Moving up, for example from old 5 to new 2, selects rows 2 to 4 and adds 1, so they
			// become 3 to 5 and slot 2 is free. The strict upper bound leaves out the row still
			// stored at 5.
			if( _nNewOrder<nOldOrder ){
				sOrderRange = " (RANGEINDEX>=" + _nNewOrder + ") and (RANGEINDEX<" +nOldOrder+ ") and USERID=" + this.getUser();
				bMoveToPrev = true;
			}
			else{
				// Moving down, for example from old 2 to new 5, selects rows 3 to 5 and subtracts
				// 1, so they become 2 to 4 and slot 5 is free. The strict lower bound leaves out
				// the row still stored at 2.
				sOrderRange = " (RANGEINDEX>" + nOldOrder + ") and (RANGEINDEX<=" +_nNewOrder+ ") and USERID=" + this.getUser();
				bMoveToPrev = false;
			}
		}
				
		Connection oConn = null;
		Statement  oStmt = null;
		
		try{
			// The statement is closed and the connection handed back through freeConnection in
			// finally, whatever the outcome.
			oConn = this.getDBManager().getConnection();
	        oStmt = oConn.createStatement();	
	        //拼写更新SQL语句
	        String strSQL = "update " + getDbTableName() + " set RANGEINDEX=RANGEINDEX" + (bMoveToPrev?"+1":"-1") + " where " +sOrderRange;
	        //执行更新操作
	        oStmt.executeUpdate(strSQL);			
		}
		catch( SQLException ex ){
			// SQL failures are reported with code 40 and any other failure with code 0, and both
			// keep the cause.
			throw new WCMException(40,I18NMessage.get(UserSetting.class, "UserSetting.label7","更新属性Order时失败（UserSetting.changeOrder）"),ex);
		}
		catch( Exception ex3 ){
			throw new WCMException(0,I18NMessage.get(UserSetting.class, "UserSetting.label7","更新属性Order时失败（UserSetting.changeOrder）"),ex3);
		}
		finally{
			if( oStmt!=null ){
				try{
					oStmt.close();
				}
				catch( Exception ex0 ){
				}
			}			
			if( oConn!=null ){
				this.getDBManager().freeConnection( oConn );
			}
		}
	}
	/**
	 * 决定该UserSetting对象是否有效，有效才能入库,即保存到数据库中
	 * <br> 注意：该函数会修改改变的同一个用户Order区间中其他对象的Order值
	 * @return boolean 返回当前对象有效性
	 * @throws WCMException
	 */
	public boolean isValid() throws WCMException {
		// This method never returns false, because each failure is thrown instead. changeOrder
		// writes to the database at once, so sibling rows are already shifted during validation,
		// before this row is stored.
		Number iOrder = null ; 
		//添加模式
		if( isAddMode() ){
			//==============================================================
			//UserId,objectType与objectId三个字段唯一确定UsersetingObject对象
			//==============================================================
			//检查是否已设置
			Number iUserId = (Number)this.getAllProperty().get("USERID");
			// The key properties are read raw from the map, so an unset value shows up as null
			// rather than as a getter default of 0.
			Number iObjType = (Number)this.getAllProperty().get("OBJTYPE");
			Number iObjId = (Number)this.getAllProperty().get("OBJID");
			//若不存在，则抛出属性设置不全错误
		    if( iUserId==null ){
				throw new WCMException(1106,I18NMessage.get(UserSetting.class, "UserSetting.label8","属性UserId没有设置(UserSetting.isValid)"));
			}
			if( iObjType==null ){
				throw new WCMException(1106,I18NMessage.get(UserSetting.class, "UserSetting.label9","属性ObjType没有设置(UserSetting.isValid)"));
			}
			if( iObjId==null ){
				throw new WCMException(1106,I18NMessage.get(UserSetting.class, "UserSetting.label10","属性ObjId没有设置(UserSetting.isValid)"));
			}
			//得到ORDER值
			iOrder = (Number)this.getAllProperty().get("RANGEINDEX");
		}
		else{//修改模式
			//若没有属性修改
			if( !isModified() ){
				// An edit that changed no property is rejected with code 1107 instead of being
				// saved as a no-op.
				throw new WCMException(1107,I18NMessage.get(UserSetting.class, "UserSetting.label11","对象属性没有更改(UserSetting.isValid)"));
			}
            //若有Order值修改，则得到新值
			iOrder = (Number)this.getNewProperty("RANGEINDEX"); 
		}
		//若order有修改，则执行修改动作
		if( iOrder!=null ){
			try{
			    //试着进行修改Order操作
			    changeOrder( iOrder.intValue() );
		    }
		    catch( WCMException ex ){
			    // An ordering failure is rewrapped with code 1100, keeping the original exception
			    // as its cause.
			    throw new WCMException(1100,I18NMessage.get(UserSetting.class, "UserSetting.label12","设置属性Order时失败(UserSetting.isValid)"),ex);
		    }
		}
		return true;
	}
	
	/**
	 * 仅在添加模式且属性存在时，设置创建时间后入库
	 * @param _currUser 当前用户
	 * @throws WCMException
	 */
	public void insert(User _currUser) throws WCMException {
		// Outside add mode, or with no property map, the call returns silently and writes nothing.
		// Otherwise the creation time is set before the inherited insert runs.
		if( isAddMode() && this.getAllProperty()!=null ){
			setCrTime();
			super.insert(_currUser);
		}
	}
	
	/**
	 * 将该对象直接转为一个Channel对象，此种情况，若ObjType与ObjId为非Channel,则返回null
	 * @param _currUser 当前用户
	 * @return
	 * @throws WCMException
	 */
	public Channel getObjAsChannel( User _currUser ) throws WCMException{
		//若当前保存的对象不是Channel则返回null
		int nObjType = this.getObjType();
		// Only ObjType 101 is looked up as a channel. Any other type returns null without a query.
		if( nObjType!=101 ){
			return null;
		}
		//得到对应的Channel ID
		int nObjId = this.getObjId();
		return Channel.findById(nObjId);
	}
	
	/**
	 * 查找一个UserSetting
	 * @param _nId
	 * @return [UserSetting] 返回查到的对象，若不存在此对象返回null
	 * @throws WCMException
	 */
	public static final UserSetting findById(int _nId) throws WCMException {
		// Ids of zero or below return null without querying.
		if( _nId <= 0 ){
			return null;
		}
		return (UserSetting)findById(UserSetting.class, _nId);
	}
	
	/**
	 * 创建一个新的UserSetting实例
	 * @return [UserSetting] 返回创建的对象
	 * @throws WCMException
	 */
	public static final UserSetting createNewInstance()	throws WCMException{
		return (UserSetting)BaseObj.createNewInstance(UserSetting.class);
	}
	
	/**
	 * 查找系统中的一个对象
	 * @param _oKey 主键值数组
	 * @return [UserSetting] 返回查到的对象
	 * @throws WCMException
	 */
	public static final UserSetting findByKey(Object _oKey) throws WCMException {
		return (UserSetting)findByKey(UserSetting.class, _oKey);
	}
	
	/**
	 * 查找特定用户的特定的类型ID与ObjType的对象
	 * @param _currUser 当前用户
	 * @param _nObjType 类型字段
	 * @param _nObjId   类型ID字段
	 * @return UserSetting 该对象可能为Null
	 */
	public static final UserSetting findOf( User _currUser,int _nObjType,int _nObjId ) throws WCMException{
		String sWhere = "USERID=? and ObjType=? and ObjId=?";
		int nUserId = 0;
		// For the pair ObjType 800 (CHANNEL_GROUP_TYPE) and ObjId 101, the search uses USERID 0
		// and never reads _currUser, which may then be null. Every other pair uses the caller's
		// id. For example, findOf(u, 800, 101) searches USERID=0, while findOf(u, 800, 5) searches
		// u's id.
		if( _nObjType!=CHANNEL_GROUP_TYPE || _nObjId!=101 ){
			nUserId = _currUser.getId();
		}
		WCMFilter filter = new WCMFilter("",sWhere,"");
		filter.addSearchValues(0,nUserId);
		filter.addSearchValues(1,_nObjType);
		filter.addSearchValues(2,_nObjId);
		// The search opens with a null user. When several rows match, the first one returned is
		// used.
		UserSettings userSettings = UserSettings.openWCMObjs(null,filter);
		if( userSettings.isEmpty() ){
			return null;
		}
		else{
			return (UserSetting) userSettings.getAt(0);
		}		
	}
}
