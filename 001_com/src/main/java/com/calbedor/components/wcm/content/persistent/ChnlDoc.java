/*
 * Represents one row of WCMCHNLDOC, the relation between a document and a channel, whose Modal
 * marks it as entity, link or mirror and which also carries status, order, top priority and
 * publish data. Every value is read and written through the inherited property map keyed by column
 * name. Saving runs isValid to check the data and stamp the operator. After a save, an entity
 * relation copies status, channel and publish-time changes into WCMDocument and flips the sign of
 * the Modal on the document's other relations. Lookups find a relation by document and channel,
 * retrying with the negated channel id that marks a parent channel.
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

import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * 文档栏目关系对象（关系如：修饰（置顶等属性）、实体、快捷方式、镜像等）
 */
public class ChnlDoc extends CMSObj {
	
	/**
	 * Used only by the delete and update hooks, to log a sync failure before it is rethrown.
	 */
	private static Logger logger = Logger.getLogger(ChnlDoc.class);
	/**
	 * Returned by getWCMType as this class's object type.
	 */
	public static final int OBJ_TYPE = 614;
	/**
	 * the database columns
	 */
	public static final String DB_TABLE_NAME = "WCMCHNLDOC";
	public static final String DB_ID_NAME = "RECID";


	// PRI_DOCS_SIZE的值可由系统配置项PRI_DOCS_SIZE设置,若没有则用下面的代码中的默认值
	public static boolean IS_ORDER_BY_PRI = true; // 栏目下的文档排序时是否直接以TopPri排序
	/**
	 * Replaced in the static block by the PRI_DOCS_SIZE system setting when that setting is
	 * non-empty and parses. It bounds the shown top positions and is the base of the inversion
	 * between shown and stored values.
	 */
	public static int PRI_DOCS_SIZE = 100; // 每个栏目中重要文档的权重数
	/**
	 * The stored DOCORDERPRI is also 0 for an untopped relation, so isTopped tests for a value
	 * above 0.
	 */
	public static int NOT_ON_TOP = 0;//非置顶的设置常量

	// 栏目文档关系的类型
	public static final int MODAL_ALL = 0;
	public static final int MODAL_ENTITY = 1;
	public static final int MODAL_LINK = 2;
	public static final int MODAL_MIRROR = 3;

	public ChnlDoc() {
	}
	
	//define the type of this class instance
	public String getDbTableName(){return DB_TABLE_NAME;}
	public String getIdFieldName(){return DB_ID_NAME;}
	public int getWCMType(){ return this.OBJ_TYPE;}

	public int getSiteId() {
		return getPropertyAsInt("SITEID", 0);
	}

	public boolean setSiteId(int _nSiteId) throws WCMException {
		return setProperty("SITEID", _nSiteId);
	}

	public int getChannelId() {
		return getPropertyAsInt("CHNLID", 0);
	}

	/** 获取文档所在目标栏目 */
	public Channel getChannel() throws WCMException {
		// A channel id of 0 yields null. A negative id marks a parent channel rather than the
		// document's own channel, so the absolute value is looked up.
		int nChannelId = getChannelId();
		if (nChannelId == 0){
			return null;
		}
		else{ 
			return Channel.findById(Math.abs(nChannelId));
		}
	}
	
	
	public boolean setChannelId(int _nChannelId) throws WCMException {
		return setProperty("CHNLID", _nChannelId);
	}
	
	public boolean setActionType(int actionType) throws WCMException {
		return setProperty("ACTIONTYPE", actionType);
	}

	public int getDocId() {
		return getPropertyAsInt("DOCID", 0);
	}
	
	/**
	 * The deleted state is the sign of DOCSTATUS, so the call negates the status and returns false
	 * if the status is already in the requested state. For example, 10 becomes -10. A status of 0
	 * stays 0, because negating it gives 0.
	 */
	public boolean setDeleted(boolean _bDeleted) throws WCMException {
		int nStatusId = getStatusId();
		if(((nStatusId < 0)) == _bDeleted)
			return false;
		else
			return setStatusId(-nStatusId);
	}

	public boolean setDocId(int _nDocId) throws WCMException {
		return setProperty("DOCID", _nDocId);
	}

	/**
	 * 设置文档栏目关系所对应的文档对象
	 * 
	 * @param _document
	 *            所需要设置的文档对象
	 * 
	 * @param _bOnlyCache
	 *            是否只设置缓存中的对象不修改ChnlDoc的DocId属性，用于修改事务操作 注意：这个参数只存在本函数中，不影响本关系的具体属性
	 * 
	 * @return 是否操作成功
	 * @throws WCMException
	 *             发生异常
	 */
	public boolean setDocument(Document _document, boolean _bOnlyCache)
			throws WCMException {
		// The cache is set on both paths, so getDocument returns it without a query. With
		// _bOnlyCache, DOCID is not changed, so the cached document can differ from DOCID.
		m_oDocument = _document;
		if (_bOnlyCache)
			return true;
		else
			return setProperty("DOCID", _document.getId());
	}

	public int getStatusId() {
		return getPropertyAsInt("DOCSTATUS", 0);
	}
	
	public Status getStatus() throws WCMException{
		// A deleted relation stores its status negated, so the absolute value finds the status it
		// had before deletion.
		int nStatusId = getStatusId();
		if(nStatusId < 0) nStatusId = 0 - nStatusId;
		return Status.findById(nStatusId);
	}	
	
	public String getStatusName() throws WCMException{
		// A status of 0 gives an empty string with no lookup; an id with no Status record gives
		// the localized "unknown" label.
		if( getStatusId() == 0 ) return "";
		Status docStatus = getStatus();
		if( docStatus == null ) return I18NMessage.get(ChnlDoc.class, "ChnlDoc.label1", "未知") ;
		return docStatus.getDisp();
	}

	public boolean setStatusId(int _nStatusId) throws WCMException {
		return setProperty("DOCSTATUS", _nStatusId);
	}

	public int getDocOrder() {
		return getPropertyAsInt("DOCORDER", 0);
	}

	public boolean setDocOrder(int _nDocOrder) throws WCMException {
		return setProperty("DOCORDER", _nDocOrder);
	}

	public CMyDateTime getDocPubTime() {
		return (CMyDateTime) getProperty("DOCPUBTIME");
	}

	public boolean setDocPubTime(CMyDateTime _dtDocPubTime) throws WCMException {
		return setProperty("DOCPUBTIME", _dtDocPubTime);
	}
	
	public String getDocPubURL() {
		return getPropertyAsString("DOCPUBURL");
	}

	public boolean setDocPubURL(String _sDocPubURL) throws WCMException {
		return setProperty("DOCPUBURL", _sDocPubURL);
	}

	public int getDocOrderPri() {
		return getDocOrderPri(false);
	}

	/**
	 * 通过数据库内部的存储值，来计算相应的置顶次序
	 * @param _bReturnDBValue 是否获取数据库内部记录的置顶序号，数据库中
	 * 的优先级与直接展示给用户的优先级是相反的
	 */
	public int getDocOrderPri(boolean _bReturnDBValue) {
		// 0表示不是重要文档，所有重要文档的权重数都是不为0的整数。
		// 数据库值与显示值的关系：dbOrderValue = PRI_DOCS_SIZE - showValue + 1
		int nOrder = getPropertyAsInt("DOCORDERPRI", 0);
		if (_bReturnDBValue)
			return nOrder;
		else
			return (nOrder == 0 ? 0 : ChnlDoc.PRI_DOCS_SIZE - nOrder + 1);
	}

	/**
	 * Range-checks against DocumentMgr.getMaxToppedNum and inverts against that value, not
	 * PRI_DOCS_SIZE. It changes only this relation and does not shift the other topped rows in the
	 * channel.
	 */
	public boolean setDocOrderPri(int _nDocOrderPri) throws WCMException {
		DocumentMgr currMgr = (DocumentMgr) DreamFactory.createObjectById("DocumentMgr");

		if (_nDocOrderPri < 0) {
			throw new WCMException(10, I18NMessage.get(ChnlDoc.class, "ChnlDoc.label2", "对不起,置顶顺序不能小于0!"));
		}
		if (_nDocOrderPri > currMgr.getMaxToppedNum()) {
			throw new WCMException(10, I18NMessage.get(ChnlDoc.class, "ChnlDoc.label3", "对不起,置顶顺序不能超过最大值[+") + currMgr.getMaxToppedNum() + "!");
		}
		
		// For example, with a maximum of 100 and a requested position of 1, the stored value is
		// 100.
		int nDbOrder=currMgr.getMaxToppedNum()+1-_nDocOrderPri;
		// Position 0 is stored as 0 rather than inverted, so the relation reads back as not
		// topped.
		if(_nDocOrderPri == NOT_ON_TOP){
			return setProperty("DOCORDERPRI", _nDocOrderPri);
		}else{
			return setProperty("DOCORDERPRI", nDbOrder);
		}
	}

	/**
	 * The test DocOrderPri>0 keeps untopped rows, whose stored value is 0, out of every shift.
	 */
	private static final String UPDATE_DOCORDERPRI_SQLWHERE = " WHERE DocOrderPri>0 AND DocOrderPri<=";

	/**
	 * Moves this relation to shown position _nOrder in its channel. Neighbouring rows are shifted
	 * by SQL that runs at once through DBManager, before this object's own value is set via
	 * setProperty. A position outside 0..PRI_DOCS_SIZE throws 1104.
	 */
	public boolean setDocTopPriOrder(int _nOrder) throws WCMException{
		if (_nOrder >=0 && _nOrder <= PRI_DOCS_SIZE) {
			String sUpdateDocPri = null;
			int nDocOrder = 0;
			if (_nOrder == NOT_ON_TOP) {
				if (this.isTopped()) {									
					// This algebra gives back the stored value, since getDocOrderPri() is
					// PRI_DOCS_SIZE minus stored plus 1.
					nDocOrder = PRI_DOCS_SIZE-this.getDocOrderPri()+1;											
					// Increments every topped row of the channel whose stored value is at or below
					// this one, so the rows shown below it move up one place. With size 100, the
					// row shown at 3 (stored 98) becomes stored 99, which shows as 2.
					sUpdateDocPri = "UPDATE "+ this.getDbTableName() + " SET DocOrderPri=(DocOrderPri+1) "+
						UPDATE_DOCORDERPRI_SQLWHERE + nDocOrder + " AND ChnlId="+this.getChannelId();
					DBManager.getDBManager().sqlExecuteUpdate(sUpdateDocPri);
				}
				// Set to 0 whether or not the relation was topped.
				nDocOrder = NOT_ON_TOP;
								
			} else {
				// 把该栏目下数据库中PRI值小于等于此置顶位置的文档的PRI值减1(数据库存储时与显示时相反)
				nDocOrder =PRI_DOCS_SIZE-_nOrder+1;
				// Decrements the channel's topped rows at or below the target stored value,
				// pushing them down one shown place to make room. A row stored at 1 drops to 0 and
				// so stops being topped.
				sUpdateDocPri = "UPDATE "+ this.getDbTableName() + " SET DocOrderPri=(DocOrderPri-1) "+
					UPDATE_DOCORDERPRI_SQLWHERE + nDocOrder + " AND ChnlId="+this.getChannelId();
				DBManager.getDBManager().sqlExecuteUpdate(sUpdateDocPri);
			}
			return setProperty("DOCORDERPRI", nDocOrder);
		}else{
			throw new WCMException(1104,I18NMessage.get(ChnlDoc.class, "ChnlDoc.label4", "无效的置顶位置!"));
		}
	}
	/**
	 * Reads the raw stored value; any positive value counts as topped.
	 */
	public boolean isTopped() {
		return getPropertyAsInt("DOCORDERPRI", 0) > 0;
	}
	public CMyDateTime getInvalidTime() {
		return (CMyDateTime) getProperty("INVALIDTIME");
	}

	// 设置内容或外链失效时间
	public boolean setInvalidTime(CMyDateTime _dtInvalidTime)
			throws WCMException {
		return setProperty("INVALIDTIME", _dtInvalidTime);
	}
	
	/**
	 * A relation counts as deleted when its status id is negative (see setDeleted).
	 */
	public boolean isDeleted(){
		if(getStatusId() < 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Writes the inherited id field directly, bypassing the property map.
	 */
	public void setId(int _nId){
		id = _nId;
	}
	
	/**
	 * In add mode, CHNLID, DOCID, DOCSTATUS, DOCORDER and MODAL must already be in the property
	 * map, or it throws 1106. An update with no changed property throws 1107. Both modes then
	 * stamp OperTime and, if m_oOperator is set, that user.
	 */
	public boolean isValid() throws WCMException {
		if (isAddMode()) {
			/// ChnlId字段
			if (getAllProperty().get("CHNLID") == null) 
				throw new WCMException(1106, I18NMessage.get(ChnlDoc.class, "ChnlDoc.label5", "属性ChannelId没有设置(ChnlDoc.isValid)"));
			/// DocId字段
			if (getAllProperty().get("DOCID") == null) 
				throw new WCMException(1106, I18NMessage.get(ChnlDoc.class, "ChnlDoc.label6", "属性DocId没有设置(ChnlDoc.isValid)"));
			/// StatusId字段
			if (getAllProperty().get("DOCSTATUS") == null)
				throw new WCMException(1106, I18NMessage.get(ChnlDoc.class, "ChnlDoc.label7", "属性StatusId没有设置(ChnlDoc.isValid)"));
			/// DocOrder字段
			if (getAllProperty().get("DOCORDER") == null) 
				throw new WCMException(1106, I18NMessage.get(ChnlDoc.class, "ChnlDoc.label8", "属性DocOrder没有设置(ChnlDoc.isValid)"));
			/// Modal字段
			if (getAllProperty().get("MODAL") == null) 
				throw new WCMException(1106, I18NMessage.get(ChnlDoc.class, "ChnlDoc.label9", "属性Modal没有设置(ChnlDoc.isValid)"));
		} else 
		{ // update操作关系对象, 必须发生了属性变化
			if (!isModified())
				throw new WCMException(1107, I18NMessage.get(ChnlDoc.class, "ChnlDoc.label10", "对象属性没有更改(ChnlDoc.isValid)"));
			// The new channel id is copied into DocChannel only for an entity relation, and only
			// when that property is already in the map.
			if (isEntity() && isChangeProperty("ChnlId")) {
				// 修改文档所在目标栏目时同步DocChannel
                if (super.containsProperty("DocChannel")) {
                    setProperty("DocChannel", getNewProperty("ChnlId"));
                }
				
			}
			if (isChangeProperty("DocStatus")) {
				// A status change is credited to the user from getLockerUser. setOperUser throws
				// if that user is null or invalid.
				setOperUser(getLockerUser());
				setOperTime();
			}
		}

		setProperty("OperTime", CMyDateTime.now());
		// Runs after the status branch, so a set m_oOperator overrides the locker user assigned
		// there.
		if (m_oOperator != null) {
			setOperUser(m_oOperator);
		}

		return true;
	}

	public boolean setOperUser(User _currUser) throws WCMException {
		// A null or invalid user throws code 10. Only the user's name is stored.
		if (_currUser == null || !_currUser.isValidInstance())
			throw new WCMException(10, I18NMessage.get(ChnlDoc.class, "ChnlDoc.label11", "无效的用户对象(") + getClass().getName() + ".setOperUser)");
		return setOperUser(_currUser.getName());
	}

	public boolean setOperUser(String _sUserName) throws WCMException {
		return setProperty("OPERUSER", _sUserName);
	}

	public User getOperUser() {
		String sName = getOperUserName();
		// Without a stored name no lookup runs and null is returned.
		return (sName == null ? null : User.findByName(sName));
	}

	public String getOperUserName() {
		return (String) getProperty("OPERUSER");
	}

	public boolean setOperTime() throws WCMException {
		return setProperty("OPERTIME", CMyDateTime.now());
	}

	public CMyDateTime getOperTime() {
		return (CMyDateTime) getProperty("OPERTIME");
	}
	
	public int getModal() {
 		return getPropertyAsInt("MODAL", MODAL_ALL);
 	}
 	
 	public boolean isEntity() {
 		return (getModal() == MODAL_ENTITY);
 	}
 
 	public boolean setModal(int _nModal) throws WCMException {
 		return setProperty("MODAL", _nModal);
 	}
		
	/**
	 * An unset level (0) falls back to the DocLevel with id 1.
	 */
	public DocLevel getDocLevel() throws WCMException{
		int nDocLevelId = getDocLevleId();
		if(nDocLevelId == 0){
			return DocLevel.findById(1);
		}else{
			return DocLevel.findById(nDocLevelId);
		}
	}
	
	/**
	 * A null level stores 0, which getDocLevel then resolves to id 1.
	 */
	public boolean setDocLevel(DocLevel _docLevel) throws WCMException{
		if (_docLevel == null){
			return setDocLevel(0);
		}else{
			return setDocLevel(_docLevel.getId());
		}
	}

	public int getDocLevleId(){
		return getPropertyAsInt("DOCLEVEL",0);
	}

	public boolean setDocLevel(int _nDocLevelId) throws WCMException{
		return setProperty("DOCLEVEL",_nDocLevelId);
	}

	public String getDocLevelName() throws WCMException{
		// The empty-string case tests DocId, not the level; a level with no record gives the
		// localized "unknown" label.
		if( getDocId() == 0 ) return "";
		DocLevel docLevel = getDocLevel();
		if( docLevel == null ) return I18NMessage.get(ChnlDoc.class, "ChnlDoc.label1", "未知") ;
		return docLevel.getLName();
	}

	public static final ChnlDoc findById(int _nId) throws WCMException {
		// Ids of 0 or less return null without a query.
		if(_nId <= 0) return null;		
		return (ChnlDoc) BaseObj.findById(ChnlDoc.class, _nId);
	}

	public static final ChnlDoc createNewInstance() throws WCMException {
		return (ChnlDoc) BaseObj.createNewInstance(ChnlDoc.class);
	}

	public static final ChnlDoc findByKey(Object _oKey) throws WCMException {
		return (ChnlDoc) BaseObj.findByKey(ChnlDoc.class, _oKey);
	}

	/**
	 * 缓存关系所对应的文档对象, 以便提高获取时的效率. 注意使用setDocument(Document)方法设置
	 */
	private Document m_oDocument = null;

	// 系统文档及栏目文档关系和数据库之间的转换的时候是需要
	public static final Hashtable<String, String> H_DB_DOCUMENT_PROPERTIES = new Hashtable<String, String>(3);
	/**
	 * The static block builds this select list of WCMCHNLDOC columns aliased to document property
	 * names, and fills H_DB_DOCUMENT_PROPERTIES with the matching property-to-column map.
	 */
	public static String DB_DOCUMENT_FIELDS = "";
	static {
		String sDocPropertyName = "DOCSTATUS"; // 文档属性名
		String sChnlDocFieldName = "DOCSTATUS"; // DB_WCMCHNLDOC字段名

		H_DB_DOCUMENT_PROPERTIES.put(sDocPropertyName, sChnlDocFieldName);

		// Only this first entry uses DB_TABLE_NAME and has no leading comma. Later entries append
		// ",WCMCHNLDOC." so the list reads like "WCMCHNLDOC.DOCSTATUS AS
		// DOCSTATUS,WCMCHNLDOC.DOCORDER AS DOCORDER,...".
		DB_DOCUMENT_FIELDS = DB_TABLE_NAME + "." + sChnlDocFieldName
				+ " AS " + sDocPropertyName;

		sDocPropertyName = "DOCORDER"; // 文档属性名
		sChnlDocFieldName = "DOCORDER"; // DB_WCMCHNLDOC字段名
		H_DB_DOCUMENT_PROPERTIES.put(sDocPropertyName, sChnlDocFieldName);
		DB_DOCUMENT_FIELDS += ",WCMCHNLDOC." + sChnlDocFieldName + " AS " + sDocPropertyName;

		sDocPropertyName = "DOCPUBTIME"; // 文档属性名
		sChnlDocFieldName = "DOCPUBTIME"; // DB_WCMCHNLDOC字段名
		H_DB_DOCUMENT_PROPERTIES.put(sDocPropertyName, sChnlDocFieldName);
		DB_DOCUMENT_FIELDS += ",WCMCHNLDOC." + sChnlDocFieldName + " AS " + sDocPropertyName;
		
		sDocPropertyName = "DOCPUBURL"; // 文档属性名
		sChnlDocFieldName = "DOCPUBURL"; // DB_WCMCHNLDOC字段名
		H_DB_DOCUMENT_PROPERTIES.put(sDocPropertyName, sChnlDocFieldName);
		DB_DOCUMENT_FIELDS += ",WCMCHNLDOC." + sChnlDocFieldName + " AS " + sDocPropertyName;
		
		// The relation's CRUSER and CRTIME columns are exposed under the aliases NEWCRUSER and
		// NEWCRTIME, not under their column names.
		sDocPropertyName = "NEWCRUSER";
		sChnlDocFieldName = "CRUSER";
		H_DB_DOCUMENT_PROPERTIES.put(sDocPropertyName, sChnlDocFieldName);
		DB_DOCUMENT_FIELDS += ",WCMCHNLDOC." + sChnlDocFieldName + " AS " + sDocPropertyName;

		sDocPropertyName = "NEWCRTIME";
		sChnlDocFieldName = "CRTIME";
		H_DB_DOCUMENT_PROPERTIES.put(sDocPropertyName, sChnlDocFieldName);
		DB_DOCUMENT_FIELDS += ",WCMCHNLDOC." + sChnlDocFieldName + " AS " + sDocPropertyName;
		 
		// 从系统配置中读取每个栏目中重要文档的权重数
		try {
			// An empty setting keeps the default of 100. A parse failure or config error is
			// swallowed and leaves the current value in place.
			ConfigServer server = ConfigServer.getServer();
			String sValue = server.getSysConfigValue("PRI_DOCS_SIZE", "");
			if (sValue.length() > 0) {
				PRI_DOCS_SIZE = Integer.parseInt(sValue);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Loads the document lazily and caches it. DocId 0 returns null, and a null lookup result is
	 * not cached, so the next call queries again.
	 */
	public Document getDocument() throws WCMException {
		if (m_oDocument != null) {
			return m_oDocument;
		}
		int nDocumentId = getDocId();
		if (nDocumentId == 0) {
			return null;
		} else {
			m_oDocument = Document.findById(nDocumentId);
			return m_oDocument;
		}
	}

	// 获取文档ID
	public int getDocumentId(){
		return getPropertyAsInt("DOCID",0); 
	}

	protected void deleteOthersBeforeDelete() {
		super.deleteOthersBeforeDelete();
		// Only an entity relation deletes its document; link and mirror relations leave it in
		// place. The checked WCMException is logged and rethrown unchecked, because this hook
		// declares no checked exceptions.
		if (getModal() == MODAL_ENTITY) {
			try {
				Document document = getDocument();
				if (document != null) {
					document.delete();
				}
			} catch (WCMException e) {
				logger.error(I18NMessage.get(ChnlDoc.class, "ChnlDoc.label12", "同步删除文档[") + getDocId() + I18NMessage.get(ChnlDoc.class, "ChnlDoc.label13", "]失败！"), e);
				throw new RuntimeException(I18NMessage.get(ChnlDoc.class, "ChnlDoc.label12", "同步删除文档[") + getDocId() + I18NMessage.get(ChnlDoc.class, "ChnlDoc.label13", "]失败！"), e);
			}
		}
	}

	/* 执行保存之后自动更新文档表(如：修改ChnlDoc的DocStatus属性引起document的DocStatus修改)
	 * 此处用于用户修改文档栏目关系属性时同步更新到文档中.
	 */
	protected void updateOthersAfterModified() {
		// Syncs only entity relations. Each changed property gets its own SQL against WCMDocument
		// or WCMChnlDoc.
		super.updateOthersAfterModified();
		// 如果是内容关系就得处理
		if (getModal() == MODAL_ENTITY) {
			try {
				//如果修改了文档状态要写库		
				if(isChangeProperty("DOCSTATUS")){
					int nNewDocStatusId = getNewPropertyAsInt("DOCSTATUS",0);
					// The document's status, operator (the locker user's name) and current
					// timestamp are bound as parameters, so the status value is not concatenated
					// into the SQL.
					String sUpdateDocumentSQL = "update WCMDocument set DocStatus=?, OperUser=?, OperTime=? where DOCID=?";
					Integer iStatusId = new Integer(nNewDocStatusId);
					Integer iDocId = new Integer(getDocId());
					java.sql.Timestamp tsCurTime = new java.sql.Timestamp(System.currentTimeMillis());
					//修改DocStatus属性的操作用户是用户锁住的用户
					String sUserName = getLockerUserName();
					Object pDocumentParameters[] = {iStatusId,sUserName,tsCurTime,iDocId};
					getDBManager().sqlExecuteUpdate(new String[] {sUpdateDocumentSQL}, pDocumentParameters);

					// 同步文档删除更新镜像、链接同步更新状态为负数，撤消置为正数
					if(nNewDocStatusId < 0){
						// For a deleted document, negates the positive Modal of every relation
						// except entity (1). For example, a mirror's 3 becomes -3.
						String sUpdateChnlDocSQL = "update WCMChnlDoc set Modal=-Modal where DOCID=? and Modal>0 and Modal<>1";
						Object pParameters[] = {iDocId};
						getDBManager().sqlExecuteUpdate(new String[] {sUpdateChnlDocSQL}, pParameters);
					}
					else if((getStatusId() < 0) & (nNewDocStatusId > 0)){						
						String sUpdateChnlDocSQL = "update WCMChnlDoc set Modal=-Modal where DOCID=? and Modal<0";
						Object pParameters[] = {iDocId};
						getDBManager().sqlExecuteUpdate(new String[] {sUpdateChnlDocSQL}, pParameters);
					}
				}
				//如果修改了文档所在目标栏目要写库		
				if(isChangeProperty("CHNLID")){
					// The new channel is written into DOCCHANNEL of the document and of every
					// relation row of that document, both statements in one call.
					String sUpdateDocumentSQL = "update WCMDocument set DOCCHANNEL="+getNewPropertyAsInt("CHNLID",0)+" where DOCID="+getDocId();
					// 同步文档和关系表中的DocChannel
					String sUpdateDocumentSQL2 = "update WCMChnlDoc set DOCCHANNEL="+getNewPropertyAsInt("CHNLID",0)+" where DOCID="+getDocId();
					getDBManager().sqlExecuteUpdate(new String[] {sUpdateDocumentSQL,sUpdateDocumentSQL2});
				}
				//如果修改了文档的发布时间要写库		
				if(isChangeProperty("DOCPUBTIME")){
					// The new publish time is bound as a parameter, while the DOCID is
					// concatenated into the SQL.
					String sUpdateDocumentSQL = "update WCMDocument set DOCPUBTIME=? where DOCID="+getDocId();
					String sqls[] = new String[]{sUpdateDocumentSQL};
					Object params[] = new Object[]{(CMyDateTime)getNewProperty("DOCPUBTIME")};
					getDBManager().sqlExecuteUpdate(sqls,params);
				}
				
			} catch (WCMException e) {
				logger.error(I18NMessage.get(ChnlDoc.class, "ChnlDoc.label14", "同步文档[") + getDocId() + I18NMessage.get(ChnlDoc.class, "ChnlDoc.label15", "]属性失败！"), e);
				throw new RuntimeException(I18NMessage.get(ChnlDoc.class, "ChnlDoc.label14", "同步文档[") + getDocId() + I18NMessage.get(ChnlDoc.class, "ChnlDoc.label15", "]属性失败！"), e);
			}
		}
	}

	/**
	 * 通过栏目对象和文档对象查找栏目文档关系对象(只根据DOCID和CHNLID查找栏目文档关系)
	 * @param _currDocument 文档对象
	 * @param _currChannel 当前栏目对象
	 * @return ChnlDoc 实例
	 * @throws WCMException
	 */
	public static final ChnlDoc findByDocAndChnl(Document _currDocument, Channel _currChannel)
			throws WCMException {
		if (_currDocument == null || _currChannel == null) {
			return null;
		}
		
		// 查询栏目非文档所在栏目且栏目只用于检索时，按文档所在栏目查找
		if(_currDocument.getChannelId() != _currChannel.getId() && _currChannel.isOnlySearch()){
			return findByDocument(_currDocument);
		}
		
		// 如果存在多条关系, 则取得第一个记录
		String sWhere = "ChnlId=? and DocId=?";
		WCMFilter aFilter = new WCMFilter("", sWhere, "");
		aFilter.addSearchValues(0, _currChannel.getId());
		aFilter.addSearchValues(1, _currDocument.getId());
		aFilter.setMaxRowNumber(1);
		ChnlDocs aChnlDocs = ChnlDocs.openWCMObjs(ContextHelper.getLoginUser(), aFilter);

		if (!aChnlDocs.isEmpty()) {
			return (ChnlDoc) aChnlDocs.getAt(0);
		}
		// 注意：设计中用负数栏目ID来表示当前栏目不是文档所在栏目, 而仅仅是其直接或间接的父栏目.
		return findByDocAndChnl(_currDocument.getId(), (-1)
				* _currChannel.getId());
	}

	/**
	 * Returns the first matching row, loaded with a null user. On a miss it reopens with the
	 * negated channel id. For example, channel 12 is retried as -12, and a call that passes -12
	 * retries 12.
	 */
	public static ChnlDoc findByDocAndChnl(int _nDocumentId, int _nChannelId) throws WCMException{
		String sWhere = "DocId=? and ChnlId=?"; 
		
        WCMFilter aFilter = new WCMFilter("", sWhere, "");
        aFilter.addSearchValues(0, _nDocumentId);
        aFilter.addSearchValues(1, _nChannelId);
        aFilter.setMaxRowNumber(1);
        
        ChnlDocs aChnlDocs = new ChnlDocs((User)null);
        aChnlDocs.open(aFilter);
        
        if(aChnlDocs.isEmpty()){
        	// 未找到时按取反后的栏目ID再查找一次
        	aFilter.addSearchValues(1, -_nChannelId);
        	aChnlDocs.open(aFilter);
        }
        
        if(!aChnlDocs.isEmpty()){
            return (ChnlDoc) aChnlDocs.getAt(0);
        }
        return null;
	}
	/**
	 * The document must be non-null. If its channel is null, the overloaded lookup returns null.
	 */
	public static final ChnlDoc findByDocument(Document _currDocument) throws WCMException {
		
		return findByDocAndChnl(_currDocument, _currDocument.getChannel());
	}

	public boolean isPublished(){
		// True only for a stored status of exactly 10, so a deleted relation, whose status is
		// negated, reports false.
		return getStatusId() == 10;
	}
	
	public int getPubStatus(){
		// PUBSTATUS defaults to 0 when unset.
		return getPropertyAsInt("PUBSTATUS", 0);
	}

	public boolean setPubStatus(int pubStatus) throws WCMException{
		return this.setProperty("PUBSTATUS", pubStatus);
	}
	
	/**
	 * 重载toString方法
	 */
	public String toString() {
		StringBuffer buff = new StringBuffer();
		try {
			// A null document or any exception falls back to the localized "document" label. The
			// output has the form "Title[DOCID=5, CHNLID=12, MODAL=1]".
			buff.append(getDocument().getTitle());
		} catch (Exception e) {
			buff.append(I18NMessage.get(ChnlDoc.class, "ChnlDoc.label16", "文档"));
		}
		buff.append("[DOCID=");
		buff.append(getDocId());
		buff.append(", CHNLID=");
		buff.append(getChannelId());
		buff.append(", MODAL=");
		buff.append(getModal());
		buff.append("]");
		return buff.toString();
	}
}
