/*
 * Holds one document status record, a row of table WCMSTATUS keyed by STATUSID, plus the fixed
 * status IDs and display-type codes that other code compares against. Each getter and setter reads
 * or writes one named column through the property store inherited from CMSObj. Before a save,
 * isValid requires a name when adding, requires some change when editing, and rejects a name
 * another row already uses. insert stamps the creation time before handing off to the base class.
 * The static helpers load records by ID or key and read from system configuration which status IDs
 * count as publishable in outline publishing.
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
 * 信息状态
 */
public class Status extends CMSObj {
	/**
	 * Used only by getStatusCanDoPubInOutline, to log a configuration read that failed before it
	 * falls back to the default.
	 */
	private static Logger logger = Logger.getLogger(Status.class);

	public static final int OBJ_TYPE = 610;

	public static final String DB_TABLE_NAME = "WCMSTATUS";

	public static final String DB_ID_NAME = "STATUSID";

	/**
	 * 未定状态，不是个有效的状态
	 */
	public static final int STATUS_ID_UNKNOWN = 0;

	/**
	 * 新稿。初始化即编辑，还没发布
	 */
	public static final int STATUS_ID_NEW = 1;

	/**
	 * 编辑稿。发布时档该稿件为此状态,即原来不是新稿为编辑稿了 当新稿被编辑了，根据设置状态保持为新稿或编辑稿
	 */
	public static final int STATUS_ID_EDITED = 2;

	/**
	 * 重新编辑。发布时当某稿件为此状态时，发布它时，状态变为已发布
	 */
	public static final int STATUS_ID_AGAIN = 3;

	/**
	 * 待发稿。此时发布后，待发状态变为已发状态
	 */
	public static final int STATUS_ID_PUBLISHED = 10;

	/**
	 * 审核不通过。审核的结果有两个，一个是不通过状态=15，另一个是通过状态=16
	 */
	public static final int STATUS_ID_NO = 15;

	/**
	 * 审核通过。
	 */
	public static final int STATUS_ID_SIGN = 16;

	/**
	 * 校验错误失败。正向流程到达第二个节点发布到测试站点 **/
	public static final int STATUS_ID_VERIFY = 18;
	/**
	 * 发布不接受。正向流程返回
	 */
	public static final int STATUS_NOT_ACCEPTED = 21;

	/**
	 * 发布接受。正向流程返回
	 */
	public static final int STATUS_ACCEPTED = 22;

	/**
	 * 正在删除
	 */
	public static final int STATUS_ID_IN_DESTROY = 1026;

	/**
	 * 已发布后编辑。当编辑一个已发布的稿件后，状态变为此状态.(手工工作流需要根据状态属性设置了才起作用，如果
	 * 发布已编辑的稿件不是采用工作流，此状态按设置执行是否真的有效呢？)
	 */
	public static final int STATUS_ID_PUBLISHED_AFTER_EDIT = 1027;

	/**
	 * 草稿。发布在手工工作流中为草稿的稿件后，草稿状态变为待发布状态
	 */
	public static final int STATUS_ID_DRAFT = 1028;

	/**
	 * 用于在大纲发布时判断是否可以发布， 以及用于在静态资源发布工作流判断是否可以删除目标站点中的源对象
	 */
	public static final int[] STATUS_CAN_DO_PUB = { STATUS_ID_PUBLISHED,
			STATUS_ID_PUBLISHED_AFTER_EDIT };

	/**
	 * 用户自定义
	 */
	public static final int STATUS_ID_USERDEF = 30;

	/**
	 * 用 户设置状态的地方
	 */
	public static final int TYPE_FOR_SET_DOC = 1;

	/**
	 * 用来显示在编辑页面上和查看页面上
	 */
	public static final int TYPE_FOR_WORKFLOW = 2;

	/**
	 * 都显示
	 */
	public static final int TYPE_FOR_ALL = 3;

	/**
	 * 都不显示
	 */
	public static final int TYPE_DO_NOT_SHOW = 0;

	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	/**
	 * 获取数据表唯一标识
	 */
	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	/**
	 * 对象类型标识
	 */
	public int getWCMType() {
		return OBJ_TYPE;
	}

	/**
	 * 获取名称
	 */
	public String getName() {
		return (String) getProperty("SNAME");
	}

	/**
	 * 设置名称
	 */
	public boolean setName(String sName) throws WCMException {
		return setProperty("SNAME", sName);
	}

	/**
	 * 获取描述
	 */
	public String getDesc() {
		return (String) getProperty("SDESC");
	}

	/**
	 * 设置描述
	 */
	public boolean setDesc(String sDesc) throws WCMException {
		return setProperty("SDESC", sDesc);
	}

	/**
	 * 获取面上显示的状态名称
	 */
	public String getDisp() {
		return (String) getProperty("SDISP");
	}

	/**
	 * 设置显示在页面上的状态名称 @param sDisp
	 */
	public boolean setDisp(String sDisp) throws WCMException {
		return setProperty("SDISP", sDisp);
	}

	/**
	 * 获取是否有效
	 */
	public boolean isUsed() {
		// Falls back to true when SUSED has no value, so a status counts as in use unless it is
		// switched off explicitly.
		return getPropertyAsBoolean("SUSED", true);
	}

	/**
	 * 设置是否有效
	 */
	public boolean setUsed(boolean bUsed) throws WCMException {
		return setProperty("SUSED", bUsed);
	}

	/**
	 * 获取对象类型
	 */
	public int getType() {
		// Falls back to TYPE_FOR_ALL (3) when STYPE is unset, so the status is shown in both
		// places by default.
		return getPropertyAsInt("STYPE", Status.TYPE_FOR_ALL);
	}

	/**
	 * 设置类型
	 */
	public boolean setType(int nType) throws WCMException {
		return setProperty("STYPE", nType);
	}

	/**
	 * 保存实例之前的验证 提交对象属性前时的验证，判断属性是否合法 (1)在增加时，检测NAME是否为空
	 * (2)在修改时，判断是否有更新 (3)在增加和修改时，检测有NAME是否已经存在
	 */
	public boolean isValid() throws WCMException {
		String id = null;
		// Add mode reads SNAME from the full property map and throws 1106 when it is missing. Edit
		// mode throws 1107 when nothing changed, then reads only the new SNAME value. When that
		// value is null, the duplicate-name check below is skipped.
		if (isAddMode()) {
			id = (String) getAllProperty().get("SNAME");
			if (id == null) {
				throw new WCMException(1106,I18NMessage.get(Status.class,"Status.label1","属性Name没有设置(Status.isValid)"));
			}
		} else {
			if (isModified() == false) {
				throw new WCMException(1107,I18NMessage.get(Status.class,"Status.label2","对象属性没有更改(Status.isValid)"));
			}
			id = (String) getNewProperty("SNAME");
		}

		if (id != null) {
			// The name goes through CMyString.filterForSQL before it is put into the clause. When
			// editing, the record's own row is excluded. For example, record 5 named Draft gives "
			// SName='Draft' and STATUSID<>5", so keeping its own name does not count as a
			// duplicate.
			String sWhere = " SName='" + CMyString.filterForSQL(id) + "'";
			if (isAddMode() == false) {
				sWhere += " and " + getIdFieldName() + "<>" + getId();
			}
			if (checkExists(sWhere)) {
				throw new WCMException(1108,I18NMessage.get(Status.class,"Status.label3","状态名称已经存在（Status.isValid）"));
			}
		}
		return true;
	}

	/**
	 * 新建实例 保持时生效，先提交数据
	 */
	public void insert(User user) throws WCMException {
		// Does nothing unless the object is in add mode and has a property map. setCrTime must run
		// before super.insert so that the creation time is part of the inserted row.
		if (isAddMode() && getAllProperty() != null) {
			setCrTime();
			super.insert(user);
		}
	}

	/**
	 * 获取权限索引
	 */
	public int getRightIndex() {
		// Falls back to 35 when RIGHTINDEX has no stored value.
		return getPropertyAsInt("RIGHTINDEX", 35);
	}

	/**
	 * 设置权限索引
	 */
	public boolean setRightIndex(int nRightIndex) throws WCMException {
		return setProperty("RIGHTINDEX", nRightIndex);
	}

	/**
	 * 根据ID返回Status对象 @param nId @return @throws WCMException
	 */
	/**
	 * 状态ID对应的状态描述，没有该状态时为空串
	 */
	public String translateIdToDesc(int _nId) throws WCMException {
		// When the requested ID is this object's own ID, it reuses this object and skips the
		// lookup. Otherwise it loads the record. An unknown ID, or any ID of 0 or below (which
		// findById turns into null), yields "" instead of an exception.
		Status status = (_nId == getId()) ? this : findById(_nId);
		return status == null ? "" : status.getDesc();
	}

	public static final Status findById(int nId) throws WCMException {
		// IDs of zero or below return null without a lookup, so STATUS_ID_UNKNOWN (0) never
		// resolves to a record.
		if (nId <= 0)
			return null;
		return (Status) BaseObj.findById(Status.class, nId);
	}

	/**
	 * 根据相关属性创建新的实例。@throws WCMException
	 */
	public static final Status createNewInstance() throws WCMException {
		return (Status) createNewInstance(Status.class);
	}

	/**
	 * 根据键值查找Status对象。@throws WCMException
	 */
	public static final Status findByKey(Object oKey) throws WCMException {
		return (Status) BaseObj.findByKey(Status.class, oKey);
	}

	/**
	 * 从系统配置中获取大纲发布时可以发布的状态标识
	 */
	public static int[] getStatusCanDoPubInOutline() {
		// The two settings are checked in order. If PageDestroyWhenModifyPublishStatusDoc is true
		// or 1, only STATUS_ID_PUBLISHED is returned. Otherwise, if PublishedDocumentContainsEdit
		// is true or 1, both 10 and 1027 are returned. The first value is compared without
		// trimming, while the second is trimmed first.
		try {
			ConfigServer conf = ConfigServer.getServer();
			String sValue = conf.getSysConfigValue("PageDestroyWhenModifyPublishStatusDoc","false");
			if (sValue.equalsIgnoreCase("true") || sValue.equalsIgnoreCase("1")) {
				return new int[] { STATUS_ID_PUBLISHED };
			} else {
				sValue = conf.getSysConfigValue("PublishedDocumentContainsEdit","false").trim();
				if (sValue.equalsIgnoreCase("true") || sValue.equalsIgnoreCase("1")) {
					return new int[] { STATUS_ID_PUBLISHED, STATUS_ID_PUBLISHED_AFTER_EDIT };
				}
			}
		} catch (WCMException e) {
			logger.error("Fail to get published status!", e);
		}
		// Reached when neither setting matches or when reading the configuration throws, so
		// callers always get at least STATUS_ID_PUBLISHED.
		return new int[] { STATUS_ID_PUBLISHED };
	}
}
