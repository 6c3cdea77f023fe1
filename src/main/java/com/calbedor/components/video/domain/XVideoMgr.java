/*
 * Manages video records tied to WCM documents: it counts how many video rows share a file, posts
 * delete, transcode, update and MAS requests to the video service's intranet URL, saves and copies
 * XVideo records, builds play and thumbnail URLs from VSConfig, and deletes documents with their
 * link and video rows. Most HTTP helpers log a failed request and return false or null instead of
 * throwing; sendConvertVideoRequestAndGetMASID is the exception and throws. The two delete methods
 * share the oConn and oStmt fields, which hold only the current pass's connection and are closed
 * and nulled in each finally block.
 */
package com.calbedor.components.video.domain;

import com.calbedor.components.video.VSConfig;
import com.calbedor.components.video.persistent.XVideo;
import com.calbedor.components.video.util.HttpAPIClient;
import com.calbedor.components.video.util.HttpUtil;
import com.calbedor.components.video.util.StringUtil;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.dev4.util.JSONUtil;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 视频信息对象业务处理
*/
public class XVideoMgr {
	/**
	 * Filled by deleteFailVideo and deleteXvideoByVideoId for one document id at a time;
	 * closeStatementAndConnection resets both to null after every pass.
	 */
	private Connection oConn = null;
	private Statement oStmt = null;
	private ResultSet rsData = null;
	/**
	 * The three tables each delete touches in turn, always matched by DOCID.
	 */
	final String DB_TABLE_NAME = "WCMDOCUMENT";
	final String DB_TABLE_NAME_CHNL = "WCMCHNLDOC";
	final String DB_TABLE_NAME_XVIDEO = "XWCMVIDEO_SP2";


	private static final Logger LOG = Logger.getLogger(XVideoMgr.class);
	/**
	 * Each close has its own try, so a failure closing the statement still closes the connection;
	 * nulling the fields keeps a later pass from reusing a closed object.
	 */
	private void closeStatementAndConnection(){
		try {
			if (oStmt != null)
				oStmt.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		oStmt = null;
		try {
			if (oConn != null)
				oConn.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		oConn = null;
	}
	/**
	 * Null-tolerant close; an SQLException is printed and swallowed.
	 */
	private void closeResultSet(ResultSet rs){
		try {
			if (rs != null)
				rs.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 是否被其它文档引用
	 * @throws WCMException
	 */
	public boolean isUsedByOthers(XVideo xvideo) throws WCMException {
		// A count of 1 is only this record itself, so more than one row with the same file name
		// means another document shares the file, as copyXVideo produces.
		final String fileName = xvideo.getFileName();
		return getCopiedCount(fileName) > 1;
	}
	
	/**
	 * The token is matched against the fileName column, just like the file name overload.
	 */
	public boolean isUsedByOthers(String token) throws WCMException {
		return getCopiedCount(token) > 1;
	}
	/**
	 * 得到一个视频文件被引用的次数
	 * @param fileName
	 * @return
	 * @throws WCMException
	 */
	private int getCopiedCount(String fileName) throws WCMException {
		// 到数据库中检索有多少记录引用了当前XWCMVideo的filename
		StringBuffer sqlSb = new StringBuffer();
		// Builds, for example, select count(*) from XWCMVIDEO_SP2 where fileName='O''Brien.mp4'
		// from the name O'Brien.mp4.
		sqlSb.append("select count(*)").append(" from ");
		sqlSb.append(DB_TABLE_NAME_XVIDEO).append(" where fileName='");
		// 转义单引号，防止SQL注入
		sqlSb.append(fileName == null ? null : fileName.replace("'", "''"));
		sqlSb.append("'");
		return DBManager.getDBManager().sqlExecuteIntQuery(sqlSb.toString());
	}
	/**
	 * 给视频管理系统(JAVA)发请求，要求删除指定的视频文件, 有多个token用逗号分隔
	*/
	public String sendDeleteReuqest(String tokens) {
		// Stays null if the request throws; the WCMException is logged and swallowed, so callers
		// must check for null. Several tokens are joined by commas and sent unencoded.
		String string = null;
		try {
			string = HttpAPIClient.getResponseTextWithPost(
					VSConfig.getUploadJavaAppIntranetUrl()
						+ "/service/delete", "tokens=" + tokens);
			// Logged only after the request returns without an exception.
			LOG.info("send delete request : "
					+ VSConfig.getUploadJavaAppIntranetUrl() + "params: "
					+ tokens);
		} catch (WCMException e) {
			LOG.error(I18NMessage.get(XVideoMgr.class, "XVideoMgr.label1",
					"http请求失败，url是")+VSConfig.getUploadJavaAppIntranetUrl()+"/service/delete");
			e.printStackTrace();
		}
		LOG.info("send delete request,reponse is : " + string);
		return string;
	}

	/**
	 * 控制指定视频文件的编码，并更新出相关的信息
	 */
	public boolean sendConvertRequest(int createType, String token,
			String title, String appKey, String sampleId) {
		// createType 10 sends the title, appKey and sampleId transcode request, 20 sends the
		// record request using the token as the record value, and any other value returns false
		// without contacting the service.
		if (createType == 10)
			return sendConvertVideoRequest(token, title, appKey, sampleId);
		else if (createType == 20)
			return sendConvertRecordVideoRequest(token);
		else
			return false;
	}
	/**
	 * 控制指定视频文件的编码，并更新出相关的信息
	*/
	public boolean sendConvertRequest(int createType, String token, int sampleId) {
		// Same dispatch as the four-argument overload, but 10 sends only the token and a numeric
		// sampleId.
		if (createType == 10)
			return sendConvertVideoRequest(token, sampleId);
		else if (createType == 20)
			return sendConvertRecordVideoRequest(token);
		else
			return false;
	}
	/**
	 * 发送指定视频文件的转码请求
	*/
	private boolean sendConvertVideoRequest(String token, int sampleId) {
		// sampleId goes out as a plain decimal number; the token is not URL-encoded.
		return HttpUtil.requestWithPost(VSConfig
				.getUploadJavaAppIntranetUrl()
				+ "/service/jobSubmit", "token=" + token
				+ "&sampleId=" + sampleId);
	}
	/**
	 * 发送更新视频信息(标题)的http请求
	*/
	public boolean sendUpdateRequest(String token, String title) {
		// Only the title is URL-encoded; false is returned when the request throws.
		boolean flag = false;
		try {
			flag = HttpAPIClient
					.requestWithPost(null, VSConfig.getUploadJavaAppIntranetUrl()
							+ "/service/update", "token=" + token + "&title="
							+ HttpAPIClient.urlEncode(title));
		} catch (WCMException e) {
			LOG.error(I18NMessage.get(XVideoMgr.class, "XVideoMgr.label1",
					"http请求失败，url是")+VSConfig.getUploadJavaAppIntranetUrl()+"/service/jobSubmit");
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * 控制指定视频文件的截取
	 */
	public boolean sendConvertCutRequest(String token) {
		// The token is posted under the name tokens; a failure is logged and yields false.
		boolean flag = false;
		try {
			flag = HttpAPIClient
					.requestWithPost(null, VSConfig
							.getUploadJavaAppIntranetUrl()
							+ "/service/jobSubmit",
							"tokens=" + token);
		} catch (WCMException e) {
			LOG.error(I18NMessage.get(XVideoMgr.class, "XVideoMgr.label1",
					"http请求失败，url是")+VSConfig.getUploadJavaAppIntranetUrl()+"/service/jobSubmit");
		}
		return flag;
	}

	/**
	 * 控制指定视频文件的编码
	*/
	private boolean sendConvertVideoRequest(String token, String title,
			String appKey, String sampleId) {
		// title, appKey and sampleId are URL-encoded and the token is sent raw.
		boolean flag = false;
		try {
			flag = HttpAPIClient
					.requestWithPost(null, VSConfig.getUploadJavaAppIntranetUrl()
							+ "/service/jobSubmit", "token=" + token
							+ "&title=" + HttpAPIClient.urlEncode(title)
							+ "&appKey=" + HttpAPIClient.urlEncode(appKey)
							+ "&sampleId="
							+ HttpAPIClient.urlEncode(sampleId));
		} catch (WCMException e) {
			LOG.error(I18NMessage.get(XVideoMgr.class, "XVideoMgr.label1",
					"http请求失败，url是")+VSConfig.getUploadJavaAppIntranetUrl()+"/service/jobSubmit");
			e.printStackTrace();
		}
		return flag;
	}
	
	/**
	 * 给MAS 发送转码请求，并返回MAS上的视频ID  
	 * @param token 
	 * @param title 
	 * @param appKey 
	 * @param sampleId
	 * @return masVid MAS视频ID
	 * @throws Exception
	 */
	public int sendConvertVideoRequestAndGetMASID(String token,String title,String appKey,String sampleId)throws Exception{
		// Remains 0 when the response carries no MASVID value.
		int vid = 0;
		String responseStr = null;	
		try{
			responseStr = HttpAPIClient.getResponseTextWithPost(VSConfig.getUploadJavaAppIntranetUrl()
					+ "/service/masJobSubmit", "token=" + token
					+ "&title=" + HttpAPIClient.urlEncode(title)
					+ "&appKey=" + HttpAPIClient.urlEncode(appKey)
					+ "&sampleId=" + HttpAPIClient.urlEncode(sampleId));
			LOG.info("request MAS job submit url is : "+VSConfig.getUploadJavaAppIntranetUrl()
					+ "/service/masJobSubmit"+"&token=" + token
					+ "&title=" + HttpAPIClient.urlEncode(title)
					+ "&appKey=" + HttpAPIClient.urlEncode(appKey)
					+ "&sampleId=" + HttpAPIClient.urlEncode(sampleId));
		}catch(WCMException e){
			LOG.error("http request error，url is:"+VSConfig.getUploadJavaAppIntranetUrl()
					+ "/service/masJobSubmit");
			// Unlike the boolean helpers, a request failure is rethrown with the original
			// exception as its cause.
			throw new WCMException("请求MAS处理视频异常",e);
		}
		if(LOG.isDebugEnabled()){
			LOG.debug("MAS responseStr is: "+responseStr);
		}
		// An empty response is treated as a failure and thrown rather than returning 0.
		if(StringUtil.isEmpty(responseStr)){
			LOG.error("request MAS JobSubmit repsonse is null, url is: "+VSConfig.getUploadJavaAppIntranetUrl() + "/service/jobSubmit");	
			throw new WCMException("请求MAS处理视频异常，MAS返回的字符串为空，请求的URL："+VSConfig.getUploadJavaAppIntranetUrl() + "/service/jobSubmit");
		}
		String masIdStr = JSONUtil.getValue(responseStr, "MASVID");
		String errInfo = JSONUtil.getValue(responseStr, "err");
		// If MASVID holds "123", vid becomes 123; a non-numeric value makes Integer.parseInt throw
		// NumberFormatException.
		if(masIdStr != null){
			vid = Integer.parseInt(masIdStr);
		}
		// Checked after parsing, so a response carrying both an id and err still throws and the id
		// is discarded.
		if(errInfo != null){
			LOG.error("request MAS JobSubmit error,detail info is: "+errInfo);
			throw new WCMException("请求MAS处理视频异常，详细信息："+errInfo);
		}
		return vid;
	}

	/**
	 * 控制指定录播视频文件的编码
	*/
	private boolean sendConvertRecordVideoRequest(String record) {
		// Posts the value under the name record instead of token.
		boolean flag = false;
		try {
			flag = HttpAPIClient
				.requestWithPost(null, VSConfig
						.getUploadJavaAppIntranetUrl()
						+ "/service/jobSubmit",
						"record=" + record);
		} catch (WCMException e) {
			LOG.error(I18NMessage.get(XVideoMgr.class, "XVideoMgr.label1",
					"http请求失败，url是")+VSConfig.getUploadJavaAppIntranetUrl()+"/service/jobSubmit");
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * 更新一个 WCMVideo
	 */
	public boolean update(XVideo xvideo) throws WCMException {
		// A null video returns false without saving anything.
		if (xvideo == null) {
			return false;
		}

		// save runs with add mode off here; insert sets it on, which is the only difference
		// between the two methods.
		xvideo.setAddMode(false);
		xvideo.save();
		
		return true;
	}

	/**
	 * 新增一个 WCMVideo
	 */
	public boolean insert(XVideo xvideo) throws WCMException {
		if (xvideo == null) {
			return false;
		}

		xvideo.setAddMode(true);
		xvideo.save();
		
		return true;
	}
	
	/**
	 * 拷贝指定文档新增视频
	 * @param _fromDocId
	 * @param _newDocId
	 * @throws WCMException 
	 */
	public boolean copyXVideo(int _fromDocId, int _newDocId) throws WCMException{		
		// 到数据库中检索出所有引用当前文档的WCMVideo记录
		List xvideos = XVideo.findXVideosByDocId(_fromDocId);
		
		// For each video of the source document the old record is marked copied and saved, then a
		// new record gets the new docId and the copied mark plus the old metadata. An empty list
		// returns true without writing anything.
		for (int i = 0; i < xvideos.size(); i++) {
			XVideo oldXVideo = (XVideo) xvideos.get(i);

			// Records handled in earlier passes stay saved, because the loop runs in no
			// transaction.
			if (oldXVideo == null)
				return false;
	
			// 更新原有视频引用属性，设置为已复制
			oldXVideo.setCopied();
			update(oldXVideo);
			
			// 新增一个WCMVideo，设置为已复制
			XVideo newXVideo = new XVideo();
			newXVideo.setDocId(_newDocId);
			newXVideo.setCopied();
			
			// 复制旧视频信息至新记录中
			copyXVideoMetadata(newXVideo, oldXVideo);
	
			// 插入新记录
			if (!insert(newXVideo))
				return false;
		}
		
		return true;
	}
	
	/**
	 * 复制视频元数据信息
	 * @param newXVideo
	 * @param oldXVideo
	 * @throws WCMException 
	 */
	public void copyXVideoMetadata(XVideo newXVideo, XVideo oldXVideo) throws WCMException {
		// Copies sixteen fields but not docId or the copied mark, which the caller sets. Sharing
		// fileName means getCopiedCount returns at least 2 for that file afterwards.
		newXVideo.setThumb(oldXVideo.getThumb());
		newXVideo.setDuration(oldXVideo.getDuration());
		newXVideo.setWidth(oldXVideo.getWidth());
		newXVideo.setHeight(oldXVideo.getHeight());
		newXVideo.setFPS(oldXVideo.getFPS());
		newXVideo.setBitrate(oldXVideo.getBitrate());
		newXVideo.setCreateType(oldXVideo.getCreateType());
		newXVideo.setConvertStatus(oldXVideo.getConvertStatus());
		newXVideo.setRefCount(oldXVideo.getRefCount());
		newXVideo.setPlayCount(oldXVideo.getPlayCount());
		newXVideo.setQuality(oldXVideo.getQuality());
		newXVideo.setSrcFileName(oldXVideo.getSrcFileName());
		newXVideo.setFileName(oldXVideo.getFileName());
		newXVideo.setThumbUrl(oldXVideo.getThumbUrl());
		newXVideo.setPlayUrl(oldXVideo.getPlayUrl());
		newXVideo.setVideoId(oldXVideo.getVideoId());
	}

	/**
	 * 获取视频点播地址
	 */
	public String getPlayURL(XVideo video) {
		return getPlayUrl(video);
	}

	/**
	 * 获取iOS全渠道的视频地址
	 */
	public String getiOSPlayURL(XVideo video) {
		// Same as the FLV variant but with .mp4 as the suffix.
		return buildHttpPlayUrl(video, ".mp4");
	}

	/**
	 * 获取HTTP方式的FLV视频地址
	 */
	public String getHttpPlayFlvURL(XVideo video) {
		return buildHttpPlayUrl(video, ".flv");
	}

	/**
	 * 构造指定后缀名的HTTP播放地址
	 *
	 * @param video
	 * @param suffix
	 * @return
	 */
	String buildHttpPlayUrl(XVideo video, String suffix) {
		// For videos/clip.avi with suffix .mp4 the result is the thumbs home URL plus
		// /videos/clip.mp4. lastIndexOf swaps only the last extension, so a.b.avi becomes a.b.mp4.
		// A name with no dot is kept unchanged and gets no suffix. A null or empty name returns
		// null.
		String fileName = video.getFileName();
		if((fileName == null) || "".equals(fileName)) {
			return null;
		} else {
			int dotPos = fileName.lastIndexOf('.');
			String relativePath = null;
			if (dotPos < 0) {
				relativePath = fileName;
			} else {
				relativePath = fileName.substring(0, dotPos) + suffix;
			}
			return (VSConfig.getThumbsHomeUrl()+ "/" + relativePath);
		}
	}

	/**
	 * 获取视频缩略图地址
	 */
	public String getThumbURL(XVideo video) {
		return getThumbUrl(video);
	}
	

	/**
	 * 查找指定文档下的所有视频
	 * @throws WCMException 
	 */
	public List findXVideos(Document document) throws WCMException {
		// 数据库中检索出所有引用当前文档的WCMVideo记录
		return XVideo.findXVideosByDocId(document.getId());
	}
	/**
	 * 删除上传失败的视频文件
	 * @param list
	 * @throws Exception 
	 * @return
	 */
	public  int deleteFailVideo(List list) throws Exception{
		// A null list returns 0 and touches no table.
		if(list == null || list.equals("")){
			return 0;
		}
		// Each prefix ends in DOCID = so the numeric id can be appended, giving for example delete
		// from WCMDOCUMENT where DOCID = 42.
		StringBuffer sql = new StringBuffer("delete");
		sql.append(" from ");
		sql.append(DB_TABLE_NAME).append(" where ")
			.append("DOCID = ");
		
		StringBuffer deleteSql = new StringBuffer("delete");
		deleteSql.append(" from ");
		deleteSql.append(DB_TABLE_NAME_CHNL).append(" where ")
			.append("DOCID = ");
		
		StringBuffer deleteSqlSP1 = new StringBuffer("delete");
		deleteSqlSP1.append(" from ");
		deleteSqlSP1.append(DB_TABLE_NAME_XVIDEO).append(" where ")
			.append("DOCID = ");
		int count = 0;
		for (int i = 0; i < list.size(); i++) {
			// Each element is converted through its string form; a non-numeric element throws
			// NumberFormatException before a connection is opened.
			int ids = new Integer(""+list.get(i)).intValue();
			try {
				// Every id gets its own connection and transaction, so its three deletes commit
				// together, while ids committed earlier stay deleted if a later one fails.
				oConn = DBManager.getDBManager().getConnection();
				oConn.setAutoCommit(false);
				oStmt = oConn.createStatement();
				oStmt.executeUpdate(sql.toString() + ids);
				oStmt.executeUpdate(deleteSql.toString() + ids);
				oStmt.executeUpdate(deleteSqlSP1.toString() + ids);
				count = count +1;
				oConn.commit();
			} catch (WCMException e) {
				oConn.rollback();
				LOG.error("ids is :" + ids + "exception is : " + e);
				throw e;
			}catch(SQLException e){
				throw e;
			}finally {
				closeResultSet(rsData);
				closeStatementAndConnection();
			}
		}
		// The number of ids whose deletes were committed.
		return count;
	}
	/**
	 * 给视频管理系统(JAVA)发请求，要求删除指定的视频文件
	 */
	public boolean sendDeleteRequest(String token) {
		// Sends a single token under the name token, whereas sendDeleteReuqest uses tokens.
		boolean flag = false;
		try {
			flag = HttpAPIClient
					.requestWithPost(null,VSConfig.getUploadJavaAppIntranetUrl()
							+ "/service/delete", "token="
							+ token);
		} catch (WCMException e) {
			LOG.error(I18NMessage.get(XVideoMgr.class, "XVideoMgr.label1",
					"http请求失败，url是")+VSConfig.getUploadJavaAppIntranetUrl()+"/service/jobSubmit");
			e.printStackTrace();
		}
		return flag;
	}	
	/**
	 * For createType 50 a playUrl that is non-null, non-empty and not the text null selects the
	 * FMS app URL, and otherwise the video root URL is used; every other type uses the FMS app
	 * URL. Only the file name is appended; the playUrl value itself never appears in the result.
	 */
	public static String getPlayUrl(XVideo video) {
		String playUrl = null;
		// 创建类型为50的视频根据播放地址是否为空来确定播放链接地址
		if(video.getCreateType()==50){
			if(video.getPlayUrl() != null && !"null".equals(video.getPlayUrl()) && !video.getPlayUrl().equals("")){
				playUrl = VSConfig.getUploadFMSAppUrl()+ "/" + video.getFileName();
			}else{
				playUrl = VSConfig.getVideoRootUrl()+ "/" + video.getFileName();
			}
		}else{
			playUrl = VSConfig.getUploadFMSAppUrl()+ "/" + video.getFileName();
		}
		return playUrl;
	}
	/**
	 * Follows the same createType 50 and playUrl test as getPlayUrl, picking between the thumbs
	 * home URL and the thumb root URL.
	 */
	public static String getThumbUrl(XVideo video) {
		String thumbUrl = null;
		// 创建类型为50的视频根据播放地址是否为空来确定缩略图链接地址
		if(video.getCreateType()==50){
			if(video.getPlayUrl() != null && !"null".equals(video.getPlayUrl()) && !video.getPlayUrl().equals("")){
				thumbUrl = VSConfig.getThumbsHomeUrl() + "/" + video.getThumb();
			}else{
				// When the root contains masvod, each /masvod is replaced by / and the thumb is
				// appended with no extra separator, so root/masvod with a.jpg gives root/a.jpg.
				if(VSConfig.getThumbRootUrl().contains("masvod")){
					//来自MAS的视频
					thumbUrl = VSConfig.getThumbRootUrl().replace("/masvod","/")
							+ video.getThumb();
				}else{
					thumbUrl = VSConfig.getThumbRootUrl() + "/" + video.getThumb();
				}
			}
		}else{
			thumbUrl = VSConfig.getThumbsHomeUrl() + "/" + video.getThumb();
		}
		return thumbUrl;
	}
	/**
	 * @param videoId 视频Id
	 * @throws Exception 
	 */
	public void deleteXvideoByVideoId(int videoId) throws Exception {
		// Deletes every document found for the video with the same three-table, per-document
		// transaction as deleteFailVideo, but keeps no count; no matching document means nothing
		// is deleted.
		List Xvideos = getDocIdsByVideoId(videoId);
		StringBuffer sql = new StringBuffer("delete");
		sql.append(" from ");
		sql.append(DB_TABLE_NAME).append(" where ").append("DOCID = ");

		StringBuffer deleteSql = new StringBuffer("delete");
		deleteSql.append(" from ");
		deleteSql.append(DB_TABLE_NAME_CHNL).append(" where ").append(
				"DOCID = ");

		StringBuffer deleteSqlSP1 = new StringBuffer("delete");
		deleteSqlSP1.append(" from ");
		deleteSqlSP1.append(DB_TABLE_NAME_XVIDEO).append(" where ").append(
				"DOCID = ");


		for (int i = 0; i < Xvideos.size(); i++) {
			int ids = new Integer(Xvideos.get(i) + "").intValue();
			try {
				oConn = DBManager.getDBManager().getConnection();
				oConn.setAutoCommit(false);
				oStmt = oConn.createStatement();
				oStmt.executeUpdate(sql.toString() + ids);
				oStmt.executeUpdate(deleteSql.toString() + ids);
				oStmt.executeUpdate(deleteSqlSP1.toString() + ids);
				oConn.commit();

			} catch (WCMException e) {
				oConn.rollback();
				LOG.error("ids is :" + ids + "exception is : " + e);
				throw e;
			} catch (SQLException e) {
				throw e;
			} finally {
				closeResultSet(rsData);
				closeStatementAndConnection();
			}
		}

	}
	/**
	 * 通过视频ID获取文档ID列表
	 * @param videoId 视频ID
	 * @return 文档ID集合
	 * @throws Exception 
	 */
	private List getDocIdsByVideoId(int videoId) throws Exception {
		// Opens documents through a filter on the video table where VIDEOID matches, using the
		// table name directly. A null result gives an empty list, and null entries are skipped.
		List docIds = new ArrayList();
		String strWhere = "VIDEOID= "+videoId;
		WCMFilter filter = new WCMFilter("XWCMVIDEO_SP2", strWhere,"");
		Documents docs = Documents.openWCMObjs(null, filter);
		if(docs == null){
			return docIds;
		}
		for (int i = 0; i < docs.size(); i++) {
			if(docs.getAt(i) == null){
				continue;
			}else{
				docIds.add(new Integer(docs.getAt(i).getId()));
			}
		}
		return docIds;
	}
}
