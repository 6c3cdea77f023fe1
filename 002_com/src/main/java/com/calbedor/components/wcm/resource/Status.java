/*
 * Maps a status record in the WCMSTATUS table, keyed by STATUSID, onto a CMSObj whose fields
 * (name, description, display name, used flag, type and right index) are read and written as
 * generic properties. Before saving, isValid requires a name on new records and a change on
 * existing ones, and it rejects a name already held by another record. insert stamps the creation
 * time and then defers to the parent class. Static helpers load or create instances through
 * BaseObj, and getStatusCanDoPubInOutline turns system configuration into the list of published
 * status ids.
 */
package com.calbedor.components.wcm.resource;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyString;

import org.apache.log4j.Logger;

/**
 * 状态定义类,用来定义工作流的状态、文档的状态等。
 * 字段：
 * <li>状态z
 * <li>状态描述名称
 * <li>状态显示名称
 * <li>状态类型（即哪些对象具有该状态）
 */
public class Status extends CMSObj {
	
	/**
	 * Used only by getStatusCanDoPubInOutline, to log failures when reading configuration.
	 */
	private static Logger logger = Logger.getLogger(Status.class);
	
	/**
	 * 对象类型标识
	 */
	public static final int OBJ_TYPE = 610;
	/**
	 * 数据库表名定义
	 */
	public static final String DB_TABLE_NAME = "WCMSTATUS";
	/**
	 * 数据库主键字段
	 */
	public static final String DB_ID_NAME = "STATUSID";
	/**
	 * 未知状态 
	 */
	public static final int STATUS_ID_UNKNOWN = 0;
	/**
	 * 新稿 
	 */
	public static final int STATUS_ID_NEW = 1;
	/**
	 * 编辑过 
	 */
	public static final int STATUS_ID_EDITED = 2;
	/**
	 * N次入库（其它状态的文档，若再入库，则状态改为该状态）
	 */
	public static final int STATUS_ID_AGAIN = 3;
	/**
	 * 已发布状态 
	 */
	public static final int STATUS_ID_PUBLISHED = 10;
	/**
	 * 非法状态 
	 */
	public static final int STATUS_ID_NO = 15;
	/**
	 * 已签发 
	 */
	public static final int STATUS_ID_SIGN = 16;
	/**
	 * 校核状态 
	 */
	public static final int STATUS_ID_VERIFY = 18;
	/**
	 * 已驳回 
	 */
	public static final int STATUS_NOT_ACCEPTED = 21;
	/**
	 * 已批准 
	 */
	public static final int STATUS_ACCEPTED = 22;
	/**
	 * 待删除状态 
	 */
	public static final int STATUS_ID_IN_DESTROY = 1026;
	/**
	 * 已编辑但内容未发布
	 */
	public static final int STATUS_ID_PUBLISHED_AFTER_EDIT = 1027;
	/**
	 * 草稿
	 */
	public static final int STATUS_ID_DRAFT = 1028;
	/**
	 * 可发布（发布）成功的状态列表。 
	 */
	public static final int[] STATUS_CAN_DO_PUB = new int[]{
		STATUS_ID_PUBLISHED,
		STATUS_ID_PUBLISHED_AFTER_EDIT
	};
	/**
	 * 自定义状态
	 */
	public static final int STATUS_ID_USERDEF = 30;
	/**
	 * 类型定义：仅供设定文稿状态时用
	 */
	public static final int TYPE_FOR_SET_DOC = 1;
	/**
	 * 仅用作工作流流转状态
	 */
	public static final int TYPE_FOR_WORKFLOW = 2;
	/**
	 * 两者兼容
	 */
	public static final int TYPE_FOR_ALL = 3;
	/**
	 * 不显示在页面
	 */
	public static final int TYPE_DO_NOT_SHOW = 0;
	
	
	/**
	 * 返回该类所映射的数据库表名
	 */
	public String getDbTableName() {
		return DB_TABLE_NAME;
	}
	
	/**
	 * 返回ID字段名
	 */
	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	/**
	 * 返回对象类型（取值为WCMTypes中定义的值）
	 */
	public int getWCMType() {
		return Status.OBJ_TYPE;
	}
	
	public String getName() {
		return (String) getProperty("SNAME");
	}

	public boolean setName(String _name) throws WCMException {
		return setProperty("SNAME", _name);
	}

	public String getDesc() {
		return (String) getProperty("SDESC");
	}

	public boolean setDesc(String _desc) throws WCMException {
		return setProperty("SDESC", _desc);
	}

	public String getDisp() {
		return (String) getProperty("SDISP");
	}

	public boolean setDisp(String _disp) throws WCMException {
		return setProperty("SDISP", _disp);
	}

	public boolean isUsed() {
		// An unset SUSED property counts as in use.
		return getPropertyAsBoolean("SUSED",true);
	}

	public boolean setUsed(boolean _bUsed) throws WCMException {
		return setProperty("SUSED", _bUsed);
	}

	public int getType() {
		// An unset STYPE reads as TYPE_FOR_ALL (3), so the status is then treated as valid both
		// for documents and for workflow.
		return getPropertyAsInt("STYPE",TYPE_FOR_ALL);
	}

	public boolean setType(int _nType) throws WCMException {
		return setProperty("STYPE", _nType);
	}

	/**
	 * 检查该对象数据是否有效（如必填字段，字段唯一检查，等）<br>
	 * <li>因状态唯一标识其状态名称，所以此处做了唯一性判断。
	 */
	public boolean isValid() throws WCMException {
		String sName = null;
		if (isAddMode()) {
			// New records read SNAME from the full property set, and a missing name fails with
			// error 1106 before any database check.
			sName = (String) getAllProperty().get("SNAME");
			if (sName == null)
			{
				throw new WCMException(1106,I18NMessage.get(Status.class,"Status.label1","属性Name没有设置(Status.isValid)"));
			}
		} else {
			// An existing record with no pending changes is rejected with 1107, so validating an
			// unchanged loaded record always throws.
			if (!isModified())
				throw new WCMException(1107,I18NMessage.get(Status.class,"Status.label2","对象属性没有更改(Status.isValid)"));

			sName = (String) getNewProperty("SNAME");
		}

		// The uniqueness query runs only when a name was found, and the name passes through
		// filterForSQL before it is quoted into the condition.
		if (sName != null) {
			String strCondition = " SName='" + CMyString.filterForSQL(sName) + "'";
			// When editing, the record's own id is excluded, so saving record 7 again under its
			// own name gives "SName='x' and STATUSID<>7", which finds no clash.
			if (!isAddMode())
				strCondition += " and " + this.getIdFieldName() + "<>" + this.getId();
			if (checkExists(strCondition))
				throw new WCMException(1108,I18NMessage.get(Status.class,"Status.label3","状态名称已经存在（Status.isValid）"));
		}
		return true;
	}
	
	/**
	 * 重载以设置创建时间，并限制某些属性不允许在Insert时设置
	 */
	public void insert(User _currUser) throws WCMException {
		// Saving an object that is not new, or that has no properties, returns without writing
		// anything and without an error.
		if ((!isAddMode()) || (getAllProperty() == null))
			return;
		// The creation time is set before super.insert so that it is stored with the new row.
		setCrTime();
		super.insert(_currUser);
	}

	public int getRightIndex() {
		return this.getPropertyAsInt("RIGHTINDEX", 35);
	}

	public boolean setRightIndex(int _rightIndex) throws WCMException {
		return this.setProperty("RIGHTINDEX", _rightIndex);
	}
	
	/**
	 * 取状态数据，该状态的操作权限会对文稿相应的操作权限存在影响。
	 * 若无对应该id的状态，则返回null。
	 * @param _nId 状态的id
	 * @return 若有对应该id的状态,则返回该状态，否则返回null。
	 * @throws WCMException 当出现错误时抛出
	 */
	public final static Status findById(int _nId) throws WCMException {
		// id 小于等于0则直接返回null。
		if (_nId <= 0) {
			return null;
		}
		
		return (Status) BaseObj.findById(Status.class, _nId);
	}
	
	/**
	 * 以默认信息创建一个全新的Status对象实例。
	 * @return 创建好的Status实例
	 * @throws WCMException 当出现错误时抛出
	 */
	public final static Status createNewInstance() throws WCMException {
		return (Status) BaseObj.createNewInstance(Status.class);
	}
	
	/**
	 * 根据_oKey值获取status对象，
	 * @param _oKey 可以为name的字符串，也可以为数字的id值。
	 * <li> 若为id值，则按照ID获取Status对象，若不存在该ID的Status对象，则返回null；
	 * <li> 若为name值，则按照Name获取Status对象,若不存在该Name的Status对象，则返回null；
	 * @return 传入Key所对应的Status对象，若无则返回null
	 * @throws WCMException 当出现错误时抛出
	 */
	public final static Status findByKey(Object _oKey) throws WCMException {
		return (Status) BaseObj.findByKey(Status.class, _oKey);
	}
	
	/**
	 * 取得在文章列表页可发布的文章状态，即返回系统中可以在文章列表页看到的文章的状态。<p>
	 * 由系统中是否选择文章发布时覆盖原有发布文章，对文章状态的定义有两种情况：<br>
	 * 1. 选择了发布时覆盖原有文章：则发布后的文章状态由<br>
	 * {@link#STATUS_ID_PUBLISHED STATUS_ID_PUBLISHED}[10]改变为<br>
	 * {@link#STATUS_ID_PUBLISHED_AFTER_EDIT STATUS_ID_PUBLISHED_AFTER_EDIT}[1027]。<br>
	 * 2. 没有选择发布时覆盖原有文章，则发布后的文章状态仍然为<br>
	 * {@link#STATUS_ID_PUBLISHED STATUS_ID_PUBLISHED}[10]。<br>
	 * </p>
	 *@return 可在页面正文页看到的文章的发布状态。
	 */
	public static int[] getStatusCanDoPubInOutline() {
		try {
			// 页面文件删除时文稿发布状态修改为待及时发布并生成页面
			String isPageDestroy = ConfigServer.getServer().getSysConfigValue("PageDestroyWhenModifyPublishStatusDoc", "false");
			// 可发布文章标识列表
			String sStatusCanDocPubInOutline = ConfigServer.getServer().getSysConfigValue("StatusCanDocPubInOutline",String.valueOf(Status.STATUS_ID_PUBLISHED));
			
			// When pages are destroyed on a status change, the configured list is used as it is,
			// and it defaults to "10", that is {10}; the flag matches true or 1 in any letter
			// case.
			if(isPageDestroy.equalsIgnoreCase("true") || isPageDestroy.equalsIgnoreCase("1")){
				return CMyString.splitToInt(sStatusCanDocPubInOutline,",");
			}else{
				//配置文件是否为发布后会修改文章状态，即发布时选择发布覆盖
				String sPublishedDocumentContainsEdit = ConfigServer.getServer().getSysConfigValue("PublishedDocumentContainsEdit","false").trim();
			
				// 默认为已发布文章id和已发布未编辑文章id,即{10，1027}
				sStatusCanDocPubInOutline = ConfigServer.getServer().getSysConfigValue("StatusCanDocPubInOutline","10,1027");
				
				// 若选择为True，则返回配置的状态列表
				if(sPublishedDocumentContainsEdit.equalsIgnoreCase("true") || sPublishedDocumentContainsEdit.equalsIgnoreCase("1")){
					return CMyString.splitToInt(sStatusCanDocPubInOutline,",");
				// 若选择为False，即文章发布不覆盖,则返回{10}
				}else{
					// With the flag off, the configured list is ignored entirely.
					return new int[]{STATUS_ID_PUBLISHED};
				}
			}
	} catch (WCMException e) {
		// A configuration failure is logged and falls through to the {10} default below.
		logger.error("Fail to get published status!",e);
	}
		// 异常情况下：则返回{10}
		return new int[]{STATUS_ID_PUBLISHED};
	}
}
