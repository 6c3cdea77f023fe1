/*
 * Runs configured service methods for a JSP page and builds each call's parameter map from one of
 * three sources: an explicit map, the servlet request, or an XML post body holding several calls.
 * The request parameters are filtered by the select list, renamed by the escape pairs and extended
 * by the append pairs. excute looks up the service and method config, wraps the parameters in a
 * JSPServiceContext and validates them into a MethodContext. It then attaches the current host and
 * cache data, runs the call through WebServiceHelper, and rethrows any failure as WCMException.
 * The select, escape and append arrays stay set across calls until reset. The post body is parsed
 * once, on first use by excuteMult, excuteArrayMult, exists or findParameters.
 */
package com.calbedor.webframework.controler;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.XmlCharCheckedInputStream;
import com.calbedor.webframework.FrameworkConstants;
import com.calbedor.webframework.WebServiceHelper;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.config.ServiceConfig;
import com.calbedor.webframework.config.ServiceConfigHelper;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.exception.ServiceInvocationException;
import com.calbedor.webframework.xmlserver.parser.StreamBuddy;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.InputSource;

public class JSPRequestProcessor
{
	/**
	 * getNewParameters and initPostDataParser read request directly, so those paths need an
	 * instance built with a non-null request.
	 */
	HttpServletRequest request = null;
	HttpServletResponse response = null;

	/**
	 * Names are matched case-insensitively; null or empty means every parameter name counts as
	 * selected.
	 */
	private String[] m_pSelectParameters = null;
	/**
	 * Flat old/new name pairs: even index is the request name, the next index is the name passed
	 * to the service.
	 */
	private String[] m_pEscapeParameters = null;
	/**
	 * Flat name/value pairs; getParameterValues returns these values ahead of the request's own
	 * values for the same name.
	 */
	private String[] m_pAppendParameters = null;
	/**
	 * Built lazily by initPostDataParser and kept for the life of this object; reset does not
	 * clear it.
	 */
	private PostDataParser m_oPostDataParser = null;
	/**
	 * Base context that excute copies when it has customised parameters; excute also creates and
	 * stores it when it is null and a map is given.
	 */
	private JSPServiceContext m_oDefaultServiceContext = null;
	private BaseObj m_oCurrHost = null;
	/**
	 * Created on first use by getContextCacheData and handed to every MethodContext that excute
	 * builds.
	 */
	private Map m_oContextCacheData = null;

	public JSPRequestProcessor()
	{
	}

	/**
	 * 从HttpServletRequest中创建一个JSPRequestProcessor
	 *
	 * @param _request
	 * @param _response
	 */
	public JSPRequestProcessor(HttpServletRequest _request, HttpServletResponse _response)
	{
		request = _request;
		response = _response;
		// With a null request the default context stays null, so the getParam overloads would
		// dereference null until excute is called with a map.
		if (_request != null)
			m_oDefaultServiceContext = new JSPServiceContext(request,response);
	}


	/**
	 * 设置需要调用请求参数
	 *
	 * @param _selectParameters
	 */
	public void setSelectParameters(String[] _selectParameters)
	{
		m_pSelectParameters = _selectParameters;
	}

	/**
	 * 设置需要调用请求参数
	 *
	 * @param _selectParameters
	 */
	public void setSelectParameters(String[] _selectParameters, boolean _bIncludeAppend)
	{
		m_pSelectParameters = _selectParameters;
		// The merge happens now, so appending pairs later does not change the selection. Example:
		// select {"A"} with append {"B","1"} becomes {"A","B","1"}.
		if (!_bIncludeAppend || m_pAppendParameters ==null)
			return;
		if (m_pSelectParameters ==null)
		{
			m_pSelectParameters = m_pAppendParameters ;
			return;
		}
		String[] aTemp = new String[m_pAppendParameters.length + m_pSelectParameters.length];
		System.arraycopy(m_pSelectParameters, 0, aTemp, 0, m_pSelectParameters.length );
		System.arraycopy(m_pAppendParameters, 0, aTemp, m_pSelectParameters.length, m_pAppendParameters.length );
		m_pSelectParameters = aTemp;
	}

	/**
	 * 设置需要转义的请求参数 格式为:
	 * {"oldParameter", "newParameter", ...},
	 * 即将oldParameter转换为newParameter,
	 * 其他参数不变
	 * @param _escapeParameters
	 */
	public void setEscapeParameters(String[] _escapeParameters) throws WCMException
	{
		// Odd lengths are rejected because the pairs are read at i and i+1; null is accepted and
		// clears the escape rules.
		if( ( _escapeParameters != null ) && ( _escapeParameters.length % 2 != 0 ) )
		{
			throw new WCMException(
				I18NMessage.get(JSPRequestProcessor.class, "JSPRequestProcessor.label1", "转义的参数不是成对出现！")
			);
		}
		m_pEscapeParameters = _escapeParameters;
	}

	/**
	 * 设置额外需要追加的参数
	 *
	 * @param _appendParameters
	 */
	public void setAppendParameters(String[] _appendParameters) throws WCMException
	{
		// Same pair check as setEscapeParameters, since makeMultParameters, getNewParameters and
		// getParameterValues all read index i+1.
		if( ( _appendParameters != null ) && ( _appendParameters.length % 2 != 0 ) )
		{
			throw new WCMException(
				I18NMessage.get(JSPRequestProcessor.class, "JSPRequestProcessor.label2", "追加的参数不是成对出现！")
			);
		}
		m_pAppendParameters = _appendParameters;
	}

	/**
	 * 重设一系列参数
	 */
	public void reset()
	{
		// Only the three parameter arrays are cleared; the parsed post data, current host and
		// cache data stay.
		m_pAppendParameters = null;
		m_pEscapeParameters = null;
		m_pSelectParameters = null;
	}

	/**
	 * 直接调用指定的服务
	 */
	public Object excute(String _sServiceId, String _sMethodName) throws WCMException
	{
		// A null map makes excute take its parameters from the request, shaped by the select,
		// escape and append arrays.
		return excute(_sServiceId, _sMethodName, null);
	}


	/**
	 * 直接调用指定的服务
	 */
	public Object excute(String _sServiceId, String _sMethodName, HashMap _parameters) throws WCMException
	{
		String sServiceId = _sServiceId;
		String sMethodName = _sMethodName;

		// 凡是不带"_"的服务名都自动加上"wcm6_"前缀
		if (sServiceId.indexOf('_') == -1)
		{
			sServiceId = "wcm6_"+sServiceId;
		}
		ServiceConfig serviceConfig = ServiceConfigHelper.findServiceConfig(sServiceId);
		if (serviceConfig == null)
		{
			throw new WCMException(
				I18NMessage.get(JSPRequestProcessor.class, "JSPRequestProcessor.label3", "服务[") + sServiceId + I18NMessage.get(JSPRequestProcessor.class, "JSPRequestProcessor.label4", "]的配置信息没有找到，是否是文件")+ServiceConfigHelper.getSevicesConfigFileName(sServiceId) + I18NMessage.get(JSPRequestProcessor.class, "JSPRequestProcessor.label5", "不存在!")
			);
		}
		MethodConfig oMethodConfig = ServiceConfigHelper.findMethodConfig(sServiceId,sMethodName);
		if (oMethodConfig == null)
		{
			throw new WCMException(
				I18NMessage.get(JSPRequestProcessor.class, "JSPRequestProcessor.label6", "是否在文件[")+ServiceConfigHelper.getSevicesConfigFileName(sServiceId)+I18NMessage.get(JSPRequestProcessor.class, "JSPRequestProcessor.label7", "]中没有定义方法[") + sMethodName + "]?"
			);
		}
		try
		{
			JSPServiceContext oServiceContext = null;
			// An explicit map wins; next come customised request parameters; otherwise the default
			// context is used as it is.
			if (_parameters != null)
			{
				if (m_oDefaultServiceContext == null)
				{
					oServiceContext = new JSPServiceContext(_parameters);
					// The new context becomes the default, so later calls without a map and
					// getParam both read these parameters.
					m_oDefaultServiceContext = oServiceContext ;
				} else
				{
					// A copy is made so that the given map is set on the copy and the default
					// context keeps its parameters.
					oServiceContext = new JSPServiceContext(m_oDefaultServiceContext );
					oServiceContext.setMapParameters(_parameters);
				}
			}else if (((m_pSelectParameters != null && m_pSelectParameters.length > 0) ||
					(m_pEscapeParameters != null && m_pEscapeParameters.length > 0) ||
				(m_pAppendParameters != null && m_pAppendParameters.length > 0)))
			{
				// Filtered and renamed request parameters go into a copy, leaving the default
				// context unchanged for getParam.
				oServiceContext = new JSPServiceContext(m_oDefaultServiceContext );

				oServiceContext.setMapParameters(getNewParameters());
			}else
			{
				oServiceContext = m_oDefaultServiceContext;
			}
			// The validator checks the service context against the method config and produces the
			// method context that WebServiceHelper runs.
			MethodContext oMethodContext = new JSPRequestParmasValidator(oServiceContext, oMethodConfig).getMethodContext();
			// 保留参数_sqlWhere_不取自请求，只取调用时传入的参数表
			if (_parameters != null && _parameters.get(FrameworkConstants.NAME_PARAMETER_SQL_WHERE) != null)
				oMethodContext.setValue(FrameworkConstants.NAME_PARAMETER_SQL_WHERE, _parameters.get(FrameworkConstants.NAME_PARAMETER_SQL_WHERE));
			oMethodContext.setServiceContext(oServiceContext);
			// Host and cache data are set only when present, so a MethodContext gets these values
			// only if the caller supplied them.
			if (m_oCurrHost != null) oMethodContext.setCurrHost(m_oCurrHost);
			if (m_oContextCacheData != null) oMethodContext.putContextCacheData(m_oContextCacheData);
			return WebServiceHelper.execute(oMethodConfig,oMethodContext,true);
		}catch(Throwable e)
		{
			// 1100 is the error number used when the throwable is neither a CMyException nor a
			// ServiceInvocationException.
			int nNum = 1100;

			String sMsg = null;
			if(e instanceof CMyException)
			{
				nNum = ((CMyException)e).getErrNo();
			}else if (e instanceof ServiceInvocationException)
	        {
				// The error code string is parsed as an int, so it must be numeric text here.
				nNum = Integer.parseInt(((ServiceInvocationException)e).getErrorCode()) ;
			}
			sMsg = e.getMessage();
			// 把错误编号去掉
			if(sMsg != null)
			{
				// Strips the leading error tag. Example: "[ERR-12] Bad id" becomes " Bad id"; if
				// no ']' follows the marker, the message stays whole.
				int nPos = sMsg.indexOf("[ERR-");
				if( nPos >= 0)
				{
					nPos = sMsg.indexOf(']',nPos+1);
					if(nPos > 0)
						sMsg = sMsg.substring(nPos+1);
				}

			}
			// The original throwable is kept as the cause while the number and trimmed message are
			// exposed.
			throw new WCMException(nNum, sMsg, e);
		}
	}


	/**
	 * 批量调用服务
	 */
	public Object excuteMult(String _sServiceId, String _sMethodName) throws WCMException
	{
		// The post body is parsed only on the first call that needs it; later calls reuse the
		// parsed data.
		if (m_oPostDataParser == null) initPostDataParser();
		String sServiceId = _sServiceId;
		if (sServiceId.indexOf("_") < 0) sServiceId = "wcm6_"+sServiceId;

		HashMap parameters = m_oPostDataParser.findParameters(sServiceId, _sMethodName);
		// Returns null when the post body has no entry for this method, whereas excuteArrayMult
		// throws in that case.
		if (parameters ==null) return null;

		return excute(sServiceId,_sMethodName,makeMultParameters(parameters));
	}

	/**
	 * Runs the same service method once for each parameter map the post body holds for it, and
	 * returns the results in the same order.
	 */
	public Object[] excuteArrayMult(String _sServiceId, String _sMethodName) throws WCMException
	{
		if (m_oPostDataParser == null) initPostDataParser();
		String sServiceId = _sServiceId;
		if (sServiceId.indexOf("_") < 0) sServiceId = "wcm6_"+sServiceId;

		HashMap[] parameters = m_oPostDataParser.findArrayParameters(sServiceId, _sMethodName);
		if (parameters ==null) throw new WCMException(I18NMessage.get(JSPRequestProcessor.class, "JSPRequestProcessor.label10", "指定服务的参数不存在![ServiceId=")+_sServiceId+", MethodName="+_sMethodName+"]");

		Object[] result = new Object[parameters.length];
		// Each map is a separate excute call; an exception ends the loop and no partial result
		// array is returned.
		for(int i=0; i<parameters.length; i++)
		{
			result[i] = excute(sServiceId,_sMethodName,makeMultParameters(parameters[i]));
		}
		return result;
	}

	//将用户生成的参数字段 转换为服务需要的名字
	private HashMap makeMultParameters(HashMap parameters)
	{
				// 如果配置了额外加参,则同步添加到参数中
				if( (this.m_pAppendParameters != null) && (this.m_pAppendParameters.length > 0) )
				{
					for (int i = 0;   i < m_pAppendParameters.length;     i+=2 )
					{
						String sAppendParameterName = this.m_pAppendParameters[i];
												// The append value is written into the passed map
												// itself under an upper-cased name. Example:
												// {"siteId","5"} stores "SITEID"="5", replacing any
												// value already under that key.
												parameters.put( sAppendParameterName.toUpperCase(), this.m_pAppendParameters[i + 1] );
					}
				}

				Iterator iterMap = parameters.keySet().iterator();
				HashMap result = new HashMap();
				while(iterMap.hasNext())
				{
					String sParamName = (String)iterMap.next();

					// 如果不是选取的字段则跳过
					if( !isSelectParameter(sParamName) ) continue;

					// 处理字段
					String[] pNewParamName = toEscapeParameters( sParamName );
					// Every escaped name receives the same value; names without an escape rule are
					// kept unchanged.
					for(int nNewParamNameIndex = 0; nNewParamNameIndex < pNewParamName.length; nNewParamNameIndex ++)
					{
					final String sNewParamName = pNewParamName[nNewParamNameIndex];
						result.put(sNewParamName, parameters.get(sParamName));
					}
				}
				return result;
	}

	public Object excuteMult(int _nServiceIndex) throws WCMException
	{
		if (m_oPostDataParser == null) initPostDataParser();

		// The index picks one call entry from the parsed post data; its service id and method name
		// come from the same entry.
		HashMap parameters = m_oPostDataParser.findParameters(_nServiceIndex);
		if (parameters ==null) throw new WCMException(I18NMessage.get(JSPRequestProcessor.class, "JSPRequestProcessor.label11", "指定服务的参数不存在![ServiceIndex=")+_nServiceIndex+"]");


		String sServiceId = m_oPostDataParser.findServiceId(_nServiceIndex);
		String sMethodName = m_oPostDataParser.findMethodName(_nServiceIndex);

		return excute(sServiceId,sMethodName,makeMultParameters(parameters));
	}

	private void initPostDataParser() throws WCMException
	{
		try
		{
			// The request body is copied through the XML character check before being read as
			// UTF-8, so the servlet input stream is consumed here.
			InputStream reqStream=StreamBuddy.copyRequestInputStream(new XmlCharCheckedInputStream(request.getInputStream()));
	        InputSource inputSource=StreamBuddy.getInputSource(reqStream, "utf-8");
			m_oPostDataParser = new PostDataParser();
			m_oPostDataParser.parse(inputSource);
		}catch(Exception e)
		{
			// Any parse or read failure becomes this localized message; the underlying exception
			// is not attached.
			throw new WCMException(I18NMessage.get(JSPRequestProcessor.class, "JSPRequestProcessor.label12", "解析传入的数据失败！"));
		}
	}


	/**
	 * 检查参数名是否为选择的参数
	 */
	private boolean isSelectParameter(String _sParamName)
	{
		// A null or empty selection means no filtering, so every name passes.
		if( m_pSelectParameters != null && m_pSelectParameters.length > 0 )
		{
			for( int i = 0; i < m_pSelectParameters.length; i ++ )
			{
				String sName = m_pSelectParameters[i];

				// 如果发现参数名相同,则为选择的参数
				if( _sParamName.equalsIgnoreCase( sName ) )
				{
					return true;
				}
			}
		}else
		{
			return true;
		}
		return false;
	}

	/**
	 * 将参数名转换为转义后的参数名,如果未定义,则返回当前的参数名
	 * 注意:可能出现多个相同的参数名转换
	 */
	private String[] toEscapeParameters( String _sParamName )
	{
		if( m_pEscapeParameters != null && m_pEscapeParameters.length > 0 )
		{
			// Collects every target for the name, because one request name may be listed several
			// times. Example: {"id","objId","id","docId"} turns "id" into {"objId","docId"}.
			String[] pEscapeParameters = new String[0];
			for( int i = 0; i < m_pEscapeParameters.length; i += 2 )
			{
				String sName = m_pEscapeParameters[i];

				// 如果发现参数名相同,则将参数名转义
				if( _sParamName.equalsIgnoreCase( sName ) )
				{
				final String sNewParamName = m_pEscapeParameters[ i + 1 ];
					String[] pTemp = new String[pEscapeParameters.length + 1];
				// On the first match the old array is empty, so there is nothing to copy.
				if( pTemp.length > 1 )
				{
					System.arraycopy(pEscapeParameters, 0, pTemp, 0, pEscapeParameters.length );
				}
				pTemp[pEscapeParameters.length] = sNewParamName;
				pEscapeParameters = pTemp;
				}
			}
			// When no pair matches, the original name is returned so that callers can treat the
			// result uniformly.
			if( pEscapeParameters.length <= 0 )
			{
				return new String[]{_sParamName};
			}else
			{
				return pEscapeParameters;
			}
		}else
		{
			return new String[]{_sParamName};
		}
	}

	/**
	 * 获取request新的数据值
	 */
	private HashMap getNewParameters()
	{
		HashMap hParameters = new HashMap();
		for( Enumeration enNames = request.getParameterNames();   enNames.hasMoreElements();  )
		{
			String sParamName = (String)enNames.nextElement();

			// 如果不是选取的字段则跳过
			if( !isSelectParameter(sParamName) ) continue;

			String[] paramValues = getParameterValues(sParamName);
			if( ( paramValues == null ) || ( paramValues.length == 0 ) )
			{
				break;
			}

			// 处理字段
			String[] pNewParamName = toEscapeParameters( sParamName );
			for(int nNewParamNameIndex = 0; nNewParamNameIndex < pNewParamName.length; nNewParamNameIndex ++)
			{
			final String sNewParamName = pNewParamName[nNewParamNameIndex];

				// A single value is stored as a String and several values as a String[], so
				// services see scalars for ordinary fields.
				if( paramValues.length == 1 )
				{
					hParameters.put( sNewParamName, paramValues[0] );
				}else
				{
					hParameters.put( sNewParamName, paramValues );
				}
			}
		}

		// 处理外部要添加的字段
		if( (m_pAppendParameters != null) && (m_pAppendParameters.length > 0) )
		{
			// Append pairs go through the same select and escape rules and overwrite any request
			// value stored under the same new name.
			for (int i = 0;   i < m_pAppendParameters.length;     i+=2 )
			{

				String sAppendParameterName = m_pAppendParameters[i];
				if( isSelectParameter(sAppendParameterName) )
				{
					// 处理字段
					String[] pNewParamName = toEscapeParameters( sAppendParameterName );
					for(int nNewParamNameIndex = 0; nNewParamNameIndex < pNewParamName.length; nNewParamNameIndex ++)
					{
										final String sNewParamName = pNewParamName[nNewParamNameIndex];
										hParameters.put( sNewParamName, this.m_pAppendParameters[i + 1] );
					}
				}
			}
		}

		return hParameters;
	}

	public HashMap getServiceParameters()
	{
		// Exposes the same filtered and renamed map that excute uses when no explicit map is
		// given.
		return getNewParameters();
	}

	/**
	 * 获取当前请求中指定参数的值(String型数组),追加的参数优先
	 *
	 * @param _sParameterName
	 */
	private String[] getParameterValues(String _sParameterName)
	{
		// An append value wins over the request and is returned as a one-element array. Example:
		// append {"id","7"} makes "ID" return {"7"}.
		if( (m_pAppendParameters != null) && (m_pAppendParameters.length > 0) )
		{
			for ( int i = 0;   i < m_pAppendParameters.length;     i+=2 )
			{
				String sAppendParameterName = m_pAppendParameters[i];
				if( _sParameterName.equalsIgnoreCase(sAppendParameterName) )
				{
					return new String[]{ m_pAppendParameters[i + 1] };
				}
			}
		}
		String[] pValues = request.getParameterValues(_sParameterName);
		// A missing request parameter yields an empty array rather than null.
		if (pValues == null) return new String[0];
		String[] pResult = new String[pValues.length];
		for (int i=0; i<pValues.length; i++)
		{
			pResult[i] = CMyString.getStr(pValues[i]);
		}
		return pResult;
	}

	public boolean getParam(String _sParameterName, boolean _bDefaultValue)
	{
		// The getParam overloads read the default context directly, so the select, escape and
		// append rules do not apply to them.
		return m_oDefaultServiceContext.getParam(_sParameterName,_bDefaultValue);
	}

	/**
	 * 获取用户的参数
	 * @param _sParameterName 参数名
	 * @param _dtDefaultValue 默认值
	 */
	public CMyDateTime getParam(String _sParameterName, CMyDateTime _dtDefaultValue){
		return m_oDefaultServiceContext.getParam(_sParameterName,_dtDefaultValue);
	}

	/**
	 * 获取用户的参数
	 * @param _sParameterName 参数名
	 * @param _dDefaultValue 默认值
	 */
	public double getParam(String _sParameterName, double _dDefaultValue){
		return m_oDefaultServiceContext.getParam(_sParameterName,_dDefaultValue);
	}

	/**
	 * 获取用户的参数
	 * @param _sParameterName 参数名
	 * @param _fDefaultValue 默认值
	 */
	public float getParam(String _sParameterName, float _fDefaultValue){
		return m_oDefaultServiceContext.getParam(_sParameterName,_fDefaultValue);
	}

	/**
	 * 获取用户的参数
	 * @param _sParameterName 参数名
	 * @param _nDefaultValue 默认值
	 */
	public int getParam(String _sParameterName, int _nDefaultValue){
		return m_oDefaultServiceContext.getParam(_sParameterName,_nDefaultValue);
	}

	/**
	 * 获取用户的参数
	 * @param _sParameterName 参数名
	 * @param _lDefaultValue 默认值
	 */
	public long getParam(String _sParameterName, long _lDefaultValue){
		return m_oDefaultServiceContext.getParam(_sParameterName,_lDefaultValue);
	}

	/**
	 * 获取用户的参数
	 * @param _sParameterName 参数名
	 */
	public String getParam(String _sParameterName){
		return m_oDefaultServiceContext.getParam(_sParameterName);
	}

	public void setCurrHost(BaseObj _oCurrHost)
	{
		m_oCurrHost = _oCurrHost;
	}

	public BaseObj getCurrHost()
	{
		return m_oCurrHost;
	}

	public void putContextCacheData(Map _oCacheData)
	{
		// Merges into the shared cache map, which excute passes to every later MethodContext.
		getContextCacheData().putAll(_oCacheData);
	}

	public void putContextCacheData(Object key, Object _value)
	{
		// Null values are ignored, so this overload never adds a null entry.
		if (_value == null) return;
		getContextCacheData().put(key,_value);
	}

	public Object getContextCacheData(Object key)
	{
		// A null key returns null before the map is created.
		if (key == null) return null;
		return getContextCacheData().get(key);
	}

	private Map getContextCacheData()
	{
		// Created on first access with a small initial capacity, so instances that never use the
		// cache pay nothing.
		if (m_oContextCacheData == null)
			m_oContextCacheData = new HashMap(1);
		return m_oContextCacheData;
	}

	/**
     * 判断传入的数据中是否存在指定服务方法的参数
     */
     public boolean exists(String _sServiceId, String _sMethodName) throws WCMException
     {
         // Reads and parses the request body on first use, so it shares the single parse with
         // excuteMult and findParameters.
         if (m_oPostDataParser == null) initPostDataParser();

         String sServiceId = _sServiceId;
         if(sServiceId.indexOf("_") < 0)
        	 sServiceId = "wcm6_" + sServiceId;

         // True only when the parsed post data holds a parameter map for the prefixed service id
         // and method.
         return m_oPostDataParser.findParameters(sServiceId,_sMethodName) != null;
     }

     public Map findParameters(String _sServiceId, String _sMethodName) throws WCMException
     {
         if (m_oPostDataParser == null) initPostDataParser();

         String sServiceId = _sServiceId;
         if(sServiceId.indexOf("_") < 0)
        	 sServiceId = "wcm6_" + sServiceId;
         // Applies the same "wcm6_" prefix rule as excute before looking the entry up in the
         // parsed post data.
         return m_oPostDataParser.findParameters(sServiceId,_sMethodName);
     }
}
