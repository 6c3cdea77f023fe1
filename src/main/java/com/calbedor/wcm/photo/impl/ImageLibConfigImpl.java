/*
 * Holds the photo library's settings, which come from two stores. Scale sizes, their descriptions,
 * watermark sizes, supported extensions and the default convert format live in ConfigServer system
 * values. The remaining flags and ids come from the TRSWCMPhoto.properties resource on the class
 * path. loadConfig re-reads the three ConfigServer lists on every call, but reads the properties
 * file only while m_oConfigProperties is null or empty. Setters for ConfigServer values write
 * through at once, while setters for properties values change only the in-memory Properties. The
 * site and template ids live only in fields set by their own setters.
 */
package com.calbedor.wcm.photo.impl;

import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyString;
import com.calbedor.wcm.photo.IImageLibConfig;
import com.calbedor.wcm.photo.ImageLibConstants;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.helpers.Loader;

public class ImageLibConfigImpl implements IImageLibConfig {
	private static Logger logger = Logger.getLogger(ImageLibConfigImpl.class);
	private final static String RELATED_CONVERT_TYPE = "RELATED_CONVERT_TYPE";
	private final static String WARTERMARK_POS = "WARTERMARK_POS";
	private final static String WATERMARK_ID = "WATERMARK_ID";
	private final static String RELATED_KINDID = "RELATED_KINDID";
	private final static String AUTO_ENABLE = "AUTO_ENABLE";
	private final static String RELATED_KINDIDS = "RELATED_KINDIDS";
	private int m_nRelateSiteId = 0;
	/**
	 * Parallel to m_pScaleSizes: the description at index i belongs to the size at index i, and
	 * index 0 is the thumbnail entry added by findScaleSizeDescs.
	 */
	private String[] m_pScaleSizeDescs = new String[0];
	/**
	 * Sorted widths with 75 forced in at index 0 by findScaleSizes.
	 */
	private int[] m_pScaleSizes = new int[0];
	private int m_nDefaultOutTemplateId = 0;
	private int m_nDefaultDetailTemplateId = 0;
	/**
	 * Null or empty means the properties file has not been read yet; loadConfig and reloadConfig
	 * key off this.
	 */
	private Properties m_oConfigProperties = null;
	/**
	 * Maps a scale width to a watermark size, both as Integer; looked up by getWaterMarkSize and
	 * serialised by toScalerelateMark.
	 */
	private HashMap m_mapWaterMarkScale = new HashMap();
	private boolean m_zCmdUsed = false;
	private boolean m_zMarkOriginal = false;
	private String m_sScaleStyle = "auto";

	public ImageLibConfigImpl() {
	    // Starting values only; the first loadConfig swaps in the map parsed from WaterMarkScales.
	    m_mapWaterMarkScale.put(new Integer(240), new Integer(50));
	    m_mapWaterMarkScale.put(new Integer(500), new Integer(100));
	    m_mapWaterMarkScale.put(new Integer(640), new Integer(120));
	}

	public WebSite getRelateSite() throws WCMException {
		return WebSite.findById(getRelateSiteId());
	}

	public int getRelateSiteId() throws WCMException {
		// Only a null Properties triggers a load here, so once loaded the field is returned
		// without refreshing the ConfigServer lists.
		if (m_oConfigProperties == null) loadConfig();
		return m_nRelateSiteId;
	}

	public Template getDefaultOutlineTemplate() throws WCMException {
		return Template.findById(getDefaultOutlineTemplateId());
	}

	public int getDefaultOutlineTemplateId() throws WCMException {
		if (m_oConfigProperties == null) loadConfig();
		return m_nDefaultOutTemplateId;
	}

	public Template getDefaultDetailTemplate() throws WCMException {
		if (m_oConfigProperties == null) loadConfig();
		return Template.findById(m_nDefaultDetailTemplateId);
	}

	public int getDefaultDetailTemplateId() throws WCMException {
		if (m_oConfigProperties == null) loadConfig();
		return m_nDefaultDetailTemplateId;
	}

	public int[] getScaleSizes() throws WCMException {
		loadConfig();
		return m_pScaleSizes;
	}

	public String[] getSupportImageFileExt() throws WCMException {
		// Splits on a plain comma with no trimming, so a stored value such as "jpg, png" yields "
		// png" with its leading space.
		return ConfigServer.getServer().getSysConfigValue("SupportImageFilesExts", "gif,jpg,jpeg,bmp,png").split(",");
	}

	/**
	 * 从系统配置文件中读取缩放尺寸配置项
	 */
	private int[] findScaleSizes() throws WCMException {
		int[] pSizes;
		int[] pConfigSizes;
		String sSizeStr = ConfigServer.getServer().getSysConfigValue("ScaleSizes", "124, 133, 240, 500, 640");
		if (sSizeStr != null && (sSizeStr = sSizeStr.trim()).length() > 0) {
			pSizes = CMyString.splitToInt(sSizeStr, ",");
			// The configured order does not matter: sizes are sorted before 75 is put in front, so
			// a stored "500,240" gives {75, 240, 500}.
			Arrays.sort(pSizes);
			pConfigSizes = new int[pSizes.length + 1];
			pConfigSizes[0] = 75;
			System.arraycopy(pSizes, 0, pConfigSizes, 1, pSizes.length);
			return pConfigSizes;
		} else
			throw new WCMException(I18NMessage.get(ImageLibConfigImpl.class,"ImageLibConfigImpl.label11", "图片库配置错误：缩放尺寸（SCALE_SIZE）没有配置！"));
	}

	/**
	 * Compares each entry ignoring case, so "JPG" matches "jpg"; a null argument never matches and
	 * returns false.
	 */
	public boolean isSupportImageFileExt(String sExtName) throws WCMException {
		String[] pExtsNames = getSupportImageFileExt();
		for (int i = 0; i < pExtsNames.length; i++)
			if (pExtsNames[i].equalsIgnoreCase(sExtName)) return true;
		return false;
	}

	public String getDefaultConvertImageFileExt() throws WCMException {
		String sConfigValue = ConfigServer.getServer().getSysConfigValue("DefaultConvertImageFileExt", "gif");
		// Falls back to "gif" when the value is not set.
		return sConfigValue; // 没有查找到，返回Gif类型
	}

	public boolean reloadConfig() throws WCMException {
		// Nulling the Properties is what forces loadConfig past its early return and back to the
		// file.
		if (m_oConfigProperties != null) m_oConfigProperties.clear();
		m_oConfigProperties = null;
		return this.loadConfig();
	}

	/**
	 * Synchronized so concurrent first calls do not build the Properties twice. Any Throwable,
	 * including the WCMExceptions thrown inside, is logged and wrapped in a new WCMException.
	 */
	private synchronized boolean loadConfig() throws WCMException {
        
		try {
			// These three ConfigServer lists are refreshed on each call, before the early return,
			// so values saved by the setters show up on the next getter call.
			m_pScaleSizes = findScaleSizes();
			m_pScaleSizeDescs = findScaleSizeDescs();
			// This replaces the watermark map with the stored WaterMarkScales, which setScaleSizes
			// writes to ConfigServer at once.
			m_mapWaterMarkScale = findScaleRelateMark();
			// An empty Properties counts as not loaded, so an empty file is read again on every
			// call.
			if (m_oConfigProperties != null && !m_oConfigProperties.isEmpty()) return true;

			m_oConfigProperties = new Properties();
			URL url = Loader.getResource("TRSWCMPhoto.properties");
            
			if (url == null) 
				throw new WCMException(I18NMessage.get(ImageLibConfigImpl.class,"ImageLibConfigImpl.label7", "没有找到图片库的配置文件！[")+ "TRSWCMPhoto.properties" + "]");

			try {
				m_oConfigProperties.load(url.openStream());
			} catch (Exception e) {
				throw new WCMException(I18NMessage.get(ImageLibConfigImpl.class,"ImageLibConfigImpl.label8","读取图片库配置文件[") + url.getPath() + I18NMessage.get(ImageLibConfigImpl.class,"ImageLibConfigImpl.label9","]失败！"), e);
			}

			// 配置 ImageMagic 命令
			Map magicParams = new HashMap(5);
			String cmd = m_oConfigProperties.getProperty("CMD_COMPOSITE");
			// The ImageMagick commands are set only when CMD_COMPOSITE exists; the other four keys
			// are then copied even if they are null.
			if (cmd != null) {
				magicParams.put("CMD_COMPOSITE", cmd);
				cmd = m_oConfigProperties.getProperty("CMD_CONVERT");
				magicParams.put("CMD_CONVERT", cmd);
				cmd = m_oConfigProperties.getProperty("CMD_IDENTIFY");
				magicParams.put("CMD_IDENTIFY", cmd);
				cmd = m_oConfigProperties.getProperty("CONVERT_QUALITY");
				magicParams.put("CONVERT_QUALITY", cmd);
				cmd = m_oConfigProperties.getProperty("CONVERT_STRIP");
				magicParams.put("CONVERT_STRIP", cmd);
				ImageMagickCmd.setCmds(magicParams);
				m_zCmdUsed = true;
			}


			// Only the exact lowercase "true" turns marking of the original on.
			m_zMarkOriginal="true".equals(m_oConfigProperties.getProperty("MARKORIGINAL"));
			m_sScaleStyle=m_oConfigProperties.getProperty("SCALE_STYLE", "auto");
			return true;
		} catch (Throwable e) {
			logger.error("加载图片库配置文件出现异常", e);
			throw new WCMException("加载图片库配置文件出现异常", e);
		}
	}

	private HashMap findScaleRelateMark() throws WCMException {
		// get scale marrk rules
		String strRelate = ConfigServer.getServer().getSysConfigValue("WaterMarkScales", "640:120,240:50,500:100");
		// Each comma-separated pair "width:mark" becomes one entry, so "640:120" maps 640 to 120.
		// Pairs with no colon, or with the colon first, are skipped. A non-numeric part throws
		// NumberFormatException, which loadConfig wraps.
		if (strRelate != null && (strRelate = strRelate.trim()).length() > 0) {
			String[] tmp = CMyString.split(strRelate, ",");
			HashMap hmRet = new HashMap(tmp.length);
			int position = 0;
			for (int i = 0; i < tmp.length; i++) {
				position = tmp[i].indexOf(':');
				if (position > 0) {
					hmRet.put(new Integer(tmp[i].substring(0, position).trim()), new Integer(tmp[i].substring(position + 1).trim()));
				}
			}
			return hmRet;
		} else {
			return new HashMap();
		}
	}

	/**
	 * Builds the reverse of findScaleRelateMark's format, for example "240:50,500:100"; pair order
	 * follows HashMap iteration and is not fixed.
	 */
	private String toScalerelateMark() {
		if (m_mapWaterMarkScale == null) return "";
		Object[] keys = m_mapWaterMarkScale.keySet().toArray();
		StringBuffer result = new StringBuffer(keys.length * 10);
		for (int i = 0; i < keys.length; i++) {
			if (i > 0) result.append(',');
			result.append(keys[i]).append(':').append(m_mapWaterMarkScale.get(keys[i]));
		}
		return result.toString();
	}

	public int getWaterMarkSize(int nScaleSize) throws WCMException {
		loadConfig();
		// Exact width lookup: with the default map, 240 gives 50 and a width such as 133 with no
		// entry gives 0.
		Integer intWaterMarkSize = (Integer) m_mapWaterMarkScale.get(new Integer(nScaleSize));
		if (intWaterMarkSize == null) return 0;
		return intWaterMarkSize.intValue();
	}

	/**
	 * 获取指定索引缩放尺寸的描述
	 * 
	 * @param nDescIndex
	 *            索引
	 * @return 尺寸大小描述
	 */
	public String getScaleDescAt(int nDescIndex) throws WCMException {
		loadConfig();
		// Indices past the end get the "unknown" label instead of an exception.
		if (nDescIndex >= m_pScaleSizeDescs.length) return I18NMessage.get(ImageLibConfigImpl.class,"ImageLibConfigImpl.label14","未知");
		String s=m_pScaleSizeDescs[nDescIndex];
		// The description text itself forms the i18n key suffix and doubles as the default when no
		// translation exists.
		return I18NMessage.get(ImageLibConfigImpl.class,"ImageLibConfigImpl.label"+s,s);
	}

    private String[] findScaleSizeDescs() throws WCMException {
		String[] pSizeDesc;
		String[] pConfigDescs;
		String sDescStr = ConfigServer.getServer().getSysConfigValue("ScaleSizeDescs",I18NMessage.get(ImageLibConfigImpl.class,"ImageLibConfigImpl.label2", "图片列表,发布概览,中图,大图,超大图"));
		if (sDescStr != null && (sDescStr = sDescStr.trim()).length() > 0) {
			pSizeDesc = CMyString.split(sDescStr, ",");
			// The thumbnail label is put at index 0 so descriptions line up with the 75 that
			// findScaleSizes puts at index 0.
			pConfigDescs = new String[pSizeDesc.length + 1];
			pConfigDescs[0] = I18NMessage.get(ImageLibConfigImpl.class,"ImageLibConfigImpl.label1", "缩略图");
			System.arraycopy(pSizeDesc, 0, pConfigDescs, 1, pSizeDesc.length);
			return pConfigDescs;
		} else
			throw new WCMException(I18NMessage.get(ImageLibConfigImpl.class,"ImageLibConfigImpl.label12","图片库配置错误：缩放尺寸描述（SCALE_SIZE_DESC）没有配置！"));
	}

	public boolean saveConfig() throws WCMException {
		if (m_oConfigProperties == null) m_oConfigProperties = new Properties();

		// Only the watermark map is written to ConfigServer here. The Installed flag below goes
		// into the in-memory Properties alone.
		ConfigServer.getServer().updateConfigValue("WaterMarkScales", toScalerelateMark());

		try {
			m_oConfigProperties.setProperty("Installed", "true");
			return true;
		} catch (Error e) {
			e.printStackTrace();
			throw new WCMException(I18NMessage.get(ImageLibConfigImpl.class,"ImageLibConfigImpl.label15", "保存图片库设置失败！"), e);
		}
	}

	public void setDefaultTemplateId(int nDefaultOutTemplateId,
			int nDefaultDetailTemplateId) throws WCMException {
		// The detail id is checked and stored first, so an invalid outline id throws after the
		// detail id has already changed. Both failures use the same message key.
		if (Template.findById(nDefaultDetailTemplateId) == null)
			throw new WCMException(I18NMessage.get(ImageLibConfigImpl.class,"ImageLibConfigImpl.label16", "设置的细览模板不存在！[TempalteId=") + nDefaultDetailTemplateId + "]");
		else
			m_nDefaultDetailTemplateId = nDefaultDetailTemplateId;

		if (Template.findById(nDefaultOutTemplateId) == null)
			throw new WCMException(I18NMessage.get(ImageLibConfigImpl.class,"ImageLibConfigImpl.label16", "设置的细览模板不存在！[TempalteId=") + nDefaultOutTemplateId + "]");
		else
			m_nDefaultOutTemplateId = nDefaultOutTemplateId;
	}

	public void setImageFileExt(String[] pSupportImageFiles,
			String sCvtImageFile) throws WCMException {
		// The extension list is stored before the convert format is checked, so a rejected format
		// still leaves the new list saved. For example, {"jpg","png"} with "GIF" saves the list
		// and then throws.
		ConfigServer.getServer().updateConfigValue("SupportImageFilesExts", CMyString.join(pSupportImageFiles, ","));
		boolean film = false;
		for (int i = 0; i < pSupportImageFiles.length; i++) {
			if (sCvtImageFile != null && sCvtImageFile.equalsIgnoreCase(pSupportImageFiles[i])) {
				film = true;
				break;
			}
		}
		// A null or empty convert format skips the check and is stored as given.
		if (film == false && sCvtImageFile != null && sCvtImageFile.length() > 0)
			throw new WCMException(I18NMessage.get(ImageLibConfigImpl.class,"ImageLibConfigImpl.label17", "默认的转换格式[") + sCvtImageFile + I18NMessage.get(ImageLibConfigImpl.class,"ImageLibConfigImpl.label18", "]不在支持的类型中！"));

		ConfigServer.getServer().updateConfigValue("DefaultConvertImageFileExt", sCvtImageFile);
	}

	public void setScaleSizes(int[] pScaleSize, String[] pScaleDesc,
			int[] pWaterMarkSize) throws WCMException {
		// All three arrays must be the same length, since index i of each describes one scale;
		// they hold only the configured sizes, without the 75 that findScaleSizes adds on read.
		if (pScaleSize.length != pScaleDesc.length)
			throw new WCMException(I18NMessage.get(ImageLibConfigImpl.class,"ImageLibConfigImpl.label19", "宽度与描述长度不是一一对应"));
		if (pScaleSize.length != pWaterMarkSize.length)
			throw new WCMException(I18NMessage.get(ImageLibConfigImpl.class,"ImageLibConfigImpl.label20","宽度与水印长度不是一一对应"));

		ConfigServer.getServer().updateConfigValue("ScaleSizes",CMyString.join(pScaleSize, ","));
		ConfigServer.getServer().updateConfigValue("ScaleSizeDescs", CMyString.join(pScaleDesc, ","));

		// Widths whose watermark size is 0 get no entry. So sizes {240, 500} with marks {50, 0}
		// store "240:50", and getWaterMarkSize(500) then returns 0.
		m_mapWaterMarkScale.clear();
		for (int i = 0; i < pWaterMarkSize.length; i++) {
			if (pWaterMarkSize[i] != 0)
				m_mapWaterMarkScale.put(new Integer(pScaleSize[i]), new Integer(pWaterMarkSize[i]));
		}
		ConfigServer.getServer().updateConfigValue("WaterMarkScales", toScalerelateMark());
	}

	public void setRelateSiteId(int nRelateSiteId) throws WCMException {
		// The site must exist; the id is kept in this object only.
		if (WebSite.findById(nRelateSiteId) == null) throw new WCMException(I18NMessage.get(ImageLibConfigImpl.class,"ImageLibConfigImpl.label21","指定站点[SiteId=") + nRelateSiteId + I18NMessage.get(ImageLibConfigImpl.class,"ImageLibConfigImpl.label22","]不存在！"));
		m_nRelateSiteId = nRelateSiteId;
	}

	public boolean isAutoEnable() throws WCMException {
		this.ensureLoaded();
		// Reads the raw value, so only the exact lowercase "true" counts as enabled.
		return "true".equals(m_oConfigProperties.get(AUTO_ENABLE));
	}

	public void setAtuoEnable(boolean z) throws WCMException {
		this.ensureLoaded();
		m_oConfigProperties.setProperty(AUTO_ENABLE, String.valueOf(z));
	}

	public int getRelatedKindId() throws WCMException {
		this.ensureLoaded();
		// A missing or non-numeric value yields 0.
		String s = m_oConfigProperties.getProperty(RELATED_KINDID, "0");
		try {
			return Integer.parseInt(s);

		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public void setRealtedKindId(int nKindId) throws WCMException {
		this.ensureLoaded();
		m_oConfigProperties.setProperty(RELATED_KINDID, String.valueOf(nKindId));
	}

	/*
	 * （非 Javadoc）
	 * 
	 * @see com.calbedor.wcm.photo.IImageLibConfig#getOtherRelatedKindIds()
	 */
	public int[] getOtherRelatedKindIds() throws WCMException {
		this.ensureLoaded();
		String s = m_oConfigProperties.getProperty(RELATED_KINDIDS);
		// A missing or empty value gives an empty array, not an exception.
		if (CMyString.isEmpty(s)) return new int[0];
		return CMyString.splitToInt(s, ",");
	}

	/*
	 * （非 Javadoc）
	 * 
	 * @see com.calbedor.wcm.photo.IImageLibConfig#setOtherRelatedKindIds(String)
	 */
	public void setOtherRelatedKindIds(String str) throws WCMException {
		this.ensureLoaded();
		// Null is stored as an empty string, which getOtherRelatedKindIds reads back as no ids.
		str = CMyString.showNull(str, "");
		m_oConfigProperties.setProperty(RELATED_KINDIDS, str);
	}

	public int getRelatedWaterMarkId() throws WCMException {
		this.ensureLoaded();
		// A missing or non-numeric value yields 0.
		String s = m_oConfigProperties.getProperty(WATERMARK_ID, "0");
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public void setRelatedWaterMarkId(int id) throws WCMException {
		this.ensureLoaded();
		m_oConfigProperties.setProperty(WATERMARK_ID, String.valueOf(id));
	}

	public int[] getRelatedWaterMarkPos() throws WCMException {
		this.ensureLoaded();
		String s = m_oConfigProperties.getProperty(WARTERMARK_POS);
		// With no stored positions, a single right-bottom position is returned.
		if (CMyString.isEmpty(s)) return new int[] { ImageLibConstants.MARKPOS_RIGHT_BOTTOM };
		return CMyString.splitToInt(s, ",");
	}

	public void setRelatedWaterMarkPos(String str) throws WCMException {
		this.ensureLoaded();
		str = CMyString.showNull(str, "");
		m_oConfigProperties.setProperty(WARTERMARK_POS, str);
	}

	private void ensureLoaded() throws WCMException {
		// Each call also refreshes the ConfigServer lists, since loadConfig reads them before its
		// early return.
		this.loadConfig();
	}

	public String getRelatedConvertType()  throws WCMException{
		this.ensureLoaded();
		return m_oConfigProperties.getProperty(RELATED_CONVERT_TYPE,"");
	}

	public void setRelatedConvertType(String type)  throws WCMException{
		// Validated before loading, so an invalid type never touches the Properties; the value is
		// stored in its original case.
		assertValidType(type);
		this.ensureLoaded();
		m_oConfigProperties.setProperty(RELATED_CONVERT_TYPE, type);
	}

	private void assertValidType(String type)  throws WCMException{
		if(type==null)
			throw new WCMException(10,I18NMessage.get(ImageLibConfigImpl.class,"ImageLibConfigImpl.label23","无效参数!"));
		String s=type.toLowerCase();
		// Accepts only gif or jpg, ignoring case, so "JPG" passes and "png" is rejected with code
		// 10.
		if(!"gif".equals(s)&&!"jpg".equals(s))
			throw new WCMException(10,I18NMessage.get(ImageLibConfigImpl.class,"ImageLibConfigImpl.label24","无效的转换格式,只支持到gif/jpg的转换!"));
	}

	public boolean isInstalled() throws WCMException {
		this.ensureLoaded();
		// A missing key counts as installed; "true" and "on" are both accepted, in any case.
		String s=m_oConfigProperties.getProperty("Installed","true").toLowerCase();
		return "true".equals(s)||"on".equals(s);
	}

	public void setInstalled() throws WCMException {
		this.ensureLoaded();
		m_oConfigProperties.setProperty("Installed","true");
	}

	public boolean isCmdUsed() throws WCMException {
		// Like getRelateSiteId, this loads only when the Properties are null, so the flag reflects
		// the first successful load that found CMD_COMPOSITE.
		if (m_oConfigProperties == null) loadConfig();
		return m_zCmdUsed;
	}

	public boolean isOriginalMarked() throws WCMException {
		this.ensureLoaded();
		return m_zMarkOriginal;
	}

	public String getScaleStyle() throws WCMException {
		this.ensureLoaded();
		return m_sScaleStyle;
	}
}
