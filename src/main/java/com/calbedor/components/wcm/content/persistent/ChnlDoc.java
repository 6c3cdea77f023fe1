/*
 * Persistent link between a document and a channel, one row of WCMCHNLDOC keyed by RECID, read and
 * written through typed accessors over the inherited property map. The deleted state is encoded as
 * a negative DOCSTATUS. The topping position is stored inverted in DOCORDERPRI, and
 * setDocTopPriOrder shifts other topped rows of the same channel with direct SQL. For entity-mode
 * links, the modify hook copies status, channel and publish-time changes onto WCMDocument and onto
 * the other link rows of the same DOCID. The lookup helpers find a link by document and channel,
 * retrying with the channel id's sign flipped. A static initializer builds the redundant-column
 * list and reads PRI_DOCS_SIZE from system configuration.
 */
package com.calbedor.components.wcm.content.persistent;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.resource.DocLevel;
import com.calbedor.components.wcm.resource.Status;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyDateTime;

import java.sql.Timestamp;
import java.util.Hashtable;

import org.apache.log4j.Logger;

public class ChnlDoc extends CMSObj {

	/**
	 * Used only to log failed synchronisation in the delete and modify hooks before they rethrow.
	 */
	private static Logger logger = Logger.getLogger(ChnlDoc.class);

	/**
	 * 对象类型
	 */
	public final static int OBJ_TYPE = 614;

	/**
	 * 缺省的主表DBTableName
	 */
	public final static String DB_TABLE_NAME = "WCMCHNLDOC";

	/**
	 * 主键字段名
	 */
	public final static String DB_ID_NAME = "RECID";

	// 是否按照置顶顺序排序
	public static boolean IS_ORDER_BY_PRI = true;
	// 可以排列的置顶文档个数
	public static int PRI_DOCS_SIZE = 100;
	// 表示未被置顶的DocOrderPri
	public static int NOT_ON_TOP = 0;

	/**
	 * 与文档相关的文档对象,但一般都是非持久化的！
	 */
	private Document m_oDocument = null;

	// 在数据库中引用的文档属性声明
	public static final Hashtable H_DB_DOCUMENT_PROPERTIES;

	/**
	 * 投递模式(Modal)
	 */
	public static final int MODAL_ALL = 0;
	public static final int MODAL_ENTITY = 1;
	public static final int MODAL_LINK = 2;
	public static final int MODAL_MIRROR = 3;

	/**
	 * 更新置顶顺序时使用的条件语句前缀
	 */
	private static final String UPDATE_DOCORDERPRI_SQLWHERE = " WHERE DocOrderPri>0 AND DocOrderPri<=";

	/**
	 * Filled in the static initializer as a comma-separated list of "WCMCHNLDOC.column AS alias"
	 * entries.
	 */
	public static String DB_DOCUMENT_FIELDS;

	/**
	 * getDbTableName 返回ChnlDoc数据库表名 实现父类BaseObj中的抽象函数
	 * 
	 * @return ChnlDoc数据库表名 WCMChnlDoc
	 */
	@Override
	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	/**
	 * 返回持久类主键的字段名(必须对所有对象中将一致,初始化开始后不允许再更改) 注：需要重载
	 */
	@Override
	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	/**
	 * 返回该对象的类型,它实质是将该WCM对象类型区分于其它WCM对象类型的唯一数字标识
	 */
	@Override
	public int getWCMType() {
		return OBJ_TYPE;
	}

	/**
	 * 得到站点代码
	 * 
	 * @return 站点代码-<b>SiteId</b>
	 */
	public int getSiteId() {
		// A missing SITEID reads as 0; the other int getters in this class use the same default.
		return getPropertyAsInt("SITEID", 0);
	}

	/**
	 * 设置站点代码
	 * 
	 * @param nSiteId
	 *            站点代码-<b>SiteId</b>
	 * @return 操作是否成功
	 */
	public boolean setSiteId(int nSiteId) throws WCMException {
		return setProperty("SITEID", nSiteId);
	}

	/**
	 * 获取当前对象的频道代码
	 * 
	 * @return 频道代码 -<b>ChannelId </b>
	 */
	public int getChannelId() {
		return getPropertyAsInt("CHNLID", 0);
	}

	/**
	 * 获取文档所在频道ID(<b>ChannelId</b>)对应的频道对象
	 * 
	 * @return 频道对象/NULL
	 */
	public Channel getChannel() throws WCMException {
		int nChnlId = getChannelId();
		// Channel id 0 means no channel and returns null without a lookup. Negative ids are stored
		// for some links (see findByDocAndChnl), which is why the lookup below uses the absolute
		// value.
		if (nChnlId == 0) {
			return null;
		}
		// 引用频道需要特殊处理
		return Channel.findById(Math.abs(nChnlId));
	}

	/**
	 * 设置频道代码
	 * 
	 * @param nChnlId
	 *            需要设置的频道代码
	 * @return 操作是否成功
	 */
	public boolean setChannelId(int nChnlId) throws WCMException {
		// 设置新频道
		return setProperty("CHNLID", nChnlId);
	}

	/**
	 * 获取当前WcmChnlDoc所引用的文档ID
	 * 
	 * @return 文档代码-<b>DocId </b>
	 */
	/**
	 * 文档进入本栏目的方式（ACTIONTYPE，见ChnlDocActionTypeEnum：正常、上报、下达、复制）
	 */
	public boolean setActionType(int actionType) throws WCMException {
		// Only stores ACTIONTYPE; nothing in this class reads it back.
		return setProperty("ACTIONTYPE", actionType);
	}

	/**
	 * 发布状态（PUBSTATUS，见MetaDataConstants.PubStatusEnum）
	 */
	public int getPubStatus() {
		return getPropertyAsInt("PUBSTATUS", 0);
	}

	public boolean setPubStatus(int pubStatus) throws WCMException {
		return setProperty("PUBSTATUS", pubStatus);
	}

	/**
	 * Returns the same value as getDocumentId.
	 */
	public int getDocId() {
		return getPropertyAsInt("DOCID", 0);
	}

	/**
	 * 将该WcmChnlDoc设置删除或者撤销删除状态
	 * 
	 * @param bDeleted
	 *            是否设置为删除状态
	 * @return 状态是否被更改
	 * @throws WCMException
	 */
	public boolean setDeleted(boolean bDeleted) throws WCMException {
		// Deleted means a negative status, so the sign is compared with the request. If it already
		// matches, false is returned and nothing changes; otherwise the status is negated.
		// Example: 10 with true gives -10, and -10 with false gives 10. A status of 0 stays 0,
		// because -0 equals 0.
		int nState = getStatusId();
		if (nState < 0 == bDeleted) {
			return false;
		}
		return setStatusId(-nState);
	}

	/**
	 * 设置当前WcmChnlDoc所引用的文档ID
	 * 
	 * @param nDocId
	 *            需要设置的文档ID号
	 * @return 操作是否成功
	 */
	public boolean setDocId(int nDocId) throws WCMException {
		return setProperty("DOCID", nDocId);
	}

	/**
	 * 设置WcmChlDoc所引用的文档
	 * 
	 * @param doc
	 *            设置的Document
	 * @param bNotSaveDB
	 *            为true时只设置到内存变量,不设置DOCID属性
	 * @return 操作是否成功
	 */
	public boolean setDocument(Document doc, boolean bNotSaveDB) throws WCMException {
		this.m_oDocument = doc;
		// The document is cached before this branch, so getDocument returns it even when DOCID is
		// left untouched. When DOCID is written, a null doc throws a NullPointerException.
		if (bNotSaveDB) {
			return true;
		}
		// 设置新文档的ID
		return setProperty("DOCID", doc.getId());
	}

	/**
	 * 获取当前对象引用文档的状态代码
	 * 
	 * @return 状态代码 -<b>DocStatus</b>
	 * @see com.calbedor.components.wcm.resource.Status
	 */
	public int getStatusId() {
		return getPropertyAsInt("DOCSTATUS", 0);
	}

	/**
	 * 获取当前对象引用文档的状态对象(删除状态取其绝对值)
	 * 
	 * @return 状态对象
	 */
	public Status getStatus() throws WCMException {
		// Deleted links hold the negated status id, so the sign is dropped before the Status
		// lookup.
		int nStatus = getStatusId();
		if (nStatus < 0) {
			nStatus = -nStatus;
		}
		return Status.findById(nStatus);
	}

	/**
	 * 获取WcmChnlDoc引用文档的状态名称
	 * 
	 * @return 状态名称，<i>DocStatus.DOCSTATUSNAME</i>
	 * @throws WCMException
	 */
	public String getStatusName() throws WCMException {
		// Status 0 yields an empty name. A non-zero id with no matching Status yields the
		// localized "unknown" text.
		if (getStatusId() == 0) {
			return "";
		}
		Status status = getStatus();
		if (status == null) {
			return I18NMessage.get(ChnlDoc.class, "ChnlDoc.label1", "未知");
		}
		return status.getDisp();
	}

	/**
	 * 设置文档的状态ID
	 * 
	 * @param nState
	 *            需要设置的状态ID
	 * @return 操作是否成功
	 * @throws WCMException
	 */
	public boolean setStatusId(int nState) throws WCMException {
		return setProperty("DOCSTATUS", nState);
	}

	/**
	 * 获取当前对象排列顺序
	 * 
	 * @return 顺序号 -<b>DocOrder</b>
	 */
	public int getDocOrder() {
		return getPropertyAsInt("DOCORDER", 0);
	}

	/**
	 * 设置投递对象排列顺序
	 * 
	 * @param nOrderNum
	 *            需要设置的顺序号
	 * @return 操作是否成功
	 */
	public boolean setDocOrder(int nOrderNum) throws WCMException {
		return setProperty("DOCORDER", nOrderNum);
	}

	/**
	 * 获取文档的发布时间
	 * 
	 * @return 文档的发布时间 -<b>PubTime</b>
	 */
	public CMyDateTime getDocPubTime() {
		return (CMyDateTime)getProperty("DOCPUBTIME");
	}

	/**
	 * 设置文档的发布时间
	 * 
	 * @param dtTime
	 *            需要设置的文档发布时间
	 * @return 设置是否成功
	 * @throws WCMException
	 */
	public boolean setDocPubTime(CMyDateTime dtTime) throws WCMException {
		return setProperty("DOCPUBTIME", dtTime);
	}

	/**
	 * 获取当前对象对应文档的发布URL
	 * 
	 * @return （文档的发布URL）文档的访问URL-<b>PubURL</b>
	 */
	public String getDocPubURL() {
		return getPropertyAsString("DOCPUBURL");
	}

	/**
	 * 设置文档的发布URL
	 * 
	 * @param docPubUrl
	 *            设置的文档发布URL
	 * @return 设置是否成功
	 * @throws WCMException
	 */
	public boolean setDocPubURL(String docPubUrl) throws WCMException {
		return setProperty("DOCPUBURL", docPubUrl);
	}

	/**
	 * 以将文档顶排序方式获取当前WcmChnlDoc所对应文档的顶排顺序,值越小该文档越靠前
	 * 
	 * @return 该文档在其所有类别文档中的置顶顺序
	 */
	public int getDocOrderPri() {
		return getDocOrderPri(false);
	}

	/**
	 * 以将文档顶排序方式获取当前WcmChnlDoc所对应文档的顶排顺序,值越小该文档越靠前
	 * 
	 * @param bOracleOrder
	 *            是否直接使用DocOrderPri排序
	 * @return 该文档在其所有类别文档中的置顶顺序
	 */
	public int getDocOrderPri(boolean bOracleOrder) {
		// 获取数据库实际存放的值
		int nOrderPri = getPropertyAsInt("DOCORDERPRI", 0);
		if (bOracleOrder){ // 直接返回DocOrderPri排序值
			return nOrderPri;
		}// 需要进行转换
		// Converts the stored value into a display position by inverting it. Example with
		// PRI_DOCS_SIZE 100: stored 100 gives position 1, and stored 91 gives 10. A stored 0 stays
		// 0, meaning not topped.
		return (nOrderPri == 0) ? 0 : PRI_DOCS_SIZE - nOrderPri + 1;
	}

	/**
	 * 设置置顶顺序，取值范围为0到最大置顶数，0代表不置顶
	 * 
	 * @param nOrderNum
	 *            需要设置的顶排顺序
	 * @return 操作是否成功
	 */
	public boolean setDocOrderPri(int nOrderNum) throws WCMException {
		// 检查置顶排序数是否正确
		DocumentMgr dm=(DocumentMgr)DreamFactory.createObjectById(DocumentMgr.class.getSimpleName());
		// The bounds come from DocumentMgr.getMaxToppedNum(), not from PRI_DOCS_SIZE. Unlike
		// setDocTopPriOrder, this method does not shift the other rows.
		if (nOrderNum < 0) {
			throw new WCMException(10, I18NMessage.get(ChnlDoc.class, "ChnlDoc.label2", "对不起,置顶顺序不能小于0!"));

		} else if (nOrderNum > dm.getMaxToppedNum()) {
			throw new WCMException(10, I18NMessage.get(ChnlDoc.class, "ChnlDoc.label3", "对不起,置顶顺序不能超过最大值[+")+dm.getMaxToppedNum()+"!");
		}
		// Inverts the position, so with a maximum of 100, position 1 is stored as 100 and position
		// 100 as 1. For 0 this would give max+1, which is why the not-topped branch stores 0
		// instead.
		int nDocOrderNum = dm.getMaxToppedNum() + 1 - nOrderNum;
		// 不置顶情况，则顶排序就是0
		if (nOrderNum == NOT_ON_TOP) {
			return setProperty("DOCORDERPRI", nOrderNum);
		}
		return setProperty("DOCORDERPRI", nDocOrderNum);
	}

	/**
	 * 置顶或取消置顶当前WcmChnlDoc对象
	 * 
	 * @param nZhidingwei
	 *            置顶排序数（有效排序数从1开始,最大值到PRI_DOCS_SIZE)，不置顶则为0
	 * @return 操作是否成功
	 */
	public boolean setDocTopPriOrder(int nZhidingwei) throws WCMException {
		// Positions outside 0..PRI_DOCS_SIZE fail with code 1104 before any SQL runs.
		if ((nZhidingwei < 0) || (nZhidingwei > PRI_DOCS_SIZE)) {
			throw new WCMException(1104, I18NMessage.get(ChnlDoc.class, "ChnlDoc.label4", "无效的置顶位置!"));
		}

		// 转换置顶数字为数据库存放的值
		int orderPri = 0;
		// Both branches below run their UPDATE immediately against the database, independent of
		// whether this object is saved later.
		if (nZhidingwei == NOT_ON_TOP) {
			// 仅当该文档已经置顶，才执行更新操作
			if (isTopped()) {
				// This expression reduces to the raw stored DOCORDERPRI of this row, because
				// getDocOrderPri() inverts it with the same formula.
				int removePos=PRI_DOCS_SIZE - getDocOrderPri() + 1;
				// 更新相同频道中顶排序位置之后的位置（往后移一位）
				String sql = "UPDATE "+getDbTableName()+" SET DocOrderPri=(DocOrderPri+1) "+UPDATE_DOCORDERPRI_SQLWHERE+ removePos+ " AND ChnlId="+getChannelId();
				// Adds one to every topped row of this channel whose stored value is at or below
				// the removed one, closing the gap. Example with size 100: removing display
				// position 3 (stored 98) moves position 4 (stored 97) to stored 98, that is
				// position 3. This row's own stored value is also raised here and is replaced by
				// the 0 set below once saved.
				DBManager.getDBManager().sqlExecuteUpdate(sql);
			}
			orderPri = NOT_ON_TOP;
		} else {
			// Example with size 100: display position 1 is stored as 100.
			orderPri = PRI_DOCS_SIZE - nZhidingwei + 1;
			// 相同频道中置顶值不大于新位置的记录，其DocOrderPri减1
			String sql = "UPDATE "+getDbTableName()+" SET DocOrderPri=(DocOrderPri-1) "+
					UPDATE_DOCORDERPRI_SQLWHERE+ orderPri+ " AND ChnlId="+getChannelId();
			// Lowers every topped row of this channel with a stored value at or below the new one
			// by one, pushing them one position down. A row stored at 1 drops to 0 and so leaves
			// the topped list.
			DBManager.getDBManager().sqlExecuteUpdate(sql);
		}

		// Only the in-memory property changes here; the shift of the other rows has already been
		// executed.
		return setProperty("DOCORDERPRI", orderPri);
	}

	/**
	 * 获取该投递内容的文档是否被顶
	 * 
	 * @return bool类型，true代表被顶，false不是被顶
	 */
	public boolean isTopped() {
		// Reads the raw stored value, so any positive DOCORDERPRI counts as topped.
		return getPropertyAsInt("DOCORDERPRI", 0) > 0;
	}

	/**
	 * 获取文档的失效时间
	 * 
	 * @return (文档的失效时间)失效时间-<b>InvalidTime</b>
	 */
	public CMyDateTime getInvalidTime() {
		return (CMyDateTime)getProperty("INVALIDTIME");
	}

	/**
	 * 设置文档的失效时间
	 * 
	 * @param dtTime
	 *            <i>InvalidTime</d>需要设置的失效时间
	 * @return 设置是否成功
	 * @throws WCMException
	 */
	public boolean setInvalidTime(CMyDateTime dtTime) throws WCMException {
		return setProperty("INVALIDTIME", dtTime);
	}

	/**
	 * 该投递内容是否被删除（删除状态为负数）
	 * 
	 * @return 当前投递内容是否删除
	 */
	public boolean isDeleted() {
		if (getStatusId() < 0)
			return true;
		return false;
	}

	/**
	 * 设置ChnlDoc对象属性RECID值,但正常情况下RECID是由数据库自动维护的，并不能手动设置
	 * 
	 * @param nId.
	 */
	@Override
	public void setId(int nId) {
		// Writes the inherited id field directly, bypassing the property map.
		this.id = nId;
	}

	/**
	 * 判断WcmChnlDoc对象的合法性
	 * 
	 * @return 当前对象的合法性
	 */
	@Override
	public boolean isValid() throws WCMException {
		// 对象的新建属性必须都已赋值
		if (isAddMode()) {
			// In add mode, each of CHNLID, DOCID, DOCSTATUS, DOCORDER and MODAL must be present in
			// the property map. A value of 0 passes; only an absent entry fails, with code 1106.
			if (getAllProperty().get("CHNLID") == null) {
				throw new WCMException(1106, I18NMessage.get(ChnlDoc.class, "ChnlDoc.label5", "属性ChannelId没有设置(ChnlDoc.isValid)"));
			}
			if (getAllProperty().get("DOCID") == null) {
				throw new WCMException(1106, I18NMessage.get(ChnlDoc.class, "ChnlDoc.label6", "属性DocId没有设置(ChnlDoc.isValid)"));
			}
			if (getAllProperty().get("DOCSTATUS") == null) {
				throw new WCMException(1106, I18NMessage.get(ChnlDoc.class, "ChnlDoc.label7", "属性StatusId没有设置(ChnlDoc.isValid)"));
			}
			if (getAllProperty().get("DOCORDER") == null) {
				throw new WCMException(1106, I18NMessage.get(ChnlDoc.class, "ChnlDoc.label8", "属性DocOrder没有设置(ChnlDoc.isValid)"));
			}
			if (getAllProperty().get("MODAL") == null) {
				throw new WCMException(1106, I18NMessage.get(ChnlDoc.class, "ChnlDoc.label9", "属性Modal没有设置(ChnlDoc.isValid)"));
			}
		}
		// 保证本对象至少一个属性被更改
		else if (!isModified()){ // 原则上，所有对保存操作均应该包含对属性的更改
			// In edit mode, saving with no changed property fails with code 1107.
			throw new WCMException(1107, I18NMessage.get(ChnlDoc.class, "ChnlDoc.label10", "对象属性没有更改(ChnlDoc.isValid)"));

		} else {
			// 实体文档，如果更改了Channel，则同步更改DocChannel属性
			if (isEntity() && isChangeProperty("ChnlId") && containsProperty("DocChannel")) {
				// Only for entity links whose property map contains DocChannel: the redundant
				// channel column follows the new ChnlId.
				setProperty("DocChannel", getNewProperty("ChnlId"));
			}
		}

		// 更新当前时间
		setProperty("OperTime", CMyDateTime.now());
		return true;
	}

	/**
	 * 设置当前对象的操作用户
	 * 
	 * @param operUser
	 *            操作用户对象
	 * @return 操作是否成功
	 * @throws WCMException
	 */
	public boolean setOperUser(User operUser) throws WCMException {
		// A null user or one that is not a valid instance fails with code 10. Otherwise only the
		// user name is stored.
		if ((operUser == null) || (!operUser.isValidInstance())) {
			throw new WCMException(10, I18NMessage.get(ChnlDoc.class, "ChnlDoc.label11", "无效的用户对象(")
					+ getClass().getName() + ".setOperUser)");
		}
		return setOperUser(operUser.getName());
	}

	/**
	 * 设置当前对象的操作用户名称
	 * 
	 * @param operUserName
	 *            用户名称-<b>OPERUSER</b>
	 * @return 操作是否成功
	 */
	public boolean setOperUser(String operUserName) throws WCMException {
		return setProperty("OPERUSER", operUserName);
	}

	/**
	 * 返回当前对象最近一次保持的操作用户对象
	 * 
	 * @return 操作用户对象(可能为NULL)
	 */
	public User getOperUser() {
		String sName = getOperUserName();
		// A null name returns null without a lookup; any other name is resolved through
		// User.findByName.
		return (sName == null) ? null : User.findByName(sName);
	}

	/**
	 * 返回当前对象最近一次保持的操作用户名称
	 * 
	 * @return 用户名称-<b>OPERUSER</b>
	 */
	public String getOperUserName() {
		return (String) getProperty("OPERUSER");
	}

	/**
	 * 将当前时间设置为最后修改时间-<b>OPERTIME</b>
	 * 
	 * @return 操作是否成功
	 */
	public boolean setOperTime() throws WCMException {
		return setProperty("OPERTIME", CMyDateTime.now());
	}

	/**
	 * 返回当前对象最后一次变更操作的操作时间
	 * 
	 * @return 对象最后一次变更操作的时间
	 */
	public CMyDateTime getOperTime() {
		return (CMyDateTime)getProperty("OPERTIME");
	}

	/**
	 * 获取投递内容的模式
	 * 
	 * @return 投递内容的模式 -<b>Modal</b>
	 */
	public int getModal() {
		return getPropertyAsInt("MODAL", 0);
	}

	/**
	 * 返回当前对象是否对应的是实体文档
	 * 
	 * @return Modal为MODAL_ENTITY时代表实体文档
	 */
	public boolean isEntity() {
		// Only MODAL 1 counts as entity. The negated modal values written in
		// updateOthersAfterModified never do.
		return getModal() == MODAL_ENTITY;
	}

	/**
	 * 设置投递内容对象的模式
	 * 
	 * @param nModel
	 *            需要设置的模式号
	 * @return 操作是否成功
	 */
	public boolean setModal(int nModel) throws WCMException {
		return setProperty("MODAL", nModel);
	}

	/**
	 * 获取当前文档发布等级对象
	 * 
	 * @return 发布等级对象
	 * @throws WCMException
	 */
	public DocLevel getDocLevel() throws WCMException {
		int nDocLevel = getDocLevleId();
		// 默认为普通文档类型
		if (nDocLevel == 0) {
			// Level 0 is read as level 1, so setDocLevel(null), which stores 0, reads back as
			// level 1.
			return DocLevel.findById(1);
		}
		return DocLevel.findById(nDocLevel);
	}

	/**
	 * 设置文档等级对象
	 * 
	 * @param f
	 *            文档等级对象，为NULL时等级设为0
	 * @return 操作是否成功
	 */
	public boolean setDocLevel(DocLevel f) throws WCMException {
		if (f == null) {
			return setDocLevel(0);
		}
		return setDocLevel(f.getId());
	}

	/**
	 * 获取文档等级ID
	 * 
	 * @return 文档等级ID
	 */
	public int getDocLevleId() {
		return getPropertyAsInt("DOCLEVEL", 0);
	}

	/**
	 * 设置文档的发布等级
	 * 
	 * @param nLevel
	 *            需要设置的文档等级
	 * @return 设置是否成功
	 */
	public boolean setDocLevel(int nLevel) throws WCMException {
		return setProperty("DOCLEVEL", nLevel);
	}

	/**
	 * 获取当前投递内容的发布等级
	 * 
	 * @return 字符串类型，投递内容所属发布等级名称，对应于docLevel.LevelName
	 * @throws WCMException
	 */
	public String getDocLevelName() throws WCMException {
		// 尚未创建实际对象时
		if ((this.getDocId() == 0)){
			// Without a document id, the name is empty and no DocLevel lookup happens.
			return "";
		}
		DocLevel dl = getDocLevel();
		if (dl == null) {
			return I18NMessage.get(ChnlDoc.class, "ChnlDoc.label1", "未知");
		}
		return dl.getLName();
	}

	/**
	 * 根据ID获取ChnlDoc对象
	 * 
	 * @param id
	 *            ChnlDoc对象ID
	 * @return 对应的WcmChnlDoc对象，ID无效时为NULL
	 * @throws WCMException
	 */
	public static final ChnlDoc findById(int id) throws WCMException {
		// Ids of 0 or less return null without a query.
		if (id <= 0)
			return null;
		return (ChnlDoc) BaseObj.findById(ChnlDoc.class, id);
	}

	/**
	 * 创建新的非持久化的WcmChnlDoc的实例;
	 * 
	 * @return WcmChnlDoc的实例
	 * @throws WCMException
	 */
	public static final ChnlDoc createNewInstance() throws WCMException {
		return (ChnlDoc) BaseObj.createNewInstance(ChnlDoc.class);
	}

	/**
	 * 根据关键字(Key)得到对象的唯一实例
	 * 
	 * @return BaseObj实例
	 * @throws WCMException
	 */
	public static final ChnlDoc findByKey(Object key) throws WCMException {
		return (ChnlDoc) BaseObj.findByKey(ChnlDoc.class, key);
	}

	/**
	 * 获取当前对象与之对应的唯一文档对象
	 * 
	 * @return 文档对象
	 */
	public Document getDocument() throws WCMException {
		// The cache is not cleared by setDocId, so after the first load this returns the earlier
		// document even if DOCID changes.
		if (m_oDocument != null) {
			return m_oDocument;
		}
		int docId = getDocId();
		// A DOCID of 0 returns null and leaves the cache empty.
		if (docId == 0)
			return null; // 0代表无效的文档引用
		m_oDocument = Document.findById(docId);
		return m_oDocument;
	}
	
	/**
	 * 获取当前对象与之对应的唯一文档对象的ID
	 * 
	 * @return 文档对象的ID
	 */
	public int getDocumentId(){
		return getPropertyAsInt("DOCID",0);
	}

	/**
	 * 按照文档和频道关联对象
	 * 
	 * @param document
	 *            Document对象
	 * @param chl
	 *            将要移动到的目标栏目对象
	 * @return 关联
	 * @throws WCMException
	 */
	public static final ChnlDoc findByDocAndChnl(Document document, Channel chl) throws WCMException {
		// Lookup order: null arguments give null. A search-only channel that is not the document's
		// own channel redirects to the document's own channel. Otherwise a one-row query runs with
		// (channel, doc), and if that finds nothing, the int overload runs with the negated
		// channel. Example for channel 5: (5, doc), then (doc, -5), then (doc, 5).
		if ((document == null) || (chl == null)) {
			return null;
		}
		ChnlDoc chnlDoc;
		// 非本栏目且栏目仅用于检索时，按文档所属栏目查找
		if (document.getChannelId() != chl.getId() && chl.isOnlySearch()) {
			return ChnlDoc.findByDocument(document);
		}
		WCMFilter oFilter = new WCMFilter("", "ChnlId=? and DocId=?", "");
		oFilter.addSearchValues(0, chl.getId());
		oFilter.addSearchValues(1, document.getId());
		// 只取第一条
		oFilter.setMaxRowNumber(1);
		// Runs as the current login user from ContextHelper, whereas the int overload below opens
		// with a null user.
		ChnlDocs chnlDocs = ChnlDocs.openWCMObjs(ContextHelper.getLoginUser(), oFilter);
		if (!chnlDocs.isEmpty()) {
			chnlDoc = (ChnlDoc) chnlDocs.getAt(0);
			return chnlDoc;
		}
		// 未找到时按负的频道ID查找关联对象
		chnlDoc = ChnlDoc.findByDocAndChnl(document.getId(), -chl.getId());
		return chnlDoc;
	}

	/**
	 * 按文档ID和频道ID查找关联对象，找不到时再按相反符号的频道ID查找
	 * 
	 * @param nDocId
	 * @param nChnlId
	 * @return 关联对象/NULL
	 * @throws WCMException
	 */
	public static ChnlDoc findByDocAndChnl(int nDocId, int nChnlId) throws WCMException {
		// Runs one query, and if it finds nothing, a second query with the sign of the channel id
		// flipped. Only the first row of either query is returned.
		WCMFilter oFilter = new WCMFilter("", "DocId=? and ChnlId=?", "");
		oFilter.addSearchValues(0, nDocId);
		oFilter.addSearchValues(1, nChnlId);
		oFilter.setMaxRowNumber(1);
		ChnlDocs docs = new ChnlDocs(null);
		docs.open(oFilter);
		// 查询非本频道的链接文档
		if (docs.isEmpty()) {
			// Re-runs the same filter with the channel value at index 1 set to -nChnlId, so both
			// signs of the channel id are tried.
			oFilter.addSearchValues(1, -nChnlId);
			docs.open(oFilter);
		}
		if (!docs.isEmpty()) {
			return ((ChnlDoc) docs.getAt(0));
		}
		return null;
	}

	/**
	 * 根据文档找到文档所在栏目的关联对象
	 * 
	 * @param doc
	 *            Document文档
	 * @return 关联对象
	 * @throws WCMException
	 */
	public static final ChnlDoc findByDocument(Document doc) throws WCMException {
		// Uses the document's own channel. A null doc throws a NullPointerException here, before
		// the null check in the two-argument overload.
		return ChnlDoc.findByDocAndChnl(doc, doc.getChannel());
	}

	/**
	 * 查询并返回当前WcmChnlDoc所指向的文档是否处于已经发布状态
	 * 
	 * @return 文档是否处于发布状态
	 */
	public boolean isPublished() {
		// True only for status id 10 exactly, so a deleted link, whose status is negative, is
		// never reported as published.
		return getStatusId() == 10;
	}

	/**
	 * 打印出当前对象的String形式数据
	 * 
	 * @return 文档标题[DOCID=..., CHNLID=..., MODAL=...]
	 */
	@Override
	public String toString() {
		StringBuffer oRet = new StringBuffer();
		try {
			// If the document is missing (null) or its lookup throws, the exception is caught and
			// the localized generic label is used instead of the title.
			oRet.append(getDocument().getTitle());
		} catch (Exception e) {
			oRet.append(I18NMessage.get(ChnlDoc.class, "ChnlDoc.label16", "文档"));
		}
		oRet.append("[DOCID=");
		oRet.append(getDocId());
		oRet.append(", CHNLID=");
		oRet.append(getChannelId());
		oRet.append(", MODAL=");
		oRet.append(getModal());
		oRet.append("]");
		return oRet.toString();
	}

	/**
	 * 类静态初始化函数，声明引用的文档字段并读取最大置顶文档数
	 */
	static {
		// Maps each alias to the column it is read from. Four entries keep their own name, and two
		// are renamed: alias NEWCRUSER reads CRUSER, and NEWCRTIME reads CRTIME.
		H_DB_DOCUMENT_PROPERTIES = new Hashtable(3);
		DB_DOCUMENT_FIELDS = "";

		// 文档信息-冗余关联字段
		String sTemp = "DOCSTATUS";
		String sNew = "DOCSTATUS";
		H_DB_DOCUMENT_PROPERTIES.put(sTemp, sNew);
		// The first entry is assigned without a comma, and every later entry is appended with a
		// leading comma, so the list has no leading separator.
		DB_DOCUMENT_FIELDS = DB_TABLE_NAME + "." + sNew + " AS " + sTemp;

		sTemp = "DOCORDER";
		sNew = "DOCORDER";
		H_DB_DOCUMENT_PROPERTIES.put(sTemp, sNew);
		DB_DOCUMENT_FIELDS += "," + DB_TABLE_NAME + "." + sNew + " AS " + sTemp;

		sTemp = "DOCPUBTIME";
		sNew = "DOCPUBTIME";
		H_DB_DOCUMENT_PROPERTIES.put(sTemp, sNew);
		DB_DOCUMENT_FIELDS += "," + DB_TABLE_NAME + "." + sNew + " AS " + sTemp;

		sTemp = "DOCPUBURL";
		sNew = "DOCPUBURL";
		H_DB_DOCUMENT_PROPERTIES.put(sTemp, sNew);
		DB_DOCUMENT_FIELDS += "," + DB_TABLE_NAME + "." + sNew + " AS " + sTemp;

		sTemp = "NEWCRUSER";
		sNew = "CRUSER";
		H_DB_DOCUMENT_PROPERTIES.put(sTemp, sNew);
		DB_DOCUMENT_FIELDS += "," + DB_TABLE_NAME + "." + sNew + " AS " + sTemp;

		sTemp = "NEWCRTIME";
		sNew = "CRTIME";
		H_DB_DOCUMENT_PROPERTIES.put(sTemp, sNew);
		DB_DOCUMENT_FIELDS += "," + DB_TABLE_NAME + "." + sNew + " AS " + sTemp;

		// Runs once, when the class is initialized. An empty setting keeps the default of 100, and
		// a parse or configuration error is swallowed with the same result.
		try {
			// 读取系统配置文件获取当前最大置顶文章数
			String sConfig = ConfigServer.getServer().getSysConfigValue("PRI_DOCS_SIZE", "");
			// 正确读取的文档中最大置顶文档个数
			if (sConfig.length() > 0) {
				PRI_DOCS_SIZE = Integer.parseInt(sConfig);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 删除前的处理：实体文档时同步删除对应的文档
	 */
	@Override
	protected void deleteOthersBeforeDelete() {
		// The base cleanup runs first. For entity links the linked document is deleted as well. A
		// lookup or delete failure is logged and rethrown unchecked, because this override
		// declares no checked exceptions.
		super.deleteOthersBeforeDelete();

		if (getModal() == MODAL_ENTITY) {
			Document doc;
			try {
				doc = getDocument();
				if (doc != null) {
					doc.delete();
				}
			} catch (WCMException e) {
                logger.error(I18NMessage.get(ChnlDoc.class, "ChnlDoc.label12", "同步删除文档[") + getDocId() + I18NMessage.get(ChnlDoc.class, "ChnlDoc.label13", "]失败！"), e);
				throw new RuntimeException(I18NMessage.get(ChnlDoc.class, "ChnlDoc.label12", "同步删除文档[") + getDocId() + I18NMessage.get(ChnlDoc.class, "ChnlDoc.label13", "]失败！"), e);
			}
		}
	}

	@Override
	protected void updateOthersAfterModified() {
		// The base hook runs first. Synchronisation happens only for entity links, and each block
		// depends on which property changed.
		super.updateOthersAfterModified();

		// 实体文档的更改需要同步更新文档上的冗余属性
		if (getModal() == MODAL_ENTITY) {
			try {
				// The new status, the locker user name and the current timestamp go to WCMDocument
				// and to every WCMChnlDoc row of this DOCID; the same parameter array serves both
				// statements.
				if (isChangeProperty("DOCSTATUS")) {
					int iNewStatus = getNewPropertyAsInt("DOCSTATUS", 0);

					// sql
					String s = "update WCMDocument set DocStatus=?, OperUser=?, OperTime=? where DOCID=?";
					Timestamp now = new Timestamp(System.currentTimeMillis());
					String sLockerUserName = getLockerUserName();
					Object[] pa = new Object[] { new Integer(iNewStatus), sLockerUserName, now, new Integer(getDocId()) };
					getDBManager().sqlExecuteUpdate(new String[] { s }, pa);

					s = "update WCMChnlDoc set DocStatus=?, OperUser=?, OperTime=? where DOCID=?";
					getDBManager().sqlExecuteUpdate(new String[] { s }, pa);

					// 撤销文档操作处理：对关联文档的模式置负
					if (iNewStatus < 0) {
						// On a negative new status, every other link row of the document with a
						// positive modal other than 1 gets its modal negated. Example: 2 becomes
						// -2. The entity row itself is left as it is.
						s = "update WCMChnlDoc set Modal=-Modal where DOCID=? and Modal>0 and Modal<>1";

						pa = new Object[] { new Integer(getDocId()) };
						getDBManager().sqlExecuteUpdate(new String[] { s }, pa);

						// sql：更改所有关联链接和源文档状态
						s = "update WCMChnlDoc set OperUser=?, OperTime=? where DOCID=? and DocStatus>0";
						pa = new Object[] { sLockerUserName, now, new Integer(getDocId()) };
						getDBManager().sqlExecuteUpdate(new String[] { s }, pa);
					}
					// 只适应于删除操作的恢复文档
					else if ((getStatusId() < 0) & (iNewStatus > 0)) {
						// sql：只针对删除的关联操作做一处理
						s = "update WCMChnlDoc set Modal=-Modal where DOCID=? and Modal<0";
						// On restore (old status negative, new status positive), the negated
						// modals are flipped back, so -2 returns to 2.
						pa = new Object[] { new Integer(getDocId()) };
						getDBManager().sqlExecuteUpdate(new String[] { s }, pa);

						// sql：更改所有关联链接和源文档状态
						s = "update WCMChnlDoc set OperUser=?, OperTime=? where DOCID=? and DocStatus>0";
						pa = new Object[] { sLockerUserName, now, new Integer(getDocId()) };
						getDBManager().sqlExecuteUpdate(new String[] { s }, pa);
					}
				}

				// A channel change rewrites DOCCHANNEL on WCMDocument and on every link row of the
				// same DOCID, in one batch call.
				if (isChangeProperty("CHNLID")) {
					// sql
					String sChnlDoc = "update WCMDocument set DOCCHANNEL=" + getNewPropertyAsInt("CHNLID", 0) + " where DOCID=" + getDocId();
					String sWcmChnlDoc = "update WCMChnlDoc set DOCCHANNEL=" + getNewPropertyAsInt("CHNLID", 0) + " where DOCID=" + getDocId();
					getDBManager().sqlExecuteUpdate(new String[] { sChnlDoc, sWcmChnlDoc });
				}

				if (isChangeProperty("DOCPUBTIME")) {
					// sql
					String s = "update WCMDocument set DOCPUBTIME=? where DOCID=" + getDocId();
					// The publish time is copied to WCMDocument only, not to the other link rows.
					getDBManager().sqlExecuteUpdate(new String[] { s }, new Object[] { (CMyDateTime)getNewProperty("DOCPUBTIME") });
				}
			} catch (WCMException e) {
                // Any failed statement is logged with the document id and rethrown unchecked.
                logger.error(I18NMessage.get(ChnlDoc.class, "ChnlDoc.label14", "同步文档[") + getDocId() + I18NMessage.get(ChnlDoc.class, "ChnlDoc.label15", "]属性失败！"), e);
				throw new RuntimeException(I18NMessage.get(ChnlDoc.class, "ChnlDoc.label14", "同步文档[") + getDocId() + I18NMessage.get(ChnlDoc.class, "ChnlDoc.label15", "]属性失败！"), e);
			}
		}
	}

}
