/*
 * Builds the cluster configuration: loads properties from a classpath resource and, if clustering
 * is enabled, adds key/value rows read from the configuration table, then caches the result. When
 * clustering is disabled or the table read fails, the configuration is returned without being
 * cached, so each later call loads it again.
 */
package com.calbedor.cluster;

import com.calbedor.infra.cluster.ClusterConfig;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.config.Config;
import com.calbedor.infra.support.config.Configs;
import com.calbedor.infra.util.CMyString;

import java.net.URL;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ClusterConfigHelper {
    
    private static Logger logger = Logger.getLogger(ClusterConfigHelper.class);

    private static ClusterConfig CONF = null;

    /**
     * Empty array used only as the monitor for initialization.
     */
    private final static byte[] INIT_LOCK = new byte[0]; 

    public final static ClusterConfig getConfig() {
        if (CONF == null) {
            synchronized (INIT_LOCK) {
                // Re-checks inside the lock so a thread that waited does not reload after another
                // thread finished.
                if (CONF != null) {
                    return CONF;
                }

                URL url = ClusterConfigHelper.class.getResource("/trswcmcluster.properties");
                ClusterConfig config = new ClusterConfig();
                config.load(url);

                // 如果没有开启Cluster，则直接返回。
                if (!config.isEnabled()) {
                    return config;
                }
                
                Configs configs = new Configs();
                // Only the CKEY and CVALUE columns are fetched.
                WCMFilter filter = new WCMFilter("", "", "", "CKEY,CVALUE");
                filter.setWhere("CTYPE=13");
                try {
                    configs.open(filter);
                } catch (WCMException e) {
                    // A database failure turns clustering off for the returned configuration
                    // instead of throwing.
                    config.setEnabled(false);
                    logger.fatal("Load cluster config failed.", e);
                    return config;
                }

                Properties props = new Properties();
                int size = configs.size();
                for (int i = 0; i < size; i++) {
                    Config conf = (Config) configs.getAt(i);
                    // Null rows and empty values are skipped, so none reach config.load.
                    if (conf == null || CMyString.isEmpty(conf.getValue())) {
                        continue;
                    }
                    props.put(conf.getConfigKey(), conf.getValue());
                }
                config.load(props);
                // This node is marked as not master whatever the loaded values say.
                config.setMaster(false);
                
                if (logger.isDebugEnabled()) {
                	logger.debug(props);
                }
                props.clear();
                
                // Assigned only after loading finishes, so the unlocked check above sees a fully
                // built configuration or null.
                CONF = config;
            }
        }

        return CONF;
    }
}
