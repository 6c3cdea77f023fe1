/*
 * Lets JSP pages call configured service methods and return their results. Parameters come from a
 * map passed by the caller, from the request's parameters (filtered by the select list, renamed by
 * the escape pairs and extended by the append pairs), or from an XML request body parsed once into
 * a PostDataParser. Each path ends in excute, which resolves the service and method configuration,
 * builds a JSPServiceContext, turns it into a MethodContext through JSPRequestParmasValidator and
 * runs it with WebServiceHelper.execute. The select, escape and append settings, the host object
 * and the cache data are instance state and apply to every later call until changed or reset.
 */
package com.calbedor.webframework.controler;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.XmlCharCheckedInputStream;
import com.calbedor.webframework.FrameworkConstants;
import com.calbedor.webframework.WebServiceHelper;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.config.ServiceConfigHelper;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.exception.ServiceInvocationException;
import com.calbedor.webframework.xmlserver.parser.StreamBuddy;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.InputSource;

/**
 * <p>
 * 功能描述： 对外提供JSP调用接口
 * </p>
 * 
 */
public class JSPRequestProcessor {

	/**
	 * 请求对象
	 */
	HttpServletRequest request = null;

	/**
	 * Passed together with the request to each JSPServiceContext built by the constructor.
	 */
	HttpServletResponse response = null;

	/**
	 * 选择参数名称
	 */
	private String[] m_pSelectParameters = null;

	/**
	 * 转义的参数信息
	 */
	private String[] m_pEscapeParameters = null;
	
	/**
	 * Flat name/value pairs, kept to an even length by setAppendParameters; their values override
	 * request values and are added to every derived parameter map.
	 */
	private String[] m_pAppendParameters = null;

	/**
	 * 数据解析器
	 */
	private PostDataParser m_oPostDataParser = null;

	/**
	 * 参数信息
	 */
	private JSPServiceContext m_oDefaultServiceContext = null;
	
	/**
	 * When set, copied into each MethodContext that excute builds.
	 */
	private com.calbedor.infra.persistent.BaseObj m_oCurrHost = null;
	
	/**
	 * Created on first use by getContextCacheData and handed to each MethodContext when not null.
	 */
	private Map m_oContextCacheData = null;

	/**
	 * 构造函数
	 * 
	 */
	public JSPRequestProcessor() {

	}

	/**
	 * 构造函数
	 * 
	 * @param request
	 *            请求对象
	 */
	public JSPRequestProcessor(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
		this.response = response;
		// Without a request the default context stays null until excute receives a parameter map,
		// which then becomes the default.
		if (this.request != null)
			m_oDefaultServiceContext = new JSPServiceContext(this.request, this.response);
	}

	/**
	 * 设置处理的参数信息
	 * 
	 * @param m_pSelectParameters
	 *            参数名称列表
	 */
	public void setSelectParameters(String[] m_pSelectParameters) {
		this.m_pSelectParameters = m_pSelectParameters;
	}
	
	/**
	 * With isNew and append pairs present, the whole pairs array, values included, is added after
	 * the selected names, so setAppendParameters must run first; for example select {"A"} with
	 * append {"B","1"} gives {"A","B","1"}.
	 */
	public void setSelectParameters(String[] m_pSelectParameters, boolean isNew) {
		this.m_pSelectParameters = m_pSelectParameters;
		if(isNew && this.m_pAppendParameters!=null){
			if(this.m_pSelectParameters==null){
				this.m_pSelectParameters = this.m_pAppendParameters;
			}else{
				String[] pAllSelectParameters = new String[this.m_pAppendParameters.length+this.m_pSelectParameters.length];
				System.arraycopy(this.m_pSelectParameters, 0, pAllSelectParameters, 0, this.m_pSelectParameters.length);
				System.arraycopy(this.m_pAppendParameters, 0, pAllSelectParameters, this.m_pSelectParameters.length, this.m_pAppendParameters.length);
				this.m_pSelectParameters = pAllSelectParameters;
			}
		}
	}

	/**
	 * 设置转义的参数信息
	 * 
	 * @param m_pEscapeParameters
	 *            转义的参数信息(成对出现的)
	 * @throws WCMException
	 *             转义的参数不是成对出现
	 */
	public void setEscapeParameters(String[] m_pEscapeParameters)
			throws WCMException {
		// Null is accepted and clears the escape pairs; an odd length such as {"a","b","c"} is
		// rejected because every source name needs a target name.
		if (m_pEscapeParameters != null && m_pEscapeParameters.length % 2 != 0)
			throw new WCMException(I18NMessage.get(JSPRequestProcessor.class, "JSPRequestProcessor.label1", "转义的参数不是成对出现！"));
		this.m_pEscapeParameters = m_pEscapeParameters;
	}
	
	public void setAppendParameters(String[] m_pAppendParameters)
			throws WCMException {
		if (m_pAppendParameters != null && m_pAppendParameters.length % 2 != 0)
			throw new WCMException(I18NMessage.get(JSPRequestProcessor.class, "JSPRequestProcessor.label2", "追加的参数不是成对出现！"));
		this.m_pAppendParameters = m_pAppendParameters;
	}

	/**
	 * 重置
	 * 
	 */
	public void reset() {
		// Only the three parameter settings are cleared; the parsed request body, host, cache data
		// and default context stay.
		this.m_pAppendParameters = null;
		this.m_pEscapeParameters = null;
		this.m_pSelectParameters = null;
	}
	
	/**
	 * 调用服务
	 * 
	 * @param sServiceId
	 *            服务标识
	 * @param sMethodName
	 *            方法名称
	 * @return Object 返回结果
	 * @throws WCMException
	 *             调用时异常
	 */
	public Object excute(String sServiceId, String sMethodName)
			throws WCMException {
		return excute(sServiceId, sMethodName, null);
	}

	/**
	 * 调用服务
	 * 
	 * @param sServiceId
	 *            服务标识
	 * @param sMethodName
	 *            方法名称
	 * @param hashParameters
	 *            传入参数
	 * @return Object 返回结果
	 * @throws WCMException
	 *             调用时异常
	 */
	public Object excute(String sServiceId, String sMethodName,
			HashMap hashParameters) throws WCMException {
		// A bare id gains the "wcm6_" prefix, so "document" becomes "wcm6_document", while
		// "wcm6_document" is used as given.
		if (sServiceId.indexOf('_') == -1)
			sServiceId = "wcm6_" + sServiceId;
		// The service is checked before the method so the error tells a missing service
		// configuration apart from a method missing in it.
		if (ServiceConfigHelper.findServiceConfig(sServiceId) == null) {
			throw new WCMException(I18NMessage.get(JSPRequestProcessor.class, "JSPRequestProcessor.label3", "服务[") + sServiceId
					+ I18NMessage.get(JSPRequestProcessor.class, "JSPRequestProcessor.label4", "]的配置信息没有找到，是否是文件")
					+ ServiceConfigHelper.getSevicesConfigFileName(sServiceId) + I18NMessage.get(JSPRequestProcessor.class, "JSPRequestProcessor.label5", "不存在!"));
		}
		MethodConfig oMethodCfg = ServiceConfigHelper.findMethodConfig(
				sServiceId, sMethodName);
		if (oMethodCfg == null) {
			throw new WCMException(I18NMessage.get(JSPRequestProcessor.class, "JSPRequestProcessor.label6", "是否在文件[")
					+ ServiceConfigHelper.getSevicesConfigFileName(sServiceId)
					+ I18NMessage.get(JSPRequestProcessor.class, "JSPRequestProcessor.label7", "]中没有定义方法[")
					+ sMethodName + "]?");
		}
		try {
			JSPServiceContext oCurrParameters = null;
			// A caller map either becomes the default context when none exists yet, or overrides
			// the parameters of a copy of the default context.
			if (hashParameters != null) {
				if (this.m_oDefaultServiceContext == null) {
					oCurrParameters = new JSPServiceContext(hashParameters);
					this.m_oDefaultServiceContext = oCurrParameters;
				} else {
					oCurrParameters = new JSPServiceContext(m_oDefaultServiceContext);
					oCurrParameters.setMapParameters(hashParameters);
				}
			} else if ((this.m_pSelectParameters != null && this.m_pSelectParameters.length > 0)
					|| (this.m_pEscapeParameters != null && this.m_pEscapeParameters.length > 0)
					|| (this.m_pAppendParameters != null && this.m_pAppendParameters.length > 0)) {
				oCurrParameters = new JSPServiceContext(m_oDefaultServiceContext);
				oCurrParameters.setMapParameters(getNewParameters());
			} else {
				oCurrParameters = this.m_oDefaultServiceContext;
			}
			JSPRequestParmasValidator oValidator = new JSPRequestParmasValidator(
					oCurrParameters, oMethodCfg);
			
			// The validator builds the MethodContext from the chosen parameters and the method
			// configuration.
			MethodContext oMethodContext = oValidator.getMethodContext();
			// 保留参数_sqlWhere_不取自请求，只取调用时传入的参数表
			if (hashParameters != null && hashParameters.get(FrameworkConstants.NAME_PARAMETER_SQL_WHERE) != null)
				oMethodContext.setValue(FrameworkConstants.NAME_PARAMETER_SQL_WHERE, hashParameters.get(FrameworkConstants.NAME_PARAMETER_SQL_WHERE));
			oMethodContext.setServiceContext(oCurrParameters);
			if(this.m_oCurrHost!=null){
				oMethodContext.setCurrHost(m_oCurrHost);
			}
			if(this.m_oContextCacheData!=null){
				oMethodContext.putContextCacheData(m_oContextCacheData);
			}
			return WebServiceHelper.execute(oMethodCfg, oMethodContext, true);
		} catch (Throwable t) {
			// 1100 is the error number kept when the throwable is neither a CMyException nor a
			// ServiceInvocationException.
			int nErrNo = 1100;
			if (t instanceof CMyException) {
				nErrNo = ((CMyException) t).getErrNo();
			} else if (t instanceof ServiceInvocationException) {
				nErrNo = Integer
						.parseInt(((ServiceInvocationException) t).getErrorCode());
			}
			String tmp = t.getMessage();
			String sErrMsg = tmp;
			if (sErrMsg != null) {
				// 去掉消息中"[ERR-...]"形式的错误码前缀
				int nPos = tmp.indexOf("[ERR-");
				// For "[ERR-12]Bad id" the second search finds the ']' at 7, and the text after
				// it, "Bad id", is kept; with no closing bracket the message stays whole.
				if ((nPos >= 0)&&(((nPos = tmp.indexOf(']', nPos + 1)) > 0))) {
					sErrMsg = tmp.substring(nPos + 1);
				}
			}
			// Every throwable, including a WCMException from the lookups inside the try, is
			// wrapped again with the original as its cause.
			throw new WCMException(nErrNo, sErrMsg, t);
		}
	}

	/**
	 * 调用服务
	 * 
	 * @param sServiceId
	 *            服务标识
	 * @param sMethodName
	 *            方法名称
	 * @return Object 返回结果
	 * @throws WCMException
	 *             调用时异常
	 */
	public Object excuteMult(String sServiceId, String sMethodName)
			throws WCMException {
		// The body is parsed only on the first call that needs it, and the parser is reused after
		// that.
		if (m_oPostDataParser == null)
			this.initPostDataParser();
		if (sServiceId.indexOf("_") < 0)
			sServiceId = "wcm6_" + sServiceId;
		HashMap parameters = m_oPostDataParser.findParameters(sServiceId,
				sMethodName);
		// A service and method missing from the body yields null here, whereas excuteArrayMult
		// throws in that case.
		if (parameters == null)
			return null;
		return excute(sServiceId, sMethodName, makeMultParameters(parameters));
	}
	public Object[] excuteArrayMult(String sServiceId, String sMethodName)
			throws WCMException {
		if (m_oPostDataParser == null)
			this.initPostDataParser();
		// The unprefixed id is kept so the error message shows the name the caller used.
		String sRawServiceId = sServiceId;
		if (sServiceId.indexOf("_") < 0)
			sServiceId = "wcm6_" + sServiceId;
		HashMap[] parameters = m_oPostDataParser.findArrayParameters(sServiceId,
				sMethodName);
		if (parameters == null)
			throw new WCMException(I18NMessage.get(JSPRequestProcessor.class, "JSPRequestProcessor.label10", "指定服务的参数不存在![ServiceId=") + sRawServiceId
					+ ", MethodName=" + sMethodName + "]");
		Object[] re = new Object[parameters.length];
		// Each parameter set runs as a separate excute call; an exception ends the loop and no
		// results are returned.
		for(int i=0;i<parameters.length;i++){
			re[i] = excute(sServiceId, sMethodName,makeMultParameters(parameters[i]));
		}
		return re;
	}
	
	/**
	 * The parser's map is changed in place by the append pairs, whose names are upper-cased and
	 * overwrite existing entries. The selected names are then copied to a new map under their
	 * escaped names; for example {"NAME":"x"} with escape pair {"name","title"} becomes
	 * {"title":"x"}.
	 */
	private HashMap makeMultParameters(HashMap parameters){
		if(m_pAppendParameters!=null && m_pAppendParameters.length > 0){
			for(int i=0;i<m_pAppendParameters.length;i+=2){
				parameters.put(m_pAppendParameters[i].toUpperCase(), m_pAppendParameters[i+1]);
			}
		}
		Iterator itParam = parameters.keySet().iterator();
		HashMap oNewParam = new HashMap();
		while (itParam.hasNext()) {
			String sName = (String) itParam.next();
			if (!isSelectParameter(sName))
				continue;
			String[] saEscapeName = toEscapeParameters(sName);
			for (int i = 0; i < saEscapeName.length; i++) {
				oNewParam.put(saEscapeName[i], parameters.get(sName));
			}
		}
		return oNewParam;
	}

	/**
	 * 调用服务
	 * 
	 * @param nIndex
	 *            服务序号
	 * @return Object 返回结果
	 * @throws WCMException
	 *             调用时异常
	 */
	public Object excuteMult(int nIndex) throws WCMException {
		if (m_oPostDataParser == null)
			this.initPostDataParser();
		// Service id and method name also come from the parsed body; excute adds the "wcm6_"
		// prefix when the id has no underscore.
		HashMap parameters = m_oPostDataParser.findParameters(nIndex);
		if (parameters == null)
			throw new WCMException(I18NMessage.get(JSPRequestProcessor.class, "JSPRequestProcessor.label11", "指定服务的参数不存在![ServiceIndex=") + nIndex
					+ "]");
		return excute(m_oPostDataParser.findServiceId(nIndex),
				m_oPostDataParser.findMethodName(nIndex),
				makeMultParameters(parameters));
	}

	/**
	 * 初始化传入数据解析器
	 * 
	 * @throws WCMException
	 *             解析传入的数据失败
	 */
	private void initPostDataParser() throws WCMException {
		try {
			// The request body is read through XmlCharCheckedInputStream, copied, and parsed as
			// UTF-8. Any failure becomes a generic WCMException that does not carry the cause.
			XmlCharCheckedInputStream oInputStream = new XmlCharCheckedInputStream(
					request.getInputStream());
			InputSource inputSource = StreamBuddy.getInputSource(
					StreamBuddy.copyRequestInputStream(oInputStream), "UTF-8");
			m_oPostDataParser = new PostDataParser();
			m_oPostDataParser.parse(inputSource);
		} catch (Exception ex) {
			throw new WCMException(I18NMessage.get(JSPRequestProcessor.class, "JSPRequestProcessor.label12", "解析传入的数据失败！"));
		}
	}

	/**
	 * 判断是否是有效的参数名称
	 * 
	 * @param sParameterName
	 *            参数名称
	 * @return boolean 如果是选择的参数则返回true
	 */
	private boolean isSelectParameter(String sParameterName) {
		// An empty or missing select list accepts every name; names are matched ignoring case.
		if (m_pSelectParameters == null || m_pSelectParameters.length <= 0)
			return true;
		for (int i = 0; i < m_pSelectParameters.length; i++) {
			if (sParameterName.equalsIgnoreCase(m_pSelectParameters[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 转化为转义的参数名称
	 * 
	 * @param sParameterName
	 *            原始的参数名称
	 * @return String[] 转义的参数名称
	 */
	private String[] toEscapeParameters(String sParameterName) {
		// One source name can map to several targets. For example, escape pairs
		// {"id","objId","ID","docId"} turn "Id" into {"objId","docId"}, and a name with no pair is
		// returned unchanged.
		if (m_pEscapeParameters == null || m_pEscapeParameters.length <= 0)
			return new String[] { sParameterName };
		String[] saEscapeName = new String[0];
		String[] saNewEscapeName = null;
		for (int i = 0; i < m_pEscapeParameters.length; i += 2) {
			if (sParameterName.equalsIgnoreCase(m_pEscapeParameters[i])) {
				saNewEscapeName = new String[saEscapeName.length + 1];
				// On the first match the old array is empty, so there is nothing to copy.
				if (saNewEscapeName.length > 1)
					System.arraycopy(saEscapeName, 0, saNewEscapeName, 0,
							saEscapeName.length);
				saNewEscapeName[saEscapeName.length] = m_pEscapeParameters[i + 1];
				saEscapeName = saNewEscapeName;
				saNewEscapeName = null;
			}
		}
		if (saEscapeName.length <= 0)
			return (new String[] { sParameterName });
		return saEscapeName;
	}

	/**
	 * 获取新的参数信息
	 */
	private HashMap getNewParameters() {
		// Request parameter names are scanned first, then the append pairs, so an append value
		// overwrites a request entry that has the same target name.
		HashMap htmlNewParam = new HashMap();
		String sParameterName = null;
		String[] saEscapeParameterName = null;
		Enumeration enumParameterNames = request.getParameterNames();
		String[] saValues = null;
		while (enumParameterNames.hasMoreElements()) {
			sParameterName = (String) enumParameterNames.nextElement();
			if (!isSelectParameter(sParameterName))
				continue;
			saValues = this.getParameterValues(sParameterName);
			// A selected name without values ends the scan of all remaining request parameters,
			// not just this one.
			if (saValues == null || saValues.length == 0)
				break;
			saEscapeParameterName = toEscapeParameters(sParameterName);
			for (int i = 0; i < saEscapeParameterName.length; i++) {
				String sTempParameterName = saEscapeParameterName[i];
				// A single value is stored as a String, several values as the String[].
				if (saValues.length == 1)
					htmlNewParam.put(sTempParameterName, saValues[0]);
				else
					htmlNewParam.put(sTempParameterName, saValues);
			}
		}
		if(m_pAppendParameters != null && m_pAppendParameters.length > 0){
			for(int i=0;i<m_pAppendParameters.length;i+=2){
				sParameterName = m_pAppendParameters[i];
				if (!isSelectParameter(sParameterName))
					continue;
				saEscapeParameterName = toEscapeParameters(sParameterName);
				for(int j=0;j<saEscapeParameterName.length;j++){
					htmlNewParam.put(saEscapeParameterName[j],m_pAppendParameters[i+1]);
				}
			}
		}
		return htmlNewParam;
	}
	
	/**
	 * Gives callers the same map that excute builds from the request when select, escape or append
	 * settings are present.
	 */
	public HashMap getServiceParameters(){
		return getNewParameters();
	}

	/**
	 * 获取参数值
	 * 
	 * @param sParameterName
	 *            参数名称
	 * @return String[]
	 */
	private String[] getParameterValues(String sParameterName) {
		// An append pair whose name matches ignoring case wins over the request's own values and
		// is returned as a one-element array.
		if(m_pAppendParameters != null && m_pAppendParameters.length > 0){
			for(int i=0;i<m_pAppendParameters.length;i+=2){
				if(sParameterName.equalsIgnoreCase(m_pAppendParameters[i])){
					return new String[]{m_pAppendParameters[i+1]};
				}
			}
		}
		String[] saValues = request.getParameterValues(sParameterName);
		// A missing parameter yields an empty array, which getNewParameters treats as the end of
		// its scan.
		if (saValues == null)
			return new String[] {};

		String[] saNewValues = new String[saValues.length];
		for (int i = 0; i < saValues.length; i++) {
			saNewValues[i] = CMyString.getStr(saValues[i]);
		}
		return saNewValues;
	}

	/**
	 * 获取参数信息
	 * 
	 * @param sParamName
	 *            参数名称
	 * @param oDefaultValue
	 *            默认值
	 * @return 指定参数信息
	 */
	public boolean getParam(String sParamName, boolean oDefaultValue) {
		// The getParam overloads read only the default context, so the select, escape and append
		// settings have no effect on them.
		return this.m_oDefaultServiceContext.getParam(sParamName, oDefaultValue);
	}

	/**
	 * 获取参数信息
	 * 
	 * @param sParamName
	 *            参数名称
	 * @param oDefaultValue
	 *            默认值
	 * @return 指定参数信息
	 */
	public CMyDateTime getParam(String sParamName, CMyDateTime oDefaultValue) {
		return this.m_oDefaultServiceContext.getParam(sParamName, oDefaultValue);
	}

	/**
	 * 获取参数信息
	 * 
	 * @param sParamName
	 *            参数名称
	 * @param oDefaultValue
	 *            默认值
	 * @return 指定参数信息
	 */
	public double getParam(String sParamName, double oDefaultValue) {
		return this.m_oDefaultServiceContext.getParam(sParamName, oDefaultValue);
	}

	/**
	 * 获取参数信息
	 * 
	 * @param sParamName
	 *            参数名称
	 * @param oDefaultValue
	 *            默认值
	 * @return 指定参数信息
	 */
	public float getParam(String sParamName, float oDefaultValue) {
		return this.m_oDefaultServiceContext.getParam(sParamName, oDefaultValue);
	}

	/**
	 * 获取参数信息
	 * 
	 * @param sParamName
	 *            参数名称
	 * @param oDefaultValue
	 *            默认值
	 * @return 指定参数信息
	 */
	public int getParam(String sParamName, int oDefaultValue) {
		return this.m_oDefaultServiceContext.getParam(sParamName, oDefaultValue);
	}

	/**
	 * 获取参数信息
	 * 
	 * @param sParamName
	 *            参数名称
	 * @param oDefaultValue
	 *            默认值
	 * @return 指定参数信息
	 */
	public long getParam(String sParamName, long oDefaultValue) {
		return this.m_oDefaultServiceContext.getParam(sParamName, oDefaultValue);
	}

	/**
	 * 获取参数信息
	 * 
	 * @param sParamName
	 *            参数名称
	 * @return String 指定参数信息
	 */
	public String getParam(String sParamName) {
		return this.m_oDefaultServiceContext.getParam(sParamName);
	}
	
	public void setCurrHost(com.calbedor.infra.persistent.BaseObj oCurrHost){
		this.m_oCurrHost = oCurrHost;
		return;
	}
	
	/**
	 * <p>获取当前Host对象</p>
	 */
	public com.calbedor.infra.persistent.BaseObj getCurrHost(){
		return this.m_oCurrHost;
	}
	
	public void putContextCacheData(Map oDatas){
		// The map is created on first use, so callers never receive null here.
		getContextCacheData().putAll(oDatas);
		return;
	}
	
	public void putContextCacheData(Object oKey,Object oValue){
		// Null values are skipped, so a key already stored keeps its old value.
		if(oValue==null){
			return;
		}
		getContextCacheData().put(oKey,oValue);
		return;
	}
	
	public Object getContextCacheData(Object oKey){
		// A null key returns null without creating the cache map.
		if(oKey==null){
			return null;
		}
		return getContextCacheData().get(oKey);
	}
	
	private Map getContextCacheData(){
		if(m_oContextCacheData==null){
			m_oContextCacheData = new HashMap(1);
		}
		return m_oContextCacheData;
	}
	
	public boolean exists(String sServiceId,String sMethodName) throws WCMException {
		// Runs the same body lookup as excuteMult without executing anything, and triggers the
		// one-time parse if needed.
		if (m_oPostDataParser == null)
			this.initPostDataParser();
		if (sServiceId.indexOf("_") < 0)
			sServiceId = "wcm6_" + sServiceId;
		HashMap parameters = m_oPostDataParser.findParameters(sServiceId,
				sMethodName);
		return !(parameters == null);
	}
	
	public Map findParameters(String sServiceId,String sMethodName) throws WCMException {
		if (m_oPostDataParser == null)
			this.initPostDataParser();
		if (sServiceId.indexOf("_") < 0)
			sServiceId = "wcm6_" + sServiceId;
		// The raw map from the parser is returned before any append, select or escape processing
		// is applied.
		return m_oPostDataParser.findParameters(sServiceId,
				sMethodName);
		
	}
}
