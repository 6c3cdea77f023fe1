/*
 * Represents one row of an info view's own data table as a property-bag object. The table name
 * comes from the InfoViewId property, and rows load through the inherited loadFromDB, keyed by the
 * id field name and id set beforehand. Lookups by document first point the id field at DocumentId
 * so the row is found by its document. They then restore the default id column and copy that
 * column's value into the object's id. A second path, fed from a query result set, fills a
 * separate chnldoc property table with uppercased column keys and takes its id from RECID.
 */
package com.calbedor.components.infoview.persistent;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.infoview.InfoViewConstants;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.database.CDBText;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Hashtable;

public class InfoViewData extends CMSObj {

	public static final int OBJ_TYPE = 3013;

	private String m_sIdFieldName = null;

	private InfoView m_oInfoView = null;

	private Channel m_oDocChannel = null;

	private int m_nInfoViewDataId = 0;

	public InfoViewData() {
		/*
		 * 由于各个字段都可能有值，因此不对属性项进行检查
		 */
		m_bCheckPropertyValid = false;
	}

	public String getDbTableName() {
		// The table name depends only on InfoViewId, so setInfoViewId must be called before
		// loading; otherwise the table for id 0 is used.
		return InfoViewConstants.makeTrueTableName(getInfoViewId());
	}

	public int getDocChannelId() {
		// The stored ChannelId may be negative, and the absolute value is returned, so -12 gives
		// 12; getChannelId below returns the raw value.
		return Math.abs(getPropertyAsInt("ChannelId", 0));
	}

	public Channel getDocChannel() throws WCMException {

		// The channel is fetched once and cached, so a later change to ChannelId does not refresh
		// it.
		if (m_oDocChannel == null) {
			m_oDocChannel = Channel.findById(getDocChannelId());
		}
		return m_oDocChannel;
	}

	public String getIdFieldName() {
		// With no override, the column name comes from InfoViewConstants for the current table;
		// setIdFieldName(null) restores this default.
		return (m_sIdFieldName == null) ? InfoViewConstants
				.getIdFieldName(getDbTableName()) : m_sIdFieldName;
	}

	// getter and setter
	public void setIdFieldName(String sIdFieldName) {
		m_sIdFieldName = sIdFieldName;
	}

	public int getWCMType() {
		return OBJ_TYPE;
	}

	public boolean isValid() {
		return true;
	}

	// load and create
	public static final InfoViewData findById(InfoView ivTopic, int nIdValue)
			throws WCMException {

		// Zero and negative ids return null without touching the database.
		if (nIdValue <= 0) {
			return null;
		}

		InfoViewData ivdData = new InfoViewData();
		// The info view id must be set before loading, because it selects the table that
		// loadFromDB reads.
		ivdData.setInfoViewId(ivTopic.getId());
		ivdData.setId(nIdValue);

		if (ivdData.loadFromDB()) {
			return ivdData;
		}
		return null;
	}

	public static final InfoViewData createNewInstance() throws WCMException {
		return (InfoViewData) BaseObj.createNewInstance(InfoViewData.class);
	}

	public static final InfoViewData createNewInstance(int nInfoViewId,
			int nDocId) throws WCMException {
		InfoViewData ivdNewData = (InfoViewData) BaseObj.createNewInstance(InfoViewData.class);
		ivdNewData.setInfoViewId(nInfoViewId);
		ivdNewData.setDocumentId(nDocId);
		return ivdNewData;
	}

	public static final InfoViewData findByKey(Object nKey)
			throws WCMException {
		return (InfoViewData) BaseObj.findByKey(InfoViewData.class, nKey);
	}

	/**
	 * infoview
	 */
	public int getInfoViewId() {
		return getPropertyAsInt("InfoViewId", 0);
	}

	public void setInfoViewId(int nInfoViewId) throws WCMException {
		setProperty("InfoViewId", nInfoViewId);
	}

	public void setDocumentId(int nDocId) throws WCMException {
		setProperty("DocumentId", nDocId);
	}

	public void setChannelId(int nChannelId) throws WCMException {
		setProperty("ChannelId", nChannelId);
	}
	public int getChannelId() {
		return getPropertyAsInt("ChannelId", 0);
	}
	
	public Channel getChannel() throws WCMException{
		return Channel.findById(getChannelId());
	}

	public Document getDocument() throws WCMException {
		return Document.findById(getDocumentId());
	}
	/**
	 * document
	 */
	public int getDocumentId() {
		return getPropertyAsInt("DocumentId", 0);
	}

	/**
	 * 根据 文档 序列id 加载文档数据
	 * 
	 * @param nDocId
	 * @return
	 * @throws WCMException
	 */
	public static InfoViewData findById(int nDocId) throws WCMException {

		Document docDataSource = Document.findById(nDocId);
		if (docDataSource == null) {
			return null;
		}

		return findByDocument(docDataSource);
	}

	public static InfoViewData findByDocument(Document docDataSource)
			throws WCMException {

		// The document's flag holds the info view id. For example, a document with id 501 and flag
		// 7 is looked up in info view 7's table where DocumentId=501.
		int nInfoViewId = docDataSource.getFlag();
		InfoViewData ivdInfoViewData = new InfoViewData();
		ivdInfoViewData.setInfoViewId(nInfoViewId);
		ivdInfoViewData.setIdFieldName("DocumentId");
		ivdInfoViewData.setId(docDataSource.getId());

		if (ivdInfoViewData.loadFromDB()) {
			// The override is cleared before getIdFieldName is called so the default id column is
			// read; doing it afterwards would just copy DocumentId back into the id.
			ivdInfoViewData.setIdFieldName(null);
			ivdInfoViewData.setId(ivdInfoViewData
					.getPropertyAsInt(ivdInfoViewData.getIdFieldName(), 0));
			return ivdInfoViewData;
		}

		return null;
	}
	
	public static InfoViewData findById2(int nInfoViewId,int nDocumentId) throws WCMException{
		// Same lookup as findByDocument, but the info view id and document id are passed directly,
		// so no Document is fetched.
		InfoViewData ivdInfoViewData = new InfoViewData();
		ivdInfoViewData.setInfoViewId(nInfoViewId);
		ivdInfoViewData.setIdFieldName("DocumentId");
		ivdInfoViewData.setId(nDocumentId);

		if (ivdInfoViewData.loadFromDB()) {
			ivdInfoViewData.setIdFieldName(null);
			ivdInfoViewData.setId(ivdInfoViewData
					.getPropertyAsInt(ivdInfoViewData.getIdFieldName(), 0));
			return ivdInfoViewData;
		}

		return null;
	}
	public void setId(int m_nId) {
		this.id = m_nId;
	}

	/**
	 * 资源库数据ID，此接口在没有显式设置的情况下，直接返回文档记录的序列号ID
	 * 
	 * @return
	 */
	public int getInfoViewDataId() {
		// Zero means the id was never set, so the DocumentId property is used;
		// readChnlDocPropertyFromRs sets this id from the DOCID column.
		if (m_nInfoViewDataId != 0) {
			return m_nInfoViewDataId;
		} else {
			return getPropertyAsInt("DocumentId", 0);
		}
	}
	
	/**
	 * 设置资源库数据ID
	 * @param nDataId
	 */
	public void setInfoViewDataId(int nDataId) {
		m_nInfoViewDataId = nDataId;
	}

	/**-----------------以下部分供显示中间件查询内容使用---Start----------**/
	
	private HashMap m_hPublicCache = null;

	/**
	 * Constructor for the display middleware; it keeps the shared cache and the info view and,
	 * like the default constructor, turns off property validation.
	 */
	public InfoViewData(InfoView ivTopic, HashMap hPublicCache) {
		m_hPublicCache = hPublicCache;

		m_bCheckPropertyValid = false;
		m_oInfoView = ivTopic;
	}

	/**
	 * 将源对象的各个属性项克隆到本对象
	 */
	public void cloneDocumentProperties(InfoViewData ivSource) {
		m_hProperties = ivSource.getProperties(false);
	}


	/**
	 * chnldoc * 表结构中的 一些 不可修改的数据字段
	 */
	private Hashtable m_hChnlDocProperties = new Hashtable(1);

	/**
	 * 根据chnldoc表中字段名称获取属性，如：RecId，DocId，DocChannel等
	 * 
	 * @param sPropName
	 * @return
	 */
	public String getChnlDocProperty(String sPropName) {
		// Keys are uppercased both here and in setChnlDocProperty, so "RecId" and "RECID" reach
		// the same entry.
		Object objValue = m_hChnlDocProperties.get(sPropName.toUpperCase());
		if (objValue == null) {
			return null;
		} else {
			return objValue.toString();
		}
	}

	/**
	 * 根据chnldoc表中字段名称获取属性，如：RecId，DocId，DocChannel等
	 * 
	 * @param sPropName
	 * @param nDefaultValue
	 * @return
	 */
	public int getChnlDocProperty(String sPropName, int nDefaultValue) {

		Object objValue = m_hChnlDocProperties.get(sPropName.toUpperCase());
		if (objValue == null) {
			return nDefaultValue;
		}

		// The stored value must be a Number; integer columns arrive as Long and are narrowed by
		// intValue, while a String value would fail the cast.
		return ((Number) objValue).intValue();
	}

	/**
	 * 从查询结果集中读取属性项，DOCID字段作为资源库数据ID，其余字段存为chnldoc属性项，
	 * 最后以RECID作为序列号
	 * 
	 * @param rs
	 *            查询结果集
	 * @param rsmd
	 *            结果集字段信息，为null时从结果集中获取
	 * @throws WCMException
	 */
	public final void readChnlDocPropertyFromRs(ResultSet rs,
			ResultSetMetaData rsmd) throws WCMException {

		// RECID is read last, so a result without that column leaves the id at 0.
		try {
			/*
			 * 如果没有结果集，则直接返回
			 */
			if (rs == null) {
				return;
			}

			String sFieldName = null;
			Object objValue = null;

			if (rsmd == null) {
				rsmd = rs.getMetaData();
			}

			int nColCount = rsmd.getColumnCount();

			for (int i = 1; i <= nColCount; i++) {
				// Column labels, uppercased, become the keys; DOCID goes to the data id rather
				// than into the table.
				sFieldName = rsmd.getColumnLabel(i).toUpperCase();

				if (sFieldName.equalsIgnoreCase("DOCID")) {
					setInfoViewDataId(rs.getInt(i));
				} else {

					objValue = null;
					// Each SQL type is mapped to a Java value, and a SQL NULL leaves objValue null
					// and is not stored, so a missing key stands for NULL.
					switch (rsmd.getColumnType(i)) {
					case Types.DATE:
					case Types.TIME:
					case Types.TIMESTAMP:
						objValue = new CMyDateTime();
						( (CMyDateTime)objValue).setDateTimeWithRs(rs, i);
						break;
					case Types.BIGINT: // -5
					case Types.TINYINT: // -6
					case Types.INTEGER: //4
					case Types.SMALLINT: //5
						long nLongValue = rs.getLong(i);
						// getLong returns 0 for NULL, so wasNull is what separates a real 0 from a
						// missing value.
						if (!rs.wasNull()) {
							objValue = new Long(nLongValue);
						}
						break;
					case Types.DOUBLE: //8
						double dValue = rs.getDouble(i);
						if (!rs.wasNull()) {
							objValue = new Double(dValue);
						}
						break;
					case Types.DECIMAL: //3
					case Types.NUMERIC: //2
						// With scale 0 or below the value is stored as a Long. With a positive
						// scale, the double is rounded half up to that scale, so 3.14159 at scale
						// 2 gives 3.14.
						int nScale = rsmd.getScale(i);
						if (nScale <= 0) {
							nLongValue = rs.getLong(i);
							if (!rs.wasNull()) {
								objValue = new Long(nLongValue);
							}
						} else {
							objValue = new BigDecimal(
									rs.getDouble(i)).setScale(rsmd
											.getScale(i),
									BigDecimal.ROUND_HALF_UP);
							// getDouble yields 0 for NULL, so the BigDecimal built from it is
							// discarded here.
							if (rs.wasNull()) {
								objValue = null;
							}
						}
						break;
					case Types.VARCHAR: //12
						objValue = rs.getString(i);
						break;
					case Types.CLOB:
					case Types.LONGVARCHAR:
						//在指定数据库类型的前提下，再生成此CDBText
						objValue = new CDBText(getDBManager().getDBType());
						((CDBText) objValue).readFromRs(rs, i);
						break;
					default:
						// Any other type is stored as the driver's own object.
						objValue = rs.getObject(i);
					}

					if (objValue != null) {
						setChnlDocProperty(sFieldName, objValue);
					}
					
				} //end if.
			}

			/*
			 * 设置文档的序列号
			 */
			this.id = getChnlDocProperty("RECID", 0);

		} //end try

		catch (SQLException exp1) {
			// Failures are wrapped in WCMException with a separate code for SQL errors,
			// CMyException and anything else, keeping the cause.
			throw new WCMException(40,
					"从数据库中读取对象信息时出错（" + this.getClass().getName()
							+ ".readChnlDocPropertyFromRs).", exp1);
		} catch (CMyException exp1) {
			throw new WCMException(1,
					"从数据库中读取对象信息时出错（" + this.getClass().getName()
							+ ".readChnlDocPropertyFromRs).", exp1);
		} catch (Exception exp2) {
			throw new WCMException(0,
					"从数据库中读取对象信息时出错（" + this.getClass().getName()
							+ ".readChnlDocPropertyFromRs).", exp2);
		}
	}

	public void setChnlDocProperty(String sPropName, Object objValue) {

		// Covers the map having been set to null; normally it already exists from the field
		// initializer.
		if (m_hChnlDocProperties == null) {
			m_hChnlDocProperties = new Hashtable();
		}
		m_hChnlDocProperties.put(sPropName.toUpperCase(), objValue);
	}

	//以上部分供显示中间件查询内容使用.
	

	public String toString() {
		// If any getter fails, the localized generic label is returned instead.
		try {
			StringBuffer buffer = new StringBuffer(64);
			buffer.append("[InfoViewId=");
			buffer.append(this.getInfoViewId());
			buffer.append(",Id=");
			buffer.append(this.getId());
			buffer.append(",DocumentId=");
			buffer.append(this.getDocumentId());
			buffer.append(",ChannelId=");
			buffer.append(this.getChannelId());
			buffer.append("]");
			return buffer.toString();
		} catch (Exception exp) {
			return I18NMessage
					.get(InfoViewData.class, "InfoViewData.label1", "资源库数据");
		}
	}
}
