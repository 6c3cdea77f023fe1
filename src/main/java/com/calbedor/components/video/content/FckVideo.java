/*
 * Maps one video record of the XWCMFCKVIDEO table onto the inherited property store of CMSObj,
 * tied to a document ID and a doc ID. Each setter and getter pair passes the same fixed key to
 * setProperty and getPropertyAsInt or getPropertyAsString, so a value written through a setter is
 * read back through its getter. The static finders build instances through BaseObj, while
 * findVideosByDocumentId runs its own query and fills each new object with readFromRs.
 */
package com.calbedor.components.video.content;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.db.DBManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * 视频FCKEDITOR编辑器数据
 * 
 */
@SuppressWarnings("unchecked")
public class FckVideo extends CMSObj {
	
	/**
	 * Type code returned by getWCMType, together with the table and ID column names that
	 * getDbTableName and getIdFieldName hand to the base class.
	 */
	public static final int OBJ_TYPE = 61097479;
	public static final String DB_TABLE_NAME = "XWCMFCKVIDEO";
	public static final String DB_ID_NAME = "FCKVIDEOID";
	
	/**
	 * Property keys shared by the accessors below; findVideosByDocumentId also writes the document
	 * ID and doc ID keys into its SQL as column names, spelled exactly as here.
	 */
	public static final String DB_FIELD_VIDEOTHUMB = "DB_FIELD_VIDEOTHUMB";
	public static final String DB_FIELD_DOCUMENTID = "DB_FIELD_DOCUMENTID";
	public static final String DB_FIELD_DOCID = "DB_FIELD_DOCID";
	
	public FckVideo() {
		super();
	}
	
	/**
	 * Fills every property through its setter in a fixed order and then stamps the creation time;
	 * a WCMException from any setter aborts construction.
	 */
	public FckVideo(int documentId, int docId, String _sTitle,
			String FILENAME, String SRCFILENAME, String _sVideoThumb,
			int _nVideoType) throws WCMException {
		super();
		setDocumentId(documentId);
		setDocId(docId);
		setFILENAME(FILENAME);
		setSRCFILENAME(SRCFILENAME);
		setTitle(_sTitle);
		setVideoThumb(_sVideoThumb);
		setVideoType(_nVideoType);
		super.setCrTime();
	}

	/**
	 * The video type key is a literal here, not a constant, so getVideoType must keep the same
	 * spelling to read it back.
	 */
	public boolean setVideoType(int _nVideoType) throws WCMException {
		return setProperty("DB_FIELD_VIDEOTYPE", _nVideoType);
	}
	
	public boolean setVideoThumb(String _sVideoThumb) throws WCMException {
		return setProperty(DB_FIELD_VIDEOTHUMB, _sVideoThumb);
	}
	
	/**
	 * 视频类型
	 */
	public int getVideoType() {
		return getPropertyAsInt("DB_FIELD_VIDEOTYPE", 0);
	}
	
	/**
	 * 视频显示截图地址
	 */
	public String getVideoThumb() {
		return getPropertyAsString(DB_FIELD_VIDEOTHUMB);
	}
	/**
	 * 取数据库表名
	 */
	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	/**
	 * 取对象对应ID字段名
	 */
	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	/**
	 * 取对象值对象的类型
	 */
	public int getWCMType() {
		return OBJ_TYPE;
	}

	/**
	 * Writes the inherited bAddMode field directly; isValid and insert both consult isAddMode
	 * before acting.
	 */
	public void setAddMode(boolean _IsAddMode) {
		bAddMode = _IsAddMode;
	}

	/**
	 * 文档ID
	 * 
	 */
	public int getDocumentId() {
		return getPropertyAsInt(DB_FIELD_DOCUMENTID, 0);
	}

	/**
	 * 文档ID
	 * 
	 */
	public boolean setDocumentId( int _nDocumentId ) throws WCMException {
		return setProperty(DB_FIELD_DOCUMENTID, _nDocumentId);
	}
	
	public int getDocId() {
		return getPropertyAsInt(DB_FIELD_DOCID, 0);
	}
	
	public boolean setDocId( int _nDocId ) throws WCMException {
		return setProperty(DB_FIELD_DOCID, _nDocId);
	}

	/**
	 * 标题
	 * 
	 */
	public String getTitle() {
		return getPropertyAsString("DB_FIELD_TITLE");
	}

	/**
	 * 标题
	 * 
	 */
	public boolean setTitle( String _sTitle ) throws WCMException {
		return setProperty("DB_FIELD_TITLE", _sTitle);
	}

	/**
	 * 原文件名
	 * 
	 */
	public String getSRCFILENAME() {
		return getPropertyAsString("DB_FIELD_SRCFILENAME");
	}

	/**
	 * 原文件名
	 * 
	 */
	public boolean setSRCFILENAME( String _sSRCFILENAME ) throws WCMException {
		return setProperty("DB_FIELD_SRCFILENAME", _sSRCFILENAME);
	}

	/**
	 * 文件名
	 * 
	 */
	public String getFILENAME() {
		return getPropertyAsString("DB_FIELD_FILENAME");
	}

	/**
	 * 文件名
	 * 
	 */
	public boolean setFILENAME( String _sFILENAME ) throws WCMException {
		return setProperty("DB_FIELD_FILENAME", _sFILENAME);
	}

	/**
	 * 判断当前FckVideo对象是否合法且有效
	 * 
	 * @exception WCMException
	 *            错误信息
	 * @return boolean：true－合法有效
	 */
	public boolean isValid()
			throws WCMException {
		// Never returns false: a new or modified object passes, and an unchanged object throws
		// error 1107 instead.
		if (isAddMode() || isModified())
			return true;
		throw new WCMException(1107,
				I18NMessage.get(FckVideo.class, "FckVideo.label1",
						"对象属性没有更改(FckVideo.isValid)"));
	}

	/**
	 * 将当前值对象信息添加入库
	 * 
	 * @exception WCMException
	 *            错误信息
	 */
	public void insert(User _currUser) throws WCMException {
		// Skips the base insert without error unless the object is both new and modified, so an
		// untouched new object or a loaded record writes nothing.
		if (!isAddMode() || !isModified())
			// 无需处理
			return;
		super.insert(_currUser);
	}

	/**
	 * 从库里通过ID读取一个值对象信息
	 * 
	 * @param _nId
	 *            FckVideo的ID，不大于0时返回null
	 * @exception WCMException
	 *            错误信息
	 * @return FckVideo 目标对象
	 */
	public static final FckVideo findById(int _nId) throws WCMException {
		// A zero or negative ID returns null without reaching BaseObj.
		return _nId <= 0 ? null : ((FckVideo) (BaseObj.findById(FckVideo.class, _nId)));
	}

	public static final FckVideo createNewInstance() throws WCMException {
		return ((FckVideo) (BaseObj.createNewInstance(FckVideo.class)));
	}

	public static final FckVideo findByKey(Object _oKey) throws WCMException {
		return ((FckVideo) (BaseObj.findByKey(FckVideo.class, _oKey)));
	}
	
	/**
	 * 根据DocumentId查询对应的fckvideo数据
	 * @param DocumentId
	 * @return 不大于0时返回null
	 * @throws WCMException
	 */
	public static final List findVideosByDocumentId(int DocumentId)
			throws WCMException {
		// A non-positive ID yields null, not an empty list, so callers must handle both.
		if (DocumentId <= 0)
			return null;

		List fckVideos = new ArrayList();
		Connection oConn = null;
		Statement oStmt = null;
		ResultSet rsData = null;
		ResultSetMetaData rsmdData = null;

		// For document ID 12 the SQL becomes select * from XWCMFCKVIDEO where
		// DB_FIELD_DOCUMENTID=12 order by DB_FIELD_DOCID asc; the ID is an int, so only digits are
		// appended.
		StringBuffer sql = new StringBuffer("select ");
		sql.append("*");
		sql.append(" from ");
		sql.append(DB_TABLE_NAME);

		sql.append(" where ").append(DB_FIELD_DOCUMENTID).append("=").append(
				DocumentId);
		sql.append(" order by ").append(DB_FIELD_DOCID).append(" asc ");

		try {
			oConn = DBManager.getDBManager().getConnection();

			oStmt = oConn.createStatement();
			rsData = oStmt.executeQuery(sql.toString());
			// Each row becomes a fresh FckVideo filled by readFromRs from the row's metadata; if
			// no rows match, the list comes back empty.
			while (rsData.next()) {
				FckVideo fckVideo = new FckVideo();
				rsmdData = rsData.getMetaData();
				fckVideo.readFromRs(rsData, rsmdData);
				fckVideos.add(fckVideo);
			}
			return fckVideos;
		} catch (SQLException ex) {
			// SQL failures are wrapped with code 40 and any other failure with code 0, and both
			// messages carry the full query text.
			throw new WCMException(40,
					(new StringBuffer())
							.append(
									I18NMessage.get(FckVideo.class,
											"FckVideo.label1", "装载指定页失败（"))
							.append(FckVideo.class.getName()).append(
									".loadFromDB)：SQL=").append(sql.toString())
							.toString(), ex);

		} catch (Exception ex) {
			throw new WCMException(0,
					(new StringBuffer())
							.append(
									I18NMessage.get(FckVideo.class,
											"FckVideo.label1", "装载指定页失败（"))
							.append(FckVideo.class.getName()).append(
									".loadFromDB)：SQL=").append(sql.toString())
							.toString(), ex);
		} finally {
			// Closes the result set and then the statement, ignoring close errors so cleanup
			// continues, and finally returns the connection to DBManager.
			if (rsData != null)
				try {
					rsData.close();
				} catch (Exception exp) {
				}

			if (oStmt != null)
				try {
					oStmt.close();
				} catch (Exception exp) {
				}

			if (oConn != null)
				DBManager.getDBManager().freeConnection(oConn);
		}
	}
}
