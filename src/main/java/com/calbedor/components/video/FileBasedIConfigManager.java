/*
 * Serves the video component's settings from the trswcmx-video.properties resource. The
 * constructor loads the resource into an in-memory Properties object, and every getter reads that
 * object through getValue or getURL. Each setter instead writes one key through a
 * ConfigFileModifier shared by all instances and saves at once, leaving the loaded Properties
 * untouched. Getters therefore see saved values only after reloadConfigs reloads the resource, and
 * a save failure is logged without reaching the caller.
 */
package com.calbedor.components.video;

import com.calbedor.components.video.system.Version;
import com.calbedor.dl.util.ConfigFileModifier;
import com.calbedor.dl.util.LangUtil;
import com.calbedor.dl.util.PropertyUtil;

import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * <p>Title: 读取配置文件信息</p>
 * <p>Description: 增加TRS MAS视频服务器配置信息信息</p>
 *
 * @ClassName: FileBasedIConfigManager.java
 */
public class FileBasedIConfigManager implements IConfigManager {
	
	/**
	 * Static and built once when the class loads, so the setters of every instance edit and save
	 * through one modifier on the same resource path that the constructor reads.
	 */
	private static ConfigFileModifier cfgModifier;
    /**
     * Holds the values that every getter reads; reloadConfigs replaces it as a whole, and the
     * setters never write to it.
     */
    private Properties props;
	/**
	 * Rebuilt whenever the settings are loaded, and returned by getVersion.
	 */
	private Version version;
	private static Logger s_logger = Logger.getLogger(FileBasedIConfigManager.class);
	
    static
    {
        cfgModifier = new ConfigFileModifier("/trswcmx-video.properties");
    }

	/**
	 * Reloads the resource and rebuilds the version; this is the only step that lets this
	 * instance's getters see values saved by the setters.
	 */
	public void reloadConfigs() {
		synchronized (props) {
			props = PropertyUtil.loadFromResource(VSConfig.class,
					"/trswcmx-video.properties");
			version = new Version();
		}
	}
	
	public FileBasedIConfigManager() {
		props = PropertyUtil.loadFromResource(VSConfig.class,
				"/trswcmx-video.properties");
		
		version = new Version();
	}
	
	/**
     * 触发器：上传播放地址
     * @return
     */
    public String getUploadFMSAppUrl() {
        // Goes through getURL, so it gets the same lookup and LangUtil.removeLastSlashChar
        // handling as the other getURL-based getters.
        return getURL("wcmvideo.uploadFMSAppUrl");
    }
    public void setUploadFMSAppUrl(String uploadFMSAppUrl) {
    	// Writes the key through the shared modifier and saves at once; an IOException is only
    	// logged, so the caller cannot tell whether the file changed.
    	cfgModifier.modifyProperty("wcmvideo.uploadFMSAppUrl", uploadFMSAppUrl);
        try {
        	cfgModifier.saveModifies();
        } catch (IOException e) {
            s_logger.error(e.getMessage());
        }
    }
    
    /**
     * 码率转换器
     *
     * @return
     */
    public String getBitrates() {
		return getValue("wcmvideo.bitrates");
	}
    
    /**
     * 视频发布根路径（获取）
     *
     * @return
     */
    public String getDownloadHomeUrl() {
    	// Unlike the getURL-based getters, this one rejects a missing or blank value with
    	// IllegalStateException and always ends the result with a slash: "/media/video" becomes
    	// "/media/video/", while "/media/video/" is returned as is.
    	String url = getValue("wcmvideo.downloadHomeUrl");
    	if(url == null){
    		throw new IllegalStateException(
                    "the property wcmvideo.downloadHomeUrl not configed!");
    	}else{
    		if(url != null){
    			url = url.trim();
    			if(url.length() == 0)
    				throw new IllegalStateException(
    					"the property wcmvideo.downloadHomeUrl configed is empty!");
    		}
    		if(!url.endsWith("/"))
    			url = new StringBuffer(url).append("/").toString();
    		return url;
    	}
	}
    
    /**
     * FLV Player根路径
     * @return
     */
    public String getFLVPlayerBase() {
        return getValue("wcmvideo.flvplayerBase");
    }
    
    /**
     * 高清视频ip
     *
     * @return
     */
    public String getHighQualityIp() {
        return getValue("wcmvideo.highQualityIp");
    }

    /**
     * 触发器：录制播放地址
     * @return
     */
    public String getRecordFMSAppUrl() {
        return getURL("wcmvideo.recordFMSAppUrl");
    }
    
    /**
     * TRS MAS 视频服务器版本
     * @return
     */
    public String getTRSMASVersion() {
    	return getValue("trsmas.version");
    }

    /**
     * 缩略图地址
     *
     * @return
     */
    public String getThumbsHomeUrl() {
        return getURL("wcmvideo.thumbsHomeUrl");
    }

    /**
     * 获取配置文件指定URL的前缀（通过程序流获取）
     *
     * @param key
     * @return
     */
    public String getURL(String key) {
        // Looks the key up with null as the default, then hands the value to
        // LangUtil.removeLastSlashChar; the upload, record and thumbnail URL getters use this,
        // while getDownloadHomeUrl and getFLVPlayerBase read through getValue.
        String url = PropertyUtil.getTrimString(props, key, null);
        url = LangUtil.removeLastSlashChar(url);
        return url;
    }

    /**
     * （内网）触发器：上传播放地址
     * @return
     */
    public String getUploadJavaAppIntranetUrl() {
        // Falls back to the public upload URL when the intranet key is missing or only whitespace.
        String intranetUrl = getURL("wcmvideo.uploadJavaAppIntranetUrl");
        return intranetUrl == null || intranetUrl.trim().length() == 0 ?
                getUploadJavaAppUrl() : intranetUrl;
    }
    /**
     * 触发器：上传播放地址
     *
     * @return
     */
    public String getUploadJavaAppUrl() {
        return getURL("wcmvideo.uploadJavaAppUrl");
    }

    /**
     * 获得指定key的value
     *
     * @param key
     * @return
     */
    public String getValue(String key) {
        // Looks the key up through PropertyUtil.getTrimString with null as the default and adds no
        // slash handling.
        return PropertyUtil.getTrimString(props, key, null);
    }

    /**
     * 获得版本信息
     * @return
     */
    public Version getVersion() {
        return version;
    }

    /**
     * 判断高清IP是否配置
     *
     * @param sIP
     * @return true if sIP is a highqualityip,either false
     */
    public boolean isHighQualityIp(String sIP) {
        // Loopback names pass before the configuration is read, so they are accepted even when no
        // high-quality list is set.
        if ("127.0.0.1".equals(sIP)
                || "localhost".equals(sIP))
            // 一定过
            return true;

        String sHighQualityIp = getHighQualityIp();
        // With no configured list or a null address the answer is false.
        if (sHighQualityIp == null || sIP == null)
            return false;
        // An address without a dot is matched only as a substring of the configured text.
        if (sIP.lastIndexOf('.') == -1)
            return sHighQualityIp.indexOf(sIP) != -1;
        // For a dotted address the last segment is replaced by a wildcard, so "a.b.c.d" becomes
        // "a.b.c.*". The address matches when the configured text contains either that pattern or
        // the full address; both tests are substring searches, not parsing of a list.
        String sC = new StringBuffer(sIP.substring(0, sIP.lastIndexOf('.')))
                .append(".*").toString();
        return sHighQualityIp.indexOf(sC) != -1
                || sHighQualityIp.indexOf(sIP) != -1;
    }
    
    /**
     * 视频发布根路径（设置）
     */
    public void setDownloadHomeUrl(String url) {
        // Like the other setters, this saves at once and only logs an IOException;
        // getDownloadHomeUrl keeps returning the loaded value until reloadConfigs runs.
        cfgModifier.modifyProperty("wcmvideo.downloadHomeUrl", url);
        try {
            cfgModifier.saveModifies();
        } catch (IOException e) {
            s_logger.error(e.getMessage());
        }
	}
    
    /**
     * FLV Player根路径
     */
    public void setFLVPlayerBase(String playerUrl) {
        cfgModifier.modifyProperty("wcmvideo.flvplayerBase", playerUrl);
        try {
            cfgModifier.saveModifies();
        } catch (IOException e) {
            s_logger.error(e.getMessage());
        }
    }

    public void setHighQualityIp(String highQualityIp) {
        cfgModifier.modifyProperty("wcmvideo.highQualityIp", highQualityIp);
        try {
            cfgModifier.saveModifies();
        } catch (IOException e) {
            s_logger.error(e.getMessage());
        }
    }
    
    public void setRecordFMSAppUrl(String fmsUrl) {
        cfgModifier.modifyProperty("wcmvideo.recordFMSAppUrl", fmsUrl);
        try {
            cfgModifier.saveModifies();
        } catch (IOException e) {
        	s_logger.error(e.getMessage());
        }
    }
    
    public void setTRSMASVersion(String masVersion) {
        cfgModifier.modifyProperty("trsmas.version", masVersion);
        try {
            cfgModifier.saveModifies();
        } catch (IOException e) {
        	s_logger.error(e.getMessage());
        }
    }
    
    public void setThumbsHomeUrl(String thumbsHomeUrl) {
        cfgModifier.modifyProperty("wcmvideo.thumbsHomeUrl", thumbsHomeUrl);
        try {
            cfgModifier.saveModifies();
        } catch (IOException e) {
        	s_logger.error(e.getMessage());
        }
    }
    
    /**
     * （内网）触发器：上传播放地址
     */
    public void setUploadJavaAppIntranetUrl(String setUploadJavaAppUrl) {
        cfgModifier.modifyProperty("wcmvideo.uploadJavaAppIntranetUrl", setUploadJavaAppUrl);
        try {
            cfgModifier.saveModifies();
        } catch (IOException e) {
            s_logger.error(e.getMessage());
        }
    }
    
    public void setUploadJavaAppUrl(String setUploadJavaAppUrl) {
        cfgModifier.modifyProperty("wcmvideo.uploadJavaAppUrl", setUploadJavaAppUrl);
        try {
            cfgModifier.saveModifies();
        } catch (IOException e) {
            s_logger.error(e.getMessage());
        }
    }
    
    public void setBitrates(String bitrates) {
    	cfgModifier.modifyProperty("wcmvideo.bitrates", bitrates);
        try {
            cfgModifier.saveModifies();
        } catch (IOException e) {
            s_logger.error(e.getMessage());
        }
    }

	@Override
	public String getChnId() {
		return null;
	}

	@Override
	public String getMASIP() {
		return null;
	}

	@Override
	public void setChnId(String chnId) {
		
	}

	@Override
	public void setMASIP(String masIP) {
		
	}

	@Override
	public String getThumbRootUrl() {
		return null;
	}

	@Override
	public void setThumbRootUrl(String thumbRootUrl) {
		
	}

	@Override
	public String getVideoRootUrl() {
		return null;
	}

	@Override
	public void setVideoRootUrl(String videoRootUrl) {
		
	}

	@Override
	public String getAppKey() {
		return null;
	}

	@Override
	public void setAppKey(String appKey) {
		
	}

	@Override
	public String getMaxPostSize() {
		return null;
	}

	@Override
	public void setMaxPostSize(String maxPostSize) {
		
	}

	@Override
	public void setExtUpload(String extUpload) {
		
	}

	@Override
	public String getExtUpload() {
		
		return null;
	}

	@Override
	public void setFckPlayerHeight(String FckPlayerHeight) {
	
	}

	@Override
	public void setFckPlayerWidth(String FckPlayerWidth) {
	
	}

	@Override
	public String getFckPlayerHeight() {
		return null;
	}
	@Override
	public void setFckPlayerLOGO(String logo) {
		
	}

	@Override
	public void setFckPlayerAutoplay(String autoplay) {
	}

	@Override
	public void setVideopublishmode(String videopublishmode) {
		
	}
}
