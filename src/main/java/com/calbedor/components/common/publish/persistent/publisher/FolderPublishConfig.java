package com.calbedor.components.common.publish.persistent.publisher;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.CMyString;

/**
 * Description: 目录(栏目、频道、申报锚点区域)发布配置信息对象.
 */
public class FolderPublishConfig extends CMSObj {

	/**
	 * 对象类型：<code>956</code>.
	 */
	public static final int OBJ_TYPE = 956;

	/**
	 * 目录(栏目、频道、申报锚点区域)发布配置信息对象映射表名称：<code>WCMFOLDERPUBLISHCONFIG</code>.
	 */
	public static final String DB_TABLE_NAME = "WCMFOLDERPUBLISHCONFIG";

	/**
	 * 目录(栏目、频道、申报锚点区域)发布配置信息对象映射表主键字段名：<code>FOLDERPUBLISHCONFIGID</code>.
	 */
	public static final String DB_ID_NAME = "FOLDERPUBLISHCONFIGID";

	/**
	 * One cache manager is shared by every instance, so findOf lookups and delete notifications
	 * all go through the same cache.
	 */
	private static FolderPublishConfigCacheMgr s_oCacheMgr = new FolderPublishConfigCacheMgr();

	public FolderPublishConfig() {
		super();
	}

	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	public int getWCMType() {
		return OBJ_TYPE;
	}

	public int getFolderType() {
		return getPropertyAsInt("FOLDERTYPE",0);
	}

	public int getFolderId() {
		return getPropertyAsInt("FOLDERID", 0);
	}

	/**
	 * Two properties are set in order; if setting FOLDERTYPE returns false, the && stops and
	 * FOLDERID is left as it was.
	 */
	public boolean setFolder(int nFolderType, int nFolderId)
			throws WCMException {
		return setProperty("FOLDERTYPE", nFolderType)
				&& setProperty("FOLDERID", nFolderId);
	}

	/**
	 * <p>
	 * Description: 以发布目录的类型和ID设置目录，目录不能为空
	 * </p>
	 * 
	 * @param folder
	 * @return
	 * @throws WCMException
	 */
	public boolean setFolder(IPublishFolder folder) throws WCMException {
		// A null folder is rejected here instead of failing with a null dereference in getType.
		if (folder == null) {
			throw new WCMException(10,
					"Valid publish folder required!");
		}

		return setFolder(folder.getType(), folder.getId());
	}

	public String getOutlineFileName() {
		return getPropertyAsString("OUTLINEFILE");
	}

	public boolean setOutlineFileName(String sOutlineFileName)
			throws WCMException {
		return setProperty("OUTLINEFILE", sOutlineFileName);
	}

	public String getDetailFileExt() {
		return getPropertyAsString("DETAILFILEEXT");
	}

	public boolean setDetailFileExt(String sDetailFileExt) throws WCMException {
		return setProperty("DETAILFILEEXT", sDetailFileExt);
	}

	public String getDataPath() {
		String sResult = getPropertyAsString("DATAPATH");
		// A null, empty or blank DATAPATH yields the literal "errorpath", so callers never get
		// null or an empty path; a stored value is returned trimmed.
		if ((sResult == null) || ((sResult = sResult.trim()).length() <= 0)) {
			sResult = "errorpath";
		}
		return sResult;
	}

	public boolean setDataPath(String sDataPath) throws WCMException {
		return setProperty("DATAPATH", sDataPath);
	}

	public String getRootDomain() {
		return getPropertyAsString("ROOTDOMAIN");
	}

	public boolean setRootDomain(String domain) throws WCMException {
		return setProperty("ROOTDOMAIN", domain);
	}

	/**
	 * <p>
	 * 获取发布站点的语言
	 * </p>
	 * 
	 * @return
	 */
	public int getSiteLanguage() {
		return getPropertyAsInt("SITELANGUAGE", 0);
	}

	/**
	 * <p>
	 * 设置发布站点的语言。
	 * </p>
	 * 
	 * @param language
	 * @return
	 */
	public boolean setSiteLanguage(int language) throws WCMException{
		return setProperty("SITELANGUAGE", language);
	}

	/**
	 * 获取站点页面的字符编码
	 * 
	 * @return
	 */
	public String getPageEncoding() {
		String sEncoding = getPropertyAsString("PAGEENCODING");
		if (CMyString.isEmpty(sEncoding)) {
			// An unset or empty encoding falls back to GBK, so callers always get a charset name.
			sEncoding = "GBK";
		}
		return sEncoding;
	}

	/**
	 * 设置站点页面的字符编码
	 * 
	 * @param sEncoding
	 * @return
	 * @throws WCMException
	 */
	public boolean setPageEncoding(String sEncoding) throws WCMException {
		return setProperty("PAGEENCODING", sEncoding);
	}

	/**
	 * New objects must carry folder type, folder id and data path before saving; existing ones
	 * must have at least one changed property, otherwise error 1107 is thrown.
	 */
	public boolean isValid() throws WCMException {
		if (isAddMode()) {
			if (getProperty("FOLDERTYPE") == null) {
				throw new WCMException(
						1106,I18NMessage.get(FolderPublishConfig.class,"FolderPublishConfig.label1","属性FolderType没有设置"));
			}

			if (getProperty("FOLDERID") == null) {
				throw new WCMException(
						1106,I18NMessage.get(FolderPublishConfig.class,"FolderPublishConfig.label2","属性FolderId没有设置"));
			}

			if (getProperty("DATAPATH") == null) {
				throw new WCMException(
						1106,I18NMessage.get(FolderPublishConfig.class,"FolderPublishConfig.label3","属性DataPath没有设置"));
			}
		}else{
			if(!isModified()){
				throw new WCMException(1107,I18NMessage.get(FolderPublishConfig.class,"FolderPublishConfig.label4","对象属性没有更改"));
			}
		}
		return true;
	}

	/**
	 * Inserting is skipped without error when the object is not new or nothing has been set.
	 */
	public void insert(User loginUser) throws WCMException {
		if (!isAddMode()) {
			return;
		}

		if (!isModified()) {
			return;
		}

		super.insert(loginUser);
	}

	/**
	 * The cache entry is dropped after the database delete, keyed by this object's folder type and
	 * id; if the delete throws, the cache is left untouched.
	 */
	public int delete(User loginUser) throws WCMException {
		int iResult = super.delete(loginUser);
		s_oCacheMgr.notifyOnRemoveConfig(this);
		return iResult;
	}

	/**
	 * @param nId
	 * @return
	 * @throws WCMException
	 */
	public static final FolderPublishConfig findById(int nId)
			throws WCMException {
		// Ids of zero or below return null without querying.
		if (nId <= 0) {
			return null;
		}

		return (FolderPublishConfig) BaseObj.findById(
				FolderPublishConfig.class, nId);
	}

	/**
	 * @param nFolderType
	 * @param nFolderId
	 * @return
	 * @throws WCMException
	 */
	public static final FolderPublishConfig findOf(int nFolderType,
			int nFolderId) throws WCMException {
		// Goes through the shared cache, falling back to a single-row database query on a miss;
		// returns null when no config exists.
		return s_oCacheMgr.findConfig(nFolderType, nFolderId);
	}

	/**
	 * <p>
	 * Description: 按发布目录的类型和ID查找发布配置
	 * </p>
	 * 
	 * @param folder
	 * @return
	 * @throws WCMException
	 */
	public static final FolderPublishConfig findOf(IPublishFolder folder)
			throws WCMException {
		// The folder must not be null here; unlike setFolder there is no null check.
		return s_oCacheMgr.findConfig(folder.getType(), folder.getId());
	}

	public static final FolderPublishConfig createNewInstance()
			throws WCMException {
		return (FolderPublishConfig) BaseObj
				.createNewInstance(FolderPublishConfig.class);
	}

	public static final FolderPublishConfig findByKey(Object oKey)
			throws WCMException {
		return (FolderPublishConfig) BaseObj.findByKey(
				FolderPublishConfig.class, oKey);
	}
}
