package com.calbedor.components.stat;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 奖励规则（BonusRule）的集合，对应表XWCMBONUSRULE
 */
public class BonusRules extends CMSBaseObjs {

	public BonusRules(User _currUser) {
		super(_currUser);
	}

	protected String getDbTableName() {
		return BonusRule.DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return BonusRule.DB_ID_NAME;
	}

	public Class getElementClass() {
		return BonusRule.class;
	}

	/**
	 * 按ID序列（逗号分隔）构造集合；ID序列为空时返回空集合
	 */
	public static final BonusRules findByIds(User _currUser, String _sIds) {
		// The collection is always created first, so a null or empty ID list yields an empty
		// collection rather than null.
		BonusRules oRules = createNewInstance(_currUser);
		if (_sIds == null || _sIds.length() <= 0)
			return oRules;
		// The comma-separated list is handed to addElement whole; it is not split here.
		oRules.addElement(_sIds);
		return oRules;
	}

	public static final BonusRules openWCMObjs(User _currUser, WCMFilter _filter) throws WCMException {
		BonusRules oRules = createNewInstance(_currUser);
		oRules.open(_filter);
		return oRules;
	}

	public static BonusRules createNewInstance(User _currUser) {
		return new BonusRules(_currUser);
	}

	/**
	 * Returns an empty collection bound to this collection's current user.
	 */
	public BaseObjs newInstance() throws Exception {
		return new BonusRules(currUser);
	}
}
