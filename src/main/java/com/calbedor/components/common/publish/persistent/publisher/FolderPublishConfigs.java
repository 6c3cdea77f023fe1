package com.calbedor.components.common.publish.persistent.publisher;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * Description: 目录(栏目、频道、申报锚点区域)发布配置信息对象集合.
 */
public class FolderPublishConfigs extends CMSBaseObjs {

	/**
	 * @param loginUser
	 */
	public FolderPublishConfigs(User loginUser) {
		super(loginUser);
	}

	/**
	 * @param loginUser
	 * @param nPageSize
	 * @param nPageIndex
	 */
	public FolderPublishConfigs(User loginUser, int nPageSize, int nPageIndex) {
		super(loginUser, nPageSize, nPageIndex);
	}

	protected String getDbTableName() {
		return FolderPublishConfig.DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return FolderPublishConfig.DB_ID_NAME;
	}

	public Class getElementClass() {
		return FolderPublishConfig.class;
	}

	/**
	 * @param loginUser
	 * @param sIds
	 * @return
	 */
	public static final FolderPublishConfigs findByIds(User loginUser,
			String sIds) {
		// A null or empty id string yields an empty collection rather than null.
		FolderPublishConfigs configs = createNewInstance(loginUser);
		if ((sIds == null) || (sIds.length() <= 0)) {
			return configs;
		}

		// The whole string is passed to addElement as one value.
		configs.addElement(sIds);
		return configs;
	}

	/**
	 * @param loginUser
	 * @param oFilter
	 * @return
	 * @throws WCMException
	 */
	public static final FolderPublishConfigs openWCMObjs(User loginUser,
			WCMFilter oFilter) throws WCMException {
		// The collection is opened under the given user; a failing query throws WCMException.
		FolderPublishConfigs configs = createNewInstance(loginUser);
		configs.open(oFilter);
		return configs;
	}

	public static FolderPublishConfigs createNewInstance(User loginUser) {
		return new FolderPublishConfigs(loginUser);
	}

	/**
	 * Copies keep the current user of this collection.
	 */
	public BaseObjs newInstance() throws Exception {
	    return new FolderPublishConfigs(currUser);
	}
}
