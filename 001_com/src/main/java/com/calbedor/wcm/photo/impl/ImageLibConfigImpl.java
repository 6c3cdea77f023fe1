/*
 * Serves the photo library's settings from two sources: system config values read through
 * ConfigServer (scale sizes, their descriptions, watermark widths per size, supported and default
 * convert extensions) and a properties file found on the classpath (ImageMagick commands,
 * auto-import options, install flag). Almost every getter goes through the synchronized
 * loadConfig, which re-reads the ConfigServer values on each call but parses the file only while
 * the in-memory Properties is null or empty. Setters for the file-backed options change only that
 * in-memory table, while setImageFileExt and setScaleSizes write straight to ConfigServer. The
 * size-to-watermark map is held in memory and written back by saveConfig.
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
	
	/**
	 * Keys looked up in the properties file; the string values, not the constant names, must match
	 * the keys in the file.
	 */
	private static final String RELATED_CONVERT_TYPE = "RELATED_CONVERT_TYPE";
	private static final String WARTERMARK_POS = "WARTERMARK_POS";
	private static final String WATERMARK_ID = "WATERMARK_ID";
	private static final String RELATED_KINDID = "RELATED_KINDID";
	private static final String AUTO_ENABLE = "AUTO_ENABLE";
	private static final String RELATED_KINDIDS="RELATED_KINDIDS";

    /**
     * 关联的站点Id
     */
    private int m_nRelateSiteId = 0;
    /**
     * 图片大小的描述
     */
    private String[] m_pScaleSizeDescs = new String[0];
    /**
     * 图片缩放的尺寸，第一项为缩略图的尺寸
     */
    private int[] m_pScaleSizes = new int[0];
    /**
    * 默认的列表模板
    */
    private int m_nDefaultOutTemplateId = 0;
    /**
     * 默认的细览模板
     */
    private int m_nDefaultDetailTemplateId = 0;
    /**
     * 配置文件的属性表
     */
    @SuppressWarnings("unchecked")
    private Properties m_oConfigProperties = null;
    /**
    * 缩放尺寸和水印的关联
    */
   @SuppressWarnings("unchecked")
   private HashMap m_mapWaterMarkScale = new HashMap();

    /**
     * Seeds the size-to-watermark-width map with the same pairs as the WaterMarkScales default, so
     * saveConfig has data even before any load; the first loadConfig replaces this map with what
     * ConfigServer returns.
     */
    public ImageLibConfigImpl() {
        m_mapWaterMarkScale.put(new Integer(240),new Integer(50));
        m_mapWaterMarkScale.put(new Integer(500),new Integer(100));
        m_mapWaterMarkScale.put(new Integer(640),new Integer(120));
    }
	/**
	 * 取关联的站点
	 */
	@Override
	public com.calbedor.components.wcm.content.persistent.WebSite getRelateSite() throws WCMException {
	    return WebSite.findById(getRelateSiteId());
	}
    /**
     * 取关联的站点Id
     */
    @Override
    public int getRelateSiteId() throws WCMException {
        // Loads only when the file was never read; the returned id is whatever setRelateSiteId
        // last stored, starting at 0.
        if (m_oConfigProperties == null) {
            loadConfig();
        }
        return m_nRelateSiteId;
    }
	/**
	 * 取默认的列表模板
	 */
	@Override
	public Template getDefaultOutlineTemplate() throws WCMException {
	    return Template.findById(getDefaultOutlineTemplateId());
	}
    /**
     * 取默认的列表模板的编号
     */
    @Override
    public int getDefaultOutlineTemplateId() throws WCMException {
        if (m_oConfigProperties == null) {
            loadConfig();
        }
        return m_nDefaultOutTemplateId;
    }
	/**
	 * 取默认的细览模板
	 */
	@Override
	public Template getDefaultDetailTemplate() throws WCMException {
	    if (m_oConfigProperties == null){
	       loadConfig();
	    }
		// The id stays 0 until setDefaultTemplateId assigns it; what findById returns for 0 is
		// decided by Template.
		return Template.findById(m_nDefaultDetailTemplateId);
	}
    /**
     * 取默认的细览模板的编号
     */
    @Override
    public int getDefaultDetailTemplateId() throws WCMException {
        if (m_oConfigProperties == null){
           loadConfig();
        }
        return m_nDefaultDetailTemplateId;
    }
	/**
	 * 取图片缩放的尺寸
	 */
	@Override
	public int[] getScaleSizes() throws WCMException {
	    // Calls loadConfig unconditionally, so each call re-queries ScaleSizes and returns a
	    // freshly built array with the thumbnail size at index 0.
	    loadConfig();
	    return m_pScaleSizes;
	}
    /**
     * 取支持的图片文件扩展名
     */
    @Override
    public String[] getSupportImageFileExt() throws WCMException {
    	// Split on commas only, so a value like "gif, jpg" keeps the space in " jpg", and that
    	// item then fails the exact match in isSupportImageFileExt.
    	return ConfigServer.getServer().getSysConfigValue("SupportImageFilesExts",
        		"gif,jpg,jpeg,bmp,png").split(",");
    }
    /**
     * 获取图片缩放的尺寸配置
     * @return 图片缩放的尺寸配置
     */
    private int[] findScaleSizes() throws WCMException {
        // Example: the default "124, 133, 240, 500, 640" becomes [75, 124, 133, 240, 500, 640]; a
        // configured "500,240" is sorted to [75, 240, 500], so entries after index 0 are
        // ascending.
        String sValue = ConfigServer.getServer().getSysConfigValue(
                "ScaleSizes",
                "124, 133, 240, 500, 640");
        if (sValue != null && (sValue = sValue.trim()).length() > 0) {
            int[] pDefineScaleSizes = CMyString.splitToInt(sValue, ",");
            // Sorting happens before the thumbnail slot is added, so index 0 stays 75 even if a
            // configured size is smaller.
            Arrays.sort(pDefineScaleSizes);
            int[] pScaleSizes = new int[pDefineScaleSizes.length + 1];
            pScaleSizes[0] = 75;//第一项固定为缩略图的尺寸
            System.arraycopy(pDefineScaleSizes, 0, pScaleSizes, 1,
                    pDefineScaleSizes.length);
            return pScaleSizes;
        }
        // Reached only when the value is null or blank; loadConfig catches this and wraps it
        // again.
        throw new WCMException(I18NMessage.get(ImageLibConfigImpl.class, "ImageLibConfigImpl.label11", "图片库配置错误：缩放尺寸（SCALE_SIZE）没有配置！"));
    }

	/**
	 * 是不是支持该文件类型
	 */
	@Override
	public boolean isSupportImageFileExt(String _sImageFileExt)
			throws WCMException {
	    // Case-insensitive exact comparison against the current list; an argument with a leading
	    // dot, as in ".jpg", does not match the default entries.
	    String[] pSupportImageFileExt = getSupportImageFileExt();
	    for(int i=0; i<pSupportImageFileExt.length; i++){
	        if(pSupportImageFileExt[i].equalsIgnoreCase(_sImageFileExt)){
	            return true;
	        }
	    }
	    return false;
	}
	/**
	 * 取默认的缩略图的转换的文件类型
	 */
	@Override
	public String getDefaultConvertImageFileExt() throws WCMException {
	    return ConfigServer.getServer().getSysConfigValue(
	            "DefaultConvertImageFileExt",
	            "gif");
	}
	/**
	 * 重新加载配置文件
	 * @return 是否加载成功
	 * @throws WCMException
	 */
	@Override
	public boolean reloadConfig() throws WCMException {
        // Clearing and nulling the table is what makes loadConfig read the file again, since it
        // skips the file while the table holds entries; options set in memory since the last load
        // are dropped.
        if(m_oConfigProperties != null ){
            m_oConfigProperties.clear();
        }
        m_oConfigProperties = null;
        
	    return loadConfig();
	}
    /**
     * 读入图片库配置文件
     * @return 是否加载成功
     * @throws WCMException
     */
	@SuppressWarnings("unchecked")
    private synchronized boolean loadConfig() throws WCMException {
	    try{
	        // These three run on every call, before the already-loaded check, so ConfigServer
	        // changes show up without reloadConfig; it also means a map built by setScaleSizes is
	        // replaced here unless saveConfig wrote it first.
	        m_pScaleSizes = findScaleSizes();
	        m_pScaleSizeDescs = findScaleSizeDescs();
	        m_mapWaterMarkScale = findScaleRelateMark();
	        //已读入配置文件则不再读取
	        if(m_oConfigProperties != null && !m_oConfigProperties.isEmpty()){
	            return true;
	        }

	        // The table is assigned before the file is located, so a missing or unreadable file
	        // leaves it empty and the next call tries again instead of treating the load as done.
	        m_oConfigProperties = new Properties();
	        URL url = Loader.getResource(
	                "TRSWCMPhoto.properties");
	        if (url == null)
	            throw new WCMException(
	                    I18NMessage.get(ImageLibConfigImpl.class, "ImageLibConfigImpl.label7", "没有找到图片库的配置文件！[") + "TRSWCMPhoto.properties"
	                            + "]");

	        try {
	            m_oConfigProperties.load(url.openStream());
	        } catch (Exception e) {
	            throw new WCMException(
	                    I18NMessage.get(ImageLibConfigImpl.class, "ImageLibConfigImpl.label8", "读取图片库配置文件[")
	                    + url.getPath() + I18NMessage.get(ImageLibConfigImpl.class, "ImageLibConfigImpl.label9", "]失败！"), e);

	        }
	        
	        // ImageMagick use is switched on only by CMD_COMPOSITE; the other four keys are passed
	        // along even when absent, as null values.
	        Map cmds = new HashMap(5);
	        String cmd = m_oConfigProperties.getProperty("CMD_COMPOSITE");
	        if (cmd != null) {
		        cmds.put("CMD_COMPOSITE", cmd);
		        cmd = m_oConfigProperties.getProperty("CMD_CONVERT");
		        cmds.put("CMD_CONVERT", cmd);
		        cmd = m_oConfigProperties.getProperty("CMD_IDENTIFY");
		        cmds.put("CMD_IDENTIFY", cmd);
		        cmd = m_oConfigProperties.getProperty("CONVERT_QUALITY");
		        cmds.put("CONVERT_QUALITY", cmd);
		        cmd = m_oConfigProperties.getProperty("CONVERT_STRIP");
		        cmds.put("CONVERT_STRIP", cmd);
		        ImageMagickCmd.setCmds(cmds);
	        	// Never set back to false in this method, so once true it stays true across
	        	// reloadConfig.
	        	m_zCmdUsed = true;
	        }
	        
	        // 原图加水印
	        m_zMarkOriginal = "true".equals(
	        		m_oConfigProperties.getProperty("MARKORIGINAL"));
	        // 缩放风格
	        m_sScaleStyle = m_oConfigProperties.getProperty(
	        		"SCALE_STYLE", "auto");
	        
	        return true;
	    }catch(Throwable t){
	        // Every failure, including the WCMException thrown above, is logged and wrapped again,
	        // so callers get a WCMException whose cause chain holds the first error.
	        logger.error("加载图片库配置文件出现异常",t);
	        throw new WCMException("加载图片库配置文件出现异常",t);
	    }
	}

	@SuppressWarnings("unchecked")
	private HashMap findScaleRelateMark() throws WCMException{
	    // Example: "640:120,240:50,500:100" yields {640=120, 240=50, 500=100}. Items without a
	    // colon, or starting with one, are skipped; a non-numeric side throws
	    // NumberFormatException, which loadConfig wraps.
	    String sValue = ConfigServer.getServer().getSysConfigValue(
	            "WaterMarkScales",
	            "640:120,240:50,500:100");

        if (sValue != null && (sValue = sValue.trim()).length() > 0) {
            String[] pScaleRelateMark = CMyString.split(sValue, ",");
            HashMap mapTemp = new HashMap(pScaleRelateMark.length);
	        for(int i=0; i<pScaleRelateMark.length; i++){
	            int nPos = pScaleRelateMark[i].indexOf(':');
	            if(nPos > 0){
	                Integer iKey = new Integer(pScaleRelateMark[i].substring(0,nPos).trim());
	                Integer iValue = new Integer(pScaleRelateMark[i].substring(nPos+1).trim());
	                mapTemp.put(iKey,iValue);
	            }
	        }
	        return mapTemp;	        
	    }
	    // A null or blank value gives an empty map, so getWaterMarkSize then returns 0 for every
	    // width.
	    return new HashMap();
	}
	/**
	 * 将水印和缩放尺寸的对应保存到字符串中，用逗号隔开
	 * @return 将水印和缩放尺寸的对应保存到字符串中，用逗号隔开
	 */
	private String toScalerelateMark() {
	    // Writes pairs in HashMap key order, which is not sorted; {240=50} gives "240:50". Order
	    // does not matter because findScaleRelateMark reads the string back into a map.
	    if(m_mapWaterMarkScale == null){
	        return "";
	    }
	    Object[] pImageSizes = m_mapWaterMarkScale.keySet().toArray();
	    StringBuffer sbResult = new StringBuffer(pImageSizes.length * 10);
	    for(int i=0; i<pImageSizes.length; i++){
	        if(i>0){
	            sbResult.append(',');
	        }
	        sbResult.append(pImageSizes[i]);	        
	        sbResult.append(':');
	        sbResult.append(m_mapWaterMarkScale.get(pImageSizes[i]));
	    }
	    return sbResult.toString();
	}
    /**
     * 获取相应的图片大小应该加的水印的宽度
     */
    @Override
    public int getWaterMarkSize(int _nImageWidth) throws WCMException {

	    // Reloads first, so the answer reflects the current WaterMarkScales. Only an exact width
	    // matches: with the defaults 500 gives 100, while 300 gives 0.
	    loadConfig();
        Integer iMarkSize = (Integer) m_mapWaterMarkScale
                .get(new Integer(_nImageWidth));
        if (iMarkSize == null) {
            return 0;
        } else {
            return iMarkSize.intValue();
        }
    }
    /**
     * 取某缩放尺寸的描述
     */
    @Override
    public String getScaleDescAt(int _nScaleIndex) throws WCMException{
        // Index 0 is the thumbnail label added by findScaleSizeDescs, matching the 75 added at
        // index 0 of the sizes; an index past the end gives the unknown label.
        loadConfig();
        if(_nScaleIndex >= m_pScaleSizeDescs.length){
            return I18NMessage.get(ImageLibConfigImpl.class, "ImageLibConfigImpl.label14", "未知");
        }
        
        String sSizeDesc = m_pScaleSizeDescs[_nScaleIndex];
        // The stored text is used again as a message key suffix, with the text itself as the
        // fallback when no message is found.
        return I18NMessage.get(
            ImageLibConfigImpl.class, "ImageLibConfigImpl.label" + sSizeDesc, 
            sSizeDesc);
    }

    /**
     * 获取缩放尺寸的描述
     * @return 缩放尺寸的描述，第一项为缩略图的描述
     * @throws WCMException
     */
    private String[] findScaleSizeDescs() throws WCMException {

        // The default list itself comes from I18NMessage; a value "a,b" becomes [thumbnail label,
        // a, b].
        String sValue = ConfigServer.getServer().getSysConfigValue(
                "ScaleSizeDescs",
                I18NMessage.get(ImageLibConfigImpl.class, "ImageLibConfigImpl.label2", "图片列表,发布概览,中图,大图,超大图"));

        if (sValue != null && (sValue = sValue.trim()).length() > 0) {
            String[] pDefineScaleSizeDescs = CMyString.split(sValue, ",");
            String[] pScaleSizeDescs = new String[pDefineScaleSizeDescs.length + 1];
            pScaleSizeDescs[0] = I18NMessage.get(ImageLibConfigImpl.class, "ImageLibConfigImpl.label1", "缩略图");
            System.arraycopy(pDefineScaleSizeDescs, 0, pScaleSizeDescs, 1,
                    pDefineScaleSizeDescs.length);
            return pScaleSizeDescs;
        }
        throw new WCMException(
                I18NMessage.get(ImageLibConfigImpl.class, "ImageLibConfigImpl.label12", "图片库配置错误：缩放尺寸描述（SCALE_SIZE_DESC）没有配置！"));
    }

	/**
	 * 保存图片库的配置设置
	 */
	@Override
	public boolean saveConfig() throws WCMException {
        // Only WaterMarkScales reaches ConfigServer here; the Installed flag is set in the
        // in-memory table.
        if (m_oConfigProperties == null) {
            m_oConfigProperties = new Properties();
        }
       
        ConfigServer.getServer().updateConfigValue(
                "WaterMarkScales",
                toScalerelateMark());
        
        try {
        	m_oConfigProperties.setProperty("Installed", "true");
		} catch (Error e) {
			e.printStackTrace();
            throw new WCMException(I18NMessage.get(ImageLibConfigImpl.class, "ImageLibConfigImpl.label15", "保存图片库设置失败！"),e);
		}
        return true;

	}
	/**
	 * 设置默认的列表和细览模板
	 */
	@Override
	public void setDefaultTemplateId(int _nOutlineTemplateId,int _nDetailTemplateId) throws WCMException {
		// The detail template is checked and stored before the outline one, so a bad outline id
		// throws after the detail id has already changed.
		Template template = Template.findById(_nDetailTemplateId);
		if(template==null){
			throw new WCMException(I18NMessage.get(ImageLibConfigImpl.class, "ImageLibConfigImpl.label16", "设置的细览模板不存在！[TempalteId=") + _nDetailTemplateId + "]");
		}
		m_nDefaultDetailTemplateId = _nDetailTemplateId;
		template = Template.findById(_nOutlineTemplateId);
		if(template==null){
			throw new WCMException(I18NMessage.get(ImageLibConfigImpl.class, "ImageLibConfigImpl.label16", "设置的细览模板不存在！[TempalteId=") + _nDetailTemplateId + "]");
		}
		m_nDefaultOutTemplateId = _nOutlineTemplateId;
	}

	/**
	 * 设置支持的上传的图片格式和默认转换的格式
	 */
	@Override
	public void setImageFileExt(String[] _pSupportFileExt,
			String _sDefaultConvertFileExt) throws WCMException {
		// The extension list is written before the default is checked, so a rejected default
		// leaves the new list already saved. A null or empty default skips the check and is
		// written as given.
		ConfigServer.getServer().updateConfigValue("SupportImageFilesExts",
				CMyString.join(_pSupportFileExt, ","));
		boolean bContains = false;
        for(int i=0; i<_pSupportFileExt.length; i++){
            if(_pSupportFileExt[i].equalsIgnoreCase(_sDefaultConvertFileExt)){
            	bContains=true;
            	break;
            }
        }
        if(!bContains && _sDefaultConvertFileExt!=null && _sDefaultConvertFileExt.length()>0){
        	throw new WCMException(I18NMessage.get(ImageLibConfigImpl.class, "ImageLibConfigImpl.label17", "默认的转换格式[") + _sDefaultConvertFileExt + I18NMessage.get(ImageLibConfigImpl.class, "ImageLibConfigImpl.label18", "]不在支持的类型中！"));
        }
        ConfigServer.getServer().updateConfigValue("DefaultConvertImageFileExt",
        		_sDefaultConvertFileExt);
	}

	/**
	 * 设置缩放尺寸数组，缩放尺寸描述和关联的水印尺寸
	 */
	@Override
	public void setScaleSizes(int[] _pScaleSize, String[] _pScaleSizeDesc,
			int[] _pWaterMarkSize) throws WCMException {
		// All three arrays must be the same length, one entry per configured size, without the
		// thumbnail entry that the readers add at index 0.
		if(_pScaleSize.length!=_pScaleSizeDesc.length){
			throw new WCMException(I18NMessage.get(ImageLibConfigImpl.class, "ImageLibConfigImpl.label19", "宽度与描述长度不是一一对应"));
		}
		if(_pScaleSize.length!=_pWaterMarkSize.length){
			throw new WCMException(I18NMessage.get(ImageLibConfigImpl.class, "ImageLibConfigImpl.label20", "宽度与水印长度不是一一对应"));
		}
        // Sizes and descriptions go to ConfigServer at once, while the watermark pairs stay in
        // memory until saveConfig; a zero width means no watermark and is left out of the map.
        ConfigServer.getServer().updateConfigValue("ScaleSizes",
        		CMyString.join(_pScaleSize, ","));
		ConfigServer.getServer().updateConfigValue("ScaleSizeDescs",
        		CMyString.join(_pScaleSizeDesc, ","));
		m_mapWaterMarkScale.clear();
		for(int i=0; i<_pWaterMarkSize.length; i++){
			if(_pWaterMarkSize[i]!=0){
				m_mapWaterMarkScale.put(new Integer(_pScaleSize[i]), new Integer(_pWaterMarkSize[i]));
			}
		}

	}
	/**
	 * 设置关联的站点Id
	 */
	@Override
	public void setRelateSiteId(int _nRelateId) throws WCMException {

		// Checked against WebSite before storing; the id is kept only in this field.
		WebSite site = WebSite.findById(_nRelateId);
	    if(site== null){
	        throw new WCMException(I18NMessage.get(ImageLibConfigImpl.class, "ImageLibConfigImpl.label21", "指定站点[SiteId=") + _nRelateId + I18NMessage.get(ImageLibConfigImpl.class, "ImageLibConfigImpl.label22", "]不存在！"));
	    }
	    m_nRelateSiteId = _nRelateId;
	}
    /**
     * 是不是自动入库
     */
    @Override
    public boolean isAutoEnable() throws WCMException {
    	ensureLoaded();
    	// Uses Properties.get, so only the exact string "true" enables auto import; a missing key
    	// means off.
    	return "true".equals(this.m_oConfigProperties.get(AUTO_ENABLE));
    }
    /**
     * 设置图片自动入库
     */
    @Override
    public void setAtuoEnable(boolean _enable) throws WCMException {
    	ensureLoaded();
    	this.m_oConfigProperties.setProperty(AUTO_ENABLE, String.valueOf(_enable));
    }
    /**
     * 自动入库的图片到哪个图片类型存放
     */
    @Override
    public int getRelatedKindId() throws WCMException {
    	ensureLoaded();
    	// A missing key gives 0, and a non-numeric value is also read as 0 instead of failing.
    	String id = this.m_oConfigProperties.getProperty(RELATED_KINDID, "0");
    	try {
			return Integer.parseInt(id);
		} catch (NumberFormatException e) {
			return 0;
		}
    }
    /**
     * 设置图片自动入库到哪个图片类型
     */
    @Override
    public void setRealtedKindId(int _id) throws WCMException {
    	ensureLoaded();
    	this.m_oConfigProperties.setProperty(RELATED_KINDID, String.valueOf(_id));
    }

    /**
     * 取得其它相关的kindids，多个kindid间用逗号分隔
     */
    @Override
    public int[] getOtherRelatedKindIds() throws WCMException {
    	ensureLoaded();
    	String ids=this.m_oConfigProperties.getProperty(RELATED_KINDIDS);
    	// Empty or missing gives an empty array; otherwise the comma list is parsed into ints.
    	if(CMyString.isEmpty(ids))return new int[0];
    	else
    		return CMyString.splitToInt(ids, ",");
    }
    @Override
    public void setOtherRelatedKindIds(String _ids) throws WCMException {
    	ensureLoaded();
    	// Null becomes an empty string because Properties rejects null values;
    	// getOtherRelatedKindIds reads that back as no ids.
    	_ids = CMyString.showNull(_ids, "");
    	m_oConfigProperties.setProperty(RELATED_KINDIDS, _ids);
    }

    /**
     * 自动入库的图片增加那个水印
     */
    @Override
    public int getRelatedWaterMarkId() throws WCMException {
    	ensureLoaded();
    	String id = this.m_oConfigProperties.getProperty(WATERMARK_ID, "0");
    	try {
			return Integer.parseInt(id);
		} catch (NumberFormatException e) {
			return 0;
		}
    }
    /**
     * 设置图片入库增加那个水印
     */
    @Override
    public void setRelatedWaterMarkId(int _id) throws WCMException {
    	ensureLoaded();
    	this.m_oConfigProperties.setProperty(WATERMARK_ID, String.valueOf(_id));
    }
	@Override
	public int[] getRelatedWaterMarkPos() throws WCMException {
    	ensureLoaded();
    	String pos = this.m_oConfigProperties.getProperty(WARTERMARK_POS);
    	if(CMyString.isEmpty(pos)) {
    		// With nothing configured the watermark goes to the right-bottom position; a list like
    		// "1,2" gives a two-element array.
    		return new int[]{ImageLibConstants.MARKPOS_RIGHT_BOTTOM};
    	}
    	else return CMyString.splitToInt(pos,",");
	}
	@Override
	public void setRelatedWaterMarkPos(String _pos) throws WCMException {
    	ensureLoaded();
    	_pos = CMyString.showNull(_pos, "");
    	this.m_oConfigProperties.setProperty(WARTERMARK_POS, _pos);
	}
    /**
     * 加载配置文件
     */
    private void ensureLoaded() throws WCMException {
    	loadConfig();
    }
    /**
     * 向相应的格式转换图片入库
     */
	@Override
	public String getRelatedConvertType() throws WCMException {
		ensureLoaded();
		return this.m_oConfigProperties.getProperty(RELATED_CONVERT_TYPE, "");
	}
	@Override
	public void setRelatedConvertType(String _type) throws WCMException {
		// Checked before loading, so a bad type fails without touching the table; the value is
		// stored in its original case, so "JPG" passes and stays "JPG".
		assertValidType(_type);
		ensureLoaded();
		this.m_oConfigProperties.setProperty(RELATED_CONVERT_TYPE, _type);
	}
	/**
	 * 格式是否为合法的，只支持gif/jpg
	 * @param _type
	 */
	private void assertValidType(String _type) throws WCMException {
		if(_type == null){
			throw new WCMException(10 ,
					I18NMessage.get(ImageLibConfigImpl.class, "ImageLibConfigImpl.label23", "无效参数!")
				);
		}
		String type = _type.toLowerCase();
		if("gif".equals(type) || "jpg".equals(type)) return;
		throw new WCMException(10 ,
				I18NMessage.get(ImageLibConfigImpl.class, "ImageLibConfigImpl.label24", "无效的转换格式,只支持到gif/jpg的转换!")
			);
	}
	@Override
	public boolean isInstalled() throws WCMException {
		ensureLoaded();
		// A missing key counts as installed; "TRUE" and "On" also pass because the value is
		// lowercased first.
		String first = this.m_oConfigProperties.getProperty("Installed", "true");
		first = first.toLowerCase();
		return "true".equals(first) || "on".equals(first);
	}
	/**
	 * 将相册置为"已安装"
	 */
	@Override
	public void setInstalled() throws WCMException {
		ensureLoaded();
		this.m_oConfigProperties.setProperty("Installed", "true");
	}
	/**
	 * Filled by loadConfig from the properties file; these defaults hold only until the first
	 * successful load.
	 */
	private boolean m_zCmdUsed = false;
	private boolean m_zMarkOriginal = false;
	private String m_sScaleStyle = "auto";
	/**
	 * 如果在配置文件中配置了命令行工具ImageMagick,则使用它.
	 */
	@Override
	public boolean isCmdUsed() throws WCMException {
	    // Loads only when the table was never created, so unlike ensureLoaded it does not re-query
	    // ConfigServer on each call.
	    if (m_oConfigProperties == null)
	        loadConfig();
	    return m_zCmdUsed;
	}
	@Override
	public boolean isOriginalMarked() throws WCMException {
		ensureLoaded();
		return m_zMarkOriginal;
	}
	@Override
	public String getScaleStyle() throws WCMException {
		ensureLoaded();
		return m_sScaleStyle;
	}

}
