/*
 * Wraps a channel-document entry as a view document that can also carry the columns of the info
 * view table for its underlying document. The static factories put the host channel in the
 * parameter map, load the chnldoc row by id, and optionally load the document row. When an info
 * view id is positive, they also load the info view row whose DocumentId equals getDocId(). Field
 * lists given to the factories are uppercased and are rejected or skipped when they contain " FROM
 * ". The info view load also requires a plain comma-separated identifier list or "*". getId and
 * getDocId fall back to chnldoc or property values when the inherited ids are unset.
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
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class InfoViewDocument extends ViewDocument {

	private InfoViewData m_oInfoViewData = null;

	public InfoViewDocument(HashMap hPublicCache) {
		super(hPublicCache);
	}

	/**
	 * 获取文档对应的ChnlDoc的实例
	 * 
	 * @return
	 * @throws WCMException
	 */
	public ChnlDoc getChnlDoc() throws WCMException {
		// Looked up from the doc id and channel id on every call; nothing is cached here.
		return ChnlDoc.findByDocAndChnl(this.getDocId(), this.getChannelId());
	}

	/**
	 * 当文档是资源库文档添加时，getInfoViewData方法可以获取对应资源库数据的情况。 如果是栏目文档、或者单独文档取INFOVIEWDATA数据信息请使用如下方法。
	 * 
	 */
	public InfoViewData getInfoViewData() throws WCMException {

		// The info view data is found by the chnldoc's DocumentId and cached after the first call.
		if (m_oInfoViewData == null) {
			m_oInfoViewData = InfoViewData.findById2(this.getInfoViewId(), this
					.getChnlDoc().getDocumentId());
		}
		return m_oInfoViewData;
	}
	
	public Document getDocument() throws WCMException {
 		return getChnlDoc().getDocument();
 	}

	/**
	 * 根据导读数据ID获取的文档元数据，暂时使用此接口来替换
	 */
	public int getId() {
		// A non-positive inherited id marks info view data, so the RECID chnldoc property is used,
		// defaulting to 0.
		int nId = super.getId();
		if (nId <= 0) {
			//说明是资源库导读数据，此时的主键值转换为RECID，而不是DocId
			nId = this.getChnlDocProperty("RECID", 0);
		}
		return nId;
	}

	public int getDocId() {
		// Falls back to the DocumentId property, then DocId, then 0.
		int nDocId = super.getDocId();
		if (nDocId <= 0) {
			/*
			 * 这里先处理使用soql时，出现的docid和documentid的情况, 
			 * 导致使用soqlBuilder时出现取不
			 * 到值的情况 
			 */
			nDocId = getPropertyAsInt("DocumentId", getPropertyAsInt(
					"DocId",0));
		}
		return nDocId;
	}

	/**
	 * 文档对应的资源库的ID 如果不包含资源库属性，则返回为 0
	 * 
	 * @return
	 */
	public int getInfoViewId() {
		return getPropertyAsInt("InfoViewId", 0);
	}

	/**
	 * 判断当前文档生成如静态化时是否需要资源库动态计算处理 如果不是资源库文档对象，则不需要加上对资源库字段被查询和更新， 否则，应该加上对资源库对象进行操作
	 * 
	 * @return
	 */
	public boolean isInfoViewDocument() {
		// Only a positive InfoViewId counts; zero or a negative value means a plain document.
		return (getInfoViewId() > 0);
	}

	/**
	 * 得到资源库真实表名称
	 * 
	 * @return
	 */
	public String getTrueTableName() {
		return InfoViewConstants.makeTrueTableName(getInfoViewId())
				.toUpperCase();
	}

	/**
	 * 根据Docment加载资源库文档 由于需要传递出来对文档的关联信息，因此需要将ChnlDoc的
	 * “DocumentId”字段值，赋给系统内部的“DocId”字段， 但对外的 ”DocumentId“字段，需要修改为其资源库表中的
	 * “DocumentId”属性
	 * 
	 * @param docData
	 * @return
	 * @throws WCMException
	 */
	public static InfoViewDocument findSelfByDocument(Document docData)
			throws WCMException {

		Channel channelForHost = docData.getChannel();
		HashMap hParams = new HashMap(1);

		if (channelForHost != null) {
			hParams.put(KEY_CURR_HOST, channelForHost);
		}

		InfoViewDocument ivDocument = new InfoViewDocument(hParams);
		// With the id at 0, getId later falls back to the RECID chnldoc property.
		ivDocument.setId(0); //因为是资源库文档，不能再使用document的ID作为此id值的参数。
		ivDocument.cloneDocumentProperties(docData);
		// The document's flag holds the info view id; zero or negative skips the info view load.
		int nInfoViewId = docData.getFlag();
		
		//在这里有个处理，如果不加这个处理，那么通过复制属性，则docId的值就与文档id相等了，
		//但我们这里的docId是要与chnldoc里面的docid对应的
		ivDocument.setDocId(docData.getId());
		
		//查询资源库表中的全部字段
		String sSOQL = "*";
		// "*" passes isFieldList, so every column of the info view table is read.
		if (nInfoViewId > 0) {
			ivDocument.loadDatasOfInfoView(nInfoViewId, sSOQL);
		}
		
		return ivDocument;
	}

	/**
	 * 将源Document的各个属性项克隆到本Document对象
	 */
	public void cloneDocumentProperties(Document docSource) {
		// Copying into a new Hashtable keeps later puts on this object out of the source
		// document's map.
		m_hProperties = docSource.getProperties() == null ? null
				: new Hashtable(docSource.getProperties());
	}

	/**
	 * 根据Docment加载资源库文档 由于需要传递出来对文档的关联信息，因此需要将ChnlDoc的
	 * “DocumentId”字段值，赋给系统内部的“DocId”字段， 但对外的 ”DocumentId“字段，需要修改为其资源库表中的
	 * “DocumentId”属性
	 * 
	 * @param docData
	 * @return
	 * @throws WCMException
	 */
	public static InfoViewDocument findByDocument(Document docData,
			String sChnlDocProps, String sDocProps, String sInfoViewProps)
			throws WCMException {

		String sChnlDocSOQL = null;

		Channel channelForHost = docData.getChannel();

		// A null list selects the four default chnldoc columns; a list naming a table makes the
		// whole lookup return null.
		if (sChnlDocProps == null) {
			sChnlDocSOQL = "DOCID,RECID,CHNLID,DOCCHANNEL";//这是取消隐藏字段的
		} else {
			sChnlDocSOQL = sChnlDocProps.toUpperCase();

			/*
			 * 如果查询属性项中包含有查询表声明，则处理出错
			 */
			if (sChnlDocSOQL.indexOf(" FROM ") >= 0) {
				return null;
			}
		}

		HashMap hParams = new HashMap(1);

		if (channelForHost != null) {
			hParams.put(KEY_CURR_HOST, channelForHost);
		}
		// The chnldoc record for the document supplies the id that loadDatasOfChnlDoc loads by.
		ChnlDoc chnldocData = ChnlDoc.findByDocument(docData);

		InfoViewDocument ivDocument = new InfoViewDocument(hParams);
		ivDocument.setId(chnldocData.getId());

		if (!ivDocument.loadDatasOfChnlDoc(sChnlDocSOQL)) {
			//如果是不符合要求的文档，则返回null
			return null;
		}

		// Blank document props skip the document load, and a " FROM " here only skips that load
		// rather than failing the lookup.
		if (sDocProps != null && sDocProps.trim().length() != 0) {
			String sDocSOQL = sDocProps.toUpperCase();

			/*
			 * 如果查询属性项中包含有查询表声明，则认为是多表查询情况，不实现，让父类处理。
			 */
			if (sDocSOQL.indexOf(" FROM ") == -1) {
				/*
				 * 首先加载document表中的数据
				 */
				ivDocument.loadDatasOfDocument(sDocSOQL);
			}
		}

		// The boolean result of loadDatasOfInfoView is ignored, so a missing info view row still
		// returns the document without those fields.
		int nInfoViewId = docData.getFlag();

		if (nInfoViewId > 0 && !CMyString.isEmpty(sInfoViewProps)) {
			String sSOQL = sInfoViewProps.toUpperCase();

			/*
			 * 如果查询属性项中包含有查询表声明，则认为是多表查询情况，不实现，让父类处理。
			 */
			if (sSOQL.indexOf(" FROM ") == -1) {
				ivDocument.loadDatasOfInfoView(nInfoViewId, sSOQL);
			}
		}

		return ivDocument;
	}

	/**
	 * 采用相对通用的方式根据ChnlDocId加载资源库文档
	 * 
	 * @param bcChannel
	 * @param nChnlDocId
	 * @param sChnlDocProps
	 * @param sDocProps
	 * @param nInfoViewId
	 * @param sInfoViewProps
	 * @return
	 * @throws WCMException
	 */
	public static InfoViewDocument findById(BaseChannel bcChannel,
			int nChnlDocId, String sChnlDocProps, String sDocProps,
			int nInfoViewId, String sInfoViewProps) throws WCMException {

		// Same sequence as findByDocument, but the channel, chnldoc id and info view id come from
		// the caller and no Document is read.
		String sChnlDocSOQL = null;

		if (sChnlDocProps == null) {
			sChnlDocSOQL = "DOCID,RECID,CHNLID,DOCCHANNEL";//这是取消隐藏字段的
		} else {
			sChnlDocSOQL = sChnlDocProps.toUpperCase();

			/*
			 * 如果查询属性项中包含有查询表声明，则处理出错
			 */
			if (sChnlDocSOQL.indexOf(" FROM ") >= 0) {
				return null;
			}
		}

		HashMap hParams = new HashMap(1);

		if (bcChannel != null) {
			hParams.put(KEY_CURR_HOST, bcChannel);
		}
		InfoViewDocument ivDocument = new InfoViewDocument(hParams);
		ivDocument.setId(nChnlDocId);

		if (!ivDocument.loadDatasOfChnlDoc(sChnlDocSOQL)) {
			//如果是不符合要求的文档，则返回null
			return null;
		}

		if (sDocProps != null && sDocProps.trim().length() != 0) {
			String sDocSOQL = sDocProps.toUpperCase();

			/*
			 * 如果查询属性项中包含有查询表声明，则认为是多表查询情况，不实现，让父类处理。
			 */
			if (sDocSOQL.indexOf(" FROM ") == -1) {
				/*
				 * 首先加载document表中的数据
				 */
				ivDocument.loadDatasOfDocument(sDocSOQL);
			}
		}

		if (nInfoViewId > 0 && !CMyString.isEmpty(sInfoViewProps)) {
			String sSOQL = sInfoViewProps.toUpperCase();

			/*
			 * 如果查询属性项中包含有查询表声明，则认为是多表查询情况，不实现，让父类处理。
			 */
			if (sSOQL.indexOf(" FROM ") == -1) {
				ivDocument.loadDatasOfInfoView(nInfoViewId, sSOQL);
			}
		}

		return ivDocument;
	}

	private boolean loadDatasOfInfoView(int nInfoViewId, String sSOQL)
			throws WCMException {

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		// Fields are joined into the SQL text, so only identifier lists pass; the document id is
		// bound as a parameter.
		if (!isFieldList(sSOQL)) {
			return false;
		}

		String sTableName = InfoViewConstants.makeTrueTableName(nInfoViewId);
		String sField = "DocumentId";
		// For fields "TITLE,BODY" and info view 7, this gives "select TITLE,BODY from <table of 7>
		// where DocumentId=?".
		String sSql = "select " + sSOQL + " from " + sTableName + " where "
				+ sField + "=?";
		try {
			conn = getDBManager().getConnection();
			ps = conn.prepareStatement(sSql);

			// Only the first row is used, so at most one is fetched.
			ps.setMaxRows(1);
			ps.setFetchSize(1);
			ps.setInt(1, this.getDocId());

			rs = ps.executeQuery();
			// No matching row returns false with no properties changed.
			if (!rs.next()) {
				return false;
			}
			setLoadText(true);
			this.readFromRs(rs, rs.getMetaData());

			return true;
		} catch (SQLException exp) {
			throw new WCMException(40, I18NMessage
					.get(InfoViewDocument.class, "InfoViewDocument.label1",
							"载入Document数据[RecId=")
					+ getDocId()
					+ I18NMessage.get(InfoViewDocument.class,
							"InfoViewDocument.label2", "]发生数据库异常：\n") + sSql,
					exp);
		} catch (Exception exp) {
			throw new WCMException(0, I18NMessage.get(
					InfoViewDocument.class, "InfoViewDocument.label3",
					"载入Document数据失败"), exp);
		} finally {
			// The result set and statement are closed and the connection is handed back to the
			// manager; errors while closing are swallowed.
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
			}
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (conn != null) {
				getDBManager().freeConnection(conn);
			}
		}
	}

	private static boolean isFieldList(String sFields) {
		// Null or blank gives false. "*" and "A, B_1" give true. "A,,B" fails on the empty entry,
		// and "A B" or "X;Y" fail on the space or semicolon.
		if (sFields == null || sFields.trim().length() == 0) {
			return false;
		}
		String[] arFields = sFields.split(",");
		for (int i = 0; i < arFields.length; i++) {
			String sName = arFields[i].trim();
			if (sName.equals("*")) {
				continue;
			}
			if (sName.length() == 0) {
				return false;
			}
			for (int j = 0; j < sName.length(); j++) {
				char c = sName.charAt(j);
				if (!Character.isLetterOrDigit(c) && c != '_') {
					return false;
				}
			}
		}
		return true;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer(64);
		buffer.append("CMSObj[Type=");
		buffer.append(getWCMType());
		buffer.append(",Id=");
		buffer.append(getId());
		// The property map is appended through its own toString.
		buffer.append("],"+getProperties());
		return buffer.toString();
	}

	/**
	 * 从资源库表中装载指定的大文本字段
	 */
	protected boolean loadTextsFromDB(String sFieldNames) throws WCMException {

		Connection conn = null;
		boolean bRet = false;
		Statement stmt = null;
		String sSql = null;

		/*
		 * 在文字字段列表中加上“DocumentId”字段，以便与资源库表进行关联
		 */
		String sSelectFields = "DocumentId," + sFieldNames;

		try {
			// DocumentId is selected alongside the requested fields and filtered by
			// CMyString.filterForSQL2. The id goes in as a literal, so "BODY" for document 501
			// gives "select DocumentId,BODY from TABLE where DocumentId=501".
			sSql = "select " + CMyString.filterForSQL2(sSelectFields) + " from "
					+ getTrueTableName() + " where DocumentId=" + this.getDocId();
			/*
			 * 使用SQL statement
			 */
			conn = getDBManager().getConnection();
			stmt = conn.createStatement();

			ResultSet rs = stmt.executeQuery(sSql);
			// Only the first row is read. Each requested field is stored as CDBText under its name
			// as passed, and no row leaves bRet false.
			if (rs.next()) {
				/*
				 * 把所有文字字段取出
				 */
				StringTokenizer st = new StringTokenizer(sFieldNames, ",");
				while (st.hasMoreElements()) {
					String sName = (String) st.nextElement();
					CDBText dtTempText = new CDBText(getDBManager().getDBType());
					dtTempText.readFromRs(rs, sName);
					this.getProperties(true).put(sName, dtTempText);
				}
				bRet = true;
			}
			rs.close();
		} catch (Exception exp) {
			throw new WCMException(40, 
					I18NMessage.get(InfoViewDocument.class,
					"InfoViewDocument.label4", "装载大文本字段[")
					+ sSql
					+ I18NMessage.get(InfoViewDocument.class,
							"InfoViewDocument.label5", "]时失败（")
					+ getClass().getName() + "loadTextFromDB）", exp);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (conn != null) {
				getDBManager().freeConnection(conn);
			}
		}
		return bRet;
	}
}
