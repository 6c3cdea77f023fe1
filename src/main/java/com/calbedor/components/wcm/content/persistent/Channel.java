/*
 * Models one channel row of the WCMCHANNEL table, keyed by CHANNELID. Most getters and setters map
 * straight onto named properties (CHNLNAME, SITEID, PARENTID, CHNLORDER and others) or onto
 * attributes through the inherited BaseObj and BaseChannel accessors. Yes/no flags are packed as
 * bits into the single CHNLPROP integer. isValid checks the required fields, name uniqueness
 * within the site, the one-per-level rule for top-news and top-picture channels, and parent loops,
 * and then calls changeOrder. changeOrder rewrites the ChnlOrder of sibling rows in the database
 * and in loaded objects. The time-limit methods combine channel attributes with ConfigServer
 * settings to build a CRTime where clause, and update stamps the operating user and time before
 * saving.
 */
package com.calbedor.components.wcm.content.persistent;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyBitsValue;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 
 * <p>
 * Description: 栏目对象
 * </p>
 * 
 */
public class Channel extends BaseChannel {
	/**
	 * Used only by setSite, to log at debug level when a channel that is already saved gets a new
	 * site.
	 */
	private static Logger m_oLogger = Logger.getLogger(Channel.class);

	/**
	 * Object type code that getWCMType returns for every channel.
	 */
	static public final int OBJ_TYPE = 101;

	/**
	 * 栏目对象相关的表及ID的名字
	 */
	static public final String DB_TABLE_NAME = "WCMCHANNEL";

	/**
	 * Also appended to the duplicate checks in isValid, so that an edited channel is not counted
	 * against itself.
	 */
	static public final String DB_ID_NAME = "CHANNELID";

	/**
	 * 栏目标志的对应位数
	 */
	static public final int SET_ONLYSEARCH = 1;
    /**
     * These values, together with SET_ONLYSEARCH and the rest of the SET_* constants, are bit
     * indexes inside the CHNLPROP integer. They are read with CMyBitsValue.getBit and written only
     * through setChnlProp, so each flag changes independently of the others.
     */
    static public final int SET_CANPUB     = 2;
    static public final int SET_ONLYMANAGER= 3;
	static public final int SET_INHERIT_DETAIL = 4;
	static public final int SET_INHERIT_OUTLINE = 5;
	static public final int SET_INHERIT_RIGHT = 6;
	static public final int SET_INHERIT_EXTEND = 7;
	static public final int SET_CLICK_PREVIEW = 8;
	static public final int SET_CHNL_USER = 9;
	/**
	 * Bit index read by isDoDeptFilter and written by setDoDeptFilter.
	 */
	static public final int DO_DEPT_FILTER = 11;

	/**
	 * 栏目类型-普通
	 */
	static public final int TYPE_NORM = 0;

	/**
	 * 栏目类型-图片新闻
	 */
	static public final int TYPE_TOP_PICS = 1;

	/**
	 * 栏目类型-头条新闻
	 */
	static public final int TYPE_TOP_NEWS = 2;

	/**
	 * 栏目类型-链接
	 */
	static public final int TYPE_LINK = 11;
	/**
	 * 栏目类型-信息提交表单类
	 */
	static public final int TYPE_SUREFORM = 12;

	/**
	 * 栏目类型-表单
	 */
	static public final int TYPE_INFOVIEW = 13;
	/**
	 * 栏目类型-自定义栏目类型的最大值
	 */
	static public final int TYPE_DEFINE_MAX = 20;

	/**
	 * 栏目排序时，不需要排序的栏目的类型最大值。
	 */
	static public final int EXCLUDE_FROM_ORDER_MAX = 10;

	// /////////////////////////////////////
	// 栏目的相互移动方式
	static public final int MOVE_AS_BROTHER = 0;

	static public final int MOVE_AS_CHILD = 1;

	/**
	 * Attribute key shared by setSureFormFile, getSureFormFileName and getNewSureFormFileName.
	 */
	static public final String SUREFORM_ATTR = "SUREFORMFILE";
	/**
	 * 栏目对于的内容列表页面
	 */
	public static final String DEFAULT_CONTENTLISTPAGE = "../document/document_list_of_channel.jsp";

	/**
	 * 栏目对于的内容添加、更新页面
	 */
	public static final String DEFAULT_CONTENTADDEDITPAGE = "../document/document_addedit.jsp";

	/**
	 * 栏目对于的内容显示页面
	 */
	public static final String DEFAULT_CONTENTSHOWPAGE = "../document/document_show.jsp";

	/**
	 * 栏目对于的链接栏目页面
	 */
	public static final String DEFAULT_LINKCHANNELPAGE = "../document/document_list_of_linkchannel.jsp";

	/**
	 * 0栏目为草稿箱
	 */
	public static final int DRAFT_CHANNEL_ID = 0;

	/**
	 * 草稿箱对象
	 */
	public static final Channel DRAFT_CHANNEL = new Channel() {
		// DRAFT_CHANNEL is built with the no-arg constructor rather than loaded through findById.
		// Only its toString differs from a plain Channel, returning the localized text for key
		// Channel.label1.
		public String toString() {
			return I18NMessage.get(Channel.class,"Channel.label1","草稿箱");
		}

	};

	/**
	 * 栏目文档排序的同步锁。
	 */
	private byte[] DOC_ORDER_LOCK = new byte[0];

	// 是否列出指定时间内的文档
	public static final int TIME_LIMITED_NOT = 0;
	/**
	 * Values stored in the TIME_LIMITED_MODE attribute. 0 means no time filter. 1 takes the day
	 * count from the DAYS_IN_TIME_RANGE config setting and applies only if LIST_BY_TIME_RANGE is
	 * true. 2 takes the day count from the channel's own attribute. 3 uses fixed start and end
	 * dates.
	 */
	public static final int TIME_LIMITED_DEFAULT = 1;
	public static final int TIME_LIMITED_SPECIAL_RANGE = 2;
	public static final int TIME_LIMITED_SPECIAL_POINT = 3;
	/**
	 * Offsets added to ChnlOrder by the UPDATE in changeOrder. With DIRECTION_MOVE_NO the
	 * statement adds 0 and leaves the rows as they are.
	 */
	private static final int DIRECTION_MOVE_FORWARD = 1;
	private static final int DIRECTION_MOVE_BACK = -1;
	private static final int DIRECTION_MOVE_NO = 0;

	/**
	 * 取得对应数据库表名
	 * 
	 * @return 数据库栏目表名
	 */
	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	/**
	 * 取得对应栏目数据库的ID字段名称
	 * 
	 * @return 数据库栏目表ID字段名称
	 */
	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	/**
	 * 取得类型ID
	 */
	public int getWCMType() {
		return OBJ_TYPE;
	}

	/**
	 * 返回对象的站点ID
	 */
	public int getSiteId() {
		// 0 is returned when SITEID is unset, and getSite treats 0 as "no site".
		return getPropertyAsInt("SITEID", 0);
	}

	/**
	 * 取得对象所属的站点实例，如果没有将会返回null.
	 */
	public WebSite getSite() throws WCMException {
		int nSiteId = getSiteId();
		if (nSiteId == 0)
			return null;
		return WebSite.findById(nSiteId);
	}

	/**
	 * 根据站点ID设置栏目所属站点
	 * 
	 * @return 设置是否成功
	 */
	public boolean setSite(int siteId) throws WCMException {
		return setSite(WebSite.findById(siteId));
	}

	/**
	 * 设置选定该栏目的相关信息
	 * 
	 * @return 设置是否成功
	 */
	public boolean setSite(WebSite site) throws WCMException {
		// A site change on a saved channel is only logged, not refused. Processing continues to
		// the validity check below.
		if (!isAddMode()) {
			m_oLogger.debug(I18NMessage.get(Channel.class,"Channel.label2","在频道不是新增状态下，修改了频道所属站点，一般用于频道跨站点移动，其它操作应为非法。"));
		}

		// setSite(int) passes the result of WebSite.findById straight in, so an unknown site id
		// ends here with error code 10.
		if ((site == null) || !site.isValidInstance()) {
			throw new WCMException(10, I18NMessage.get(Channel.class,"Channel.label3","无效的站点对象(Channel.setSite)"));
		}

		return setProperty("SITEID", site.getId());
	}

	/**
	 * 取得特殊栏目的名称，即类型非0的栏目的显示名称
	 * 
	 * @return 名称
	 */
	public String getName() {
		return (String) getProperty("CHNLNAME");
	}

	/**
	 * 设置特殊栏目的名称
	 * 
	 * @return 设置是否成功
	 */
	public boolean setName(String name) throws WCMException {
		return setProperty("CHNLNAME", name);
	}

	/**
	 * 取得栏目的详细描述
	 * 
	 * @return 栏品描述
	 */
	public String getDesc() {
		return (String) getProperty("CHNLDESC");
	}
	
	/**
	 * 设置栏目的详细描述
	 * 
	 * @return 描述修改是否成功
	 */
	public boolean setDesc(String desc) throws WCMException {
		return setProperty("CHNLDESC", desc);
	}

	/**
	 * 取得指定栏目对应的数据表
	 * 
	 * @return 栏目的数据表名称
	 */
	public String getTable() {
		return (String) getProperty("CHNLTABLE");
	}

	/**
	 * 设置指定栏目对应的数据表
	 * 
	 * @return 修改成功与否标志
	 */
	public boolean setTable(String table) throws WCMException {
		return setProperty("CHNLTABLE", table);
	}

	/**
	 * 取得栏目的SQL查询串
	 * 
	 * @return SQL查询
	 */
	public String getQuery() {
		return (String) getProperty("CHNLQUERY");
	}

	/**
	 * 设置栏目的SQL查询串
	 * 
	 * @return 操作成功与否标志
	 */
	public boolean setQuery(String query) throws WCMException {
		return setProperty("CHNLQUERY", query);
	}

	/**
	 * 取得栏目的属性值
	 * 
	 * @return 属性值
	 */
	public int getChnlProperty() {
		return getPropertyAsInt("CHNLPROP", 0);
	}

	/**
	 * 设置栏目的属性值
	 * 
	 * @return 操作成功与否标志
	 */
	public boolean setChnlProperty(int prop) throws WCMException {
		return setProperty("CHNLPROP", prop);
	}

	/**
	 * 取得栏目的父对象ID,Site对象不返回父站点ID。
	 */
	public int getParentId() {
		// 0 means the channel sits directly under its site, and getHost then returns the site.
		return getPropertyAsInt("PARENTID", 0);
	}

	/**
	 * 取得父栏目, 如果父栏目不存在(例如，本身就是站点或者获得该类型父栏目不存在), 返回null
	 * 
	 * @return 父栏目对象
	 */
	public Channel getParent() throws WCMException {
		// Ids of 0 or less mean "no parent channel". findById returns null for them anyway, but
		// this check avoids the call.
		if (getParentId() <= 0) {
			return null;
		}

		return Channel.findById(getParentId());
	}

	/**
	 * 保存选定该栏目的父栏目
	 * 
	 * @param parent
	 *            父栏目对象，可以是Channel对象或者Site对象
	 * @return 操作成功与否标识
	 */
	public boolean setParent(BaseChannel parent) throws WCMException {
		// 如果Parent为Site或者为null,则Parent置为0
		if ((parent == null) || parent.isSite()) {
			// A site parent and a null parent are both stored as PARENTID 0, the top level of the
			// site.
			return setParent(0);
		}

		// 断言Parent为合法的栏目
		if (!parent.isValidInstance()) {
			throw new WCMException(10, I18NMessage.get(Channel.class,"Channel.label4","无效的父频道对象(Channel.setParent)"));
		}

		return setParent(parent.getId());
	}

	/**
	 * 设置栏目的父栏目ID
	 * 
	 * @param id
	 *            父栏目ID
	 * @return 操作成功与否标识
	 */
	public boolean setParent(int id) throws WCMException {
		return setProperty("PARENTID", id);
	}

	/**
	 * 取得栏目的排列顺序
	 * 
	 * @return 栏目排序
	 */
	public int getOrder() {
		return getPropertyAsInt("CHNLORDER", 0);
	}

	/**
	 * 设置栏目的排列顺序
	 * 
	 * @param order
	 *            排列顺序数值
	 * @return 操作成功与否标识
	 */
	public boolean setOrder(int order) throws WCMException {
		return setProperty("CHNLORDER", order);
	}

	/**
	 * 获取栏目下文档的排列顺序,语法同SQL中的ORDER BY 如：DocTitle DESC
	 */
	public String getOrderBy() {
		return (String) getProperty("CHNLORDERBY");
	}

	/**
	 * 设置栏目下文档的排列顺序
	 * 
	 * @param orderby
	 *            文档排列顺序，如:DocTitle DESC
	 * @return 操作成功与否标识
	 */
	public boolean setOrderBy(String orderby) throws WCMException {
		return setProperty("CHNLORDERBY", orderby);
	}

	/**
	 * 取得栏目状态信息
	 * 
	 * @return 状态值
	 */
	public int getStatus() {
		return getPropertyAsInt("STATUS", 0);
	}

	/**
	 * 设置栏目状态值
	 * 
	 * @param status
	 *            栏目状态值
	 * @return 操作是否成功
	 */
	public boolean setStatus(int status) throws WCMException {
		return setProperty("STATUS", status);
	}

	/**
	 * 获取栏目类型
	 * 
	 * @return 栏目类型数字表示
	 */
	public int getType() {
		return getPropertyAsInt("CHNLTYPE", 0);
	}

	/**
	 * 获取栏目类型的显示描述
	 * 
	 * @return 栏目类型的显示描述
	 */
	public String getTypeDesc() {
		// TYPE_SUREFORM (12) and any custom type have no case below, so they keep this "unknown
		// type" label.
		String strDesc = I18NMessage.get(Channel.class,"Channel.label5","未知类型");

		switch (getType()) {
		case TYPE_NORM:
			strDesc = I18NMessage.get(Channel.class,"Channel.label6","普通");
			break;
		case TYPE_TOP_PICS:
			strDesc = I18NMessage.get(Channel.class,"Channel.label7","图片");
			break;
		case TYPE_TOP_NEWS:
			strDesc =  I18NMessage.get(Channel.class,"Channel.label8","头条");
			break;
		case TYPE_LINK:
			strDesc = I18NMessage.get(Channel.class,"Channel.label9","链接");
			break;
		case TYPE_INFOVIEW:
			strDesc = I18NMessage.get(Channel.class,"Channel.label10","表单");
			break;

		default:
			break;
		}

		return strDesc;
	}

	/**
	 * 设置栏目的类型
	 * 
	 * @param type
	 *            类型数字描述
	 * @return 操作是否成功
	 */
	public boolean setType(int type) throws WCMException {
		// 未进行系统栏目的类型的校验，仅在isValid，校验
		return setProperty("CHNLTYPE", type);
	}

	/**
	 * 栏目是否是普通栏目
	 * 
	 * @return 是否是普通栏目
	 */
	public boolean isNormType() {
		return getType() == TYPE_NORM;
	}

	/**
	 * 栏目是否是连接栏目
	 * 
	 * @return 是否是链接栏目
	 */
	public boolean isLink() {
		return getType() == TYPE_LINK;
	}
	
	/**
	 * 连接栏目和普通栏目都有连接地址
	 * @return 连接地址
	 */
	public String getLinkUrl(){
		return this.getPropertyAsString("LINKURL");
	}
	
	/**
	 * 连接或者普通栏目连接地址
	 * @param linkUrl
	 * @return 操作是否成功
	 */
	public boolean setLinkUrl(String linkUrl) throws WCMException{
		return this.setProperty("LINKURL", linkUrl);
	}

	
	/**
	 * Reads the stored CHNLPROP, so a flag set but not yet saved on an existing channel is not
	 * visible here.
	 */
	public boolean isOnlySearch() {
		int iProp = getChnlProperty();
		return CMyBitsValue.getBit(iProp, SET_ONLYSEARCH);
	}

	public boolean setOnlySearch(boolean onlySearch) throws WCMException {
		return setChnlProp(SET_ONLYSEARCH, onlySearch);
	}

	public boolean isCanPub() {
		int iProp = getChnlProperty();

		// Top-news and top-picture channels count as publishable whatever the SET_CANPUB bit
		// holds.
		if (this.getType() == TYPE_TOP_NEWS || this.getType() == TYPE_TOP_PICS)
			return true;

		return CMyBitsValue.getBit(iProp, SET_CANPUB);
	}

	public boolean setCanPub(boolean flag) throws WCMException {

		return setChnlProp(SET_CANPUB, flag);
	}

	/**
	 * Builds the new CHNLPROP value from the current bits and changes only bit iProp.
	 */
	private boolean setChnlProp(int iProp, boolean flag) throws WCMException {
		CMyBitsValue bv = new CMyBitsValue(getChnlProperty());
		// For a saved channel, starts from the pending CHNLPROP when there is one. Without this, a
		// second flag setter called before saving would start from the stored value and drop the
		// first change. In add mode getChnlProperty already holds the value being built.
		if (!isAddMode()) { // 已经存在
			Object oProp = this.getNewProperty("CHNLPROP");
			if (oProp != null) {
				// The pending CHNLPROP must be a Number, or this cast throws.
				bv.setValue(((Number) oProp).longValue());
			}
		}

		bv.setBit(iProp, flag);
		return setChnlProperty(bv.getValueAsInt());
	}

	public boolean isOnlyManager() {
		int iProp = getChnlProperty();
		return CMyBitsValue.getBit(iProp, SET_ONLYMANAGER);
	}

	public boolean setOnlyManager(boolean flag) throws WCMException {
		return setChnlProp(SET_ONLYMANAGER, flag);
	}

	public boolean isClickPreview() {
		int iProp = getChnlProperty();
		return CMyBitsValue.getBit(iProp, SET_CLICK_PREVIEW);
	}

	public boolean setClickPreview(boolean flag) throws WCMException {
		return setChnlProp(SET_CLICK_PREVIEW, flag);
	}

	public boolean isToChnlUser() {
		return CMyBitsValue.getBit(getChnlProperty(), SET_CHNL_USER);
	}

	public boolean setToChnlUser(boolean flag) throws WCMException {
		return setChnlProp(SET_CHNL_USER, flag);
	}

	public boolean isInheritDetail() {
		int iProp = getChnlProperty();
		return CMyBitsValue.getBit(iProp, SET_INHERIT_DETAIL);
	}

	public boolean setInheritDetail(boolean flag) throws WCMException {
		return setChnlProp(SET_INHERIT_DETAIL, flag);
	}

	public boolean isInheritOutline() {
		int iProp = getChnlProperty();
		return CMyBitsValue.getBit(iProp, SET_INHERIT_OUTLINE);
	}

	public boolean setInheritOutline(boolean flag) throws WCMException {
		return setChnlProp(SET_INHERIT_OUTLINE, flag);
	}

	/**
	 * No matching setter is defined here, so this bit can only be changed by writing CHNLPROP as a
	 * whole.
	 */
	public boolean isInheritRight() {
		int iProp = getChnlProperty();
		return CMyBitsValue.getBit(iProp, SET_INHERIT_RIGHT);
	}

	public boolean isInheritExtend() {
		int iProp = getChnlProperty();
		return CMyBitsValue.getBit(iProp, SET_INHERIT_EXTEND);
	}

	public boolean setInheritExtend(boolean flag) throws WCMException {
		return setChnlProp(SET_INHERIT_EXTEND, flag);
	}

	/**
	 * 是否要进行部门文档过滤
	 */
	public boolean isDoDeptFilter() {

		return CMyBitsValue.getBit(getChnlProperty(), DO_DEPT_FILTER);
	}

	/**
	 * 设置部门过虑
	 */
	public boolean setDoDeptFilter(boolean flag) throws WCMException {
		return setChnlProp(DO_DEPT_FILTER, flag);
	}

	/**
	 * 取得一个新增的对象在该父所在的子中最大的排序号
	 */
	private synchronized int getMaxOrder() throws WCMException {
		int nParentId = getNewParentId();
		StringBuffer sbSQL = new StringBuffer("SELECT max(ChnlOrder) FROM ");
		sbSQL.append(DB_TABLE_NAME).append(" WHERE ParentId=")
				.append(nParentId);

		sbSQL.append(" AND (ChnlType>" + EXCLUDE_FROM_ORDER_MAX
				+ " OR ChnlType=0)");
		// ParentId 0 is shared by the top-level channels of every site, so the query is also
		// restricted to this channel's stored SiteID.
		if (nParentId == 0) {
			sbSQL.append(" AND SiteID=").append(getSiteId());
		}
		return DBManager.getDBManager().sqlExecuteIntQuery(sbSQL.toString());
	}

	/**
	 * 取得新设置后的ParentId
	 */
	private int getNewParentId() {
		// Prefers the pending PARENTID over the stored one, so ordering queries look at the level
		// the channel is moving to.
		int nParentId = getParentId();
		if (isChangeProperty("PARENTID")) {
			nParentId = getNewPropertyAsInt("PARENTID", 0);
		}
		return nParentId;
	}

	/**
	 * 取得设置更改后的SiteId
	 */
	private int getNewSiteId() {
		int nSiteId = getSiteId();
		// Same pattern as getNewParentId, here for the site. Used in changeOrder's range filter.
		if (isChangeProperty("SiteId")) {
			nSiteId = getNewPropertyAsInt("SiteId", 0);
		}
		return nSiteId;
	}

	/**
	 * 覆盖对象验证方法。验证对象属性的正确性和唯一性、完整性。
	 * 
	 * 
	 * @return 验证结果：正确但如果返回true，否则将会抛出WCMException
	 */
	public boolean isValid() throws WCMException {
		// Holds the name to check for uniqueness. It stays null in edit mode when getNewProperty
		// yields no name, and then the name check is skipped.
		String strName = null; // 用于做唯一性检查的名称值
		int nType = TYPE_NORM;

		/**
		 * 在插入或者更新时,进行同级同类型属性的验重操作
		 */
		if (isAddMode()) {
			strName = (String) getProperty("CHNLNAME");
			if (strName == null) {
				throw new WCMException(1106,
						I18NMessage.get(Channel.class,"Channel.label11","属性Name没有设置(Channel.isValid)"));
			}

			// 验证SiteId是否存在，是否合法
			if ((getProperty("PARENTID") != null)
					&& (getProperty("SITEID") == null)) {
				Channel parent = Channel.findById(getParentId());
				if (parent == null) {
					throw new WCMException( I18NMessage.get(Channel.class,"Channel.label12","指定的父结点[") + getParentId() + 
							I18NMessage.get(Channel.class,"Channel.label13","]不存在！"));
				}
				setSite(parent.getSiteId());
			}

			if (getProperty("SITEID") == null) {
				throw new WCMException(1106,
						I18NMessage.get(Channel.class,"Channel.label14","属性SiteId没有设置(Channel.isValid)"));
			}

			// 验证ParentId
			if (getProperty("PARENTID") == null) {
				throw new WCMException(1106,
						I18NMessage.get(Channel.class,"Channel.label15","属性ParentId没有设置(Channel.isValid)"));
			}

			// 是否有栏目类型
			if (getProperty("CHNLTYPE") == null) {
				// An unset type defaults to a normal channel before the type-specific checks below
				// run.
				this.setType(TYPE_NORM);
			}

			nType = getType();
		} else {
			// Saving an unchanged, already stored channel is rejected with code 1107.
			if (!isModified()) {
				throw new WCMException(1107,
						I18NMessage.get(Channel.class,"Channel.label16","对象属性没有修改(Channel.isValid)"));
			}

			if (isChangeProperty("CHNLTYPE")) {
				nType = getNewPropertyAsInt("CHNLTYPE", TYPE_NORM);
			} else {
				nType = getType();
			}

			strName = (String) getNewProperty("CHNLNAME");

			if (isChangeProperty("PARENTID")) {
				int nParentId = getNewPropertyAsInt("PARENTID", 0);
				// Only a move under another channel is checked for existence and for loops. A move
				// to the top level (0 or less) skips both checks.
				if (nParentId > 0) {
					Channel parent = Channel.findById(nParentId);
					if (parent == null) {
						throw new WCMException(10,
								I18NMessage.get(Channel.class,"Channel.label17","新设置的父栏目不存在!"));
					}
					this.validLoop(parent);
				}
			}
		}

		/**
		 * 同一站点下栏目不可重名
		 */
		if (strName!=null) {
			// Names are unique per site. The name passes through CMyString.filterForSQL before
			// being placed in the quoted literal, and the site used is the stored SiteId.
			String criticalItem = " (SiteId=" + this.getSiteId() + ")"
					+ " and (ChnlName='"
					+ CMyString.filterForSQL(strName) + "') ";

			if (!isAddMode()) {
				criticalItem += " and " + getIdFieldName() + "<>" + getId();
			}

			if (checkExists(criticalItem)) {
				throw new WCMException(1108,
						I18NMessage.get(Channel.class,"Channel.label18","栏目唯一标识已经存在（Channel.isValid）"));
			}
		}
		// At most one top-news channel and one top-picture channel may exist under the same parent
		// in a site. The parent checked is the pending one if PARENTID changed.
		if (nType == TYPE_TOP_NEWS || nType == TYPE_TOP_PICS) {
			// 检查拥有相同级别的同类型栏目
			int nPareId = getParentId();
			if (isChangeProperty("PARENTID")) {
				nPareId = getNewPropertyAsInt("PARENTID", 0);
			}

			String criticalItem = " (SiteId=" + this.getSiteId() + ")"
					+ " and (ParentId=" + nPareId + ") and (CHNLTYPE=" + nType
					+ ") ";

			if (!isAddMode()) {
				criticalItem += " and " + getIdFieldName() + "<>" + getId();
			}

			if (checkExists(criticalItem)) {
				throw new WCMException(
						1108,
						I18NMessage.get(Channel.class,"Channel.label19","在同一级栏目中已经存在[")
								+ getSpecialTypeName(nType) 
								+ I18NMessage.get(Channel.class,"Channel.label20","]的栏目,此类型的栏目在同一级栏目中只能存在一个!"));
			}
		}
		// Runs only after every check above has passed. It issues an UPDATE on sibling rows, so
		// validating a channel also reorders its siblings in the database.
		this.changeOrder();
		return true;
	}

	/**
	 * Gives the label for the two one-per-level types. Any other type yields an empty string.
	 */
	private String getSpecialTypeName(int nType) {

		switch (nType) {
		case TYPE_TOP_NEWS:
			return I18NMessage.get(Channel.class,"Channel.label21","头条新闻");
		case TYPE_TOP_PICS:
			return I18NMessage.get(Channel.class,"Channel.label22","图片新闻");
		default:
			return "";
		}
	}

	/**
	 * 将对象从数据库中删除。
	 */
	protected int deleteMySelf(User creator) throws WCMException {
		// Overridable hook called by delete after the instance check.
		return super.delete(creator);
	}

	public int delete(User creator) throws WCMException {
		// A channel that is not a valid instance is not deleted and reports 0.
		if (!this.isValidInstance()) {
			return 0;
		}

		return this.deleteMySelf(creator);
	}

	/**
	 * 判断频道是不是一虚拟频道
	 * 
	 * @return <li>true如果是虚拟频道, <br>
	 *         <li>false如果不是。
	 */
	public boolean isVirtual() {
		// True for top-news, top-picture and link channels, and for channels whose only-search bit
		// is set.
		return (getType() == Channel.TYPE_TOP_NEWS
				|| getType() == Channel.TYPE_TOP_PICS
				|| getType() == Channel.TYPE_LINK || this.isOnlySearch());
	}

	/**
	 * 返回频道的in-site替换设置信息
	 */
	public Replaces getReplaces(User user) throws WCMException {
		// Opens the replace rules whose CHNLID equals this channel's id, ordered by ReplaceId.
		Replaces replaces = new Replaces(user);
		replaces.open(new WCMFilter("", " CHNLID=" + getId(), "", "ReplaceId"));
		return replaces;
	}

	/**
	 * 本频道对应的录入页
	 */
	public boolean setInputFile(String strInputFile) throws WCMException {
		return this.setAttribute("INPUTFILE", strInputFile);
	}

	/**
	 * A missing or blank INPUTFILE attribute falls back to the built-in path below. The edit,
	 * outline and detail getters follow the same rule.
	 */
	public String getInputFile() {
		String strDefaultInput = "/wcm/doc/post_document.jsp";
		String strInput = this.getAttributeValue("INPUTFILE");
		return (strInput == null || strInput.trim().length() == 0) ? strDefaultInput
				: strInput;
	}

	/**
	 * 本频道对应的编辑页面
	 */
	public boolean setEditFile(String strEditFile) throws WCMException {
		return this.setAttribute("EDITFILE", strEditFile);
	}

	public String getEditFile() {
		String strDefaultInput = "/wcm/doc/edit_document.jsp";
		String strInput = this.getAttributeValue("EDITFILE");
		return (strInput == null || strInput.trim().length() == 0) ? strDefaultInput
				: strInput;
	}

	/**
	 * 本频道对应的大纲页面。 大纲页面，即文档的列表页面。
	 */
	public boolean setOutlineFile(String strOutlineFile) throws WCMException {
		return this.setAttribute("OUTLINEFILE", strOutlineFile);
	}

	public String getOutlineFile() {
		String strDefaultOutline = "/wcm/doc/list_document.jsp";
		String strOutline = this.getAttributeValue("OUTLINEFILE");
		return (strOutline == null || strOutline.trim().length() == 0) ? strDefaultOutline
				: strOutline;
	}

	/**
	 * 本频道对应的详细页面。
	 */
	public boolean setDetailFile(String strDetailFile) throws WCMException {
		return this.setAttribute("DETAILFILE", strDetailFile);
	}

	public String getDetailFile() {
		String strDefaultDetail = "/wcm/doc/show_doc.jsp";
		String strDetail = this.getAttributeValue("DETAILFILE");
		return (strDetail == null || strDetail.trim().length() == 0) ? strDefaultDetail
				: strDetail;
	}

	/**
	 * 取得时间 条件（where clause，不含 "where" ）。
	 * 
	 * @return <li>如果是按时间范围列出文档，返回形如"......CRTime >= '......' and CRTime <= '......'"的
	 *         WHERE子句，<li>如果不按时间范围列出文档，返回空字符串。
	 */
	public String getTimeWhere()
			throws Exception {
		// Returns an empty clause unless isListByTimeRange() says this channel filters by time.
		if (!this.isListByTimeRange()) {
			return "";
		}

		String timeClause;
		String endTime;
		String startTime;

		String column = "WCMChnlDoc.CRTIME";
		String startDate = ""; // "yyyy-MM-dd" 格式
		String endDate = ""; // "yyyy-MM-dd" 格式
		CMyDateTime beginDateTime = null, endDateTime = null;
		int timeLimitedMode = this.getTimeLimitedMode();

		switch (timeLimitedMode) {
		case Channel.TIME_LIMITED_DEFAULT:
		case Channel.TIME_LIMITED_SPECIAL_RANGE:
			// Mode 1 reads the day count from config only. Mode 2 reads the channel attribute and
			// falls back to config.
			boolean isUseCfgRange = (timeLimitedMode == Channel.TIME_LIMITED_DEFAULT);
			int days = this.getTimeRange(isUseCfgRange);
			// 3 为按天计算
			beginDateTime = CMyDateTime.now().dateAdd(3,
					-days);
			endDateTime = CMyDateTime.now();
			startDate = beginDateTime.toString("yyyy-MM-dd");
			endDate = endDateTime.toString("yyyy-MM-dd");
			break;
		case Channel.TIME_LIMITED_SPECIAL_POINT:
			// The stored dates are used as they are. An unset date is an empty string, which
			// leaves only the time part.
			startDate = this.getStartTime();
			endDate = this.getEndTime();
			break;
		default:
			// Modes 0 and below already returned above. A mode above 3 passes isListByTimeRange
			// (it is greater than 1) but still ends here with an empty clause.
			return "";
		}

		startTime = startDate + " 00:00:00";
		endTime = endDate + " 23:59:59";

		// The dialect returned by getDBType converts each literal to a database datetime, so the
		// bounds are compared as datetimes rather than as strings.
		timeClause = column + ">="
				+ this.getDBManager().getDBType().sqlDateTime(startTime,"YYYY-MM-DD HH24:MI:SS");
		timeClause += " and " + column + "<="
				+ this.getDBManager().getDBType().sqlDateTime(endTime,"YYYY-MM-DD HH24:MI:SS");
		return timeClause;
	}

	/**
	 * 返回当前栏目是否按时间进行文档限制。目前采用需要在配置文件中作设置的方式实现， 该设置即：“LIST_BY_TIME_RANGE=true”，
	 * 
	 * @return <li>true如果本栏目的文档列表需要按时间范围过滤，<br>
	 *         <li>false否则。
	 */
	public boolean isListByTimeRange() {
		return this.isListByTimeRange(false);
	}

	/**
	 * 返回当前栏目是否按时间进行文档限制。目前采用在配置文件中做设置的方式实现， 该设置即：“LIST_BY_TIME_RANGE=true”，
	 * 
	 * @param isForceByCfg
	 *            是否只根据配置文件设置来决定。
	 * @return <li>true如果本栏目的文档列表需要按时间范围过滤，<br>
	 *         <li>false否则。
	 */
	public boolean isListByTimeRange(boolean isForceByCfg) {
		// 如果isForceByCfg为真，就只根据配置文件设置来决定。
		if (isForceByCfg) {

			String listByTime = ConfigServer.getServer().getInitProperty("LIST_BY_TIME_RANGE");
			
			if (listByTime == null) {
				return false;
			} else {
				// Only "true" in any letter case, ignoring surrounding spaces, enables time
				// filtering. A missing key disables it.
				return listByTime.trim().toUpperCase().equals("TRUE");
			}
			// 否则根据栏目设置决定
		} else {
			int timeLimit = this.getTimeLimitedMode();
			// Mode 1 defers to the config switch. Modes 2 and 3 (and any larger value) always
			// filter, while 0 or a negative mode never does.
			if (timeLimit == Channel.TIME_LIMITED_DEFAULT) {
				return this.isListByTimeRange(true);
			} else {
				return (timeLimit > Channel.TIME_LIMITED_DEFAULT);
			}
		}
	}

	/**
	 * 返回给定栏目文档按时间限制的时间范围。目前采用在配置文件中做设置的方式实现， 该设置即：“DAYS_IN_TIME_RANGE=1,2,3,4...”，
	 * 表示最近的若干天的文档（个数就是天数值）。
	 * 
	 * @return 最近的若干天的文档（注：个数就是天数值）。
	 */
	public int getTimeRange() {
		return this.getTimeRange(false);
	}

	/**
	 * 返回给定栏目文档按时间限制的时间范围。目前采用在配置文件中做设置的方式实现，
	 * 该设置即：“DAYS_IN_TIME_RANGE=1,2,3,4...”，表示最近的若干天的文档（个数就是天数值）。
	 * 
	 * @param isForceByCfg
	 *            是否只根据配置文件设置来决定。
	 * @return 最近的若干天的文档（注：个数就是天数值）。
	 */
	public int getTimeRange(boolean isForceByCfg) {
		// 如果isForceByCfg为真，就只根据配置文件设置来决定。
		if (isForceByCfg) {
			ConfigServer sysCfgServ = ConfigServer.getServer();
			String days = sysCfgServ.getInitProperty("DAYS_IN_TIME_RANGE");
			// A missing or blank setting gives 0 days, and a value that does not parse falls back
			// to 7.
			if (days != null && days.trim().length() > 0) {
				int daysInt;
				try {
					daysInt = Integer.parseInt(days.trim());
				} catch (Exception e) {
					daysInt = 7;
				}
				return daysInt;
			} else {
				return 0;
			}
			
			// 否则按栏目的设置，如果栏目中的DAYS_IN_TIME_RANGE属性为空，则使用配置文件中的。
		} else {
			// A missing attribute uses the config value. An attribute that does not parse,
			// including an empty string, also falls back to config rather than to 7 directly.
			String strDays = this.getAttributeValue("DAYS_IN_TIME_RANGE");
			if (strDays == null) {
				return this.getTimeRange(true);
			}
			int days;
			try {
				days = Integer.parseInt(strDays.trim());
			} catch (Exception e) {
				days = this.getTimeRange(true);
			}
			return days;
		}
	}

	/**
	 * 设置本栏目按时间限制的时间范围。
	 * 
	 * @param nDays
	 *            最近的若干天的文档（注：个数就是天数值）。
	 */
	public void setTimeRange(int nDays) throws Exception {
		this.setAttribute("DAYS_IN_TIME_RANGE", String.valueOf(nDays));
	}

	/**
	 * 返回栏目按起始时间限制的起始时间。
	 * 
	 * @return 没设置时返回空串。
	 */
	public String getStartTime() {
		if (this == null) {
			return "";
		}
		String strStartTime = this.getAttributeValue("START_TIME_RANGE");
		if (strStartTime == null) {
			return "";
		} else {
			return strStartTime.trim();
		}
	}

	/**
	 * 设置栏目按起始时间限制的起始时间。
	 */
	public void setStartTime(CMyDateTime time) throws Exception {
		String timeStr;
		// A null or empty date clears the attribute to an empty string, which getStartTime returns
		// as is.
		if (time == null || time.isNull()) {
			timeStr = "";
		} else {
			timeStr = time.toString("yyyy-MM-dd");
		}
		this.setAttribute("START_TIME_RANGE", timeStr);
	}

	/**
	 * 返回栏目按结束时间限制的结束时间。
	 * 
	 * @return 没设置时返回空串。
	 */
	public String getEndTime() {
		String strEndTime = this.getAttributeValue("END_TIME_RANGE");
		if (strEndTime == null) {
			return "";
		} else {
			return strEndTime.trim();
		}
	}

	/**
	 * 设置栏目按结束时间限制的结束时间。
	 */
	public void setEndTime(CMyDateTime time) throws Exception {
		String timeStr;
		if (time == null || time.isNull()) {
			timeStr = "";
		} else {
			timeStr = time.toString("yyyy-MM-dd");
		}
		this.setAttribute("END_TIME_RANGE", timeStr);
	}

	/**
	 * 返回栏目选定的时间限制方式。
	 * 
	 * @return 时间限制方式。见TIME_LIMITED_XXX。
	 */
	public int getTimeLimitedMode() {
		// A missing or non-numeric attribute counts as mode 1. Values read here are not
		// range-checked, unlike in setTimeLimitedMode.
		String modeStr = this.getAttributeValue("TIME_LIMITED_MODE");
		if (modeStr == null) {
			return Channel.TIME_LIMITED_DEFAULT;
		}

		try {
			int mode = Integer.parseInt(modeStr);
			return mode;
		} catch (Exception e) {
			return Channel.TIME_LIMITED_DEFAULT;
		}
	}

	/**
	 * 设置栏目的时间限制方式。
	 * 
	 * @param mode
	 *            时间限制方式ID，见TIME_LIMITED_XXX。
	 */
	public void setTimeLimitedMode(int mode) throws Exception {
		// Out-of-range modes are ignored silently and leave the stored mode unchanged.
		if (mode < TIME_LIMITED_NOT || mode > TIME_LIMITED_SPECIAL_POINT) {
			return;
		}
		this.setAttribute("TIME_LIMITED_MODE", String.valueOf(mode));
	}

	/**
	 * 判断对象是否为站点。 此方法永远返回假，因为Channel对象永远不是一个站点。
	 */
	public boolean isSite() {
		return false;
	}

	/**
	 * 重载更新方法，记录操作用户和操作时间。
	 * 父栏目与自身相同的设置不能更新，否则将造成系统的混乱。
	 */
	public synchronized void update(User user) throws WCMException {
		// In edit mode the pending PARENTID is compared, with 0 used when getNewPropertyAsInt
		// finds none.
		int nParentId = this.isAddMode() ? getParentId()
				: getNewPropertyAsInt("PARENTID", 0);
		// 父栏目不能是自身
		if (nParentId == this.getId()) {
			throw new WCMException(
					10,
					I18NMessage
							.get(Channel.class,"Channel.label23","由于不可预知的问题，你将要进行的操作会影响系统的稳定性，本操作将被取消（Channel.update(parentid=id)）！请您记录下您正在进行的操作并和管理员联系。谢谢！"));
		}

		// The operator and time are set before super.update so that they are written in the same
		// save. user must not be null, because getName is called on it.
		this.setProperty("OPERUSER", user.getName());
		this.setProperty("OPERTIME", CMyDateTime.now());
		super.update(user);
	}

	/**
	 * 系统缺省定义的取得栏目对象的静态方法
	 * 
	 * @param id
	 *            对象的Id
	 * @return 如果id小于等于0将会返回null
	 */
	public final static Channel findById(int id) throws WCMException {
		// Ids of 0 or less return null without a lookup, and callers such as getParent and isValid
		// rely on this.
		if (id <= 0) {
			return null;
		}

		return (Channel) BaseObj.findById(Channel.class, id);
	}

	/**
	 * 系统缺省定义的创建新的栏目对象的静态方法
	 * 
	 * @return 返回创建的新对象
	 */
	public final static Channel createNewInstance() throws WCMException {
		return (Channel) BaseObj.createNewInstance(Channel.class);
	}

	/**
	 * 系统缺省定义的取得栏目对象的静态方法
	 * 
	 * @param key
	 *            对象的唯一表识
	 */
	public final static Channel findByKey(Object key) throws WCMException {
		return (Channel) BaseObj.findByKey(Channel.class, key);
	}

	/**
	 * 取得对象的地址归属对象
	 * 
	 * @return 该频道的地址归属对象
	 */
	public BaseChannel getHost() throws WCMException {
		// Walking getHost repeatedly climbs from channel to parent channel and finally to the
		// site. queryChnlNav depends on this chain.
		if (getParentId() == 0) {
			return this.getSite();
		} else {
			return this.getParent();
		}
	}

	/**
	 * 取得栏目名称管理器
	 * 
	 * @return 配置的IChannelNameMgr实例，未配置时抛出WCMException
	 */
	private static IChannelNameMgr getChannelNameMgr() throws WCMException {
		// The name manager is created by DreamFactory under the id IChannelNameMgr. A missing
		// configuration becomes a WCMException with code 10.
		IChannelNameMgr oChnlNameMgr = (IChannelNameMgr) DreamFactory.createObjectById("IChannelNameMgr");
		if (oChnlNameMgr == null) {
			throw new WCMException(10,"IChannelNameMgr Config Error!");
		}
		return oChnlNameMgr;
	}

	/**
	 * 获取栏目对象
	 * 
	 * @param siteId
	 *            栏目所属站点的id
	 * @param name
	 *            栏目名称
	 * @return Channel对象，查找失败时返回null
	 */
	public static Channel findByName(int siteId, String name) {
		// Lookup errors are printed and turned into a null result, so a null return can mean
		// either "not found" or "failed".
		try {
			return getChannelNameMgr().findByName(siteId, name);
		} catch (WCMException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 取得方便于查看对象应用层面的文字描述
	 * 
	 * @return 对象文字描述
	 */
	public String toString() {
		// Both forms use getDesc, not getName. The non-English form also appends the channel id.
		if (IS_ENGVERSION) {
			return getDesc(); 
		} else {
			return getDesc() + I18NMessage.get(Channel.class,"Channel.label24","[栏目-") + getId() + "]";
		}
	}

	/**
	 * Checks the stored parent. isValid calls the overload below with the pending parent instead.
	 */
	public void validLoop() throws WCMException {
		validLoop(getParent());
	}

	/**
	 * 验证在设置父栏目时，是否存在循环引用。
	 * 
	 * @param parent
	 * @throws WCMException
	 */
	protected void validLoop(Channel parent) throws WCMException {
		if (parent == null) {
			return;
		}
		// The history is seeded with this channel's key, and each ancestor adds its own key before
		// recursing. Example: moving A under B, where B's parent is A: B is not in [A], so B is
		// added; A is in [A, B], so the loop error is thrown.
		List history = new ArrayList(1);
		history.add(getKey());
		parent.validLoop(history);
	}

	/**
	 * Uses each ancestor's stored parent, so the climb stops at the first channel whose getParent
	 * is null.
	 */
	protected void validLoop(List history) throws WCMException {
		if (history.indexOf(this.getKey()) >= 0) {
			throw new WCMException(10,
					I18NMessage.get(Channel.class,"Channel.label25","栏目的父子继承树上有回路!"));
		}

		if (this.getParent() == null) {
			return;
		}
		history.add(getKey());
		this.getParent().validLoop(history);
	}

	public boolean setSureFormFile(String strSureFormPage) throws WCMException {
		return this.setAttribute(SUREFORM_ATTR, strSureFormPage);
	}

	public String getSureFormFileName() {
		// Only sure-form channels (type 12) report a form file. Other types return null even if
		// the attribute is set.
		if (getType() != TYPE_SUREFORM)
			return null;
		return getAttributeValue(SUREFORM_ATTR);
	}

	/**
	 * 取得一个在同一会话中的属性值，可以根据栏目相应的数据信息来定制不同的编辑界面
	 */
	public String getNewSureFormFileName() {
		// Reads the value set in this edit session rather than the stored one.
		return getNewAttributeValue(SUREFORM_ATTR);
	}

	/**
	 * 获取栏目的内容列表页面,对于不存在的属性，返回缺省列表页面，<br>
	 * 那么本方法将进行预处理，如果不存在改属性，则返回 DEFAULT_CONTENTLISTPAGE
	 */
	public String getContentListPage() {
		// 对链接栏目进行特殊处理
		if (this.getType() == Channel.TYPE_LINK) {
			// Link channels always use the fixed link list page and ignore any ContentListPage
			// property.
			return DEFAULT_LINKCHANNELPAGE;
		}

		// 对普通栏目的处理
		String strContentListPage = this
				.getPropertyAsString("ContentListPage");

		// 对属性不存在的值，返回缺省值
		if (CMyString.isEmpty(strContentListPage)) {
			return DEFAULT_CONTENTLISTPAGE;
		}

		return strContentListPage;
	}

	/**
	 * 获取内容编辑页面,属性不存在的返回缺省页面
	 */
	public String getContentAddEditPage() {
		String strContentAddEditPage = this
				.getPropertyAsString("ContentAddEditPage");

		// 对属性不存在的值，返回缺省值
		if (CMyString.isEmpty(strContentAddEditPage)) {
			return DEFAULT_CONTENTADDEDITPAGE;
		}

		return strContentAddEditPage;
	}

	/**
	 * 获取内容显示页面,属性不存在的返回缺省页面
	 */
	public String getContentShowPage() {
		String strContentShow = this.getPropertyAsString("ContentShowPage");

		// 对属性不存在的值，返回缺省值
		if (CMyString.isEmpty(strContentShow)) {
			return DEFAULT_CONTENTSHOWPAGE;
		}

		return strContentShow;
	}

	/**
	 * 用于自动布局等工具中的元素显示文字。可以是该元素的详细描述。
	 */
	public String getInfo() {
		// Uses getName (CHNLNAME), whereas toString uses the description.
		return "[channel-" + this.getId() + "]" + this.getName();
	}

	/**
	 * 取得栏目的大纲页面显示字段
	 * 
	 * @return 未设置时返回null
	 */
	public String getOutlineFields() {
		// The getter and the setter share the key OutlineFileds exactly as written. A blank value
		// is reported as null.
		String sOutlineFields = this.getPropertyAsString("OutlineFileds");
		return (sOutlineFields == null || sOutlineFields.trim().length() == 0) ? null
				: sOutlineFields;
	}

	/**
	 * 设置栏目的大纲页面显示字段
	 */
	public boolean setOutlineFields(String strOutlineFields)
			throws WCMException {
		return this.setProperty("OutlineFileds", strOutlineFields);
	}

	/**
	 * 获取栏目是否是聚合栏目
	 */
	public boolean isCluster() {
		return this.getPropertyAsBoolean("IsCluster", false);
	}

	/**
	 * 设置栏目是否是聚合栏目
	 */
	public boolean setCluster(boolean isCluster) throws WCMException {
		return this.setProperty("IsCluster", isCluster);
	}

	/**
	 * 返回这个聚合栏目是否包含子栏目的数据
	 */
	public boolean isContainsChildren() {
		return this.getPropertyAsBoolean("isContainsChildren", false);
	}

	/**
	 * 设置这个聚合栏目是否包含子栏目的数据
	 */
	public boolean setContainsChildren(boolean isContainsChildren)
			throws WCMException {
		return this.setProperty("isContainsChildren", isContainsChildren);
	}

	/**
	 * 得到元数据同步字段配置
	 */
	public String getMetaSynFields() {
		// When unset, returns a default mapping naming docTitle and docContent with empty values.
		return this.getPropertyAsString("MetaSynFields",
				"docTitle=&docContent=");
	}

	/**
	 * 设置元数据同步字段配置
	 * 
	 * @param strMetaSynFields
	 */

	public boolean setMetaSynFields(String strMetaSynFields)
			throws WCMException {
		return this.setProperty("MetaSynFields", strMetaSynFields);
	}

	/**
	 * 调整同级栏目的排序号，并设置本栏目的排序号
	 * 
	 * @throws WCMException
	 */
	private void changeOrder() throws WCMException {
		// 头条新闻和图片新闻栏目只在新增时取最大排序号，
		// 其它栏目需要调整同级栏目的排序号。
		int oldOrder = 0;
		// oldOrder and endOrder bound the inclusive ChnlOrder range of siblings to shift by
		// iMovDirect. newOrder is the final position of this channel.
		int endOrder = 0;
		int newOrder;
		int iMovDirect = DIRECTION_MOVE_NO;
		if ((this.getType() == TYPE_TOP_NEWS)
				|| (this.getType() == TYPE_TOP_PICS)) {
			// These two types get max+1 only when they are added. Editing them never shifts
			// siblings.
			if (isAddMode()) {
				int nMaxOrder = this.getMaxOrder();
				this.setOrder(nMaxOrder + 1);
			}
			return;
		}

		// 从系统获取对于栏目的排列顺序
		if (isAddMode()) {
			newOrder = this.getOrder();
			int max = this.getMaxOrder();

			// -1 means "append", which leaves the shift at 0. Any other value inserts: with
			// siblings 1..5 and a requested order of 3, rows 3..5 become 4..6 and this channel
			// takes 3.
			if (newOrder == -1) {
				newOrder = max + 1;
			} else {
				iMovDirect = DIRECTION_MOVE_FORWARD;
				endOrder = max;
				oldOrder = newOrder;
			}
		} else {
			// 排序号和父栏目都没有修改时不需要调整
			if (this.isChangeProperty("ChnlOrder")
					|| this.isChangeProperty("PARENTID")) {
				// The -1 default is taken when getNewPropertyAsInt finds no ChnlOrder value.
				newOrder = this.getNewPropertyAsInt("ChnlOrder", -1);
			} else {
				return;
			}

			// 未指定新排序号时移动到最后，其后的栏目排序号减1；
			// 指定了新排序号时，移动区间内的栏目排序号相应加1或减1
			if (newOrder == -1) {
				int max = this.getMaxOrder();
				// After a change of parent the channel is appended at the end of the new level,
				// and no rows are shifted there.
				if (this.isChangeProperty("PARENTID")) {
					newOrder = max + 1;
				} else {
					if (max == this.getOrder()) {
						newOrder = this.getOrder();
					} else {
						// Moves the channel to the end of its own level. With orders 1..5 and this
						// channel at 2, rows 3..5 become 2..4 and this channel becomes 5.
						iMovDirect = DIRECTION_MOVE_BACK;
						endOrder = max;
						oldOrder = this.getOrder() + 1;
						newOrder = max;
					}
				}
			} else {
				if (this.isChangeProperty("PARENTID")) {
					// After a change of parent a requested order is ignored and the channel goes
					// to the end of the new level.
					newOrder = this.getMaxOrder() + 1;
				} else {
					if (newOrder > this.getOrder()) {
						// Moving down: with this channel at 2 and 5 requested, newOrder becomes 4,
						// rows 3..4 become 2..3, and this channel takes 4.
						newOrder--;
						iMovDirect = DIRECTION_MOVE_BACK;
						endOrder = newOrder;
						oldOrder = this.getOrder() + 1;
					} else {
						// Moving up: with this channel at 5 and 2 requested, rows 2..4 become 3..5
						// and this channel takes 2. When the requested order equals the current
						// one, endOrder is below oldOrder and the range is empty.
						iMovDirect = DIRECTION_MOVE_FORWARD;
						endOrder = this.getOrder() - 1;
						oldOrder = newOrder;
					}
				}
			}
		}
		// In edit mode the range always leaves out this channel's own order, so only its siblings
		// move. The filter has no ChnlType condition, unlike getMaxOrder.
		String strWhere = "ChnlOrder>=" + oldOrder + " AND ChnlOrder <= "
				+ endOrder + " and ParentId=" + this.getNewParentId()
				+ " and SiteId=" + this.getNewSiteId();
		String sql = "UPDATE WCMChannel SET ChnlOrder = ChnlOrder+("
				+ iMovDirect + ") WHERE " + strWhere;
		// The rows are loaded before the UPDATE with the same filter. Once shifted, they would no
		// longer match the range, so loading afterwards would pick the wrong set.
		Channels channels = Channels.openWCMObjs(null, new WCMFilter("",
				strWhere, "ChnlOrder desc"));

		DBManager.getDBManager().sqlExecuteUpdate(sql);

		// 同步修改内存中的数据
		for (int iCurIndex = 0; iCurIndex < channels.size(); iCurIndex++) {
			Channel curChannel = (Channel) channels.getAt(iCurIndex);
			if (curChannel == null) {
				continue;
			}
			// Applies the same offset to each loaded object so that it agrees with the database
			// without being reloaded.
			curChannel.refreshProperty("ChnlOrder", curChannel.getOrder()
					+ iMovDirect);
		}
		// 更改自己的值
		this.setOrder(newOrder);
	}

	/**
	 * 是否使用文档级别排序
	 */
	public boolean isUseDocLevel() {
		return this.getPropertyAsBoolean("UseDocLevel", false);
	}

	/**
	 * 设置是否使用文档级别排序
	 */
	public boolean setUseDocLevel(boolean isUseDocLevel) throws WCMException {
		return this.setProperty("UseDocLevel", isUseDocLevel);
	}

	/**
	 * The lock is an empty byte array held per instance. Two Channel objects for the same row
	 * therefore hold different monitors.
	 */
	public Object getDocOrderLock() {
		return DOC_ORDER_LOCK;
	}


	/**
	 * 是否允许推送业务
	 * @return
	 */
	public int getIsPushable() {
		// 0 when ISPUSHABLE is unset. getIsDistributable follows the same default.
		return getPropertyAsInt("ISPUSHABLE",0);
	}
	
	/**
	 * 是否允许分发业务
	 * @return
	 */
	public int getIsDistributable() {
		return getPropertyAsInt("ISDISTRIBUTABLE",0);
	}

	/**
	 * 获取栏目的导航路径，如：站点 > 栏目 > 子栏目
	 */
	public String queryChnlNav() throws WCMException {
		String symbol = " > ";
		int slength = symbol.length();
		// The channel is reloaded by id, so an unsaved channel or an id of 0 or less ends in the
		// exception below.
		Channel channel = findById(getId());
		if (channel == null){
			throw new WCMException("传入参数无效,栏目ID[" + getId() + "]");
		}
		//根据栏目名称循环生成路径
		StringBuffer resultStr = new StringBuffer("");
		List<String> chnlNameList = new ArrayList<String>();
		
		// 当前栏目及其所有上级放入List中
		chnlNameList.add(channel.getDesc());
		
		// Collects descriptions from this channel up through each host until getHost returns null,
		// then appends them in reverse. Example: site S, channel A and child B give "S > A > B".
		BaseChannel parent = channel.getHost();
		while (parent != null) {
			chnlNameList.add(parent.getDesc());
			parent = parent.getHost();
		}
		for (int i = chnlNameList.size() - 1; i >= 0; i--) {
			resultStr.append(chnlNameList.get(i)).append(symbol);
		}
		// 清掉多余的符号 " > "
		resultStr.delete(resultStr.length()-slength, resultStr.length());

		return resultStr.toString();
	}

}
