/*
 * Adapts an InfoView field to the IRightHost interface so permissions can be attached to it. The
 * wrapped field is the only state. It is set by a constructor, setSubstance, makeFrom or loadById,
 * and the id, substance and info methods read it. The host stands alone, with no parent, children
 * or right type lists, and puts no restriction on who may set rights.
 */
package com.calbedor.components.infoview;

import com.calbedor.cms.auth.domain.IRightHost;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.infoview.persistent.InfoViewField;
import com.calbedor.infra.common.WCMException;

/**
 * 可以设置权限的infoview字段
 */
public class RightHostInfoViewField implements IRightHost {
	/**
	 * Null after the no-argument constructor until a setter or loadById assigns it.
	 */
	private InfoViewField m_oField;

	/**
	 * 无参构造函数
	 */
    public RightHostInfoViewField() {}

    /**
     * 使用指定infoview字段构造此类对象
     */
    public RightHostInfoViewField(InfoViewField _oField) {
		m_oField = _oField;
	}

    public boolean canDoSetRight(User _user) throws WCMException {
    	// Every user may set rights on a field.
    	return true;
    }
    
	/**
	 * (non-Javadoc)
	 * @see com.calbedor.cms.auth.domain.IRightHost#getType()
	 */
	@Override
	public int getType() {
		// The type comes from the field class constant, so it is available even when no field is
		// wrapped.
		return InfoViewField.OBJ_TYPE;
	}

	/**
     * (non-Javadoc)
     * @see com.calbedor.cms.auth.domain.IRightHost#getId()
     */
	@Override
	public int getId() {
		if(m_oField == null) {
			// 0 stands for "no field wrapped".
			return 0;
		}
		return m_oField.getId();
	}

	/**
	 * (non-Javadoc)
	 * @see com.calbedor.cms.auth.domain.IRightHost#getSubstance()
	 */
	@Override
	public CMSObj getSubstance() {
		return m_oField;
	}

	/**
	 * (non-Javadoc)
	 * @see com.calbedor.cms.auth.domain.IRightHost#setSubstance(com.calbedor.cms.content.CMSObj)
	 */
	@Override
	public void setSubstance(CMSObj _cmsObj) {
		// Any CMSObj that is not an InfoViewField throws ClassCastException here.
		m_oField = (InfoViewField) _cmsObj;
	}

	/**
	 * (non-Javadoc)
	 * @see com.calbedor.cms.auth.domain.IRightHost#getInfo()
	 */
	@Override
	public String getInfo() {
		if(this.m_oField == null) {
			return null;
		}
		return this.m_oField.toString();
	}

	/**
	 * (non-Javadoc)
	 * @see com.calbedor.cms.auth.domain.IRightHost#loadById(int)
	 */
	@Override
	public boolean loadById(int _nId) throws WCMException {
		// A lookup that returns null replaces the current field with null, and the result reports
		// whether a field was found.
		m_oField = InfoViewField.findById(_nId);
		return (m_oField != null);
	}
	
	/**
	 * (non-Javadoc)
	 * @see com.calbedor.cms.auth.domain.IRightHost#makeFrom(com.calbedor.cms.content.CMSObj)
	 */
	@Override
	public void makeFrom(CMSObj _cmsObj) {
		m_oField = (InfoViewField) _cmsObj;

	}

	/**
	 * (non-Javadoc)
	 * @see com.calbedor.cms.auth.domain.IRightHost#getChildren()
	 */
	@Override
	public IRightHost[] getChildren() throws WCMException {
		// Fields have no child hosts, so callers get null rather than an empty array.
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
        // Null here means no field-specific right types.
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
