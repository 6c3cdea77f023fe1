/*
 * Maps one database table row, keyed by an integer id, onto an in-memory property table, and
 * writes that row back. Properties read from the row, or set while the object is new, live in
 * m_hProperties. Edits made to an existing object are held in m_hNewProperties until update()
 * writes only those columns. Values are kept as Long, Double, String, CDBText, CMyDateTime or
 * NullValue and are checked against DBManager field metadata. After each insert, update or delete,
 * the cache manager, the lifecycle monitor server and the cluster message center are notified in a
 * fixed order. Large-text columns can be loaded lazily in batches named by sTextFieldsList.
 */
package com.calbedor.infra.persistent;

import com.calbedor.DreamFactory;
import com.calbedor.cluster.IClusterMsgCenter;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.cache.ICachedPOMgr;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.persistent.listener.ObjectLCMonitorServer;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.AttributesString;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.database.CDBText;
import com.calbedor.infra.util.database.DBType;
import com.calbedor.infra.util.database.FieldInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * 所有数据库对象类的基类<br>
 * [假设] 一个数据库表只存在一个ID字段
 */
public abstract class BaseObj implements Cloneable {
    private static Logger s_logger = Logger.getLogger(BaseObj.class);

    /**
     * When false, setProperty skips checkPropertyValid even if its caller asks for checking.
     * refreshProperty always validates and ignores this flag.
     */
    protected boolean m_bCheckPropertyValid = true;

    /**
     * Keys are upper-case column names or labels. Values are Long, Double, String, CDBText,
     * CMyDateTime, NullValue, or whatever getObject returns for other column types. The table is
     * created lazily by getProperties(true) and stays null until the first write.
     */
    protected Hashtable m_hProperties = null;

    /**
     * Pending edits for an object that is not in add mode. update() binds only these columns,
     * merges them into m_hProperties on success, and then always resets this field to null through
     * clearNewProperties.
     */
    private Hashtable m_hNewProperties = null;

    /**
     * Zero or negative means no id has been assigned yet. getNextId allocates an id only in that
     * state, and readFromRs overwrites the field from the id column of the row it reads.
     */
    protected int id = 0;

    /**
     * Stays true until readFromRs, loadById or a successful insert clears it. It decides whether
     * setProperty and removeProperty act on the stored or the pending table, which table
     * setParameters binds, and whether insert() is allowed.
     */
    protected boolean bAddMode = true;

    /**
     * Rebuilt from scratch by createInsertSQL and createUpdateSQL. It lists the CLOB-style columns
     * that got a literal placeholder in the SQL and so must be written afterwards through updClob.
     */
    protected String sClobFields_toUpdate = null;// 可为CLOB型属性列表，以逗号相隔

    /**
     * Always kept equal to the number of names in sClobFields_toUpdate, because updClob sizes its
     * name/value array as twice this count. cancelUpdate resets it together with the list.
     */
    private int nUpdateClobCount;

    /** 保存所有大文本字段名，以逗号相隔 */
    private String sTextFieldsList = null;

    /**
     * When true, readFromRs reads large-text contents immediately instead of leaving empty CDBText
     * placeholders to be filled later by loadTextsFromDB. The flag is set through setLoadText.
     */
    private boolean bIsLoadText = false;

    /**
     * Set to true only by clone(), which marks the copy it returns.
     */
    protected boolean m_bFromClone = false;

    protected boolean IS_ENGVERSION = false;

    /** 取对象的类型ID */
    public abstract int getWCMType();

    /** 取对应的表名 */
    public abstract String getDbTableName();

    /** 获取ID字段名 */
    public abstract String getIdFieldName();

    /**
     * Boxes the id. findByKey casts such a key back to Integer, and the cluster broadcast in
     * refreshProperty sends the key's string form.
     */
    public Object getKey() {
        return new Integer(id);
    }

    /**
     * 判断对象是否可在缓冲池中缓存
     * 
     * @return 是否可缓冲
     */
    public final boolean isCached() {
        // Any failure to get the cache manager, such as a missing ICachedPOMgr configuration, is
        // treated as "not cached". Callers then take their non-cached paths instead of failing.
        try {
            return getCachedPOMgr().isCached(getClass());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 获取对象在缓冲池中的索引
     * 
     * @return 在缓冲池中的索引
     */
    public final int getCacheIndex() {
        // Returns -1 when the cache manager cannot be obtained, by the same fallback that isCached
        // uses.
        try {
            return getCachedPOMgr().getCacheIndex(getClass());
        } catch (Exception e) {
            return -1;
        }
    }

    // ObjectLifeCycle监控(start)
    private boolean m_bEnableListener = true;

    /**
     * This flag gates the monitor-server notifications in insert, update and delete, and also the
     * WCMLog presence check in update.
     */
    public void setEnableListener(boolean bEnableListener) {
        if (!bEnableListener && isCached()) {
            s_logger.info("你正在对缓冲对象设置为不启用监听器，由于缓冲对象的唯一性，可能会影响到其他地方对该对象的使用");
        }
        this.m_bEnableListener = bEnableListener;
    }

    public boolean isEnableListener() {
        return m_bEnableListener;
    }

    // ObjectLifeCycle监控(end)

    /**
     * 获得当前的对象类名
     * 
     * @param isFullName
     *            是否包含类所在的包名
     * @return 类名，或者包名.类名
     */
    public String getClassName(boolean isFullName) {
        // 取类名
        String slt = getClass().getName();
        // With isFullName false, only the part after the last dot is kept, so "a.b.Article"
        // becomes "Article". A name without a dot is returned unchanged.
        if (!isFullName) {
            int n = slt.lastIndexOf('.');
            if (n >= 0) {
                slt = slt.substring(n + 1);
            }
        }
        return slt;
    }

    public int getId() {
        return id;
    }

    /**
     * 返回当前对象的属性列表，特别注意，对于大文本类型属性，如果其中的一个被装入，那么这批字段都会被装入！
     * 
     * @return 属性列表。
     */
    public Hashtable getAllProperty() {
        // Only objects that recorded lazy text columns trigger a load. loadTextsFromDB(true) loads
        // the whole batch unless the first listed column is already loaded. A load failure is only
        // logged, so the returned table may still hold unloaded CDBText placeholders.
        if (sTextFieldsList != null) {
            try {
                loadTextsFromDB(true);
            } catch (WCMException e) {
                s_logger.error(I18NMessage.get(BaseObj.class, "BaseObj.label1",
                        "装载大字段[")
                        + sTextFieldsList + I18NMessage.get(BaseObj.class,
                                "BaseObj.label2", "]信息出现异常！"), e);
            }
        }
        return getProperties();
    }

    /** 清空所有属性 */
    protected void clearProperties() {
        if (m_hProperties != null) {
            m_hProperties.clear();
        }
    }

    /** 清空所有新的属性 */
    protected void clearNewProperties() {
        // The table is set to null as well as emptied, so getNewProperties() returns null
        // afterwards and isModified() reports false until the next edit creates a fresh table.
        if (m_hNewProperties != null) {
            m_hNewProperties.clear();
        }
        m_hNewProperties = null;
    }

    /** 返回全部新的属性 */
    public Hashtable getNewProperties() {
        return getNewProperties(false);
    }

    /** 返回全部新的属性，需要时创建 **/
    private Hashtable getNewProperties(boolean bCreateInstance) {
        // Only this private overload creates the table. The public getNewProperties() never
        // allocates, and callers must handle null.
        if (m_hNewProperties == null && bCreateInstance) {

            m_hNewProperties = new Hashtable();

        }
        return m_hNewProperties;
    }

    /** 判断当前信息项是否修改 */
    public boolean isModified() {
        return isModified(false);
    }

    /**
     * 判断当前信息项是否修改
     * 
     * @param bReallyValuesChangedTest
     *            是否检查属性的新旧值完全相同
     */
    public boolean isModified(boolean bReallyValuesChangedTest) {
        // In add mode, any existing property table counts as a modification, even an empty one,
        // because only non-null is tested.
        if (isAddMode()) {
            return getProperties() != null;
        }

        Hashtable hNewProperties = getNewProperties();
        if (hNewProperties != null && hNewProperties.size() > 0) {
            if (!bReallyValuesChangedTest) {
                return true;
            }

            // With the strict test, each pending value is compared with the stored value through
            // equals. For example, a pending TITLE "a" against a stored "a" is not a change. A key
            // missing from the stored table compares against null and so counts as changed.
            Hashtable hProperties = getProperties(true);
            boolean bChange = false;
            Object key;
            Enumeration enu;
            enu = hNewProperties.keys();
            while (enu.hasMoreElements()) {
                key = enu.nextElement();
                if (!hNewProperties.get(key).equals(hProperties.get(key))) {
                    bChange = true;
                    break;
                }
            }
            return bChange;
        } else {
            return false;
        }
    }

    /** 将指定的属性键、值对导入到对象中 */
    public boolean setProperties(Hashtable hProperty) {
        // Keys are stored exactly as given and are not upper-cased, so callers must pass
        // upper-case keys for getProperty to find them. No type or field validation happens here.
        if (hProperty == null) {
            return false;
        }
        getProperties(true).putAll(hProperty);
        return true;
    }

    /**
     * 重置指定的属性键、值对导入到对象中
     * 在导入属性时，会清空已有属性（不会清空新属性）
     * 
     * @param hProperty
     *            属性Map信息
     */
    protected boolean resetProperties(Hashtable hProperty) {
        // Only the stored table is cleared. Any pending new properties survive and are still
        // written by a later update().
        if (hProperty == null) {
            return false;
        }
        // 首先清空原始属性
        clearProperties();
        // 设置新的属性信息
        return setProperties(hProperty);
    }

    /**
     * When true, getProperty looks in the pending table first and falls back to the stored value.
     */
    private boolean m_bGetPropertyFromNew = false;

    public boolean isGetPropertyFromNew() {
        return m_bGetPropertyFromNew;
    }

    public void setGetPropertyFromNew(boolean newValue) {
        // Forced to false in add mode, because edits then go straight into m_hProperties and the
        // pending table is not used.
        m_bGetPropertyFromNew = !isAddMode() && newValue;
    }

    /** 取指定的属性 */
    public Object getProperty(String name) {
        // Returns null whenever the stored table is null, even if a pending value exists. The name
        // is upper-cased, so "title" and "TITLE" read the same entry.
        if (name != null && getProperties() != null) {
            name = name.toUpperCase();
            Object pro = null;
            if (m_bGetPropertyFromNew && m_hNewProperties != null) {
                pro = m_hNewProperties.get(name);
            }
            if (pro == null) {
                pro = m_hProperties.get(name);
            }

            // NullValue markers, which setProperty stores for explicit nulls, read as null exactly
            // like absent keys.
            if (pro == null || pro instanceof NullValue) {
                return null;
            }

            // 将所有未装载的大文本字段都读出来
            if (pro instanceof CDBText) {
                // An unloaded placeholder makes loadTextsFromDB(false) fetch every unloaded text
                // column in one query. That call replaces the table entries with new CDBText
                // objects, so the value is read again from the table. Any exception is printed and
                // the result becomes null.
                if (!((CDBText) pro).isLoaded()) {
                    try {
                        if (loadTextsFromDB(false)) {
                            pro = getProperties().get(name.toUpperCase());
                        }
                    } catch (Exception e) {
                        // 出异常则置为空
                        e.printStackTrace(System.err);
                        pro = null;
                    }
                }
            }
            return pro;
        }
        return null;
    }

    /**
     * Reads only the pending table and ignores m_bGetPropertyFromNew. Returns null when there are
     * no pending edits or the key is absent, and also for a NullValue marker.
     */
    public Object getNewProperty(String name) {
        if (getNewProperties() != null && name != null) {
            name = name.toUpperCase();
            Object pro = getNewProperties().get(name);
            if (pro instanceof NullValue) {
                return null;
            }
            return pro;

        }
        return null;
    }

    /** 取指定属性字符串 */
    public String getPropertyAsString(String name) {
        Object pro = getProperty(name);
        if (pro == null) {
            return null;
        }
        return pro.toString();
    }

    /** 取指定属性字符串,非添加模式时取自新属性 **/
    public String getFinalPropertyAsString(String name) {
        return getFinalPropertyAsString(name, null);
    }

    /**
     * 取指定属性字符串,非添加模式时取自新属性
     * 
     * @param sDefault
     *            缺省时返回的值
     */
    public String getFinalPropertyAsString(String name, String sDefault) {
        // Outside add mode, only the pending value is passed to CMyString.showNull with sDefault.
        // An unchanged property therefore does not fall back to its stored value.
        if (isAddMode()) {
            return getPropertyAsString(name, sDefault);
        }

        return CMyString.showNull(getNewPropertyAsString(name), sDefault);
    }

    /**
     * 取指定属性字符串
     * 
     * @param sDefault
     *            属性不存在或为空时间时返回的值
     */
    public String getPropertyAsString(String name, String sDefault) {
        Object pro = getProperty(name);
        if (pro == null) {
            return sDefault;
        } else if ((pro instanceof CMyDateTime) && ((CMyDateTime) pro).isNull()) {
            return sDefault;
        } else {
            return pro.toString();
        }
    }

    public boolean containsProperty(String name) {
        if (name != null && getProperties() != null) {
            // Tests for the key in the stored table only. A NullValue entry therefore counts as
            // present.
            return getProperties().containsKey(name.toUpperCase());
        }
        return false;
    }

    public boolean containsNewProperty(String name) {
        if (name != null && getNewProperties() != null) {
            return getNewProperties().containsKey(name.toUpperCase());
        }
        return false;
    }

    /**
     * 取指定属性时间型值
     * 
     * @return 属性不存在或是类型错误时，返回一个时间为0的CMyDateTime对象
     */
    public CMyDateTime getPropertyAsDateTime(String name) {
        // Strings are parsed with setDateTimeWithString. If parsing fails, the stack trace is
        // printed and a freshly constructed CMyDateTime is returned, as it is for null.
        Object pro = getProperty(name);
        if (pro instanceof CMyDateTime) {
            return (CMyDateTime) pro;
        }
        CMyDateTime xdt = new CMyDateTime();
        if (isNullValue(pro)) {
            return xdt;
        } else {
            try {
                // 处理字符串型
                xdt.setDateTimeWithString(pro.toString());
            } catch (Exception e) {
                e.printStackTrace();
                xdt = new CMyDateTime();
            }
        }
        return xdt;
    }

    /**
     * 取指定属性长整型，属性不存在时返回缺省值
     * 
     * @param name
     *            属性名
     * @param longDefault
     *            缺省时返回的值
     */
    public long getPropertyAsLong(String name, long longDefault) {
        Object pro = getProperty(name);

        if (isNullValue(pro)) {
            return longDefault;
        }

        // Numbers are narrowed by longValue, so a Double 3.9 gives 3. Any other value is parsed
        // from its string form, and a non-numeric string throws NumberFormatException to the
        // caller.
        return (pro instanceof Number) ? ((Number) pro).longValue() : Long
                .parseLong(pro.toString());
    }

    /**
     * 取指定属性整型，属性不存在时返回缺省值
     * 
     * @param name
     *            属性名
     * @param intDefault
     *            缺省时返回的值
     */
    public int getPropertyAsInt(String name, int intDefault) {
        Object pro = getProperty(name);
        if (isNullValue(pro)) {
            return intDefault;
        }
        // A stored Long outside the int range is narrowed by intValue and wraps around. Strings
        // are parsed with Integer.parseInt.
        return (pro instanceof Number) ? ((Number) pro).intValue() : Integer
                .parseInt(pro.toString());
    }

    private boolean isNullValue(Object value) {
        return value == null || value instanceof NullValue;
    }

    /**
     * 取指定属性布尔型，属性不存在时返回缺省值(属性值为整型,0代表false,其余值为true)
     * 
     * @param name
     *            属性名
     * @param boolDefault
     *            缺省时返回的值
     */
    public boolean getPropertyAsBoolean(String name, boolean boolDefault) {
        // The default is turned into 1 or 0 before lookup. Any non-zero stored number is true, so
        // a stored Long 2 gives true.
        return getPropertyAsInt(name, boolDefault ? 1 : 0) != 0;
    }

    /**
     * 尝试装载对象的大文本字段
     * 
     * @param bFirstOnly
     *            为true时装载记录下的全部大文本字段(第一个已装载则不再装载)；否则只装载尚未装载的大文本属性
     * @return 是否读取成功
     * @throws com.calbedor.infra.common.WCMException
     */
    protected boolean loadTextsFromDB(boolean bFirstOnly) throws WCMException {
        // With bFirstOnly, the first name in sTextFieldsList stands for the whole batch, so
        // "CONTENT,NOTE" checks only CONTENT. sTextFieldsList must be non-null on this path.
        // Otherwise the failure is wrapped in the code-40 exception below.
        try {
            String sLoadFields;
            if (bFirstOnly) {
                // 检查第一个字段
                int po = sTextFieldsList.indexOf(',');
                String sFirstOnly = (po > 0) ? sTextFieldsList.substring(0, po)
                        : sTextFieldsList;
                try {
                    CDBText cTemp = (CDBText) getProperty(sFirstOnly);
                    if (cTemp != null && cTemp.isLoaded()) {
                        // 这个字段如果已经被装载过了，就不再重新装载
                        return true;
                    }
                } catch (Exception e) {
                    return false;
                }
                sLoadFields = sTextFieldsList;
            } else {

                // Collects every key whose value is an unloaded CDBText, for example "A,B,". The
                // trailing comma is then cut to give "A,B". If no such key exists, false is
                // returned without querying.
                StringBuffer sbLoadFields = new StringBuffer(20);

                String sName;
                Enumeration enu = getProperties().keys();

                Object oPro;
                while (enu.hasMoreElements()) {// 寻找
                    sName = (String) enu.nextElement();
                    oPro = getProperties().get(sName);
                    if (oPro != null && oPro instanceof CDBText
                            && !((CDBText) oPro).isLoaded()) {
                        // 只有没有被装载的CDBText的对象，才装载
                        sbLoadFields.append(sName + ",");
                    }
                }// ~while

                if (sbLoadFields.toString().length() <= 0) {
                    return false;// 无字段需要装载
                }
                sLoadFields = sbLoadFields.substring(0, sbLoadFields.toString()
                        .length() - 1);
            }

            return loadTextsFromDB(sLoadFields);

        } catch (Exception e) {
            throw new WCMException(40,
                    I18NMessage.get(BaseObj.class, "BaseObj.label3",
                            "装载大文本字段时失败(")
                            + getClass().getName() + "loadTextFromDB)", e);
        }
    }

    /**
     * 装载一批大文本字段
     * 
     * @param sBatchTextFieldList
     *            大文本字段列表，用逗号隔开
     * @return 是否读取成功
     * @throws com.calbedor.infra.common.WCMException
     */
    protected boolean loadTextsFromDB(String sBatchTextFieldList)
            throws WCMException {
        Connection dbc = null;
        boolean bValue = false;
        PreparedStatement ps = null;
        String sql = null;
        ResultSet rs;
        // 先过滤多余的,
        String sSelectFields = CMyString.filterForSQL2(this.getIdFieldName()
                + "," + sBatchTextFieldList);
        try {
            sql = "select " + sSelectFields + " from "
                    + getDbTableName() + " where " + this.getIdFieldName()
                    + "=?";
            dbc = getDBManager().getConnection();
            ps = dbc.prepareStatement(sql);
            // The statement is bound to this object's id, and only the first matching row is used.
            ps.setInt(1, id);

            rs = ps.executeQuery();

            if (rs.next()) {
                java.util.StringTokenizer tokenizer = new java.util.StringTokenizer(
                        sBatchTextFieldList, ",");
                while (tokenizer.hasMoreElements()) {
                    String sName = (String) tokenizer.nextElement();
                    // Each listed column is read into a new CDBText that replaces the placeholder
                    // under the same key. The names come from the comma list as given, which
                    // readFromRs has already upper-cased.
                    CDBText text = new CDBText(getDBManager().getDBType());
                    text.readFromRs(rs, sName);
                    if (m_hProperties == null)
                        m_hProperties = new Hashtable();
                    m_hProperties.put(sName, text);
                }

                bValue = true;
            }

            rs.close();

        } catch (Exception e) {
            throw new WCMException(40,
                    I18NMessage.get(BaseObj.class, "BaseObj.label4",
                            "装载大文本字段时失败(SQL=")
                            + sql + ")", e);
        } finally {
            try {
                if (ps != null)
                    ps.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The connection is always returned to the DBManager pool here, on success and on
            // failure.
            if (dbc != null)
                getDBManager().freeConnection(dbc);
        }
        return bValue;
    }

    /**
     * 内存中设置属性值，并检查属性名称、类型及取值是否合法
     * 可缓冲对象的Long型属性刷新时将同时向集群广播
     */
    public boolean refreshProperty(String sPropertyName, Object pro)
            throws WCMException {
        return refreshProperty(sPropertyName, pro, true);
    }

    /**
     * 内存中设置属性值，并检查属性名称、类型及取值是否合法
     * 
     * @param bBroadcast
     *            是否向集群广播信息
     */
    public boolean refreshProperty(String sPropertyName, Object pro,
            boolean bBroadcast) throws WCMException {
        // Unlike setProperty, this writes straight into m_hProperties in any mode, so the value
        // becomes "stored" without going through update(). A null name fails with code 10, and the
        // value is always validated.
        if (sPropertyName == null) {
            throw new WCMException(
                    10,
                    I18NMessage.get(BaseObj.class, "BaseObj.label5",
                            "属性名称为空(")
                            + getClass().getName() + ".refreshProperty)");
        }
        sPropertyName = sPropertyName.toUpperCase();
        checkPropertyValid(sPropertyName, pro);

        getProperties(true).put(sPropertyName, pro);
        // 如果本对象可以被缓冲，需要检查是否需要集群广播
        if (bBroadcast && isCached() && (pro instanceof Long)) {
            try {
                IClusterMsgCenter mc = (IClusterMsgCenter) DreamFactory
                        .createObjectById("IClusterMsgCenter");
                mc.send("PO.RP", new String[] {
                        String.valueOf(this.getWCMType()),
                        this.getKey().toString(), sPropertyName,
                        pro.toString() });
            } catch (Exception e) {
                throw new WCMException("集群广播消息失败！", e);
            }
        }
        return true;
    }

    /**
     * 内存中以long类型设置属性值
     */
    public boolean refreshProperty(String sPropertyName, long lValue)
            throws WCMException {
        return refreshProperty(sPropertyName, new Long(lValue));
    }

    /**
     * 内存中以boolean类型设置属性值
     */
    public boolean refreshProperty(String sPropertyName, boolean bValue)
            throws WCMException {
        // Booleans are stored as Long 1 or 0, which matches how getPropertyAsBoolean reads them
        // back.
        return refreshProperty(sPropertyName, new Long(bValue ? 1 : 0));
    }

    /**
     * 将某个BaseObj对象修改的内容刷新到当前对象上
     * 
     * @param xBaseObj
     */
    public void refreshProperty(BaseObj xBaseObj) {
        // Copies the other object's pending edits into this object's stored table. If the other
        // object has no pending table, an empty one is created on it and nothing is copied.
        getProperties(true).putAll(xBaseObj.getNewProperties(true));
    }

    /**
     * 检查设置的属性名称及值是否合法
     * 
     * @param sPropertyName
     *            属性名称
     * @param pro
     *            需要设置的值
     * @return 合法时返回true；属性不存在或值不合法（如：类型不匹配）时抛出异常
     */
    private boolean checkPropertyValid(String sPropertyName, Object pro)
            throws WCMException {
        // Null and NullValue skip every check, including the NOT NULL check. Any other value needs
        // a known column, or code 1101 is thrown.
        if (isNullValue(pro)) {
            return true;
        }
        FieldInfo fi = getDBManager().getFieldInfo(getDbTableName(),
                sPropertyName);

        if (fi == null) {
            throw new WCMException(
                    1101,
                    I18NMessage.get(BaseObj.class, "BaseObj.label6", "属性")
                            + sPropertyName
                            + I18NMessage.get(BaseObj.class,
                                    "BaseObj.label7", "在对象中不存在(")
                            + getClass().getName() + ".setProperty)");
        }

        boolean bTypeOK = false;
        boolean bValueOK = true;
        // Types not listed leave bTypeOK false, so any non-null value for them is rejected.
        switch (fi.getDataType().getType()) {
        case Types.FLOAT: // double
        case Types.DOUBLE: // double
        case Types.INTEGER: // int
        case Types.SMALLINT: // short
        case Types.TINYINT: // byte
        case Types.BIGINT: // long
        case Types.NUMERIC: // BigNumber
            // Any Number is accepted for numeric columns. This includes Double for integer
            // columns, and there is no range or scale check.
            bTypeOK = pro instanceof Number;
            break;
        case Types.DECIMAL:
            bTypeOK = pro instanceof Number;
            break;
        case Types.CHAR: // string 
        case Types.VARCHAR:
            bTypeOK = pro instanceof String;
            if (bTypeOK) {
                // An empty string is allowed only in a nullable column. Otherwise the length must
                // not exceed the declared length, unless that length is 0. For example, "hello
                // world" (11 characters) in a length-10 column fails with 1104.
                int len = ((String) pro).length();
                if (len == 0) {
                    bValueOK = fi.isNullable();
                } else {
                    bValueOK = (fi.getDataLength() == 0) ? true : (len <= fi
                            .getDataLength());
                }
            }
            break;
        case Types.CLOB: // (LONG)/TEXT
        case Types.LONGVARCHAR:
            bTypeOK = pro instanceof CDBText;
            if (bTypeOK) {
                // A CDBText or CMyDateTime that reports isNull is rejected only when the column is
                // NOT NULL.
                bValueOK = fi.isNullable() ? true : !((CDBText) pro).isNull();
            }
            break;
        case Types.DATE: // DateTime
        case Types.TIME:
        case Types.TIMESTAMP:
            bTypeOK = pro instanceof CMyDateTime;
            if (bTypeOK) {
                bValueOK = fi.isNullable() ? true
                        : !((CMyDateTime) pro).isNull();
            }
            break;
        }
        // Code 1103 means the Java class does not match the column type. The message carries the
        // JDBC type id and the value's class.
        if (!bTypeOK) {
            String sProClass = "null";
            if (pro != null) {
                sProClass = pro.getClass().getName();
            }
            throw new WCMException(
                    1103,
                    I18NMessage.get(BaseObj.class, "BaseObj.label8",
                            "属性类型不匹配：")
                            + sPropertyName
                            + I18NMessage.get(BaseObj.class,
                                    "BaseObj.label9", "应为")
                            + fi.getDataTypeName()
                            + I18NMessage.get(BaseObj.class,
                                    "BaseObj.label10", "型[TypeId=")
                            + fi.getDataType().getType() + "][Value.class="
                            + sProClass + "]");
        }
        // Code 1104 means the type was right but a nullability or length rule failed.
        if (!bValueOK) {
            String sInfo = I18NMessage
                    .get(BaseObj.class, "BaseObj.label11",
                            "属性{0}值[{1}]不满足限制要求({2})");
            sInfo = CMyString.format(sInfo, new String[] { sPropertyName,
                    pro.toString(), this.getClass().getName() });
            throw new WCMException(1104, sInfo);
        }

        return true;
    }

    /** 以long类型设置属性 */
    public boolean setProperty(String name, long iValue) throws WCMException {
        return setProperty(name, new Long(iValue));
    }

    public boolean setProperty(String name, boolean bValue)
            throws WCMException {
        return setProperty(name, new Long(bValue ? 1 : 0));
    }

    /**
     * 设置属性。添加模式下写入属性，否则写入新属性；null值转换为对应字段类型的空值
     * 
     * @param checkValid
     *            是否进行合法性检查
     */
    public boolean setProperty(String name, Object pro, boolean checkValid)
            throws WCMException {
        // Integers become Long before validation and storage. Stored whole numbers then match what
        // readFromRs produces and what refreshProperty's Long test looks for.
        if (pro != null && pro instanceof Integer) {
            pro = new Long(((Integer) pro).intValue());
        }

        // The name must be non-null, because it is upper-cased before any other check.
        name = name.toUpperCase();

        if (m_bCheckPropertyValid && checkValid) {
            checkPropertyValid(name, pro);
        }

        // A null value is replaced by a NullValue that carries the column's JDBC type, so
        // setParameters can call setNull with the right type. Building that marker throws 1101 for
        // an unknown column even when checkValid is false.
        if (isAddMode()) {
            getProperties(true).put(name, pro == null ? makeNullValue(name) : pro);
        } else {
            getNewProperties(true).put(name, pro == null ? makeNullValue(name) : pro);
        }

        return true;
    }
    
    private Object makeNullValue(String name) throws WCMException {
        FieldInfo fi = getDBManager().getFieldInfo(getDbTableName(),
                name);

        if (fi == null) {
            throw new WCMException(
                    1101,
                    I18NMessage.get(BaseObj.class, "BaseObj.label6", "属性")
                            + name
                            + I18NMessage.get(BaseObj.class,
                                    "BaseObj.label7", "在对象中不存在(")
                            + getClass().getName() + ".setProperty)");
        }

        return new NullValue(fi.getDataType().getType());
    }
    
    /** 设置属性，并检查属性名称、类型及取值是否合法 */
    public boolean setProperty(String name, Object pro) throws WCMException {
        return setProperty(name, pro, true);
    }

    /** 删除指定属性 */
    public Object removeProperty(String name) {
        // In add mode, the entry is removed from the stored table. Otherwise, when edits are
        // pending, only the pending entry is removed and the stored value stays. With no pending
        // edits, a cached object is left untouched and null is returned, because its stored table
        // belongs to a shared buffered instance.
        if (name == null) {
            return null;
        }
        name = name.toUpperCase();
        if (isAddMode()) {
            return getProperties().remove(name);
        } else if (getNewProperties() != null) {
            return getNewProperties().remove(name);
        } else {
            if (isCached()) {
                return null;
            }
            return getProperties().remove(name);
        }
    }

    // 属性赋值处理
    /**
     * 将字符串设置为CDBText类的属性 <BR/>
     * 通常用于设置大文本信息
     */
    public boolean setTextProperty(String name, String sValue)
            throws WCMException {
        // The text is wrapped in a CDBText for the current DB type and still passes validation, so
        // the column must be CLOB or LONGVARCHAR.
        return setProperty(name, new CDBText(getDBManager().getDBType(),
                sValue));
    }

    /**
     * 设置属性。字符串形式给值，按字段类型转换，不做合法性检查
     */
    public boolean setPropertyWithString(String name, String strValue)
            throws WCMException {
        // The string is converted by column type through transformStringToObject. Validation is
        // skipped, but unknown columns still fail during conversion.
        return this.setProperty(name,
                this.transformStringToObject(name, strValue), false);
    }

    /** 把字符串构造为设置的属性值的对象。 */
    private Object transformStringToObject(String name, String strValue)
            throws WCMException {
        // A null string returns null, which setProperty then turns into a NullValue of the
        // column's type.
        if (strValue == null)
            return null;
        FieldInfo fi = getDBManager().getFieldInfo(
                this.getDbTableName(), name);

        if (fi == null) {
            String s = I18NMessage.get(BaseObj.class, "BaseObj.label6", "属性")
                    + name
                    + I18NMessage.get(BaseObj.class, "BaseObj.label13",
                            "在表[")
                    + getDbTableName()
                    + I18NMessage.get(BaseObj.class, "BaseObj.label14",
                            "]对象中不存在(")
                    + getClass().getName() + ".setProperty)";
            throw new WCMException(1101, s);
        }

        int nType = fi.getDataType().getType();
        // An empty string in a numeric column becomes a NullValue instead of a parse error. For
        // example, "" for an INTEGER column becomes NullValue(Types.INTEGER), while "" for a
        // VARCHAR column stays "".
        if (isNullValue(strValue, nType)) {
            return new NullValue(nType);
        }

        Object pro;
        try {
            switch (nType) {
            case Types.INTEGER: // int
            case Types.SMALLINT: // short
            case Types.TINYINT: // byte
            case Types.BIGINT: // long
                // The input is trimmed first, so " 42 " becomes 42L. TINYINT is not in
                // TYPES_ALLOW_NULL, so "" reaches this parse, fails, and is reported as 1103.
                pro = new Long(strValue.trim());
                break;
            case Types.NUMERIC: // BigNumber
            case Types.DECIMAL:
                // Scale 0 parses to Long, else to Double; "12.5" into a scale-0 column fails to
                // parse and the method throws.
                if (fi.getDataScale() == 0) {
                    pro = new Long(strValue.trim());
                } else {
                    pro = new Double(strValue.trim());
                }
                break;
            case Types.FLOAT: // double
            case Types.DOUBLE: // double
                pro = new Double(strValue.trim());
                break;
            case Types.CHAR: // string
            case Types.VARCHAR:
                if (strValue == null)
                    strValue = "";
                pro = strValue;
                break;
            case Types.CLOB: // (LONG)/TEXT
            case Types.LONGVARCHAR:
                pro = new CDBText(getDBManager().getDBType(), strValue);
                break;
            case Types.DATE: // Date
            case Types.TIME:
            case Types.TIMESTAMP:
                // A blank date string leaves a newly constructed CMyDateTime. Otherwise the
                // trimmed text is parsed.
                strValue = strValue.trim();
                pro = new CMyDateTime();
                if (strValue != null && strValue.trim().length() > 0) {
                    ((CMyDateTime) pro).setDateTimeWithString(strValue.trim());
                }
                break;
            // Column types with no case of their own keep the raw string.
            default:
                if (strValue == null)
                    strValue = "";
                pro = strValue;
                break;
            }
        } catch (Exception e) {
            // Parse and conversion failures are reported as 1103, with the expected type name and
            // the JDBC type id.
            throw new WCMException(1103, I18NMessage.get(BaseObj.class,
                    "BaseObj.label15", "无效的属性值(")
                    + name
                    + I18NMessage.get(BaseObj.class, "BaseObj.label16",
                            "):类型应为") + fi.getDataTypeName() + "("
                    + getClass().getName() + ".setProperty); nType=" + nType, e);
        }
        return pro;
    }

    /**
     * 空字符串时按空值处理的字段类型
     */
    private static final int[] TYPES_ALLOW_NULL = {Types.INTEGER, Types.DECIMAL,
            Types.DOUBLE, Types.BIGINT, Types.FLOAT, Types.SMALLINT, Types.NUMERIC };

    /**
     * Only null or zero-length strings count as empty. For example, "  " for an INTEGER column is
     * not empty here, so it is trimmed to "" and then fails to parse.
     */
    private boolean isNullValue(String strValue, int nType) {
        if (strValue != null && strValue.length() > 0)
            return false;

        for (int i = 0; i < TYPES_ALLOW_NULL.length; i++) {
            if (nType == TYPES_ALLOW_NULL[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取此对象的当前扩展属性 XXX YYY=XYZ ZZZ=AAA 这样的文本,@see AttributesString
     * 
     * @return 如果未存在属性，返回基于空字符串的对象
     */
    public AttributesString getAttributesString() {
        // Always wraps the current ATTRIBUTE text, using "" when the property is absent.
        String sAttribute = getAttribute();
        return new AttributesString(sAttribute);
    }

    /**
     * 获取此对象修改后的扩展属性
     * 
     * @return 如果未修改扩展属性，返回基于空字符串的对象
     */
    public AttributesString getNewAttributesString() {
        String sAttribute = getNewAttribute();
        return new AttributesString(sAttribute);
    }

    /**
     * 获取此对象的扩展属性
     * 
     * @return 如果未存在属性，返回空字符串（不是null）
     */
    public String getAttribute() {
        // getProperty honors m_bGetPropertyFromNew, so this may return the pending value. The
        // stored value must be a String, as readFromRs produces for CHAR and VARCHAR columns.
        if (getProperty("Attribute") == null)
            return "";
        return (String) getProperty("Attribute");
    }

    /**
     * 获取此对象修改后的扩展属性
     * 
     * @return 如果未修改扩展属性，返回空字符串（不是null）
     */
    public String getNewAttribute() {
        if (getNewPropertyAsString("Attribute") == null)
            return "";
        return getNewPropertyAsString("Attribute");
    }

    /**
     * 获取对象的某个扩展属性
     * 
     * @param sValueName
     *            属性名称
     * @return 扩展属性值
     */
    public String getAttributeValue(String sValueName) {
        AttributesString as = this.getAttributesString();
        if (as == null) {
            return "";
        } else {
            return as.getAttributeValue(sValueName);
        }
    }

    /**
     * 获取对象修改后的某个扩展属性
     * 
     * @param sValueName
     *            属性名称
     * @return 扩展属性值
     */
    public String getNewAttributeValue(String sValueName) {
        AttributesString as = this.getNewAttributesString();
        if (as == null) {
            return "";
        } else {
            return as.getAttributeValue(sValueName);
        }
    }

    /**
     * 设置当前对象的扩展属性
     * 
     * @param sAttribute
     *            属性字符串
     */
    public boolean setAttribute(String sAttribute) throws WCMException {
        // Goes through setProperty with validation, so on a loaded object the new text becomes a
        // pending edit.
        return setProperty("Attribute", sAttribute);
    }

    /**
     * 设置当前对象的扩展属性
     * 
     * @param attr
     *            扩展属性对象
     */
    public boolean setAttribute(AttributesString attr) throws WCMException {
        if (attr == null)
            throw new WCMException(10,
                    I18NMessage.get(BaseObj.class, "BaseObj.label17",
                            "无效的扩展属性对象(") + getClass().getName() + ".setAttribute)");

        return setAttribute(attr.toString());
    }

    /**
     * 增加当前对象的一个扩展属性(若该属性已存在，则把新值更新上去)
     * 
     * @param sName
     *            属性名称
     * @param sValue
     *            属性值
     */
    public boolean setAttribute(String sName, String sValue)
            throws WCMException {
        // For example, if the stored value holds A, an earlier call left A and B pending, and C is
        // now added, starting from the pending text keeps all three. Starting from the stored text
        // alone would drop B when this call overwrites the pending value.
        AttributesString attr = this.getAttributesString();
        if (!this.isAddMode()) {
            // 扩展属性可能已被之前的操作修改过，以修改后的值为基础，避免冲掉
            String sNewValue = (String) getNewProperty("ATTRIBUTE");
            if (sNewValue != null) {
                attr.setAttributes(sNewValue);
            }
        }
        attr.putAttributeValue(sName, sValue);
        return setAttribute(attr);
    }

    /** 获取当前对象提交记录的时间 */
    public CMyDateTime getCrTime() {
        // Returns null when CRTIME is absent. The stored value must be a CMyDateTime for the cast
        // to succeed.
        return (CMyDateTime) getProperty("CRTIME");
    }

    /** 设置当前对象提交记录的时间 */
    protected boolean setCrTime() throws WCMException {
        // Uses the current time. On a loaded object this becomes a pending edit that update()
        // writes.
        return setProperty("CRTIME", CMyDateTime.now());
    }

    /** 当前对象是否存在一个实例ID */
    public boolean isValidInstance() {
        // An object in add mode is never a valid instance, even after getNextId has given it an
        // id.
        return bAddMode ? false : id > 0;
    }
    
    /** 当前对象是否是添加模式 */
    public boolean isAddMode() {
        return bAddMode;
    }

    /**
     * 从RS中读取当前对象的属性(不含结果集的定位，要调用者自己管理)
     * 
     * @param rs
     *            结果集
     * @param rsmd
     *            结果集描述信息(若为null则自行获取)
     * @throws WCMException
     *             读取失败(如对象出错,无效的参数等)
     */
    public final void readFromRs(ResultSet rs,
            java.sql.ResultSetMetaData rsmd) throws WCMException {
        // Uses the subclass's own id column to set id after reading.
        readFromRs(rs, rsmd, getIdFieldName());
    }

    /**
     * 从RS中读取当前对象的属性
     * 按ID装载新属性时，属性写入新属性列表，否则写入属性列表并设置ID、退出添加模式
     * 
     * @param rs
     *            结果集
     * @param rsmd
     *            结果集描述信息(若为null则自行获取)
     * @param sIdFieldName
     *            ID字段名
     * @throws WCMException
     *             读取失败(如对象出错,无效的参数等)
     */
    public final void readFromRs(ResultSet rs,
            java.sql.ResultSetMetaData rsmd, String sIdFieldName)
            throws WCMException {
        // A null result set returns without changing anything. The caller must already have moved
        // rs to the row to read.
        try {
            if (rs == null)
                return;

            Object pro = null;

            if (rsmd == null)
                rsmd = rs.getMetaData();
            // 获取结果集描述信息
            int nColumnCount = rsmd.getColumnCount(); // 获取字段数量
            for (int j = 1; j <= nColumnCount; j++) { // 逐字段读取
                // Column labels are upper-cased, so SQL aliases become property keys and match the
                // upper-cased names used everywhere else.
                String sFieldName = rsmd.getColumnLabel(j).toUpperCase();
                switch (rsmd.getColumnType(j)) {
                case Types.INTEGER: // int
                case Types.SMALLINT: // short
                case Types.TINYINT: // byte
                case Types.BIGINT: // long
                    // wasNull is needed because getLong returns 0 for SQL NULL. A NULL stays null
                    // and is then skipped, so the key is not written at all.
                    long lRet = rs.getLong(j);
                    if (!rs.wasNull()) {
                        pro = new Long(lRet);
                    } else {
                        pro = null;
                    }
                    break;
                case Types.NUMERIC: // BigNumber
                case Types.DECIMAL:
                    // Scale decides the Java type. For example, NUMERIC(10,0) is read as Long and
                    // NUMERIC(10,2) as Double, matching transformStringToObject's scale test.
                    if (rsmd.getScale(j) <= 0) {
                        lRet = rs.getLong(j);
                        if (!rs.wasNull()) {
                            pro = new Long(lRet);
                        } else {
                            pro = null;
                        }
                    } else {
                        double fRet = rs.getDouble(j);
                        if (!rs.wasNull()) {
                            pro = new Double(fRet);
                        } else {
                            pro = null;
                        }
                    }
                    break;
                case Types.DOUBLE: // double
                    double dRet = rs.getDouble(j);
                    if (!rs.wasNull()) {
                        pro = new Double(dRet);
                    } else {
                        pro = null;
                    }
                    break;
                case Types.CLOB: // (LONG)/TEXT
                case Types.LONGVARCHAR:
                    // Creates an empty placeholder. Contents are read now only when bIsLoadText is
                    // set or the class is cached, so buffered objects never need a lazy load.
                    pro = new CDBText(getDBManager().getDBType());
                    if (bIsLoadText || isCached()) { // 可缓冲对象在每次装载时同时装入数据
                        ((CDBText) pro).readFromRs(rs, j);
                    }
                    // For non-cached classes, each such column name is appended to
                    // sTextFieldsList. For example, reading CONTENT then NOTE gives
                    // "CONTENT,NOTE", which loadTextsFromDB(true) later loads as one batch.
                    if (!isCached()) { // 本字段为可延迟装载类型字段
                        sTextFieldsList = (sTextFieldsList == null) ? ""
                                : sTextFieldsList + ",";
                        sTextFieldsList += sFieldName;
                    }
                    break;
                case Types.CHAR:
                case Types.VARCHAR:
                    pro = rs.getString(j);
                    break;
                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                    pro = new CMyDateTime();
                    ((CMyDateTime) pro).setDateTimeWithRs(rs, j);
                    break;
                // 以下类型，未支持
                case Types.BINARY:
                case Types.BLOB:
                case Types.VARBINARY:
                case Types.LONGVARBINARY:
                case Types.REAL:
                case Types.DATALINK:
                case Types.OTHER:
                default:
                    // Types with no case of their own are stored as whatever the JDBC driver
                    // returns, and setParameters has no branch for most of those classes.
                    pro = rs.getObject(j);
                    break;
                }
                // A column read as SQL NULL leaves any earlier entry under that key unchanged.
                if (pro != null) {
                    // This flag is true only during loadById(..., true), which routes the row into
                    // the pending table.
                    if (m_bLoadNewPropertyById) {
                        
                        getNewProperties(true).put(sFieldName, pro);
                    } else {
                           getProperties(true).put(sFieldName, pro);
                    }  
                }
            }
            // The id comes from the id column just stored. If the select list omits it and no
            // earlier value exists, id becomes 0 while the object still leaves add mode.
            if (!m_bLoadNewPropertyById) {
                id = this.getPropertyAsInt(sIdFieldName, 0); 
                bAddMode = false;
            }
        } catch (SQLException e) {
            // SQL errors map to code 40, CMyException to code 1, and anything else to code 0.
            throw new WCMException(40,
                    I18NMessage.get(BaseObj.class, "BaseObj.label18",
                            "从数据库中读取对象信息时出错(") + getClass().getName()
                            + ".readFromRs).", e);
        } catch (CMyException e) {
            throw new WCMException(1,
                    I18NMessage.get(BaseObj.class, "BaseObj.label18",
                            "从数据库中读取对象信息时出错(") + getClass().getName()
                            + ".readFromRs).", e);
        } catch (Exception e) {
            throw new WCMException(0,
                    I18NMessage.get(BaseObj.class, "BaseObj.label18",
                            "从数据库中读取对象信息时出错(") + getClass().getName()
                            + ".readFromRs).", e);
        }
    }

    /** 判断当前对象与指定ID值是否相同 */
    public boolean equals(int iObjId) {
        // An object in add mode never matches an id, even one it was given by getNextId.
        return bAddMode ? false : this.id == iObjId;
    }

    /**
     * 判断当前对象是否相等
     * 
     * @param obj
     *            待判断的对象
     * @return 如果类型和id与参数相等，返回true；否则返回false；
     */
    @Override
    public boolean equals(Object obj) {
        // Objects match by WCM type and id, not by Java class. An object in add mode equals only
        // itself.
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof BaseObj)) {
            return false;
        }
        if (bAddMode) {
            return false;
        }
        BaseObj oOther = (BaseObj) obj;
        return (this.getWCMType() == oOther.getWCMType())
                && (this.id == oOther.getId());
    }

    /**
     * 取自身全部属性的复件
     * 
     * @return 属性的复件
     */
    public Hashtable cloneProperties() {
        // getAllProperty first loads any lazy text batch. The Hashtable clone is shallow, so value
        // objects such as CDBText are shared with this object.
        Hashtable hTmp = this.getAllProperty();
        return hTmp == null ? null : (Hashtable) hTmp.clone();
    }

    /**
     * 克隆对象，复制属性、新属性、ID及添加模式状态
     * 
     * @return 克隆出的对象，失败时返回null
     */
    @Override
    public synchronized Object clone() {
        // Needs a public no-argument constructor. setProperties and setNewProperties copy entries
        // into the clone's own tables, but the value objects are shared. Any failure returns null.
        Object obj = null;
        try {
            obj = (BaseObj) this.getClass().newInstance();
            ((BaseObj) obj).setProperties(getProperties());
            ((BaseObj) obj).setNewProperties(getNewProperties());
            ((BaseObj) obj).id = this.id;
            ((BaseObj) obj).bAddMode = this.bAddMode;
            ((BaseObj) obj).m_bFromClone = true;
        } catch (Exception e) {
            obj = null;
        }

        return (BaseObj) obj;
    }

    /**
     * 根据当前对象产生一个新对象用于新增 对象ID会被去掉，CrTime时间会被去掉, 其余属性不会变
     */
    public synchronized BaseObj cloneToNewObj() throws WCMException {
        // The new object is put in add mode before copying, so removeProperty deletes from its
        // stored table. Dropping the id leaves its id at 0, so insert() will allocate a new one.
        BaseObj obj = null;
        try {
            obj = (BaseObj) this.getClass().newInstance();
        } catch (Exception e) {
            throw new WCMException(1351,
                    I18NMessage.get(BaseObj.class, "BaseObj.label19",
                            "产生当前对象实例失败！"), e);
        }

        obj.bAddMode = true;
        obj.setProperties(getAllProperty());
        obj.removeProperty(getIdFieldName());
        obj.removeProperty("CRTIME");
        return obj;
    }

    /**
     * 基于自己造出一个新对象用于新增，同cloneToNewObj
     */
    public synchronized BaseObj cloneToNewWCMObj() throws WCMException {
        return cloneToNewObj();
    }

    /**
     * 当前对象实例是否有效 即是否在必要的信息都被插入完全
     */
    public abstract boolean isValid() throws WCMException;

    /**
     * 判断对象是否已经存在(请尽量应避免使用此函数!)
     * 
     * @param sSQLWhere
     *            检索条件
     * @return 对象是否存在
     * @throws WCMException
     */
    public boolean checkExists(String sSQLWhere) throws WCMException {
        // sSQLWhere is appended verbatim after "where", so it must be a complete condition. The
        // result is count(*) > 0.
        Connection dbc = null;
        boolean bValue = false;
        Statement ps = null;
        ResultSet rs = null;
        String sql = "select count(*) from " + this.getDbTableName()
                + " where " + sSQLWhere;
        int iCount = 0;
        try {

            dbc = getDBManager().getConnection();
            ps = dbc.createStatement();
            rs = ps.executeQuery(sql);

            rs.next();
            iCount = rs.getInt(1);
            bValue = iCount > 0;
            rs.close();
        } catch (SQLException e) {
            throw new WCMException(40,
                    I18NMessage
                            .get(BaseObj.class, "BaseObj.label20",
                                    "在数据中检查对象是否存在时出错(")
                            + getClass().getName() + ".checkExists)", e);
        } catch (Exception e) {
            throw new WCMException(0,
                    I18NMessage
                            .get(BaseObj.class, "BaseObj.label20",
                                    "在数据中检查对象是否存在时出错(")
                            + getClass().getName() + ".checkExists)", e);
        } finally {
            try {
                if (ps != null)
                    ps.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (dbc != null)
                getDBManager().freeConnection(dbc);
        }
        return bValue;
    }

    /**
     * 向数据库添加对象信息，ID未设置时自动获取下一个可用的ID值
     */
    public void insert() throws WCMException {
        // Requires add mode, a subclass isValid() of true, and a non-null property table.
        // Otherwise code 1105 is thrown before any database access.
        if (!this.isAddMode() || !this.isValid() || getProperties() == null) {
			throw new WCMException(1105,
					I18NMessage.get(BaseObj.class, "BaseObj.label21",
							"添加的对象无效(") + getClass().getName() + ".insert)");
		}
        Connection conn = null;
        PreparedStatement statement = null;
        try {
            // An id that was already set is kept, since allocation happens only when id <= 0.
            // Storing it as a property makes the id column part of the INSERT column list.
            int id = getNextId(conn);
            setProperty(this.getIdFieldName(), new Long(id));
            // 触发事件
            if (isEnableListener()) {
                // 获取监控服务器
                ObjectLCMonitorServer server = ObjectLCMonitorServer
                        .getMonitorServer();
                // The before-add notification (code -1) runs after the id is assigned and before
                // the connection is opened, so listeners see the final id.
                if (server.isDoNotify(-1, this)) {
                    // 触发事件
                    server.notifyOnBeforeAddObj(this);
                }
            }

            conn = getDBManager().getConnection();
            String sql = createInsertSQL();
            statement = conn.prepareStatement(sql);
            // 设置参数
            setParameters(statement);
            // Add mode is cleared right after the row is written. updClob then reads the stored
            // table because it is passed true explicitly.
            statement.executeUpdate();
            // 修改状态
            bAddMode = false;
            if (sClobFields_toUpdate != null) {
                // 如果存在CLOB字段，用另一种方式保存到数据库里
                updateClobFields(conn, true); // true的意思是用原始属性列表Properties，而非变更的属性列表NewPropertie
            }

        } catch (SQLException e) {
            throw new WCMException(40,
                    I18NMessage.get(BaseObj.class, "BaseObj.label22",
                            "添加对象信息到数据库时失败(") + getClass().getName()
                            + ".insert).", e);
        } catch (Exception e) {
            throw new WCMException(0,
                    I18NMessage.get(BaseObj.class, "BaseObj.label22",
                            "添加对象信息到数据库时失败(") + getClass().getName()
                            + ".insert).", e);
        } finally {
            if (statement != null)
                try {
                    statement.close();
                } catch (Exception e) {

                }
            if (conn != null)
                getDBManager().freeConnection(conn);
        }
        // 通知数据缓冲区
        if (this.isCached()) { // 若存在缓冲池
            // A cached object is read back from the database so that the instance handed to the
            // cache holds database-read values and loaded text.
            loadFromDB(); // 重新装入
            getCachedPOMgr().notifyOnAddObj(this);
        }

        // 通知监控服务器
        if (isEnableListener()) {
            // 获取监控服务器
            ObjectLCMonitorServer server = ObjectLCMonitorServer
                    .getMonitorServer();
            if (server.isDoNotify(1, this)) {
                // 触发事件
                server.notifyOnAddObj(this);
            }
        }
        try {
            IClusterMsgCenter mc = (IClusterMsgCenter) DreamFactory
                    .createObjectById("IClusterMsgCenter");
            // The cluster message carries type, id and operation 1. A send failure throws after
            // the row has already been written.
            mc.send(this.getWCMType(), this.getId(), 1, null);
        } catch (Exception e) {
            throw new WCMException("集群广播消息失败！", e);
        }
    }

    /** 将修改过的属性更新到数据库 由于可能发生在事务中，因此需要同步 */
    public synchronized void update() throws WCMException {
        // Uses the loose isModified test, so any pending entry causes a write, even one equal to
        // the stored value.
        if (!this.isModified())
            return; // 无新值,直接返回
        try {
            if (!this.isValid())
                throw new WCMException(1105, "更新的对象无效(" + getClass().getName() + ".update)");
            
            ObjectLCMonitorServer server = ObjectLCMonitorServer
            .getMonitorServer();
            if (isEnableListener() && server.isDoNotify(5, this)) {
            	server.notifyOnModifyObj(this, 5);
            }
            
            Connection conn = null;
            PreparedStatement statement = null;
            try {
                conn = getDBManager().getConnection();

                // createUpdateSQL and setParameters walk the same pending Hashtable, and both skip
                // columns without field info. The "?" marks and the bound values therefore line
                // up, and the returned index is where the id goes. For example, two bound columns
                // use indexes 1 and 2, and the id goes at 3.
                String sql = createUpdateSQL();
                if (sql != null) {
                    statement = conn.prepareStatement(sql);

                    // 设置属性值到预编译语句
                    int iLastIndex = setParameters(statement);

                    // 最后设置ID值
                    statement.setInt(iLastIndex, this.id);

                    // 执行
                    statement.executeUpdate();
                }

                // CLOB-style columns that got literal placeholders are written afterwards on the
                // same connection from the pending values.
                if (sClobFields_toUpdate != null) {
                    // 如果存在CLOB字段，用另一种方式保存到数据库里
                    this.updateClobFields(conn, false); // false意味着用NewProperties保存CLOB字段，而不是原始字段
                }

            } catch (SQLException e) {
                throw new WCMException(40,
                        I18NMessage.get(BaseObj.class, "BaseObj.label23",
                                "更新对象信息时出错(")
                                + getClass().getName() + ".update" + ")", e);
            } catch (Exception e) {
                throw new WCMException(0,
                        I18NMessage.get(BaseObj.class, "BaseObj.label23",
                                "更新对象信息时出错(")
                                + getClass().getName() + ".update" + ")", e);
            } finally {
                try {
                    if (statement != null) {
                        statement.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (conn != null) {
                    getDBManager().freeConnection(conn);
                }
            }
            this.updateOthersAfterModified();

            // 按配置检查该条数据是否有日志记录，没有则记录警告
            boolean analyzeNotLog = "true".equalsIgnoreCase(ConfigServer
                    .getServer().getSysConfigValue("ANALYZE_NOT_LOG", "false")
                    .trim());
            int iWcmType = this.getWCMType();
            boolean isCheck = false;
            if (analyzeNotLog && isEnableListener()) {
                String sObjTypes = ConfigServer.getServer().getSysConfigValue(
                        "ANALYZE_NOT_LOG_OBJTYPES", "605");
                String[] types = sObjTypes.split(",");
                for (int j = 0, count = types.length; j < count; j++) {
                    if (types[j].trim().equals("" + iWcmType)) {
                        isCheck = true;
                        break;
                    }
                }
            }
            try {
                if (isCheck) {
                    final String sSQL = "select 1 from WCMLog where LOGOBJTYPE=?"
                            + " and LogObjId=? and  ExecTime=0";
                    // A result other than 1 only logs a warning with a stack trace. Any exception
                    // in this check is logged and does not stop the update.
                    int num = this.getDBManager().sqlExecuteIntQuery(sSQL,
                            new int[] { iWcmType, this.getId() });
                    if (num != 1) {
                        s_logger.warn("[" + this + "] not record log!!!!!",
                                new Exception());
                    }
                }
            } catch (Exception e) {
                s_logger.error("判断日志是否需要跟踪异常！", e);
            }

            // 通知监控服务器
            if (isEnableListener()) {
                // 获取监控服务器
                server = ObjectLCMonitorServer.getMonitorServer();
                if (server.isDoNotify(2, this)) {
                    // 触发事件
                    server.notifyOnModifyObj(this, 2);
                }
            }

            // 广播集群消息
            try {
                IClusterMsgCenter mc = (IClusterMsgCenter) DreamFactory
                        .createObjectById("IClusterMsgCenter");
                // The cluster message uses operation 2 for modify. A failure throws before the
                // pending values are merged, and the finally block then discards them.
                mc.send(this, 2);
            } catch (Exception e) {
                throw new WCMException("集群广播消息失败！", e);
            }

            // 如果一切顺利，将新值拷贝到原值中
            setProperties(getNewProperties());
        } finally {
            clearNewProperties();
        }
    }

    /** 尝试更新与本对象相关的其他信息，在信息修改完成后调用 */
    protected void updateOthersAfterModified() {
    }

    /** 放弃对当前对象修改 */
    public synchronized void cancelUpdate() {
        // Resets the CLOB bookkeeping too, so a later write cannot reuse a list built for the
        // discarded edits.
        clearNewProperties();
        sClobFields_toUpdate = null;
        nUpdateClobCount = 0;
    }

    /** 创建插入记录的SQL语句 */
    protected String createInsertSQL() throws WCMException {
        // Builds the column list from the stored table and skips keys with no field info after
        // logging a warning. The CLOB list is rebuilt from scratch on each call.
        String sql, sPropertyName;
        String sParams;
        String sTableName = this.getDbTableName(); // 取表名

        boolean bFirst = true;

        sClobFields_toUpdate = null; // 可为CLOB型属性列表，以逗号相隔
        nUpdateClobCount = 0;

        sql = "INSERT INTO " + sTableName + "("; // 创建sql语句
        sParams = " VALUES(";
        // 检查每个字段
        Enumeration enu = getProperties().keys();
        while (enu.hasMoreElements()) {
            sPropertyName = (String) enu.nextElement();
            FieldInfo fi = getDBManager().getFieldInfo(sTableName,
                    sPropertyName);

            if (fi == null) {
                s_logger.warn("The field[" + sTableName + "." + sPropertyName
                        + "] not exists! Ignore to insert!");
                continue;
            }

            String sParam = "?"; // 默认SQL参数为？号
            switch (fi.getDataType().getType()) {
            // LONGVARCHAR gets a literal placeholder and a later CLOB write only for database type
            // codes 3, 5 and 7. All other types keep "?" and bind the text directly.
            case Types.LONGVARCHAR: {
                // 部分数据库先初始化字段，再另行写入大文本
                int nDBType = getDBManager().getDBTypeAsInt();
                if (nDBType != 3 && nDBType != 5 && nDBType != 7) {
                    break;
                }
                sClobFields_toUpdate = (sClobFields_toUpdate == null) ? sPropertyName
                        : (sClobFields_toUpdate + "," + sPropertyName);
                nUpdateClobCount++;
                sParam = (nDBType == 7) ? "' '" : "clob('')";
                break;
            }
            // CLOB columns always get a literal placeholder, chosen by database type code, and are
            // always added to the list written afterwards.
            case Types.CLOB: {
                sClobFields_toUpdate = (sClobFields_toUpdate == null) ? sPropertyName
                        : (sClobFields_toUpdate + "," + sPropertyName);
                nUpdateClobCount++;
                int nDBType = getDBManager().getDBTypeAsInt();
                if (nDBType == 6 || nDBType == 3 || nDBType == 5) {
                    sParam = "clob('')";
                } else if (nDBType == 7 || nDBType == 10) {
                    sParam = "' '";
                } else {
                    sParam = "empty_clob()";
                }
                break;
            }
            }

            // For example, the keys ID and TITLE give "INSERT INTO T(ID,TITLE)  VALUES(?,?)".
            // Column order follows Hashtable enumeration, which setParameters repeats on the same
            // table.
            if (bFirst) {
                bFirst = false;
                sql += sPropertyName;
                sParams += sParam;
            } else {
                sql += ("," + sPropertyName);
                sParams += ("," + sParam);
            }
        }
        if (bFirst) {
            return null; // 没有字段参加修改
        } else {
            return sql + ") " + sParams + ")";
        }
    }

    /** 设置PreparedStatement语句参数，返回最后一个参数的序号值，以供后面的SQL语句参数设置 */
    protected int setParameters(PreparedStatement stmParameter)
            throws WCMException {
        // Binds the stored table in add mode and the pending table otherwise. Indexes start at 1,
        // and the return value is the next unused index. For example, three bound columns return
        // 4.
        if (stmParameter == null) {
            return 0;
        }
        String sTableName = this.getDbTableName();
        DBType dbDataBase = getDBManager().getDBType();
        String sFieldName = null;
        Object objValue = null;

        int iLastIndex = 1; // 序号，跨步为1

        try {
            Hashtable hFiledValue = isAddMode() ? this.getProperties() : this
                    .getNewProperties();
            Enumeration enu = hFiledValue.keys();
            while (enu.hasMoreElements()) {
                sFieldName = (String) enu.nextElement();
                FieldInfo fi = getDBManager().getFieldInfo(sTableName,
                        sFieldName);
                if (fi == null) {
                    s_logger.warn(I18NMessage.get(BaseObj.class,
                            "BaseObj.label24", "字段[")
                            + sFieldName
                            + I18NMessage
                                    .get(BaseObj.class, "BaseObj.label25",
                                            "]在表[")
                            + sTableName
                            + I18NMessage.get(BaseObj.class,
                                    "BaseObj.label26", "]中不存在，忽略！"));
                    continue;
                }
                objValue = hFiledValue.get(sFieldName);
                // Uses the JDBC type recorded when the null was stored, which some drivers need
                // for setNull.
                if (objValue instanceof NullValue) {
                    int iType = ((NullValue) objValue).getDataType();
                    stmParameter.setNull(iLastIndex++, iType);
                } else if (objValue instanceof Long) {
                    stmParameter.setLong(iLastIndex++, ((Long) objValue).longValue());
                } else if (objValue instanceof Double) {
                    stmParameter.setDouble(iLastIndex++, ((Double) objValue).doubleValue());
                } else if (objValue instanceof Integer) {
                    // Integers can still reach here through setProperties, resetProperties or
                    // setNewProperties, which bypass setProperty's conversion to Long.
                    stmParameter.setInt(iLastIndex++, ((Integer) objValue).intValue());
                } else if (objValue instanceof String) {
                    // Strings are first encoded by the DBType. The column's nullability is passed
                    // along so the DBType can decide how to write them.
                    objValue = dbDataBase.encodeStrToWrite((String) objValue);
                    dbDataBase.setStringFieldValue(stmParameter, iLastIndex++,
                            (String) objValue, fi.isNullable());
                } else if (objValue instanceof CMyDateTime) {
                    stmParameter.setTimestamp(iLastIndex++,
                            ((CMyDateTime) objValue).toTimestamp());
                } else if (objValue instanceof CDBText) {
                    // Text is bound only when the DBType can write it directly. Otherwise no index
                    // is used, matching the literal placeholder written into the SQL.
                    if (dbDataBase.canWriteTextDirectly()) {
                        stmParameter.setString(iLastIndex++, dbDataBase
                                .encodeStrToWrite(((CDBText) objValue)
                                        .getText()));
                    }
                    // 对于需要用外部流写入的数据库,先将其忽略(在其后进行更新实际的属性)
                } else {
                    // Any other value class, such as Boolean, fails with 1103 naming the field.
                    throw new WCMException(
                            1103,
                            I18NMessage.get(BaseObj.class,
                                    "BaseObj.label27", "未知的对象")
                                    + sFieldName
                                    + I18NMessage
                                            .get(BaseObj.class,
                                                    "BaseObj.label28",
                                                    "属性类型：(")
                                    + getClass().getName() + ".setParameters)");
                }
            }
        } catch (SQLException e) {
            // The message includes the field name and the value class, or the JDBC type for a
            // NullValue, to point at the failing column.
            String sExInfo = "";
            if (objValue != null && objValue instanceof NullValue) {
                sExInfo = "Is Null Value FieldName=" + sFieldName
                        + ", Value.Type="
                        + ((NullValue) objValue).getDataType();
            } else if (objValue != null) {
                sExInfo = "FieldName=" + sFieldName + ", Value.Type="
                        + objValue.getClass();
            }
            throw new WCMException(
                    40,
                    I18NMessage
                            .get(BaseObj.class, "BaseObj.label29",
                                    "写入数据库，填写PreparedStatement参数时发生数据库异常(")
                            + sExInfo + ")", e);
        } catch (Exception e) {
            String sExInfo = "";
            if (objValue != null && objValue instanceof NullValue) {
                sExInfo = "Is Null Value FieldName=" + sFieldName
                        + ", Value.Type="
                        + ((NullValue) objValue).getDataType();
            } else if (objValue != null) {
                sExInfo = "TableName=" + getDbTableName() + ", FieldName="
                        + sFieldName + ", Value.Type=" + objValue.getClass();
            }
            throw new WCMException(
                    0,
                    I18NMessage
                            .get(BaseObj.class, "BaseObj.label30",
                                    "写入数据库，填写PreparedStatement参数时出错(")
                            + sExInfo + ")", e);
        }

        return iLastIndex;
    }

    /**
     * 更新对象中的CLOB字段值
     */
    protected synchronized void updateClobFields(Connection conn,
            boolean bAddMode) throws WCMException {// bAddMode表示是对原始属性列表值Properties操作，还是对变更的属性列表newProperties操作
        // This parameter shadows the field of the same name. It only chooses between the stored
        // and the pending table.
        if (sClobFields_toUpdate == null) {
            return; // 没有需要修改的CLOB字段，返回
        }

        final boolean USE_ONLY_DB = true;
        if (USE_ONLY_DB) {
            // The whole write goes through updClob, which passes the id as a separate value to
            // DBType.setClob.
            updClob(conn, bAddMode);
            return;
        }

        String sPropertyName;

        String sTableName = this.getDbTableName(); // 取表名
        String sIDField = this.getIdFieldName();

        try {
            if (nUpdateClobCount == 1) { // 只有一个CLOB字段要更新
                CDBText xValue = (CDBText) (bAddMode ? getProperties()
                        : getNewProperties()).get(sClobFields_toUpdate);
                if (xValue == null) {
                    return;
                }
                getDBManager().getDBType().setClob(conn, sTableName,
                        sIDField + '=' + getId(), sIDField, sClobFields_toUpdate, xValue.getText());
            } else { // 批量更新
                StringTokenizer st = new StringTokenizer(sClobFields_toUpdate, ",");
                String[] sSetClobFields = new String[nUpdateClobCount * 2];
                CDBText cdbValue;
                int nPos = 0;
                while (st.hasMoreElements()) {
                    sPropertyName = (String) st.nextElement();
                    cdbValue = (CDBText) (bAddMode ? getProperties() : getNewProperties()).get(sPropertyName);
                    sSetClobFields[nPos++] = sPropertyName;
                    sSetClobFields[nPos++] = cdbValue.getText();
                }//~while
                getDBManager().getDBType().setClob(conn, sTableName, 
                        sIDField + '=' + getId(), sIDField, sSetClobFields);
            }
        } catch (CMyException e) {
            throw new WCMException(1,
                    I18NMessage.get(BaseObj.class, "BaseObj.label31",
                            "更新CLOB字段值时出错(")
                            + getClass().getName() + ".updateClobFields)", e);
        }
    }

    /**
     * 按ID更新对象中的CLOB字段值
     */
    private void updClob(Connection conn, boolean bAddMode)
            throws WCMException {

        String sPropertyName;

        String sIDField = this.getIdFieldName();

        try {
            DBType dbType = getDBManager().getDBType();
            // The insert path passes true and reads stored values. The update path passes false
            // and reads pending values.
            Hashtable htSource = bAddMode ? getProperties() : getNewProperties();
            // With one column, the list is a single name and is used directly as the key. A
            // missing value skips the write.
            if (nUpdateClobCount == 1) { // 只有一个CLOB字段要更新
                CDBText xValue = (CDBText) htSource.get(sClobFields_toUpdate);
                if (xValue == null) {
                    return;
                }
                dbType.setClob(conn, this.getDbTableName(), sIDField,
                        id, sClobFields_toUpdate, xValue.getText());
            } else { // 批量更新
                StringTokenizer st = new StringTokenizer(
                        sClobFields_toUpdate, ",");
                // Names and texts alternate, so "A,B" gives {A, textA, B, textB}. Each listed name
                // must have a CDBText in the source table.
                String[] sSetClobFields = new String[nUpdateClobCount * 2];// 字段名、字段值交替存放
                CDBText xValue;
                int nPos = 0;
                while (st.hasMoreElements()) {
                    sPropertyName = (String) st.nextElement();
                    xValue = (CDBText) htSource.get(sPropertyName);
                    sSetClobFields[nPos++] = sPropertyName; // 先存放字段名
                    sSetClobFields[nPos++] = xValue.getText();// 再存放字段值 
                }// ~while
                dbType.setClob(conn, this.getDbTableName(), sIDField, id, sSetClobFields);
            }
        } catch (CMyException e) {
            throw new WCMException(1,
                    I18NMessage.get(BaseObj.class, "BaseObj.label31",
                            "更新CLOB字段值时出错(")
                            + getClass().getName() + ".updateClobFields)", e);
        }
    }

    /** 创建更新记录的SQL语句 */
    protected synchronized String createUpdateSQL() throws WCMException {
        // Reads the pending table, which must be non-null. update() calls this only after
        // isModified has found pending entries.
        String sql;
        String sTableName = this.getDbTableName(); // 取表名

        // 检查每个字段
        boolean bFirst = true;

        sClobFields_toUpdate = null; // 可为CLOB型属性列表，以逗号相隔
        nUpdateClobCount = 0;

        sql = "UPDATE " + sTableName + " SET  ";
        Enumeration enu = getNewProperties().keys();
        while (enu.hasMoreElements()) {
            String sPropertyName = (String) enu.nextElement();
            FieldInfo fi = getDBManager().getFieldInfo(sTableName,
                    sPropertyName);

            if (fi == null) {
                // 该字段属性不存在,忽略
                s_logger.warn("The field[" + sTableName + "." + sPropertyName
                        + "] not exists! Ignore to update!");
                continue;
            }

            // The comma is placed before every column except the first written one, so skipped
            // unknown columns leave no stray commas.
            if (bFirst) {
                bFirst = false;
            } else {
                sql += ",";
            }

            String sParam = "?"; // 默认SQL参数为？号
            switch (fi.getDataType().getType()) {
            case Types.LONGVARCHAR: {
                int nDBType = getDBManager().getDBTypeAsInt();
                // LONGVARCHAR on types 3, 5 and 7 gets a placeholder and is added to the CLOB
                // list, so the separate write follows as on insert.
                if (nDBType == 3 || nDBType == 5 || nDBType == 7) {
                    sClobFields_toUpdate = (sClobFields_toUpdate == null) ? sPropertyName : sClobFields_toUpdate + "," + sPropertyName;
                    nUpdateClobCount++;
                }
                // On database type codes other than 3, 5 and 7, LONGVARCHAR keeps "?" and its text
                // is bound by setParameters.
                if (nDBType == 7) {
                    sParam = "' '";
                } else if (nDBType == 3 || nDBType == 5) {
                    sParam = "clob('')";
                }
                break;
            }
            case Types.CLOB: {
                sClobFields_toUpdate = (sClobFields_toUpdate == null) ? sPropertyName : sClobFields_toUpdate + "," + sPropertyName;
                nUpdateClobCount++;
                int nDBType = getDBManager().getDBTypeAsInt();
                if (nDBType == 6 || nDBType == 3 || nDBType == 5) {
                    sParam = "clob('')";
                } else if (nDBType == 7 || nDBType == 10) {
                    sParam = "' '";
                } else {
                    sParam = "empty_clob()";
                }
                break;
            }
            }
            sql += (sPropertyName + "=" + sParam);
        }// ~while
        if (bFirst) {
            return null; // 没有字段参加修改
        } else {
            // For example, "UPDATE T SET  TITLE=?,BODY=empty_clob() where ID=?". Its last "?" is
            // bound by update() with this object's id.
            return sql + " where " + this.getIdFieldName() + "=?";
        }
    }

    /** 重新装载当前对象属性值 */
    public boolean reload() throws WCMException {
        // Only loaded, positive-id objects reload. Pending edits are kept, and the row's values go
        // into the stored table through readFromRs.
        if (!isValidInstance())
            return false;


        Connection dbc = null;
        Statement ps = null;
        ResultSet rs = null;

        try {
            String sql = "select * from " + this.getDbTableName() + " where "
                    + this.getIdFieldName() + "=" + this.getId();

            dbc = getDBManager().getConnection();

            ps = dbc.createStatement();
            ps.setMaxRows(1); // 仅取1条
            rs = ps.executeQuery(sql);

            if (!rs.next())
                return false; // 无数据
            readFromRs(rs, null);
            return true;
        } catch (Exception e) {
            throw new WCMException(1100,
                    I18NMessage.get(BaseObj.class, "BaseObj.label32",
                            "重新装载对象数据失败(")
                            + getClass().getName() + ".reload)", e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception e) {
                }
            }
            if (dbc != null)
                getDBManager().freeConnection(dbc);
        }

    }

    /** 删除对象信息 */
    public int delete() throws WCMException {
        //触发事件
        ObjectLCMonitorServer server = ObjectLCMonitorServer.getMonitorServer();
        // The before-delete notification and deleteOthersBeforeDelete run before the validity
        // check. For an object in add mode they still run, and the method then returns 0 without
        // deleting.
        final int POTYPE_BEFORE_DELOBJ = 3;
        if (isEnableListener() && server.isDoNotify(POTYPE_BEFORE_DELOBJ, this)) {
            server.notifyOnDelObj(this, POTYPE_BEFORE_DELOBJ);
        }

        // 尝试删除与对象相关的其他内容
        this.deleteOthersBeforeDelete();

        Connection conn = null;
        Statement statement = null;
        int nCount = 0;

        if (!isValidInstance()) {
            return nCount;
        }
        try {
            conn = getDBManager().getConnection();
            String sql = "delete from " + this.getDbTableName() + " where "
                    + this.getIdFieldName() + "=" + this.id;

            statement = conn.createStatement();
            // The result is the number of rows deleted, normally 1 and 0 when no row has this id.
            nCount = statement.executeUpdate(sql);

        } catch (SQLException e) {
            throw new WCMException(
                    40,
                    I18NMessage.get(BaseObj.class, "BaseObj.label33",
                            "从数据库中删除对象信息时出错(")
                            + this.getClass().getName() + ".delete" + ")", e);
        } catch (Exception e) {
            throw new WCMException(
                    0,
                    I18NMessage.get(BaseObj.class, "BaseObj.label33",
                            "从数据库中删除对象信息时出错(")
                            + this.getClass().getName() + ".delete" + ")", e);
        } finally {
            try {
                if (statement != null)
                    statement.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (conn != null)
                getDBManager().freeConnection(conn);
        }
        // 将对象从内存中释放
        final int POTYPE_AFTER_DELOBJ = 4;
        // Cached classes drop the object from the buffer pool, with the after-delete code.
        if (isCached()) { // 从数据缓冲区中删除
            getCachedPOMgr().notifyOnDelObj(this, POTYPE_AFTER_DELOBJ);
        }
        //通知监控服务器
        if (isEnableListener() && server.isDoNotify(POTYPE_AFTER_DELOBJ, this)) {
            server.notifyOnDelObj(this, POTYPE_AFTER_DELOBJ);
        }

        try {
            IClusterMsgCenter mc = (IClusterMsgCenter) DreamFactory
                    .createObjectById("IClusterMsgCenter");
            // The cluster message uses operation 3 for delete. A send failure throws after the row
            // has been deleted.
            mc.send(this, 3);
        } catch (Exception e) {
            throw new WCMException("集群广播消息失败！", e);
        }
        return nCount;
    }

    /**
     * 尝试删除本PO对象的其他关联对象，在删除本对象前被调用
     */
    protected void deleteOthersBeforeDelete() {
    }

    /** 从数据库中获取下一个可用的ID值 */

    protected synchronized int getNextId() throws WCMException {
        // Opens and releases its own connection, and wraps any failure as 1100.
        Connection conn = null;
        try {
            conn = getDBManager().getConnection();
            return getNextId(conn);
        } catch (Exception e) {
            throw new WCMException(1100,
                    I18NMessage.get(BaseObj.class, "BaseObj.label34",
                            "获取下一个可用的ID值失败(")
                            + getClass().getName() + ".getNextId)", e);
        } finally {
            if (conn != null) {
                getDBManager().freeConnection(conn);
            }
        }
    }

    /**
     * 获取下一个可用的ID值 注意此过程可能发生在事务中，因此需要同步
     */
    protected synchronized int getNextId(Connection conn) throws WCMException {
		return getNextId(conn, getDbTableName(), getIdFieldName());
	}

    /**
     * 获取下一个可用的ID值 注意此过程可能发生在事务中，因此需要同步
     */
    protected synchronized int getNextId(Connection conn, String sDBTableName,
            String sFieldName) throws WCMException {
        // An id is allocated only when none is set, and it is stored on the object. Repeated calls
        // therefore return the same id, and a failed insert keeps it for the next attempt.
        if (id <= 0) { // 只有当ID值无效的情况
            int iTmpId = getDBManager().getDBIdManager().getNextId(sDBTableName,
                    sFieldName, conn, true);
            // A non-positive id from the id manager is rejected with 1100 rather than stored.
            if (iTmpId <= 0) {
				throw new WCMException(1100,
						I18NMessage.get(BaseObj.class, "BaseObj.label35",
								"获取的ID值无效：") + iTmpId + "(" + getClass().getName()
								+ ".getNextId)");
			}
            id = iTmpId;
        }
        return id;
    }

    /** 设置指定双精度属性 */
    public boolean setProperty(String sPropertyName, double dValue)
            throws WCMException {
        return this.setProperty(sPropertyName, new Double(dValue));
    }

    /** 取指定双精度属性 */
    public double getPropertyAsDouble(String sPropertyName, double dDefault) {
        Object objValue = getProperty(sPropertyName);
        // The stored value must be a Number. A String value raises ClassCastException here, unlike
        // getPropertyAsLong, which parses strings.
        return (isNullValue(objValue)) ? dDefault
                : ((Number) objValue).doubleValue();
    }

    /** 是否有属性改变 */
    public boolean isChangeProperty(String attrKey) {
        // Compares one pending value with the stored one. A pending NullValue for a key with no
        // stored entry counts as changed.
        if (this.m_hNewProperties == null || this.m_hNewProperties.isEmpty()) {
            return false;
        }

        attrKey = attrKey.toUpperCase();
        Object oValue = m_hNewProperties.get(attrKey);
        if (oValue == null) {
            return false;
        }
        // 检查新旧值是否不同
        else {
            return (!oValue.equals(m_hProperties.get(attrKey)));
        }
    }

    /**
     * Affects only later readFromRs calls. Text placeholders that are already stored are not
     * loaded by this call.
     */
    public void setLoadText(boolean b) {
        bIsLoadText = b;
    }

    /** 保存更新数据!(若为新增,则添加对象信息,否则修改) */
    public void save() throws WCMException {
        // An object in add mode is inserted. Any other object writes only its pending edits.
        if (isAddMode())
            insert();
        else
            update();
    }

    /**
     * 依据类对象产生其实例
     * 
     * @param cl
     *            Class 类名
     * @return 类对象实例
     * @throws WCMException
     */
    public static BaseObj createNewInstance(java.lang.Class cl)
            throws WCMException {
		if (cl == null) {
			throw new WCMException(10,
					I18NMessage.get(BaseObj.class, "BaseObj.label36",
							"传入的Class对象有误！"));
		}

		try {
			// The class needs a no-argument constructor. A class that is not a BaseObj fails on
			// the cast, which is wrapped as code 2.
			BaseObj xBaseObj = (BaseObj) cl.newInstance();
			return xBaseObj;
		} catch (Exception e) {
			throw new WCMException(2,
					I18NMessage.get(BaseObj.class, "BaseObj.label37",
							"产生Class[")
							+ cl.getName()
							+ I18NMessage.get(BaseObj.class, "BaseObj.label38",
									"]实例失败！"), e);
		}
    }

    /**
     * 依据类名称产生其实例
     * 
     * @param sClassName
     *            类名称
     * @return 类对象实例
     * @throws WCMException
     */
    public static BaseObj createNewInstance(String sClassName)
            throws WCMException {
        Class cl = null;
        try {
            // Class-loading failures become code 10. Instantiation failures are reported by the
            // Class overload.
            cl = Class.forName(sClassName);
        } catch (Exception e) {
			throw new WCMException(10,
					I18NMessage.get(BaseObj.class, "BaseObj.label39", "产生[")
							+ sClassName
							+ I18NMessage.get(BaseObj.class, "BaseObj.label40",
									"]Class失败！"), e);
		}
        return createNewInstance(cl);
    }

    /**
     * 设置当前对象的下一个可用ID值
     * 
     * @throws WCMException
     */
    public void setNextId() throws WCMException {
        // Assigns an id only when none is set, and does not leave add mode.
        getNextId();
    }

    /** 清空属性值 */
    public void releaseProperty(String sPropertyName) throws WCMException {
        try {
			if (getProperties() == null) {
				return;
			}
			if (isCached()) {
				return;
			}
			// Reading the value through getProperty can first trigger a lazy load of unloaded text
			// columns.
			Object xValue = getProperty(sPropertyName);
			if (xValue == null) {
				return; // 已经被清空了
			}
			// A text value is replaced by a new empty CDBText, so the key stays present. Any other
			// value is removed. Cached objects are never changed here.
			if (xValue instanceof CDBText) {
				getProperties().put(sPropertyName.toUpperCase(),
						new CDBText(getDBManager().getDBTypeAsInt())); // size=0
			} else {
				getProperties().remove(sPropertyName.toUpperCase());
			}
		} catch (Exception e) {
			throw new WCMException(1100,
					I18NMessage.get(BaseObj.class, "BaseObj.label41",
							"清空属性失败(") + getClass().getName()
							+ ".releaseProperty)", e);
		}
    }

    /** 获取对象缓冲池管理者 */
    protected static ICachedPOMgr getCachedPOMgr() throws WCMException {
        // The manager is looked up through DreamFactory on every call. A null result is reported
        // as a configuration error with code 10.
        ICachedPOMgr po = (ICachedPOMgr) DreamFactory
                .createObjectById("ICachedPOMgr");
        if (po == null)
            throw new WCMException(10,
                    "ICachedPOMgr Config Error!");
        return po;
    }

    /**
     * 取新属性int类型值
     * 
     * @param name
     *            属性名称
     * @param nDefault
     *            属性不存在时返回缺省值
     * @return 属性的int类型值
     */
    public int getNewPropertyAsInt(String name, int nDefault) {
        Object objValue = getNewProperty(name);
        // Null, including a NullValue marker, gives nDefault. Any other value must be a Number.
        return (objValue == null) ? nDefault : ((Number) objValue).intValue();
    }

    /**
     * 取新属性字符串值
     * 
     * @param name
     *            属性名称
     * @return 属性字符串值，属性不存在时返回null
     */
    public String getNewPropertyAsString(String name) {
        Object xDT = getNewProperty(name);
        if (xDT == null)
            return null;
        return xDT.toString();
    }

    /** 取数据库管理对象 */
    protected DBManager getDBManager() {
        // An unavailable or unstarted DBManager raises an Error, not a WCMException, so it passes
        // through the catch (Exception) blocks in this class.
        DBManager m = DBManager.getDBManager();
        if (m == null || !m.isStarted()) {
            throw new Error(I18NMessage.get(BaseObj.class, "BaseObj.label42",
                    "数据库没有正常启动！"));
        }
        return m;
    }

    /**
     * 按当前对象ID载入(或重载)全部属性信息
     * 
     * @return 是否对象存在
     * @throws WCMException
     */
    protected boolean loadFromDB() throws WCMException {
        return loadFromDB("*");
    }

    /**
     * 按当前对象ID载入(或重载)部分属性信息
     * 
     * @param sFieldsList
     *            载入(或重载)的字段
     * @return 是否对象存在
     * @throws WCMException
     */
    protected boolean loadFromDB(String sFieldsList) throws WCMException {
		// A positive id is required. A null or blank field list becomes "*". Any other list is
		// inserted into the SQL as written, for example "TITLE, BODY".
		if (this.getId() <= 0) {
			throw new WCMException(10,
					I18NMessage.get(BaseObj.class, "BaseObj.label43",
							"没有设置ID！"));
		}

		if (sFieldsList == null)
			sFieldsList = "*";
		else {
			sFieldsList = sFieldsList.trim();
			if (sFieldsList.length() <= 0)
				sFieldsList = "*";
		}

		Connection dbc = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "";
		try {
			sql = "select " + sFieldsList + " from " + this.getDbTableName()
					+ " where " + this.getIdFieldName() + "=?";

			dbc = getDBManager().getConnection();
			ps = dbc.prepareStatement(sql);
			ps.setInt(1, id);
			ps.setMaxRows(1);
			rs = ps.executeQuery();

			if (rs.next()) {
				// readFromRs resets id from the row and leaves add mode. The field list must
				// therefore include the id column, or id becomes 0.
				this.readFromRs(rs, rs.getMetaData());
				return true;
			}
		} catch (SQLException e) {
			throw new WCMException(40,
					I18NMessage.get(BaseObj.class, "BaseObj.label44",
							"装载指定页失败(") + this.getClass().getName()
							+ ".loadFromDB)：SQL=" + sql, e);
		} catch (Exception e) {
			throw new WCMException(0,
					I18NMessage.get(BaseObj.class, "BaseObj.label44",
							"装载指定页失败(") + this.getClass().getName()
							+ ".loadFromDB)：SQL=" + sql, e);
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception e) {
			}
			try {
				if (ps != null)
					ps.close();
			} catch (Exception e) {
			}
			if (dbc != null)
				getDBManager().freeConnection(dbc);
		}
		// Reached only when no row matches the id.
		return false;
	}

    /** 返回全部属性 */
    public Hashtable getProperties() {
        return getProperties(false);
    }

    /** 返回全部属性，需要时创建 */
    protected Hashtable getProperties(boolean bCreateInstance) {
        if (m_hProperties == null && bCreateInstance) {
            m_hProperties = new Hashtable();
        }
        return m_hProperties;
    }
    
    /**
     * 将指定的属性键、值对导入到新属性中
     * @param hNewProperties
     */
    public void setNewProperties(Hashtable hNewProperties){
    	// Entries are merged into the pending table with keys as given, so they must already be
    	// upper-case.
    	if( hNewProperties==null ){
    		return;
    	}
    	getNewProperties(true).putAll(hNewProperties);
    }
 
    /** 设置对象ID */
    public void setId(int nId) {
        // Changes only the id. Add mode, and with it insert-or-update behavior, is unaffected.
        id = nId;
    }

    /**
     * 根据ID值从数据库中读取属性值并自动赋值到当前对象中
     * 
     * @param id
     *            对应编号
     * @param sFieldsList
     *            属性查询列表
     */
    public synchronized boolean loadById(int id, String sFieldsList)
            throws WCMException {
    	return loadById(id, sFieldsList,false);
    }

    
    private boolean m_bLoadNewPropertyById =false;

    /**
     * With bLoadNew true, the row goes into the pending table and id is not read back from it. The
     * object then reports isModified(), so a later update() writes those values.
     */
    public synchronized boolean loadById(int id, String sFieldsList, boolean bLoadNew) throws WCMException {
        this.id = id;
        bAddMode = false;
        this.m_bLoadNewPropertyById = bLoadNew ;
        boolean rtn = loadFromDB(sFieldsList);
        this.m_bLoadNewPropertyById = false ;
        return rtn;
    }

    /**
     * 根据类型及ID从缓存(或从数据库中)读取对象
     * 
     * @param iObjType
     *            对象类型
     * @param iObjId
     *            对应编号
     */
    public static BaseObj findById(int iObjType, final int iObjId) throws WCMException {
        Class cl = null;
        // Maps the WCM type to its class. An unknown type throws instead of returning null.
        cl = ObjectTypesFinder.findObjectClassByType(iObjType);
		if (cl == null) {
			throw new WCMException(I18NMessage.get(BaseObj.class,
					"BaseObj.label45", "指定类型[")
					+ iObjType
					+ I18NMessage.get(BaseObj.class, "BaseObj.label46",
							"]的对象不存在！"));
		}

        return findById(cl, iObjId);
    }

    /**
     * 根据类及ID从缓存(或从数据库中)读取对象
     * 
     * @param cl
     *            类
     * @param iObjId
     *            对应编号
     */
    public static BaseObj findById(Class cl, int iObjId) throws WCMException {
        Class oClass = cl;
        // A non-positive id or a null class returns null without any lookup.
        if (iObjId <= 0 || oClass == null)
            return null;

        BaseObj xObj = null;
        ICachedPOMgr po = getCachedPOMgr();
        // 判断是否在数据池中
        if (po.isCached(oClass))
        {
            // Cached classes are served from the buffer pool, so callers get a shared instance,
            // not a private copy.
            xObj = po.getObjFromBuffer(oClass, iObjId); // 取实例对象
            return xObj;
        }

        // 非缓冲对象，则新建对象并根据ID装载属性
        try {
            // A class that cannot be instantiated or cast is logged and yields null rather than an
            // exception.
            xObj = (BaseObj) oClass.newInstance();
        } catch (Exception e) {
			s_logger.error(
					I18NMessage.get(BaseObj.class, "BaseObj.label47",
							"指定的Class[")
							+ cl
							+ I18NMessage.get(BaseObj.class,
									"BaseObj.label48", "]不是BaseObj的子类！"), e);
			return null;
		}

        // The id is set directly and loadFromDB reads the row. No matching row gives null.
        xObj.id = iObjId;
        if (xObj.loadFromDB()) {
            return xObj;
        } else {
            return null;
        }
    }

    /**
     * 根据类及主键从缓存(或从数据库中)读取对象
     * 
     * @param cl
     *            类
     * @param key
     *            主键(Integer)
     */
    public static BaseObj findByKey(Class cl, Object key) throws WCMException {
        // The key must be an Integer. The cast runs before the cache check, so other key types
        // fail even for cached classes.
        Integer ikey = (Integer) key;
        ICachedPOMgr po = getCachedPOMgr();
        // 判断是否在数据池中
        if (po.isCached(cl)) {
            return po.getObjFromBuffer(cl, key); // 取实例对象
        } else {
            return findById(cl, ikey.intValue());
        }

    }

    /**
     * 对象的附加属性列表，对于一些新的附加属性，不希望修改对象时，可以通过ExProperty进行继承传递
     */
    private Map<String,Object> m_hExtProperties = new HashMap<String,Object>();
    /**
     * The live map is returned. These entries are never written to the database, and clone() does
     * not copy them.
     */
    public Map<String,Object> getExtProperties(){
    	return this.m_hExtProperties;
    }
    public void setExtProperty(String _sName, Object _oValue){
    	if(CMyString.isEmpty(_sName))
    		return;
    	// Keys are upper-cased like column names. Names that CMyString.isEmpty accepts are ignored
    	// on set and return null on get.
    	this.m_hExtProperties.put(_sName.toUpperCase(), _oValue);
    }
    public Object getExtProperty(String _sName){
    	if(CMyString.isEmpty(_sName))
    		return null;
    	return this.m_hExtProperties.get(_sName.toUpperCase());
    }
}
