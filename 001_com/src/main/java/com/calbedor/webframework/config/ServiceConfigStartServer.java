/*
 * Config server that loads every service definition once at start-up and answers lookups by
 * service id. doStart walks the "service" folder under each path from
 * ConfigHelper.getServiceConfigPaths. Each subfolder there is a group, and the group's XML files
 * become ServiceConfig entries keyed by the lowercased id "group_file". The group's "filters" and
 * "listeners" subfolders feed the shared filter and listener collections. The config map is
 * published only after the whole scan, and findServiceConfigById reads it directly, so doStart
 * must run before any service lookup.
 */
package com.calbedor.webframework.config;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.config.BaseConfigServer;
import com.calbedor.infra.config.domain.ConfigHelper;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Service配置服务器
 */
public class ServiceConfigStartServer extends BaseConfigServer {
    protected static Logger logger = Logger.getLogger(ServiceConfigStartServer.class);

    /**
     * 各个服务的配置信息
     */
    private Map MAP_CONFIG_SERVER = null;

    /**
     * 过滤器配置
     */
    private ServiceFilterConfigs m_oFilterConfigs = new ServiceFilterConfigs();

    /**
     * 监听器配置
     */
    private ServiceListenerConfigs m_oListenerConfigs = new ServiceListenerConfigs();

    /**
     * m_sAppName is the folder name that doStart appends to each config path, and it is the same
     * string ServiceConfigHelper uses to find this server.
     */
    public ServiceConfigStartServer() {
        super();
        m_sAppName = "service";
    }

    /**
     * Lowercases the id to match the keys built in doStart, so lookups ignore case. The map is
     * null until doStart has run.
     */
    public ServiceConfig findServiceConfigById(String _sServiceId) {
        return (ServiceConfig) MAP_CONFIG_SERVER.get(_sServiceId.toLowerCase());
    }

    /**
     * Filters are registered per group name during doStart; matching by service id and method name
     * is left to ServiceFilterConfigs.
     */
    public ServiceFilterConfig[] findServiceFilterConfigs(String _sServiceId,
            String _sMethodName) {
        return m_oFilterConfigs.findServiceFilterConfigs(_sServiceId,
                _sMethodName);
    }

    public ServiceListenerConfig[] findServiceListenerConfigs(
            String _sServiceId, String _sMethodName) {
        return m_oListenerConfigs.findServiceListenerConfigs(_sServiceId,
                _sMethodName);
    }

    /**
     * Nothing is released on shutdown, so the loaded configs stay in memory.
     */
    @Override
    protected void doShutdown() {

    }

    @Override
    protected boolean doStart() throws WCMException {
        // Once configs are loaded, a repeated start returns at once without rescanning.
        if (MAP_CONFIG_SERVER != null)
            return true;
        ArrayList arClassPaths = ConfigHelper.getServiceConfigPaths();
        Map mTemp = new HashMap();
        int nSize = arClassPaths.size();
        for (int nClassPathIndex = 0; nClassPathIndex < nSize; nClassPathIndex++) {
            String sClassPath = (String) arClassPaths.get(nClassPathIndex);
            // The class path is joined without adding a separator, so for a path "p/" the folder
            // scanned is "p/service/".
            String sConfigPath = sClassPath + m_sAppName + File.separatorChar;
            //设置配置文件的的路径
            setConfigPath(sConfigPath);
            // setConfigPath above runs for every path before the existence checks, so it is also
            // called for paths that are then skipped.
            FileStore rootPath = new FileService(sConfigPath);
            // Missing paths and paths that are plain files are skipped silently.
            if (!rootPath.exists())
                continue;
            if (!rootPath.isDirectory())
                continue;
            FileStore[] files = rootPath.listFiles();
            for (int i = 0; i < files.length; i++) {
                FileStore fileSubConfigServer = files[i];
                // Only subfolders count as groups, and files lying directly in the service folder
                // are ignored. The folder name becomes the id prefix.
                if (fileSubConfigServer.isDirectory()) {
                    String sPreServiceId = fileSubConfigServer.getName();
                    FileStore[] serviceConfigfiles = fileSubConfigServer.listFiles();
                    // listFiles may give null for an unreadable folder. That group is then skipped
                    // as a whole, including its filters and listeners.
                    if (serviceConfigfiles == null)
                        continue;
                    for (int j = 0; j < serviceConfigfiles.length; j++) {
                        FileStore serviceConfigFile  = serviceConfigfiles[j];
                        // This check also skips subfolders, which keeps the filters and listeners
                        // folders out of the service configs.
                        if (!serviceConfigFile.isFile())
                            continue;
                        //只处理xml文件
                        String sServiceConfigFileName = serviceConfigFile
                                .getName();
                        // nPos <= 0 drops names with no dot and names starting with the dot, such
                        // as ".xml", which would leave an empty file part.
                        int nPos = sServiceConfigFileName.lastIndexOf('.');
                        if (nPos <= 0)
                            continue;
                        if (!"xml".equalsIgnoreCase(sServiceConfigFileName
                                .substring(nPos + 1)))
                            continue;
                        // For group "abc" and file "def.xml" the id is "abc_def", and it is stored
                        // lowercased.
                        String sServiceId = sPreServiceId
                                + "_"
                                + sServiceConfigFileName.substring(0, nPos);
                        // Service ID统一转换为小写的。
                        if (mTemp.containsKey(sServiceId.toLowerCase()))
                            continue;
                        // The first file found for an id wins. A later file whose id matches
                        // ignoring case, from the same or a later config path, is skipped before
                        // it is loaded.
                        ServiceConfig config = new ServiceConfig(sServiceId);
                        if (logger.isDebugEnabled()) {
                            logger.debug("serviceConfigFile.getAbsolutePath:"
                                    + serviceConfigFile.getAbsolutePath());
                        }
                        config.loadFromFile(serviceConfigFile
                                .getAbsolutePath());
                        //检查加载错误
                        LoadingErrorReport errReport = config
                                .getLoadingErrorReport();
                        // Load errors are only logged, and the config is still stored below and
                        // served to lookups.
                        if (errReport != null) {
                            logger
                                    .error(I18NMessage.get(
                                            ServiceConfigStartServer.class,
                                            "ServiceConfigStartServer.label2",
                                            "加载[")
                                            + sServiceConfigFileName
                                            + I18NMessage.get(
                                                    ServiceConfigStartServer.class,
                                                    "ServiceConfigStartServer.label3",
                                                    "]时出现如下错误：\n")
                                            + errReport.toString());
                        }
                        if (logger.isDebugEnabled()) {
                            logger.debug(sServiceId.toLowerCase() + ":"
                                    + config);
                        }
                        mTemp.put(sServiceId.toLowerCase(), config);
                    }
                    // Filter XML files in the group's "filters" folder pass the same name checks
                    // and are registered under the group name, not under a full service id.
                    String sPath = fileSubConfigServer.getAbsolutePath()
                            + File.separator + "filters"
                            + File.separatorChar;
                    FileStore oDirFilterConfigs = new FileService(sPath);
                    if(oDirFilterConfigs.exists()){
                        FileStore[] pFilterConfigfiles = oDirFilterConfigs.listFiles();
                        for (int j = 0; j < pFilterConfigfiles.length; j++) {
                            FileStore oFilterConfigFile = pFilterConfigfiles[j];
                            if (!oFilterConfigFile.isFile())
                                continue;
                            //只处理xml文件
                            String sConfigFileName = oFilterConfigFile.getName();
                            int nPos = sConfigFileName.lastIndexOf('.');
                            if (nPos <= 0)
                                continue;
                            if (!"xml".equalsIgnoreCase(sConfigFileName
                                    .substring(nPos + 1)))
                                continue;
                            m_oFilterConfigs.addFromFile(sPreServiceId, oFilterConfigFile.getAbsolutePath());
                        }
                    }
                    // Listener files go through the same XML-only checks and are added to the
                    // shared listener collection under the group name.
                    FileStore oDirListenerConfigs = new FileService(fileSubConfigServer
                            .getAbsolutePath()
                            + File.separator
                            + "listeners"
                            + File.separatorChar);
                    if (oDirListenerConfigs.exists()){
                        FileStore[] pListenerConfigfiles = oDirListenerConfigs
                                .listFiles();
                        for (int j = 0; j < pListenerConfigfiles.length; j++) {
                            FileStore oListenerConfigFile = pListenerConfigfiles[j];
                            if (!oListenerConfigFile.isFile())
                                continue;
                            //只处理xml文件
                            String sConfigFileName = oListenerConfigFile.getName();
                            int nPos = sConfigFileName.lastIndexOf('.');
                            if (nPos <= 0)
                                continue;
                            if (!"xml".equalsIgnoreCase(sConfigFileName
                                    .substring(nPos + 1)))
                                continue;
                            m_oListenerConfigs.addFromFile(sPreServiceId,
                                    oListenerConfigFile.getAbsolutePath());
                        }
                    } 
                }
            }
        }
        // Assigned only after every path has been scanned, so lookups never see a half-filled map.
        MAP_CONFIG_SERVER = mTemp;
        return true;
    }

    /**
     * Returns the live map itself, keyed by lowercased id, or null before start.
     */
    public Map getServiceConfigsMap() {
        return MAP_CONFIG_SERVER;
    }
}
