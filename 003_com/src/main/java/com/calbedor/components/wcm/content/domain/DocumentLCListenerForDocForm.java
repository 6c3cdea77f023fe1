/*
 * Lifecycle listener that fills in a document's DOCFORM when it is added or modified without one.
 * The site type decides first: type 1 gives 2 and type 2 gives 4. Otherwise the document type
 * decides: 40 uses the file name's extension, 20 uses the HTML body, and any other type gives 1.
 * The result is set on the object with refreshProperty and written by raw UPDATEs to both
 * WCMCHNLDOC and WCMDOCUMENT. Add reads the current properties; modify reads the new ones (type,
 * file name, HTML).
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.cms.content.HTMLContent;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnAdd;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.html.HtmlElement;
import com.calbedor.infra.util.html.HtmlElementFinder;

import org.apache.log4j.Logger;

public class DocumentLCListenerForDocForm implements IObjectLCListenerOnAdd, IObjectLCListenerOnModify {
	/**
	 * Log output from this listener goes under the DocumentLCListenerForRelDocs category.
	 */
	private static Logger logger = Logger.getLogger(DocumentLCListenerForRelDocs.class);
	
	public void notifyOnAddObj(BaseObj baseObj) throws WCMException {
		if(!(baseObj instanceof Document)) {
			logger.error("Listener["+getClass()+I18NMessage.get(DocumentLCListenerForDocForm.class,
					"DocumentLCListenerForDocForm.label1", "]不能监听对象[")+baseObj.getClass()
					+I18NMessage.get(DocumentLCListenerForDocForm.class,
					"DocumentLCListenerForDocForm.label2", "]的新增！"));
			return;
		}

		Document doc = (Document)baseObj;
		
		//如果文档形式的值没设置的话，对其进行赋值
		if ( doc.getPropertyAsInt("DOCFORM", 0) == 0 ) {
			int newDocForm = resetDocForm4Add(doc);
			doc.refreshProperty("DOCFORM", newDocForm);
			updateSQL(newDocForm, doc.getId());
		}		
	}
	
	/**
	 * 计算新增文档的文档形式值.
	 * 
	 * @param doc
	 * @return
	 * @throws WCMException
	 */
	private int resetDocForm4Add(Document doc) throws WCMException  {
		int docForm = getDocFormBySite(doc);	
		if(docForm != 0) return docForm;
		
		int type = doc.getType();		
		
		if ( type == 40 ) {
			String sFileName = doc.getPropertyAsString("DOCFILENAME");
			docForm = analyzeExt(sFileName);
		} else 	if ( type == 20 ) {
			String html = doc.getHtmlContent();
			docForm = analyzeDocForm(html);			
		} else {
			docForm = 1;
		}
		
		return docForm;
	}
	
	/**
	 * 根据文档所在站点的类型取文档形式值, 无对应值时返回0.
	 * 
	 * @param doc
	 * @return
	 * @throws WCMException
	 */
	private int getDocFormBySite(Document doc) throws WCMException  {
		// 0 means "no site-based value" and makes the caller fall back to the document type.
		int docForm = 0;
		
		//根据站点类型设置文档形式值
		Channel channel = doc.getChannel();
		if(channel == null) return docForm;
		WebSite site = channel.getSite();
		if(site == null) return docForm;
		
		switch (site.getType()) {
		case 1:
			docForm = 2;
			break;
		case 2:
			docForm = 4;
			break;
		default:
			break;
		}
		
		return docForm;
	}
	
	/**
	 * 更新数据库中的文档形式值.
	 * 
	 * @param docForm
	 * @param docId
	 * @throws WCMException
	 */
	private void updateSQL(int docForm, int docId) throws WCMException {
		String[] sSqls = new String[2];
		// The values are ints and are concatenated into the SQL; both statements are passed in one
		// sqlExecuteUpdate call.
		sSqls[0] = "UPDATE WCMCHNLDOC SET DocForm=" + docForm + " WHERE DocId=" + docId;
		sSqls[1] = "UPDATE WCMDOCUMENT SET DocForm=" + docForm + " WHERE DocId=" + docId;
	
		DBManager.getDBManager()
			.sqlExecuteUpdate(sSqls);
	}

	/**
	 * 根据文件后缀名判断文档形式值.
	 * 
	 * @param sFileName
	 * @return
	 */
	private int analyzeExt(String sFileName) {
		if (CMyString.isEmpty(sFileName)) {
			return 1;
		}
		// Groups map by index to forms 2, 3 and 4, and the first group containing a match wins.
		// Matching is a case-sensitive substring test on ".ext" anywhere in the name. Example:
		// "movie.rmvb" contains ".rm" from the audio group and returns 3; "PHOTO.JPG" matches
		// nothing and returns 1.
		String[] exts = { "jpg,jpeg,gif,png,bmp",
				"wav,mid,midi,mp3,mpa,mp2,ra,ram,rm,wma",
				"asf,avi,mpg,mpeg,mpe,mov,rm,rmvb,wmv,swf,flv,mp4,f4v" };
		int[] expForm = { 2, 3, 4 };
		
		for (int j=0, iLen=exts.length; j<iLen; j++) {
			for (int i=0; i<exts[j].split(",").length; i++) {
				// 看文件名中是否含有指定后缀名，如果有返回文档form值
				if(sFileName.indexOf("." + exts[j].split(",")[i]) >= 0)
					return expForm[j];
			}
		}
		return 1;
	}	
	
	/**
	 * 根据HTML正文内容判断文档形式值.
	 * 
	 * @param html
	 * @return
	 */
	private int analyzeDocForm(String html) throws WCMException {
		// Checks in order: an EMBED src is judged by its extension, even when that returns 1. A
		// first script whose src contains swfobject.js returns 4. Any IMG gives 2, and otherwise
		// 1. Parser errors are rethrown as WCMException 1100.
		if (CMyString.isEmpty(html)) {
			return 1;
		}
		HtmlElement element = null;
		HtmlElementFinder finder = null;
		
		try
		{
			finder = new HtmlElementFinder(html);
			// 优先检查flash
			element = finder.findNextElement("EMBED", false);
			if(element!= null){
				String src = element.getAttributeValue("src");
				if(!CMyString.isEmpty(src)) return analyzeExt(src);
			}
			
			//flash的另一种嵌入方式
			finder.setPosition(0);
			element = finder.findNextElement("script", false);
			if(element!= null){
				String src = element.getAttributeValue("src");
				if(!CMyString.isEmpty(src)){
					if (src.toLowerCase().indexOf("swfobject.js") >= 0) {
						return 4;
					}
				}
			}

			
			// 查看是否有图片
			finder.setPosition(0);
			element = finder.findNextElement("IMG", false);
			if (element == null) {
				return 1;
			}			
		}		
		catch(Exception e)
		{
			throw new WCMException(1100, 
					I18NMessage.get(HTMLContent.class, "HTMLContent.label112",
									"解析文档所属关系发生错误!"), e);
		}
		
		return 2;
	}

	public void notifyOnModifyObj(BaseObj baseObj, int updatedStatus)
			throws WCMException {
		if(!(baseObj instanceof Document)) {
			logger.error("Listener["+getClass()+I18NMessage.get(DocumentLCListenerForDocForm.class,
					"DocumentLCListenerForDocForm.label1", "]不能监听对象[")+baseObj.getClass()
					+I18NMessage.get(DocumentLCListenerForDocForm.class,
					"DocumentLCListenerForDocForm.label3", "]的修改！"));
			return;
		}
		
		//修改后文档形式值未设置时重新计算
		if ( baseObj.getNewPropertyAsInt("DOCFORM", 0) == 0 ) {
			Document doc = (Document)baseObj;
			int newDocForm = resetDocForm4Mod(doc);
			doc.refreshProperty("DOCFORM", newDocForm);
			updateSQL(newDocForm, doc.getId());
		}
	}
	
	/**
	 * 计算修改后文档的文档形式值.
	 * 
	 * @param doc
	 * @return
	 * @throws WCMException
	 */
	private int resetDocForm4Mod(Document doc) throws WCMException {
		// The site check reads the document's channel, while type, file name and HTML come from
		// the new property values.
		int docForm = getDocFormBySite(doc);	
		if(docForm != 0) return docForm;
				
		int type = doc.getNewPropertyAsInt("DOCTYPE", 0);
		if ( type == 40 ) {
			String sFileName = doc.getNewPropertyAsString("DOCFILENAME");
			docForm = analyzeExt(sFileName);
		} else if ( type == 20 ) {
			String html = doc.getNewPropertyAsString("DOCHTMLCON");			
			docForm = analyzeDocForm(html);
		} else {
			docForm = 1;
		}
		
		return docForm;
	}
}
