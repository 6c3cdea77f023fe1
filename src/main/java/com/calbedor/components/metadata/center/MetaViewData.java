/*
 * Stores and maintains one record of a metadata view, which is a resource-library entry. Its
 * fields live in a main table, in an optional per-view relation table named WCMMetaRelation plus
 * the view id, and in a linked Document that carries the title, content, channel and status.
 * insert(User) and update(User) run isValid and normalise the field values through helpers. They
 * then copy matching properties into CMSObjDefaultImpl objects for each table and bring the
 * Document up to date through channel or view sync rules and per-table field syncers. The Document
 * id doubles as MetaDataId. A second group of members serves list rendering: ChnlDoc columns read
 * from a result set into a separate property table, channel lookups, and per-user right values
 * cached in a request-scoped public cache map.
 */
package com.calbedor.components.metadata.center;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.config.RightConfigServer;
import com.calbedor.cms.auth.domain.RightCacheMgr;
import com.calbedor.cms.auth.persistent.RightValue;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.content.CMSObjDefaultImpl;
import com.calbedor.cms.content.HTMLContent;
import com.calbedor.cms.content.Locker;
import com.calbedor.components.metadata.MetaDataConstants;
import com.calbedor.components.metadata.definition.ClassInfo;
import com.calbedor.components.metadata.definition.ClassInfos;
import com.calbedor.components.metadata.definition.IMetaDataDefCacheMgr;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.metadata.definition.MetaViewField;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.domain.auth.DocumentAuthServer;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.resource.Status;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.BizError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.NullValue;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.AttributesString;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.database.CDBText;
import com.calbedor.infra.util.database.DBTypes;
import com.calbedor.infra.util.database.FieldInfo;
import com.calbedor.infra.util.database.TableInfo;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * 资源管理器文档数据
 */
public class MetaViewData extends CMSObj {
    private static Logger logger = Logger.getLogger(MetaViewData.class);

    /**
     * Type code that getWCMType returns for every instance, whichever view the data belongs to.
     */
    public static final int OBJ_TYPE = 1936280531;

    public static final String METAVIEWDATA_OBJ_IN_PREVIEW = "o_MetaViewData";

    /**
     * 主表名
     */
    private String m_sDbTableName = null;

    /**
     * 主键字段名
     */
    private String m_sIdFieldname = "MetaDataId";

    /**
     * 对应资源库的实体定义ＰＯ对象
     */
    private MetaView m_oMetaView = null;

    /**
     * 关联的文档对象
     */
    private Document m_oDocument = null;

    /**
     * 是否跳过有效性检查
     */
    private boolean m_bSkipValid = false;

    /**
     * 文档管理器
     */
    private DocumentMgr m_oDocumentMgr = (DocumentMgr) DreamFactory.createObjectById("DocumentMgr");

    /**
     * 元数据定义缓存管理器
     */
    private IMetaDataDefCacheMgr m_oDataDefCacheMgr = (IMetaDataDefCacheMgr) DreamFactory.createObjectById("IMetaDataDefCacheMgr");

    /**
     * 元数据关联图书分类Mgr
     */
    private IClassInfoViewMgr m_oClassInfoViewMgr = (IClassInfoViewMgr) DreamFactory.createObjectById("IClassInfoViewMgr");

    /**
     * 视图委托关系Mgr
     */
    private IMetaViewEmployerMgr m_oMetaViewEmployerMgr = (IMetaViewEmployerMgr) DreamFactory.createObjectById("IMetaViewEmployerMgr");

    /**
     * 构造函数
     */
    public MetaViewData() {
        super();
        // Every constructor turns off the inherited m_bCheckPropertyValid flag. Values are checked
        // against the view's field definitions in isValid instead.
        this.m_bCheckPropertyValid = false;
    }

    /**
     * 构造函数
     */
    public MetaViewData(MetaView _view) {
        super();
        this.m_oMetaView = _view;
        // The table name is always taken from the view, so m_oMetaView and m_sDbTableName stay
        // paired; setView and the cache-aware constructor do the same.
        this.m_sDbTableName = _view.getTrueTableName();
        this.m_bCheckPropertyValid = false;
    }

    /**
     * 构造函数
     */
    public MetaViewData(String _sDbTableName) {
        super();
        // Only the table name is known here and m_oMetaView stays null. isValid, insert, update,
        // the delete methods and getSelectFields all read the view, so setView or setMetaView must
        // be called before them.
        this.m_sDbTableName = _sDbTableName;
        this.m_bCheckPropertyValid = false;
    }

    /**
     * 构造函数
     * 
     * @param _sDbTableName
     * @param _sIdFieldName
     */
    public MetaViewData(String _sDbTableName, String _sIdFieldName) {
        super();
        this.m_sDbTableName = _sDbTableName;
        // Overrides the default key column name MetaDataId for tables that use a different primary
        // key.
        this.m_sIdFieldname = _sIdFieldName;
        this.m_bCheckPropertyValid = false;
    }

    /**
     * setView
     * 
     * @param _view
     * 
     */
    public void setView(MetaView _view) {
        this.m_oMetaView = _view;
        // Keeps the view and the physical table name in step. Callers that swap views must come
        // through here, not setDbTableName, or the table name goes stale.
        this.m_sDbTableName = _view.getTrueTableName();
    }

    /**
     * 获取表名称
     * 
     * @return String m_sDbTableName
     */
    public String getDbTableName() {
        return m_sDbTableName;
    }

    /**
     * 设置表名称
     * 
     * @param dbTableName
     *            m_sDbTableName
     */
    public void setDbTableName(String dbTableName) {
        m_sDbTableName = dbTableName;
    }

    /**
     * 获取当前对象对应表的主键名称
     * 
     * @return
     */
    public String getIdFieldName() {
        return m_sIdFieldname;
    }

    /**
     * 
     * @param idFieldname
     */
    public void setIdFieldName(String idFieldname) {
        m_sIdFieldname = idFieldname;
    }

    /**
     * 获取“原始元数据ID”的值
     */
    public int getOriginMetaDataId() {
        // Reads through the local getPropertyAsInt override, so a missing, NullValue or
        // empty-string property gives 0. On insert, saveMainTableData fills it with the record's
        // own id when it is still 0.
        return getPropertyAsInt("OriginMetaDataId", 0);
    }

    /**
     * 设置“原始元数据ID”的值
     */
    public void setOriginMetaDataId(int originMetaDataId) throws WCMException {
        setProperty("OriginMetaDataId", originMetaDataId);
    }

    /**
     * 获取类型
     * 
     * @return
     */
    public int getWCMType() {
        // Always returns OBJ_TYPE, whatever view or table this object is bound to.
        return OBJ_TYPE;
    }

    /**
     * Save
     * 
     * @param _currUser
     *            当前用户
     * @throws WCMException
     * @see
     */
    public void save(User _currUser) throws WCMException {
        // Delegates straight to the base save. Unlike insert(User) and update(User), it does no
        // view validation, no Document sync and no relation-table write, and the no-argument
        // save() refuses to run at all.
        super.save(_currUser);
    }

    /**
     * 判断视图数据是否有效
     */
    public boolean isValid() throws WCMException {
        // 如果跳过有效性检查
        if (this.m_bSkipValid) {
            // Returns before any view lookup, so setSkipValid(true) bypasses the not-null, length,
            // format and uniqueness checks alike.
            return true;
        }
        // 得到视图字段的Map
        Map oViewFields = this.m_oDataDefCacheMgr.getMetaViewFields(this.m_oMetaView.getId());

        // 唯一标识字段
        int nIdentytyField = 0;
        // Collects the display names of the identity fields that join the uniqueness query, each
        // followed by a comma. The trailing comma is cut off only when the duplicate error is
        // built.
        String sFieldAnotherName = "";

        // 查询语句的条件参数列表
        List m_listSearchValues = new ArrayList();
        // The WHERE clause is appended only if at least one identity field has a value and the
        // metadata_byIdentityField setting is true; otherwise this string is never executed.
        String sSql = "SELECT " + this.getDbTableName() + ".MetaDataId FROM " + this.getDbTableName() + " WHERE ";
        String sWhere = "";

        // 获取配置文件，判断是否创建元数据时根据唯一标识字段判断
        boolean bOnlyField = ConfigServer.getServer().getSysConfigValue("metadata_byIdentityField", "false").trim().equals("true");

        // 遍历视图所有字段，验证值是否合法
        for (Iterator iterator = oViewFields.values().iterator(); iterator.hasNext();) {
            // For each field the checks run in a fixed order: not-null, length, format (add mode
            // only), then identity. Any continue in an earlier step skips the later ones for that
            // field, so an empty value never reaches the format or uniqueness checks.
            MetaViewField oViewField = (MetaViewField) iterator.next();

            // 判断如果字段为空 则继续
            if (oViewField == null) {
                continue;
            }

            // 获取数据库字段名
            String sDBFieldName = oViewField.getDBName();

            // 视图字段名
            String sFieldName = oViewField.getName();
            // The key used to read values defaults to the database column name. The identity step
            // below always reads by getDBName, even for multi-table views.
            String sRealFieldName = sDBFieldName;

            // 字段类型
            int nFieldType = oViewField.getType();

            // 数据库类型
            int nDBType = oViewField.getDBType();

            // 如果为多表视图则属性名为视图字段名
            if (this.m_oMetaView.isMultiTable()) {
                // In multi-table views, properties are keyed by view field name rather than column
                // name, matching getSelectFields, which selects plain view field names for
                // multi-table views.
                sRealFieldName = sFieldName;
            }
            // 如果不为空
            if (oViewField.isNotNull()) {
                // 如果不是主表字段或隐藏字段则不验证
                if (!oViewField.isFromMainTable()) {
                    // Required fields that are not in the main table, or that are hidden, are
                    // skipped with continue, which also skips their length, format and identity
                    // checks.
                    continue;
                } else if (oViewField.isHidden()) {
                    continue;
                } else if (this.isAddMode()) {
                    // 如果是添加数据模式，则只验证添加的内容
                    String sValue = this.getPropertyAsString(sRealFieldName);
                    // In add mode the whole property set is checked, so a required main-table
                    // field left empty fails immediately with a "field ... may not be empty"
                    // message built from the field's display name.
                    if (CMyString.isEmpty(sValue)) {
                        throw new WCMException(I18NMessage.get(MetaViewData.class,
                                "MetaViewData.label1", "字段")
                                + oViewField.getAnotherName()
                                + I18NMessage.get(MetaViewData.class,
                                        "MetaViewData.label2", "不允许为空!"));
                    }
                } else {
                    // 如果是修改数据模式
                    String sValue = this.getNewPropertyAsString(sRealFieldName);
                    // 如果修改了字段，必须验证是否为空
                    if (this.isChangeProperty(sRealFieldName)) {
                        // In edit mode a required field is checked only when isChangeProperty
                        // reports that it was changed. An untouched field that is already empty in
                        // storage passes.
                        if (CMyString.isEmpty(sValue)) {
                            throw new WCMException(I18NMessage.get(MetaViewData.class,
                                    "MetaViewData.label1", "字段")
                                    + oViewField.getAnotherName()
                                    + I18NMessage.get(MetaViewData.class,
                                            "MetaViewData.label2", "不允许为空!"));
                        }
                    }
                }
            }
            // 验证是否超长
            if (this.isAddMode()) {
                // Length check in add mode. An empty value ends the loop pass here, which also
                // skips the format and identity checks for this field.
                String sValue = this.getPropertyAsString(sRealFieldName);
                // 如果字段为空 不验证长度
                if (CMyString.isEmpty(sValue)) {
                    continue;
                }
                // For type-4 fields, newlines are removed before measuring. With a limit of 4,
                // "ab\ncd" (5 chars) becomes "abcd" (4 chars) and passes.
                if (nFieldType == 4) {
                    sValue = sValue.replaceAll("\n", "");
                }
                // A length of 0 or less in the field definition means no limit. The comparison
                // counts Java chars, not bytes.
                if (oViewField.getLength() > 0 && sValue.length() > oViewField.getLength()) {
                    throw new WCMException(I18NMessage.get(MetaViewData.class,
                            "MetaViewData.label1", "字段")
                            + oViewField.getAnotherName()
                            + I18NMessage.get(MetaViewData.class,
                                    "MetaViewData.label19", "超长!"));
                }
            } else {
                // In edit mode only the pending new value is measured. A field that was not edited
                // gives an empty new value and skips the remaining checks for this loop pass.
                String sValue = this.getNewPropertyAsString(sRealFieldName);
                // 如果字段为空 不验证长度
                if (CMyString.isEmpty(sValue)) {
                    continue;
                }
                if (nFieldType == 4) {
                    sValue = sValue.replaceAll("\n", "");
                }
                if (oViewField.getLength() > 0 && sValue.length() > oViewField.getLength()) {
                    throw new WCMException(I18NMessage.get(MetaViewData.class,
                            "MetaViewData.label1", "字段")
                            + oViewField.getAnotherName()
                            + I18NMessage.get(MetaViewData.class,
                                    "MetaViewData.label19", "超长!"));
                }
            }
            // 如果为添加数据模式
            if (this.isAddMode()) {
                // Format checks run only when adding. Edits are not format-checked.
                String sValue = this.getPropertyAsString(sRealFieldName);
                // 字段为空不验证格式
                if (CMyString.isEmpty(sValue)) {
                    continue;
                }
                boolean bValueValid = true;
                String sRightFormat = "";
                // 验证格式是否合法
                switch (nFieldType) {
                    case 1: // 如果是日期时间型 且是SQL Timestamp类型则判断格式是否合法
                        // Date-time fields are format-checked only when the column is TIMESTAMP.
                        // The second pattern, without seconds, is tried only after the first
                        // fails.
                        if (nDBType == Types.TIMESTAMP) {
                            SimpleDateFormat formatter1 = new SimpleDateFormat(
                                    "yyyy-mm-dd HH:mm:ss");
                            SimpleDateFormat fromatter2 = new SimpleDateFormat(
                                    "yyyy-mm-dd HH:mm");
                            try {
                                formatter1.parse(sValue);
                            } catch (ParseException e) {
                                try {
                                    fromatter2.parse(sValue);
                                } catch (ParseException e1) {
                                    bValueValid = false;
                                    // The expected-format hint is filled only when both patterns
                                    // fail, and it is appended to the error thrown below.
                                    sRightFormat = "yyyy-mm-dd HH:mm:ss or yyyy-mm-dd HH:mm";
                                    e.printStackTrace();
                                }
                            }
                        }
                        break;
                    case 11: // 如果是日期型则判断格式是否合法
                        SimpleDateFormat formatter = new SimpleDateFormat(
                                "yyyy-mm-dd");
                        try {
                            formatter.parse(sValue);
                        } catch (ParseException e) {
                            bValueValid = false;
                            sRightFormat = "yyyy-mm-dd";
                            e.printStackTrace();
                        }
                        break;
                    case 14: // 逗号分隔的整数列表，判断格式是否合法
                        if (!CMyString.isEmpty(sValue)) {
                            // Each comma-separated piece must parse as an int. "1,2,3" passes,
                            // while "1,x" and "1, 2" fail, since the leading space in " 2" is
                            // rejected. No format hint is set for this type.
                            String arr[] = sValue.split(",");
                            for (int i = 0; i < arr.length; i++) {
                                try {
                                    Integer.parseInt(arr[i]);
                                } catch (Exception e) {
                                    bValueValid = false;
                                }
                            }
                        }
                        break;
                }
                // 格式不正确则抛出异常
                if (!bValueValid) {
                    // The "correct format is:" prefix is added only when a hint exists, so a bad
                    // integer list gives just the "format is incorrect" message.
                    if (!CMyString.isEmpty(sRightFormat)) {
                        sRightFormat = I18NMessage.get(MetaViewData.class,
                                "MetaViewData.label20", "正确的格式为：")
                                + sRightFormat;
                    }
                    throw new WCMException(I18NMessage.get(MetaViewData.class,
                            "MetaViewData.label1", "字段")
                            + oViewField.getAnotherName()
                            + I18NMessage.get(MetaViewData.class,
                                    "MetaViewData.label18", "格式不正确!")
                            + sRightFormat);
                }
            }
            // 判断是否唯一性验证,按唯一性字段验证数据
            if (bOnlyField && oViewField.isIdentityField()) {

                // 该字段值
                String sValue = "";
                // 得到该字段值
                if (this.isAddMode()) {
                    // Identity values are read by database column name in both modes. In edit mode
                    // this is the pending new value, so an unchanged identity field reads empty
                    // and drops out of the query.
                    sValue = this.getPropertyAsString(oViewField.getDBName());
                } else {
                    sValue = this.getNewPropertyAsString(oViewField.getDBName());
                }

                // 字段值为空则跳过
                if ("".equalsIgnoreCase(sValue)) {
                    // An empty identity value adds nothing to the query, the parameter list or the
                    // field-name list.
                    continue;
                }
                // Only fields that actually contribute a condition are named in the
                // duplicate-record error.
                sFieldAnotherName += oViewField.getAnotherName() + ",";

                // 如果存在唯一性字段，则判断与已经存在的文档是否相同
                // 拼装查询语句
                if (sWhere == "") {
                    // Conditions are joined with "and". The n-th placeholder matches the n-th
                    // parameter added to m_listSearchValues below.
                    sWhere += oViewField.getDBName() + "=?";
                } else {
                    sWhere += "and " + oViewField.getDBName() + "=?";
                }

                // 拼装参数列表

                // 得到字段类型
                int nFieldDBType = oViewField.getDBType();
                // 如果字段类型为整形
                if (nFieldDBType == Types.INTEGER) {
                    // Parameters are added at position nIdentytyField, which advances once per
                    // identity field. A field of any other DB type passes its value as a string.
                    m_listSearchValues.add(nIdentytyField, new Integer(sValue));
                } else if (nFieldDBType == Types.TIMESTAMP) // SQL Timestamp格式
                {
                    // The timestamp parameter starts as the current time. If setDateTimeWithString
                    // throws, the exception is discarded and the current time is used as the
                    // parameter.
                    CMyDateTime dt = CMyDateTime.now();
                    try {
                        dt.setDateTimeWithString(sValue);
                    }catch(Exception e){
                    }
                    m_listSearchValues.add(nIdentytyField, dt);
                } else if (nFieldDBType == Types.DOUBLE) // 如果为浮点型
                {
                    // new Double, new Integer and new Long are not guarded, so a non-numeric
                    // identity value raises NumberFormatException out of isValid.
                    m_listSearchValues.add(nIdentytyField, new Double(sValue));
                } else if (nFieldDBType == Types.VARCHAR) // 如果为varchar
                {
                    m_listSearchValues.add(nIdentytyField, new String(sValue));
                } else if (nFieldDBType == 6) // 按长整型处理
                {
                    // DB type 6 is handled as a long, as the inline comment says.
                    m_listSearchValues.add(nIdentytyField, new Long(sValue));
                } else if (nFieldDBType == Types.CLOB) // 如果为大文本
                {
                    // CLOB values are wrapped in CDBText, tagged with the database type that
                    // DBTypes derives from the field's JDBC type code.
                    m_listSearchValues.add(nIdentytyField,
                            new CDBText(DBTypes.getDBType(nFieldDBType), sValue));
                } else {
                    m_listSearchValues.add(nIdentytyField, sValue);
                }
                // Advances the parameter position, so the next identity field's value lands after
                // this one.
                nIdentytyField++;
            }
        }

        // 验证是否唯一性验证
        if (!"".equals(sWhere) && bOnlyField) {
            // Excludes the current record so an edit never collides with itself. When MetaDataId
            // is unset, as before the first insert, getMetaDataId gives 0 and nothing is excluded.
            sWhere += " and MetaDataId <>"
                    + this.getMetaDataId();
            DBManager currDBManager = DBManager.getDBManager();

            // 验证数据库是否正确
            if (currDBManager == null) {
                // Error code 10 is raised when no DBManager is available, and the same code again
                // if it exists but has not started.
                throw new WCMException(10,
                        I18NMessage.get(MetaViewData.class,
                                "MetaViewData.label21", "DBManaer配置不正确！"));
            }

            // 如果数据库不启动
            if (!currDBManager.isStarted()) {
                throw new WCMException(10,
                        I18NMessage.get(MetaViewData.class,
                                "MetaViewData.label22", "DBManaer没有启动！"));
            }

            // 拼装SQL语句
            sSql += sWhere;

            // 执行查询
            int nCount = currDBManager.sqlExecuteIntQuery(sSql,
                    m_listSearchValues);
            // A positive result from sqlExecuteIntQuery means another record already holds the
            // same identity values. Error 200006 then lists their display names with the trailing
            // comma removed.
            if (nCount > 0) {
                sFieldAnotherName = sFieldAnotherName.substring(0,
                        sFieldAnotherName.length() - 1);
                throw new WCMException(
                        200006,
                        I18NMessage
                                .get(MetaViewData.class,
                                        "MetaViewData.label23",
                                        "设为唯一标识的字段[")
                                + sFieldAnotherName
                                + I18NMessage
                                        .get(MetaViewData.class,
                                                "MetaViewData.label24",
                                                "]的值相同，目前已存在这样的记录。"));
            }
        }
        // Every failed check throws, so the method only ever returns true.
        return true;
    }

    /**
     * 设置是否跳过有效性检查
     * 
     * @param _bSkipValid
     * 
     */
    public void setSkipValid(boolean _bSkipValid) {
        // Also makes insert and update skip all validation until it is set back to false.
        this.m_bSkipValid = _bSkipValid;
    }

    /**
     * 从数据库中获取指定的数据
     * 
     * @param _sTableName
     *            表名
     * @param _nId
     *            对象id
     * @return MetaViewData 指定的对象
     * @throws WCMException
     * @see
     */
    public static final MetaViewData findById(String _sTableName, int _nId)
            throws WCMException {
        // A zero or negative id returns null without touching the database.
        if (_nId <= 0) {
            return null;
        }
        // Built from the table name only, so the result has no view attached. Methods that need
        // m_oMetaView require setView before use.
        MetaViewData viewData = new MetaViewData(_sTableName);
        viewData.id = _nId;
        // Null is returned both for a missing row and for any other false result of loadFromDB.
        if (viewData.loadFromDB()) {
            return viewData;
        }
        return null;
    }

    /**
     * 从数据库中获取指定的数据
     * 
     * @param _view
     *            视图定义对象
     * @param _nId
     *            对象id
     * @return MetaViewData 指定的对象
     * @throws WCMException
     * @see
     */
    public static final MetaViewData findById(MetaView _view, int _nId)
            throws WCMException {
        if (_nId <= 0) {
            return null;
        }
        // The view supplies the table name through getTrueTableName, so the loaded object is ready
        // for view-based methods.
        MetaViewData viewData = new MetaViewData(_view);
        viewData.id = _nId;
        if (viewData.loadFromDB()) {
            return viewData;
        }
        return null;
    }

    /**
     * 创建一个新的对象
     * 
     * @return MetaViewData
     * @throws WCMException
     */
    public static final MetaViewData createNewInstance() throws WCMException {
        // Creates the instance through the base class's generic factory, typed to this class.
        return (MetaViewData) createNewInstance(MetaViewData.class);
    }

    /**
     * findByKey
     * 
     * @param _oKey
     * @return MetaViewData
     * @throws WCMException
     * @see
     */
    public static final MetaViewData findByKey(Object _oKey)
            throws WCMException {
        // Delegates the key lookup to BaseObj. The cast assumes the base returns a MetaViewData
        // for this class.
        return (MetaViewData) BaseObj.findByKey(MetaViewData.class, _oKey);
    }

    /**
     * 得到视图对象
     * 
     * @return MetaView
     * @see
     */
    public MetaView getMetaView() {
        // Never returns null. A blank MetaView is created and kept in m_oMetaView, but
        // m_sDbTableName is left as it was.
        if (m_oMetaView == null) {
            m_oMetaView = new MetaView();
        }
        return m_oMetaView;
    }

    /**
     * 设置视图对象
     * 
     * @param metaView
     * @see
     */
    public void setMetaView(MetaView metaView) {
        // Routed through setView so the table name follows the new view.
        this.setView(metaView);
    }

    /**
     * 保存一条视图数据
     * 
     * @param _currUser
     *            当前用户
     * @throws WCMException
     * @see
     */
    public void insert(User _currUser) throws WCMException {
        // TODO:判断是否有新建的权限

        // 如果视图为空
        if (this.m_oMetaView == null) {
            // Requires a view, because validation, table names, the Document kind and the relation
            // table are all derived from it.
            throw new BizError(I18NMessage.get(MetaViewData.class,
                    "MetaViewData.label3", "没有指定相关视图"));
        }

        // 验证是否有效性
        if (!this.isValid()) {
            // Validation runs before any Document is created or saved, so a failed check leaves
            // nothing to undo.
            throw new WCMException(1105,
                    I18NMessage.get(MetaViewData.class, "MetaViewData.label4",
                            "添加的对象无效（") + this.getClass().getName()
                            + ".insert）");
        }

        // 创建一个新的文档
        Document newDocument = Document.createNewInstance();
        // The Document id is assigned before anything is saved, because that id becomes
        // MetaDataId, this object's id and the key for every table written below.
        newDocument.setNextId();
        // Cached so getDocument returns this instance without another lookup.
        m_oDocument = newDocument;
        // 将标识字段的值转换为键值的形式
        MetaDataCenterHelper.renderFields(this);

        // 将图书分类字段值拼装成xml格式
        MetaDataCenterClassInfoHelper.renderClassInfoFields(this);

        // 同步创建者和创建时间
        updateCrUserAndCrTime(newDocument);

        // From here on the Document id is the record's identity: it becomes this.id, the
        // MetaDataId property and the main-table MetaDataId value.
        int nMetaDataId = newDocument.getId();

        this.id = nMetaDataId;

        // 为数据同步信息赋值
        synFieldValue();

        // 设置所属频道，文档类型为视图数据
        newDocument.setChannel(this.getPropertyAsInt("ChannelId", 0));
        // The Document's channel comes from the ChannelId property (0 if absent), and its type is
        // set to 20.
        newDocument.setType(20);

        // 设置同步字段值
        this.synDocumentFieldValueWithRule(newDocument);
        // 配置CHANGENAME为true时，创建者设为当前用户名
        String sChangeStatus = ConfigServer.getServer().getSysConfigValue("CHANGENAME", "false");
        // When the CHANGENAME setting is "true", the creator becomes the current user's name,
        // overriding any CrUser copied earlier by updateCrUserAndCrTime.
        if ("true".equalsIgnoreCase(sChangeStatus)) {
            newDocument.setCrUser(_currUser.getName());
        }
        // 设置文档信息
        newDocument.setKind(this.m_oMetaView.getId());

        // Runs after the rule-based sync and after setKind. Field values written by the per-table
        // syncers therefore override rule-derived ones, and setKind stores the view id that
        // findById(int) later reads back as the Document's kind.
        synDocumentFieldValue(newDocument);

        // 如果选择保存状态
        int nCurrDocStatus = this.getPropertyAsInt("DocStatus", 0);
        // Only a DocStatus of 1028 is passed to the Document. Any other value leaves whatever
        // status the Document already has.
        if (nCurrDocStatus == 1028) {
            newDocument.setStatus(nCurrDocStatus);
        }
        // The saved Document replaces the local reference, so its type and properties after saving
        // are the ones checked next.
        newDocument = m_oDocumentMgr.save(newDocument);
        // 设置主键
        this.setProperty("MetaDataId", nMetaDataId);
        // 对枚举类型和复选框统一处理
        this.dealWithFieldsOfEnumValue();
        // 对新建元数据添加附件时自动把该附件信息存储在主表中
        if (40 == newDocument.getType()) {
            // When the saved Document has type 40, its DOCFILENAME is copied into this object
            // before the main table is written, so the main table receives it too.
            setProperty("DOCFILENAME", newDocument
                    .getProperty("DOCFILENAME"));
        }
        // 保存主表数据(如果存储失败则认为元数据添加失败)
        CMSObjDefaultImpl oMainTablePO = null;
        // Exceptions from saving the main or relation table are logged and thrown again, after the
        // document is removed when the main table data was not saved.
        try {
            // If this throws, oMainTablePO stays null, and the finally block removes the Document
            // that was just saved.
            oMainTablePO = saveMainTableData(_currUser, nMetaDataId);
            // 如果为多表, 保存关系表的数据
            if (this.m_oMetaView.isMultiTable()) {
                // Relation-table data is written only for multi-table views, and only after the
                // main row exists, because it reuses that row's MetaDataId.
                createNewRelationData(_currUser, oMainTablePO);
            }
        } catch (Exception e) {
            logger.error(I18NMessage.get(MetaViewData.class,
                    "MetaViewData.label25", "新建元数据记录出现错误"), e);
            throw new WCMException(0, I18NMessage.get(MetaViewData.class,
                    "MetaViewData.label25", "新建元数据记录出现错误"), e);
        } finally {
            // 添加元数据失败则删除已经添加的文档
            if (oMainTablePO == null) {
                // The Document is deleted only when the main-table save produced no object. If
                // just the relation-table save fails, the main row and the Document both remain.
                m_oDocumentMgr.delete(newDocument, null, true);
            }
        }
        // 保存元数据关联的分类信息
        if (oMainTablePO != null) {
            // Class-info links are saved last, once the main-table data is in place.
            this.m_oClassInfoViewMgr.save(_currUser, this);
        }
    }

    /**
     * Copies CrTime and CrUser as strings onto the given object, skipping a value only when
     * getPropertyAsString returns null.
     */
    private void updateCrUserAndCrTime(BaseObj _obj) throws WCMException {
        // 同步创建时间
        String sCrTime = this.getPropertyAsString("CrTime");
        if (sCrTime != null) {
            _obj.setPropertyWithString("CrTime", sCrTime);
        }
        // 同步创建者
        String sCrUser = this.getPropertyAsString("CrUser");
        if (sCrUser != null) {
            _obj.setPropertyWithString("CrUser", sCrUser);
        }
    }

    /**
     * 保存前调用主表配置的字段值生成器为当前对象的字段赋值
     * 
     * @throws WCMException
     */
    private void synFieldValue() throws WCMException {
        // 得到主表表名
        String sMainTableName = MetaDataConstants
                .makeTrueTableName(this.m_oMetaView.getMainTableName());
        // 得到值的生成对象
        List listCreator = FieldValueCreatorFactory
                .createValueCreator(sMainTableName);
        // A null list means no value creators are configured for this main table, and the
        // properties are left unchanged.
        if (listCreator == null) {
            return;
        }
        // List的个数
        int length = listCreator.size();
        // The creators run in list order, and each may set properties on this object before it is
        // saved. A later creator can overwrite an earlier one's value.
        for (int i = 0; i < length; i++) {
            IMetaDataFieldValueCreator creator = (IMetaDataFieldValueCreator) listCreator
                    .get(i);
            // 设置字值
            creator.setFieldValueBeforeSaveMetaData(this);
        }
    }

    /**
     * 用文档中没有的字段设置文档的字段数据
     * 
     * @param _document
     *            文档对象
     * @throws WCMException
     */
    private void synDocumentFieldValue(Document _document) throws WCMException {
        // The main-table name is passed through MetaDataConstants.makeTrueTableName before the
        // syncer lookup, as synFieldValue does for value creators.
        String sMainTableName = MetaDataConstants
                .makeTrueTableName(this.m_oMetaView.getMainTableName());
        List list = DocumentFieldsSynFactory
                .getDocumentFieldSyn(sMainTableName);
        // 如果是null则不同步
        if (list == null) {
            // No syncers means the Document keeps only the values set by the rule-based sync.
            return;
        }
        int length = list.size();
        // Each syncer copies data from this object onto the Document, in list order.
        for (int i = 0; i < length; i++) {
            IDocumentFieldsSyn oDocumentFieldsSyn = (IDocumentFieldsSyn) list
                    .get(i);
            oDocumentFieldsSyn.setDocumentProperties(_document, this);
        }
    }

    /**
     * 按同步规则设置文档的字段数据
     * 
     * @param _document
     *            文档对象
     * @throws WCMException
     */
    public void synDocumentFieldValueWithRule(Document _document)
            throws WCMException {

        // 以文档的方式为资源设置 doctitle和content字段的值
        // 标题、内容同步规则(由哪些字段同步而来,以AttributesString的格式定义)
        // 默认同步规则: docTitle=&docContent=

        // 如果频道设置了同步规则则使用频道的，否则使用视图的

        int nChannelId = getPropertyAsInt("channelId", 0);
        // The rule string comes from the channel in the lower-case channelId property. It is
        // replaced by the view's MetaSynFields only when it equals the default
        // "docTitle=&docContent=".
        String _sMetaSynFields = Channel.findById(nChannelId)
                .getMetaSynFields();
        // The comparison ignores case but is otherwise exact, so a channel rule that differs from
        // the default only in spacing or order still takes precedence.
        if (_sMetaSynFields.equalsIgnoreCase("docTitle=&docContent=")) {
            _sMetaSynFields = this.m_oMetaView.getPropertyAsString(
                    "MetaSynFields",
                    "docTitle=&docContent=");
        }
        // The rule map goes from a Document field name to a template string. A value may come back
        // as a String[], in which case only its first element is used.
        HashMap ruleMap = new AttributesString(_sMetaSynFields)
                .getAttributesMap();
        // 如果没有传入内容，则用以下属性值填入
        Hashtable<String, Object> properties = new Hashtable<String, Object>(
                getAllProperty());
        // In edit mode, pending new values overlay the stored ones, so the title and content
        // reflect the edit being saved.
        if (this.isAddMode() == false) {
            Hashtable<String, Object> hTemp = this.getNewProperties();
            if (hTemp != null && !hTemp.isEmpty()) {
                properties.putAll(hTemp);
            }
        }
        DBManager dbMgr = DBManager.getDBManager();
        // 加入字段显示值（以"#VALUE"结尾）和原始值
        Hashtable<String, Object> allProperties = new Hashtable<String, Object>();
        // Each field with a non-null display value gets two template keys: its raw value under its
        // own name and its display text from getRealProperty under name#VALUE. For example, an
        // enum field SEX with value "1" and options "Male`0~Female`1" yields SEX="1" and
        // SEX#VALUE="Female".
        for (Iterator<String> it = properties.keySet().iterator(); it.hasNext();) {
            String fieldName = it.next();
            String sValue = getRealProperty(fieldName);
            if (sValue == null) {
                continue;
            }
            allProperties.put(fieldName + "#VALUE", sValue);
            Object oTempValue = properties.get(fieldName);
            allProperties.put(fieldName, oTempValue);
        }
        for (Iterator iterator = ruleMap.entrySet().iterator(); iterator
                .hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String fieldName = (String) entry.getKey();
            String fieldValue = "";
            Object objectValue = entry.getValue();
            // Takes the first template when the attribute parser returns several values for one
            // key.
            if (objectValue instanceof String[]) {
                fieldValue = ((String[]) objectValue)[0];
            } else {
                fieldValue = (String) objectValue;
            }

            // 先转换字段
            String parsedFieldValue = CMyString.parsePageVariables(fieldValue,
                    allProperties);
            // 如果为"docContent"
            boolean bDocContent = fieldName
                    .equalsIgnoreCase("docContent");
            // An empty result gets a fallback only for docContent, which receives a placeholder
            // text, and doctitle, which receives the view description plus a suffix. Any other
            // field is set to the empty string.
            if (CMyString.isEmpty(parsedFieldValue)) {
                if (bDocContent) { // 内容字段非常特殊
                    parsedFieldValue = I18NMessage.get(MetaViewData.class,
                            "MetaViewData.label6", "在另外数据表中");
                } else if (fieldName
                        .equalsIgnoreCase("doctitle")) {
                    parsedFieldValue = m_oMetaView.getDesc() + I18NMessage.get(MetaViewData.class,
                    "MetaViewData.label5", "数据");
                }
            } else {
                // 长度限制处理
                FieldInfo fi = getDBManager().getFieldInfo("WCMDOCUMENT",
                        fieldName);
                // Only VARCHAR columns of WCMDOCUMENT are trimmed, to
                // MetaDataConstants.getCompressLength of the column length, measured in bytes
                // rather than characters.
                if (fi.getDataType().getType() == java.sql.Types.VARCHAR) {
                    int length = MetaDataConstants.getCompressLength(fi
                            .getDataLength()); // 获取字段长度
                    if (CMyString.getBytesLength(parsedFieldValue) > length) { // 长度越界处理
                        parsedFieldValue = CMyString.truncateStr(
                                parsedFieldValue, length);
                    }
                }
            }
            // docContent sets both the HTML content and its plain-text form. Every other rule key
            // is set on the Document as a string property of that name.
            if (bDocContent) {
                _document.setHtmlContent(parsedFieldValue);
                _document.setContent(CMyString.innerText(parsedFieldValue));
            } else {// 设置属性值
                _document.setPropertyWithString(fieldName, parsedFieldValue);
            }
        }

        // 如果未设置关键字，则用以下属性值填入
        if (ruleMap.containsKey("DOCKEYWORDS") == false) {
            // The keyword fallback applies only when the rule map has no DOCKEYWORDS key. An empty
            // DOCKEYWORDS property then falls back to KEYWORDS.
            String sKeywords = (String) properties
                    .get("DOCKEYWORDS");
            if (CMyString.isEmpty(sKeywords)) { // 特殊处理，请勿更改！！！
                sKeywords = (String) properties
                        .get("KEYWORDS");
            }
            _document.setKeywords(CMyString.showNull(sKeywords));
        }

        // Runs after the rule loop, so any property whose name is also a WCMDOCUMENT column
        // overwrites the rule-generated value, including DOCTITLE, and string values go through
        // setPropertyWithString.
        for (Iterator<String> it = properties.keySet().iterator(); it.hasNext();) {
            String fieldName = it.next();
            Object oTempValue = properties.get(fieldName);
            if (dbMgr.getFieldInfo("WCMDOCUMENT", fieldName) == null) {
                continue;
            }
            if (oTempValue instanceof String) {
                _document.setPropertyWithString(fieldName, oTempValue
                        .toString());
            } else {
                _document.setProperty(fieldName, oTempValue);
            }
        }
    }

    /**
     * 获取当前视图下的所有枚举字段,取出字段值进行特殊处理（添加枚举字段标签值）
     */
    public void dealWithFieldsOfEnumValue() throws WCMException {
        // 得到当前视图配置的元数据字段map
        int nViewId = m_oMetaView.getId();

        // Adds values entered in type 15 and 17 main-table fields to the field's stored enum
        // definition when they are not already present, then saves each such field definition.
        HashMap viewFieldMap = this.m_oDataDefCacheMgr
                .getMetaViewFields(nViewId);

        // 获得对应元数据视图配置的元数据字段名
        Set fieldNames = viewFieldMap.keySet(); // 所有元数据字段名的集合
        Iterator iter = fieldNames.iterator();
        while (iter.hasNext()) {
            String fieldName = (String) iter.next();

            // 只处理类型为15或17的字段
            if (!m_oDataDefCacheMgr.isFieldWithType(nViewId, fieldName,
                    15)
                    && !m_oDataDefCacheMgr.isFieldWithType(nViewId, fieldName,
                            17)) {
                // Fields of any other type are skipped before the view field is even looked up.
                continue;
            }

            MetaViewField viewField = (MetaViewField) viewFieldMap
                    .get(fieldName);

            // 视图字段为空则跳过
            if (viewField == null) {
                continue;
            }
            // 如果该字段不为主表字段则跳过
            if (!viewField.isFromMainTable()) {
                continue;
            }
            String sDBFieldName = viewField.getDBName(); // 元数据字段对应数据库字段名

            // 取出枚举字段值和枚举值 --begin
            String enumValue = viewField.getEnmValue(); // 枚举值,如 男`0~女`1
            // A null enum definition is treated as empty, so the first value entered becomes the
            // whole definition.
            if (enumValue == null) {
                enumValue = "";
            }
            // 当前枚举字段的值
            String currValue = isAddMode() ? getPropertyAsString(sDBFieldName)
                    : getNewPropertyAsString(sDBFieldName);
            // 如果字段值为空
            if (currValue == null) {
                // Only a null value is skipped. An empty string continues to the matching step
                // below.
                continue;
            }
            // 取出枚举字段值和枚举值 --end

            // 当前值已是枚举标签或枚举值时不处理，特殊字符先做正则转义
            String regExpLabel = "(^|.+~)" + CMyString.encodeForRegExp(currValue)
                    + "(~.+|$)";
            // Options are separated by "~", and an option may be "label`value". The label pattern
            // matches a whole option without a value part: "Red~Blue" with current value "Blue"
            // matches. The value pattern matches a value after a backtick: "Male`0~Female`1" with
            // value "0" matches. Either match leaves the definition unchanged.
            String regExpValue = ".+`" + CMyString.encodeForRegExp(currValue) + "(~.+|$)"; 
            if (enumValue.matches(regExpLabel) || enumValue.matches(regExpValue)) {
                continue;
            }
            
            // The byte limit for an extended definition is the declared length of
            // XWCMVIEWFIELDINFO.enmvalue.
            TableInfo tableInfo = DBManager.getDBManager().getTableInfo(
                    "XWCMVIEWFIELDINFO");
            
            FieldInfo oFieldInfo = tableInfo.getFieldInfo("enmvalue");
            int nFieldLength = oFieldInfo.getDataLength();
            // An empty definition is replaced by the current value, whatever the SELTODATA
            // attribute says.
            if (CMyString.isEmpty(enumValue)) {
                viewField.setEnmValue(currValue);
            } else {
                // 如果是选择从枚举字段取值且枚举字段长度足够，则把新取的枚举字段值追加到枚举标签里面（以～做分割）
                if ("1".equals(viewField.getAttributeValue
                                ("SELTODATA"))
                                && CMyString.getBytesLength(currValue + "~" + enumValue) <= nFieldLength) {
                    // The new value is placed in front. With options "Red~Blue" and value "Green"
                    // the result is "Green~Red~Blue", but only when SELTODATA is "1" and the
                    // joined string fits in the column's byte length.
                    viewField.setEnmValue(currValue + "~" + enumValue);
                }
            }
            // Called for every field that reaches this point, including those whose definition was
            // left unchanged because SELTODATA was not "1" or the result was too long.
            viewField.save();
        }
    }

    /**
     * 获得元数据的标题
     * 
     * @return String - 返回结果<br>
     * @throws WCMException
     *             - 异常信息<br>
     */
    public String getTitle() throws WCMException {
        // Unlike synDocumentFieldValueWithRule, only the channel's docTitle template is used, with
        // no fallback to the view's MetaSynFields.
        int nChannelId = getPropertyAsInt("channelId", 0);
        String _sMetaSynFields = Channel.findById(nChannelId)
                .getMetaSynFields();
        String _sContent = new AttributesString(_sMetaSynFields)
                .getAttributeValue("docTitle");
        // Templates are filled from getProperties plus pending edits, with raw values only. No
        // name#VALUE display keys are available here.
        Hashtable properties = new Hashtable<String, Object>(getProperties());
        if (this.isAddMode() == false) {
            Hashtable hTemp = this.getNewProperties();
            if (hTemp != null && !hTemp.isEmpty()) {
                properties.putAll(hTemp);
            }
        }
        String sTitle = CMyString.parsePageVariables(_sContent, properties);
        // 如果标题不为空
        if (!CMyString.isEmpty(sTitle)) {
            // 长度限制处理
            FieldInfo fi = getDBManager().getFieldInfo("WCMDOCUMENT",
                    "docTitle");
            // The title is cut to the compressed byte length of WCMDOCUMENT.docTitle, like the
            // rule-based sync.
            int length = MetaDataConstants.getCompressLength(fi.getDataLength()); // 获取字段长度
            if (CMyString.getBytesLength(sTitle) > length) { // 长度越界处理
                sTitle = CMyString.truncateStr(sTitle, length);
            }
            return sTitle;
        } else {
            // An empty title falls back to the view description plus a suffix, which needs
            // m_oMetaView to be set.
            return m_oMetaView.getDesc()
                    + I18NMessage.get(MetaViewData.class,
                            "MetaViewData.label5", "数据");
        }
    }

    /**
     * 获得元数据的内容
     * 
     * @return String - 返回结果<br>
     * @throws WCMException
     *             - 异常信息<br>
     */
    public String getContent() throws WCMException {
        // Uses the channel's docContent template, filled the same way as getTitle, with no length
        // limit applied.
        int nChannelId = getPropertyAsInt("channelId", 0);
        String _sMetaSynFields = Channel.findById(nChannelId)
                .getMetaSynFields();
        String _sContent = new AttributesString(_sMetaSynFields)
                .getAttributeValue("docContent");
        Hashtable properties = new Hashtable<String, Object>(getProperties());
        if (this.isAddMode() == false) {
            Hashtable hTemp = this.getNewProperties();
            if (hTemp != null && !hTemp.isEmpty()) {
                properties.putAll(hTemp);
            }
        }
        // An empty result gives the placeholder text that the rule-based sync also uses for empty
        // content.
        String sContent = CMyString.parsePageVariables(_sContent, properties);
        if (!CMyString.isEmpty(sContent)) {
            return sContent;
        } else {
            return I18NMessage.get(MetaViewData.class,
                    "MetaViewData.label6", "在另外数据表中");
        }
    }

    /**
     * 更新对象信息
     * 
     * @param _user
     *            当前操作的用户
     * @throws WCMException
     * @see
     */
    public synchronized void update(User _user) throws WCMException {
        // Synchronized on this object, so concurrent updates through the same instance run one at
        // a time.
        try {
            // 如果视图为空
            if (this.m_oMetaView == null) {
                throw new WCMException(I18NMessage.get(MetaViewData.class,
                        "MetaViewData.label3", "没有指定相关视图"));
            }
            // 判断修改的对象是否合法
            if (!this.isValid()) {
                throw new WCMException(1105, I18NMessage
                        .get(MetaViewData.class,
                                "MetaViewData.label7", "修改的对象无效（")
                        + this.getClass().getName() + ".update）");
            }

            // 将标识字段的值转换为键值的形式
            MetaDataCenterHelper.renderFields(this);

            // 将图书分类字段值拼装成xml格式
            MetaDataCenterClassInfoHelper.renderClassInfoFields(this);

            // MetaDataId must already be set, normally from a loaded record. It is used as this.id
            // and as the key for loading the main-table row.
            int nMetaDataId = this.getPropertyAsInt(
                    "MetaDataId", 0);

            this.id = nMetaDataId;
            // 为数据同步信息赋值
            synFieldValue();
            // 保存主表数据
            CMSObjDefaultImpl oMainTablePO = saveMainTableData(_user,
                    nMetaDataId);
            // 如果为多表, 保存关系表的数据
            if (this.m_oMetaView.isMultiTable()) {
                // The main and relation rows are written before the Document is looked up. A
                // missing Document therefore raises its error after the table data has already
                // been saved.
                createNewRelationData(_user, oMainTablePO);
            }

            // 查找关联文档
            Document document = Document.findById(nMetaDataId);

            // The Document found by MetaDataId is kept in step with the new field values, so list
            // titles and content follow the edit.
            if (document != null) {
                // 频道改变时校验文档可删除并锁定，再设置新频道
                if (this.isChangeProperty("ChannelId")) {
                    // Moving to another channel requires the user to be allowed to delete and lock
                    // the Document in its current channel before the new ChannelId is applied.
                    document.validCanDeleteAndLock(_user);
                    document.setChannel(this.getNewPropertyAsInt(
                            "ChannelId", 0));
                }
                // 设置当前metadata字段的值(用文档的方式为资源设置doctitle和content)
                synDocumentFieldValueWithRule(document);
                // 设置当前文档字段的值(以文档的形式更新资源)
                synDocumentFieldValue(document);
                // The Document is saved after both sync steps, which write in the same order as in
                // insert.
                m_oDocumentMgr.save(document);
            } else {
                throw new WCMException(I18NMessage.get(MetaViewData.class,
                        "MetaViewData.label8", "指定的数据没有找到！"));
            }
            // 对枚举类型和复选框统一处理
            this.dealWithFieldsOfEnumValue();
            // 保存元数据关联的分类信息
            m_oClassInfoViewMgr.save(_user, this);
        } catch (WCMException e) {
            throw e;
        } finally {
            // 释放当前用户持有的锁
            Locker locker = this.getLocker(false);
            // Runs whether or not the update succeeded. This object's lock is released only when
            // _user holds it, so another user's lock stays in place.
            if (locker != null && locker.isLocked()
                    && locker.lockUserIs(_user)) {
                this.unlock();
            }
        }
    }

    /**
     * 插入单表
     * 
     * @throws WCMException
     * @see
     */
    public synchronized void insert() throws WCMException {
        // The no-argument insert always throws, so every creation path must supply a User.
        throw new WCMException((I18NMessage.get(MetaViewData.class,
                "MetaViewData.label9", "同学，您使用错接口了，请使用insert(User)!")));
    }

    /**
     * 更新当前数据（无用户）
     * 
     * @throws WCMException
     * @see
     */
    public synchronized void update() throws WCMException {
        // The no-argument update always throws. Callers must use update(User).
        throw new WCMException(I18NMessage.get(MetaViewData.class,
                "MetaViewData.label10", "同学，您使用错接口了，update(User)!"));
    }

    /**
     * Save
     * 
     * @throws WCMException
     * @see
     */
    public void save() throws WCMException {
        // The no-argument save always throws. Callers must use save(User) or
        // insert(User)/update(User).
        throw new WCMException(I18NMessage.get(MetaViewData.class,
                "MetaViewData.label11", "同学，您使用错接口了，save(User)!"));
    }

    /**
     * 删除视图数据及关联文档
     * 
     * @param _currUser
     *            当前用户
     * @throws WCMException
     * @see
     */
    public int deleteViewDataAndDoc(User _currUser) throws WCMException {
        // 查找关联文档
        Document document = Document.findById(this.getId());

        // 删除关联文档
        m_oDocumentMgr.delete(document, null, true);
        // 删除主表的相关记录
        String sSQLDeleteMainTableData = "delete from "
                + MetaDataConstants.makeTrueTableName(this.m_oMetaView
                        .getMainTableName()) + " where "
                + "MetaDataId" + "=?";
        // Removes the main-table rows keyed by this object's id. The Document is deleted first,
        // and attachment files are not removed by this method.
        DBManager.getDBManager().sqlExecuteUpdate(
                new String[] { sSQLDeleteMainTableData },
                new int[] { this.getId() });
        // 如果为多表
        if (this.m_oMetaView.isMultiTable()) {
            // 删除关系表的记录(MetaDataId是关系表的键值字段)
            String sSQLDeleteRealtionTableData = "delete from "
                    + "WCMMetaRelation"
                    + this.m_oMetaView.getId() + " where "
                    + "MetaDataId" + "=?";
            // Relation rows live in the per-view table WCMMetaRelation plus the view id and are
            // keyed by MetaDataId as well.
            DBManager.getDBManager().sqlExecuteUpdate(
                    new String[] { sSQLDeleteRealtionTableData },
                    new int[] { this.getId() });
        }
        // 删除元数据关联图书分类
        this.m_oClassInfoViewMgr.delete(_currUser, this);
        // Always returns 1, however many rows the deletes touched.
        return 1;
    }

    /**
     * 删除视图数据
     * 
     * @param _currUser
     *            当前用户
     * @throws WCMException
     */
    public int delete(User _currUser) throws WCMException {
        // 删除附件物理文件
        this.deleteAppendix();

        // 删除主表的相关记录
        String sSQLDeleteMainTableData = "delete from "
                + MetaDataConstants.makeTrueTableName(this.m_oMetaView
                        .getMainTableName()) + " where "
                + "MetaDataId" + "=?";
        // Attachment files are deleted before the rows, while their names can still be read. The
        // linked Document is left in place by this method.
        DBManager.getDBManager().sqlExecuteUpdate(
                new String[] { sSQLDeleteMainTableData },
                new int[] { this.getId() });
        // 如果为多表
        if (this.m_oMetaView.isMultiTable()) {
            // 删除关系表的记录(MetaDataId是关系表的键值字段)
            String sSQLDeleteRealtionTableData = "delete from "
                    + "WCMMetaRelation"
                    + this.m_oMetaView.getId() + " where "
                    + "MetaDataId" + "=?";
            DBManager.getDBManager().sqlExecuteUpdate(
                    new String[] { sSQLDeleteRealtionTableData },
                    new int[] { this.getId() });
        }
        // 删除元数据关联图书分类
        this.m_oClassInfoViewMgr.delete(_currUser, this);
        // Always returns 1, as deleteViewDataAndDoc does.
        return 1;
    }

    /**
     * 删除视图数据中的附件(物理文件)
     * 
     * @throws WCMException
     */
    private void deleteAppendix() throws WCMException {

        // 得到当前视图配置的附件字段map
        Map hFields = this.m_oDataDefCacheMgr.getMetaViewFields(this
                .getMetaView().getId(), 8);
        // Only type-8 fields are fetched. With none, the method returns before reloading anything.
        if (hFields.size() <= 0) {
            return;
        }
        // Reloads this object's properties from the database with getSelectFields, so the stored
        // attachment values are read under their view field names.
        this.loadFromDB(this.getSelectFields());
        for (Iterator iter = hFields.values().iterator(); iter.hasNext();) {
            MetaViewField field = (MetaViewField) iter.next();
            // 字段为空则跳过
            if (field == null) {
                continue;
            }
            // Read by view field name, which matches the column aliases that getSelectFields
            // produces for single-table views.
            String sFileName = this.getPropertyAsString(field.getName());
            if (CMyString.isEmpty(sFileName))
                continue;
            // A value like "a.jpg,photo.jpg;b.doc" yields two entries. Only the stored names a.jpg
            // and b.doc are deleted from disk.
            FieldAppendix[] oFieldAppendixes = getFieldAppendixes(sFileName);
            for (int i = 0; i < oFieldAppendixes.length; i++) {
                String sTmpFileName = oFieldAppendixes[i].getName();
                FilesMan filesMan = FilesMan.getFilesMan();
                // The directory comes from FilesMan.mapFilePath with path type 0. The stored file
                // name is then appended to form the full path.
                String sPath = filesMan
                        .mapFilePath(sTmpFileName, 0);
                // 删除物理文件
                CMyFile.deleteFile(sPath + sTmpFileName);
            }
        }
    }

    /**
     * 得到当前数据的关联文档
     * 
     * @return Document
     * @throws WCMException
     * @see
     */
    public Document getDocumnent() throws WCMException {
        // Looks the Document up by MetaDataId on every call, unlike getDocument, which caches the
        // result.
        return Document.findById(this.getDocumentId());
    }

    /**
     * gets id of corresponding document
     * 
     * @return int
     * @see
     */
    public int getDocumentId() {
        // The Document id and MetaDataId are the same number, because insert assigns the
        // Document's id to MetaDataId.
        return this.getPropertyAsInt("MetaDataId", 0);
    }

    /**
     * gets id of corresponding chnldoc
     * 
     * @return int
     * @see
     */
    public int getChnlDocId() {
        try {
            // A missing RECID makes parseInt throw, and the catch turns that into 0.
            return Integer.parseInt(this
                    .getChnlDocProperty("RECID"));
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Get ChnlDoc
     * 
     * @return ChnlDoc
     * @throws WCMException
     * @see
     */
    public ChnlDoc getChnlDoc() throws WCMException {
        // Relies on getChnlDocId, so the ChnlDoc lookup runs with 0 when RECID was never read.
        return ChnlDoc.findById(this.getChnlDocId());
    }

    /**
     * findById
     * 
     * @param _nMetaViewDataId
     * @return MetaViewData
     * @throws WCMException
     */
    public static MetaViewData findById(int _nMetaViewDataId)
            throws WCMException {
        // 查询文档记录
        Document document = Document.findById(_nMetaViewDataId);
        // The Document is the anchor. No Document means null, even if table rows still exist.
        if (document == null) {
            return null;
        }
        // The Document's kind is the view id that insert stored with setKind.
        MetaView view = MetaView
                .findById(document.getKindId());
        if (view == null) {
            // A Document whose view has been deleted raises BizError rather than returning partial
            // data.
            throw new BizError(I18NMessage.get(MetaViewData.class,
                    "MetaViewData.label12", "所属的视图已经被删除！[ViewId=")
                    + document.getKindId() + "]");
        }
        MetaViewData viewData = new MetaViewData(view);
        viewData.m_oDocument = document;
        viewData.m_oMetaView = view;
        viewData.id = _nMetaViewDataId;
        // The object is returned whether or not loadFromDB reports success, so callers cannot tell
        // a missing main-table row from a loaded one by a null result.
        if (viewData.loadFromDB(viewData.getSelectFields())) {
            return viewData;
        }
        return viewData;
    }

    /**
     * 获取得到当前实体类对应的文档对象
     * 
     * @return Document
     * @throws WCMException
     */
    public Document getDocument() throws WCMException {
        // Loaded once by MetaDataId and then cached. After insert it holds the Document that was
        // just created.
        if (this.m_oDocument == null) {
            this.m_oDocument = Document.findById(this.getDocumentId());
        }
        return this.m_oDocument;
    }

    /**
     * 获取所有字段
     * 
     * @return String - 返回结果<br>
     * @throws WCMException
     * @see
     */
    public String getSelectFields() throws WCMException {
        // 得到当前视图配置的元数据字段map
        HashMap hFields = this.m_oDataDefCacheMgr.getMetaViewFields(this.m_oMetaView.getId());
        // Multi-table views select plain view field names, and single-table views may alias
        // columns. The choice decides which keys properties are stored under after loading.
        boolean bMultiTable = this.m_oMetaView.isMultiTable();
        int nDefaultFieldsCount = MetaDataConstants.DEFAULT_FIELDS.getDataTypesCount();
        // The buffer is sized at about ten characters per field. StringBuffer grows on its own if
        // more are needed.
        StringBuffer sbSelectFields = new StringBuffer((hFields.size() + nDefaultFieldsCount) * 10);
        // MetaDataId is always the first column in the list.
        sbSelectFields.append("MetaDataId");
        // 添加默认字段
        for (int i = 1; i < MetaDataConstants.DEFAULT_FIELDS.getDataTypesCount(); i++) {
            // The loop starts at index 1, so DEFAULT_FIELDS entry 0 is not appended. MetaDataId is
            // already written above.
            sbSelectFields.append(",");
            sbSelectFields.append(MetaDataConstants.DEFAULT_FIELDS
                    .getDataTypeAt(i).getKey()); // 元数据自身字段
        }
        for (Iterator iter = hFields.values().iterator(); iter.hasNext();) {
            MetaViewField field = (MetaViewField) iter.next();
            // 字段为空则跳过
            if (field == null) {
                continue;
            }
            sbSelectFields.append(",");

            // 单表且物理字段名与字段名不同时，用别名查询
            if (!bMultiTable
                    && !field.getDBName().equalsIgnoreCase(field.getName())) {
                // On a single-table view where the names differ, the column is aliased to the view
                // name. A field named Title stored in FTitle produces "FTitle Title", so the
                // loaded property is called Title.
                sbSelectFields.append(field.getDBName() + " "
                        + field.getName());
            } else {
                // When the names match, or the view is multi-table, the view field name is
                // selected as it is.
                sbSelectFields.append(field.getName());
            }
        }
        return sbSelectFields.toString();
    }

    /**
     * 保存主表/单表的数据
     * 
     * @param _currUser
     * @param _nMetaDataId
     * @return
     * @throws WCMException
     */
    private CMSObjDefaultImpl saveMainTableData(User _currUser,
            int _nMetaDataId) throws WCMException {
        // 保存的数据
        String sMainTableName = MetaDataConstants
                .makeTrueTableName(this.m_oMetaView.getMainTableName());
        // The main table's own key column is the table name plus "ID", kept separate from
        // MetaDataId.
        String sMainTableIdName = sMainTableName
                + "ID";
        int nMainTableId = this.getPropertyAsInt(sMainTableIdName, 0);
        // Add mode keys the new row on the table's own ID column. Edit mode identifies the
        // existing row by MetaDataId.
        CMSObjDefaultImpl oMainTablePO = new CMSObjDefaultImpl(sMainTableName,
                this.isAddMode() ? sMainTableIdName
                        : "MetaDataId");
        oMainTablePO.setViewId(this.m_oMetaView.getId());
        // 如果不为添加模式,则
        if (!this.isAddMode()) {
            // In edit mode the current row is loaded in full first, and the user must be allowed
            // to edit and lock it before any values are copied in.
            oMainTablePO.loadById(_nMetaDataId, "*");
            // 校验是否有权限
            oMainTablePO.validCanEditAndLock(_currUser);
        }
        // 将视图数据对象复制到PO对象中
        this.copyTo(oMainTablePO);
        // 设置主键
        if (nMainTableId == 0) {
            // MetaDataId is set only when no main-table ID property was present. A record that
            // already carries its table ID keeps its stored MetaDataId.
            oMainTablePO.setProperty("MetaDataId",
                    _nMetaDataId);
        }
        // On insert, a record with no origin points to itself. Document id 42 with no
        // OriginMetaDataId stores 42.
        if (this.isAddMode()
                && oMainTablePO.getPropertyAsInt(
                        "OriginMetaDataId", 0) == 0) {
            oMainTablePO.setProperty(
                    "OriginMetaDataId", _nMetaDataId);
        }
        // 保存
        oMainTablePO.save(_currUser);
        // The saved object is returned so insert and update can key the relation row on its
        // MetaDataId.
        return oMainTablePO;
    }

    /**
     * 新建关系表数据
     * 
     * @param _currUser
     *            当前登陆用户
     * @param _oMainTablePO
     *            关系表主表持久实体对象
     * @throws WCMException
     */
    private void createNewRelationData(User _currUser,
            CMSObjDefaultImpl _oMainTablePO) throws WCMException {
        // Each view has its own relation table, named WCMMetaRelation followed by the view id, for
        // example WCMMetaRelation7 for view 7.
        String sTableName = "WCMMetaRelation"
                + this.m_oMetaView.getId(); // 关系表表名
        // Add mode keys on the relation table's own ID column. Edit mode loads and saves by
        // MetaDataId.
        CMSObjDefaultImpl oRelationTablePO = new CMSObjDefaultImpl(sTableName,
                        this.isAddMode() ? sTableName + "ID" :
                            "MetaDataId");
        
        // 如果不为添加模式
        if (!this.isAddMode()) {
            // The existing relation row is found through the main row's MetaDataId, then checked
            // for edit rights and locked.
            int metaDataId = _oMainTablePO.getPropertyAsInt("MetaDataId", 0);
            oRelationTablePO.loadById(metaDataId, null); // 关系表主键非OBJECTID
            // 校验是否有权限
            oRelationTablePO.validCanEditAndLock(_currUser);
        }
        // 将视图数据对象复制到PO对象中
        this.copyTo(oRelationTablePO);
        // 如果为添加模式保存关系表主键
        if (this.isAddMode()) {
            // A new relation row gets the MetaDataId value twice: in the column named after the
            // main table's ID field and in MetaDataId. In add mode that ID field name is the main
            // table name plus "ID".
            Object oMetaDataId = _oMainTablePO.getProperty("MetaDataId");
            oRelationTablePO.setProperty(_oMainTablePO.getIdFieldName(),oMetaDataId);
            oRelationTablePO.setProperty("MetaDataId",oMetaDataId);
        }
        // 保存数据
        oRelationTablePO.save(_currUser);
    }

    /**
     * 将视图数据对象复制到PO(Persistent Object)实体对象中,使其与主(关系)表中的字段一一映射
     * 
     * @param _oDstPO
     *            主(关系)表持久对象
     * @throws WCMException
     */
    private void copyTo(CMSObjDefaultImpl _oDstPO) throws WCMException {
        // Add mode copies every property. Edit mode copies only pending new values, so unchanged
        // columns keep what loadById read.
        Hashtable currProperties = null; //当前视图属性
        if (isAddMode()) {
            currProperties = this.getProperties();
        } else {
            currProperties = this.getNewProperties();
        }
        // 得到主(关系)表表结构
        TableInfo oTableInfo = this.getDBManager().getTableInfo(_oDstPO.getDbTableName());
        // Table metadata is needed to filter properties, so a missing table stops the save instead
        // of writing blindly.
        if (oTableInfo == null) {
            throw new WCMException(I18NMessage.get(MetaViewData.class,
                    "MetaViewData.label13", "找不到指定的表找不到，系统故障，请和研发人员联系！[TalbleName=")
                    + _oDstPO.getDbTableName() + "]");
        }
        // Only properties whose names are real columns of the target table are copied. Everything
        // else is silently dropped.
        for (Enumeration enPropertyKeys = currProperties.keys(); enPropertyKeys.hasMoreElements();) {
            String sName = (String) enPropertyKeys.nextElement();
            // 看主(关系)表中是否含有相应的字段
            if (oTableInfo.isField(sName)) {
                Object value = currProperties.get(sName);
                if (value instanceof String) { // 对于字符型在设置属性值前先进行校验
                    // String values go through setPropertyWithString. Other values, such as
                    // numbers or dates, are set as objects.
                    _oDstPO.setPropertyWithString(sName, (String) value);
                } else {
                    _oDstPO.setProperty(sName, value);
                }
            } else {
                if (sName.equals("OBJECTID") && sName.equals("VIEWID")) {
                    logger.warn("The field[" + oTableInfo.getTableName() + "."
                            + sName + "] not exists! Ignore to set property!");
                }
                continue;
            }
        }
    }

    /**
     * 给metaviewdata设置属性
     * 
     * @param _properties
     * @return
     */
    public boolean setProperties(Map _properties) {
        // A null map is rejected with false. Otherwise every entry is added to the table returned
        // by getProperties(true), overwriting equal keys.
        if (_properties == null) {
            return false;
        }
        this.getProperties(true).putAll(_properties);
        return true;
    }

    /**
     * Public-cache key for the BaseChannel currently being rendered, which is read by
     * getCurrChannelOrSite.
     */
    public static final Integer KEY_CURR_HOST = new Integer(1);
    /**
     * Public-cache key for a map from channel key to that channel's RightValue, filled by
     * getChannelRightValueFromCache.
     */
    public static final Integer KEY_CHANNEL_RIGHTVALUES = new Integer(2);

    /**
     * Holds ChnlDoc columns and extension properties in one table with upper-case keys, kept apart
     * from the record's own properties.
     */
    private Hashtable<String, Object> m_hChnldocProperties = new Hashtable<String, Object>(1);

    /**
     * 缓存，网站，频道对象等 注：生命周期在一个请求内,以方便取当前网站,频道等
     */
    private HashMap m_hPublicCache = null;

    /**
     * 缓存的权限值
     */
    private RightValue m_oRightValue = null;

    /**
     * Caches the Document's owning channel after the first getDocChannel lookup.
     */
    private Channel m_oDocChannel = null;

    private Channel m_oChannel = null;

    /**
     * When nonzero, overrides the MetaDataId property in getMetaDataId. It is set from the DOCID
     * column while reading ChnlDoc rows.
     */
    private int m_nMetaDataId = 0;

    public static final String FIELDS_DEFAULT_CHNLDOC = "WCMCHNLDOC.RecId,WCMCHNLDOC.ChnlId,WCMCHNLDOC.DocId,WCMCHNLDOC.DocChannel,WCMCHNLDOC.DOCSTATUS,WCMChnlDoc.MODAL";

    /**
     * Callers rendering many records can pass one shared map, so the current host and channel
     * right values are looked up once per request.
     */
    public MetaViewData(MetaView _view, HashMap _hPublicCache) {
        super();
        this.m_hPublicCache = _hPublicCache;
        this.m_bCheckPropertyValid = false;
        this.m_oMetaView = _view;
        this.m_sDbTableName = _view.getTrueTableName();
    }

    /*************************** CMSObj/BaseObj override start ***************************/

    /**
     * Setter for property id
     * 
     * @param _nId
     * @see BaseObj#setId(int)
     */
    public void setId(int _nId) {
        // Sets the id directly, without any base-class handling.
        this.id = _nId;
    }

    /*************************** CMSObj/BaseObj override end ***************************/

    /**
     * 根据ChnlDoc对象的Record设置属性
     * 
     * @return void - 返回结果<br>
     * @throws WCMException
     *             - 异常信息<br>
     */
    public final void readChnlDocPropertyFromRs(ResultSet _rsData,
            ResultSetMetaData _rsmdData) throws WCMException {
        try {
            // A null result set is ignored and leaves all properties unchanged.
            if (_rsData == null)
                return;

            Object objValue = null;

            String sFieldName = null;
            // The caller can pass metadata it already holds, which saves a getMetaData call per
            // row.
            ResultSetMetaData rsmdData = _rsmdData != null ? _rsmdData
                    : _rsData.getMetaData();
            int nColCount = rsmdData.getColumnCount();
            for (int i = 1; i <= nColCount; i++) {
                // Column labels are upper-cased so they match the upper-cased lookups in
                // getChnlDocProperty.
                sFieldName = rsmdData.getColumnLabel(i).toUpperCase();
                if (sFieldName.equalsIgnoreCase("DOCID")) {
                    // DOCID is kept in m_nMetaDataId and not in the ChnlDoc table, so
                    // getMetaDataId returns the Document id for list rows.
                    this.setMetaDataId(_rsData.getInt(i));
                } else {
                    objValue = null;

                    switch (rsmdData.getColumnType(i)) {
                        case Types.BIGINT:
                        case Types.SMALLINT:
                        case Types.TINYINT:
                        case Types.INTEGER: {
                            // All integer JDBC types are stored as Long. A SQL NULL leaves
                            // objValue null, so nothing is stored for that column.
                            long lValue = _rsData.getLong(i);
                            if (!_rsData.wasNull()) {
                                objValue = new Long(lValue);
                            }
                            break;
                        }
                        case Types.CLOB:
                        case Types.LONGVARCHAR: {
                            // Text columns are read through CDBText, tagged with the current
                            // database type.
                            objValue = new CDBText(getDBManager().getDBType());
                            ((CDBText) objValue).readFromRs(_rsData, i);
                            break;
                        }
                        case Types.TIME:
                        case Types.TIMESTAMP:
                        case Types.DATE: {
                            // TIME, TIMESTAMP and DATE columns all become CMyDateTime.
                            objValue = new CMyDateTime();
                            ((CMyDateTime) objValue).setDateTimeWithRs(_rsData, i);
                            break;
                        }
                        case Types.DECIMAL:
                        case Types.NUMERIC: {
                            // Scale 0 or less is read as a whole-number Long. A positive scale is
                            // read as a double and rounded half-up (BigDecimal mode 4) to the
                            // column scale, so 1.25 at scale 1 becomes 1.3.
                            if (rsmdData.getScale(i) <= 0) {
                                long lValue = _rsData.getLong(i);
                                if (!_rsData.wasNull()) {
                                    objValue = new Long(lValue);
                                }
                            } else {
                                BigDecimal dValue = new BigDecimal(
                                        _rsData.getDouble(i));
                                dValue = dValue.setScale(rsmdData
                                        .getScale(i), 4);
                                if (!_rsData.wasNull()) {
                                    objValue = dValue;
                                }
                            }
                            break;
                        }
                        case Types.DOUBLE: {
                            double dValue = _rsData.getDouble(i);
                            if (!_rsData.wasNull()) {
                                objValue = new Double(dValue);
                            }
                            break;
                        }
                        case Types.VARCHAR: {
                            objValue = _rsData.getString(i);
                            break;
                        }
                        default: {
                            objValue = _rsData.getObject(i);
                            break;
                        }
                    }
                    // Null values are never stored, so getChnlDocProperty returns its default for
                    // NULL columns.
                    if (objValue != null) {
                        this.setChnlDocProperty(sFieldName, objValue);
                    }
                }
            }

            // this.id becomes the RECID column, or 0 if absent, replacing any earlier id. The
            // Document id is kept separately in m_nMetaDataId.
            this.id = this
                    .getChnlDocProperty("RECID",
                            0);
        } catch (SQLException ex) {
            // Error codes 40, 1 and 0 tell SQL, CMyException and other failures apart, under the
            // same message.
            throw new WCMException(40,
                    I18NMessage.get(MetaViewData.class,
                            "MetaViewData.label14",
                            "从数据库中读取对象信息时出错（") + this.getClass().getName()
                            + ".readChnlDocPropertyFromRs).", ex);
        } catch (CMyException ex) {
            throw new WCMException(1,
                    I18NMessage.get(MetaViewData.class,
                            "MetaViewData.label14",
                            "从数据库中读取对象信息时出错（") + this.getClass().getName()
                            + ".readChnlDocPropertyFromRs).", ex);
        } catch (Exception ex) {
            throw new WCMException(0,
                    I18NMessage.get(MetaViewData.class,
                            "MetaViewData.label14",
                            "从数据库中读取对象信息时出错（") + this.getClass().getName()
                            + ".readChnlDocPropertyFromRs).", ex);
        }
    }

    /**
     * 为指定的属性赋值
     * 
     * @param _sFieldName
     *            - 属性名称<br>
     * @param _value
     *            - 属性值<br>
     * @return void - 返回结果<br>
     * @see
     */
    public void setChnlDocProperty(String _sFieldName, Object _value) {
        // Recreates the table if it was ever cleared. Keys are upper-cased, so reads ignore case.
        if (m_hChnldocProperties == null) {
            m_hChnldocProperties = new Hashtable<String, Object>();
        }
        m_hChnldocProperties.put(_sFieldName.toUpperCase(), _value);
    }

    /**
     * 把一个集合中的属性值存入对象中
     * 
     * @param _shChnlDocProperties
     *            - 一个集合信息<br>
     * @return void - 返回结果<br>
     * @see
     */
    public void putAllChnlDocProperty(
            Map<String, Object> _shChnlDocProperties) {
        if (m_hChnldocProperties == null) {
            m_hChnldocProperties = new Hashtable<String, Object>();
        }
        // Keys are added as they are, not upper-cased. An entry stored as "ChnlId" is not found by
        // the upper-casing getters.
        m_hChnldocProperties.putAll(_shChnlDocProperties);
    }

    /**
     * 获取指定的属性并返回一个整型数值
     * 
     * @param _sFieldName
     *            - 属性名称<br>
     * @param _nDefault
     *            - 缺省值<br>
     * @return int - 返回结果<br>
     * @see
     */
    public int getChnlDocProperty(String _sFieldName, int _nDefault) {
        // The stored value must be a Number, as readChnlDocPropertyFromRs stores integer columns
        // as Long. Any other stored type raises ClassCastException here.
        Number value = (Number) m_hChnldocProperties.get(_sFieldName
                .toUpperCase());
        if (value == null) {
            return _nDefault;
        }
        return value.intValue();

    }

    /**
     * 获取指定的属性并返回一个String类型的数据
     * 
     * @param _sFieldName
     *            - 属性名称<br>
     * @return String - 返回结果<br>
     * @see
     */
    public String getChnlDocProperty(String _sFieldName) {
        // Returns toString of whatever is stored, so a CMyDateTime or CDBText gives its string
        // form, and a missing key gives null.
        Object value = m_hChnldocProperties.get(_sFieldName.toUpperCase());
        if (value == null) {
            return null;
        }
        return value.toString();
    }

    /**
     * 为文档对象克隆属性
     * 
     * @param _viewData
     *            - 文档对象<br>
     * @return void - 返回结果<br>
     * @see
     */
    public void cloneDocumentProperties(MetaViewData _viewData) {

        // Replaces this object's property table with the one returned by getProperties(false) on
        // _viewData.
        m_hProperties = _viewData.getProperties(false);
    }

    /**
     * 获取ChnlDoc属性集合
     * 
     * @return Hashtable<String,Object> - 返回结果<br>
     * @see
     */
    public Hashtable<String, Object> getChnlDocProperties() {
        // Returns the live table, so changes made by the caller affect this object.
        return m_hChnldocProperties;
    }

    public int getMetaDataId() {
        // A DOCID read from a ChnlDoc row takes priority over the MetaDataId property.
        if (m_nMetaDataId != 0) {
            return m_nMetaDataId;
        }
        return this.getPropertyAsInt("MetaDataId",
                0);
    }

    public void setMetaDataId(int docId) {
        m_nMetaDataId = docId;
    }

    /*************************** property ChnlId ***************************/
    // 获取频道Id
    public int getChannelId() {
        // The ChnlDoc channel id is taken as an absolute value, so CHNLID -5 gives 5. A value of 0
        // or a missing one falls back to the ChannelId property.
        int nChannelId = Math.abs(this.getChnlDocProperty(
                "CHNLID", 0));
        // ChnlDoc的频道Id等于0时取文档的频道Id
        if (nChannelId == 0) {
            nChannelId = this.getPropertyAsInt(
                    "ChannelId", 0);
        }
        return nChannelId;
    }

    /**
     * Get channel
     * 
     * @return Channel
     * @throws WCMException
     * @see
     */
    public Channel getChannel() throws WCMException {
        // The channel is cached after the first resolution, so later changes to CHNLID or
        // ChannelId are not seen.
        if (this.m_oChannel != null) {
            return this.m_oChannel;
        }

        int nChannelId = this.getChannelId();

        // Reuses the host channel in the public cache when it is a channel, not a site, with the
        // same id, which avoids a lookup.
        BaseChannel oChannelOrSite = this.getCurrChannelOrSite();

        if (oChannelOrSite != null && !oChannelOrSite.isSite()
                && oChannelOrSite.getId() == nChannelId) {

            this.m_oChannel = (Channel) oChannelOrSite;
            return this.m_oChannel;
        }

        // A missing Modal column counts as 1. Only then is the Document's own channel reused when
        // its id matches.
        int nModal = this.getChnlDocProperty(
                "Modal", 1);

        if (nModal == 1 && this.getDocChannelId() == nChannelId) {
            this.m_oChannel = this.getDocChannel();
            return this.m_oChannel;
        }

        // Otherwise the channel is looked up by id. A failed lookup retries with the record's
        // ChannelId property.
        this.m_oChannel = Channel.findById(nChannelId);

        if (this.m_oChannel == null) {
            this.m_oChannel = Channel
                    .findById(this
                            .getPropertyAsInt(
                                    "ChannelId", 0));
        }

        return this.m_oChannel;
    }

    /*************************** property ChnlId ***************************/

    /*************************** property DocChannelId ***************************/

    // 获取文档所属频道Id
    public int getDocChannelId() {
        // Same fallback pattern as getChannelId, but for DocChannel. Any result of 0 or less falls
        // back to ChannelId.
        int nDocChannelId = Math.abs(this.getChnlDocProperty(
                "DocChannel", 0));
        if (nDocChannelId <= 0) {
            nDocChannelId = Math.abs(this.getPropertyAsInt(
                    "ChannelId", 0));
        }
        return nDocChannelId;
    }

    /**
     * Get docChannel
     * 
     * @return Channel
     * @throws WCMException
     * @see
     */
    public Channel getDocChannel() throws WCMException {
        if (this.m_oDocChannel == null) {
            this.m_oDocChannel = Channel.findById(this.getDocChannelId());
        }
        return this.m_oDocChannel;
    }

    /*************************** property DocChannelId ***************************/

    /*************************** property StatusId ***************************/

    // 文档状态
    public int getStatusId() {
        // Returns 0 when no DOCSTATUS column was read.
        return this.getChnlDocProperty("DOCSTATUS",
                0);
    }

    /**
     * Get status
     * 
     * @return Status
     * @throws WCMException
     * @see
     */
    public Status getStatus() throws WCMException {
        // The status id is made non-negative before the lookup.
        return Status.findById(Math.abs(this.getStatusId()));
    }

    /*************************** property StatusId ***************************/

    /*************************** method isTopPri ***************************/

    /**
     * isTopped 本方法需要频道信息，请确保在调用isTopped()前将频道设置到了this对象内
     * 
     * @return boolean
     * @see
     */
    public boolean isTopped() {
        // Reads the host from the public cache. Without a host, or when the host is a site,
        // nothing counts as topped.
        BaseChannel host = this.getCurrChannelOrSite();
        if (host == null) {
            return false;
        }
        if (host.isSite()) {
            return false;
        }
        Channel channel = (Channel) host;
        // 只索不显的频道的权重无效
        if (channel.isOnlySearch()) {
            // Channels that are only searched, not displayed, ignore ordering priority.
            return false;
        }
        // A non-empty channel sort order that does not mention DOCORDERPRI means priority plays no
        // part. A null or blank order still allows it.
        String sOrderBy = channel.getOrderBy();
        // 如果频道的排序语句不为空并且不包含DOCORDERPRI
        if (sOrderBy != null
                && (sOrderBy = sOrderBy.trim()).length() > 0
                && sOrderBy.toUpperCase().indexOf(
                        "DOCORDERPRI") < 0) {
            // Otherwise the record is topped when its DOCORDERPRI column is positive. A missing
            // column counts as 0.
            return false;
        }
        // 获取权重
        return this.getChnlDocProperty(
                "DOCORDERPRI", 0) > 0;
    }

    /*************************** method isTopPri ***************************/

    /**
     * 获取public cache引用，尽量使用系统定义的cache Key值。注意：此变量的生命周期在一个请求内有效。
     * 
     * @return HashMap - 返回结果<br>
     * @see
     */
    public HashMap getPublicCache() {
        // Created lazily, so a record without a shared cache gets its own private map and shares
        // nothing.
        if (m_hPublicCache == null) {
            m_hPublicCache = new HashMap(1);
        }
        return m_hPublicCache;
    }

    /**
     * 设置publicCache
     * 
     * @param publicCache
     * @return void - 返回结果<br>
     * @see
     */
    public void setPublicCache(HashMap publicCache) {
        // Replacing the map resets cached right values and the current host for this object.
        // m_oRightValue and m_oChannel keep what they already hold.
        m_hPublicCache = publicCache;
    }

    /**
     * getCurrChannelOrSite
     * 
     * @return BaseChannel
     * @see
     */
    public BaseChannel getCurrChannelOrSite() {
        // The entry under KEY_CURR_HOST must be a BaseChannel or null. Any other type raises
        // ClassCastException here.
        return (BaseChannel) this.getPublicCache().get(KEY_CURR_HOST);
    }

    /*************************** method for check right ***************************/
    /**
     * getRightValue
     * 
     * @param _currUser
     * @return RightValue
     * @throws WCMException
     * @see
     */
    public RightValue getRightValue(User _currUser) throws WCMException {
        // The value is cached per object, not per user: a later call with a different user returns
        // the first computed value.
        if (this.m_oRightValue != null) {
            return this.m_oRightValue;
        }

        // Computed once and stored, so later changes to channel rights are not seen by this
        // object.
        this.m_oRightValue = makeRightValue(_currUser);

        return this.m_oRightValue;
    }

    /**
     * 计算权限值
     * 
     * @throws WCMException
     * @return RightValue - 权限值对象<br>
     * @see
     */
    private RightValue makeRightValue(User _currUser) throws WCMException {

        // 如果设置了文档权限，则直接使用
        if (isRightDefined()) {
            // When rights are set on the Document itself, they replace the channel-based
            // calculation entirely.
            try {
                RightValue rightValue = new RightValue();
                rightValue.load(_currUser,
                        Document.OBJ_TYPE,
                        this.getMetaDataId(), true);
                // The record's creator gets every right in DocumentAuthServer.INDEXES_OWNER_HAS
                // added on top of the loaded value. The user name comparison ignores case.
                if (_currUser.getName().equalsIgnoreCase(this.getCrUserName())) {
                    int[] pRightIndexesOnOwner = DocumentAuthServer.INDEXES_OWNER_HAS;
                    for (int i = 0; i < pRightIndexesOnOwner.length; i++) {
                        int nRightIndex = pRightIndexesOnOwner[i];
                        rightValue.setBit(nRightIndex, true);
                    }
                }
                return rightValue;
            } catch (WCMException ex) {
                throw new WCMException(
                        1100,
                        I18NMessage.get(MetaViewData.class,
                                "MetaViewData.label15",
                                "获取指定对象的权限值时失败(") + this.getClass().getName()
                                + ".getRightValue)", ex);
            }
        }

        // Administrators get the full administrator value without any channel lookup. This check
        // comes after the document-level check, so Document rights take priority even for
        // administrators.
        if (_currUser.isAdministrator()) {
            return RightValue.getAdministratorRightValue();
        }

        // The rendering host is used as the channel only when it is a channel whose id equals
        // getChannelId. Otherwise the record's own channel is resolved.
        BaseChannel host = this.getCurrChannelOrSite();
        Channel currChannel = null;
        if (host == null || (host.isSite())
                || (host.getId() != this.getChannelId())) {
            currChannel = this.getChannel();
        } else {
            currChannel = (Channel) host;
        }

        // A fresh RightValue is built, so the cached channel values are never changed by the bit
        // updates below.
        RightValue newRightValue = new RightValue();
        RightValue currChannelRightValue = this
                .getChannelRightValueFromCache(_currUser, currChannel);

        // 当前频道不是文档所属频道时，以所属频道的权限为基础
        if (this.getDocChannelId() > 0 && currChannel.getId() != this.getDocChannelId()) {
            // When viewed from a channel other than the owning one, the owning channel's rights
            // are the base. The bits that RightConfigServer defines on the current channel for its
            // site are then taken from the current channel instead.
            RightValue docChannelRightValue = this
                    .getChannelRightValueFromCache(_currUser,
                            this.getDocChannel());
            newRightValue.copy(docChannelRightValue);
            // 定义在当前频道上的权限位取当前频道的权限
            int[] pRightIndexesOnChannel = RightConfigServer.getInstance()
                    .getRightIndexDefineOnCurrChannel(currChannel.getSiteId());
            // Each listed index overwrites the bit in the copied base, whether that sets it or
            // clears it.
            for (int i = 0; i < pRightIndexesOnChannel.length; i++) {
                int nRightIndex = pRightIndexesOnChannel[i];
                newRightValue.setBit(nRightIndex, currChannelRightValue
                        .getBit(nRightIndex));
            }

        } else {
            // When the current channel is the owning one, or no owning channel is known, its
            // rights are used as they are.
            newRightValue.copy(currChannelRightValue);
        }

        // Owner bits are added last, so the creator always holds them whatever the channel grants.
        if (_currUser.getName().equalsIgnoreCase(this.getCrUserName())) {
            int[] pRightIndexesOnOwner = DocumentAuthServer.INDEXES_OWNER_HAS;
            for (int i = 0; i < pRightIndexesOnOwner.length; i++) {
                int nRightIndex = pRightIndexesOnOwner[i];
                newRightValue.setBit(nRightIndex, true);
            }
        }
        // 返回权限值
        return newRightValue;
    }

    /**
     * 尝试从cache中获取频道权限值，如果没有则进行构造
     * 
     * @param _currUser
     *            当前用户对象
     * @param _channel
     *            频道对象
     * @return RightValue 权限值对象
     * @throws WCMException
     * @see
     */
    private RightValue getChannelRightValueFromCache(User _currUser,
            Channel _channel) throws WCMException {

        // Right values are cached per channel key inside the request-scoped public cache, shared
        // by every record that uses the same map.
        Object iKey = _channel.getKey();

        // The inner map is created on first use and stored under KEY_CHANNEL_RIGHTVALUES.
        HashMap hChannelRightValue = (HashMap) this.getPublicCache().get(
                KEY_CHANNEL_RIGHTVALUES);

        if (hChannelRightValue == null) {
            hChannelRightValue = new HashMap(1);
            this.getPublicCache().put(KEY_CHANNEL_RIGHTVALUES,
                    hChannelRightValue);
        }

        RightValue rightValue = (RightValue) hChannelRightValue.get(iKey);
        if (rightValue == null) {
            // Administrators and the channel's creator get the administrator value, which is not
            // stored in the map and is produced again on each call.
            if (_currUser.isAdministrator()
                    || _currUser.getName().equalsIgnoreCase(
                            _channel.getCrUserName())) {
                rightValue = RightValue.getAdministratorRightValue();
            } else {
                rightValue = new RightValue();
                rightValue.load(_currUser,
                        Channel.OBJ_TYPE,
                        _channel.getId(), true);
                // Only values loaded from the rights store are cached. Later records in the same
                // request reuse them without another load.
                hChannelRightValue.put(iKey, rightValue);
            }
        }
        return rightValue;
    }

    /**
     * 是否设置了Document级权限
     * 
     * @return boolean
     * @throws WCMException
     * @see
     */
    public boolean isRightDefined() throws WCMException {
        // Asks the right cache whether any right is defined for the Document with this MetaDataId.
        RightCacheMgr oRightCacheMgr = (RightCacheMgr) DreamFactory
                .createObjectById("RightCacheMgr");
        return oRightCacheMgr.isExistsRight(
                Document.OBJ_TYPE, this
                        .getMetaDataId());
    }

    /**
     * 某个用户对当前文档是否有某项权限
     * 
     * @param _loginUser
     *            loginUser
     * @param _nRightIndex
     *            权限索引
     * @return 表示有该权限
     * @throws WCMException
     * @see
     */
    public boolean hasRight(User _loginUser, int _nRightIndex)
            throws WCMException {
        RightValue rightValue = this.getRightValue(_loginUser);
        // Index 64 asks whether any right bit at all is set. It is answered by a positive raw
        // value rather than a single bit.
        if (_nRightIndex == 64) {
            return rightValue.getValue() > 0L;
        }
        return rightValue.isHasRight(_nRightIndex);
    }

    @Override
    public String toString() {
        // Any failure while building the title, such as a missing channel, yields a fixed
        // localized label instead of an exception.
        try {
            return getTitle() + "[ViewId=" + (m_oMetaView == null ? 0 : m_oMetaView.getId())
                    + ",Id=" + getId() + "]";
        } catch (Exception e) {
            return I18NMessage.get(MetaViewData.class, "MetaViewData.label16", "资源库数据");
        }
    }

    /**
     * 获取当该元数据字段的值
     * 
     * @param _sPropertyName
     *            元数据的字段名
     * @return String
     */
    public String getRealProperty(String _sPropertyName) throws WCMException {
        // Multiple selections are joined with "," by default.
        return getRealProperty(_sPropertyName, ",");
    }

    /**
     * 获取当该元数据字段的值
     * 
     * @param _sPropertyName
     *            元数据的字段名
     * @return String
     */
    public String getRealProperty(String _sPropertyName, String _sDelim)
            throws WCMException {
        // Without a bound view, the view is resolved from the channel through
        // m_oMetaViewEmployerMgr.getViewOfEmployer.
        MetaView oMetaView = new MetaView();
        // 得到视图
        if (this.m_oMetaView == null) {
            oMetaView = this.m_oMetaViewEmployerMgr
                    .getViewOfEmployer(this.getChannel());
        } else {
            oMetaView = m_oMetaView;
        }

        // 如果当前视图ID为空，则直接返回空
        if (oMetaView == null || oMetaView.getId() == 0) {
            // No view, or a view with id 0, gives the empty string for every property.
            return "";
        }
        MetaViewField viewField = this.m_oDataDefCacheMgr.getMetaViewField(
                oMetaView.getId(), _sPropertyName);
        // Properties that are not view fields are returned as strings, with CMyString.showNull
        // applied.
        if (viewField == null) {
            return CMyString.showNull(this.getPropertyAsString(_sPropertyName));
        }
        Object value = this.getProperty(_sPropertyName);
        // A missing value gives the empty string before any type handling.
        if (value == null) {
            return "";
        }
        String s = null;
        try {
            // The field type is mapped through MetaDataConstants.formatOfEnumValue before choosing
            // how to display it.
            int nCurrNewType = MetaDataConstants.formatOfEnumValue(viewField
                    .getType());

            switch (nCurrNewType) {
                // Enum-style values are turned into labels by convertoDesc and joined with
                // _sDelim.
                case -1: {
                    // 枚举值以`分割标签和值，转换为标签显示
                    s = convertoDesc(value.toString(), viewField.getEnmValue(),
                            _sDelim);
                    break;
                }
                case 5: { // 如果是单选框
                    // Checkbox values show as empty for -1 or missing, a "no" label for 0, a "yes"
                    // label for 1, and an "unknown[value]" text otherwise.
                    int nChecked = this.getPropertyAsInt(_sPropertyName, -1);
                    switch (nChecked) {
                        case -1:
                            s = "";
                            break;
                        case 0:
                            s = I18NMessage.get(MetaViewData.class,
                                    "MetaViewData.label26", "否");
                            break;
                        case 1:
                            s = I18NMessage.get(MetaViewData.class,
                                    "MetaViewData.label27", "是");
                            break;
                        default:
                            s = I18NMessage.get(MetaViewData.class,
                                    "MetaViewData.label28", "未知[") + value + "]";
                            break;
                    }
                    break;
                }
                case 10: {
                    // The stored class ids are looked up and their names joined with commas. Ids
                    // that resolve to null are skipped.
                    ClassInfos classInfos = ClassInfos.findByIds(null, this
                            .getPropertyAsString(_sPropertyName));
                    StringBuffer sbResult = new StringBuffer(classInfos.size() * 20);
                    int nSize = classInfos.size();
                    for (int i = 0; i < nSize; i++) {
                        ClassInfo classInfo = (ClassInfo) classInfos.getAt(i);
                        if (classInfo != null) {
                            sbResult.append(classInfo.getName());
                            sbResult.append(",");
                        }
                    }
                    if (sbResult.length() > 0) {
                        sbResult.setLength(sbResult.length() - 1);
                    }
                    return sbResult.toString();
                }
                case 11: {
                    // Dates show as yyyy-MM-dd. Non-date values are returned through toString.
                    if (value instanceof CMyDateTime) {
                        CMyDateTime dtDate = (CMyDateTime) value;
                        return dtDate
                                .toString("yyyy-MM-dd");
                    } else {
                        return value.toString();
                    }
                }

                default: { // 其它类型，浮点数做格式化
                    // Double and Float values show at most three decimals, so 3.14159 becomes
                    // "3.142" and 2.0 becomes "2".
                    if ((value instanceof Double) || (value instanceof Float)) {
                        DecimalFormat df = new DecimalFormat("###.###");
                        return df.format(value);
                    } else
                        return value.toString();
                }
            }
        } catch (Exception e) {
            // Any failure, such as non-numeric checkbox text, falls back to the raw value's string
            // form.
            e.printStackTrace();
            return value.toString();
        }
        return s;
    }

    /**
     * 获取附件字段的文件路径
     * 
     * @param _sPropertyName
     * @param _nPathType
     * @return
     */
    public String getAppendixProperty(String _sPropertyName, int _nPathType)
            throws WCMException {
        // Looks up the view field through the metadata definition cache, using the bound view's
        // id.
        MetaViewField viewField = this.m_oDataDefCacheMgr.getMetaViewField(
                this.m_oMetaView.getId(), _sPropertyName);
        String sFieldValue = this.getPropertyAsString(_sPropertyName);
        // Only type-8 fields are mapped to a file path through FilesMan with the given path type.
        // Other fields return their stored string unchanged.
        if (viewField.getType() != 8) {
            return sFieldValue;
        } else {
            FilesMan filesMan = FilesMan.getFilesMan();
            return filesMan.mapFilePath(sFieldValue, _nPathType);
        }
    }

    /**
     * 把枚举值转换为对应的标签
     * 
     * @param _sValue
     * @param _sEnmValue
     * @param _sDelim
     * @return
     */
    private String convertoDesc(String _sValue, String _sEnmValue,
            String _sDelim) {
        // An empty value is returned unchanged, whether null or empty.
        if (CMyString.isEmpty(_sValue)) {
            return _sValue;
        } else if (!CMyString.isEmpty(_sEnmValue) && _sEnmValue.indexOf('`') >= 0) {
            // A blank delimiter falls back to ",".
            if ((_sDelim == null) || ((_sDelim = _sDelim.trim()).length() == 0)) {
                _sDelim = ",";
            }
            StringBuffer buff = new StringBuffer(128);

            // Stored values are split on commas and lower-cased, so matching ignores case.
            List values = Arrays.asList(_sValue.toLowerCase().split(","));

            // Labels are written in the order of the options, not the order of the stored values.
            // Value "1,0" with options "Male`0~Female`1" and delimiter "/" gives "Male/Female".
            StringTokenizer st = new StringTokenizer(_sEnmValue, "~");
            while (st.hasMoreTokens()) {
                String item = st.nextToken();
                String[] aItem = item.split("`");
                if (aItem.length < 1) {
                    continue;
                }
                // An option without a backtick matches by its own text. An option "label`value"
                // matches by its value part and shows its label.
                if (aItem.length == 1 && values.contains(aItem[0].toLowerCase())) {
                    if (buff.length() > 0) {
                        buff.append(_sDelim);
                    }
                    buff.append(aItem[0]);
                } else if (aItem.length > 1
                        && values.contains(aItem[1].toLowerCase())) {
                    if (buff.length() > 0) {
                        buff.append(_sDelim);
                    }
                    buff.append(aItem[0]);
                }
            }
            // With no matching option, "-1" becomes empty and any other value is shown as it is.
            if (buff.length() > 0) {
                return buff.toString();
            } else if (_sValue.equals("-1")) {
                // 对非选项值，将-1设为默认空，不显示
                return "";

            } else {
                return _sValue;
            }
        } else if (_sValue.equals("-1")) {
            // 对非选项值，将-1设为默认空，不显示
            return "";

        }
        // A definition without any backtick, such as "Red~Blue", is not matched at all; the value
        // is returned unchanged except that "-1" becomes empty.
        return _sValue;
    }

    /*
     * 克隆对象,同时复制附件字段的文件和富文本字段中的文件
     */
    public synchronized BaseObj cloneToNewObj() throws WCMException {
        // The base clone copies the properties. The view is then set on the copy, so its cache
        // lookups work.
        MetaViewData oViewData = (MetaViewData) super.cloneToNewObj();
        // 设置所属视图
        oViewData.setMetaView(this.getMetaView());
        // 先按视图字段名复制附件和富文本，再把视图字段名的属性转换为数据库字段名
        oViewData.cloneFields();
        // translateFields must follow cloneFields, because cloneFields reads values by view field
        // name and translateFields renames them to column names.
        oViewData.translateFields();
        return oViewData;
    }

    /**
     * 克隆的时候进行所有字段的处理
     * <p>
     * <p>
     * 如果字段是媒体资源那么:<br>
     * &nbsp;&nbsp;&nbsp;&nbsp; 1.判断当前字段是否为空，如果不为空则进行2<br>
     * &nbsp;&nbsp;&nbsp;&nbsp; 2.循环处理多个附件，如果为有效文件则复制到P0<br>
     * <p>
     * 如果该字段是富文本那么则进行：<br>
     * &nbsp;&nbsp;&nbsp;&nbsp;重新保存HTML内容
     * 
     * @throws
     */
    private void cloneFields() throws WCMException {
        // Works on the clone's own property values, so copied files are referenced only by the new
        // record.
        Map hFields = this.m_oDataDefCacheMgr.getMetaViewFields(this
                .getMetaView().getId());

        for (Iterator iter = hFields.values().iterator(); iter.hasNext();) {
            MetaViewField field = (MetaViewField) iter.next();
            // 没有找到该字段
            if (field == null) {
                continue;
            }
            // 判断是否主表字段
            if (!field.isFromMainTable()) {
                continue;
            }
            // 根据字段的类型判断
            switch (field.getType()) {
                case 8: {
                    // 媒体资源字段
                    String sFieldName = field.getName();
                    // 得到该字段的值
                    String sFieldValue = this
                            .getFinalPropertyAsString(sFieldName);
                    // 如果该字段的值为空则跳过
                    if (CMyString.isEmpty(sFieldValue)) {
                        continue;
                    }
                    // 分割成多个文件
                    String[] sAppendixFileAllNames = sFieldValue.split(";");
                    // Entries have the form "storedName,originalName" and are separated by ";".
                    // Each entry is rebuilt with ";" after it, and the last one is cut off below.
                    StringBuffer sbNewValue = new StringBuffer();
                    for (int i = 0; i < sAppendixFileAllNames.length; i++) {
                        String sAppendixFileAllName = sAppendixFileAllNames[i];
                        // Only the stored name before the first comma is checked and copied. The
                        // original name stays as it is.
                        String sAppendixName = sAppendixFileAllName.split(",")[0];
                        // Files valid under either the "P0" or "W0" flag are copied with the "P0"
                        // flag. Other entries are kept unchanged.
                        if (FilesMan.isValidFile(sAppendixName,
                                "P0")
                                || FilesMan.isValidFile(sAppendixName,
                                        "W0")) {
                            String sNewValue = FilesMan.getFilesMan()
                                    .copyWCMFile(sAppendixName,
                                            "P0");
                            // The new stored name replaces the old one inside the entry. For
                            // "a.jpg,Photo.jpg", if the copy is named b.jpg, the entry becomes
                            // "b.jpg,Photo.jpg".
                            sAppendixFileAllName = sAppendixFileAllName
                                    .replaceAll(sAppendixName, sNewValue);
                            sbNewValue.append(sAppendixFileAllName).append(";");
                        } else {
                            sbNewValue.append(sAppendixFileAllName)
                                    .append(";");
                        }
                    }
                    String sNewValues = sbNewValue.toString();
                    // 去掉最后一个';'
                    sNewValues = sNewValues.substring(0, sNewValues
                            .lastIndexOf(";"));
                    // The rebuilt list replaces the value under the view field name.
                    this.setProperty(sFieldName, sNewValues);
                    break;
                }
                case 12:
                case 16: {
                    String sFieldName = field.getName();
                    String sFieldValue = this
                            .getFinalPropertyAsString(sFieldName);
                    if (CMyString.isEmpty(sFieldValue)) {
                        continue;
                    }
                    // Rich-text fields of types 12 and 16 are saved again through
                    // HTMLContent.saveHtmlContent, and the result replaces the value.
                    sFieldValue = HTMLContent.saveHtmlContent(sFieldValue,
                            true, true);
                    this.setProperty(sFieldName, sFieldValue);
                    break;
                }
            }
        }
    }

    /**
     * 把主表字段的属性名从视图字段名转换为数据库字段名，并移除非主表字段的属性
     * 
     * @throws
     */
    public void translateFields() throws WCMException {
        // 得到当前视图配置的元数据字段map
        HashMap hFields = this.m_oDataDefCacheMgr.getMetaViewFields(this
                .m_oMetaView.getId());
        // Runs over every view field. Afterwards, main-table values sit under column names and
        // other tables' values are gone, except their ID fields.
        for (Iterator iter = hFields.values().iterator(); iter.hasNext();) {
            MetaViewField field = (MetaViewField) iter.next();
            if (field == null) {
                continue;
            }
            String sViewFieldName = field.getName();
            // 字段是否主表字段
            if (!field.isFromMainTable()) {
                // 保留附表的ID字段，其它附表字段去掉
                String sIdentifyFieldName = field.getTableName() + "ID";
                // For a field from table T2, only a view field named T2ID is kept, compared
                // without case, and every other T2 field is removed.
                if (!sViewFieldName.equalsIgnoreCase(sIdentifyFieldName)) {
                    this.removeProperty(sViewFieldName);
                }
                continue;
            }
            // 得到字段对应的数据库字段名称
            String sDBFieldName = field.getDBName();

            // 如果字段名与数据库字段一样，则不进行处理
            if (sViewFieldName.equalsIgnoreCase(sDBFieldName)) {
                continue;
            }
            // A null value is left alone, and the view-named property is not removed.
            Object oFieldValue = this.getProperty(sViewFieldName);
            if (oFieldValue == null) {
                continue;
            }
            // 设置字值
            this.setProperty(sDBFieldName, oFieldValue);
            // The view-named copy is removed after the column-named one is set, so the value
            // exists under exactly one name.
            this.removeProperty(sViewFieldName);
        }
    }

    /**
     * No default, so a missing value gives null.
     */
    public String getFinalPropertyAsString(String _sName) {
        return getFinalPropertyAsString(_sName, null);
    }

    public String getFinalPropertyAsString(String _sName, String _sDefaultValue) {
        // Add mode reads the full property set. Edit mode reads only the pending new value and
        // falls back to the default through showNull.
        if (this.isAddMode()) {
            return this.getPropertyAsString(_sName, _sDefaultValue);
        } else {
            return CMyString.showNull(this.getNewPropertyAsString(_sName),
                    _sDefaultValue);
        }
    }

    /**
     * 资源下图片摘要处理
     * 
     * @param _htmlContent
     * @return
     * @throws WCMException
     */
    public String abstractPicSrc(String _htmlContent) throws WCMException {
        // Rewrites every file name found between " src=" and the next ".bmp" into a path mapped
        // with type 1 followed by the name.
        FilesMan aFilesMan = FilesMan.getFilesMan();
        String temp_htmlContent = _htmlContent;
        int startPos = 0;
        int endPos = 0;
        String startTag = " src=";
        String endTag = ".bmp";
        String oldFile = "";
        String newFile = "";
        int len = _htmlContent.length();
        // The search continues after each match. The text taken runs from just after "=" to the
        // end of ".bmp", so a quote right after "=" is part of it.
        while (startPos < len && _htmlContent.indexOf(startTag, startPos) > 0) {
            // Adding 5 skips the five characters of " src=".
            startPos = _htmlContent.indexOf(startTag, startPos) + 5;
            endPos = _htmlContent.indexOf(endTag, startPos);
            if (endPos < 0) {
                break;
            }
            // Adding 4 includes ".bmp" in the extracted name.
            endPos += 4;
            oldFile = _htmlContent.substring(startPos, endPos);
            newFile = aFilesMan.mapFilePath(oldFile, 1) + oldFile;
            // Each occurrence is replaced throughout the copy, searched as a regular expression,
            // while the search positions keep following the original string.
            temp_htmlContent = temp_htmlContent.replaceAll(oldFile, newFile);
            startPos = endPos;
        }
        return temp_htmlContent;
    }

    /**
     * Treats null and NullValue alike and returns the default for both.
     */
    public int getPropertyAsInt(String _sName, int _nDefault) {
        Object objValue = getProperty(_sName);
        // Shared by every internal lookup in this class, including ChannelId, DocStatus and
        // MetaDataId.
        if (isNullValue(objValue)) {
            return _nDefault;
        } else if (objValue instanceof Number) {
            return ((Number) objValue).intValue();
        }
        // An empty string gives the default. Other text must parse as an int, or
        // NumberFormatException is thrown, so "12" gives 12 and "12a" throws.
        if (CMyString.isEmpty(objValue.toString()))
            return _nDefault;
        return Integer.parseInt(objValue.toString());
    }

    /**
     * 获取附件域的文件列表
     * 
     * @param sFieldValue
     * @return
     */
    public static FieldAppendix[] getFieldAppendixes(String sFieldValue) {
        // Splits on ";" and then ",". An empty string still yields one entry with an empty name,
        // and a null value fails on split.
        String[] sAppendixFileAllNames = sFieldValue.split(";");
        // One FieldAppendix per entry, in the order stored.
        FieldAppendix[] result = new FieldAppendix[sAppendixFileAllNames.length];
        for (int i = 0; i < sAppendixFileAllNames.length; i++) {
            String sAppendixFileAllName = sAppendixFileAllNames[i];
            String[] oAppendixInfos = sAppendixFileAllName.split(",");
            String sAppendixName = oAppendixInfos[0];
            // An entry without a comma uses its stored name as the original name too.
            // "a.jpg,Photo.jpg;b.doc" gives (a.jpg, Photo.jpg) and (b.doc, b.doc).
            String sOriginalName = oAppendixInfos.length > 1 ? oAppendixInfos[1]
                    : oAppendixInfos[0];
            FieldAppendix oFieldAppendix = new FieldAppendix(sAppendixName,
                    sOriginalName);
            result[i] = oFieldAppendix;
        }
        return result;
    }

    /**
     * 根据附件的list转化成字段的值
     * 
     * @param oFieldAppendixes
     * @return
     */
    public static String getTransformFieldAppendixes(
            FieldAppendix[] oFieldAppendixes) {
        // Inverse of getFieldAppendixes. A null array gives the empty string.
        if (oFieldAppendixes == null) {
            return "";
        }
        StringBuffer sbResult = new StringBuffer();
        for (int i = 0; i < oFieldAppendixes.length; i++) {
            // Entries with an empty name are dropped. Every kept entry is written as
            // "name,original;", even when both names are equal.
            if (!CMyString.isEmpty(oFieldAppendixes[i].getName())) {
                sbResult.append(oFieldAppendixes[i].getName());
                sbResult.append(",");
                sbResult.append(oFieldAppendixes[i].getOriginalName());
                sbResult.append(";");
            }
        }
        if (sbResult.length() > 0) {
            // Removes the final ";". (a.jpg, Photo.jpg) and (b.doc, b.doc) give
            // "a.jpg,Photo.jpg;b.doc,b.doc".
            sbResult.setLength(sbResult.length() - 1);
        }
        return sbResult.toString();
    }

    /**
     * One attachment of a type-8 field: name is the stored file name used for paths and deletion,
     * originalName the text kept after the comma.
     */
    public static class FieldAppendix {
        private String name;

        private String originalName; // 原始文件名

        /**
         * 构造函数
         */
        public FieldAppendix(String sName, String sOriginalName) {
            this.name = sName;
            this.originalName = sOriginalName;
        }

        public void setName(String sName) {
            this.name = sName;
        }

        public void setOriginalName(String sOriginalName) {
            this.originalName = sOriginalName;
        }

        public String getName() {
            return this.name;
        }

        public String getOriginalName() {
            return this.originalName;
        }
    }

    /**
     * 判断当前值是否为空
     * 
     * @param objValue
     *            - 当前的值<br>
     * @return boolean - 返回结果<br>
     * @see
     */
    private boolean isNullValue(Object objValue) {
        // NullValue is a placeholder object distinct from Java null, and both count as empty.
        return objValue == null || objValue instanceof NullValue;
    }

    /*************************** method for app extend properties ***************************/
    /**
     * 获得扩展属性的集合
     * 
     * @return Map<String,Object> - 返回结果<br>
     * @see
     */
    public Map<String, Object> getExtProperties() {
        // Returns the same live table as getChnlDocProperties, so extension properties and ChnlDoc
        // columns share one set of keys.
        return m_hChnldocProperties;
    }

    /**
     * 设置扩展属性，不区分大小写
     * 
     * @param _sName
     *            属性名
     * @param _oValue
     *            属性值
     * @see
     */
    public void setExtProperty(String _sName, Object _oValue) {
        // Empty names are ignored. Keys are upper-cased, so "Foo" and "FOO" refer to the same
        // entry, and the same key as any ChnlDoc column.
        if (CMyString.isEmpty(_sName)) {
            return;
        }
        m_hChnldocProperties.put(_sName.toUpperCase(), _oValue);
    }

    /**
     * 取得扩展属性，不区分大小写
     * 
     * @return 属性值
     * @see
     */
    public Object getExtProperty(String _sName) {
        // An empty name gives null. Lookups upper-case the name, matching setExtProperty.
        if (CMyString.isEmpty(_sName)) {
            return null;
        }
        return m_hChnldocProperties.get(_sName.toUpperCase());
    }

    /**
     * 测试特殊字符直接拼入正则表达式时的匹配结果
     */
    public static void main(String[] args) {
        // Prints whether a pattern built from special characters concatenated without escaping
        // matches a sample string, unlike the encodeForRegExp escaping used when enum values are
        // matched.
        String sValue = "~!@#$%^&*()_+|}{\":?><,./;'\\[\\]\\=-`";
        String regExpLabel = "(^|.+~)" + sValue + "(~.+|$)";
        System.out.println("sdfsdf.sdf".matches(regExpLabel));
    } 

}
