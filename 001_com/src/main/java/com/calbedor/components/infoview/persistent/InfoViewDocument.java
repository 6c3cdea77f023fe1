/*
 * Builds a view document for a resource library row, where a library row can be pulled in on top
 * of the channel-document record and its document. Each static factory follows the same steps. It
 * puts the channel, if there is one, in the cache map under KEY_CURR_HOST and sets the record id.
 * It then loads fields in order: channel-document fields, then document fields, then columns of
 * the library table chosen by the library id. Caller field lists are upper-cased and checked by
 * isFieldList before they are joined into SQL text. getId and getDocId fall back to property
 * values when the inherited values are unset, and getInfoViewData loads its library row once and
 * keeps it.
 */
package com.calbedor.components.infoview.persistent;

import com.calbedor.components.infoview.InfoViewConstants;
import com.calbedor.components.wcm.content.ViewDocument;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.database.CDBText;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * 资源库的视图文档对象
 */
public class InfoViewDocument extends ViewDocument {
	// 视图文档对应的主表对象
	private InfoViewData m_oInfoViewData = null;

	/**
	 * 唯一的一个接口，具体的初始化处理在父类中执行
	 * 
	 * @param _hsMap
	 *            保存该对象初始化操作时容器对象的Hash表
	 */
	public InfoViewDocument(HashMap _hsMap) {
		super(_hsMap);
	}

	/**
	 * 获取文档在当前栏目中的栏目文档。
	 */
	public ChnlDoc getChnlDoc() throws WCMException {
		// Both ids come from the overridden getters, so a document id that was only set as a
		// property still finds the channel document.
		return ChnlDoc.findByDocAndChnl(getDocId(), getChannelId());
	}

	/**
	 * 获取视图文档对应的资源库数据对象
	 */
	public InfoViewData getInfoViewData() throws WCMException {
		// Only a non-null result is kept, so a lookup that found no row is tried again on the next
		// call. The library id comes from the InfoViewId property and the document id comes from
		// the channel document, not from getDocId.
		if (m_oInfoViewData == null)
			m_oInfoViewData = InfoViewData.findById2(getInfoViewId(),
					getChnlDoc().getDocumentId());
		return m_oInfoViewData;
	}

	/**
	 * 获取视图文档对应的文档对象。
	 * 
	 * @return 对应的文档
	 */
	public Document getDocument() throws WCMException {
		return getChnlDoc().getDocument();
	}

	/**
	 * 获取视图文档对象编号，未设置时取推荐表中“RECID”的值。
	 */
	public int getId() {
		// For example, with the inherited id 0 and a loaded RECID of 57, this returns 57; with no
		// RECID it returns 0.
		int nRecId = super.getId();
		if (nRecId <= 0)
			nRecId = getChnlDocProperty("RECID", 0);
		return nRecId;
	}

	/**
	 * 获取关联的文档编号，未设置时取“DocumentId”或者“DocId”的属性值
	 */
	public int getDocId() {
		int nDocId = super.getDocId();
		if (nDocId <= 0) {
			// DocumentId wins over DocId; with neither present the result is 0.
			nDocId = getPropertyAsInt("DocumentId", getPropertyAsInt("DocId",
					0));
		}
		return nDocId;
	}

	/**
	 * 获取视图文档对应的资源库编号（获取“InfoViewId”的属性值）。
	 * 
	 * @return 资源库ID
	 */
	public int getInfoViewId() {
		return getPropertyAsInt("InfoViewId", 0);
	}

	/**
	 * 该对象记录是否为视图文档。
	 * 
	 * @return 如果文档的资源库ID大于0，则属于视图文档。
	 */
	public boolean isInfoViewDocument() {
		// A missing InfoViewId property reads as 0, which gives false.
		return getInfoViewId() > 0;
	}

	/**
	 * 获取视图文档对应的真实表名（如果是视图文档）。
	 * 
	 * @return 真实表名
	 */
	public String getTrueTableName() {
		// 获取资源库视图真实表名，并转为大写
		return InfoViewConstants.makeTrueTableName(getInfoViewId())
				.toUpperCase();
	}

	/**
	 * Copies the document's own properties and takes the library id from the document flag. It
	 * loads every library column ("*") only when the flag is positive. The id is set to 0 so getId
	 * falls back to RECID.
	 */
	public static InfoViewDocument findSelfByDocument(Document _oDocument)
			throws WCMException {
		Channel oChannel = _oDocument.getChannel();
		HashMap hPublicCache = new HashMap(1);
		if (oChannel != null) // 设置当前对象的所属栏目
			hPublicCache.put(KEY_CURR_HOST, oChannel);

		// 生成一个视图文档对象，并以文档属性初始化
		InfoViewDocument oResultViewDocument = new InfoViewDocument(
				hPublicCache);
		oResultViewDocument.setId(0);
		oResultViewDocument.cloneDocumentProperties(_oDocument);
		int nInfoViewId = _oDocument.getFlag();
		oResultViewDocument.setDocId(_oDocument.getId());
		if (nInfoViewId <= 0)
			return oResultViewDocument;
		// The boolean result is ignored, so when the library table has no row the caller still
		// gets a document holding only the document properties.
		oResultViewDocument.loadDatasOfInfoView(nInfoViewId, "*");
		return oResultViewDocument;
	}

	/**
	 * 以指定的文档内容初始化该对象。
	 * 
	 * @param _oDoc
	 *            文档内容
	 */
	public void cloneDocumentProperties(Document _oDoc) {
		m_hProperties = _oDoc.getProperties();
	}

	/**
	 * 从文档对象中装载资源库视图文档对象对应栏目属性字段以上的属性[视图表无多视图表情况]
	 * 
	 * @param _oDocument
	 *            文档对象
	 * @param _sSelectFieldsOfChnlDoc
	 *            栏目文档对象中读取属性字段
	 * @param _sSelectFieldsOfDocument
	 *            文档对象中读取属性字段
	 * @param _sSelectFieldsOfInfoView
	 *            资源库主表中读取属性字段
	 * @return InfoViewDocument 视图文档对象
	 */
	public static InfoViewDocument findByDocument(Document _oDocument,
			String _sSelectFieldsOfChnlDoc, String _sSelectFieldsOfDocument,
			String _sSelectFieldsOfInfoView) throws WCMException {
		// 文档对应的主栏目
		Channel oChannel = _oDocument.getChannel();
		// 栏目文档读取的字段
		String sSelectFieldsOfChnlDoc = null;
		// Only null selects the default columns; an empty string upper-cases to "" and isFieldList
		// rejects it, so the method returns null.
		if (_sSelectFieldsOfChnlDoc == null) // 如果为空，则取系统默认字段
			sSelectFieldsOfChnlDoc = "DOCID,RECID,CHNLID,DOCCHANNEL";
		else {
			sSelectFieldsOfChnlDoc = _sSelectFieldsOfChnlDoc.toUpperCase();
			if (!isFieldList(sSelectFieldsOfChnlDoc)) {
				// 字段列表中只允许包含字段名
				return null;
			}
		}
		HashMap hPublicCache = new HashMap(1);
		if (oChannel != null) // 设置当前对象的所属栏目
			hPublicCache.put(KEY_CURR_HOST, oChannel);
		// The record id of this channel document becomes the object id, which loadDatasOfChnlDoc
		// uses to find the row to read.
		ChnlDoc oChnlDoc = ChnlDoc.findByDocument(_oDocument);
		// 生成一个视图文档对象，并指定对应的栏目文档编号
		InfoViewDocument oResultViewDocument = new InfoViewDocument(
				hPublicCache);
		oResultViewDocument.setId(oChnlDoc.getId());
		// 读取栏目文档数据
		if (oResultViewDocument.loadDatasOfChnlDoc(sSelectFieldsOfChnlDoc) == false)
			return null;

		// Document fields are optional; a list that fails isFieldList is skipped without error,
		// and the object is still returned.
		if (_sSelectFieldsOfDocument != null
				&& _sSelectFieldsOfDocument.trim().length() != 0) // 读取指定的文档字段数据
		{
			String sSelectFieldsOfDocument = _sSelectFieldsOfDocument
					.toUpperCase();
			if (isFieldList(sSelectFieldsOfDocument)) {
				// 读取文档数据，无需判断返回结果
				oResultViewDocument.loadDatasOfDocument(sSelectFieldsOfDocument);
			}
		}
		// The document flag serves as the library id. Library columns are loaded only when the id
		// is positive and the list is non-empty and valid, otherwise the object is returned
		// without them.
		int nInfoViewId = _oDocument.getFlag();
		if (CMyString.isEmpty(_sSelectFieldsOfInfoView) || nInfoViewId <= 0)
			return oResultViewDocument;
		else {
			_sSelectFieldsOfInfoView = _sSelectFieldsOfInfoView.toUpperCase();
			if (isFieldList(_sSelectFieldsOfInfoView)) {
				oResultViewDocument.loadDatasOfInfoView(nInfoViewId,
						_sSelectFieldsOfInfoView);
			}
		}
		return oResultViewDocument;
	}

	/**
	 * 从ChnlDoc对象中装载资源库视图文档对象对应栏目的属性。<br>
	 * 
	 * @param _host
	 *            当前视图文档对象所在通道
	 * @param _nChnlDocRecId
	 *            ChnlDoc编号
	 * @param _sSelectFieldsOfChnlDoc
	 *            栏目文档读取字段
	 * @param _sSelectFieldsOfDocument
	 *            文档读取字段
	 * @param _nInfoViewId
	 *            关联的资源库编号
	 * @param _sSelectFieldsOfInfoView
	 *            资源库主表读取字段
	 */
	public static InfoViewDocument findById(BaseChannel _host,
			int _nChnlDocRecId, String _sSelectFieldsOfChnlDoc,
			String _sSelectFieldsOfDocument, int _nInfoViewId,
			String _sSelectFieldsOfInfoView) throws WCMException {
		// 栏目文档读取的字段
		String sSelectFieldsOfChnlDoc = null;
		// Works like findByDocument, but the host, channel-document record id and library id are
		// passed in rather than taken from a document.
		if (_sSelectFieldsOfChnlDoc == null) // 如果为空，则取系统默认字段
			sSelectFieldsOfChnlDoc = "DOCID,RECID,CHNLID,DOCCHANNEL";
		else {
			sSelectFieldsOfChnlDoc = _sSelectFieldsOfChnlDoc.toUpperCase();
			if (!isFieldList(sSelectFieldsOfChnlDoc)) {
				// 字段列表中只允许包含字段名
				return null;
			}
		}
		// 设置当前对象的所属栏目
		HashMap hPublicCache = new HashMap(1);
		if (_host != null) {
			hPublicCache.put(KEY_CURR_HOST, _host);
		}
		// 生成一个视图文档对象，并指定对应的栏目文档编号
		InfoViewDocument oResultViewDocument = new InfoViewDocument(
				hPublicCache);
		oResultViewDocument.setId(_nChnlDocRecId);
		// 读取栏目文档数据
		if (oResultViewDocument.loadDatasOfChnlDoc(sSelectFieldsOfChnlDoc) == false)
			return null;

		// 读取文档信息
		if (_sSelectFieldsOfDocument != null
				&& _sSelectFieldsOfDocument.trim().length() != 0) // 读取指定的文档字段数据
		{
			String sSelectFieldsOfDocument = _sSelectFieldsOfDocument
					.toUpperCase();
			if (isFieldList(sSelectFieldsOfDocument)) {
				// 读取文档数据，无需判断返回结果
				oResultViewDocument.loadDatasOfDocument(sSelectFieldsOfDocument);
			}
		}

		// 读取资源库主表信息
		if (_nInfoViewId <= 0 || CMyString.isEmpty(_sSelectFieldsOfInfoView))
			return oResultViewDocument;
		else {
			_sSelectFieldsOfInfoView = _sSelectFieldsOfInfoView.toUpperCase();
			if (isFieldList(_sSelectFieldsOfInfoView)) {
				oResultViewDocument.loadDatasOfInfoView(_nInfoViewId,
						_sSelectFieldsOfInfoView);
			}
		}
		return oResultViewDocument;
	}

	/**
	 * 判断字段列表是否仅由逗号分隔的字段名（或“*”）组成
	 */
	private static boolean isFieldList(String _sFields) {
		// Each comma token, trimmed, must be "*" or a dotted identifier that may end in ".*".
		// "DOCID, T.TITLE" and "T.*" pass, while "COUNT(*)" or "TITLE AS T" fail. StringTokenizer
		// skips empty tokens, so "A,,B" passes, but a blank or empty string yields no tokens and
		// fails.
		StringTokenizer stFields = new StringTokenizer(_sFields, ",");
		if (!stFields.hasMoreTokens())
			return false;
		while (stFields.hasMoreTokens()) {
			String sField = stFields.nextToken().trim();
			if (!sField.matches("\\*|[A-Za-z_][\\w$#]*(\\.[A-Za-z_][\\w$#]*)*(\\.\\*)?"))
				return false;
		}
		return true;
	}

	/**
	 * 从资源库主表中装载视图文档对象对应的文档属性
	 * 
	 * @param _nInfoViewId
	 *            关联的资源库编号
	 * @param _sSelectFields
	 *            读取的字段
	 */
	private boolean loadDatasOfInfoView(int _nInfoViewId,
			String _sSelectFields) throws WCMException {
		Connection oConn = null;
		PreparedStatement oPreStmt = null;
		ResultSet rsData = null;
		String strSQL = null;
		//真实表名
		String sTableName = InfoViewConstants.makeTrueTableName(_nInfoViewId);
		//SQL语句
		strSQL = "select " + _sSelectFields + " from " + sTableName
				+ " where " + "DocumentId" + "=?";
		try {
			oConn = getDBManager().getConnection();
			oPreStmt = oConn.prepareStatement(strSQL);
			// 至多读取一行
			oPreStmt.setMaxRows(1);
			// 每次只取一行
			oPreStmt.setFetchSize(1);
			// 设置要读取的文档Id
			oPreStmt.setInt(1, getDocId());
			// 执行查询
			rsData = oPreStmt.executeQuery();
			// Returning here still runs the finally block, which releases the connection.
			if (rsData.next() == false) {
				// 文档不存在，返回false
				return false;
			}
			setLoadText(true);
			ResultSetMetaData rsmdData = rsData.getMetaData();
			// 读取数据内容
			readFromRs(rsData, rsmdData);
			return true;
		} catch (SQLException ex) {// 捕获及处理数据库异常
			// SQL errors carry code 40 together with the document id and the SQL text; any other
			// failure is wrapped with code 0.
			throw new WCMException(40,
					I18NMessage.get(InfoViewDocument.class,
							"InfoViewDocument.label1", "载入Document数据[RecId=")
							+ getDocId()
							+ I18NMessage.get(InfoViewDocument.class,
									"InfoViewDocument.label2", "]发生数据库异常：\n")
							+ strSQL, ex);
		} catch (Exception ex) {
			throw new WCMException(0, I18NMessage
					.get(InfoViewDocument.class, "InfoViewDocument.label3",
							"载入Document数据失败"), ex);
		} finally {// 清除资源
			// Each close has its own try so a failure closing the result set or statement does not
			// stop the connection from being freed.
			try {
				if (rsData != null)
					rsData.close();
			} catch (Exception e) {
			}
			// 关闭语句并释放连接
			try {
				if (oPreStmt != null)
					oPreStmt.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (oConn != null)
				getDBManager().freeConnection(oConn);
		}
	}

	/**
	 * 构造视图文档对象的字符串表示
	 */
	public String toString() {
		// For example, this gives "CMSObj[Type=<type>,Id=57]," followed by the property map. Id
		// goes through the overridden getId, so the RECID fallback shows here.
		StringBuffer buff = new StringBuffer(64);
		// 1. TYPE和ID
		buff.append("CMSObj[");
		buff.append("Type=");
		buff.append(getWCMType());
		buff.append(",");
		buff.append("Id=");
		buff.append(getId());
		buff.append("]");
		buff.append("," + getProperties());
		return buff.toString();
	}

	/** 从数据库中装载大文本字段。 */
	protected boolean loadTextsFromDB(String _sTextFields) throws WCMException {
		Connection oConn = null;
		boolean bOk = false;
		Statement oStmt = null;
		ResultSet rsData = null;
		StringTokenizer stFields = null;
		String strSQL = null;
		// 至少包含索引字段
		String strSelect = "DocumentId" + ","
				+ _sTextFields;
		try {
			// The WHERE value is the int document id joined as text, and the table name is the
			// upper-cased true name for InfoViewId.
			strSQL = "select "
					+ CMyString.filterForSQL2(strSelect)
					+ " from "
					+ getTrueTableName()
					+ " where "
					+ "DocumentId"
					+ "=" + getDocId();
			oConn = getDBManager().getConnection();
			oStmt = oConn.createStatement();
			rsData = oStmt.executeQuery(strSQL);
			// Only the first matching row is read; with no row the method returns false and adds
			// no properties.
			if (rsData.next()) {
				String sField;
				// Tokens are used untrimmed, both as the column name read by CDBText and as the
				// property key.
				stFields = new StringTokenizer(_sTextFields, ",");
				while (stFields.hasMoreElements()) {
					sField = (String) stFields.nextElement();
					CDBText dbText = new CDBText(getDBManager().getDBType());
					dbText.readFromRs(rsData, sField);
					// 对象属性清单中加入该内容
					getProperties(true).put(sField, dbText);
				}
				bOk = true;
			}
			// 清除资源
			rsData.close();
			return bOk;
		} catch (Exception ex) {
			// Every failure, SQL errors included, is wrapped with code 40 and the SQL text.
			throw new WCMException(40,
					I18NMessage.get(InfoViewDocument.class,
							"InfoViewDocument.label4", "装载大文本字段[")
							+ strSQL
							+ I18NMessage
									.get(InfoViewDocument.class,
											"InfoViewDocument.label5", "]时失败（")
							+ getClass().getName() + "loadTextFromDB）", ex);
		}
		finally {
			try {
				if (oStmt != null)
					oStmt.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// 释放连接
			if (oConn != null)
				getDBManager().freeConnection(oConn);
		}
	}
}
