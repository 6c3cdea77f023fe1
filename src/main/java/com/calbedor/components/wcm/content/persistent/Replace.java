/*
 * Stores a named piece of replacement text (REPLACENAME to REPLACECONTENT) that belongs to a
 * channel (CHNLID), as rows of WCMREPLACE. isValid requires a name and a channel on add, and keeps
 * names unique within a channel, leaving out the row itself on update. The static replace method
 * resolves a name to its content through the ReplaceCacheMgr that DreamFactory returns for the id
 * "ReplaceCacheMgr", rather than by querying the table.
 */
package com.calbedor.components.wcm.content.persistent;

import com.calbedor.DreamFactory;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.CMyString;

/**
 * 内容替换对象
 */
public class Replace extends CMSObj {
	public static final int OBJ_TYPE = 105;

	// 数据表名以及ID列
	public static final String DB_TABLE_NAME = "WCMREPLACE";

	public static final String DB_ID_NAME = "REPLACEID";

	public int getWCMType() {
		return Replace.OBJ_TYPE;
	}

	public boolean isValid() throws WCMException {
		// 当前对象是新增还是更新
		String strName = "";
		// On add, the name to check comes from the full property map. On update it comes from
		// getNewProperty; when that yields null, the uniqueness check below is skipped.
		if (isAddMode()) {
			strName = (String) getAllProperty().get("REPLACENAME");
		
			// 是否给定名称
			if (getProperty("REPLACENAME") == null)
				throw new WCMException(1106,
                        I18NMessage.get(Replace.class, "Replace.label1","属性REPLACENAME没有设置(Replace.isValid)"));
            if (getProperty("CHNLID") == null)
				throw new WCMException(1106,
                        I18NMessage.get(Replace.class, "Replace.label2","属性CHNLID没有设置(Replace.isValid)"));
        } else {
			if (!isModified())
				throw new WCMException(1107,
                        I18NMessage.get(Replace.class, "Replace.label3","对象属性没有更改(Replace.isValid)"));
			// 更新时若名称修改了
			strName = (String) getNewProperty("REPLACENAME");
		
		}

		// 看是否已经存在了，如果有提示一下
		if (strName != null) {
			// The name passes through CMyString.filterForSQL before it is quoted into the
			// condition. Example: updating id 30 in channel 12 to "footer" gives "(CHNLID=12) and
			// (REPLACENAME='footer') and REPLACEID<>30".
			String strCond = " (CHNLID=" + this.getChnlId() + ") and (REPLACENAME='"
					+ CMyString.filterForSQL(strName) + "') ";
			// On update the row itself is left out, so saving an object under its own name does
			// not count as a duplicate.
			if (!isAddMode())
				strCond += " and " + getIdFieldName() + "<>" + getId();

			// Any other row with the same channel and name fails validation with error 1108.
			if (this.checkExists(strCond))
				throw new WCMException(1108,
                        I18NMessage.get(Replace.class, "Replace.label4","名称已经存在（Replace.isValid）"));
		}

		return true;
	}

	/**
	 * 设置替换内容名称
	 *
	 * @param sName
	 *            String
	 */
	public boolean setName(String sName) throws WCMException {
		return setPropertyWithString("REPLACENAME", sName);
	}

	/**
	 * 获取替换名称
	 *
	 * @return String
	 */
	public String getName() {
		return getPropertyAsString("REPLACENAME");
	}

	/**
	 * 设置替换内容
	 * @param sContent String
	 */
	public boolean setContent(String sContent) throws WCMException {
		return setPropertyWithString("REPLACECONTENT", sContent);
	}

	/**
	 * 获取替换内容
	 *
	 * @return String
	 */
	public String getContent() {
		return getPropertyAsString ("REPLACECONTENT");
	}

	/**
	 * 设置所属栏目
	 *
	 * @param icid
	 *            int
	 */
	public boolean setChnlId(int icid) throws WCMException {
		return setProperty("CHNLID", icid);
	}

	/**
	 * 获取所属栏目
	 *
	 * @return int
	 */
	public int getChnlId() {
		return getPropertyAsInt("CHNLID", 0);
	}

	/**
	 * 获取所属栏目对象
	 *
	 * @return Channel
	 * @throws WCMException
	 */
	public Channel getChannel() throws WCMException {
		return Channel.findById(getChnlId());
	}

	/**
	 * 查找指定ID的替换内容对象
	 * 
	 */
	public static final Replace findById(int iId) throws WCMException {
		if (iId <= 0)
			return null;

		return (Replace) BaseObj.findById(Replace.class, iId);
	}

	/**
	 * 创建WCM对象
	 * 
	 */
	public static final Replace createNewInstance() throws WCMException {
		return (Replace) BaseObj.createNewInstance(Replace.class);
	}

	/**
	 * 获取WCM对象
	 * 
	 */
	public static final Replace findByKey(Object oKeyValue) throws WCMException {
		return (Replace) BaseObj.findByKey(Replace.class, oKeyValue);
	}

	/**
	 * 从缓存中获取指定栏目下指定名称的替换内容
	 * @param nChnlId 栏目id
	 * @param sRawContent 替换内容名称
	 * @return 替换内容
	 */
	public static final String replace(int nChnlId, String sRawContent) throws WCMException
	{
		// sRawContent is the replacement name, not text to be scanned. Returns null when the
		// channel has no entry of that name, and throws for a null or blank name. The first call
		// loads the cache.
		return getReplaceCache().getReplaceContent(nChnlId, sRawContent);
	}

	/**
	 * 获取替换内容对象的缓存管理器(ReplaceCacheMgr)
	 *
	 * @return ReplaceCacheMgr
	 */
	private static ReplaceCacheMgr getReplaceCache() {
		// Each call asks DreamFactory for the object registered under "ReplaceCacheMgr" and casts
		// it.
		return (ReplaceCacheMgr) DreamFactory
                .createObjectById("ReplaceCacheMgr");
	}

	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	public String toString() {
		// The inherited IS_ENGVERSION flag selects just the name. Otherwise the name is followed
		// by a localized label and the id, e.g. with the default label "footer[替换内容-30]".
		if (IS_ENGVERSION) {
			return getName();
		} else {
			return getName() + I18NMessage.get(Replace.class, "Replace.label5","[替换内容-") + getId()
					+ "]";
		}
	}
}
