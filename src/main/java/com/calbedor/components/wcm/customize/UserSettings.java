/*
 * Collection of UserSetting objects backed by the same WCMUSERSETTING table and SETTINGID id
 * field, with static helpers that open it by id list, by filter, or by user and object type.
 * findOf builds a UserId and ObjType filter, merges the caller's extra conditions into it and
 * opens the matching settings.
 */
package com.calbedor.components.wcm.customize;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 用户配置对象集合。
 */
public class UserSettings extends CMSBaseObjs{

    public UserSettings(User currUser) {
    	super(currUser);
    }
    public UserSettings(User currUser,int initialCapacity,int growCapacity){
	    super(currUser,initialCapacity,growCapacity);
	}
    
    protected String getDbTableName() {
        return UserSetting.DB_TABLE_NAME;
    }

    public String getIdFieldName() {
        return UserSetting.DB_ID_NAME;
    }

    public Class getElementClass() {
        return (UserSetting.class);
    }

    /**
     * Gives the framework an empty collection bound to the same current user.
     */
    public BaseObjs newInstance() throws Exception {
        return new UserSettings(currUser);
    }

    public static final UserSettings findByIds(User currUser,String sIds) throws WCMException{
		// An empty id string is rejected with code 10 before any lookup.
		if (sIds.length() <= 0){
			throw new WCMException(10,I18NMessage.get(UserSettings.class, "UserSettings.label1", "指定对象ID序列无效！"));
		}
		return (UserSettings)UserSettings.findWCMObjsByIds(currUser, UserSettings.class, sIds);
	}
	/**
	 * 根据过滤条件获取对象集合
	 * @param currUser 当前用户
	 * @param filter 过滤条件
	 * @return
	 * @throws WCMException
	 */
	public static final UserSettings openWCMObjs( User currUser,WCMFilter filter) throws WCMException{
		return (UserSettings)UserSettings.openWCMObjs(currUser, UserSettings.class, filter);
	}
    /**创建用户配置对象集合
     * @param user 当前用户
     * @throws WCMException 
     */
    public static UserSettings createNewInstance(User user) throws WCMException{
    	return (UserSettings)createInstance(user,UserSettings.class);  
    }
    /**取得用户对应对象类型的配置对象
     * @param currUser
     * @param objType
     * @param filter 附加的过滤条件
     * @return
     */
    public static UserSettings findOf(User currUser,int objType,WCMFilter filter)throws WCMException{
        // The user's id and the object type fill the two placeholders and the caller's filter is
        // merged in afterwards, so currUser must not be null.
        WCMFilter oFilter = new WCMFilter("","UserId=? and ObjType=?","");
        oFilter.addSearchValues(0,currUser.getId());
        oFilter.addSearchValues(1,objType);
        oFilter.mergeWith(filter);
        return openWCMObjs(currUser, oFilter);
    }
}
