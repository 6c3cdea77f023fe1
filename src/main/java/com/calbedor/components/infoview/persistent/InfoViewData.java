/*
 * Holds one row of a resource library table, whose table name is derived from the InfoViewId
 * property, so that property must be set before loading. Lookups by document first set the id
 * field name to "DocumentId" and use the document id as the id, then call loadFromDB. They then
 * clear the name so getIdFieldName falls back to the table's own key, and reload the id from that
 * column of the fetched row. A separate map of channel-document (recommendation table) values,
 * with upper-cased keys, is filled by readChnlDocPropertyFromRs. Its DOCID column is kept in
 * m_nInfoViewDataId and its RECID becomes the object id. Both constructors turn off property value
 * checks.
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

/**
 * 资源库表对应的数据表
 */
public class InfoViewData extends CMSObj {
	/**
	 * Returned by getWCMType as the fixed type of every instance.
	 */
	public static final int OBJ_TYPE = 3013;
	// 如果不是以ID作为唯一编号，则需要指定该资源库数据的唯一编号字段名称（从而设置查询条件）
	private String m_sIdFieldName = null;

	// 用来记录资源库结构（如果加载了资源库结构对象）
	private InfoView m_oInfoView = null;

	// 用来记录该资源库数据对应的文档所属栏目对象（如果加载了该栏目对象）
	private Channel m_oDocChannel = null;

	/**
	 * 获取资源库数据对应的文档所属栏目标识。
	 * 
	 * @return 栏目ID
	 */
	public int getDocChannelId() {
		// 取“ChannelId”属性值的绝对值
		int nChannelId = Math.abs(getPropertyAsInt("ChannelId", 0));
		// 返回结果
		return nChannelId;
	}

	/**
	 * 获取资源库数据对应的文档所属栏目。
	 * 
	 * @return 栏目对象
	 */
	public Channel getDocChannel() throws WCMException {
		// Only a non-null channel is kept, so a failed lookup is repeated on later calls.
		if (m_oDocChannel == null) {
			m_oDocChannel = Channel.findById(getDocChannelId());
		}
		return m_oDocChannel;
	}

	/**
	 * 获取唯一编号字段名称。<br>
	 * 未指定时根据资源库表名获取对应的唯一编号字段。
	 * 
	 * @return 字段名称
	 */
	public String getIdFieldName() {
		// 先判断对象是否已记录唯一编号字段名称
		// 否则就根据表名获取对应的唯一编号字段名称
		return m_sIdFieldName == null ? InfoViewConstants
				.getIdFieldName(getDbTableName()) : m_sIdFieldName;
	}

	/**
	 * 设置唯一编号字段名称。<br>
	 * 注意：不要轻易调用该方法，否则造成加载对象的二次混乱。
	 * 
	 * @param _sIdFieldName
	 *            字段名称
	 */
	public void setIdFieldName(String _sIdFieldName) {
		// Passing null restores the default key from getIdFieldName, which findByDocument and
		// findById2 rely on after loading.
		m_sIdFieldName = _sIdFieldName;
	}

	/**
	 * 资源库数据的对象类型固定为常量OBJ_TYPE。
	 */
	public int getWCMType() {
		return OBJ_TYPE;
	}

	/** 构造资源库数据对象，不检测置入属性值的正确性 */
	public InfoViewData() {
	
		m_bCheckPropertyValid = false;
	}

	/**
	 * 获取资源库数据维护的表名。
	 */
	public String getDbTableName() {
		// The name follows InfoViewId, so with the property unset the name is made from 0.
		return InfoViewConstants.makeTrueTableName(getInfoViewId());
	}

	/**
	 * 该对象是否有效。<br>
	 * 默认的资源库数据对象认为始终有效，不需检测对象的有效性（状态和回收站）。
	 * 
	 * @return 始终返回true。
	 */
	public boolean isValid() {
		return true;
	}

	/**
	 * 根据资源库和编号查找资源库数据。
	 */
	public static final InfoViewData findById(InfoView _oInfoView,int _nId) throws WCMException {
		// A non-positive id returns null without a query. _oInfoView must be non-null, and the row
		// is looked up by the table's default key field.
		if (_nId <= 0) {
			return null;
		}
		InfoViewData viewData = new InfoViewData();
		viewData.setInfoViewId(_oInfoView.getId());
		viewData.setId(_nId);
		if (viewData.loadFromDB())
			return viewData;
		else
			return null;
	}

	/**
	 * 创建一个新的资源库数据对象
	 */
	public static final InfoViewData createNewInstance() throws WCMException {
		return (InfoViewData) BaseObj.createNewInstance(InfoViewData.class);
	}
	
	/**
	 * 创建一个资源记录对象，并设置必要的属性
	 * @param _nInfoViewId
	 * @param _nDocumentId
	 * @return
	 * @throws WCMException
	 */
	public static final InfoViewData createNewInstance(int _nInfoViewId,int _nDocumentId) throws WCMException {
		// Sets InfoViewId and DocumentId as properties so the table name and the source document
		// are known before saving.
		InfoViewData oInfoViewData = (InfoViewData) BaseObj
				.createNewInstance(InfoViewData.class);
		oInfoViewData.setInfoViewId(_nInfoViewId);
		oInfoViewData.setDocumentId(_nDocumentId);
		return oInfoViewData;
	}

	public static final InfoViewData findByKey(Object _oKey)
			throws WCMException {
		return (InfoViewData) BaseObj.findByKey(InfoViewData.class, _oKey);
	}

	/**
	 * 获取本资源库数据所属的资源库编号，返回“InfoViewId”的属性值
	 */
	public int getInfoViewId() {
		return getPropertyAsInt("InfoViewId", 0);
	}

	/**
	 * 设置本资源库数据所属的资源库编号。
	 */
	public void setInfoViewId(int _nInfoViewId) throws WCMException {
		setProperty("InfoViewId", _nInfoViewId);
	}

	/**
	 * 设置数据源文档ID
	 */
	public void setDocumentId(int _nDocId) throws WCMException {
		setProperty("DocumentId", _nDocId);
	}
	/**
	 * 设置主栏目ChannelId
	 * @throws WCMException
	 */
	public void setChannelId(int _nChannelId) throws WCMException{
		setProperty("ChannelId", _nChannelId);
	}
	/**
	 * 获取主栏目ID
	 * @return
	 */
	public int getChannelId(){
		return getPropertyAsInt("ChannelId", 0);
	}
	/**
	 * 获取主栏目
	 * @throws WCMException
	 */
	public Channel getChannel()throws WCMException{
		// The raw value is used here with no absolute value, unlike getDocChannelId.
		int nChannelId=getChannelId();
		return Channel.findById(nChannelId);
	}
	/**
	 * 获取该资源库数据的源文档
	 */
	public Document getDocument() throws WCMException {
		// An unset DocumentId reads as 0 and is passed on as such.
		return Document.findById(getDocumentId());
	}

	/**
	 * 获取该资源库数据源文档的ID，返回“DocumentId”的属性值
	 */
	public int getDocumentId() {
		return getPropertyAsInt("DocumentId", 0);
	}
	
	/**
	 * 根据文档ID查找资源库数据
	 */
	public static InfoViewData findById(int  _nDocumentId)
			throws WCMException {
		// Despite its name, this overload takes a document id, not a row id; it returns null when
		// the document does not exist.
		Document document = Document.findById(_nDocumentId);
		if (document == null)
			return null;
		return InfoViewData.findByDocument(document);
	}

	public static InfoViewData findByDocument(Document document)
			throws WCMException {
		// The document flag serves as the library id, which picks the table.
		int nInfoViewId = document.getFlag();
		InfoViewData viewData = new InfoViewData();
		viewData.setInfoViewId(nInfoViewId);
		viewData.setIdFieldName("DocumentId");
		viewData.setId(document.getId());
		// After a hit, the id is reset from the table's own key column. For example, a loaded key
		// value of 305 makes the id 305; if that column is not among the properties, the id
		// becomes 0.
		if (viewData.loadFromDB()) {
			// 根据资源库InfoViewId的不同，设置资源库视图ID字段不同
			viewData.setIdFieldName(null);
			viewData.setId(viewData.getPropertyAsInt(viewData
					.getIdFieldName(), 0));
			return viewData;
		} else
			return null;
	}

	/*
	 * ID 参数是资源库InfoViewId，DocumentId 参数是文档编号
	 */
	public static InfoViewData findById2(int _nInfoViewId, int _nDocumentId)
			throws WCMException {
		// Same two-step load as findByDocument, with the library and document ids passed directly
		// and no Document lookup.
		InfoViewData viewData = new InfoViewData();
		viewData.setInfoViewId(_nInfoViewId);
		viewData.setIdFieldName("DocumentId");
		viewData.setId(_nDocumentId);
		if (viewData.loadFromDB()) {
			// 根据资源库InfoViewId的不同，设置资源库视图ID字段不同
			viewData.setIdFieldName(null);
			viewData.setId(viewData.getPropertyAsInt(viewData
					.getIdFieldName(), 0));
			return viewData;
		} else
			return null;
	}

	/**
	 * 设置对象编号，不要直接调用
	 */
	public void setId(int _nId) {
		// Writes the inherited id field directly, with no check.
		id = _nId;
	}

	/**
	 * 从推荐表读取的文档编号（DOCID）
	 */
	private int m_nInfoViewDataId = 0;

	/**
	 * 获取资源库数据对应的文档编号。
	 */
	public int getInfoViewDataId() {
		// A DOCID loaded from the channel-document row wins; a value of 0 counts as not loaded and
		// falls through to the DocumentId property.
		if (m_nInfoViewDataId != 0) // 如果加载了文档数据
		{
			return m_nInfoViewDataId;
		} 
		return getPropertyAsInt("DocumentId", 0);
	}

	/**
	 * 设置视图文档对象的唯一编号。
	 * 
	 * @param docId
	 *            文档唯一编号
	 */
	public void setInfoViewDataId(int docId) {
		m_nInfoViewDataId = docId;
	
	}

	// 保存调用该对象的公共缓存数据
	private HashMap m_hPublicCache = null;

	/**
	 * 创建一个视图文档对象。该对象在发布系统的文档编辑调用
	 * 
	 * @param _Infoview
	 *            数据表对象
	 * @param _hPublicCache
	 *            用于临时存放一些数据的HashMap对象，它将不会存放于数据库中
	 */
	public InfoViewData(InfoView _Infoview, HashMap _hPublicCache) {
		// Stores the structure object in m_oInfoView and keeps the cache map as given.
		m_hPublicCache = _hPublicCache;
		// ============================内容设置==========================================
		m_bCheckPropertyValid = false; // 对加载的文档不需检测置入属性值正确性
		// ============================================================================
		// 记录资源库结构对象
		m_oInfoView = _Infoview;
	}

	/**
	 * 以指定的资源库数据内容初始化该对象。
	 * 
	 * @param _infoViewData
	 *            资源库数据对象
	 */
	public void cloneDocumentProperties(InfoViewData _infoViewData) {
		// Replaces this object's property map with the map returned by the other object's
		// getProperties(false).
		m_hProperties = _infoViewData.getProperties(false);
	}


	// 该视图文档对应的推荐表数据（多表视图文档可能需要在视图表字段中使用）
	private Hashtable m_hChnlDocProperties = new Hashtable(1);

	/**
	 * 获取视图文档对应的推荐表中的某个字段的值。
	 * 
	 * @param _sFieldName
	 *            属性名称
	 */
	public String getChnlDocProperty(String _sFieldName) {
		// Keys are upper-cased on both read and write, so "recid" and "RECID" find the same entry.
		Object value = m_hChnlDocProperties.get(_sFieldName.toUpperCase());
		if (value == null)
			return null;
		else
			return value.toString();
	}

	/**
	 * 获取视图文档对应的推荐表中的某个整型字段的值。
	 * 
	 * @param _sFieldName
	 *            属性名称
	 * @param _nDefault
	 *            默认值
	 */
	public int getChnlDocProperty(String _sFieldName, int _nDefault) {
		// Stored values must be Numbers; a String under the key would throw ClassCastException.
		// For example, a Long 57 gives 57.
		Number value = (Number) m_hChnlDocProperties.get(_sFieldName.toUpperCase());
		if (value == null)
			return _nDefault;
		else
			return value.intValue();
	}
	 /**
     * 从读取的记录中装入文档属性。
     * 
     * @param _rsData
     *            来自InfoViewData表中记录数据
     * @param _rsmdData
     *            记录的结构对象
     */
   public final void readChnlDocPropertyFromRs(ResultSet _rsData, ResultSetMetaData _rsmdData) throws WCMException {
        String sFieldName;
        Object objValue;
        try {
            // A null result set is ignored and nothing changes.
            if (_rsData == null)
                return; // 记录为空，则直接退出

            // 记录的字段数目
            int nColCount;
            // 未传入记录结构时从记录集获取
            if (_rsmdData != null)
                nColCount = _rsmdData.getColumnCount();
            else {
                _rsmdData = _rsData.getMetaData();
                nColCount = _rsmdData.getColumnCount();
            }
            // Labels are upper-cased. DOCID goes to setInfoViewDataId rather than the map. After
            // the loop the id is set from RECID, or to 0 if RECID is absent.
            for (int i = 1; i <= nColCount; i++) {
                // 字段名称
                sFieldName = _rsmdData.getColumnLabel(i).toUpperCase();
                if (sFieldName.equalsIgnoreCase("DOCID")) // 判断字段名是“DocId”
                    setInfoViewDataId(_rsData.getInt(i)); // 设置文档唯一编号
                else {
                    objValue = null;
                    switch (_rsmdData.getColumnType(i)) {
                    // All integer column types are stored as Long; the wasNull checks keep SQL
                    // NULLs out of the map rather than storing 0.
                    case Types.INTEGER: // 整型字段
                    case Types.SMALLINT:
                    {
                        long lValue = _rsData.getLong(i);
                        if (!_rsData.wasNull()) {
                            objValue = new Long(lValue);
                        }
                    }
                        break;

                    case Types.TINYINT:
                    case Types.BIGINT: {
                        long lValue = _rsData.getLong(i);
                        if (!_rsData.wasNull()) {
                            objValue = new Long(lValue);
                        }
                    }
                        break;

                    case Types.DOUBLE: {
                        double dValue = _rsData.getDouble(i);
                        if (!_rsData.wasNull()) {
                            objValue = new Double(dValue);
                        }
                    }
                        break;
                    // A zero or negative scale gives a Long. Otherwise the double is rounded
                    // half-up to the column scale, so scale 2 and 3.14159 give 3.14.
                    case Types.NUMERIC:
                    case Types.DECIMAL: {
                        // 判断精度是否有小数点部分
                        if (_rsmdData.getScale(i) <= 0) {
                            long lValue = _rsData.getLong(i);
                            if (!_rsData.wasNull()) {
                                objValue = new Long(lValue);
                            }
                        }
                        else {
                            double dRaw = _rsData.getDouble(i);
                            if (_rsData.wasNull())
                                break;
                            BigDecimal dValue = new BigDecimal(dRaw);
                            dValue = dValue.setScale(_rsmdData.getScale(i),BigDecimal.ROUND_HALF_UP);
                            if (!_rsData.wasNull()) {
                                objValue = dValue;
                            }
                        }
                        break;
                    }
                    // Date and time columns are always stored as a CMyDateTime filled from the
                    // column, with no null check.
                    case Types.DATE:
                    case Types.TIMESTAMP:
                    case Types.TIME:
                        objValue = new CMyDateTime();
                        ((CMyDateTime) objValue).setDateTimeWithRs(_rsData, i);
                        break;
                        
                    // A null string is left out of the map by the check below.
                    case Types.VARCHAR: // 可变长度字符串
                    {
                        // 获取字段值
                        objValue = _rsData.getString(i);
                        break;

                    }
                    // Large text columns are read into a CDBText for the current database type.
                    case Types.LONGVARCHAR: // 大文本字段
                    case Types.CLOB:

                    {
                        objValue = new CDBText(getDBManager().getDBType());
                        ((CDBText) objValue).readFromRs(_rsData, i);
                        break;

                    }


                    // Any other column type is stored as whatever getObject returns.
                    default:
                        objValue = _rsData.getObject(i);
                        break;
                    }
                    // 判断属性值是否有效
                    if (objValue != null) {
                        // 更新文档属性值
                        setChnlDocProperty(sFieldName, objValue);
                    }
                }
            }
            // 设置文档编号Id
            id = getChnlDocProperty("RECID", 0);
        }
        catch (SQLException ex) {
            // SQL errors use code 40, CMyException uses code 1 and anything else uses code 0.
            throw new WCMException(40,
                        "从数据库中读取对象信息时出错（" + this.getClass().getName()
                            + ".readChnlDocPropertyFromRs).", ex);
        }
        catch (CMyException ex) {
            throw new WCMException(1,
                        "从数据库中读取对象信息时出错（" + this.getClass().getName()
                            + ".readChnlDocPropertyFromRs).", ex);
        }
        catch (Exception ex) {
            throw new WCMException(0,
                        "从数据库中读取对象信息时出错（" + this.getClass().getName()
                            + ".readChnlDocPropertyFromRs).", ex);
        }
    }
    /**
     * 设置视图文档对应的推荐表中的某个字段的值。
     * 
     * @param _sFieldName
     *            属性名称
     * @param _value
     *            属性值
     */
    public void setChnlDocProperty(String _sFieldName, Object _value) {
        // The map is recreated if it is null. Callers here pass only non-null values, which
        // Hashtable requires.
        if (m_hChnlDocProperties == null) {
            m_hChnlDocProperties = new Hashtable();
        }
        m_hChnlDocProperties.put(_sFieldName.toUpperCase(), _value);
    }

	public String toString() {
		try {
			// Any failure while building the text falls back to a localized generic label.
			return "[InfoViewId=" + getInfoViewId() + ",Id=" + getId()
					+ ",DocumentId=" + getDocumentId() + ",ChannelId="
					+ getChannelId() + "]";
		} catch (Exception e) {
			return I18NMessage.get(InfoViewData.class, "InfoViewData.label1", "资源库数据");
		}
	}
}
