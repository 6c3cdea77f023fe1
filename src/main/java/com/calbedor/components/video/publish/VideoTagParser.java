/*
 * Resolves the {CMS:TRS_VIDEO} tag for the document being published into one value of its video:
 * thumbnail URL, readable duration or play URL, chosen by the FIELD attribute. The constructor
 * builds the attribute metadata once. parse checks that the host is a Document, looks up its video
 * by quality, and falls back to an empty string when there is no usable video or the field is not
 * recognised.
 */
package com.calbedor.components.video.publish;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.BaseTagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.video.VSConfig;
import com.calbedor.components.video.VideoDocUtil;
import com.calbedor.components.video.domain.XVideoMgr;
import com.calbedor.components.video.persistent.XVideo;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

import org.apache.log4j.Logger;

/**
 * <CMSTAG> <b>语法</b>: <br/>
 * <div width='66%' style=’color:#C5C5C5’>
 * <li><font color='#000000'>{CMS:TRS_VIDEO}</font>当前文档的视频信息！<br/>
 * <br/><b>支持属性</b>: <br/>
 * <li><font color='#8B1A1A'>FIELD</font> 字段！<br/>
 * </div>
 *
 */
public class VideoTagParser extends BaseTagParser {
	private final static Logger LOG = Logger.getLogger(VideoTagParser.class);
	
	/**
	 * 用户可使用的字段： 0.缩略图地址(_THUMBURL). 1. 视频时长(_DURATION)
	 * 2.视频地址(_VIDEOURL)
	 */
	static final String FIELD_DURATION 		= "_DURATION";
	static final String FIELD_THUMBURL 		= "_THUMBURL";
	static final String FIELD_VIDEOURL 		= "_VIDEOURL";
	public static final String TAG_NAME 	= "TRS_VIDEO";// 置标名称为: TRS_VIDEO
	
	@SuppressWarnings("unused")
	private String thumbUrlRoot = VSConfig.getThumbsHomeUrl();
	@SuppressWarnings("unused")
	private String videoUrlRoot = VSConfig.getUploadFMSAppUrl();
	/**
	 * Created once by the constructor and returned unchanged by getBeanInfo.
	 */
	private TagBeanInfo tagBeanInfo = null;

	public VideoTagParser() {
		buildTagBeanInfo();
	}

	/**
	 * 构建TagBeanInfo
	 */
	private void buildTagBeanInfo() {
		// The body is ignored, and the only attribute is FIELD, which defaults to _THUMBURL and is
		// limited to the three field constants.
		TagBeanInfo tbi = new TagBeanInfo();
		tbi.setName(TAG_NAME);
		tbi.setDesc(TAG_NAME);
		tbi.setType(TagBeanInfo.BodyType.IGNORE);
		{
			TagBeanAttrInfo tbai = new TagBeanAttrInfo();
			tbai.setName("FIELD");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setDefaultValue(FIELD_THUMBURL);
			tbai.setEnumValue(new String[] { FIELD_THUMBURL, FIELD_DURATION,
															FIELD_VIDEOURL });
			tbi.addAttrInfo(tbai);
		}
		tagBeanInfo = tbi;
	}

	public TagBeanInfo getBeanInfo() {
		return tagBeanInfo;
	}

	public String[] parse(PublishTagContext _context) throws WCMException {
		// The upper host is the element the tag is published against; only a non-folder host whose
		// substance is a Document gets past the checks below.
		IPublishElement upperHost = _context.getUpperHost();

		if (upperHost.isFolder()){
			throw new WCMException(TAG_NAME + CMyString.format(I18NMessage.get(VideoTagParser.class, "VideoTagParser.label1","置标不能应用到栏目[{0}]上！"),new String[] { upperHost.getInfo() }));
		}

		CMSObj substance = upperHost.getSubstance();
		// Any other content object fails with an exception that names the host's info.
		if (!(substance instanceof Document)){
		 throw new WCMException(TAG_NAME + CMyString.format(I18NMessage.get(VideoTagParser.class, "VideoTagParser.label3","置标目前只能用到文档对象上，不能用到其它对象[{0}]上！"),new String[] { upperHost.getInfo()}));
		}

		Document document = (Document) substance;

		XVideo xvideo = null;
		{
			// 优先取质量为1的视频，没有再取质量为0的
			xvideo = XVideo.findByDocIdAndQuality(document.getDocId(),1);
			// Quality 0 is looked up only when no quality-1 video exists for this document id.
			if (null == xvideo){
				xvideo = XVideo.findByDocIdAndQuality(document.getDocId(),0);
			}
		}

		// With no video, or a conversion status of 0, the tag renders as an empty string instead
		// of failing the publish.
		if (null == xvideo || xvideo.getConvertStatus() == 0) {
			return new String[] { "" };
		}
		// The raw attribute is read here, so an absent FIELD is null and falls into the thumbnail
		// branch.
		String sFieldName =  _context.getAttribute("FIELD");
		String result=null;

		// Matching ignores case, so FIELD="_duration" selects the duration branch.
		if(null==sFieldName || FIELD_THUMBURL.equalsIgnoreCase(sFieldName)) {//默认使用该字段
			result = XVideoMgr.getThumbUrl(xvideo);
		}else if(FIELD_DURATION.equalsIgnoreCase(sFieldName) ) {//视频时长
			// The stored integer duration is converted into a readable string by VideoDocUtil.
			result = VideoDocUtil.getReadbleDurationByInt(xvideo.getDuration());
		}else if (FIELD_VIDEOURL.equalsIgnoreCase(sFieldName) ){//视频地址
			result = XVideoMgr.getPlayUrl(xvideo);
		}else {//其它字段
			// An unknown field yields an empty string and a warning, not an exception.
			result="";
			LOG.warn("[ "+sFieldName+" ] is not a valid field!");
		}
		
		if(LOG.isInfoEnabled())
			LOG.debug("parsed result: "+result);
		

		// The single selected value is returned as a one-element array.
		return new String[] {result};
	}

}
