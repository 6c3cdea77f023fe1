/*
 * Caches system configuration rows and the application's INI file for lookup by key. On start,
 * rows whose SiteId is 0 are loaded into a map keyed by the upper-cased config key, and the add,
 * modify and delete listener hooks keep that map in step with object changes. INI properties are
 * read once, re-decoded as GBK, and have WCM_PATH's separators adjusted to the running OS.
 * setInitProperties writes changes back to the file and into the cache, and type ids and names
 * come lazily from XMLConfigServer.
 */
package com.calbedor.infra.support.config;

import com.calbedor.DreamFactory;
import com.calbedor.infra.BaseServer;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.config.XMLConfigServer;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnAdd;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;
import com.calbedor.infra.util.CMy3WLib;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ConfigServer extends BaseServer 
	implements IObjectLCListenerOnAdd, IObjectLCListenerOnModify, IObjectLCListenerOnDel
{
	public int [] getTypeIds() {
        // The array is null until loadTypes finds at least one type entry, so this can still
        // return null.
        if(this.m_arTypeIds == null) this.loadTypes();
        return m_arTypeIds;
    }
    public String [] getTypeNames() {
        if(m_arTypeNames == null) this.loadTypes();
        return m_arTypeNames;
    }
    private String[] m_arTypeNames = null;
    private int[] m_arTypeIds = null;
   
    public ConfigServer()
	{
	}

    public static ConfigServer createInstance()
	{
		// Obtained from DreamFactory by the id ConfigServer, the same call that getServer makes.
		return (ConfigServer)DreamFactory.createObjectById("ConfigServer");
	}

    public void updateConfigValue(String configKey, String configValue)
        throws WCMException
    {
        // A null or empty key or a null value is ignored. An unknown key or an unchanged value
        // also skips the update, so nothing is written.
        if(configKey == null || configKey.length() == 0 || configValue == null)
            return;
        Config config = getSysConfig(configKey);
        if(config != null && !configValue.equals(config.getValue()))
        {
            config.setValue(configValue);
            config.update();
        }
    }

    public void notifyOnModifyObj(BaseObj obj, int baseoption)
        throws WCMException
    {
        // The listener hooks ignore anything that is not a Config, and they refresh or drop the
        // cached entry under its upper-cased key.
        if(obj == null || !(obj instanceof Config))
            return;
        putConfigValue((Config)obj);
    }

    public void notifyOnAddObj(BaseObj obj)
        throws WCMException
    {
        if(obj == null || !(obj instanceof Config))
            return;
        putConfigValue((Config)obj);
    }

    public void notifyOnDelObj(BaseObj obj, int baseoption)
        throws WCMException
    {
        if(obj == null || !(obj instanceof Config))
            return;
        removeConfigValue((Config)obj);
    }

    public Config getSysConfig(String key)
            throws WCMException {
        // Keys are upper-cased both here and on insert, so lookups ignore case; a null key throws
        // NullPointerException. The first call loads the map.
        return (Config)getSysConfigs().get(key.toUpperCase());
    }

    public String getSysConfigValue(String key, String defaultValue) throws WCMException {
        Config config = getSysConfig(key);
        if(config == null)
        {
            return defaultValue;
        } else
        {
            String value = config.getValue();
            return CMyString.showNull(value, defaultValue);
        }
    }

    private synchronized boolean loadSysConfigs()
            throws WCMException
    {
        // Synchronized together with this check, so concurrent first callers load the rows only
        // once.
        if(m_hmSysConfigs != null) return true;
        try {
            Configs configs = new Configs();
            configs.open(new WCMFilter("", "SiteId = 0", ""));
            // The map is assigned before the loop because putConfigValue reaches it through
            // getSysConfigs; while it was still null, that call would start another load.
            m_hmSysConfigs = new HashMap(configs.size());
            Config config;
            for(int i = 0; i < configs.size(); i++) {
                config = (Config)configs.getAt(i);
                if(config == null) continue;
                putConfigValue(config);
            }
            configs.clear();
            return true;
        }
        catch(Exception ex)
        {
            // Any failure, including one thrown by putConfigValue, is wrapped in a WCMException
            // with a localized message.
            throw new WCMException(1100, I18NMessage.get(ConfigServer.class, "ConfigServer.label1","装载系统配置信息失败"), ex);
        }
    }

    public synchronized void clear()
    {
        // Nothing is cleared if the config map was never loaded. Otherwise both caches are
        // dropped, so the next lookup reloads the database rows and the INI file.
        if(m_hmSysConfigs == null)
        {
            return;
        } else
        {
            m_hmSysConfigs.clear();
            m_hmSysConfigs = null;
            m_oINIProperties.clear();
            m_oINIProperties = null;
            return;
        }
    }

    public static ConfigServer getServer()
    {
        return (ConfigServer)DreamFactory.createObjectById("ConfigServer");
    }

    public String getInitProperty(String strName)
    {
        try {
            // Any failure, including a failed INI load, yields null, as does a missing name.
            return (String)getProperties().get(strName);
        }
        catch(Exception ex)
        {
            return null;
        }
    }

    private Properties getProperties()
            throws WCMException
    {
        if(m_oINIProperties == null) loadIniProperties();
        return m_oINIProperties;
    }

    private void loadIniProperties()
            throws WCMException
    {
        if(m_oINIProperties != null) return;
        // The object is assigned before reading, so if the read fails, the empty Properties stays
        // and later calls do not retry the load.
        m_oINIProperties = new Properties();
        FileInputStream in = null;
        try {
            in = new FileInputStream(CMyFile.mapResouceFullPath(INI_FILENAME));
            m_oINIProperties.load(in);
            Enumeration it = m_oINIProperties.keys();
            do
            {
                if(!it.hasMoreElements())
                    break;
                String key = it.nextElement().toString();
                // Values are trimmed, and blank ones are skipped, keeping their loaded form.
                String value = m_oINIProperties.getProperty(key).trim();
                if (value.length() == 0)
                	continue;
                // Properties.load reads bytes as ISO8859-1, so taking those bytes back and
                // decoding them as GBK restores the file's Chinese text.
                m_oINIProperties.put(key, new String(value.getBytes("ISO8859-1"), "GBK"));
            } 
            while(true);
        }
        catch(Exception ex)
        {
            throw new WCMException(1100, I18NMessage.get(ConfigServer.class, "ConfigServer.label2","装载系统初始化配置信息失败（Application.readIniProperties）"), ex);
        }
        finally
        {
            try
            {
                if(in != null)
                    in.close();
            }
            catch(Exception ex) { }
        }
        
        // normalize the path separators of WCM_PATH for the current OS
        try{
        	// A missing WCM_PATH makes replaceAll throw, and the empty catch then leaves the
        	// properties unchanged.
        	String path = (String)m_oINIProperties.get(WCM_PATH_CONFIG);
        	String oldstring,newstring;
        	if(File.separatorChar == '/'){
        		// The Java literal \\\\ is the regex for one backslash and, as a replacement,
        		// yields one backslash. Example: on Unix, C:\wcm\app becomes C:/wcm/app; on
        		// Windows, /wcm/app becomes \wcm\app.
        		oldstring = "\\\\";
        		newstring = "/";
        	}
        	else {
        		oldstring = "/";
        		newstring = "\\\\";
        	}
        	String newpath = path.replaceAll(oldstring,newstring);
        	m_oINIProperties.setProperty(WCM_PATH_CONFIG,newpath);
        }
	    catch(Exception ex)
	    {
	    	
	    }
    }
    /**
     * 置相应的配置属情性<br>
     * @param strName
     * @param strProperties
     * @throws WCMException
     */
    public void setInitProperties(String strName,String strProperties) throws WCMException
    {
    	// On Windows each backslash is doubled, so C:\wcm is written as C:\\wcm, the escaped form
    	// Properties reads back as one backslash. The cache receives the same doubled string.
    	if(File.separatorChar=='\\')//window系统
    	{
    		strProperties=strProperties.replaceAll("\\\\","\\\\\\\\");//转义win文件路径分隔符\ 即\\\\\\\\为\\\\
    	}
    	String initFile;
    	try
    	{
    		initFile = CMyFile.mapResouceFullPath(INI_FILENAME);
			String property = CMyFile.readFile(initFile,"GBK"); 
			String target = strName + "=" + strProperties;
			// String.matches tests the whole file text against the pattern. Only when it holds
			// does replaceFirst rewrite the first name= line; otherwise the pair is appended after
			// a newline.
			if (property.matches("(?m)^"+strName+"="))
			{
				property = property.replaceFirst("(?m)^"
										+strName+"=[^\n]+$",
										target+"\n");
			}
			else
			{
				property = property + "\n" + target;	
			}
			// The file is written in GBK, the same charset loadIniProperties decodes with.
			CMyFile.writeFile(initFile,property,"GBK");
			m_oINIProperties.put(strName,strProperties);
    	} catch(Exception e)
    	{
    		throw new WCMException("修改文件配置出现错误",e);
    	}
    }
    
    public void setInitProperties(Map map) throws WCMException
    {
    	String initFile;
    	try
    	{
    		initFile = CMyFile.mapResouceFullPath(INI_FILENAME);
			String property = CMyFile.readFile(initFile,"GBK");
			Iterator it = map.entrySet().iterator();
			while(it.hasNext())
			{
				Map.Entry enter =(Map.Entry)it.next();
				String strName=(String)enter.getKey();
				String strProperties=(String)enter.getValue();
				if(File.separatorChar=='\\')//window系统
		    	{
					strProperties=strProperties.replaceAll("\\\\","\\\\\\\\");//转义win文件路径分隔符\ 即\\\\\\\\为\\\\
		    	}
				String target = strName + "=" + strProperties;
				if (property.matches("(?m)^"+strName+"="))
				{
					property = property.replaceFirst("(?m)^"
											+strName+"=[^\n]+$",
											target+"\n");
				}
				else
				{
					property = property + "\n" + target;	
				}
				// The whole file is rewritten after every entry, and each entry is also put in the
				// cache, so a failure partway leaves the earlier entries already written.
				CMyFile.writeFile(initFile,property,"GBK");
				m_oINIProperties.put(strName,strProperties);
			}
    	} catch(Exception e)
    	{
    		throw new WCMException("修改文件配置出现错误",e);
    	}
    }
    
    	  
    protected void doShutdown()
    {
        clear();
    }

    protected boolean doStart()
            throws WCMException
    {
        // INI properties are loaded before the database configs, and both stay cached until
        // doShutdown calls clear.
        loadIniProperties();
        loadSysConfigs();
        return true;
    }

    protected void putConfigValue(Config config)
            throws WCMException
    {
        // Configs of type 1 are also passed to CMy3WLib.setProxyInfo each time they are loaded,
        // added or modified.
        if(config.getType() ==1)
            CMy3WLib.setProxyInfo(config.getConfigKey(), config.getValue());
        getSysConfigs().put(config.getConfigKey().toUpperCase(), config);
    }

    protected void removeConfigValue(Config config)
            throws WCMException
    {
        getSysConfigs().remove(config.getConfigKey().toUpperCase());
    }

    protected HashMap getSysConfigs()
            throws WCMException
    {
        return getSysConfigs(true);
    }

    protected HashMap getSysConfigs(boolean forceLoad)
            throws WCMException
    {
        // With forceLoad false, the map is returned as it is, possibly null, without loading.
        if(!forceLoad)
            return m_hmSysConfigs;
        if(m_hmSysConfigs == null) loadSysConfigs();
        return m_hmSysConfigs;
    }
    
    public String getTypeName(int type) {
        if(this.m_arTypeIds == null) this.loadTypes();
        // With no types loaded this returns an empty string, as it does for an id not in the list.
        // The search is linear over the ids, and the name sits at the same index.
        if(m_arTypeIds == null) return "";
        for(int i=0; i<m_arTypeIds.length; i++) {
            if(type == m_arTypeIds[i])
                return this.m_arTypeNames[i];
        }
        return "";
    }
    
    private void loadTypes() {
        if(m_arTypeIds != null) return ;
        List configs = XMLConfigServer.getInstance().getConfigObjects(SystemCollocationConfig.class);
        // With no entries the arrays stay null, so each later call asks XMLConfigServer again.
        if(configs.size() == 0) return;
        m_arTypeIds = new int[configs.size()];
        m_arTypeNames = new String[configs.size()];
        for(int i=0; i<m_arTypeIds.length; i++) {
            SystemCollocationConfig config = (SystemCollocationConfig)configs.get(i);
            m_arTypeIds[i] = config.getTypeId();
            m_arTypeNames[i] = config.getName();
        }
    }
    /**
     * 取是否属示详细的错误信息
     * @return
     */
    public boolean isShowDetailErrorInfo()
    {
    	try
        {
            // Only the exact stored value true enables detail. A missing key defaults to false,
            // and a load failure also returns false.
            return "true".equals(getSysConfigValue("SHOW_ERROR_DETAILINFO", "false"));
        }
        catch(WCMException e)
        {
            return false;
        } 
    }

    private HashMap m_hmSysConfigs = null;
    public static final String INI_FILENAME = "TRSWCMApp.ini";
    private Properties m_oINIProperties = null;
    private static final int TYPE_PROXY = 1;
    private static final String WCM_PATH_CONFIG = "WCM_PATH";

    /**
     * Prints the WCM_PATH property and the name for type 10, both read through getServer.
     */
    public static void main(String[] args) {
        try {
            System.out.println(ConfigServer.getServer().getInitProperty("WCM_PATH"));
            System.out.println("Type 10:" + ConfigServer.getServer().getTypeName(10));
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
