/*
 * Static facade over the video component's configuration, where nearly every static getter and
 * setter forwards to the IConfigManager held in a static field. setIConfigManager must therefore
 * run before any other static accessor, or the call on the null field throws NullPointerException.
 * A few methods add their own logic: the intranet upload URL falls back to the public one, the
 * download root is checked and given a trailing slash, caller IPs are matched against the
 * configured high-quality list by class-C wildcard, and the maximum post size is turned from bytes
 * into megabytes. getInstance and reloadConfigs share one lock, the VSConfig class object.
 */
package com.calbedor.components.video;

import com.calbedor.components.video.helper.TranscodingConfigSet;
import com.calbedor.components.video.system.Version;
import com.calbedor.dl.util.LangUtil;
import com.calbedor.dl.util.PropertyUtil;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;

import java.util.Properties;

public class VSConfig {
	public static final String KEY_FLVPLAYER_BASE = "wcmvideo.flvplayerBase";
	//视频上传fms的地址
	public static final String KEY_UPLOAD_FMS = "wcmvideo.uploadFMSAppUrl";
	//视频录制fms的地址
	public static final String KEY_RECORD_FMS = "wcmvideo.recordFMSAppUrl";
	//视频上传接口地址（公网下要用）
	public static final String  KEY_UPLOAD_JAPP = "wcmvideo.uploadJavaAppUrl";
	//视频上传接口地址（内网下要用）
	public static final String  KEY_UPLOAD_JAPP_INTRANET = "wcmvideo.uploadJavaAppIntranetUrl";
	//缩略图地址
	public static final String KEY_THUMB_HOME = "wcmvideo.thumbsHomeUrl";
	//视频下载地址
	public static final String KEY_DOWNLOADURL_HOME = "wcmvideo.downloadHomeUrl";
	//转码&高质量作者的ip
	public static final String KEY_HIGH_QUALITY_IP="wcmvideo.highQualityIp";
	
	public static final String KEY_BITRATES = "wcmvideo.bitrates";
	public static final String KEY_TRSMAS_VERSION = "trsmas.version";
	public static final String KEY_TRSMAS_IP = "trsmas.ip";
	
	public static final String KEY_RECEIVECHNID = "wcmvideo.receiveid";
	public static final String KEY_APPKEY = "appkey";
	
	public static final String KEY_MAXPOSTSIZE = "wcmvideo.maxpostsize";
	public static final String KEY_EXTUPLOAD = "wcmvideo.extupload";
	public static final String KEY_THUMBROOTURL = "wcmvideo.thumbrooturl";
	public static final String KEY_VIDEOROOTURL = "wcmvideo.videorooturl";
	public static final String KEY_FCKPLAYERHEIGHT = "wcmvideo.fckPlayerHeight";
	public static final String KEY_FCKPLAYERWIDTH = "wcmvideo.fckPlayerWidth";
	public static final String KEY_FCKPLAYERLOGO = "wcmvideo.fckPlayerLogo";
	public static final String KEY_FCKPLAYERAUTOPLAY = "wcmvideo.fckPlayerAutoplay";
	

	/**
	 * Lazily created by getInstance while holding the class-object lock.
	 */
	private static VSConfig singloten;
	/**
	 * Delegate behind almost every static accessor, installed by setIConfigManager; it stays null
	 * until then.
	 */
	private static IConfigManager instance;
	
	public static boolean state = true;
	private Properties props;
	private static TranscodingConfigSet bitrateSet = null; 

    private Version version;

    /**
     * Replaces the delegate for all later calls; earlier results are not refreshed.
     */
    public static void setIConfigManager(IConfigManager impl){
        instance = impl; 
    }
    public static Version getVersion() {
        return instance.getVersion();
    }
    
    public static void reloadConfigs(){
    	// The class object is taken from vsConfigClass, or loaded by name on first use, with
    	// ClassNotFoundException rethrown as NoClassDefFoundError. Locking on it keeps a reload
    	// from overlapping a concurrent getInstance.
    	Class clazz = vsConfigClass;
        if (clazz == null)
        {
            try
            {
                clazz = (vsConfigClass = Class.forName("com.calbedor.components.video.VSConfig"));
            }
            catch (ClassNotFoundException ex)
            {
                throw new NoClassDefFoundError(ex.getMessage());
            }
        }
        synchronized (clazz)
        {
        	instance.reloadConfigs();
        }	
    }

	public static VSConfig getInstance() {
		Class clazz = vsConfigClass;
        if (clazz == null)
        {
            try
            {
                clazz = (vsConfigClass = Class.forName("com.calbedor.components.video.VSConfig"));
            }
            catch (ClassNotFoundException ex)
            {
                throw new NoClassDefFoundError(ex.getMessage());
            }
        }
        synchronized (clazz)
        {
        	// The null test sits inside the lock, so two threads calling at once still create only
        	// one instance.
        	if (singloten == null)
    		singloten = new VSConfig();
        	return singloten;
        }	
		
	}

	public static String getUploadJavaAppUrl() {
		return instance.getURL(KEY_UPLOAD_JAPP);
	}

	/**
	 * 为了满足客户在控制面板中更改相关的JavaApplication的需要，因此提供了更新url的方法
	 * @param url
	 */
	public static void setUploadJavaAppUrl(String url) {
		instance.setUploadJavaAppUrl(url);
	}

	/**
	 * 获得视频上传接口的内网地址（配置文件中配置的），如果没配置就是用公网地址
	 * @return
	 */
	public static String getUploadJavaAppIntranetUrl() {
		// A null or whitespace-only intranet URL, such as "  ", falls back to the public upload
		// URL from getUploadJavaAppUrl.
		String intranetUrl = instance.getURL(KEY_UPLOAD_JAPP_INTRANET);
		if( intranetUrl == null || intranetUrl.trim().length() == 0 ){
			return getUploadJavaAppUrl();
		}
		return intranetUrl;
	}

	public static void setUploadJavaAppIntranetUrl(String url) {
		instance.setUploadJavaAppIntranetUrl(url);
	}

	public static String getUploadFMSAppUrl() {
		return instance.getUploadFMSAppUrl();
	}

	/**
	 * 为了满足客户在控制面板中更改相关的FMSApplication的需要，因此提供了更新url的方法
	 */
	public static void setUploadFMSAppUrl(String url){
		instance.setUploadFMSAppUrl(url);
	}

	public static String getRecordFMSAppUrl() {
		return instance.getURL(KEY_RECORD_FMS);
	}

	public static void setRecordFMSAppUrl(String url){
		instance.setRecordFMSAppUrl(url);
	}

	public static String getThumbsHomeUrl() {
		return instance.getURL(KEY_THUMB_HOME);
	}

	public static void setThumbsHomeUrl(String url){
		instance.setThumbsHomeUrl(url);
	}

	public static String getFLVPlayerBase() {
		return instance.getValue(KEY_FLVPLAYER_BASE);
	}

	public static void setFLVPlayerBase(String url){
		instance.setFLVPlayerBase(url);
	}
	/**
	 * 获取高质量访问的Ip
	 * @return
	 */
	public static String getHighQualityIp(){
		return instance.getValue(KEY_HIGH_QUALITY_IP);
	}
	public static void setHighQualityIp(String url){
		instance.setHighQualityIp(url);
	}
	
	public static String getFckPlayerHeight(){
		return instance.getValue(KEY_FCKPLAYERHEIGHT);
	}
	public static void setFckPlayerHeight(String height){
		instance.setFckPlayerHeight(height);
	}
	
	public static String getFckPlayerWidth(){
		return instance.getValue(KEY_FCKPLAYERWIDTH);
	}
	public static void setFckPlayerWidth(String width){
		instance.setFckPlayerWidth(width);
	}
	
	public static String getFckPlayerLOGO(){
		return instance.getValue(KEY_FCKPLAYERLOGO);
	}
	public static void setFckPlayerLOGO(String logo){
		instance.setFckPlayerLOGO(logo);
	}
	
	public static String getFckPlayerAutoPlay(){
		return instance.getValue(KEY_FCKPLAYERAUTOPLAY);
	}
	public static void setFckPlayerAutoplay(String autoplay){
		instance.setFckPlayerAutoplay(autoplay);
	}
	/** 视频发布方式（wcmvideo.videoPublishMode，如MASUrl） */
	public static String getVideopublishmode() {
		return instance.getValue("wcmvideo.videoPublishMode");
	}
	public static String getBitrates() {
		return instance.getValue(KEY_BITRATES);
	}
	public static void setBitrates(String url){
		instance.setBitrates(url);
	}
	public static String getTRSMASVersion() {
		return instance.getValue(KEY_TRSMAS_VERSION);
	}
	public static void setTRSMASVersion(String url){
		instance.setTRSMASVersion(url);
	}
	
	/**
	 * 确定一个作者或者用户是否是高质量的Ip，这里要用基于c段的页面匹配模式，如果高质量用户表中
	 * 配置了类似192.168.29.* 的字符串那么上个用户的ip是192.168.29.12这样也是高质量用户
	 * @param ip
	 * @return
	 */
	public static boolean  isHighQualityIp(String ip){
		// Loopback callers count as high quality before the configured list is read, so they pass
		// even when wcmvideo.highQualityIp is unset.
		if("127.0.0.1".equals(ip) || "localhost".equals(ip)){
			return true;
		}
		String ips = getHighQualityIp();
		if(ips == null || ip == null){
			return false;
		}
		// An ip without a '.' (such as IPv6) is only matched as a whole.
		int lastDot = ip.lastIndexOf('.');
		String matchip = lastDot == -1 ? ip : ip.substring(0,lastDot)+".*"; 
		// Both tests are plain substring searches over the whole configured string, not over
		// separate entries, and either match is enough.
		if(ips.indexOf(matchip)!=-1 || ips.indexOf(ip)!=-1){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * 获取视频文件下载的根地址，保证以"/"结尾；未配置或为空时抛出IllegalStateException
	 */
	public static String getDownloadHomeUrl() {
		// A null value and a value that is empty after trimming each throw IllegalStateException
		// with a different message. Otherwise the trimmed value gets exactly one "/" added if it
		// lacks one, so " host/video " becomes "host/video/".
		String value = instance.getValue(KEY_DOWNLOADURL_HOME);
		if (value == null) {
			throw new IllegalStateException("the property " + KEY_DOWNLOADURL_HOME
					+ " not configed!");
		}
		value = value.trim();
		if (value.length() == 0) {
			throw new IllegalStateException("the property " + KEY_DOWNLOADURL_HOME
					+ " configed is empty!");
		}
		if (!value.endsWith("/")) {
			value += "/";
		}
		return value;
	}

	/**
	 * 为了满足客户在控制面板中更改相关的视频文件下载的需要，因此提供了更新url的方法
	 */
	public static void setDownloadHomeUrl(String url) {
		instance.setDownloadHomeUrl(url);
	}
	
	public static void setMASIP(String ip) {
		instance.setMASIP(ip);
	}
	
	public static void setChnId(String id) {
		instance.setChnId(id);
	}
	
	public static String getChnId() {
		return instance.getChnId();
	}
	
	public static void setAppKey(String key){
		instance.setAppKey(key);
	}
	public static String getAppKey(){
		return instance.getAppKey();
	}
	
	
	
	
	public static String getMASIP() {
		return instance.getMASIP();
	}
	
	public static void setThumbRootUrl(String url) {
		instance.setThumbRootUrl(url);
	}
	public static void setVideoRootUrl(String url) {
		instance.setVideoRootUrl(url);
	}
	public static String getThumbRootUrl() {
		return instance.getThumbRootUrl();
	}
	public static String getVideoRootUrl() {
		return instance.getVideoRootUrl();
	}
	/**
	 * Class object used as the lock in getInstance and reloadConfigs; it is null until the first
	 * of them loads it.
	 */
	static Class vsConfigClass;
	
	/**
	 * 如果后台配置了自动切割样片的模式，则分发完视频后自动进行切割样片。前提是分发视频时必须选择开始时间和结束时间。
	 * @return
	 * @throws WCMException
	 */
	public static boolean isAutoClipSample() 
	throws WCMException {
		String key = "WCMVIDEO.AUTOCLIP";
		// Read from ConfigServer's system config, defaulting to "false". Only the exact lowercase
		// "true" enables clipping, so "TRUE" or " true" yields false. Errors from the config
		// server surface as WCMException.
		String autoClip = ConfigServer.getServer().getSysConfigValue(key,"false");
		if(autoClip.equals("true")) return true;
		return false;
	}

	private VSConfig() {
	} 

	/**
	 * Looks the key up in this object's props, trimmed with null as the default, then strips a
	 * trailing slash with LangUtil so callers can append "/path" themselves.
	 */
	String getURL(String strKey) {
		String url = PropertyUtil.getTrimString(props, strKey, null);
		return LangUtil.removeLastSlashChar(url);
	} 

	String getValue(String key) {
		// Same trimmed lookup as getURL but keeps any trailing slash; returns null when the key is
		// absent.
		return PropertyUtil.getTrimString(props, key, null);
	}
	public static TranscodingConfigSet getBritrateSet(){
		// Builds a new TranscodingConfigSet from the raw bitrates value on every call, so each
		// caller gets its own object reflecting the current setting.
		return new TranscodingConfigSet(instance.getValue(KEY_BITRATES));
	}
	public static void setMaxPostSize(String key) {
		instance.setMaxPostSize(key);
	}
	public static String getMaxPostSize(){
		return instance.getMaxPostSize();
	}
	
	public static void setExtUplaod(String key) {
		instance.setExtUpload(key);
	}
	public static String getExtUpload(){
		return instance.getExtUpload();
	}
	public static String getMaxPostSizeMB(){
		String maxSize = instance.getMaxPostSize();
		// A null value, an empty one or the literal text "null" all mean no limit configured and
		// give null. Otherwise the value is parsed as a byte count, and non-numeric text throws
		// NumberFormatException.
		if(maxSize!=null&&!maxSize.equals("null")&&!maxSize.equals("")){
			// Shifting right by 20 divides by 1048576 and drops the remainder: "104857600" gives
			// "100", "1048575" gives "0".
			long maxPostSizeMB = Long.parseLong(maxSize)>>20;
			return String.valueOf(maxPostSizeMB);
		}
		return null;
	}
}
