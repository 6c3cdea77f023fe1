/*
 * Turns a {CMS:TRS_VIDEO_LIVE} publishing tag into an HTML and JavaScript fragment that embeds a
 * Flash live-stream player through swfobject. The constructor builds the tag's attribute metadata
 * once, and getBeanInfo hands it to the framework. parse reads the attributes, filling the gaps
 * with fixed defaults or VSConfig values, and rejects a tag that has no LIVE_NAME. It then passes
 * everything to the static generateVideoScriptsForV2 method, which writes the markup. No state is
 * shared between calls except the prebuilt metadata.
 */
package com.calbedor.components.video.publish;

import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.BaseTagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.video.VSConfig;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

import org.apache.log4j.Logger;

/**
 * <CMSTAG> <b>语法</b>: <br/>
 * <div width='66%' style=’color:#C5C5C5’>
 * <li><font color='#000000'>{CMS:TRS_VIDEO_LIVE}</font>用于发布[直播视频]的短标签！<br/>
 * <br/><b>支持属性</b>: <br/>
 * <li><font color='#000000'>{LIVE_NAME}</font>直播名称！<br/>
 * <li><font color='#000000'>{LOGOALPHA}</font>水印透明度！<br/>
 * <li><font color='#8B1A1A'>SWF_LOCATION</font>flash播放器基地址，视频播放器，默认值为VSConfig.getFLVPlayerBase()！<br/>
 * <li><font color='#8B1A1A'>LIVE_FMSAPPURL</font>直播视频发布地址，默认值为VSConfig.getRecordFMSAppUrl()！<br/>
 * </div>
 * 
 */

public class VideoLiveTagParser extends BaseTagParser {
	private final static Logger LOG = Logger
			.getLogger(VideoLiveTagParser.class);

	/**
	 * Fixed player size in pixels (height 310, width 378); no tag attribute overrides it, and it
	 * reaches embedSWF as bare numbers.
	 */
	private static final String FLEX_HEIGHT="310";
	private static final String FLEX_WIDTH="378";
	
	/**
	 * 标签名称为: TRS_VIDEO_LIVE
	 */
	public static final String TAG_NAME = "TRS_VIDEO_LIVE";

	/**
	 * 直播名称
	 */
	public static final String ATTR_LIVE_NAME = "LIVE_NAME";

	/**
	 * 水印透明度
	 */
	public static final String ATTR_LOGOALPHA = "LOGOALPHA";

	/**
	 * Built once in the constructor; getBeanInfo always returns this same instance.
	 */
	private TagBeanInfo tagBeanInfo = null;

	public VideoLiveTagParser() {
		buildTagBeanInfo();
	}

	/**
	 * 构建TagBeanInfo
	 */
	private void buildTagBeanInfo() {
		// The tag body is ignored, and four attributes are declared; SWF_LOCATION and
		// LIVE_FMSAPPURL are not declared here but are still read in parse.
		TagBeanInfo tbi = new TagBeanInfo();
		tbi.setName(TAG_NAME);
		tbi.setDesc(TAG_NAME);
		tbi.setType(TagBeanInfo.BodyType.IGNORE);

		{
			TagBeanAttrInfo tbai = new TagBeanAttrInfo();
			tbai.setName(ATTR_LIVE_NAME);
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setDefaultValue("LiveTest");
			tbi.addAttrInfo(tbai);
		}

		{
			TagBeanAttrInfo tbai = new TagBeanAttrInfo();
			tbai.setName(ATTR_LOGOALPHA);
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setDefaultValue("0.5");
			// Eleven allowed values, 0 to 1 in steps of 0.1.
			tbai.setEnumValue(new String[] { "0", "0.1", "0.2", "0.3", "0.4","0.5", "0.6", "0.7", "0.8", "0.9", "1" });
			tbi.addAttrInfo(tbai);
		}
		
		{
			TagBeanAttrInfo tbai = new TagBeanAttrInfo();
			tbai.setName("OBJID");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setDefaultValue("player");
			tbi.addAttrInfo(tbai);
		}

		{
			TagBeanAttrInfo tbai = new TagBeanAttrInfo();
			tbai.setName("DIVID");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setDefaultValue("flashcontent");
			tbi.addAttrInfo(tbai);
		}   
		
		tagBeanInfo = tbi;
	}

	public TagBeanInfo getBeanInfo() {
		return tagBeanInfo;
	}

	public String[] parse(PublishTagContext _context) throws WCMException {
		// The fallback is null so that an absent LIVE_NAME can be detected and turned into an
		// error.
		String liveName = TagUtil.getAttrValue(_context, ATTR_LIVE_NAME,null);

		if (null == liveName) {
			throw new WCMException(TAG_NAME + CMyString.format(I18NMessage.get(VideoLiveTagParser.class, "VideoLiveTagParser.label1","置标缺少必须的[{0}]属性!"),new String[] { ATTR_LIVE_NAME }));
		}

		// These fallbacks match the defaults declared in buildTagBeanInfo, so leaving an attribute
		// out gives the same value the metadata advertises.
		String objid = TagUtil.getAttrValue(_context, "OBJID", "player");// 播放器对象ID
		String divId = TagUtil.getAttrValue(_context, "DIVID","flashcontent");// 显示播放器的DIV的ID
		String logoAlpha = TagUtil.getAttrValue(_context,ATTR_LOGOALPHA, "0.5");// 水印透明度
		// The player base and the stream application URL fall back to VSConfig when the tag does
		// not set them.
		String flvPlayerBase = TagUtil.getAttrValue(_context,"SWF_LOCATION", VSConfig.getFLVPlayerBase());// 视频播放器地址
		String fmsAppUrl = TagUtil.getAttrValue(_context, "LIVE_FMSAPPURL",VSConfig.getRecordFMSAppUrl());
		
		// For example, with LIVE_NAME="cam1" and no other attributes, the fragment targets div
		// "flashcontent" at 378x310 with logoAlpha '0.5'.
		String sValue = generateVideoScriptsForV2(flvPlayerBase, fmsAppUrl,liveName, objid, FLEX_WIDTH, FLEX_HEIGHT, divId, logoAlpha);

		if (LOG.isInfoEnabled()) {
			LOG.info("liveName=[" + liveName + "]");
		}

		// The whole fragment is returned as a one-element array.
		return new String[] { sValue };
	}

	/**
	 * 发布时使用的方法，生成嵌入直播播放器的脚本
	 */
	static String generateVideoScriptsForV2(String flvPlayerBase,
			String fmsAppUrl, String liveName, String objId, String width,
			String height, String divId, String logoAlpha) {
		StringBuffer sb = new StringBuffer(128);
		// The div shows a fallback message until swfobject replaces it, so the div id written here
		// must equal the target id passed to embedSWF below.
		sb.append("<div id='").append(divId).append(I18NMessage.get(VideoLiveTagParser.class, "VideoLiveTagParser.label3","'>您的浏览器和Flash环境异常, 导致该内容无法显示!</div>"));
		sb.append(I18NMessage.get(VideoLiveTagParser.class, "VideoLiveTagParser.label4", "<noscript>您使用的浏览器不支持或没有启用javascript, 请启用javascript后再访问!</noscript>"));
		sb.append("<script type='text/javascript' src='").append(flvPlayerBase).append("/js/opensource/swfobject.js' ></script>");
		sb.append("<script type='text/javascript'>");
		// Each value is placed inside single-quoted JavaScript string literals exactly as given.
		sb.append("var flashvars = {fmsAppUrl:'").append(fmsAppUrl).append("',");
		sb.append("live:'true',");
		sb.append("liveName:'").append(liveName).append("',");
		sb.append("logoAlpha:'").append(logoAlpha).append("'};");
		sb.append("var params = {allowFullScreen:'true',");
		sb.append("quality:'high',");
		sb.append("allowScriptAccess:'always'};");
		sb.append("var attributes = {};");
		// The embedded player object always gets the id 'fCam'.
		sb.append("attributes.id = 'fCam';");
		// Arguments to swfobject.embedSWF: player swf URL, target element id, width, height,
		// minimum Flash version 9.0.124, false for no express install, then the flashvars, params
		// and attributes objects.
		sb.append("swfobject.embedSWF('").append(flvPlayerBase).append("TRSVideoPlayer.swf','").append(divId).append("',")
				.append(width).append(",").append(height)
				.append(",'9.0.124',false,flashvars,params,attributes);");
		sb.append("</script>");

		return sb.toString();
	}
}
