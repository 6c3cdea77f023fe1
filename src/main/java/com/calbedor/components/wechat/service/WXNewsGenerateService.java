/*
 * Turns a comma-separated list of ChnlDoc record ids into an articles JSON list for WeChat
 * messages. Each article carries its title, HTML content, abstract, published URL, first picture
 * and author. The JSON is wrapped as JSONP when a valid callback name is supplied.
 */
package com.calbedor.components.wechat.service;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.wcm.content.domain.AppendixMgr;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.Appendixes;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class WXNewsGenerateService implements ISelfDefinedServiceProvider{

	private static Logger log = Logger
			.getLogger(WXNewsGenerateService.class);

	public String queryByRecIds(MethodContext context) throws Exception{
		ChnlDoc chnlDoc;
		AppendixMgr mgr = (AppendixMgr) DreamFactory.createObjectById("AppendixMgr");
		PublishPathCompass compass = new PublishPathCompass();
		String callback = null;
		String recIdsStr = context.getValue("recIds");
		// Integer.parseInt throws on an empty or non-numeric id, so one bad entry fails the whole
		// request before any output is built.
		String[] recIdsArr = recIdsStr.split(",");
		List chnlDocs = new ArrayList();
		for (int i = 0; i < recIdsArr.length; i++) {
			String recId= recIdsArr[i];
			chnlDoc = ChnlDoc.findById(Integer.parseInt(recId));
			chnlDocs.add(chnlDoc);
		}
		StringBuilder sB = new StringBuilder();
		sB.append("{\"articles\":[");
		for (int i = 0; i < chnlDocs.size(); i++) {
			chnlDoc = (ChnlDoc) chnlDocs.get(i);
			Document doc = chnlDoc.getDocument();
			// Title, content and description are URL-encoded as UTF-8; url, picurl and author are
			// appended as they are.
			sB.append("{\"title\":\"").append(URLEncoder.encode(doc.getTitle(),"utf-8"));
			sB.append("\",\"content\":\"").append(URLEncoder.encode(doc.getHtmlContent(),"utf-8"));
			sB.append("\",\"description\":\"").append(URLEncoder.encode(doc.getAbstract(),"utf-8"));
			sB.append("\",\"url\":\"").append(doc.getPubURL());
			sB.append("\",\"picurl\":\"");
			// Only the first appendix returned for flag 20 is used, prefixed with the document's
			// absolute HTTP publish path; picurl stays empty when there is none.
			Appendixes appendixes = mgr.getAppendixes(doc, 20);
			// 获取发布路径，前面拼接HTTP地址
			if(appendixes.size() > 0){
				// 只取第一张图片
				Appendix appendix = (Appendix) appendixes.getAt(0);
				IPublishContent content = (IPublishContent) PublishElementFactory.lookupElement(Document.OBJ_TYPE, doc.getId());
				sB.append(compass.getAbsoluteHttpPath(content)+appendix.getFile());
			}else {
				sB.append("");
			}
			sB.append("\",\"author\":\"").append(doc.getCrUserName());
			sB.append("\"},");
		}
		// The trailing comma is removed only when there is at least one article, so an empty list
		// yields {"articles":[]}.
		if(chnlDocs.size() > 0){
			sB.deleteCharAt(sB.length()-1);
		}
		sB.append("]}");
		callback = context.getValue("callback");
		// 回调名只允许标识符字符，防止脚本注入
		if(!CMyString.isEmpty(callback) && callback.matches("[\\w.$]+")){
			return callback + "(" + sB.toString() + ")";
		}else {
			return sB.toString();
		}
	}

}
