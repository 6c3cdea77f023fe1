/*
 * Holds the settings of one method element in a service configuration, filled by initFrom from its
 * attributes and nested parameter elements. The owning ServiceConfig passes in the lowercase-name
 * hash it stores this object under, plus its default provider. initFrom either records a uri/url
 * forward target or resolves a provider and, for self-defined names, the reflective Method to
 * call. A method whose truename differs from its name is virtual: it inherits logger, description
 * and parameters from the method of that name, which must already be in the owning ServiceConfig's
 * map when initFrom runs. getProvider hands out the stored provider for singletons and a newly
 * built one otherwise.
 */
package com.calbedor.webframework.config;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.exception.NoSuchServiceException;
import com.calbedor.webframework.exception.ServiceCreationFailException;
import com.calbedor.webframework.provider.IServiceProvider;
import com.calbedor.webframework.xmlserver.IXMLConvertor;
import com.calbedor.webframework.xmlserver.XMLConvertorFactory;

import java.lang.reflect.Method;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * <p>
 * <strong>描述</strong>处理器类中配置文件中的方法参数配置信息<br>
 */
public class MethodConfig {
	private static Logger logger = Logger.getLogger(MethodConfig.class);

	/**
	 * 方法是否虚拟方法，即：方法名称是唯一的，然而TRUE NAME是可以重复定义的,该属性主要为了重载方法设计
	 */
	private boolean m_bIsVirtual = false;
	/**
	 * <p>
	 * <strong>描述</strong>方法名称的HASHCODE
	 */
	private int m_nMethdoNameHashCode = 0;

	/**
	 * Provider resolved by initNormalParams; stays null for uri/url forward methods and when
	 * validation rejects the provider, and then getProvider returns null.
	 */
	private IServiceProvider m_oProvider = null;

	/**
	 * Built by initPageParameters; for a virtual method it can hold null slots where a local
	 * parameter overrode an inherited one.
	 */
	private TRSPageParameter[] m_pPageParameter = null;

	/**
	 * 虚拟方法名，指向配置文件中的<method/>节点中的name属性
	 */
	private String m_sName = null;

	/**
	 * 方法真实名 true name，因为可能需要两个相同的方法处理不同的流程，这个时候就无法唯一指定某一个方法，而只能指定该方法的名称，这时候，就用这个方法来指定真实名称，
	 * 之后在容器调用method的时候，就会调用找到哪个方法的配置节点了
	 */
	private String m_sTrueName = null;

	/**
	 * Looked up only for self-defined method names; it takes either one MethodContext or no
	 * arguments, depending on m_bParamsRequired.
	 */
	private Method m_oMethod = null;

	/**
	 * When either uri or url is set in the XML, no provider or Method is resolved for this method.
	 */
	private String m_sUri = null;

	private String m_sUrl = null;

	/**
	 * Defaults to true; only the params-required attribute of a self-defined method can change it.
	 */
	private boolean m_bParamsRequired = true;
	
	private boolean m_bIsSingleton = false;
	
	/**
	 * Class name used to rebuild the provider on each non-singleton getProvider call: the
	 * decorator name if one is given, else the provider name, else the default provider's class.
	 */
	private String m_sProviderClassName = null;

	private ServiceConfig m_oServiceConfig = null;
	
	/**
	 * Text after the first colon of the convertor attribute.
	 */
	private String m_sConvertorValue = null;

	private String m_sLoggerName;
	/**
	 * True when a logger name is set, either on this method or inherited through truename.
	 */
	private boolean m_zLogged;

	private String m_sLogObjClassName;
	private String m_sDesc;


	/**
	 * 0 means no convertor or an unrecognised prefix; the URI, URL, XML and JSON prefixes give 1,
	 * 2, 3 and 4.
	 */
	private int m_nConvertorType = 0;
	
	/**
	 * oServiceConfig must not be null; its objclass, which ServiceConfig reads before building any
	 * MethodConfig, becomes the default log object class.
	 */
	public MethodConfig(int nMethdoNameHashCode, ServiceConfig oServiceConfig) {
		m_nMethdoNameHashCode = nMethdoNameHashCode;
		m_oServiceConfig = oServiceConfig;
		// 这里取ObjClass名称，如果MethodConfig没有取到，则使用ServiceConfig的
		m_sLogObjClassName = m_oServiceConfig.getObjKlassName();
	}
	/**
	 * Returns null unless both a provider and its class name were recorded. Otherwise singletons
	 * share the stored instance, and every other call builds a new instance from
	 * m_sProviderClassName.
	 */
	public IServiceProvider getProvider() {
		//根据是否单例，创建 
		if (m_oProvider == null || m_sProviderClassName == null){
			return null;
		}
		if (m_bIsSingleton){
			return m_oProvider;
		}
		return createProvider(m_sProviderClassName);
	}

	public TRSPageParameter[] getPageParameter() {
		return m_pPageParameter;
	}

	/**
	 * 加载方法配置信息
	 * 
	 * @param xmlElmMethod 方法配置节点
	 * @param oServiceProvider 默认的服务提供者
	 */
	public void initFrom(Element xmlElmMethod,IServiceProvider oServiceProvider) throws CMyException {
		// The order matters: name and truename come first because the logger, description and
		// parameter steps depend on m_bIsVirtual, and the default-URI check at the end overrides
		// any convertor type.
		m_sName = xmlElmMethod.attributeValue("name");
		// The trimmed name is kept; a missing or blank name aborts loading with CMyException.
		if (m_sName == null || (m_sName=m_sName.trim()).length()==0){
			throw new CMyException(I18NMessage.get(MethodConfig.class,"MethodConfig.label1", "没有设置name！"));
		}
		m_sTrueName = xmlElmMethod.attributeValue("truename");
		// Example: name="saveDraft" truename="save" makes the method virtual, while name="save"
		// truename="SAVE" does not, because the comparison ignores case.
		if (m_sTrueName!=null && !m_sTrueName.equalsIgnoreCase(m_sName)){
			m_bIsVirtual = true;
		}

		// 日志相关
		m_sLoggerName = xmlElmMethod.attributeValue("logger");
		if (CMyString.isEmpty(m_sLoggerName) && m_bIsVirtual) // 如果当前方法没设置有，且使用了重载，则使用默认的
		{
			// The method named by truename must already be registered, meaning declared earlier in
			// the file, because the lookup result is used without a null check.
			m_sLoggerName = m_oServiceConfig.findMethodByName(m_sTrueName).getLoggerName();
		}
		m_zLogged = !CMyString.isEmpty(m_sLoggerName);
				
		// Obj Class
		String sObjClass = xmlElmMethod.attributeValue("objclass");
		// A non-empty objclass on the method overrides the service-level default set in the
		// constructor.
		if (!CMyString.isEmpty(sObjClass)) m_sLogObjClassName = sObjClass;
		
		// Description
		m_sDesc = xmlElmMethod.attributeValue("desc");
		if (CMyString.isEmpty(m_sDesc) && m_bIsVirtual){
			m_sDesc = m_oServiceConfig.findMethodByName(m_sTrueName).getDesc();
		}
		
		String sSingleton = xmlElmMethod.attributeValue("isSingleton");
		String sLS;
		// Only "true" (any case, trimmed) or "1" turns singleton on; any other value leaves it
		// false.
		if (sSingleton!=null && ("true".equals(sLS=sSingleton.trim().toLowerCase())||"1".equals(sLS))){
			m_bIsSingleton = true;
		}
		
		this.m_sUri = xmlElmMethod.attributeValue("uri");
		this.m_sUrl = xmlElmMethod.attributeValue("url");
		// With neither uri nor url, a provider and method are resolved; with either present no
		// provider is stored, so getProvider returns null.
		if (m_sUri == null && m_sUrl == null){
			// 如果不是直接跳转流程（URI、URL），就需要其它参数了
			initNormalParams(xmlElmMethod, oServiceProvider);
		}else{ // 否则，（m_sUri和m_sUrl至少有一个设置了）
			// Only the case where both are present and blank is rejected; a single blank one, such
			// as uri="" with no url, passes.
			if (m_sUri!=null && m_sUri.trim().length()==0 && m_sUrl!=null && m_sUrl.trim().length()==0){
				throw new ServiceCreationFailException(I18NMessage.get(MethodConfig.class,"MethodConfig.label2", "无法为方法[")
						+ m_sName + I18NMessage.get(MethodConfig.class,"MethodConfig.label3", "]创建指定为空串的服务跳转链接！"));
			}
		}
		
		String sConvertor = xmlElmMethod.attributeValue("convertor");
		if (sConvertor != null) {
			sConvertor = sConvertor.trim();
			if (sConvertor.length() > 0) {
				// nIndex <= 0 rejects both a missing colon and a leading one such as ":abc"; these
				// are only logged and leave the convertor type at 0.
				int nIndex = sConvertor.indexOf(':');
				if (nIndex <= 0) {
					logger.error(getServiceConfig().getServiceId() + "." + getName() + I18NMessage.get(MethodConfig.class,"MethodConfig.label4", "指定的Convertor[") + sConvertor + I18NMessage.get(MethodConfig.class,"MethodConfig.label5", "]不符合拟定的协议！"));
				} else {
					// Example: "xml:com.x.Foo" gives type 3 and value "com.x.Foo"; an unknown
					// prefix like "csv:a" keeps type 0 but still stores the value "a".
					String sConvertorType = sConvertor.substring(0, nIndex).toUpperCase();
					if (sConvertorType.equals("URI")) {
						m_nConvertorType = 1;
					} else if (sConvertorType.equals("URL")) {
						m_nConvertorType = 2;
					} else if (sConvertorType.equals("XML")) {
						m_nConvertorType = 3;
					}else if (sConvertorType.equals("JSON")) {
						m_nConvertorType = 4;
					}
					m_sConvertorValue = sConvertor.substring(nIndex+1);
				}
			}
		}	
		
		// 初始化Page参数
		initPageParameters(xmlElmMethod);
		// 如果是默认首页的流程，那么声明其为URI类型的convertor
		if (isDefaultURI()) {
			// The default service's forward method gets the URI convertor type whatever its
			// convertor attribute said.
			m_nConvertorType = 1;
		}
	}

	/**
	 * Both checks ignore case, and getTrueName falls back to the name, so a method named forword
	 * with no truename also matches.
	 */
	public boolean isDefaultURI() {
		String sServiceId = this.getServiceConfig().getServiceId();
		String sTrueMethodName = getTrueName();
		if ("wcm6_Default".equalsIgnoreCase(sServiceId) 
				&& "forword".equalsIgnoreCase(sTrueMethodName)) {
			return true;
		}
		return false;
		
	}

	/**
	 * Resolves the provider, then the reflective Method for self-defined names, then registers the
	 * provider as an XML convertor if it is one.
	 */
	private void initNormalParams(Element xmlElmMethod, IServiceProvider oServiceProvider) {
		IServiceProvider oProvider = createProvider(xmlElmMethod, oServiceProvider);
		if (oProvider == null)
			return;

		// ServiceConfigHelper decides from the name hash which provider to keep; a null result
		// ends setup, leaving no provider and no Method.
		m_oProvider = ServiceConfigHelper.validateProvider(m_nMethdoNameHashCode, oProvider);

		if (m_oProvider == null)
			return;

		// Only names that ServiceConfigHelper treats as self-defined get a reflective lookup; for
		// other names m_oMethod stays null.
		if (ServiceConfigHelper.isSelfDefinedMethodName(m_nMethdoNameHashCode)) {
			String sParamsRequired = xmlElmMethod.attributeValue("params-required");
			// A missing or blank attribute keeps the default true; otherwise only "true" (any
			// case) or "1" gives true, so "yes" gives false.
			if (sParamsRequired != null && (sParamsRequired = sParamsRequired.trim()).length()>0){
				m_bParamsRequired = (sParamsRequired.compareToIgnoreCase("true")==0 || sParamsRequired.equals("1"));
			}

			try {
				if (m_bParamsRequired){
					// getMethod finds only public methods: for example save(MethodContext) here,
					// or save() when params are not required.
					m_oMethod = m_oProvider.getClass().getMethod(getTrueName(), new Class[] { MethodContext.class });
				}else{
					m_oMethod = m_oProvider.getClass().getMethod(getTrueName(), null );
				}
			} catch (SecurityException e) {
				// For a non-singleton method, getProvider builds a new provider here just to read
				// its class name for the message.
				throw new NoSuchServiceException(I18NMessage.get(MethodConfig.class,"MethodConfig.label6", "无法从 Service 提供者[") + getProvider().getClass().getName() + I18NMessage.get(MethodConfig.class,"MethodConfig.label7", "]获取方法[") + m_sName + "]！", e);
			} catch (NoSuchMethodException e) {
				throw new NoSuchServiceException(I18NMessage.get(MethodConfig.class,"MethodConfig.label8", "Service 提供者[") + getProvider().getClass().getName() + I18NMessage.get(MethodConfig.class,"MethodConfig.label9", "]没有定义方法[") + m_sName + "(" + (m_bParamsRequired ? "MethodContext" : "") + ")]！", e);
			}
		}
		// A provider that also implements IXMLConvertor is registered with XMLConvertorFactory
		// once for each target class name it reports.
		if (m_oProvider instanceof IXMLConvertor) {
			IXMLConvertor oXMLConvertor = (IXMLConvertor) m_oProvider;
			String[] arrTargetClass = oXMLConvertor.registerTargetClassName();
			for (int i = 0; i < arrTargetClass.length; i++)
				XMLConvertorFactory.registerConvertor(oXMLConvertor, arrTargetClass[i]);
		}		
	}

	/**
	 * Builds the method's own provider when a non-empty provider attribute is given, else reuses
	 * the service default; both branches record the class name that getProvider uses later.
	 */
	private IServiceProvider createProvider(Element xmlElmMethod, IServiceProvider oDefProvider) {
		String sProviderName = xmlElmMethod.attributeValue("provider");
		String sDecoratorName = xmlElmMethod.attributeValue("decorator");

		IServiceProvider oProvider = null;
		if (sProviderName != null && sProviderName.length() > 0) {
			//因为在后面调用service的时候需要根据class动态构造，所以只能通过班机类名方式获取。
			oProvider = ServiceConfigHelper.makeProvider(sProviderName, sDecoratorName);
			// When a decorator is given, its name is recorded instead of the provider name, so
			// later non-singleton builds pass only that name to makeProvider.
			m_sProviderClassName = sDecoratorName==null?sProviderName:sDecoratorName;
		} else {
			oProvider = oDefProvider;
			// oDefProvider must not be null here; ServiceConfig stops loading before building any
			// method when it has no default provider.
			m_sProviderClassName = oDefProvider.getClass().getName();
		}
		return oProvider;
	}

	/**
	 * Called by getProvider for non-singleton methods; no decorator is passed because the recorded
	 * name is already the decorator's when one was set.
	 */
	private IServiceProvider createProvider(String sProviderClassName) {
		return ServiceConfigHelper.makeProvider(sProviderClassName, null);
	}

	/**
	 * Own parameters fill the front of the array; a virtual method appends the referenced method's
	 * parameters, and an own parameter with the same name (ignoring case) replaces the inherited
	 * one.
	 */
	private void initPageParameters(Element xmlElmMethod) throws CMyException {
		List lstPageParameters = xmlElmMethod.elements("parameter");
		int nParamCount1 = lstPageParameters.size(); // 如果该方法是虚拟方法，则数组元素以当前方法配置文件中的配置优先
		if (m_bIsVirtual){//当是虚方法的时候，需要先初始化父级依赖的参数列表，然后在初始化虚方法的参数列表。
			MethodConfig refMethod = m_oServiceConfig.findMethodByName(m_sTrueName);
			if (refMethod==null) throw new CMyException(I18NMessage.get(MethodConfig.class,"MethodConfig.label10", "方法[")+m_sTrueName+I18NMessage.get(MethodConfig.class,"MethodConfig.label11", "]没有找到！"));
			
			//把refMethod参数初始化为我方法的参数。
			TRSPageParameter[] ref = refMethod.getPageParameter();
			// Example: 2 own parameters and 3 inherited ones give length 5, with the inherited
			// ones copied into slots 2 to 4.
			this.m_pPageParameter = new TRSPageParameter[nParamCount1+ref.length];//初始化数组
			
			// Taking the referenced method's resolved true name lets a chain of virtual methods
			// end at the real method name.
			m_sTrueName = refMethod.getTrueName(); //如果当前方法参考了其他的
			System.arraycopy(ref, 0, this.m_pPageParameter, nParamCount1, ref.length);
		}else{
			m_pPageParameter = new TRSPageParameter[nParamCount1 ];		
		}
		//然后在初始化当前方法的参数
		for (int nParamIndex=0; nParamIndex <nParamCount1; ++nParamIndex) {
			Element xmlElmParameter = (Element) lstPageParameters.get(nParamIndex);
			if (xmlElmParameter != null) {
				TRSPageParameter newParam = new TRSPageParameter();
				newParam.fromXML(xmlElmParameter);
				boolean needNew = true;
				if (m_bIsVirtual){//如果是虚拟方法，需要对父级的参数列表的名称以来
					// Scans the whole array, including own slots already filled. Example: own
					// ["id"] and inherited ["id","page"] start as [null, id, page] and end as
					// [null, own id, page].
					for (int refParamIndex = 0; refParamIndex<m_pPageParameter.length; ++refParamIndex){
						if (m_pPageParameter[refParamIndex]==null) continue;					
						if (newParam.getName().equalsIgnoreCase(m_pPageParameter[refParamIndex].getName())){
							m_pPageParameter[refParamIndex]=newParam;
							// The own slot is cleared so that the overriding parameter is not also
							// kept a second time.
							m_pPageParameter[nParamIndex] = null; //当该参数是重载的时候，不新增参数。
							needNew = false;
						}
					}					
				}
				if (needNew){//无相同参数或不是虚拟方法。
					m_pPageParameter[nParamIndex] = newParam;
				}
			}
		}		
	}

	public int getMethdoNameHashCode() {
		return this.m_nMethdoNameHashCode;
	}
	/**
	 * 取得方法对象
	 * 
	 * @return
	 */
	public Method getMethod() {
		return m_oMethod;
	}

	/**
	 * 设置方法对象
	 * 
	 * @param oMethod
	 */
	public void setMethod(Method oMethod) {
		m_oMethod = oMethod;
	}

	/**
	 * 取虚拟方法名称
	 * 
	 * @return
	 */
	public String getName() {
		return m_sName;
	}

	/**
	 * 设置方法名称，虚方法名称
	 * 
	 * @param name
	 */
	public void setName(String name) {
		this.m_sName = name;
	}


	/**
	 * 取得真实方法名，因为可能有一个方法被虚拟成多个方法，因此，真实方法就需要配置文件中指定了。
	 * @return
	 */
	public String getTrueName() {
		// A missing or empty truename is replaced by the name and stored, so once initFrom has set
		// the name this never returns null.
		if (m_sTrueName==null || m_sTrueName.length()==0) m_sTrueName = m_sName;
		return this.m_sTrueName;
	}

	public void setTrueName(String trueName) {
		this.m_sTrueName = trueName;
		// Only this setter trims; the truename read in initFrom is kept as written.
		if (m_sTrueName!=null) m_sTrueName = m_sTrueName.trim();
	}

	public void setMethdoNameHashCode(int methdoNameHashCode) {
		this.m_nMethdoNameHashCode = methdoNameHashCode;
	}

	public boolean isPageParametersEmpty() {
		// True only when there are no parameter elements and nothing is inherited; an array
		// holding only nulls still counts as non-empty.
		return m_pPageParameter == null || m_pPageParameter.length == 0;
	}

	public String toString() {
		return getTrueName();
	}

	public String getUri() {
		return m_sUri;
	}

	public void setUri(String sPath) {
		m_sUri = sPath;
	}

	public String getUrl() {
		return m_sUrl;
	}

	public void setUrl(String sURL) {
		m_sUrl = sURL;
	}

	public boolean isParamsRequired() {
		return m_bParamsRequired;
	}

	public ServiceConfig getServiceConfig() {
		return m_oServiceConfig;
	}

	public int getConvertorType() {
		return this.m_nConvertorType;
	} 
	
	public String getConvertorValue() {
		return this.m_sConvertorValue;
	}

	public String getLoggerName() {
		return m_sLoggerName;
	}
	
	public boolean isLogged(){
		return m_zLogged;
	}
	public String getLogObjClassName() {
		return m_sLogObjClassName;
	}

	public String getDesc() {
		return m_sDesc;
	}

}
