/*
 * Maps one row of table XWCMVIDEO: a video linked to a document by DOCID, with its token, file
 * names, quality level, media properties, conversion status and counters. Besides the single-id
 * load inherited from CMSObj, it runs its own JDBC queries. findXVideosByDocId reads every row of
 * a document ordered by quality. findByDocIdAndQuality builds a where clause and loads the first
 * match through loadByWhere. Both borrow a connection from DBManager and close or release
 * everything in finally blocks, and both wrap any failure in a WCMException.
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
 * DB:            XWCMVIDEO
 */
public class OldXVideo extends CMSObj {

	public static final String DB_TABLE_NAME = "XWCMVIDEO";
	public static final String DB_ID_NAME = "XVIDEOID";
	public static final String DB_FIELD_DOCID = "DOCID"; //文档
	public static final String DB_FIELD_TOKEN = "TOKEN"; //token，视频文件名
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

	/**转码状态（正在转码）*/
	public static final int CONVERTING = 0;

	/**转码状态（转码成功）*/
	public static final int CONVERT_SUCCESS = 1;

	/**
	 * Status for a failed conversion, next to CONVERTING (0) and CONVERT_SUCCESS (1).
	 */
	public static final int CONVERT_FAIL = -1;

	/**
	 * findXVideosByDocId sorts by quality ascending, so a QUALITY_LOW row (0) comes before a
	 * QUALITY_HIGH row (1).
	 */
	public static final int QUALITY_LOW = 0;
	public static final int QUALITY_HIGH = 1;

	public static final String DB_FIELD_CONVERT_STATUS = "CONVERT_STATUS";
	public static final String DB_FIELD_REF_COUNT = "REF_COUNT";
	public static final String DB_FIELD_PLAY_COUNT = "PLAY_COUNT";

	public static final String DB_FIELD_IS_COPIED = "IS_COPIED";

	public static final int OBJ_TYPE = 1099;
	
	
	public static final int TYPE_RECORD = 20; //记录模式
	/**
	 * getCreateType falls back to 10, this upload value, when the property is absent.
	 */
	public static final int TYPE_UPLODA = 10; //上传模式

	
	public OldXVideo() {
		super();
	}

	/**
	 * The video id is the object's inherited id, so setting it decides which row loadFromDB reads.
	 */
	public void setXVideoId(int _nXVideoId) {
		this.id = _nXVideoId;
	}

	public int getXVideoId() {
		return this.id;
	}

	public static OldXVideo findById(int nVideoId) throws WCMException{
		return findById(nVideoId,"*");
	}

	/**
	 * Returns null for a non-positive id, and also when loadFromDB finds no row.
	 */
	public static OldXVideo findById(int nXVideoId,String _sSelectField) throws WCMException{
		if (nXVideoId<=0) return null;
		OldXVideo currVideo = new OldXVideo();
		currVideo.id = nXVideoId;
		if (currVideo.loadFromDB(_sSelectField))
			return currVideo;
		return null;
	}

	public static List findXVideosByDocId(int docId) throws WCMException{
		return findXVideosByDocId(docId,"*");
	}

	/**
	 * filed is copied into the select list as is, and docId is appended as a number. For example
	 * docId 12 with "*" gives "select * from XWCMVIDEO where DOCID=12 order by quality asc". An
	 * empty result gives an empty list, never null.
	 */
	public static List findXVideosByDocId(int docId,String filed) throws WCMException{

		List xvideos = new ArrayList();
		Connection oConn = null;
		Statement oStmt = null;
		ResultSet rsData = null;
		ResultSetMetaData rsmdData = null;

		StringBuffer sql = new StringBuffer("select ").append(filed).append(" from ");
		sql.append(DB_TABLE_NAME);
		sql.append(" where ").append(DB_FIELD_DOCID).append("=").append(docId);
		sql.append(" order by quality asc");

		try{
			oConn = DBManager.getDBManager().getConnection();
			oStmt = oConn.createStatement();
			rsData = oStmt.executeQuery(sql.toString());

			while(rsData.next()){
				// A fresh object is created for each row, so every list entry holds its own row.
				OldXVideo xvideo = new OldXVideo();
				rsmdData = rsData.getMetaData();
				xvideo.readFromRs(rsData, rsmdData);
				xvideos.add(xvideo);
			}

		}catch (SQLException ex) {
			// SQL failures are wrapped with code 40 and any other failure with code 0. Both
			// messages carry the full SQL text.
			throw new WCMException(40,
					I18NMessage.get(OldXVideo.class, "OldXVideo.label1","装载指定页失败（")
					+ OldXVideo.class.getName()
					+ ".loadFromDB)：SQL=" + sql.toString(), ex);
		} catch (Exception ex) {
			throw new WCMException(0,
					I18NMessage.get(OldXVideo.class, "OldXVideo.label1","装载指定页失败（")
					+ OldXVideo.class.getName()
					+ ".loadFromDB)：SQL=" + sql.toString(), ex);
		} finally {
			if (rsData != null) {
				try {
					rsData.close();
					rsData = null;
				} catch (Exception _ex) {
				}
			}
			if (oStmt != null) {
				try {
					oStmt.close();
					oStmt = null;
				} catch (Exception _ex) {
				}
			}
			// The connection is handed back to the DBManager pool rather than closed, and this
			// runs even when the query throws.
			if (oConn != null)
				DBManager.getDBManager().freeConnection(oConn);
		}
		return xvideos;
	}

	public static OldXVideo findByDocIdAndQuality(int docId, int quality) throws WCMException{
		return findByDocIdAndQuality(docId, quality, "*");
	}

	/**
	 * For docId 12 and quality 1 the clause is " where DOCID=12 and QUALITY=1". A non-positive
	 * docId returns null before any query is run.
	 */
	public static OldXVideo findByDocIdAndQuality(int docId, int quality, String sSelectField) throws WCMException{
		if(docId <= 0)
			return null;

		StringBuffer where = new StringBuffer(" where ");
		where.append(DB_FIELD_DOCID).append("=").append(docId);
		where.append(" and ").append(DB_FIELD_QUALITY).append("=").append(quality);

		OldXVideo xvideo = new OldXVideo();
		if(xvideo.loadByWhere(sSelectField, where.toString())){
			return xvideo;
		}
		return null;
	}

	/**
	 * A null or blank field list becomes "*". The where text is appended straight after the table
	 * name, so it must begin with a space, as findByDocIdAndQuality's clause does.
	 */
	protected boolean loadByWhere(String _sSelectFields,String where) throws WCMException {

		if (_sSelectFields == null)
			_sSelectFields = "*";
		else
			_sSelectFields = _sSelectFields.trim();
		if (_sSelectFields.length() <= 0)
			_sSelectFields = "*";
		Connection oConn = null;
		Statement oStmt = null;
		ResultSet rsData = null;
		ResultSetMetaData rsmdData = null;
		String strSQL = "";
		try {
			//装载指定项目信息
			strSQL = new StringBuffer("select ").append(_sSelectFields).append(" from ").append(getDbTableName()).append(where).toString();
			//尝试装入记录数据
			oConn = getDBManager().getConnection();
			oStmt = oConn.createStatement();
			// At most one row is fetched, so when several rows match, only the first returned is
			// loaded into this object.
			oStmt.setMaxRows(1);
			rsData = oStmt.executeQuery(strSQL);
			// With no matching row this returns false. The finally block still closes the
			// statement and frees the connection.
			if (!rsData.next())
				return false;
			rsmdData = rsData.getMetaData();
			readFromRs(rsData, rsmdData);
		} catch (SQLException ex) {
			throw new WCMException(40,
					I18NMessage.get(OldXVideo.class, "OldXVideo.label1","装载指定页失败（")
					+ getClass().getName()
					+ ".loadFromDB)：SQL=" + strSQL, ex);
		} catch (Exception ex) {
			throw new WCMException(0,
					I18NMessage.get(OldXVideo.class, "OldXVideo.label1","装载指定页失败（")
					+ getClass().getName()
					+ ".loadFromDB)：SQL=" + strSQL, ex);
		} finally {
			if (rsData != null) {
				try {
					rsData.close();
					rsData = null;
				} catch (Exception _ex) {
				}
			}
			if (oStmt != null) {
				try {
					oStmt.close();
					oStmt = null;
				} catch (Exception _ex) {
				}
			}
			if (oConn != null)
				getDBManager().freeConnection(oConn);
		}
		return true;
	}

	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	public int getWCMType() {
		return OldXVideo.OBJ_TYPE;
	}

	/**
	 * A record is rejected with error 1107 unless it points at a document with a positive DOCID.
	 */
	public boolean isValid() throws WCMException {
		if(getDocId() <= 0){
			throw new WCMException(1107,
					I18NMessage.get(OldXVideo.class, "OldXVideo.label2","XVideo对象的必须属性DOCID设置(XVideo.isValid)"));
		}
		return true;
	}

	public boolean setToken(String token) throws WCMException {
		return setPropertyWithString(DB_FIELD_TOKEN, token);
	}

	public String getToken() {
		return getPropertyAsString(DB_FIELD_TOKEN);
	}

	public boolean setSrcFileName(String srcFileName) throws WCMException {
		return setPropertyWithString(DB_FIELD_SRCFILENAME, srcFileName);
	}

	/**
	 * When SRCFILENAME is unset, the name is derived from the token, for example "abc" gives
	 * "abc.flv". It is null only when the token is also missing.
	 */
	public String getSrcFileName() throws WCMException {
		String srcFileName = getPropertyAsString(DB_FIELD_SRCFILENAME);
		if(srcFileName == null){
			String token = getToken();
			if(token == null)
				return null;
			return token + ".flv";
		}else{
			return srcFileName;
		}
	}

	public boolean setFileName(String FileName) throws WCMException {
		return setPropertyWithString(DB_FIELD_FILENAME, FileName);
	}

	public String getFileName() {
		return getPropertyAsString(DB_FIELD_FILENAME);
	}

	public boolean setDocId(int docId) throws WCMException {
		return setProperty(DB_FIELD_DOCID,docId);
	}

	public int getDocId() {
		return getPropertyAsInt(DB_FIELD_DOCID,0);
	}

	public boolean setQuality(int quality) throws WCMException {
		return setProperty(DB_FIELD_QUALITY, quality);
	}

	public int getQuality() {
		return getPropertyAsInt(DB_FIELD_QUALITY,0);
	}

	public boolean setThumb(String token) throws WCMException {
		return setPropertyWithString(DB_FIELD_THUMB,token);
	}

	public String getThumb() {
		return getPropertyAsString(DB_FIELD_THUMB);
	}

	public boolean setFormat(String format) throws WCMException {
		return setPropertyWithString(DB_FIELD_FORMAT,format);
	}

	public String getFormat() {
		return getPropertyAsString(DB_FIELD_FORMAT);
	}

	public boolean setDuration(int duration) throws WCMException {
		return setProperty(DB_FIELD_DURATION,duration);
	}

	public int getDuration() {
		return getPropertyAsInt(DB_FIELD_DURATION,0);
	}

	public boolean setWidth(int width) throws WCMException {
		return setProperty(DB_FIELD_WIDTH, width);	
	}

	public int getWidth() {
		return getPropertyAsInt(DB_FIELD_WIDTH, 0);
	}

	public boolean setHeight(int height) throws WCMException {
		return setProperty(DB_FIELD_HEIGHT, height);
	}

	public int getHeight() {
		return getPropertyAsInt(DB_FIELD_HEIGHT, 0);
	}

	public boolean setFPS(int FPS) throws WCMException {
		return setProperty(DB_FIELD_FPS,FPS);
	}

	public int getFPS() {
		return getPropertyAsInt(DB_FIELD_FPS,0);
	}

	public boolean setBitrate(int bitrate) throws WCMException {
		return setProperty(DB_FIELD_BITRATE,bitrate);
	}

	public int getBitrate() {
		return getPropertyAsInt(DB_FIELD_BITRATE,0);
	}

	public boolean setCreateType(int createType) throws WCMException {
		return setProperty(DB_FIELD_CREATETYPE,createType);
	}

	public int getCreateType() {
		// Defaults to 10, the TYPE_UPLODA value, when the create type is missing.
		return getPropertyAsInt(DB_FIELD_CREATETYPE,10);
	}

	public boolean setConvertStatus(int convertStatus) throws WCMException {
		return setProperty(DB_FIELD_CONVERT_STATUS,convertStatus);
	}

	public int getConvertStatus() {
		// A missing status reads as 0, the same value as CONVERTING.
		return getPropertyAsInt(DB_FIELD_CONVERT_STATUS,0);
	}

	public boolean setRefCount(int refCount) throws WCMException {
		return setProperty(DB_FIELD_REF_COUNT,refCount);
	}

	public int getRefCount() {
		return getPropertyAsInt(DB_FIELD_REF_COUNT,0);
	}

	public boolean setPlayCount(int playCount) throws WCMException {
		return setProperty(DB_FIELD_PLAY_COUNT,playCount);
	}

	public int getPlayCount() {
		return getPropertyAsInt(DB_FIELD_PLAY_COUNT,0);
	}

	public boolean setCopied() throws WCMException{
		// Stores the long 1. isCopied reads it back as an int, giving 1 once set and 0 when
		// absent.
		return setProperty(DB_FIELD_IS_COPIED,1L);
	}

	public int isCopied(){
		return getPropertyAsInt(DB_FIELD_IS_COPIED,0);
	}

	/**
	 * Lets callers switch between insert and update handling before a save.
	 */
	public void setAddMode(boolean _bAddMode) {
		bAddMode = _bAddMode;
	}
}
