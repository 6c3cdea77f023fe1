/*
 * Manages the logged-in user's customization rows in WCMUserSetting. These are enabled feature
 * modules (an ObjType from a fixed list of six, with ObjId 0), chosen channels (ObjType 101, with
 * the channel id as ObjId) and per-region settings for any object. Methods that touch rows get the
 * user from ContextHelper.getLoginUser() on each call. find is the only one that takes a user, and
 * it requires that user to equal the logged-in user. Existence checks and deletes run as SQL
 * strings through DBManager. New rows are built as UserSetting objects and stored through their
 * insert or save, so UserSetting's add-mode rules apply.
 */
package com.calbedor.components.wcm.customize;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.common.WCMTypes;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;

import org.apache.log4j.Logger;

/**
 * 自定义设置管理类
 */
public class CustomizeMgr {
	
	private static Logger m_oLogger = Logger.getLogger(CustomizeMgr.class.getName());
	/**
	 * 合法的模块类型数组
	 */
	private static final int[] VALID_MOUDEL_TYPES = {
		306,
		304,
		309,
		605,
		102,
		204
	};
	
	/**
	 * 构造函数
	 */
	public CustomizeMgr() 
	{
	}
	
	/**
	 * 保存自定义模块信息
	 * @param _nMoudelType 模块类型
	 * @return 保存成功返回true,失败返回false
	 * @throws WCMException
	 */
	public boolean save(int _nMoudelType) throws WCMException {
		// Types outside VALID_MOUDEL_TYPES fail with code 10, and the message adds the type's
		// display name from WCMTypes.
		if (!isValidMoudelType(_nMoudelType)) {
			throw new WCMException(10, I18NMessage.get(CustomizeMgr.class, "CustomizeMgr.label1","无效的功能模块类型[") + WCMTypes.getObjName(_nMoudelType, true) + "]!");
		}
		
		//若以保存设置信息,不必再保存
		try {
			// A module already stored for this user counts as success, so repeated calls leave a
			// single row. A failure of the count query becomes code 1100.
			String sSQL = "SELECT COUNT(*) FROM WCMUserSetting WHERE ObjType=" + _nMoudelType + " AND UserId=" + ContextHelper.getLoginUser().getId();
			if (DBManager.getDBManager().sqlExecuteIntQuery(sSQL) != 0) {
				return true;
			}
		}catch(Exception ex) {
			throw new WCMException(1100, I18NMessage.get(CustomizeMgr.class, "CustomizeMgr.label2","系统异常!"), ex);
		}
		
		// The new row marks a module: the logged-in user as owner, the module type as ObjType and
		// ObjId 0. ObjType and ObjId are set before insert because UserSetting accepts them only
		// in add mode.
		UserSetting currUserSetting = UserSetting.createNewInstance();
		currUserSetting.canEdit(ContextHelper.getLoginUser());
		currUserSetting.setUser(ContextHelper.getLoginUser());
		currUserSetting.setObjType(_nMoudelType);
		currUserSetting.setObjId(0);
		currUserSetting.insert(ContextHelper.getLoginUser());
		return true;		
	}
	
	/**
	 * 删除自定义模块信息
	 * @param _nMoudelType 模块类型
	 * @return 成功返回true,否则返回false
	 * @throws WCMException
	 */
	public boolean delete(int _nMoudelType) throws WCMException {
		if (ContextHelper.getLoginUser() == null) {
			throw new WCMException(10, I18NMessage.get(CustomizeMgr.class, "CustomizeMgr.label3","无效的用户对象!"));
		}
		String sSQL = "DELETE FROM WCMUserSetting WHERE ObjType=" + _nMoudelType + " AND UserId=" + ContextHelper.getLoginUser().getId();
		// Returns true only when exactly one row was deleted, so a module that was never saved
		// gives false.
		return getDBManager().sqlExecuteUpdate(sSQL) == 1;
	}
	
	/**
	 * 获取当前用户自定义的模块类型ID
	 * @return 以保存的模块类型对应的ID数组
	 * @throws WCMException
	 */
	public int[] getMoudels() throws WCMException {
		if (ContextHelper.getLoginUser() == null) {
			throw new WCMException(10, I18NMessage.get(CustomizeMgr.class, "CustomizeMgr.label3","无效的用户对象!"));
		}
		//这里去除频道定制，细化功能粒度，单独显示更加合理
		String sWhere = "UserId=" + ContextHelper.getLoginUser().getId() + " AND ObjType<>" + 101;
		WCMFilter aFilter = new WCMFilter("",sWhere,"");
		UserSettings aUserSettings = UserSettings.openWCMObjs(ContextHelper.getLoginUser(),aFilter);
		UserSetting currUserSetting = null;
		// The array is sized from the result count. A null entry leaves 0 at its index rather than
		// shrinking the array.
		int[] nArgMoudels = new int[aUserSettings.size()];
		for (int i = 0 ; i < aUserSettings.size() ; i ++) {
			currUserSetting = (UserSetting)aUserSettings.getAt(i);
			if (currUserSetting == null) {
				continue;
			}
			nArgMoudels[i] = currUserSetting.getObjType();
		}
		return nArgMoudels;
	}
	
	/**
	 * 判断当前用户是否定制过
	 * @return 成功返回true,否则返回false
	 * @throws Exception
	 */
	public boolean hasCustomized() throws Exception {
		String sSQL = "SELECT COUNT(*) FROM WCMUserSetting WHERE UserId=" + ContextHelper.getLoginUser().getId();
		// True when the user has at least one row of any type, whether module or channel.
		return DBManager.getDBManager().sqlExecuteIntQuery(sSQL) > 0;
	}	
	
	/**
	 * 保存栏目ID数组
	 * @param _nArgChannelId
	 * @return 成功返回true,否则返回false
	 * @throws WCMException
	 */
	public boolean saveChannels(int[] _nArgChannelId) throws WCMException {
		// A null or empty array returns true without deleting anything, so the current channel
		// choices stay in place.
		if (_nArgChannelId == null || _nArgChannelId.length == 0) {
			return true; //不保存任何栏目时，出错怎么办
		}
		
		//先执行删除所有数据
		String sSQL = "DELETE FROM WCMUserSetting WHERE ObjType=" + 101 + " AND UserId=" + ContextHelper.getLoginUser().getId();
		// The user's channel set is replaced: all existing channel rows are deleted, then each
		// positive id is added. Zero and negative ids are skipped.
		getDBManager().sqlExecuteUpdate(sSQL);
		
		for (int i = 0 ; i < _nArgChannelId.length ; i ++) {
			if (_nArgChannelId[i] > 0) {
				saveChannel(_nArgChannelId[i]);
			}
		}
		return true;
	}
	
	/**
	 * 删除栏目ID数组
	 * @param _nArgChannelId
	 * @return 成功返回true,否则返回false
	 * @throws WCMException
	 */
	public boolean deleteChannels(int[] _nArgChannelId) throws WCMException {
		if (_nArgChannelId == null || _nArgChannelId.length == 0) {
			return true;
		}
		
		String sSQL = "DELETE FROM WCMUserSetting WHERE ObjType=" + 101 + " AND UserId=" + ContextHelper.getLoginUser().getId();
		String[] sArgSQL = new String[_nArgChannelId.length];
		for (int i = 0 ; i < sArgSQL.length ; i ++) {
			// Builds one DELETE per id, each limited to this user's channel rows.
			sArgSQL[i] = sSQL + " AND ObjId=" + _nArgChannelId[i];
		}
		return getDBManager().sqlExecuteUpdate(sArgSQL) == 1;
	}
	
	/**
	 * 获取当前用户所定制的所有栏目
	 * @return Channels
	 */
	public Channels getChannels() throws WCMException {
		// Reads the channel rows ordered by RangeIndex descending, then SettingId ascending, and
		// joins their ObjIds into a comma-separated list for Channels.findByIds.
		WCMFilter aFilter  = new WCMFilter("","UserId=" + ContextHelper.getLoginUser().getId() + " AND ObjType=" + 101,"RangeIndex desc,SettingId asc","ObjId");
		UserSettings aUserSettings = UserSettings.openWCMObjs(ContextHelper.getLoginUser(),aFilter);
		
		String sChannelIds = "";
		UserSetting currUserSetting = null;
		for (int i = 0 ; i < aUserSettings.size() ; i ++) {
			currUserSetting = (UserSetting)aUserSettings.getAt(i);
			if (currUserSetting == null) {
				continue;
			}
			if (sChannelIds.length() == 0) {
				sChannelIds += currUserSetting.getObjId();
			}
			sChannelIds += "," + currUserSetting.getObjId(); 
		}
		// With no channel rows, an empty Channels collection is returned instead of a lookup with
		// an empty id list.
		if (sChannelIds.length() == 0) {
			return Channels.createNewInstance(ContextHelper.getLoginUser());
		}
		return Channels.findByIds(ContextHelper.getLoginUser(),sChannelIds);
	}
	
	/**
	 * 保存一个栏目ID
	 * @param _nChannelId 栏目ID
	 * @return 成功返回true,否则返回false
	 * @throws WCMException
	 */
	private boolean saveChannel(int _nChannelId) throws WCMException {
		//判断这个栏目是否存在
		Channel currChannel = Channel.findById(_nChannelId);
		// An id with no matching Channel is ignored and still counts as success.
		if (currChannel == null) {
			return true;
		}
		//判断CustomizeChannel是否已经保存过,若保存过，就不在保存
		try {
			// If a row already exists for this user and channel, nothing is added. This also
			// reduces duplicate ids passed to saveChannels to a single row.
			String sSQL = "SELECT COUNT(*) FROM WCMUserSetting WHERE ObjType=" + 101 + " AND UserId=" + ContextHelper.getLoginUser().getId() + " AND ObjId=" +_nChannelId;
			if (DBManager.getDBManager().sqlExecuteIntQuery(sSQL) != 0) {
				return true;
			}
		}catch(Exception ex) {
			m_oLogger.error(I18NMessage.get(CustomizeMgr.class, "CustomizeMgr.label4","系统异常:"), ex);
			throw new WCMException(1100, I18NMessage.get(CustomizeMgr.class, "CustomizeMgr.label2","系统异常!"), ex);
		}
		
		UserSetting currUserSetting = UserSetting.createNewInstance();
		currUserSetting.canEdit(ContextHelper.getLoginUser());
		currUserSetting.setUser(ContextHelper.getLoginUser());
		currUserSetting.setObjType(Channel.OBJ_TYPE);
		currUserSetting.setObjId(_nChannelId);
		currUserSetting.insert(ContextHelper.getLoginUser());
		return true;		
	}
	
	/**
	 * 判断是否合法
	 * @param _nMoudelType 模块类型
	 * @return 合法返回true,否则返回false
	 */
	private boolean isValidMoudelType(int _nMoudelType) {
		// Scans the allowed types in order and stops at the first match.
		int[] nValidTypes = CustomizeMgr.VALID_MOUDEL_TYPES;
		for (int i = 0 ; i < nValidTypes.length ; i ++) {
			if (_nMoudelType == nValidTypes[i]) {
				return true;
			}
		}
		return false;
	}
	
    /**
	 * 返回数据库管理器,若没有配置或启动,则抛出异常
	 * @return DBManager
	 * @throws WCMException
	 */
	protected DBManager getDBManager() throws WCMException {
		DBManager currDBManager = DBManager.getDBManager();
		// A null manager, or one that has not started, fails here with code 10.
		if (currDBManager == null || !currDBManager.isStarted()) {
			throw new WCMException(10, I18NMessage.get(CustomizeMgr.class, "CustomizeMgr.label5","DBManaer配置不正确！"));
		}
		if (!currDBManager.isStarted()) {
			throw new WCMException(10, I18NMessage.get(CustomizeMgr.class, "CustomizeMgr.label6","DBManaer没有启动！"));
		}
		return currDBManager;
	}
	/**
	 * 根据用户，查出相应的UserSetting对象
	 * @param _currUser 当前用户
	 * @param _nRegionNumber 区域
	 * @return 查出的设置对象
	 * @throws WCMException
	 */
	public UserSetting find(User _currUser,int _nRegionNumber) throws WCMException  {
		if(_currUser == null ){
			throw new WCMException(10,I18NMessage.get(CustomizeMgr.class, "CustomizeMgr.label7","无法的用户对象!"));
		}
		User loginUser = ContextHelper.getLoginUser();
		// Only the logged-in user may read their own settings. Any other user gets code 1002.
		if( !_currUser.equals(loginUser) ){
			throw new WCMException(1002,I18NMessage.get(CustomizeMgr.class, "CustomizeMgr.label8","对不起,您无权查看其它用户的定制!"));
		}
		//执行查询动作
		WCMFilter aFilter = new WCMFilter("","UserId=" + _currUser.getId() + " AND Region=" + _nRegionNumber,"");
		UserSettings userSettings = UserSettings.openWCMObjs(_currUser,aFilter);
		UserSetting userSetting = null;
		if( !userSettings.isEmpty() )
		{
			userSetting = (UserSetting)userSettings.getAt(0);
		}
		return userSetting;
	}
	/**
	 * 保存设置
	 * @param _baseObj BaseObj对象，应用的具有WCMType接口的对象
	 * @param _nOrder  对象在集合中的顺序索引值
	 * @param _nRegionNumber
	 * @throws WCMException
	 */
	public void saveSetting(BaseObj _baseObj,int _nOrder,int _nRegionNumber) throws WCMException{
		// Same as the four-argument form with no CValue.
		this.saveSetting(_baseObj,_nOrder,_nRegionNumber,null);
	}
	/**
	 * 保存设置（带CValue属性，如：超链接地址，跳转标志等,操作失败抛异常）
	 * @param _baseObj BaseObj对象，应用的具有WCMType接口的对象
	 * @param _nOrder  对象在集合中的顺序索引值
	 * @param _nRegionNumber
	 * @throws WCMException
	 */
	public void saveSetting(BaseObj _baseObj,int _nOrder,int _nRegionNumber,String _sValue) throws WCMException{
		//保存Setting
		UserSetting userSetting = UserSetting.createNewInstance();
		//设置相应的值，保存
		userSetting.setObjId(_baseObj.getId());
		// The object supplies both ObjId and ObjType, so the row points at that object. A null
		// _baseObj fails at getId before anything is set.
		userSetting.setObjType(_baseObj.getWCMType());
		// Every call creates a new row. Nothing checks for an existing setting for the same object
		// or region.
		userSetting.setOrder(_nOrder);
		userSetting.setRegion(_nRegionNumber);
		//获得当前用户，并为UserSetting赋值
		userSetting.setUser(ContextHelper.getLoginUser());
		//判断是否有CValue属性，若有，且不为空，则赋值它，否则不理
		if(_sValue!=null){
			// A null value leaves CVALUE unset, while an empty string is still stored.
			userSetting.setValue(_sValue);
		}
		//执行保存操作
		userSetting.save();
	}
}
