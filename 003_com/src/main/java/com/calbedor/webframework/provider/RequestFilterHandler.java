/*
 * Lazily builds a map from upper-cased keys to lists of IRequestFilter instances found as
 * discovery implementors, then runs the filters registered under the key that a request stores in
 * its "RequestFilterIdentify" attribute. doFilter lets the call through when there is no service
 * context, no request, no key or no filter for the key. Otherwise it runs the filters in
 * registration order and stops at the first one that refuses, naming that filter's class in a
 * response header. The map is built once and shared by all callers through the singleton.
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

public class RequestFilterHandler{
	
	private static Logger logger = Logger.getLogger(RequestFilterHandler.class);
	
	private static RequestFilterHandler mInstance = null;
	/**
	 * 过滤器集合针对key来过滤
	 */
	private Map filters ;
	
	/**
	 * 配置在request中的过滤器identify
	 */
	public static final String REQUEST_FILTER_IDENTIFY = "RequestFilterIdentify";
	
	/**
	 * Lazily creates the single shared instance; being synchronized, concurrent first calls all
	 * get the same object.
	 */
	public static synchronized RequestFilterHandler getInstance(){
		if (mInstance == null){
			mInstance = new RequestFilterHandler();
		}
		return mInstance;
	}
	
	/** 
	 * 加载所有过滤器 
	 */
	private synchronized void initFilters(){
		// The map is built only on the first call and later calls return at once, so implementors
		// discovered afterwards are not picked up.
		if(filters != null){
			return ;
		}
		filters = new HashMap();
		
		Iterator itFilters = WCMDiscoveryFactory.getDiscovery().getImplementors(IRequestFilter.class.getName());
		
		while(itFilters.hasNext()){
			
			String sFilterClassName = (String)itFilters.next();
			
			// Each implementor is created through its no-argument constructor; a class that cannot
			// be loaded, instantiated or cast is logged at debug level and skipped, and the other
			// filters stay registered.
			try {
				IRequestFilter filter = (IRequestFilter)Class.forName(sFilterClassName).newInstance();
				String[] sKeys = filter.getKeys();

				for (int i = 0; i < sKeys.length; i++) {
					// Filter keys are upper-cased here and the request key is upper-cased before
					// lookup, so matching ignores case: a filter key "save" serves a request key
					// "Save". A filter that lists the same key twice is added to that key's list
					// twice.
					String sKey = sKeys[i].toUpperCase();
					List filters4OneKey = (List) filters.get(sKey);

					if (filters4OneKey == null) {
						filters4OneKey = new ArrayList();
						filters.put(sKey, filters4OneKey);
					}

					filters4OneKey.add(filter);
				}
			} catch (Exception e) {
				logger.debug("\u52a0\u8f7dIRequestFilter\u5931\u8d25",e);
			}
		}
	}
	
	/**
	 * 过滤请求
	 * @param _oMethodContext Context，过滤key取自请求属性
	 * @return 能否进入方法执行
	 * @throws WCMException
	 */
	public boolean doFilter(MethodContext _oMethodContext) throws WCMException{
		
		ServiceContext oServiceContext = _oMethodContext.getServiceContext();
		if(oServiceContext==null||oServiceContext.getRequest()==null){
			return true;
		}
		
		//从请求属性中获取过滤Key
		String sRequestFilterIdentify = (String)oServiceContext.getRequest().getAttribute(REQUEST_FILTER_IDENTIFY);
		if(CMyString.isEmpty(sRequestFilterIdentify)){
			return true;
		}
		
		sRequestFilterIdentify = sRequestFilterIdentify.toUpperCase();
		// initFilters is synchronized; concurrent first calls wait until the map is fully built.
		this.initFilters();
		List filters4OneKey = (List) filters.get(sRequestFilterIdentify);
		
		// When no filter is registered for the key, the request passes.
		if (filters4OneKey == null || filters4OneKey.size() == 0) {
			return true;
		}
		
		int size = filters4OneKey.size();
		for (int i = 0; i < size; i++) {
			IRequestFilter filter = (IRequestFilter) filters4OneKey.get(i);
			if (logger.isDebugEnabled()){
				logger.debug("\u5f00\u59cb\u6267\u884cFilter:" + filter);
			}
			// The first filter that returns false ends the loop, so later filters for the key do
			// not run.
			if (!filter.doFilter(_oMethodContext)){
				_oMethodContext.getServiceContext().getResponse().setHeader("CancelByRequestFilter ",filter.getClass().getName());
				return false;				
			}
		}
		return true;		
	}
}
