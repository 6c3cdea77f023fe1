/*
 * Holds one service method's request parameters in a map keyed by upper-cased name and turns them
 * into typed values and a QueryFilter. The filter is built lazily by makeQueryFilter, which walks
 * the MethodConfig page parameters, takes table, select and order names from submitted values or
 * configured defaults, and joins search expressions into a where clause. Typed getValue overloads
 * share getParameterValue and firstValue, so arrays yield their first element and unparseable text
 * yields the caller's default. Output flags and content type are forwarded to a ServiceContext,
 * which must be set before those methods are called.
 */
package com.calbedor.webframework.context;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.db.QueryFilter;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.FrameworkConstants;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.config.TRSPageParameter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class MethodContext {

    /**
     * Sentinel for "no object id yet"; getObjectId reloads from the ObjectId parameter while the
     * field still holds it, and isValidObjectId treats it as invalid.
     */
    private static final int DFVALUE_OBJECT_ID = -99999;

    /**
     * Lazily filled from the ObjectIds parameter; stays null and is re-read on each call while
     * that parameter is absent.
     */
    private String m_sObjectIds = null;

    private int m_nObjectId = DFVALUE_OBJECT_ID;

    /**
     * Built on first getQueryFilter call, or replaced by setQueryFilter; later parameter changes
     * do not rebuild it.
     */
    private QueryFilter m_oQueryFilter = null;

	/**
	 * Parameter store with upper-cased keys, so every lookup is case-insensitive; values may be
	 * String[], String, boxed numbers or CMyDateTime.
	 */
	private Map m_hValidatedValues = null;

	private ServiceContext m_oServiceContext = null;

	/**
	 * Per-context scratch map, created on first use by the private getContextCacheData.
	 */
	private Map m_oContextCacheData = null;

	private BaseObj m_oCurrHost = null;

    public boolean isReturnHTML() {
        return getServiceContext().isReturnHTML();
    }

    public void setReturnHTML(boolean returnHTML){
         getServiceContext().setReturnHTML(returnHTML);
    }

	private MethodConfig m_oMethodConfig;
	
    private static Logger logger = Logger.getLogger(MethodContext.class);
	
	public MethodContext(MethodConfig config) {
		super();
		m_oMethodConfig = config;
	}
		  
	/**
	 * When no parameters were ever set, makeQueryFilter leaves the field null, so this returns
	 * null and retries on the next call.
	 */
	public QueryFilter getQueryFilter(){
		if(m_oQueryFilter == null){
			makeQueryFilter();
		}
		return m_oQueryFilter;
	}
	public WCMFilter getExtraWCMFilter(){
        WCMFilter workWCMFilter = new WCMFilter(getQueryFilter());
		return workWCMFilter;
	}
	
	/**
	 * 将多个参数组装成Where子句，IsOr指定多个子句间的逻辑关系
	 */
	private void makeQueryFilter(){
		// With no parameter map there is nothing to build, and m_oQueryFilter stays null.
		if(m_hValidatedValues == null) return;
		int i;
		String strWhere = null;
		QueryFilter qf = new QueryFilter();
        TRSPageParameter[] parameters = m_oMethodConfig.getPageParameter();
        for (i = 0; i < parameters.length; i++) {
        	TRSPageParameter oParameter = parameters[i];
        	if(oParameter == null) continue;
            if (oParameter.isFromTable()) {
                String from = getValue(oParameter.getName());
                // A submitted table list replaces the configured default only if it is non-blank
                // and passes isNameList; for example "doc d, chnl c" is kept while "doc;x" falls
                // back to the default.
                if (from == null || from.trim().length() == 0 || !isNameList(from))
                    from = oParameter.getDefault();
                qf.setFrom(from);
            }
            else if (oParameter.isSelectFields()) {
                String select = getValue(oParameter.getName());
                if (select == null || select.trim().length() == 0 || !isNameList(select))
                    select = oParameter.getDefault();
                qf.setSelect(select);
            }
            else if (oParameter.isOrderBy()) {
                String order = getValue(oParameter.getName());
                if (order == null || order.trim().length() == 0 || !isNameList(order))
                    order = oParameter.getDefault();
                qf.setOrder(order);
            }
            else  if(oParameter.isSearch()) {
            	// 1、如果该查询参数没有提交，将不会在where子句中累加对应的表达式
            	if(!containsParameter(oParameter.getName())) continue;
            	// Empty submitted text uses the configured default if there is one, otherwise the
            	// parameter adds no expression.
            	String value = getValue(oParameter.getName());
            	if(value.length() == 0 && (oParameter.getDefault() == null || oParameter.getDefault().length() == 0)) continue;
            	if(value.length() == 0) value = oParameter.getDefault();
            	// 2、如果该查询参数值和系统不被使用的参数值一致，也不会在where子句中累加对应的表达式
            	if(oParameter.isExcludeValue(value)) continue;
            	// 3、从用户提交的数据中获取值并赋到QueryFilter对应的查询值中
            	int valueCount = 1;
            	// Dispatches on the hash code of the lower-cased parameter type, compared as raw
            	// numbers; a type whose hash matches none of the cases reaches default and is
            	// skipped without adding any expression.
            	switch(oParameter.getType().toLowerCase().hashCode()){
            		case -891985903:
            			// In this branch a search type of pint splits the value on commas into
            			// ints, one search value each; for "3,7,9" valueCount becomes 3.
            			if("pint".equalsIgnoreCase(oParameter.getSearchType())){
            				int[] values = CMyString.splitToInt(value, ",");
            				valueCount = values.length;
            				for(int j = 0; j < valueCount; j ++){
            					qf.addSearchValues(values[j]);
            				}
            				
            				break;
            			}
            			// 如果值类型为字符串，则对其中含有的空格用空格作为关键字进行分割记数
            			String keywords[] = value.trim().split(" ");
            			valueCount = keywords.length;
            			for (int j = 0; j < valueCount; j++) {
							String query = keywords[j];
							if(oParameter.getSearchOperator() == null || oParameter.getSearchOperator().equalsIgnoreCase("like")){
								query = "%" + query + "%";
							}
	            			qf.addSearchValues(query);
						}
            			
            			break;
            		case 3327612:
            			// These branches ignore the resolved text and re-read the parameter
            			// through a typed getValue, so a missing or unparseable value yields the
            			// configured default converted by getDefaultAsLong, getDefaultAsFloat,
            			// getDefaultAsInt or getDefaultAsDouble with 0 as fallback.
            			qf.addSearchValues(getValue(oParameter.getName(), oParameter.getDefaultAsLong(0)));

            			break;
            		case 97526364:
            			qf.addSearchValues(getValue(oParameter.getName(), oParameter.getDefaultAsFloat(0)));

            			break;
            		case 104431:
            			qf.addSearchValues(getValue(oParameter.getName(), oParameter.getDefaultAsInt(0)));

            			break;
            		case -1325958191:
            			qf.addSearchValues(getValue(oParameter.getName(), oParameter.getDefaultAsDouble(0)));

            			break;
            		case 3076014:
            		case 1793702779:
            			// A date that is absent or fails to parse comes back null and the
            			// parameter is skipped, so no expression is appended for it.
            			CMyDateTime value1 = getValue(oParameter.getName(), (CMyDateTime)null);
            			if(value1 == null) continue;
            			qf.addSearchValues(value1);

            			break;
            		default:
            			continue;
            	}
            	// 4、累加SQL查询表达式
            	String whereBetween =  oParameter.getSearchExpress(valueCount);
            	String quoteAnd = "";
            	if (strWhere != null) {
            		// IsOr is read for each join and selects " or " or " and "; no parentheses are
            		// added, so clauses A, B and C with IsOr true become "A or B or C".
            		quoteAnd = (getValue("IsOr",false) ? " or " : " and ");
            		whereBetween = strWhere + quoteAnd + whereBetween;
            	}
            	
            	strWhere = whereBetween;
            }
        }
        qf.setWhere(strWhere);
        // A valid SelectFields parameter overrides whatever select the page parameters set above.
        String select = getValue("SelectFields");
        if (select != null && select.trim().length() != 0 && isNameList(select)) {
            qf.setSelect(select);
        }
        m_oQueryFilter = qf;
    }

	/**
	 * 表名、字段名列表只允许字母数字下划线、点、逗号、空格和*
	 */
	private static boolean isNameList(String s) {
		// Requires at least one character; an empty string fails the regex.
		return s != null && s.matches("[\\w.,\\s*]+");
	}
	
	public void setQueryFilter(QueryFilter qf) {
		m_oQueryFilter = qf;
	}
	
	public String getObjectIds() {
		if (m_sObjectIds == null) {
            m_sObjectIds = getValue("ObjectIds");
        }
		return m_sObjectIds;
	}
	
	public void setObjectIds(String ids) {
		// Null is stored as is; otherwise surrounding whitespace is removed.
		m_sObjectIds = ids != null ? ids.trim() : ids;
	}
	
	public int getObjectId() {
        if (m_nObjectId == DFVALUE_OBJECT_ID) {
            // If ObjectId is missing or unparseable the sentinel is returned and the lookup
            // repeats on the next call; setting the sentinel via setObjectId also forces a reload.
            m_nObjectId = getValue("ObjectId", DFVALUE_OBJECT_ID);
        }
		return m_nObjectId;
	}
	
	public void setObjectId(int iid) {
		m_nObjectId = iid;
	}
	
	/**
	 * Reduces a multi-valued request entry to its first element; an empty array becomes null,
	 * which the typed getters treat as missing.
	 */
	private static Object firstValue(Object obj) {
		if (obj instanceof String[]) {
			String[] values = (String[]) obj;
			return values.length != 0 ? values[0] : null;
		}
		return obj;
	}

	private Object getParameterValue(String key) {
		if (m_hValidatedValues != null && key != null) {
			return m_hValidatedValues.get(key.toUpperCase());
		}
		return null;
	}
	
	/**
	 * @see MethodContext#getObjectValue(String)
	 */
	public String getValue(String key) {
        Object obj = getParameterValue(key);
        if(obj == null )
            return (String) obj;
        // Trimming is the default; only keys listed in the FieldNamesNotTrim parameter keep their
        // whitespace.
        boolean needTrim = isNeedTrim(key.toUpperCase());
        if (obj instanceof String[]) {
	        String as[] = (String[]) obj;
	        if (as != null && as.length != 0)
	        	return needTrim ? as[0].trim() : as[0];
	        else
	            return null;
        } 
        // Non-array values are rendered with toString, so a value stored with setValue(key, 5)
        // reads back as "5".
        return  needTrim ? obj.toString().trim() : obj.toString();
    }
	
	/**
	 * 获取名称为key的Object对象值
	 * @param key
	 * 		参数名称key
	 * @return
	 * 		Object
	 *
	 */
	public Object getObjectValue(String key){
		return getParameterValue(key);
	}
	
	/**
	 * 将指定名称的字符串转换成布尔类型
	 * @param key
	 * 		参数名称key
	 * @param def
	 * 		参数默认值
	 * @return
	 * 		如果参数值为字符串"true"：返回true；
	 * 		如果参数值为字符串"false"：返回false；
	 * 		其他：返回使用拥有布尔类型默认值的int类型转换值
	 * 		异常：返回使用拥有布尔类型默认值的int类型默认值
	 */
	public boolean getValue(String key, boolean def) {

		String value = getValue(key);
		if(CMyString.isEmpty(value)) return def;
		value = value.trim().toLowerCase();
		if("true".equals(value)) return true;
		if("false".equals(value)) return false;
		
		// Text other than true or false goes through the int overload, so "2" gives true, "0"
		// gives false, and "yes" fails to parse and yields def.
		return getValue(key, def ? 1 : 0) != 0;
	}
	
	/**
	 * 将指定名称的字符串转换成int类型
	 * @param key
	 * 		参数名称key
	 * @param def
	 * 		参数默认值
	 * @return
	 * 		参数值；
	 * 		异常：返回int类型默认值
	 */
	public int getValue(String key, int def) {
		Object obj = firstValue(getParameterValue(key));
		if (obj == null)
			return def;
		if (obj instanceof Integer) {
			return ((Integer) obj).intValue();
		}
		try {
			// Whitespace is trimmed before parsing, so " 42 " gives 42, while blank text returns
			// def without a warning.
			String txt = obj.toString().trim();
			if (txt.length() == 0)
				return def;
			return Integer.parseInt(txt);
		} catch (NumberFormatException e) {
			logger.warn(I18NMessage.get(MethodContext.class, "MethodContext.label1", "参数[")
					+ key + I18NMessage.get(MethodContext.class, "MethodContext.label2", "]类型不是指定类型[int]！"));
		}
		return def;
	}
	
	/**
	 * 将指定名称的字符串转换成long类型
	 * @param key
	 * 		参数名称key
	 * @param def
	 * 		参数默认值
	 * @return
	 * 		参数值；
	 * 		异常：返回long类型默认值
	 */
	public long getValue(String key, long def) {
		Object obj = firstValue(getParameterValue(key));
		if (obj == null)
			return def;
		if (obj instanceof Long) {
			return ((Long) obj).longValue();
		}
		try {
			return Long.parseLong(obj.toString());
		} catch (NumberFormatException e) {
			logger.warn(I18NMessage.get(MethodContext.class, "MethodContext.label1", "参数[")
					+ key + I18NMessage.get(MethodContext.class, "MethodContext.label3", "]类型不是指定类型[long]！"), e);
		}
		return def;
	}
	
	/**
	 * 将指定名称的字符串转换成double类型
	 * @param key
	 * 		参数名称key
	 * @param def
	 * 		参数默认值
	 * @return
	 * 		参数值；
	 * 		异常：返回double类型默认值
	 */
	public double getValue(String key, double def) {
		Object obj = firstValue(getParameterValue(key));
		if (obj == null)
			return def;
		if (obj instanceof Double) {
			return ((Double) obj).doubleValue();
		}
		try {
			return Double.parseDouble(obj.toString());
		} catch (NumberFormatException e) {
			logger.warn(I18NMessage.get(MethodContext.class, "MethodContext.label1", "参数[")
					+ key + I18NMessage.get(MethodContext.class, "MethodContext.label4", "]类型不是指定类型[double]！"), e);
		}
		return def;
	}
	
	/**
	 * 将指定名称的字符串转换成float类型
	 * @param key
	 * 		参数名称key
	 * @param def
	 * 		参数默认值
	 * @return
	 * 		参数值；
	 * 		异常：返回float类型默认值
	 */
	public float getValue(String key, float def) {
		Object obj = firstValue(getParameterValue(key));
		if (obj == null)
			return def;
		if (obj instanceof Float) {
			return ((Float) obj).floatValue();
		}
		try {
			return Float.parseFloat(obj.toString());
		} catch (NumberFormatException e) {
			logger.warn(I18NMessage.get(MethodContext.class, "MethodContext.label1", "参数[")
					+ key + I18NMessage.get(MethodContext.class, "MethodContext.label5", "]类型不是指定类型[float]！"), e);
		}
		return def;
	}
	
	/**
	 * 将指定名称的字符串转换成CMyDateTime类型
	 * @param key
	 * 		参数名称key
	 * @param def
	 * 		参数默认值
	 * @return
	 * 		参数值；
	 * 		异常：返回CMyDateTime类型默认值
	 */
	public CMyDateTime getValue(String key, CMyDateTime def) {
		Object obj = firstValue(getParameterValue(key));
		// Both a missing value and an empty string return def before any parsing is tried.
		if (obj == null || obj.toString().length() == 0)
			return def;
		if (obj instanceof CMyDateTime) {
			return (CMyDateTime) obj;
		}
		try {
			CMyDateTime date = new CMyDateTime();
			// Text that setDateTimeWithString rejects raises CMyException, which is logged, and
			// def is returned.
			date.setDateTimeWithString(obj.toString());
			return date;
		} catch (CMyException e) {
			logger.warn(I18NMessage.get(MethodContext.class, "MethodContext.label1", "参数[")
					+ key + I18NMessage.get(MethodContext.class, "MethodContext.label6", "]类型不是指定类型[CMyDateTime]！"), e);
		}
		return def;
	}
	
	public void setParamValues(String key, String[] values){
		setObjectValue(key, values);
	}
	
	public String[] getParamValues(String key) {
		Object result = getParameterValue(key);
		// Only values stored as String[] are returned; a String set through setValue gives an
		// empty array, never null.
		if (result != null && result instanceof String[]) {
			return (String[]) result;
		}
		return new String[0];
	}

    public Map getParams() {
    	// Returns a fresh map in every case, so callers may modify it without touching this
    	// context.
    	if (m_hValidatedValues == null || m_hValidatedValues.isEmpty() ) {
			return new HashMap(0);
		}
    	Map params = new HashMap();
    	Set entries = m_hValidatedValues.entrySet();
    	String key;
    	for (Iterator itor = entries.iterator(); itor.hasNext();) {
			Map.Entry entry = (Map.Entry) itor.next();
			key = (String)entry.getKey();
			// Framework keyword parameters are left out; the keys in the copy remain upper-cased.
			if(FrameworkConstants.isKeyWordedParam(key)) continue;
			params.put(key, entry.getValue());
		}
        return params;
    }

	private void setObjectValue(String key, Object value) {
		// Null keys and null values are ignored, so setValue cannot remove an entry by passing
		// null.
		if (key == null || value == null) {
			return;
		}
		if (m_hValidatedValues == null) {
			m_hValidatedValues = new HashMap();
		}
		m_hValidatedValues.put(key.toUpperCase(), value);
	}
	
	/**
	 * @see MethodContext#getObjectValue(String)
	 */
	public void setValue(String key, Object value) {
		setObjectValue(key, value);
	}
	
	/**
	 * @see MethodContext#getObjectValue(String)
	 */
	public void setValue(String key, String value){
		setObjectValue(key, value);
	}
	
	/**
	 * @see MethodContext#getObjectValue(String)
	 */
	public void setValue(String key, int value){
		setObjectValue(key, new Integer(value));
	}
	
	/**
	 * @see MethodContext#getObjectValue(String)
	 */
	public void setValue(String key, long value){
		setObjectValue(key, new Long(value));
	}
	
	/**
	 * @see MethodContext#getObjectValue(String)
	 */
	public void setValue(String key, float value){
		setObjectValue(key, new Float(value));
	}
	
	/**
	 * @see MethodContext#getObjectValue(String)
	 */
	public void setValue(String key, double value){
		setObjectValue(key, new Double(value));
	}
	
	/**
	 * @see MethodContext#getObjectValue(String)
	 */
	public void setValue(String key, CMyDateTime value){
		setObjectValue(key, value);
	}

	public Map getValues() {
		// Returns the live store, not a copy; changes through it affect every later lookup.
		return m_hValidatedValues;
	}
	
	public void setValues(Map values){
		// The map is used as given, so its keys must already be upper-case to be found by the
		// getters.
		m_hValidatedValues = values;
	}
	
	public boolean containsParameter(String key) {
		if (m_hValidatedValues == null) {
			return false;
		}
		return m_hValidatedValues.containsKey(key.toUpperCase());
	}
	
	public boolean isEmptyOfParameterValues() {
		if (m_hValidatedValues == null || m_hValidatedValues.isEmpty()) {
			return true;
		}
		return false;
	}

	public void setServiceContext(ServiceContext oServiceContext) {
		m_oServiceContext = oServiceContext;
	}

	public ServiceContext getServiceContext() {
		return m_oServiceContext;
	}
	
	public MethodConfig getMethodConfig() {
		return m_oMethodConfig;
	}

    public boolean isValidObjectId() {
        return (getObjectId() != DFVALUE_OBJECT_ID);
    }

    public boolean isReturnJSON() {
        // These output setters and getters forward to the ServiceContext and need
        // setServiceContext to have been called first.
        return getServiceContext().isReturnJSON();
    }

    public void setReturnJSON(boolean returnJSON) {
        getServiceContext().setReturnJSON(returnJSON);
    }

    public void setContentType(String contentType) {
        getServiceContext().setContentType(contentType);
    }

    public void setContentTypeIsHTML() {
        getServiceContext().setContentTypeIsHTML();
    }

	public void putContextCacheData(Map data){
		getContextCacheData().putAll(data);
	}
	
	public void putContextCacheData(Object key, Object data){
		// Null data is dropped instead of stored, so a null from getContextCacheData means either
		// absent or never stored.
		if(data == null) return;
		 getContextCacheData().put(key, data);
	}
	
	public Object getContextCacheData(Object key){
		if(key == null) return null;
		return getContextCacheData().get(key);
	}

    public int getPageSize() {
        // PAGESIZE takes precedence over PageItemCount; either value that does not parse falls
        // back to 20.
        if (containsParameter("PAGESIZE")) {
            return getValue("PAGESIZE", 20);
        }

        if (containsParameter("PageItemCount")) {
            return getValue("PageItemCount", 20);
        }

        return 20;
    }

    public int getPageIndex() {
        // PageIndex takes precedence over CURRPAGE, and 1 is the default for both absence and bad
        // input.
        if (containsParameter("PageIndex")) {
            return getValue("PageIndex", 1);
        }

        if (containsParameter("CURRPAGE")) {
            return getValue("CURRPAGE", 1);
        }
        return 1;
    }

    private Map getContextCacheData(){
		if (m_oContextCacheData == null) {
            m_oContextCacheData = new HashMap(1);
        }
		return m_oContextCacheData;
	}

    private String[] m_pFieldNamesNotTrim = null;

    private boolean isNeedTrim(String key){
        // The list is read once and cached; changing FieldNamesNotTrim after the first getValue
        // call has no effect on trimming.
        if(m_pFieldNamesNotTrim == null){
            Object o = getParameterValue("FieldNamesNotTrim");
            String sFieldNames = null;
            if(o == null || (sFieldNames = o.toString().trim()).length() == 0){
                m_pFieldNamesNotTrim = new String[]{};
            }else{
                // Upper-cased and split on commas without trimming the items, so "Title, Body"
                // leaves " BODY" with a leading space that will not match.
                m_pFieldNamesNotTrim = sFieldNames.toUpperCase().split(",");
            }
        }
        for(int i=0;i<m_pFieldNamesNotTrim.length;i++){
            if(m_pFieldNamesNotTrim[i].equalsIgnoreCase(key)){
                return false;
            }
        }
        return true;
    }

	public BaseObj getCurrHost() {
		return m_oCurrHost;
	}

	public void setCurrHost(BaseObj currObject) {
		this.m_oCurrHost = currObject;
	}

	/**
	 * 得到指定时间
	 * 
	 * @throws WCMException
	 */
	public static CMyDateTime getExactTime(int _nTimeType, int _nTimeNum) throws WCMException
	{
		// Starts from the current time; a type other than 1, 2 or 3 returns it unchanged.
		CMyDateTime oLatelyTime = CMyDateTime.now();
		int nYear = 0;
		int nMonth = 0;
		int nHours = 0;
		switch (_nTimeType) {
		case 1:
			nYear = 1 * _nTimeNum;
			try {
				oLatelyTime.dateAdd(1, nYear);
			} catch (CMyException e) {
				throw new WCMException("处理日期时出现异常！");
			}
			break;
		case 2:
			nMonth = 1 * _nTimeNum;
			try {
				oLatelyTime.dateAdd(2, nMonth);
			} catch (CMyException e) {
				throw new WCMException("处理日期时出现异常！");
			}
			break;
		case 3:
				try {
					// For type 3 the amount passed to dateAdd is 24 times _nTimeNum, so 2 gives
					// 48.
					nHours = 24 * _nTimeNum;
					oLatelyTime.dateAdd(4, nHours);
				} catch (CMyException e) {
					throw new WCMException("处理日期时出现异常！");
				}
			break;
		}
		return oLatelyTime;		
	}
}
