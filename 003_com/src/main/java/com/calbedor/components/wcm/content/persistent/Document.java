/*
 * Models one CMS document row, by default in WCMDOCUMENT, as typed getters and setters over the
 * property map inherited from CMSObj, with pending changes read back through getNewProperty and
 * isChangeProperty. Validation in isValid fills defaults, normalizes keyword separators, raises
 * keyword frequencies and then derives the plain, HTML and published bodies according to the
 * document type. Large text bodies are loaded lazily on first read, and one parsed HTMLContent is
 * cached per instance for image and file queries. After each write, changed fields can optionally
 * be copied to WCMChnlDoc, and deletion removes files referenced by the HTML body before the row
 * itself.
 */
package com.calbedor.components.wcm.content.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.content.HTMLContent;
import com.calbedor.components.wcm.resource.DocKind;
import com.calbedor.components.wcm.resource.DocLevel;
import com.calbedor.components.wcm.resource.Keyword;
import com.calbedor.components.wcm.resource.Keywords;
import com.calbedor.components.wcm.resource.Security;
import com.calbedor.components.wcm.resource.Source;
import com.calbedor.components.wcm.resource.Status;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.NullValue;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FileHelper;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyBitsValue;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.database.CDBText;
import com.calbedor.infra.util.database.DBType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class Document extends CMSObj {

	/**
	 * When true, changed SYNCHRONIZED_FIELDS are copied into WCMChnlDoc after each modification;
	 * it is false by default and shared by all instances.
	 */
	public static boolean SYNCHRONIZE_PROPERTIES_TO_CHNLDOC = false;
	public static boolean DOCUMENTS_GET_OPTIMIZE = false;
	/**
	 * Column names copied to WCMChnlDoc; makeUpdateChnlDocSQL and setSynChnlDocParameters both
	 * walk this array in the same order, so the SQL placeholders and the bound values line up.
	 */
	public static String[] SYNCHRONIZED_FIELDS = new String[] { "DOCRELTIME",
			"DOCCHANNEL" };

	/**
	 * Parsed HTML body shared by getHtmlContentWithImgFilter, getHTMLFiles and getHTMLWCMFiles; it
	 * is built once by whichever of them runs first, from the body that caller chose, and is never
	 * reset in this class, so later calls reuse that parse even if the body has changed.
	 */
	private HTMLContent m_oHTMLContent = null;
	private static Logger logger = Logger.getLogger(Document.class);

	/**
	 * Object type code written into hit-count records and returned by getWCMType.
	 */
	public static final int OBJ_TYPE = 605; // 文档

	public static final String DB_TABLE_NAME = "WCMDOCUMENT";

	public static final String DB_ID_NAME = "DOCID";

	/**
	 * Values of the DOCTYPE column; setType accepts only NORMAL, HTML, LINK and FILE, the same
	 * four listed in ALL_TYPES, and 0 is what getType reports when DOCTYPE is empty.
	 */
	public static final int TYPE_UNKNOWN = 0;

	public static final int TYPE_NORMAL = 10;

	public static final int TYPE_HTML = 20;

	public static final int TYPE_LINK = 30;

	public static final int TYPE_FILE = 40;

	public static final int DOC_TYPE_NORMAL = 10;
	public static final int DOC_TYPE_HTML = 20;
	public static final int DOC_TYPE_LINK = 30;
	public static final int DOC_TYPE_FILE = 40;

	public static final int DOC_FORM_UNKNOWN = 0;
	public static final int DOC_FORM_LITERY = 1;
	public static final int DOC_FORM_PIC = 2;
	public static final int DOC_FORM_AUDIO = 3;
	public static final int DOC_FORM_VIDEO = 4;

	public static final int FLAG_UNKNOWN = -1;

	/**
	 * FLAG_DEFAULT is compared with DocFlag in getHTMLWCMFiles; any flag above zero marks the
	 * document for body formatting in isInfoviewDocument.
	 */
	public static final int FLAG_DEFAULT = 0;
	
//	自定义标记位
	public static final int FLAG_USER_DEFINE = 20;

	public static final int[] ALL_TYPES = { Document.TYPE_NORMAL,
			Document.TYPE_HTML, Document.TYPE_LINK, Document.TYPE_FILE };

	/**
	 * 根据关键字和相关词来确定相关文档
	 */
	public static final int GET_RELATEDDOC_BY_ALL = 0;

	/**
	 * 仅根据关键字来确定相关文档
	 */
	public final static int GET_RELATEDDOC_BY_KEYWORDS = 10;

	/**
	 * 仅根据相关词来确定相关文档
	 */
	public final static int GET_RELATEDDOC_BY_RELWORDS = 20;

	/**
	 * 相关推荐
	 */
	public final static int GET_RELATEDDOC_BY_RELATION = 30;

	/**
	 * DOCPIC 去附件去正文
	 * 0
	 */
	public static final int DOCPIC_NONE = 0;
	/**
	 * DOCPIC 去附件
	 * 1
	 */
	public static final int DOCPIC_IN_APPENDIX = 1;
	/**
	 * DOCPIC 去正文
	 * 2
	 */
	public static final int DOCPIC_IN_CONTENT = 2;
	/**
	 * DOCPIC 去附件和正文
	 * 3
	 */
	public static final int DOCPIC_IN_APD_AND_CON = 3;

	//文档正文中图片的最小宽度
	public static final int MIN_WIDTH_PIC_IN_CONTENT = 600;
	//文档正文中图片的最小高度
	public static final int MIN_HEIGHT_PIC_IN_CONTENT = 400;
	static String sContent = "";
	int m_currChnlId = 0;
	/**
	 * Table override set by setDbTableName or cached by getOtherTableName from OTHERTABLE; null or
	 * empty means the default table.
	 */
	protected String m_sTableName = null;
	/**
	 * Each case passes a message key plus a built-in Chinese fallback text; any unlisted value,
	 * TYPE_UNKNOWN included, gets the unknown label.
	 */
	public static String getTypeString(int nType) {
		switch (nType) {
		case TYPE_NORMAL:
			return I18NMessage.get(Document.class, "Document.label1", "纯文本");
		case TYPE_HTML:
			return I18NMessage.get(Document.class, "Document.label2", "Html文档");
		case TYPE_LINK:
			return I18NMessage.get(Document.class, "Document.label3", "链接文档");
		case TYPE_FILE:
			return I18NMessage.get(Document.class, "Document.label4", "外部文件");
		default:
			return I18NMessage.get(Document.class, "Document.label5", "未知");
		}
	}
	/**
     * 设置文档对象的数据表
     * @param sTableName String
     */
	public void setDbTableName(String sTableName) {
		m_sTableName = sTableName;
	}
	/**
     * 获得文档对象所对应的数据表
     * @return String
     */
	public String getDbTableName() {
	
		// An explicit setDbTableName choice or a non-blank OTHERTABLE wins; with neither, the
		// default table is used, so passing null to setDbTableName falls back here.
		String sTableName = getOtherTableName();
		if (sTableName == null || sTableName.length() <= 0)
			return DB_TABLE_NAME;
		return sTableName;
	}
	/**
     * 获得数据表对象主键字段
     * @return String
     */
	public String getIdFieldName() {
		return DB_ID_NAME;
	}
	/**
     * 获得WCM类型
     * @return int
     */
	public int getWCMType() {
		return Document.OBJ_TYPE;
	}
	// --------------------- 属性读写接口 ------------------------//
	/**
     * 得到文档ID
     * @return int
     */
	public int getDocId() {
		return getId();
	}
	/**
     * 获得文档是否被删除
     * @return boolean
     */
	public boolean isDeleted() {
		// DOCSTATUS doubles as the deletion flag: a negative value is the status id of a logically
		// deleted document, so status 4 is stored as -4 while deleted.
		return (getStatusId()<0);
	}

	/**
     * 设置文档删除状置
     * @param bDeleted boolean
     * @return boolean
     * @throws WCMException
     */
	public boolean setDeleted(boolean bDeleted) throws WCMException {
		int nValue=getStatusId();
		// Returns false without writing when the sign already matches the request; otherwise the
		// status is negated, 4 becoming -4 on delete and -4 becoming 4 on undelete. A status of 0
		// negates to 0, so such a document never reads as deleted.
		if ((nValue<0)==bDeleted) return false; //不变化
		return setStatus(-nValue);
	}
	/**
     * 得到文档所属状态表ID
     * @return int
     */
	public int getStatusId() {
		return getPropertyAsInt("DOCSTATUS", 0);
	}
	/**
     * 得到文档所属状态表对象
     * @return Status
     * @throws WCMException
     */
	public Status getStatus() throws WCMException {
		int nValue=getStatusId();
		// Strip the deletion sign so a deleted document still resolves its underlying status, e.g.
		// -4 looks up status 4.
		if (nValue<0) nValue=-nValue;
		return Status.findById(nValue);
	}
	/**
     * 得到文档所属状态的名称（缓冲）
     * @return String
     * @throws WCMException
     */
	public String getStatusName() throws WCMException {
		// A zero status yields an empty name instead of a lookup; a non-zero id with no Status row
		// yields the localized unknown label.
		if (this.getStatusId() == 0){
			return "";
		}else{
			Status st = getStatus();
			return (st==null?I18NMessage.get(Document.class, "Document.label5", "未知"):st.getDisp());
		}	
	}
	/**
     * 设置状态表ID
     * @param nStatus int
     * @return boolean
     * @throws WCMException
     */
	public boolean setStatus(int nStatus) throws WCMException {
		// Writes the raw value, sign included, so a negative id marks the document as deleted
		// directly.
		return setProperty("DOCSTATUS", nStatus);
	}
	/**
     * 设置状态表对象
     * @param status Status
     * @return boolean
     * @throws WCMException
     */
	public boolean setStatus(Status status) throws WCMException {
		return setStatus(status,false);
	}
	/**
     * 设置状态与删除
     * @param status Status
     * @param bDeleted boolean
     * @return boolean
     * @throws WCMException
     */
	public boolean setStatus(Status status,boolean bDeleted) throws WCMException {
		// Only persisted objects are accepted; a null or unsaved Status raises WCMException code
		// 10 instead of writing id 0. The Security, Source, User and DocKind setters below follow
		// the same rule.
		if (status == null || !status.isValidInstance())// 只能对已经存在的状态对象操作
			throw new WCMException(10,I18NMessage.get(Document.class, "Document.label6", "无效的状态对象(Document.setStatus)"));
		// Deletion is encoded in the sign: status id 5 is written as -5 when bDeleted is true.
		return setStatus(status.getId()*(bDeleted?-1:1));
	}

	/**
     * 得到安全级别ID
     * @return int
     */
	public int getSecurityId() {
		return getPropertyAsInt("DOCSECURITY", 0);
	}
	/**
     * 得到安全级别
     * @return Secrity
     * @throws WCMException
     */
	public Security getSecurity() throws WCMException {
		return Security.findById(getSecurityId());
	}
	/**
     * 设置安全级别
     * @param nSecurity int
     * @return boolean
     * @throws WCMException
     */
	public boolean setSecurity(int nSecurity) throws WCMException {
		return setProperty("DOCSECURITY", nSecurity);
	}
	/**
     * 设置安全级别
     * @param security Security
     * @return boolean
     * @throws WCMException
     */
	public boolean setSecurity(Security security) throws WCMException {
		if (security == null || !security.isValidInstance())
			throw new WCMException(10,I18NMessage.get(Document.class, "Document.label7", "无效的安全级别对象(Document.setSecurity)"));
		return setSecurity(security.getId());
	}
	/**
     * 得到文档所属频道ID
     * @return int
     */
	public int getChannelId() {
		int nValue=getPropertyAsInt("DOCCHANNEL", 0);
		// DOCCHANNEL is read as an absolute value, so a stored -12 still reports channel 12.
		if (nValue<0) nValue=-nValue;
		return nValue;
	}
	/**
     * 得到文档所属频道对象
     * @return Channel
     * @throws WCMException
     */
	public Channel getChannel() throws WCMException {
		return Channel.findById(getChannelId());
	}
	/**
     * 得到文档所属频道名称（缓冲）
     * @return String
     * @throws WCMException
     */
	public String getChannelName() throws WCMException {
		// Channel 0, the draft area per isDraft, gives an empty name; a missing channel gives the
		// unknown label followed by the id and a closing bracket, e.g. id 42 ends in 42].
		if (this.getChannelId() == 0){
			return "";
		}else{
			Channel chnl = getChannel();
			return (chnl==null?I18NMessage.get(Document.class, "Document.label8", "未知[")+getChannelId()+"]":chnl.getName());
		}
	}
	/**
     * 设置频道
     * @param chnlId int
     * @throws WCMException
     */
	public boolean setChannel(int chnlId) throws WCMException {
		return setProperty("DOCCHANNEL", chnlId);
	}
	/**
     * 设置频道
     * @param chnl Channel
     * @throws WCMException
     */
	public boolean setChannel(Channel chnl) throws WCMException {
		// 不允许采用这样方法加入草稿
		if (chnl == null || !chnl.isValidInstance())
			throw new WCMException(10,I18NMessage.get(Document.class, "Document.label9", "无效的频道对象(Document.setChannel)"));
		return setChannel(chnl.getId());
	}
	/**
     * 得到文档InfoSource信息ID
     * @return int
     */
	public int getSourceId() {
		return getPropertyAsInt("DOCSOURCE", 0);
	}
	/**
     * 得到文档InfoSource信息对象
     * @return InfoSource
     * @throws WCMException
     */
	public Source getSource() throws WCMException {
		return Source.findById(getSourceId());
	}
	/**
     * 设置InfoSource信息ID
     * @param nSourceID int
     * @return boolean
     * @throws WCMException
     */
	public boolean setSource(int nSourceID) throws WCMException {
		return setProperty("DOCSOURCE", nSourceID);
	}
	/**
     * 设置InfoSource对象
     * @param infoSource Source
     * @return boolean
     * @throws WCMException
     */
	public boolean setSource(Source infoSource) throws WCMException {
		
		if (infoSource == null || !infoSource.isValidInstance())// 只能对已经存在的Source对象操作
			throw new WCMException(10,I18NMessage.get(Document.class, "Document.label10", "无效的来源对象(Document.setSource)"));
		return setSource(infoSource.getId());
	}
	/**
     * 得到文档的过期时间
     * @return CMyDateTime
     */
	public CMyDateTime getValidTime() {
		return (CMyDateTime) getProperty("DOCVALID");
	}

	/**
     * 设置文档的过期时间
     * @param vtime CMyDateTime
     * @return boolean
     * @throws WCMException
     */
	public boolean setValidTime(CMyDateTime vtime) throws WCMException {
		return setProperty("DOCVALID", vtime);
	}

	/**
     * 取得录入者名称(Editor)
     * @return String
     */
	public String getEditorName() {
		return (String) getProperty("DOCEDITOR");
	}
	/**
     * 取得录入者对象(Editor)
     * @return User
     */
	public User getEditor() {
		return User.findByName(getEditorName());
	}
	/**
     * 设置录入者名称(Editor)
     * @param name String
     * @return boolean
     * @throws WCMException
     */
	public boolean setEditor(String name) throws WCMException {
		return setProperty("DOCEDITOR", name);
	}
	/**
     * 设置录入者名称(Editor)
     * @param editor User
     * @return boolean
     * @throws WCMException
     */
	public boolean setEditor(User editor) throws WCMException {
		if (editor == null || !editor.isValidInstance())
			throw new WCMException(10,I18NMessage.get(Document.class, "Document.label11", "无效的用户对象(Document.setEditor)"));
		return setEditor(editor.getName());
	}
	/**
     * 取得审核者名称(Auditor)
     * @return String
     */
	public String getAuditorName() {
		return (String) getProperty("DOCAUDITOR");
	}
	/**
     * 取得审核者对象(Auditor)
     * @return User
     */
	public User getAuditor() {
		return User.findByName(getAuditorName());
	}
	/**
     * 设置审核者名称(Auditor)
     * @param name String
     * @return boolean
     * @throws WCMException
     */
	public boolean setAuditor(String name) throws WCMException {
		return setProperty("DOCAUDITOR", name);
	}
	/**
     * 设置审核者名称(Auditor)
     * @param auditor User
     * @return boolean
     * @throws WCMException
     */
	public boolean setAuditor(User auditor) throws WCMException {
		if (auditor == null || !auditor.isValidInstance())
			throw new WCMException(10,I18NMessage.get(Document.class, "Document.label12", "无效的用户对象(Document.setAuditor)"));
		return setAuditor(auditor.getName());
	}
	/**
     * 取标记位
     * @return int
     */
	public int getFlag() {
		return getPropertyAsInt("DOCFLAG", 0);
	}
	/**
     * 设置标记位
     * @param flags int
     * @return boolean
     * @throws WCMException
     */
	public boolean setFlag(int flags) throws WCMException {
		return setProperty("DOCFLAG", flags);
	}
	/**
     * 获得文档的点击次数
     * @return int
     */
	public int getHitsCount() {
		return getPropertyAsInt("HITSCOUNT", 0);
	}
	/**
     * 设置文档的点击次数
     * @param nV int
     * @throws WCMException
     */
	public boolean setHitsCount(int nV) throws WCMException {
		return setProperty("HITSCOUNT", nV);
	}
	/**
     * 得到文档类型
     * @return int
     */
	public int getType() {
		return getPropertyAsInt("DOCTYPE", 0);
	}
	/**
     * 得到文档类型(DocType)
     * @return String
     */
	public String getTypeString() {
		return getTypeString(getType());
	}
	/**
     * 设置文档类型
     * @param nType int
     * @return boolean
     * @throws WCMException
     */
	public boolean setType(int nType) throws WCMException {
		// Only the four types in ALL_TYPES are accepted; TYPE_UNKNOWN or any other value throws
		// code 10 before anything is written.
		if ((nType != TYPE_NORMAL)&&(nType!=TYPE_HTML)&&(nType != TYPE_LINK)&&(nType != TYPE_FILE))
			throw new WCMException(10,I18NMessage.get(Document.class, "Document.label13", "无效的文档类型(Document.setType)"));
		return setProperty("DOCTYPE", nType);
	}
	/**
     * 得到文档类别ID
     * @return int
     */
	public int getKindId() {
		return getPropertyAsInt("DOCKIND", 0);
	}
	/**
     * 得到文档类别
     * @return DocKind
     * @throws WCMException
     */
	public DocKind getKind() throws WCMException {
		return DocKind.findById(getKindId());
	}
	/**
     * 设置文档类别ID
     * @param nKindId int
     * @return boolean
     * @throws WCMException
     */
	public boolean setKind(int nKindId) throws WCMException {
		return setProperty("DOCKIND", nKindId);
	}
	/** 
     * 设置文档类别
     * @param kind DocKind
     * @return boolean
     * @throws WCMException
     */
	public boolean setKind(DocKind kind) throws WCMException {
		if (kind == null || !kind.isValidInstance())
			throw new WCMException(10,I18NMessage.get(Document.class, "Document.label14", "无效的文档类别(Document.setKind)"));
		return setKind(kind.getId());
	}
	/**
     * 得到文档标题
     * @return String
     */
	public String getTitle() {
		return (String) getProperty("DOCTITLE");
	}
	/**
     * 设置标题
     * @param title String
     * @return boolean
     * @throws WCMException
     */
	public boolean setTitle(String title) throws WCMException {
		return setProperty("DOCTITLE", title);
	}
	/**
     * 得到子标题
     * @return String
     */
	public String getSubTitle() {
		return (String) getProperty("SUBDOCTITLE");
	}
	/**
     * 设置子标题
     * @param subtitle String
     * @return boolean
     * @throws WCMException
     */
	public boolean setSubTitle(String subtitle) throws WCMException {
		return setProperty("SUBDOCTITLE", subtitle);
	}
	/**
     * 得到标题颜色
     * @return String
     */
	public String getTitleColor() {
		return (String) getProperty("TitleColor");
	}

	/**
     * 设置标题颜色
     * @param titlecolor String
     * @return boolean
     * @throws WCMException
     */
	public boolean setTitleColor(String titlecolor) throws WCMException {
		return setProperty("TitleColor", titlecolor);
	}
	/**
     * 得到文档相关人物
     * @return String
     */
	public String getPeople() {
		return (String) getProperty("DOCPEOPLE");
	}
	/**
     * 设置相关人物
     * @param people String
     * @return boolean
     * @throws WCMException
     */
	public boolean setPeople(String people) throws WCMException {
		return setProperty("DOCPEOPLE", people);
	}
	/**
     * 得到文档相关地点
     * @return String
     */
	public String getPlace() {
		return (String) getProperty("DOCPLACE");
	}
	/**
     * 设置文档相关地点
     * @param place String
     * @return boolean
     * @throws WCMException
     */
	public boolean setPlace(String place) throws WCMException {
		return setProperty("DOCPLACE", place);
	}
	/**
     * 得到文档作者
     * @return String
     */
	public String getAuthorName() {
		return (String) getProperty("DOCAUTHOR");
	}

	/**
     * 设置作者
     * @param Author String
     * @return boolean
     * @throws WCMException
     */
	public boolean setAuthor(String Author) throws WCMException {
		return setProperty("DOCAUTHOR", Author);
	}
	/**
     * 得到文档的公布地址
     * @return String
     */
	public String getPubURL() {
		return (String) getProperty("DOCPUBURL");
	}
	/**
     * 设置公布URL
     * @param pubURL String
     * @return boolean
     * @throws WCMException
     */
	public boolean setPubURL(String pubURL) throws WCMException {
		return setProperty("DOCPUBURL", pubURL);
	}
	/**
     * 得到文档正文(Content)
     * @return String
     */
	public String getContent() {
		
		// DOCCONTENT is a large text column that may be absent after the initial load; the first
		// read fetches it with loadTextsFromDB, and any failure is logged and rethrown unchecked
		// with the stack text appended, so callers need not declare WCMException.
		if (!this.getProperties(true).containsKey("DOCCONTENT")) {
			try {
				loadTextsFromDB("DOCCONTENT");
			} catch (Exception e) {
				logger.error(I18NMessage.get(Document.class, "Document.label15", "载入[") + this + I18NMessage.get(Document.class, "Document.label16", "] DOCONTENT 属性失败！"));
				throw new RuntimeException(I18NMessage.get(Document.class, "Document.label15", "载入[") + this + I18NMessage.get(Document.class, "Document.label17", "] DOCONTENT 属性失败！\n")
						+ CMyException.getStackTraceText(e));
			}
		}
		return getPropertyAsString("DOCCONTENT");
	}
	/**
     * 设置文档正文
     * @return boolean
     */
	public boolean setContent(String content) throws WCMException {
		
		// Wraps the text in CDBText tagged with the current database type; isValid later reads the
		// length of this object as DOCWORDSCOUNT.
		return setProperty("DOCCONTENT", new CDBText(getDBManager()
				.getDBTypeAsInt(), content));
	}
	/**
     * 得到文档内容字数
     * @return int
     */
	public int getWordsCount() {
		return getPropertyAsInt("DOCWORDSCOUNT", 0);
	}
	/**
     * 得到Html正文
     * @return String
     */
	public String getHtmlContent(){
		
		// Loaded on demand in the same way as DOCCONTENT, with the same unchecked failure.
		if (!this.getProperties(true).containsKey("DOCHTMLCON")) {
			try {
				loadTextsFromDB("DOCHTMLCON");
			} catch (Exception e) {
				logger.error(I18NMessage.get(Document.class, "Document.label15", "载入[") + this + I18NMessage.get(Document.class, "Document.label18", "] DOCHTMLCON 属性失败！"));
				throw new RuntimeException(I18NMessage.get(Document.class, "Document.label15", "载入[") + this + I18NMessage.get(Document.class, "Document.label19", "] DOCHTMLCON 属性失败！\n")
						+ CMyException.getStackTraceText(e));
			}
		}
		return getPropertyAsString("DOCHTMLCON");
	}

	/**
     * 设置HTML正文
     * @param htmlcon String
     * @return boolean
     * @throws WCMException
     */
	public boolean setHtmlContent(String htmlcon) throws WCMException {
		// Unlike setContent, this goes through setTextProperty with the plain string rather than a
		// CDBText.
		return setTextProperty("DOCHTMLCON", htmlcon);
	}
	/**
     * 得到文档摘要信息
     * @return String
     */
	public String getAbstract() {
		return getPropertyAsString("DOCABSTRACT");
	}
	/**
     * 设置文档摘要
     * @param sAbstract String
     * @return boolean
     * @throws WCMException
     */
	public boolean setAbstract(String sAbstract) throws WCMException {
		return setPropertyWithString("DOCABSTRACT", sAbstract);
	}
	/**
     * 得到关键字
     * @return String
     */
	public String getKeywords() {
		return (String) getProperty("DOCKEYWORDS");
	}
	/**
     * 设置关键字
     * @param keywords String
     * @return boolean
     * @throws WCMException
     */
	public boolean setKeywords(String keywords) throws WCMException {
		return setProperty("DOCKEYWORDS", keywords);
	}
	/**
     * 得到相关词
     * @return String
     */
	public String getRelateWords() {
		return (String) getProperty("DOCRELWORDS");
	}
	/**
     * 设置相关词
     * @param relwords String
     * @return boolean
     * @throws WCMException
     */
	public boolean setRelateWords(String relwords) throws WCMException {
		return setProperty("DOCRELWORDS", relwords);
	}
	/**
     * 得到发布时间
     * @return CMyDateTime
     */
	public CMyDateTime getPubTime() {
		return (CMyDateTime) getProperty("DOCPUBTIME");
	}
	/**
     * 设置发布时间
     * @param pubtime CMyDateTime
     * @return boolean
     * @throws WCMException
     */
	public boolean setPubTime(CMyDateTime pubtime) throws WCMException {
		return setProperty("DOCPUBTIME", pubtime);
	}
	/**
     * 得到释放时间
     * @return CMyDateTime
     */
	public CMyDateTime getReleaseTime() {
		return (CMyDateTime) getProperty("DOCRELTIME");
	}
	/**
     * 设置文档释放时间
     * @param relTime CMyDateTime
     * @return boolean
     * @throws WCMException
     */
	public boolean setReleaseTime(CMyDateTime relTime) throws WCMException {
		return setProperty("DOCRELTIME", relTime);
	}
	/**
     * 获得外发接收结点ID
     * @return int
     */
	public int getOutUpId() {
		return getPropertyAsInt("DOCOUTUPID", 0);
	}
	/**
     * 设置外发接收结点ID
     * @param nUpServerId int
     * @return boolean
     * @throws WCMException
     */
	public boolean setOutUpId(int nUpServerId) throws WCMException {
		return setProperty("DOCOUTUPID", nUpServerId);
	}
	/**
     * 获得文档是否被上报
     * @return boolean
     */
	public boolean isOutUp() {
		// Any positive upload node id counts as reported.
		return getOutUpId()>0;
	}
	/**
     * 获得文档版本号
     * @return int
     */
	public int getVersion() {
		return getPropertyAsInt("DOCVERSION", 0);
	}
	/**
     * 设置文档版本号
     * @param nVersion int
     * @return boolean
     * @throws WCMException
     */
	public boolean setVersion(int nVersion) throws WCMException {
		return setProperty("DOCVERSION", nVersion);
	}
	/**
     * 判断权限是否定义
     * @return boolean
     */
	public boolean isRightDefined() {
		// Any positive RightDefined value counts as defined.
		return getPropertyAsInt("RightDefined",0)>0;
	}
	/**
     * 设置文档权限状态
     * @param value boolean
     * @return boolean
     * @throws WCMException
     */
	public boolean setRightDefined(boolean value) throws WCMException {
		return setProperty("RightDefined", value);
	}

	/**
     * 是否有附图
     * @return int
     */
	public int getAttachPic() {
		return getPropertyAsInt("AttachPic",0);
	}
	/**
     * 是否有正文附图
     * @return boolean
     */
	public boolean isAttachPic() {
		// Any positive AttachPic value counts as having a picture, while getAttachPic returns the
		// raw value.
		return getPropertyAsInt("AttachPic",0)>0;
	}
	/**
     * 设置正文附图标记
     * @return boolean
     */
	public boolean setAttachPic(int flag) throws WCMException {
		return setProperty("AttachPic", flag);
	}
	/**
     * 设置附图标记
     * @return boolean
     */
	public boolean isAttachPic(int flag) throws WCMException {
		return setProperty("AttachPic", flag);
	}

	// -----------------------------------------------------------------------//

	/**
     * 判断当前数据对象是否符合条件。只要在isValid==true的情况下，自定义属性才能实际改变数据库状态（创建，修改，删除） 在add和update时自动调用
     * @return boolean
     * @throws WCMException
     */
	public boolean isValid() throws WCMException {
		// 自动填写相关信息(字数,操作时间)
		CDBText clob = null;
		if (isAddMode()) {
			// Add mode starts the word count at zero and defaults missing kind and upload node ids
			// to 0 before validateAdd fills the remaining fields.
			this.setProperty("DOCWORDSCOUNT", (long) 0);
			if (getProperty("DOCKIND") == null) {
				this.setKind(0);
			}
			if (getProperty("DOCOUTUPID") == null) {
				this.setProperty("DOCOUTUPID", (long) 0);
			}
             validateAdd();
             
             // Read after validateAdd so that a body derived there, such as the innerText of an
             // HTML document, is the one counted.
             clob = (CDBText)getProperty("DOCCONTENT");
		}
		else{
			validateEdit();
			clob = (CDBText)getNewProperty("DOCCONTENT");
		}
        
		// In edit mode only a pending new body is measured, so an update that leaves the body
		// alone keeps its stored word count.
		if (clob != null)
			this.setProperty("DOCWORDSCOUNT", clob.getLength());

		// 要求每次更新都记录操作时间
		this.setProperty("OperTime", CMyDateTime.now());
		// Never returns false; invalid input surfaces as the WCMException thrown by validateAdd or
		// validateEdit.
		return true;
	}
	/**
     * 判断用户设置的文档类型是否为HTML
     * @return boolean
     */
	private boolean isHTMLBody() {
		// In edit mode a pending DOCTYPE change decides, defaulting to HTML when the pending value
		// cannot be read as an int; otherwise the current type decides.
		if (!isAddMode() && isChangeProperty("DOCTYPE")){
			return (getNewPropertyAsInt("DOCTYPE", TYPE_HTML)==TYPE_HTML);
		}else{
			return (getType()==TYPE_HTML);
		}
	}
	/**
     * 添加模式下校验并补全数据对象的属性，在add时自动调用
     * @throws WCMException
     */
	private void validateAdd() throws WCMException {
		if (getProperty("DOCCHANNEL") == null){ // 默认为草稿id=0
			setChannel(0);
		}
		if (getProperty("DOCTYPE") == null){
			setType(TYPE_NORMAL);
		}
		if (getProperty("DOCSTATUS") == null){
			// New documents start with status 1 unless a status was given.
			setStatus(1);
		}
		if (getProperty("DOCSECURITY") == null){ // 缺省为无安全级别
			setSecurity(0);
		}
		if (getProperty("DOCSOURCE") == null){ // 缺省为无消息来源(Info Source)
			setSource(0);
		}
		// default release_time
		if (getProperty("DOCRELTIME") == null){ // 缺省为当前时间
			setReleaseTime(CMyDateTime.now());
		}
		int siteId = 0;
		// siteId stays 0 if the channel lookup or any step in this block throws; the exception is
		// swallowed, so SiteId and SrcSiteId may stay unset and keyword replacement then uses the
		// setting for site 0.
		try {
			Channel chnl = Channel.findById(this.getPropertyAsInt("DocChannel",0));
			siteId = chnl.getSiteId();
			int srcSiteId = this.getPropertyAsInt("SrcSiteId",0);
			// A non-zero SrcSiteId that was already given is kept; otherwise the channel's site is
			// copied.
			if(srcSiteId ==0){
				this.setProperty("SrcSiteId",siteId);
			}
			this.setProperty("SiteId",siteId);
		} catch (Exception e) {

		}
		//设置网站标识
	
		// 整理关键字
		String keywords = getFinalPropertyAsString("DOCKEYWORDS");
		//处理某些站点的关键字采用空格分割的问题,看是否需要将其换成;
		setKeywords(keywords);
		// The stored keyword string is left as given; the separator rewrite below only shapes the
		// split used for frequency counting. With replacement on and EN_PHRASES_KEYWORDS false,
		// whitespace, commas and the listed full-width marks all become ';', so 'a b，c' splits
		// into a, b and c; with it true spaces are kept, so 'big data，ai' splits into 'big data'
		// and 'ai'.
		if (!CMyString.isEmpty(keywords)) {
			
			// 判断是否管理此配置项
			boolean bReplaceKeywordsFromSiteid = isReplaceKeywordsFromSiteid(siteId);
			//判断keyword是否为英文词组,如是，则用;替换空白符，否则用;替换,或、；等符号。
			Boolean sysEN_PHRASES_KEYWORDS=ConfigServer.getServer().getSysConfigValue("EN_PHRASES_KEYWORDS","false").trim().equalsIgnoreCase("true")?true:false;
			if(bReplaceKeywordsFromSiteid){
				//对于关键字分隔符处理，强制转换
				//有可能在关键字字段中输入的是   空格  或者 、，；， 或者是半角字符
				if(sysEN_PHRASES_KEYWORDS)keywords = keywords.replaceAll("[、,；，]", ";");
				else keywords = keywords.replaceAll("[\\s, 、, ,, ；, ，]", ";");
			}	
			// Each piece, interior empty ones included, is looked up by exact KNAME; only existing
			// Keyword rows get KFREQ raised by one and saved, and unknown words are not created. A
			// word repeated in the list is counted once per occurrence.
			String [] keywordArray=keywords.split(";");
			for(int i = 0 ; i< keywordArray.length; i++){
				WCMFilter filter =new WCMFilter("","KNAME=?","");
				filter.addSearchValues(keywordArray[i]);
				Keywords keywordRecords = Keywords.openWCMObjs(null,filter);
				if(keywordRecords!=null && keywordRecords.size()>0){
					Keyword keywordRecord =(Keyword) keywordRecords.getAt(0);
					keywordRecord.setKFREQ(keywordRecord.getKFREQ()+1);
					keywordRecord.save();
				}
			}
			
		}

		// The title check comes after keyword counting, so a missing title throws code 1106 after
		// frequencies have already been saved.
		if (CMyString.isEmpty(getTitle())) {
			throw new WCMException(1106,I18NMessage.get(Document.class, "Document.label20", "属性Title没有设置(Document.isValid)"));
		}

		// 处理非来源ID的情况
		if (getSourceId() == 0) {
			// Without a source id, a non-blank free-text source name becomes a numeric id through
			// String.hashCode, e.g. "ab" gives 97*31+98 = 3105; longer names can give negative
			// values.
			String sSourceName=getPropertyAsString("DOCSOURCENAME");
			if (sSourceName!=null && sSourceName.trim().length()>0){
				setProperty("DOCSOURCE", sSourceName.hashCode());
			}
		}
		// 按类型处理方法不一致
		switch (getType()) {
		// NORMAL needs a plain body; if only DOCHTMLCON is present its text is copied unchanged
		// into DOCCONTENT, and the final plain body is what gets published.
		case TYPE_NORMAL:
			if (getProperty("DOCCONTENT") == null) {
				if (getProperty("DOCHTMLCON") == null)
					throw new WCMException(1106,I18NMessage.get(Document.class, "Document.label22", "没有设置正文！"));
				else
					setContent(getPropertyAsString("DOCHTMLCON"));
			}
			// A positive DocFlag reformats the plain body through HTMLContent.saveHtmlContent
			// before it is published.
			if(isInfoviewDocument()){
				//取文档格式化的正文
				String htmlcon = HTMLContent.saveHtmlContent(getContent());
				setContent(htmlcon);
			}
			setPubHtmlContent(getContent());
			break;
		// HTML needs DOCHTMLCON; it is normalized through saveHtmlContent, published as is, and
		// when no plain body exists its innerText becomes DOCCONTENT.
		case TYPE_HTML: {
			String newHtmlContent = null;
			if (getProperty("DOCHTMLCON") == null)
				throw new WCMException(1106,I18NMessage.get(Document.class, "Document.label21", "没有设置HTML正文！"));

			newHtmlContent = HTMLContent.saveHtmlContent(getHtmlContent());
			setHtmlContent(newHtmlContent);
			setPubHtmlContent(getHtmlContent());
			if (CMyString.isEmpty(getContent()))// 如果不存在 content 的基础上 把 HtmlContent 去掉HTML标记作为正文
				setContent(CMyString.innerText(getHtmlContent()));
			break;
		}
		// FILE and LINK documents need no body processing.
		case TYPE_FILE:
		case TYPE_LINK:
			break;
		// setType refuses anything else, so this catches a DOCTYPE value written by another path
		// such as setProperty.
		default:
			throw new WCMException(10,I18NMessage.get(Document.class, "Document.label23", "设置的Type无效！"));
		}

	}

	/**
	 * Any positive DOCFLAG qualifies; 0 and FLAG_UNKNOWN (-1) do not.
	 */
	private boolean isInfoviewDocument(){
		int flag = this.getFlag();
		if(flag>0){
			return true;
		}else{
			return false;
		}
	}

	/**
     * 更新模式下校验并补全数据对象的属性，在update时自动调用
     * @throws WCMException
     */
	private void validateEdit() throws WCMException {
		// An update with no changed property fails with code 1107 before any keyword or body work.
		if (!isModified())
			throw new WCMException(1107,I18NMessage.get(Document.class, "Document.label24", "对象属性没有更改(Document.isValid)"));
		
		// 整理关键字

		String keywords = getFinalPropertyAsString("DOCKEYWORDS");
		
		if (!CMyString.isEmpty(keywords)) {
			// Replacement defaults to on, and the excluded-site list is consulted only when SiteId
			// is non-zero.
			boolean bReplaceKeywordsFromSiteid = true;
			int siteid = getPropertyAsInt("SiteId",0);
			if(siteid!=0){
				bReplaceKeywordsFromSiteid = isReplaceKeywordsFromSiteid(siteid);
			}
			//判断keyword是否为英文词组,如是，则用;替换空白符，否则用;替换,或、；等符号。
			Boolean sysEN_PHRASES_KEYWORDS=ConfigServer.getServer().getSysConfigValue("EN_PHRASES_KEYWORDS","false").trim().equalsIgnoreCase("true")?true:false;
			if(bReplaceKeywordsFromSiteid){
				//对于关键字分隔符处理，强制转换
				//有可能在关键字字段中输入的是   空格  或者 、，；， 或者是半角字符
				if(sysEN_PHRASES_KEYWORDS)keywords = keywords.replaceAll("[、,；，]", ";");
				else keywords = keywords.replaceAll("[\\s, 、, ,, ；, ，]", ";");
			}	
			// A new piece is counted only if it is not a substring of the old keyword string, so
			// with old 'cloud;data' and new 'cloud;ai' only 'ai' is counted, and 'dat' would not
			// be counted either because it occurs inside 'data'.
			String oldKeys = CMyString.showNull(getProperty("DOCKEYWORDS")==null?"":getProperty("DOCKEYWORDS").toString());
			String [] keywordArray=keywords.split(";");
			boolean keywordFlag = false;
			for(int i = 0; i< keywordArray.length ; i++){
				keywordFlag = false;
				// 仅对原关键字中没有的新关键字累计词频
				if(oldKeys.indexOf(keywordArray[i])<=-1){
					keywordFlag = true;
				}
				if(keywordFlag){	
					WCMFilter filter =new WCMFilter("","KNAME=?","");
					filter.addSearchValues(keywordArray[i]);
					Keywords keywordRecords = Keywords.openWCMObjs(null,filter);
					if(keywordRecords!=null && keywordRecords.size()>0){
						Keyword keywordRecord =(Keyword) keywordRecords.getAt(0);
						keywordRecord.setKFREQ(keywordRecord.getKFREQ()+1);
						keywordRecord.save();
					}
				}
			}
			// Unlike add mode, the normalized string is written back, so a saved update stores ';'
			// separators.
			setKeywords(keywords);

		}
		// 处理非来源ID的情况
		if (getNewPropertyAsInt("DOCSOURCE", 0) == 0) {
			// A pending non-blank source name becomes a hashCode id as in validateAdd; a blank or
			// missing one writes source 0.
			String sSourceName=getNewPropertyAsString("DOCSOURCENAME");
			if (sSourceName!=null && sSourceName.trim().length()>0){
				setProperty("DOCSOURCE", sSourceName.hashCode());
			} else {
				setProperty("DOCSOURCE", 0L);
			}
		}
		boolean bTypeChanged=isChangeProperty("DOCTYPE");
		// The pending type decides when DOCTYPE changes, HTML if it cannot be read; otherwise the
		// stored type.
		int nType=bTypeChanged?getNewPropertyAsInt("DOCTYPE", TYPE_HTML):getType();
		// 按类型处理方法不一致
		switch (nType) {
		case TYPE_NORMAL:
			Object objCon = getNewProperty("DOCCONTENT");
			// Switching to NORMAL requires a new plain body, code 1106; without a type change and
			// without a new body the method returns here, so unrelated edits leave the published
			// body untouched.
			if (bTypeChanged && objCon == null) {
				throw new WCMException(1106,I18NMessage.get(Document.class, "Document.label22", "没有设置正文！"));
			} else {
				if(objCon==null){
					return;
				}
				// With a positive DocFlag the new body is reformatted before storing and
				// publishing; otherwise the raw new body becomes the published body.
				if(isInfoviewDocument()){
					String con = HTMLContent.saveHtmlContent(objCon.toString());
					setContent(con);
					setPubHtmlContent(getContent());					
				}else{
					setPubHtmlContent(objCon.toString());
				}
			}
			break;
			
		case TYPE_HTML: {
			// Switching to HTML requires a new HTML body, and an edit without one returns early.
			// The new HTML is normalized once and used for both DOCHTMLCON and DOCPUBHTMLCON,
			// while the pending plain body is set again and replaced by the HTML's innerText when
			// it is empty.
			objCon = getNewProperty("DOCHTMLCON");
			if (bTypeChanged && objCon == null) {
				throw new WCMException(1106,I18NMessage.get(Document.class, "Document.label21", "没有设置HTML正文！"));
			} else {
				if(objCon==null)return;
				String con = HTMLContent.saveHtmlContent(objCon.toString());
				String content =getNewPropertyAsString("DOCCONTENT");
				setContent(content);
				setHtmlContent(con);
				setPubHtmlContent(con);
				if (CMyString.isEmpty(getNewPropertyAsString("DOCCONTENT")))// 如果不存在 content 的基础上 把 HtmlContent 去掉HTML标记作为正文
					setContent(CMyString.innerText(con));
			}
			break;
		}

		case TYPE_FILE:
		case TYPE_LINK:
			break;
		default:
			throw new WCMException(10,I18NMessage.get(Document.class, "Document.label23", "设置的Type无效！"));
		}
	}

	// /////////////////////////////////////////////////////////////////
	// -------------------- BaseObj 操作命令 -------------------------//
	// /////////////////////////////////////////////////////////////////

	/**
     * 测试是否为草稿
     * @return boolean
     */
	public boolean isDraft() {
		// Channel id 0 is the draft area; validateAdd assigns it when no channel was given.
		return (getChannelId() == 0);
	}

	protected synchronized int getNextId(Connection con) throws WCMException {
		return super.getNextId(con); // 数据库同步，避免多用户添加使用同一ID号
	}

	/**
     * 判断文档对象操作是否WCMDOCUMENT数据表
     * @return boolean
     */
	public boolean isDocumentObject() {
		// The comparison ignores case, so an OTHERTABLE value of 'wcmdocument' still counts as the
		// document table.
		return (this.getDbTableName().compareToIgnoreCase(DB_TABLE_NAME)==0);
	}

	/**
     * 逻辑删除
     * @param pUser User
     * @return boolean
     * @throws WCMException
     */
	public boolean logicalDelete(User pUser) throws WCMException {
		return doLogicalDelete(pUser, true);
	}

	/**
     * 恢复逻辑删除
     * @param pUser User
     * @return boolean
     * @throws WCMException
     */
	public boolean logicalUndelete(User pUser) throws WCMException {
		return doLogicalDelete(pUser, false);
	}

	/**
     * 执行逻辑删除
     * @param pUser User
     * @param bToDelete boolean
     * @return boolean
     * @throws WCMException
     */
	private boolean doLogicalDelete(User pUser, boolean bToDelete)
			throws WCMException {
		// Unsaved documents cannot be logically deleted and report false.
		if (!isValidInstance())
			return false;
		boolean bLoaded = false;
		try {
			// A document already in the requested state counts as success, with no permission
			// check and no update.
			if (isDeleted() == bToDelete)
				return true;
			if (!canEdit(pUser))
				return false;
			// Set before the first write so that a failure in setDeleted or update rolls the
			// pending change back through cancelUpdate; errors from the rollback are ignored and
			// the original failure is rethrown as code 1100.
			bLoaded = true;
			setDeleted(bToDelete);
			update(pUser);
			return true;
		} catch (Exception e) {
			if (bLoaded)
				try {
					cancelUpdate(pUser);
				} catch (Exception ignore) {
				}
			throw new WCMException(1100,I18NMessage.get(Document.class, "Document.label25", "逻辑删除文档失败（Document.logicalDelete）"), e);
		}
	}

	/**
	 * 导出成TRS XML
	 */
	public boolean g_bXMLforTRS = false;

	public boolean m_bXMLOnlySelf = false; // XML导出时只导出自己(过滤草稿)

	

	/**
     * 更新文档的点击数
     * @param pUser User
     * @throws Exception
     */
	public void updateHitsCount(User pUser) throws Exception {
		// Counts at most one hit per user: calls without a user are ignored, and an existing
		// HitsCount row for this object type, id and user name stops further counting.
		if (pUser == null)
			return; // 对点击数不做记录
		String sUserName = pUser.getName();
		// The user name is embedded in the SQL condition with single quotes doubled, e.g. O'Neil
		// becomes O''Neil.
		String sCondition = "ObjType="+OBJ_TYPE+"  and ObjId=" + getId()
				+ " and CrUser='" + (sUserName == null ? null : sUserName.replace("'", "''")) + "'";
		HitsCount hitCount = new HitsCount();
		if (hitCount.checkExists(sCondition))
			return; // 当前用户已经进行了点击的记录，不再累计点击数

		// 没找到相应累积记录，再添加一条并更新文档上的累积数
		try {
			// The per-user record is saved before the counter is raised; if the increment below
			// fails, that record already exists and later calls for the same user will not retry
			// it.
			HitsCounts hitCounts = new HitsCounts(pUser, 1, 1);
			hitCount = (HitsCount) hitCounts.addNew();
			hitCount.setObjType(OBJ_TYPE);
			hitCount.setObjId(getId());
			hitCount.setCrUser(pUser);
			hitCount.setProperty("CRTIME", CMyDateTime.now());
			hitCounts.update();
			hitCounts.clear();
			hitCount = null;
		} catch (Exception e) {
			throw new WCMException(1100,I18NMessage.get(Document.class, "Document.label26", "插入当前用户的点击记录失败！"), e);
		}
		try {
			String[] sqls = new String[1];
			// The counter is raised in SQL against WCMDocument by DocId, independent of
			// getDbTableName.
			sqls[0] = "update WCMDocument set HitsCount=HitsCount+1 where DocId=" + getId();
			getDBManager().sqlExecuteUpdate(sqls);
		} catch (Exception e) {
			throw new WCMException(1100,I18NMessage.get(Document.class, "Document.label27", "更新文档的点击数属性失败！"), e);
		}
	}

	/**
     * 强行改变主键值
     * @param nValue int
     */
	public void setMyDocId(int nValue) {
		// Assigns the key directly and leaves add mode, so the next save treats the object as an
		// existing row with this id; no row is loaded or checked.
		super.id = nValue; //强行设置主键,不会产生任何数据关联
		bAddMode = false;
	}

	/**
     * 得到文档发布的正文
     * @return String
     */
	public String getPubHtmlContent() {
		// Loaded on demand like DOCCONTENT, with the same unchecked failure.
		if (!this.getProperties(true).containsKey("DOCPUBHTMLCON")) {
			try {
				loadTextsFromDB("DOCPUBHTMLCON");
			} catch (Exception e) {
				logger.error(I18NMessage.get(Document.class, "Document.label15", "载入[") + this + I18NMessage.get(Document.class, "Document.label29", "] DOCPUBHTMLCON 属性失败！"));
				throw new RuntimeException(I18NMessage.get(Document.class, "Document.label15", "载入[") + this + I18NMessage.get(Document.class, "Document.label30", "] DOCPUBHTMLCON 属性失败！\n")
						+ CMyException.getStackTraceText(e));
			}
		}
		return getPropertyAsString("DOCPUBHTMLCON");
	}

	/**
     * 设置发布的HTML正文
     * @param pubhtmlcon String
     * @return boolean
     * @throws WCMException
     */
	public boolean setPubHtmlContent(String pubhtmlcon) throws WCMException {
		// Stored as CDBText in the same way as setContent.
		return setProperty("DOCPUBHTMLCON", new CDBText(getDBManager()
				.getDBTypeAsInt(), pubhtmlcon));
	}

	/**
     * 从当前文档的正文中取得符合参数条件的
     * @param sImagePreName String
     *     如temp/pic_ 为正文前缀，
     * @return String
     * @throws WCMException
     */
	public String getHtmlContentWithImgFilter(String sImagePreName,
			boolean bPub) throws WCMException {
		return getHtmlContentWithImgFilter(sImagePreName, bPub, false);
	}

	/**
     * 从当前文档的正文中取得符合参数条件的
     * @param sImagePreName String
     *     如temp/pic_ 为正文前缀，temp为相对路径，
     * @return String
     * @throws WCMException
     */
	public String getHtmlContentWithImgFilter(String sImagePreName,
			boolean bPub, boolean bGetPubHTML) throws WCMException {

		if (getType() != TYPE_HTML)
			return "";
		// Only HTML documents are parsed; the first call fixes the cached parse from either the
		// published or the raw HTML according to bGetPubHTML, and later calls reuse it whatever
		// they pass.
		if (m_oHTMLContent == null) {
			String sRawContent = bGetPubHTML?getPubHtmlContent():getHtmlContent();
			m_oHTMLContent = new HTMLContent(sRawContent);
		}
		return m_oHTMLContent.parseHTMLContent(sImagePreName);
	}

	/**
     * 取文档HTML正文附图列表
     * @return List
     * @throws WCMException 
     */
	public List getHTMLFiles() throws WCMException {

		// Non-HTML documents yield an empty list; otherwise the raw HTML body is parsed, or an
		// existing cached parse is reused.
		if (getType() != TYPE_HTML)
			return new ArrayList();
		if (m_oHTMLContent == null) {
			m_oHTMLContent = new HTMLContent(getHtmlContent());
		}
		return m_oHTMLContent.getFiles();
	}

	/**
     * 取文档HTML正文WCM附图列表
     * @return List
     * @throws WCMException 
     */
	public List getHTMLWCMFiles() throws WCMException {
		return getHTMLWCMFiles(false);
	}

	/**
     * 取文档HTML正文WCM附图列表
     * @return List
     * @throws WCMException 
     */
	public List getHTMLWCMFiles(boolean bPub) throws WCMException {

		// Non-HTML documents with a non-zero DocFlag are also scanned; when the chosen HTML body
		// is empty the plain body is parsed instead, so a NORMAL document with a flag is scanned
		// through its plain body.
		if (getType() != TYPE_HTML && this.getPropertyAsInt("DocFlag",0)==FLAG_DEFAULT)
			return new ArrayList();
		if (m_oHTMLContent == null) {
			String html=bPub?getPubHtmlContent():getHtmlContent();
			if(CMyString.isEmpty(html))html=getContent();
			m_oHTMLContent = new HTMLContent(html);
		}
		return m_oHTMLContent.getWCMFiles();
	}

	private boolean m_bForceAdd = false;

	/**
	 * Forces isValidInstance to return true even while the object is in add mode; findById assigns
	 * id directly and leaves this flag false.
	 */
	public void setId(int nValue) {
		super.id = nValue;
		m_bForceAdd = true;
	}

	/**
     * 判断当前对象是否存在
     * @return boolean
     */
	public boolean isValidInstance() {
		if (m_bForceAdd)
			return true;
		// Without the forced flag, an instance is valid only after it has left add mode with a
		// positive id.
		return (!bAddMode && id > 0);
	}

	private static CMyDateTime m_dtPubPathStartTime = null;

	/**
	 * Only assigned at its declaration, so isSavePubFileByTime is decided by the creation time and
	 * the start date alone.
	 */
	private static boolean m_bSavePubFileByTime = true;

	public boolean isSavePubFileByTime() {
		// True when the creation time is on or after the start date; no creation time or no start
		// date gives false.
		if (!m_bSavePubFileByTime || getCrTime() == null)
			return false;

		CMyDateTime dt = getPubPathStartTime();
		if (dt == null)
			return false;

		return (dt.compareTo(getCrTime()) <= 0);
	}

	public static CMyDateTime getPubPathStartTime() {
		// Built once: PUBPATH_START_DATE from the init properties overrides the built-in default,
		// midnight is appended, and a value that fails to parse falls back to the default.
		if (m_dtPubPathStartTime == null) {
			m_dtPubPathStartTime = new CMyDateTime();
			String sParameterValue="2004-05-01";
			String sValue = sParameterValue;//取默认日期

			if (ConfigServer.getServer().getInitProperty("PUBPATH_START_DATE") != null)
				sValue = ConfigServer.getServer().getInitProperty("PUBPATH_START_DATE");
			try {
				m_dtPubPathStartTime.setDateTimeWithString(sValue + " 00:00:00");
			} catch (Exception e) {
				try {
					m_dtPubPathStartTime.setDateTimeWithString(sParameterValue + " 00:00:00");
					
				} catch (Exception exception) {
				}
			}
			return m_dtPubPathStartTime;
		}
		return (CMyDateTime) m_dtPubPathStartTime.clone();
	}

	/**
	 * Stores a copy so later changes to the caller's object do not move the start date.
	 */
	public static void setPubPathStartTime(CMyDateTime dt) {
		m_dtPubPathStartTime = (CMyDateTime) dt.clone();
	}

	protected int getDocPro() {
		return getPropertyAsInt("DOCPRO", 0);
	}
	/**
     * 是否含指定资讯属性位
     * @param nBit int
     * @return boolean
     */
	public boolean hasDocPro(int nBit) {
		// Tests one bit of DOCPRO through CMyBitsValue, whose bit numbering applies.
		return new CMyBitsValue(getDocPro()).getBit(nBit);
	}

	public void setDocPro(int nBit, boolean b) throws WCMException {
		CMyBitsValue bv = new CMyBitsValue(getDocPro());
		// Starts from the pending DOCPRO when one exists, so several setDocPro calls before a save
		// accumulate instead of each overwriting the others with the stored value.
		if ( null != getNewProperty("DOCPRO")){
			bv = new CMyBitsValue(getNewPropertyAsInt("DOCPRO",0));
		}
		bv.setBit(nBit, b);
		setProperty("DOCPRO", bv.getValueAsInt());
	}

	/**
     * 执行文档对象克隆。文档对象的HTML正文是用大文本字段存储，所以需要特殊处理，重写基类操作
     * @return BaseObj
     * @throws WCMException
     */
	public BaseObj cloneToNewWCMObj() throws WCMException {
		// The copy starts as version 0 without a creation time, and its HTML body is rewritten
		// through saveHtmlContent with both extra flags on, then stored as CDBText.
		Document doc = (Document) super.cloneToNewObj();
		doc.setVersion(0);
		doc.removeProperty("CRTIME");
		doc.setProperty("DOCHTMLCON", new CDBText(getDBManager()
				.getDBTypeAsInt(), HTMLContent.saveHtmlContent(getHtmlContent(), 
						true, true)));
		return doc;
	}

	public static Document findById(int id) throws WCMException {
		return findById(id, "*");
	}

	public static Document findById(int id, String sFields) throws WCMException {
		return findById(id, sFields, null);
	}

	public static Document findById(int id, String sFields, String sDbTableName)
			throws WCMException {
		// Non-positive ids return null without a query, and a row that fails to load also yields
		// null; a null sDbTableName falls back to the default table through getDbTableName.
		if (id <= 0)
			return null;
		Document ds = new Document();
		ds.setDbTableName(sDbTableName);
		ds.id = id;
		return (ds.loadFromDB(sFields) ? ds : null);
	}

	public static Document createNewInstance() throws WCMException {
		return (Document) BaseObj.createNewInstance(Document.class);
	}

	public static Document findByKey(Object oKeyValue) throws WCMException {
		return (Document) BaseObj.findByKey(Document.class, oKeyValue);
	}

	/**
	 * Loads one document by a fixed id and prints it, printing the title too when found; failures
	 * are printed, not rethrown.
	 */
	public static void main(String[] args) {
		try {
			Document currDocument = Document.findById(19873);
			System.out.println("currDocument：" + currDocument);
			if (currDocument != null)
				System.out.println("currDocument：" + currDocument.getTitle());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 判断当前文档是不是执行后删除操作，针对于进行过发布操作文档。
	 * @return
	 */
	public boolean isDoDelete() {
		// True while a pending status change flips the sign from positive to negative, e.g. stored
		// 10 and pending -10 give a product of -100 while the stored value is not deleted; a
		// stored or pending 0 never qualifies because the product is then 0.
		return (getPropertyAsInt("DOCSTATUS", 0)
				* getNewPropertyAsInt("DOCSTATUS", 0) < 0)
				&& (!isDeleted());
	}
	public boolean isDoRecover(){
		// The reverse of isDoDelete: stored -10 with pending 10 qualifies because the stored
		// status is the deleted one.
		return (getPropertyAsInt("DOCSTATUS", 0)
				* getNewPropertyAsInt("DOCSTATUS", 0) < 0)
				&& (isDeleted());
	}
	public boolean isDoMove(){
		// Only a pending DOCCHANNEL change on an existing document counts; a new document never
		// does.
		return !(isAddMode())&& (this.isChangeProperty("DOCCHANNEL"));
	}
	/**
     * 获取当前文档的srcversion版本号
     * @return int
     */
	public int getFromVersion() {
		return this.getPropertyAsInt("DOCFROMVERSION", 0);
	}

	/**
     * 设置当前文档的srcversion版本号
     * @param version int
     * @return boolean
     */
	public boolean setFromVersion(int version) throws WCMException {
		return this.setProperty("DOCFROMVERSION", version);
	}

	/**
     * 获取当前文档标题
     * @return String
     */
	public String toString() {
		// IS_ENGVERSION comes from the base classes; when it is set only the title is shown,
		// otherwise the title is followed by a localized label, the id and a closing bracket.
		if(IS_ENGVERSION){
			return getTitle();
		}else{
			 return this.getTitle() + I18NMessage.get(Document.class, "Document.label31", "[文档-") + this.getId()+ "]";
		}
	}

	/**
     * 删除当前文档。在删除文档时，同时删除HTML附图文件。
     * @return int
     * @throws WCMException
     */
	public int delete() throws WCMException {
		// Referenced files are removed first, so if the row deletion then fails those files are
		// already gone; the overload below keeps the same order.
		deleteHTMLContentFiles();
		return super.delete();
	}

	/**
     * 删除当前文档。在删除文档时，同时删除HTML附图文件。
     * @param pUser User
     * @return int
     * @throws WCMException
     */
	public int delete(User pUser) throws WCMException {
		deleteHTMLContentFiles();
		return super.delete(pUser);
	}

	/**
     * 删除文档HTML正文包含的附件文件
     * @throws WCMException
     */
	private void deleteHTMLContentFiles() throws WCMException {
		// Uses the raw HTML body or the cached parse; blank names are skipped and each failed file
		// deletion is only logged at debug level, so one bad file does not stop the rest or the
		// row deletion.
		List fileList = this.getHTMLWCMFiles();
		if (fileList == null)
			return;
		String sFileName = null;
		for (int i = 0; i < fileList.size(); i++) {
			sFileName = (String) fileList.get(i);
			if (sFileName == null || sFileName.trim().length() <= 0)
				continue;
			try {
				FilesMan.getFilesMan().deleteFile(sFileName);
			} catch (Exception e) {
				if (logger.isDebugEnabled())
					logger.debug(I18NMessage.get(Document.class, "Document.label32", "删除文档包含的HTML文件[") + sFileName + I18NMessage.get(Document.class, "Document.label33", "]时发生异常！"));
			}
		}
	}

	/**
     * 自动管理更新结点内容等属性设置。在每次数据库字段修改或插入完成后调用
     */
	protected void updateOthersAfterModified() {
		super.updateOthersAfterModified();
		// Sync errors are logged and swallowed, so a completed write is not reported as failed.
		if (!SYNCHRONIZE_PROPERTIES_TO_CHNLDOC)
			return;

		try {
			synchroizeToChnlDoc();
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(I18NMessage.get(Document.class, "Document.label34", "同步WCMDocument信息到WCMChnlDoc发生异常！"), e);
		}
	}

	private void synchroizeToChnlDoc() throws WCMException {
		String sSQL = makeUpdateChnlDocSQL();
		// No changed synchronized field means no statement at all.
		if (sSQL == null)
			return;

		DBManager dbManager = DBManager.getDBManager();
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = dbManager.getConnection();
			statement = conn.prepareStatement(sSQL);
			setSynChnlDocParameters(statement);
			statement.execute();
		} catch (SQLException e) {
			throw new WCMException(I18NMessage.get(Document.class, "Document.label35", "插入数据失败：SQL=")+sSQL, e);
		} catch (Exception e) {
			throw new WCMException(I18NMessage.get(Document.class, "Document.label35", "插入数据失败：SQL=")+sSQL, e);
		} finally {
			if (conn != null)
				dbManager.freeConnection(conn);
			if (statement != null)
				try {
					statement.close();
				} catch (Exception e) {
				}
		}
	}

	private void setSynChnlDocParameters(PreparedStatement statement)
			throws WCMException {
		String s = null;
		Object o = null;
		DBType dbType = getDBManager().getDBType();
		try {
			int pos = 0;
			for (int i = 0; i < SYNCHRONIZED_FIELDS.length; i++) {
				s = SYNCHRONIZED_FIELDS[i];
				if (!isChangeProperty(s))
					continue;
				// pos advances only for changed fields, matching the placeholder order from
				// makeUpdateChnlDocSQL; if only DOCCHANNEL changed it is bound at 1 and DocId at
				// 2.
				pos++;
				o = getNewProperty(s);
				// A null pending value is bound as SQL NULL with the column type taken from
				// WCMDOCUMENT's field info.
				if (o == null)
					statement.setNull(pos,getDBManager().getFieldInfo("WCMDOCUMENT",s).getDataType().getType());
				else if (o instanceof NullValue)
					statement.setNull(pos, ((NullValue) o).getDataType());
				else if (o instanceof Long)
					statement.setLong(pos, ((Long) o).longValue());
				else if (o instanceof Double)
					statement.setDouble(pos, ((Double) o).doubleValue());
				else if (o instanceof Integer)
					statement.setInt(pos, ((Integer) o).intValue());
				else if (o instanceof String) {
					o = dbType.encodeStrToWrite((String) o);
					// Strings are encoded for the database and bound only when the column in the
					// current table is VARCHAR; any other column type receives NULL.
					int ntype = getDBManager().getFieldInfo(getDbTableName(),s).getDataType().getType();
					if(ntype==Types.VARCHAR){
						dbType.setStringFieldValue(statement, pos, (String) o);
					}else{
						statement.setNull(pos,ntype);
					}
				} else if (o instanceof CMyDateTime){
					statement.setTimestamp(pos,((CMyDateTime)o).toTimestamp());
				} else if (o instanceof CDBText) { // 能进行直接写文本时
					if (dbType.canWriteTextDirectly())
						statement.setString(pos, dbType
								.encodeStrToWrite(((CDBText) o).getText()));
				} else
					throw new WCMException(1103,I18NMessage.get(Document.class, "Document.label36", "未知的对象")+s+I18NMessage.get(Document.class, "Document.label37", "属性类型：(") + getClass().getName() + ".setParameters)");
			}
			// DocId fills the last placeholder, the one in the WHERE clause.
			pos++;
			statement.setInt(pos, getId());
		} catch (Exception e) {
			throw new WCMException(1001,I18NMessage.get(Document.class, "Document.label38", "设置字段[") + s + I18NMessage.get(Document.class, "Document.label39", "]的值[") + o
					+ I18NMessage.get(Document.class, "Document.label40", "]失败！"));
		}
	}

	private String makeUpdateChnlDocSQL() {
		String sFieldsName = null;
		String s;
		// Builds a comma list of changed columns, e.g. both changed gives 'update WCMChnlDoc set
		// DOCRELTIME=?,DOCCHANNEL=? where DocId=?'; returns null when neither changed.
		for (int i = 0; i < SYNCHRONIZED_FIELDS.length; i++) {
			s = SYNCHRONIZED_FIELDS[i];
			if (isChangeProperty(s))
				sFieldsName = (sFieldsName == null ? "" : sFieldsName + ",")
						+ s + "=?";
		}
		if (sFieldsName == null)
			return null;

		return "update WCMChnlDoc set " + sFieldsName + " where DocId=?";
	}

	public boolean setOtherTableName(String sTableName) throws WCMException {
		return setProperty("OTHERTABLE", sTableName);
	}

	public String getOtherTableName() {
		// An explicit table name wins; otherwise a non-blank OTHERTABLE value is trimmed and
		// cached in m_sTableName, so later changes to OTHERTABLE are not seen once a name is
		// cached.
		if (m_sTableName!=null && m_sTableName.length()>0)
			return m_sTableName;
		Object obj=getProperty("OTHERTABLE");
		if (obj!=null){
			m_sTableName=obj.toString().trim();
			if (m_sTableName.length()>0){
				if (id<=0){
					Connection con=null;
					try {
						con=getDBManager().getConnection();
						getNextId(con, DB_TABLE_NAME, "DOCID");						
					} catch (WCMException e) {
						e.printStackTrace();
					} finally {
						try {
						getDBManager().freeConnection(con);
						} catch (Exception e) {}
					}
				}
				return m_sTableName;
			}
		}
		return null;
	}

	/**
	 * 当用户对此文档保存到指定的数据表时使用，且该数据表的列要相对应，存在同字段；
	 * 即用户指定自己的数据表时，字段也使用系统预设的WCMDocument中的字段
	 * @param pUser
	 * @param sTableName
	 */
	public void insertOtherTable(User pUser, String sTableName) throws WCMException {
		// CRUSER is put straight into the property map, and all columns, large text included, are
		// loaded so the copy carries the full record.
		getProperties().put("CRUSER", pUser.getName());
		loadTextsFromDB(false);//先从系统获得所有字段信息包括大文本字段，再进行赋值
		//保存到指定的数据表中
		this.getProperties().put("OTHERTABLE", "");//保持正常流程
		// OTHERTABLE is blanked in the map and the target table set explicitly, so getDbTableName
		// resolves to sTableName while the insert SQL is built.
		this.setDbTableName(sTableName);
		// Add mode is set for the insert and cleared only after success, so a failed insert leaves
		// the object in add mode.
		bAddMode = true;
		Connection con = null;
		PreparedStatement st = null;
		String sSQL = createInsertSQL();
		try {
			con = getDBManager().getConnection();
			st = con.prepareStatement(sSQL);
			
			setParameters(st);
			st.executeUpdate();
			// Large text fields listed in sClobFields_toUpdate are written in a second step on the
			// same connection after the row is inserted.
			if (sClobFields_toUpdate != null)
				updateClobFields(con, true);
			bAddMode = false;// 添加完成后重设为非添加状态
		} catch (SQLException e) {
			throw new WCMException(40,I18NMessage.get(Document.class, "Document.label41", "添加对象信息到数据库时失败（")+getClass().getName()+ ".insert).SQL:\n"+ sSQL,e);
		} catch (Exception e) {
			throw new WCMException(0,I18NMessage.get(Document.class, "Document.label41", "添加对象信息到数据库时失败（")+getClass().getName()+ ".insert)." , e);
		} finally {
			if (st != null)
				try {
					st.close();
				} catch (Exception e) {
				}
			if (con != null)
				getDBManager().freeConnection(con);
		}
	}
	/**
     * 设置文档随机序列号
     * 只要引入了RandomSerial属性，所有文档都有如下设置：必填项、唯一性、不可改变性
     * @param sSerial String 统一程序自动赋值，前面输入一文档种类特征值，然后加上-DocId，保存到本字段中。
     * @return boolean
     * @throws WCMException
     */
	public boolean setRandomSerial(String sSerial) throws WCMException {
		if (!CMyString.isEmpty(sSerial)) {
			// An empty serial changes nothing and reports success; otherwise '-' and an id are
			// appended, using the base getNextId() while in add mode, e.g. 'NEWS' for document 120
			// becomes 'NEWS-120'.
			return setProperty("RANDOMSERIAL", isAddMode() ? sSerial + "-"+ getNextId() : sSerial + "-" + getId());
		} else
			return true;
	}

	/**
     * 获取文档随机序列号
     * 只要引入了RandomSerial属性，所有文档都有如下设置：必填项、唯一性、不可改变性
     * @return String 
     */
	public String getRandomSerial() {
	   return getPropertyAsString("RANDOMSERIAL");
	}
	/**
     * 获得密级
     * @return DocLevel
     * @throws WCMException
     */
	public DocLevel getDocLevel() throws WCMException {
		int id = getDocLevleId();
		// Level id 0 means none set and falls back to level 1.
		if(id==0){
			return DocLevel.findById(1);
		}
		return DocLevel.findById(getDocLevleId());
	}
    /**
     * 设置密级
     * @param docLevel DocLevel
     * @throws WCMException
     * @return boolean
     */
	public boolean setDocLevel(DocLevel docLevel) throws WCMException {
		if(docLevel==null){
			return this.setDocLevel(0);
		}else{
			return this.setDocLevel(docLevel.getId());
		}
	}
    /**
     * 获得密级的ID
     * @return int
     */
	public int getDocLevleId(){
		return this.getPropertyAsInt("DOCLEVEL", 0);
	}
    /**
     * 设置密级的ID
     * @param docLevelId int
     * @throws WCMException
     * @return boolean
     */
	public boolean setDocLevel(int docLevelId) throws WCMException {
		return this.setProperty("DOCLEVEL", docLevelId);
	} 
    /**
     * 获得密级的名称
     * @return String
     * @throws WCMException
     */
	public String getDocLevelName() throws WCMException {
		// Keyed on the document id, not the level id: an unsaved document gives an empty name, and
		// a missing level gives the literal unknown text.
		if (this.getDocId() == 0){
			return "";
		}else{
			DocLevel dl = getDocLevel();
			return (dl==null?"未知":dl.getLName());
		}
	}
    /**
     * 检查正文中图片引用或裁剪是否合法
     * @return boolean
     * @throws WCMException
     */
	public boolean hasImgInDocContent() throws WCMException {
		//获得添入类型的正文
		if(isAddMode()){
			// In add mode the HTML body is normalized through saveHtmlContent and written back
			// before scanning, so this check changes the pending body.
			String sHTMLContent =getHtmlContent(); 
			String sHtmlContent = HTMLContent.saveHtmlContent(sHTMLContent);
			setHtmlContent(sHtmlContent);
		}
		String sDocContent = getHtmlContent();
		if(sDocContent==null || sDocContent.trim().equals("")){
			return false;
		}
		// Captures the double-quoted src of each img tag, ignoring case and across line breaks;
		// single-quoted or unquoted src values are not matched.
		Matcher m = Pattern.compile("(?is)<img\\b[^>]*\\bsrc=\"([^\"]+)?\"[^>]*?>").matcher(sDocContent);
		String sImgUrl ="";
		int nIndex=-1;
		boolean bRet = false;
		while(m.find()){
			sImgUrl= m.group(1);
			if(sImgUrl==null || sImgUrl.trim().length()==0)continue;
			// Only the file name after the last '/' or, failing that, the last '\' is kept, e.g.
			// /upload/pic/a.jpg gives a.jpg.
			nIndex=sImgUrl.lastIndexOf("/");
			if(nIndex<0)nIndex=sImgUrl.lastIndexOf("\\");
			if(nIndex>=0){
				sImgUrl = sImgUrl.substring(nIndex+1);
			}
			// Stops at the first image that passes validConPic, so true means at least one
			// qualifying image.
			if(validConPic(sImgUrl)){
				bRet = true;
				break;
			}
		}
		return bRet;
	}
	
	// 判断是否合格的正文图片
	private static boolean validConPic(String sImgFileName)throws WCMException {
		String strRealFilePath="";
		
		try{
			// A name that FilesMan cannot map counts as not valid; the mapped directory and the
			// name are joined to form the file path.
			strRealFilePath=FilesMan.getFilesMan().mapFilePath(sImgFileName, 0)+sImgFileName;
		}catch(WCMException e){
			if(logger.isDebugEnabled())logger.debug("根据文件名["+sImgFileName+"]获取文件路径出现异常！",e);
			return false;
		}
		// Both limits come from DOCCONTENTPIC_VALID_MIN_LIMIT, whose default 600,400 equals
		// MIN_WIDTH_PIC_IN_CONTENT and MIN_HEIGHT_PIC_IN_CONTENT, and are passed in that order to
		// FileHelper.validImageFile.
		int[] minLimit = CMyString.splitToInt(ConfigServer.getServer().getSysConfigValue("DOCCONTENTPIC_VALID_MIN_LIMIT","600,400"),",");
		return FileHelper.validImageFile(strRealFilePath, minLimit[0],minLimit[1]);
	}
  /** 
	*判断关键字能不能执行词频计数
	*说明：有些站点的关键字之间采用的是空格进行分割，或是单行显示，因此关键字词频这
	* 部分需要进行特殊处理，处理的方法为采用将空白符与、，；，等符号全部
	 * 替换为；在进行处理。如果有些客户的站点不想将自己站点的关键字（空格、
	 * 、； 符号）进行替换，则需要在系统参数设定表中强行进行关闭替换。
	 * 需要在系统参数中加入如下参数配置：
	NOT_REPLACE_KEYWORDS_FROM_SITEIDS   
	site_id  系统站点ID  逗号分隔
	*@return
	 * @throws WCMException 
	*/
	private boolean isReplaceKeywordsFromSiteid(int siteid) throws WCMException {
		boolean bReturn = true;
		String notMSdocSite_id_str = ConfigServer.getServer().getSysConfigValue("NOT_REPLACE_KEYWORDS_FROM_SITEIDS","");
		// Returns false only when the site id appears in NOT_REPLACE_KEYWORDS_FROM_SITEIDS;
		// entries are parsed in order and the first non-numeric one, including one with spaces,
		// ends the scan with true, so '3,x,7' never matches site 7.
		if (notMSdocSite_id_str.length()>0) {
			String[] ids = notMSdocSite_id_str.split(",");
			int maxid = ids.length;
			try {
				for (int i = 0; i < maxid; i++) {
					if (siteid == Integer.parseInt(ids[i])) {
						bReturn = false;
						break;
					}
				}
			} catch (NumberFormatException w) {
			}
		}
		return bReturn;
	}


}
