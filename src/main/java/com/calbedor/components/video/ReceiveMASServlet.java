/*
 * Accepts HTTP pushes from a MAS video server and mirrors them into the content system. service
 * first checks the XML pushInfo parameter, and if it holds a time element, writes that element's
 * text back and stops. Otherwise the event parameter selects receive for CREATE or delete for
 * DELETE. Both set up the context with user 1, reject callers whose address differs from the
 * configured MAS IP, and reply with JSON state and reponseInfo. receive creates a document in the
 * configured channel and inserts a linked video record; delete removes the record by videoId.
 */
package com.calbedor.components.video;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.JSONHelper;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.video.domain.WCMContextHelper;
import com.calbedor.components.video.domain.XVideoMgr;
import com.calbedor.components.video.persistent.XVideo;
import com.calbedor.components.video.util.SimpleConsoleLogger;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.dev4.util.JSONUtil;
import com.calbedor.webframework.controler.JSPRequestProcessor;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.jfree.util.Log;
import org.json.JSONObject;

/**
 * @ClassName: ReceiveMASServlet.java
 * @Description: 接收TRS MAS推送的视频创建与删除事件
 */
@SuppressWarnings({ "unused", "rawtypes" })
public class ReceiveMASServlet extends HttpServlet {
	
	private static final long serialVersionUID = 1L;
	private static final Logger LOG = Logger.getLogger(ReceiveMASServlet.class);
	/**
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	 protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		    String event = request.getParameter("event");
		    String pushInfo = request.getParameter("pushInfo");
		    LOG.info("push event: " + event);
	        LOG.info("push pushInfo: " + pushInfo);
	        if(pushInfo != null){
	        	// When the parsed XML has a time element, its text makes up the whole response and
	        	// no event is processed.
	        	Element root = SimpleConsoleLogger.parserXml(pushInfo);
	        	if((root.element("time") != null) || ("time".equals(root.element("time")))){
	        		try {
	        			response.getWriter().append(root.element("time").getText());
	        			response.getWriter().close();
	        		} catch (IOException e) {
	        			LOG.error("parse pushInfo error",e);
	        		}
	        		return;
	        	}
	        }

			// A CREATE that throws is logged and answered with a fail JSON.
			if(event.equals("CREATE")){
				try{
					this.receive(request, response);
				}catch(Exception e){
					LOG.error("parse CREATE event error",e);
					response.getWriter().print("{\"state\":\"fail\",\"reponseInfo\":\"save fail\"}");
				}
			}
			// A DELETE that throws out of delete is only logged here, so the reply may have no
			// body.
			if(event.equals("DELETE")){
				try{
					this.delete(request, response);
				}catch(Exception e){
					LOG.error("parse DELETE event error",e);
				}
			}
	}
	
	/**
	 * 删除视频
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	private void delete(HttpServletRequest request, HttpServletResponse response) throws Exception{
		// Sets up the context with the user whose id is 1 before any data access.
		ContextHelper.initContext(User.findById(1));
		JSONObject json = new JSONObject();
		String ip = request.getRemoteAddr();
		// Only a caller whose trimmed remote address equals the trimmed configured MAS IP gets
		// past this check; any other caller receives a fail JSON naming its address, and the
		// writer is closed.
		if ( !(ip.trim().equals(VSConfig.getMASIP().trim())) ) {
			try {
				json.put("state", "fail");
				json.put("reponseInfo", "Illegal push IP address[" + ip.trim() + "]");
			} catch (Exception e) {
				LOG.error("receiveMAS fail",e);
				response.getWriter().print(JSONHelper.toJSON(e, ip, 0));
			}
			response.getWriter().print(json.toString());
			LOG.info("Illegal push IP address["+ ip.trim()+ "]");
			response.getWriter().close();
			return;
		}
		// Here videoId comes from a plain request parameter, while receive reads it from the video
		// JSON. A missing or non-numeric value throws NumberFormatException out to service, which
		// only logs it.
		int videoId = Integer.parseInt(request.getParameter("videoId"));
		XVideoMgr xVideoMgr = new XVideoMgr();
		try {
			xVideoMgr.deleteXvideoByVideoId(videoId);
			json.put("state", "success");
			json.put("reponseInfo", "delete successful");
			response.getWriter().print(json.toString());
		} catch (Exception e) {
			LOG.error("failed to delete video,videoId is :" + videoId,e);
			json.put("state", "fail");
			json.put("reponseInfo", "delete failed");
			response.getWriter().print(json.toString());
		}
	}
	
	/**
	 * 插入视频
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	private void receive(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ContextHelper.initContext(User.findById(1));
		// Set before the address check, so rejections also carry this header.
		response.setHeader("x-mas", VSConfig.getVersion().getReleaseInfo());
		String video = request.getParameter("video");  
		LOG.info("push video jsonStr: " + video);
		String ip = request.getRemoteAddr();
        JSONObject json = new JSONObject();
        if ( !(ip.trim().equals(VSConfig.getMASIP().trim())) ) {
            try {
            	json.put("state", "fail");
            	json.put("reponseInfo", "Illegal push IP address[" + ip.trim() + "]");
            } catch (Exception e) {
            	LOG.error("receiveMAS fail",e);
                response.getWriter().print(JSONHelper.toJSON(e, ip, 0));
            }
            response.getWriter().print(json.toString());
            LOG.info("Illegal push IP address["+ ip.trim()+ "]");
            response.getWriter().close();
            return;
        }
        // Without a configured channel no document can be filed, so the push is refused before
        // anything is saved.
        if(VSConfig.getChnId() == null){
        	try {
            	json.put("state", "fail");
            	json.put("reponseInfo", "No receive channel ID");
            } catch (Exception e) {
            	LOG.error("receiveMAS fail",e);
                response.getWriter().print(JSONHelper.toJSON(e, ip, 0));
            }
            response.getWriter().print(json.toString());
            LOG.info("push chnId is null: " + json);
            response.getWriter().close();
            return;
        }
		if (video != null) {
			// The id, title, play URL and thumbnail URL come from the video JSON string; the size,
			// rate and path values come from separate request parameters.
			int videoId = Integer.parseInt(JSONUtil.getValue(video, "videoId"));
			String docTitle = JSONUtil.getValue(video, "videoTitle");
		    

			XVideo xvideo = new XVideo();
			Document document = new Document();
			XVideoMgr xvideoMgr = WCMContextHelper.getXVideoMgr();
			DocumentMgr m_oDocumentMgr=(DocumentMgr)DreamFactory.createObjectById("DocumentMgr");
			// These numbers are parsed before the document is created, so a missing or non-numeric
			// one aborts the push with nothing saved, and service then sends the fail reply.
			xvideo.setDuration(Integer.parseInt(request.getParameter("duration")));
			xvideo.setWidth(Integer.parseInt(request.getParameter("width")));
			xvideo.setHeight(Integer.parseInt(request.getParameter("height")));
			xvideo.setFPS(Integer.parseInt(request.getParameter("fps")));
			xvideo.setBitrate(Integer.parseInt(request.getParameter("bitrate")));
			JSPRequestProcessor processor = new JSPRequestProcessor(request, response);
			// Parameters for the wcm6_document save handler: object id 0, the configured channel,
			// the pushed title and a fixed body text. The handler returns the new document's id as
			// an Integer.
			HashMap parameters = new HashMap();
			parameters.put("objectid", "0");
			String value=String.valueOf(VSConfig.getChnId());
			parameters.put("channelid", value);
			parameters.put("docTitle", docTitle);
			parameters.put("docContent","111");
			Integer nDocId = (Integer) processor.excute("wcm6_document", "save",
					parameters);
			// The new document is fetched by that id and saved again through DocumentMgr before
			// its id links the video record.
			document = Document.findById(nDocId.intValue());
			m_oDocumentMgr.save(document);
			
			xvideo.setDocId(document.getId());
			xvideo.setSrcFileName(request.getParameter("sorVideoName"));
			xvideo.setThumb(request.getParameter("thumbSubPath"));
			xvideo.setPlayUrl(JSONUtil.getValue(video, "playUrl"));
			xvideo.setThumbUrl(JSONUtil.getValue(video, "thumbUrl"));
			xvideo.setVideoId(videoId);
			// 创建方式：MAS推送
			xvideo.setCreateType(50);
			xvideo.setFileName(request.getParameter("videoSubPath"));
			xvideo.setConvertStatus(1);
			xvideo.setQuality(0);
			// Inserts the record and clears the context set up at the start, then replies success.
			xvideoMgr.insert(xvideo);
			ContextHelper.clear();
			
			try {
				json.put("state", "success");
				json.put("reponseInfo", "push success");
			} catch (Exception e) {
				LOG.error("pushReponse error: "+ e);
			}
			Log.info("save video successful,videoId is"+xvideo.getVideoId());
			Log.info("save video successful,json is"+json);
			response.getWriter().print(json.toString());
			response.getWriter().close();
		}else{
			try {
				json.put("state", "fail");
				json.put("reponseInfo", "save fail");
			} catch (Exception e) {
				LOG.error("save failed",e);
			}
			LOG.warn("save failed");
			response.getWriter().print(json.toString());
			response.getWriter().close();
		}
	}
}
