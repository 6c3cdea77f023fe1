/*
 * Holds one channel together with the users that makeInheritInfo found inheriting rights on it
 * from an ancestor; both are set once in the constructor.
 */
package com.quanetor;

import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.components.wcm.content.persistent.Channel;

public class InheritInfo {
	private Channel m_oCurrChannel = null;
	private Users m_oCurrUsers = null;
	
	public InheritInfo(Channel _oCurrChannel,Users _oCurrUsers){
		m_oCurrChannel = _oCurrChannel;
		m_oCurrUsers = _oCurrUsers;
	}

	public Channel getChannel(){
		return m_oCurrChannel;
	}
	public Users getUsers(){
		return m_oCurrUsers;
	}
}
