/*
 * Adapts an InfoView group to the IRightHost interface so permissions can be attached to it. The
 * wrapped group is the only state. It is set by a constructor, setSubstance, makeFrom or loadById,
 * and the id, substance and info methods read it. The host has no parent, children or right type
 * lists, and places no restriction on who may set rights.
 */
package com.calbedor.components.infoview;

import com.calbedor.cms.auth.domain.IRightHost;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.infoview.persistent.InfoViewGroup;
import com.calbedor.infra.common.WCMException;

/**
 * 可以设置权限的infoview组
 */
public class RightHostInfoViewGroup implements IRightHost {
	/**
	 * Null after the no-argument constructor until a setter or loadById assigns it.
	 */
	private InfoViewGroup m_oGroup;

	/**
	 * 无参构造函数
	 */
    public RightHostInfoViewGroup() {}
    
    /**
     * 使用指定infoview组构造此类对象
     */
    public RightHostInfoViewGroup(InfoViewGroup _group) {
		m_oGroup = _group;
	}

    public boolean canDoSetRight(User _user) throws WCMException {
    	// Every user may set rights on a group.
    	return true;
    }
    
	/**
	 * (non-Javadoc)
	 * @see com.calbedor.cms.auth.domain.IRightHost#getType()
	 */
	@Override
	public int getType() {
		// Taken from the group class constant, so it works even when no group is wrapped.
		return InfoViewGroup.OBJ_TYPE;
	}

	/**
     * (non-Javadoc)
     * @see com.calbedor.cms.auth.domain.IRightHost#getId()
     */
	@Override
	public int getId() {
		if(m_oGroup == null) {
			// 0 means no group is wrapped.
			return 0;
		}
		return m_oGroup.getId();
	}

	/**
	 * (non-Javadoc)
	 * @see com.calbedor.cms.auth.domain.IRightHost#getSubstance()
	 */
	@Override
	public CMSObj getSubstance() {
		return m_oGroup;
	}

	/**
	 * (non-Javadoc)
	 * @see com.calbedor.cms.auth.domain.IRightHost#setSubstance(com.calbedor.cms.content.CMSObj)
	 */
	@Override
	public void setSubstance(CMSObj _cmsObj) {
		// Passing a CMSObj of any other class throws ClassCastException.
		m_oGroup = (InfoViewGroup) _cmsObj;
	}

	/**
	 * (non-Javadoc)
	 * @see com.calbedor.cms.auth.domain.IRightHost#getInfo()
	 */
	@Override
	public String getInfo() {
		if(this.m_oGroup == null) {
			return null;
		}
		return this.m_oGroup.toString();
	}

	/**
	 * (non-Javadoc)
	 * @see com.calbedor.cms.auth.domain.IRightHost#loadById(int)
	 */
	@Override
	public boolean loadById(int _nId) throws WCMException {
		// A lookup that returns null clears the current group, and the result tells the caller
		// whether one was found.
		m_oGroup = InfoViewGroup.findById(_nId);
		return (m_oGroup != null);
	}
	
	/**
	 * (non-Javadoc)
	 * @see com.calbedor.cms.auth.domain.IRightHost#makeFrom(com.calbedor.cms.content.CMSObj)
	 */
	@Override
	public void makeFrom(CMSObj _cmsObj) {
		m_oGroup = (InfoViewGroup) _cmsObj;

	}

	/**
	 * (non-Javadoc)
	 * @see com.calbedor.cms.auth.domain.IRightHost#getChildren()
	 */
	@Override
	public IRightHost[] getChildren() throws WCMException {
		// Groups report no child hosts; callers receive null, not an empty array.
		return null;
	}

	/**
	 * (non-Javadoc)
	 * @see com.calbedor.cms.auth.domain.IRightHost#getParent()
	 */
	@Override
	public IRightHost getParent() throws WCMException {
		return null;
	}

	/**
	 * (non-Javadoc)
	 * @see com.calbedor.cms.auth.domain.IRightHost#getRightTypeIds()
	 */
	@Override
	public String[] getRightTypeIds() {
        // Null stands for no group-specific right types.
        return null;
    }

	/**
	 * (non-Javadoc)
	 * @see com.calbedor.cms.auth.domain.IRightHost#getRightTypeNames()
	 */
	@Override
    public String[] getRightTypeNames() {
        return null;
    }

	/**
	 * (non-Javadoc)
	 * @see com.calbedor.cms.auth.domain.IRightHost#validateCanDoSetRight(com.calbedor.cms.auth.persistent.User)
	 */
	@Override
    public void validateCanDoSetRight(User _user) throws WCMException {
    }
}
