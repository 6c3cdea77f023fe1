/*
 * Works out a document's DocForm code when a document is added or when its DOCFORM is reset to 0,
 * and writes that code to both the document table and the channel-document table. Both entry
 * points first let the site decide through getDocFormBySite. If the site does not decide, they
 * fall back on the document type: type 40 is classified by its file name's extension, type 20 by
 * the elements in its HTML body, and any other type gets 1. The add path reads the stored
 * properties, the modify path reads the pending new values, and both then refresh the object and
 * run updateSQL.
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

/**
 * <p>
 * Title: 文档的监听器类(处理文档类型)
 * </p>
 * <p>
 * Description: 文档的监听器类(处理文档类型)
 * </p>
 * 
 */
public class DocumentLCListenerForDocForm implements IObjectLCListenerOnAdd,
		IObjectLCListenerOnModify {
	private static Logger logger = Logger.getLogger(DocumentLCListenerForRelDocs.class);
	
    public DocumentLCListenerForDocForm() {
    }

    /**
     * 按照新增方式来设置文档类型
     * 
     * @param oDocument
     *            Document
     * @return int
     */
    private int resetDocForm4Add(Document oDocument) throws WCMException {
       // 是否根据站点来设置文档类型
       int iDocForm = getDocFormBySite(oDocument);
       // The site decides first, and a non-zero code from getDocFormBySite is returned without
       // looking at the content; otherwise, for example, a type 40 document named "clip.flv" gets
       // 4 through analyzeExt, and any type other than 40 or 20 gets 1.
       if (iDocForm != 0)
          return iDocForm;
       int iDocType = oDocument.getType();
       if (iDocType == 40) {
           iDocForm = this.analyzeExt(oDocument.getPropertyAsString("DOCFILENAME"));
       } else if (iDocType == 20) {
           String docHtmlCon = oDocument.getHtmlContent();
           iDocForm = this.analyzeDocForm(docHtmlCon);
       } else {
           iDocForm = 1;
       }
       return iDocForm;
    }

    /**
     * 根据文档所属站点的类型确定文档类型，不需要按站点确定时返回0
     * 
     * @param oDocument
     * @return
     * @throws WCMException
     */
    private int getDocFormBySite(Document oDocument) throws WCMException {
       // Zero means the site has no say: a document with no channel, or a channel with no site,
       // falls back to content-based detection in the caller.
       Channel channel = oDocument.getChannel();
       if (channel == null)
           return 0;
       WebSite site = channel.getSite();
       if (site == null)
           return 0;
       int siteType = site.getType();
       // Site type 1 forces form 2 and site type 2 forces form 4, the same codes analyzeExt gives
       // image and video files; every other site type returns 0.
       switch (siteType) {
       case 1:
          return 2;
       case 2:
          return 4;
       default:
          return 0;
       }
    }

    /**
     * 更新DocForm字段
     * 
     * @param newDocForm
     *            int
     * @param docId
     *            int
     * @throws WCMException
     */
    private void updateSQL(int newDocForm, int docId) throws WCMException 
    {
    	String sTableName = "WCMCHNLDOC";
    	// Both statements set the same DocForm for the same DocId, one on WCMCHNLDOC and one on
    	// WCMDOCUMENT, so the two tables stay in step; both values are ints and are placed
    	// straight into the SQL text.
    	String sSQL = "UPDATE "+ sTableName +" SET DocForm="+newDocForm+" WHERE DocId="+docId;
        String[] sqls = new String[2];
        sqls[0] = sSQL;
        sqls[1] = "UPDATE WCMDOCUMENT SET DocForm="+newDocForm+" WHERE DocId="+docId;
        
		// The two statements are handed to the database manager together in a single call.
		DBManager.getDBManager().sqlExecuteUpdate(sqls);
	}

    /**
     * 根据文件扩展名判断图片、音频和视频等文档类型，其余为文本类型
     * 
     * @param filename
     *            String
     * @return int
     */
    private int analyzeExt(String filename) {
        // A null or empty name is treated as plain text, form 1.
        if (CMyString.isEmpty(filename))
            return 1;
        // Order matters: "rm" appears in both the audio and the video lists, and the audio match
        // is found first, so ".rm" yields 3; ".rm" inside ".rmvb" is not taken as audio.
        String name = filename.toLowerCase();
        // The lists are checked in the order image, audio, video and map to forms 2, 3 and 4
        // through the parallel docForms array, so both arrays must keep the same length and order;
        // matching uses indexOf, so an extension anywhere in the name counts, and "a.jpg.mp3"
        // returns 2 because the image list comes first.
        String[] imgExts = new String[] { "jpg,jpeg,gif,png,bmp",
                "wav,mid,midi,mp3,mpa,mp2,ra,ram,rm,wma",
                "asf,avi,mpg,mpeg,mpe,mov,rm,rmvb,wmv,swf,flv,mp4,f4v" };
        int[] docForms = new int[] { 2, 3, 4 };
        for (int i = 0; i < imgExts.length; i++) {
            for (int j = 0; j < imgExts[i].split(",").length; j++) {
                String ext = "." + imgExts[i].split(",")[j];
                // Example: for "movie.rmvb", this guard rejects the audio ".rm" entry and also the
                // video ".rm" entry, and ".rmvb" then matches, giving 4.
                if (name.indexOf(ext) >= 0
                        && !(ext.equals(".rm") && name.indexOf(".rmvb") >= 0))
                    return docForms[i];
            }
        }
        // No known extension was found, so the file is treated as text.
        return 1;
    }

    /**
     * 根据HTML正文中的EMBED、script和IMG元素判断文档类型
     * 
     * @param docHtmlCon
     *            String
     * @return int
     * @throws WCMException
     */
    private int analyzeDocForm(String docHtmlCon) throws WCMException {
        // An empty body is text, form 1, and no parsing is done.
        if (CMyString.isEmpty(docHtmlCon))
            return 1;

        HtmlElementFinder parser = null;
        HtmlElement element = null;
        String xmlPath = null;
        try {
            parser = new HtmlElementFinder(docHtmlCon);
            // Only the first EMBED is examined, and when it has a src its extension alone decides
            // the result, even 1 for an unknown extension, so the script and IMG checks are not
            // reached.
            element = parser.findNextElement("EMBED", false);

            if (element != null) {
                // 按EMBED的src扩展名判断
                xmlPath = element.getAttributeValue("src");
                if (!CMyString.isEmpty(xmlPath))
                    return this.analyzeExt(xmlPath);
            }
            // Each search rewinds the finder to the start, so the script and IMG lookups scan the
            // whole body rather than continuing from where the EMBED search stopped.
            parser.setPosition(0);
            element = parser.findNextElement("script", false);
            if (element != null) {
                xmlPath = element.getAttributeValue("src");
                // The first script whose src mentions swfobject.js marks the document as form 4,
                // whatever IMG tags follow.
                if (!CMyString.isEmpty(xmlPath)
                        && xmlPath.toLowerCase().indexOf("swfobject.js") >= 0) {
                    return 4;
                }
            }
            parser.setPosition(0);
            element = parser.findNextElement("IMG", false);
            // Any IMG element makes the document form 2; with none, it is text, form 1.
            if (element == null)
                return 1;

            return 2;
        } catch (Exception e) {
            // Every exception from parsing is wrapped in a WCMException with code 1100, with the
            // original as cause.
            throw new WCMException(
                    1100,
                    I18NMessage.get(
                            HTMLContent.class,
                            "HTMLContent.label112",
                            "解析文档所属关系发生错误!"), e);
        }
    }

    /**
     * 当文档被创建时将被调用
     * 
     * @param oObj
     *            BaseObj
     */
    public void notifyOnAddObj(BaseObj oObj) throws WCMException {
        // Objects other than Document are logged and ignored, not rejected, so the add operation
        // still goes on.
        if (!(oObj instanceof Document)) {
            logger.error("Listener[" + this.getClass() + I18NMessage.get(DocumentLCListenerForDocForm.class,"DocumentLCListenerForDocForm.label1","]不能监听对象[") + oObj.getClass()
                            + I18NMessage.get(DocumentLCListenerForDocForm.class,"DocumentLCListenerForDocForm.label2","]的新增！"));
            return;
        }

        int iDocForm = 0;
        Document oDocument = (Document) oObj;
        // A non-zero DOCFORM already set on the new document is kept; only a missing or zero value
        // triggers detection.
        iDocForm = oDocument.getPropertyAsInt("DOCFORM", 0);
        if (iDocForm != 0) {
            return;
        }
        iDocForm = resetDocForm4Add(oDocument);
        // The in-memory object is refreshed with the computed value, and the UPDATEs then target
        // rows by getId(), so they only take effect once the document's rows exist.
        oDocument.refreshProperty("DOCFORM", iDocForm);
        updateSQL(iDocForm, oDocument.getId());
    }

    /**
     * 当文档对象被修改时将被调用
     * 
     * @param oObj
     *            BaseObj
     * @param nEventType
     *            int
     */
    public void notifyOnModifyObj(BaseObj oObj, int nEventType) throws WCMException {
        if (!(oObj instanceof Document)) {
            logger.error("Listener[" + this.getClass() + I18NMessage.get(DocumentLCListenerForDocForm.class,"DocumentLCListenerForDocForm.label1","]不能监听对象[") + oObj.getClass()
                            + I18NMessage.get(DocumentLCListenerForDocForm.class,"DocumentLCListenerForDocForm.label3","]的修改！"));
            return;
        }

        // Recomputation happens only when a modification sets DOCFORM to 0; an explicit non-zero
        // new value, or a change that does not touch DOCFORM, is left alone.
        if (oObj.isChangeProperty("DOCFORM")) {
            if (oObj.getNewPropertyAsInt("DOCFORM", 0) != 0) {
                return;
            }

            Document oDocument = (Document) oObj;

            // Detection here uses the pending new DOCTYPE, DOCFILENAME and DOCHTMLCON values, not
            // the stored ones.
            int iDocForm = resetDocForm4Mod(oDocument);
            oDocument.refreshProperty("DOCFORM", iDocForm);
            updateSQL(iDocForm, oDocument.getId());
        }
    }

    /** 按照修改后的属性来设置文档类型 */
    private int resetDocForm4Mod(Document oDocument) throws WCMException {
        // 是否根据站点来设置文档类型
       int iDocForm = getDocFormBySite(oDocument);
       if (iDocForm != 0)
          return iDocForm;
        // 按照修改后的DOCTYPE来判断
        int iDocType = oDocument.getNewPropertyAsInt("DOCTYPE", 0);
        // Same mapping as the add path: 40 goes by file name, 20 by HTML body, and anything else,
        // including a missing DOCTYPE read as 0, gives 1.
        if (iDocType == 40)
            iDocForm = this.analyzeExt(oDocument
                    .getNewPropertyAsString("DOCFILENAME"));
        else if (iDocType == 20)
            iDocForm = this.analyzeDocForm(oDocument
                    .getNewPropertyAsString("DOCHTMLCON"));
        else
            iDocForm = 1;
        return iDocForm;
    }
}
