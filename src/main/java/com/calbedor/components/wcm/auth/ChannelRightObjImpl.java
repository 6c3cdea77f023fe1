/*
 * Wraps one Channel as an IRightObj, so the auth layer can read its id, type and text and ask
 * whether a user holds a right on it. The channel is set through loadById, makeFrom or
 * setSubstance; until then getId gives 0 and getInfo gives null. hasRight passes right -1,
 * administrators and, when allowed, the creator, and hands every other case to ChannelAuthHelper.
 */
package com.calbedor.components.wcm.auth;

import com.calbedor.cms.auth.domain.IRightObj;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;

/**
 * @see com.calbedor.cms.auth.domain.IRightObj
 */
public class ChannelRightObjImpl implements  IRightObj {
    private Channel m_oChannel = null;

	/**
	 * @see com.calbedor.cms.auth.domain.IRightObj#getId()
	 */
	public int getId() {
		return (m_oChannel == null) ? 0 : m_oChannel.getId();
	}

	/**
	 * @see com.calbedor.cms.auth.domain.IRightObj#getInfo()
	 */
	public String getInfo() {
		return (m_oChannel == null) ? null : m_oChannel.toString();
	}

	/**
	 * @see com.calbedor.cms.auth.domain.IRightObj#getSubstance()
	 */
	public CMSObj getSubstance() {
		return m_oChannel;
	}

	/**
	 * @see com.calbedor.cms.auth.domain.IRightObj#getType()
	 */
	public int getType() {
		return Channel.OBJ_TYPE;
	}

	/**
	 * @see com.calbedor.cms.auth.domain.IRightObj#loadById(int)
	 */
	public boolean loadById(int id) throws WCMException {
		// Returns true whatever findById yields.
		m_oChannel = Channel.findById(id);
		return true;
	}

	/**
	 * @see com.calbedor.cms.auth.domain.IRightObj#makeFrom(CMSObj)
	 */
	public void makeFrom(CMSObj object) {
		// Throws ClassCastException for an object that is not a Channel.
		m_oChannel = (Channel)object;
	}

	/**
	 * @see com.calbedor.cms.auth.domain.IRightObj#setSubstance(CMSObj)
	 */
	public void setSubstance(CMSObj object) {
		m_oChannel = (Channel)object;
	}
	
	/**
	 * @see com.calbedor.cms.auth.domain.IRightObj#hasRight(User, int)
	 */
	public boolean hasRight( User user, int nRight ) throws WCMException{
		// Right -1 needs no permission and passes before the user is even looked at.
		if(nRight == -1 ){ //无须权限的情况下通过
		     return true;
		}
		//TODO:以下是否可以替换成AuthServer.hasRight(user, (CMSObj)m_oChannel, nRight);
		if(user.isAdministrator()){
			return true;
		}
		
		String config = ConfigServer.getServer().getSysConfigValue("CREATER_CAN_SEE_OWN_CHANNEL", "true");
		// The creator check ignores case and needs m_oChannel to be loaded, or getCrUserName
		// throws NullPointerException.
		if(config.equalsIgnoreCase("true") && user.getName().equalsIgnoreCase(m_oChannel.getCrUserName())){
			return true;
		}
		// ChannelAuthHelper reads the same setting again; when it is false, the creator shortcut
		// above is skipped and hasRightOnSelfExcludeSuper decides.
		return ChannelAuthHelper.hasRight(user, m_oChannel, nRight);
	}
}
