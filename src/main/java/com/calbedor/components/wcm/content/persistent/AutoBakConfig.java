/*
 * Stores one auto-backup configuration row: a site ID, an operation-type string and a string of
 * document status IDs, all kept in the inherited property map. The getters and setters read and
 * write those keys. isValid decides whether the object may be saved: a new record must name a site
 * that exists, and an existing record must have pending changes. getCanSavedDocStatus turns the
 * stored status IDs into a Statuses collection for the user it is given.
 */
package com.calbedor.components.wcm.content.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.resource.Statuses;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

/**
 * 自动备份配置类
 */
public class AutoBakConfig extends CMSObj
{
	public static final int OBJ_TYPE = 902;
	public static final String DB_TABLE_NAME = "WCMAUTOBAKCONFIG";
	public static final String DB_ID_NAME = "AUTOBAKCONFIGID";

	/**
	 * These codes name the operations a configuration can cover; OPERTYPE itself is stored and
	 * returned as a plain string through setOperType and getOperTypes.
	 */
	public static final int OPER_DOC_EDIT = 10;// 文档编辑
	public static final int OPER_DOCSTATUS_CHANGE = 20;// 文档状态修改
	public static final int OPER_DOC_PUB = 30;// 发布文档

	public String getDbTableName()
	{
		return DB_TABLE_NAME;
	}

	public String getIdFieldName()
	{
		return DB_ID_NAME;
	}

	public int getWCMType()
	{
		return OBJ_TYPE;
	}

	public boolean isValid() throws WCMException
	{
		// In add mode SITEID must be set and must resolve to a WebSite. In edit mode only an
		// unmodified object is rejected, so the site lookup runs for inserts alone.
		if (isAddMode())
		{
			if (getProperty("SITEID") == null)
				throw new WCMException(1106, I18NMessage.get(AutoBakConfig.class,
						"AutoBakConfig.label1", "\u5c5e\u6027SITEID\u6ca1\u6709\u8bbe\u7f6e\uff01"));
			WebSite webSite = WebSite.findById(getSiteId());
			if (webSite == null) // 错误的属性值
				throw new WCMException(200006, I18NMessage.get(AutoBakConfig.class,
						"AutoBakConfig.label2", "\u5c5e\u6027SITEID\u65e0\u6548\uff01\u6ca1\u6709\u627e\u5230\u76f8\u5bf9\u5e94\u7684\u7ad9\u70b9\uff01"));
		}
		else if (!isModified())
			throw new WCMException(1107, I18NMessage.get(AutoBakConfig.class,
					"AutoBakConfig.label3", "\u5bf9\u8c61\u5c5e\u6027\u6ca1\u6709\u66f4\u6539\uff01"));
		return true;
	}

	public int getSiteId()
	{
		// Returns 0 when SITEID is unset, and getSite then passes that 0 to WebSite.findById.
		return getPropertyAsInt("SITEID", 0);
	}

	public WebSite getSite() throws WCMException
	{
		return WebSite.findById(getSiteId());
	}

	public String getOperTypes()
	{
		return getPropertyAsString("OPERTYPE");
	}

	/**
	 * 获取配置中的可保存文档的状态
	 * 
	 * @return Statuses
	 */
	public Statuses getCanSavedDocStatus(User user) throws WCMException
	{
		// The raw DOCSTATUSES string goes to Statuses.findByIds unchanged, so it must already be
		// in the ID-list form that method accepts.
		return Statuses.findByIds(user, getCanSavedDocStatusIds());
	}

	public String getCanSavedDocStatusIds()
	{
		return getPropertyAsString("DOCSTATUSES");
	}

	public boolean setSiteId(int newSiteId) throws WCMException
	{
		return setProperty("SITEID", newSiteId);
	}

	public boolean setOperType(String newOperType) throws WCMException
	{
		return setProperty("OPERTYPE", newOperType);
	}

	public boolean setCanSavedDocStatus(String newDocStatuses) throws WCMException
	{
		return setProperty("DOCSTATUSES", newDocStatuses);
	}


	public final static AutoBakConfig findById(int sysId) throws WCMException
	{
		// A zero or negative ID returns null without a lookup, so callers must check for null.
		if (sysId <= 0)
			return null;
		return (AutoBakConfig) findById(AutoBakConfig.class, sysId);
	}

	public static final AutoBakConfig createNewInstance() throws WCMException
	{
		return (AutoBakConfig) createNewInstance(AutoBakConfig.class);
	}

	public static final AutoBakConfig findByKey(Object key) throws WCMException
	{
		return (AutoBakConfig) findByKey(AutoBakConfig.class, key);
	}
}
