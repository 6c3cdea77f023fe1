/*
 * Keeps one database row as a map of uppercase column names to values, and turns that map into SQL
 * for insert, update, reload and delete. Reading a row (readFromRs) fills the main map, takes the
 * id from the id column and ends add mode. After that, setProperty stages edits in a second map
 * that update() writes and then merges back. Both insert and update build their SQL by walking the
 * same map that setParameters binds, and write CLOB columns afterwards by id. Each write then
 * tells the cache manager, the lifecycle monitor and the cluster message center. Text columns are
 * held as CDBText values and their content is loaded from the database when first read.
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

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/***
 * 
 * <p>
 * Description: WCM基本对象<br>
 */
public abstract class BaseObj implements Cloneable,Serializable
{
	private static final long	serialVersionUID	= 1L;
    private static Logger s_logger = Logger.getLogger(BaseObj.class);

    /**
     * Read only in setProperty(name, value, check): when false, no validation happens even if the
     * caller asks for it. refreshProperty validates regardless of this flag.
     */
    protected boolean m_bCheckPropertyValid = true;
    /**
     * 对象的属性列表
     */
    protected Hashtable<String, Object> m_hProperties = null;
    /**
     * 新属性列表，在修改对象属性时加入属性列表，保存时写到数据库
     */
    private Hashtable<String, Object> m_hNewProperties = null;

    /**
     * 对象的ID值
     */
    protected int id = 0;

    /**
     * 表示对象处于添加的状态
     */
    protected boolean bAddMode = true;

    /**
     * 用逗号分隔的字段名称列表
     */
    protected String sClobFields_toUpdate = null;

    /**
     * CLOB字段个数
     */
    private int nUpdateClobCount;

    /**
     * 大字段列表(Text类型)，用逗号分隔
     */
    private String sTextFieldsList = null;

    /** 是否装入大字段（缺省不装入）,当访问大文本字段时自动装载 */
    private boolean bIsLoadText = false;

    /**
     * 是否使用克隆方式创建对象
     */
    protected boolean m_bFromClone = false;
	
    /** 英文WCM版本 */
    protected boolean IS_ENGVERSION = false;

    /**
     * WCM的对象类型，在子类中定义
     */
    abstract public int getWCMType();

    /**
     * 获取处理的数据库表名，在子类中定义
     * 
     * @return 对象的数据库表名称
     */
    abstract public String getDbTableName();

    /**
     * 获取表的ID字段的名称，在子类中定义
     * 
     * @return ID字段的名称
     */
    abstract public String getIdFieldName();

    /**
     * 获取对象的唯一键值
     * 
     * @return 返回对象的唯一键值
     */
    public java.lang.Integer getKey()
    {
        // A new Integer is built on each call, so compare keys with equals, not ==.
        return new java.lang.Integer(id);
    }

    /**
     * 是否缓冲的对象类型
     * 
     * @return 如果当前类型对象已经缓冲，则返回true，否则返回false
     */
    public final boolean isCached()
    {
    	// Asks the cache manager about the runtime class. Any failure, including a missing cache
    	// manager (getCachedPOMgr throws), is reported as not cached, so callers then take the
    	// uncached path.
    	try {		
			return getCachedPOMgr().isCached(getClass());
		} catch (Exception ex) {			
			return false;
		}
    }
    
    /**
     * Gates the monitor notifications in insert, update and delete, and the log check in update.
     * It does not stop cache-manager calls or cluster broadcasts.
     */
    private boolean m_bEnableListener = true;//对象变化监听触发机制
    
    /**
     * 设置是否启动当前对象变化监听器触发机制<br/>
     * 注意：该属性缺省为true；如果被监听的对象是缓冲对象，同一进程内其他地方的使用也会受影响。
     * @param bIsEnable true:启动监听器触发机制(默认)；false:不启动(关闭)该对象的监听器触发。
     */
    public void setEnableListener(boolean bIsEnable){
    	// The warning is logged only when a cached type is switched off. The flag is still set
    	// either way.
    	if(bIsEnable==false && isCached())
    		s_logger.info("你正在对缓冲对象设置为不启用监听器，由于缓冲对象的唯一性，可能会影响到其他地方对该对象的使用");
    	this.m_bEnableListener = bIsEnable;
    }
    public boolean isEnableListener(){
    	return this.m_bEnableListener;
    }
    /**
     * 返回当前对象的类名
     * @param _bIncludePackage 是否要返回包名部分
     * @return 返回类型名称
     */
    public String getClassName(boolean _bIncludePackage)
    {
        // Example: for a class named a.b.Foo, passing false cuts at the last dot and returns Foo.
        // A class with no package is returned whole.
        String sClassName = this.getClass().getName();
        if (!_bIncludePackage)
        {
            int nPos = sClassName.lastIndexOf('.');
            if (nPos >= 0)
            {
                sClassName = sClassName.substring(nPos + 1);
            }
        }
        return sClassName;
    }

    /**
     * 获取对象的表记录ID号
     * 
     * @return 返回表记录的ID号
     */
    public int getId()
    {
        return this.id;
    }

    /**
     * 获得所有属性值列表(含大字段)
     * 
     * @return 返回所有属性值列表
     */
    public Hashtable<String, Object> getAllProperty()
    {
        // sTextFieldsList is set only by readFromRs, for uncached objects that have LONGVARCHAR or
        // CLOB columns. A load failure is only logged, so the returned map may still hold unloaded
        // CDBText placeholders.
        if (this.sTextFieldsList != null)// 该类型含有Text字段
        {
            try
            {
                // 初始化时已经得到文本为CDBText字段，现在将CDBText内容取出来
                this.loadTextsFromDB(true);
            }
            catch (WCMException ex)
            {	    		
				s_logger.error(I18NMessage.get(BaseObj.class , "BaseObj.label1" , "装载大字段[") + sTextFieldsList + I18NMessage.get(BaseObj.class , "BaseObj.label2" , "]信息出现异常！"), ex);
            }
        }
        return this.getProperties();
    }

    /**
     * 清空属性列表
     *
     */
    protected void clearProperties(){
    	if(this.m_hProperties != null)
    		this.m_hProperties.clear();
    }
    /**
     * 清空新建属性列表
     *
     */
    protected void clearNewProperties(){
    	// Nulling the map (not just emptying it) makes getNewProperties return null again and
    	// sends later setProperty calls to a freshly created map.
    	if(this.m_hNewProperties != null)
    		this.m_hNewProperties.clear();
    	this.m_hNewProperties = null;
    }
    /**
     * 获得新建属性列表
     *
     */
    public Hashtable<String, Object> getNewProperties() {
    	return getNewProperties(false);
    }
    /**
     * The staging map is created only when the caller asks for it to be initialised. Read-only
     * callers get null when nothing is staged.
     */
    private Hashtable<String, Object> getNewProperties(boolean _bNeedCheckInit){
    	if(this.m_hNewProperties == null && _bNeedCheckInit)
    		this.m_hNewProperties = new Hashtable<String, Object>();
    	return this.m_hNewProperties;
    }
    /**
     * 对象的属性是否被修改
     * @return <li>如果是新增对象则在属性列表存在时为true，
     * <li>如果是对象修改则检查是否存在新属性列表(等同于isModified(false))
     */
    public boolean isModified() {
    	return isModified(false);
    }
    /**
     * 对象的属性是否被修改
     * @param zDeep false/true：
     * <li>true：全面检查[深度检查]，首先判断NewProperty是否有效，再判断每个NewProperty是否与原
     * 属性值一样，一样则算未修改，否则认定已经修改
     * <li>false：简单检查，首先判断NewProperty是否有效，一有效则认定被修改(效率高)
     * @return 被修改返回true，否则返回false
     */
    public boolean isModified(boolean zDeep){
    	// In add mode, any existing property map counts as modified, even an empty one. Only a
    	// null map gives false.
    	if (this.isAddMode())
    		return this.getProperties() != null;	//如果是新增对象则默认一定被修改过
    	
    	Hashtable<String , Object> hProperties = getNewProperties();
    	if(hProperties!=null && hProperties.size()>0){
    		if(zDeep){
    			//全面检查，逐个属性比较
    			Hashtable<String , Object> oldProperties = this.getProperties(true);
    			Enumeration<String> enKeys  = hProperties.keys();
    			while(enKeys.hasMoreElements()){
    				Object oKey = enKeys.nextElement();//必须是大写
    				Object oVal = hProperties.get(oKey);//属性的新值
    				if(!(oVal.equals(oldProperties.get(oKey)))){
    					return true;
    				}
    			}
    			return false;//一个一个地比较之后值都没变... ...
    		}else{
    			//只要nNewProperties有值就认定已被修改
    			return true;
    		}
    	}
    	return false;
    }
    /**
     * 设置属性值
     * @param _properties 属性值列表
     * @return 操作成功返回true，否则返回false
     */
    public boolean setProperties(Hashtable<String, Object> _properties)
    {
        if (_properties == null)
        {
            return false;
        }
        // Merges into the existing map rather than replacing it. Keys are not uppercased here, so
        // a lowercase key put in this way cannot be found by getProperty, which uppercases the
        // name before lookup.
        this.getProperties(true).putAll(_properties);

        return true;
    }
    
    /**
     * 强制重设属性列表
     * @param _properties 属性值列表
     * @return 操作成功返回true，否则返回false
     */
    protected boolean resetProperties(Hashtable<String, Object> _properties)
    {
        if (_properties == null)
        {
            return false;
        }
        this.clearProperties();
        // Clearing first removes keys that the new map lacks; setProperties alone would keep them.
        return setProperties(_properties);
    }

    private boolean m_bGetPropertyFromNew = false;
    public boolean isGetPropertyFromNew(){
    	return m_bGetPropertyFromNew;
    }
    public void setGetPropertyFromNew(boolean _bGetPropertyFromNew){
    	// The flag can only be true on a loaded object. In add mode there is no staging map to
    	// prefer, so it is forced false.
    	this.m_bGetPropertyFromNew = _bGetPropertyFromNew && !isAddMode();
    }
    /**
     * 读取指定属性的值
     * 
     * @param _sName 属性名称
     * @return 返回指定属性值
     */
    public Object getProperty(String _sName)
    {
        if ((_sName == null) || getProperties() == null)
        {
            return null;
        }

        // Every write path stores keys in uppercase, so lookups are uppercased to match: "title"
        // finds TITLE.
        _sName = _sName.toUpperCase();
        Object objValue = null;
        // When the flag is on, a staged value wins over the stored one. A staged NullValue is not
        // null, so it does not fall back to the stored value and ends as null below.
        if(m_bGetPropertyFromNew && m_hNewProperties != null)
        	objValue = m_hNewProperties.get(_sName);
        if(objValue == null)
        	objValue = m_hProperties.get(_sName);

        if (objValue == null || objValue instanceof NullValue){
            return null;
        }
        // An unloaded CDBText triggers loadTextsFromDB(false), which reloads every unloaded text
        // column in one query. The value is then re-read from the main map. A failure is printed
        // and the property reads as null.
        if (objValue instanceof CDBText)
        {// 文本字段
            // 判断大字段是否装入
            if (!((CDBText) objValue).isLoaded())
            {// 如果没装载，去数据库装载
                try
                {
                    if (loadTextsFromDB(false))//直接装载，不进行检查
                    {
                        objValue = getProperties().get(_sName.toUpperCase());
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace(System.err);
                    objValue = null;
                }
            }
        }
        return objValue;
    }
    public Object getNewProperty(String _sName)
    {
        // Reads only the staging map and never loads text content, so a staged CDBText comes back
        // exactly as it was set.
        if ((getNewProperties() == null) || (_sName == null))
        {
            return null;
        }
        _sName = _sName.toUpperCase();
        Object value = getNewProperties().get(_sName);
        if (value instanceof NullValue) {
            return null;
        }else{
        	return value;
        }
    }
    /**
     * 读取指定属性的值
     * 
     * @param _sName 属性名称
     * @return 返回指定属性的字符串值
     */
    public String getPropertyAsString(String _sName)
    {
        Object objValue = getProperty(_sName);
        if (objValue == null)
        {
            return null;
        }
        return objValue.toString();
    }

    /**
     * 根据修改方式获取最终值（如果是Add模式等同于getPropertyAsString(String _sName)，否则取新属性值）
     * 返回一个缺省值为null的对象
     * @param _sName
     * @return
     */
    public String getFinalPropertyAsString(String _sName)
    {
        return getFinalPropertyAsString(_sName, null);
    }

    /**
     * 根据修改方式获取最终值（如果是Add模式等同于getPropertyAsString(String _sName,String _sDefaultValue)，否则取新属性值）
     * 返回一个自定义缺省值的对象
     * @param _sName
     * @param _sDefaultValue
     * @return
     */
    public String getFinalPropertyAsString(String _sName, String _sDefaultValue)
    {
    	if(isAddMode())
    		return getPropertyAsString(_sName, _sDefaultValue);
    		// When not in add mode, only the staged value is used, passed through
    		// CMyString.showNull with the default. The stored value is never consulted: a loaded
    		// object with stored TITLE and nothing staged does not return that stored TITLE.
    		return CMyString.showNull(getNewPropertyAsString(_sName), _sDefaultValue);
    }

    /**
     * 读取指定属性的值
     * 
     * @param _sName 属性名称
     * @return 返回指定属性的字符串值
     */
    public String getPropertyAsString(String _sName, String _sDefaultValue)
    {
        Object objValue = getProperty(_sName);
        if (objValue == null)
        {
            return _sDefaultValue;
        }
		// A CMyDateTime whose isNull() is true counts as missing and yields the default, not its
		// toString text.
		if (objValue instanceof CMyDateTime) {
			if (((CMyDateTime) objValue).isNull()) {
				return _sDefaultValue;
			}
		}
        return objValue.toString();
    }

    /**
     * 判断指定属性是否存在
     * 
     * @param _sName 属性名称
     * @return 如果属性存在返回true，否则返回false
     */
    public boolean containsProperty(String _sName)
    {
        if ((_sName == null) || (getProperties() == null))
        {
            return false;
        }
        // Only the main map is checked. A key stored as a NullValue still counts as present.
        return getProperties().containsKey(_sName.toUpperCase());
    }

    /**
     * 判断指定属性是否存在
     * 
     * @param _sName 属性名称
     * @return 如果属性存在返回true，否则返回false
     */
    public boolean containsNewProperty(String _sName)
    {
        if ((_sName == null) || (getNewProperties() == null))
        {
            return false;
        }
        return getNewProperties().containsKey(_sName.toUpperCase());
    }

    /**
     * 读取指定属性的值
     * 
     * @param _sName 属性名称
     * @return 返回指定属性的CMyDateTime对象
     */
    public CMyDateTime getPropertyAsDateTime(String _sName)
    {
        Object objValue = getProperty(_sName);

        // Never returns null: a missing value gives a fresh CMyDateTime, and a string that fails
        // to parse is printed and also gives a fresh one.
        if (objValue instanceof CMyDateTime)
        {
            return (CMyDateTime) objValue;
        }
        CMyDateTime dtValue = new CMyDateTime();
        if (isNullValue(objValue))
        {
            return dtValue;
        }

        try
        {
            dtValue.setDateTimeWithString(objValue.toString());
            return dtValue;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return new CMyDateTime();
        }
    }

    /**
     * 提取指定属性的值
     * 
     * @param _sName 属性名称
     * @param _lDefault 缺省的属性值
     * @return 返回制定属性的long型值，如果属性不存在则返回_lDefault
     */
    public long getPropertyAsLong(String _sName, long _lDefault)
    {
        Object objValue = getProperty(_sName);
        if (isNullValue(objValue))
        {
            return _lDefault;
        }
        else
        {
            // Numbers are truncated (a Double 2.9 gives 2). Any other value is parsed from its
            // text, and a non-numeric string throws NumberFormatException out of this method.
            if (objValue instanceof Number)
            {
                return ((Number) objValue).longValue();
            }
            else
            {
                return Long.parseLong(objValue.toString());
            }
        }
    }

    /**
     * 获取指定属性的int值
     * 
     * @param _sName 属性名称
     * @param _nDefault 当属性值为null时的缺省值
     * @return 返回指定属性的int值，如果属性不存在则返回_nDefault
     */
    public int getPropertyAsInt(String _sName, int _nDefault)
    {
        Object objValue = getProperty(_sName);
        if (isNullValue(objValue))
        {
            return _nDefault;
        }
        else
        {
            // intValue keeps only the low 32 bits, so a stored Long of 4294967297 reads as 1.
            // Non-numeric text throws NumberFormatException here as well.
            if (objValue instanceof Number)
            {
                return ((Number) objValue).intValue();
            }
            else
            {
                return Integer.parseInt(objValue.toString());
            }
        }
    }

    /**
     * 检查是否是有效的空对象
     * 
     * @param objValue 对象值
     * @return 如果为空返回true，否则返回false。
     */
    private boolean isNullValue(Object objValue)
    {
        return ((objValue == null) || (objValue instanceof NullValue));
    }

    /**
     * 获取指定属性的boolean值
     * 
     * @param _sName 属性名称
     * @param _bDefault 缺省值
     * @return 返回指定属性的boolean值，如果属性不存在则返回_bDefault
     */
    public boolean getPropertyAsBoolean(String _sName, boolean _bDefault)
    {
        // The default is mapped to 1 or 0 before the lookup. Any nonzero stored number reads as
        // true, so a Long 2 gives true.
        int nValue = getPropertyAsInt(_sName, _bDefault ? 1 : 0);
        return (nValue != 0);
    }

    /**
     * 从数据库中装载大字段信息到属性列表中
     * 
     * @param _bCheckIfNeedLoad 是否检查大字段是否已被装载
     * @return 如果处理成功返回true，否则返回false
     *  
     */
    protected boolean loadTextsFromDB(boolean _bCheckIfNeedLoad) throws WCMException
    {
        try
        {
            // With the check on, the first name in the comma list is probed. For "BODY,NOTE" the
            // probe is BODY, and if it is loaded the others are assumed loaded too. getProperty on
            // an unloaded CDBText already calls loadTextsFromDB(false), so the probe may do the
            // load itself.
            String _sTextFields = null;
            if (_bCheckIfNeedLoad)
            {
                int nPos = sTextFieldsList.indexOf(',');
                String sTextField = (nPos > 0) ? sTextFieldsList.substring(0, nPos) : sTextFieldsList;
                try{
	                CDBText dbText = (CDBText) this.getProperty(sTextField);
	                if (dbText != null && dbText.isLoaded()) {
	                    return true;
	                }
                }catch(Exception ex){
                	return false;
                }
                _sTextFields = sTextFieldsList;
            }
            else
            {// 不检查，直接收集所有未装载的大字段
                // Gathers every unloaded CDBText key in the main map, then drops the trailing
                // comma. For unloaded BODY and NOTE the list becomes "BODY,NOTE" (in Hashtable
                // order). An empty list returns false without a query.
                StringBuffer sFieldsList = new StringBuffer(20);
                Enumeration enKeys = ((Hashtable) getProperties()).keys();
                String sKey = "";
                Object objValue = null;
                while (enKeys.hasMoreElements())
                {
                    sKey = (String) enKeys.nextElement();
                    objValue = getProperties().get(sKey);
                    if ((objValue != null) && (objValue instanceof CDBText) && !((CDBText) objValue).isLoaded())
                    {
                        sFieldsList.append(sKey + ",");
                    }
                }
                if (sFieldsList.toString().length() <= 0)
                {
                    return false;
                }
                _sTextFields = sFieldsList.substring(0, sFieldsList.toString().length() - 1);
            }
            return loadTextsFromDB(_sTextFields);
        }
        catch (Exception ex)
        {
            // Every failure, including a WCMException from the query below, is rewrapped with code
            // 40 and this class name.
            throw new WCMException(40, I18NMessage.get(BaseObj.class , "BaseObj.label3" , "装载大文本字段时失败(") + this.getClass().getName() + "loadTextFromDB)", ex);
        }
    }

    /**
     * 从数据库中装载大字段信息到属性列表中
     * 
     * @param _sTextFields 用逗号分隔的大字段名称列表
     * @return 如果处理成功返回true，否则返回false
     */
    protected boolean loadTextsFromDB(String _sTextFields) throws WCMException{
    	Connection oConn = null;
        java.sql.ResultSet rsData = null;
        boolean bOk = false;
        java.sql.PreparedStatement oStmt = null;
        String strSQL = null;
        // The select list is the id column plus the requested fields. It goes through
        // CMyString.filterForSQL2 before being joined into the SQL, and the id itself is bound as
        // a parameter.
        String strSelect = CMyString.filterForSQL2(this.getIdFieldName() + "," + _sTextFields);
        try
        {
            strSQL = "select " + strSelect + " from " + getDbTableName() + " where " + getIdFieldName() + "=?";
            oConn = getDBManager().getConnection();
            oStmt = oConn.prepareStatement(strSQL);
            oStmt.setInt(1, this.id);
            rsData = oStmt.executeQuery();
            // Only the first row is read. Each named field becomes a new CDBText filled from that
            // row and replaces the entry in the main map under the name as given. Callers pass the
            // uppercase keys taken from the map. If no row is found, the method returns false and
            // leaves the map unchanged.
            if (rsData.next())
            {
                StringTokenizer stFields = new StringTokenizer(_sTextFields, ",");
                String sField = "";
                while (stFields.hasMoreElements())
                {
                    sField = (String) stFields.nextElement();
                    CDBText dbText = new CDBText(getDBManager().getDBType());
                    
                    dbText.readFromRs(rsData, sField);
                    
                    this.getProperties(true).put(sField, dbText);
                }
                bOk = true;
            }
            rsData.close();
            return bOk;
        }
        catch (Exception ex)
        {
            throw new WCMException(40, I18NMessage.get(BaseObj.class , "BaseObj.label4" , "装载大文本字段时失败(SQL=") + strSQL + ")", ex);
        }
        finally
        {
        	try
        	{
        		if (oStmt != null)
        		{
        			oStmt.close();
        		}
        	}
        	catch (Exception e)
        	{
        		e.printStackTrace();
        	}
        	if (oConn != null) {
				// The connection goes back to the pool on every path, including the rethrow above.
				this.getDBManager().freeConnection(oConn);
			}
        }
    }

    /**
     * 刷新属性值,自动发集群广播操作
     * 
     * @param _sName 属性名称
     * @param _oValue 属性值
     * @return 如果处理成功返回true，否则返回false
     * @throws WCMException 异常
     */
    public boolean refreshProperty(String _sName, Object _oValue) throws WCMException
    {
        return this.refreshProperty(_sName, _oValue, true);
    }

    /**
     * 刷新属性值
     * 
     * @param _sName 属性名称
     * @param _oValue 属性值
     * @param _bSendMsgOfCluster  是否要发集群广播操作
     * @return 如果处理成功返回true，否则返回false
     * @throws WCMException 异常
     */
    public boolean refreshProperty(String _sName, Object _oValue, boolean _bSendMsgOfCluster) throws WCMException
    {
        if (_sName == null)
        {
            throw new WCMException(10, I18NMessage.get(BaseObj.class , "BaseObj.label5" , "属性名称为空(") + this.getClass().getName() + ".refreshProperty)");
        }
        // Unlike setProperty, this writes straight into the main map even on a loaded object.
        // Nothing is staged, so update() does not persist the value. Validation still runs
        // regardless of m_bCheckPropertyValid.
        _sName = _sName.toUpperCase();
        checkPropertyValid(_sName, _oValue);

        this.getProperties(true).put(_sName, _oValue);
        
        //发集群广播操作
        if(_bSendMsgOfCluster && isCached() && (_oValue instanceof Long)){
	        try {
	        		IClusterMsgCenter clusterMsgCenter = (IClusterMsgCenter)DreamFactory.createObjectById("IClusterMsgCenter");
	        		//　wcmType, long id, String sPropName, long nNewValue 
	        		String[]	pParameters	= { String.valueOf(getWCMType()), getKey().toString() , _sName,  _oValue.toString() };
	        		clusterMsgCenter.send( "PO.RP", pParameters );//PO.RP设置对应集群广播操作ID
	        	} catch (Exception e) {
	        		throw new WCMException("集群广播消息失败！", e);
	        	}
        }
        
        // The cache manager is refreshed after the broadcast, so a broadcast failure skips this
        // refresh.
        if(isCached())
        	getCachedPOMgr().refreshCache(this);

        return true;
    }

    /**
     * 刷新属性值
     * 
     * @param _sName 属性名称
     * @param _lValue 属性值
     * @return 如果处理成功返回true，否则返回false
     * @throws WCMException 异常
     */
    public boolean refreshProperty(String _sName, long _lValue) throws WCMException
    {
        return this.refreshProperty(_sName, new Long(_lValue));
    }

    /**
     * 刷新属性值
     * 
     * @param _sName 属性名称
     * @param _bValue 属性值
     * @return 如果处理成功返回true，否则返回false
     * @throws WCMException 异常
     */
    public boolean refreshProperty(String _sName, boolean _bValue) throws WCMException
    {
        // Booleans are stored as Long 1 or 0, which keeps them eligible for the cluster broadcast
        // above.
        return this.refreshProperty(_sName, new Long(_bValue ? 1 : 0));
    }
    /**
     * 刷新属性信息
     * @param _newObj 对象实例
     */
    public void refreshProperty(BaseObj _newObj){
    	// Copies the other object's staged values into this object's main map, with no validation
    	// or broadcast. getNewProperties(true) creates an empty staging map on the other object if
    	// it had none.
    	this.getProperties(true).putAll(_newObj.getNewProperties(true));
    }

    /**
     * 检查属性值有效性
     * 1.整数型(TINYINT\SMALLINT\INTEGER\BIGINT\NUMERIC\DECIMAL)的属性值(java.lang.Number)<br/>
     * 2.字符串(CHAR\VARCHAR)的属性值(java.lang.String)<br/>
     * 3.大字段(LONGVARCHAR\CLOB)的属性值(CDBText)<br/>
     * 4.时间型(TIMESTAMP\TIME\DATE)的属性值(CMyDateTime)<br/>
     * 
     * @param _sName 属性名称
     * @param _oValue 属性值
     * @return 如果属性数值类型合法返回true，否则返回false
     * @throws WCMException
     */
    private boolean checkPropertyValid(String _sName, Object _oValue) throws WCMException
    {
        // A null or NullValue always passes, even for a NOT NULL column. Nullability is checked
        // only for empty strings, null dates and null texts below.
        if (isNullValue(_oValue))
        {
            return true;//属性值为空(null/无传入属性值)
        }
        // Column metadata comes from DBManager by table and uppercase name. A name that is not a
        // column of the table fails with 1101.
        FieldInfo fi = this.getDBManager().getFieldInfo(this.getDbTableName(), _sName);
        if (fi == null)
        {
            throw new WCMException(1101, I18NMessage.get(BaseObj.class , "BaseObj.label6" , "属性") + _sName + I18NMessage.get(BaseObj.class , "BaseObj.label7" , "在对象中不存在(") + this.getClass().getName() + ".setProperty)");
        }
        boolean blTypeValid = false;
		boolean blValueValid = true;
		switch (fi.getDataType().getType()) {
			case Types.CHAR:
			case Types.VARCHAR:
				// Strings: an empty string is allowed only if the column is nullable. Otherwise
				// the length must fit a nonzero declared length: for VARCHAR(10), "hello" passes
				// and an 11-character value fails with 1104.
				blTypeValid = (_oValue instanceof String);
				if (blTypeValid) {
					int nLen = ((String) _oValue).length();
					if (nLen == 0) {
						blValueValid = fi.isNullable();
					} else {
						blValueValid = (fi.getDataLength() == 0) ? true : nLen <= fi
								.getDataLength();
					}
				}
				break;
			case Types.FLOAT:
			case Types.DOUBLE:
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.BIGINT:
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.TINYINT:
				// Numeric columns only check that the value is a Number. Scale, precision and
				// range are not checked, so a Double passes for an INTEGER column.
				blTypeValid = (_oValue instanceof Number);
				break;				
				
			case Types.TIMESTAMP:
			case Types.TIME:
			case Types.DATE:
				blTypeValid = (_oValue instanceof CMyDateTime);
				if(blTypeValid)
					blValueValid = fi.isNullable() ? true : !((CMyDateTime)_oValue).isNull();			
				break;
				
			case Types.CLOB:
			case Types.LONGVARCHAR:
				blTypeValid = (_oValue instanceof CDBText);
				if(blTypeValid)
					blValueValid = fi.isNullable() ? true : !((CDBText)_oValue).isNull();
				break;
			// Any SQL type not listed above rejects every non-null value with 1103.
			default:
				blTypeValid = false;
		}
        if (!blTypeValid)
        {
        	String sValueClassName = "null";
        	if( _oValue != null )
        	{
        		sValueClassName = _oValue.getClass().getName();
        	}
            throw new WCMException(1103, I18NMessage.get(BaseObj.class , "BaseObj.label8" , "属性类型不匹配：") + _sName + I18NMessage.get(BaseObj.class , "BaseObj.label9" , "应为") + fi.getDataTypeName() + I18NMessage.get(BaseObj.class , "BaseObj.label10" , "型[TypeId=") + fi.getDataType().getType() + "][Value.class=" + sValueClassName + "]" );
        }

        if (!blValueValid)
        {
            throw new WCMException(1104, CMyString.format(I18NMessage.get(BaseObj.class , "BaseObj.label11" , "属性{0}值[{1}]不满足限制要求({2})") , new String[] { _sName, _oValue.toString(), this.getClass().getName() }));
        }
        return true;
    }
    /**
     * 设置属性值
     * 
     * @param _sName 属性名称
     * @param _lValue 属性值
     * @return 如果处理成功返回true，否则返回false
     */
    public boolean setProperty(String _sName, long _lValue) throws WCMException
    {
        return this.setProperty(_sName, new Long(_lValue));
    }

    /**
     * 设置属性值
     * 
     * @param _sName 属性名称
     * @param _bValue 属性值
     * @return 如果处理成功返回true，否则返回false
     */
    public boolean setProperty(String _sName, boolean _bValue) throws WCMException
    {
        return this.setProperty(_sName, new Long(_bValue ? 1 : 0));
    }

    /**
     * 设置属性值
     * 
     * @param _sName 属性名称
     * @param _oValue 属性值
     * @param _bCheckPropValid 是否校验属性值
     * @return 如果处理成功返回true，否则返回false
     */
    public boolean setProperty(String _sName, Object _oValue, boolean _bCheckPropValid) throws WCMException
    {
    	//Integer类型的值统一转换为Long
    	Object oValue = _oValue;
    	// Integers are widened to Long so stored values match what readFromRs produces and bind
    	// through setLong. Short, Byte and other Number types are left as they are.
    	if(_oValue != null && _oValue instanceof Integer)
        	oValue = new Long(((Integer)_oValue).intValue());
    	
        // The name must be non-null. In add mode the value goes into the main map, otherwise into
        // the staging map. A null becomes a NullValue of the column's type because Hashtable
        // rejects null values, and setParameters binds it as setNull.
        _sName = _sName.toUpperCase();
        // Both the object-wide flag and the caller's flag must be true for validation to run.
        if (m_bCheckPropertyValid && _bCheckPropValid)
        {
            checkPropertyValid(_sName, oValue);
        }

        (this.isAddMode() ? this.getProperties(true) : getNewProperties(true)).put(_sName, oValue == null ? makeNullValue(_sName) : oValue);
        return true;
    }
    /**
     * 根据字段名称构造一个空值
     * @param _sName
     * @return
     */
    private Object makeNullValue(String _sName) throws WCMException{
    	// Needs column metadata even when validation is off, so a null for an unknown column still
    	// fails with 1101.
    	FieldInfo fi = this.getDBManager().getFieldInfo(this.getDbTableName(), _sName);
        if (fi == null)
        {
            throw new WCMException(1101, I18NMessage.get(BaseObj.class , "BaseObj.label6" , "属性") + _sName + I18NMessage.get(BaseObj.class , "BaseObj.label7" , "在对象中不存在(") + this.getClass().getName() + ".setProperty)");
        }
		return new NullValue(fi.getDataType().getType());
    }
    /**
     * 设置属性值
     * 
     * @param _sName 属性名称
     * @param _oValue 属性值
     * @return 如果处理成功返回true，否则返回false
     */
    public boolean setProperty(String _sName, Object _oValue) throws WCMException
    {
        return setProperty(_sName, _oValue, true);
    }

    /**
     * 删除属性值
     * 
     * @param _sName 属性名称
     * @return 如果对象属性列表中没有对应属性，则返回null<br/>
     * <li>增加模式,直接尝试删除;
     * <li>存在修改属性列表,直接移除修改属性;
     * <li>缓冲对象,直接返回null;
     * <li>非缓冲对象,直接尝试删除;<br/>
     * 返回值是原值
     */
    public Object removeProperty(String _sName){
    	// In add mode the key is removed from the main map. On a loaded object, only the staged
    	// key is removed when a staging map exists. A cached object with nothing staged keeps its
    	// stored values and returns null. An uncached one loses the stored key.
    	if(_sName==null)
    		return null;
        _sName = _sName.toUpperCase();
        if(isAddMode()){
        	return this.getProperties().remove(_sName);
        } else {
        	if(this.getNewProperties() != null){
        		return this.getNewProperties().remove(_sName);
        	}else{
        		if(this.isCached()){//缓冲对象
        			return null;
        		} else {//非缓冲对象
        			return this.getProperties().remove(_sName);
        		}
        	}
        }
    }

    /**
     * 设置文本字段值
     * 
     * @param _sName 属性名称
     * @param _sText 文本内容
     * @return 如果处理成功返回true，否则返回false
     */
    public boolean setTextProperty(String _sName, String _sText) throws WCMException
    {
        // Wraps the text in a CDBText for the current database type so it passes the CLOB or
        // LONGVARCHAR type check.
        return this.setProperty(_sName, new CDBText(this.getDBManager().getDBType(), _sText));
    }

    /**
     * 根据属性值的类型构造属性值的对象实例后再设置到属性列表中
     * 
     * @param _sName 属性名称
     * @param _sValue 属性值
     * @return 如果处理成功返回true，否则返回false
     */
    public boolean setPropertyWithString(String _sName, String _sValue) throws WCMException
    {
        // Validation is skipped because the string has already been converted to the column's
        // type. Conversion failures surface as 1103 from transformStringToObject.
        return this.setProperty(_sName, transformStringToObject(_sName, _sValue), false);
    }

    /**
     * 根据属性类型把字符串转换为正确的对象类型
     * 
     * @param _sFieldName 属性名称
     * @param _sValue 属性值
     * @return 返回属性类型
     */
    private Object transformStringToObject(String _sFieldName, String _sValue) throws WCMException
    {
        // A null string returns null, which setProperty then turns into a NullValue of the column
        // type.
        if (_sValue == null)
        {
            return null;
        }
        FieldInfo fi = this.getDBManager().getFieldInfo(this.getDbTableName(), _sFieldName);
        if (fi == null)
        {
            throw new WCMException(1101, I18NMessage.get(BaseObj.class , "BaseObj.label6" , "属性") + _sFieldName + I18NMessage.get(BaseObj.class , "BaseObj.label13" , "在表[") + getDbTableName() + I18NMessage.get(BaseObj.class , "BaseObj.label14" , "]对象中不存在(") + this.getClass().getName() + ".setProperty)");
        }
        int nType = fi.getDataType().getType();
        // An empty string becomes NullValue only for the listed numeric types. For VARCHAR it
        // stays "". TINYINT is not in the list, so "" for a TINYINT column reaches new Long("")
        // and fails with 1103.
        if(isNullValue(_sValue, nType))
        	return new NullValue(nType);//可空，致空处理
        Object oValue = _sValue;
        try
        {
            switch (nType)
            {
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
            	// Whitespace is trimmed before parsing: " 42 " becomes Long 42. A value out of
            	// long range throws and is reported as 1103.
            	_sValue = _sValue.trim();
                oValue = new Long(_sValue);
                break;
            case Types.DECIMAL:
            case Types.NUMERIC:
            	_sValue = _sValue.trim();
                // Scale 0 gives a Long, otherwise a Double. With scale 2, "3.50" becomes 3.5; with
                // scale 0, "3.5" fails Long parsing and raises 1103.
                if (fi.getDataScale() == 0)
                {
                    oValue = new Long(_sValue);
                }
                else
                {
                    oValue = new Double(_sValue);
                }
                break;
            case Types.FLOAT:
            case Types.DOUBLE:
            	_sValue = _sValue.trim();
                oValue = new Double(_sValue);
                break;
            case Types.CHAR:
            case Types.VARCHAR:
                oValue = _sValue == null ? "" : _sValue;
                break;
            case Types.CLOB:
            case Types.LONGVARCHAR:
                oValue = new CDBText(this.getDBManager().getDBType(), _sValue);
                break;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                // After trimming, a non-empty value is parsed by CMyDateTime. An all-blank value
                // leaves a CMyDateTime that was never set.
                _sValue = _sValue.trim();
                oValue = new CMyDateTime();
                if (_sValue != null && _sValue.trim().length() > 0)
                {
                    ((CMyDateTime) oValue).setDateTimeWithString(_sValue.trim());
                }
                break;
            default:
                oValue = _sValue == null ? "" : _sValue;
                break;
            }
        }
        catch (Exception ex)
        {
            throw new WCMException(1103, I18NMessage.get(BaseObj.class , "BaseObj.label15" , "无效的属性值(") + _sFieldName + I18NMessage.get(BaseObj.class , "BaseObj.label16" , "):类型应为") + fi.getDataTypeName() + "(" + this.getClass().getName() + ".setProperty)" + "; nType=" + nType, ex);
        }
        return oValue;
    }
    /**
     * 空字符串可转换为空值的数字类型：INTEGER、NUMERIC、DOUBLE、SMALLINT、FLOAT、BIGINT、DECIMAL
     */
    private static final int[] TYPES_ALLOW_NULL = new int[] {
    												 Types.INTEGER, Types.NUMERIC, Types.DOUBLE, Types.SMALLINT,
    	 											 Types.FLOAT, Types.BIGINT, Types.DECIMAL
    	 											};
    /**
     * Any non-empty string, even a single space, is not treated as null. For INTEGER, " " passes
     * here, then trims to "" and fails Long parsing with 1103.
     */
    private boolean isNullValue(String _sValue, int nType) {
    	if (_sValue != null && _sValue.length() > 0 )//非空字符串
    		 return false;
    	for (int i = 0; i < TYPES_ALLOW_NULL.length; i++) {
			if( nType == TYPES_ALLOW_NULL[i] )
			{
				return true;
			}
		}
    	return false;
	}

    /**
     * 把对象的属性@Attribute, 重新格式化为特定的AttributeString结构，以便于后继处理
     * 
     * @return 返回对象扩展属性的AttributesString结构
     */
    public AttributesString getAttributesString()
    {
        // Wraps the stored Attribute value. A missing value becomes an empty string rather than
        // null.
        String sAttribute = getAttribute();
        return new AttributesString(sAttribute);
    }
    
    public AttributesString getNewAttributesString(){
    	String sAttribute = this.getNewAttribute();
        return new AttributesString(sAttribute);
   }
    
    public String getAttribute()
    {   	
		// Reads the stored value through getProperty, so on a loaded object with nothing staged
		// this is the database value. The value is cast to String.
		if (getProperty("Attribute") == null) {
			return "";
		} else {
			return (String) getProperty("Attribute");
		}  	
    }
    
    public String getNewAttribute()
    {   	
		// Reads only the staging map, so on a loaded object without a staged Attribute this is "".
		if (getNewPropertyAsString("Attribute") == null) {
			return "";
		} else {
			return getNewPropertyAsString("Attribute");
		}  	
    }

    /**
     * 从对象的属性@Attribute中提取一个子属性的值
     * 
     * @param _sName 属性名称
     * @return 返回子属性值
     */
    public String getAttributeValue(String _sName)
    {
        AttributesString aAttributesString = getAttributesString();
        if (aAttributesString == null)
        {
            return "";
        }
        return aAttributesString.getAttributeValue(_sName);
    }
    
   public String getNewAttributeValue(String _sName)
   {
	    AttributesString aAttributesString = getNewAttributesString();
        if (aAttributesString == null)
        {
            return "";
        }
        return aAttributesString.getAttributeValue(_sName);
   }
    
    /**
     * 设置对象的属性@attribute
     * 
     * @param _attribute 属性值
     * @return 如果处理成功返回true，否则返回false
     */
    public boolean setAttribute(String _attribute) throws WCMException
    {
        // Goes through setProperty with validation, so on a loaded object the new value is staged,
        // not stored.
        return this.setProperty("Attribute", _attribute);
    }
    
    /**
     * 设置对象的属性@attribute
     * 
     * @param _attribute 属性值
     * @return 如果处理成功返回true，否则返回false
     */
    public boolean setAttribute(AttributesString _attribute) throws WCMException
    {
        if (_attribute == null)
        {
            throw new WCMException(10, I18NMessage.get(BaseObj.class , "BaseObj.label17" , "无效的扩展属性对象(") + this.getClass().getName() + ".setAttribute)");
        }
        return this.setAttribute(_attribute.toString());
    }

    /**
     * 设置对象的属性@attribute中的子属性值
     * 
     * @param _sName 属性名称
     * @param _sValue 属性值
     * @return 如果处理成功返回true，否则返回false
     * @throws WCMException 
     */
    public boolean setAttribute(String _sName, String _sValue) throws WCMException
    {
        // Starts from the stored attributes. On a loaded object a staged ATTRIBUTE replaces them,
        // so repeated calls before update() build on each other: setting b and then c stages both,
        // not just c.
        AttributesString aAttributesString = getAttributesString();
        if(!isAddMode()){
        	String sTemp = (String)getNewProperty("ATTRIBUTE");
            if(sTemp !=null){
            	aAttributesString.setAttributes(sTemp);
            }
        }
        aAttributesString.putAttributeValue(_sName, _sValue);
        return setAttribute(aAttributesString);
    }

    /**
     * 获取Web对象的创建时间
     * 
     * @return 返回Web对象的创建时间
     */
    public CMyDateTime getCrTime()
    {
        // The cast assumes CRTIME holds a CMyDateTime. A missing CRTIME returns null.
        return (CMyDateTime) this.getProperty("CRTIME");
    }

    /**
     * 设置Web对象的当前时间
     * 
     * @return 如果处理成功返回true，否则返回false
     * @throws WCMException 
     */
    protected boolean setCrTime() throws WCMException
    {
        // Goes through setProperty, so the time is validated against the column and staged on
        // loaded objects.
        return this.setProperty("CRTIME", CMyDateTime.now());
    }

    /**
     * 判断对象是否有效
     * 
     * @return 如果对象有效返回true，否则返回false
     */
    public boolean isValidInstance()
    {
        // Only an object read from the database (not in add mode) with a positive id is valid.
        // reload and delete do nothing otherwise.
        return (bAddMode == false) && (id > 0);
    }

    /**
     * 判断对象是否处于添加模式
     * 
     * @return 如果处于添加模式返回TRUE，否则返回false
     */
    public boolean isAddMode()
    {
        return bAddMode;
    }

    /**
     * 从JDBC的ResultSet对象中读取对象的各个属性信息
     * 
     * @param _rsData JDBC数据对象
     * @param _rsmdData 字段元信息
     */
    public final void readFromRs(java.sql.ResultSet _rsData, java.sql.ResultSetMetaData _rsmdData) throws WCMException{
    	// Uses the subclass's id column to take the id from the row.
    	this.readFromRs(_rsData, _rsmdData, getIdFieldName());
    }
    /**
     * 从JDBC的ResultSet对象中读取对象的各个属性信息
     * 
     * @param _rsData JDBC数据对象
     * @param _rsmdData 字段元信息
     * @param  _sIdName ID属性名称
     */
    public final void readFromRs(java.sql.ResultSet _rsData, java.sql.ResultSetMetaData _rsmdData, String _sIdName) throws WCMException
    {
        try
        {
            if (_rsData == null)
            {
                return;
            }

            int i;
            Object objValue = null;
            // The row's own metadata is used when the caller passes none.
            ResultSetMetaData rsmdData = _rsmdData != null ? _rsmdData : _rsData.getMetaData();

            String sFieldName = "";
            int nColCount = rsmdData.getColumnCount();
            for (i = 1; i <= nColCount; i++)
            {
                // Column labels become keys, so an alias in the SELECT becomes the property name,
                // uppercased.
                sFieldName = rsmdData.getColumnLabel(i).toUpperCase();
                objValue = null;
                switch (rsmdData.getColumnType(i))
                {
                case java.sql.Types.BIGINT:
                case java.sql.Types.SMALLINT:
                case java.sql.Types.TINYINT:
                case java.sql.Types.INTEGER:
                    // wasNull leaves objValue null for SQL NULL. Such columns are skipped below,
                    // so an earlier value under that key survives a reload.
                    long lValue = _rsData.getLong(i);
                    if (!_rsData.wasNull())
                    {
                        objValue = new Long(lValue);
                    }
                    break;
                case java.sql.Types.DECIMAL:
                case java.sql.Types.NUMERIC:
                    // Scale decides the Java type: NUMERIC(10,0) gives a Long, NUMERIC(10,2) gives
                    // a Double.
                    int nScale = rsmdData.getScale(i);
                    if(nScale<=0){
                    	long clValue = _rsData.getLong(i);
                        if (!_rsData.wasNull())
                        {
                            objValue = new Long(clValue);
                        }
                    }else{
                        Double dbValue = new Double(_rsData.getDouble(i));
                        if (!_rsData.wasNull())
                        {
                        	objValue = dbValue;
                        }
                    }
                    break;
                case java.sql.Types.DOUBLE:
                    double dValue = _rsData.getDouble(i);
                    if (!_rsData.wasNull())
                    {
                        objValue = new Double(dValue);
                    }
                    break;
                case java.sql.Types.TIMESTAMP:
                case java.sql.Types.TIME:
                case java.sql.Types.DATE:
                    // Date columns always produce a CMyDateTime object, so they are never skipped
                    // by the null check below.
                    objValue = new CMyDateTime();

                    ((CMyDateTime) objValue).setDateTimeWithRs(_rsData, i);
                    break;

                case java.sql.Types.LONGVARCHAR:
                case java.sql.Types.CLOB:
                    // Text columns get a CDBText placeholder. Content is read now only after
                    // setLoadText(true) or for cached types. Uncached objects record the column
                    // name so getAllProperty and getProperty can load it later.
                    objValue = new CDBText(this.getDBManager().getDBType());
                    if (this.bIsLoadText || this.isCached())
                    {
                        ((CDBText) objValue).readFromRs(_rsData, i);
                    }
                    if (!this.isCached())
                    {
                        this.sTextFieldsList = (this.sTextFieldsList == null ? "" : (this.sTextFieldsList + ",")) + sFieldName;
                    }
                    break;

                case java.sql.Types.CHAR:
                case java.sql.Types.VARCHAR:
                    objValue = _rsData.getString(i);
                    break;
                default:
                    // Types not handled above (FLOAT and REAL, for example) are stored as whatever
                    // object the driver returns.
                    objValue = _rsData.getObject(i);
                    break;
                }
                if (objValue == null) {
                	continue;
                }
                // loadById(..., true) sets this flag so a row goes into the staging map instead of
                // the main map.
                if(m_bLoadNewPropertyById)
                	this.getNewProperties(true).put(sFieldName, objValue);	
                else
                	this.getProperties(true).put(sFieldName, objValue);	
            }
            if(!m_bLoadNewPropertyById){//加载到新属性列表时不改变ID和添加模式
	            // If the id column was not selected and no earlier value exists in the main map,
	            // the id becomes 0.
	            this.id = this.getPropertyAsInt(_sIdName, 0);
	            this.bAddMode = false;
            }
        }
        catch (java.sql.SQLException ex)
        {
            // SQL errors map to code 40, CMyException to 1 and anything else to 0, all with the
            // same message.
            throw new WCMException(40, I18NMessage.get(BaseObj.class , "BaseObj.label18" , "从数据库中读取对象信息时出错(") + this.getClass().getName() + ".readFromRs).", ex);
        }
        catch (CMyException ex)
        {
            throw new WCMException(1, I18NMessage.get(BaseObj.class , "BaseObj.label18" , "从数据库中读取对象信息时出错(") + this.getClass().getName() + ".readFromRs).", ex);
        }
        catch (Exception ex)
        {
            throw new WCMException(0, I18NMessage.get(BaseObj.class , "BaseObj.label18" , "从数据库中读取对象信息时出错(") + this.getClass().getName() + ".readFromRs).", ex);
        }
    }

    /**
     * 判断当前对象的ID是否等于指定ID
     * 
     * @param _id 比较的ID
     * @return 如果对象不处于添加模式且ID相等返回true，否则返回false
     */
    public boolean equals(int _id)
    {
        // An object in add mode never matches an id, even if id was set beforehand.
        return (bAddMode == false) && (id == _id);
    }

    /**
     * 比较两个对象是否相等
     * 
     * @param _another 比较的另一个对象
     * @return 如果两个对象相等返回true，否则返回false
     */
    public boolean equals(Object _another)
    {
        if (_another == null)
        {
            return false;
        }
        else if (_another == this)
        {
            return true;
        }
        else
        {
            if (_another instanceof BaseObj == false)
            {
                return false;
            }
            // An object in add mode equals only itself, since it has no persisted identity yet.
            if (bAddMode)
            {
                return false;
            }
            BaseObj anotherObj = (BaseObj) _another;
            // Two loaded objects are equal when both WCM type and id match, whatever their
            // property values.
            return this.getWCMType() == anotherObj.getWCMType() && this.id == anotherObj.getId();
        }
    }

    /**
     * 克隆对象传递属性列表
     */
    public Hashtable<String, Object> cloneProperties()
    {
        // Text columns are loaded first through getAllProperty. Hashtable.clone copies the map but
        // shares the value objects.
        Hashtable hMyProperties = this.getAllProperty();
        return hMyProperties == null ? null : (Hashtable<String, Object>) hMyProperties.clone();
    }

    /**
     * 克隆对象
     * 
     * @return 一个新的对象实例
     */
    public synchronized Object clone()
    {
        BaseObj newObj = null;
        try
        {
            // Needs an accessible no-argument constructor; any failure returns null instead of
            // throwing. The properties go into a new map on the clone, but values are shared.
            // Flags such as the text list and listener setting are not copied.
            newObj = (BaseObj) this.getClass().newInstance();
            newObj.setProperties(this.getProperties());
            newObj.setNewProperties(this.getNewProperties());
            newObj.id = this.id;
            newObj.bAddMode = this.bAddMode;
            newObj.m_bFromClone = true;
            return newObj;
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * 根据当前对象的属性值克隆出来的一个可修改的新增对象 只拷贝了属性，没拷贝ID，CrTime
     */
    public synchronized BaseObj cloneToNewObj() throws WCMException
    {
        BaseObj newObj = null;
        try
        {
            newObj = (BaseObj) this.getClass().newInstance();
        }
        catch (Exception ex)
        {
            throw new WCMException(1351, I18NMessage.get(BaseObj.class , "BaseObj.label19" , "产生当前对象实例失败！"), ex);
        }
        // Setting add mode first makes setProperties and removeProperty act on the main map.
        // Removing the id property and CRTIME, with id left at 0, makes insert() allocate a new
        // id. Text content is loaded by getAllProperty, so the copy carries it.
        newObj.bAddMode = true;
        newObj.setProperties(this.getAllProperty());
        newObj.removeProperty(getIdFieldName());
        newObj.removeProperty("CRTIME");
        return newObj;
    }

    /**
     * 根据当前对象的属性值克隆出来的一个可修改的新增对象 只拷贝了属性，没拷贝ID，CrTime
     */
    public synchronized BaseObj cloneToNewWCMObj() throws WCMException {
        return this.cloneToNewObj();
    }

    /**
     * 判断对象是否有效
     * 
     * @return 如果对象有效返回true，否则返回false
     * @throws WCMException
     */
    abstract public boolean isValid() throws WCMException;

    /**
     * 在数据库中检查指定的对象是否存在
     * 
     * @param _sCondition 过滤条件，不带Where前缀
     * @return 如果对象存在返回true，否则返回false
     */
    public boolean checkExists(String _sCondition) throws WCMException
    {
        Connection oConn = null;
        java.sql.Statement oStmt = null;
        java.sql.ResultSet rsCount = null;
        // The condition is appended as written after "where" and must be a complete SQL predicate.
        // Any count above zero means the record exists.
        String strSQL = "select count(*) from " + this.getDbTableName() + " where " + _sCondition;
        boolean blExists = false;
        try
        {
            oConn = this.getDBManager().getConnection();
            oStmt = oConn.createStatement();
            rsCount = oStmt.executeQuery(strSQL);
            rsCount.next();

            blExists = (rsCount.getInt(1) > 0);
            rsCount.close();
        }
        catch (java.sql.SQLException ex)
        {
            throw new WCMException(40, I18NMessage.get(BaseObj.class , "BaseObj.label20" , "在数据中检查对象是否存在时出错(") + this.getClass().getName() + ".checkExists)", ex);
        }
        catch (Exception ex)
        {
            throw new WCMException(0, I18NMessage.get(BaseObj.class , "BaseObj.label20" , "在数据中检查对象是否存在时出错(") + this.getClass().getName() + ".checkExists)", ex);
        }
        finally
        {
        	try
        	{
        		if (oStmt != null)
        		{
        			oStmt.close();
        		}
        	}
        	catch (Exception e)
        	{
        		e.printStackTrace();
        	}
        	if (oConn != null) {
				this.getDBManager().freeConnection(oConn);
			}
        }
        return blExists;
    }

    /**
     * 向数据库中添加新对象信息
     */
    public void insert() throws WCMException {
        // Insert needs add mode, a passing isValid() and an existing property map. Otherwise it
        // fails with 1105.
        if (isAddMode() && this.isValid() && (getProperties() != null)) {
        	Connection oConn = null;
            PreparedStatement oPreStmt = null;
            try {
                // An id is allocated only when id <= 0, then written as a Long id property through
                // setProperty. Because the object is in add mode, the id lands in the main map and
                // becomes part of the INSERT.
                this.getNextId(oConn);
                this.setProperty(getIdFieldName(), new Long(id));
                
                if (this.isEnableListener()){
                	ObjectLCMonitorServer aMonitor = ObjectLCMonitorServer.getMonitorServer();
                	// The before-add notification uses event code -1 and runs before the SQL is
                	// built, so listeners see the assigned id.
                	if (aMonitor.isDoNotify(-1, this))
                		aMonitor.notifyOnBeforeAddObj(this);
                }
                oConn = getDBManager().getConnection();
                // createInsertSQL and setParameters walk the same map. No property may be added or
                // removed between the two calls, or the placeholders and bindings go out of step.
                oPreStmt = oConn.prepareStatement(createInsertSQL());
                setParameters(oPreStmt);
                oPreStmt.executeUpdate();

                // Add mode ends before the CLOB step. updClob is called with true, so it still
                // reads the texts from the main map.
                bAddMode = false;
                if (sClobFields_toUpdate != null)
                {
                	this.updateClobFields(oConn, true);
                }
            }
            catch (SQLException ex) {
                throw new WCMException(40, I18NMessage.get(BaseObj.class , "BaseObj.label22" , "添加对象信息到数据库时失败(") + this.getClass().getName() + ".insert).", ex);
            }catch (Exception ex) {
                throw new WCMException(0, I18NMessage.get(BaseObj.class , "BaseObj.label22" , "添加对象信息到数据库时失败(") + this.getClass().getName() + ".insert).", ex);
            }
            finally {
            	if (oPreStmt != null) {
				    try {
                        oPreStmt.close();
                    } catch (Exception e) {
                    }
                }
                if (oConn != null) {
					getDBManager().freeConnection(oConn);
				}
            }

            // Cached types reload the row to pick up values the database filled in, then register
            // with the cache manager.
            if(isCached()){//如果是缓冲模式，必须载入数据库
            	loadFromDB();// 添加时从数据库获取创建时间属性,
            	getCachedPOMgr().notifyOnAddObj(this);
            }
            if (this.isEnableListener()){
            	ObjectLCMonitorServer aMonitor = ObjectLCMonitorServer.getMonitorServer();
            	if(aMonitor.isDoNotify(1, this))
            		aMonitor.notifyOnAddObj(this);
            }
            
            try {
				IClusterMsgCenter clusterMsgCenter = (IClusterMsgCenter) DreamFactory.createObjectById("IClusterMsgCenter");
				// The broadcast uses code 1 and runs after the row was written. A broadcast
				// failure is thrown even though the insert has already happened.
				clusterMsgCenter.send(this.getWCMType(), this.getId(),
						1, null);
			} catch (Exception e) {
				throw new WCMException("集群广播消息失败！", e);
			}
        }
        else
        {
            throw new WCMException(1105, I18NMessage.get(BaseObj.class , "BaseObj.label21" , "添加的对象无效(") + this.getClass().getName() + ".insert)");
        }
    }
    
    /**
     * 向数据库中更新新对象信息
     */
    public synchronized void update() throws WCMException
    {
    	// isModified(false) is true only when something is staged, so an update with nothing
    	// staged does nothing. The staging map is therefore non-null for the rest of the method.
    	if (this.isModified() == false) {
			return;//无修改，直接返回
		}
    	try{    	
	    	if (this.isValid() == false) {
				throw new WCMException(1105, "更新的对象无效(" + this.getClass().getName() + ".update)");
			}
	    	ObjectLCMonitorServer aMonitor = ObjectLCMonitorServer.getMonitorServer();
	    	// The pre-modify notification uses event code 5 and runs before any SQL, while the
	    	// main map still holds the old values.
	    	if (this.isEnableListener() && aMonitor.isDoNotify(5, this)) {
				aMonitor.notifyOnModifyObj(this, 5);
			}
	        Connection oConn = null;
	        PreparedStatement oPreStmt = null;
	        try {
	        	oConn = this.getDBManager().getConnection();
	        	// A null SQL string means no staged key is a real column. The CLOB step still runs
	        	// for whatever the builder recorded.
	        	String strSQL = this.createUpdateSQL();
	        	//当前对象可修改，并获取到有效SQL语句，则执行Update
	        	if (strSQL != null) {
		            oPreStmt = oConn.prepareStatement(strSQL);
		            // setParameters returns the next free index, so the id fills the final "where
		            // id=?" placeholder.
		            int index = this.setParameters(oPreStmt);
		            //填入ID属性
		            oPreStmt.setInt(index, this.id);
		            oPreStmt.executeUpdate();
	        	}
	            if (sClobFields_toUpdate != null)
	            {
	            	this.updateClobFields(oConn, false);
	            }
	        }
	        catch (SQLException ex)
	        {
	            throw new WCMException(40, I18NMessage.get(BaseObj.class , "BaseObj.label23" , "更新对象信息时出错(") + this.getClass().getName() + ".update)", ex);
	        }
	        catch (Exception ex)
	        {
	            throw new WCMException(0, I18NMessage.get(BaseObj.class , "BaseObj.label23" , "更新对象信息时出错(") + this.getClass().getName() + ".update)", ex);
	        }
	        finally
	        {
	            try
	            {
	                if (oPreStmt != null)
	                {
	                    oPreStmt.close();
	                }
	            }
	            catch (Exception e)
	            {
	                e.printStackTrace();
	            }
	            if (oConn != null) {
					getDBManager().freeConnection(oConn);
				}
	        }        
	        
            // Runs after the database write but before the log check, cache and monitor
            // notifications and broadcast, so a subclass can update related rows first.
            updateOthersAfterModified(); 
	        
	        //根据配置检查当前类型对象的修改是否已记录日志
	        boolean bAnalyzeNotLog = Boolean.TRUE.toString().equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue("ANALYZE_NOT_LOG", Boolean.FALSE.toString()).trim());
			int nObjType = this.getWCMType();	
			boolean bAnalyzeCurrObj = false;//是否需要检查当前对象日志
			if(bAnalyzeNotLog && isEnableListener()){				
				String[] pListnerObjectIds = ConfigServer.getServer().getSysConfigValue("ANALYZE_NOT_LOG_OBJTYPES", "605").split(",");
		    	for(int i = 0; i < pListnerObjectIds.length; i++ )
				{
					String sObjectId = pListnerObjectIds[i].trim();
					if (sObjectId.equals(nObjType + ""))
					{
						bAnalyzeCurrObj = true;
						break;
					}
				}
			}
			if (bAnalyzeCurrObj) {
				try {
					//判断当前对象是否存在ExecTime为0的日志记录
					String QUERY_EXISTS_LOG = "select 1 from WCMLog where LOGOBJTYPE=? and LogObjId=? and  ExecTime=0";
					int nResult = getDBManager().sqlExecuteIntQuery(QUERY_EXISTS_LOG,
							new int[] { nObjType, this.getId() });
					if (nResult != 1) {
						//异常记入错误日志
						s_logger.warn("[" + this + "] not record log!!!!!", new Exception());
					}
				} catch (Exception e) {
					s_logger.error("判断日志是否需要跟踪异常！", e);
				}
			}
			
	        // 执行缓冲、监听器等回调操作
	        if (isCached()) {
	        	// Cache and monitor both get event 2 here, and the cluster message uses 2 too.
	        	// Listeners still see the old values in the main map and the new ones in the
	        	// staging map.
	        	getCachedPOMgr().notifyOnModifyObj(this, 2);
	        }
	        if (this.isEnableListener() && aMonitor.isDoNotify(2, this)){
	        	aMonitor.notifyOnModifyObj(this, 2);
	        }
	        try {
	        	//发集群广播操作
	        	IClusterMsgCenter clusterMsgCenter = (IClusterMsgCenter) DreamFactory.createObjectById("IClusterMsgCenter");
	    		clusterMsgCenter.send(this, 2);
	    	} catch (Exception e) {
	    		throw new WCMException("集群广播消息失败！", e);
	    	}
	        
	    	// Staged values reach the main map only after all notifications have succeeded. If a
	    	// broadcast fails, this merge is skipped, yet the database already holds the new
	    	// values.
	    	setProperties(getNewProperties());
	    }finally{
	    	// The staging map is cleared on every exit, including validation or SQL failures, so a
	    	// failed update discards the staged edits.
	    	this.clearNewProperties();
	    }
    }
    /**
     * 更新成功后、发送通知之前调用，供子类重写
     */
    protected void updateOthersAfterModified(){
    	
    }

    /**
     * 放弃本次更新
     */
    public synchronized void cancelUpdate(){
    	// Drops staged values and the CLOB bookkeeping without touching the database or the main
    	// map.
    	this.clearNewProperties();        
        this.sClobFields_toUpdate = null;
        this.nUpdateClobCount = 0;
    }

    /**
     * 建立对一个对象进行添加特定的SQL语句
     * 
     * @return 生成的SQL语句
     */
    protected String createInsertSQL() throws WCMException
    {
        String strSQL;
        boolean bFirst = true;
        FieldInfo fi = null;
        String sTableName = this.getDbTableName();
        String sValue;
		String sKey = null;
        Enumeration enumKey = null;
        // Resets the CLOB list and count used by the later CLOB write. Which literal is written
        // for a LONGVARCHAR or CLOB column depends on the integer database type code. Example:
        // with TITLE as VARCHAR and BODY as CLOB on a type outside the listed codes, the result is
        // INSERT INTO T(TITLE,BODY)  VALUES(?,empty_clob()), in Hashtable order.
        this.sClobFields_toUpdate = null;
        nUpdateClobCount = 0;//初始化统计字段
        strSQL = "INSERT INTO " + sTableName + "(";
        String strValues = " VALUES(";
        enumKey = getProperties().keys();
        while (enumKey.hasMoreElements())
        {
            sKey = (String) enumKey.nextElement();
            fi = this.getDBManager().getFieldInfo(sTableName, sKey);
            if (fi == null) {
				// Keys that are not columns are skipped. setParameters skips the same keys, so the
				// placeholder count still matches.
				s_logger.warn("The field[" + sTableName + "." + sKey	+ "] not exists! Ignore to insert!");
				continue;
			}

            int nDBType;
            switch (fi.getDataType().getType())
            {
                case Types.LONGVARCHAR:
                    nDBType = this.getDBManager().getDBTypeAsInt();
                    if (nDBType == 3 || nDBType == 5 || nDBType == 7)
                    {
                        sClobFields_toUpdate = sClobFields_toUpdate == null ? sKey : (sClobFields_toUpdate + "," + sKey);
                        nUpdateClobCount++;
                        if (nDBType == 7)
                            sValue = "' '";
                        else
                            sValue = "clob('')";
                    }
                    else
                    {
                        sValue = "?";
                    }
                    break;

                case Types.CLOB://oracle的CLOB
                	sClobFields_toUpdate = sClobFields_toUpdate == null ? sKey : (sClobFields_toUpdate + "," + sKey);
                    nUpdateClobCount++;//Clob字段个数
                    nDBType = this.getDBManager().getDBTypeAsInt();
                    if (nDBType == 6 || nDBType == 3 || nDBType == 5) {
                    	sValue = "clob('')";
                    } else {
                    	if(nDBType == 7 || nDBType == 10)
                    		sValue = "' '";
                    	else
                    		sValue = "empty_clob()";
                    }
                    break;

                default:
                    sValue = "?";
                    break;
            }
            if (bFirst)
            {
                strSQL += sKey;
                strValues += sValue;
                bFirst = false;
            }
            else
            {
                strSQL += ("," + sKey);
                strValues += ("," + sValue);
            }
        }
        // Returns null when no property maps to a column.
        if (bFirst)
        {// No any new property
            return null;
        }
        return strSQL + ") " + strValues + ")";
    }


    /**
     * 设置PreparedStatement对象的参数
     * 
     * @param _oPreStmt PreparedStatement对象
     * @return 返回下一个待设置参数的序号
     */
    protected int setParameters(PreparedStatement _oPreStmt) throws WCMException
    {
        if (_oPreStmt == null)
        {
            return 0;
        }
        FieldInfo fi = null;
        String sTableName = this.getDbTableName();
        DBType currDbType = getDBManager().getDBType();
        
        String sKey = null;
        Object value = null;
        int index = 1;
        try
        {
        	// Add mode binds from the main map, otherwise from the staging map. This matches the
        	// map that createInsertSQL or createUpdateSQL walked.
        	Hashtable<String, Object> thePropertys = isAddMode() ? this.getProperties() : getNewProperties();
            Enumeration enumKey = thePropertys.keys();
            while (enumKey.hasMoreElements())
            {
                sKey = (String) enumKey.nextElement();
                fi = this.getDBManager().getFieldInfo(sTableName, sKey);
                if (fi == null) {
					s_logger.warn(I18NMessage.get(BaseObj.class , "BaseObj.label24" , "字段[") + sKey + I18NMessage.get(BaseObj.class , "BaseObj.label25" , "]在表[") + sTableName + I18NMessage.get(BaseObj.class , "BaseObj.label26" , "]中不存在，忽略！"));
					continue;
				}
                value = thePropertys.get(sKey);
                // Each value class picks its JDBC setter. A NullValue binds setNull with the SQL
                // type that was recorded when it was made.
                if(value instanceof NullValue){
                	_oPreStmt.setNull(index++, ((NullValue)value).getDataType());
                }else if (value instanceof Long) {
                    _oPreStmt.setLong(index++, (Long) value);
                } else if(value instanceof Double) {
                    _oPreStmt.setDouble(index++, (Double) value);
                } else if(value instanceof Integer){
                	_oPreStmt.setInt(index++, (Integer) value);
                } else if (value instanceof String) {
                	// Strings pass through the database type's write encoding, and the column's
                	// nullability is handed to setStringFieldValue.
                	value = currDbType.encodeStrToWrite((String) value);//取值与保存值是两套编码转换规则
                	currDbType.setStringFieldValue(_oPreStmt, index++, (String)value, fi.isNullable());
                } else if (value instanceof CMyDateTime) {
                    _oPreStmt.setTimestamp(index++, ((CMyDateTime) value).toTimestamp());
                } else if (value instanceof CDBText) {
                    // A CDBText consumes a placeholder only when the database can write text
                    // directly. The SQL builders must have emitted "?" exactly in those cases and
                    // a literal otherwise, or the parameter indexes shift.
                    if (currDbType.canWriteTextDirectly()) {//判断当前数据库是否支持直写CLOB(TEXT)字段
                    	_oPreStmt.setString(index++, currDbType.encodeStrToWrite(((CDBText) value).getText()));
                    }
                } else {
                    // Any other value class, such as Float, BigDecimal or Boolean, fails with
                    // 1103.
                    throw new WCMException(1103, I18NMessage.get(BaseObj.class , "BaseObj.label27" , "未知的对象") + sKey + I18NMessage.get(BaseObj.class , "BaseObj.label28" , "属性类型：(") + this.getClass().getName() + ".setParameters)");
                }
            }//while
            return index;
        }
        catch (SQLException ex)
        {
        	// The field name and value type are added to the message so the failing column can be
        	// found.
        	String sContextInfo = "";
        	if(value!=null && value instanceof NullValue){
        		sContextInfo = "Is Null Value FieldName=" + sKey + ", Value.Type=" + ((NullValue)value).getDataType();
        	}else if( value != null )
        	{
        		sContextInfo = "FieldName=" + sKey + ", Value.Type=" + value.getClass();
        	}
        	
            throw new WCMException(40, I18NMessage.get(BaseObj.class , "BaseObj.label29" , "写入数据库，填写PreparedStatement参数时发生数据库异常(") + sContextInfo + ")", ex);
        }
        catch (Exception ex)
        {
        	String sContextInfo = "";
        	if(value!=null && value instanceof NullValue){
        		sContextInfo = "Is Null Value FieldName=" + sKey + ", Value.Type=" + ((NullValue)value).getDataType();
        	}else if( value != null ) {
        		sContextInfo = "TableName=" + this.getDbTableName() + ", FieldName=" + sKey + ", Value.Type=" + value.getClass();
        	}
            throw new WCMException(0, I18NMessage.get(BaseObj.class , "BaseObj.label30" , "写入数据库，填写PreparedStatement参数时出错(") + sContextInfo + ")", ex);
        }
    }

    /**
     * 更新超大字段值
     */
    protected synchronized void updateClobFields(Connection _oConn, boolean _blIsAddNew) throws WCMException
    {
        // Nothing to do unless the last SQL build recorded CLOB columns.
        if (this.sClobFields_toUpdate == null)
        {
            return;
        }

        boolean bUpdateClobNewMode = true;
        if(bUpdateClobNewMode){
        	updClob(_oConn, _blIsAddNew);
        	return;
        }
        //以下为按条件语句更新CLOB字段的旧方式
        String sIdFieldName = this.getIdFieldName();
        CDBText clobText = null;
        try
        {
            if (this.nUpdateClobCount == 1)
            {// 只有一个CLOB，直接赋值，操作速度快
                clobText = ((CDBText) (_blIsAddNew ? this.getProperties() : getNewProperties()).get(this.sClobFields_toUpdate));
                if (clobText == null) {
					return;
				}
                getDBManager().getDBType().setClob(_oConn, this.getDbTableName(), sIdFieldName + "=" + this.getId(), sIdFieldName, sClobFields_toUpdate, clobText.getText());
            }
            else
            {// 存在多个CLOB字段，取出多个字段的值，根据数据库的类型，进行进一步的处理
                StringTokenizer stClobs = new StringTokenizer(this.sClobFields_toUpdate, ",");
                String[] asFieldsAndValues = new String[this.nUpdateClobCount * 2];
                String sClobName = "";
                int index = 0;
                while (stClobs.hasMoreElements())
                {
                    sClobName = (String) stClobs.nextElement();
                    clobText = ((CDBText) (_blIsAddNew ? this.getProperties() : getNewProperties()).get(sClobName));
                    asFieldsAndValues[index++] = sClobName;
                    asFieldsAndValues[index++] = clobText.getText();
                }
                getDBManager().getDBType().setClob(_oConn, this.getDbTableName(), sIdFieldName + "=" + this.getId(), sIdFieldName, asFieldsAndValues);
            }
        }
        catch (CMyException ex)
        {
            throw new WCMException(1, I18NMessage.get(BaseObj.class , "BaseObj.label31" , "更新CLOB字段值时出错(") + this.getClass().getName() + ".updateClobFields)", ex);
        }
    }
    /**
     * 根据ID直接更新当前对象的CLOB字段
     * @param _oConn 数据库连接
     * @param bOnAdd 是否为添加，决定从属性列表还是新属性列表取值
     * @throws WCMException
     */
    private void updClob(Connection _oConn,boolean bOnAdd) throws WCMException{
    	String sIdFieldName = this.getIdFieldName();
    	try{
    		DBType dbType = this.getDBManager().getDBType();
    		// The flag chooses the source map: the main map after an insert, the staging map after
    		// an update. The rows are addressed by id column and id.
    		Hashtable<String, Object> props = (bOnAdd ? this.getProperties() : this.getNewProperties());
            if (this.nUpdateClobCount == 1) {//只有一个CLOB，直接赋值，操作速度快
            	CDBText clobText = (CDBText) props.get(this.sClobFields_toUpdate);
            	// With one CLOB the recorded list is a single key, used directly. A missing value
            	// skips the write silently.
            	if (clobText == null) return;
            	
                dbType.setClob(_oConn, this.getDbTableName(), sIdFieldName, this.getId(), sClobFields_toUpdate, clobText.getText());
            } else { // 存在多个CLOB字段，取出多个字段的值，根据数据库的类型，进行进一步的处理
                StringTokenizer stClobs = new StringTokenizer(this.sClobFields_toUpdate, ",");
                // For several CLOBs, name and text are paired in order: "BODY,NOTE" with a count
                // of 2 gives [BODY, bodyText, NOTE, noteText].
                String[] asFieldsAndValues = new String[this.nUpdateClobCount * 2];
                String sClobName = "";
                CDBText clobText;
                int index = 0;
                while (stClobs.hasMoreElements()) {
                    sClobName = (String) stClobs.nextElement();
                    clobText = (CDBText) props.get(sClobName);
                    asFieldsAndValues[index++] = sClobName;
                    asFieldsAndValues[index++] = clobText.getText();
                }
                dbType.setClob(_oConn, this.getDbTableName(), sIdFieldName, this.getId(), asFieldsAndValues);
            }
        }
        catch (CMyException ex){
            throw new WCMException(1, I18NMessage.get(BaseObj.class , "BaseObj.label31" , "更新CLOB字段值时出错(") + this.getClass().getName() + ".updateClobFields)", ex);
        }
    }

    /**
     * 生成更新当前对象的SQL语句
     * 
     * @return 生成的SQL语句，没有可更新的属性时返回null
     */
    protected synchronized String createUpdateSQL() throws WCMException{
        // Same column rules as createInsertSQL, but over staged keys only. Example: UPDATE T SET
        // TITLE=?,BODY=empty_clob() where ID=?, whose last placeholder update() fills with the id.
        boolean bFirst = true;
        FieldInfo fi = null;
        String sTableName = this.getDbTableName();
        this.sClobFields_toUpdate = null;
        nUpdateClobCount = 0;//初始化统计字段
        String strSQL = "UPDATE " + sTableName + " SET  ";
        Enumeration enumKey = getNewProperties().keys();
        while (enumKey.hasMoreElements())
        {
            String sKey = (String) enumKey.nextElement();
            fi = this.getDBManager().getFieldInfo(sTableName, sKey);
            if (fi == null) {
				s_logger.warn("The field[" + sTableName + "." + sKey + "] not exists! Ignore to update!");
				continue;
			}
            // The comma is added only for keys that are real columns, so skipped keys never leave
            // a stray separator.
            if (bFirst) {
				bFirst = false;
			} else {
				strSQL += ",";
			}
            int nDBType;
            switch (fi.getDataType().getType())
            {
                case Types.LONGVARCHAR:
                    nDBType = this.getDBManager().getDBTypeAsInt();
                    if (nDBType == 3 || nDBType == 5 || nDBType == 7)
                    {
                        sClobFields_toUpdate = sClobFields_toUpdate == null ? sKey : (sClobFields_toUpdate + "," + sKey);
                        nUpdateClobCount++;
                        if (nDBType == 7)
                        {
                            strSQL += (sKey + "=' '");
                        }
                        else
                        {
                            strSQL += (sKey + "=clob('')");
                        }
                    }
                    else
                    {
                        strSQL += sKey + "=?";
                    }
                    break;

                case Types.CLOB://oracle的CLOB
                    sClobFields_toUpdate = sClobFields_toUpdate == null ? sKey : (sClobFields_toUpdate + "," + sKey);
                    nUpdateClobCount++;
                    nDBType = this.getDBManager().getDBTypeAsInt();
                	if (nDBType == 6 || nDBType == 3 || nDBType == 5){
						strSQL += sKey + "=clob('')";
                	}else{
                		if(nDBType == 7 || nDBType == 10)
                			strSQL += sKey + "=' '";
                		else
                			strSQL += sKey + "=empty_clob()";
                	}
                    break;

                default:
                    strSQL += sKey + "=?";
                    break;
            }// end switch
        }

        if (bFirst) {
			return null;
		}
        strSQL += (" where " + this.getIdFieldName() + "=?");
        return strSQL;
    }

    /**
     * 重新从数据库中装载当前对象的数据
     * 
     * @return 如果处理成功返回true，否则返回false
     */
    public boolean reload() throws WCMException
    {
        // Returns false without a query for objects in add mode or with a non-positive id.
        if (!isValidInstance())
        {
            return false;
        }

        Connection oConn = null;
        java.sql.Statement oStmt = null;
        java.sql.ResultSet rsData = null;

        try
        {
            String strSQL = "select * from " + this.getDbTableName() + " where " + this.getIdFieldName() + "=" + this.getId();
            oConn = this.getDBManager().getConnection();
            oStmt = oConn.createStatement();
            oStmt.setMaxRows(1);
            // The row is merged over the main map by readFromRs. Columns that are now NULL keep
            // their old values, and staged values are untouched.
            rsData = oStmt.executeQuery(strSQL);
            if (rsData.next())
            {
                readFromRs(rsData, null);
                return true;
            }
        }
        catch (Exception ex)
        {
            throw new WCMException(1100, I18NMessage.get(BaseObj.class , "BaseObj.label32" , "重新装载对象数据失败(") + this.getClass().getName() + ".reload)", ex);
        }
        finally
        {
            try
            {
                if (rsData != null)
                {
                    rsData.close();
                }
            }
            catch (Exception ex)
            {
            }
            try
            {
                if (oStmt != null)
                {
                    oStmt.close();
                }
            }
            catch (Exception ex)
            {
            }
            if (oConn != null) {
				this.getDBManager().freeConnection(oConn);
			}
        }
        // Reached when no row matched the id.
        return false;
    }

    /**
     * 删除数据库中的指定对象
     * @throws WCMException 
     */
    public int delete() throws WCMException
    {
        // 1. 删除前通知监听器
    	ObjectLCMonitorServer aMonitor = ObjectLCMonitorServer.getMonitorServer();
    	// The before-delete notification (3) and the subclass hook run before the validity check.
    	// For an invalid instance they still fire, and the method then returns 0 without SQL.
    	int nEventType = 3;
    	if (this.isEnableListener() && aMonitor.isDoNotify(nEventType, this))
    		aMonitor.notifyOnDelObj(this, nEventType);
        
    	this.deleteOthersBeforeDelete();//2. 删除前处理关联对象

        Connection oConn = null;
        java.sql.Statement oStmt = null;
        int nDelCount = 0;
        if (!isValidInstance())
        {
            return 0;
        }

        try
        {
            oConn = this.getDBManager().getConnection();
            String strSQL = "delete from " + this.getDbTableName() + " where " + this.getIdFieldName() + "=" + this.id;
            oStmt = oConn.createStatement();
            // The returned count is the number of rows the DELETE removed.
            nDelCount = oStmt.executeUpdate(strSQL);
        }
        catch (java.sql.SQLException ex)
        {
            throw new WCMException(40, I18NMessage.get(BaseObj.class , "BaseObj.label33" , "从数据库中删除对象信息时出错(") + this.getClass().getName() + ".delete)", ex);
        }
        catch (Exception ex)
        {
            throw new WCMException(0, I18NMessage.get(BaseObj.class , "BaseObj.label33" , "从数据库中删除对象信息时出错(") + this.getClass().getName() + ".delete)", ex);
        }
        finally
        {
        	try
        	{
        		if (oStmt != null)
        		{
        			oStmt.close();
        		}
        	}
        	catch (Exception e)
        	{
        		e.printStackTrace();
        	}
        	if (oConn != null) {
				this.getDBManager().freeConnection(oConn);
			}
        }

        // Cache and monitor get event 4 after the row is gone. The cluster message uses 3, and its
        // failure is thrown after the delete.
        nEventType = 4;//删除后事件
        boolean bIsCached = isCached();
        if ( bIsCached )
        	getCachedPOMgr().notifyOnDelObj(this,nEventType );
        if (this.isEnableListener() && aMonitor.isDoNotify(nEventType, this))//调用监听器
			aMonitor.notifyOnDelObj(this, nEventType);
        
        try {
        	//发集群广播操作
			IClusterMsgCenter clusterMsgCenter = (IClusterMsgCenter) DreamFactory.createObjectById("IClusterMsgCenter");
			clusterMsgCenter.send(this, 3);
		} catch (Exception e) {
			throw new WCMException("集群广播消息失败！", e);
		}
        
        return nDelCount;
    }
    /**
     * 子类重写该方法，在删除当前对象之前处理关联对象
     */
    protected void deleteOthersBeforeDelete(){
    	
    }

    /**
     * 生成下一个可用的id值
     * 
     * @return 一个可用的id值
     */
    protected synchronized int getNextId() throws WCMException
    {
        Connection oConn = null;
        try
        {
        	oConn = this.getDBManager().getConnection();
            // Uses its own pooled connection and returns it on every path.
            return getNextId(oConn);
        }
        catch (Exception ex)
        {
            throw new WCMException(1100, I18NMessage.get(BaseObj.class , "BaseObj.label34" , "获取下一个可用的ID值失败(") + this.getClass().getName() + ".getNextId)", ex);
        }
        finally
        {
        	if (oConn != null) {
				this.getDBManager().freeConnection(oConn);
			}
        }
    }
	/**
	 * 使用指定连接获取下一个可用的ID值(当前ID无效时才重新获取)
	 */
	protected synchronized int getNextId(Connection _oConn) throws WCMException{
		return getNextId(_oConn, this.getDbTableName(), this.getIdFieldName());
	}
	protected synchronized int getNextId(Connection _oConn, String _sTableName, String _sIdFieldName) throws WCMException
	{
		// A positive id is kept as is, so setId before insert() decides the inserted id. Only a
		// non-positive id is replaced with one from the id manager. A non-positive result from the
		// id manager fails with 1100.
		if (this.id <= 0)
		{
			// 需要从数据库中获取
			int nNextId = this.getDBManager().getDBIdManager().getNextId(_sTableName, _sIdFieldName, _oConn, true);
			if (nNextId <= 0)
			{
				throw new WCMException(1100, I18NMessage.get(BaseObj.class, "BaseObj.label35", "获取的ID值无效：") + nNextId + "(" + this.getClass().getName() + ".getNextId)");
			}
			this.id = nNextId;
		}
		return this.id;
	}
    /**
     * 设置属性值
     * 
     * @param _sName 属性名称
     * @param _dValue 属性值
     * @return 如果处理成功返回true，否则返回false
     */
    public boolean setProperty(String _sName, double _dValue) throws WCMException
    {
        return this.setProperty(_sName, new Double(_dValue));
    }

    /**
     * 获取double型的属性值
     * 
     * @param _sName 属性名称
     * @param _dDefault 缺省值
     * @return 返回double型的属性值，如果属性不存在则返回_dDefault
     */
    public double getPropertyAsDouble(String _sName, double _dDefault)
    {
        Object objValue = getProperty(_sName);
        // The stored value must be a Number. Text stored in a property here throws
        // ClassCastException rather than being parsed.
        return isNullValue(objValue) ? _dDefault : ((Number) objValue).doubleValue();
    }

    public boolean isChangeProperty(String _sName)
    {
        // Reports a change only when the name is staged and its value is not equal to the stored
        // one. Names that are not staged always read as unchanged.
        if (m_hNewProperties != null && m_hNewProperties.isEmpty() == false)
        {
            _sName = _sName.toUpperCase();
            Object sNewValue = m_hNewProperties.get(_sName);
            if (sNewValue == null) {
				return false;
			} else {
                Object sOldValue = this.m_hProperties.get(_sName);
                return sNewValue.equals(sOldValue) == false;
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * 是否装入大字段（缺省不装入）
     * 
     * @param _isLoadText 如果是true装入，否则不装入
     */
    public void setLoadText(boolean _isLoadText)
    {
        // Affects only later readFromRs calls. Text already read as a placeholder stays unloaded
        // until it is accessed.
        this.bIsLoadText = _isLoadText;
    }

    /**
     * 把对象信息保存到数据库中(添加模式时插入，否则更新)
     */
    public void save() throws WCMException
    {
        // Add mode decides the path. A loaded object with nothing staged makes update() return at
        // once.
        if (isAddMode())
        {
            insert();
        }
        else
        {
            update();
        }
    }

    /**
     * 根据指定的类，产生相应的类实例
     * 
     * @param _classWCMObj 指定的对象类
     * @return 相应对象WCM类型的实例
     */
    public static BaseObj createNewInstance(Class _classWCMObj) throws WCMException
    {
        if (_classWCMObj == null)
        {
            throw new WCMException(10, I18NMessage.get(BaseObj.class , "BaseObj.label36" , "传入的Class对象有误！"));
        }
        try
        {
            // The class needs an accessible no-argument constructor. Construction failures are
            // wrapped with code 2, and a class that is not a BaseObj also fails here on the cast.
            return (BaseObj) _classWCMObj.newInstance();
        }
        catch (Exception ex)
        {
            throw new WCMException(2, I18NMessage.get(BaseObj.class , "BaseObj.label37" , "产生Class[") + _classWCMObj.getName() + I18NMessage.get(BaseObj.class , "BaseObj.label38" , "]实例失败！"), ex);
        }
    }

    public static BaseObj createNewInstance(String _sClassName) throws WCMException
    {
        Class classWCMObj = null;

        try
        {
            // The class must be loadable by name. Failure is wrapped with code 10 before any
            // instance is attempted.
            classWCMObj = Class.forName(_sClassName);
        }
        catch (Exception ex)
        {
            throw new WCMException(10, I18NMessage.get(BaseObj.class , "BaseObj.label39" , "产生[") + _sClassName + I18NMessage.get(BaseObj.class , "BaseObj.label40" , "]Class失败！"), ex);
        }
        return createNewInstance(classWCMObj);
    }

    /**
     * 获取下一个可用的ID(当前ID无效时)
     */
    public void setNextId() throws WCMException
    {
        getNextId();
    }

    /**
     * 清空指定属性中的值，释放内存
     * 
     * @param _sName 属性名称
     */
    public void releaseProperty(String _sName) throws WCMException{
        try
        {
            // Cached objects keep all their values. getProperty may load text content before it is
            // released.
            if (getProperties() == null || this.isCached())//缓冲对象不释放
            {
                return;
            }
            Object objValue = this.getProperty(_sName);
            if (objValue == null)
            {
                return;
            }
            if (objValue instanceof com.calbedor.infra.util.database.CDBText)
            {
                objValue = null;
                // Text is replaced by an empty, unloaded placeholder rather than removed, so a
                // later getProperty loads it from the database again. Other values are removed
                // outright.
                getProperties().put(_sName.toUpperCase(), new CDBText(this.getDBManager().getDBTypeAsInt()));
            }
            else
            {
                getProperties().remove(_sName.toUpperCase());
            }

        }
        catch (Exception ex)
        {
            throw new WCMException(1100, I18NMessage.get(BaseObj.class , "BaseObj.label41" , "清空属性失败(") + this.getClass().getName() + ".releaseProperty)", ex);
        }
    }
    /**
     * 获取当前缓冲管理器
     * 
     * @return 返回当前缓冲管理器
     */
    protected static ICachedPOMgr getCachedPOMgr() throws WCMException	{
    	// The cache manager is created through DreamFactory on every call. A null result fails
    	// with code 10, which isCached turns into false.
    	ICachedPOMgr currCachedPOMgr = (ICachedPOMgr)DreamFactory.createObjectById("ICachedPOMgr");
        if (currCachedPOMgr == null)
        {
            throw new WCMException( 10 , "ICachedPOMgr Config Error!" );
        }
        return currCachedPOMgr;
    }
    
    /**
     * 获取指定新属性的int值
     * 
     * @param _sPropertyName 属性名称
     * @param _nDefault 缺省值
     * @return 返回指定属性的int值，如果属性不存在则返回_nDefault
     */
    public int getNewPropertyAsInt(String _sPropertyName, int _nDefault){
        Object objValue = getNewProperty(_sPropertyName);
        // The staged value must be a Number, and a staged NullValue gives the default.
        return objValue == null ? _nDefault : ((Number) objValue).intValue();
    }
    public String getNewPropertyAsString(String _sPropertyName)
    {
        Object oValue = getNewProperty(_sPropertyName);
        if (oValue == null)
        {
            return null;
        }
        return oValue.toString();
    }

    /**
     * 获取当前的数据库管理器
     * 
     * @return 返回已启动的数据库管理器
     */
    protected DBManager getDBManager(){
    	// Throws Error rather than an exception, so the catch(Exception) blocks in this class do
    	// not catch a database that has not started.
    	DBManager currDBManager = DBManager.getDBManager();
		if (currDBManager == null || !currDBManager.isStarted()) {
			throw new Error(I18NMessage.get(BaseObj.class , "BaseObj.label42" , "数据库没有正常启动！"));
		}
		return currDBManager;
    }  

    protected boolean loadFromDB() throws WCMException {
        return this.loadFromDB("*");
    }

    /**
     * 根据当前ID从数据库中装载对象数据
     * 
     * @param _sSelectFields 要检索的字段列表，为空时检索全部字段
     * @return 如果处理成功返回true，否则返回false
     */
    protected boolean loadFromDB(String _sSelectFields) throws WCMException
    {
        // Needs a positive id. A null or blank field list means "*", and any other list is used as
        // written in the SELECT.
        if (this.getId() <= 0 ) {
        	throw new WCMException(10 , I18NMessage.get(BaseObj.class , "BaseObj.label43" , "没有设置ID！"));
        }
        String sSelectField = (_sSelectFields==null)?"*":_sSelectFields.trim();
        if(sSelectField.length()<=0) sSelectField = "*";
        
        Connection oConn = null;
        java.sql.PreparedStatement oStmt = null;
        java.sql.ResultSet rsData = null;
        java.sql.ResultSetMetaData rsmdData = null;
        String strSQL = "";
        try
        {
            strSQL = "select " + sSelectField + " from " + this.getDbTableName() + " where " + this.getIdFieldName() + "=?";

            oConn = this.getDBManager().getConnection();
            oStmt = oConn.prepareStatement(strSQL);
            oStmt.setInt(1, this.id);
            oStmt.setMaxRows(1);
            rsData = oStmt.executeQuery();
            if (rsData.next())
            {
                rsmdData = rsData.getMetaData();
                // readFromRs sets the id from the row and ends add mode, unless loadById asked for
                // the row to go into the staging map.
                readFromRs(rsData, rsmdData);
                return true;
            }
            return false;
        }
        catch (java.sql.SQLException ex)
        {
            throw new WCMException(40, I18NMessage.get(BaseObj.class , "BaseObj.label44" , "装载指定页失败(") + this.getClass().getName() + ".loadFromDB)：SQL=" + strSQL, ex);
        }
        catch (Exception ex)
        {
            throw new WCMException(0, I18NMessage.get(BaseObj.class , "BaseObj.label44" , "装载指定页失败(") + this.getClass().getName() + ".loadFromDB)：SQL=" + strSQL, ex);
        }
        finally
        {
            try
            {
                if (rsData != null)
                {
                    rsData.close();
                }
            }
            catch (Exception ex)
            {
            }
            try
            {
                if (oStmt != null)
                {
                    oStmt.close();
                }
            }
            catch (Exception ex)
            {
            }
            if (oConn != null) {
				this.getDBManager().freeConnection(oConn);
			}
        }
    }

    /**
     * 获取对象的属性值列表
     * 
     * @return 返回对象的属性值列表
     */
    public Hashtable<String, Object> getProperties()
    {
        return getProperties(false);
    }
    protected Hashtable<String, Object> getProperties(boolean _bNeedCheckInit)
    {
    	// Creates the main map only when the caller asks for it to be initialised. Read-only
    	// callers get null on a fresh object.
    	if (this.m_hProperties == null && _bNeedCheckInit)
        {
            this.m_hProperties = new Hashtable<String, Object>();
        }
        return this.m_hProperties;
    }

    /**
     * 把指定属性加入新属性列表
     * 
     * @param newProperties 新属性列表
     */
    public void setNewProperties(Hashtable<String, Object> newProperties){
        if(newProperties==null) return ;

        // Merges into the staging map and creates it if needed. Keys are not uppercased, so they
        // must already be uppercase to be bound and read.
        getNewProperties(true).putAll(newProperties);
    }

    /**
     * 设置ID值
     * 
     * @param _nId
     */
    public void setId(int _nId)
    {
        // Only the id field changes. Add mode and the id property in the map are left as they are.
        this.id = _nId;
    }
    /**
     * 根据指定的对象ID号装载对象数据到属性列表
     * @throws WCMException
     */
    public synchronized boolean loadById(int _nId,String _sSelectFields) throws WCMException {
    	return loadById(_nId, _sSelectFields, false);
    }
    
    private boolean m_bLoadNewPropertyById = false;
    /**
     * 根据指定的对象ID号装载对象数据
     * @param _nId 对象的ID号
     * @param _sSelectFields 要检索的属性列表
     * @param _bLoadNewProperty  装载数据的属性所属
     * <li/> true: 新属性列表
     * <li/> false: 属性列表
     */
    public synchronized boolean loadById(int _nId,String _sSelectFields,boolean _bLoadNewProperty) throws WCMException
    {
    	// Id and add mode are set before the query so loadFromDB accepts the id. With the flag
    	// true, the row fills the staging map and readFromRs leaves the id and add mode as set
    	// here.
    	this.id = _nId;
    	bAddMode = false;
    	m_bLoadNewPropertyById = _bLoadNewProperty;
    	boolean bResult = loadFromDB(_sSelectFields);
    	m_bLoadNewPropertyById = false;
    	return bResult;
    }
    /**
     * 通过Id装载一个对象, 增加使用缓冲对象池的支持
     * @param _nObjType 对象类型
     * @param _nId 对象的ID
     */
    public static BaseObj findById(int _nObjType,int _nId) throws WCMException{
    	// The type number is resolved to a class through ObjectTypesFinder. An unknown type throws
    	// instead of returning null.
    	Class currClass = ObjectTypesFinder.findObjectClassByType(_nObjType);
    	if (currClass == null) throw new WCMException(I18NMessage.get(BaseObj.class , "BaseObj.label45" , "指定类型[") + _nObjType + I18NMessage.get(BaseObj.class , "BaseObj.label46" , "]的对象不存在！"));
		return findById(currClass, _nId);
    }
    public static BaseObj findById(Class _objClass,int _nId) throws WCMException
    {
    	// A non-positive id or null class returns null. Cached types come from the cache's buffer.
    	// Other types get a new instance loaded by id, and a missing row returns null.
    	if (_nId <= 0 || _objClass == null) {
			return null;
		}
    	if (getCachedPOMgr().isCached(_objClass))
        {//缓冲
    		return getCachedPOMgr().getObjFromBuffer(_objClass, _nId);
        }
    	//非缓冲
        BaseObj currObj = null;
        try {
        	currObj = (BaseObj)_objClass.newInstance();
        } catch (Exception ex){
        	// Failures to construct, including a class that is not a BaseObj subclass, are logged
        	// and return null.
        	s_logger.error(I18NMessage.get(BaseObj.class , "BaseObj.label47" , "指定的Class[") + _objClass + I18NMessage.get(BaseObj.class , "BaseObj.label48" , "]不是BaseObj的子类！"), ex);
        	return null;
        }
        
        currObj.id = _nId;
        if(currObj.loadFromDB())
        	return currObj;
        return null;
    }
    /**
     * 通过Key装载一个对象, 增加使用缓冲对象池的支持
     * @param _objClass 对象类型，Class类型
     * @param _oKey 对象键值
     */
    public static BaseObj findByKey(Class _objClass,Object _oKey) throws WCMException{
    	// The key must be an Integer; the cast runs before the cache check, so any other key type
    	// throws ClassCastException.
    	Integer oKey = (Integer)_oKey;
        if (getCachedPOMgr().isCached(_objClass))
            return getCachedPOMgr().getObjFromBuffer(_objClass, _oKey);
        //非缓冲对象，则直接根据Key来查找对象主键
        return findById(_objClass, oKey.intValue());
    }

    /**
     * 对象的附加属性列表，对于一些新的附加属性，不希望修改对象时，可以通过ExProperty进行继承传递
     */
    private Map<String,Object> m_hExtProperties = new HashMap<String,Object>();
    /**
     * Extension values live in a separate map that none of the SQL or cache code in this class
     * reads. Names are uppercased, and names that CMyString.isEmpty reports as empty are ignored.
     */
    public Map<String,Object> getExtProperties(){
    	return this.m_hExtProperties;
    }
    public void setExtProperty(String _sName, Object _oValue){
    	if(CMyString.isEmpty(_sName))
    		return;
    	this.m_hExtProperties.put(_sName.toUpperCase(), _oValue);
    }
    public Object getExtProperty(String _sName){
    	if(CMyString.isEmpty(_sName))
    		return null;
    	return this.m_hExtProperties.get(_sName.toUpperCase());
    }
}
