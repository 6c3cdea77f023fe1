/*
 * Queues a republish task for every document created in the calendar year nYear whose DocId is
 * greater than nStartDocId, whose DocStatus is 10 and whose DocChannel is positive, handling them
 * in DocId order. It first reports to the JSP output how many documents were found and how long
 * the query took. It then hands each document to the publish server, writing periodic progress
 * lines to the output. Session attributes hold the latest start, end and progress messages and the
 * id of the last document handled.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.DebugTimer;
import com.calbedor.infra.util.database.DBType;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;

public class DocumentsTemp {
	public void publishDocuments(HttpSession session,JspWriter out,int nYear,int nStartDocId) throws Exception{
		DBType dbType = DBManager.getDBManager().getDBType();
	    
		// 获得当年起始时间和结束时间
		String sStartDate = nYear + "-01-01 00:00:00";
		// The year bounds are turned into the database's own date expression and joined into the
		// where text, not bound as parameters, so both ends are inclusive: from "<nYear>-01-01
		// 00:00:00" to "<nYear>-12-31 23:59:59".
		sStartDate = dbType.sqlDate(sStartDate);
		
		String sEndDate = nYear + "-12-31 23:59:59";
		sEndDate = dbType.sqlDate(sEndDate);
		
	    String sWhere = "DocId>? and DocStatus=? and CrTime>=" + sStartDate + " and CrTime<=" + sEndDate + " and DocChannel>0";
		WCMFilter filter = new WCMFilter("", sWhere, "DocId");
		// The search values fill the ? placeholders in order: first the exclusive DocId lower
		// bound, then the DocStatus value 10.
		filter.addSearchValues(nStartDocId);
		filter.addSearchValues(10);
		
		DebugTimer timer = new DebugTimer();
		timer.start();
		Documents documents = Documents.openWCMObjs(null, filter);
	    timer.stop();

		String sInfo = CMyDateTime.now() + ": 【" + nYear + "】年共有【" + documents.size() + "】篇文档需要进行重新发布！查询耗时【" + timer.getTime() + "】毫秒";
		out.println(sInfo + "<BR>");
		out.flush();
		
		session.setAttribute("ForcePublishTitle",sInfo);
	    
	    // The same timer is restarted so that the final message reports the time spent in the
	    // publishing loop.
	    timer.start();
	    PublishServer oPublishServer = PublishServer.getInstance();
	    
	    for(int i = 0, nSize = documents.size(), nCount = 1; i < nSize; i++, nCount++){
	    	Document document = (Document)documents.getAt(i);
	    	if(document == null){
	    		continue;
	    	}
	    	
	    	// 创建文档发布任务
	    	String sSingleInfo = CMyDateTime.now() + ": 正在创建" + document + "发布任务.......";
	    	session.setAttribute("ForcePublishDocumentStart",sSingleInfo);
		    try {
		    	// Any Throwable from building the element or queuing it is caught for this
		    	// document only, so one failure is recorded in ForcePublishDocumentEnd and the
		    	// loop moves on.
		    	IPublishContent content = (IPublishContent)PublishElementFactory.makeElementFrom(document);
		    	// The element's folder is set to the document's original home before queuing, so
		    	// the task is published under that folder.
		    	content.setFolder(content.getOriginalHome());
			    oPublishServer.publishContent(content, 8);
			    sSingleInfo = CMyDateTime.now() + ": 创建" + document + "发布任务成功！";
		    	session.setAttribute("ForcePublishDocumentEnd",sSingleInfo);
		    } catch (Throwable e) {
		    	e.printStackTrace();
			    sSingleInfo = CMyDateTime.now() + ": 创建" + document + "发布任务失败！" + e;
		    	session.setAttribute("ForcePublishDocumentEnd",sSingleInfo);
		    }
		    
	    	// nCount starts at 1 and is reset to 0 after each report. The first line is written
	    	// after 100 documents and later ones at roughly the same interval.
	    	if(nCount >= 100){
	    		out.println(CMyDateTime.now() + ": 已经发布了【" + (i+1) + "】篇文档！<BR>");
	    		nCount = 0;
	    	}
	    	session.setAttribute("CurrForcePublishInfo",CMyDateTime.now() + ": 已经发布了【" + (i+1) +"】篇文档！");
	    	Integer iValue = new Integer(document.getId());
	    	session.setAttribute("CurrForcePublishDocumentId",iValue);
	    }
	    timer.stop();
	    
        sInfo = CMyDateTime.now() + ": 发布完成！耗时【" + timer.getTime() + "】毫秒";
		out.println(sInfo + "<BR>");
    	session.setAttribute("CurrForcePublishInfo",sInfo);
	}
}
