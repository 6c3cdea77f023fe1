/*
 * Runs the IRequestFilter chain chosen by the identifier an entry point put in the request
 * attribute REQUEST_FILTER_IDENTIFY. A lazily created singleton holds a map from upper-cased key
 * to the filters that declare that key. The map is built once, on first need, from the classes
 * WCMDiscoveryFactory reports. doFilter reads the identifier, builds the map if needed and runs
 * that key's filters in order, stopping at the first refusal.
 */
package com.calbedor.webframework.provider;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.WCMDiscoveryFactory;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.context.ServiceContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 按请求中的标识执行对应的IRequestFilter。
 * 
 * <b>配置方法：</b><br>
 * 需要在Action等入口的地方，把要执行的RequestFilter的名称放到SRequest的Attribute里面，Attribute的名称必须为 {@link #REQUEST_FILTER_IDENTIFY},
 * 每个Action等，只可有一个RequestFilter的名称，比如：
 * <pre>
 * sRequest.setAttribute(RequestFilterHandler.REQUEST_FILTER_IDENTIFY, "info-submit");
 * </pre>
 * 
 * IRequestFilter的实现类通过WCMDiscoveryFactory发现，每个Filter通过getKeys()声明自己处理哪些请求。
 */
public class RequestFilterHandler {
	
	/**
	 * Null until initFilters runs; afterwards maps each upper-cased key to its filters in
	 * discovery order.
	 */
	private Map filters;
	/**
	 * 如果要使用RequestFilter，必须要把RequestFilter的名称放到Request里面，key为此字符串
	 */
	public static final String REQUEST_FILTER_IDENTIFY = "RequestFilterIdentify";
    private static Logger logger = Logger.getLogger(RequestFilterHandler.class);
    
	private static RequestFilterHandler mInstance;
	
	/**
	 * 获取RequestFilterHandler的实例。
	 * @return 
	 * 返回RequestFilterHandler，不会为空
	 */
	public static synchronized RequestFilterHandler getInstance(){
		if (mInstance == null){
			mInstance = new RequestFilterHandler();
		}
		return mInstance;
	}
	
	private synchronized void initFilters(){
		if (this.filters != null){
			return;
		}
		// Synchronized, so concurrent first calls wait until a single map is built and filled.
		filters = new HashMap();
		Iterator itFilters = WCMDiscoveryFactory.getDiscovery().getImplementors(IRequestFilter.class.getName());
		while (itFilters.hasNext()) {
			String sFilterClassName = (String) itFilters.next();
			try {
				// Each filter class needs a public no-argument constructor; one instance is shared
				// by every key it lists, e.g. keys {a, B} put the same object under A and B.
				IRequestFilter filter = (IRequestFilter) Class.forName(sFilterClassName).newInstance();
				String[] sKeys = filter.getKeys();
				for (int i=0;i < sKeys.length; i++){
					String sKey = sKeys[i].toUpperCase();
					List filters4OneKey = (List)filters.get(sKey);
					if (filters4OneKey == null){
						filters4OneKey = new ArrayList();
						filters.put(sKey, filters4OneKey);
					}
					filters4OneKey.add(filter);
				}
			} catch (Exception e) {
				logger.debug("加载IRequestFilter失败", e);
			}
		}
	}
	
	/**
	 * 根据REQUEST_FILTER_IDENTIFY对应的attribute值，执行相应的Filter。
	 * @param _oMethodContext
	 * @return
	 * 根据Attribute的configIdentify，获得为此关键字的Filter，如果一个都没有（即说明不用执行此Filter）返回true，否则返回doFilter方法的返回值
	 * 
	 * @throws WCMException 
	 */
    public boolean doFilter(MethodContext _oMethodContext) throws WCMException {
    	// A missing context, request or identifier means no filtering applies, so the call passes
    	// with true.
    	ServiceContext oServiceContext = _oMethodContext.getServiceContext();
    	if (oServiceContext == null){
    		return true;
    	}
    	if (oServiceContext.getRequest() == null){
    		return true;
    	}
    	String sRequestFilterIdentify = (String)oServiceContext.getRequest().getAttribute(RequestFilterHandler.REQUEST_FILTER_IDENTIFY);
    	if (CMyString.isEmpty(sRequestFilterIdentify)){
    		return true;
    	}
    	
    	// Both the stored keys and the lookup are upper-cased, so matching ignores case:
    	// info-submit finds filters keyed INFO-SUBMIT.
    	sRequestFilterIdentify = sRequestFilterIdentify.toUpperCase();//确保关键字统一为大写
    	//初始化Filter
    	this.initFilters();
		List filters4OneKey = (List)filters.get(sRequestFilterIdentify);
		if (filters4OneKey == null || filters4OneKey.size() == 0){
			return true;
		}
		int size = filters4OneKey.size();		
		for (int i = 0; i < size ; i++){
			IRequestFilter filter = (IRequestFilter)filters4OneKey.get(i);
			if (logger.isDebugEnabled()){
				logger.debug("开始执行Filter:" + filter);
			}
			// The first filter returning false stops the chain, so later filters do not run; a
			// response header then names the refusing filter class.
			if (!filter.doFilter(_oMethodContext)){
				// 不通过，说明此服务被拦截了
				_oMethodContext.getServiceContext().getResponse().setHeader("CancelByRequestFilter ", filter.getClass().getName());
				return false;
			}
		}
    	return true;
    }
		
}
