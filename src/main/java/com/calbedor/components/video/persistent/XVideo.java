/*
 * Maps rows of the video table to objects built on the inherited CMSObj property store, with
 * column-name constants and typed getters and setters over that store. The static finders build
 * SQL text from those constants, borrow a connection from DBManager, fill one XVideo per row
 * through readFromRs, and close the result set and statement and hand the connection back in
 * finally blocks. Single-row lookups go through loadFromDB for the id or through loadByWhere for
 * other conditions, and they return null when no row matches. Database failures surface as
 * WCMException with the SQL text in the message.
 */
package com.calbedor.components.video.persistent;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Each instance holds one row's column values as inherited properties, keyed by the DB_FIELD_
 * names below, plus the inherited id field mapped to the XVIDEOID column.
 */
public class XVideo extends CMSObj { 
	/**
	 * Returned by getDbTableName for the inherited persistence code, and also spliced directly
	 * into the SQL of the static finders.
	 */
	public static final String DB_TABLE_NAME = "XWCMVIDEO_SP2";
	/**
	 * Key column reported by getIdFieldName; its value lives in the inherited id field that
	 * setXVideoId and getXVideoId read and write.
	 */
	public static final String DB_ID_NAME = "XVIDEOID";
	public static final String DB_FIELD_DOCID = "DOCID";
	public static final String DB_FIELD_TOKEN = "TOKEN";
	public static final String DB_FIELD_FILENAME = "FILENAME";
	public static final String DB_FIELD_SRCFILENAME = "SRCFILENAME";
	public static final String DB_FIELD_QUALITY = "QUALITY";
	public static final String DB_FIELD_THUMB = "THUMB";
	public static final String DB_FIELD_DURATION = "DURATION";
	public static final String DB_FIELD_WIDTH = "WIDTH";
	public static final String DB_FIELD_HEIGHT = "HEIGHT";
	public static final String DB_FIELD_FPS = "FPS";
	public static final String DB_FIELD_BITRATE = "BITRATE";
	public static final String DB_FIELD_CREATETYPE = "CREATETYPE";
	public static final String DB_FIELD_FORMAT = "FORMAT";
	public static final String DB_FIELD_PARENTID = "PARENTID";
	public static final String DB_FIELD_PLAYURL = "PLAYURL";
	public static final String DB_FIELD_THUMBURL = "THUMBURL";
	public static final String DB_FIELD_VIDEOID = "VIDEOID";
	
	/**
	 * Values stored in QUALITY; findXVideosByDocId sorts ascending, so a QUALITY_LOW row (0) comes
	 * before a QUALITY_HIGH row (1) for the same document.
	 */
	public static final int QUALITY_LOW = 0;
	public static final int QUALITY_HIGH = 1;
	
	/**
	 * Holds one of the status codes below; failures are negative, and getConvertStatus falls back
	 * to 0, which equals CONVERTING, when the property is unset.
	 */
	public static final String DB_FIELD_CONVERT_STATUS = "CONVERT_STATUS";
	// 转码状态 转码中
	public static final int CONVERTING = 0;
	// 转码状态 转码成功 
	public static final int CONVERT_SUCCESS = 1;
	// 转码状态 转码失败
	public static final int CONVERT_FAIL = -1;
	// 切片状态，切片中
	public static final int CUTTING=2;
	// 切片成功
	public static final int CUT_SUCCESS=3;
	// 切片视频时失败
	public static final int CUT_PROCESS_FAIL=-2;
	// 切片缩略图时失败
	public static final int CUT_THUMB_FAIL=-3;
	
	public static final String DB_FIELD_REF_COUNT = "REF_COUNT";
	public static final String DB_FIELD_PLAY_COUNT = "PLAY_COUNT";
	public static final String DB_FIELD_IS_COPIED = "IS_COPIED";
	/**
	 * Returned by getWCMType as the type code of this object.
	 */
	public static final int OBJ_TYPE = 1088;
	/**
	 * Values for CREATETYPE; getCreateType falls back to TYPE_UPLODA (10) when the column is
	 * unset.
	 */
	public static final int TYPE_RECORD = 20;
	public static final int TYPE_UPLODA = 10;
	
	public XVideo() {
	}
	
	/**
	 * The inherited id is the key that loadFromDB uses, so it must be set before that call.
	 */
	public void setXVideoId(int id) {
		this.id = id;
	}
	
	public int getXVideoId() {
		return this.id;
	}

	public static XVideo findById(int id) throws WCMException {
		return findById(id, "*");
	}
	
	/**
	 * Ids of zero or below return null without touching the database; otherwise the inherited
	 * loadFromDB fills the new object with the chosen columns, and a false result becomes null.
	 */
	public static XVideo findById(int id, String sSelectFields) throws WCMException {
		if (id <= 0) {
			return null;
		}
		XVideo currVideo = new XVideo();
		currVideo.id = id;
		boolean b = currVideo.loadFromDB(sSelectFields);
		if(b){
			return currVideo;
		}
		return null;
	}
	
	public static List findXVideosByDocId(int docId) throws WCMException {
		return findXVideosByDocId(docId, "*");
	}
	
	/**
	 * The field text goes verbatim into the select list and docId is not range-checked, so a docId
	 * with no rows simply yields an empty list rather than null.
	 */
	public static List findXVideosByDocId(int docId, String field) throws WCMException {
		List xvideos = new ArrayList();		
		Connection oConn = null;
		Statement oStmt = null;
		ResultSet rsData = null;
		ResultSetMetaData rsmdData = null;
		// For docId 5 and field "*" the finished text is "select * from XWCMVIDEO_SP2 where
		// DOCID=5 order by quality asc".
		StringBuffer sql = new StringBuffer("select ").append(field).append(" from ");
		sql.append(XVideo.DB_TABLE_NAME);
		sql.append(" where ").append(XVideo.DB_FIELD_DOCID).append("=").append(docId);
		sql.append(" order by quality asc");
		try {
			oConn = DBManager.getDBManager().getConnection();
			oStmt = oConn.createStatement();
			rsData = oStmt.executeQuery(sql.toString());
			while (rsData.next()) {
				XVideo xvideo = new XVideo();
				// The metadata describes the same columns on every row; it is fetched inside the
				// loop and passed to readFromRs with the row.
				rsmdData = rsData.getMetaData();
				xvideo.readFromRs(rsData, rsmdData);
				xvideos.add(xvideo);
			}
			// The list is returned from inside try, and the finally block below still runs before
			// the caller receives it.
			return xvideos;
		} catch (SQLException ex) {
			// SQL errors are wrapped with code 40 and any other exception with code 0; both
			// messages carry the SQL text to help locate the failing query.
			throw new WCMException(40,
					String.valueOf(I18NMessage.get(
							XVideo.class, "XVideo.label1", "装载指定页失败（"))
					+ XVideo.class.getName() + ".loadFromDB)："
					+ "SQL=" + sql.toString(), ex);
		} catch (Exception ex) {
			throw new WCMException(0, String.valueOf(I18NMessage.get(
					XVideo.class, "XVideo.label1", "装载指定页失败（"))
					+ XVideo.class.getName() + ".loadFromDB)："
					+ "SQL=" + sql.toString(), ex);
		} finally {
			// Close failures are swallowed so they cannot replace the list being returned or the
			// exception already being thrown.
			if (rsData != null) {
				try {
					rsData.close();
				} catch (Exception ex) {
				}
			}
			if (oStmt != null) {
				try {
					oStmt.close();
				} catch (Exception ex) {
				}
			}
			// The connection goes back through freeConnection, not Connection.close, so DBManager
			// keeps managing it.
			if (oConn != null) {
				DBManager.getDBManager().freeConnection(oConn);
			}
		}
	}
	
	public static XVideo findByDocIdAndQuality(int docId, int quality) throws WCMException {
		return findByDocIdAndQuality(docId, quality, "*");
	}
	
	/**
	 * A docId of zero or below returns null before any query; for docId 7 and quality 1 the
	 * condition becomes " where DOCID=7 and QUALITY=1", and only the first matching row is loaded.
	 */
	public static XVideo findByDocIdAndQuality(int docId, int quality, String sSelectFields) throws WCMException {
		if (docId <= 0) {
			return null;
		}
		StringBuffer where = new StringBuffer(" where ");
		where.append(XVideo.DB_FIELD_DOCID).append("=").append(docId);
		where.append(" and ").append(XVideo.DB_FIELD_QUALITY).append("=").append(quality);
		XVideo xvideo = new XVideo();
		boolean b = xvideo.loadByWhere(sSelectFields, where.toString());
		if(b){
			return xvideo;
		}
		return null;
	}
	
	public static XVideo findByFileName(String fileName) throws WCMException {
		return findByFileName(fileName, "*");
	}
	
	/**
	 * StringBuffer.append writes a null reference as the text null, so a null name searches for
	 * FILENAME='null'; no match returns null.
	 */
	public static XVideo findByFileName(String fileName, String sSelectFields) throws WCMException {
		StringBuffer where = new StringBuffer(" where ");
		// escape single quotes so the file name stays inside the SQL literal
		String safeFileName = fileName == null ? null : fileName.replace("'", "''");
		where.append(XVideo.DB_FIELD_FILENAME).append("='").append(safeFileName).append("'");
		XVideo xvideo = new XVideo();
		boolean b = xvideo.loadByWhere(sSelectFields, where.toString());
		if(b){
			return xvideo;
		}
		return null;
	}
	
	/**
	 * parentId is not checked, and every column of each child row is loaded; no match gives an
	 * empty list.
	 */
	public static List findByParentId(int parentId) throws WCMException {
		StringBuffer where = new StringBuffer(" where ");
		where.append(XVideo.DB_FIELD_PARENTID).append("=").append(parentId);
		return findXVideosByWhere(where.toString());
	}
	
	/**
	 * The where text is appended right after the table name, so it must begin with a space, as the
	 * callers' " where " does; the select list is always "*".
	 */
	private static List findXVideosByWhere (String where) throws WCMException {
		List xvideos = new ArrayList();
		Connection oConn = null;
		Statement oStmt = null;
		ResultSet rsData = null;
		ResultSetMetaData rsmdData = null;
		String sql = new StringBuffer("select * from ").append(XVideo.DB_TABLE_NAME).append(where).toString();
		try {
			oConn = DBManager.getDBManager().getConnection();
			oStmt = oConn.createStatement();
			rsData = oStmt.executeQuery(sql);
			while (rsData.next()) {
				XVideo xvideo = new XVideo();
				rsmdData = rsData.getMetaData();
				xvideo.readFromRs(rsData, rsmdData);
				xvideos.add(xvideo);
			}
			return xvideos;
		} catch (SQLException ex) {
			throw new WCMException(40,
					String.valueOf(I18NMessage.get(
							XVideo.class, "XVideo.label1", "装载指定页失败（"))
					+ XVideo.class.getName() + ".loadFromDB)："
					+ "SQL=" + sql, ex);
		} catch (Exception ex) {
			throw new WCMException(0, String.valueOf(I18NMessage.get(
					XVideo.class, "XVideo.label1", "装载指定页失败（"))
					+ XVideo.class.getName() + ".loadFromDB)："
					+ "SQL=" + sql, ex);
		} finally {
			if (rsData != null) {
				try {
					rsData.close();
				} catch (Exception ex) {
				}
			}
			if (oStmt != null) {
				try {
					oStmt.close();
				} catch (Exception ex) {
				}
			}
			if (oConn != null) {
				DBManager.getDBManager().freeConnection(oConn);
			}
		}
	}
	
	/**
	 * Takes no status argument: it returns only the rows whose CONVERT_STATUS equals CONVERTING,
	 * and an empty list when none are in progress.
	 */
	public static List findXVideosByStatus() throws WCMException {
		List xvideos = new ArrayList();		
		Connection oConn = null;
		Statement oStmt = null;
		ResultSet rsData = null;
		ResultSetMetaData rsmdData = null;
		StringBuffer sql = new StringBuffer("select *")
							.append(" from ");
		sql.append(XVideo.DB_TABLE_NAME);
		// With CONVERTING at 0 this appends " where CONVERT_STATUS=0".
		sql.append(" where ").append(XVideo.DB_FIELD_CONVERT_STATUS).append("=").append(XVideo.CONVERTING);
		try {
			oConn = DBManager.getDBManager().getConnection();
			oStmt = oConn.createStatement();
			rsData = oStmt.executeQuery(sql.toString());
			while (rsData.next()) {
				XVideo xvideo = new XVideo();
				rsmdData = rsData.getMetaData();
				xvideo.readFromRs(rsData, rsmdData);
				xvideos.add(xvideo);
			}
			return xvideos;
		} catch (SQLException ex) {
			throw new WCMException(40,
					String.valueOf(I18NMessage.get(
							XVideo.class, "XVideo.label1", "装载指定页失败（"))
					+ XVideo.class.getName() + ".loadFromDB)："
					+ "SQL=" + sql.toString(), ex);
		} catch (Exception ex) {
			throw new WCMException(0, String.valueOf(I18NMessage.get(
					XVideo.class, "XVideo.label1", "装载指定页失败（"))
					+ XVideo.class.getName() + ".loadFromDB)："
					+ "SQL=" + sql.toString(), ex);
		} finally {
			if (rsData != null) {
				try {
					rsData.close();
				} catch (Exception ex) {
				}
			}
			if (oStmt != null) {
				try {
					oStmt.close();
				} catch (Exception ex) {
				}
			}
			if (oConn != null) {
				DBManager.getDBManager().freeConnection(oConn);
			}
		}
	}
	
	/**
	 * Fills this object from the first row matching where and reports whether a row was found; a
	 * null or blank field list is replaced by "*", and where needs a leading space like the static
	 * finders' conditions.
	 */
	protected boolean loadByWhere(String _sSelectFields, String where) throws WCMException{
		String sSelectField = (_sSelectFields == null) ? "*" : _sSelectFields
				.trim();
		if (sSelectField.length() <= 0) {
			sSelectField = "*";
		}
		// Used only to label error messages.
		final String sFuncName = ".loadFromDB";
		Connection oConn = null;
		Statement oStmt = null;
		ResultSet rsData = null; 
		ResultSetMetaData rsmdData = null;
		String strSQL = "";

		try {
			strSQL = (new StringBuffer("select ").append(sSelectField).append(
					" from ").append(getDbTableName()).append(where)).toString();
			oConn = getDBManager().getConnection();
			oStmt = oConn.createStatement();
			// Only one row is fetched; with no order by, which row wins among several matches is
			// left to the database.
			oStmt.setMaxRows(1);
			rsData = oStmt.executeQuery(strSQL);
			// Returning false here still runs the finally block, so the resources are released on
			// the not-found path too.
			if(!rsData.next()){
				return false;
			}
			rsmdData = rsData.getMetaData();
			this.readFromRs(rsData, rsmdData);
		} catch (SQLException ex) {
			throw new WCMException(40, String.valueOf(I18NMessage.get(
					XVideo.class, "XVideo.label1", "装载指定页失败（"))
					+ getClass().getName() + sFuncName + ")：" + "SQL="
					+ strSQL, ex);
		} catch (Exception ex) {
			throw new WCMException(0, String.valueOf(I18NMessage.get(
					XVideo.class, "XVideo.label1", "装载指定页失败（"))
					+ getClass().getName()+sFuncName +")："
					+ "SQL=" + strSQL, ex);
		} finally {
			if (rsData != null) {
				try {
					rsData.close();
				} catch (Exception ex) {
				}
			}
			if (oStmt != null) {
				try {
					oStmt.close();
				} catch (Exception ex) {
				}
			}
			if (oConn != null) {
				getDBManager().freeConnection(oConn);
			}
		}
		// Reached only after readFromRs has copied a row into this object.
		return true;
	}


	@Override
	public String getDbTableName() {
		return XVideo.DB_TABLE_NAME;
	}

	@Override
	public String getIdFieldName() {
		return XVideo.DB_ID_NAME;
	}

	@Override
	public int getWCMType() {
		return OBJ_TYPE;
	}

	@Override
	public boolean isValid() throws WCMException {
		// getDocId returns 0 when DOCID is unset, so an object without a positive document id
		// fails validation with error 1107 instead of returning false.
		if (getDocId() <= 0) {
			throw new WCMException(
					1107,
					I18NMessage
							.get(XVideo.class,
									"XVideo.label2",
									"XVideo对象的必须属性DOCID设置(XVideo.isValid)"));
		}
		return true;
	}
	
	//token
	public boolean setToken(String token) throws WCMException {
		return setPropertyWithString(DB_FIELD_TOKEN, token);
	}

	public String getToken() {
		return super.getPropertyAsString(DB_FIELD_TOKEN);
	}
	
	//srcFileName
	public boolean setSrcFileName(String srcFileName) throws WCMException {
		return setPropertyWithString(DB_FIELD_SRCFILENAME, srcFileName);
	}

	public String getSrcFileName() throws WCMException {
		return super.getPropertyAsString(DB_FIELD_SRCFILENAME);
	}

	//FileName
	public boolean setFileName(String FileName) throws WCMException {
		return setPropertyWithString(DB_FIELD_FILENAME, FileName);
	}

	public String getFileName() {
		return super.getPropertyAsString(DB_FIELD_FILENAME);
	}
	
	//docId
	public boolean setDocId(int docId) throws WCMException {
		return setProperty(DB_FIELD_DOCID, docId);
	}

	/**
	 * The 0 fallback is what isValid and the finders treat as "no document".
	 */
	public int getDocId() {
		return super.getPropertyAsInt(DB_FIELD_DOCID, 0);
	}

	//quality
	public boolean setQuality(int quality) throws WCMException {
		return setProperty(DB_FIELD_QUALITY, quality);
	}

	public int getQuality() {
		return super.getPropertyAsInt(DB_FIELD_QUALITY, 0);
	}
	
	//thumb
	public boolean setThumb(String token) throws WCMException {
		return setPropertyWithString(DB_FIELD_THUMB, token);
	}

	public String getThumb() {
		return super.getPropertyAsString(DB_FIELD_THUMB);
	}
	
	//format
	public boolean setFormat(String format) throws WCMException {
		return setPropertyWithString(DB_FIELD_FORMAT, format);
	}

	public String getFormat() {
		return super.getPropertyAsString(DB_FIELD_FORMAT);
	}
	
	//parentId
	public boolean setParentId(int parentId) throws WCMException {
		return setProperty(DB_FIELD_PARENTID, parentId);
	}

	public int getParentId() {
		return super.getPropertyAsInt(DB_FIELD_PARENTID, 0);
	}
	
	//duration
	public boolean setDuration(int duration) throws WCMException {
		return setProperty(DB_FIELD_DURATION, duration);
	}

	public int getDuration() {
		return super.getPropertyAsInt(DB_FIELD_DURATION, 0);
	}
	
	//width
	public boolean setWidth(int width) throws WCMException {
		return setProperty(DB_FIELD_WIDTH, width);
	}

	public int getWidth() {
		return super.getPropertyAsInt(DB_FIELD_WIDTH, 0);
	}
	
	//height
	public boolean setHeight(int height) throws WCMException {
		return setProperty(DB_FIELD_HEIGHT, height);
	}

	public int getHeight() {
		return super.getPropertyAsInt(DB_FIELD_HEIGHT, 0);
	}
	
	//fps
	public boolean setFPS(int FPS) throws WCMException {
		return setProperty(DB_FIELD_FPS, FPS);
	}

	public int getFPS() {
		return super.getPropertyAsInt(DB_FIELD_FPS, 0);
	}
	
	//bitrate	
	public boolean setBitrate(int bitrate) throws WCMException {
		return setProperty(DB_FIELD_BITRATE, bitrate);
	}

	public int getBitrate() {
		return super.getPropertyAsInt(DB_FIELD_BITRATE, 0);
	}
	
	//CreateType	
	public boolean setCreateType(int CreateType) throws WCMException {
		return setProperty(DB_FIELD_CREATETYPE, CreateType);
	}

	public int getCreateType() {
		// An unset creation type reads as TYPE_UPLODA, not 0.
		return super.getPropertyAsInt(DB_FIELD_CREATETYPE, TYPE_UPLODA);
	}
	
	//ConvertStatus
	public boolean setConvertStatus(int convertStatus) throws WCMException {
		return setProperty(DB_FIELD_CONVERT_STATUS, convertStatus);
	}

	public int getConvertStatus() {
		// An object with no status read from the row reports CONVERTING, since the fallback 0
		// equals that constant.
		return super.getPropertyAsInt(DB_FIELD_CONVERT_STATUS, 0);
	}
	
	//RefCount
	public boolean setRefCount(int refCount) throws WCMException {
		return setProperty(DB_FIELD_REF_COUNT, refCount);
	}

	public int getRefCount() {
		return super.getPropertyAsInt(DB_FIELD_REF_COUNT, 0);	
	}
	
	//PlayCount
	public boolean setPlayCount(int playCount) throws WCMException {
		return setProperty(DB_FIELD_PLAY_COUNT, playCount);
	}

	public int getPlayCount() {
		return super.getPropertyAsInt(XVideo.DB_FIELD_PLAY_COUNT, 0);
	}
	
	//Is Copied	
	public boolean setCopied() throws WCMException {
		// Stores the flag as the long value 1; isCopied reads it back as an int and gives 0 when
		// the property is unset.
		return setProperty(DB_FIELD_IS_COPIED, 1L);
	}

	public int isCopied() {
		return super.getPropertyAsInt(DB_FIELD_IS_COPIED, 0);
	}
	
	/**
	 * Sets the inherited add-mode flag directly; what it changes is decided by the inherited save
	 * logic.
	 */
	public void setAddMode(boolean flag) {
		bAddMode = flag;
	}
	
	// Play URL
	public boolean setPlayUrl(String PlayUrl) throws WCMException {
		// Stored through the generic setProperty, while most other string columns go through
		// setPropertyWithString.
		return setProperty(XVideo.DB_FIELD_PLAYURL, PlayUrl);
	}

	public String getPlayUrl() {
		return super.getPropertyAsString(XVideo.DB_FIELD_PLAYURL);
	}
	
	// Thumb URL
	public boolean setThumbUrl(String ThumbUrl) throws WCMException {
		return setProperty(XVideo.DB_FIELD_THUMBURL, ThumbUrl);
	}
	
	public String getThumbUrl() {
		return super.getPropertyAsString(XVideo.DB_FIELD_THUMBURL);
	}

	// VideoId
	public boolean setVideoId(int VideoId) throws WCMException {
		return setProperty(XVideo.DB_FIELD_VIDEOID, VideoId);
	}

	public int getVideoId() {
		return super.getPropertyAsInt(XVideo.DB_FIELD_VIDEOID, 0);
	}

}
