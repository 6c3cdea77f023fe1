/*
 * Holds the request parameters of one service method call in a map keyed by upper-cased names, and
 * reads them back as typed values with defaults. Its main job is turning those values into a
 * QueryFilter, steered by the method's configured page parameters: table, select fields, order,
 * and a where clause whose terms are joined with and or or. The filter is built lazily on first
 * request and then cached. Fill the values through setValues or setValue before the first
 * getQueryFilter call, because the cached filter is not rebuilt when values change. Output flags
 * and content type are forwarded to the ServiceContext, which must be set before those calls.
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

import org.apache.log4j.Logger;

/**
 * 服务方法上下文
 */
public class MethodContext
{ 
	/**
	 * @return the returnHTML
	 */
	public boolean isReturnHTML() {
		// Forwards to the service context, so calling this or the other forwarding methods before
		// setServiceContext throws NullPointerException.
		return getServiceContext().isReturnHTML();
	}

	/**
	 * @param returnHTML the returnHTML to set
	 */
	public void setReturnHTML(boolean returnHTML) {
		getServiceContext().setReturnHTML(returnHTML);
	}
	/** 定义一个无效的ID常量 */
	private static final int DFVALUE_OBJECT_ID = -99999;

	private static Logger logger = Logger.getLogger(MethodContext.class); // 日志记录器

	private String m_sObjectIds = null; // 目标IDs

	/**
	 * Keeps the sentinel until an ObjectId is read or set; while it holds the sentinel,
	 * getObjectId reads the map again on each call.
	 */
	private int m_nObjectId = DFVALUE_OBJECT_ID; // 目标ID
	
	/**
	 * Built lazily by makeQueryFilter on the first getQueryFilter call, or replaced through
	 * setQueryFilter; null until then.
	 */
	private QueryFilter m_oQueryFilter = null;

	/**
	 * Every read and write in this class upper-cases the name, so a map passed to setValues needs
	 * upper-case keys for its entries to be found.
	 */
	private Map m_hValidatedValues = null; // 键值对地图

	private MethodConfig m_oMethodConfig; // 方法配置对象

	private ServiceContext m_oServiceContext = null; // 服务方法上下文

	/**
	 * Created on first use by getContextCacheData; its keys are chosen by callers and, unlike
	 * parameter names, are not upper-cased.
	 */
	private Map m_oContextCacheData = null; // 请求生命周期用缓存变量

	private BaseObj m_oCurrHost = null; // 当前系统宿主对象
	
	/**
	 * 构造函数
	 * 
	 * @param _methodConfig
	 */
	public MethodContext(MethodConfig _methodConfig)
	{
		m_oMethodConfig = _methodConfig;
	}
	
	
	/** 
	 *  得到QueryFilter
	 * @return
	 * 
	 */
	public QueryFilter getQueryFilter()
	{
		// With no values set, makeQueryFilter leaves the field null, so null is returned and the
		// next call tries again.
		if(m_oQueryFilter == null)
		{
			makeQueryFilter();
		}
		return m_oQueryFilter ;
	}
	
	public WCMFilter getExtraWCMFilter()
	{
		// Wraps the cached QueryFilter in a new WCMFilter on each call.
		return new WCMFilter(getQueryFilter());
	}
 
	/** 
	 * 构建QueryFilter
	 *  
	 * 
	 */
	private void makeQueryFilter()
	{
		// Parameters are visited in configured order. Table, select-field and order parameters
		// only set their filter part and add no where term, and only search parameters present in
		// the values add a term.
		if(m_hValidatedValues == null)
			return;
		
		// Stays null until the first where term is added, so a joiner goes only between terms;
		// with no search terms, setWhere receives null.
		String sWhere = null;
		
		QueryFilter filter = new QueryFilter();
		
		TRSPageParameter pParameters[] = m_oMethodConfig.getPageParameter(); //先取到参数配置
		for(int i = 0 ; i <pParameters.length ; i++)
		{
			TRSPageParameter parameter = pParameters[i];
			if(parameter == null)
				continue;
			
			
			if(parameter.isFromTable())
			{
				String sFromTable = getValue(parameter.getName());
				// 表名始终取配置中的默认值
				sFromTable = parameter.getDefault();
				filter.setFrom(sFromTable);
				continue;
			}
			else if(parameter.isSelectFields())
			{
				String sSelectFields = getValue(parameter.getName());
				// 查询字段始终取配置中的默认值
				sSelectFields = parameter.getDefault();
				filter.setSelect(sSelectFields);
				continue;
			}
			else if(parameter.isOrderBy())
			{
				String sOrderBy = getValue(parameter.getName());
				// The request's order is kept only if isOrderExpression accepts it, for example
				// "name desc, id"; anything else, such as "id;x", falls back to the configured
				// default.
				if(sOrderBy==null||sOrderBy.trim().length()==0||!isOrderExpression(sOrderBy))
				{
					sOrderBy = parameter.getDefault();
				}
				filter.setOrder(sOrderBy);
				continue;
			}
			else if(!parameter.isSearch()) 
			{
				continue;
			}
			
			// A search parameter absent from the values adds nothing, even when it has a
			// configured default.
			if(!containsParameter(parameter.getName()))	continue; // 如果不包含在搜索参数中	
			
			int nValueCount = 1;
			String sValue = getValue(parameter.getName());//取到参数值
			
			// An empty value with no default skips the parameter, and an empty value with a
			// default takes the default. A value on the parameter's exclude list then skips it.
			if(sValue.length() == 0 && ( parameter.getDefault()==null || parameter.getDefault().length()==0) ) 	continue;
			
			if(sValue.length() == 0) sValue = parameter.getDefault();
			if(parameter.isExcludeValue(sValue))	continue;
			
			// Dispatches on the hash code of the lower-cased type name, with each case's comment
			// naming the type it matches; an unknown type skips the parameter without a where
			// term.
			switch(parameter.getType().toLowerCase().hashCode())
			{
			case -891985903:	//string
				
					
				// With search type pint the value is split on commas into ints, so "3,7,9" adds
				// three values and sets nValueCount to 3. Otherwise it is split on spaces, and
				// when the operator is null or like each word is wrapped, so "ab cd" adds "%ab%"
				// and "%cd%".
				if("pint".equalsIgnoreCase(parameter.getSearchType()))
				{
					int[] pValues = CMyString.splitToInt(sValue,",");
					nValueCount = pValues.length;
					for(int j = 0 ; j <nValueCount ;j++)
					{
						filter.addSearchValues(pValues[j]);
					}
					
				}
				else
				{
					String[] pValues = sValue.trim().split(" ");
					nValueCount = pValues.length;
					for(int j = 0 ; j <nValueCount ;j++)
					{
						String sTempSearchValue = pValues[j];
						if(parameter.getSearchOperator() == null || parameter.getSearchOperator().equalsIgnoreCase("like"))
							sTempSearchValue = '%'+sTempSearchValue+'%';
						filter.addSearchValues(sTempSearchValue);
					}
				}
				
					
				break;
			case 104431 : //int
				// Reads the raw parameter again as an int, falling back to the configured default
				// (or 0) when it is absent, empty or not a number.
				int nValue = getValue(parameter.getName(), parameter.getDefaultAsInt(0));//取默认值
				filter.addSearchValues(nValue);
				break;
				
			case 3076014: //date
				break;
				
			case 3327612://long
				long lValue = getValue(parameter.getName(), parameter.getDefaultAsLong(0L));//取默认值
				filter.addSearchValues(lValue);
				break;
				
			case 97526364 : //float
				float fValue = getValue(parameter.getName(), parameter.getDefaultAsFloat(0.0F));//取默认值
				filter.addSearchValues(fValue);
				break;
				
			case -1325958191 : //double
				double dValue = getValue(parameter.getName(), parameter.getDefaultAsDouble(0.0));//取默认值
				filter.addSearchValues(dValue);
				break;
				
			case 1793702779: //EXACTTIME
				CMyDateTime dtValue = null;
				int	nDateRangeType = -1;
				if(sValue.length() == 0)
					sValue = parameter.getDefault();
				// The last character picks the mode: Y, M or D in any case means a relative count
				// of years, months or days from now, and anything else is read as a date value.
				char cValueEnd = sValue.toUpperCase().charAt(sValue.length()-1);								
				switch (cValueEnd) //得到输入单位
				{
					case 'Y':
						nDateRangeType = 1;
						break;
					case 'M':
						nDateRangeType = 2;
						break;
					case 'D':
						nDateRangeType = 3;
						break;
					default: //手动输入日期
						{
							String paramName = parameter.getName();
							dtValue = getValue(paramName,null);
							try  
							{
								// A value with no time part is widened to whole days: names ending
								// in START get the day's minimum time and names ending in END the
								// maximum.
								if(dtValue != null && dtValue.getHour() == 0 && dtValue.getMinute() == 0 && dtValue.getSecond() == 0)
								{
	
									if(paramName.toUpperCase().endsWith("START"))
										dtValue.setMinDayTime();
									if(paramName.toUpperCase().endsWith("END"))
										dtValue.setMaxDayTime();
								}
							} 
							catch(CMyException e)
							{
								logger.error(e.getMessage());
							}
							break; 
						}
				}
				
				if(nDateRangeType != -1)//如果是输入单位的
				{
					try
					{	
						// Drops the unit letter and parses the rest, so "-3D" calls
						// getExactTime(3, -3) and "2M" calls getExactTime(2, 2); a non-numeric
						// rest is logged and leaves dtValue null.
						dtValue = getExactTime(nDateRangeType,Integer.parseInt( sValue.substring(0, sValue.length()-1 )) ); 	
					}
					catch(Exception e)
					{
						logger.error("处理日期检索参数["+parameter.getName()+"]的值["+sValue+"]失败！", e);
					}
				}

				// Without a usable date the parameter is skipped, adding neither a value nor a
				// where term.
				if(dtValue == null)
					continue;

				filter.addSearchValues(dtValue);
				break;
			default:
				continue;
			}
			
			// Terms are joined with or when the IsOr parameter is true and with and otherwise, so
			// two search parameters give "exprA and exprB".
			if(sWhere != null)
			{
				sWhere += getValue("IsOr", false)?" or ":" and ";
			}
			else
				sWhere = "";

			// getSearchExpress receives the count of values just added to the filter for this
			// parameter.
			sWhere += parameter.getSearchExpress(nValueCount);
			
		}
		
		
		filter.setWhere(sWhere);
		
		// A SelectFields request parameter overrides the configured select list, but only when
		// isSelectFieldList accepts it.
		String sSelectFields = getValue("SelectFields");
		if(sSelectFields != null && sSelectFields.trim().length() != 0 && isSelectFieldList(sSelectFields))
		{
			filter.setSelect(sSelectFields);
		}
		
		
		m_oQueryFilter = filter;
		
		
	}
	
	
	public void setQueryFilter(QueryFilter filter)
	{
		m_oQueryFilter = filter;
	}
	
	
	
	/**
	 * 得到目标IDs
	 * 
	 * @return 目标IDs
	 */
	public String getObjectIds()
	{
		// Read from ObjectIds once and cached; since null marks "not read", an absent value is
		// looked up again on every call.
		if (m_sObjectIds == null)
			m_sObjectIds = getValue("ObjectIds");
		return m_sObjectIds;
	}

	/**
	 * 设置目标ID参数值
	 * 
	 * @param _sObjectIds
	 *            目标ID值
	 */
	public void setObjectIds(String _sObjectIds)
	{
		// Trims the given ids; a null is stored as is, which makes the next getObjectIds read the
		// parameter again.
		m_sObjectIds = (_sObjectIds != null ? _sObjectIds.trim() : _sObjectIds);
	}
	
	/**
	 * 得到目标ID参数值
	 * 
	 * @return 目标Id
	 */
	public int getObjectId()
	{
		// The sentinel also means "not loaded": an absent or unparsable ObjectId leaves it in
		// place, and setting the sentinel forces a fresh read.
		if (m_nObjectId == DFVALUE_OBJECT_ID)
			m_nObjectId = getValue("ObjectId", DFVALUE_OBJECT_ID);
		return m_nObjectId;
	}

	/**
	 * 设置目标ID参数值
	 * 
	 * @param _nId
	 *            目标ID值
	 */
	public void setObjectId(int _nId)
	{
		m_nObjectId = _nId;
	}

	private static Object firstValue(Object _oValue)
	{
		// Yields the first element of a String[], or null when the array is empty; any other
		// object is returned unchanged.
		if (_oValue instanceof String[])
		{
			String[] pValues = (String[]) _oValue;
			return pValues.length != 0 ? pValues[0] : null;
		}
		return _oValue;
	}

	/**
	 * 得到参数值，键值对地图中的键自动转换为大写形式
	 * 
	 * @param _sParameterName
	 *            参数名称
	 * @return Object 参数值
	 */
	private Object getParameterValue(String _sParameterName)
	{
		// Lookup is case-insensitive because the name is upper-cased; a null name or an unset map
		// gives null.
		if (m_hValidatedValues != null && _sParameterName != null)
			return m_hValidatedValues.get(_sParameterName.toUpperCase());
		else
			return null;
	}

	/**
	 * 取一个String的参数值
	 * 
	 * @param _sParameterName
	 *            参数名
	 * @return String 参数值
	 */
	public String getValue(String _sParameterName)
	{
		Object oValue = getParameterValue(_sParameterName);
		if (oValue == null)
			return null;
		// Values are trimmed unless the name is listed in the FieldNamesNotTrim parameter.
		boolean bNeedTrim = isNeedTrim(_sParameterName.toUpperCase());
		// 如果参数值是String[]数组类型
		if (oValue instanceof String[])
		{
			String[] pValues = (String[]) (String[]) oValue;
			if (pValues == null || 1 > pValues.length)// 如果数组是空的，返回空值
				return null;
			else // 返回数组中的第一个元素
				return (bNeedTrim ? pValues[0].trim() : pValues[0]);
		}
		else
			return (bNeedTrim ? oValue.toString().trim() : oValue.toString());
	}

	/**
	 * @param _sParameterName
	 * @return
	 */
	public Object getObjectValue(String _sParameterName)
	{
		return getParameterValue(_sParameterName);
	}

	/**
	 * 取一个boolean的参数值.
	 * 
	 * @param _sParameterName
	 *            参数名
	 * @param _defaultValue
	 *            默认值
	 * @return boolean 参数值
	 */
	public boolean getValue(String _sParameterName, boolean _bDefaultValue)
	{
		String sValue = getValue(_sParameterName);
		if (CMyString.isEmpty(sValue))
			return _bDefaultValue;
		// true and false match in any case. Other text such as "1" or "0" is parsed as an int,
		// where non-zero means true, and unparsable text falls back to the default through the int
		// reader.
		sValue = sValue.trim().toLowerCase();
		if ("true".equals(sValue))
			return true;
		else if ("false".equals(sValue))
			return false;
		else
		{			
			int nValue = getValue(_sParameterName, _bDefaultValue ? 1 : 0);
			return nValue != 0;
		}
	}

	/**
	 * 取一个int类型参数值
	 * 
	 * @param _sParameterName
	 *            参数名
	 * @param _defaultValue
	 *            默认值
	 * @return int 参数值
	 */
	public int getValue(String _sParameterName, int _nDefaultValue)
	{
		// Integer values pass straight through. Other values are trimmed and parsed: an empty
		// string returns the default quietly, and unparsable text logs a warning and returns the
		// default.
		Object oValue = firstValue(getParameterValue(_sParameterName));
		if (oValue == null)
			return _nDefaultValue;
		if (oValue instanceof Integer)
		{
			Integer iValue = (Integer) oValue;
			return iValue.intValue();
		}
		else
		{
			try
			{
				String sValue = oValue.toString().trim();
				if(sValue.length()==0)
				{
					return _nDefaultValue;
				}
				return Integer.parseInt(sValue);
			}
			catch (NumberFormatException e)
			{
				logger.warn(I18NMessage.get(MethodContext.class,"MethodContext.label1","参数[")
						+ _sParameterName + I18NMessage.get(MethodContext.class,"MethodContext.label2","]类型不是指定类型[int]！"));
				return _nDefaultValue;
			}
		}
	}

	/**
	 * 取一个long类型参数值
	 * 
	 * @param _sParameterName
	 *            参数名
	 * @param _defaultValue
	 *            默认值
	 * @return long 参数值
	 */
	public long getValue(String _sParameterName, long _lDefaultValue)
	{
		Object oValue = firstValue(getParameterValue(_sParameterName));
		if (oValue == null)
			return _lDefaultValue;
		if (oValue instanceof Long)
		{
			Long value = (Long) oValue;
			return value.longValue();
		}
		else
		{
			try
			{
				// Unlike the int reader, the text is not trimmed, so surrounding spaces make
				// parseLong fail and the default is returned.
				return Long.parseLong(oValue.toString());
			}
			catch (NumberFormatException e)
			{
				logger.warn(I18NMessage.get(MethodContext.class,"MethodContext.label1","参数[")
						+ _sParameterName + I18NMessage.get(MethodContext.class,"MethodContext.label3","]类型不是指定类型[long]！"), e);
				return _lDefaultValue;
			}
		}
	}

	/**
	 * 取一个double类型参数值
	 * 
	 * @param _sParameterName
	 *            参数名
	 * @param _defaultValue
	 *            默认值
	 * @return double 参数值
	 */
	public double getValue(String _sParameterName, double _dDefaultValue)
	{
		Object oValue = firstValue(getParameterValue(_sParameterName));
		if (oValue == null)
			return _dDefaultValue;
		if (oValue instanceof Double)
		{
			Double value = (Double) oValue;
			return value.doubleValue();
		}
		else
		{
			try
			{
				// parseDouble ignores leading and trailing whitespace itself, so " 2.5 " still
				// parses.
				return Double.parseDouble(oValue.toString());
			}
			catch (NumberFormatException e)
			{
				logger.warn(I18NMessage.get(MethodContext.class,"MethodContext.label1","参数[")
						+ _sParameterName + I18NMessage.get(MethodContext.class,"MethodContext.label4","]类型不是指定类型[double]！"), e);
				return _dDefaultValue;
			}
		}
	}

	/**
	 * 取一个float类型参数值
	 * 
	 * @param _sParameterName
	 *            参数名
	 * @param _defaultValue
	 *            默认值
	 * @return float 参数值
	 */
	public float getValue(String _sParameterName, float _fDefaultValue)
	{
		Object oValue = firstValue(getParameterValue(_sParameterName));
		if (oValue == null)
			return _fDefaultValue;
		if (oValue instanceof Float)
		{
			Float value = (Float) oValue;
			return value.floatValue();
		}
		else
		{
			try
			{
				return Float.parseFloat(oValue.toString());
			}
			catch (NumberFormatException ex)
			{
				logger.warn(I18NMessage.get(MethodContext.class,"MethodContext.label1","参数[")
						+ _sParameterName + I18NMessage.get(MethodContext.class,"MethodContext.label5","]类型不是指定类型[float]！"), ex);
				return _fDefaultValue;
			}
		}
	}

	/**
	 * 得到一个CMyDateTime的参数值
	 * 
	 * @param _sParameterName
	 *            参数名
	 * @param _defaultValue
	 *            默认值
	 * @return CMyDateTime 参数值
	 */
	public CMyDateTime getValue(String _sParameterName,
			CMyDateTime _dtDefaultValue)
	{
		Object oValue = firstValue(getParameterValue(_sParameterName));
		// An empty string counts as absent here and returns the default without a parse attempt.
		if (oValue == null || oValue.toString().length() == 0)
			return _dtDefaultValue;
		if (oValue instanceof CMyDateTime)
		{
			// The stored CMyDateTime object itself is returned, so changing it, as makeQueryFilter
			// does with setMinDayTime, changes the stored value.
			CMyDateTime value = (CMyDateTime) oValue;
			return value;
		}
		else
		{
			try
			{
				CMyDateTime dtValue = new CMyDateTime();
				// Text is parsed by setDateTimeWithString; a parse failure is logged and the
				// default is returned.
				dtValue.setDateTimeWithString(oValue.toString());
				return dtValue;
			}
			catch (CMyException e)
			{
				logger.warn(I18NMessage.get(MethodContext.class,"MethodContext.label1","参数[")
						+ _sParameterName
						+ I18NMessage.get(MethodContext.class,"MethodContext.label6","]类型不是指定类型[CMyDateTime]！"), e);
			}
		}
		return _dtDefaultValue;
	}

	/**
	 * 设置一个String[]类型的参数值
	 * 
	 * @param _sParamName
	 *            参数名
	 * @param _arValues
	 *            参数值
	 */
	public void setParamValues(String _sParamName, String[] _arValues)
	{
		setObjectValue(_sParamName, _arValues); // 直接设置成String[]
	}

	/**
	 * 得到一个String[]类型的参数值
	 * 
	 * @param _sParamName
	 *            参数名
	 * @return String[] 参数值
	 */
	public String[] getParamValues(String _sParamName)
	{
		Object oValue = getParameterValue(_sParamName);
		// Only a stored String[] is returned as such; a single String or an absent value gives an
		// empty array, not null.
		if (oValue != null && oValue instanceof String[])
		{
			return (String[]) (String[]) oValue;
		}
		return new String[0];
	}

	/**
	 * 得到请求参数的Map
	 * 
	 * @return Map
	 */
	public Map getParams()
	{
		Map result=null;
		
		if (m_hValidatedValues == null || m_hValidatedValues.isEmpty())
		{
			result = new HashMap(0);
		}
		else
		{
			result = new HashMap();
			
			// Copies the entries into a new map and skips the framework's keyword parameters; the
			// value objects are shared between both maps.
			for(Iterator params = m_hValidatedValues.entrySet().iterator();params.hasNext();)
			{
				Map.Entry entry = (Map.Entry)params.next();
				String sParamName = (String)entry.getKey();
				if(FrameworkConstants.isKeyWordedParam(sParamName))
				{
					continue;
				}
				
				result.put(sParamName,entry.getValue());
			}
			
			return result;
		}
		return result;
	}

    /**
     * 设置参数值
     * 键值对地图中的键自动转换为大写形式
     * 
     * @param _sParameterName
     *            参数名
     * @param _value
     *            值
     */
	private void setObjectValue(String _sParameterName, Object _value)
	{
		// Null names or values are ignored, so a parameter cannot be cleared through the setters.
		if (_sParameterName == null || _value == null)
			return;
		if (m_hValidatedValues == null)
			m_hValidatedValues = new HashMap();
		m_hValidatedValues.put(_sParameterName.toUpperCase(), _value);
	}

	/**
	 * 设置一个Object类型的参数值
	 * 
	 * @param _sParameterName
	 *            参数名
	 * @param _oValue
	 *            值
	 */
	public void setValue(String _sParameterName, Object _oValue)
	{
		setObjectValue(_sParameterName, _oValue);
	}
	
	/**
	 * 设置一个String类型的参数值
	 * 
	 * @param _sParameterName
	 *            参数名
	 * @param _sValue
	 *            值
	 */
	public void setValue(String _sParameterName, String _sValue)
	{
		setObjectValue(_sParameterName, _sValue);
	}

	/**
	 * 设置一个int类型的参数值
	 * 
	 * @param _sParameterName
	 *            参数名
	 * @param _nDefaultValue
	 *            参数int值
	 */
	public void setValue(String _sParameterName, int _nDefaultValue)
	{
		// Stored boxed, so getValue(name, int) returns it without parsing.
		setObjectValue(_sParameterName, new Integer(_nDefaultValue));
	}

	/**
	 * 设置一个long类型的参数值
	 * 
	 * @param _sParameterName
	 *            参数名
	 * @param _lDefaultValue
	 *            值
	 */
	public void setValue(String _sParameterName, long _lDefaultValue)
	{
		setObjectValue(_sParameterName, new Long(_lDefaultValue));
	}

	/**
	 * 设置一个float类型的参数值
	 * 
	 * @param _sParameterName
	 *            参数名
	 * @param _fDefaultValue
	 *            值
	 */
	public void setValue(String _sParameterName, float _fDefaultValue)
	{
		setObjectValue(_sParameterName, new Float(_fDefaultValue));
	}

	/**
	 * 设置一个double类型的参数值
	 * 
	 * @param _sParameterName
	 *            参数名
	 * @param _dDefaultValue
	 *            值
	 */
	public void setValue(String _sParameterName, double _dDefaultValue)
	{
		setObjectValue(_sParameterName, new Double(_dDefaultValue));
	}

	/**
	 * 设置一个CMyDateTime类型的参数值
	 * 
	 * @param _sParameterName
	 *            参数名
	 * @param _dtDefaultValue
	 *            CMyDateTime型参数值
	 */
	public void setValue(String _sParameterName, CMyDateTime _dtDefaultValue)
	{
		setObjectValue(_sParameterName, _dtDefaultValue);
	}

	/**
	 * 获取请求参数的Map的键值对地图
	 * 
	 * @return Map
	 */
	public Map getValues()
	{
		// Returns the live map, or null if nothing was set; changes to it affect later reads, but
		// not a query filter that is already built.
		return m_hValidatedValues;
	}

	/**
	 * 设置请求参数的Map的键值对地图
	 * 
	 * @param m
	 */
	public void setValues(Map m)
	{
		// Replaces all values. Keys are expected in upper case, and the cached query filter,
		// object ids and no-trim list are not reset.
		m_hValidatedValues = m;
	}

	/**
	 * 判断某参数名称在请求参数集中是否存在
	 * 
	 * @param paramName
	 * @return boolean
	 */
	public boolean containsParameter(String paramName)
	{
		// A key stored with a null value still counts as present.
		return (m_hValidatedValues != null && m_hValidatedValues
				.containsKey(paramName.toUpperCase()));
	}

	/**
	 * 判断参数值集合是否为空
	 * 
	 * @return boolean
	 */
	public boolean isEmptyOfParameterValues()
	{
		return (m_hValidatedValues == null || m_hValidatedValues.isEmpty());
	}

	/**
	 * 设置服务上下文
	 * 
	 * @param _serviceContext
	 */
	public void setServiceContext(ServiceContext _serviceContext)
	{
		m_oServiceContext = _serviceContext;
	}

	/**
	 * 得到服务上下文
	 * 
	 * @return ServiceContext
	 */
	public ServiceContext getServiceContext()
	{
		return m_oServiceContext;
	}

	/**
	 * 得到方法的配置信息
	 * 
	 * @return MethodConfig
	 */
	public MethodConfig getMethodConfig()
	{
		return m_oMethodConfig;
	}

	/**
	 * 检查用户定义的ID是否合法
	 * 
	 * @return true OR false
	 */
	public boolean isValidObjectId()
	{
		// True once ObjectId holds any value other than the sentinel, including 0 and negative
		// values.
		return (getObjectId() != DFVALUE_OBJECT_ID);
	}

	/**
	 * 返回否json格式的数据
	 */
	public boolean isReturnJSON()
	{
		return getServiceContext().isReturnJSON();
	}

	/**
	 * 设置是否返回json格式的数据
	 */
	public void setReturnJSON(boolean _bReturnJSON)
	{
		getServiceContext().setReturnJSON(_bReturnJSON);
	}

	/**
	 * 设置服务上下文中存储的ContentType值
	 * 
	 * @param _sContentType
	 */
	public void setContentType(String _sContentType)
	{
		getServiceContext().setContentType(_sContentType);
	}

	/**
	 * 设置服务上下文中的ContentType为HTML
	 */
	public void setContentTypeIsHTML()
	{
		getServiceContext().setContentTypeIsHTML();
	}

	public void putContextCacheData(Map _oCacheData)
	{
		// Copies every entry from the given map, null values included, unlike the two-argument
		// form.
		getContextCacheData().putAll(_oCacheData);
	}

	/**
	 * 添加缓存至当前servicecontext的缓存池中
	 * 
	 * @param key
	 * @param _value
	 */
	public void putContextCacheData(Object key, Object _value)
	{
		// A null value is dropped without notice, so a key cannot be cleared this way.
		if (_value == null)
			return;
		getContextCacheData().put(key, _value);
	}

	/**
	 * 获取缓存数据
	 * 
	 * @param key
	 * @return
	 */
	public Object getContextCacheData(Object key)
	{
		if (key == null)
			return null;
		return getContextCacheData().get(key);
	}

	/**
	 * 获取pagesize
	 * 
	 * @return
	 */
	public int getPageSize()
	{
		// 优先取 PAGESIZE，其次取 PageItemCount，都不存在时返回默认值
		if (this.containsParameter("PAGESIZE"))
		{
			// A page size that is present but empty or non-numeric falls back to 20; names are
			// matched ignoring case.
			return getValue("PAGESIZE", 20);
		}
		else if (this.containsParameter("PageItemCount"))
		{
			return getValue("PageItemCount", 20);
		}
		else
		{
			return 20;
		}

	}

	/**
	 * 获取当前页码
	 * 
	 * @return
	 */
	public int getPageIndex()
	{
		if (this.containsParameter("PageIndex"))
		{
			// A page index that is present but unusable falls back to page 1.
			return getValue("PageIndex", 1);
		}
		else if (this.containsParameter("CURRPAGE"))
		{
			return getValue("CURRPAGE", 1);
		}
		else
		{
			return 1;
		}
	}

	private Map getContextCacheData()
	{
		if (m_oContextCacheData == null)
		{
			m_oContextCacheData = new HashMap(1);
		}
		return m_oContextCacheData;
	}

	/**
	 * An identifier: a letter or underscore, followed by letters, digits, underscores or dollar
	 * signs.
	 */
	private static final String SQL_NAME = "[\\p{L}_][\\p{L}\\p{N}_$]*";

	/**
	 * One or more identifiers joined by dots, for example t.name.
	 */
	private static final String SQL_FIELD = SQL_NAME + "(?:\\." + SQL_NAME + ")*";

	private static boolean isOrderExpression(String _sOrder)
	{
		// The -1 limit keeps empty items, so "id," and ",id" are rejected. Each item must be a
		// field with an optional asc or desc, as in "t.name desc, id".
		String[] pItems = _sOrder.split(",", -1);
		for (int i = 0; i < pItems.length; i++)
		{
			if (!pItems[i].trim().matches("(?i)" + SQL_FIELD + "(?:\\s+(?:asc|desc))?"))
				return false;
		}
		return true;
	}

	private static boolean isSelectFieldList(String _sFields)
	{
		String[] pItems = _sFields.split(",", -1);
		for (int i = 0; i < pItems.length; i++)
		{
			// Each item is a possibly qualified name or *, with an optional alias written with or
			// without as: "t.*, name as n, id x" passes, while "count(*)" fails.
			if (!pItems[i].trim().matches("(?i)(?:" + SQL_NAME + "\\.)*(?:" + SQL_NAME + "|\\*)(?:\\s+(?:as\\s+)?" + SQL_NAME + ")?"))
				return false;
		}
		return true;
	}

	/**
	 * Upper-cased names from FieldNamesNotTrim, loaded on the first isNeedTrim call and kept for
	 * the lifetime of this context.
	 */
	private String[] m_pFieldNamesNotTrim = null;

	private boolean isNeedTrim(String _sFieldName)
	{
		if (m_pFieldNamesNotTrim == null)
		{
			// 初始化
			Object value = getParameterValue("FieldNamesNotTrim");
			String sValue = null;
			// Reads the raw map value, so this lookup does not recurse through getValue's
			// trimming; an absent or blank list becomes an empty array.
			if (value == null
					|| (sValue = value.toString().trim()).length() == 0)
				m_pFieldNamesNotTrim = new String[0];
			else
				m_pFieldNamesNotTrim = sValue.toUpperCase().split(",");
		}
		for (int i = 0; i < m_pFieldNamesNotTrim.length; i++)
		{
			if (m_pFieldNamesNotTrim[i].equalsIgnoreCase(_sFieldName))
				return false;
		}
		return true;
	}

	/**
	 * 得到指定时间
	 * 
	 * @throws WCMException
	 */
	public static CMyDateTime getExactTime(int _nTimeType, int _nTimeNum) throws WCMException
	{
		// Starts from now and adds the count in the chosen unit, so a negative count moves into
		// the past. Types 1 and 2 pass the count as is, type 3 passes 24 times it (getExactTime(3,
		// -2) adds -48 with unit 4), and any other type returns the current time.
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
				// Library failures are rethrown as WCMException without the cause attached.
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
					nHours = 24 * _nTimeNum;
					oLatelyTime.dateAdd(4, nHours);
				} catch (CMyException e) {
					throw new WCMException("处理日期时出现异常！");
				}
			break;
		}
		return oLatelyTime;		
	}
	
	public BaseObj getCurrHost()
	{
		return m_oCurrHost;
	}

	public void setCurrHost(BaseObj _oCurrHost)
	{
		this.m_oCurrHost = _oCurrHost;
	}
}
