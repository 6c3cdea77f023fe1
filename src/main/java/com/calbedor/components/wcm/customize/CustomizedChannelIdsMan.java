/*
 * Feeds a user's channel customization rows to BaseIdsMan. The existing ids are the ObjIds of the
 * user's ObjType 101 rows, loaded once at construction in RangeIndex-descending order. Adding an
 * id creates a UserSetting and deleting one removes the loaded row. A null user makes init turn
 * the lookup's WCMException into an unchecked RuntimeException.
 */
package com.calbedor.components.wcm.customize;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.BaseIdsMan;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

public class CustomizedChannelIdsMan extends BaseIdsMan {
	private UserSettings m_customizedChannels;
	
	private User m_currUser;

	protected CustomizedChannelIdsMan() {
	}
	
	public CustomizedChannelIdsMan(User _currUser)
	{
		init(_currUser);
	}
	
	protected int getExistsSize() {
		return m_customizedChannels.size();
	}

	protected int getExistsIdAt(int _nExistsIndex) {
		// The id given here is the setting's ObjId, the same channel id that addRelation takes.
		return ((UserSetting) m_customizedChannels.getAt(_nExistsIndex)).getObjId();
	}

	protected void deleteExists(int _nExistsIndex) throws WCMException {
		m_customizedChannels.removeAt(_nExistsIndex, true);
	}

	protected void addRelation(int _nNewId) throws WCMException {
		// Builds a new row for the stored user that points at the given channel id, and saves it
		// under that user.
		UserSetting setting = new UserSetting();
		setting.setUser(m_currUser.getId());
		setting.setObjId(_nNewId);
		setting.setObjType(Channel.OBJ_TYPE);
		setting.save(m_currUser);
	}
	
	private void init(User _currUser)
	{
		try {
			m_customizedChannels = getCustomedChannels(_currUser);
		}catch (WCMException e) {
			throw new RuntimeException(e);
		}
		m_currUser = _currUser;
	}
	
	private UserSettings getCustomedChannels(User _currUser) throws WCMException
	{
		if( _currUser == null ){
			throw new WCMException(10,I18NMessage.get(CustomizedChannelIdsMan.class, "CustomizedChannelIdsMan.label1","无效的用户!"));
		}
		WCMFilter aFilter  = new WCMFilter("","UserId=" + _currUser.getId() + " AND ObjType=" + 101,"RangeIndex desc,SettingId asc","ObjId");
		return UserSettings.openWCMObjs(_currUser,aFilter);
	}
}
