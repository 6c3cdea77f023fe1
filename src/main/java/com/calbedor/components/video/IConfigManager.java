/*
 * Declares the settings contract for the video component: getters return configured values,
 * setters persist new ones, and reloadConfigs refreshes what the getters read.
 * FileBasedIConfigManager implements it over a properties resource, where a setter's change
 * reaches the getters only after reloadConfigs.
 */
package com.calbedor.components.video;

import com.calbedor.components.video.system.Version;

/**
 * <p>Title: 读取配置文件信息</p>
 * <p>Description: 实现在不同情况下对配置信息读取</p>
 *
 * @ClassName: IConfigManager.java
 */
public interface IConfigManager
{

	/**
	 * 配置项重新加载
	 */
    public void reloadConfigs();


    /**
     * 触发器：上传播放地址
     * @return
     */
    public String getUploadFMSAppUrl();
    public void setUploadFMSAppUrl(String uploadFMSAppUrl);

    /**
     * 获取Version对象
     *
     * @return
     */
	public Version getVersion();
	
    /**
     * （内网）触发器：上传播放地址
     * @return
     */
    public String getUploadJavaAppIntranetUrl();
    /**
     * 触发器：上传播放地址
     *
     * @return
     */
    public String getUploadJavaAppUrl();

    /**
     * 触发器：录制播放地址
     * @return
     */
    public String getRecordFMSAppUrl();

    /**
     * 缩略图地址
     *
     * @return
     */
    public String getThumbsHomeUrl();
    
    /**
     * FLV Player根路径
     * @return
     */
    public String getFLVPlayerBase();
    
    /**
     * 高清视频ip
     *
     * @return
     */
    public String getHighQualityIp();
    
    /**
     * TRS MAS 视频服务器版本
     * @return
     */
    public String getTRSMASVersion();

    /**
     * 判断高清IP是否配置
     *
     * @param sIP
     * @return true if sIP is a highqualityip,either false
     */
    public boolean isHighQualityIp(String sIP);
    
    /**
     * 视频发布根路径
     *
     * @return
     */
    public String getDownloadHomeUrl();

    /**
     * 获取配置文件指定URL的前缀（通过程序流获取）
     *
     * @param key
     * @return
     */
	public String getURL(String key);

	/**
	 * 获得指定key的value
	 *
	 * @param key
	 * @return
	 */
	public String getValue(String key);



	/**
	 * In FileBasedIConfigManager each setter from here through setDownloadHomeUrl writes one key
	 * and saves it at once, logging an I/O failure rather than throwing it.
	 */
	public void setUploadJavaAppIntranetUrl(String setUploadJavaAppUrl);

	public void setUploadJavaAppUrl(String setUploadJavaAppUrl);

	public void setRecordFMSAppUrl(String fmsUrl);

	public void setThumbsHomeUrl(String thumbsHomeUrl);

	public void setFLVPlayerBase(String playerUrl);

	public void setHighQualityIp(String highQualityIp);

	public void setTRSMASVersion(String masVersion);

	public void setDownloadHomeUrl(String downloadHome);

	/**
	 * 设置码率转换器
	 */
	public void setBitrates(String bitrates);

	/**
	 * 设置配置文件中配置的MAS IP和ChnId
	 */
	public void setMASIP(String masIP);
	/**
	 * Declared as a pair with setMASIP; the push servlet checks callers against a MAS IP and files
	 * videos into a channel id, reading both from VSConfig.
	 */
	public void setChnId(String chnId);
	/**
	 * 获取配置文件中配置的MAS IP和ChnId
	 * @return
	 */
	public String getMASIP();
	public String getChnId();
	
    public void setThumbRootUrl(String thumbRootUrl);
    public void  setVideoRootUrl(String videoRootUrl);
	public String getThumbRootUrl();
	public String getVideoRootUrl();
	
	   /**
     * 设置AppKey
     */
    public void setAppKey(String appKey);
    /**
     * 获取AppKey
     *
     * @return
     */
    public String getAppKey();
    public String getMaxPostSize();
    public void setMaxPostSize(String maxPostSize);
    public void  setExtUpload(String extUpload);
    public String getExtUpload();
 
    /**
     * Of the Fck player settings, only the height can be read back through this interface; width,
     * logo and autoplay have setters only.
     */
    public void setFckPlayerHeight(String fckPlayerHeight);
    
    public void setFckPlayerLOGO(String fckPlayerLOGO);
    public void setFckPlayerAutoplay(String fckPlayerAutoplay);
    public void setFckPlayerWidth(String fckPlayerWidth );
	public String getFckPlayerHeight();
	public void setVideopublishmode(String videopublishmode) ;
}
