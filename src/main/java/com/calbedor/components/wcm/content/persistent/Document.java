/*
 * Persists one CMS document as a row of WCMDOCUMENT or of an alternate table, with each column
 * kept as a named property and typed getters and setters on top. Saving goes through isValid,
 * which branches into validateAdd or validateEdit. Those fill defaults, normalize keyword
 * separators and bump keyword frequencies, and derive the plain, HTML and published text fields
 * from the document type. Lifecycle helpers cover the rest: logical delete and restore by flipping
 * the sign of DOCSTATUS, per-user hit counting, removal of referenced HTML files on delete, an
 * optional copy of changed fields into WCMChnlDoc after a save, and copying the row into another
 * table. Static finders load instances by id or key.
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
import com.calbedor.infra.util.database.FieldInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * DOCSTATUS and DOCCHANNEL may hold negated values: a negative status marks a logically deleted
 * document, and getChannelId reports the absolute channel id. Most numeric accessors read with
 * getPropertyAsInt and a default of 0, so an unset field reads as 0.
 */
public class Document extends CMSObj {

	/**
	 * 以下是关于在修改Document对象同时是否要修改其对应的ChannelDoc对象
	 */
	public static boolean SYNCHRONIZE_PROPERTIES_TO_CHNLDOC = false;

	public static boolean DOCUMENTS_GET_OPTIMIZE = false;

	/**
	 * Column list copied to WCMChnlDoc. makeUpdateChnlDocSQL and setSynChnlDocParameters both walk
	 * it in this order and both skip unchanged fields, so placeholder positions line up only while
	 * the two loops stay identical.
	 */
	public static String[] SYNCHRONIZED_FIELDS = { "DOCRELTIME", "DOCCHANNEL" };

	/**
	 * Parsed HTML built by the first call of the HTML file and image helpers and reused by every
	 * later call on this instance, without re-reading the text fields.
	 */
	private HTMLContent m_oHTMLContent = null;

	private static Logger logger = Logger.getLogger( Document.class );
	/**
	 * 常量定义部分：（静态常量）OBJ_TYPE----定义对象的类型（WCMType）， DB_TABLE_NAME----定义对应数据库中的表名，
	 * DB_ID_NAME----定义对应数据库中主键字段的名称。
	 */
	public static final int OBJ_TYPE = 605;

	public static final String DB_TABLE_NAME = "WCMDOCUMENT";

	public static final String DB_ID_NAME = "DOCID";
	
	/*--------------------------------------------------------------
	 *	Document的扩展属性
	 *--------------------------------------------------------------
	 */
	
	public static final int TYPE_UNKNOWN = 0;
	public static final int TYPE_NORMAL = 10; //普通文档
	public static final int TYPE_HTML = 20; //HTML文档
	public static final int TYPE_LINK = 30; //链接文档
	public static final int TYPE_FILE = 40; //文件文档
	public static final int TYPE_PIC = 50; //图片
	public static final int TYPE_VIDEO = 60; //视频

	/*以下是文档的类型*/
	public static final int DOC_TYPE_NORMAL = 10; // 普通内容
	public static final int DOC_TYPE_HTML = 20; // HTML内容
	public static final int DOC_TYPE_LINK = 30; // 链接文档
	public static final int DOC_TYPE_FILE = 40; // 文件文档

	/*下面表示文档的表单类型*/
	public static final int DOC_FORM_UNKNOWN = 0;
	public static final int DOC_FORM_LITERY = 1; // 文学
	public static final int DOC_FORM_PIC = 2;  // 图片
	public static final int DOC_FORM_AUDIO = 3;// 音频
	public static final int DOC_FORM_VIDEO = 4;// 视频

	/**
	 * 文档的标志
	 */
	public static final int FLAG_UNKNOWN = -1; // 未知
	public static final int FLAG_DEFAULT = 0; // 默认标志
	public static final int FLAG_USER_DEFINE = 20; // 用户自定义

	/**
	 * Holds only the four DOC_TYPE codes that setType accepts; TYPE_PIC and TYPE_VIDEO are not in
	 * it.
	 */
	public static final int[] ALL_TYPES = { DOC_TYPE_NORMAL, DOC_TYPE_HTML, DOC_TYPE_LINK, DOC_TYPE_FILE };

	/**
	 * Maps a type code to its localized label. Anything other than the four DOC_TYPE codes,
	 * including 0, TYPE_PIC and TYPE_VIDEO, gets the unknown label.
	 */
	public static String getTypeString( int _nType ) {
		switch( _nType ) {
			case DOC_TYPE_NORMAL:
				return I18NMessage.get( Document.class, "Document.label1",
				                        "纯文本" );
			case DOC_TYPE_HTML:
				return I18NMessage.get( Document.class, "Document.label2",
				                        "Html文档" );
			case DOC_TYPE_LINK:
				return I18NMessage.get( Document.class, "Document.label3",
				                        "链接文档" );
			case DOC_TYPE_FILE:
				return I18NMessage.get( Document.class, "Document.label4",
				                        "外部文件" );
			default:
				return I18NMessage.get( Document.class, "Document.label5",
				                        "未知" );
		}
	}

	/**
	 * 获取相关文档时采用的方式
	 */
	public static final int GET_RELATEDDOC_BY_ALL = 0; //所有的

	public static final int GET_RELATEDDOC_BY_KEYWORDS = 10; //根据关键字获取

	public static final int GET_RELATEDDOC_BY_RELWORDS = 20; //根据相关词获取

	public static final int GET_RELATEDDOC_BY_RELATION = 30; //根据设定的相关文档获取

	/**
	 * 附加附图的类型
	 */
	public static final int DOCPIC_IN_APPENDIX = 1; // 当文档类型为图片时,表示单篇文档的图片作为文档的附加附图

	public static final int DOCPIC_IN_CONTENT = 2; // 以内容字段的方式导入

	public static final int DOCPIC_IN_APD_AND_CON = 3; // 附加附图和内容字段

	public static final int DOCPIC_NONE = 0; // 未知

	// DOCUMENT内容为图片的宽度和高度限制
	public static final int MIN_WIDTH_PIC_IN_CONTENT = 600;

	/**
	 * Built-in counterparts of the default DOCCONTENTPIC_VALID_MIN_LIMIT value; validConPic reads
	 * its limits from configuration rather than from these constants.
	 */
	public static final int MIN_HEIGHT_PIC_IN_CONTENT = 400;

	/**
	 * Document表中的每一个属性名称将与表的字段名称相同，所以这里就不再一一定义。
	 */
	static String sContent = "";
	int m_currChnlId = 0;

	/**
	 * Explicit table override. When set it wins over the OTHERTABLE property in getOtherTableName,
	 * and getOtherTableName also caches the property value here.
	 */
	protected String m_sTableName = null;

	public void setDbTableName( String _sTableName ) {
		m_sTableName = _sTableName;
	}

	/**
	 * 根据WCMType，获取对应的数据库中的表名。
	 * 
	 * @return String 对应的数据库表名
	 */
	public String getDbTableName() {
		// A non-empty alternate table from getOtherTableName takes precedence; otherwise the fixed
		// WCMDOCUMENT table is used.
		String sOtherTableName = this.getOtherTableName();
		if( sOtherTableName != null && sOtherTableName.length() > 0 )
			return sOtherTableName;
		return DB_TABLE_NAME;
	}

	/**
	 * 获取对应数据库中主键字段的名称。
	 * 
	 * @return String 数据库中主键字段的名称
	 */
	public String getIdFieldName() {

		return DB_ID_NAME;
	}

	/**
	 * 根据OBJ_TYPE，获取当前对象的类型。
	 * 
	 * @return int 当前对象的类型
	 */
	public int getWCMType() {

		return OBJ_TYPE;
	}

	/**
	 * 获取文档的ID
	 * 
	 * @return int 文档的ID
	 */
	public int getDocId() {

		return getId();
	}

	/**
	 * 获取：文档是否被删除。
	 * 
	 * @return boolean 文档是否已删除
	 */
	public boolean isDeleted() {

		// Deletion is stored as a negative DOCSTATUS, so an unset status of 0 counts as not
		// deleted.
		return getStatusId() < 0;
	}

	/**
	 * 设置：文档是否被删除。
	 * 
	 * @param _bDeleted
	 *            是否已删除
	 * @return boolean 操作是否成功
	 */
	public boolean setDeleted( boolean _bDeleted ) throws WCMException {

		int nStatusId = getStatusId();

		// Returns false without writing when the sign of the status already matches the request.
		if( ((nStatusId < 0 ) == _bDeleted) )
			return false;

		// Negating flips the deleted flag and keeps the status: 3 becomes -3 on delete and -3
		// becomes 3 on restore. A status of 0 cannot be marked deleted, because -0 is still 0.
		return setStatus( -nStatusId );
	}

	/**
	 * 获取文档状态ID。
	 * 
	 * @return int 文档状态ID
	 */
	public int getStatusId() {

		return getPropertyAsInt( "DOCSTATUS", 0 );
	}

	/**
	 * 获取文档状态。
	 * 
	 * @return Status 文档状态对象
	 * @throws WCMException
	 */
	public Status getStatus() throws WCMException {
		int nStatusId = getStatusId();
		// Deleted documents store a negated id, so a stored -3 looks up status 3.
		if( nStatusId < 0 )
			nStatusId = (-nStatusId);
		return Status.findById( nStatusId );
	}

	/**
	 * 获取文档状态。
	 * 
	 * @return String 文档状态字符串
	 * @throws WCMException
	 */
	public String getStatusName() throws WCMException {

		// Status 0 means no status was set, so an empty name is returned instead of the unknown
		// label.
		if( getStatusId() == 0 )
			return "";

		Status docStatus = getStatus();

		if( docStatus == null )
			return I18NMessage.get( Document.class, "Document.label5", "未知" );
		else
			return docStatus.getDisp();
	}

	/**
	 * 设置文档状态显示。
	 * 
	 * @param _statusId
	 *            文档状态ID
	 * @return boolean 操作是否成功
	 */
	public boolean setStatus( int _statusId ) throws WCMException {
		return setProperty( "DOCSTATUS", _statusId );
	}

	/**
	 * 设置文档状态。
	 * 
	 * @param _status
	 *            文档状态对象
	 * @return boolean 操作是否成功
	 */
	public boolean setStatus( Status _status ) throws WCMException {
		return setStatus( _status, false );
	}

	/*
	 * 下面是删除状态的文档操作。
	 */
	public boolean setStatus( Status _status, boolean _bDeleted ) throws WCMException {
		if( (_status == null) || !_status.isValidInstance())
			throw new WCMException( 10, I18NMessage.get( Document.class, "Document.label6", "无效的状态对象(Document.setStatus)") );

		// Multiplying by -1 stores the deleted form directly: status 4 with _bDeleted true writes
		// -4.
		return setStatus( _status.getId() * (_bDeleted ? -1 : 1 ) );
	}

	/**
	 * 获取：文档的安全级别ID。
	 * 
	 * @return int 文档的安全级别ID
	 */
	public int getSecurityId() {
		return getPropertyAsInt( "DOCSECURITY", 0 );
	}

	/**
	 * 获取：文档的安全级别。
	 * 
	 * @return Security 文档的安全级别对象
	 * @throws WCMException
	 */
	public Security getSecurity() throws WCMException {
		return Security.findById( getSecurityId() );
	}

	/**
	 * 设置：文档安全级别ID。
	 * 
	 * @param _securityId
	 *            安全级别ID
	 * @return boolean 操作是否成功
	 */
	public boolean setSecurity( int _securityId ) throws WCMException {

		return setProperty( "DOCSECURITY", _securityId );
	}

	/**
	 * 设置：文档安全级别。
	 * 
	 * @param _security
	 *            文档安全级别对象
	 * @return boolean 操作是否成功
	 * @throws WCMException
	 */
	public boolean setSecurity( Security _security ) throws WCMException {
		if( (_security == null) || !_security.isValidInstance())
			throw new WCMException( 10, I18NMessage.get( Document.class, "Document.label7", "无效的安全级别对象(Document.setSecurity)") );

		return setSecurity( _security.getId() );
	}

	/**
	 * 获取：所属频道ID。
	 * 
	 * @return int 所属频道ID
	 */
	public int getChannelId() {

		int nChannelId = getPropertyAsInt( "DOCCHANNEL", 0 );

		// A negative DOCCHANNEL is reported as its absolute value, so -12 reads as channel 12. A
		// value of 0 means no channel, and isDraft treats that as a draft.
		return (nChannelId < 0 ? (-nChannelId) : nChannelId);
	}

	/* 与文档的频道有关的方法： */

	/**
	 * 获取：所属频道。
	 * 
	 * @return Channel 频道对象
	 * @throws WCMException
	 */
	public Channel getChannel() throws WCMException {
		return Channel.findById( getChannelId() );
	}

	/**
	 * 获取：所属频道的名称。
	 * 
	 * @return String 频道的名称
	 * @throws WCMException
	 */
	public String getChannelName() throws WCMException {

		if( getChannelId() == 0 )
			return "";

		Channel docChannel = getChannel();

		if( docChannel == null )
			return I18NMessage.get( Document.class, "Document.label8", "未知[" ) + getChannelId() + "]";
		else
			return docChannel.getName();
	}

	/**
	 * 设置：频道对象ID。
	 * 
	 * @param _channelId
	 *            频道ID
	 * @return boolean 操作是否成功
	 * @throws WCMException
	 */
	public boolean setChannel( int _channelId ) throws WCMException {

		return setProperty( "DOCCHANNEL", _channelId );
	}

	/**
	 * 设置：频道对象。
	 * 
	 * @param _channel
	 *            频道对象
	 * @return boolean 操作是否成功
	 * @throws WCMException
	 */
	public boolean setChannel( Channel _channel ) throws WCMException {
		if( (_channel == null) || !_channel.isValidInstance())
			throw new WCMException( 10, I18NMessage.get( Document.class, "Document.label9", "无效的频道对象(Document.setChannel)") );

		return setChannel( _channel.getId() );
	}

	/**
	 * 获取：文档来源ID。
	 * 
	 * @return int 来源ID
	 */
	public int getSourceId() {

		return getPropertyAsInt( "DOCSOURCE", 0 );
	}

	/**
	 * 获取：文档来源。
	 * 
	 * @return Source 文档来源对象
	 * @throws WCMException
	 */
	public Source getSource() throws WCMException {

		return Source.findById( getSourceId() );
	}

	/**
	 * 设置：文档来源ID（其是一个可选属性）。
	 * 
	 * @param _sourceId
	 *            来源ID
	 * @return boolean 操作是否成功
	 * @throws WCMException
	 */
	public boolean setSource( int _sourceId ) throws WCMException {

		return setProperty( "DOCSOURCE", _sourceId );
	}

	/**
	 * 设置：文档来源。
	 * 
	 * @param _source
	 *            来源对象
	 * @return boolean 操作是否成功
	 * @throws WCMException
	 */
	public boolean setSource( Source _source ) throws WCMException {

		if( (_source == null) || !_source.isValidInstance())
			throw new WCMException( 10, I18NMessage.get( Document.class, "Document.label10", "无效的来源对象(Document.setSource)") );

		return setSource( _source.getId() );
	}

	/**
	 * 获取：文档有效时间。
	 * 
	 * @return CMyDateTime 文档有效时间（日期时间类型）
	 */
	public CMyDateTime getValidTime() {

		// The cast expects DOCVALID to hold a CMyDateTime or null; any other stored type throws
		// ClassCastException.
		return (CMyDateTime) getProperty( "DOCVALID" );
	}

	/**
	 * 设置：文档有效时间。
	 * 
	 * @param _valid
	 *            有效时间
	 * @return boolean 操作是否成功
	 * @throws WCMException
	 */
	public boolean setValidTime( CMyDateTime _valid ) throws WCMException {

		return setProperty( "DOCVALID", _valid );
	}

	/**
	 * 获取：文档编辑者名称。
	 * 
	 * @return String 编辑者的用户名
	 */
	public String getEditorName() {

		return (String) getProperty( "DOCEDITOR" );
	}

	/**
	 * 获取：文档编辑者。
	 * 
	 * @return User 编辑者用户对象
	 */
	public User getEditor() {

		return User.findByName( getEditorName() );
	}

	/**
	 * 设置：文档编辑者用户名。
	 * 
	 * @param _editorName
	 *            文档编辑者用户名称
	 * @return boolean 操作是否成功
	 * @throws WCMException
	 */
	public boolean setEditor( String _editorName ) throws WCMException {

		return setProperty( "DOCEDITOR", _editorName );
	}

	/**
	 * 设置：文档责任编辑。
	 * 
	 * @param _editor
	 *            责任编辑
	 * @return boolean 操作是否成功
	 * @throws WCMException
	 */
	public boolean setEditor( User _editor ) throws WCMException {
		if( (_editor == null) || !_editor.isValidInstance())
			throw new WCMException( 10, I18NMessage.get( Document.class, "Document.label11", "无效的用户对象(Document.setEditor)") );

		return setEditor( _editor.getName() );
	}

	/**
	 * 获取：审核者(用户)的名称。
	 * 
	 * @return String 审核者的用户名
	 */
	public String getAuditorName() {

		return (String) getProperty( "DOCAUDITOR" );
	}

	/**
	 * 获取：文档审核者对象。
	 * 
	 * @return User 审核者用户对象
	 */
	public User getAuditor() {

		return User.findByName( getAuditorName() );
	}

	/**
	 * 设置：文档审核者用户名。
	 * 
	 * @param _auditorName
	 *            文档审核者用户名称
	 * @return boolean 操作是否成功
	 * @throws WCMException
	 */
	public boolean setAuditor( String _auditorName ) throws WCMException {

		return setProperty( "DOCAUDITOR", _auditorName );
	}

	/**
	 * 设置：文档审核者。
	 * 
	 * @param _auditor
	 *            审核者
	 * @return boolean 操作是否成功
	 * @throws WCMException
	 */
	public boolean setAuditor( User _auditor ) throws WCMException {
		if( (_auditor == null) || !_auditor.isValidInstance())
			throw new WCMException( 10, I18NMessage.get( Document.class, "Document.label12", "无效的用户对象(Document.setAuditor)") );

		return setAuditor( _auditor.getName() );
	}

	/**
	 * 获取：文档标志。
	 * 
	 * @return int 文档标志
	 */
	public int getFlag() {

		return getPropertyAsInt( "DOCFLAG", 0 );

	}

	/**
	 * 设置：文档标志。
	 * 
	 * @param _flag
	 *            文档标志（用户可自定义）
	 * @return boolean 操作是否成功
	 * @throws WCMException
	 */
	public boolean setFlag( int _flag ) throws WCMException {

		return setProperty( "DOCFLAG", _flag );
	}

	/**
	 * 获得文档的统计次数。
	 * 
	 * @return
	 */
	public int getHitsCount() {

		return getPropertyAsInt( "HITSCOUNT", 0 );
	}

	/**
	 * 设置文档的统计次数。
	 * 
	 * @param _hitsCount
	 * @return
	 * @throws WCMException
	 */
	public boolean setHitsCount( int _hitsCount ) throws WCMException {
		return setProperty( "HITSCOUNT", _hitsCount );
	}

	/**
	 * 获取：文档类型。
	 * 
	 * @return int 文档类型
	 */
	public int getType() {

		return getPropertyAsInt( "DOCTYPE", 0 );
	}

	/**
	 * 获取：文档类型字符串。
	 * 
	 * @return String 文档类型字符串
	 */
	public String getTypeString() {
		return Document.getTypeString( getType() );
	}

	/**
	 * 设置：文档类型。
	 * 
	 * @param _type
	 *            文档类型
	 * @return boolean 操作是否成功
	 * @throws WCMException
	 */
	public boolean setType( int _type ) throws WCMException {
		// Only the four DOC_TYPE codes pass. TYPE_PIC (50) and TYPE_VIDEO (60) throw code 10 here,
		// although validateAdd and validateEdit accept them when DOCTYPE arrives by another route.
		if( !((_type == DOC_TYPE_NORMAL) || (_type == DOC_TYPE_HTML) ||
				(_type == DOC_TYPE_LINK) || (_type == DOC_TYPE_FILE )))
			throw new WCMException( 10, I18NMessage.get( Document.class, "Document.label13", "无效的文档类型(Document.setType)") );

		return setProperty( "DOCTYPE", _type );
	}

	/**
	 * 获取：文档类别ID。
	 * 
	 * @return int 文档类别ID
	 */
	public int getKindId() {

		return getPropertyAsInt( "DOCKIND", 0 );
	}

	/**
	 * 获取：文档类别。
	 * 
	 * @return DocKind 文档类别
	 * @throws WCMException
	 */
	public DocKind getKind() throws WCMException {

		return DocKind.findById( getKindId() );
	}

	/**
	 * 设置：文档类别ID。
	 * 
	 * @param _kindId
	 *            文档类别ID
	 * @return boolean 操作是否成功
	 * @throws WCMException
	 */
	public boolean setKind( int _kindId ) throws WCMException {

		return setProperty( "DOCKIND", _kindId );
	}

	/**
	 * 设置：文档类别。
	 * 
	 * @param _docKind
	 *            文档类别
	 * @return boolean 操作是否成功
	 * @throws WCMException
	 */
	public boolean setKind( DocKind _docKind ) throws WCMException {
		if( (_docKind == null) || !_docKind.isValidInstance())
			throw new WCMException( 10, I18NMessage.get( Document.class, "Document.label14", "无效的文档类别(Document.setKind)") );

		return setKind( _docKind.getId() );
	}

	/**
	 * 获取：文档标题。
	 * 
	 * @return String 文档标题
	 */
	public String getTitle() {
		return (String) getProperty( "DOCTITLE" );
	}

	/**
	 * 设置：文档标题。
	 * 
	 * @param _title
	 *            标题
	 * @return boolean 操作是否成功
	 * @throws WCMException
	 */
	public boolean setTitle( String _title ) throws WCMException {
		boolean bResult = setProperty( "DOCTITLE", _title );
		return bResult;
	}

	/**
	 * 获取：文档副标题。
	 * 
	 * @return String 文档副标题
	 */
	public String getSubTitle() {
		return (String) getProperty( "SUBDOCTITLE" );
	}

	/**
	 * 设置：文档副标题。
	 * 
	 * @param _title
	 *            副标题
	 * @return boolean 操作是否成功
	 * @throws WCMException
	 */
	public boolean setSubTitle( String _title ) throws WCMException {
		return setProperty( "SUBDOCTITLE", _title );
	}

	/**
	 * @return
	 */
	public String getTitleColor() {
		return (String) getProperty( "TitleColor" );
	}

	/**
	 * @param _titleColor
	 */
	public boolean setTitleColor( String _titleColor ) throws WCMException {
		return setProperty( "TitleColor", _titleColor );
	}

	/**
	 * 获取：文档相关人物。
	 * 
	 * @return String 相关人物
	 */
	public String getPeople() {
		return (String) getProperty( "DOCPEOPLE" );
	}

	/**
	 * 设置：文档相关人物。
	 * 
	 * @param _people
	 *            文档相关人物
	 * @return boolean 操作是否成功
	 * @throws WCMException
	 */
	public boolean setPeople( String _people ) throws WCMException {
		return setProperty( "DOCPEOPLE", _people );
	}

	/**
	 * 获取：文档采写地点。
	 * 
	 * @return String 采写地点
	 */
	public String getPlace() {
		return (String) getProperty( "DOCPLACE" );
	}

	/**
	 * 设置：文档采写地点。
	 * 
	 * @param _place
	 *            采写地点
	 * @return boolean 操作是否成功
	 * @throws WCMException
	 */
	public boolean setPlace( String _place ) throws WCMException {
		return setProperty( "DOCPLACE", _place );
	}

	/**
	 * 获取：作者（姓名）。
	 * 
	 * @return String 作者的姓名
	 */
	public String getAuthorName() {

		return (String) getProperty( "DOCAUTHOR" );
	}

	/**
	 * 设置：作者（姓名）。
	 * 
	 * @param _authorName
	 *            作者姓名
	 * @return boolean 操作是否成功
	 * @throws WCMException
	 */
	public boolean setAuthor( String _authorName ) throws WCMException {

		return setProperty( "DOCAUTHOR", _authorName );
	}

	/**
	 * 获得：文档的发布后的URL。
	 * 
	 * @return
	 */
	public String getPubURL() {
		return (String) getProperty( "DOCPUBURL" );
	}

	/**
	 * 设置：文档的发布后的URL。
	 * 
	 * @param _pubUrl
	 * @return
	 */
	public boolean setPubURL( String _pubUrl ) throws WCMException {
		return setProperty( "DOCPUBURL", _pubUrl );
	}

	/**
	 * 获取：文档正文。
	 * 
	 * @return String 文档正文
	 */
	public String getContent() {
		// When DOCCONTENT is missing from getProperties(true), the text is loaded from the
		// database on first access. A load failure is logged and rethrown as an unchecked
		// RuntimeException that carries the stack text.
		if( !getProperties( true ).containsKey( "DOCCONTENT" ))
		{
			try
			{
				this.loadTextsFromDB( "DOCCONTENT" );
			}catch( Exception e )
			{
				logger.error( I18NMessage.get( Document.class, "Document.label15", "载入[" ) + this +
						I18NMessage.get( Document.class, "Document.label16", "] DOCONTENT 属性失败！" ));
				throw new RuntimeException( I18NMessage.get( Document.class, "Document.label15", "载入[" ) + this +
						I18NMessage.get( Document.class, "Document.label17", "] DOCONTENT 属性失败！\n")+ CMyException.getStackTraceText( e ));
			}
		}
		return getPropertyAsString( "DOCCONTENT" );
	}

	/**
	 * 设置：文档正文。
	 * 
	 * @param _content
	 *            文档正文
	 * @return boolean 操作是否成功
	 * @throws WCMException
	 */
	public boolean setContent( String _content ) throws WCMException {

		// The content is wrapped in a CDBText tagged with the current database type. isValid later
		// reads that CDBText back to compute DOCWORDSCOUNT.
		return setProperty( "DOCCONTENT", new CDBText( getDBManager().getDBTypeAsInt(), _content ));
	}

	/**
	 * 获取：文档字数。
	 * 
	 * @return int 文档字数
	 */
	public int getWordsCount() {

		return getPropertyAsInt( "DOCWORDSCOUNT", 0 );
	}

	/**
	 * 获取：Html正文。
	 * 
	 * @return String Html正文
	 */
	public String getHtmlContent() {
		// Same lazy load as getContent, applied to DOCHTMLCON.
		if( !getProperties( true ).containsKey( "DOCHTMLCON" ))
		{
			try
			{
				this.loadTextsFromDB( "DOCHTMLCON" );
			}catch( Exception e )
			{
				logger.error( I18NMessage.get( Document.class, "Document.label15", "载入[" ) + this +
						I18NMessage.get( Document.class, "Document.label18", "] DOCHTMLCON 属性失败！" ));
				throw new RuntimeException( I18NMessage.get( Document.class, "Document.label15", "载入[" ) + this +
						I18NMessage.get( Document.class, "Document.label19", "] DOCHTMLCON 属性失败！\n")+ CMyException.getStackTraceText( e ));
			}

		}
		return getPropertyAsString( "DOCHTMLCON" );
	}

	/**
	 * 设置：Html正文。
	 * 
	 * @param _sHtmlContent
	 *            Html正文
	 * @return boolean 操作是否成功
	 * @throws WCMException
	 */
	public boolean setHtmlContent( String _sHtmlContent ) throws WCMException {
		return setTextProperty( "DOCHTMLCON", _sHtmlContent );
	}

	/**
	 * 获取：文档摘要。
	 * 
	 * @return String 文档摘要
	 */
	public String getAbstract() {
		return getPropertyAsString( "DOCABSTRACT" );
	}

	/**
	 * 设置：文档摘要。
	 * 
	 * @param _abstract
	 *            文档摘要
	 * @return boolean 操作是否成功
	 */
	public boolean setAbstract( String _abstract ) throws WCMException {
		return setPropertyWithString( "DOCABSTRACT", _abstract );
	}

	/**
	 * 获取：关键字组（关键字以分号区间）。
	 * 
	 * @return String 关键字组
	 */
	public String getKeywords() {
		return (String) getProperty( "DOCKEYWORDS" );
	}

	/**
	 * 设置：关键字组（关键字以分号区间）。
	 * 
	 * @param _keywords
	 *            关键字组（关键字以分号区间）
	 * @return boolean 操作是否成功
	 * @throws WCMException
	 */
	public boolean setKeywords( String _keywords ) throws WCMException {
		return setProperty( "DOCKEYWORDS", _keywords );
	}

	/**
	 * 获取：相关词。
	 * 
	 * @return String 相关词
	 */
	public String getRelateWords() {
		return (String) getProperty( "DOCRELWORDS" );
	}

	/**
	 * 设置：相关词。
	 * @param _relateWords
	 *            相关词
	 * @return boolean 操作是否成功
	 * @throws WCMException
	 */
	public boolean setRelateWords( String _relateWords ) throws WCMException {
		return setProperty( "DOCRELWORDS", _relateWords );
	}

	/**
	 * 获取：录入时间(日期时间类型)。
	 * 
	 * @return CMyDateTime 录入时间
	 */
	public CMyDateTime getPubTime() {
		return (CMyDateTime) getProperty( "DOCPUBTIME" );

	}

	/**
	 * 设置：录入时间。
	 * 
	 * @param _pubTime
	 *            录入时间
	 * @return boolean 操作是否成功
	 * @throws WCMException
	 */
	public boolean setPubTime( CMyDateTime _pubTime ) throws WCMException {
		return setProperty( "DOCPUBTIME", _pubTime );
	}

	/**
	 * 获取：发布时间(日期时间类型)。
	 * 
	 * @return CMyDateTime 发布时间
	 */
	public CMyDateTime getReleaseTime() {
		return (CMyDateTime) getProperty( "DOCRELTIME" );
	}

	/**
	 * 设置：发布时间。
	 * 
	 * @param _releaseTime
	 *            发布时间
	 * @return boolean 操作是否成功
	 * @throws WCMException
	 */
	public boolean setReleaseTime( CMyDateTime _releaseTime ) throws WCMException {
		return setProperty( "DOCRELTIME", _releaseTime );
	}

	/**
	 * 获取：该文档上调向的对象ID。
	 * 
	 * @return int
	 */
	public int getOutUpId() {
		return getPropertyAsInt( "DOCOUTUPID", 0 );
	}

	/**
	 * 设置：该文档上调向的对象ID。
	 * 
	 * @param _outUpId
	 *            上调向的对象ID
	 * @return boolean
	 */
	public boolean setOutUpId( int _outUpId ) throws WCMException {
		return setProperty( "DOCOUTUPID", _outUpId );
	}

	/**
	 * 判断该文档是否被上调向了外部对象。
	 * 
	 * @return boolean
	 */
	public boolean isOutUp() {
		// Any positive DOCOUTUPID counts; 0 or a negative id makes isOutUp false.
		return (getOutUpId() > 0);
	}

	/**
	 * 获得指定文档的版本号
	 * 
	 * @return int 版本号
	 */
	public int getVersion() {
		return getPropertyAsInt( "DOCVERSION", 0 );
	}

	/**
	 * 设置版本号
	 * 
	 * @param _nVersion
	 *            版本号
	 */
	public boolean setVersion( int _nVersion ) throws WCMException {
		return setProperty( "DOCVERSION", _nVersion );
	}
	
	
	/**
	 * 指定右键定义是否系统默认
	 * 
	 * @return boolean 
	 */
	public boolean isRightDefined() {
		// setRightDefined stores a boolean, but the value is read back here as an int, so any
		// value above 0 means true.
		return getPropertyAsInt( "RightDefined", 0 ) > 0;
	}

	/**
	 * 设置右键定义是否系统默认
	 * 
	 * @param _bSysDefined
	 * 
	 */
	public boolean setRightDefined( boolean _bSysDefined ) throws WCMException {
		return setProperty( "RightDefined", _bSysDefined );
	}
	
	
	/**
	 * 指定文档是否有附图
	 * 
	 * @return int 
	 */
	public int getAttachPic() {
		return getPropertyAsInt( "AttachPic", 0 );
	}

	/**
	 * 文档是否有附图
	 * 
	 * @return true=有,false=没有
	 */
	public boolean isAttachPic() {
		return getPropertyAsInt( "AttachPic", 0 ) > 0;
	}
	
	
	
	/**
	 * 设置文档附图摸式
	 * 
	 * @param _nAttachPic
	 * 
	 */
	public boolean setAttachPic( int _nAttachPic ) throws WCMException {
		return setProperty( "AttachPic", _nAttachPic);
	}
	
	/**
	 * 设置是否有附图
	 * 
	 * @param _nAttachPic 
	 * 
	 */
	public boolean isAttachPic( int _nAttachPic) throws WCMException {
		// Writes AttachPic and returns setProperty's result, exactly like setAttachPic.
		return setProperty( "AttachPic", _nAttachPic);
	}
	
	/**
	 * 这些都根据对象的属性是否被更改来进行处理，如果属性没有更改，
	 * 就不对属性进行处理，也不记录到数据库中。
	 * 
	 * @return boolean
	 * @throws WCMException
	 */
	public boolean isValid() throws WCMException {
		CDBText txtContent = null;
		// For new documents, the word count is reset and optional numeric fields get 0 defaults
		// before validateAdd runs; validateAdd may throw.
		if( isAddMode() ) {
			setProperty( "DOCWORDSCOUNT", 0L );
			if( (getProperty( "DOCKIND" ) == null) )
				setKind( 0 );

			if( (getProperty( "DOCOUTUPID" ) == null) )
				setProperty( "DOCOUTUPID", 0L );

			validateAdd();
			// In add mode the whole DOCCONTENT value is read. In edit mode only a pending change
			// is read, so an edit that leaves the content alone keeps the old word count.
			txtContent = (CDBText) getProperty( "DOCCONTENT" );
		} else {
			validateEdit();
			txtContent = (CDBText) getNewProperty( "DOCCONTENT" );
		}

		// The word count becomes the length reported by the CDBText. When no content is found, the
		// value set earlier stays.
		if( txtContent != null )
			setProperty( "DOCWORDSCOUNT", txtContent.getLength() );

		// OperTime is stamped on every validation that does not throw, whether add or edit.
		setProperty( "OperTime", CMyDateTime.now() );

		return true;

	}//end: isValid();
	private boolean isHTMLBody()
	{
		if(!this.isAddMode() && this.isChangeProperty( "DOCTYPE" )){
			return getNewPropertyAsInt("DOCTYPE",TYPE_HTML) == TYPE_HTML;
		}else{
			return getType() == TYPE_HTML;
		}
	}
	
	private void validateAdd() throws WCMException
	{
		// Defaults for required columns: channel 0 (draft), TYPE_NORMAL, status 1, security 0 and
		// source 0.
		if((getProperty( "DOCCHANNEL" ) == null) )
			setChannel( 0 );

		if( (getProperty( "DOCTYPE" ) == null) )
			setType( Document.TYPE_NORMAL );

		if( (getProperty( "DOCSTATUS" ) == null) )
			setStatus( 1 );

		if( (getProperty( "DOCSECURITY" ) == null))
			setSecurity( 0 );

		if( (getProperty( "DOCSOURCE" ) == null) )
			setSource( 0 );
		// 发布时间
		String docRelTime = String.valueOf( getProperty( "DOCRELTIME" )).trim();
		if( "null".equalsIgnoreCase( docRelTime ) || docRelTime.length() == 0 )
			this.setReleaseTime( CMyDateTime.now() );
		// SiteId and SrcSiteId come from the document's channel. Any exception in the lookup is
		// swallowed; if it happens before getSiteId returns, nSiteId stays 0 and neither field is
		// written.
		int nSiteId = 0;
		try
		{
			int nDocChannel = this.getPropertyAsInt( "DocChannel", 0 );
			Channel oChannel = Channel.findById( nDocChannel );
			nSiteId = oChannel.getSiteId();
			// An existing SrcSiteId is kept, while SiteId is always overwritten with the channel's
			// site.
			if( getPropertyAsInt( "SrcSiteId", 0 ) == 0 )
				setProperty( "SrcSiteId", nSiteId );
			this.setProperty( "SiteId", nSiteId );
		}catch( Exception e )
		{}

		// The keywords are written back before separators are normalized. The normalized copy
		// below is used only to split the string and count keywords.
		String sKeywords = getFinalPropertyAsString( "DOCKEYWORDS" );
		this.setKeywords( sKeywords );
		
		if(!CMyString.isEmpty( sKeywords )){
		
			// Sites listed in NOT_REPLACE_KEYWORDS_FROM_SITEIDS keep their separators. Elsewhere,
			// with EN_PHRASES_KEYWORDS true, only the enumeration comma, ASCII comma, full-width
			// semicolon and full-width comma become semicolons, so English phrases keep their
			// spaces; otherwise whitespace is a separator too. For example, a,b c becomes a;b c in
			// the first case and a;b;c in the second.
			boolean bReplaceKeyWords = this.isReplaceKeywordsFromSiteid(nSiteId);
			Boolean bIsEnPhrases = ConfigServer.getServer().getSysConfigValue("EN_PHRASES_KEYWORDS","false").trim().equalsIgnoreCase("true")?true:false;
			
			if(bReplaceKeyWords)
			{
				
				if(bIsEnPhrases)
					sKeywords = sKeywords.replaceAll("[、,；，]", ";");
				else
					sKeywords = sKeywords.replaceAll("[\\s, 、, ,, ；, ，]", ";");
			}
			
			// Each piece, including empty ones made by adjacent separators, is looked up by exact
			// KNAME. The first match gets KFREQ+1 and is saved immediately, so the counts change
			// even if the title or content checks below then throw.
			String [] aNewKeywords = sKeywords.split(";");
			for( int i = 0; i < aNewKeywords.length; i++ )
			{
				WCMFilter ofilter = new WCMFilter("","KNAME=?","");
				ofilter.addSearchValues(aNewKeywords[i]);
				Keywords currKeywords = Keywords.openWCMObjs(null,ofilter);
				if( currKeywords != null && currKeywords.size() > 0 )
				{
					Keyword currKeyword = (Keyword) currKeywords.getAt( 0 );
					currKeyword.setKFREQ(currKeyword.getKFREQ()+1);
					currKeyword.save();
				}
			}

		}
		// 文档标题不得为空
		if(CMyString.isEmpty(this.getTitle()) )
		{
			throw new WCMException( 1106,
					I18NMessage.get( Document.class, "Document.label20",
							"属性Title没有设置(Document.isValid)" ));
		}

		// With no source id, a non-blank DOCSOURCENAME is turned into an id through
		// String.hashCode, which can be negative; that id is not checked against Source.
		if( getSourceId() == 0 )
		{
			String sDocSourceName = getPropertyAsString( "DOCSOURCENAME" );
			if( (sDocSourceName != null) && (sDocSourceName.trim().length() > 0) )
				this.setProperty( "DOCSOURCE", sDocSourceName.hashCode() );
		}

		// Each type decides which text fields must exist and derives DOCPUBHTMLCON from them.
		// Link, file, picture and video documents need no text.
		int nDocType = this.getType();
		switch( nDocType )
		{
			case DOC_TYPE_NORMAL:
				// A plain document without DOCCONTENT takes the raw DOCHTMLCON text as its
				// content; with neither field set, error 1106 is raised.
				if(getProperty( "DOCCONTENT") ==null){
					// 如果没有设置正文，但是设置了DOCHTMLCON，那么使用DOCHTMLCON作为其正文
					if(getProperty( "DOCHTMLCON") == null){
						throw new WCMException( 1106,
								I18NMessage.get( Document.class, "Document.label22",
										"没有设置正文！" ));
					}else{
						this.setContent( getPropertyAsString( "DOCHTMLCON" ) );
					}
				}

				if(isInfoviewDocument())  //DOCFLAG大于0时对正文进行转换
				{
					this.setContent(HTMLContent.saveHtmlContent( getContent()));
				}
				
				// The published HTML of a plain document is its content as it stands after the
				// optional conversion above.
				this.setPubHtmlContent(this.getContent());
				break;

			case DOC_TYPE_HTML:
				if( getProperty( "DOCHTMLCON" ) == null )
					throw new WCMException( 1106,
							I18NMessage.get( Document.class, "Document.label21",
									"没有设置HTML正文！" ));
				
				// The HTML is normalized by saveHtmlContent and stored back before being copied to
				// DOCPUBHTMLCON, so both fields hold the normalized text.
				this.setHtmlContent( HTMLContent.saveHtmlContent(this.getHtmlContent()) );
				this.setPubHtmlContent( this.getHtmlContent() );
				
				// Plain content is derived from the HTML with innerText only when none was
				// supplied.
				if(CMyString.isEmpty(getContent()))
					this.setContent( CMyString.innerText( this.getHtmlContent() ));
				break;

			case DOC_TYPE_LINK:
				break;

			case DOC_TYPE_FILE:
				break;
			
			case Document.TYPE_PIC:
				break;
				
			case Document.TYPE_VIDEO:
				break;
				
			default:
				throw new WCMException( 10, I18NMessage.get( Document.class, "Document.label23",
				                                                                                "设置的Type无效！" ));
		}
		
	}

	private boolean isInfoviewDocument()
	{
		// Any DOCFLAG above 0 selects the conversion path in validateAdd and validateEdit;
		// FLAG_UNKNOWN (-1) and FLAG_DEFAULT (0) do not.
		return this.getFlag() > 0;
	}
	private void validateEdit() throws WCMException
	{
		// 判断其中对象属性是否存在改变。
		if( !this.isModified() )
			throw new WCMException( 1107, I18NMessage.get( Document.class, "Document.label24",
			                                                                              "对象属性没有更改(Document.isValid)" ));

		// 关键字组的处理：将分隔符统一转换为分号
		String sKeywords = getFinalPropertyAsString( "DOCKEYWORDS" );

		if( !CMyString.isEmpty( sKeywords ) )
		{
			// Separator normalization defaults to on; the site exclusion list is consulted only
			// when SiteId is non-zero.
			boolean bReplaceKeyWords = true;
			int nSiteId = this.getPropertyAsInt( "SiteId", 0 );
			if(nSiteId != 0)
				bReplaceKeyWords = this.isReplaceKeywordsFromSiteid(nSiteId);
			
			Boolean bIsEnPhrases = ConfigServer.getServer().getSysConfigValue("EN_PHRASES_KEYWORDS","false").trim().equalsIgnoreCase("true")?true:false;
			
			if(bReplaceKeyWords)
			{
				
				if(bIsEnPhrases)
					 sKeywords = sKeywords.replaceAll("[、,；，]", ";");
				else
					sKeywords = sKeywords.replaceAll("[\\s, 、, ,, ；, ，]", ";");
			}
			// The stored, pre-edit keyword string is the baseline, and a new piece is counted only
			// when it is not a substring of it. With old news;sports, the pieces sports and sport
			// are skipped, while weather gets KFREQ+1.
			String sOldkeywords = CMyString.showNull( getProperty( "DOCKEYWORDS" )==null?"":getProperty( "DOCKEYWORDS" ).toString() );
			String [] aNewKeywords = sKeywords.split(";");
			for( int i = 0; i < aNewKeywords.length; i++ )
			{
				boolean bNotContain=false;
				if(sOldkeywords.indexOf(aNewKeywords[i]) >-1) bNotContain=false;
				else bNotContain=true;
				if(bNotContain){
					WCMFilter ofilter = new WCMFilter("","KNAME=?","");
					ofilter.addSearchValues(aNewKeywords[i]);
					Keywords currKeywords = Keywords.openWCMObjs(null,ofilter);
					if( currKeywords != null && currKeywords.size() > 0 )
					{
						Keyword currKeyword = (Keyword) currKeywords.getAt( 0 );
						currKeyword.setKFREQ(currKeyword.getKFREQ()+1);
						currKeyword.save();
					}
				}
			}


			// Unlike validateAdd, edit mode stores the normalized keyword string.
			this.setKeywords( sKeywords);
		}

		// When the pending DOCSOURCE reads as 0, it becomes the hashCode of a non-blank pending
		// DOCSOURCENAME, or is explicitly reset to 0.
		if( this.getNewPropertyAsInt( "DOCSOURCE", 0 ) == 0 )
		{
			String sDocSourceName = this.getNewPropertyAsString( "DOCSOURCENAME" );
			if( (sDocSourceName != null) && (sDocSourceName.trim().length() > 0) )
				this.setProperty( "DOCSOURCE", sDocSourceName.hashCode() );
			else
				this.setProperty( "DOCSOURCE", 0L );
		}

		// A pending type change is validated against its new value, which defaults to TYPE_HTML
		// when no int value is pending; otherwise the stored type is used.
		boolean bChangeDocType = this.isChangeProperty( "DOCTYPE" );
		int nDocType = 0;
		if( bChangeDocType )
			nDocType = getNewPropertyAsInt( "DOCTYPE", Document.TYPE_HTML );
		else
			nDocType = getType();

		switch( nDocType )
		{
			case DOC_TYPE_NORMAL:
				Object oContent = getNewProperty( "DOCCONTENT" );
				// Switching to the normal type requires new content (error 1106). If the type is
				// unchanged and the content is not edited, the method returns early and
				// DOCPUBHTMLCON stays as it was.
				if( bChangeDocType && (oContent == null) )
					throw new WCMException( 1106,
							I18NMessage.get( Document.class, "Document.label22",
									"没有设置正文！" ));
				 else if( oContent == null )
					 return;
				if(isInfoviewDocument())
				{
					// With DOCFLAG above 0, the new content is converted and that result becomes
					// the published HTML; otherwise the raw new content is published.
					this.setContent(HTMLContent.saveHtmlContent( oContent.toString()));
					this.setPubHtmlContent(this.getContent());
				}else{
					this.setPubHtmlContent(oContent.toString());
				}
				break;

			case DOC_TYPE_HTML:
				Object oHTMLCon = getNewProperty( "DOCHTMLCON" );

				// Switching to HTML requires new HTML (error 1106); an unchanged type with
				// unedited HTML returns early and leaves every text field alone.
				if( bChangeDocType && (oHTMLCon == null) )
				{
					throw new WCMException( 1106,
							I18NMessage.get( Document.class, "Document.label21",
									"没有设置HTML正文！" ));
				} else if( oHTMLCon == null )
				{
					return;
				}
				// content为空时，将HTML转换成文本作为content
				String sHTMLCon = HTMLContent.saveHtmlContent( oHTMLCon.toString());
				this.setContent(getNewPropertyAsString( "DOCCONTENT" ));
				this.setHtmlContent( sHTMLCon );
				this.setPubHtmlContent(sHTMLCon);
				if (CMyString.isEmpty(getNewPropertyAsString( "DOCCONTENT" )))
					this.setContent( CMyString.innerText( sHTMLCon ));
				break;

			case DOC_TYPE_LINK:
				break;

			case DOC_TYPE_FILE:
				break;
			case Document.TYPE_PIC:
				break;
				
			case Document.TYPE_VIDEO:
				break;
			default:
				throw new WCMException( 10, I18NMessage.get( Document.class, "Document.label23",
				                                                                                "设置的Type无效！" ));
		}
	}

	/**
	 * 返回：当前文档是否是草稿箱的文档。
	 * 
	 * @return boolean 是否是草稿
	 */
	public boolean isDraft() {
		return getChannelId() == 0;
	}

	/**
	 * Delegates to the inherited id allocation, synchronized on this instance.
	 */
	protected synchronized int getNextId( Connection _oConn ) throws WCMException {
		int nNextId = super.getNextId( _oConn );
		return nNextId;
	}

	/**
	 * 判断当前对象是否是文档。<br>
	 * 目前，如果CMSObj所对应的表格名称为WCMDocument，那么被认为是文档对象。
	 * @return boolean 是否是文档
	 */
	public boolean isDocumentObject()
	{
		// The comparison is case-insensitive, so wcmdocument also counts; any alternate table from
		// getOtherTableName makes the result false.
		return this.getDbTableName().compareToIgnoreCase( Document.DB_TABLE_NAME) == 0;
	}

	/**
	 * 文档的空回收：将文档的状态更改为已逻辑删除状态
	 * 
	 * @param _currUser
	 * @return boolean 操作是否成功
	 * @throws WCMException
	 */
	public boolean logicalDelete( User _currUser ) throws WCMException {
		return this.doLogicalDelete( _currUser, true );
	}

	/**
	 * 文档的空回收中恢复数据
	 * 
	 * @param _currUser
	 * @return boolean
	 * @throws WCMException
	 */
	public boolean logicalUndelete( User _currUser ) throws WCMException {
		return this.doLogicalDelete( _currUser, false );
	}

	/**
	 * 逻辑删除/恢复文档。要求当前用户对该文档有编辑权限。
	 * 
	 * @param _currUser
	 *            当前用户
	 * @param _bDeleted
	 *            当前文档的逻辑删除状态（删除/恢复）
	 * @return boolean
	 * @throws WCMException
	 */
	private boolean doLogicalDelete( User _currUser, boolean _bDeleted ) throws WCMException {
		// Objects that are not valid instances return false. A document already in the requested
		// state returns true without touching the database.
		if( !this.isValidInstance() )
			return false;

		boolean bLockedByMe = false;
		try
		{
			if( this.isDeleted() == _bDeleted )
				return true;
			// A user without edit rights gets false, not an exception.
			if( !canEdit( _currUser ))
				return false;
			// From here on, any failure calls cancelUpdate before the exception is wrapped as code
			// 1100; errors from cancelUpdate itself are dropped.
			bLockedByMe = true;
			this.setDeleted( _bDeleted );

			this.update( _currUser );

			return true;
		}catch( Exception ex )
		{
			if( bLockedByMe )
			{
				try
				{
					this.cancelUpdate( _currUser );
				}catch( Exception e )
				{}
			}
			throw new WCMException( 1100, I18NMessage.get( Document.class, "Document.label25",
			                                                                                    "逻辑删除文档失败（Document.logicalDelete）" ), ex );
		}
	}

	public boolean g_bXMLforTRS = false;

	public boolean m_bXMLOnlySelf = false;

	
	/* 与点击次数等有关的方法： */
	
	/**
	 * 更新该文档的点击次数。如果当前用户已经点击过该文档，那么不累计次数。
	 * 
	 * @param _currUser 当前用户。
	 */
	public void updateHitsCount(User _currUser) throws Exception {
		// A null user records nothing. The condition doubles single quotes in the user name before
		// embedding it, so a'b becomes a''b.
		if(_currUser==null)
			return;

		String sContintion = "ObjType="+Document.OBJ_TYPE+"  and ObjId="+getId()+" and CrUser='"+String.valueOf(_currUser.getName()).replace("'", "''")+"'";
		HitsCount aHitsCount = new HitsCount();
		// Each user is counted once per document: when a HitsCount row for this object type, id
		// and user exists, nothing changes. Otherwise a row is inserted first, then the HitsCount
		// column is incremented in SQL; the in-memory HITSCOUNT property is not updated.
		if (!aHitsCount.checkExists(sContintion))
		{
			try {
				HitsCounts aHitsCounts = new HitsCounts(_currUser,1,1);
				aHitsCount = (HitsCount)aHitsCounts.addNew();
				aHitsCount.setObjType(Document.OBJ_TYPE);
				aHitsCount.setObjId(getId());
				aHitsCount.setCrUser(_currUser);
				aHitsCount.setProperty("CRTIME",CMyDateTime.now());
				aHitsCounts.update();
				aHitsCounts.clear();

				aHitsCount = null;
				
			} catch (Exception ex) {
				throw new WCMException(1100,
						I18NMessage.get( Document.class, "Document.label26", "插入当前用户的点击记录失败！" ),ex);
			}

			try {
				String[] strSQL = new String[1];
				strSQL[0] = "update WCMDocument set HitsCount=HitsCount+1 where DocId=" + getId();
				getDBManager().sqlExecuteUpdate(strSQL);
			} catch (Exception ex) {
				throw new WCMException(1100,
						I18NMessage.get( Document.class, "Document.label27", "更新文档的点击数属性失败！" ),ex);
			}
		}
	}

	/**
	 * 设置当前文档的文档ID，并将对象置为非新增模式。
	 * @param _id
	 */
	public void setMyDocId( int _id ) {
		// Marks the object as already stored, so a later isValid goes through validateEdit.
		this.id = _id;
		this.bAddMode = false;
	}

	/**
	 * 获得文档的最终转换的Html正文。
	 * @return
	 */
	public String getPubHtmlContent() {
		// Same lazy load as getContent, applied to DOCPUBHTMLCON.
		if( !getProperties( true ).containsKey( "DOCPUBHTMLCON" ))
		{
			try
			{
				this.loadTextsFromDB( "DOCPUBHTMLCON" );

			}catch( Exception e )
			{
				logger.error( I18NMessage.get( Document.class, "Document.label15", "载入[" ) + this +
						I18NMessage.get( Document.class, "Document.label29", "] DOCPUBHTMLCON 属性失败！" ));
				throw new RuntimeException( I18NMessage.get( Document.class, "Document.label15", "载入[" ) + this +
						I18NMessage.get( Document.class, "Document.label30", "] DOCPUBHTMLCON 属性失败！\n")+ CMyException.getStackTraceText( e ));
			}

		}
		return getPropertyAsString( "DOCPUBHTMLCON" );
	}

	/**
	 * 设置文档的最终转换的Html正文。
	 * @param _htmlContent
	 * @return
	 * @throws WCMException
	 */
	public boolean setPubHtmlContent( String _htmlContent ) throws WCMException {
		// Wrapped in a CDBText like setContent, so the database-type-aware text handling applies
		// to the published HTML as well.
		return setProperty( "DOCPUBHTMLCON", new CDBText( getDBManager().getDBTypeAsInt(), _htmlContent ));
	}

	
	/**
	 * 返回一个包含从文档正文内容中解析出来的图片路径的HTML文档正文中的正文内容。
	 * @param _sImgSrcPre 图片的路径前缀
	 * @param _bRemoveExtraAttribute 未使用
	 * @return String 处理后带有图片的HTML正文内容。
	 * @throws WCMException
	 */
	public String getHtmlContentWithImgFilter( String _sImgSrcPre, boolean _bRemoveExtraAttribute )
		throws WCMException {
	    return getHtmlContentWithImgFilter(_sImgSrcPre,_bRemoveExtraAttribute,false);
	}

	/**
	 * 返回一个包含从文档正文内容中解析出来的图片路径的HTML文档正文中的正文内容。
	 * @param _sImgSrcPre 图片的路径前缀
	 * @param _bRemoveExtraAttribute 未使用
	 * @param _bFromPubHTMLContent 是否从最终转换的Html正文中解析
	 * @return String 处理后带有图片的HTML正文内容。
	 * @throws WCMException
	 */
	public String getHtmlContentWithImgFilter( String _sImgSrcPre, boolean _bRemoveExtraAttribute, boolean _bFromPubHTMLContent )
			throws WCMException {
		// Non-HTML documents yield an empty string. The parsed HTMLContent is built on the first
		// call and reused, so _bFromPubHTMLContent only has an effect when no cached parse exists
		// yet.
		if( this.getType() != DOC_TYPE_HTML )
			return "";
		
		if( m_oHTMLContent == null )
		{
			m_oHTMLContent = new HTMLContent( _bFromPubHTMLContent? this.getPubHtmlContent(): this.getHtmlContent());
		}
		
		return m_oHTMLContent.parseHTMLContent( _sImgSrcPre );
	}

	/**
	 * 获取：Html正文中引用的所有文件信息。
	 * 
	 * @return List 文件列表
	 */
	public List getHTMLFiles() throws WCMException {
		// Uses the same cache as the image filter; non-HTML documents get a new empty list.
		if( this.getType() != DOC_TYPE_HTML )
			return new ArrayList();
		if( m_oHTMLContent == null )
			m_oHTMLContent = new HTMLContent( this.getHtmlContent());
		return m_oHTMLContent.getFiles();
	}

	/**
	 * 获取：Html正文中引用的所有外部文件。
	 * 
	 * @return List 文件列表
	 */
	public List getHTMLWCMFiles() throws WCMException {
		return getHTMLWCMFiles(false);
	}
	
	/**
	 * 获取：Html正文中引用的所有外部文件。
	 * 
	 * @return List 文件列表
	 */
	public List getHTMLWCMFiles(boolean _bFromPubHTMLContent) throws WCMException {
		// Returns an empty list only when the type is not HTML and DocFlag is 0, so flagged plain
		// documents are scanned too. Empty HTML text falls back to the plain content.
		if( this.getType() != DOC_TYPE_HTML && this.getPropertyAsInt("DocFlag",0)==0)
			return new ArrayList();
		
		if( m_oHTMLContent == null )
		{
			String sContent = _bFromPubHTMLContent? getPubHtmlContent():this.getHtmlContent();
			if(CMyString.isEmpty(sContent))
				sContent = getContent();
			m_oHTMLContent = new HTMLContent(sContent );
		}
		return m_oHTMLContent.getWCMFiles();
	}

	/**
	 * Besides setting the id, this makes isValidInstance return true from now on, whatever the id
	 * or add mode.
	 */
	public void setId(int _nId){
		this.id = _nId;
		this.m_bForceAdd = true;
		
	}
	
	private boolean m_bForceAdd = false;
	/**
	 * Without the forced flag, an object is valid only when it is not in add mode and has a
	 * positive id.
	 */
	public boolean isValidInstance() {
		if(m_bForceAdd)
			return true;
		
		return !this.bAddMode && this.id > 0;
	}

	/**
	 * Filled lazily by getPubPathStartTime and shared by every Document instance.
	 */
	private static CMyDateTime m_dtPubPathStartTime = null;

	private static boolean m_bSavePubFileByTime = true;

	/**
	 * True only when the static switch is on, the document has a creation time, and that time is
	 * at or after the configured start. A document created exactly at the start qualifies, because
	 * compareTo returns 0.
	 */
	public boolean isSavePubFileByTime() {
		if( m_bSavePubFileByTime )
		{
			if( getCrTime() != null )
			{
				CMyDateTime dtStartPub = getPubPathStartTime();

				if( dtStartPub != null )
					return (dtStartPub.compareTo( getCrTime() ) <= 0);
			}
		}
		return false;
	}

	/**
	 * Built once from the PUBPATH_START_DATE init property, or from the built-in default when that
	 * property is absent or fails to parse, with midnight appended. The first call returns the
	 * cached instance itself; later calls return clones.
	 */
	public static CMyDateTime getPubPathStartTime() {
		if( m_dtPubPathStartTime == null )
		{
			m_dtPubPathStartTime = new CMyDateTime();

			String sDefaultPubStartTime = "2004-05-01";
			String sPubStartTime = sDefaultPubStartTime;

			if( ConfigServer.getServer().getInitProperty( "PUBPATH_START_DATE" ) != null )
				sPubStartTime = ConfigServer.getServer().getInitProperty( "PUBPATH_START_DATE" );

			try
			{
				m_dtPubPathStartTime.setDateTimeWithString( sPubStartTime + " 00:00:00" );

			}catch( Exception ex )
			{

				try
				{
					m_dtPubPathStartTime.setDateTimeWithString( sDefaultPubStartTime + " 00:00:00" );
				}catch( Exception e )
				{}

			}
			return m_dtPubPathStartTime;
		}
		return (CMyDateTime) m_dtPubPathStartTime.clone();
	}

	/**
	 * Stores a clone, so later changes to the argument do not move the start time.
	 */
	public static void setPubPathStartTime( CMyDateTime _dtStart ) {
		m_dtPubPathStartTime = (CMyDateTime) _dtStart.clone();
	}

	/* 以下是标志属性处理，即DOCPRO属性的处理 */
	protected int getDocPro() {
		return getPropertyAsInt( "DOCPRO", 0 );
	}

	/**
	 * DOCPRO is a bit field. hasDocPro reads only the stored value, not a pending change.
	 */
	public boolean hasDocPro( int _nIndex ) {
		CMyBitsValue aBitsValue = new CMyBitsValue( getDocPro());

		return aBitsValue.getBit( _nIndex );
	}

	public void setDocPro( int _nIndex, boolean _bValue ) throws WCMException {
		CMyBitsValue aBitsValue = new CMyBitsValue( getDocPro());

		// A pending DOCPRO value is used as the base when present, so several setDocPro calls
		// before a save accumulate instead of each starting from the stored bits.
		if( getNewProperty( "DOCPRO" ) != null )
			aBitsValue = new CMyBitsValue( getNewPropertyAsInt( "DOCPRO", 0 ));

		aBitsValue.setBit( _nIndex, _bValue );

		setProperty( "DOCPRO", aBitsValue.getValueAsInt());

	}

	/**
	 * 转换当前对象为新文档对象，并返回。 该方法目前是为了在Clone的时候使用。
	 * 
	 * @return BaseObj 新文档对象
	 * @throws WCMException
	 */
	public BaseObj cloneToNewWCMObj() throws WCMException {
		// The copy starts at version 0, drops CRTIME, and gets this document's HTML re-saved
		// through saveHtmlContent with both flags true.
		Document newObj = (Document) super.cloneToNewObj();

		//设置版本号
		newObj.setVersion( 0 );
		
		//清掉原来的创建时间
		newObj.removeProperty("CRTIME");

        newObj.setProperty("DOCHTMLCON",new CDBText(getDBManager().getDBTypeAsInt(),
				HTMLContent.saveHtmlContent( getHtmlContent(), true, true )));

		return newObj;
	}

	/**
	 * 根据文档的ID，获取对应的文档信息。<br>
	 * 
	 * @param _nId
	 *            文档的ID
	 * @return Document 文档对象
	 * @throws WCMException
	 */
	public static Document findById( int _nId ) throws WCMException {
		return findById( _nId, "*" );
	}
	/**
	 * 根据文档的ID，获取对应的文档信息。<br>
	 * 
	 * @param _nId
	 *            文档的ID
	 * @return Document 文档对象
	 * @throws WCMException
	 */
	public static Document findById( int _nId, String _sSelectFields) throws WCMException {
	    return findById( _nId, _sSelectFields,null);
	}

	/**
	 * 根据文档的ID，获取对应的文档信息。<br>
	 * 
	 * @param _nId
	 *            文档的ID
	 * @return Document 文档对象
	 * @throws WCMException
	 */
	public static Document findById( int _nId, String _sSelectFields, String _sTableName )
			throws WCMException {
		// Ids of 0 or below return null without a query. A null table name lets getDbTableName
		// fall back to OTHERTABLE or WCMDOCUMENT, and a row that fails to load also gives null.
		if( _nId <= 0 )
			return null;

		Document currDocument = new Document();
		currDocument.setDbTableName( _sTableName );
		currDocument.id = _nId;
		if( currDocument.loadFromDB( _sSelectFields ) )
			return currDocument;

		return null;
	}

	/**
	 * 创建文档对象实例。<br>
	 * 
	 * @return Document 文档对象
	 * @throws WCMException
	 */

	public static Document createNewInstance() throws WCMException
	{
		return (Document) BaseObj.createNewInstance( Document.class );
	}

	/** 根据Key获取文档对象。
	 * 
	 * @param _oKey
	 * @return Document
	 * @throws WCMException
	 */
	public static Document findByKey( Object _oKey ) throws WCMException {
		return (Document) BaseObj.findByKey( Document.class, _oKey );
	}

	/**
	 * Manual check: loads one document by a fixed id and prints it and its title; exceptions are
	 * printed.
	 */
	public static void main( String[] args ) {
		try
		{
			Document currDocument = Document.findById( 19873 );
			System.out.println( "currDocument：" + currDocument );
			if( currDocument != null )
				System.out.println( "currDocument：" + currDocument.getTitle() );
		}catch( Exception ex )
		{
			ex.printStackTrace();
		}
	}
	
	public boolean isDoDelete(){
		// Compares the stored and pending DOCSTATUS, where a negative product means the sign
		// flips. Stored 3 with pending -3 gives -9, and since the stored status is not deleted
		// this counts as a delete; isDoRecover is the same test with a stored negative value. When
		// the pending status reads as 0, the product is 0 and both are false.
		return getPropertyAsInt("DOCSTATUS",0)*getNewPropertyAsInt("DOCSTATUS",0) < 0 && !isDeleted();
	}
	
	public boolean isDoRecover(){
		return getPropertyAsInt("DOCSTATUS",0)*getNewPropertyAsInt("DOCSTATUS",0) < 0 && isDeleted();
	}
	
	public boolean isDoMove(){
		// A move is a change of DOCCHANNEL on a document that is already stored.
		return !this.isAddMode() && isChangeProperty("DOCCHANNEL");
	}
	
	
	public int getFromVersion()
	{
		return getPropertyAsInt( "DOCFROMVERSION", 0 );
	}

	public boolean setFromVersion( int _nFromVersion ) throws WCMException
	{
		return setProperty( "DOCFROMVERSION", _nFromVersion );
	}
	
	/**
	 * 创建对象的字符描述，方便调试的时候用。
	 * 
	 * @return String 对象的字符描述
	 */
	public String toString() {

		// With IS_ENGVERSION set, only the title is returned; otherwise the localized document tag
		// and the id are appended.
		if( IS_ENGVERSION )
			return getTitle();

		return (getTitle() + I18NMessage.get( Document.class, "Document.label31", "[文档-" ) + getId() + "]");
	}
	/**
	 * 重载该函数，为了删除关联部分（HTML中的图片等Files等文件）
	 */
	public int delete() throws WCMException
	{
		// Referenced files are removed before the row, since the file list is read from this
		// document's HTML text.
		deleteHTMLContentFiles();
		return super.delete();
	}
	
	/**
	 * 重载该函数，为了删除关联部分（HTML中的图片等Files等文件）
	 */
	public int delete( User currUser ) throws WCMException
	{
		deleteHTMLContentFiles();
		int nRet = super.delete( currUser );
		return nRet;
	}
	
	/**
	 * Each non-blank entry from getHTMLWCMFiles is passed to FilesMan. A failure on one file is
	 * logged at debug level only and the loop continues, so the delete proceeds even when files
	 * remain.
	 */
	private void deleteHTMLContentFiles() throws WCMException
	{
		{
			List listFiles = this.getHTMLWCMFiles();
			if(listFiles != null )
			{
				String sFile = null;
				for(int i=0;i<listFiles.size();i++)
				{
					sFile = (String)listFiles.get(i);
					if(sFile != null && sFile.trim().length()>0 )
					{
						try
						{
							FilesMan.getFilesMan().deleteFile(sFile);
						}
						catch(Exception ex)
						{
							
							if(logger.isDebugEnabled())
							{
								logger.debug(I18NMessage.get( Document.class,"Document.label32","删除文档包含的HTML文件[")+sFile+I18NMessage.get( Document.class,"Document.label33","]时发生异常！"));
							}
						}
					}
				}
			}
		}
	}
	
	protected void updateOthersAfterModified()
	{
		// Runs the inherited post-save work first. The WCMChnlDoc copy happens only when the
		// static flag is on, and its errors are logged and never thrown to the caller.
		super.updateOthersAfterModified();
		if(Document.SYNCHRONIZE_PROPERTIES_TO_CHNLDOC)
		{
			try {
				this.synchroizeToChnlDoc();
			} catch (Exception e) {
				e.printStackTrace();
				logger.error(I18NMessage.get( Document.class,"Document.label34","同步WCMDocument信息到WCMChnlDoc发生异常！"),e);
			}
		}
	}
	
	private void synchroizeToChnlDoc() throws WCMException
	{
		// No statement is run when neither synchronized field changed.
		String strSQL = makeUpdateChnlDocSQL();
		if(strSQL == null) return;
		
		DBManager dbMgr = DBManager.getDBManager();

		Connection oConn = null;
		PreparedStatement oPreStmt = null;

		try
		{
			oConn = dbMgr.getConnection();
			oPreStmt = oConn.prepareStatement( strSQL );
			// Parameters must be bound in the same field order that the SQL was built in.
			setSynChnlDocParameters( oPreStmt);
			oPreStmt.execute();
		}catch( SQLException ex )
		{
			throw new WCMException( I18NMessage.get( Document.class,"Document.label35","插入数据失败：SQL=") + strSQL, ex );
		}catch( Exception ex )
		{
			throw new WCMException( I18NMessage.get( Document.class,"Document.label35","插入数据失败：SQL=") + strSQL, ex );
		}finally
		{

			// The connection is handed back through freeConnection and the statement is closed in
			// finally, whether execute succeeded or not.
			if( oConn != null )
			{
				dbMgr.freeConnection( oConn );
			}

			if( oPreStmt != null )
			{
				try
				{
					oPreStmt.close();
				}catch( Exception e )
				{}
			}
		}
		
	}
	
	private void setSynChnlDocParameters(PreparedStatement _oPreStmt) throws WCMException
	{
		String sFieldName = null;
		Object value = null;
		DBType  currDbType = this.getDBManager().getDBType() ;
		try
		{
			// Placeholders are numbered only for changed fields, matching makeUpdateChnlDocSQL.
			// With only DOCCHANNEL changed, that value binds at index 1 and the DocId at index 2.
			int nParamIndex = 0;
		
			for( int i = 0; i < SYNCHRONIZED_FIELDS.length; i++ )
			{
				sFieldName = SYNCHRONIZED_FIELDS[i];
				if( this.isChangeProperty( sFieldName ) == false )
					continue;

				nParamIndex++;
				value = this.getNewProperty( sFieldName );
				// Values are bound by their Java type. A plain null uses the column type from the
				// WCMDOCUMENT field info, while a NullValue carries its own type.
				if( value == null )
				{
					FieldInfo fi = getDBManager().getFieldInfo( DB_TABLE_NAME, sFieldName );
					_oPreStmt.setNull( nParamIndex, fi.getDataType().getType() );
				}else if( value instanceof NullValue )
				{
					_oPreStmt.setNull( nParamIndex, ((NullValue) value).getDataType() );
				}else if( value instanceof Long )
				{
					_oPreStmt.setLong( nParamIndex, ((Long) value).longValue() );
				}else if( value instanceof Double )
				{
					_oPreStmt.setDouble( nParamIndex, ((Double) value).doubleValue() );
				}else if( value instanceof Integer )
				{
					_oPreStmt.setInt( nParamIndex, ((Integer) value).intValue() );
				}else if( value instanceof String )
				{
					// Strings are encoded for the database and written only to VARCHAR columns;
					// for any other column type a typed null is bound.
					value = currDbType.encodeStrToWrite( (String) value );
					int currDataType = getDBManager().getFieldInfo( getDbTableName(),sFieldName ).getDataType()
							.getType();
					if( currDataType == java.sql.Types.VARCHAR )
						currDbType.setStringFieldValue( _oPreStmt, nParamIndex, (String) value );
					else
						_oPreStmt.setNull( nParamIndex, currDataType );
				}else if( value instanceof CMyDateTime )
				{
					_oPreStmt.setTimestamp( nParamIndex, ((CMyDateTime) value).toTimestamp() );

				}else if( value instanceof CDBText )
				{

					// 只有数据库允许直接写入文本时才设置该参数
					if( currDbType.canWriteTextDirectly() )
					{
						_oPreStmt.setString( nParamIndex, currDbType.encodeStrToWrite( ((CDBText) value).getText() ) );
					}
				}else
				{
					throw new WCMException( 1103,
					                        I18NMessage.get( Document.class,"Document.label36","未知的对象") + sFieldName +
					                            I18NMessage.get( Document.class,"Document.label37","属性类型：(") + this.getClass().getName() +
					                            ".setParameters)" );

				}
			}

			// The last placeholder is always the document id for the where clause.
			nParamIndex++;
			_oPreStmt.setInt( nParamIndex, this.getId() );
			
		}catch( Exception e )
		{
			// Any failure is rethrown as code 1001, naming the field and value being bound at that
			// moment.
			throw new WCMException( 1001, I18NMessage.get( Document.class,"Document.label38","设置字段[") +
					sFieldName + I18NMessage.get( Document.class,"Document.label39","]的值[") + value +I18NMessage.get( Document.class,"Document.label40","]失败！"));
		}
	}
	
	private String makeUpdateChnlDocSQL()
	{
		String sSetValues = null;
		// Builds the set list from changed fields only. DOCRELTIME alone gives update WCMChnlDoc
		// set DOCRELTIME=? where DocId=?, and both fields give DOCRELTIME=?,DOCCHANNEL=?.
		for( int i = 0; i < SYNCHRONIZED_FIELDS.length; i++ )
		{
			String sFieldName = SYNCHRONIZED_FIELDS[i];
			if( this.isChangeProperty( sFieldName ) == false )
				continue;

			if( sSetValues == null )
				sSetValues = "";
			else
				sSetValues += ",";

			sSetValues += sFieldName + "=?";
		}

		if( sSetValues == null )
			return null;
		return "update WCMChnlDoc set " + sSetValues + " where DocId=?";
	}
	
	public boolean setOtherTableName(String _sOtherTableName) throws WCMException
	{
		// Only stores the property; getOtherTableName picks it up unless m_sTableName is already
		// set.
		return this.setProperty("OTHERTABLE",_sOtherTableName);
	}
	
	public String getOtherTableName()
	{
		// An explicit m_sTableName wins. Otherwise the trimmed OTHERTABLE value is cached into
		// m_sTableName; a blank value is cached too but null is returned, so the property is read
		// again on the next call.
		if(m_sTableName != null && m_sTableName.length() > 0 )
			return m_sTableName;
		
		Object oValue = this.getProperty("OTHERTABLE");
		
		if(oValue != null)
		{
			m_sTableName = oValue.toString().trim();
			if(m_sTableName.length()>0)
			{
				// For an object without an id, getNextId runs against WCMDOCUMENT and DOCID. Its
				// return value is not kept, a WCMException is only printed, and the connection is
				// freed either way.
				if(id<=0)
				{
					// 新对象：先从WCMDOCUMENT取一次ID，失败时只打印异常
					Connection conn = null;
					try
					{
						conn = this.getDBManager().getConnection();
						this.getNextId( conn ,Document.DB_TABLE_NAME,Document.DB_ID_NAME );
					}catch( WCMException e )
					{
						e.printStackTrace();
					}finally
					{
						try
						{
							this.getDBManager().freeConnection( conn );
						}catch( Exception e )
						{}
					}
				}
					
				return m_sTableName;
			}
		}

		return null;
	}
	
	public void insertOtherTable(User _currUser,String _sTableName) throws WCMException
	{
		// CRUSER is put straight into the property map, and the text fields are loaded so that the
		// insert carries them.
		this.getProperties().put("CRUSER",_currUser.getName());
		
		this.loadTextsFromDB(false);
		
		// OTHERTABLE is cleared and the target table is set before createInsertSQL runs. Add mode
		// is forced so an insert is built even for a stored document.
		this.getProperties().put("OTHERTABLE","");
		this.setDbTableName(_sTableName);
		this.bAddMode = true;
		
		Connection oConn = null;
		PreparedStatement oPreStmt = null;
		String sInsertSQL  = createInsertSQL();
		try
		{
			oConn = this.getDBManager().getConnection();

			oPreStmt = oConn.prepareStatement( sInsertSQL );

			this.setParameters( oPreStmt );

			oPreStmt.executeUpdate();
			// Pending CLOB columns in sClobFields_toUpdate are written after the row exists, on
			// the same connection.
			if( this.sClobFields_toUpdate != null )
			{
				updateClobFields( oConn, true );
			}
			// Add mode is cleared only after success; on failure the object stays in add mode with
			// the new table name.
			this.bAddMode = false;
			
		}catch( java.sql.SQLException ex )
		{
			throw new WCMException( 40,
					I18NMessage.get( Document.class,"Document.label41","添加对象信息到数据库时失败（")+ this.getClass().getName() + ".insert).SQL:\n" + sInsertSQL, ex );
		}catch( Exception ex )
		{
			throw new WCMException( 0, I18NMessage.get( Document.class,"Document.label41","添加对象信息到数据库时失败（")+ this.getClass().getName() + ".insert).", ex );
		}finally
		{
			if( oPreStmt != null )
			{
				try
				{
					oPreStmt.close();
				}catch( Exception e )
				{}
			}
			if( oConn != null )
			{
				this.getDBManager().freeConnection( oConn );
			}
		}
	}
	
	/**
	 * @param randomSerial
	 * @return
	 */
	public boolean setRandomSerial( String randomSerial ) throws WCMException {
		
		// An empty serial is ignored and reports success. Otherwise an id is appended: abc on
		// stored document 42 becomes abc-42, and a new document uses getNextId() for the suffix.
		if( CMyString.isEmpty( randomSerial)) return true;
		
		if( isAddMode()){
			randomSerial += "-" +getNextId();
		}else{
			randomSerial += "-" + this.getId();
		}
		
		return this.setProperty( "RANDOMSERIAL", randomSerial );
	}
	public String getRandomSerial() {
		return this.getPropertyAsString( "RANDOMSERIAL" );
	}
		
	/**
	 * 获得文档级别对象，一个文档只对应一个级别。未设置级别时取ID为1的级别。
	 * 
	 * @return
	 * @throws WCMException
	 */
	public DocLevel getDocLevel() throws WCMException {
		// A level id of 0 falls back to the level with id 1.
		int nDocLevelId = getDocLevleId();
		if( nDocLevelId == 0 )
		{
			return DocLevel.findById( 1 );
		} else
		{
			return DocLevel.findById( nDocLevelId );
		}
	}
	
	/**
	 * 设置：文档级别。
	 * 
	 * @return
	 */
	public boolean setDocLevel(DocLevel _docLevel) throws WCMException {
		// A null level sets DOCLEVEL to 0, which getDocLevel then reads as level 1.
		if(_docLevel == null)
			return setDocLevel( 0 );
		else
			return setDocLevel( _docLevel.getId());
	}

	/**
	 * 获取：文档的级别ID。
	 * 
	 * @return int 文档级别ID
	 */
	public int getDocLevleId() {
		return getPropertyAsInt( "DOCLEVEL", 0 );
	}

	/**
	 * 设置：文档的级别ID。
	 * 
	 * @param _nDocLevelId
	 *            文档级别ID
	 * @return boolean 操作是否成功
	 * @throws WCMException
	 */
	public boolean setDocLevel( int _nDocLevelId ) throws WCMException {
		return setProperty( "DOCLEVEL", _nDocLevelId );
	}
	
	/**
	 * 获取：所属文档级别的名称。
	 * 
	 * @return String 文档级别的名称
	 * @throws WCMException
	 */
	public String getDocLevelName() throws WCMException {

		// The empty result depends on the document id, not on the level. A level that cannot be
		// found gives a fixed unknown label.
		if( getDocId() == 0 )
			return "";
		DocLevel docLevel = getDocLevel();
		if( docLevel == null )
			return "未知";
		else
			return docLevel.getLName();
	}

	/**
	 * 文档正文是否有相关图片达到发布要求
	 * @return true 有 false 没有 
	 * @throws WCMException
	 */
	public boolean hasImgInDocContent( ) throws WCMException
	{
		
		// New documents have their HTML run through saveHtmlContent and stored back before the
		// scan.
		if(isAddMode()){
			this.setHtmlContent( HTMLContent.saveHtmlContent(this.getHtmlContent()) );
		}
		
		String sHtmlContent = this.getHtmlContent();
		
		if (sHtmlContent == null || sHtmlContent.trim().equals( "" ))
			return false;

		// Matches img tags with a double-quoted src, case-insensitive and across lines. An empty
		// src leaves group 1 null and is skipped.
		String sReg = "(?is)<img\\b[^>]*\\bsrc=\"([^\"]+)?\"[^>]*?>";

		Pattern pattern = Pattern.compile( sReg );
		Matcher matcher = pattern.matcher( sHtmlContent );

		String sImageName = null;

		boolean bFind = false;
		while( matcher.find() )
		{
			sImageName = matcher.group( 1 );

			if( sImageName == null || sImageName.trim().length() == 0 )
				continue;

			// Only the file name is kept: /a/b/c.jpg gives c.jpg, and a path with no slash is cut
			// at its last backslash instead.
			int nPos = sImageName.lastIndexOf( "/" );
			if( nPos < 0 )
				nPos = sImageName.lastIndexOf( "\\" );

			if( nPos >= 0 )
				sImageName = sImageName.substring( nPos + 1 );
			
			// The scan stops at the first image that validConPic accepts.
			if(validConPic( sImageName)){
				bFind = true;
				break;
			}
		}

		return bFind;		
	}
	
	/**
	 * 根据文件名判断内容图片是否符合发布条件
	 * @param sFileName
	 * @return true 符合 false 不符合
	 * @throws WCMException
	 */
	private static boolean validConPic(String sFileName) throws WCMException{
		String sSrcFilePathName;
		
		
		try
		{
			// FilesMan maps the file name to a directory, and the name is appended to it. If the
			// mapping throws, the picture is treated as not valid.
			sSrcFilePathName = FilesMan.getFilesMan()
			.mapFilePath( sFileName, 0 )
			+ sFileName;
		}catch( WCMException e )
		{
			if( logger.isDebugEnabled() )
			{
				logger.debug( "根据文件名["+sFileName+"]获取文件路径出现异常！", e );
			}

			return false;
		}
		
		
		
		// The minimum size comes from DOCCONTENTPIC_VALID_MIN_LIMIT as width,height, with 600,400
		// as the default. The first number goes to FileHelper.validImageFile as the width and the
		// second as the height.
		String sMinLimit = ConfigServer.getServer().getSysConfigValue(
		"DOCCONTENTPIC_VALID_MIN_LIMIT", "600,400" );
		int[] nMinLimit = CMyString.splitToInt( sMinLimit, "," );
		
		return FileHelper.validImageFile( sSrcFilePathName,nMinLimit[0],nMinLimit[1]);
	}
	
	// 配置在NOT_REPLACE_KEYWORDS_FROM_SITEIDS中的站点不替换关键字分隔符，即不把英文分隔符及空格作为分词用的分隔符
	private boolean isReplaceKeywordsFromSiteid(int _nSiteId) throws WCMException{
		// Returns false only when _nSiteId appears in the comma list, as with 3,7 and site 7. An
		// empty setting means true, and the first entry that is not a number ends the scan with
		// true.
		boolean bReplaceKeywordsFromSiteid = true;
		String sNotReplaceKeywordsFromSiteids = ConfigServer.getServer().getSysConfigValue("NOT_REPLACE_KEYWORDS_FROM_SITEIDS","");
		if(sNotReplaceKeywordsFromSiteids.length() > 0 ){
			String [] sSiteIds = sNotReplaceKeywordsFromSiteids.split(",");
			int size = sSiteIds.length;
			for( int i = 0; i < size; i++ )
			{
				try
				{
					int  tmpSiteId = Integer.parseInt( sSiteIds[i]);
					if(_nSiteId == tmpSiteId)
					{
						bReplaceKeywordsFromSiteid = false;
						return bReplaceKeywordsFromSiteid;
					}
				}
				catch( NumberFormatException e )
				{
					return bReplaceKeywordsFromSiteid;
				}
			}
		}
		return bReplaceKeywordsFromSiteid;
	}
}//End:class Document
