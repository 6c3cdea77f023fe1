/*
 * After a document save service runs, scans the submitted HTML body for div markers of embedded
 * videos and records one FckVideo link per marker. The HTML comes from the DOCHTMLCON parameter
 * through MethodContextHelper. Each marked div's vid names a video document, and that document's
 * title and its quality-0 XVideo fields are stored with the service's returned Integer id through
 * FckVideoMgr. A failure on one marker is logged and the scan moves on.
 */
package com.calbedor.components.video.ajaxservice.listener;

import com.calbedor.components.video.ajaxservice.util.MethodContextHelper;
import com.calbedor.components.video.content.FckVideo;
import com.calbedor.components.video.domain.FckVideoMgr;
import com.calbedor.components.video.persistent.XVideo;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.html.HtmlElement;
import com.calbedor.infra.util.html.HtmlElementFinder;
import com.calbedor.webframework.config.ServiceListenerConfig;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IServiceListener;

import org.apache.log4j.Logger;

/**
 * @Description 文档保存监听器.
 */
public class DocumentSaveListener implements IServiceListener
{
	private static final Logger LOG = Logger.getLogger(DocumentSaveListener.class);

	/**
	 * 当方法执行后调用
	 * 
	 * @param serviceListenerConfig
	 *            监听器配置
	 * @param methodContext
	 *            方法上下文提供类
	 * @param retObj
	 *            本方法执行后返回的对象
	 */
	public void afterServiceExecuted(ServiceListenerConfig serviceListenerConfig, MethodContext methodContext,
			Object retObj)
	{
		MethodContextHelper mch = new MethodContextHelper(methodContext);
		String strHtmlContent = mch.getDocHTMLContent();
		// A null return leaves no id to link the videos to, so nothing is recorded and the content
		// is only logged at debug level.
		if(retObj == null)
		{
			if(LOG.isDebugEnabled())
				LOG.debug(new StringBuffer("the obj parameter is null; strHtmlContent: [").append(strHtmlContent).append(
						"]").toString());
			return;
		}
		HtmlElementFinder videoFinder = new HtmlElementFinder(strHtmlContent);
		XVideo video = new XVideo();
		HtmlElement element;
		while((element = videoFinder.findNextElement("div", true)) != null)
		{
			String eDivValue = element.getAttributeValue("__fckvideo");
			// Only divs whose __fckvideo attribute equals true in any letter case, such as TRUE,
			// count as video markers; all other divs are skipped.
			if(eDivValue == null || !eDivValue.equalsIgnoreCase("true"))
				continue;
			String vidValue = element.getAttributeValue("vid");
			if(vidValue == null)
			{
				LOG.error(new StringBuffer("文档插视频的脚本标记元素没有属性vid, element是["). append(element.getName())
						.append("]").toString());
				continue;
			}
			// A vid that is not a decimal integer makes parseInt throw NumberFormatException,
			// which the WCMException handler below does not catch.
			int docid = Integer.parseInt(vidValue);
			try
			{
				Document doc = Document.findById(docid);
				video = XVideo.findByDocIdAndQuality(docid, 0);
				// retObj must be an Integer here, and the cast unboxes it to become the new
				// record's id.
				insert((Integer)retObj, docid, doc.getTitle(), video.getFileName(), video.getSrcFileName(), video.getThumb(),
						video.getCreateType());
			}
			catch (WCMException e)
			{
				// Logging the error instead of rethrowing it lets the remaining markers still be
				// saved.
				LOG.error("保存文档插视频对象失败, docid=" + docid, e);
			}
		}
	}

	/**
	 * 文档插视频关联对象FckVideo新增
	 * @param id
	 *            int 服务执行后返回的ID
	 * @param docid
	 *            int 视频文档ID
	 * @param docTitle
	 *            String 视频文档标题
	 * @param fileName
	 *            String 视频文件名称
	 * @param srcFileName
	 *            String 视频源文件名称
	 * @param videoThumName
	 *            String 视频缩略图名称
	 * @param videoType
	 *            int 视频创建类型
	 * @throws WCMException
	 */
	private static void insert(int id, int docid, String docTitle, String fileName, String srcFileName,
				String videoThumName, int videoType) throws WCMException
	{
		FckVideo fckVideo = new FckVideo(id, docid, docTitle, fileName, srcFileName, videoThumName, videoType);
		FckVideoMgr fckVideoMgr = new FckVideoMgr();
		fckVideoMgr.insert(fckVideo);
	}
}
