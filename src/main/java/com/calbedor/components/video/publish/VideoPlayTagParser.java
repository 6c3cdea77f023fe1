/*
 * Turns a document's transcoded video into HTML and JavaScript for a Flash player page, and copies
 * the player's support files into the site being published. parse rejects folders and non-document
 * hosts, then picks the low- and high-quality XVideo records, with one standing in for the other
 * when only one exists. It copies nine asset files through distributeFile and completeCopyFile,
 * then sizes the player. It then builds either an iframe or a swfobject embed, depending on the
 * configured publish mode. The document field and the asset path fields are set per call in parse
 * and read by the copy helpers, so parse must assign them before any copy runs.
 */
package com.calbedor.components.video.publish;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.domain.publisher.PublishSyncGlobalTuner;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.BaseTagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.video.VSConfig;
import com.calbedor.components.video.domain.WCMContextHelper;
import com.calbedor.components.video.domain.XVideoMgr;
import com.calbedor.components.video.helper.TranscodingConfigSet;
import com.calbedor.components.video.persistent.XVideo;
import com.calbedor.components.video.util.StringUtil;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * TRS_VIDEO_PLAY 置标解析器，生成视频播放器代码
 *
 */
public class VideoPlayTagParser extends BaseTagParser {
	/**
	 * Upper bound on copy attempts per file in completeCopyFile; each attempt repeats the whole
	 * copy.
	 */
	private static int n_maxRepeatTimes = 100;

	/**
	 * Assigned in parse before any file is copied; completeCopyFile reads its channel and document
	 * IDs for its log and error text, so it must be set by then.
	 */
	Document document = null;

	private static final Logger LOG   = Logger.getLogger(VideoPlayTagParser.class);

	public static final String TAG_NAME = "TRS_VIDEO_PLAY";
	
	public static final String ATTR_WIDTH = "WIDTH";
	
	public static final String ATTR_HEIGHT = "HEIGHT";

	public static final String ATTR_OBJID = "OBJID";
	
	public static final String ATTR_DIVID = "DIVID";

	public static final String ATTR_AUTOPLAY = "AUTOPLAY";

	public static final String ATTR_LOGOALPHA = "LOGOALPHA";

	public static final String ATTR_LOGOCSS = "LOGOCSS";

	private final static String ATTR_PLAYER_TYPE = "PLAYERTYPE";

	private final static String ATTR_QUALITY = "QUALITY";

	private final static String ATTR_SHOW_OTHERLINK = "SHOW_OTHERLINK";

	/**
	 * LARGE and SMALL player types replace any WIDTH and HEIGHT attribute with these fixed sizes;
	 * STANDARD keeps the attribute values.
	 */
	private final static int TRS_PLAYER_WIDTH = 506;

	private final static int TRS_PLAYER_HEIGHT = 506;
	
	private final static int TRS_SMALLPLAYER_WIDTH = 360;
	
	private final static int TRS_SMALLPLAYER_HEIGHT = 367;
	
	/**
	 * Built once by the constructor and handed out by getBeanInfo.
	 */
	private TagBeanInfo tagBeanInfo = null;

	/**
	 * Absolute source locations of the player assets, recomputed on each parse call from WCM_PATH
	 * and passed to distributeFile.
	 */
	String path;

	String expressinstallPath;

	String swfobjectPath;

	String livePlayerPath;

	String pathFABridge;

	String logoPath;

	String logo1Path;

	String nullpicPath;

	String playDivPath;
	
	/**
	 * 构造方法
	 */
	public VideoPlayTagParser() {
		buildTagBeanInfo();
		// videoMgr supplies the play and thumbnail URLs for both script builders and for the
		// quality radio links.
		videoMgr = WCMContextHelper.getXVideoMgr();
	}

	/**
	 * 发布时执行的方法，_context中封装了栏目、文档发布所需要的各种信息
	 * 
	 * @return 返回发布出去的结果内容
	 */
	public String[] parse(PublishTagContext _context) throws WCMException {
		IPublishElement upperHost = _context.getUpperHost();
		// The tag only makes sense inside a document page, so a folder host aborts publishing with
		// a localized message.
		if (upperHost.isFolder())
			throw new WCMException(new StringBuffer(TAG_NAME)
					.append(CMyString.format(I18NMessage.get(VideoPlayTagParser.class,
							"VideoPlayTagParser.label1", "置标不能应用到栏目[{0}]上！"),new String[] { upperHost.getInfo() }))
					.toString());
		CMSObj substance =  upperHost.getSubstance();
		// Only a Document substance carries the doc ID used to look up XVideo records.
		if (!(substance instanceof Document))
			throw new WCMException(new StringBuffer(TAG_NAME)
					.append(CMyString.format(I18NMessage.get(VideoPlayTagParser.class,
							"VideoPlayTagParser.label3", "置标目前只能用到文档对象上，不能用到其它对象[{0}]上！"),new String[] { upperHost.getInfo() }))
					.toString());
		document = (Document) substance;
		String flvPlayerBase = VSConfig.getFLVPlayerBase();
		
		String sQuality = TagUtil.getAttrValue(_context, ATTR_QUALITY, "LOW");
		// Any QUALITY value other than HIGH, ignoring case, selects the low stream, including
		// misspelled values.
		boolean isHighQuality = "HIGH".equalsIgnoreCase(sQuality);
		
		boolean isShowOtherLink = TagUtil.getAttrValueAsBool(_context, ATTR_SHOW_OTHERLINK, true);
		
		// 质量 1 为高码流，0 为低码流
		XVideo hVideo = XVideo.findByDocIdAndQuality(document.getDocId(), 1);
		XVideo lVideo = XVideo.findByDocIdAndQuality(document.getDocId(), 0);
		
		XVideo destVideo = null;
		// With no low-quality record, the high one stands in and the switch links are turned off,
		// since only one stream exists.
		if(lVideo==null){
			lVideo = hVideo;
			isShowOtherLink = false;
		}
		
		// At least one record with a file name must exist; if both lookups return null, publishing
		// fails with the document ID in the message.
		if(lVideo==null||lVideo.getFileName()==null){
			throw new WCMException(TAG_NAME+I18NMessage.get(VideoPlayTagParser.class,
					"VideoPlayTagParser.label4"," 视频不存在，或者视频还在转换中，不能发布！[DocId : ")+
					document.getDocId());
		}
		
		// Mirror of the low-quality fallback. For example, when only the low record exists, hVideo
		// and lVideo become the same object and no links are shown.
		if(hVideo==null){
			hVideo = lVideo;
			isShowOtherLink = false;
		}
		
		String changeUrlScript = "";
		String changeUrlElement = "";
		String beCheckedLink = "";
		String beCheckedLink_hq = "";
		
		// The "checked" string later marks the radio button of the stream that plays first.
		if(isHighQuality){
			destVideo = hVideo;
			beCheckedLink_hq = "checked";
		}else{
			destVideo=lVideo;
			beCheckedLink = "checked";
		}
		
		// Switch links need both streams present and the configured bitrate set to declare double
		// bitrates; otherwise both strings stay empty.
		if(isShowOtherLink){
			TranscodingConfigSet tSet = VSConfig.getBritrateSet();
			if(tSet.isDoubleBritrates()){
				// Loads FABridge and defines changePlayURL, which asks the Flash root object to
				// change its source; the radio buttons below call it.
				changeUrlScript = new StringBuffer("<script type='text/javascript' src='").append(flvPlayerBase).append("js/opensource/FABridge.js'> </script>")
					.append("<script type='text/javascript'> function changePlayURL(videoUrl) { var flexApp = FABridge.flash.root(); flexApp.changeSource(")
					.append("videoUrl, '', ''); } </script>").toString();
				// Each "checked" string is appended straight after the onclick quote, and the
				// localized label starts with ">", so it ends up as an input attribute, e.g.
				// onclick='...'checked>.
				changeUrlElement = new StringBuffer("<div align='center'><input type='radio' name='playQuality' onclick='changePlayURL(\"")
																		 .append(videoMgr.getPlayURL(lVideo))
																		 .append("\")'").append(beCheckedLink)
																		 .append(I18NMessage.get(VideoPlayTagParser.class,
																				 "VideoPlayTagParser.label5",">低码流"))
																		 .append("<input type='radio' name='playQuality' onclick='changePlayURL(\"")
																		 .append(videoMgr.getPlayURL(hVideo))
																		 .append("\")'").append(beCheckedLink_hq)
																		 .append(I18NMessage.get(VideoPlayTagParser.class,
																				 "VideoPlayTagParser.label6",">高码流"))
																		 .append("</div>").toString();
			}
		}
		
		String objId = TagUtil.getAttrValue(_context, ATTR_OBJID, "player");
		// Without a DIVID attribute, a suffix from 0 to 1000 is added (Math.random()*1001
		// truncated), e.g. flashcontent537, so two players on one page rarely share a div ID.
		String divId = TagUtil.getAttrValue(_context, ATTR_DIVID, new StringBuffer("flashcontent").append((int)(Math.random()*1001)).toString());
		String logoalpha = TagUtil.getAttrValue(_context, "LOGOALPHA",
				"0.5");
		String logocss = TagUtil.getAttrValue(_context, "LOGOCSS", "lb");
		String videoType = TagUtil.getAttrValue(_context, ATTR_PLAYER_TYPE, "STANDARD");
		// AUTOPLAY is read into this flag and passed on as the player's autoPlay value.
		boolean simple = TagUtil.getAttrValueAsBool(_context, ATTR_AUTOPLAY, true);

		String sWCMPath = ConfigServer.getServer().getSysConfigValue("WCM_PATH",	"");
		// Ensures a trailing slash so the relative asset paths below join correctly.
		sWCMPath = CMyString.setStrEndWith(sWCMPath,'/');

		File rootPath = new File(sWCMPath+"app/video");
		// Two install layouts are supported: app/video when that directory exists, otherwise
		// WCMV6/video.
		if (rootPath.exists()){
			path =sWCMPath+ "app/video/TRSVideoPlayer.swf";
			expressinstallPath = sWCMPath + "app/video/expressinstall.swf";
			swfobjectPath = sWCMPath + "app/video/js/opensource/swfobject.js";
			livePlayerPath = sWCMPath + "app/video/livePlayer.swf";
			pathFABridge = sWCMPath + "app/video/js/opensource/FABridge.js";
			logoPath = sWCMPath + "app/video/image/logo.png";
			logo1Path = sWCMPath + "app/video/image/logo1.png";
			nullpicPath = sWCMPath + "app/video/image/nullpic.png";
			playDivPath = sWCMPath + "app/video/image/playDiv.png";
		}else{
			expressinstallPath = sWCMPath + "WCMV6" + "/video/expressinstall.swf";
			livePlayerPath = sWCMPath + "WCMV6" + "/video/livePlayer.swf";
			path = sWCMPath + "WCMV6" + "/video/TRSVideoPlayer.swf";
			pathFABridge = sWCMPath + "WCMV6" + "/video/js/opensource/FABridge.js";
			swfobjectPath = sWCMPath + "WCMV6" + "/video/js/opensource/swfobject.js";
			logoPath = sWCMPath + "WCMV6" + "/video/image/logo.png";
			logo1Path = sWCMPath + "WCMV6" + "/video/image/logo1.png";
			nullpicPath = sWCMPath + "WCMV6" + "/video/image/nullpic.png";
			playDivPath = sWCMPath + "WCMV6" + "/video/image/playDiv.png";
		}

		// Target names under images/TRSPlayer in the published site; the image entries keep an
		// image subdirectory.
		String player = "TRSVideoPlayer.swf";
		String expressinstall = "expressinstall.swf";
		String livePlayer = "livePlayer.swf";
		String FABridge = "FABridge.js";
		String swfobject = "swfobject.js";
		String logo = "/image/logo.png";
		String logo1 = "/image/logo1.png";
		String nullpic = "/image/nullpic.png";
		String playDiv = "/image/playDiv.png";

		// list and listPath are parallel: entry i of listPath is copied to the name at entry i of
		// list, so both must stay in the same order.
		List list = new ArrayList();
		list.add(player);
		list.add(expressinstall);
		list.add(livePlayer);
		list.add(FABridge);
		list.add(swfobject);
		list.add(nullpic);
		list.add(playDiv);
		list.add(logo);
		list.add(logo1);
		
		List listPath = new ArrayList();
		listPath.add(path);
		listPath.add(expressinstallPath);
		listPath.add(livePlayerPath);
		listPath.add(pathFABridge);
		listPath.add(swfobjectPath);
		listPath.add(nullpicPath);
		listPath.add(playDivPath);
		listPath.add(logoPath);
		listPath.add(logo1Path);
		for (int i = 0; i < list.size(); i++) {
			distributeFile(_context, upperHost,(String) listPath.get(i), (String) list.get(i));
		}
		// Values under 150 are replaced, e.g. WIDTH=100 becomes 320 while HEIGHT=400 stays; a
		// SMALL player type then forces 360 by 367 anyway.
		int width = TagUtil.getAttrValueAsInt(_context, ATTR_WIDTH, 480);
		int height = TagUtil.getAttrValueAsInt(_context, ATTR_HEIGHT, 420);
		//设置默认宽高或用户未自定义宽高
		if(width < 150){
			width = 320; 
		}
		if(height < 150){
			height = 240;
		}
		if("SMALL".equalsIgnoreCase(videoType)){
			width = TRS_SMALLPLAYER_WIDTH;
			height = TRS_SMALLPLAYER_HEIGHT;
		}else if("LARGE".equalsIgnoreCase(videoType)){
			width = TRS_PLAYER_WIDTH;
			height = TRS_PLAYER_HEIGHT;
		}
		
		// MASUrl yields an iframe, while VideoUrl or an empty mode yields the swfobject embed; any
		// other mode leaves the script empty.
		String publishMode = VSConfig.getVideopublishmode ();
		String script = "";
		if("MASUrl".equalsIgnoreCase(publishMode)){
			script = generatePlayerScriptWithMASOutSite(destVideo, width,height,simple, logoalpha,logocss);
		}
		
		if("VideoUrl".equalsIgnoreCase(publishMode)||StringUtil.isEmpty(publishMode)){
			script = generateTRSFLVPlayerScriptsForV2(destVideo,objId,divId, player, width,height, simple, logoalpha,logocss, changeUrlScript,changeUrlElement);
		}
		
		if(LOG.isDebugEnabled()){
			LOG.debug(new StringBuffer("tag attrs: ").append(_context.getAttributes())
					.append(", docId=").append(document.getDocId()).toString());
		}
		
		return new String[] { script };
	}


	/**
	 * Emits a fallback div, a noscript notice, the optional switch script, the swfobject loader,
	 * the flashvars and params objects, and the embedSWF call, followed by the radio links. The
	 * script and beCheckedLink parameters receive changeUrlScript and changeUrlElement from parse.
	 * The divId must match between the div and embedSWF, because swfobject replaces that div with
	 * the player.
	 */
	private String generateTRSFLVPlayerScriptsForV2(XVideo video,String objId,String divId,String player, int width,
			int height, boolean autoPlay,String logoalpha, String logocss,String script,String beCheckedLink) {
		String videoDir = VSConfig.getFLVPlayerBase();
		StringBuffer sb = new StringBuffer(128);
		sb.append("<div id='").append(divId)
				.append(I18NMessage.get(VideoPlayTagParser.class,
						"VideoPlayTagParser.label7","'>您的浏览器和Flash环境异常, 导致该内容无法显示!</div>"))
				.append(I18NMessage.get(VideoPlayTagParser.class,
						"VideoPlayTagParser.label8","<noscript>您使用的浏览器不支持或没有启用javascript, 请启用javascript后再访问!</noscript>"));
		sb.append(script);
		sb.append("<script type='text/javascript' src='").append(videoDir).append("js/opensource/swfobject.js' ></script>");
		sb.append("<script type='text/javascript'>");
		// The stream URL and thumbnail come from videoMgr for the chosen quality record.
		sb.append("var flashvars = {videoSource:'").append(videoMgr.getPlayURL(video)).append("',");
		sb.append("videoImgUrl:'").append(videoMgr.getThumbURL(video)).append("',");
		sb.append("autoPlay:'").append(autoPlay).append("',");
		sb.append("isAutoBandWidthDetection:'false',");
		sb.append("logoCss:'").append(logocss).append("',");
		// The player's language file is read from the same base directory as the player.
		sb.append("lang:'").append(videoDir).append("cn.xml").append("',");
		sb.append("logoAlpha:'").append(logoalpha).append("'};");
		sb.append("var params = {allowFullScreen:'true',");
		sb.append("quality:'high',");
		sb.append("allowScriptAccess:'always'};");
 		// Requires Flash 9.0.124 or later; the player file name is resolved against the player
 		// base, not the copied location.
 		sb.append("swfobject.embedSWF('").append(videoDir).append(player)
				.append("','").append(divId).append("',").append(width).append(",").append(
						height).append(",'9.0.124',false,flashvars,params);");
		sb.append("</script>");
		sb.append(beCheckedLink);
		return sb.toString();
	}
	


	/**
	 * Builds an iframe pointing at the external application's exPlay action. A positive video ID
	 * is passed as id; otherwise the stored file name is normalized and passed as fileName with a
	 * leading slash.
	 */
	private String generatePlayerScriptWithMASOutSite(XVideo video,
			int width, int height, boolean isAutoPlay, String logoAlpha,
			String logoPosition) {
		
		String sJavaAppUrl = VSConfig.getUploadJavaAppUrl();
		
		String sToken = video.getFileName();
		
		String iframeSrc = null;
		int vid = video.getVideoId();
		if(vid > 0){
			iframeSrc = new StringBuffer(String.valueOf(sJavaAppUrl))
					.append("/front/video/main.do?method=exPlay&id=")
					.append(vid).append("&autoPlay=").append(isAutoPlay)
					.append("&logoAlpha=").append(logoAlpha)
					.append("&logoCss=").append(logoPosition)
					.toString();
		}else{
			// The ID branch does not need sToken; only this branch rewrites it.
			sToken = getFullPathFileName(sToken);
			iframeSrc = new StringBuffer(String.valueOf(sJavaAppUrl))
					.append("/front/video/main.do?method=exPlay")
					.append("&fileName=/").append(sToken)
					.append("&autoPlay=").append(isAutoPlay)
					.append("&logoAlpha=").append(logoAlpha)
					.append("&logoCss=").append(logoPosition)
					.toString();
		}

			
		StringBuffer sb = new StringBuffer(128);
		sb.append("<iframe src='").append(iframeSrc).append("' ");
		sb.append("width='").append(width).append("px' ");
		sb.append("height='").append(height).append("px' ");
		sb.append("frameborder='0' scrolling='no'");
		sb.append(">");

		return sb.toString();

	}

	/**
	 * Adds "public/" to names that contain a slash and do not start with "public": "ab/c.flv"
	 * becomes "public/ab/c.flv", while "c.flv" and "public/x.flv" stay unchanged. The input must
	 * be at least six characters long, or substring throws StringIndexOutOfBoundsException.
	 */
	static String getFullPathFileName(String sToken) {

		String prefix = sToken.substring(0, 6);

		if (!"public".equals(prefix)) {

			if (sToken.indexOf("/") != -1) {

				sToken = new StringBuffer("public/").append(sToken).toString();
			}

		}

		return sToken;

	}
	private XVideoMgr videoMgr;
	
	/**
	 * Describes the tag's attributes, types, defaults and allowed values for the tag metadata.
	 * parse passes its own fallbacks to TagUtil, so editing a default here does not change what
	 * parse uses.
	 */
	private void buildTagBeanInfo() {
		TagBeanInfo tbi = new TagBeanInfo();
		tbi.setName(TAG_NAME);
		tbi.setDesc(TAG_NAME);
		tbi.setType(TagBeanInfo.BodyType.IGNORE);
		TagBeanAttrInfo tbai = new TagBeanAttrInfo();
		tbai.setName(ATTR_OBJID);
		tbai.setType(TagBeanAttrInfo.Type.STRING);
		tbai.setDefaultValue("player");
		tbi.addAttrInfo(tbai);
		tbai = new TagBeanAttrInfo();
		tbai.setName(ATTR_DIVID);
		tbai.setType(TagBeanAttrInfo.Type.STRING);
		tbai.setDefaultValue("flashcontent");
		tbi.addAttrInfo(tbai);
		tbai = new TagBeanAttrInfo();
		tbai.setName(ATTR_AUTOPLAY);
		tbai.setType(TagBeanAttrInfo.Type.STRING);
		tbai.setDefaultValue("false");
		tbai.setEnumValue(new String[]{"true", "false"});
		tbi.addAttrInfo(tbai);
		
		tbai = new TagBeanAttrInfo();
		tbai.setName(ATTR_LOGOALPHA);
		tbai.setType(TagBeanAttrInfo.Type.STRING);
		tbai.setDefaultValue("0.5");
		tbai.setEnumValue(new String[]{"0", "0.1", "0.2", "0.3", "0.4", "0.5", 
				"0.6", "0.7", "0.8", "0.9", "1"});
		tbi.addAttrInfo(tbai);
		
		tbai = new TagBeanAttrInfo();
		tbai.setName(ATTR_LOGOCSS);
		tbai.setType(TagBeanAttrInfo.Type.STRING);
		tbai.setDefaultValue("180*80,lt");
		tbi.addAttrInfo(tbai);
		
		//宽高可在置标中手动配置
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
		tbai.setName(ATTR_QUALITY);
		tbai.setType(TagBeanAttrInfo.Type.STRING);
		tbai.setDefaultValue("LOW");
		tbi.addAttrInfo(tbai);
		
		tbai = new TagBeanAttrInfo();
		tbai.setName(ATTR_SHOW_OTHERLINK);
		tbai.setType(TagBeanAttrInfo.Type.STRING);
		tbai.setDefaultValue("FALSE");
		tbi.addAttrInfo(tbai);
		
		tbai = new TagBeanAttrInfo();
		tbai.setName(ATTR_PLAYER_TYPE);
		tbai.setType(TagBeanAttrInfo.Type.STRING);
		tbai.setDefaultValue("STANDARD");
		tbai.setEnumValue(new String[]{"STANDARD","SMALL","LARGE"});
		tbi.addAttrInfo(tbai);
		
		tagBeanInfo = tbi;
	}
	
	public TagBeanInfo getBeanInfo() {
		return tagBeanInfo;
	}
	
	/**
	 * Copies one asset into images/TRSPlayer under the site root. A missing source adds a warning
	 * to the context and returns, so publishing goes on without that file. An existing target of
	 * equal length is reused. Outside preview, a freshly copied file is handed to the file
	 * distributor for the root folder.
	 */
	private void distributeFile(PublishTagContext _context,
			IPublishElement _upperHost, String _sOldFileName, String _sNewFileName)
			throws WCMException {
		
		String sFileName = _sOldFileName;

		String sSrcFilePathName = sFileName;
		if (!CMyFile.fileExists(sSrcFilePathName)) {
			String s = new StringBuffer(String.valueOf(_upperHost.getInfo())).append(I18NMessage.get(VideoPlayTagParser.class,
					"VideoPlayTagParser.label9","-文件")).toString();
			_context
					.addWarning(
							s,
							_upperHost.getId(),
							CMyString
									.format(
											I18NMessage.get(VideoPlayTagParser.class,
													"VideoPlayTagParser.label10","在磁盘上没有找到[{0}]的文件[{1}]"),
											new String[] { _upperHost.getInfo(),
													sFileName }));
			return;
		}
		//实现文件复用：目标文件已存在且大小一致时不再复制
		File oSrcFile = new File(sSrcFilePathName);
		//从compass获取文件的分发路径
		PublishPathCompass compass = _context.getPathCompass();
		//判断是否为预览状态
		boolean bPreview = _context.isPreview();
		IPublishFolder root = _upperHost.getFolder().getRoot();
		// The local path depends on preview mode, so preview and real publishing write to
		// different trees.
		String sTargetFilePath = compass.getLocalPath(root, bPreview);
		// Ensures a separator before the fixed subdirectory is appended.
		sTargetFilePath = CMyString.setStrEndWith(sTargetFilePath,File.separatorChar);
		//拷贝到根目录下的images/TRSPlayer目录
		sTargetFilePath = new StringBuffer(String.valueOf(sTargetFilePath)).append("images/TRSPlayer").append(File.separator).toString();
		//分发路径：绝对路径+相对路径
		File oTargetFile = new File(new StringBuffer(sTargetFilePath).append(_sNewFileName).toString());
		//生成目标目录
		PublishSyncGlobalTuner.insureLocalPathExists(sTargetFilePath);
		if(LOG.isDebugEnabled()){
			LOG.debug(CMyString.format(I18NMessage.get(VideoPlayTagParser.class,
					"VideoPlayTagParser.label12","准备复制文件: 从 [{0}]到[{1}]"),new Object[]{oSrcFile,oTargetFile}));
		}
		boolean bNeedDistribute = true;
		// Equal length is taken as "same file": a changed asset with the same byte size is not
		// copied again or redistributed.
		if (oTargetFile.exists()) {
			if (!oTargetFile.exists() || (double)oTargetFile.length() != oSrcFile.length()) {
				completeCopyFile(sSrcFilePathName, oSrcFile, 
					new StringBuffer(sTargetFilePath).append(_sNewFileName).toString(), oTargetFile);
			} else {
				bNeedDistribute = false;
				if(LOG.isDebugEnabled()){
					LOG.debug(I18NMessage.get(VideoPlayTagParser.class,
							"VideoPlayTagParser.label14","目标文件已存在, 不再复制."));
				}
			}
		} else {
			completeCopyFile(sSrcFilePathName, oSrcFile,
					new StringBuffer(sTargetFilePath).append(_sNewFileName).toString(), oTargetFile);
		}
		//分发
		if (!bPreview && bNeedDistribute) {
			String sJar =oTargetFile.getAbsolutePath();
			_context.getFileDistributeShip()
					.distributeFile(sJar, root);
		}
	}
	
	/**
	 * Retries the copy up to n_maxRepeatTimes. The loop stops at the first attempt whose target
	 * length equals the source length. A length mismatch is logged and retried. An exception is
	 * logged and retried until the final attempt, when it becomes a WCMException. If every attempt
	 * completes with mismatched lengths, the method returns without throwing.
	 */
	private void completeCopyFile(String sSrcFilePathName, File oSrcFile, String sBackupFileFullPath, File oBackupFile) throws WCMException {

		for (int i = 0; i < n_maxRepeatTimes; i ++) {
			try {
				CMyFile.copyFile(sSrcFilePathName,  sBackupFileFullPath);
				if ((double)oBackupFile.length() != oSrcFile.length()) {
					LOG.error(new StringBuffer(
									I18NMessage
									.get(
									VideoPlayTagParser.class,
									"VideoPlayTagParser.label15","执行文件拷贝失败[CHANNELID=")).append(document.getChannelId())
							.append(",DOCID=").append(document.getDocId()).append("]")
							.append(sSrcFilePathName).append(sBackupFileFullPath).toString());
				} else {
					break;
				}
			} catch (CMyException e) {
				LOG.error(I18NMessage.get(VideoPlayTagParser.class,
						"VideoPlayTagParser.label16","拷贝文件出现异常"), e);
				// With the limit at 100, index 99 is the last attempt; only an exception there
				// stops publishing.
				if (i == 99) {
					String sError = new StringBuffer(I18NMessage.get(VideoPlayTagParser.class,
							"VideoPlayTagParser.label17","文件[CHANNELID=")).append(document.getChannelId())
							.append(",DOCID=").append(document.getDocId())
							.append(I18NMessage.get(VideoPlayTagParser.class,
									"VideoPlayTagParser.label18","]拷贝出现异常并中止,[sSrcFilePathName="))
							.append(sSrcFilePathName).append("],[sBackupFileFullPath=")
							.append(sBackupFileFullPath).append("]").toString();
					LOG.error(sError);
					throw new WCMException(sError);
				}
			}
		}
	}
	
}
