package com.calbedor.components.wcm.content.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.resource.Statuses;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * 自动备份配置管理类。
 */
public class AutoBakConfig extends CMSObj {
	
	/**
	 * 对象类型标识(902)
	 */
    public static final int OBJ_TYPE = 902;
	
	/**
	 * 数据库表名
	 */
	
    public static final String DB_TABLE_NAME = "WCMAUTOBAKCONFIG";
	
	/**
	 * 主键字段名
	 */
    public static final String DB_ID_NAME = "AUTOBAKCONFIGID";

	/**
	 * 触发操作类型：文档编辑操作
	 */
	public static final int OPER_DOC_EDIT 		= 10;

	/**
	 * 触发备份的操作类型：文档状态改变操作
	 */
	public static final int OPER_DOCSTATUS_CHANGE 		= 20;

	/**
	 * 触发备份的操作类型：发布文档操作
	 */
	public static final int OPER_DOC_PUB 		= 30;	
	/**
	 * 返回表名
	 * @return String
	 */
	@Override
    public String getDbTableName() {
		// WCM type number returned by getWCMType is 902.
		return AutoBakConfig.DB_TABLE_NAME;
	}

	/**
	 * 返回主键字段名
	 * @return String
	 */
	@Override
    public String getIdFieldName() {
		return AutoBakConfig.DB_ID_NAME;
	}

	/**
	 * 返回WCM类型标识（每种WCM对象类型对应一个唯一的类型标识号）
	 * @return int
	 */
	@Override
    public int getWCMType() {
		return OBJ_TYPE;
	}

	/**
	 * 创建或修改当前对象属性的前期检查工作(包括属性合法性检查)。
	 * @return boolean
	 * @throws WCMException
	 */
	@Override
    public boolean isValid() throws WCMException {
		// New configs need a SITEID that resolves to an existing site; a missing id throws 1106,
		// an unknown site 200006.
		if (isAddMode()) {
			if (getProperty("SITEID") == null)
				throw new WCMException(1106,
						I18NMessage.get(AutoBakConfig.class, "AutoBakConfig.label1","属性SITEID没有设置！"));
			WebSite currSite = WebSite.findById(getSiteId());
			if (currSite == null)
				throw new WCMException(200006,
						I18NMessage.get(AutoBakConfig.class, "AutoBakConfig.label2","属性SITEID无效！没有找到相对应的站点！"));
		} else {
			// Existing configs must have a pending change, or error 1107 is thrown.
			if (!isModified())
				throw new WCMException(1107,
						I18NMessage.get(AutoBakConfig.class, "AutoBakConfig.label3","对象属性没有更改！"));
		}
		return true;
	}

	/**
	 * 返回所属站点编号
	 * @return WebSite ID
	 */
	public int getSiteId() {
		return getPropertyAsInt("SITEID", 0);
	}

	/**
	 * 取得备份的对应站点属性。
	 * @return WebSite 站点实例
	 * @throws WCMException
	 */
	public WebSite getSite() throws WCMException {
		return WebSite.findById(getSiteId());
	}
	

	/**
	 * 返回备份操作类型。
	 * @return 操作类型集合（如：10,20,30）
	 */
	public String getOperTypes() {
		// Comma-separated operation codes such as 10,20,30 from the OPER_ constants, stored
		// unchecked.
		return getPropertyAsString("OPERTYPE");
	}	

	/**
	 * 备份时可以进行备份保存操作的文档流转状态。
	 * @param _currUser 当前登录用户
	 * @return Statuses 文档流转状态
	 * @throws WCMException
	 */
	public Statuses getCanSavedDocStatus(User _currUser) throws WCMException {
		// Resolves the stored comma-separated status ids, such as 1,2,3, for the given user.
		return Statuses.findByIds(_currUser, getCanSavedDocStatusIds());
	}	
	
	/**
	 * 返回备份时可以进行备份保存操作的文档流转状态。
	 * @return 文档状态ID序列，如：“1,2,3”
	 */
	public String getCanSavedDocStatusIds() {
		return getPropertyAsString("DOCSTATUSES");
	}
	
	/**
	 * 设置所属站点编号
	 * @param _nSiteId
	 * @return boolean
	 * @throws WCMException
	 */
	public boolean setSiteId(int _nSiteId) throws WCMException {
		return setProperty("SITEID", _nSiteId);
	}

	/**
	 * 设置备份的操作类型。
	 * @param _sOperTypes 备份操作类型集合（如：10,20,30）
	 * @return boolean
	 * @throws WCMException
	 */
	public boolean setOperType(String _sOperTypes) throws WCMException {
		return setProperty("OPERTYPE",_sOperTypes);
	}

	/**
	 * 设置备份时可以进行备份保存操作的文档流转状态。
	 * @param _sStatusIds 文档状态ID集合,如：1,2,3
	 * @return boolean
	 * @throws WCMException
	 */
	public boolean setCanSavedDocStatus(String _sStatusIds) throws WCMException {
		return  setProperty("DOCSTATUSES",_sStatusIds);
	}	
	
	/**
	 * 根据相应的编号获取数据库中的配置项生成一个对象。
	 * @param _nId 对象ID
	 * @return AutoBakConfig
	 * @throws WCMException
	 */
	public static final AutoBakConfig findById(int _nId) throws WCMException {
		// Ids of zero or less return null without a query.
		if (_nId <= 0) return null;
		return (AutoBakConfig) BaseObj.findById(AutoBakConfig.class, _nId);
	}
    
	/**
	 * 创建一个数据库中不存在的AutoBakConfig对象（记录）。
	 * @return AutoBakConfig
	 * @throws WCMException
	 */
	public static final AutoBakConfig createNewInstance() throws WCMException {
		return (AutoBakConfig)BaseObj.createNewInstance(AutoBakConfig.class);
	}
	
	/**
	 * 根据相应的关键字返回对象(这个机制比较适合关键字是外来主键的WCM对象)。
	 * @param _oKey 外部主键
	 * @return AutoBakConfig
	 * @throws WCMException
	 */
	public static final AutoBakConfig findByKey(Object _oKey) throws WCMException {
		return (AutoBakConfig)BaseObj.findByKey(AutoBakConfig.class, _oKey);
	}
}
