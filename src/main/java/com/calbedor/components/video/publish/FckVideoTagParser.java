/*
 * Renders the TRS_VIDEO_FCK tag on a document page as an HTML img element that points at a video
 * thumbnail. The constructor builds the tag's attribute description once. parse checks that the
 * tag sits on a document and reads the WIDTH and HEIGHT attributes. It then loads the videos
 * stored for that document and passes the first video's thumbnail URL to generateFckImg. Thumbnail
 * URLs are prefixed with a root that is read from the video configuration when the parser is
 * created.
 */
package com.calbedor.components.video.publish;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.BaseTagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.video.VSConfig;
import com.calbedor.components.video.content.FckVideo;
import com.calbedor.components.video.util.StringUtil;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * FCK中插入的视频的发布.
 */
public class FckVideoTagParser extends BaseTagParser{
	private static final Logger LOG = Logger.getLogger(FckVideoTagParser.class);
	/** 文档字段 */
	static final String FIELD_VIDEOTHUMB = "_VIDEOTHUMB";
	/** 宽 */
	public static final String ATTR_WIDTH = "WIDTH";
	/** 高 */
	public static final String ATTR_HEIGHT = "HEIGHT";
	/** 输出方式 */
	public static final String ATTR_OUTPUT = "OUTPUT";
	
	/** 标签名称 */
	public static final String TAG_NAME = "TRS_VIDEO_FCK";
	
	/**
	 * Read once per parser instance, so this parser does not see a configuration change made after
	 * construction.
	 */
	private String thumbUrlRoot = VSConfig.getThumbsHomeUrl();
	private TagBeanInfo tagBeanInfo = null;
	
	/**
	 * The description is built eagerly here, so getBeanInfo never returns null.
	 */
	public FckVideoTagParser() {
	    buildTagBeanInfo();
	}
	
	/**
	 * Declares four string attributes. FIELD is restricted to the single value _VIDEOTHUMB, and
	 * WIDTH, HEIGHT and OUTPUT default to 480, 360 and img. The IGNORE body type is set on the
	 * tag.
	 */
	private void buildTagBeanInfo() {
	    TagBeanInfo tbi = new TagBeanInfo();
	    tbi.setName(TAG_NAME);
	    tbi.setDesc(TAG_NAME);
	    tbi.setType(TagBeanInfo.BodyType.IGNORE);
	    
	    TagBeanAttrInfo tbai = new TagBeanAttrInfo();
        tbai.setName("FIELD");
        tbai.setType(TagBeanAttrInfo.Type.STRING);
        tbai.setDefaultValue(FIELD_VIDEOTHUMB);
        tbai.setEnumValue(new String[] {FIELD_VIDEOTHUMB});
        tbi.addAttrInfo(tbai);
        
        tbai = new TagBeanAttrInfo();
        tbai.setName(ATTR_WIDTH);
        tbai.setType(TagBeanAttrInfo.Type.STRING);
        tbai.setDefaultValue("480");
        tbi.addAttrInfo(tbai);
        
        tbai = new TagBeanAttrInfo();
        tbai.setName(ATTR_HEIGHT);
        tbai.setType(TagBeanAttrInfo.Type.STRING);
        tbai.setDefaultValue("360");
        tbi.addAttrInfo(tbai);
        
        tbai = new TagBeanAttrInfo();
        tbai.setName(ATTR_OUTPUT);
        tbai.setType(TagBeanAttrInfo.Type.STRING);
        tbai.setDefaultValue("img");
        tbi.addAttrInfo(tbai);
        
        this.tagBeanInfo = tbi;
	}
	
	public TagBeanInfo getBeanInfo() {
		return tagBeanInfo;
	}
	
	/**
	 * Returns a one-element array holding the markup. That element is null when the document has
	 * no stored videos or when the field name is not _VIDEOTHUMB.
	 */
	public String[] parse(PublishTagContext _context) throws WCMException {
		IPublishElement upperHost = _context.getUpperHost();
		// Folders are rejected first, and any substance that is not a Document is rejected next.
		// Both errors put the host's info into the message.
		if (upperHost.isFolder()) {
			throw new WCMException(
					TAG_NAME + CMyString.format(I18NMessage.get(FckVideoTagParser.class, "FckVideoTagParser.label1", "置标不能应用到栏目[{0}]上！"), new String[]{upperHost.getInfo()}));
		}
		CMSObj substance = upperHost.getSubstance();
		if (!(substance instanceof Document)) {
			throw new WCMException(
					TAG_NAME + CMyString.format(I18NMessage.get(FckVideoTagParser.class, "FckVideoTagParser.label3", "置标目前只能用到文档对象上，不能用到其它对象[{0}]上！"), new String[]{upperHost.getInfo()}));
		}
		
		Document document = (Document) substance;
		
		//字段名称
		String sFieldName = TagUtil.getAttrValue(_context, FIELD_VIDEOTHUMB, FIELD_VIDEOTHUMB);
		//宽度
        String sWidth = _context.getAttribute(ATTR_WIDTH);
		//高度
        String sHeight = _context.getAttribute(ATTR_HEIGHT);
        
        // The check fails only when both are empty. If one is given, generateFckImg writes just
        // that dimension.
        if (StringUtil.isEmpty(sWidth) && StringUtil.isEmpty(sHeight)) {
        	throw new WCMException(
					TAG_NAME + CMyString.format(I18NMessage.get(FckVideoTagParser.class, "FckVideoTagParser.label3", "宽高属性不能同时为空！"), new String[]{upperHost.getInfo()}));
		}
		
		//输出方式
        TagUtil.getAttrValue(_context, ATTR_OUTPUT, "img");
        
        String thumbUrl = null;
        int documentId = document.getId();
        String scripts = null;
        // When the field matches, only the first entry of this list is used, because the loop
        // returns at once.
        List fckvideos = FckVideo.findVideosByDocumentId(documentId);
        if(LOG.isDebugEnabled()){
        	LOG.debug("documentId: "+documentId);
        }
        for(int i = 0 ; i < fckvideos.size() ; i++){
        	FckVideo fckvideo = (FckVideo) fckvideos.get(i);
	        if (FIELD_VIDEOTHUMB.equalsIgnoreCase(sFieldName)) {
	        	// Example: with root /thumbs and thumbnail a.jpg the URL is /thumbs/a.jpg.
	        	// String.valueOf turns a null root into the text "null" instead of throwing.
	        	thumbUrl = new StringBuffer(String.valueOf(this.thumbUrlRoot)).append("/").append(fckvideo.getVideoThumb()).toString();
	        	scripts = generateFckImg(thumbUrl, sWidth, sHeight);
	        	return new String[]{scripts};
	        }
	        
	        // Reached only when the field name does not match, once per video, and scripts stays
	        // null.
	        LOG.warn("[ " + sFieldName + " ] is not a valid field!");
	        thumbUrl = "";
			if (LOG.isInfoEnabled()) {
				LOG.debug("tag attrs: " + _context.getAttributes() + "parsed scripts: " + scripts);
			}
        }
		
		// Reached when the list is empty or no iteration matched, so the single element is null.
		return new String[]{scripts};
	}
	
	/**
	 * Null or empty dimensions are left out, and height is written before width. Example: width
	 * 480 with an empty height gives <img src="/thumbs/a.jpg" width="480"/>. Values are inserted
	 * into the markup as given.
	 */
	static String generateFckImg(String thumbUrl, String width, String height) {
		StringBuffer sb = new StringBuffer(128);
		sb.append("<img src=\"").append(thumbUrl).append("\"");
		if (StringUtil.isNotEmpty(height)) {
			sb.append(" height=\"").append(height).append("\"");
		}
		if (StringUtil.isNotEmpty(width)) {
			sb.append(" width=\"").append(width).append("\"");
		}
		sb.append("/>");
		return sb.toString();
	}
	
	
}
