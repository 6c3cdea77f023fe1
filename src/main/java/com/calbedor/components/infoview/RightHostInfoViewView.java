/*
 * Adapts an InfoView view to the IRightHost interface so permissions can be attached to it. The
 * wrapped view is the only state. It is set by a constructor, setSubstance, makeFrom or loadById,
 * and the id, substance and info methods read it. The host has no parent, children or right type
 * lists, and lets any user set rights.
 */
package com.calbedor.components.infoview;

import com.calbedor.cms.auth.domain.IRightHost;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.infoview.persistent.InfoViewView;
import com.calbedor.infra.common.WCMException;

/**
 * 可以设置权限的infoview视图
 */
public class RightHostInfoViewView implements IRightHost {
	/**
	 * Null after the no-argument constructor until a setter or loadById assigns it.
	 */
	private InfoViewView m_oView;

	/**
	 * 无参构造函数
	 */
    public RightHostInfoViewView() {}
    
    /**
     * 使用指定infoview视图构造此类对象
     */
    public RightHostInfoViewView(InfoViewView _view) {
		m_oView = _view;
	}

    public boolean canDoSetRight(User _user) throws WCMException {
    	// Every user may set rights on a view.
    	return true;
    }
    
	/**
	 * (non-Javadoc)
	 * @see com.calbedor.cms.auth.domain.IRightHost#getType()
	 */
	@Override
	public int getType() {
		// Read from the view class constant, so it does not depend on a wrapped view.
		return InfoViewView.OBJ_TYPE;
	}

	/**
     * (non-Javadoc)
     * @see com.calbedor.cms.auth.domain.IRightHost#getId()
     */
	@Override
	public int getId() {
		if(m_oView == null) {
			// 0 signals that no view is wrapped.
			return 0;
		}
		return m_oView.getId();
	}

	/**
	 * (non-Javadoc)
	 * @see com.calbedor.cms.auth.domain.IRightHost#getSubstance()
	 */
	@Override
	public CMSObj getSubstance() {
		return m_oView;
	}

	/**
	 * (non-Javadoc)
	 * @see com.calbedor.cms.auth.domain.IRightHost#setSubstance(com.calbedor.cms.content.CMSObj)
	 */
	@Override
	public void setSubstance(CMSObj _cmsObj) {
		// A CMSObj of any other class throws ClassCastException on this cast.
		m_oView = (InfoViewView) _cmsObj;
	}

	/**
	 * (non-Javadoc)
	 * @see com.calbedor.cms.auth.domain.IRightHost#getInfo()
	 */
	@Override
	public String getInfo() {
		if(this.m_oView == null) {
			return null;
		}
		return this.m_oView.toString();
	}

	/**
	 * (non-Javadoc)
	 * @see com.calbedor.cms.auth.domain.IRightHost#loadById(int)
	 */
	@Override
	public boolean loadById(int _nId) throws WCMException {
		// A lookup that returns null drops the current view, and the result reports whether one
		// was found.
		m_oView = InfoViewView.findById(_nId);
		return (m_oView != null);
	}
	
	/**
	 * (non-Javadoc)
	 * @see com.calbedor.cms.auth.domain.IRightHost#makeFrom(com.calbedor.cms.content.CMSObj)
	 */
	@Override
	public void makeFrom(CMSObj _cmsObj) {
		m_oView = (InfoViewView) _cmsObj;

	}

	/**
	 * (non-Javadoc)
	 * @see com.calbedor.cms.auth.domain.IRightHost#getChildren()
	 */
	@Override
	public IRightHost[] getChildren() throws WCMException {
		// Views have no child hosts; null is returned instead of an empty array.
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
        // Null means the view defines no right types of its own.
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
