/*
 * Finds every registered ISpecialAuthHost implementation through the discovery service, creates
 * one instance of each by reflection, and keys it by the host type that instance reports.
 * createSpecialAuthHost builds this table on first use through a synchronized init that re-checks
 * it, then answers lookups from it. If discovery or any instantiation fails, the error is logged
 * and the table stays null, so the next call tries again.
 */
package com.calbedor.auth;

import com.calbedor.gov.common.log.enums.SystemWarn;
import com.calbedor.infra.util.WCMDiscoveryFactory;
import com.calbedor.mlf.log.LogUserUtil;
import com.calbedor.mlf.simplelog.LogConstant;
import com.calbedor.mlf.simplelog.SimpleLogServer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 权限特殊判断对象工厂类
 *
 */
public class SpecialAuthHostFactory {
	private static Logger logger = Logger.getLogger(SpecialAuthHostFactory.class);
    private static Map<Integer, ISpecialAuthHost> s_mHosts = null;
    
    public static ISpecialAuthHost createSpecialAuthHost(int _nHostType) {
        if(s_mHosts == null)
            init();
        
        // Null when no implementation registered this host type.
        return s_mHosts.get(Integer.valueOf(_nHostType));
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static synchronized void init()
    {
        if(s_mHosts != null)
            return;
        try{
	   	 	Iterator itClasses = WCMDiscoveryFactory.getDiscovery().getImplementors(com.calbedor.auth.ISpecialAuthHost.class.getName());
	        Map<Integer, ISpecialAuthHost> hTemp = new HashMap<Integer, ISpecialAuthHost>();
	        while(itClasses.hasNext())
	        {
	            String sClassName = (String)itClasses.next();
	            // Each implementation needs a public no-argument constructor for this reflective
	            // creation.
	            ISpecialAuthHost instance = (ISpecialAuthHost)Class.forName(sClassName).newInstance();
	            // If two implementations report the same host type, the one discovered later
	            // replaces the earlier.
	            hTemp.put(Integer.valueOf(instance.registerHostType()), instance);
	        }
	        // Assigned only after every class was created, so one failing class leaves no hosts at
	        // all.
	        s_mHosts = hTemp;
        }catch (Exception e) {
        	logger.error("初始化权限特殊判断对象失败！", e);
        	SimpleLogServer.warn(LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil.getLogUser(), SystemWarn.INITPROPERTY.oper, 
     				SystemWarn.INITPROPERTY.type,"初始化权限特殊判断对象失败" , e);
		}
    }
}
