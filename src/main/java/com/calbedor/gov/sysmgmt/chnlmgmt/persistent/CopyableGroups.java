/*
 * Collection of CopyableGroup records; unlike the classification collections, it builds instances
 * with its own constructor and opens them itself rather than through the CMSBaseObjs static
 * helpers.
 */
package com.calbedor.gov.sysmgmt.chnlmgmt.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 可配置用户组列表
 * @ClassName: CopyableGroups.java
 */
public class CopyableGroups extends CMSBaseObjs {

	public CopyableGroups(User loginUser) {
		super(loginUser);
	}

	@Override
	protected String getDbTableName() {
		return CopyableGroup.DB_TABLE_NAME;
	}

	@Override
	public String getIdFieldName() {
		return CopyableGroup.DB_ID_NAME;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Class getElementClass() {
		return CopyableGroup.class;
	}

	@Override
	public BaseObjs newInstance() throws Exception {
		return new CopyableGroups(this.currUser);
	}

	/**
	 * Never throws and loads nothing; it only wraps the user.
	 */
	public static CopyableGroups createNewInstance(User loginUser) {
		return new CopyableGroups(loginUser);
	}
	
	public static CopyableGroups findByIds(User loginUser, String sIds) {
		CopyableGroups copyableGroups = CopyableGroups.createNewInstance(loginUser);
		// A null or empty ID string returns the empty collection; otherwise the whole string is
		// passed to addElement in one call.
		if (sIds != null && sIds.length() > 0) {
			copyableGroups.addElement(sIds);
			return copyableGroups;
		}

		return copyableGroups;
	}
	
	/**
	 * 根据指定的JDBC条件，返回CopyableGroup集合
	 * 
	 * @param loginUser
	 * @param wcmFilter
	 * @return 如果查询出现错误，则抛出异常； 否则返回CopyableGroup集合
	 * @throws WCMException
	 */
	public static CopyableGroups openWCMObjs(User loginUser,
			WCMFilter wcmFilter) throws WCMException {
		// Creates the collection for the user, then loads the rows matching the filter; errors
		// from open propagate as WCMException.
		CopyableGroups copyableGroups = CopyableGroups.createNewInstance(loginUser);
		copyableGroups.open(wcmFilter);
		return copyableGroups;
	}

}
