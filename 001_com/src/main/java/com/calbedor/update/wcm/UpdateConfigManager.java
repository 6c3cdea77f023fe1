/*
 * Lazily loads the updater's properties file from under WCM_PATH once per class, then serves its
 * FIX_URL and CMD_ANT entries to callers.
 */
package com.calbedor.update.wcm;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.store.FileService;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

/**
 * 职能：对升级程序的配置文件进行读取，并提取配置项。
 */
public class UpdateConfigManager
{

    /**
     * Shared by all callers; stays null until the first getter runs loadConfig().
     */
    private static Properties m_oConfigProperties = null;//对升级程序配置文件进行解析的Properties

    /**
     * 加载升级程序配置文件
     * 
     * @throws WCMException
     */
    private static synchronized void loadConfig() throws WCMException
    {
        // Loading is skipped only when the properties already hold entries. An empty file, or a
        // failed earlier load that left the fresh empty instance in place, is retried on the next
        // call.
        if (m_oConfigProperties != null && !m_oConfigProperties.isEmpty())// 如果已经加载了此文件，直接返回
        {
            return;
        }

        m_oConfigProperties = new Properties();

        String m_sWCMPath = ConfigServer.getServer().getInitProperty("WCM_PATH");// 获取WCM路径的绝对路径
        m_sWCMPath = WCMUpdaterConstants.setStrEndWithPathFlag(m_sWCMPath);// 将WCM路径的绝对路径用规定的路径分隔符结尾。

        URL url = null;

        try
        {
            url = new FileService(m_sWCMPath+WCMUpdaterConstants.UPDATE_CONFIG_PATH).toURI().toURL();
        }
        catch (MalformedURLException e1)
        {
            url = null;
        }

        // url is null only after a MalformedURLException; file existence is not checked here, so a
        // missing file surfaces as the load failure below.
        if(url == null)
        {
            throw new WCMException("\u6ca1\u6709\u627e\u5230\u5347\u7ea7\u7a0b\u5e8f\u7684\u914d\u7f6e\u6587\u4ef6\uff01["+WCMUpdaterConstants.UPDATE_CONFIG_PATH+"]");
        }

        try
        {
            //载入WCM_PATH下的升级程序配置文件
            m_oConfigProperties.load(url.openStream());
        }
        catch (Exception e)
        {
            throw new WCMException("\u8bfb\u53d6\u5347\u7ea7\u7a0b\u5e8f\u914d\u7f6e\u6587\u4ef6[" + url.getPath() + "]\u5931\u8d25\uff01", e);
        }
    }

    /**
     * 获取配置项FIX_URL。
     * 
     * @return
     * @throws WCMException
     */
    public static String getFixUrl() throws WCMException
    {
        loadConfig();
        // May return null when FIX_URL is not set; initFixUrl treats an empty value as no fix
        // address.
        String sPath = m_oConfigProperties.getProperty("FIX_URL");//获取FIX_URL配置
        return sPath;
    }

    /**
     * 获取运行ant命令行
     * 
     * @return
     * @throws WCMException
     */
    public static String getCmdAnt() throws WCMException
    {
        loadConfig();
        String sCmdAnt = m_oConfigProperties.getProperty("CMD_ANT");//获取CMD_ANT路径
        // A missing or blank CMD_ANT is rejected, unlike FIX_URL, which may be absent.
        if (sCmdAnt == null || sCmdAnt.trim().length() == 0)
        {
            throw new WCMException("\u6ca1\u6709\u5728\u914d\u7f6e\u6587\u4ef6\u3010" + WCMUpdaterConstants.UPDATE_CONFIG_PATH + "\u3011\u4e2d\u914d\u7f6e\u53c2\u6570CMD_ANT,\u8bbe\u7f6e\u540e\u9700\u8981\u91cd\u542f\u5e94\u7528\uff01");
        }
        return sCmdAnt;
    }
}
