/*
 * Creates publish tasks in bulk for one year's documents, writing progress lines to a JSP writer
 * and progress state into the HTTP session. It queries the matching documents once, then builds a
 * publish element per document and hands it to the publish server. Start, end and running count
 * are stored in session attributes, so another request can read them while the loop runs.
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
	
	public void publishDocuments(HttpSession session, JspWriter out, int nYear, int nStartDocId) throws Exception {
		DBType dbType = DBManager.getDBManager().getDBType();
		// Year bounds are inclusive, from Jan 1 00:00:00 to Dec 31 23:59:59, and sqlDate turns
		// them into database-specific date literals placed straight into the where clause; the id
		// and status are bound as parameters.
		String sStartDate = nYear + "-01-01 00:00:00";
		sStartDate = dbType.sqlDate(sStartDate);
		String sEndDate = nYear + "-12-31 23:59:59";
		sEndDate = dbType.sqlDate(sEndDate);
		String sWhere = "DocId>? and DocStatus=? and CrTime>="+sStartDate+" and CrTime<="+sEndDate + " and DocChannel>0";
		// Ordered by DocId with a strict greater-than, so passing the last id stored in
		// CurrForcePublishDocumentId as nStartDocId continues with the next document.
		WCMFilter filter = new WCMFilter("", sWhere, "DocId");
		filter.addSearchValues(nStartDocId);
		filter.addSearchValues(10);
		DebugTimer timer = new DebugTimer();
		timer.start();
		Documents documents = Documents.openWCMObjs(null, filter);
		timer.stop();
		String sInfo = CMyDateTime.now()+": 【"+nYear+"】年共有【"+documents.size()+"】篇文档需要进行重新发布！查询耗时【"+timer.getTime()+"】毫秒";
		out.println(sInfo+"<BR>");
		out.flush();
		session.setAttribute("ForcePublishTitle", sInfo);
		timer.start();
		PublishServer oPublishServer = PublishServer.getInstance();
		for( int i=0,nSize=documents.size(),nCount=1;i<nSize;i++,nCount++) {
			Document document = (Document)documents.getAt(i);
			if(document != null) {
				{
					String sSingleInfo = CMyDateTime.now()+": 正在创建"+document+"发布任务.......";
					session.setAttribute("ForcePublishDocumentStart", sSingleInfo);
					// Each failure is caught, printed and recorded in the session, and the loop
					// moves on to the next document.
					try {
						IPublishContent content = (IPublishContent) PublishElementFactory.makeElementFrom(document);
						content.setFolder(content.getOriginalHome());
						oPublishServer.publishContent(content, 8);
						sSingleInfo = CMyDateTime.now()+": 创建"+document+"发布任务成功！";
						session.setAttribute("ForcePublishDocumentEnd", sSingleInfo);
					} catch (Throwable e) {
						e.printStackTrace();
						sSingleInfo = CMyDateTime.now()+": 创建"+document+"发布任务失败！"+e;
						session.setAttribute("ForcePublishDocumentEnd", sSingleInfo);
					}//endtry
				}
				// nCount starts at 1 and resets to 0 here, so a line is printed after documents
				// 100, 200 and so on; null entries still advance the count.
				if(nCount >= 100) {
					out.println(CMyDateTime.now()+": 已经发布了【"+(i+1)+"】篇文档！<BR>");
					nCount = 0;
				}//endif
				session.setAttribute("CurrForcePublishInfo", CMyDateTime.now()+": 已经发布了【"+(i+1)+"】篇文档！");
				Integer iValue = new Integer(document.getId());
				session.setAttribute("CurrForcePublishDocumentId", iValue);
			}//endif
		}//endfor
		timer.stop();
		sInfo = CMyDateTime.now()+": 发布完成！耗时【"+timer.getTime()+"】毫秒";
		out.println(sInfo+"<BR>");
		session.setAttribute("CurrForcePublishInfo", sInfo);
	}//endf
}
