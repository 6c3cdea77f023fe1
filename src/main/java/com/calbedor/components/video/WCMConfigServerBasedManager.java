/*
 * Reads and writes video component settings through the system ConfigServer, with each setting
 * kept under a fixed key. Getters go through getValue, which returns the trimmed value or null, or
 * through getURL, which also passes the value through LangUtil.removeLastSlashChar.
 * getDownloadHomeUrl is stricter and throws when its key is absent or blank. Every setter funnels
 * into creatOrUpdateConfig, which updates an existing Config or creates a new one. Nothing read
 * here is cached, so each getter queries the server on every call.
 */
package com.calbedor.components.video;

import com.calbedor.components.video.system.Version;
import com.calbedor.dl.util.LangUtil;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.Config;
import com.calbedor.infra.support.config.ConfigServer;

import org.apache.log4j.Logger;

public class WCMConfigServerBasedManager implements IConfigManager {
	/**
	 * One Version instance is made per manager, and getVersion hands back that same object each
	 * time.
	 */
	private Version version = new Version();
    private static Logger s_logger = Logger.getLogger(WCMConfigServerBasedManager.class);
	
	public void reloadConfigs(){}
    
	public String getUploadFMSAppUrl() {
		return getURL("wcmvideo.uploadFMSAppUrl");
	}

	public void setUploadFMSAppUrl(String uploadFMSAppUrl) {
		String key = "wcmvideo.uploadFMSAppUrl";
		this.creatOrUpdateConfig(key, uploadFMSAppUrl);		
	}

	public String getDownloadHomeUrl() {
        String value = getValue("wcmvideo.downloadHomeUrl");
        if (value == null) {
            throw new IllegalStateException(
                    "the property wcmvideo.downloadHomeUrl not configed!");
        }

        value = value.trim();
        if (value.length() == 0) {
            throw new IllegalStateException(
                    "the property wcmvideo.downloadHomeUrl configed is empty!");
        }

        if (!value.endsWith("/")) {
            value = value + "/";
        }
        return value;
	}
   
	public String getFLVPlayerBase() {
		return this.getValue("wcmvideo.flvplayerBase");
	}

	public String getHighQualityIp() {
		return this.getValue("wcmvideo.highQualityIp");
	}

	public String getRecordFMSAppUrl() {
		return this.getURL("wcmvideo.recordFMSAppUrl");
	}

	public String getTRSMASVersion() {
		return this.getValue("trsmas.version");
	}

	public String getThumbsHomeUrl() {
		return this.getURL("wcmvideo.thumbsHomeUrl");
	}

	/**
	 * Reads and trims the key like getValue, then hands the result, possibly null, to
	 * LangUtil.removeLastSlashChar; a WCMException from the server is logged with its stack trace
	 * and treated as a missing value.
	 */
	public String getURL(String key) {
        String value = null;
		try {
			value = ConfigServer.getServer().getSysConfigValue(key, null); 
			if (value != null)
				value = value.trim();
		} catch (WCMException e) {
		    s_logger.error("没有获取到此配置", e);
		}
		return LangUtil.removeLastSlashChar(value);
	}

	public String getUploadJavaAppIntranetUrl() {
        // Falls back to the public upload URL when the intranet key is missing or blank, so
        // callers get an intranet address only where one is configured.
        String intranetUrl = this.getURL("wcmvideo.uploadJavaAppIntranetUrl");
        if (intranetUrl == null || intranetUrl.trim().length() == 0)
            return this.getUploadJavaAppUrl();
        return intranetUrl;
	}
	public String getUploadJavaAppUrl() {
		return this.getURL("wcmvideo.uploadJavaAppUrl");
	}

	/**
	 * Returns the trimmed setting, or null when the key is absent or the server throws; the error
	 * is logged by message only, so callers cannot tell a failure from an absent key.
	 */
	public String getValue(String key) {
        String value = null;
		try {
			value = ConfigServer.getServer().getSysConfigValue(key, null); 
			if(value != null)
				value = value.trim();
		} catch (WCMException e) {
		    s_logger.error( e.getMessage());
		}
		return value;
	}

	public Version getVersion() {
		return version;
	}

	/**
	 * Loopback names always count as high quality; any other address matches when the configured
	 * list contains it verbatim or contains its last-octet wildcard form.
	 */
	public boolean isHighQualityIp(String currentip) {
        if ("127.0.0.1".equals(currentip)
                || "localhost".equals(currentip))
        {
            return true;
        }
        
        String highIps = getHighQualityIp();
        if (highIps != null && currentip != null) {
            //取得掩码IP
            int lastDot = currentip.lastIndexOf('.');
            String maskIp = lastDot == -1 ? currentip : currentip.substring(0, lastDot) + ".*";
            if (highIps.indexOf(maskIp) != -1 || highIps.indexOf(currentip) != -1)
                return true;
        }
        return false;
    }

	public void setBitrates(String bit) {
		String key = "wcmvideo.bitrates";
		creatOrUpdateConfig(key, bit);
	}

	public void setDownloadHomeUrl(String downloadHomeUrl) {
		creatOrUpdateConfig("wcmvideo.downloadHomeUrl",
				downloadHomeUrl);
	}

	public void setFLVPlayerBase(String flvPlayerBase) {
		creatOrUpdateConfig("wcmvideo.flvplayerBase", flvPlayerBase);
	}

	public void setHighQualityIp(String highQualityIp) {
		creatOrUpdateConfig("wcmvideo.highQualityIp", highQualityIp);
	}

	public void setRecordFMSAppUrl(String recordFMSAppUrl) {
		creatOrUpdateConfig("wcmvideo.recordFMSAppUrl",
                recordFMSAppUrl);
	}

	public void setTRSMASVersion(String masVersion) {
		creatOrUpdateConfig("trsmas.version", masVersion);
	}

	public void setThumbsHomeUrl(String thumbsHomeUrl) {
		creatOrUpdateConfig("wcmvideo.thumbsHomeUrl", thumbsHomeUrl);
	}

	public void setUploadJavaAppIntranetUrl(String uploadJavaAppIntranetUrl) {
        creatOrUpdateConfig("wcmvideo.uploadJavaAppIntranetUrl",
        		uploadJavaAppIntranetUrl);
	}

	public void setUploadJavaAppUrl(String uploadJavaAppUrl) {
		creatOrUpdateConfig("wcmvideo.uploadJavaAppUrl", uploadJavaAppUrl);		
	}
	
    public void setMASIP(String masip) {
    	creatOrUpdateConfig("trsmas.ip", masip); 		
	}

	/**
	 * Looks up the key, then either updates the existing Config or builds a new one with the next
	 * id, type 20 and encrypted set to 0 before saving; any WCMException is logged and swallowed,
	 * so setters report no failure to their callers.
	 */
	private void creatOrUpdateConfig(String key, String value) {
		try {
			Config config = ConfigServer.getServer().getSysConfig(key);
			if (config == null) {
				Config currConfig = Config.createNewInstance();
				currConfig.setNextId();
				currConfig.setConfigKey(key);
				currConfig.setValue(value);
				currConfig.setType(20);
				currConfig.setProperty("encrypted", 0L);
				currConfig.save();
			} else {
				config.setValue(value);
				config.save();
			}
		} catch (WCMException e) {
		    s_logger.error( e.getMessage());
		}
	}

	public String getChnId() {
		return getValue("wcmvideo.receiveid");
	}

	public String getAppKey() {
		return getValue("appkey");		
	}

	public String getMASIP() {
		return getValue("trsmas.ip");
	}
	
	public String getThumbRootUrl() {
		return getValue("wcmvideo.thumbrooturl");
	}

	public void setThumbRootUrl(String thumbRootUrl) {
		creatOrUpdateConfig("wcmvideo.thumbrooturl",
                thumbRootUrl);
	}

	public String getVideoRootUrl() {
		return getValue("wcmvideo.videorooturl");
	}

	public void setChnId(String chnId) {
		creatOrUpdateConfig("wcmvideo.receiveid", chnId);
	}

	public void setAppKey(String appKey) {
		creatOrUpdateConfig("appkey", appKey);
	}

	public void setVideoRootUrl(String videoRootUrl) {
		creatOrUpdateConfig("wcmvideo.videorooturl",
                videoRootUrl);
	}

	public String getMaxPostSize() {
		return getValue("wcmvideo.maxpostsize");
	}

	public void setMaxPostSize(String maxPostSize) {
		creatOrUpdateConfig("wcmvideo.maxpostsize",
                maxPostSize);
		
	}

	public void setExtUpload(String isUpload) {
		creatOrUpdateConfig("wcmvideo.extupload" ,
                isUpload);
		
	}

	public String getExtUpload() {
		return getValue("wcmvideo.extupload");
	}

	public void setFckPlayerHeight(String height) {
		creatOrUpdateConfig("wcmvideo.fckPlayerHeight" ,
				height);		
	}

	public void setFckPlayerWidth(String width) {
		creatOrUpdateConfig("wcmvideo.fckPlayerWidth" ,
				width);				
	}

	public void setFckPlayerLOGO(String logo) {
		creatOrUpdateConfig("wcmvideo.fckPlayerLogo", logo);				
	}

	public void setFckPlayerAutoplay(String autoplay) {
		creatOrUpdateConfig("wcmvideo.fckPlayerAutoplay" , autoplay);				
	}

	public String getFckPlayerHeight() {
		return getValue("wcmvideo.fckPlayerHeight");
	}

	public void setVideopublishmode(String videopublishmode) {
		this.creatOrUpdateConfig("wcmvideo.videoPublishMode", videopublishmode); 
	}

}
