/*
 * Reads video metadata kept as named attributes on CMS documents (Document, ViewDocument,
 * VideoDoc), turns it into VideoInfo objects or readable durations, and keeps conversion state in
 * step with a media service. Each service call builds a URL from VSConfig's intranet base plus
 * "/service/query?v=" and an option (transcode, cut, metadata or convert), and reads the body
 * through HttpAPIClient. Conversion state is held in two places: the document's CONVERTED
 * attribute inside its "&"-joined ATTRIBUTE string, and the convertStatus of the XVideo rows for
 * the document (quality 0 and quality 1). updateTranscodeStatus writes XVideo rows, while
 * updateConvertingFlag and removeConvertingFlag edit the document attribute.
 */
package com.calbedor.components.video;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.video.content.VideoDoc;
import com.calbedor.components.video.persistent.XVideo;
import com.calbedor.components.video.util.HttpAPIClient;
import com.calbedor.components.wcm.content.ViewDocument;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.dl.util.Duration;
import com.calbedor.dl.util.LangUtil;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMDatainvalidException;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoDocUtil {
 

	private final static Logger LOG = Logger.getLogger(VideoDocUtil.class);

	/**
	 * 属性表中标识视频token的字段名
	 */
	private static final String ATTRNAME_TOKEN = "TOKEN";
	/**
	 * 属性表中标识视频时长的字段名
	 */
	private static final String ATTRNAME_DURATION = "DURATION";
	/**
	 * 属性表中标识视频宽度的字段名
	 */
	private static final String ATTRNAME_WIDTH = "WIDTH";
	/**
	 * 属性表中标识视频高度的字段名
	 */
	private static final String ATTRNAME_HEIGHT = "HEIGHT";

	/**
	 * 属性表中标识每秒帧数的字段名
	 */
	private static final String ATTRNAME_FPS = "FPS";

	/**
	 * 属性表中标识视频码率的字段名
	 */
	private static final String ATTRNAME_BITRATE = "BITRATE";
 

	/**
	 * 标识视频原始缩略图名(无路径)的字段名, 为了标识抽帧截图使用
	 */
	private static final String ATTRNAME_THUMB_URL = "THUMB";
	
 
	/**
	 * 属性表中标识视频是否转码完成的字段名
	 */
	private static final String ATTRNAME_CONVERTED = "CONVERTED";
	
 
	/**
	 * 通过docId查询某个属性的值
	 * @param docId
	 *            文档ID
	 * @param propName
	 *            属性表中字段名
	 * @return 属性表中字段的值，查询失败则返回null
	 */
	public static String findExtPropertyById(int docId, String propName)
			throws WCMException {
		
		// A missing document gives null here, and the null-tolerant overload below then returns
		// null instead of throwing.
		Document doc = Document.findById(docId);
		return getExtPropertyValue(doc, propName);		
	}

	/**
	 * The three overloads do the same thing for each document type: a null document yields null,
	 * otherwise the named attribute is read from it.
	 */
	private static String getExtPropertyValue(Document doc, String propName) {
		if (doc == null) {
			return null;
		}
		return doc.getAttributeValue(propName);
	}

	private static String getExtPropertyValue(ViewDocument doc,
			String propName) {
		if (doc == null) {
			return null;
		}
		return doc.getAttributeValue(propName);
	}
	
	private static String getExtPropertyValue(VideoDoc doc,
			String propName) {
		if (doc == null) {
			return null;
		}
		return doc.getAttributeValue(propName);
	}

	public static String getTokenById(int docId) throws WCMException {
		return findExtPropertyById(docId, ATTRNAME_TOKEN);
	}

	public static String getThumbUrlById(int docId) throws WCMException {
		return findExtPropertyById(docId, ATTRNAME_THUMB_URL);
	}

	public static String getVideoToken(Document doc) {
		return getExtPropertyValue(doc, ATTRNAME_TOKEN);
	}

	/**
	 * @return 视频时长 如果没有查到，返回null。
	 */
	public static String getDuration(Document doc) {
		return getExtPropertyValue(doc, ATTRNAME_DURATION);	
	}
	
	/**
	 * @return 可读的视频时长；
	 * 		查到的原始值无法解析时返回 '0'。
	 */
	public static String getReadableDuration(Document doc) {
		String propertyValue = getExtPropertyValue(doc,
				ATTRNAME_DURATION);		
		return  getReadbleDurationByString(propertyValue);
	}
	
	public static String getReadbleDurationByString(String propertyValue){
		try {
			// Any value the Duration constructor rejects with IllegalArgumentException becomes
			// "0"; other exceptions propagate to the caller.
			Duration duration = new Duration(propertyValue);
			return duration.defaultShow();
		} catch (IllegalArgumentException e) {
			return "0";
		}
	}
	public static String getReadbleDurationByInt(int propertyValue){
		try {
			Duration duration = new Duration(propertyValue);
			return duration.defaultShow();
		} catch (IllegalArgumentException e) {
			return "0";
		}
	}
	
	public static String getThumbUrl(Document doc) {
		return getExtPropertyValue(doc, ATTRNAME_THUMB_URL);
	}

	/**
	 * @param doc
	 *            可以为null，那么返回{@linkplain VideoInfo#isConvertFailed()}
	 *            和{@linkplain VideoInfo#isConverting()}为{@code false}的VideoInfo
	 */
	public static VideoInfo buildVideoInfo(Document doc) {

		VideoInfo vInfo = new VideoInfo();
		vInfo.token = getVideoToken(doc);
		vInfo.duration = getDuration(doc);
		vInfo.thumbName = getThumbUrl(doc);
		
		vInfo.creationType = getExtPropertyValue(doc, "TYPE");
		String converted =  getExtPropertyValue(doc, ATTRNAME_CONVERTED);
		// A missing or empty CONVERTED counts as converted, and "-1" counts as failed. Any other
		// value, such as "0", leaves both flags false, so VideoInfo.isConverting() returns true.
		vInfo.converted = (converted == null || converted.length() == 0); // "" 或 null
		vInfo.convertFailed = "-1".equals(converted);
		
		return vInfo;
	}

	public static VideoInfo buildVideoInfo(ViewDocument doc) {

		VideoInfo vInfo = new VideoInfo();
		vInfo.token = getExtPropertyValue(doc, ATTRNAME_TOKEN);
		vInfo.duration = getExtPropertyValue(doc, ATTRNAME_DURATION);
		vInfo.thumbName = getExtPropertyValue(doc, ATTRNAME_THUMB_URL);
		
		vInfo.creationType = getExtPropertyValue(doc, "TYPE");
		String converted =  getExtPropertyValue(doc, ATTRNAME_CONVERTED);
		// Same CONVERTED rule as the Document overload.
		vInfo.converted = (converted == null || converted.length() == 0); // "" 或 null
		vInfo.convertFailed = "-1".equals(converted);
		
		return vInfo;
	}

	public static VideoInfo buildVideoInfo(VideoDoc doc) {

		VideoInfo vInfo = new VideoInfo();
		vInfo.token = getExtPropertyValue(doc, ATTRNAME_TOKEN);
		vInfo.duration = getExtPropertyValue(doc, ATTRNAME_DURATION);
		vInfo.thumbName = getExtPropertyValue(doc, ATTRNAME_THUMB_URL);
		
		vInfo.creationType = getExtPropertyValue(doc, "TYPE");
		String converted =  getExtPropertyValue(doc, ATTRNAME_CONVERTED);
		// Same CONVERTED rule as the Document overload.
		vInfo.converted = (converted == null || converted.length() == 0); // "" 或 null
		vInfo.convertFailed = "-1".equals(converted);
		
		return vInfo;
	}

	/**
	 * 查询转码状态并据此更新视频记录
	 * 
	 * @param srcFilename
	 * @param docId
	 */
	public static String updateTranscodeStatus(String srcFilename, int docId)
			throws Exception {
		// Without a quality 0 row the method returns null before any HTTP call is made.
		XVideo xvideoUpdated = XVideo.findByDocIdAndQuality(docId, 0);// 原视频
		if (xvideoUpdated == null)
			return null;

		// May be null. When it is, the cut URL carries one name, and on success a third JSON
		// element reuses the quality 0 object.
		XVideo xvideoNewed = XVideo.findByDocIdAndQuality(docId, 1);// 剪辑视频

		// Read up front and used only by the status 3 branch, which marks every row of the
		// document.
		List xVideoList = XVideo.findXVideosByDocId(docId);

		String result = null;
		StringBuffer urlSb = new StringBuffer(VSConfig
				.getUploadJavaAppIntranetUrl()
				+ "/service/query?v=");
		// A nonzero parent id selects the cut query, which joins file names with "_s_". For
		// example, names "a" and "b" give "v=a_s_b&option=cut". Otherwise the caller's srcFilename
		// is sent with option=transcode.
		if (xvideoUpdated.getParentId() != 0) { // 剪辑视频
			urlSb.append(xvideoUpdated.getFileName());
			if (xvideoNewed != null)
				urlSb.append("_s_").append(xvideoNewed.getFileName());
			urlSb.append("&option=cut");
		} else { // 普通转码视频
			urlSb.append(srcFilename).append("&option=transcode");
		}
		result = HttpAPIClient.getURLContent(null, urlSb.toString());
		// A null or empty body skips to the WCMDatainvalidException (code 300000) at the end.
		// Parse errors in the next two lines are outside the try and propagate.
		if (!"".equalsIgnoreCase(result) && result != null) {
			JSONArray jAry = new JSONArray(result);
			JSONObject json = jAry.getJSONObject(0);
			try {
				// Element 0 carries the status. -3 and -2 are both stored as -2, and unlisted
				// statuses change nothing and return element 0 unchanged.
				switch (json.getInt("CONVERT_STATUS")) {
				case -3:
				case -2:// 转码失败
					xvideoUpdated.setConvertStatus(-2);
					xvideoUpdated.save();
					if (xvideoNewed != null) {
						xvideoNewed.setConvertStatus(-2);
						xvideoNewed.save();
					}
					break;
				case -1:// 拆分失败
					xvideoUpdated.setConvertStatus(-1);
					xvideoUpdated.save();
					if (xvideoNewed != null) {
						xvideoNewed.setConvertStatus(-1);
						xvideoNewed.save();
					}
					break;
				case 1:// 转码成功
					// On success, element 1 describes the quality 0 row and is written into it. An
					// optional element 2 is read only when the array has exactly three entries.
					json = jAry.getJSONObject(1);
					addOrUpdateXVideoWithJson(xvideoUpdated, json);
					StringBuffer sb = new StringBuffer(xvideoUpdated
							.getFileName())
							.append(';');
					if (jAry.length() == 3) {
						json = jAry.getJSONObject(2);
						if (xvideoNewed == null) { // 普通转码视频
							// With no quality 1 row, the same object is switched to add mode with
							// id 0 and then filled from element 2.
							xvideoNewed = xvideoUpdated;
							xvideoNewed.setAddMode(true);
							xvideoNewed.setXVideoId(0);
						}
						addOrUpdateXVideoWithJson(xvideoNewed, json);
						sb.append(xvideoNewed.getFileName()).append(';');
					}

					// json now points at the last element written (1 or 2). Its FILENAME becomes a
					// JSONArray holding the names joined by ';'. For example, "orig" and "cut"
					// give ["orig;cut;"]. The first name is captured before any reuse of the
					// object.
					json.remove("FILENAME");
					json.append("FILENAME", sb.toString());

					break;
				case 3:// 已生成缩略图
				{
					// Every row found for the document is set to 3, and then the quality 1 row is
					// set again below.
					if (xVideoList != null && xVideoList.size() != 0) {
						for (int i = 0; i < xVideoList.size(); i++) {
							XVideo x = (XVideo) xVideoList.get(i);
							x.setConvertStatus(3);
							x.save();
						}
					}

					StringBuffer fileNamesForPlayer = new StringBuffer(
							xvideoUpdated.getFileName()).append(';');
					if (xvideoNewed != null) { // 有剪辑切片
						xvideoNewed.setConvertStatus(3);
						xvideoNewed.save();
						fileNamesForPlayer
								.append(xvideoNewed.getFileName()).append(';');
					}
					// org.json append stores these values as arrays on element 0, which is the
					// object returned.
					json.append("FILENAME", fileNamesForPlayer.toString());
					json.append("THUMB", xvideoUpdated.getThumb()); // 缩略图

				}
					break;
				default:// 其他状态不做处理
					break;
				}

			} catch (JSONException e) {
				// Only the dump is logged. The json object, possibly half-updated, is still
				// returned below.
				LOG.debug(new StringBuffer("cut process fail!json=").append(
						json).toString());
			}

			return json.toString();
		}
		throw new WCMDatainvalidException(300000,I18NMessage.get(VideoDocUtil.class,
				"VideoDocUtil.label2", "无法访问MAS，请检查您的MAS是否开启"));
	}

	private static void addOrUpdateXVideoWithJson(XVideo xvideo,
			JSONObject json) throws WCMException, JSONException {
		// Each key must be present. A missing key throws JSONException before save, so the row is
		// left unsaved. The save is recorded against the current login user.
		xvideo.setConvertStatus(1);
		xvideo.setFileName(json.getString("FILENAME"));
		xvideo.setThumb(json.getString("THUMB"));
		xvideo.setBitrate(json.getInt("BITRATE"));
		xvideo.setQuality(json.getInt("QUALITY"));
		xvideo.save(ContextHelper.getLoginUser());
	}
	
	/**
	 * 重新拉取视频元数据
	 *
	 * @param docId
	 */
	public String refetchMetadataInfo(int docId) throws WCMException {
		String token = getTokenById(docId);
		return refetchMetadata(token);
	}

	public String refetchMetadata(String token) {
		String content = null;
		// Any failure is logged with the full URL and yields null, so callers must handle a null
		// body.
		try {
			content = HttpAPIClient.getURLContent(null, VSConfig
					.getUploadJavaAppIntranetUrl()
					+ "/service/query?v=" + token + "&option=metadata");
		} catch (Exception e)
		{
			LOG.error(I18NMessage.get(VideoDocUtil.class, "VideoDocUtil.label1",
					"http请求失败，url是")
					+ VSConfig.getUploadJavaAppIntranetUrl()
					+ "/service/query?v=" + token + "&option=metadata");
			e.printStackTrace();
		}
		return content;
	}
	
	/**
	 * 判断转码是否完成
	 * @param doc 
	 * @return true转码完成；false转码没完成
	 */
	static boolean isConvertingDone(Document doc) {
		String converted = getExtPropertyValue(doc, ATTRNAME_CONVERTED);
		// Only the exact value "0" means still converting. A missing attribute, "" or "-1" all
		// count as done.
		return !("0".equals(converted));
	}
 
	/**
	 * 该方法同步！！
	 *
	 * @param token
	 */
	public static String queryConvertStatus(String token) {
		String url = VSConfig.getUploadJavaAppIntranetUrl() + "/service/query?v="
				+ token + "&option=convert";
		String content = null;
		try {
			// The call blocks until HttpAPIClient returns. Failures are logged and give null.
			content = HttpAPIClient.getURLContent(null, url);
		} catch (Exception e) {
			LOG.error(I18NMessage.get(VideoDocUtil.class, "VideoDocUtil.label1",
					"http请求失败，url是")
					+ url);
			e.printStackTrace();
		}
		return content;
	}

	public boolean hasNoMetadata(int docId) throws WCMException {
		Document doc = Document.findById(docId);
		return hasNoMetadata(doc);
	}

	/**
	 * 有token的文档中，任一元数据属性为空即视为没有元数据
	 */
	public static boolean hasNoMetadata(Document doc) {
		// A document with no token is never reported as lacking metadata. Otherwise the first
		// empty field among DURATION, FPS, WIDTH, HEIGHT and BITRATE returns true.
		if (doc == null || "".equals(LangUtil.avoidNull(doc.getAttributeValue(ATTRNAME_TOKEN)))) {
			return false;
		}
		if ("".equals(LangUtil.avoidNull(doc.getAttributeValue(ATTRNAME_DURATION)))) {
			return true;
		}
		if ("".equals(LangUtil.avoidNull(doc.getAttributeValue(ATTRNAME_FPS)))) {
			return true;
		}
		if ("".equals(LangUtil.avoidNull(doc.getAttributeValue(ATTRNAME_WIDTH)))) {
			return true;
		}
		if ("".equals(LangUtil.avoidNull(doc.getAttributeValue(ATTRNAME_HEIGHT)))) {
			return true;
		}
		if ("".equals(LangUtil.avoidNull(doc.getAttributeValue(ATTRNAME_BITRATE)))) {
			return true;
		}
		return false;
	}

	/**
	 * 把元数据字符串追加到文档的属性列后；属性列为空时以token开头
	 */
	public void appendMetadataToAttribute(int docId, String appendMetaStr, String token)
			throws WCMException {
		Document doc = Document.findById(docId);
		String originAttr = doc.getAttribute();
		LOG.info("originAttr=" + originAttr + ". appendMetaStr=" + appendMetaStr);
		// Example: "token=x&DURATION=10" plus "FPS=25" gives "token=x&DURATION=10&FPS=25". An
		// empty attribute plus token "abc" gives "token=abc&FPS=25".
		if (originAttr != null && originAttr.trim().length() != 0) {
			doc.setAttribute(originAttr + "&" + appendMetaStr);
		} else {
			doc.setAttribute("token=" + token + "&" + appendMetaStr);
		}
		doc.update();
		LOG.info("doc.update() ok! docId=" + docId + ", newAttr="
				+ doc.getAttribute());
	}

	/**
	 * 更新转码标志
	 *
	 * @param docId
	 * @param token
	 * @param convertDone
	 *            若该值不是{@code null}也不是{@code "1"},则置CONVERTED = "-1"；否则移除CONVERTED项。
	 *            
	 */
	public static void updateConvertingFlag(int docId, String token, String convertDone)
			throws WCMException {
		// Any non-null value other than "1", including "0", stores CONVERTED as "-1". Only null or
		// "1" removes the key. A missing document throws NullPointerException.
		if (convertDone != null && !"1".equals(convertDone)) {
			
			Document doc = Document.findById(docId);
			if (doc == null) {
				throw new NullPointerException("doc is null! docId=["
						+ docId + "]");
			}
			doc.setAttribute(ATTRNAME_CONVERTED, "-1");			
			doc.update();
			return;
		}
		
		//若转码完成，需要把原来加在结尾的CONVERTED这个字段去掉
		removeConvertingFlag(docId, token);
	}

	/**
	 * 更改转码状态, convertDone 0转码中， -1转码失败，为null时按"1"处理
	 *
	 * @param docId
	 * @param convertDone
	 */
	public static void updateConvertStatus(int docId, String convertDone)
			throws WCMException {
		 
		if (convertDone == null) {
			// A non-numeric value makes Integer.parseInt throw NumberFormatException below, before
			// any save.
			convertDone = "1";
		}
		XVideo xvideo = XVideo.findByDocIdAndQuality(docId, 0);
		if (xvideo == null) {
			throw new NullPointerException("xvideo is null! docId=["
					+ docId + "]");
		}
		xvideo.setConvertStatus(Integer.parseInt(convertDone));
		// Add mode is cleared so that save writes to the existing quality 0 row found above.
		xvideo.setAddMode(false); // 只做更新
		xvideo.save();

	}

	/**
	 * 移除附加过视频信息之后的视频属性列拼接字符串的CONVERTED=?项
	 */
	public static void removeConvertingFlag(int docId, String token)
			throws WCMException {
		Document doc = Document.findById(docId);
		if (doc == null) {
			throw new NullPointerException("doc is null! docId=["
					+ docId + "]");
		}

		String originAttr = doc.getAttribute();
		if (originAttr == null) return;
		
		String afterRemove = removeKeyFromAttr(originAttr, ATTRNAME_CONVERTED);
		// An unchanged length means the key was not found, so no SQL is run.
		if (afterRemove.length() == originAttr.length()) {
			return;
		}

		DBManager dbMgr = DBManager.getDBManager();
		// The new string is written straight to WCMDOCUMENT.ATTRIBUTE with bound parameters, not
		// through doc.update().
		String[] pUpdateSQL = new String[] { "update WCMDOCUMENT set ATTRIBUTE=? where DOCID=?" };
		Object[] pParameters = new Object[] { afterRemove, new Integer(docId) };
		dbMgr.sqlExecuteUpdate(pUpdateSQL, pParameters);		 
		LOG.info(new StringBuffer("update ok! docId=").append(docId).append(
				", originAttr: ").append(originAttr).append(". afterRemove: ")
				.append(afterRemove).toString());
		
	}

	static String removeKeyFromAttr(String originAttr, String removeKey) {
		if (originAttr == null || originAttr.trim().length() == 0) {
			return originAttr; // 什么都没做
		}
		if(removeKey == null || removeKey.trim().length() == 0){
			return originAttr;
		}
		
		// Only the first "KEY=" match is removed. Examples: "CONVERTED=0&a=1" gives "a=1";
		// "a=1&CONVERTED=0" gives "a=1"; "a=1&CONVERTED=0&b=2" gives "a=1&b=2"; "CONVERTED=0"
		// gives "".
		int startPos = originAttr.indexOf(new StringBuffer(removeKey).append("=").toString());			
		if (startPos < 0) {
			return originAttr;
		}
		// now startPos >= 0
		int endPos = originAttr.indexOf('&', startPos);

		// removeKey肯定有值
		if (startPos == 0) { //removeKey是在开头
			return endPos == -1 ? "" : originAttr.substring(endPos + 1);
		} else if (endPos == -1) { //removeKey是在最后
			// startPos - 1 drops the '&' before the key. For "a=1&CONVERTED=0", startPos is 4,
			// which leaves "a=1".
			return originAttr.substring(0, startPos - 1); //减去"&"
		} else { // removeKey是在中间，没有在开头
			return new StringBuffer(originAttr.substring(0, startPos - 1))
					.append(originAttr.substring(endPos)).toString();
		}

	}
	
 
	/**
	 * 将文档的duration属性置空，jsonMetaStr 未使用
	 */
	void saveMetadata(int docId, String jsonMetaStr) throws WCMException {
		Document doc = Document.findById(docId);
		// Writes the lowercase "duration" key, not the DURATION constant used by the readers.
		doc.setAttribute("duration", "");
		doc.update();		
	}
	
	// 供测试使用，读取指定URL的内容
	private static String getHttpContent(String strUrl) {
		StringBuffer buf = new StringBuffer(128);
		try {
			URL url = new URL(strUrl);
			BufferedReader in = new BufferedReader(new InputStreamReader(url
					.openStream()));
			String str;
			// Lines are joined with no separator. On IOException, whatever was read so far is
			// returned, which may be "".
			while ((str = in.readLine()) != null) {
				buf.append(str);
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return buf.toString();
	}

	public static void main(String[] args) {
		// Both calls discard the returned text.
		getHttpContent("http://203.0.113.10:8080/fma/service/query?v=111c0b38612");
		getHttpContent("http://203.0.113.10:8080/fma/service/query?v=none");
	}
	
	/**
	 * 从Document对象中取出一些重要信息列出来，供比较分析使用
	 */
	public static String getDocInfo(Document document) {
		if(document == null) {
			return null;
		}
		
		StringBuffer sb = new StringBuffer(128);
		// Each field is written as "label:value; ", including the last one.
		sb.append("id:").append(document.getId()).append("; ");
		sb.append("docId:").append(document.getDocId()).append("; ");
		sb.append("channelId:").append(document.getChannelId()).append("; ");
		sb.append("crTime:").append(document.getCrTime()).append("; ");
		sb.append("crUser:").append(document.getCrUser()).append("; ");
		sb.append("cacheIndex:").append(document.getCacheIndex()).append("; ");
		sb.append("key:").append(document.getKey()).append("; ");
		sb.append("attribute:").append(document.getAttribute()).append("; ");
		return sb.toString();
	}
	
	public static Document[] findDocsWithDownloadLinks(User loginUser,
			String docIds) throws WCMException {
		if (docIds == null) {
			return new Document[0];
		}

		docIds = docIds.trim();

		Document[] arrDoc = findDocsByIds(loginUser, docIds);
		
		boolean _bCheckPropValid  = false;
		for (int i = 0; i < arrDoc.length; i++) {
			Document doc = arrDoc[i];
			// Each document gets _DownloadURL = download home + token + ".flv". Property
			// validation is turned off by the false flag.
			doc.setProperty("_DownloadURL",
					VSConfig.getDownloadHomeUrl()
							+ VideoDocUtil.getVideoToken(doc) + ".flv", _bCheckPropValid);
		}
		return arrDoc;
	}

	public static String getDownloadURLfromEnhancedDocument(Document doc) {
		if(doc == null) {
			return "doc is NULL!";
		}
		// Gives the value set by findDocsWithDownloadLinks, or whatever getNewProperty returns if
		// that was never called. A null document gives a marker string rather than null.
		return (String) doc.getNewProperty("_DownloadURL");
	}
	
	/**
	 * 获取原视频下载地址
	 */
	public static String getXVideoDownloadURL(Document doc) throws WCMException {
		if(doc == null) {
			return "doc is NULL!";
		}
		int docId = doc.getId();
		// The quality 0 row's file name is appended to the download home URL.
		XVideo xvideo = XVideo.findByDocIdAndQuality(docId, 0);
		return VSConfig.getDownloadHomeUrl() + xvideo.getFileName();
	}

	private static Document[] findDocsByIds(User loginUser, String docIds)
			throws WCMException {
		// 只允许数字ID拼入查询条件
		StringBuffer safeIds = new StringBuffer();
		// Blank entries are skipped and each id is rewritten from its parsed int, so " 12, ,007"
		// becomes "12,7". A non-integer id throws WCMException before any query runs.
		String[] idArray = docIds.split(",");
		for (int i = 0; i < idArray.length; i++) {
			String id = idArray[i].trim();
			if (id.length() == 0) {
				continue;
			}
			int value;
			try {
				value = Integer.parseInt(id);
			} catch (NumberFormatException e) {
				throw new WCMException("invalid docId: [" + id + "]");
			}
			if (safeIds.length() > 0) {
				safeIds.append(',');
			}
			safeIds.append(value);
		}
		// Only the listed columns are loaded into the returned documents.
		WCMFilter filter = new WCMFilter("WCMDOCUMENT", new StringBuffer(
				"DocId in (").append(safeIds).append(")").toString(), "",
				"DocId,DocTitle,ATTRIBUTE,CrUser,CrTime,DocChannel");
		Documents docs = Documents.openWCMObjs(loginUser, filter);
		if(docs == null) {
			throw new WCMException("Documents.openWCMObjs return null!");
		}
		int size = docs.size();
		Document[] arrDoc = new Document[size];
		for (int i = 0; i < size; i++) {
			BaseObj obj = docs.getAt(i);
			// Any element that is not a Document aborts the whole call with WCMException.
			if (!(obj instanceof Document)) {
				throw new WCMException("Documents.openWCMObjs returned object in baseObjs is not a Document, it's a ["
						+ (obj == null ? "null" : obj.getClass().getName()) + "]!");
			}
			arrDoc[i] = (Document) obj;
		}
		return arrDoc;
	}

}
