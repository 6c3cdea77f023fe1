/*
 * Loads every service definition at startup and answers lookups by service id, as well as for
 * filters and listeners. doStart walks the "service" directory under each configured root path.
 * Each subdirectory there is a group: every XML file directly inside it becomes a ServiceConfig
 * with the id group_file, and the group's filters and listeners subdirectories feed the shared
 * filter and listener collections. The id map is published only when loading ends, and a second
 * start returns at once without reloading.
 */
package com.calbedor.webframework.config;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.config.BaseConfigServer;
import com.calbedor.infra.config.domain.ConfigHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ServiceConfigStartServer extends BaseConfigServer {
	protected static Logger logger = Logger.getLogger(ServiceConfigStartServer.class);

    /**
     * Keys are lower-cased service ids. The map stays null until doStart finishes, so
     * findServiceConfigById needs a started server.
     */
    private Map MAP_CONFIG_SERVER = null;
    private ServiceFilterConfigs m_oFilterConfigs = new ServiceFilterConfigs();
    private ServiceListenerConfigs m_oListenerConfigs = new ServiceListenerConfigs();
    
    public ServiceConfigStartServer() {
    	// Also the name of the subdirectory searched under each root path.
    	m_sAppName = "service";
    }

    public ServiceConfig findServiceConfigById(String sServiceId) {
        return (ServiceConfig) MAP_CONFIG_SERVER.get(sServiceId.toLowerCase());
    }

    public ServiceFilterConfig[] findServiceFilterConfigs(String sServiceId, String sMethodName) {
        return m_oFilterConfigs.findServiceFilterConfigs(sServiceId, sMethodName);
    }
    
    public ServiceListenerConfig[] findServiceListenerConfigs(String sServiceId, String sMethodName) {
        return m_oListenerConfigs.findServiceListenerConfigs(sServiceId, sMethodName);
    }

    @Override
	protected void doShutdown() {
	}

	@Override
	protected boolean doStart() throws WCMException {
		if(MAP_CONFIG_SERVER != null) {
			return true;
		}

        ArrayList alPaths = ConfigHelper.getServiceConfigPaths();
		
		// 从各配置路径下加载ServiceConfig
        Map map = new HashMap();
        int nConfigPaths = alPaths.size();
        for (int i = 0; i < nConfigPaths; i++) {
            final String sRootConfigPath = (String) alPaths.get(i);

            // The root path is joined directly, so it has to end with a separator; for example
            // "/conf/" yields "/conf/service/".
            final String sAppConfigPath = sRootConfigPath + m_sAppName + File.separatorChar;
			// Called before the existence check, so the config path ends up as the last root's
			// service directory even when that directory is absent.
			setConfigPath(sAppConfigPath);
			
			File dir = new File(sAppConfigPath);
			if (!dir.exists() || !dir.isDirectory()) continue;

			File[] childrenDirs = dir.listFiles();
			for (int j=0; j<childrenDirs.length; j++) {
				File childDir = childrenDirs[j];
				// Plain files at this level are ignored; only group directories count.
				if(!childDir.isDirectory()) continue;
				String sDirName = childDir.getName();

				File[] files = childDir.listFiles();
				for (int k=0; k<files.length; k++) {
					File file = files[k];
					// Skipping directories here keeps the filters and listeners subdirectories
					// from being read as services.
					if(!file.isFile()) continue;
					String sFileName = file.getName();
					int nPos = sFileName.lastIndexOf('.');
					// nPos <= 0 drops names with no dot and names that begin with one, such as
					// ".xml".
					if(nPos <= 0) continue;
					if(!"xml".equalsIgnoreCase(sFileName.substring(nPos+1))) continue;
					// In group "news", the file "Article.xml" becomes the id "news_Article" and is
					// stored under "news_article". An id already loaded from an earlier root path
					// is kept, and the later file is skipped.
					String sServiceId = sDirName + "_" + sFileName.substring(0, nPos);
					// 若以前已经加载过的，则不再加载
					if(map.containsKey(sServiceId.toLowerCase())) continue;
					ServiceConfig oSC = new ServiceConfig(sServiceId);
					try {
						//装载服务配置文件中的方法等信息
						oSC.loadFromFile(file.getAbsolutePath());
					}catch(Throwable t){
						// A load failure is only printed; the config is still registered below,
						// and its error report is logged if it has one.
						t.printStackTrace();
					}
					LoadingErrorReport oLoadingErrorReport = oSC.getLoadingErrorReport();
					if (oLoadingErrorReport != null) {
						logger.error(I18NMessage.get(ServiceConfigStartServer.class,
                                "ServiceConfigStartServer.label2", "加载[") + sFileName + I18NMessage.get(ServiceConfigStartServer.class,
                                        "ServiceConfigStartServer.label3", "]时出现如下错误：\n") + oLoadingErrorReport.toString());
					}
					map.put(sServiceId.toLowerCase(), oSC);
				}

                //查找FILTER配置文件
				File oFilterConfigDir = new File(childDir.getAbsolutePath() + File.separator + "filters" + File.separatorChar);
				if(oFilterConfigDir.exists()) {
					File[] cFilters = oFilterConfigDir.listFiles();
					for (int k=0; k<cFilters.length; k++) {
						File fFilter = cFilters[k];
						if(!fFilter.isFile()) {
							continue;
						}
						String sFileName = fFilter.getName();
						int nPos = sFileName.lastIndexOf('.');
						if(nPos > 0 && "xml".equalsIgnoreCase(sFileName.substring(nPos+1))) {
							// Unlike service files, filter and listener files are added for every
							// root path, with no check against entries added before.
							m_oFilterConfigs.addFromFile(sDirName, fFilter.getAbsolutePath());
						}
					}
				}
				
// 以下代码用于处理服务侦听器 begin
				File oListenerConfigDir = new File(childDir.getAbsolutePath() + File.separator + "listeners" + File.separatorChar);
				if(oListenerConfigDir.exists()) {
					File[] cListeners = oListenerConfigDir.listFiles();
					for (int k=0; k<cListeners.length; k++) {
						File fListener = cListeners[k];
						if(!fListener.isFile()) {
							continue;
						}
						String sFileName = fListener.getName();
						int nPos = sFileName.lastIndexOf('.');
						if(nPos > 0 && "xml".equalsIgnoreCase(sFileName.substring(nPos+1))) {
							m_oListenerConfigs.addFromFile(sDirName, fListener.getAbsolutePath());
						}
					}
				}
// 以上代码用于处理服务侦听器 end
			}
		}

        MAP_CONFIG_SERVER = map;
        return true;
	}
	

	/**
	 * Returns the field itself, which is null before start.
	 */
	public Map getServiceConfigsMap() {
		return MAP_CONFIG_SERVER;
	}
}
