package com.calbedor.cms.auth.domain;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.Right;
import com.calbedor.cms.auth.persistent.RightValue;
import com.calbedor.cms.auth.persistent.Rights;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;

/**
 * 权限设置（WCMRIGHT）的存取：某对象（OBJTYPE、OBJID）上某操作者（OPRTYPE、OPRID：用户204、角色203、组201）的权限值。
 */
public class RightMgr implements IRightMgr {

	public Right getRight(int _nObjType, int _nObjId, int _nOprType, int _nOprId) throws WCMException {
		Rights rights = getRights(_nObjType, _nObjId, "OPRTYPE=? and OPRID=?", null, new int[] { _nOprType, _nOprId });
		// If several rows match, the first in unspecified order is used.
		return rights.isEmpty() ? null : (Right) rights.getAt(0);
	}

	public Right getRight(CMSObj _oHost, CMSObj _oOperator) throws WCMException {
		return getRight(_oHost.getWCMType(), _oHost.getId(), _oOperator.getWCMType(), _oOperator.getId());
	}

	public Rights getRights(CMSObj _oHost, String _sCondition, String _sOrder) throws WCMException {
		return getRights(_oHost.getWCMType(), _oHost.getId(), _sCondition, _sOrder, new int[0]);
	}

	public Right saveRight(Right _oRight) throws WCMException {
		_oRight.save(getOperator());
		return _oRight;
	}

	public Right deleteRight(Right _oRight) throws WCMException {
		_oRight.delete(getOperator());
		return _oRight;
	}

	public Rights getRights(CMSObj _oHost, int _nOprType) throws WCMException {
		return getRights(_oHost.getWCMType(), _oHost.getId(), "OPRTYPE=?", null, new int[] { _nOprType });
	}

	public Rights getRights(CMSObj _oHost) throws WCMException {
		return getRights(_oHost.getWCMType(), _oHost.getId());
	}

	public Rights getRights(int _nObjType, int _nObjId) throws WCMException {
		return getRights(_nObjType, _nObjId, null, null, new int[0]);
	}

	/**
	 * 操作者在对象上设置的权限值，没有设置时为RightValue.RIGHTVALUE_WHEN_NOT_EXISTS
	 */
	public RightValue getRightValue(CMSObj _oHost, CMSObj _oOperator) throws WCMException {
		Right right = getRight(_oHost, _oOperator);
		// A missing row yields a default value object, never null.
		return right == null ? new RightValue(RightValue.RIGHTVALUE_WHEN_NOT_EXISTS) : right.getValue();
	}

	/**
	 * Placeholders bind OBJTYPE, then OBJID, then _pValues in order, so every ? in _sCondition
	 * needs a value there. The public getRights(CMSObj, String, String) passes none, so its
	 * condition must hold no ? marks.
	 */
	private Rights getRights(int _nObjType, int _nObjId, String _sCondition, String _sOrder, int[] _pValues)
			throws WCMException {
		String sWhere = "OBJTYPE=? and OBJID=?";
		if (!CMyString.isEmpty(_sCondition)) {
			// The parentheses keep an OR in the condition from widening the match beyond this
			// object.
			sWhere += " and (" + _sCondition + ")";
		}
		WCMFilter filter = new WCMFilter("", sWhere, CMyString.showNull(_sOrder));
		filter.addSearchValues(_nObjType);
		filter.addSearchValues(_nObjId);
		for (int i = 0; i < _pValues.length; i++) {
			filter.addSearchValues(_pValues[i]);
		}
		return Rights.openWCMObjs(getOperator(), filter);
	}

	/**
	 * With no login user in the thread, reads and writes run as the system user.
	 */
	private static User getOperator() {
		User user = ContextHelper.getLoginUser();
		return user == null ? User.getSystem() : user;
	}
}
